/*
 * Holds shared compile-time constants: two float thresholds, two integer counts and one web
 * address string.
 */
package com.dorledor.global.utils;

public class Constants {

    public static final float MIN_DISTANCE_TO_SHOW_MAP = 3f;
    public static final float MIN_DISTANCE_TO_SHOW_IN_HISTORY = 50f;

    public static final int FEATURES_COUNT = 11;
    public static final int FEATURES_INTERVALS_COUNT = 7;


    public static final String HELLY_HANSEN_FB_PAGE = "http://www.dorledor.com/winterduel";


}
