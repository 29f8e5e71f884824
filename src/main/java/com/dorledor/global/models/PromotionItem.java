/*
 * Carries one promotion entry, built either from a JSON object or from a Parcel, and written back
 * to a Parcel so it can travel between Android components.
 */
package com.dorledor.global.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionItem implements Parcelable {

    public String image;
    public String target;
    public String url;
    public String type;
    public String promotion_type;

    public PromotionItem(Parcel source) {
        this.readFromParcel(source);
    }

    public PromotionItem(JSONObject promotionObject) {

        // Each getString throws if its key is missing; the catch only prints the stack trace, so
        // the object is still built, with the failing field and every field read after it left
        // null.
        try {
            this.image = promotionObject.getString("image");
            this.target = promotionObject.getString("target");
            this.url = promotionObject.getString("url");
            this.type = promotionObject.getString("type");
            this.promotion_type = promotionObject.getString("promotion_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public PromotionItem createFromParcel(Parcel in) {
            return new PromotionItem(in);
        }

        @Override
        public PromotionItem[] newArray(int size) {
            return new PromotionItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the five strings in exactly the order writeToParcel writes them; changing one order
     * without the other shifts values into the wrong fields.
     */
    private void readFromParcel(Parcel in) {
        this.image = in.readString();
        this.target = in.readString();
        this.url = in.readString();
        this.type = in.readString();
        this.promotion_type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.image);
        dest.writeString(this.target);
        dest.writeString(this.url);
        dest.writeString(this.type);
        dest.writeString(this.promotion_type);
    }
}
