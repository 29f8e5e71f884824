/*
 * Top-level walk response with a title and the walk payload under data.
 */
package com.dorledor.global.datas.walkDatas;

public class WalkParentData {

    private String title;
    /**
     * Null when the response has no data object.
     */
    private WalkData data;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public WalkData getData() {
        return data;
    }

    public void setData(WalkData data) {
        this.data = data;
    }
}
