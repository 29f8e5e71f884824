/*
 * Reads pixel sizes of an activity's default display and the system status bar height, then
 * subtracts the bar from the display height to get the usable height.
 */
package com.dorledor.global.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DisplayMetricUtils {
    public static int getDisplayHeight(Activity myActivity) {
        DisplayMetrics metrics = new DisplayMetrics();
        int height = 0;
        if (myActivity != null) {
            myActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            height = metrics.heightPixels;
        }
        return height;
    }
    public static int getDisplayWidth(Activity myActivity) {
        DisplayMetrics metrics = new DisplayMetrics();
        myActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Looks the dimen up by name in the android package. A null activity or a missing resource
     * leaves resourceId at 0, so the result is 0.
     */
    public static int getStatusBarHeight(Activity myActivity) {
        int result = 0;
        int resourceId = 0;

        if (myActivity != null)
            resourceId = myActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = myActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Example: a 1920 px display with a 72 px status bar gives 1848.
     */
    public static int countScreenRealHeight(Activity myActivity){
        int statusBarHeight = getStatusBarHeight(myActivity);
        return getDisplayHeight(myActivity) - statusBarHeight;
    }
}
