/*
 * Stores tag history through the sink of a historian started the gateway's way, then checks the
 * tables directly by SQL. Covered: the tag entry table, data partitions, driver and scan-class
 * rows. Each test starts a fresh context through start. That context is kept in a field, so rows
 * and update query the historian's own database. The tests pin down observable rules. Values land
 * in the month partition of their timestamp. Tag entries are retired and created on type change or
 * backfill. Failing rows in a retry set are marked row by row. Redundancy changes reload caches
 * only when the activity level actually changes.
 */
package com.garvozo.sqlhistorian.gateway.storage;

import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.TagHistoryData;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.ignition.gateway.storeforward.data.RetryPersistentData.DataState;
import com.garvozo.ignition.gateway.storeforward.data.RetryPersistentData.RetryState;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.sqlhistorian.gateway.HistorianTestSupport;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianSettings;
import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J6 (store tag history), J7 (retire tags), J8 (gateway rename, redundancy) through a historian started the
 * gateway's way; values are handed to its sink's delivery call.
 */
class TagHistoryStorageTest {
    private static final long T0 = 1_700_000_000_000L; // 2023-11-14 22:13:20 UTC
    private static final long DAY = 86_400_000L;
    /**
     * The UTC month of T0, where every value stored at or near T0 lands.
     */
    private static final String MONTH_TABLE = "sqlt_data_1_2023_11";

    /**
     * Replaced on every start call and rebuilt by hand in j7; rows and update always use the
     * current one.
     */
    private GatewayContext context;

    /**
     * Each call creates a new context for the schema; the daily and unpartitioned test starts
     * twice, and the second sees only its own partitions.
     */
    private TagHistoryDatasourceSink start(String schema, SqlHistorianSettings settings) throws Exception {
        context = HistorianTestSupport.newContext(schema);
        HistorianTestSupport.startHistorian(context, settings);
        return HistorianTestSupport.sink(context);
    }

    /**
     * Prefixes the "[default]" provider; the stored tag path is the part after it.
     */
    private static HistoricalTagValue value(String path, DataTypeClass type, Object value, DataQuality q, long t) {
        return new HistoricalTagValue(TagPathParser.parse("[default]" + path), type, InterpolationMode.Analog_Deadband,
                TimestampSource.Value, value, q, new Date(t));
    }

    private static HistoricalTagValue good(String path, long value, long t) {
        return value(path, DataTypeClass.Integer, value, DataQuality.GOOD_DATA, t);
    }

    private static BasicTagGroupHistorySet set(String group, int rate, long execTime, HistoricalTagValue... values) {
        BasicTagGroupHistorySet s = new BasicTagGroupHistorySet("default", group, rate, new Date(execTime));
        Arrays.stream(values).forEach(s::add);
        return s;
    }

    private static void store(TagHistoryDatasourceSink sink, TagHistoryData... data) throws Exception {
        sink.storeData(List.of(data));
    }

    /** Rows of the query, columns joined by "|". */
    private List<String> rows(String sql) throws Exception {
        List<String> ret = new ArrayList<>();
        var ds = HistorianTestSupport.sql(context, sql);
        for (int r = 0; r < ds.getRowCount(); r++) {
            List<String> cols = new ArrayList<>();
            for (int c = 0; c < ds.getColumnCount(); c++) {
                Object v = ds.getValueAt(r, c);
                cols.add(v instanceof Timestamp ts ? String.valueOf(ts.getTime()) : String.valueOf(v));
            }
            ret.add(String.join("|", cols));
        }
        return ret;
    }

    /**
     * The connection is closed by try-with-resources after the single update.
     */
    private void update(String sql) throws Exception {
        try (SRConnection conn = context.getDatasourceManager().getConnection(HistorianTestSupport.DATASOURCE)) {
            conn.runPrepUpdate(sql);
        }
    }

    @Test
    void j6StoresATagGroupSet() throws Exception {
        TagHistoryDatasourceSink sink = start("storage_test", new SqlHistorianSettings());
        store(sink, set("default", 1000, T0, good("a/b", 5, T0)));
        // The provider prefix is not part of the stored path, and Integer is datatype 0.
        assertEquals(List.of("1|a/b|0"), rows("SELECT id, tagpath, datatype FROM sqlth_te"));
        // GOOD_DATA is stored as dataintegrity 192, and t_stamp holds the value's own time in
        // milliseconds.
        assertEquals(List.of("1|5|192|" + T0), rows("SELECT tagid, intvalue, dataintegrity, t_stamp FROM " + MONTH_TABLE));
    }

    @Test
    void j7RetirementListRetiresTheTagsEntries() throws Exception {
        TagHistoryDatasourceSink sink = start("storage_test", new SqlHistorianSettings());
        store(sink, set("default", 1000, T0, good("a", 1, T0), good("b", 2, T0)));
        // The retirement list has a null gateway name.
        TagRetirementList retire = new TagRetirementList(null);
        // "A" retires the stored "a", so paths match regardless of case; retired holds the
        // retirement time in milliseconds.
        retire.add(TagPathParser.parse("[default]A"));
        long before = System.currentTimeMillis();
        store(sink, retire);
        List<String> te = rows("SELECT tagpath, retired FROM sqlth_te ORDER BY tagpath");
        assertTrue(Long.parseLong(te.get(0).split("\\|")[1]) >= before, te.toString());
        assertEquals("b|null", te.get(1));
        // a restarted gateway whose first delivery is a retirement list, its gateway name empty
        context = new GatewayContext();
        context.getDatasourceManager().addDatasource(HistorianTestSupport.DATASOURCE, HistorianTestSupport.schemaUrl("storage_test"));
        HistorianTestSupport.startHistorian(context, new SqlHistorianSettings());
        TagRetirementList retireB = new TagRetirementList("");
        retireB.add(TagPathParser.parse("[default]b"));
        store(HistorianTestSupport.sink(context), retireB);
        assertFalse(rows("SELECT retired FROM sqlth_te WHERE tagpath = 'b'").contains("null"));
    }

    @Test
    void j8GatewayRenameRenamesItsSystemRow() throws Exception {
        TagHistoryDatasourceSink sink = start("storage_test", new SqlHistorianSettings());
        store(sink, set("default", 1000, T0, good("a", 1, T0)));
        // After the rename the system row 1 takes the lower-cased new name. A second row is added
        // for the "default" provider, and the tag keeps id 1.
        context.getSystemPropertiesManager().setSystemName("Plant2");
        store(sink, set("default", 1000, T0 + 1000, good("a", 2, T0 + 1000)));
        assertEquals(List.of("1|plant2|null", "2|plant2|default"), rows("SELECT id, name, provider FROM sqlth_drv ORDER BY id"));
        assertEquals(List.of("1|1", "1|2"), rows("SELECT tagid, intvalue FROM " + MONTH_TABLE + " ORDER BY t_stamp"));
    }

    @Test
    void initializesTablesAndStoresEachTypeAndQualityIntoItsMonth() throws Exception {
        TagHistoryDatasourceSink sink = start("storage_test", new SqlHistorianSettings());
        // Startup alone creates these six tables; a data partition appears only when values are
        // stored.
        assertEquals(List.of("sqlth_annotations", "sqlth_drv", "sqlth_partitions", "sqlth_sce", "sqlth_scinfo", "sqlth_te"),
                rows("SELECT table_name FROM information_schema.tables WHERE table_schema = current_schema() ORDER BY 1"));
        assertEquals(List.of("1|gateway|null"), rows("SELECT id, name, provider FROM sqlth_drv"));

        // Twenty days later is in December 2023, so this value goes to the next month's table.
        long dec = T0 + 20 * DAY;
        store(sink, set("default", 1000, T0,
                value("i", DataTypeClass.Integer, 7L, DataQuality.GOOD_DATA, T0),
                value("f", DataTypeClass.Float, 2.5, DataQuality.BAD_DATA, T0),
                value("s", DataTypeClass.String, "on", DataQuality.GOOD_DATA, T0),
                value("d", DataTypeClass.DateTime, new Date(T0 - 5), DataQuality.GOOD_DATA, T0),
                value("i", DataTypeClass.Integer, 8L, DataQuality.GOOD_DATA, dec)));
        // Entry ids follow first appearance; the datatype codes are Integer 0, Float 1, String 2,
        // DateTime 3. The second "i" value reuses entry 1.
        assertEquals(List.of("i|0|1", "f|1|2", "s|2|3", "d|3|4"),
                rows("SELECT tagpath, datatype, id FROM sqlth_te ORDER BY id"));
        // BAD_DATA is stored as 0, and each type fills only its own value column.
        assertEquals(List.of("1|7|null|null|null|192", "2|null|2.5|null|null|0", "3|null|null|on|null|192",
                        "4|null|null|null|" + (T0 - 5) + "|192"),
                rows("SELECT tagid, intvalue, floatvalue, stringvalue, datevalue, dataintegrity FROM " + MONTH_TABLE + " ORDER BY tagid"));
        assertEquals(List.of("1|8|" + dec), rows("SELECT tagid, intvalue, t_stamp FROM sqlt_data_1_2023_12"));
        assertEquals(List.of("sqlt_data_1_2023_11|1", "sqlt_data_1_2023_12|1"),
                rows("SELECT pname, drvid FROM sqlth_partitions ORDER BY pname"));
    }

    @Test
    void fixedSpanAndUnpartitionedLayouts() throws Exception {
        // Daily partitions; the table name carries the UTC start as yyyyMMddHHmmss and the span in
        // milliseconds.
        SqlHistorianSettings daily = new SqlHistorianSettings("",
                new SqlHistorianSettings.Partition(true, 1, TimeUnits.DAY, false, 60), new SqlHistorianSettings.Pruning(), true, 2);
        TagHistoryDatasourceSink sink = start("storage_test", daily);
        store(sink, set("default", 1000, T0, good("a", 1, T0), good("a", 2, T0 + DAY)));
        // 1699920000000 is 2023-11-14 00:00 UTC, and end_time is start + 86 400 000 − 1, so the
        // bounds are inclusive.
        assertEquals(List.of("sqlt_data_1_20231114000000_86400000|1699920000000|1700006399999",
                        "sqlt_data_1_20231115000000_86400000|1700006400000|1700092799999"),
                rows("SELECT pname, start_time, end_time FROM sqlth_partitions ORDER BY pname"));
        assertEquals(List.of("2"), rows("SELECT intvalue FROM sqlt_data_1_20231115000000_86400000"));

        // Partitioning off: every value goes to one table, sqlt_data_1, whose start_time is 0,
        // even for values 400 days apart.
        SqlHistorianSettings off = new SqlHistorianSettings("",
                new SqlHistorianSettings.Partition(false, 1, TimeUnits.MONTH, false, 60), new SqlHistorianSettings.Pruning(), true, 2);
        sink = start("storage_test", off);
        store(sink, set("default", 1000, T0, good("a", 1, T0), good("a", 2, T0 + 400 * DAY)));
        assertEquals(List.of("sqlt_data_1|0"), rows("SELECT pname, start_time FROM sqlth_partitions"));
        assertEquals(List.of("1", "2"), rows("SELECT intvalue FROM sqlt_data_1 ORDER BY t_stamp"));
    }

    @Test
    void scanClassExecutionsFollowTheStaleWindow() throws Exception {
        TagHistoryDatasourceSink sink = start("storage_test", new SqlHistorianSettings());
        // rate 1000 x stale multiplier 2: an execution up to 2000 ms after the row's end extends it
        for (long t : new long[]{T0, T0 + 1000, T0 + 3000, T0 + 5001}) {
            store(sink, set("fast", 1000, t));
        }
        // The "_exempt_" set and the rate-0 "onchange" set add no execution rows.
        store(sink, set("_exempt_", 1000, T0 + 9000), set("onchange", 0, T0 + 9000, good("x", 1, T0 + 9000)));
        assertEquals(List.of(T0 + "|" + (T0 + 3000) + "|1000", (T0 + 5001) + "|" + (T0 + 5001) + "|1000"),
                rows("SELECT start_time, end_time, rate FROM sqlth_sce ORDER BY start_time"));
    }

    @Test
    void typeChangeRetiresBackfillFillsGapsAndRetiredEntriesAreReused() throws Exception {
        TagHistoryDatasourceSink sink = start("storage_test", new SqlHistorianSettings());
        store(sink, set("default", 1000, T0, good("a", 1, T0), good("b", 1, T0)));
        // "a" changes to Float, which retires entry 1 and creates entry 3. "b" gets a value 5 s
        // before its entry was created, which creates entry 4 covering that gap.
        store(sink, set("default", 1000, T0 + 1000,
                value("a", DataTypeClass.Float, 1.5, DataQuality.GOOD_DATA, T0 + 1000), good("b", 2, T0 - 5000)));
        // a value of the old type inside the retired entry's span goes back to that entry
        store(sink, set("default", 1000, T0 + 2000, good("a", 3, T0 + 500)));
        // Entry 1 is retired 1 ms before entry 3 is created (T0 + 999). Backfill entry 4 spans T0
        // − 5000 to T0, ending at b's original creation time.
        assertEquals(List.of("1|a|0|" + T0 + "|" + (T0 + 999), "2|b|0|" + T0 + "|null",
                        "3|a|1|" + (T0 + 1000) + "|null", "4|b|0|" + (T0 - 5000) + "|" + T0),
                rows("SELECT id, tagpath, datatype, created, retired FROM sqlth_te ORDER BY id"));
        assertEquals(List.of("1|1|null", "1|3|null", "2|1|null", "3|null|1.5", "4|2|null"),
                rows("SELECT tagid, intvalue, floatvalue FROM " + MONTH_TABLE + " ORDER BY tagid, t_stamp"));
    }

    @Test
    void retrySetsAreStoredRowByRowAndRepeatedValuesOnce() throws Exception {
        TagHistoryDatasourceSink sink = start("storage_test", new SqlHistorianSettings());
        store(sink, set("default", 1000, T0, good("a", 1, T0)));
        // a row already stored fails in the database; the rest of the delivery is still stored
        HistoricalTagValue again = good("a", 9, T0);
        HistoricalTagValue b = good("b", 2, T0);
        BasicTagGroupHistorySet retry = set("default", 1000, T0, again, b);
        retry.setRetry(RetryState.ENABLED);
        store(sink, retry, set("default", 1000, T0, good("c", 3, T0)));
        // The retry set is marked ATTEMPTED, its duplicate row BAD and "b" GOOD. The non-retry
        // set's "c" is stored all the same.
        assertEquals(RetryState.ATTEMPTED, retry.getRetry());
        assertEquals(Arrays.asList(DataState.BAD, DataState.GOOD), Arrays.asList(retry.getState(again), retry.getState(b)));
        assertNotNull(retry.getFailureReason());

        // a tag entry the database refuses fails the delivery, and a later one stores it
        update("ALTER TABLE sqlth_te ADD CONSTRAINT no_x CHECK (tagpath <> 'x')");
        BasicTagGroupHistorySet refused = set("default", 1000, T0, good("x", 4, T0));
        refused.setRetry(RetryState.ENABLED);
        assertThrows(DataStorageException.class, () -> store(sink, refused));
        update("ALTER TABLE sqlth_te DROP CONSTRAINT no_x");
        store(sink, refused);

        // the same path and time twice in one delivery (case aside): the first value is stored
        store(sink, set("default", 1000, T0 + 1000, good("d", 1, T0 + 1000), good("D", 2, T0 + 1000)),
                set("other", 1000, T0 + 1000, good("d", 3, T0 + 1000)));
        // Of "d", "D" and the other group's "d" at the same time, only the first value, 1, is
        // kept.
        assertEquals(List.of("a|1", "b|2", "c|3", "d|1", "x|4"), rows("SELECT te.tagpath, v.intvalue FROM " + MONTH_TABLE
                + " v JOIN sqlth_te te ON te.id = v.tagid ORDER BY 1"));
    }

    @Test
    void redundancyActivityChangeReloadsTheIdCaches() throws Exception {
        TagHistoryDatasourceSink sink = start("storage_test", new SqlHistorianSettings());
        store(sink, set("default", 1000, T0, good("a", 1, T0)));
        // Retiring all entries in SQL is not seen by the sink until its caches reload.
        update("UPDATE sqlth_te SET retired = 1");
        // The activity change reloads the caches, so the next value of "a" finds entry 1 retired
        // and creates entry 2.
        context.getRedundancyManager().setRedundancyState(new RedundancyState(ActivityLevel.Active));
        store(sink, set("default", 1000, T0 + 1000, good("a", 2, T0 + 1000)));
        update("UPDATE sqlth_te SET retired = 1 WHERE id = 2");
        // the same activity level again is no change: the cached entry 2 is still used
        context.getRedundancyManager().setRedundancyState(new RedundancyState(ActivityLevel.Active));
        store(sink, set("default", 1000, T0 + 2000, good("a", 3, T0 + 2000)));
        // Value 3 goes to entry 2 even though the database marks it retired, because the cache was
        // not reloaded.
        assertEquals(List.of("1|1", "2|2", "2|3"), rows("SELECT tagid, intvalue FROM " + MONTH_TABLE + " ORDER BY t_stamp"));
    }

    @Test
    void storageIsRefusedOnceTheTrialHasExpired() throws Exception {
        TagHistoryDatasourceSink sink = start("storage_test", new SqlHistorianSettings());
        HistoricalTagValue a = good("a", 1, T0);
        BasicTagGroupHistorySet refused = set("default", 1000, T0, a);
        // Inside the callable the sink reports it does not accept data, and storing throws.
        HistorianTestSupport.withTrialExpired(() -> {
            assertFalse(sink.isAccepting());
            assertThrows(DataStorageException.class, () -> store(sink, refused));
            return null;
        });
        // The refused value is marked BAD, and no tag entry was created.
        assertEquals(DataState.BAD, refused.getState(a));
        assertEquals(List.of(), rows("SELECT * FROM sqlth_te"));
    }
}
