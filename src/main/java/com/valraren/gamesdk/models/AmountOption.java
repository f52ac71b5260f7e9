package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One amount of a Scoin package: the Scoin amount paid and the value it buys.
 */
public class AmountOption implements Parcelable {

    /**
     * Must be read and written in the same slot as in the Parcel constructor and writeToParcel.
     */
    public double amount;
    public String value;

    public AmountOption() {
    }

    /**
     * Reads fields in the order writeToParcel writes them. Adding or reordering a field means
     * changing both.
     */
    protected AmountOption(Parcel in) {
        amount = in.readDouble();
        value = in.readString();
    }

    public static final Creator<AmountOption> CREATOR = new Creator<AmountOption>() {
        @Override
        public AmountOption createFromParcel(Parcel in) {
            return new AmountOption(in);
        }

        @Override
        public AmountOption[] newArray(int size) {
            return new AmountOption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(amount);
        parcel.writeString(value);
    }

    /**
     * Reads {amount, value}.
     */
    public static AmountOption fromJson(JSONObject json) throws JSONException {
        AmountOption option = new AmountOption();
        // getDouble accepts numeric strings such as "50". It throws when amount is missing or not
        // numeric, and that exception propagates out of ProductItem.fromJson.
        option.amount = json.getDouble("amount");
        option.value = json.getString("value");
        return option;
    }
}
