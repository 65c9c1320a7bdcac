// Stand-in for the modules' common library: hides the framework's title divider of a dialog.
package com.tds.common.widgets;

import android.app.Dialog;
import android.view.View;

public final class HoloThemeHelper {

    private HoloThemeHelper() {
    }

    public static void fixHoloDialogBlueLine(Dialog dialog) {
        int dividerId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dividerId == 0 ? null : dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
    }
}
