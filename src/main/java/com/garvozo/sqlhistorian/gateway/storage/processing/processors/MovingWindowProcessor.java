/*
 * Reduces one tag's raw values to fixed-length time windows. For a window holding more than one
 * good value it emits entry, minimum, maximum and exit points, each tagged with flag bits. For
 * averageable values it also emits a time-weighted average. A window is closed only when putValue
 * sees a value at or past its end and calls finishUpTo, which also fills skipped windows with the
 * last value seen. Values older than the current window are dropped, and flush emits nothing, so
 * the open window stays pending.
 */
package com.garvozo.sqlhistorian.gateway.storage.processing.processors;

import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.sqlhistorian.gateway.storage.processing.TagAggregateProcessor;

public class MovingWindowProcessor extends AbstractEmittingProcessor {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("tags.history.optimized.engine.processor");

    /**
     * Window length in milliseconds; the average weights each value by the time it was held
     * divided by this length.
     */
    int windowSizeMS;
    long windowAlignment;
    /**
     * Extremes and boundary values of the current window; finishUpTo clears all four after each
     * window.
     */
    BasicHistoricalValue min, max, entry, exit;
    BasicHistoricalValue lastDirectValue = null;
    /**
     * Stays true until a later value replaces an already-set minimum; finishUpTo gives the first
     * flag to the minimum while true, and to the maximum otherwise.
     */
    boolean minFirst = true;
    /**
     * Sum of each good value times the fraction of the window it was held for, restarted at zero
     * per window.
     */
    double runningAvg = 0;

    /**
     * Last good value as a double; it carries into the next window and fills that window from its
     * start until the first new value.
     */
    Double lastGoodDbl = null;
    int goodValueCount = 0;
    long curWindowStart = 0;
    /**
     * Read only in finishUpTo's gap loop; while false, a run of empty windows gets the last value
     * repeated in the first of them only.
     */
    boolean valuePerWindow = false;

    public MovingWindowProcessor() {}

    public MovingWindowProcessor(int windowSizeMS) {
        configure(windowSizeMS, 0);
    }

    public void configure(int windowSizeMS, long windowAlignmentTime) {
        this.windowSizeMS = windowSizeMS;
        this.windowAlignment = windowAlignmentTime;
        // With an alignment of 0, putValue takes the first value's timestamp as the start instead.
        curWindowStart = windowAlignment;
    }

    @Override
    public void putValue(BasicHistoricalValue inValue) {
        LOG.tracef("New value added within processor: %s", inValue);

        long inTime = inValue.getTimestamp();

        if (curWindowStart <= 0)
            curWindowStart = inTime;

        // Example with a 1000 ms window starting at 5000: a value at 6200 is not below 6000, so
        // the window [5000, 6000) is closed first by finishUpTo(6200).
        if (inTime >= (curWindowStart + windowSizeMS)) {
            LOG.tracef("New raw value timestamp is into new window. Finishing up previous and intermediate windows.");
            finishUpTo(inTime);
        }

        // Runs after the window check, so a value earlier than the current window, such as a late
        // arrival, is dropped without changing any state.
        if (inTime < curWindowStart) return;

        processValue(inValue);
    }

    @Override
    public void flush() throws Exception {
    }

    protected boolean isAveragable(BasicHistoricalValue value) {
        return value.getDataType().isNumeric() && value.getValueType() == 0;
    }

    protected void processValue(BasicHistoricalValue value) {
        LOG.tracef("Processing raw value. Exit value within block will be set: %s", value);

        // The entry is the first value taken since the last window reset; exit is overwritten by
        // every value, so it ends as the latest.
        if (entry == null) {
            entry = value;
            LOG.tracef("No previous entry value. Setting to raw value.");
        }

        exit = value;

        BasicHistoricalValue newMin = compare(min, value, true);
        LOG.tracef("New minimum value is '%s'.", newMin);
        // The identity test is true only when the new value became the minimum after one was
        // already set.
        if (min != null && newMin != min) {
            minFirst = false;
            LOG.trace("Minimum value cannot be first value within block since new minimum different than previous.");
        }

        min = newMin;
        max = compare(max, value, false);
        LOG.tracef("New maximum value is '%s'.", max);

        if (isAveragable(value)) {
            updateAverage(value);
        }
    }

    /**
     * String, DateTime and non-good values never change an extreme. On a tie (cmp 0), min keeps
     * the earlier value and max takes the newer one.
     */
    protected BasicHistoricalValue compare(BasicHistoricalValue curVal, BasicHistoricalValue other, boolean min) {
        if (other.getDataType() == DataTypeClass.String || other.getDataType() == DataTypeClass.DateTime
                || !other.getQuality().isGood()) {
            return curVal;
        }
        if (curVal == null) {
            return other;
        }
        int cmp = compare(curVal, other);
        if (cmp <= 0) {
            return min ? curVal : other;
        }
        return min ? other : curVal;
    }

    /**
     * The conversion follows a's type. Types other than Integer and Float always compare as 0, so
     * finishUpTo treats such values as equal.
     */
    protected int compare(BasicHistoricalValue a, BasicHistoricalValue b) {
        switch (a.getDataType()) {
            case Integer:
                return TypeUtilities.toLong(a.getValue()).compareTo(TypeUtilities.toLong(b.getValue()));
            case Float:
                return TypeUtilities.toDouble(a.getValue()).compareTo(TypeUtilities.toDouble(b.getValue()));
            default:
                return 0;
        }
    }

    /**
     * Adds the previous good value, weighted by the part of the current window from the last
     * value's time (or the window start) to this value's time (or the window end). Example with a
     * 1000 ms window at 0 and values 10 at 200 and 20 at 700: the first call adds 10×0.2, the
     * second adds 10×0.5, and the closing null call adds 20×0.3, which gives 13.
     */
    protected void updateAverage(BasicHistoricalValue newValue) {
        Double toUse = null;

        if (newValue != null && newValue.getQuality().isGood()) {
            goodValueCount++;

            toUse = TypeUtilities.toDouble(newValue.getValue());
            if (lastGoodDbl == null) {
                lastGoodDbl = toUse;
                LOG.tracef("No last good value yet set. Updating this value within window to %s.", lastGoodDbl);
            }
        }

        if (lastGoodDbl != null) {
            // Weight the last good value by the fraction of the window it was held for
            long start = Math.max(lastDirectValue == null ? 0 : lastDirectValue.getTimestamp(), curWindowStart);
            // A null value marks the window's close, so the span runs to the window end.
            long end = Math.min(newValue == null ? Long.MAX_VALUE : newValue.getTimestamp(), curWindowStart + windowSizeMS);
            long timeSpan = end - start;
            if (timeSpan > 0) {
                runningAvg += (lastGoodDbl / ((double) windowSizeMS / timeSpan));
                LOG.tracef("Updating running average to %s.", runningAvg);
            }
        }

        if (toUse != null) {
            lastGoodDbl = toUse;
            LOG.tracef("Updating last good value within window to %s.", lastGoodDbl);
        }

        if (newValue != null) {
            lastDirectValue = newValue;
            LOG.tracef("Updating last direct average to '%s'.", newValue);
        }
    }

    protected void finishUpTo(long time) {
        boolean noVal = true;

        LOG.tracef("%s value(s) exist within block.", goodValueCount);

        // With one good value or none, no entry, min, max or exit points are emitted, though the
        // average below may still be.
        if (goodValueCount > 1) {
            // Flag bits as the log lines name them: 0x40 entry, 4 exit, 0x20 first; 1 and 2 start
            // the min and max flags.
            int minFlags = 1;
            int maxFlags = 2;
            if (entry != null) {
                LOG.tracef("Entry value = %s.", entry);
                // An entry equal to an extreme is merged into that extreme's flags instead of
                // being emitted alone. Example with 3, 7, 5: the minimum 3 gets 1|0x40|0x20 =
                // 0x61, the maximum 7 gets 2, and the exit 5 is emitted with 4.
                if (min != null && compare(entry, min) == 0) {
                    LOG.trace("Min is equal to entry. Min flags will be updated with entry flag.");
                    minFlags |= 0x40;
                    entry = null;
                } else if (max != null && compare(entry, max) == 0) {
                    LOG.trace("Max is equal to entry. Max flags will be updated with entry flag.");
                    maxFlags |= 0x40;
                    entry = null;
                }
            }
            if (exit != null) {
                LOG.tracef("Exit value = %s.", exit);
                if (min != null && compare(exit, min) == 0) {
                    LOG.trace("Min is equal to exit. Min flags will be updated with exit flag.");
                    minFlags |= 4;
                    exit = null;
                } else if (max != null && compare(exit, max) == 0) {
                    LOG.trace("Max is equal to exit. Max flags will be updated with exit flag.");
                    maxFlags |= 4;
                    exit = null;
                }
            }
    
            if (entry != null) {
                // Every summary point takes the window start as its timestamp, not its own time.
                emitValue(new BasicHistoricalValue(entry, curWindowStart, 64));
                noVal = false;
                entry = null;
            }
    
            if (min != null) {
                LOG.tracef("Min value = %s.", min);
                if (minFirst) {
                    LOG.trace("Min value is first value in block. Min flags wil be updated with first flag.");
                    minFlags |= 0x20;
                }
                emitValue(new BasicHistoricalValue(min, curWindowStart, minFlags));
                noVal = false;
                min = null;
            }
    
            if (max != null) {
                LOG.tracef("Max value = %s.", max);
                if (!minFirst) {
                    LOG.trace("Max value is first value in block. Max flags wil be updated with first flag.");
                    maxFlags |= 0x20;
                }
                emitValue(new BasicHistoricalValue(max, curWindowStart, maxFlags));
                noVal = false;
                max = null;
            }
    
            if (exit != null) {
                emitValue(new BasicHistoricalValue(exit, curWindowStart, 4));
                noVal = false;
                exit = null;
            }
        }

        LOG.trace("Updating average to end of block...");
        updateAverage(null);

        // A value exactly at the window start, or one carried over from an earlier window, does
        // not qualify, so such a window emits no average.
        if (lastGoodDbl != null && lastDirectValue != null && isAveragable(lastDirectValue) && lastDirectValue.getTimestamp() > curWindowStart) {
            BasicHistoricalValue.Builder directVal = new BasicHistoricalValue.Builder();
            directVal.setDataType(lastDirectValue.getDataType());
            directVal.setTagId(lastDirectValue.index());
            directVal.setTimestamp(curWindowStart);
            directVal.setQuality(QualityCode.Good);
            directVal.setValue(TypeUtilities.coerce(runningAvg, lastDirectValue.getDataType().getJavaType()));

            LOG.tracef("Average value = %s.", directVal.getValue());
            emitValue(directVal.build());
            noVal = false;
            // A bad latest value stops the last good value from carrying into the next window's
            // average.
            if (!lastDirectValue.getQuality().isGood()) {
                lastGoodDbl = null;
            }
        }
        runningAvg = 0;
        goodValueCount = 0;
        minFirst = true;
        min = null;
        max = null;
        entry = null;
        exit = null;

        // If nothing was emitted, the start stays put, and the loop below still runs at least once
        // because time is at or past the window end.
        if (!noVal) curWindowStart = curWindowStart + windowSizeMS;

        // Example with a 1000 ms window at 0, no points emitted, and time 2500: the last value is
        // emitted at 0 and cleared, 1000 gets nothing, and the start ends at 2000, the window
        // holding 2500.
        while (curWindowStart + windowSizeMS <= time) {
            LOG.tracef("Emitting last direct value for next block. [currentWindow = %s, finishTime = %s]", curWindowStart, time);
            if (lastDirectValue != null) {
                LOG.tracef("Updating last direct value = %s.", lastDirectValue);
                emitValue(new BasicHistoricalValue(lastDirectValue, curWindowStart, 0));
                if (!valuePerWindow) {
                    lastDirectValue = null;
                }
            }
            curWindowStart = curWindowStart + windowSizeMS;
        }
    }

    @Override
    protected void emitValue(BasicHistoricalValue val) {
        LOG.tracef("Emitting value: %s", val);
        super.emitValue(val);
    }

    /**
     * Factory for per-tag use that gives every new processor the same window length and the
     * current alignment.
     */
    public static class MovingWindowProcessFactory implements TagAggregateProcessor.DataProcessorFactory<MovingWindowProcessor> {
        private final int windowSize;
        private long windowAlignment = 0;
        public MovingWindowProcessFactory(int windowSizeMS) {
            windowSize = windowSizeMS;
        }

        /** Processors instantiated from now on start their windows at this time. */
        public void setWindowAlignment(long windowAlignmentTime) {
            // Processors already created keep the alignment they were configured with.
            windowAlignment = windowAlignmentTime;
        }

        @Override
        public MovingWindowProcessor instantiate() {
            MovingWindowProcessor p = new MovingWindowProcessor();
            p.configure(windowSize, windowAlignment);
            return p;
        }
    }
}
