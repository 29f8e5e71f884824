/*
 * Gson model of the metadata for a latest-catwalk picture: a likes count, a description, and a
 * nested uploader that holds a first and last name. Gson fills each field from the JSON key named
 * in its @SerializedName, so a Java field can be renamed without changing parsing, but editing an
 * annotation value changes which key is read.
 */
package com.dorledor.global.datas.catwalkLastestImageDatas;

import com.google.gson.annotations.SerializedName;

public class LatestCatwalkMetadata {

    /**
     * The count arrives and stays as a String; no numeric parsing happens here.
     */
    @SerializedName("likes_count")
    private String likesCount;
    @SerializedName("description")
    private String description;
    /**
     * Maps the "_user" JSON object; stays null when the response has no such key.
     */
    @SerializedName("_user")
    private LatestCatwalkUser _user;

    public String getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(String likesCount) {
        this.likesCount = likesCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LatestCatwalkUser get_user() {
        return _user;
    }

    public void set_user(LatestCatwalkUser _user) {
        this._user = _user;
    }

    /**
     * The user who uploaded the picture
     */
    public static class LatestCatwalkUser {

        /**
         * The server's snake_case keys map onto the shorter Java names.
         */
        @SerializedName("first_name")
        private String firstname;
        @SerializedName("last_name")
        private String lastname;

        public String getFirstname() {
            return firstname;
        }

        public void setFirstname(String firstname) {
            this.firstname = firstname;
        }

        public String getLastname() {
            return lastname;
        }

        public void setLastname(String lastname) {
            this.lastname = lastname;
        }
    }
}
