/*
 * Maps a locale's country to one of two shared marker instances, Metric or Imperial, and converts
 * distances and speeds between kilometres, miles and metres. The class has no equals override, so
 * callers compare results by identity.
 */
package com.dorledor.global.utils;

import java.util.Locale;

/**
 * Represent a Locale units: Metric or Imperial
 */
public class UnitLocale {

    public static UnitLocale Metric = new UnitLocale();
    public static UnitLocale Imperial = new UnitLocale();

    public static UnitLocale getDefault() {
        return getFrom(Locale.getDefault());
    }

    /**
     * Only the country codes US, LR and MM give Imperial. A null locale or any other code gives
     * Metric.
     */
    public static UnitLocale getFrom(Locale locale) {
        if (locale != null) {
            final String countryCode = locale.getCountry();
            if ("US".equals(countryCode)) {
                return Imperial;
            } else if ("LR".equals(countryCode)) {
                return Imperial;
            } else if ("MM".equals(countryCode)) {
                return Imperial;
            }
        }
        return Metric;
    }

    public static double convertKmToMiles(double km) {
        return  km * 0.621371;
    }

    public static double convertMilesToKm(double miles) {
        return  miles / 0.621371;
    }

    public static double convertKmphToMph(double kmph) {
        return kmph * 0.621371;
    }

    /**
     * Dividing 1 mile by 0.00062137 gives about 1609.35 metres.
     */
    public static double convertMilesToMeters(double miles) {
        return miles / 0.00062137;
    }

    public static double convertMetersToMiles(double meters) {
        return meters * 0.00062137;
    }
}
