// Stand-in for the modules' common library: a device id made once and kept in SharedPreferences.
package com.tds.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public enum GUIDHelper {
    INSTANCE;

    private static final String PREFERENCES = "tds_common_guid";
    private static final String KEY_UID = "uid";

    private volatile String uid;

    public synchronized void init(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String stored = preferences.getString(KEY_UID, null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UID, stored).apply();
        }
        uid = stored;
    }

    public boolean initialized() {
        return uid != null;
    }

    /** Null before init. */
    public String getUID() {
        return uid;
    }
}
