// Stand-in for the gateway platform: historian switches read from JVM system properties.
package com.garvozo.historian.gateway.util;

public enum SystemProps {
    /** Reads values with a chain of OR comparisons instead of an IN list. False unless the property is "true". */
    USE_LEGACY_QUERY_SYNTAX("historian.useLegacyQuerySyntax");

    private final String property;

    SystemProps(String property) {
        this.property = property;
    }

    public boolean getValue() {
        return Boolean.getBoolean(property);
    }
}
