// Stand-in for the gateway platform: names a store-and-forward data sink and the datasource it writes to.
package com.garvozo.ignition.gateway.storeforward;

import java.util.Objects;

public class StorageKey {
    private final String name;
    private final String datasourceName;

    public StorageKey(String name, String datasourceName) {
        this.name = name;
        this.datasourceName = datasourceName;
    }

    public String getName() {
        return name;
    }

    public String getDatasourceName() {
        return datasourceName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageKey other
                && Objects.equals(name, other.name)
                && Objects.equals(datasourceName, other.datasourceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, datasourceName);
    }

    @Override
    public String toString() {
        return name + "[" + datasourceName + "]";
    }
}
