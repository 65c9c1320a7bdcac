// Stand-in for the modules' common library: TapConfig's regionType as a RegionType.
package com.tds.common.oauth.utils;

import com.tds.common.oauth.RegionType;

public final class RegionUtil {

    private RegionUtil() {
    }

    /** 0 is CN; any other value is the international region. */
    public static RegionType getRegionType(int regionType) {
        return regionType == 0 ? RegionType.CN : RegionType.IO;
    }
}
