/*
 * Holds one week of a duel: its walks, the two server distance totals, days left, week number,
 * winner id and start/end timestamps in seconds. The distance methods recompute totals from the
 * walks relative to User.CurrentUser, while isTie compares the server totals instead.
 * getWeekDateText formats the week's span for display.
 */
package com.dorledor.global.datas.winterduel;

import com.google.gson.annotations.SerializedName;
import com.dorledor.global.models.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WalkWeekInfo implements Serializable {

    @SerializedName("walks")
    private ArrayList<Walk> walkList;

    @SerializedName("receiver_distance")
    private double receiverDistance;

    @SerializedName("sender_distance")
    private double senderDistance;

    @SerializedName("days_left")
    private int daysLeft;

    @SerializedName("week_number")
    private int weekNumber;

    @SerializedName("winner")
    private String winnerID;

    @SerializedName("week_start_timestamp")
    private long weekStart;

    @SerializedName("week_end_timestamp")
    private long weekEnd;

    public ArrayList<Walk> getWalkList() {
        return walkList;
    }

    public int getWeekNumber() {
        return weekNumber;
    }

    public String getWeekDateText(){
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        // The timestamps are in seconds, so they are multiplied by 1000 for Calendar. Both are
        // read in the device's default time zone.
        cal1.setTimeInMillis(weekStart*1000);
        cal2.setTimeInMillis(weekEnd*1000);
        int monthStart = cal1.get(Calendar.MONTH);
        int monthEnd = cal2.get(Calendar.MONTH);
        int dayStart = cal1.get(Calendar.DATE);
        int dayEnd = cal2.get(Calendar.DATE);
        int year=cal1.get(Calendar.YEAR);
        // Within one month the result has the form "3-9 MONTH YEAR". Across a month boundary each
        // day gets its own month name, in the form "28 MONTH-3 MONTH YEAR". Month names follow the
        // default locale in upper case. The year always comes from the start, so a week that
        // crosses into a new year shows the starting year.
        if(monthStart==monthEnd){
            return dayStart+"-"+dayEnd+" "+cal1.getDisplayName(Calendar.MONTH,Calendar.LONG,Locale.getDefault()).toUpperCase()+" "+year;
        } else {
            return dayStart+" "+cal1.getDisplayName(Calendar.MONTH,Calendar.LONG,Locale.getDefault()).toUpperCase()+"-"+dayEnd+" "+cal2.getDisplayName(Calendar.MONTH,Calendar.LONG,Locale.getDefault()).toUpperCase()+" "+year;
        }
    }

    /**
     * Computes a signed lead: the current user's walks add and all others subtract, so a positive
     * result means the current user is ahead. For example, own 5.0 and other 3.5 gives 1.5.
     */
    public float getDistanceSum() {
        float sum = 0;
        for (Walk walk : walkList) {
            if (walk.getUser().equals(User.CurrentUser.userId)) {
                sum += walk.getDistance();
            } else {
                sum -= walk.getDistance();
            }
        }
        return sum;
    }

    /**
     * Uses the same user-id test as getOpponentDistance, so the two results together cover every
     * walk in the week.
     */
    public float getMyDistance() {
        float sum = 0;
        for (Walk walk : walkList) {
            if (walk.getUser().equals(User.CurrentUser.userId)) {
                sum += walk.getDistance();
            }
        }
        return sum;
    }

    public float getOpponentDistance() {
        float sum = 0;
        for (Walk walk : walkList) {
            // Any walk not owned by the current user counts here, whoever its owner is.
            if (!walk.getUser().equals(User.CurrentUser.userId)) {
                sum += walk.getDistance();
            }
        }
        return sum;
    }

    public boolean isMeWinner() {
        // Returns false whenever the current user has no duel. Otherwise it is true only if the
        // winner id equals the current user's id, so a null winner gives false.
        return User.CurrentUser.duel != null ? User.CurrentUser.userId.equals(getWinnerID()) : false;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public String getWinnerID() {
        return winnerID;
    }

    public boolean isTie() {
        // Compares the server totals truncated to whole units. So 10.2 and 10.9 count as a tie,
        // while 9.9 and 10.0 do not.
        return (int) senderDistance == (int) receiverDistance ? true : false;
    }
}
