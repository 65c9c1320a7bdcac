// Stand-in for the modules' common library: the device language, such as "zh_CN".
package com.tds.common.localize;

import java.util.Locale;

public final class LocalizeManager {

    private LocalizeManager() {
    }

    public static String getPreferredLanguageString() {
        Locale locale = Locale.getDefault();
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }
}
