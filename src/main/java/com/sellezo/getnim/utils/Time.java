/*
 * Formats a millisecond duration as clock text or as words. Both methods take hours modulo 24, so
 * whole days are dropped.
 */
package com.sellezo.getnim.utils;

import android.content.Context;

import com.getnimapp.getnim.R;

public class Time {


    /**
     * Sub-second milliseconds are truncated. For example, 3,723,000 ms is 3723 s, giving seconds
     * 3, minutes 2 and hours 1, so the result is "1:02:03". For 90,000,000 ms, 25 hours wraps to
     * "1:00:00".
     */
    public static String millisToTimeString(long millis) {
        long remainder = millis / 1000L;
        long seconds = remainder % 60;
        remainder = remainder / 60;
        long minutes = remainder % 60;
        remainder = remainder / 60;
        long hours = remainder % 24;

        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Zero units are skipped, and a space is added only between non-empty parts. A unit equal to 1
     * takes the singular string resource. For example, 3,660,000 ms gives "1 hour 1 minute" in
     * resource words. Input under one second, an exact number of days, or a negative value returns
     * an empty string.
     */
    public static String millisToReadableTimeString(Context context, long millis) {
        StringBuilder builder = new StringBuilder();
        long remainder = millis / 1000L;
        long hours = remainder / 3600 % 24;
        if (hours > 0) {
            builder.append(String.format("%d %s", hours , (hours > 1 ? context.getString(R.string.hours) : context.getString(R.string.hour))));
        }
        long minutes = remainder / 60 % 60;
        if (minutes > 0) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(String.format("%d %s", minutes , (minutes > 1 ? context.getString(R.string.minutes) : context.getString(R.string.minute))));
        }
        long seconds = remainder % 60;
        if (seconds > 0) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(String.format("%d %s", seconds , (seconds > 1 ? context.getString(R.string.seconds) : context.getString(R.string.second))));
        }

        return builder.toString();
    }
}
