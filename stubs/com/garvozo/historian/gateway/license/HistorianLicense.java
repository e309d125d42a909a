// Stand-in for the gateway platform: the historian licence of the gateway, which never allows storing here.
package com.garvozo.historian.gateway.license;

import com.garvozo.ignition.gateway.model.GatewayContext;

public final class HistorianLicense {
    private static final HistorianLicense INSTANCE = new HistorianLicense();

    private HistorianLicense() {
    }

    public static HistorianLicense getOrCreate(GatewayContext context) {
        return INSTANCE;
    }

    public boolean canStore() {
        return false;
    }
}
