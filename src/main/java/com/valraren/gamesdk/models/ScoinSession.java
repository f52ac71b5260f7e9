package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signed-in session as returned by the login and device-check calls, in the response's "data"
 * block. It travels in the "com.valraren.gamesdk.user" extra of the login broadcast.
 */
public class ScoinSession implements Parcelable {

    public String userId;
    public String userName;
    public String accessToken;
    public String refreshToken;
    public String expireDate;
    public int accountType;

    public ScoinSession() {
    }

    /**
     * Reads the six fields in exactly the order writeToParcel writes them. A mismatch silently
     * shifts the tokens into the wrong fields.
     */
    protected ScoinSession(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        accessToken = in.readString();
        refreshToken = in.readString();
        expireDate = in.readString();
        accountType = in.readInt();
    }

    public static final Creator<ScoinSession> CREATOR = new Creator<ScoinSession>() {
        @Override
        public ScoinSession createFromParcel(Parcel in) {
            return new ScoinSession(in);
        }

        @Override
        public ScoinSession[] newArray(int size) {
            return new ScoinSession[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(userId);
        parcel.writeString(userName);
        parcel.writeString(accessToken);
        parcel.writeString(refreshToken);
        parcel.writeString(expireDate);
        parcel.writeInt(accountType);
    }

    /**
     * Reads data.{user_id, user_name, access_token, refresh_token, expire_date, account_type}.
     * Returns null when there is no data block or it lacks user_id or access_token.
     */
    public static ScoinSession fromJson(JSONObject response) {
        // Only JSONException is caught. A null response still throws NullPointerException.
        try {
            // A missing data block, user_id or access_token throws here and ends in null, so a
            // returned session always has both.
            JSONObject data = response.getJSONObject("data");
            ScoinSession session = new ScoinSession();
            session.userId = data.getString("user_id");
            session.accessToken = data.getString("access_token");
            // Optional fields: missing strings become "", and a missing or non-numeric
            // account_type becomes 0.
            session.userName = data.optString("user_name");
            session.refreshToken = data.optString("refresh_token");
            session.expireDate = data.optString("expire_date");
            session.accountType = data.optInt("account_type", 0);
            return session;
        } catch (JSONException e) {
            return null;
        }
    }
}
