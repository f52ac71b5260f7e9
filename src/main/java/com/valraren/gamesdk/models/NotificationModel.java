/*
 * Models a notification entry that travels between Android components as a Parcelable and is built
 * in bulk from a server JSON reply. getList reads each object of the reply's Data array into a
 * NotificationModel, turning the integer IsRead into a boolean and blanking one fixed thumbnail
 * URL. The Parcel constructor and writeToParcel must keep the same field order, which here differs
 * from the declaration order: serviceName and iconService come right after contents.
 */
package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationModel implements Parcelable{
     public String id;
     public String thumbnail;
     public String title;
     public String summary;
     public String contents;
     public long timeControl;
     /**
      * True only when IsRead is exactly 1; 0, 2 or any other integer gives false.
      */
     public boolean isRead;
     public String type;
     public int amount;
     public String currency;
     public String serviceName;
     public String iconService;

    public NotificationModel() {
    }


    protected NotificationModel(Parcel in) {
        id = in.readString();
        thumbnail = in.readString();
        title = in.readString();
        summary = in.readString();
        contents = in.readString();
        serviceName = in.readString();
        iconService = in.readString();
        timeControl = in.readLong();
        // Booleans travel as one byte: 1 for true, 0 for false, matching writeToParcel.
        isRead = in.readByte() != 0;
        type = in.readString();
        amount = in.readInt();
        currency = in.readString();
    }

    public static final Creator<NotificationModel> CREATOR = new Creator<NotificationModel>() {
        @Override
        public NotificationModel createFromParcel(Parcel in) {
            return new NotificationModel(in);
        }

        @Override
        public NotificationModel[] newArray(int size) {
            return new NotificationModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(thumbnail);
        parcel.writeString(title);
        parcel.writeString(summary);
        parcel.writeString(contents);
        parcel.writeString(serviceName);
        parcel.writeString(iconService);
        parcel.writeLong(timeControl);
        parcel.writeByte((byte) (isRead ? 1 : 0));
        parcel.writeString(type);
        parcel.writeInt(amount);
        parcel.writeString(currency);
    }

    /**
     * Returns null if any required key is missing or mistyped in any item, dropping items already
     * parsed; Currency alone is optional and becomes an empty string when absent. An empty Data
     * array gives an empty list.
     */
    public static List<NotificationModel> getList(JSONObject object) {
        List<NotificationModel> lstNotification = new ArrayList<NotificationModel>();
        try {
            JSONArray arrNoti = object.getJSONArray("Data");
            for (int i = 0; i < arrNoti.length(); i++) {
                JSONObject jsonItem = arrNoti.getJSONObject(i);
                NotificationModel notificationModel = new NotificationModel();
                notificationModel.id = jsonItem.getString("Id");
                // A Thumbnail exactly equal to the fixed URL constant is stored as an empty
                // string; any other value, even that URL followed by more text, is kept as sent.
                notificationModel.thumbnail = TextUtils.equals(jsonItem.getString("Thumbnail"), "http://media.example/photo/images/notification/") ? "" : jsonItem.getString("Thumbnail");
                notificationModel.title = jsonItem.getString("Title");
                notificationModel.summary = jsonItem.getString("Summary");
                notificationModel.contents = jsonItem.getString("Contents");
                notificationModel.serviceName = jsonItem.getString("ServiceName");
                notificationModel.iconService = jsonItem.getString("IconService");
                // getLong accepts a JSON number or a numeric string; any other value throws and
                // ends the whole parse.
                notificationModel.timeControl = jsonItem.getLong("TimeControl");
                notificationModel.isRead = jsonItem.getInt("IsRead") == 1;
                notificationModel.type = jsonItem.getString("Type");
                notificationModel.amount = jsonItem.getInt("Amount");
                notificationModel.serviceName = jsonItem.getString("ServiceName");
                notificationModel.currency = jsonItem.has("Currency") ? jsonItem.getString("Currency") : "";
                lstNotification.add(notificationModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            lstNotification = null;
        }
        return lstNotification;
    }
}
