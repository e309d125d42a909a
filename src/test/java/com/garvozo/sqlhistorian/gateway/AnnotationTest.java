/*
 * Checks storing, updating, deleting and querying annotations through a historian that is started
 * once for the whole class on a shared test context. Setup stores history for tags under two
 * providers and a remote system, so the annotation calls have tag rows to attach to. Each test
 * uses its own time range after T, so rows left by one test do not show up in another's queries.
 * The query helper turns results into a sorted map from storage id to a string, which lets one
 * assertEquals check type, data and range together.
 */
package com.garvozo.sqlhistorian.gateway;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.history.AnnotationPersistentData;
import com.garvozo.ignition.gateway.history.TagHistoryData;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.garvozo.sqlhistorian.gateway.HistoryBrowseTest.T;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J12: storing and querying annotations. */
class AnnotationTest {
    /**
     * A, B and C differ by provider, driver-style provider and remote system, so each covers a
     * different way a path reaches its tag.
     */
    private static final QualifiedPath A = QualifiedPath.parse("histprov:hist:/prov:default:/tag:Folder/TagA");
    private static final QualifiedPath B = QualifiedPath.parse("histprov:hist:/drv:gateway:other:/tag:TagB");
    private static final QualifiedPath C = QualifiedPath.parse("histprov:hist:/sys:Remote:/prov:default:/tag:TagC");

    private static GatewayContext context;
    private static SqlHistorianProvider historian;

    @BeforeAll
    static void setUp() throws Exception {
        // The historian and context are static and shared by every test, so a test that changes
        // their state has to restore it.
        context = HistorianTestSupport.newContext("annotation_test");
        historian = HistorianTestSupport.startHistorian(context, new SqlHistorianSettings());
        HistoryBrowseTest.store(context, null, "default", T, "Folder/TagA");
        // Folder/TagA is stored under provider "other" too, which lets a later test check that
        // annotations are kept per provider and not per tag path alone.
        HistoryBrowseTest.store(context, null, "other", T, "TagB", "Folder/TagA");
        HistoryBrowseTest.store(context, "Remote", "default", T, "TagC");
    }

    @AfterAll
    static void tearDown() {
        historian.shutdown();
    }

    /**
     * A null end builds an annotation without a range end.
     */
    private static Annotation note(QualifiedPath path, String id, String type, long start, Long end, String data) {
        return Annotation.newBuilder().path(path).storageId(id).type(type).start(new Date(start))
                .end(end == null ? null : new Date(end)).data(data).build();
    }

    /** Storage id to "type data start end" of the annotations queried over the range for the paths. */
    private static Map<String, String> query(long start, long end, TypeFilter filter, QualifiedPath... paths)
            throws Exception {
        // Merging values with "|" makes a duplicated storage id show up in the result instead of
        // throwing, and TreeMap keeps ids in sorted order for the key-list assertions.
        return historian.queryAnnotations(List.of(paths), new Date(start), new Date(end), filter, "q").stream()
                .collect(Collectors.toMap(Annotation::getStorageId, a -> a.getType() + " " + a.getData()
                        + " " + a.getRangeStart().getTime()
                        + " " + (a.getRangeEnd() == null ? null : a.getRangeEnd().getTime()),
                        (x, y) -> x + "|" + y, TreeMap::new));
    }

    private static String id(QualifiedValue v) {
        // The quality is passed as the failure message, so a bad store shows why.
        assertTrue(v.getQuality().isGood(), String.valueOf(v.getQuality()));
        return (String) v.getValue();
    }

    @Test
    void storesAndQueriesAnnotations() throws Exception {
        // A null storage id asks the historian to assign one, which comes back as the value of the
        // returned result.
        String id = id(historian.storeAnnotations(List.of(note(A, null, "note", T + 10, T + 20, "hello"))).get(0));
        List<Annotation> found = historian.queryAnnotations(List.of(A), new Date(T), new Date(T + 100), null, "q");
        assertEquals(1, found.size());
        assertEquals(A, found.get(0).getPath());
        assertEquals(Map.of(id, "note hello " + (T + 10) + " " + (T + 20)), query(T, T + 100, null, A));
    }

    @Test
    void insertUpdateDeleteAndUnknownTag() throws Exception {
        // Results come back one per annotation in input order; the tag Nope has no history, so
        // only that entry is Bad_NotFound while the other two are still stored.
        List<QualifiedValue> res = historian.storeAnnotations(List.of(
                note(B, null, "b1", T + 1000, T + 1010, "one"),
                note(QualifiedPath.parse("histprov:hist:/prov:other:/tag:Nope"), null, "x", T + 1000, null, "x"),
                note(C, null, "c1", T + 1000, null, "remote")));
        assertEquals(3, res.size());
        String b1 = id(res.get(0));
        assertEquals(QualityCode.Bad_NotFound, res.get(1).getQuality());
        String c1 = id(res.get(2));
        assertEquals(Map.of(b1, "b1 one " + (T + 1000) + " " + (T + 1010)), query(T + 1000, T + 1100, null, B));
        assertEquals(Map.of(c1, "c1 remote " + (T + 1000) + " null"), query(T + 1000, T + 1100, null, C));

        // With the updated flag and an existing id, the row takes the new type, range and data.
        Annotation upd = note(B, b1, "b1", T + 1005, T + 1020, "changed");
        upd.setUpdated(true);
        // With the updated flag and an unknown id, the annotation is inserted under that id, as
        // the next assertions show.
        Annotation gone = note(B, "no-such-id", "b2", T + 1030, T + 1040, "re-added");
        gone.setUpdated(true);
        res = historian.storeAnnotations(List.of(upd, gone));
        assertEquals(List.of(b1, "no-such-id"), List.of(id(res.get(0)), id(res.get(1))));
        assertEquals(Map.of(b1, "b1 changed " + (T + 1005) + " " + (T + 1020),
                "no-such-id", "b2 re-added " + (T + 1030) + " " + (T + 1040)), query(T + 1000, T + 1100, null, B));

        // A deleted annotation is removed, and its result still carries the storage id.
        Annotation del = note(B, b1, "b1", T + 1005, T + 1020, "changed");
        del.setDeleted(true);
        assertEquals(b1, id(historian.storeAnnotations(List.of(del)).get(0)));
        assertEquals(List.of("no-such-id"), new ArrayList<>(query(T + 1000, T + 1100, null, B).keySet()));

        List<TagHistoryData> data =
                List.of(new AnnotationPersistentData(List.of(note(C, null, "c2", T + 1050, T + 1060, "sf"))));
        // Annotations stored through the sink land in the same place as storeAnnotations, so C
        // then has both rows; the values are sorted because assigned ids give no fixed order.
        HistorianTestSupport.sink(context).storeData(data);
        assertEquals(List.of("c1 remote " + (T + 1000) + " null", "c2 sf " + (T + 1050) + " " + (T + 1060)),
                query(T + 1000, T + 1100, null, C).values().stream().sorted().toList());
    }

    @Test
    void queryRangeFilterAndOldRows() throws Exception {
        historian.storeAnnotations(List.of(
                note(A, "early", "alarm", T + 2000, T + 2100, "e"),
                note(A, "late", "note", T + 2150, T + 2300, "l"),
                note(A, "outside", "note", T + 2500, T + 2600, "o"),
                note(B, "other", "note", T + 2060, null, "b")));
        // The range T+2050 to T+2200 overlaps early (T+2000 to T+2100) and late (T+2150 to T+2300)
        // but not outside, which starts at T+2500.
        assertEquals(List.of("early", "late"), new ArrayList<>(query(T + 2050, T + 2200, null, A).keySet()));
        // B's annotation has no end and starts at T+2060, inside the range, so it is included.
        assertEquals(List.of("early", "late", "other"),
                new ArrayList<>(query(T + 2050, T + 2200, null, A, B).keySet()));
        // the same tag path under the other provider has none
        assertTrue(query(T + 2050, T + 2200, null,
                QualifiedPath.parse("histprov:hist:/drv:gateway:other:/tag:Folder/TagA")).isEmpty());
        assertEquals(List.of("late"), new ArrayList<>(query(T + 2050, T + 2200, new TypeFilter("note"), A).keySet()));

        try (SRConnection conn = context.getDatasourceManager().getConnection(HistorianTestSupport.DATASOURCE)) {
            // The tag path is looked up in lower case here.
            Object tagId = conn.runScalarQuery("SELECT id FROM sqlth_te WHERE tagpath='folder/taga'");
            // A row inserted directly carries no storage id.
            conn.runPrepUpdate("INSERT INTO sqlth_annotations(tagid, type, start_time, end_time, datavalue)"
                    + " VALUES(?,?,?,?,?)", tagId, "old", T + 2800, T + 2900, "legacy");
        }
        Map<String, String> first = query(T + 2700, T + 3000, null, A);
        assertEquals(1, first.size());
        String given = first.keySet().iterator().next();
        // The query supplies a non-empty id for such a row, and the repeat below shows it gives
        // the same id again.
        assertFalse(given.isEmpty());
        assertEquals("old legacy " + (T + 2800) + " " + (T + 2900), first.get(given));
        assertEquals(first, query(T + 2700, T + 3000, null, A));
    }

    @Test
    void emptyBeforeStartupAfterTrialExpiredAndWhileNotAccepting() throws Exception {
        // An annotation known to be queryable makes the empty results below come from the
        // historian's state and not from missing data.
        historian.storeAnnotations(List.of(note(A, "x", "note", T + 4000, T + 4100, "x")));
        assertEquals(1, query(T + 3900, T + 4200, null, A).size());

        SqlHistorianProvider notStarted = HistorianTestSupport.createHistorian(context, new SqlHistorianSettings());
        assertTrue(notStarted.queryAnnotations(List.of(A), new Date(T), new Date(T + 5000), null, "q").isEmpty());
        assertTrue(HistorianTestSupport.withTrialExpired(() -> query(T + 3900, T + 4200, null, A)).isEmpty());
        // The sink is shared through the context, so it is re-initialized in finally or later
        // tests would see an uninitialized sink.
        HistorianTestSupport.sink(context).uninitialize();
        try {
            assertTrue(query(T + 3900, T + 4200, null, A).isEmpty());
        } finally {
            HistorianTestSupport.sink(context).initialize();
        }
    }
}
