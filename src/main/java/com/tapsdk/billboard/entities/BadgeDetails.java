package com.tapsdk.billboard.entities;

import org.json.JSONObject;

public class BadgeDetails {
    /** 1 while the panel holds an announcement this user has not read, else 0. */
    public int showRedDot;
    /** URL of the panel's close-button image; empty for the default one. */
    public String closeButtonImg;

    public BadgeDetails(JSONObject json) {
        showRedDot = json.optInt("show_red_dot");
        closeButtonImg = json.optString("close_button_img");
    }
}
