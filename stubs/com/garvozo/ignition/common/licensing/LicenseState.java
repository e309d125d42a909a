// Stand-in for the gateway platform: the licence state of a module.
package com.garvozo.ignition.common.licensing;

public class LicenseState {
    private final boolean trialExpired;

    public LicenseState(boolean trialExpired) {
        this.trialExpired = trialExpired;
    }

    public boolean isTrialExpired() {
        return trialExpired;
    }
}
