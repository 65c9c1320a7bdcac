// Stand-in for the modules' common library: the region a game runs in.
package com.tds.common.oauth;

public enum RegionType {
    CN,
    IO
}
