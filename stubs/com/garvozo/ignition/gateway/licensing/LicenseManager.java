// Stand-in for the gateway platform: licence states of modules; every module's trial has expired here.
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseState;

public class LicenseManager {

    /** Always a state with the trial expired: the stand-in licenses nothing. */
    public LicenseState getLicenseState(String moduleId) {
        return new LicenseState(true);
    }

    /** The licence state never changes here, so no update is ever sent to the listener. */
    public void addLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
    }
}
