/*
 * Models a news item that can be passed between Android components as a Parcelable and built in
 * bulk from a server JSON reply. getList walks the reply's Data array, maps each object to a
 * NewsModel, passes DateTimeFormat through SdkHelper.convertDateFormat and turns the UserActive
 * text into a 0/1 flag. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them.
 */
package com.valraren.gamesdk.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.valraren.gamesdk.util.SdkHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsModel implements Parcelable{
    public String id;
    public String pathFile;
    public String title;
    public String subtitle;
    public String message;
    public String dateTime;
    /**
     * Not written to or read from the parcel, so a copy rebuilt from a Parcel has image null.
     */
    public Bitmap image;
    /**
     * 1 when the server sent UserActive as "Unknow", otherwise 0; see getList.
     */
    public int userActive;

    public NewsModel() {

    }

    /**
     * Must read in the same order and types as writeToParcel; adding a field means changing both.
     */
    protected NewsModel(Parcel in) {
        id = in.readString();
        pathFile = in.readString();
        title = in.readString();
        subtitle = in.readString();
        message = in.readString();
        dateTime = in.readString();
        userActive = in.readInt();
    }

    public static final Creator<NewsModel> CREATOR = new Creator<NewsModel>() {
        @Override
        public NewsModel createFromParcel(Parcel in) {
            return new NewsModel(in);
        }

        @Override
        public NewsModel[] newArray(int size) {
            return new NewsModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(pathFile);
        parcel.writeString(title);
        parcel.writeString(subtitle);
        parcel.writeString(message);
        parcel.writeString(dateTime);
        parcel.writeInt(userActive);
    }

    /**
     * Returns null, not a partial list, if Data or any listed key is missing or of the wrong type,
     * since the whole loop sits inside one try; an empty Data array yields an empty list.
     */
    public static List<NewsModel> getList(JSONObject object) {
        List<NewsModel> lstNews = new ArrayList<NewsModel>();
        try {
            JSONArray arrNoti = object.getJSONArray("Data");
            for (int i = 0; i < arrNoti.length(); i++) {
                JSONObject jsonItem = arrNoti.getJSONObject(i);
                NewsModel news = new NewsModel();
                news.id = jsonItem.getString("Id");
                news.pathFile = jsonItem.getString("PathFile");
                news.title = jsonItem.getString("Title");
                news.message = jsonItem.getString("Message");
                news.dateTime = SdkHelper.convertDateFormat(jsonItem.getString("DateTimeFormat"));
                // Exact, case-sensitive match: "Unknow" gives 1, and any other text, such as
                // "unknow", gives 0.
                if (TextUtils.equals(jsonItem.getString("UserActive"), "Unknow")) {
                    news.userActive = 1;
                } else {
                    news.userActive = 0;
                }
                lstNews.add(news);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            lstNews = null;
        }
        return lstNews;
    }
}
