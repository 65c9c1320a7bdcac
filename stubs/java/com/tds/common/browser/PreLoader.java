// Stand-in for the modules' common library's page preloader: it keeps the URL it was given and
// loads nothing ahead.
package com.tds.common.browser;

public final class PreLoader {

    private static final PreLoader INSTANCE = new PreLoader();

    private volatile String preloadedUrl;

    private PreLoader() {
    }

    public static PreLoader getInstance() {
        return INSTANCE;
    }

    public void preload(String url) {
        preloadedUrl = url;
    }
}
