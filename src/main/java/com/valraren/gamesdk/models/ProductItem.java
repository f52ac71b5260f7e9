package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A product of a payment group (for instance a Scoin package) with its amounts.
 */
public class ProductItem implements Parcelable {

    public String name;
    /**
     * Can become null after unparceling; see the Parcel constructor.
     */
    public ArrayList<AmountOption> amounts = new ArrayList<>();

    public ProductItem() {
    }

    protected ProductItem(Parcel in) {
        name = in.readString();
        // createTypedArrayList returns null when a null list was written. So an unparceled item
        // can have null amounts even though the field starts as an empty list.
        amounts = in.createTypedArrayList(AmountOption.CREATOR);
    }

    public static final Creator<ProductItem> CREATOR = new Creator<ProductItem>() {
        @Override
        public ProductItem createFromParcel(Parcel in) {
            return new ProductItem(in);
        }

        @Override
        public ProductItem[] newArray(int size) {
            return new ProductItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeTypedList(amounts);
    }

    /**
     * Reads {name, amounts[] = {amount, value}}.
     */
    public static ProductItem fromJson(JSONObject json) throws JSONException {
        ProductItem item = new ProductItem();
        item.name = json.getString("name");
        // A missing amounts array leaves the list empty. A malformed entry throws to the caller.
        JSONArray amounts = json.optJSONArray("amounts");
        if (amounts != null) {
            for (int i = 0; i < amounts.length(); i++) {
                item.amounts.add(AmountOption.fromJson(amounts.getJSONObject(i)));
            }
        }
        return item;
    }
}
