/*
 * Models the result of a transaction call, parsed from a JSON reply by deserialize and passed
 * between Android components as a Parcelable. deserialize reads status, error_code and message
 * from the top level first, and fills amount, time, type, transaction_id and currency only when a
 * data object is present. The parcel constructor and writeToParcel share one order of ten fields.
 */
package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoinTransResult implements Parcelable {

    public boolean status;
    public int errorCode;
    public String message;
    public int amount;
    public String time;
    public long transId;
    public String currency;
    /**
     * Filled from the data object's type key.
     */
    public String paymentType;
    public int inGameAmount;
    public String partnerInfo;

    protected ScoinTransResult(Parcel in) {
        // status travels as a byte, nonzero meaning true.
        status = in.readByte() != 0;
        errorCode = in.readInt();
        message = in.readString();
        amount = in.readInt();
        time = in.readString();
        transId = in.readLong();
        currency = in.readString();
        paymentType = in.readString();
        inGameAmount = in.readInt();
        partnerInfo = in.readString();
    }

    public ScoinTransResult() {

    }

    public static final Creator<ScoinTransResult> CREATOR = new Creator<ScoinTransResult>() {
        @Override
        public ScoinTransResult createFromParcel(Parcel in) {
            return new ScoinTransResult(in);
        }

        @Override
        public ScoinTransResult[] newArray(int size) {
            return new ScoinTransResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (status ? 1 : 0));
        parcel.writeInt(errorCode);
        parcel.writeString(message);
        parcel.writeInt(amount);
        parcel.writeString(time);
        parcel.writeLong(transId);
        parcel.writeString(currency);
        parcel.writeString(paymentType);
        parcel.writeInt(inGameAmount);
        parcel.writeString(partnerInfo);
    }

    /**
     * Returns null if status, error_code or message is missing or mistyped, or if data exists but
     * lacks one of its five keys; without data, the result keeps amount 0, transId 0 and null
     * strings. For example {"status":false,"error_code":5,"message":"x"} gives status false,
     * errorCode 5 and no payment details.
     */
    public static ScoinTransResult deserialize(JSONObject json) {
        ScoinTransResult scoinTransResult = null;
        try {
            scoinTransResult = new ScoinTransResult();
            scoinTransResult.status = json.getBoolean("status");
            scoinTransResult.errorCode = json.getInt("error_code");
            scoinTransResult.message = json.getString("message");
            if (json.has("data")) {
                JSONObject jsonData = json.getJSONObject("data");
                scoinTransResult.amount = jsonData.getInt("amount");
                scoinTransResult.time = jsonData.getString("time");
                scoinTransResult.paymentType = jsonData.getString("type");
                scoinTransResult.transId = jsonData.getLong("transaction_id");
                scoinTransResult.currency = jsonData.getString("currency");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            scoinTransResult = null;
        }
        return  scoinTransResult;
    }
}
