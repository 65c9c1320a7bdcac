/*
 * Logs debug and error messages under one tag; String.valueOf logs a null message as "null".
 */
package com.tapsdk.payment.utils;

import android.util.Log;

public final class TapPaymentLogger {

    private static final String TAG = "TapPayment";

    private TapPaymentLogger() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
