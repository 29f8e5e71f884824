/*
 * Plain holder for a gift location's GeoJSON geometry: a type string and the coordinate pair kept
 * as strings.
 */
package com.dorledor.global.datas.giftLocationDatas;

import java.util.ArrayList;
import java.util.List;

public class LocationData {

    private String type;
    /**
     * GeoJSON point: index 0 is the longitude, index 1 the latitude
     */
    private List<String> coordinates = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the live list, so changes made by the caller show up here.
     */
    public List<String> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<String> coordinates) {
        this.coordinates = coordinates;
    }
}
