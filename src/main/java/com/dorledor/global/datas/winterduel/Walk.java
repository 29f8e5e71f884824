/*
 * Holds one walk record read by Gson: owner id, distance, duration, creation text and a
 * comma-separated coordinate string. getCoordinatesForMap turns that string into map points.
 * getCreationDateMS parses the creation text once and caches the result in a field that Java
 * serialization also keeps.
 */
package com.dorledor.global.datas.winterduel;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.dorledor.global.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Walk implements Serializable {

    /**
     * The value -1 means the date has not been parsed yet. If DateUtils.parseDateToMS itself
     * returns -1, the date is parsed again on every call.
     */
    private long cachedCraetionDateMS=-1;

    @SerializedName("created_date")
    private String createdDate;

    @SerializedName("distance")
    private float distance;

    @SerializedName("_user")
    private String user;

    @SerializedName("duration")
    private long duration;

    @SerializedName("_id")
    private String id;

    @SerializedName("coordinates")
    private String coordinates;

    public String getId() {
        return id;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public LatLng[] getCoordinatesForMap(){
        // The string is a flat list of alternating longitude and latitude values. For example,
        // "10.5,45.2,0,0" yields one point, LatLng(45.2, 10.5), and the 0,0 pair is dropped.
        String[] coords=coordinates.split(",");
        List<LatLng> latLngList=new ArrayList<>();
        // An odd value count or a non-numeric value throws inside the loop. The exception ends
        // parsing, but the points read so far are still returned.
        try {
            for(int i=0;i<coords.length;i+=2){
                double latitude=Double.valueOf(coords[i+1]);
                double longitude=Double.valueOf(coords[i]);
                // A pair is skipped only when both values are 0.0. A pair with just one zero is
                // kept.
                if(latitude!=0.0||longitude!=0.0)
                latLngList.add(new LatLng(latitude,longitude));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return latLngList.toArray(new LatLng[latLngList.size()]);
    }

    public String getUser() {
        return user;
    }

    public long getDuration() {
        return duration;
    }

    public float getDistance() {
        return distance;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public long getCreationDateMS() {
        if(cachedCraetionDateMS==-1){
            cachedCraetionDateMS=DateUtils.parseDateToMS(createdDate);
        }
        return cachedCraetionDateMS;
    }
}
