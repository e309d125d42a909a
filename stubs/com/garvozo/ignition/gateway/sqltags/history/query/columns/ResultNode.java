// Stand-in for the gateway platform: one result column of a history query.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.List;

public interface ResultNode {

    String getName();

    DataTypeClass getDataType();

    /** The column's result values in time order. */
    List<QualifiedValue> getValues();
}
