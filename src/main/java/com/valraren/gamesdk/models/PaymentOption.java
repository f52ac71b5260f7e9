/*
 * Holds one purchasable payment choice, with its syntax, short code, amount, game currency value,
 * currency and transaction id, and can be passed between Android components as a Parcelable.
 * PaymentOptionsResult.fromJson fills it through the setters, and TelcoGroup carries lists of it
 * inside its own parcel. label has no accessor and is only carried through parceling.
 */
package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentOption implements Parcelable {

    private String label;
    private String syntax;
    private String shortCode;
    private int amount;
    private int gameCurrency;
    private String currency;
    /**
     * Set by fromJson to the reply-level transaction_id, so every option from one reply shares the
     * same value.
     */
    private long transactionId;

    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public String getSyntax() {
        return syntax;
    }

    public void setSyntax(String syntax) {
        this.syntax = syntax;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getGameCurrency() {
        return gameCurrency;
    }

    public void setGameCurrency(int gameCurrency) {
        this.gameCurrency = gameCurrency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Reads in the exact order writeToParcel writes: three strings, two ints, a string, then a
     * long; any change must be made in both.
     */
    protected PaymentOption(Parcel in) {
        label = in.readString();
        syntax = in.readString();
        shortCode = in.readString();
        amount = in.readInt();
        gameCurrency = in.readInt();
        currency = in.readString();
        transactionId = in.readLong();
    }

    public static final Creator<PaymentOption> CREATOR = new Creator<PaymentOption>() {
        @Override
        public PaymentOption createFromParcel(Parcel in) {
            return new PaymentOption(in);
        }

        @Override
        public PaymentOption[] newArray(int size) {
            return new PaymentOption[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeString(this.syntax);
        dest.writeString(this.shortCode);
        dest.writeInt(this.amount);
        dest.writeInt(this.gameCurrency);
        dest.writeString(this.currency);
        dest.writeLong(this.transactionId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PaymentOption() {
    }

}
