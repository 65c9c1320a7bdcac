/*
 * Fetches product details from the goods endpoint of the shared payment API client. The list query
 * sends all ids in one request and parses the reply's data array in its order; the single query
 * wraps one id in a list and takes the first result.
 */
package com.tapsdk.payment.model;

import com.tapsdk.payment.entities.SkuDetails;
import com.tds.common.net.Skynet;
import com.tds.common.reactor.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkuModel {

    public Observable<SkuDetails> querySkuDetailAsync(String skuId, String clientId, String langId, String regionId) {
        // If the reply's data array is empty, get(0) throws inside map, so the subscriber gets an
        // error.
        return querySkuDetailsAsync(Collections.singletonList(skuId), clientId, langId, regionId)
                .map(skuDetailsList -> skuDetailsList.get(0));
    }

    public Observable<List<SkuDetails>> querySkuDetailsAsync(List<String> skuIds, String clientId, String langId, String regionId) {
        Map<String, String> query = new HashMap<>();
        query.put("client_id", clientId);
        // Ids are joined with commas, e.g. [coins_60, gems_300] is sent as "coins_60,gems_300".
        query.put("goods_open_ids", String.join(",", skuIds));
        query.put("lang", langId);
        query.put("region_id", regionId);
        return Skynet.getInstance().getTdsApiClient("TapPayment")
                .getAsync("/payment/v1/goods", query, new HashMap<>())
                .map(body -> {
                    try {
                        // getJSONArray throws when data is missing, so the whole reply becomes an
                        // error rather than an empty list.
                        JSONArray data = new JSONObject(body).getJSONArray("data");
                        List<SkuDetails> skuDetailsList = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            skuDetailsList.add(new SkuDetails(data.getJSONObject(i)));
                        }
                        return skuDetailsList;
                    } catch (JSONException e) {
                        throw new IllegalStateException("bad goods list: " + body, e);
                    }
                });
    }
}
