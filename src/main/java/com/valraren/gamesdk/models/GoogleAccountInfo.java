package com.valraren.gamesdk.models;

import org.json.JSONObject;

/**
 * The Google profile returned by the userinfo endpoint.
 */
public class GoogleAccountInfo {

    public String googleId;
    public String email;
    public String fullName;
    public String avatarUrl;
    public String gender;

    /**
     * Reads {id, email, name, picture, gender}. Returns null when the profile has no id.
     */
    public static GoogleAccountInfo fromJson(JSONObject profile) {
        // isNull is true for both a missing id and a JSON null, so both return null.
        if (profile == null || profile.isNull("id")) {
            return null;
        }
        GoogleAccountInfo info = new GoogleAccountInfo();
        info.googleId = profile.optString("id");
        // Any other missing field becomes "" rather than null.
        info.email = profile.optString("email");
        info.fullName = profile.optString("name");
        info.avatarUrl = profile.optString("picture");
        info.gender = profile.optString("gender");
        return info;
    }
}
