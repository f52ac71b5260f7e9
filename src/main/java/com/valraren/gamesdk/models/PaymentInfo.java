package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * How the game's currency is shown on the payment screens. A currencyType of "STRING" makes
 * currencyValue a text label; any other type makes it an icon URL. currency is the currency's
 * name used in success messages.
 */
public class PaymentInfo implements Parcelable {

    public String currencyType;
    public String currencyValue;
    public String currency;

    public PaymentInfo() {
    }

    /**
     * Reads in the order writeToParcel writes the three strings. Changing one side without the
     * other shifts every field.
     */
    protected PaymentInfo(Parcel in) {
        currencyType = in.readString();
        currencyValue = in.readString();
        currency = in.readString();
    }

    public static final Creator<PaymentInfo> CREATOR = new Creator<PaymentInfo>() {
        @Override
        public PaymentInfo createFromParcel(Parcel in) {
            return new PaymentInfo(in);
        }

        @Override
        public PaymentInfo[] newArray(int size) {
            return new PaymentInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(currencyType);
        parcel.writeString(currencyValue);
        parcel.writeString(currency);
    }

    /**
     * Reads {currency_type, currency_value, currency}.
     */
    public static PaymentInfo fromJson(JSONObject json) {
        // Never throws: each missing field becomes "". A null json throws NullPointerException.
        PaymentInfo info = new PaymentInfo();
        info.currencyType = json.optString("currency_type");
        info.currencyValue = json.optString("currency_value");
        info.currency = json.optString("currency");
        return info;
    }
}
