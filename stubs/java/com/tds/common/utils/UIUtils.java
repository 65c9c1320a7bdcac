// Stand-in for the modules' common library: dp to px by the display's density.
package com.tds.common.utils;

import android.content.Context;

public final class UIUtils {

    private UIUtils() {
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
