// Stand-in for the gateway platform: receives licence state changes of a module.
package com.garvozo.ignition.gateway.licensing;

public interface LicenseStateUpdateListener {
    void licenseStateUpdated(LicenseStateUpdateEvent event);
}
