// Stand-in for the gateway platform: string helpers.
package com.garvozo.metro.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
