/*
 * Application subclass that starts Crashlytics through Fabric at process start and holds
 * process-wide static fields: the current activity, a pending intent, a menu communicator and a
 * gift-check flag. This class assigns none of these fields, so its getters return null until other
 * code sets them.
 */
package com.dorledor.global.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.util.Patterns;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dorledor.global.R;
import com.dorledor.global.interfaces.MenuActivityInterface;

import io.fabric.sdk.android.Fabric;

import java.util.regex.Pattern;

public class CatwalkApplication extends Application {

    public static Activity activity;
    public static PendingIntent locationServiceIntent;

    public static Activity getActivity() {
        return activity;
    }

    public static MenuActivityInterface menuActivityCommunicator;

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }


    public static boolean canCheckForGifts;

    public static MenuActivityInterface getMenuActivityCommunicator() {
        return menuActivityCommunicator;
    }


    public void onCreate() {

        super.onCreate();

        // Runs after super.onCreate, so crash reporting is in place before any activity of the app
        // is created.
        Fabric.with(this, new Crashlytics());
    }

    /**
     * Returns the first device account name that matches the platform email pattern, or an empty
     * string when none match.
     */
    private String getUserEmail() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return "";
    }

    /**
     * Each call builds a new tracker from analytics.xml, so callers that want one shared tracker
     * must keep the result.
     */
    synchronized public Tracker getTracker() {
        // Get the app's shared instance of Google Analytics.
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
        // Create a tracker from analytics.xml with the configured settings.
        Tracker tracker = googleAnalytics.newTracker(R.xml.analytics);

        // Return the created tracker.
        return tracker;
    }

}
