package com.garvozo.sqlhistorian.gateway.storage.processing;

import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.sqlhistorian.gateway.storage.processing.processors.MovingWindowProcessor;
import com.garvozo.sqlhistorian.gateway.storage.processing.processors.Slim1Processor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * J15 (Slim1Processor through its factory in a TagAggregateProcessor) and the window, flag and quality rules of
 * MovingWindowProcessor and Slim1Processor. Values are written "tag:value@time" ("/flags" for windows, "!" when bad).
 */
class ProcessorTest {
    /**
     * Every taken value in order of release; tests compare the whole list, so order across tags
     * and takes matters. JUnit gives each test a new instance, so it starts empty.
     */
    private final List<String> out = new ArrayList<>();

    private static BasicHistoricalValue value(int tag, double v, long t, boolean good) {
        return new BasicHistoricalValue(tag, v, good ? QualityCode.Good : QualityCode.Bad, t, DataTypeClass.Float);
    }

    /** Puts the values (tag, value, time; a negative tag means a bad value) and collects what comes out. */
    private void put(DataProcessor p, boolean flags, double... tvt) throws Exception {
        for (int i = 0; i < tvt.length; i += 3) {
            // Quality rides on the tag's sign, so tag 0 always counts as bad; the tests use tags 1
            // and 2 only.
            p.putValue(value((int) Math.abs(tvt[i]), tvt[i + 1], (long) tvt[i + 2], tvt[i] > 0));
            // Taking after each put records when a value is released, not just which values come
            // out.
            take(p, flags);
        }
    }

    private void take(DataProcessor p, boolean flags) {
        // Null is read as "nothing ready yet".
        List<BasicHistoricalValue> vals = p.takeProcessed();
        if (vals != null) {
            for (BasicHistoricalValue v : vals) {
                // The value must be a Number; "%.2f" rounds to two decimals, and "!" marks any
                // quality that is not good.
                out.add(String.format("%d:%.2f@%d%s%s", v.index(), ((Number) v.getValue()).doubleValue(), v.getTimestamp(),
                        flags ? "/" + v.getFlags() : "", v.getQuality().isGood() ? "" : "!"));
            }
        }
    }

    @Test
    void j15Slim1KeepsFirstBreakPointsAndLastPerTag() throws Exception {
        TagAggregateProcessor<Slim1Processor> agg = new TagAggregateProcessor<>(new Slim1Processor.Slim1ProcessorFactory(0.5));
        // Tag 1 rises along a line, then drops: the break keeps the point at 3000 on the lower band line
        // (slope 2.5/3000); tag 2 stays flat.
        put(agg, false, 1, 0, 0, 2, 7, 500, 1, 1, 1000, 2, 7, 1500, 1, 2, 2000, 1, 3, 3000, 1, 0, 4000);
        agg.flush();
        // put only takes after a put, so what flush releases has to be taken here.
        take(agg, false);
        // Tag 2's 7@1500 is held until the flush, so it comes after tag 1's 0@4000.
        assertEquals(List.of("1:0.00@0", "2:7.00@500", "1:2.50@3000", "1:0.00@4000", "2:7.00@1500"), out);
    }

    @Test
    void slim1BreaksAboveTheBandAndStartsSequencesOnQualityChanges() throws Exception {
        Slim1Processor p = new Slim1Processor(1);
        // 30 at 2000 lies above the band from 0 through 10 +- 1, so 1000 is kept on the upper line (11);
        // the good sequence ends with its last value; bad values start a sequence of their own, kept once;
        // the single good value after it is kept once.
        put(p, false, 1, 0, 0, 1, 10, 1000, 1, 30, 2000, -1, 99, 3000, -1, 98, 3500, 1, 5, 4000);
        p.flush();
        take(p, false);
        assertEquals(List.of("1:0.00@0", "1:11.00@1000", "1:30.00@2000", "1:99.00@3000!", "1:5.00@4000"), out);
        // A flush while the sequence is bad adds nothing.
        out.clear();
        put(p, false, -1, 97, 5000);
        p.flush();
        take(p, false);
        assertEquals(List.of("1:97.00@5000!"), out);
    }

    @Test
    void movingWindowEdgesEmptyWindowsAndLateValues() throws Exception {
        MovingWindowProcessor p = new MovingWindowProcessor();
        p.configure(1000, 10_000);
        // Window 10000: first value at its start is entry and min (1|0x40|0x20), the last is exit and max (2|4),
        // average 2 for 500 ms and 4 for 500 ms. 12000 lies exactly at the end of the empty window 11000, which
        // repeats the last value. Window 12000: entry is the max, first (2|0x40|0x20), exit is the min (1|4).
        // 12900 is older than the window 13000 and dropped; 13000's only value lies at its start, so it is
        // repeated rather than averaged.
        put(p, true, 1, 2, 10_000, 1, 4, 10_500, 1, 6, 12_000, 1, 1, 12_500, 1, 5, 13_000, 1, 100, 12_900, 1, 5, 14_000);
        // Flags: 97 = 1+0x40+0x20, 6 = 2+4, 98 = 2+0x40+0x20, 5 = 1+4. Averages: (2*500 +
        // 4*500)/1000 = 3.00 and (6*500 + 1*500)/1000 = 3.50. 14000 does not close window 14000,
        // so it adds nothing.
        assertEquals(List.of("1:2.00@10000/97", "1:4.00@10000/6", "1:3.00@10000/0", "1:4.00@11000/0",
                "1:1.00@12000/5", "1:6.00@12000/98", "1:3.50@12000/0", "1:5.00@13000/0"), out);
    }

    @Test
    void movingWindowLeavesBadValuesOutOfExtremesAndCarry() throws Exception {
        MovingWindowProcessor p = new MovingWindowProcessor();
        p.configure(1000, 20_000);
        // Window 20000: the bad 99 is no extreme and the good 3 holds on through it in the average
        // (3 for 600 ms, 5 for 300 ms, the first value back to the start). Window 21000 holds one good value, so
        // only its average (quality good); its last value is bad, so nothing carries into window 22000,
        // whose first value counts back to the window start.
        put(p, true, 1, 3, 20_100, -1, 99, 20_400, 1, 5, 20_700, 1, 4, 21_000, -1, 98, 21_500, 1, 6, 22_500, 1, 1, 23_000);
        // 3.60 = (3*700 + 5*300)/1000, counting 100 ms of 3 back to 20000. Window 22000 has 6 for
        // the full 1000 ms.
        assertEquals(List.of("1:3.00@20000/97", "1:5.00@20000/6", "1:3.60@20000/0", "1:4.00@21000/0",
                "1:6.00@22000/0"), out);
    }
}
