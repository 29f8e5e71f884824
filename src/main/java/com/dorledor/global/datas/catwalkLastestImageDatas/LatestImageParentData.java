/*
 * Wrapper for a list response of latest images, held under a data field.
 */
package com.dorledor.global.datas.catwalkLastestImageDatas;

import java.util.ArrayList;
import java.util.List;

public class LatestImageParentData {

    /**
     * Starts as an empty list, so a response without a data key gives an empty list rather than
     * null.
     */
    private List<LatestImageData> data = new ArrayList<>();

    public List<LatestImageData> getData() {
        return data;
    }

    public void setData(List<LatestImageData> data) {
        this.data = data;
    }
}
