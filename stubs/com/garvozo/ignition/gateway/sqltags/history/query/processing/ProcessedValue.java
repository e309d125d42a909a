// Stand-in for the gateway platform: a value, quality and millisecond timestamp used while aggregating.
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.model.values.QualityCode;

public class ProcessedValue {
    private final Object value;
    private final QualityCode quality;
    private final long timestamp;

    public ProcessedValue(Object value, QualityCode quality, long timestamp) {
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
    }

    public Object getValue() {
        return value;
    }

    public QualityCode getQuality() {
        return quality;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Good quality with a number as value. */
    public boolean isGoodNumber() {
        return quality != null && quality.isGood() && value instanceof Number;
    }

    @Override
    public String toString() {
        return "ProcessedValue[" + value + ", " + quality + ", " + timestamp + "]";
    }
}
