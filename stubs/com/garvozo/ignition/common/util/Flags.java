// Stand-in for the gateway platform: a set of bit flags.
package com.garvozo.ignition.common.util;

public class Flags {
    private final int value;

    public Flags(int value) {
        this.value = value;
    }

    /** True when every bit of mask is set. */
    public boolean hasFlag(int mask) {
        return (value & mask) == mask;
    }

    @Override
    public String toString() {
        return "Flags{" + value + "}";
    }
}
