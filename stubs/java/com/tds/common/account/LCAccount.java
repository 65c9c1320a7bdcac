// Stand-in for the modules' common library: an app (client id and token) with a user's session.
package com.tds.common.account;

import java.util.HashMap;
import java.util.Map;

public class LCAccount implements TdsAccount<LCAccount> {

    private final String clientId;
    private final String clientToken;
    private final String sessionToken;

    public LCAccount(String clientId, String clientToken, String sessionToken) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.sessionToken = sessionToken;
    }

    @Override
    public Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Client-Id", clientId);
        headers.put("X-Client-Token", clientToken);
        headers.put("X-Session-Token", sessionToken);
        return headers;
    }
}
