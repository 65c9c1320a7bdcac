// Stand-in for the modules' common library: URL building and parsing, and server error bodies.
package com.tds.common.net.util;

import com.tds.common.entities.Pair;
import com.tds.common.net.exception.ServerException;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HttpUtil {

    private HttpUtil() {
    }

    /** Appends the params, URL-encoded, to the URL's query (before any hash); null values are left out. */
    public static String buildUrl(String url, Map<String, String> params) {
        int hashIndex = url.indexOf('#');
        String hash = hashIndex < 0 ? "" : url.substring(hashIndex);
        StringBuilder builder = new StringBuilder(hashIndex < 0 ? url : url.substring(0, hashIndex));
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            builder.append(builder.indexOf("?") < 0 ? '?' : '&')
                    .append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return builder.append(hash).toString();
    }

    /** The status and the message of an error body such as {"code":404,"msg":"..."}; else the body itself. */
    public static Pair<Integer, String> parseServerException(ServerException e) {
        String body = e.responseBody == null ? "" : e.responseBody;
        try {
            JSONObject json = new JSONObject(body);
            return new Pair<>(json.optInt("code", e.statusCode), json.optString("msg", body));
        } catch (JSONException notJson) {
            return new Pair<>(e.statusCode, body);
        }
    }

    public static String extractUrlHost(String url) {
        URL parsed = parse(url);
        return parsed == null ? "" : parsed.getHost();
    }

    /** The path and query, as URL.getFile gives them. */
    public static String extractUrlFile(String url) {
        URL parsed = parse(url);
        return parsed == null ? "" : parsed.getFile();
    }

    public static String extractUrlHash(String url) {
        URL parsed = parse(url);
        return parsed == null || parsed.getRef() == null ? "" : parsed.getRef();
    }

    private static URL parse(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
