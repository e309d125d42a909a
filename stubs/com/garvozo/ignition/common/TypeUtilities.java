// Stand-in for the gateway platform: null-safe comparisons and value conversions between Java types.
package com.garvozo.ignition.common;

import java.util.Date;
import java.util.Objects;

/**
 * Conversions used on database and tag values. A null converts to 0 for numbers and to null for
 * strings and dates.
 */
public final class TypeUtilities {

    private TypeUtilities() {
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static Integer toInteger(Object value) {
        if (value instanceof Integer i) {
            return i;
        }
        return (int) toLong(value).longValue();
    }

    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        } else if (value instanceof Long l) {
            return l;
        } else if (value instanceof Number n) {
            return n.longValue();
        } else if (value instanceof Date d) {
            return d.getTime();
        } else if (value instanceof Boolean b) {
            return b ? 1L : 0L;
        }
        String s = value.toString().trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return (long) Double.parseDouble(s);
        }
    }

    public static Double toDouble(Object value) {
        if (value == null) {
            return 0.0;
        } else if (value instanceof Number n) {
            return n.doubleValue();
        } else if (value instanceof Date d) {
            return (double) d.getTime();
        } else if (value instanceof Boolean b) {
            return b ? 1.0 : 0.0;
        }
        return Double.parseDouble(value.toString().trim());
    }

    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        } else if (value instanceof Number n) {
            return new Date(n.longValue());
        }
        return new Date(toLong(value));
    }

    /**
     * Converts the value to the given class (Integer, Long, Double, Float, String, Date or a
     * class the value already is); a null becomes what the matching toX method gives for null.
     */
    public static Object coerce(Object value, Class<?> type) {
        if (value != null && type.isInstance(value)) {
            return value;
        } else if (type == Long.class || type == long.class) {
            return toLong(value);
        } else if (type == Integer.class || type == int.class) {
            return toInteger(value);
        } else if (type == Double.class || type == double.class) {
            return toDouble(value);
        } else if (type == Float.class || type == float.class) {
            return toDouble(value).floatValue();
        } else if (type == String.class) {
            return toString(value);
        } else if (Date.class.isAssignableFrom(type)) {
            return toDate(value);
        } else if (value == null) {
            return null;
        }
        throw new ClassCastException("Cannot coerce " + value.getClass().getName() + " to " + type.getName());
    }

    /** Like coerce, but a null stays null. */
    public static Object coerceNullSafe(Object value, Class<?> type) {
        return value == null ? null : coerce(value, type);
    }
}
