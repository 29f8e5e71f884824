/*
 * Gson model of a walk as the server reports it: its id, state, total elapsed time, distance and
 * duration, all kept as strings with no unit conversion.
 */
package com.dorledor.global.datas.walkDatas;

import com.google.gson.annotations.SerializedName;

public class WalkObjectData {

    /**
     * The server's "_id" key.
     */
    @SerializedName("_id")
    private String id;
    /**
     * Kept as text; comparing it with the integer state constants needs a parse first.
     */
    @SerializedName("state")
    private String state;
    /**
     * Separate from duration below; both are raw strings, and neither is derived from the other
     * here.
     */
    @SerializedName("total_elapsed_time")
    private String totalElapsedTime;
    @SerializedName("distance")
    private String distance;
    @SerializedName("duration")
    private String duration;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTotalElapsedTime() {
        return totalElapsedTime;
    }

    public void setTotalElapsedTime(String totalElapsedTime) {
        this.totalElapsedTime = totalElapsedTime;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
