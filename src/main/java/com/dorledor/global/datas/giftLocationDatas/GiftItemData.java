/*
 * Gson model for one gift entry: an outer object whose only field is the nested Gift, which
 * carries a product's id, name, description, size, color and image. Only the id has
 * @SerializedName; the other fields are matched by their Java names, so renaming one changes the
 * JSON key it reads.
 */
package com.dorledor.global.datas.giftLocationDatas;

import com.google.gson.annotations.SerializedName;

public class GiftItemData {

    /**
     * Null when the JSON has no "gift" object.
     */
    private Gift gift;

    public Gift getGift() {
        return gift;
    }

    public void setGift(Gift gift) {
        this.gift = gift;
    }

    /**
     * The gift itself (product) offered at a gift location
     */
    public static class Gift {

        /**
         * The server sends this key as "_id"; without the annotation Gson would look for "id" and
         * leave the field null.
         */
        @SerializedName("_id")
        private String id;
        private String name;
        private String description;
        private String size;
        private String color;
        private String image;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }
}
