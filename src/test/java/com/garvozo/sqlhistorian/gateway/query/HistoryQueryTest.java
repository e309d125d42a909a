/*
 * Stores history for two providers in one storeData call, then reads it back through raw and
 * aggregated queries and density timelines, checking values, qualities, result types and errored
 * columns. query builds an executor with createQuery and runs initialize, then process, before
 * taking the column nodes; fmt prints each value as seconds after B, so expected strings can be
 * read off the t(k) timeline. The context and historian on schema "query_test" are set up once and
 * shared; seedAndPostValues also sets a current tag value in the tag manager, and
 * densityMergesProvidersAndFollowsTheLicence inserts a system row, so those tests leave state
 * behind.
 */
package com.garvozo.sqlhistorian.gateway.query;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.TagHistoryData;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.DelegatingResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErroredResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.sqlhistorian.gateway.HistorianTestSupport;
import com.garvozo.sqlhistorian.gateway.SqlHistorianProvider;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianSettings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J9 and J10: history stored through the sink, then read back through SqlHistorianProvider.createQuery (initialize,
 * process, column nodes) and queryDensity. Times are t(k) = B + k * 10 s; the month changes at t(6). The tag group
 * "grp" (rate 10 s) runs at t(-6)..t(12) and t(21)..t(30) for provider "default", t(0)..t(5) for "other".
 */
class HistoryQueryTest {
    /**
     * With this base, k from -6 to 5 falls before the month change and k from 6 on after it, so
     * queries from t(0) read across it.
     */
    private static final long B = Instant.parse("2024-01-31T23:59:00Z").toEpochMilli();
    private static final InterpolationMode DEADBAND = InterpolationMode.Analog_Deadband;
    private static final InterpolationMode DISCRETE = InterpolationMode.Discrete;

    private static GatewayContext context;
    private static SqlHistorianProvider historian;

    private static long t(int k) {
        // The long factor keeps the product in long arithmetic: t(-6) = B - 60 000.
        return B + k * 10_000L;
    }

    @BeforeAll
    static void storeHistory() throws Exception {
        context = HistorianTestSupport.newContext("query_test");
        historian = HistorianTestSupport.startHistorian(context, new SqlHistorianSettings());
        List<TagHistoryData> sets = new ArrayList<>();
        // A set is added for every k, with values or without, so each group execution is stored;
        // the gap t(13)..t(20) has none, which is what the density and stale checks see.
        for (int k = -6; k <= 30; k++) {
            if (k > 12 && k < 21) {
                continue; // the tag group was down
            }
            BasicTagGroupHistorySet set = new BasicTagGroupHistorySet("default", "grp", 10_000, new Date(t(k)));
            switch (k) {
                // f's 10.0 at t(-3) lies before every query start, so it can only serve as the
                // seed value.
                case -3 -> add(set, "f", DataTypeClass.Float, DEADBAND, 10.0);
                case -2 -> {
                    add(set, "i", DataTypeClass.Integer, DISCRETE, 1L);
                    add(set, "d", DataTypeClass.Float, DISCRETE, 0.0);
                }
                case 1 -> {
                    add(set, "i", DataTypeClass.Integer, DISCRETE, 5L);
                    add(set, "c", DataTypeClass.Float, InterpolationMode.Analog_Compressed, 1.0);
                }
                case 2 -> {
                    add(set, "s", DataTypeClass.String, DISCRETE, "a");
                    add(set, "m", DataTypeClass.Integer, DEADBAND, 3L);
                }
                case 3 -> {
                    add(set, "f", DataTypeClass.Float, DEADBAND, 40.0);
                    add(set, "d", DataTypeClass.Float, DEADBAND, 60.0);
                }
                case 4 -> add(set, "i", DataTypeClass.Integer, DISCRETE, 7L);
                case 5 -> add(set, "c", DataTypeClass.Float, InterpolationMode.Analog_Compressed, 2.0);
                case 6 -> add(set, "f", DataTypeClass.Float, DEADBAND, 20.0);
                case 7 -> {
                    add(set, "x", DataTypeClass.Float, InterpolationMode.Analog_Compressed, 1.0);
                    // add always stores GOOD_DATA, so s's bad value "b" is built by hand.
                    set.add(new HistoricalTagValue(TagPathParser.parse("[default]s"), DataTypeClass.String, DISCRETE,
                            TimestampSource.System, "b", DataQuality.BAD_DATA, set.getExecutionTime()));
                    // m changes from Integer to Float here, which the raw query reports as one
                    // Float column.
                    add(set, "m", DataTypeClass.Float, DEADBAND, 4.5);
                }
                case 8 -> {
                    add(set, "i", DataTypeClass.Integer, DISCRETE, 9L);
                    add(set, "c", DataTypeClass.Float, InterpolationMode.Analog_Compressed, 3.0);
                }
                case 9 -> {
                    // x was stored as Float at t(7) and now as Integer.
                    add(set, "x", DataTypeClass.Integer, InterpolationMode.Analog_Compressed, 2L);
                    add(set, "f", DataTypeClass.Float, DEADBAND, 30.0);
                    add(set, "d", DataTypeClass.Float, DEADBAND, 0.0);
                }
                // f's only value after the gap, at t(21).
                case 21 -> add(set, "f", DataTypeClass.Float, DEADBAND, 50.0);
                default -> {
                }
            }
            sets.add(set);
            if (k >= 0 && k <= 5) {
                // The other provider's group runs only from t(0) to t(5), storing f = 70.0 at
                // t(3).
                BasicTagGroupHistorySet other = new BasicTagGroupHistorySet("other", "grp", 10_000, new Date(t(k)));
                if (k == 3) {
                    add(other, "f", DataTypeClass.Float, DEADBAND, 70.0);
                }
                sets.add(other);
            }
        }
        // Every set for both providers goes to the sink in one call.
        HistorianTestSupport.sink(context).storeData(sets);
    }

    private static void add(BasicTagGroupHistorySet set, String path, DataTypeClass type, InterpolationMode mode,
                            Object value) {
        // The path gets the set's provider, e.g. "[other]f"; each value is good and stamped with
        // the set's execution time.
        set.add(new HistoricalTagValue(TagPathParser.parse("[" + set.getProviderName() + "]" + path), type, mode, TimestampSource.System, value,
                DataQuality.GOOD_DATA, set.getExecutionTime()));
    }

    private static ColumnQueryDefinition col(String path, AggregationMode agg) {
        // A bare tag name is placed under this gateway's default provider; the alias is path + "_"
        // + agg, e.g. "f_Average", or "f_null" without an aggregate.
        String qp = path.contains(":/") ? path : "histprov:hist:/drv:gateway:default:/tag:" + path;
        return new ColumnQueryDefinition(QualifiedPath.parse(qp), path + "_" + agg, agg);
    }

    private static List<? extends ResultNode> query(QueryController controller, ColumnQueryDefinition... cols)
            throws Exception {
        // initialize has to run before process, and the column nodes are read only after both.
        HistoryQueryExecutor executor = historian.createQuery(List.of(cols), controller);
        executor.initialize();
        executor.process();
        return executor.getColumnNodes();
    }

    /** Values as "seconds after B=value", with the quality where it is not Good. */
    private static String fmt(ResultNode node) {
        // One entry per value, in the node's order, joined with ", ".
        return node.getValues().stream().map(HistoryQueryTest::fmt).collect(Collectors.joining(", "));
    }

    private static String fmt(QualifiedValue v) {
        long ms = v.getTimestamp().getTime() - B;
        // Whole seconds print plain, others as seconds "+" milliseconds: 1500 ms prints "1+500".
        String ts = ms % 1000 == 0 ? String.valueOf(ms / 1000) : (ms / 1000) + "+" + (ms % 1000);
        // Good quality is left out and any other is appended after "/", e.g. "70=b/Bad".
        return ts + "=" + v.getValue() + (QualityCode.Good.equals(v.getQuality()) ? "" : "/" + v.getQuality());
    }

    private static QualityCode errorOf(ResultNode node) {
        // An errored column is expected to wrap an ErroredResultNode in a DelegatingResultNode;
        // any other node makes the cast throw and the test fail.
        return ((ErroredResultNode) ((DelegatingResultNode) node).getDelegate()).getQuality();
    }

    @Test
    void rawQueryReadsBothPartitions() throws Exception {
        // f's raw values at 30, 60 and 90 s lie on both sides of the month change at 60 s; the
        // seed at t(-3) is not returned.
        List<? extends ResultNode> nodes = query(new QueryController(t(0), t(12), -1, 0, 0),
                col("f", null), col("i", null), col("s", null));
        assertEquals("30=40.0, 60=20.0, 90=30.0", fmt(nodes.get(0)));
        assertEquals("10=5, 40=7, 80=9", fmt(nodes.get(1)));
        // s's second value keeps its Bad quality.
        assertEquals("20=a, 70=b/Bad", fmt(nodes.get(2)));
        assertEquals(List.of(DataTypeClass.Float, DataTypeClass.Integer, DataTypeClass.String),
                nodes.stream().map(ResultNode::getDataType).toList());
    }

    @Test
    void aggregatedQueryGivesOneValuePerBlock() throws Exception {
        // 60 000 ms blocks over the 120 s from t(0) to t(12) give two blocks, at 0 and 60 s,
        // matching the return size 2.
        List<? extends ResultNode> nodes = query(new QueryController(t(0), t(12), 60_000, 2, 0),
                col("f", AggregationMode.Average), col("f", AggregationMode.Minimum),
                col("f", AggregationMode.Maximum), col("f", AggregationMode.LastValue));
        // the seed value 10.0 at t(-3) is interpolated (analog) to 25.0 at the start
        assertEquals("0=32.5, 60=25.0", fmt(nodes.get(0)));
        // Block 0 holds the interpolated 25.0 and 40.0 at 30 s, block 60 holds 20.0 at 60 s and
        // 30.0 at 90 s, so minimum, maximum and last value follow from these.
        assertEquals("0=25.0, 60=20.0", fmt(nodes.get(1)));
        assertEquals("0=40.0, 60=30.0", fmt(nodes.get(2)));
        assertEquals("0=40.0, 60=30.0", fmt(nodes.get(3)));
        // no return size: the blocks follow the block size alone
        nodes = query(new QueryController(t(0), t(12), 60_000, 0, 0), col("f", AggregationMode.Average));
        assertEquals("0=32.5, 60=25.0", fmt(nodes.get(0)));
    }

    @Test
    void densityGivesGoodDataTimelines() throws Exception {
        TimelineSet set = historian.queryDensity(List.of(QualifiedPath.parse("histprov:hist:/drv:gateway:default:/tag:f")),
                new Date(t(0)), new Date(t(30)), "d1");
        // good until two rates after the last execution before the gap, and again from t(21)
        assertEquals("[[[" + t(0) + ", " + t(14) + "], [" + t(21) + ", " + t(30) + "]]]", set.toString());
        // past the last execution and its allowance, good data ends where it starts
        ScanRecordMap.ScanRecord record = new ScanRecordMap.ScanRecord();
        record.addRecord(0, 10_000, 1_000);
        // This check calls goodUntil on a record directly, outside any query, and expects it to
        // return its argument.
        assertEquals(20_000, record.goodUntil(20_000));
    }

    @Test
    void rawQueryCoercesTypesAndFlagsErroredColumns() throws Exception {
        List<? extends ResultNode> nodes = query(new QueryController(t(0), t(12), -1, 0, 0),
                col("m", null), col("nosuch", null));
        // m's Integer 3 is read as 3.0 beside the Float 4.5.
        assertEquals("20=3.0, 70=4.5", fmt(nodes.get(0)));
        assertEquals(DataTypeClass.Float, nodes.get(0).getDataType());
        // No value was ever stored under "nosuch".
        assertEquals(QualityCode.Bad_NotFound, errorOf(nodes.get(1)));

        // the compressed tag's post value is read for no column
        nodes = query(new QueryController(t(0), t(6), -1, 10, 0), col("c", null));
        assertEquals(QualityCode.Bad_Unsupported, errorOf(nodes.get(0)));

        // a column without an aggregate: the path's values are read for the other column only
        nodes = query(new QueryController(t(0), t(12), 60_000, 2, 0), col("f", null), col("f", AggregationMode.LastValue));
        assertEquals(QualityCode.Bad_AggregateNotFound, errorOf(nodes.get(0)));
        assertEquals("0=40.0, 60=30.0", fmt(nodes.get(1)));

        // No system "nosys" was stored, so the column is not found even though f exists elsewhere.
        nodes = query(new QueryController(t(0), t(12), -1, 0, 0), col("histprov:hist:/drv:nosys:default:/tag:f", null));
        assertEquals(QualityCode.Bad_NotFound, errorOf(nodes.get(0)));
    }

    @Test
    void aggregatesFallBackAndInterpolateByQueryMode() throws Exception {
        // For the discrete i the averages are time-weighted: block 0 is (1 × 10 + 5 × 30 + 7 × 20)
        // / 60 = 5.0, block 60 is (7 × 20 + 9 × 40) / 60 = 8.33.
        List<? extends ResultNode> nodes = query(new QueryController(t(0), t(12), 60_000, 2, 0),
                col("s", AggregationMode.Average), col("i", AggregationMode.Average), col("d", AggregationMode.Average));
        // An Average of the String s falls back to its values: "a" from 20 s for block 0, "b" from
        // 70 s, with its Bad quality, for block 60.
        assertEquals("0=a, 60=b/Bad", fmt(nodes.get(0)));
        assertEquals(DataTypeClass.String, nodes.get(0).getDataType());
        // discrete: 1 holds at the start; mixed: discrete before t(3), analog after it
        assertEquals("0=5.0, 60=8.333333333333334", fmt(nodes.get(1)));
        assertEquals("0=30.0, 60=15.0", fmt(nodes.get(2)));
    }

    @Test
    void seedAndPostValues() throws Exception {
        // flag 32: no seed value, the first block starts at the first stored value
        List<? extends ResultNode> nodes = query(new QueryController(t(0), t(12), 60_000, 2, 32),
                col("f", AggregationMode.Average));
        // Without the seed, block 0 holds only 40.0 at 30 s and no interpolated 25.0 at 0 s; block
        // 60 is unchanged.
        assertEquals("0=40.0, 60=25.0", fmt(nodes.get(0)));

        // a stored post value after the end, also beside a tag created after the end and since retired
        nodes = query(new QueryController(t(0), t(6), -1, 0, 0), col("c", null), col("x", null));
        // c's value at 80 s lies past the end at 60 s; x, first stored at t(7), adds no values of
        // its own before the end.
        assertEquals("10=1.0, 50=2.0, 80=3.0", fmt(nodes.get(0)));

        // none stored: the tag manager's current value, provisional
        context.getTagManager().setValue(new TagPath("default", "c"),
                new BasicQualifiedValue(4.0, QualityCode.Good, new Date()));
        // The end t(10) is after c's last stored value at t(8), so the three stored values are
        // followed by the tag manager's 4.0 as the fourth.
        nodes = query(new QueryController(t(0), t(10), -1, 0, 0), col("c", null));
        List<QualifiedValue> values = nodes.get(0).getValues();
        assertEquals(4, values.size());
        assertEquals(4.0, values.get(3).getValue());
        assertEquals(QualityCode.Good_Provisional, values.get(3).getQuality());
    }

    @Test
    void staleDataWhereTheTagGroupWasDown() throws Exception {
        // Five 60 s blocks from t(0) start at 0, 60, 120, 180 and 240 s; block 120 covers t(12) to
        // t(18), inside the gap, so its last value is null with Bad_Stale.
        List<? extends ResultNode> nodes = query(new QueryController(t(0), t(30), 60_000, 5, 0),
                col("f", AggregationMode.LastValue));
        assertEquals("0=40.0, 60=30.0, 120=null/Bad_Stale, 180=50.0, 240=50.0", fmt(nodes.get(0)));

        nodes = query(new QueryController(t(0), t(30), 60_000, 5, 4), col("f", AggregationMode.LastValue));
        // With 4 as the last argument the stale block instead shows f interpolated at its start
        // between 30.0 at t(9) and 50.0 at t(21): 30 + 20 × 3 / 12 = 35.0.
        assertEquals("0=40.0, 60=30.0, 120=35.0, 180=50.0, 240=50.0", fmt(nodes.get(0)));
    }

    @Test
    void columnsOfTwoProvidersComeBackInOrder() throws Exception {
        // The same store is addressed by system and provider (drv), by system then provider (sys,
        // prov) and by provider alone (prov); the columns come back in the requested order
        // although their providers differ.
        List<? extends ResultNode> nodes = query(new QueryController(t(0), t(12), -1, 0, 0),
                col("histprov:hist:/drv:gateway:default:/tag:f", null),
                col("histprov:hist:/sys:gateway:/prov:other:/tag:f", null),
                col("histprov:hist:/prov:default:/tag:i", null));
        assertEquals("30=40.0, 60=20.0, 90=30.0", fmt(nodes.get(0)));
        // Under "other" only f = 70.0 at t(3) was stored.
        assertEquals("30=70.0", fmt(nodes.get(1)));
        assertEquals("10=5, 40=7, 80=9", fmt(nodes.get(2)));
    }

    @Test
    void densityMergesProvidersAndFollowsTheLicence() throws Exception {
        List<QualifiedPath> paths = List.of(QualifiedPath.parse("histprov:hist:/drv:gateway:default:/tag:f"),
                QualifiedPath.parse("histprov:hist:/prov:other:/tag:f"));
        TimelineSet set = historian.queryDensity(paths, new Date(t(0)), new Date(t(30)), "d2");
        assertEquals(2, set.getTimelines().size());
        // The other provider's group ran from t(0) to t(5) and first stored f at t(3), so its good
        // data runs from t(3) to t(5) + 2 × 10 s = t(7).
        assertTrue(set.toString().contains("[[" + t(3) + ", " + t(7) + "]]"), set.toString());
        // An empty path list gives null, not an empty timeline set.
        assertNull(historian.queryDensity(List.of(), new Date(t(0)), new Date(t(30)), "d3"));
        // systems without a row of their own: one with a provider row only, one with no row
        HistorianTestSupport.sql(context, "INSERT INTO sqlth_drv (name, provider) VALUES ('remote', 'p') RETURNING id");
        // "remote" gets only the sqlth_drv row with provider 'p' inserted just above, "nosys" has
        // no row at all; both give no timelines.
        for (String sys : List.of("remote", "nosys")) {
            assertTrue(historian.queryDensity(List.of(QualifiedPath.parse("histprov:hist:/drv:" + sys + ":/tag:f")),
                    new Date(t(0)), new Date(t(30)), "d5").getTimelines().isEmpty());
        }
        // With the trial expired, density returns an empty timeline set for the same paths.
        assertTrue(HistorianTestSupport.withTrialExpired(() -> historian.queryDensity(paths, new Date(t(0)),
                new Date(t(30)), "d4")).getTimelines().isEmpty());
    }
}
