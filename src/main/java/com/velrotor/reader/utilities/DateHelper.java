package com.velrotor.reader.utilities;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of issues are "yyyy-MM-dd" strings; today is the date in Copenhagen, as on the server.
 */
public class DateHelper {
    private static final String TAG = DateHelper.class.getSimpleName();
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Europe/Copenhagen");

    public static String getToday() {
        return getDateFromToday(0);
    }

    public static String getTomorrow() {
        return getDateFromToday(1);
    }

    public static String getYesterday() {
        return getDateFromToday(-1);
    }

    /**
     * The latest date an issue can have: tomorrow's.
     */
    public static String getMaxProvisionalDate() {
        return getTomorrow();
    }

    private static String getDateFromToday(int days) {
        Calendar calendar = Calendar.getInstance(TIME_ZONE);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setTimeZone(TIME_ZONE);
        return format.format(calendar.getTime());
    }

    /**
     * Formats a "yyyy-MM-dd" date (anything after the date is ignored) with the given pattern.
     */
    public static String formatDate(String date, String pattern) {
        return reformat(date, DATE_PATTERN, pattern, Locale.getDefault());
    }

    /**
     * Like formatDate(date, pattern), in the given locale ("da" or "da_DK"); an empty locale
     * means the device's.
     */
    public static String formatDate(String date, String pattern, String locale) {
        return reformat(date, DATE_PATTERN, pattern,
                TextUtils.isEmpty(locale) ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('_', '-')));
    }

    /**
     * Converts a date from one pattern to another; a date that does not parse is returned as it is.
     */
    public static String reformat(String date, String fromPattern, String toPattern) {
        return reformat(date, fromPattern, toPattern, Locale.getDefault());
    }

    private static String reformat(String date, String fromPattern, String toPattern, Locale locale) {
        try {
            return new SimpleDateFormat(toPattern, locale).format(new SimpleDateFormat(fromPattern, Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            L.warning(TAG, e.getMessage());
            return date;
        }
    }
}
