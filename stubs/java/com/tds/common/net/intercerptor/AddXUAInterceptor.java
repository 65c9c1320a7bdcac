// Stand-in for the modules' common library: adds the X-UA header, key=value pairs joined by '&'.
package com.tds.common.net.intercerptor;

import com.tds.common.net.TdsHttp;
import com.tds.common.net.XUAParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AddXUAInterceptor implements TdsHttp.Interceptor {

    private final Map<String, String> headers = new HashMap<>();

    /** The pairs are fixed when the client is built, so the header is made once. */
    public AddXUAInterceptor(XUAParams xuaParams) {
        StringBuilder xua = new StringBuilder();
        for (Map.Entry<String, String> entry : xuaParams.params.entrySet()) {
            if (xua.length() != 0) {
                xua.append('&');
            }
            xua.append(entry.getKey()).append('=').append(entry.getValue());
        }
        headers.put("X-UA", xua.toString());
    }

    @Override
    public TdsHttp.Response intercept(Chain chain) throws IOException {
        return chain.proceed(AuthInterceptor.withHeaders(chain.request(), headers));
    }
}
