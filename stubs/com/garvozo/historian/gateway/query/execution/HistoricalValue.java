// Stand-in for the gateway platform: one value read from history for a tag id, ordered by timestamp.
package com.garvozo.historian.gateway.query.execution;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public interface HistoricalValue extends Comparable<HistoricalValue> {

    /** The tag id the value belongs to. */
    int index();

    Object getValue();

    QualityCode getQuality();

    long getTimestamp();

    DataTypeClass getDataType();

    int getFlags();
}
