/*
 * Wraps android.util.Log so every message goes out under the tag "CATWALK". w logs warnings, a
 * logs wtf, e logs errors, d logs debug, and log logs warnings with null turned into a space.
 * Overloads convert ints, JSON values and objects to strings first.
 */
package com.dorledor.global.utils;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

public class Log {
    private static String LOG_TAG = "CATWALK";

    public static void w(String message) {
        android.util.Log.w(LOG_TAG, message);
    }
    public static void w(int message) {
        android.util.Log.w(LOG_TAG, Integer.toString(message));
    }
    public static void w(JSONArray message) {
        android.util.Log.w(LOG_TAG, message.toString());
    }
    public static void w(JSONObject message) {
        android.util.Log.w(LOG_TAG, message.toString());
    }
    public static void a(String message) {
        android.util.Log.wtf(LOG_TAG, message);
    }
    public static void a(int message) {
        android.util.Log.wtf(LOG_TAG, Integer.toString(message));
    }
    /**
     * Null objects are skipped, so nothing is logged for them.
     */
    public static void a(Object message){
        if(message != null ){
            android.util.Log.wtf(LOG_TAG, message.toString());
        }
    }
    public static void e(String message) {
        android.util.Log.e(LOG_TAG, message);
    }
    public static void d(String message) {
        android.util.Log.d(LOG_TAG, message);
    }
    public static void log(String message) {
        android.util.Log.w(LOG_TAG, message == null ? " " : message);
    }
    public static void logError(VolleyError error) {
        if (error == null) {
            return;
        }
        // Concatenating with an empty string prints "null" when the error has no message.
        android.util.Log.e(LOG_TAG, "" + error.getMessage());
        if (error.networkResponse != null) {
            // A missing body becomes an empty array, so a 404 with no data logs "404 ". Bytes are
            // decoded with the platform default charset.
            android.util.Log.e(LOG_TAG, error.networkResponse.statusCode + " " + new String(error.networkResponse.data == null ? new byte[0] : error.networkResponse.data));
        }
    }
}
