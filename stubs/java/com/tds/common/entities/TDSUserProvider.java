// Stand-in for the modules' common library: the game hands in the signed-in user's session.
package com.tds.common.entities;

public interface TDSUserProvider {
    String getSessionToken();
}
