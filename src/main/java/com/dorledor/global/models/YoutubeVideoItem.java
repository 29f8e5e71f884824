/*
 * Holds one video's thumbnail URL, video id, description and title, read from a JSON object or a
 * Parcel and written back to a Parcel for passing between Android components.
 */
package com.dorledor.global.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeVideoItem implements Parcelable {

    public String image;
    public String video_id;
    public String description;
    public String title;

    public YoutubeVideoItem(Parcel source) {
        this.readFromParcel(source);
    }

    public YoutubeVideoItem(JSONObject videoObject) {
        // The thumbnail comes from thumbnails.medium.url and the id from resourceId.videoId; if a
        // nested object or key is missing, the exception is only printed and the remaining fields
        // stay null.
        try {
            this.image = videoObject.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
            this.video_id = videoObject.getJSONObject("resourceId").getString("videoId");
            this.description = videoObject.getString("description");
            this.title = videoObject.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public YoutubeVideoItem createFromParcel(Parcel in) {
            return new YoutubeVideoItem(in);
        }

        @Override
        public YoutubeVideoItem[] newArray(int size) {
            return new YoutubeVideoItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match writeToParcel field for field, or values land in the wrong fields.
     */
    private void readFromParcel(Parcel in) {
        this.image = in.readString();
        this.video_id = in.readString();
        this.description = in.readString();
        this.title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.image);
        dest.writeString(this.video_id);
        dest.writeString(this.description);
        dest.writeString(this.title);
    }
}
