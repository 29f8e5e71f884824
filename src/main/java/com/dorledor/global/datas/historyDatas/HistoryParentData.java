/*
 * Top-level history response; the HistoryData sits under the data key and is null when that key is
 * absent.
 */
package com.dorledor.global.datas.historyDatas;

public class HistoryParentData {

    private HistoryData data;

    public HistoryData getData() {
        return data;
    }

    public void setData(HistoryData data) {
        this.data = data;
    }
}
