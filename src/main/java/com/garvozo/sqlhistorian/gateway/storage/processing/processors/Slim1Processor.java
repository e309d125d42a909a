package com.garvozo.sqlhistorian.gateway.storage.processing.processors;

import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.sqlhistorian.gateway.storage.processing.TagAggregateProcessor;

/**
 * Compresses a value stream by keeping only points where a line drawn from the last stored point
 * can no longer stay within plus or minus tolerance of every value since.
 */
public class Slim1Processor extends AbstractEmittingProcessor {
    BasicHistoricalValue lastIn = null;

    float upperSlope = 0, lowerSlope = 0;
    double lastStoreValue = 0, lastStoreTime = 0;
    double tolerance = 0, lastValueIn = 0;
    long lastTimeIn = 0;

    public Slim1Processor() {}

    public Slim1Processor(double tolerance) {
        this.tolerance = tolerance;
    }

    public void setTolerance(double val) {
        this.tolerance = val;
    }

    protected void resetStats() {
        // Slopes start unbounded so the first value after the stored point always narrows them.
        upperSlope = Float.MAX_VALUE;
        lowerSlope = -Float.MAX_VALUE;
        lastStoreValue = 0;
    }

    @Override
    public void putValue(BasicHistoricalValue inValue) throws Exception {
        boolean newSequence = false;
        // Handle seq transition
        if (lastIn == null || (lastIn.getQuality().isGood() != inValue.getQuality().isGood())) {
            // A good sequence that ends is flushed, so its last value received is kept.
            flush();
            // This represents the first at quality for the new sequence, which is used as the first value of the new sequence.
            lastIn = inValue;
            newSequence = true;
            // Instantly cascade the value, and reset our state for determining slopes.
            emitValue(inValue);
            resetStats();
        }

        // Bad quality values are ignored.
        if (!inValue.getQuality().isGood()) return;


        // At this point, we have a last value, and we have a current value, so we can analyze the slopes
        // between values and see where we are.

        long newTime = inValue.getTimestamp();
        double newValue = TypeUtilities.toDouble(inValue.getValue());

        if (newSequence) {
            // This is the first good value of a new sequence. This is our first stored value; it counts.
            lastStoreValue = newValue;
            lastStoreTime = inValue.getTimestamp();
            // It is also the last value received so far, which a flush emits.
            lastValueIn = newValue;
            lastTimeIn = newTime;
            return;
        }

        // Slopes are measured from the last stored point to the new value plus or minus tolerance.
        float newUpperSlope = slope(newValue + tolerance, newTime);
        float newLowerSlope = slope(newValue - tolerance, newTime);

        // If the new band lies entirely below the lowest or above the highest allowed slope, no
        // single line fits, so the previous value is stored.
        if (newUpperSlope < lowerSlope || newLowerSlope > upperSlope) {
            // So this value is outside of the slope. That means we log our last value.
            emitPrevious(false, newUpperSlope < lowerSlope);
            // Reset our slopes off the new value, plus or minus the tolerance.
            // Note: these have to be recalculated, because they may have changed
            upperSlope = slope(newValue + tolerance, newTime);
            lowerSlope = slope(newValue - tolerance, newTime);
        } else {
            // Check if we should adjust the slope, if the new value is tighter...
            if (newUpperSlope < upperSlope)
                upperSlope = newUpperSlope;
            if (newLowerSlope > lowerSlope)
                lowerSlope = newLowerSlope;
        }

        // Remember this value as the last one received
        lastValueIn = newValue;
        lastTimeIn = newTime;
    }

    protected float slope(double newValue, long newTime) {
        // Equal timestamps for the new and stored point divide by zero, which gives an infinite or
        // NaN slope.
        return (float)((newValue - lastStoreValue) / (newTime - lastStoreTime));
    }

    @Override
    public void flush() throws Exception {
        // On flush, a good sequence ends with the last raw value received unless that value is
        // the point stored last; a bad sequence has already been emitted.
        if (lastIn != null && lastIn.getQuality().isGood() && lastTimeIn > lastStoreTime) {
            // If the sequence is not currently bad, this is the last based on our current values
            emitPrevious(true, false);
        }
    }

    protected void emitPrevious(boolean emitRaw, boolean isBelow) {
        long emitTS = lastTimeIn;
        double emitVal;
        if (emitRaw) emitVal = lastValueIn;
        else {
            // We pick either the upper or lower bound based on which side the new value fell outside of
            float m = isBelow ? lowerSlope : upperSlope;
            // m = (y-y1)/(t-t1)
            // t = emit time
            // Solve for y.
            // y = m*(t-t1)+y1

            emitVal = m*(lastTimeIn-lastStoreTime)+lastStoreValue;
        }

        BasicHistoricalValue.Builder newValue = new BasicHistoricalValue.Builder();
        newValue.setTagId(lastIn.index());
        newValue.setDataType(lastIn.getDataType());
        newValue.setQuality(lastIn.getQuality());
        newValue.setTimestamp(emitTS);
        newValue.setValue(TypeUtilities.coerce(emitVal, lastIn.getDataType().getJavaType()));

        emitValue(newValue.build());

        // The emitted point becomes the new origin for later slope calculations.
        lastStoreTime = emitTS;
        lastStoreValue = emitVal;
    }

    public static class Slim1ProcessorFactory implements TagAggregateProcessor.DataProcessorFactory<Slim1Processor> {
        private final double tolerance;
        public Slim1ProcessorFactory(double tolerance) {
            this.tolerance = tolerance;
        }

        @Override
        public Slim1Processor instantiate() {
            return new Slim1Processor(tolerance);
        }
    }
}
