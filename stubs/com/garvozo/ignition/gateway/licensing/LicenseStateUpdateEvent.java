// Stand-in for the gateway platform: tells a listener the new licence state of a module.
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseState;

public class LicenseStateUpdateEvent {
    private final LicenseState licenseState;

    public LicenseStateUpdateEvent(LicenseState licenseState) {
        this.licenseState = licenseState;
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }
}
