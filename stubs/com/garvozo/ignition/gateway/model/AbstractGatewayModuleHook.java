// Stand-in for the gateway platform: the base of a module's gateway hook, called by the host.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;

import java.util.List;
import java.util.Optional;

public abstract class AbstractGatewayModuleHook {

    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState activationState);

    public abstract void shutdown();

    /** The class path folder whose files are served under {@code /res/<moduleId>/}. */
    public Optional<String> getMountedResourceFolder() {
        return Optional.empty();
    }

    public List<ExtensionPoint<?>> getExtensionPoints() {
        return List.of();
    }

    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        return List.of();
    }

    public boolean isMakerEditionCompatible() {
        return false;
    }
}
