/*
 * Parses one product object from the goods reply into its id, name and description, and price
 * amount and currency.
 */
package com.tapsdk.payment.entities;

import org.json.JSONObject;

public class SkuDetails {
    public String goodsOpenId;
    /**
     * The nested objects always exist, so a reply lacking goods_config or goods_price leaves their
     * fields null instead of the objects.
     */
    public GoodsConfig goodsConfig = new GoodsConfig();
    public GoodsPrice goodsPrice = new GoodsPrice();

    public static class GoodsConfig {
        public String goodsName;
        public String goodsDescription;
    }

    public static class GoodsPrice {
        public String goodsPriceAmount;
        public String goodsPriceCurrency;
    }

    public SkuDetails(JSONObject json) {
        goodsOpenId = json.optString("goods_open_id");
        JSONObject config = json.optJSONObject("goods_config");
        // Inside a present object, a missing key reads as an empty string from optString.
        if (config != null) {
            goodsConfig.goodsName = config.optString("goods_name");
            goodsConfig.goodsDescription = config.optString("goods_description");
        }
        JSONObject price = json.optJSONObject("goods_price");
        if (price != null) {
            goodsPrice.goodsPriceAmount = price.optString("goods_price_amount");
            goodsPrice.goodsPriceCurrency = price.optString("goods_price_currency");
        }
    }
}
