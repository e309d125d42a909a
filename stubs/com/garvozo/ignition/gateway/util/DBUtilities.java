// Stand-in for the gateway platform: quietly closes connections, statements and result sets.
package com.garvozo.ignition.gateway.util;

public final class DBUtilities {
    private DBUtilities() {
    }

    /** Closes each non-null resource in order, ignoring failures. */
    public static void close(AutoCloseable... resources) {
        if (resources == null) {
            return;
        }
        for (AutoCloseable r : resources) {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception ignored) {
                    // nothing to do: the resource is being discarded
                }
            }
        }
    }
}
