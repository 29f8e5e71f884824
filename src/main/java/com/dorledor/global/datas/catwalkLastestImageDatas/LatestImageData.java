/*
 * Maps one stored image-file record from JSON through Gson. Each @SerializedName key feeds a
 * private field that has a plain getter and setter. No method checks or converts anything, so a
 * key missing from the JSON leaves its field null.
 */
package com.dorledor.global.datas.catwalkLastestImageDatas;

import com.google.gson.annotations.SerializedName;

public class LatestImageData {


    @SerializedName("_id")
    private String id;
    /**
     * Chunk size, length and the other number-like values are kept as Strings, so callers must
     * parse them before doing arithmetic.
     */
    @SerializedName("chunkSize")
    private String chunkSize;
    @SerializedName("contentType")
    private String contentType;
    @SerializedName("filename")
    private String fileName;
    @SerializedName("length")
    private String length;
    @SerializedName("md5")
    private String md5;
    private LatestCatwalkMetadata metadata;
    @SerializedName("uploadDate")
    private String uploadDate;
    /**
     * The liked state is a String, not a boolean, so callers compare its text rather than testing
     * it as true or false.
     */
    @SerializedName("user_liked")
    private String userLiked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(String chunkSize) {
        this.chunkSize = chunkSize;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public LatestCatwalkMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(LatestCatwalkMetadata metadata) {
        this.metadata = metadata;
    }

    public String getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(String uploadDate) {
        this.uploadDate = uploadDate;
    }

    public String getUserLiked() {
        return userLiked;
    }

    public void setUserLiked(String userLiked) {
        this.userLiked = userLiked;
    }
}
