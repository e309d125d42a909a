// Stand-in for the gateway platform: the annotation types a query lets through.
package com.garvozo.ignition.common.sqltags.history.annotations;

import java.util.List;

public class TypeFilter {
    private final List<String> types;

    /** Lets through annotations of the given types only. */
    public TypeFilter(String... types) {
        this.types = List.of(types);
    }

    public boolean isAllowed(String type) {
        return types.contains(type);
    }

    @Override
    public String toString() {
        return "TypeFilter" + types;
    }
}
