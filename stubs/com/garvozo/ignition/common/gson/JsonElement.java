// Stand-in for the gateway platform: a JSON value (object or primitive).
package com.garvozo.ignition.common.gson;

public abstract class JsonElement {

    public String getAsString() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not a primitive");
    }

    public int getAsInt() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not a primitive");
    }

    public boolean getAsBoolean() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not a primitive");
    }

    /** JSON text of this value. */
    @Override
    public abstract String toString();
}
