// Stand-in for the gateway platform: the aggregation functions by mode (Average, LastValue, Minimum, Maximum).
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AggregationFunctionRegistry {
    private static final AggregationFunctionRegistry INSTANCE = new AggregationFunctionRegistry();

    private final Map<AggregationMode, AggregationFunction> functions = new HashMap<>();

    private AggregationFunctionRegistry() {
        functions.put(AggregationMode.Average, new Average());
        functions.put(AggregationMode.LastValue, new LastValue());
        functions.put(AggregationMode.Minimum, new Extreme(false));
        functions.put(AggregationMode.Maximum, new Extreme(true));
    }

    public static AggregationFunctionRegistry get() {
        return INSTANCE;
    }

    /** The function for the mode, null when there is none. */
    public AggregationFunction getAggregate(AggregationMode mode) {
        return mode == null ? null : functions.get(mode);
    }

    /** No good value in the block: null with the last point's quality, or Bad when the block has no point. */
    private static ProcessedValue noGoodValue(List<ProcessedValue> points, long blockStart) {
        QualityCode q = points.isEmpty() ? QualityCode.Bad : points.get(points.size() - 1).getQuality();
        return new ProcessedValue(null, q, blockStart);
    }

    /** Time-weighted average of the good values, each held until the next point or the block end. */
    private static final class Average implements AggregationFunction {
        @Override
        public boolean supportsDataType(DataTypeClass type) {
            return type.isNumeric();
        }

        @Override
        public DataTypeClass getDataType(DataTypeClass inputType) {
            return DataTypeClass.Float;
        }

        @Override
        public ProcessedValue aggregate(List<ProcessedValue> points, long blockStart, long blockEnd) {
            double weighted = 0;
            double plain = 0;
            long span = 0;
            int count = 0;
            for (int i = 0; i < points.size(); i++) {
                ProcessedValue p = points.get(i);
                if (!p.isGoodNumber()) {
                    continue;
                }
                double v = ((Number) p.getValue()).doubleValue();
                long held = (i + 1 < points.size() ? points.get(i + 1).getTimestamp() : blockEnd)
                    - Math.max(p.getTimestamp(), blockStart);
                weighted += v * held;
                span += held;
                plain += v;
                count++;
            }
            if (count == 0) {
                return noGoodValue(points, blockStart);
            }
            return new ProcessedValue(span > 0 ? weighted / span : plain / count, QualityCode.Good, blockStart);
        }
    }

    /** The last point of the block, whatever its quality. */
    private static final class LastValue implements AggregationFunction {
        @Override
        public boolean supportsDataType(DataTypeClass type) {
            return true;
        }

        @Override
        public DataTypeClass getDataType(DataTypeClass inputType) {
            return inputType;
        }

        @Override
        public ProcessedValue aggregate(List<ProcessedValue> points, long blockStart, long blockEnd) {
            if (points.isEmpty()) {
                return noGoodValue(points, blockStart);
            }
            ProcessedValue last = points.get(points.size() - 1);
            return new ProcessedValue(last.getValue(), last.getQuality(), blockStart);
        }
    }

    /** The smallest or largest good value of the block. */
    private static final class Extreme implements AggregationFunction {
        private final boolean max;

        Extreme(boolean max) {
            this.max = max;
        }

        @Override
        public boolean supportsDataType(DataTypeClass type) {
            return type.isNumeric();
        }

        @Override
        public DataTypeClass getDataType(DataTypeClass inputType) {
            return inputType;
        }

        @Override
        public ProcessedValue aggregate(List<ProcessedValue> points, long blockStart, long blockEnd) {
            ProcessedValue best = null;
            for (ProcessedValue p : points) {
                if (p.isGoodNumber() && (best == null || better(p, best))) {
                    best = p;
                }
            }
            return best == null ? noGoodValue(points, blockStart) : new ProcessedValue(best.getValue(), QualityCode.Good, blockStart);
        }

        private boolean better(ProcessedValue p, ProcessedValue best) {
            int cmp = Double.compare(((Number) p.getValue()).doubleValue(), ((Number) best.getValue()).doubleValue());
            return max ? cmp > 0 : cmp < 0;
        }
    }
}
