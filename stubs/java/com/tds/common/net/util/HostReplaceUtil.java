// Stand-in for the modules' common library: swaps an API host for its replacement. This is the
// setting that points the modules at another server, such as the stand-in server on this machine.
package com.tds.common.net.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostReplaceUtil {

    private static final HostReplaceUtil INSTANCE = new HostReplaceUtil();

    private final Map<String, String> replacements = new ConcurrentHashMap<>();

    private HostReplaceUtil() {
    }

    public static HostReplaceUtil getInstance() {
        return INSTANCE;
    }

    /** From now on URLs on host (scheme and authority, such as "https://a.example.com") go to replacement. */
    public void setReplacedHost(String host, String replacement) {
        replacements.put(host, replacement);
    }

    public String getReplacedHost(String url) {
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            String host = entry.getKey();
            if (url.equals(host) || url.startsWith(host + "/")) {
                return entry.getValue() + url.substring(host.length());
            }
        }
        return url;
    }
}
