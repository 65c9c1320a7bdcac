package com.tapsdk.payment.utils;

public class FastClickHelper {

    private static final long MIN_CLICK_INTERVAL = 1000;

    private long lastClickTime;

    /** True when called again less than a second after the last call that was let through. */
    public synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
