// Stand-in for the modules' common library: the configuration a game fills in.
package com.tds.common.entities;

import java.util.HashSet;
import java.util.Set;

public class TapConfig {

    public String clientId;
    public String clientToken;
    /** 0 is CN; any other value is the international region. */
    public int regionType;
    public TapBillboardConfig tapBillboardConfig;
    public TapPaymentConfig tapPaymentConfig;

    public static class TapBillboardConfig {
        public String serverUrl;
        public Set<Pair<String, String>> dimensionSet = new HashSet<>();
        /** "navigate" or "image". */
        public String template;
    }

    public static class TapPaymentConfig {
        private final String language;
        private final String regionId;
        private final String wxAuthorizedDomainName;

        public TapPaymentConfig(String language, String regionId, String wxAuthorizedDomainName) {
            this.language = language;
            this.regionId = regionId;
            this.wxAuthorizedDomainName = wxAuthorizedDomainName;
        }

        public String getLanguage() {
            return language;
        }

        public String getRegionId() {
            return regionId;
        }

        public String getWxAuthorizedDomainName() {
            return wxAuthorizedDomainName;
        }
    }
}
