// Stand-in for the gateway platform: a result column that could not be read; it holds the reason as a quality.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.List;

public class ErroredResultNode implements ResultNode {
    private final String name;
    private final DataTypeClass dataType;
    private final QualityCode quality;

    public ErroredResultNode(String name, DataTypeClass dataType, QualityCode quality) {
        this.name = name;
        this.dataType = dataType;
        this.quality = quality;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataTypeClass getDataType() {
        return dataType;
    }

    public QualityCode getQuality() {
        return quality;
    }

    /** An errored column has no values. */
    @Override
    public List<QualifiedValue> getValues() {
        return List.of();
    }
}
