/*
 * Holds a set of configuration values that Gson reads from JSON, each under its own snake_case
 * key. A key missing from the JSON leaves its String field null and its int field 0. Most values
 * are exposed through getter and setter pairs. The two duel values have getters only, so only
 * deserialization fills them.
 */
package com.dorledor.global.datas.constantDatas;

import com.google.gson.annotations.SerializedName;

public class ConstantData {


    @SerializedName("_id")
    private String id;
    /**
     * Every value from here down to maxDiscount is a String, even where the key names a time,
     * zone, speed or discount. Callers must parse it and must handle null or non-numeric text.
     */
    @SerializedName("seconds_for_one_discount")
    private String secondsForOneDiscount;
    @SerializedName("shop_url")
    private String shopUrl;
    @SerializedName("gift_alert_delta_time")
    private String giftAlertDeltaTime;
    @SerializedName("gift_checkin_zone")
    private String giftCheckInZone;
    @SerializedName("gift_zone")
    private String giftZone;
    @SerializedName("max_speed")
    private String maxSpeed;
    @SerializedName("min_speed")
    private String minSpeed;
    @SerializedName("seconds_for_gift")
    private String secondsForGift;
    @SerializedName("max_discount")
    private String maxDiscount;
    /**
     * The two duel values are ints, which Gson fills from JSON numbers. A missing key leaves them
     * at 0, and with no setters, nothing else here changes them.
     */
    @SerializedName("duel_week_duration")
    private int duelWeekDuration;
    @SerializedName("duel_duration")
    private int duelDuration;



    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSecondsForOneDiscount() {
        return secondsForOneDiscount;
    }

    public void setSecondsForOneDiscount(String secondsForOneDiscount) {
        this.secondsForOneDiscount = secondsForOneDiscount;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public void setShopUrl(String shopUrl) {
        this.shopUrl = shopUrl;
    }

    public String getGiftAlertDeltaTime() {
        return giftAlertDeltaTime;
    }

    public void setGiftAlertDeltaTime(String giftAlertDeltaTime) {
        this.giftAlertDeltaTime = giftAlertDeltaTime;
    }

    public String getGiftCheckInZone() {
        return giftCheckInZone;
    }

    public void setGiftCheckInZone(String giftCheckInZone) {
        this.giftCheckInZone = giftCheckInZone;
    }

    public String getGiftZone() {
        return giftZone;
    }

    public void setGiftZone(String giftZone) {
        this.giftZone = giftZone;
    }

    public String getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(String maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public String getMinSpeed() {
        return minSpeed;
    }

    public void setMinSpeed(String minSpeed) {
        this.minSpeed = minSpeed;
    }

    public String getSecondsForGift() {
        return secondsForGift;
    }

    public void setSecondsForGift(String secondsForGift) {
        this.secondsForGift = secondsForGift;
    }

    public String getMaxDiscount() {
        return maxDiscount;
    }

    public void setMaxDiscount(String maxDiscount) {
        this.maxDiscount = maxDiscount;
    }

    public int getDuelWeekDuration() {
        return duelWeekDuration;
    }

    public int getDuelDuration() {
        return duelDuration;
    }
}
