// Stand-in for the gateway platform: units of time for settings; a month counts 30 days, a year 365.
package com.garvozo.ignition.common.util;

public enum TimeUnits {
    MS(1L),
    SEC(1000L),
    MIN(60_000L),
    HOUR(3_600_000L),
    DAY(86_400_000L),
    WEEK(7 * 86_400_000L),
    MONTH(30 * 86_400_000L),
    YEAR(365 * 86_400_000L);

    private final long millis;

    TimeUnits(long millis) {
        this.millis = millis;
    }

    public static long toMillis(double time, TimeUnits units) {
        return (long) (time * units.millis);
    }
}
