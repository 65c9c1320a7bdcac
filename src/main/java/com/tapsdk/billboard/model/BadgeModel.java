/*
 * Builds the billboard's two requests, the badge query and the reading record, and sends both
 * through the shared API client registered under CLIENT_NAME. Each call fetches that client anew
 * from the Skynet singleton and adds the client token header only when a token is given. The badge
 * reply is parsed inside the returned Observable, so a bad body reaches the subscriber as an error
 * rather than being thrown to the caller.
 */
package com.tapsdk.billboard.model;

import com.tapsdk.billboard.entities.BadgeDetails;
import com.tds.common.entities.Pair;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.reactor.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BadgeModel {

    private static final String CLIENT_NAME = "TapBillboardSDK";

    public Observable<BadgeDetails> queryBadgeDetailsAsync(String clientId, String uid,
                                                         Set<Pair<String, String>> dimensionSet,
                                                         String template, String clientToken) {
        Map<String, String> query = new HashMap<>();
        query.put("client_id", clientId);
        query.put("uid", uid);
        query.put("template", template);
        // Dimensions are sent only when the set is non-empty, as a JSON array of one-key objects;
        // e.g. the pair ("lang", "en") becomes [{"lang":"en"}].
        if (dimensionSet.size() > 0) {
            JSONArray dimensions = new JSONArray();
            for (Pair<String, String> pair : dimensionSet) {
                try {
                    dimensions.put(new JSONObject().put(pair.first, pair.second));
                } catch (JSONException e) {
                    // A pair that JSONObject refuses, such as a null key, ends the call here with
                    // an error Observable.
                    return Observable.error(e);
                }
            }
            query.put("dimension_list", dimensions.toString());
        }
        return client().getAsync("/billboard/v1/badge", query, tokenHeader(clientToken))
                .map(body -> {
                    try {
                        return new BadgeDetails(new JSONObject(body));
                    } catch (JSONException e) {
                        // A body that is not a JSON object becomes an error for the subscriber,
                        // with the raw body in its message.
                        throw new IllegalStateException("bad badge details: " + body, e);
                    }
                });
    }

    /** Records that the user has read the panel (readStatus 1), which clears the red dot. */
    public Observable<String> submitReadingRecord(String clientId, String uid, int readStatus, String clientToken) {
        Map<String, String> form = new HashMap<>();
        form.put("client_id", clientId);
        form.put("uid", uid);
        form.put("read_status", String.valueOf(readStatus));
        return client().postAsync("/billboard/v1/reading-record", form, tokenHeader(clientToken));
    }

    private static TdsApiClient client() {
        return Skynet.getInstance().getTdsApiClient(CLIENT_NAME);
    }

    /**
     * A null token leaves the map empty, so no header with a null value is sent.
     */
    private static Map<String, String> tokenHeader(String clientToken) {
        Map<String, String> headers = new HashMap<>();
        if (clientToken != null) {
            headers.put("X-Client-Token", clientToken);
        }
        return headers;
    }
}
