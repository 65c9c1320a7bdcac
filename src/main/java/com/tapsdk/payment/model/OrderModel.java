/*
 * Turns BillingFlowParams into a cashier page in one of two ways that share one field map:
 * createOrder posts the fields to the payment API and reads back the page URL, while createPayUrl
 * puts the fields plus the client and session tokens straight into the cashier URL's query. The
 * caller picks which one to use.
 */
package com.tapsdk.payment.model;

import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.Skynet;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.reactor.Observable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class OrderModel {

    /** Needs the session headers that the "TapPayment" client's AuthInterceptor adds. */
    public Observable<CreateOrderResult> createOrder(TapConfig tapConfig, BillingFlowParams params) {
        Map<String, String> form = orderFields(tapConfig.clientId, params);
        return Skynet.getInstance().getTdsApiClient("TapPayment")
                .postAsync("/payment/v1/orders", form, new HashMap<>())
                .map(body -> {
                    try {
                        // getString throws when pay_url is missing, so such a reply becomes an
                        // error for the subscriber instead of a null URL.
                        return new CreateOrderResult(new JSONObject(body).getString("pay_url"));
                    } catch (JSONException e) {
                        throw new IllegalStateException("bad order: " + body, e);
                    }
                });
    }

    /** The cashier page URL with the order's fields and the session as query parameters. */
    public String createPayUrl(String webUrl, String clientId, String clientToken,
                               BillingFlowParams params, String sessionToken) {
        Map<String, String> query = orderFields(clientId, params);
        query.put("client_token", clientToken);
        query.put("session_token", sessionToken);
        return HttpUtil.buildUrl(webUrl, query);
    }

    /**
     * Keys use the server's names, e.g. skuId goes out as goods_open_id and languageId as lang;
     * params never set give null values.
     */
    private static Map<String, String> orderFields(String clientId, BillingFlowParams params) {
        Map<String, String> fields = new HashMap<>();
        fields.put("client_id", clientId);
        fields.put("goods_open_id", params.skuId);
        fields.put("goods_name", params.skuName);
        fields.put("goods_description", params.skuDesc);
        fields.put("goods_price_amount", params.priceAmount);
        fields.put("goods_price_currency", params.priceCurrency);
        fields.put("role_id", params.roleId);
        fields.put("server_id", params.serverId);
        fields.put("extra", params.extra);
        fields.put("region_id", params.regionId);
        fields.put("lang", params.languageId);
        return fields;
    }
}
