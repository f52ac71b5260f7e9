/*
 * Models a quest entry that can be passed between Android components as a Parcelable and built
 * from a server JSON reply, either as a list from a Data array through getList or as a single item
 * from a Data object through getItem. Both parse methods rename several keys on the way (Thumbnail
 * to thumb, LinkAndroid to link, ServiceName to gameName, PackageAndroid to packageName) and
 * return null when parsing fails.
 */
package com.valraren.gamesdk.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and mutable; the parse methods and the parcel constructor fill them directly.
 */
public class QuestModel implements Parcelable{
    public String id;
    public String name;
    public String thumb;
    public String type;
    public String description;
    public String urlContent;
    public int accountStatus;
    public String link;
    public int amount;
    public String currency;
    public String gameName;
    public String iconGame;
    public String packageName;

    public QuestModel() {
    }


    /**
     * Reads thirteen fields in the same order writeToParcel writes them; both must change
     * together.
     */
    protected QuestModel(Parcel in) {
        id = in.readString();
        name = in.readString();
        thumb = in.readString();
        type = in.readString();
        description = in.readString();
        urlContent = in.readString();
        accountStatus = in.readInt();
        link = in.readString();
        amount = in.readInt();
        currency = in.readString();
        gameName = in.readString();
        iconGame = in.readString();
        packageName = in.readString();
    }

    public static final Creator<QuestModel> CREATOR = new Creator<QuestModel>() {
        @Override
        public QuestModel createFromParcel(Parcel in) {
            return new QuestModel(in);
        }

        @Override
        public QuestModel[] newArray(int size) {
            return new QuestModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(thumb);
        parcel.writeString(type);
        parcel.writeString(description);
        parcel.writeString(urlContent);
        parcel.writeInt(accountStatus);
        parcel.writeString(link);
        parcel.writeInt(amount);
        parcel.writeString(currency);
        parcel.writeString(gameName);
        parcel.writeString(iconGame);
        parcel.writeString(packageName);
    }

    /**
     * Returns null if Data or any required key in any item is missing or mistyped, discarding
     * items parsed before the failure; an empty Data array gives an empty list.
     */
    public static List<QuestModel> getList(JSONObject object, Context context) {
        List<QuestModel> lstQuest = new ArrayList<QuestModel>();
        try {
            JSONArray arrNoti = object.getJSONArray("Data");
            for (int i = 0; i < arrNoti.length(); i++) {
                JSONObject jsonItem = arrNoti.getJSONObject(i);
                QuestModel questModel = new QuestModel();
                questModel.id = jsonItem.getString("Id");
                questModel.name = jsonItem.getString("Name");
                // A Thumbnail exactly equal to the fixed URL constant becomes an empty string, as
                // in NotificationModel; any other value is kept.
                questModel.thumb = TextUtils.equals(jsonItem.getString("Thumbnail"), "http://media.example/photo/images/notification/") ? "" : jsonItem.getString("Thumbnail");
                questModel.type = jsonItem.getString("Type");
                questModel.description = jsonItem.getString("Description");
                questModel.urlContent = jsonItem.getString("URLContent");
                // getInt also accepts a numeric string such as "2"; a non-numeric value throws and
                // fails the whole parse.
                questModel.accountStatus = jsonItem.getInt("AccountStatus");
                questModel.link = jsonItem.getString("LinkAndroid");
                questModel.amount = jsonItem.getInt("Amount");
                // The server's ServiceName is stored as gameName.
                questModel.gameName = jsonItem.getString("ServiceName");
                questModel.currency = jsonItem.getString("Currency") == null ? "" : jsonItem.getString("Currency");
                questModel.iconGame = jsonItem.getString("IconGame");
                questModel.packageName = jsonItem.getString("PackageAndroid");
                lstQuest.add(questModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            lstQuest = null;
        }
        return lstQuest;
    }

    /**
     * Parses a single quest from a Data object rather than an array. Unlike getList it keeps
     * Thumbnail as sent, without blanking the fixed URL, and does not read IconGame, so iconGame
     * stays null. Returns null on any missing or mistyped key.
     */
    public static QuestModel getItem(JSONObject object, Context context) {
        QuestModel questModel = null;
        try {
            JSONObject jsonItem = object.getJSONObject("Data");
            questModel = new QuestModel();
            questModel.id = jsonItem.getString("Id");
            questModel.name = jsonItem.getString("Name");
            questModel.thumb = jsonItem.getString("Thumbnail");
            questModel.type = jsonItem.getString("Type");
            questModel.description = jsonItem.getString("Description");
            questModel.urlContent = jsonItem.getString("URLContent");
            questModel.accountStatus = jsonItem.getInt("AccountStatus");
            questModel.link = jsonItem.getString("LinkAndroid");
            questModel.amount = jsonItem.getInt("Amount");
            questModel.gameName = jsonItem.getString("ServiceName");
            questModel.currency = jsonItem.getString("Currency") == null ? "" : jsonItem.getString("Currency");
            questModel.packageName = jsonItem.getString("PackageAndroid");
        } catch (JSONException e) {
            e.printStackTrace();
            questModel = null;
        }
        return questModel;
    }
}
