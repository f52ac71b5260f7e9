package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account details from the user-info calls (the response's "data" block). It travels in the
 * "com.valraren.gamesdk.user" extra to the account screens. Missing or null text fields are "".
 */
public class UserInfo implements Parcelable {

    public String username;
    public String phone;
    public String email;
    public String idNumber;
    public String facebookAccount;
    public String googleAccount;
    public boolean isLocked;
    public boolean isForeigner;
    public boolean isOpenIdOnly;
    public boolean hasAdvanceSecurity;

    public UserInfo() {
    }

    protected UserInfo(Parcel in) {
        username = in.readString();
        phone = in.readString();
        email = in.readString();
        idNumber = in.readString();
        facebookAccount = in.readString();
        googleAccount = in.readString();
        isLocked = in.readByte() != 0;
        isForeigner = in.readByte() != 0;
        isOpenIdOnly = in.readByte() != 0;
        hasAdvanceSecurity = in.readByte() != 0;
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(username);
        parcel.writeString(phone);
        parcel.writeString(email);
        parcel.writeString(idNumber);
        parcel.writeString(facebookAccount);
        parcel.writeString(googleAccount);
        parcel.writeByte((byte) (isLocked ? 1 : 0));
        parcel.writeByte((byte) (isForeigner ? 1 : 0));
        parcel.writeByte((byte) (isOpenIdOnly ? 1 : 0));
        parcel.writeByte((byte) (hasAdvanceSecurity ? 1 : 0));
    }

    /**
     * Reads data.{username, mobile, email, id_number, facebook, google, is_locked, is_foreigner,
     * is_openid_only, advance_security}. Returns null when there is no data block.
     */
    public static UserInfo fromJson(JSONObject response) {
        JSONObject data;
        try {
            data = response.getJSONObject("data");
        } catch (JSONException e) {
            return null;
        }
        UserInfo user = new UserInfo();
        user.username = text(data, "username");
        user.phone = text(data, "mobile");
        user.email = text(data, "email");
        user.idNumber = text(data, "id_number");
        user.facebookAccount = text(data, "facebook");
        user.googleAccount = text(data, "google");
        user.isLocked = data.optBoolean("is_locked");
        user.isForeigner = data.optBoolean("is_foreigner");
        user.isOpenIdOnly = data.optBoolean("is_openid_only");
        user.hasAdvanceSecurity = data.optBoolean("advance_security");
        return user;
    }

    private static String text(JSONObject data, String key) {
        return data.isNull(key) ? "" : data.optString(key);
    }
}
