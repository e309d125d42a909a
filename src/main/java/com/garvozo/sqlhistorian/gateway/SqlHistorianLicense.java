/*
 * Holds one process-wide trial-expired flag. The gateway hook seeds it through setTrialExpired and
 * registers the singleton as a license listener. The provider reads isTrialExpired to block
 * browsing and queries and to report an errored status.
 */
package com.garvozo.sqlhistorian.gateway;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class SqlHistorianLicense implements LicenseStateUpdateListener {

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(SqlHistorianLicense.class);

    private final AtomicBoolean trialExpired = new AtomicBoolean();

    private static final SqlHistorianLicense INSTANCE = new SqlHistorianLicense();

    private SqlHistorianLicense() {
    }

    static SqlHistorianLicense getInstance() {
        return INSTANCE;
    }

    public static boolean isTrialExpired() {
        return INSTANCE.trialExpired.get();
    }

    @Override
    public void licenseStateUpdated(LicenseStateUpdateEvent event) {
        final boolean wasExpired = trialExpired.get();
        final boolean isExpired  = event.getLicenseState().isTrialExpired();
        // Writes and logs only on a change, so repeated events with the same state produce no log
        // lines.
        if (wasExpired != isExpired) {
            trialExpired.set(isExpired);
            LOGGER.info(isExpired ? "Trial has expired." : "Trial has been reset.");
        }
    }

    void setTrialExpired(boolean isTrialExpired) {
        // Writes the singleton's flag, which is always this instance because the constructor is
        // private.
        INSTANCE.trialExpired.set(isTrialExpired);
    }
}
