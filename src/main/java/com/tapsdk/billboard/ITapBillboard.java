package com.tapsdk.billboard;

import android.app.Activity;

import com.tapsdk.billboard.entities.BadgeDetails;
import com.tapsdk.billboard.exceptions.TapBillboardException;
import com.tds.common.entities.TapConfig;
import com.tds.common.reactor.Observable;

public interface ITapBillboard {

    void init(TapConfig tapConfig);

    Observable<BadgeDetails> getBadgeDetails();

    void openPanel(Activity activity, Callback<Void> callback);

    void registerCustomLinkListener(CustomLinkListener listener);

    void unRegisterCustomLinkListener(CustomLinkListener listener);

    /** Gets each link clicked in the panel that is not a web (http or https) link. */
    interface CustomLinkListener {
        void onCustomUrlClick(String url);
    }

    interface Callback<T> {
        void onSuccess(T result);

        void onError(TapBillboardException exception);
    }
}
