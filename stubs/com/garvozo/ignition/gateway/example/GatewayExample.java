// Stand-in for the gateway platform: the host's part in loading the SQL historian module, as one short run.
package com.garvozo.ignition.gateway.example;

import com.garvozo.historian.gateway.api.Historian;
import com.garvozo.historian.gateway.api.HistorianExtensionPoint;
import com.garvozo.historian.gateway.api.HistorianProvider;
import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.sqlhistorian.gateway.SqlHistorianGatewayHook;

import java.util.List;

/**
 * Builds a gateway context with the datasource from the setting (SQLHISTORIAN_DB_URL), installs the module with
 * its hook, creates a historian named after the datasource through the hook's extension point, starts it, prints
 * its status and shuts down.
 */
public final class GatewayExample {
    private static final String MODULE_ID = "com.garvozo.historian.sql";
    private static final String DATASOURCE = "historian";

    private GatewayExample() {
    }

    public static void main(String[] args) {
        GatewayContext context = new GatewayContext();
        context.getDatasourceManager().addDatasource(DATASOURCE, DatasourceManager.urlFromSetting());

        SqlHistorianGatewayHook hook = new SqlHistorianGatewayHook();
        context.getModuleManager().addModule(MODULE_ID, hook);
        hook.setup(context);
        hook.startup(context.getLicenseManager().getLicenseState(MODULE_ID));

        List<ExtensionPoint<?>> extensionPoints = hook.getExtensionPoints();
        if (extensionPoints.isEmpty()) {
            System.out.println("SQL historian: not offered on this edition");
        } else {
            HistorianExtensionPoint<?> extensionPoint = (HistorianExtensionPoint<?>) extensionPoints.get(0);
            HistorianSettings settings = extensionPoint.defaultSettings().orElseThrow();
            DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>> resource =
                    new DecodedResource<>(DATASOURCE, new ExtensionPointConfig<>(settings));

            Historian<?> historian = extensionPoint.createHistorianProvider(context, resource);
            historian.startup();
            ProfileStatus status = historian.getStatus();
            System.out.printf("SQL historian '%s': %s %s%n", historian.getName(), status.getState(),
                    status.getMessage() == null ? "" : status.getMessage());
            historian.shutdown();
        }

        hook.shutdown();
        System.exit(0);
    }
}
