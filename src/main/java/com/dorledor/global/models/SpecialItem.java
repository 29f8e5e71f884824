/*
 * Holds one special entry, including an integer order, built from JSON or from a Parcel and
 * written back to a Parcel for passing between Android components.
 */
package com.dorledor.global.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialItem implements Parcelable {

    public String image;
    public int order;
    public String target;
    public String url;
    public String type;


    public SpecialItem(Parcel source) {
        this.readFromParcel(source);
    }

    public SpecialItem(JSONObject specialObject) {

        // If a key is missing or "order" cannot be read as an int, the exception is only printed,
        // so order stays 0 and every string read after the failure stays null.
        try {
            this.image = specialObject.getString("image");
            this.order = specialObject.getInt("order");
            this.target = specialObject.getString("target");
            this.url = specialObject.getString("url");
            this.type = specialObject.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public static final Creator CREATOR = new Creator() {
        @Override
        public SpecialItem createFromParcel(Parcel in) {
            return new SpecialItem(in);
        }

        @Override
        public SpecialItem[] newArray(int size) {
            return new SpecialItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The int is read between image and target, matching writeToParcel; the read sequence must
     * mirror the write sequence field for field.
     */
    private void readFromParcel(Parcel in) {
        this.image = in.readString();
        this.order = in.readInt();
        this.target = in.readString();
        this.url = in.readString();
        this.type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.image);
        dest.writeInt(this.order);
        dest.writeString(this.target);
        dest.writeString(this.url);
        dest.writeString(this.type);
    }
}
