/*
 * Turns a raw upload time and raw counts into short display strings. Times go through the Android
 * relative-time formatter; counts are truncated to one decimal of a unit.
 */
package com.norratia.android.ui.utils;

import android.text.format.DateUtils;

/**
 * Text forms of the numbers shown on a video: its upload time and its counts.
 */
public final class FormatUtils {

    private FormatUtils() { }

    /**
     * Upload time relative to now, such as "5 minutes ago" or "3 days ago"; older uploads show
     * their date. A time slightly in the future (clock skew) counts as now.
     */
    public static String formatUploadTime(long epochMs) {
        long now = System.currentTimeMillis();
        return DateUtils.getRelativeTimeSpanString(Math.min(epochMs, now), now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Compact count: 950 stays "950", 1234 gives "1.2K", 3400000 gives "3.4M". The figure is cut,
     * not rounded, so 999999 gives "999.9K" rather than "1000K".
     */
    public static String formatCount(int count) {
        // Negative counts also take this branch and are printed unchanged.
        if (count < 1000) {
            return String.valueOf(count);
        } else if (count < 1000000) {
            // count / 100 gives tenths of a thousand: 1050 / 100 = 10, shown as "1K", since the
            // dropped 50 never rounds up.
            return shorten(count / 100, "K");
        } else if (count < 1000000000) {
            return shorten(count / 100000, "M");
        }
        // Covers any int of a billion or more: the largest int, 2147483647, gives 21 tenths, so
        // "2.1B".
        return shorten(count / 100000000, "B");
    }

    // tenths is the count in tenths of the unit, e.g. 12 for 1.2K.
    private static String shorten(int tenths, String unit) {
        if (tenths % 10 == 0) {
            return (tenths / 10) + unit;
        }
        return (tenths / 10) + "." + (tenths % 10) + unit;
    }
}
