/*
 * Wraps a list of GiftLocationData in a field named data that starts empty. The getter and setter
 * share the list reference rather than copying it.
 */
package com.dorledor.global.datas.giftLocationDatas;

import java.util.ArrayList;
import java.util.List;

public class GiftLocationsParentData {


    List<GiftLocationData> data = new ArrayList<>();

    public List<GiftLocationData> getData() {
        return data;
    }

    public void setData(List<GiftLocationData> data) {
        this.data = data;
    }
}
