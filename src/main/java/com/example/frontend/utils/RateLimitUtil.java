/*
 * Limits connection initiations to five per calendar day using a count and a day string in
 * SharedPreferences; a stored count from any earlier day counts as zero.
 */
package com.example.frontend.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * At most MAX_PER_DAY connection initiations per calendar day; the count starts again on a new day.
 */
public final class RateLimitUtil {

    private static final String PREFS_NAME = "rate_limit_prefs";
    private static final String KEY_COUNT = "initiate_count";
    private static final String KEY_DAY = "initiate_day";
    private static final int MAX_PER_DAY = 5;

    private RateLimitUtil() {
    }

    public static boolean canInitiate(Context context) {
        // With four initiations recorded today this returns true; after the next increment the
        // count is five and it returns false until the day string changes.
        return todayCount(context) < MAX_PER_DAY;
    }

    public static void incrementInitiateCount(Context context) {
        // On the first increment of a new day todayCount is 0, so the stored count restarts at 1
        // together with today's day string.
        int count = todayCount(context) + 1;
        prefs(context).edit().putString(KEY_DAY, today()).putInt(KEY_COUNT, count).apply();
    }

    /** The stored count when it was kept for today, else 0. */
    private static int todayCount(Context context) {
        SharedPreferences prefs = prefs(context);
        // A count stored under a different day string, or no day at all, reads as 0.
        return today().equals(prefs.getString(KEY_DAY, null)) ? prefs.getInt(KEY_COUNT, 0) : 0;
    }

    private static String today() {
        // The day is formatted in the device's default time zone, and Locale.US keeps the digits
        // in the string ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
