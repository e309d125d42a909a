// Stand-in for the gateway platform: names a kind of data handed to store-and-forward sinks.
package com.garvozo.ignition.gateway.storeforward.flavor;

/**
 * A kind of stored data; {@code T} is the type of the data items of this kind.
 */
public final class PersistentFlavor<T> {
    private final String name;

    public PersistentFlavor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
