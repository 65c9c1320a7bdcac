// Stand-in for the modules' common library: an account whose headers identify app and session.
package com.tds.common.account;

import java.util.Map;

/** T is the account's own type. */
public interface TdsAccount<T extends TdsAccount<T>> {
    Map<String, String> getAuthHeaders();
}
