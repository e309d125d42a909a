// Stand-in for the gateway platform: how history values between points are read (querymode column).
package com.garvozo.ignition.common.sqltags.history;

public enum InterpolationMode {
    Analog_Deadband(0),
    Discrete(1),
    Analog_Compressed(2);

    private final int intValue;

    InterpolationMode(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /** The mode stored as value, or null when none is. */
    public static InterpolationMode getTypeForValue(int value) {
        for (InterpolationMode m : values()) {
            if (m.intValue == value) {
                return m;
            }
        }
        return null;
    }
}
