/*
 * Tests the historian's optimized mode and its pruning against a real database, with historians
 * started and stopped the way the gateway does it. Values go in through the sink's storeData call.
 * The tests then read the results three ways: by SQL on sqlth_partitions and the data tables,
 * through aggregated history queries, and by reaching private sink and execution-manager state
 * through reflection. The optimized engine and the pruning task both run in the background. Tests
 * therefore poll, up to 200 × 25 ms = 5 s, for catch-up to finish or for a partition row to
 * disappear before they assert.
 */
package com.garvozo.sqlhistorian.gateway.storage;

import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.TagHistoryData;
import com.garvozo.ignition.gateway.model.ExecutionManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.sqlhistorian.gateway.HistorianTestSupport;
import com.garvozo.sqlhistorian.gateway.SqlHistorianProvider;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianSettings;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianSettings.Partition;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianSettings.Pruning;
import com.garvozo.sqlhistorian.gateway.storage.processing.GatewayContextConnectionProvider;
import com.garvozo.sqlhistorian.gateway.storage.processing.OptimizedTableEngine;
import com.garvozo.sqlhistorian.gateway.storage.processing.PartitionDataLoader;
import com.garvozo.sqlhistorian.gateway.storage.processing.SimpleDBTagHistoryWriter;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.garvozo.sqlhistorian.gateway.HistorianTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J13 (optimized partitions written by OptimizedTableEngine, read by aggregated queries) and J14 (pruning by the
 * maintenance task the sink registers), through historians started the gateway's way.
 */
class OptimizedAndPruningTest {
    private static final long DAY = 86_400_000L;
    /**
     * Monthly partitions with the optimized option on; these are the settings under which ppRows
     * finds exactly one partition of 60 000 ms blocks.
     */
    private static final SqlHistorianSettings OPTIMIZED = new SqlHistorianSettings("",
            new Partition(true, 1, TimeUnits.MONTH, true, 60), new Pruning(), false, 2);
    /** Window 0: entry 5, max 9, min 1, exit 4; window 1: entry=min 3, exit=max 6; window 2 stays open. */
    private static final double[] SERIES = {10, 5, 20, 9, 30, 1, 40, 4, 70, 3, 80, 6, 130, 7};
    /** Rows of windows 0 and 1 as "window second/vtype=value"; averages are weighted by the time each value held. */
    private static final List<String> WINDOWS_0_1 = List.of("0/64=5.000", "0/34=9.000", "0/4=4.000", "0/1=1.000",
            "0/0=4.667", "60/97=3.000", "60/6=6.000", "60/0=5.167");

    /**
     * Builds the month table name from the UTC year and month of t, with %<tm reusing the same
     * argument; a time in November 2023 gives sqlt_data_1_2023_11.
     */
    private static String monthTable(long t) {
        return String.format("sqlt_data_1_%tY_%<tm", Instant.ofEpochMilli(t).atZone(ZoneOffset.UTC));
    }

    /** A window-aligned time ten minutes back, not before the start of this month (UTC). */
    private static long base() {
        // Rounds now down to the minute and steps back 600 s. Clamping at the UTC month start
        // keeps base in the current month, and the month start is itself window-aligned. Every
        // value stored up to 250 s after base still lies before now and in the same month table.
        long now = System.currentTimeMillis();
        long month = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate()
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        return Math.max(month, now / 60_000 * 60_000 - 600_000);
    }

    /** Stores float values of tag "a": pairs of (seconds after base, value). */
    private static void store(GatewayContext context, long base, double... secValue) throws Exception {
        // Group "_exempt_" with rate 0; the set's execution time is base.
        BasicTagGroupHistorySet set = new BasicTagGroupHistorySet("default", "_exempt_", 0, new Date(base));
        for (int i = 0; i < secValue.length; i += 2) {
            // Each pair becomes one Float value at base plus the seconds in milliseconds; the long
            // cast truncates fractions, and negative seconds (as in the pruning test) give times
            // before base.
            set.add(new HistoricalTagValue(TagPathParser.parse("a"), DataTypeClass.Float, InterpolationMode.Analog_Deadband,
                    TimestampSource.Value, secValue[i + 1], DataQuality.GOOD_DATA, new Date(base + (long) (secValue[i] * 1000))));
        }
        HistorianTestSupport.sink(context).storeData(List.<TagHistoryData>of(set));
    }

    /**
     * Reads a private field by reflection; it throws if the class declares no field of that name.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The sink's engine, once its catch-up has finished. */
    @SuppressWarnings("unchecked")
    private static OptimizedTableEngine engine(GatewayContext context) throws Exception {
        // Takes the first engine in the sink's optMgrs map, so it assumes the sink holds exactly
        // one.
        OptimizedTableEngine engine = ((Map<Integer, OptimizedTableEngine>) field(TagHistoryDatasourceSink.class,
                HistorianTestSupport.sink(context), "optMgrs")).values().iterator().next();
        // Catch-up runs in the background; this waits at most 5 s for it to start accepting
        // values.
        for (int i = 0; i < 200 && !engine.isAccepting(); i++) {
            Thread.sleep(25);
        }
        assertTrue(engine.isAccepting(), "catch-up finished");
        return engine;
    }

    /** Rows of the 60 s pre-processed partition as "seconds after base/vtype=value". */
    private static List<String> ppRows(GatewayContext context, long base) throws Exception {
        List<String> ret = new ArrayList<>();
        // Exactly one partition with 60 000 ms blocks must exist; its name is the table read next.
        Dataset parts = sql(context, "SELECT pname FROM sqlth_partitions WHERE blocksize=?", 60_000);
        assertEquals(1, parts.getRowCount());
        // Sorting by time, then vtype descending, gives the order used in WINDOWS_0_1 (64, 34, 4,
        // 1, 0 within window 0).
        Dataset ds = sql(context, "SELECT t_stamp, vtype, floatvalue FROM " + parts.getValueAt(0, 0) + " ORDER BY t_stamp, vtype DESC");
        for (int i = 0; i < ds.getRowCount(); i++) {
            // Integer division turns the millisecond offset from base into whole seconds.
            ret.add(String.format("%d/%s=%.3f", (((Number) ds.getValueAt(i, 0)).longValue() - base) / 1000,
                    ds.getValueAt(i, 1), ((Number) ds.getValueAt(i, 2)).doubleValue()));
        }
        return ret;
    }

    /** Minimum then Maximum of tag "a" per 60 s block over three blocks from base, to 3 decimals. */
    private static List<Object> minMax(SqlHistorianProvider historian, long base, int flags) throws Exception {
        List<ColumnQueryDefinition> cols = new ArrayList<>();
        for (AggregationMode mode : List.of(AggregationMode.Minimum, AggregationMode.Maximum)) {
            // Both columns read the same tag, each named after its aggregation mode.
            cols.add(new ColumnQueryDefinition(QualifiedPath.parse("histprov:hist:/drv:gateway:default:/tag:a"), mode.name(), mode));
        }
        // Three 60 s blocks from base to base + 180 s; flags is passed through unchanged, and the
        // tests compare 128 against 0.
        HistoryQueryExecutor q = historian.createQuery(cols, new QueryController(base, base + 180_000, 60_000, 3, flags));
        q.initialize();
        q.process();
        List<Object> ret = new ArrayList<>();
        // Column 0 comes first, so the list holds the three minima followed by the three maxima,
        // each rounded to three decimals.
        for (int c = 0; c < 2; c++) {
            for (QualifiedValue v : q.getColumnNodes().get(c).getValues()) {
                ret.add(Math.round(((Number) v.getValue()).doubleValue() * 1000) / 1000.0);
            }
        }
        return ret;
    }

    @Test
    void j13EngineCatchesUpFromRawPartitionsThenTakesStoredValues() throws Exception {
        GatewayContext context = HistorianTestSupport.newContext("optimized_test");
        long base = base();
        // The first start uses default settings, so only raw month partitions are written and no
        // pre-processed partition exists yet.
        SqlHistorianProvider plain = HistorianTestSupport.startHistorian(context, new SqlHistorianSettings());
        store(context, base, SERIES);
        plain.shutdown();

        // Restarting with OPTIMIZED makes the engine catch up from the raw rows stored above.
        // Window 2 has no later value to close it, so only windows 0 and 1 are written.
        SqlHistorianProvider historian = HistorianTestSupport.startHistorian(context, OPTIMIZED);
        engine(context);
        // In window 1 the value 4 carried over from window 0 holds from 60 to 70 s, so its average
        // is (4×10 + 3×10 + 6×40) / 60 = 5.167.
        assertEquals(WINDOWS_0_1, ppRows(context, base));
        // 190 s closes window 2: one value, so only its average (6 held 10 s, 7 held 50 s); written by shutdown
        store(context, base, 190, 2);
        historian.shutdown();
        List<String> expected = new ArrayList<>(WINDOWS_0_1);
        // (6 × 10 + 7 × 50) / 60 = 6.833.
        expected.add("120/0=6.833");
        assertEquals(expected, ppRows(context, base));
    }

    @Test
    void restartResumesAfterStoredWindowsAndAggregatedQueriesReadThem() throws Exception {
        GatewayContext context = HistorianTestSupport.newContext("optimized_resume_test");
        long base = base();
        // This time the engine is running before any value arrives, so SERIES goes straight to it
        // rather than through catch-up.
        SqlHistorianProvider historian = HistorianTestSupport.startHistorian(context, OPTIMIZED);
        engine(context);
        store(context, base, SERIES);
        historian.shutdown();
        // Each catch-up resumes at the window after the stored ones (none is written twice): first at 120 s,
        // where 7 is then the first value; then at 180 s, where 2 lies exactly at the window start.
        historian = HistorianTestSupport.startHistorian(context, OPTIMIZED);
        engine(context);
        store(context, base, 180, 2);
        historian.shutdown();
        historian = HistorianTestSupport.startHistorian(context, OPTIMIZED);
        engine(context);
        store(context, base, 250, 8);

        // Blocks 0 and 1 agree with the raw data; in block 2 the raw data gives 6.8 interpolated at its start,
        // the pre-processed partition its stored window.
        assertEquals(List.of(1.0, 3.0, 6.8, 9.0, 6.0, 7.0), minMax(historian, base, 128));
        // With flags 0, block 2 takes the stored window, whose only value is 7, so its minimum is
        // 7.
        assertEquals(List.of(1.0, 3.0, 7.0, 9.0, 6.0, 7.0), minMax(historian, base, 0));
        historian.shutdown();
        List<String> expected = new ArrayList<>(WINDOWS_0_1);
        expected.addAll(List.of("120/0=7.000", "180/0=2.000"));
        assertEquals(expected, ppRows(context, base));
    }

    @Test
    void rawPartitionsAreReadPageByPageAndWrittenDatesKeepTheirTime() throws Exception {
        GatewayContext context = HistorianTestSupport.newContext("optimized_loader_test");
        long base = base();
        // A date with a non-zero millisecond part, so the final assertion shows the milliseconds
        // survive the round trip.
        Date date = new Date(1_700_000_123_456L);
        HistorianTestSupport.startHistorian(context, new SqlHistorianSettings());
        BasicTagGroupHistorySet set = new BasicTagGroupHistorySet("default", "_exempt_", 0, new Date(base));
        set.add(new HistoricalTagValue(TagPathParser.parse("d"), DataTypeClass.DateTime, InterpolationMode.Discrete,
                TimestampSource.Value, date, DataQuality.GOOD_DATA, new Date(base)));
        HistorianTestSupport.sink(context).storeData(List.<TagHistoryData>of(set));
        // The inserted rows take t_stamp from base + 1 to base + 250 000 ms, all for tagid 1 with
        // dataintegrity 192 and no value columns.
        String table = monthTable(base);
        // one row more than a page of the loader after the stored one, each at a time of its own
        sql(context, "WITH r AS (INSERT INTO " + table + " (tagid, dataintegrity, t_stamp) SELECT 1, 192, ? + g"
                + " FROM generate_series(1, 250000) g RETURNING 1) SELECT count(*) FROM r", base);
        GatewayContextConnectionProvider connections = new GatewayContextConnectionProvider(context, HistorianTestSupport.DATASOURCE);
        SimpleDBTagHistoryWriter writer = new SimpleDBTagHistoryWriter(connections, table, false);
        // Written after the bulk rows at base + 250 001, so it is the last row the loader returns.
        writer.putValue(new BasicHistoricalValue(1, date, QualityCode.Good, base + 250_001, DataTypeClass.DateTime));
        writer.flush();

        // The loader gets only this month table.
        PartitionDataLoader loader = new PartitionDataLoader(connections,
                List.of(new com.garvozo.sqlhistorian.gateway.storage.partitions.Partition(table, 0, 0, 0, 0)),
                context.getDatasourceManager().getDatasource(HistorianTestSupport.DATASOURCE).getTranslator());
        int count = 0;
        BasicHistoricalValue value;
        BasicHistoricalValue last = null;
        // nextValue returns null once every row is read. Count: the stored row, 250 000 inserted
        // rows and the writer's row make 250 002.
        while ((value = loader.nextValue()) != null) {
            count++;
            last = value;
        }
        assertEquals(250_002, count);
        assertEquals(date.getTime(), ((Date) last.getValue()).getTime());
    }

    @Test
    void j14PruningTaskDropsPartitionsOlderThanTheAge() throws Exception {
        GatewayContext context = HistorianTestSupport.newContext("optimized_prune_test");
        // The execution manager's private "registered" map shows whether the pruning task is
        // registered.
        Map<?, ?> tasks = (Map<?, ?>) field(ExecutionManager.class, context.getExecutionManager(), "registered");
        long now = System.currentTimeMillis();
        SqlHistorianProvider plain = HistorianTestSupport.startHistorian(context, new SqlHistorianSettings());
        assertTrue(tasks.isEmpty(), "no task without pruning");
        // Values at 150 and 40 days back and now. These are more than a month apart, so they fall
        // into three separate month partitions.
        store(context, now, -150 * DAY / 1000.0, 1, -40 * DAY / 1000.0, 2, 0, 3);
        plain.shutdown();
        String old = monthTable(now - 150 * DAY);
        List<String> kept = List.of(monthTable(now - 40 * DAY), monthTable(now));
        assertEquals(3, sql(context, "SELECT pname FROM sqlth_partitions").getRowCount());

        SqlHistorianProvider historian = HistorianTestSupport.startHistorian(context,
                new SqlHistorianSettings("", new Partition(), new Pruning(true, 2, TimeUnits.MONTH), false, 2));
        assertEquals(1, tasks.size());
        // Waits up to 5 s for the task to remove the old partition's row.
        for (int i = 0; i < 200 && sql(context, "SELECT 1 FROM sqlth_partitions WHERE pname=?", old).getRowCount() > 0; i++) {
            Thread.sleep(25);
        }
        // The month ending about 120 days ago is dropped (row and table); the one ending after 60 days ago stays.
        Dataset left = sql(context, "SELECT pname FROM sqlth_partitions WHERE to_regclass(pname) IS NOT NULL ORDER BY start_time");
        assertEquals(kept, List.of(left.getValueAt(0, 0), left.getValueAt(1, 0)));
        assertEquals(2, sql(context, "SELECT pname FROM sqlth_partitions").getRowCount());
        // A NULL here shows the old table itself was dropped, not just its row.
        assertNull(sql(context, "SELECT to_regclass(?)::text", old).getValueAt(0, 0));
        historian.shutdown();
        // Shutdown must remove the task it registered.
        assertTrue(tasks.isEmpty(), "task unregistered on shutdown");
    }
}
