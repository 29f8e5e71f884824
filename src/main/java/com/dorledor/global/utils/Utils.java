/*
 * Static helpers for logging, service checks, Gson parsing, time and distance formatting, UTC
 * timestamp parsing, random choice, file writing and version lookup. Distance and speed text
 * follows UnitLocale.getDefault(), which is re-read on each call. Parse, file and package failures
 * are caught and turned into null, 0 or an empty string.
 */
package com.dorledor.global.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class Utils {

    /**
     * One instance serves every getTimeInMS call, and each call resets its zone to UTC.
     * SimpleDateFormat keeps internal parse state, so calls from several threads would share that
     * state.
     */
    private static final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Null or empty text becomes a single space before it is logged as a warning.
     */
    public static void log(String logText) {
        if (logText == null || logText.length() == 0)
            logText = " ";
        android.util.Log.w("catwalk", logText);
    }

    /**
     * Check if a service is running
     */
    public static boolean isMyServiceRunning(Context context, Class serviceClass) {


        // Scans every running service (MAX_VALUE asks for all of them) and compares fully
        // qualified class names.
        if (context == null)
            return false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parsing the received JSON and creating an object of class for data parsing through GSON
     */
    public static Object parseDataFromJson(String json, Class classOfInstance) {

        // Exceptions such as malformed JSON are printed and yield null. Callers cast the result to
        // the requested class.
        Object object = null;
        try {
            Gson gson = new Gson();
            object = gson.fromJson(json, classOfInstance);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return object;

    }

    /**
     * Drops leftover milliseconds and does not wrap hours. For example, 3725000 ms gives 3725 s,
     * which is 62 min 5 s, then 1 h 2 min, so "01:02:05".
     */
    public static String getTimeStringFromMS(long ms) {
        long secTotal = ms / 1000;
        int min = (int) (secTotal / 60);
        int sec = (int) (secTotal % 60);
        int hours = min / 60;
        min = min - hours * 60;
        return String.format("%02d", hours) + ":" + String.format("%02d", min) + ":" + String.format("%02d",
                sec);
    }

    /**
     * Same split from seconds: 90061 s gives 1501 min 1 s, then 25 h 1 min, so "25:01:01".
     */
    public static String getTimeStringFromSec(long sec) {
        int min = (int) (sec / 60);
        sec = (int) (sec % 60);
        int hours = min / 60;
        min = min - hours * 60;
        return String.format("%02d", hours) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec);
    }

    /**
     * 1609 m gives 1.609 km, shown as "1.61 KM". Under Imperial it is about 0.9998 miles, shown as
     * "1.00 MI". The decimal sign follows the default locale.
     */
    public static String getDistanceString(float m) {
        float distance = Math.abs(m) / 1000;
        if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
            double miles = UnitLocale.convertKmToMiles(distance);
            return String.format("%.2f", miles) + " MI";
        }
        return String.format("%.2f", distance) + " KM";
    }

    /**
     * Computes average speed, not pace. For example, 5000 m over 1800 s is 5 km in 0.5 h, so
     * "10.00 KM/H". A zero or negative duration prints 0.00.
     */
    public static String getAveragePaceString(float distanceMeters, float durationSecond) {
        double distance = Math.abs(distanceMeters) / 1000f;
        double time = durationSecond / 3600f;
        double result = 0d;
        if (time > 0) {
            if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                result = UnitLocale.convertKmToMiles(distance) / time;
            }
            else {
                result = distance / time;
            }
        }
        if (UnitLocale.getDefault().equals(UnitLocale.Imperial))
            return String.format("%.2f", result) + " MI/H";
        return String.format("%.2f", result) + " KM/H";
    }

    public static String getUnit() {
        if (UnitLocale.getDefault().equals(UnitLocale.Imperial))
            return "MI";
        return "KM";
    }

    public static String getSpeedUnit() {
        if (UnitLocale.getDefault().equals(UnitLocale.Imperial))
            return "MI/H";
        return "KM/H";
    }

    /**
     * Expects milliseconds and a literal T and Z. Unparseable text prints the stack trace and
     * returns 0, which is the same value as the epoch.
     */
    public static long getTimeInMS(String strDate) {
        try {
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = formatter.parse(strDate);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void makeBitmapGreyscale() {

    }

    /**
     * An empty array makes nextInt throw IllegalArgumentException.
     */
    public static String selectRandomString(String[] array) {

        Random rand = new Random();
        int randomNum = rand.nextInt(array.length);
        return array[randomNum];


    }

    /**
     * Writing string to file at defined path
     */
    public static void writeStringToFile(String stringToWrite, String path) {

        // Opening the stream without append replaces any existing file. The text and two newlines
        // are written in the default charset, and an IOException is only printed.
        File log = new File(path);

        try {
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(log));
            writer.write(stringToWrite);
            writer.write("\n\n");
            writer.close();


        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Appends the numeric versionCode to an empty string, so the result is its decimal text. The
     * result stays empty when the package lookup fails.
     */
    public static String getVersionCode(Context context) {
        String versionCode = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode += packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

}
