/*
 * Gson model of one past walk: its distance, duration and last update date.
 */
package com.dorledor.global.datas.historyDatas;

import com.google.gson.annotations.SerializedName;

public class HistoryItem {

    /**
     * Distance in meters
     */
    @SerializedName("distance")
    private String distance;
    /**
     * Duration in seconds
     */
    @SerializedName("duration")
    private int duration;
    /**
     * The Java name is updatesDate while the JSON key is updated_date; the annotation bridges
     * them.
     */
    @SerializedName("updated_date")
    private String updatesDate;

    /**
     * Meters stay a string, unlike duration, which Gson reads as a number.
     */
    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * Primitive, so a missing key reads as 0, the same as a zero-second walk.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getUpdatesDate() {
        return updatesDate;
    }

    public void setUpdatesDate(String updatesDate) {
        this.updatesDate = updatesDate;
    }
}
