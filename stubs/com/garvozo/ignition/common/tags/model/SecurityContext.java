// Stand-in for the gateway platform: who a tag read is made for; only the system itself here.
package com.garvozo.ignition.common.tags.model;

public final class SecurityContext {
    private static final SecurityContext SYSTEM = new SecurityContext();

    private SecurityContext() {
    }

    /** The context of the gateway itself, allowed everything. */
    public static SecurityContext systemContext() {
        return SYSTEM;
    }
}
