package com.valraren.gamesdk.models;

import org.json.JSONObject;

/**
 * The "update" block of the version check: the kind of update ("normal_update" or
 * "force_update") and where to get it.
 */
public class UpdateInfo {

    private String type;
    private String installUrl;

    public static UpdateInfo parseUpdateInfo(JSONObject update) {
        UpdateInfo info = new UpdateInfo();
        info.type = update.optString("type");
        info.installUrl = update.optString("install_url");
        return info;
    }

    public String getType() {
        return type;
    }

    public String getInstallUrl() {
        return installUrl;
    }
}
