/*
 * Groups the payment options offered under one telco name and passes them between Android
 * components as a Parcelable, writing a presence byte before the option list so a null list comes
 * back null.
 */
package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TelcoGroup implements Parcelable {
    private String telco;
    private List<PaymentOption> options;

    public String getTelco() {
        return telco;
    }

    public void setTelco(String telco) {
        this.telco = telco;
    }

    public List<PaymentOption> getOptions() {
        return options;
    }

    public void setOptions(List<PaymentOption> options) {
        this.options = options;
    }

    protected TelcoGroup(Parcel in) {
        telco = in.readString();
        // 0x01 means writeToParcel wrote a list; each element is rebuilt as a PaymentOption with
        // its class loader.
        if (in.readByte() == 0x01) {
            options = new ArrayList<PaymentOption>();
            in.readList(options, PaymentOption.class.getClassLoader());
        } else {
            options = null;
        }
    }

    public static final Creator<TelcoGroup> CREATOR = new Creator<TelcoGroup>() {
        @Override
        public TelcoGroup createFromParcel(Parcel in) {
            return new TelcoGroup(in);
        }

        @Override
        public TelcoGroup[] newArray(int size) {
            return new TelcoGroup[size];
        }
    };



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.telco);
        if (options == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // Each PaymentOption is written as a Parcelable, so its own writeToParcel order
            // governs what follows.
            dest.writeList(options);
        }
    }

    public TelcoGroup() {
    }

    /**
     * Leaves options null until setOptions is called.
     */
    public TelcoGroup(String telco) {
        this.telco = telco;
    }
}
