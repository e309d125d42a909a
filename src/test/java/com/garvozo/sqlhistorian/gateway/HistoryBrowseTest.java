/*
 * Stores a small tag history once for the whole class through the started historian's
 * store-and-forward sink. The tests then check what browse returns: systems at the root, then
 * folders and tags level by level, recursive and name-filtered listings, tags stored later, and
 * refusal before startup or with the trial expired. All tests share one context and historian on
 * the schema "browse_test" and run in no fixed order, so a test that stores more tags can change
 * what another test's browse sees.
 */
package com.garvozo.sqlhistorian.gateway;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.TagHistoryData;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianSettings;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J11: browsing the stored tag history. */
class HistoryBrowseTest {
    /**
     * Every stored value gets this one timestamp; the browse results depend only on which paths
     * were stored, not on their times.
     */
    static final long T = 1_700_000_000_000L;
    private static final String H = "histprov:hist";

    private static GatewayContext context;
    private static SqlHistorianProvider historian;

    /** Stores one value for each tag path (as {@code [provider]path}) of a gateway (null: this one). */
    static void store(GatewayContext context, String gateway, String provider, long time, String... paths)
            throws Exception {
        // One set per call, for tag group "fast" at a 1000 ms rate; a null gateway name stands for
        // this gateway, which the browse results show as the system "gateway".
        BasicTagGroupHistorySet set = new BasicTagGroupHistorySet(provider, "fast", 1000, new Date(time));
        set.setGatewayName(gateway);
        for (String p : paths) {
            // Each path gets its provider in brackets, e.g. "[default]Folder/Sub/TagA", and is
            // stored as a good Integer value 1.
            set.add(new HistoricalTagValue(TagPathParser.parse("[" + provider + "]" + p), DataTypeClass.Integer,
                    InterpolationMode.Discrete, TimestampSource.System, 1L, DataQuality.GOOD_DATA, new Date(time)));
        }
        List<TagHistoryData> data = List.of(set);
        HistorianTestSupport.sink(context).storeData(data);
    }

    @BeforeAll
    static void setUp() throws Exception {
        context = HistorianTestSupport.newContext("browse_test");
        historian = HistorianTestSupport.startHistorian(context, new SqlHistorianSettings());
        // These three calls give three systems: default and other on this gateway, and default on
        // "Remote". The expected keys are all lower case, so "Folder/Sub/TagA" comes back as
        // "folder/sub/taga".
        store(context, null, "default", T, "Folder/Sub/TagA", "Folder/TagB", "TagC");
        store(context, null, "other", T, "X/TagD");
        store(context, "Remote", "default", T, "TagE");
    }

    @AfterAll
    static void tearDown() {
        historian.shutdown();
    }

    /** Path text to "has children" of each result. */
    private static Map<String, Boolean> browse(String root, BrowseFilter filter) {
        // A null root is passed on as a null path, which the tests use for the top-level browse.
        Results<Result> res = historian.browse(root == null ? null : QualifiedPath.parse(root), filter);
        // The result quality is the assertion message, so a refused browse shows its reason.
        assertTrue(res.getResultQuality().isGood(), String.valueOf(res.getResultQuality()));
        // Keys are the full path text; the TreeMap keeps them sorted, so a failed assertion prints
        // the paths in order.
        Map<String, Boolean> ret = new TreeMap<>();
        res.getResults().forEach(r -> ret.put(r.getPath().toString(), r.hasChildren()));
        return ret;
    }

    @Test
    void browsesStoredSystemsThenFoldersAndTags() {
        // At the historian's root each stored system is listed with children, and the gateway
        // "Remote" shows as "remote".
        assertEquals(Map.of(H + ":/drv:gateway:default", true, H + ":/drv:gateway:other", true,
                H + ":/drv:remote:default", true), browse(H, null));
        String drv = H + ":/drv:gateway:default";
        // Folders report children and tags don't: folder holds sub and tagb, while tagc is a leaf
        // at the system level.
        assertEquals(Map.of(drv + ":/tag:folder", true, drv + ":/tag:tagc", false), browse(drv, null));
        assertEquals(Map.of(drv + ":/tag:folder/sub", true, drv + ":/tag:folder/tagb", false),
                browse(drv + ":/tag:folder", null));
    }

    @Test
    void topLevelWithoutRootAndFilters() {
        // Without a root the result paths start at the system, with no "histprov:hist:/" prefix.
        assertEquals(Map.of("drv:gateway:default", true, "drv:gateway:other", true, "drv:remote:default", true),
                browse(null, null));

        BrowseFilter recursive = new BrowseFilter();
        recursive.setRecursive(true);
        String drv = H + ":/drv:gateway:default";
        // A recursive browse lists tags at any depth and no folder entries.
        assertEquals(Map.of(drv + ":/tag:folder/sub/taga", false, drv + ":/tag:folder/tagb", false,
                drv + ":/tag:tagc", false), browse(drv, recursive));
        Map<String, Boolean> all = browse(H, recursive);
        // containsAll rather than equality, because newTagShowsInNextBrowse may already have
        // stored x/tagf in the shared schema.
        assertTrue(all.keySet().containsAll(List.of(drv + ":/tag:tagc", H + ":/drv:gateway:other:/tag:x/tagd",
                H + ":/drv:remote:default:/tag:tage")), all.toString());
        assertFalse(all.containsValue(true));

        BrowseFilter named = new BrowseFilter();
        // The name filter applies to tags only: folders are kept whatever their name ("sub",
        // "folder"), tagb matches "tag*b", and tagc is dropped.
        named.addNameFilter("tag*b");
        assertEquals(Map.of(drv + ":/tag:folder/sub", true, drv + ":/tag:folder/tagb", false),
                browse(drv + ":/tag:folder", named));
        assertEquals(Map.of(drv + ":/tag:folder", true), browse(drv, named));
    }

    @Test
    void newTagShowsInNextBrowse() throws Exception {
        String x = H + ":/drv:gateway:other:/tag:x";
        // The browse right after storing TagF must list it, so no browse result may be held over
        // from an earlier call.
        assertEquals(Map.of(x + "/tagd", false), browse(x, null));
        store(context, null, "other", T, "X/TagF");
        assertEquals(Map.of(x + "/tagd", false, x + "/tagf", false), browse(x, null));
    }

    @Test
    void refusedBeforeStartupAndAfterTrialExpired() throws Exception {
        // Created through the extension point but never started; the class's own historian stays
        // running for the other tests.
        SqlHistorianProvider notStarted = HistorianTestSupport.createHistorian(context, new SqlHistorianSettings());
        Results<Result> res = notStarted.browse(null, null);
        assertEquals(QualityCode.Bad, res.getResultQuality());
        assertEquals("Provider not started.", res.getResultQuality().getDiagnosticMessage());
        assertTrue(res.getResults().isEmpty());

        // withTrialExpired sets the licence flag back afterwards even when browse throws.
        Results<Result> refused =
                HistorianTestSupport.withTrialExpired(() -> historian.browse(QualifiedPath.parse(H), null));
        assertFalse(refused.getResultQuality().isGood());
        assertTrue(refused.getResults().isEmpty());
    }
}
