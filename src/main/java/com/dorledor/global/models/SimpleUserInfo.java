/*
 * Serializable summary of a user whose name, id and picture URL are fixed at construction; only
 * the checked flag can change afterwards.
 */
package com.dorledor.global.models;

import java.io.Serializable;

public class SimpleUserInfo implements Serializable{
    public final String name;
    public final String id;
    public final String pictureUrl;
    public boolean checked;

    public SimpleUserInfo(String name, String id, String pictureUrl) {
        this.name = name;
        this.id = id;
        this.pictureUrl = pictureUrl;
    }
}
