/*
 * Describes one gift location. Gson reads the server fields: id, dates, name, nested location,
 * description and the list of gifts. The four zone-entry fields have no @SerializedName, so Gson
 * fills them only if the JSON has keys with exactly those names. Otherwise they stay false and 0
 * until a caller sets them.
 */
package com.dorledor.global.datas.giftLocationDatas;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GiftLocationData {

    @SerializedName("_id")
    private String id;
    @SerializedName("created_date")
    private String createdDate;
    /**
     * Starts as an empty list, so getGifts returns a list on a fresh object. However, setGifts
     * stores whatever list it is given, including null.
     */
    private List<GiftItemData> gifts = new ArrayList<>();
    @SerializedName("updated_date")
    private String updatedDate;
    private String name;
    private LocationData loc;
    private boolean isEnteredGiftZone;
    private boolean isEnteredGiftCheckInZone;
    /**
     * Both enter times start at 0. The class does no time arithmetic itself, so the unit is
     * whatever callers store through the setters.
     */
    private long giftCheckInZoneEnterTime;
    private long giftZoneEnterTime;
    private String description;


    /**
     * Gson can use this no-arg constructor, so the field initializers run first and gifts is
     * already an empty list before deserialization.
     */
    public GiftLocationData() {

}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Returns the stored list itself, so adding or removing items through it changes this object.
     */
    public List<GiftItemData> getGifts() {
        return gifts;
    }

    public void setGifts(List<GiftItemData> gifts) {
        this.gifts = gifts;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocationData getLoc() {
        return loc;
    }

    public void setLoc(LocationData loc) {
        this.loc = loc;
    }


    public boolean isEnteredGiftZone() {
        return isEnteredGiftZone;
    }

    public void setEnteredGiftZone(boolean enteredGiftZone) {
        isEnteredGiftZone = enteredGiftZone;
    }

    public boolean isEnteredGiftCheckInZone() {
        return isEnteredGiftCheckInZone;
    }

    public void setEnteredGiftCheckInZone(boolean enteredGiftCheckInZone) {
        isEnteredGiftCheckInZone = enteredGiftCheckInZone;
    }

    public long getGiftCheckInZoneEnterTime() {
        return giftCheckInZoneEnterTime;
    }

    public void setGiftCheckInZoneEnterTime(long giftCheckInZoneEnterTime) {
        this.giftCheckInZoneEnterTime = giftCheckInZoneEnterTime;
    }

    public long getGiftZoneEnterTime() {
        return giftZoneEnterTime;
    }

    public void setGiftZoneEnterTime(long giftZoneEnterTime) {
        this.giftZoneEnterTime = giftZoneEnterTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
