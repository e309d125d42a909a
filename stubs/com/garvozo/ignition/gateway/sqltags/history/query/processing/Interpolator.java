// Stand-in for the gateway platform: keeps a column's values in time order and gives the value at any time,
// discrete (last value holds) or linear between good numeric neighbours.
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.ArrayList;
import java.util.List;

public class Interpolator {
    private final boolean analog;
    private final List<ProcessedValue> points = new ArrayList<>();

    protected Interpolator() {
        this(false);
    }

    private Interpolator(boolean analog) {
        this.analog = analog;
    }

    public static Interpolator createDiscreteInterpolator() {
        return new Interpolator(false);
    }

    public static Interpolator createAnalogInterpolator() {
        return new Interpolator(true);
    }

    /** Whether numbers are kept as doubles (needed for linear interpolation). */
    protected boolean needsDoubles() {
        return analog;
    }

    /** Adds a value, keeping the values in time order (after any value with the same time). */
    public void addValue(QualifiedValue value) {
        Object v = value.getValue();
        if (needsDoubles() && v instanceof Number n) {
            v = n.doubleValue();
        }
        long ts = value.getTimestamp().getTime();
        points.add(lastAtOrBefore(ts) + 1, new ProcessedValue(v, value.getQuality(), ts));
    }

    /** The value in effect at start (when there is one), then the values after start and before end. */
    public List<ProcessedValue> getBlock(long start, long end) {
        List<ProcessedValue> ret = new ArrayList<>();
        ProcessedValue first = interpolate(start);
        if (first != null) {
            ret.add(first);
        }
        for (int i = lastAtOrBefore(start) + 1; i < points.size() && points.get(i).getTimestamp() < end; i++) {
            ret.add(points.get(i));
        }
        return ret;
    }

    protected ProcessedValue interpolate(long timestamp) {
        return analog ? interpolateLinear(timestamp) : interpolateDiscrete(timestamp);
    }

    /** The last value at or before the time, stamped with the time; null before the first value. */
    protected ProcessedValue interpolateDiscrete(long timestamp) {
        int i = lastAtOrBefore(timestamp);
        if (i < 0) {
            return null;
        }
        ProcessedValue p = points.get(i);
        return new ProcessedValue(p.getValue(), p.getQuality(), timestamp);
    }

    /** The line between the good numeric values around the time; otherwise the discrete value. */
    protected ProcessedValue interpolateLinear(long timestamp) {
        int i = lastAtOrBefore(timestamp);
        if (i < 0 || i + 1 >= points.size()) {
            return interpolateDiscrete(timestamp);
        }
        ProcessedValue a = points.get(i);
        ProcessedValue b = points.get(i + 1);
        if (a.getTimestamp() == timestamp || !a.isGoodNumber() || !b.isGoodNumber()) {
            return interpolateDiscrete(timestamp);
        }
        double x = ((Number) a.getValue()).doubleValue();
        double y = ((Number) b.getValue()).doubleValue();
        double frac = (double) (timestamp - a.getTimestamp()) / (b.getTimestamp() - a.getTimestamp());
        return new ProcessedValue(x + (y - x) * frac, QualityCode.Good, timestamp);
    }

    /** Index of the last value with a timestamp at or before the time, -1 when none. */
    private int lastAtOrBefore(long timestamp) {
        int lo = 0;
        int hi = points.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (points.get(mid).getTimestamp() <= timestamp) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return hi;
    }
}
