// Stand-in for the modules' common library: facts of the device.
package com.tds.common.utils;

import android.os.Build;

import java.util.Locale;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /** The locale's code, such as "zh_CN", "zh_TW_#Hant" or "in_ID". */
    public static String getCurLanguageDisplayName() {
        return Locale.getDefault().toString();
    }
}
