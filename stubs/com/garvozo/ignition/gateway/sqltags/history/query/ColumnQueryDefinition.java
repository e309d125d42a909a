// Stand-in for the gateway platform: one requested column of a history query (path, name, aggregate).
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;

public class ColumnQueryDefinition {
    private final QualifiedPath path;
    private final String columnName;
    private final AggregationMode aggregate;

    public ColumnQueryDefinition(QualifiedPath path, String columnName, AggregationMode aggregate) {
        this.path = path;
        this.columnName = columnName;
        this.aggregate = aggregate;
    }

    public QualifiedPath getPath() {
        return path;
    }

    public String getColumnName() {
        return columnName;
    }

    public AggregationMode getAggregate() {
        return aggregate;
    }
}
