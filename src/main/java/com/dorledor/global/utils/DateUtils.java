package com.dorledor.global.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Date format of the server (ISO 8601 in UTC)
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static Date parseServerDate(String date) throws ParseException {
        if (date == null)
            throw new ParseException("null date", 0);
        // A new format each call, because SimpleDateFormat is not thread-safe. 'Z' is a literal
        // here, so UTC is set explicitly; Locale.US keeps parsing independent of the device
        // locale.
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date);
    }

    /**
     * Parses a server date to milliseconds
     * @return the time in ms, 0 if the date can't be parsed
     */
    public static long parseDateToMS(String date) {
        try {
            return parseServerDate(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 0 is also the epoch, so a failed parse cannot be told from 1970-01-01T00:00:00.000Z.
        return 0;
    }

    /**
     * Server date to the display date of the history list, e.g. "01.03.2015" (local time)
     */
    public static String convertDate(String date) throws ParseException {
        // Formats in the device time zone, so the day can differ from the UTC day:
        // "2015-03-01T23:30:00.000Z" at UTC+2 gives "02.03.2015".
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(parseServerDate(date));
    }

    /**
     * Server date to the display date of the TIMS walk list, e.g. "01 MAR 2015" (local time)
     */
    public static String convertDateWithMonthName(String date) throws ParseException {
        // Locale.ENGLISH gives English month abbreviations on any device; "Mar" becomes "MAR".
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(parseServerDate(date)).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Seconds to "HH:MM:SS"
     */
    public static String convertToHHMMSS(long seconds) {
        return Utils.getTimeStringFromSec(seconds);
    }
}
