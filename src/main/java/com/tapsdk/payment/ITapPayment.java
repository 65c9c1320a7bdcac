/*
 * Payment API used in this order: init (isReady reports whether it ran), product queries by id,
 * then launchBillingFlow with a chosen SkuDetails, whose outcome arrives through PurchaseCallback;
 * switchLanguage changes the language of later queries.
 */
package com.tapsdk.payment;

import android.app.Activity;
import android.app.Application;

import com.tapsdk.payment.entities.SkuDetails;
import com.tds.common.entities.TDSUserProvider;
import com.tds.common.entities.TapConfig;
import com.tds.common.reactor.Observable;

import java.util.List;

public interface ITapPayment {

    boolean isReady();

    void init(Application application, TapConfig tapConfig, TDSUserProvider tdsUserProvider);

    Observable<SkuDetails> queryProduct(String skuId);

    Observable<List<SkuDetails>> queryProducts(List<String> skuIds);

    void launchBillingFlow(Activity activity, SkuDetails skuDetails, String roleId, String serverId,
                           String extraInfo, PurchaseCallback listener);

    void switchLanguage(String language);

    interface PurchaseCallback {
        /* code 0: paid or cancelled by the user (see msg); code 1: failed, msg says why. */
        void onPurchaseUpdated(int code, String msg);
    }
}
