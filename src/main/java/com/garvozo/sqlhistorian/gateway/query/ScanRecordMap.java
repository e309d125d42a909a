/*
 * Maps integer keys to ScanRecords. Each ScanRecord holds time segments with a rate and answers
 * whether a time or a range is covered by them. A segment counts as covering times up to its end
 * plus ALLOWANCE times its rate. Lookups share a cursor that moves forward through the segments,
 * so they assume the segments were added in ascending start order.
 */
package com.garvozo.sqlhistorian.gateway.query;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.util.Timeline;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ScanRecordMap extends HashMap<Integer, ScanRecordMap.ScanRecord> {
    // 2^31-1 , aka "forever"
    public static final int EXEMPT_SC_RATE = Integer.MAX_VALUE;

    /**
     * Figure out the actual fastest rate of any rate in the scan class map.
     */
    public int getFastestRate() {
        // An empty map, or records with no segments, yield Integer.MAX_VALUE, the same value as
        // EXEMPT_SC_RATE.
        int rate = Integer.MAX_VALUE;
        for (ScanRecord sce : values()) {
            int r = sce.getFastestRate();
            if (r < rate) {
                rate = r;
            }
        }
        return rate;
    }

    /**
     * A record keeping container that tracks a scan class (or anything, depending on how it's used) and all the times
     * it was reasonably expected to be able to tell you the state of a tag (or anything I guess)
     */
    public static class ScanRecord {

        public static final double ALLOWANCE = 2;

        /**
         * Cursor kept between lookups, so queries made in rising time order do not rescan from the
         * first segment.
         */
        private int index = 0;
        private final List<Segment> segments = new ArrayList<>();
        private int fastestRate = Integer.MAX_VALUE;

        private Segment getSegment(long time) {
            int ndx = getSegmentIndex(time);
            return ndx < 0 ? null : segments.get(ndx);
        }

        private int getSegmentIndex(long time) {
            if (segments.isEmpty()) {
                return -1;
            }
            // A time before the cursor's segment restarts the scan from 0.
            if (time < segments.get(index).start) {
                index = 0;
            }
            while (index < segments.size()) {
                Segment cur = segments.get(index);
                // Moves past a segment only when time is beyond its allowance end and a later
                // segment exists. The result can therefore be a segment that starts after time, or
                // the last segment when time is past all of them, and callers must check the
                // bounds.
                if (time > endWithAllowance(cur) && index + 1 < segments.size()) {
                    index++;
                    continue;
                }
                return index;
            }
            return -1;
        }

        private long endWithAllowance(Segment seg) {
            // For example, end 10000 with rate 1000 gives 10000 + 2 * 1000 = 12000.
            return (long)(seg.end + (ALLOWANCE * seg.rate));
        }

        public int getFastestRate() {
            return fastestRate;
        }

        public boolean isGoodAt(long time) {
            Segment cur = getSegment(time);
            return cur != null && time >= cur.start && time <= endWithAllowance(cur);
        }

        public boolean isGoodFor(long startTime, long endTime) {
            return endTime <= goodUntil(startTime);
        }

        public int getRate(long time) {
            Segment cur = getSegment(time);
            // Returns 0 only when there are no segments; in a gap or past the last segment it
            // returns the rate of the segment the lookup lands on.
            return cur == null ? 0 : cur.rate;
        }

        public long goodUntil(long startTime) {

            int startIndex = getSegmentIndex(startTime);
            // If startTime is not inside a segment's covered span, the covered range is empty and
            // startTime is returned.
            if (startIndex < 0 || segments.get(startIndex).start > startTime
                    || startTime > endWithAllowance(segments.get(startIndex))) {
                return startTime;
            }

            double maxEnd = 0;
            for (int i = startIndex; i < segments.size(); i++) {

                Segment a = segments.get(i);
                Segment b = i + 1 < segments.size() ? segments.get(i+1) : null;

                // Coverage is capped at the current clock, so it never reaches into the future.
                double calculatedEnd = Math.min(a.end + ALLOWANCE * a.rate,
                        System.currentTimeMillis());

                if (calculatedEnd > maxEnd) {
                    maxEnd = calculatedEnd;
                }

                // Chains segments while the next one starts no later than the furthest allowance
                // end seen so far. With [0,1000] and [1100,2000], both at rate 100, 1200 reaches
                // 1100, so the result is 2200 if the clock is later.
                if (b == null || maxEnd < b.start) {
                    return (long) maxEnd;
                }

            }
            return startTime;
        }

        public long badUntil(long time) {
            int segndx = getSegmentIndex(time);
            Segment cur = segndx < 0 ? null : segments.get(segndx);
            // Long.MAX_VALUE means no segment ever covers time again.
            if (cur == null || (time > endWithAllowance(cur) && segndx + 1 >= segments.size())) {
                return Long.MAX_VALUE;
            }

            if (time < cur.start) {
                return cur.start;
            }

            if (time <= endWithAllowance(cur)) {
                return time; // you're bad NOW
            }

            return segments.get(segndx + 1).start;
        }

        public void addRecord(long start, long end, int rate) {
            // Segments are appended as given; the cursor lookups rely on callers adding them in
            // start order.
            segments.add(new Segment(start, end, rate));
            if (rate < fastestRate) {
                fastestRate = rate;
            }
        }

        public String toString() {
            return segments.toString();
        }

        protected class Segment {

            public long start;
            public long end;
            public int rate;

            public Segment(long start, long end, int rate) {
                this.start = start;
                this.end = end;
                this.rate = rate;
            }

            public String toString() {
                return String.format("%s -> %s@%d",
                        FormatUtil.formatDateFull(new Date(start)),
                        FormatUtil.formatDateFull(new Date(end)),
                        rate);
            }
        }

        public void addToTimeline(Timeline timeline) {
            for (Segment s : segments) {
                // Passes the raw segment bounds, without the allowance that the coverage checks
                // add.
                timeline.addSegment(s.start, s.end);
            }
        }
    }

}
