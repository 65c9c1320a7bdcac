// Stand-in for the modules' common library: requests to one base URL through a TdsHttp client.
package com.tds.common.net;

import com.tds.common.net.exception.ServerException;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.reactor.Observable;

import java.util.HashMap;
import java.util.Map;

public class TdsApiClient {

    private final String baseUrl;
    private final TdsHttp.Client client;

    private TdsApiClient(String baseUrl, TdsHttp.Client client) {
        this.baseUrl = baseUrl;
        this.client = client;
    }

    public Observable<String> getAsync(String path, Map<String, String> queryParams, Map<String, String> headers) {
        return send(new TdsHttp.Request.Builder()
                .url(HttpUtil.buildUrl(baseUrl + path, queryParams))
                .addHeaders(headers)
                .method("GET", null)
                .build());
    }

    /** Posts the form fields, URL-encoded, as the request body. */
    public Observable<String> postAsync(String path, Map<String, String> formParams, Map<String, String> headers) {
        Map<String, String> formHeaders = new HashMap<>(headers);
        formHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        String form = HttpUtil.buildUrl("", formParams);
        return send(new TdsHttp.Request.Builder()
                .url(baseUrl + path)
                .addHeaders(formHeaders)
                .method("POST", form.substring(Math.min(1, form.length())))
                .build());
    }

    private Observable<String> send(final TdsHttp.Request request) {
        return Observable.create(subscriber -> {
            try {
                TdsHttp.Response response = client.execute(request);
                if (response.code >= 400) {
                    throw new ServerException(response.code, response.body);
                }
                subscriber.onNext(response.body);
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    public static class Builder {
        private String baseUrl;
        private TdsHttp.Client client;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder tdsClient(TdsHttp.Client client) {
            this.client = client;
            return this;
        }

        public TdsApiClient build() {
            return new TdsApiClient(baseUrl, client);
        }
    }
}
