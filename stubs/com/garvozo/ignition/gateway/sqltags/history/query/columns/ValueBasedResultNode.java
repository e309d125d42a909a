// Stand-in for the gateway platform: a result column fed with values in time order.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public abstract class ValueBasedResultNode implements ResultNode {
    private final String name;
    private DataTypeClass dataType;

    protected ValueBasedResultNode(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataTypeClass getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeClass dataType) {
        this.dataType = dataType;
    }

    public abstract void processValue(QualifiedValue value);
}
