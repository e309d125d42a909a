// Stand-in for the gateway platform: a plain QualifiedValue.
package com.garvozo.ignition.common.model.values;

import java.util.Date;

public class BasicQualifiedValue implements QualifiedValue {
    private final Object value;
    private final QualityCode quality;
    private final Date timestamp;

    public BasicQualifiedValue(Object value, QualityCode quality, Date timestamp) {
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
    }

    /** A good value stamped with the current time. */
    public static BasicQualifiedValue fromObject(Object value) {
        return new BasicQualifiedValue(value, QualityCode.Good, new Date());
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public QualityCode getQuality() {
        return quality;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public QualifiedValue derive() {
        return new BasicQualifiedValue(value, quality, timestamp);
    }

    @Override
    public String toString() {
        return String.format("[%s, %s, %s]", value, quality, timestamp);
    }
}
