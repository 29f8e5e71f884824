/*
 * Describes one playlist entry: built from a JSON object whose thumbnail and description come from
 * a nested "youtube_playlist" object, given its videos through setVideoItems, and written to a
 * Parcel for passing between Android components.
 */
package com.dorledor.global.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubePlaylistItem implements Parcelable {

    public String image;
    public String target;
    public String url;
    public String type;
    public String description;
    public String title;
    /**
     * Starts empty so callers can iterate before setVideoItems runs; the list is not written to
     * the Parcel, so an instance rebuilt from a Parcel has an empty list.
     */
    public ArrayList<YoutubeVideoItem> youtubeVideoItems = new ArrayList<YoutubeVideoItem>();

    public YoutubePlaylistItem(Parcel source) {
        this.readFromParcel(source);
    }

    /**
     * Unlike the other item types, a missing key here throws JSONException to the caller instead
     * of yielding a partly filled object; the title comes from the "headline" key.
     */
    public YoutubePlaylistItem(JSONObject playlistObject) throws JSONException {

        this.image = playlistObject.getJSONObject("youtube_playlist").getJSONObject("thumbnails").getJSONObject("medium").getString("url");
        this.target = playlistObject.getString("target");
        this.url = playlistObject.getString("url");
        this.type = playlistObject.getString("type");
        this.description = playlistObject.getJSONObject("youtube_playlist").getString("description");
        this.title = playlistObject.getString("headline");

    }

    public void setVideoItems(ArrayList<YoutubeVideoItem> items){
        this.youtubeVideoItems = items;
    }


    public static final Creator CREATOR = new Creator() {
        @Override
        public YoutubePlaylistItem createFromParcel(Parcel in) {
            return new YoutubePlaylistItem(in);
        }

        @Override
        public YoutubePlaylistItem[] newArray(int size) {
            return new YoutubePlaylistItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the six strings in the same order writeToParcel writes them.
     */
    private void readFromParcel(Parcel in) {
        this.image = in.readString();
        this.target = in.readString();
        this.url = in.readString();
        this.type = in.readString();
        this.description = in.readString();
        this.title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.image);
        dest.writeString(this.target);
        dest.writeString(this.url);
        dest.writeString(this.type);
        dest.writeString(this.description);
        dest.writeString(this.title);
    }
}
