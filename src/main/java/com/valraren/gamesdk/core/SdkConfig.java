package com.valraren.gamesdk.core;

import com.valraren.gamesdk.models.GameCatalog;
import com.valraren.gamesdk.models.PaymentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's SDK config from the config call, read from the response's "data" block:
 * app_status ("InReview" or "Release"), login_methods[], sdk_button, enable_log, check_version,
 * payment_info and payment_groups[]. Keys that are missing keep their defaults.
 */
public class SdkConfig {

    private String appStatus;
    private List<String> loginMethods;
    private boolean sdkButtonEnabled;
    private boolean logEnabled;
    private boolean checkVersion;
    private PaymentInfo paymentInfo;
    private List<GameCatalog> paymentGroups;

    public static SdkConfig fromJson(JSONObject response) {
        SdkConfig config = new SdkConfig();
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            data = new JSONObject();
        }
        config.appStatus = data.optString("app_status");
        config.sdkButtonEnabled = data.optBoolean("sdk_button");
        config.logEnabled = data.optBoolean("enable_log");
        config.checkVersion = data.optBoolean("check_version");

        ArrayList<String> methods = new ArrayList<>();
        JSONArray methodArray = data.optJSONArray("login_methods");
        if (methodArray != null) {
            for (int i = 0; i < methodArray.length(); i++) {
                methods.add(methodArray.optString(i));
            }
        }
        config.loginMethods = methods;

        JSONObject info = data.optJSONObject("payment_info");
        if (info != null) {
            config.paymentInfo = PaymentInfo.fromJson(info);
        }

        JSONArray groups = data.optJSONArray("payment_groups");
        if (groups != null) {
            List<GameCatalog> catalogs = new ArrayList<>();
            try {
                for (int i = 0; i < groups.length(); i++) {
                    catalogs.add(GameCatalog.fromJson(groups.getJSONObject(i)));
                }
                config.paymentGroups = catalogs;
            } catch (JSONException e) {
                config.paymentGroups = null;
            }
        }
        return config;
    }

    public String getAppStatus() {
        return appStatus;
    }

    public List<String> getLoginMethods() {
        return loginMethods;
    }

    public void setLoginMethods(List<String> loginMethods) {
        this.loginMethods = loginMethods;
    }

    public boolean isSdkButtonEnabled() {
        return sdkButtonEnabled;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean shouldCheckVersion() {
        return checkVersion;
    }

    public PaymentInfo getPaymentInfo() {
        return paymentInfo;
    }

    public List<GameCatalog> getPaymentGroups() {
        return paymentGroups;
    }
}
