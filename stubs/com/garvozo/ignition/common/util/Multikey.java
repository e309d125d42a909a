// Stand-in for the gateway platform: a map key made of several parts, equal when all parts are.
package com.garvozo.ignition.common.util;

import java.util.Arrays;

public final class Multikey {
    private final Object[] parts;

    public Multikey(Object... parts) {
        this.parts = parts.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Multikey m && Arrays.equals(parts, m.parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return Arrays.toString(parts);
    }
}
