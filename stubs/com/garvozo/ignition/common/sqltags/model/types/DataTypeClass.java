// Stand-in for the gateway platform: the classes of tag values as stored in history (datatype column).
package com.garvozo.ignition.common.sqltags.model.types;

import java.util.Date;

public enum DataTypeClass {
    Integer(0, Long.class),
    Float(1, Double.class),
    String(2, java.lang.String.class),
    DateTime(3, Date.class);

    private final int intValue;
    private final Class<?> javaType;

    DataTypeClass(int intValue, Class<?> javaType) {
        this.intValue = intValue;
        this.javaType = javaType;
    }

    public int getIntValue() {
        return intValue;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public boolean isNumeric() {
        return this == Integer || this == Float;
    }

    /** The class stored as value, or null when none is. */
    public static DataTypeClass getTypeForValue(int value) {
        for (DataTypeClass c : values()) {
            if (c.intValue == value) {
                return c;
            }
        }
        return null;
    }
}
