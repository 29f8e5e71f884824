/*
 * Represents a duel between a sender and a receiver, read by Gson and marked Serializable. The
 * opponent methods compare the sender's id with that of User.CurrentUser, so they need a current
 * user and both participants set. getCreationTimeMS turns the created_date text into epoch
 * milliseconds.
 */
package com.dorledor.global.datas.winterduel;

import com.google.gson.annotations.SerializedName;
import com.dorledor.global.models.User;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Duel implements Serializable {

    public User sender;

    public User receiver;

    @SerializedName("created_date")
    public String createdDate;

    @SerializedName("_id")
    public String duelId;

    @SerializedName("status")
    public int status;

    public String getOpponentName() {
        // If the current user is the sender, the receiver is the opponent. Otherwise the sender
        // is, even when the current user is neither participant.
        return User.CurrentUser.userId.equals(sender.userId)?receiver.firstName.toUpperCase():sender.firstName.toUpperCase();
    }

    public String getOpponentFullName() {
        return User.CurrentUser.userId.equals(sender.userId)?receiver.firstName.toUpperCase()+" "+receiver.lastName.toUpperCase():sender.firstName.toUpperCase()+" "+sender.lastName.toUpperCase();
    }

    public User getOpponent() {
        return sender.userId.equals(User.CurrentUser.userId) ? receiver : sender;
    }

    public long getCreationTimeMS(){
        long milliseconds=0;
        // The pattern needs exact millisecond text ending in a literal Z. Text that does not parse
        // prints a stack trace and makes the method return 0.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The Z in the pattern is a literal, not a zone, so UTC must be set here. Without it, the
        // text would be read in the device's default time zone.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date d = f.parse(createdDate);
            milliseconds = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return milliseconds;
    }
}
