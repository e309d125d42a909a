// Stand-in for the gateway platform: a set of time ranges (start and end inclusive), without values.
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Timeline extends TimelineList<Object> {
    private boolean sorted = true;

    public void addSegment(long start, long end) {
        add(start, end, null);
    }

    @Override
    public void add(long start, long end, Object value) {
        super.add(start, end, null);
        sorted = false;
    }

    /** Orders the segments by start and joins the ones that overlap. */
    public void sort() {
        if (sorted) {
            return;
        }
        segments.sort(Comparator.comparingLong(TimeSegment::getStart));
        List<TimeSegment> merged = new ArrayList<>();
        for (TimeSegment s : segments) {
            TimeSegment last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && s.getStart() <= last.getEnd()) {
                if (s.getEnd() > last.getEnd()) {
                    merged.set(merged.size() - 1, new TimeSegment(last.getStart(), s.getEnd(), null));
                }
            } else {
                merged.add(s);
            }
        }
        segments = merged;
        sorted = true;
    }

    /** The times not covered, from Long.MIN_VALUE to Long.MAX_VALUE. */
    public Timeline invert() {
        sort();
        Timeline ret = new Timeline();
        long from = Long.MIN_VALUE;
        for (TimeSegment s : segments) {
            if (s.getStart() > from) {
                ret.addSegment(from, s.getStart() - 1);
            }
            if (s.getEnd() == Long.MAX_VALUE) {
                ret.sort();
                return ret;
            }
            from = s.getEnd() + 1;
        }
        ret.addSegment(from, Long.MAX_VALUE);
        ret.sort();
        return ret;
    }

    /**
     * The segment covering time; when none does and orNext is true, the first segment starting
     * after time. Null when there is no such segment.
     */
    public TimeSegment getSegment(long time, boolean orNext) {
        sort();
        int lo = 0;
        int hi = segments.size();
        // first segment starting after time
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (segments.get(mid).getStart() <= time) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        if (lo > 0 && segments.get(lo - 1).contains(time)) {
            return segments.get(lo - 1);
        }
        return orNext && lo < segments.size() ? segments.get(lo) : null;
    }
}
