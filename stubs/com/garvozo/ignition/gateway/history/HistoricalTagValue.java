// Stand-in for the gateway platform: one value of a tag to be stored in history.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;

import java.util.Date;

public class HistoricalTagValue {
    private final TagPath source;
    private final DataTypeClass typeClass;
    private final InterpolationMode interpolationMode;
    private final TimestampSource timestampSource;
    private final Object value;
    private final DataQuality quality;
    private final Date timestamp;

    public HistoricalTagValue(TagPath source, DataTypeClass typeClass, InterpolationMode interpolationMode,
                              TimestampSource timestampSource, Object value, DataQuality quality, Date timestamp) {
        this.source = source;
        this.typeClass = typeClass;
        this.interpolationMode = interpolationMode;
        this.timestampSource = timestampSource;
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
    }

    public TagPath getSource() {
        return source;
    }

    public DataTypeClass getTypeClass() {
        return typeClass;
    }

    public InterpolationMode getInterpolationMode() {
        return interpolationMode;
    }

    public TimestampSource getTimestampSource() {
        return timestampSource;
    }

    public Object getValue() {
        return value;
    }

    public DataQuality getQuality() {
        return quality;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return String.format("%s=%s (%s, %s, t=%d)", source, value, typeClass, quality,
                timestamp == null ? 0L : timestamp.getTime());
    }
}
