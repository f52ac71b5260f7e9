/*
 * Models a server reply listing payment options grouped by telco, and can be passed between
 * Android components as a Parcelable. fromJson walks data.options, builds a TelcoGroup for each
 * entry and a PaymentOption for each item of its option array, then sets the list, the transaction
 * id and the error code on the result. Parceling writes a presence byte before the telco list so a
 * null list comes back null, and TelcoGroup and PaymentOption parcel themselves in turn.
 */
package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentOptionsResult implements Parcelable{

    private boolean success;
    private int errorCode;
    private String message;
    private long transactionId;
    private String status;
    private List<TelcoGroup> telcos;

    public List<TelcoGroup> getTelcos() {
        return telcos;
    }

    public void setTelcos(List<TelcoGroup> telcos) {
        this.telcos = telcos;
    }

    /**
     * Field order must mirror writeToParcel; the byte 0x01 means a list follows, any other value
     * leaves telcos null.
     */
    protected PaymentOptionsResult(Parcel in) {
        success = in.readByte() != 0;
        errorCode = in.readInt();
        message = in.readString();
        transactionId = in.readLong();
        status = in.readString();
        if (in.readByte() == 0x01) {
            telcos = new ArrayList<TelcoGroup>();
            in.readList(telcos, TelcoGroup.class.getClassLoader());
        } else {
            telcos = null;
        }
    }

    public static final Creator<PaymentOptionsResult> CREATOR = new Creator<PaymentOptionsResult>() {
        @Override
        public PaymentOptionsResult createFromParcel(Parcel in) {
            return new PaymentOptionsResult(in);
        }

        @Override
        public PaymentOptionsResult[] newArray(int size) {
            return new PaymentOptionsResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeInt(errorCode);
        dest.writeString(message);
        dest.writeLong(transactionId);
        dest.writeString(status);
        if (telcos == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // writeList stores each TelcoGroup as a Parcelable, which the constructor reads back
            // with TelcoGroup's class loader.
            dest.writeList(telcos);
        }
    }

    public PaymentOptionsResult() {
    }

    /**
     * Returns null if data, options, any telco or option key, transaction_id or error_code is
     * missing or mistyped, even when earlier groups parsed; an empty options array gives a result
     * with an empty telco list. success, message and status keep their defaults.
     */
    public static PaymentOptionsResult fromJson(JSONObject mJson) {
        List<TelcoGroup> lstTelco = new ArrayList<>();
        PaymentOptionsResult result = null;
        try {
            JSONObject data = mJson.getJSONObject("data");
            JSONArray jsonOptions = data.getJSONArray("options");
            result = new PaymentOptionsResult();
            for (int i = 0; i < jsonOptions.length(); i++) {
                JSONObject jsonTelco = jsonOptions.getJSONObject(i);
                TelcoGroup telco = new TelcoGroup();
                telco.setTelco(jsonTelco.getString("telco"));
                JSONArray jsonOption = jsonTelco.getJSONArray("option");
                List<PaymentOption> lstOption = new ArrayList<>();
                for (int j = 0; j < jsonOption.length(); j++) {
                    PaymentOption paymentOption = new PaymentOption();
                    JSONObject item = jsonOption.getJSONObject(j);
                    paymentOption.setAmount(item.getInt("amount"));
                    paymentOption.setCurrency(item.getString("currency"));
                    paymentOption.setShortCode(item.getString("short_code"));
                    paymentOption.setSyntax(item.getString("syntax"));
                    paymentOption.setGameCurrency(item.getInt("game_currency"));
                    // Each option copies the top-level transaction_id; for example with
                    // transaction_id 1001 and two telcos of three options each, all six options
                    // carry 1001.
                    paymentOption.setTransactionId(data.getLong("transaction_id"));
                    lstOption.add(paymentOption);
                }
                telco.setOptions(lstOption);
                lstTelco.add(telco);
            }
            result.setTelcos(lstTelco);
            result.transactionId = data.getLong("transaction_id");
            result.errorCode = mJson.getInt("error_code");
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
