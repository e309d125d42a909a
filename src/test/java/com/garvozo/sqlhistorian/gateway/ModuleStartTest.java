/*
 * Checks the gateway hook and the historian's lifecycle against the licence gate: what setup
 * registers and shutdown removes, how licence events move the historian between read-only and
 * running, and how startup and shutdown add and remove the store-and-forward sink, also when the
 * datasource is missing or unreachable. Each test gets a new context on a freshly dropped and
 * created schema "module_test". The trial flag is static state shared by all tests, so it is saved
 * before each test and set back after it. Log lines are checked by capturing System.err around the
 * calls that write them.
 */
package com.garvozo.sqlhistorian.gateway;

import com.garvozo.historian.gateway.api.HistorianExtensionPoint;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.WellDefinedSystemFlavors;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianExtensionPoint;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianSettings;
import com.garvozo.sqlhistorian.gateway.storage.TagHistoryDatasourceSink;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J1 module start, J2 licence gate, J5 provider lifecycle and status. */
class ModuleStartTest {
    /**
     * The id the hook is added under; its licence state and the web module name are looked up by
     * it.
     */
    private static final String MODULE_ID = "com.garvozo.historian.sql";
    /**
     * Status message keys; the j1 test checks that they resolve to text while the hook is set up.
     */
    private static final String DEMO_EXPIRED = "SqlHistorian.Status.ReadOnlyDemoExpired";
    private static final String UNAVAILABLE = "SqlHistorian.Status.DatasourceUnavailable";

    /**
     * The trial flag as found before the test, put back by restoreLicence.
     */
    private boolean trialExpiredBefore;
    private GatewayContext context;

    @BeforeEach
    void setUp() throws Exception {
        trialExpiredBefore = SqlHistorianLicense.isTrialExpired();
        context = HistorianTestSupport.newContext("module_test");
    }

    @AfterEach
    void restoreLicence() {
        // Unlike setTrial, setTrialExpired sets the flag without sending a licence event.
        SqlHistorianLicense.getInstance().setTrialExpired(trialExpiredBefore);
    }

    private SqlHistorianGatewayHook setUpHook() {
        // The hook is added to the module manager before setup, then started with the licence
        // state the licence manager holds for MODULE_ID; the j2 tests expect the trial to be
        // expired after this.
        SqlHistorianGatewayHook hook = new SqlHistorianGatewayHook();
        context.getModuleManager().addModule(MODULE_ID, hook);
        hook.setup(context);
        hook.startup(context.getLicenseManager().getLicenseState(MODULE_ID));
        return hook;
    }

    private static void setTrial(boolean expired) {
        // Goes through the licence listener as a real licence event does, so the historian's
        // status, the sink and the log lines follow it.
        SqlHistorianLicense.getInstance().licenseStateUpdated(new LicenseStateUpdateEvent(new LicenseState(expired)));
    }

    private static String messageKey(SqlHistorianProvider historian) {
        LocalizedString message = historian.getStatus().getMessage();
        // A status without a message gives null instead of a NullPointerException.
        return message == null ? null : message.getKey();
    }

    /** Runs the action with System.err captured (slf4j-simple writes there) and returns what was written. */
    private static String captureLog(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, so each line written reaches the buffer at once.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored in finally, so an action that throws doesn't leave System.err redirected
            // for the later tests.
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static int count(String text, String part) {
        // Pattern.quote keeps the "." in the searched messages literal; limit -1 keeps trailing
        // empty pieces, so a match at the very end counts: "aXbX" split on "X" gives ["a", "b",
        // ""], and 3 - 1 = 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void j1HookSetsUpTheModuleAndOffersItsExtensionPointAndMigration() {
        SqlHistorianGatewayHook hook = setUpHook();

        // Setup registers exactly one SystemJS module, named after the module id, whose path
        // resolves to a web resource.
        List<SystemJsModule> jsModules = context.getWebResourceManager().getSystemJsModuleRegistry().getModules();
        assertEquals(1, jsModules.size());
        assertEquals(MODULE_ID, jsModules.get(0).name());
        assertNotNull(context.getWebResourceManager().getResource(jsModules.get(0).path()));
        // While the hook is set up, both status keys resolve to localized text.
        assertTrue(new LocalizedString(DEMO_EXPIRED).toString().contains("read-only"));
        assertTrue(new LocalizedString(UNAVAILABLE).toString().contains("not available"));

        assertEquals(List.of(SqlHistorianExtensionPoint.INSTANCE), hook.getExtensionPoints());
        List<IdbMigrationStrategy> strategies = hook.getRecordMigrationStrategies();
        assertEquals(1, strategies.size());
        // One record migration strategy, for the historian resource type.
        assertEquals(HistorianExtensionPoint.getResourceType(), strategies.get(0).getResourceType());

        hook.shutdown();
        // After shutdown the key resolves to itself, so the hook's text bundle is no longer
        // registered.
        assertEquals(DEMO_EXPIRED, new LocalizedString(DEMO_EXPIRED).toString());
    }

    @Test
    void j1OnEdgeSetupLeavesTheGatewayAlone() {
        // Starting with the trial not expired shows whether setup on edge changed the licence
        // flag.
        SqlHistorianLicense.getInstance().setTrialExpired(false);
        SqlHistorianGatewayHook hook = new SqlHistorianGatewayHook();
        context.getModuleManager().addModule(MODULE_ID, hook);
        String edition = System.getProperty("gateway.edition");
        // The edition property is set only around setup, then restored, or cleared if it was
        // unset, so the other tests run without it.
        System.setProperty("gateway.edition", "edge");
        try {
            hook.setup(context);
        } finally {
            if (edition == null) {
                System.clearProperty("gateway.edition");
            } else {
                System.setProperty("gateway.edition", edition);
            }
        }
        // On edge, setup registers no web module and leaves the trial flag as it was.
        assertTrue(context.getWebResourceManager().getSystemJsModuleRegistry().getModules().isEmpty());
        assertFalse(SqlHistorianLicense.isTrialExpired());
    }

    @Test
    void j2SetupWithTheRefusingLicenceMakesTheHistorianReadOnly() throws Exception {
        setUpHook();
        // setUpHook left the trial expired, so this historian starts read-only.
        SqlHistorianProvider historian = HistorianTestSupport.startHistorian(context, new SqlHistorianSettings());
        TagHistoryDatasourceSink sink = HistorianTestSupport.sink(context);

        assertEquals(ProfileStatus.State.Errored, historian.getStatus().getState());
        assertEquals(DEMO_EXPIRED, messageKey(historian));
        assertFalse(sink.isAccepting());
        // Even a set for the group "_exempt_" is refused by the read-only sink.
        BasicTagGroupHistorySet set = new BasicTagGroupHistorySet("default", "_exempt_", 1000, new Date());
        assertThrows(DataStorageException.class, () -> sink.storeData(List.of(set)));
        historian.shutdown();
    }

    @Test
    void j2ReadsAreRefusedUntilALicenceEventLiftsTheGateAndAnotherBringsItBack() throws Exception {
        setUpHook();
        SqlHistorianProvider historian = HistorianTestSupport.startHistorian(context, new SqlHistorianSettings());
        TagHistoryDatasourceSink sink = HistorianTestSupport.sink(context);
        Date end = new Date();
        Date start = new Date(end.getTime() - 60_000);
        // Nothing is stored for this path; each read below is expected to come back refused or
        // empty.
        List<QualifiedPath> paths = List.of(QualifiedPath.parse("histprov:hist:/drv:gw:default:/tag:a"));

        assertFalse(historian.browse(null, null).getResultQuality().isGood());
        assertTrue(historian.queryDensity(paths, start, end, "q").getTimelines().isEmpty());
        assertTrue(historian.queryAnnotations(paths, start, end, null, "q").isEmpty());
        assertEquals(QualityCode.Bad_Unsupported, sink.validateFlavor(WellDefinedSystemFlavors.TAG_HISTORY));

        // Sending the same event twice must log the reset only once; the second event changes
        // nothing.
        String lifted = captureLog(() -> {
            setTrial(false);
            setTrial(false);
        });
        assertEquals(1, count(lifted, "Trial has been reset."));
        // Lifting the gate brings the historian to RUNNING, makes the sink accept data and lets
        // browse succeed.
        assertEquals(ProfileStatus.RUNNING, historian.getStatus());
        assertTrue(sink.isAccepting());
        assertTrue(historian.browse(null, null).getResultQuality().isGood());
        assertNotNull(historian.queryDensity(paths, start, end, "q"));
        // HistorianLicense still cannot store, whatever the trial flag says
        assertEquals(QualityCode.Bad_Unsupported, sink.validateFlavor(WellDefinedSystemFlavors.TAG_HISTORY));

        // Likewise a repeated expiry logs once and brings back the read-only status and the
        // refusing sink.
        String expired = captureLog(() -> {
            setTrial(true);
            setTrial(true);
        });
        assertEquals(1, count(expired, "Trial has expired."));
        assertEquals(DEMO_EXPIRED, messageKey(historian));
        assertFalse(sink.isAccepting());
        historian.shutdown();
    }

    @Test
    void j5StartupRegistersTheSinkAndShutdownUnregistersIt() throws Exception {
        // The flag is set directly, without the hook, so the historian starts running.
        SqlHistorianLicense.getInstance().setTrialExpired(false);
        SqlHistorianProvider historian = HistorianTestSupport.startHistorian(context, new SqlHistorianSettings());

        assertEquals(ProfileStatus.RUNNING, historian.getStatus());
        assertTrue(HistorianTestSupport.sink(context).isAccepting());
        historian.shutdown();
        // Shutdown removes the sink from store-and-forward, so the lookup by key gives null.
        assertNull(HistorianTestSupport.sink(context));
    }

    @Test
    void j5MissingOrUnreachableDatabaseIsReportedAndTheSinkStillRegisters() {
        SqlHistorianLicense.getInstance().setTrialExpired(false);
        // The storage key of the datasource "nowhere", which was never added to the context.
        StorageKey key = new StorageKey("nowhere", "nowhere");
        SqlHistorianProvider missing = (SqlHistorianProvider) SqlHistorianExtensionPoint.INSTANCE
                .createHistorianProvider(context,
                        new DecodedResource<>("nowhere", new ExtensionPointConfig<>(new SqlHistorianSettings())));

        // Startup doesn't throw on the missing datasource; it logs the cause and sets the
        // unavailable status.
        String log = captureLog(missing::startup);
        assertTrue(log.contains("database 'nowhere' does not exist"), log);
        assertEquals(UNAVAILABLE, messageKey(missing));
        // The sink is registered anyway but doesn't accept data, and shutdown still removes it.
        TagHistoryDatasourceSink sink = (TagHistoryDatasourceSink) context.getStoreAndForwardManager().getSink(key);
        assertNotNull(sink);
        assertFalse(sink.isAccepting());
        missing.shutdown();
        assertNull(context.getStoreAndForwardManager().getSink(key));

        // Port 1 with a 2 second connect timeout (the PostgreSQL driver counts it in seconds)
        // keeps the failed connection attempt short.
        context.getDatasourceManager().addDatasource(HistorianTestSupport.DATASOURCE,
                "jdbc:postgresql://localhost:1/test?user=postgres&connectTimeout=2");
        SqlHistorianProvider unreachable = HistorianTestSupport.createHistorian(context, new SqlHistorianSettings());
        // Creating the historian is enough to report the unreachable database; startup is never
        // called.
        assertEquals(UNAVAILABLE, messageKey(unreachable));
    }
}
