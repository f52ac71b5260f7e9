package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play in-app product: its SKU, its price and the in-game amount it gives (as text).
 */
public class GgPlayItem implements Parcelable {

    public String sku;
    public int price;
    public String amount;

    public GgPlayItem() {
    }

    /**
     * Reads in the order writeToParcel writes: sku, price, amount. Both must change together.
     */
    protected GgPlayItem(Parcel in) {
        sku = in.readString();
        price = in.readInt();
        amount = in.readString();
    }

    public static final Creator<GgPlayItem> CREATOR = new Creator<GgPlayItem>() {
        @Override
        public GgPlayItem createFromParcel(Parcel in) {
            return new GgPlayItem(in);
        }

        @Override
        public GgPlayItem[] newArray(int size) {
            return new GgPlayItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(sku);
        parcel.writeInt(price);
        parcel.writeString(amount);
    }

    /**
     * Reads {sku, price, amount}.
     */
    public static GgPlayItem fromJson(JSONObject json) throws JSONException {
        GgPlayItem item = new GgPlayItem();
        item.sku = json.getString("sku");
        // getInt accepts numeric strings and truncates fractions, e.g. 19.99 becomes 19. A missing
        // or non-numeric price throws.
        item.price = json.getInt("price");
        // Stays text. A numeric JSON value is coerced, e.g. 100 becomes "100".
        item.amount = json.getString("amount");
        return item;
    }
}
