/*
 * Payload of a walk history response: a total of unfixed JSON type and the list of history items.
 */
package com.dorledor.global.datas.historyDatas;

import java.util.ArrayList;
import java.util.List;

public class HistoryData {

    /**
     * Typed as Object, so Gson yields whatever shape arrives, for example a Double for a JSON
     * number or a String for a string; callers must check the type before use.
     */
    private Object total;
    /**
     * Empty by default, so a missing key does not give null.
     */
    private List<HistoryItem> history = new ArrayList<>();

    public Object getTotal() {
        return total;
    }

    public void setTotal(Object total) {
        this.total = total;
    }

    public List<HistoryItem> getHistory() {
        return history;
    }

    public void setHistory(List<HistoryItem> history) {
        this.history = history;
    }
}
