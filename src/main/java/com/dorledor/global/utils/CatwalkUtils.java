package com.dorledor.global.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import com.dorledor.global.R;
import com.dorledor.global.activities.SplashActivity;
import com.dorledor.global.customviews.AlertView;
import com.dorledor.global.gcm.GcmBroadcastReceiver;

import java.util.List;

public class CatwalkUtils {

    /**
     * Checks if the device has a connected active network
     * @return false for a null context or no connection
     */
    public static boolean checkInternetConnection(Context context) {
        if (context == null)
            return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Checks if the app is not in the foreground: there is no current Activity,
     * or the app's process is not of foreground importance.
     */
    public static boolean isApplicationSentToBackground(Context context) {
        if (CatwalkApplication.getActivity() == null)
            return true;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null)
            return true;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (context.getPackageName().equals(process.processName)) {
                return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return true;
    }

    /**
     * Posts a system notification that opens the app (SplashActivity)
     */
    public static void sendNotification(Context context, int notificationId, String message, int rawSoundResId) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        GcmBroadcastReceiver.sendNotification(context, pendingIntent, notificationId, message, rawSoundResId);
    }

    /**
     * Checks an email address
     */
    public static boolean validate(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Shows a simple alert with an OK button
     */
    public static void showDialog(Activity activity, String title, String message) {
        new AlertView(activity)
                .setTitle(title)
                .setDescription(message)
                .setPositiveButtonTitle(R.string.alert_ok)
                .show();
    }
}
