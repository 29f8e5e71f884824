/*
 * Holds one item with image, target, url, type, description and headline, filled from a JSON
 * object or from a Parcel and written back to a Parcel so Android can pass it between components.
 */
package com.dorledor.global.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TechclinicItem implements Parcelable {


    public String image;
    public String target;
    public String url;
    public String type;
    public String description;
    public String headline;

    public TechclinicItem(Parcel source) {
        this.readFromParcel(source);
    }

    public TechclinicItem(JSONObject techclinicObject) {
        // Keys are read in field order; a missing key throws, the catch only prints it, and that
        // field and every one read after it stay null while earlier ones keep their values.
        try {
            this.image = techclinicObject.getString("image");
            this.target = techclinicObject.getString("target");
            this.url = techclinicObject.getString("url");
            this.type = techclinicObject.getString("type");
            this.description = techclinicObject.getString("description");
            this.headline = techclinicObject.getString("headline");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel; it calls the Parcel constructor,
     * which delegates to readFromParcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public TechclinicItem createFromParcel(Parcel in) {
            return new TechclinicItem(in);
        }

        @Override
        public TechclinicItem[] newArray(int size) {
            return new TechclinicItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must consume the six strings in the same order writeToParcel emits them.
     */
    private void readFromParcel(Parcel in) {
        this.image = in.readString();
        this.target = in.readString();
        this.url = in.readString();
        this.type = in.readString();
        this.description = in.readString();
        this.headline = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.image);
        dest.writeString(this.target);
        dest.writeString(this.url);
        dest.writeString(this.type);
        dest.writeString(this.description);
        dest.writeString(this.headline);
    }
}
