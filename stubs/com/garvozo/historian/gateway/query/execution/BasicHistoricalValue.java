// Stand-in for the gateway platform: a plain historical value with its tag id, type and value-type flags.
package com.garvozo.historian.gateway.query.execution;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public class BasicHistoricalValue implements HistoricalValue {
    private final int tagId;
    private final Object value;
    private final QualityCode quality;
    private final long timestamp;
    private final DataTypeClass dataType;
    private final int flags;

    public BasicHistoricalValue(int tagId, Object value, QualityCode quality, long timestamp, DataTypeClass dataType) {
        this(tagId, value, quality, timestamp, dataType, 0);
    }

    public BasicHistoricalValue(int tagId, Object value, QualityCode quality, long timestamp, DataTypeClass dataType,
                                int flags) {
        this.tagId = tagId;
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
        this.dataType = dataType;
        this.flags = flags;
    }

    /** A copy of another value at a new timestamp with new flags. */
    public BasicHistoricalValue(BasicHistoricalValue copy, long timestamp, int flags) {
        this(copy.tagId, copy.value, copy.quality, timestamp, copy.dataType, flags);
    }

    @Override
    public int index() {
        return tagId;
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
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public DataTypeClass getDataType() {
        return dataType;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    /** The vtype stored with pre-processed values: the flags (0 for a raw value). */
    public int getValueType() {
        return flags;
    }

    @Override
    public int compareTo(HistoricalValue o) {
        return Long.compare(timestamp, o.getTimestamp());
    }

    @Override
    public String toString() {
        return String.format("HistoricalValue[id=%d, %s, %s, t=%d, type=%s, flags=%d]",
            tagId, value, quality, timestamp, dataType, flags);
    }

    public static class Builder {
        private int tagId;
        private Object value;
        private QualityCode quality;
        private long timestamp;
        private DataTypeClass dataType;
        private int flags;

        public void setTagId(int tagId) {
            this.tagId = tagId;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        public void setQuality(QualityCode quality) {
            this.quality = quality;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setDataType(DataTypeClass dataType) {
            this.dataType = dataType;
        }

        public void setFlags(int flags) {
            this.flags = flags;
        }

        public BasicHistoricalValue build() {
            return new BasicHistoricalValue(tagId, value, quality, timestamp, dataType, flags);
        }
    }
}
