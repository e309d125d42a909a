// Stand-in for the gateway platform: time segments, each carrying a value.
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Segments in the order they were added; start and end are both inclusive. Segments may overlap:
 * a lookup by time answers the covering segment that starts latest.
 */
public class TimelineList<T> {
    protected List<TimeSegment> segments = new ArrayList<>();

    public void add(long start, long end, T value) {
        segments.add(new TimeSegment(start, end, value));
    }

    public List<TimeSegment> getSegments() {
        return segments;
    }

    public int size() {
        return segments.size();
    }

    /** The value of the segment covering time (the one starting latest, later added on ties), or null. */
    @SuppressWarnings("unchecked")
    public T get(long time) {
        TimeSegment found = null;
        for (TimeSegment s : segments) {
            if (s.contains(time) && (found == null || s.start >= found.start)) {
                found = s;
            }
        }
        return found == null ? null : (T) found.value;
    }

    @Override
    public String toString() {
        return segments.toString();
    }

    public static class TimeSegment {
        private final long start;
        private final long end;
        private final Object value;

        public TimeSegment(long start, long end, Object value) {
            this.start = start;
            this.end = end;
            this.value = value;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public Object getValue() {
            return value;
        }

        public boolean contains(long time) {
            return time >= start && time <= end;
        }

        @Override
        public String toString() {
            return value == null ? "[" + start + ", " + end + "]" : "[" + start + ", " + end + "]=" + value;
        }
    }
}
