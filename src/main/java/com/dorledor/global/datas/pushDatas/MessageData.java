/*
 * Gson model of a push message: its type, its text and an optional picture id, each read as a
 * string from snake_case keys.
 */
package com.dorledor.global.datas.pushDatas;

import com.google.gson.annotations.SerializedName;

public class MessageData {

    @SerializedName("type")
    private String type;
    @SerializedName("message")
    private String message;
    /**
     * Maps "picture_id"; null when the push carries no picture.
     */
    @SerializedName("picture_id")
    private String pictureId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPictureId() {
        return pictureId;
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }
}
