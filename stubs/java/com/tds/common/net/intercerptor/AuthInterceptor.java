// Stand-in for the modules' common library: adds the account's auth headers when there is one.
package com.tds.common.net.intercerptor;

import com.tds.common.account.TdsAccount;
import com.tds.common.net.TdsHttp;

import java.io.IOException;
import java.util.Map;

public class AuthInterceptor implements TdsHttp.Interceptor {

    public interface TDSAccountProvider {
        TdsAccount<?> getTdsAccount();
    }

    private final TDSAccountProvider accountProvider;

    public AuthInterceptor(TDSAccountProvider accountProvider) {
        this.accountProvider = accountProvider;
    }

    @Override
    public TdsHttp.Response intercept(Chain chain) throws IOException {
        TdsAccount<?> account = accountProvider.getTdsAccount();
        if (account == null) {
            return chain.proceed(chain.request());
        }
        return chain.proceed(withHeaders(chain.request(), account.getAuthHeaders()));
    }

    static TdsHttp.Request withHeaders(TdsHttp.Request request, Map<String, String> headers) {
        return new TdsHttp.Request.Builder()
                .url(request.url())
                .addHeaders(request.headers)
                .addHeaders(headers)
                .method(request.method(), request.body)
                .build();
    }
}
