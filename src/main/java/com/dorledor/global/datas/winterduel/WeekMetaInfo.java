/*
 * Holds the current week's summary read by Gson: its walks, week number, start and end timestamps
 * in seconds and each side's win count. getWeekDateText and getDistanceSum use the same logic as
 * in WalkWeekInfo, with distances signed relative to User.CurrentUser.
 */
package com.dorledor.global.datas.winterduel;

import com.google.gson.annotations.SerializedName;
import com.dorledor.global.models.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WeekMetaInfo {

    @SerializedName("walks")
    private ArrayList<Walk> walkList;

    @SerializedName("current_week")
    private int weekNumber;

    @SerializedName("week_start_timestamp")
    private long weekStart;

    @SerializedName("week_end_timestamp")
    private long weekEnd;

    /**
     * Win counts are kept per duel role, not per current user. Which count belongs to the current
     * user depends on whether they sent or received the duel.
     */
    @SerializedName("receiver_wins_count")
    private int receiverWinCount;

    @SerializedName("sender_wins_count")
    private int senderWinCount;

    public ArrayList<Walk> getWalkList() {
        return walkList;
    }

    public int getWeekNumber() {
        return weekNumber;
    }

    public int getReceiverWinCount() {
        return receiverWinCount;
    }

    public int getSenderWinCount() {
        return senderWinCount;
    }

    public String getWeekDateText() {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        // Converts seconds to milliseconds for Calendar, which reads them in the device's default
        // time zone.
        cal1.setTimeInMillis(weekStart * 1000);
        cal2.setTimeInMillis(weekEnd * 1000);
        int monthStart = cal1.get(Calendar.MONTH);
        int monthEnd = cal2.get(Calendar.MONTH);
        int dayStart = cal1.get(Calendar.DATE);
        int dayEnd = cal2.get(Calendar.DATE);
        int year = cal1.get(Calendar.YEAR);
        // Repeats the shared-month and split-month forms, with the year always taken from the week
        // start.
        if (monthStart == monthEnd) {
            return dayStart + "-" + dayEnd + " " + cal1.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()).toUpperCase() + " " + year;
        } else {
            return dayStart + " " + cal1.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()).toUpperCase() + "-" + dayEnd + " " + cal2.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()).toUpperCase() + " " + year;
        }
    }

    public float getDistanceSum() {
        float sum = 0;
        // The walks are iterated directly, so a JSON response without "walks" leaves the list null
        // and makes this loop throw NullPointerException.
        for (Walk walk : walkList) {
            // The current user's walks add and others subtract. For example, own 2.0 and other 6.0
            // gives -4.0, meaning the current user is behind.
            if (walk.getUser().equals(User.CurrentUser.userId)) {
                sum += walk.getDistance();
            } else {
                sum -= walk.getDistance();
            }
        }
        return sum;
    }

}
