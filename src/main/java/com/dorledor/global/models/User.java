/*
 * Holds the user profile mapped by Gson from JSON field names, plus locally tracked run totals and
 * walk gifts. load reads the saved JSON from shared preferences into the static CurrentUser and
 * calls invalidate, which derives run counts from the training map and age from the birth date
 * string. save writes the whole object back under the same key.
 */
package com.dorledor.global.models;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dorledor.global.datas.winterduel.Duel;
import com.dorledor.global.utils.SharedPreferenceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class User implements Serializable {

    /**
     * Replaced by load on each call; other code reads the user through this shared static.
     */
    public static User CurrentUser;
    public static List<User> users;

    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("_id")
    public String userId;
    @SerializedName("fb_id")
    private String facebookId;
    @SerializedName("email")
    private String email;
    @SerializedName("gender")
    private String gender;
    @SerializedName("status")
    int status;
    @SerializedName("in_winners_list")
    boolean inWinnersList;
    @SerializedName("activity_type")
    private String activityType;

    @SerializedName("address")
    public String address ="";

    private String imageURL;

    @SerializedName("age")
    public int age ;
    /**
     * When the JSON omits birth_date, this empty default makes invalidate skip the age
     * calculation.
     */
    @SerializedName("birth_date")
    public String birthDate="" ;
    @SerializedName("active_duel")
    public String activeDuelId="";
    @SerializedName("train_info")
    private Map trainInfo;

    public int runningTimes;
    public float runningDistanceKM;
    private boolean isReceivedWalkGift;

    private List<WalkGiftItem> walk_gifts = new ArrayList<WalkGiftItem>();

    public List<WalkGiftItem> getWalk_gifts() {
        return walk_gifts;
    }

    public void setWalk_gifts(List<WalkGiftItem> walk_gifts) {
        this.walk_gifts = walk_gifts;
    }

    @SerializedName("duel")
    public Duel duel;

    public void setIsReceivedWalkGift(boolean isReceivedWalkGift) {
        this.isReceivedWalkGift = isReceivedWalkGift;
    }

    public boolean getIsReceivedWalkGift() {
        return isReceivedWalkGift;
    }

    public String getImageURL() {
        return imageURL;
    }


    public String getUserId() {
        return userId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
        // The picture URL is derived only here, so imageURL stays null until a Facebook id is set;
        // Gson still saves it under its field name.
        this.imageURL = "http://facebook.com/"+facebookId+"/picture?width=200&height=200";
    }

    public String getFacebookId() {
        return facebookId;
    }


    public String getActivityType() {
        return activityType;
    }

    public void invalidate(){
        if (this.trainInfo != null) {
            // Gson decodes untyped JSON numbers inside a raw Map as Double, hence the casts; the
            // map must hold a "run" entry with "times" and "distance". Nonzero local values are
            // kept.
            Double runTimesDouble = (Double)((Map) trainInfo.get("run")).get("times");
            if (runningTimes == 0)
                runningTimes = runTimesDouble.intValue();

            if (runningDistanceKM == 0){
                runningDistanceKM = ((Double)((Map) trainInfo.get("run")).get("distance")).floatValue();
            }
        }
        else {
            runningTimes = 0;
            runningDistanceKM = 0;
        }

        // Birth date is expected as MM/DD/YYYY
        if (birthDate.length() != 10)
            return;

        // For "03/15/1990" this yields month 3, day 15, year 1990; the characters at positions 2
        // and 5 are skipped as separators.
        int bMonth = Integer.parseInt(birthDate.substring(0, 2));
        int bDay = Integer.parseInt(birthDate.substring(3, 5));
        int bYear = Integer.parseInt(birthDate.substring(6, 10));
        age = getAge(bYear, bMonth, bDay);

        Log.w("","");
    }

    /**
     * Subtracts the birth year from the current year, then takes one off while this year's
     * birthday is still ahead: born on the 20th of month 5, checked on the 19th of month 5 thirty
     * years later, gives 30 then 29. Month is shifted by one because Calendar months start at 0.
     */
    private int getAge(int _year, int _month, int _day) {

        GregorianCalendar cal = new GregorianCalendar();
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH)+1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(_year, _month - 1, _day);
        int a = y - cal.get(Calendar.YEAR);
        if (
                (m < cal.get(Calendar.MONTH) + 1)
                        || ((m == cal.get(Calendar.MONTH) + 1)
                        && (d < cal.get(Calendar.DAY_OF_MONTH)))
                ) {
            --a;
        }
        // A birth date in the future throws here, and the exception propagates through invalidate
        // and load.
        if(a < 0)
            throw new IllegalArgumentException("Age < 0");
        return a;
    }

    public void save(Context context){
        Gson gson = new Gson();
        String json = gson.toJson(this);

        SharedPreferenceHelper.storeStringInPreference(context, "USER_ITEM", json);
    }

    public static void load(Context context){
        Gson gson = new Gson();
        String json = SharedPreferenceHelper.loadStringFromPreference(context, "USER_ITEM");
        // Gson returns null when nothing was stored, which leads to a blank user that skips
        // invalidate.
        CurrentUser = gson.fromJson(json, User.class);
        if (CurrentUser == null)
            CurrentUser = new User();
        else
        CurrentUser.invalidate();
    }
}
