/*
 * Checks building the historian from extension-point settings and migrating legacy profile records
 * into the new JSON configuration. The provider tests check that a blank database falls back to
 * the resource name, that a given one is kept, that bad settings are rejected and that a
 * connection rename updates only a matching reference. The migration tests build records in a
 * persistence session, run the hook's first migration strategy and compare the flattened JSON
 * fields as strings.
 */
package com.garvozo.sqlhistorian.gateway;

import com.garvozo.historian.gateway.api.HistorianProvider;
import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.historian.gateway.legacy.config.HistorianProviderRecord;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianExtensionPoint;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianSettings;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianSettings.Partition;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianSettings.Pruning;

import org.junit.jupiter.api.Test;

import static com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings.OptimizedPartitionsEnabled;
import static com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings.OptimizedWindowSizeSec;
import static com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings.PartitionSize;
import static com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings.PartitionSizeUnits;
import static com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings.PartitioningEnabled;
import static com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings.ProfileId;
import static com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings.PruneAge;
import static com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings.PruneAgeUnits;
import static com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings.PruningEnabled;
import static com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings.StaleMultiplier;
import static com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings.TrackSCE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J3 historian config through the extension point, J4 legacy migration. */
class HistorianConfigTest {
    private static final SqlHistorianExtensionPoint EP = SqlHistorianExtensionPoint.INSTANCE;

    /**
     * Wraps the settings as a named resource; the name becomes the provider's name.
     */
    private static DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>> resource(
            String name, HistorianSettings settings) {
        return new DecodedResource<>(name, new ExtensionPointConfig<>(settings));
    }

    /**
     * The migration reads its linked records through the session given here, so records in a
     * different session are not found.
     */
    private static JsonObject migrate(PersistenceSession session, HistorianProviderRecord profile) {
        IdbMigrationStrategy strategy = new SqlHistorianGatewayHook().getRecordMigrationStrategies().get(0);
        return strategy.migrate(new MigrationContext(session), profile);
    }

    /**
     * The profile name is what the migrated config uses as its database name.
     */
    private static HistorianProviderRecord profile(PersistenceSession session, long id, String name) {
        HistorianProviderRecord profile = session.createNew(HistorianProviderRecord.META);
        profile.setValue(HistorianProviderRecord.Id, id);
        profile.setValue(HistorianProviderRecord.Name, name);
        profile.setValue(HistorianProviderRecord.Type, "datasource");
        return profile;
    }

    /**
     * Names and values alternate, so the array must have an even length; each field must exist and
     * its string form must equal the value, which lets numbers and booleans be compared as text.
     */
    private static void assertFields(JsonObject json, String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            assertTrue(json.has(namesAndValues[i]), namesAndValues[i]);
            assertEquals(namesAndValues[i + 1], json.get(namesAndValues[i]).getAsString(), namesAndValues[i]);
        }
    }

    @Test
    void j3DefaultSettingsAndABlankDatabaseMeanTheResourceNamesConnection() throws Exception {
        // The trial flag lives on a shared license instance, so it is saved here and restored in
        // finally to keep other tests unaffected.
        boolean expired = SqlHistorianLicense.isTrialExpired();
        try {
            SqlHistorianLicense.getInstance().setTrialExpired(false);
            // The defaults have a blank database, monthly partitions and pruning switched off with
            // a one-year age.
            SqlHistorianSettings defaults = EP.defaultSettings().orElseThrow();
            assertEquals(new SqlHistorianSettings("", new Partition(true, 1, TimeUnits.MONTH, false, 60),
                    new Pruning(false, 1, TimeUnits.YEAR), true, 2), defaults);

            GatewayContext context = HistorianTestSupport.newContext("config_test");
            SqlHistorianProvider historian = (SqlHistorianProvider) EP.createHistorianProvider(
                    context, resource(HistorianTestSupport.DATASOURCE, defaults));
            assertEquals(HistorianTestSupport.DATASOURCE, historian.getName());
            // The blank database in the defaults is replaced by the resource name, so the
            // historian uses the connection named like itself.
            assertEquals(HistorianTestSupport.DATASOURCE, historian.getSettings().getDatabase());
            assertEquals(ProfileStatus.RUNNING, historian.getStatus());
        } finally {
            SqlHistorianLicense.getInstance().setTrialExpired(expired);
        }
    }

    @Test
    void j3GivenDatabaseMissingSettingsAndConnectionRename() {
        GatewayContext context = new GatewayContext();
        // The database "main" differs from the resource name "archive", showing that a given
        // database is kept and only the name comes from the resource.
        SqlHistorianSettings onMain = new SqlHistorianSettings().copy("main", new Partition(), new Pruning(), false, 3);
        SqlHistorianProvider historian =
                (SqlHistorianProvider) EP.createHistorianProvider(context, resource("archive", onMain));
        assertEquals("archive", historian.getName());
        assertEquals(onMain, historian.getSettings());

        // Both null settings and a settings type other than SqlHistorianSettings are rejected.
        assertThrows(IllegalArgumentException.class, () -> EP.createHistorianProvider(context, resource("x", null)));
        assertThrows(IllegalArgumentException.class,
                () -> EP.createHistorianProvider(context, resource("x", new HistorianSettings() { })));

        String connections = DatasourceManager.DATABASE_CONNECTION_RESOURCE;
        // Only a rename of the referenced connection within the database connection resource type
        // changes the settings; the other two calls leave them equal.
        SqlHistorianSettings renamed = EP.onReferenceRenamed(connections, onMain, "main", "primary");
        assertEquals(onMain.copy("primary", onMain.getPartition(), onMain.getPruning(), false, 3), renamed);
        assertEquals(onMain, EP.onReferenceRenamed(connections, onMain, "other", "primary"));
        assertEquals(onMain, EP.onReferenceRenamed("other-resource", onMain, "main", "primary"));
    }

    @Test
    void j4LegacyRecordBecomesTheNewConfig() {
        PersistenceSession session = new PersistenceSession();
        HistorianProviderRecord profile = profile(session, 4L, "Archive");
        com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings legacy =
                session.createNew(com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings.META);
        // ProfileId 4 links this record to the profile built above; every field below differs from
        // the new defaults, so each assertion shows the value was carried over and not defaulted.
        legacy.setValue(ProfileId, 4L);
        legacy.setValue(PruningEnabled, true);
        legacy.setValue(PruneAge, 6);
        legacy.setValue(PruneAgeUnits, TimeUnits.MONTH);
        legacy.setValue(TrackSCE, false);
        legacy.setValue(StaleMultiplier, 5);
        legacy.setValue(PartitioningEnabled, false);
        legacy.setValue(PartitionSize, 2);
        legacy.setValue(PartitionSizeUnits, TimeUnits.DAY);
        legacy.setValue(OptimizedPartitionsEnabled, true);
        legacy.setValue(OptimizedWindowSizeSec, 30);

        // Nested settings appear as dotted names, and the database is the profile's name
        // "Archive".
        assertFields(migrate(session, profile), "type", "SqlHistorian", "database", "Archive",
                "pruning.enabled", "true", "pruning.age", "6", "pruning.ageUnits", "MONTH", "trackSce", "false",
                "staleMultiplier", "5", "partition.enabled", "false", "partition.size", "2",
                "partition.sizeUnits", "DAY", "partition.optimized", "true", "partition.optimizedWindowSeconds", "30");
    }

    @Test
    void j4DefaultLegacyRecordGivesTheNewDefaultsAndAMissingProfileAnEmptyDatabase() {
        PersistenceSession session = new PersistenceSession();
        // Only ProfileId is set, so every other legacy field keeps its own default.
        session.createNew(com.garvozo.sqlhistorian.gateway.legacy.SqlHistorianSettings.META)
                .setValue(ProfileId, 9L);

        // The profile record is in another session: the settings' reference finds nothing
        SqlHistorianSettings d = new SqlHistorianSettings();
        // With the profile unreachable the database comes out empty, and every other field has to
        // match a fresh SqlHistorianSettings.
        assertFields(migrate(session, profile(new PersistenceSession(), 9L, "Lost")), "database", "",
                "type", "SqlHistorian", "pruning.enabled", "" + d.getPruning().getEnabled(),
                "pruning.age", "" + d.getPruning().getAge(), "pruning.ageUnits", d.getPruning().getAgeUnits().name(),
                "trackSce", "" + d.getTrackSce(), "staleMultiplier", "" + d.getStaleMultiplier(),
                "partition.enabled", "" + d.getPartition().getEnabled(),
                "partition.size", "" + d.getPartition().getSize(),
                "partition.sizeUnits", d.getPartition().getSizeUnits().name(),
                "partition.optimized", "" + d.getPartition().getOptimized(),
                "partition.optimizedWindowSeconds", "" + d.getPartition().getOptimizedWindowSeconds());
    }
}
