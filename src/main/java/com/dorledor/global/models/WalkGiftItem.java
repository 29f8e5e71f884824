/*
 * Serializable holder for one gift_sent string, kept in User's walk gift list and saved with it.
 */
package com.dorledor.global.models;

import java.io.Serializable;

public class WalkGiftItem implements Serializable {

    private String gift_sent;

    public String getGift_sent() {
        return gift_sent;
    }

    public void setGift_sent(String gift_sent) {
        this.gift_sent = gift_sent;
    }
}
