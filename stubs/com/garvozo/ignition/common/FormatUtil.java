// Stand-in for the gateway platform: readable durations and dates for log messages.
package com.garvozo.ignition.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class FormatUtil {

    private FormatUtil() {
    }

    /** For example "250 ms", "1.500 s" or "2h 3m 4s". */
    public static String formatDuration(long millis) {
        if (millis < 1000) {
            return millis + " ms";
        } else if (millis < 60_000) {
            return String.format("%.3f s", millis / 1000.0);
        }
        long secs = millis / 1000;
        return String.format("%dh %dm %ds", secs / 3600, (secs / 60) % 60, secs % 60);
    }

    public static String formatDurationSince(long startMillis) {
        return formatDuration(System.currentTimeMillis() - startMillis);
    }

    public static String formatDateFull(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z").format(date);
    }
}
