package com.garvozo.sqlhistorian.gateway;

import com.garvozo.historian.gateway.api.HistorianProvider;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianExtensionPoint;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianSettings;
import com.garvozo.sqlhistorian.gateway.storage.TagHistoryDatasourceSink;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.Callable;

/**
 * Test support: a gateway context whose datasource points at a schema of the test's own (dropped and created
 * anew), and a historian created and started the way the gateway does it, behind the licence gate.
 */
public final class HistorianTestSupport {
    /**
     * Name of both the test datasource and the historian resource; the historian's paths start
     * with "histprov:hist".
     */
    public static final String DATASOURCE = "hist";

    private HistorianTestSupport() {
    }

    /** @return the JDBC URL of the setting, pointed at a fresh schema of that name */
    public static String freshSchemaUrl(String schema) throws Exception {
        String url = DatasourceManager.urlFromSetting();
        try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
            // CASCADE also drops the tables of an earlier run, so each caller starts with no
            // stored history. The schema name goes into the SQL unquoted, so it must be a plain
            // identifier.
            st.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
            st.execute("CREATE SCHEMA " + schema);
        }
        return schemaUrl(schema);
    }

    /** @return the JDBC URL of the setting, pointed at the schema of that name */
    public static String schemaUrl(String schema) {
        String url = DatasourceManager.urlFromSetting();
        return url + (url.contains("?") ? "&" : "?") + "currentSchema=" + schema;
    }

    /** @return a gateway context with the datasource {@value #DATASOURCE} on a fresh schema */
    public static GatewayContext newContext(String schema) throws Exception {
        GatewayContext context = new GatewayContext();
        // Every call drops the schema again, so two contexts given the same schema name share one
        // emptied schema.
        context.getDatasourceManager().addDatasource(DATASOURCE, freshSchemaUrl(schema));
        return context;
    }

    /** Creates the historian {@value #DATASOURCE} through the extension point (its database left blank). */
    public static SqlHistorianProvider createHistorian(GatewayContext context, SqlHistorianSettings settings) {
        // The database setting is blank, so the resource name is used as the datasource name.
        // ModuleStartTest sees this with "nowhere".
        DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>> resource =
                new DecodedResource<>(DATASOURCE, new ExtensionPointConfig<>(settings));
        return (SqlHistorianProvider) SqlHistorianExtensionPoint.INSTANCE.createHistorianProvider(context, resource);
    }

    /** Creates and starts the historian; its sink is registered with store-and-forward and initialized. */
    public static SqlHistorianProvider startHistorian(GatewayContext context, SqlHistorianSettings settings) {
        SqlHistorianProvider historian = createHistorian(context, settings);
        historian.startup();
        return historian;
    }

    /** @return the sink the started historian registered with store-and-forward */
    public static TagHistoryDatasourceSink sink(GatewayContext context) {
        // The key is (DATASOURCE, DATASOURCE). This gives null once shutdown has unregistered the
        // sink, and a null cast is allowed.
        return (TagHistoryDatasourceSink) context.getStoreAndForwardManager()
                .getSink(new StorageKey(DATASOURCE, DATASOURCE));
    }

    /** Runs a query on the historian's datasource. */
    public static Dataset sql(GatewayContext context, String query, Object... params) throws Exception {
        try (SRConnection conn = context.getDatasourceManager().getConnection(DATASOURCE)) {
            return conn.runPrepQuery(query, params);
        }
    }

    /** Runs the body after a licence event with the trial expired, then puts the licence flag back as it was. */
    public static <T> T withTrialExpired(Callable<T> body) throws Exception {
        // Reads the flag first so the finally block can put it back, even when the body throws.
        boolean was = SqlHistorianLicense.isTrialExpired();
        // LicenseState(true) marks the trial expired.
        SqlHistorianLicense.getInstance().licenseStateUpdated(new LicenseStateUpdateEvent(new LicenseState(true)));
        try {
            return body.call();
        } finally {
            SqlHistorianLicense.getInstance().licenseStateUpdated(new LicenseStateUpdateEvent(new LicenseState(was)));
        }
    }
}
