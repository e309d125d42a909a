// Stand-in for the gateway platform: computes one block's result of an aggregated history column.
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.List;

public interface AggregationFunction {

    boolean supportsDataType(DataTypeClass type);

    /** The type of the results for input of the given type. */
    DataTypeClass getDataType(DataTypeClass inputType);

    /**
     * The result of block [blockStart, blockEnd), stamped blockStart, from its points in time order (the first may be
     * the value in effect at blockStart).
     */
    ProcessedValue aggregate(List<ProcessedValue> points, long blockStart, long blockEnd);
}
