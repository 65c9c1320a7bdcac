// Stand-in for the modules' common library: the X-UA pairs that identify a module and its device.
package com.tds.common.net;

import android.os.Build;

import com.tds.common.localize.LocalizeManager;
import com.tds.common.utils.GUIDHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class XUAParams {

    public final Map<String, String> params = new LinkedHashMap<>();

    public static XUAParams getCommonXUAParams(String productName, int sdkVersionCode, String sdkVersionName) {
        XUAParams xua = new XUAParams();
        xua.params.put("V", "1");
        xua.params.put("PN", productName);
        xua.params.put("VN_CODE", String.valueOf(sdkVersionCode));
        xua.params.put("VN", sdkVersionName);
        xua.params.put("LANG", LocalizeManager.getPreferredLanguageString());
        xua.params.put("UID", GUIDHelper.INSTANCE.getUID());
        xua.params.put("PLT", "Android");
        xua.params.put("DEB", Build.MANUFACTURER);
        xua.params.put("DEM", Build.MODEL);
        xua.params.put("OSV", Build.VERSION.RELEASE);
        return xua;
    }
}
