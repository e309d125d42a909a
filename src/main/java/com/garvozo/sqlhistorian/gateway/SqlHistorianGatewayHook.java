/*
 * Registers the SQL Historian with the gateway. On non-Edge platforms it contributes one historian
 * extension point and a migration strategy that turns legacy "datasource" historian records into
 * JSON; setup() also adds a browser script module, a resource bundle and a license listener. The
 * static lists are built once at class load and are empty on Edge. On Edge, setup() returns before
 * storing the context, so licensing is never wired there. setup() must run before startup(), and
 * shutdown() removes the bundle that setup() added.
 */
package com.garvozo.sqlhistorian.gateway;

import com.garvozo.historian.gateway.api.HistorianExtensionPoint;
import com.garvozo.historian.gateway.legacy.config.HistorianProviderRecord;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.RecordEncodingContext;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianExtensionPoint;
import com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import simpleorm.dataset.SFieldMeta;

/**
 * The gateway hook provides a bridge between the built-in extension points and the functionality of the module.
 */
public class SqlHistorianGatewayHook extends AbstractGatewayModuleHook {


    private static final String MODULE_ID = "com.garvozo.historian.sql";
    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(SqlHistorianGatewayHook.class);
    /**
     * Built once when the class loads; on Edge this is an empty list, so no extension point is
     * offered.
     */
    private static final List<ExtensionPoint<?>> EXTENSION_POINT = createSqlExtensionPoint();
    /**
     * Likewise empty on Edge; otherwise it holds the single strategy for legacy historian records.
     */
    private static final List<IdbMigrationStrategy> MIGRATION_STRATEGY = createMigrationStrategy();
    /**
     * The script path sits under the module ID; setup() adds this module to the gateway's script
     * registry.
     */
    private static final SystemJsModule jsModule =
        new SystemJsModule(
            MODULE_ID,
            "/res/com.garvozo.historian.sql/js/web-ui/historiansql.js"
        );
    /**
     * Assigned only in setup() and only when not on Edge; setupLicensing() reads it, so it must
     * run after this assignment.
     */
    private GatewayContext context;

    @Override
    public void setup(GatewayContext context) {
        // On Edge the method logs the edge warning and stops here, so no context, script module,
        // licensing or bundle is set up.
        if (PlatformEdition.isEdge()) {
            LOGGER.warnf(PlatformEdition.EDGE.getWarningMessageTemplate(), "SQL Historian");
            return;
        }

        this.context = context;

        // Make sure this hook belongs to the installed module
        GatewayModule module = context.getModuleManager().getModule(MODULE_ID);
        if (module == null || module.getHook() != this) {
            System.exit(0);
        }

        context.getWebResourceManager().getSystemJsModuleRegistry().add(jsModule);
        // Called after the context is stored because it goes through context.getLicenseManager().
        setupLicensing();
        // The bundle name used here must match the one shutdown() removes.
        BundleUtil.get().addBundle("SqlHistorian", getClass(), "SqlHistorian");
    }

    @Override
    public void startup(LicenseState activationState) {
        LOGGER.debugf("Startup");
    }

    @Override
    public void shutdown() {
        LOGGER.debugf("Shutdown");
        // Removes the bundle under the same name that setup() added.
        BundleUtil.get().removeBundle("SqlHistorian");
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public List<ExtensionPoint<?>> getExtensionPoints() {
        return EXTENSION_POINT;
    }

    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        return MIGRATION_STRATEGY;
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    /**
     * Hook up licensing, including listener and checking for trial status
     */
    private void setupLicensing() {
        // Seeds the license singleton from the current state, then registers it so later changes
        // update the flag. If the manager has no state for this module yet, the flag keeps its
        // default false until an update arrives.
        LicenseManager licenseManager = context.getLicenseManager();
        final SqlHistorianLicense license = SqlHistorianLicense.getInstance();

        // Check now
        Optional.ofNullable(licenseManager.getLicenseState(MODULE_ID))
                .ifPresent(ls -> license.setTrialExpired(ls.isTrialExpired()));

        // Registration follows the initial read, so the listener only has to react to later
        // changes.
        licenseManager.addLicenseStateUpdateListener(MODULE_ID, license);
    }

    private static List<ExtensionPoint<?>> createSqlExtensionPoint() {
        return PlatformEdition.isEdge() ? Collections.emptyList() : List.of(SqlHistorianExtensionPoint.INSTANCE);
    }

    @SuppressWarnings({"deprecation"})
    private static List<IdbMigrationStrategy> createMigrationStrategy() {
        if (PlatformEdition.isEdge()) {
            return Collections.emptyList();
        } else {
            // Converts legacy records of the "datasource" kind. The profile record's Type field is
            // written as "type" with this module's historian type ID rather than its stored value,
            // and the settings record is encoded by SqlHistorianSettingsEncoder.
            ExtensionPointRecordMigrationStrategy migrationStrategy =
                ExtensionPointRecordMigrationStrategy.newBuilder("datasource")
                                                     .resourceType(HistorianExtensionPoint.getResourceType())
                                                     .profileMeta(HistorianProviderRecord.META)
                                                     .profileEncoder(encoder -> encoder.withFieldEncoder(
                                                         HistorianProviderRecord.Type,
                                                         (record, json) ->
                                                             json.addProperty(
                                                                 "type",
                                                                 SqlHistorianExtensionPoint.INSTANCE.typeId()
                                                             )
                                                     ))
                                                     .settingsMeta(SqlHistorianSettings.META)
                                                     .withSettingsEncoder(new SqlHistorianSettingsEncoder())
                                                     .build();

            return List.of(migrationStrategy);
        }
    }

    /**
     * Encodes a legacy settings record as JSON, renaming fields through FIELD_CUSTOM_NAMES and
     * adding the name of the referenced profile record as "database".
     */
    private static class SqlHistorianSettingsEncoder extends DefaultRecordEncodingDelegate {
        /**
         * Maps legacy field metadata to JSON keys; for example, PruneAge becomes "pruning.age" and
         * PartitionSize becomes "partition.size".
         */
        private static final Map<SFieldMeta, String> FIELD_CUSTOM_NAMES = Map.of(
            SqlHistorianSettings.PruningEnabled, "pruning.enabled",
            SqlHistorianSettings.PruneAge, "pruning.age",
            SqlHistorianSettings.PruneAgeUnits, "pruning.ageUnits",
            SqlHistorianSettings.TrackSCE, "trackSce",
            SqlHistorianSettings.StaleMultiplier, "staleMultiplier",
            SqlHistorianSettings.PartitioningEnabled, "partition.enabled",
            SqlHistorianSettings.PartitionSize, "partition.size",
            SqlHistorianSettings.PartitionSizeUnits, "partition.sizeUnits",
            SqlHistorianSettings.OptimizedPartitionsEnabled, "partition.optimized",
            SqlHistorianSettings.OptimizedWindowSizeSec, "partition.optimizedWindowSeconds"
        );

        public SqlHistorianSettingsEncoder() {
            super(
                FIELD_CUSTOM_NAMES,
                Collections.emptySet(),
                Collections.emptySet(),
                Collections.emptyMap(),
                DefaultRecordEncodingDelegate::getReferenceName
            );
        }

        @Override
        public JsonElement encodeRecord(final RecordEncodingContext context) {
            // The cast requires the default encoding of a settings record to be a JSON object.
            JsonObject jsonObject = (JsonObject) super.encodeRecord(context);

            PersistenceSession session = context.getMigrationContext().getPersistenceSession();
            // Follows the settings record's Profile reference to its HistorianProviderRecord and
            // takes that record's name; if the reference cannot be resolved, the name is blank.
            String database = findReference(session, context.getPersistentRecord(), SqlHistorianSettings.Profile)
                .map(HistorianProviderRecord::getName)
                .orElse("");

            // Added even when blank, so every migrated settings object carries a "database" key.
            jsonObject.addProperty("database", database);

            return jsonObject;
        }
    }
}
