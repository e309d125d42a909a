// Stand-in for the gateway platform: an aggregated result column giving one value per block of the query.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.ProcessedValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalculatingResultNode extends ValueBasedResultNode {
    private final QueryController controller;
    private AggregationFunction aggregationFunction;
    private Interpolator interpolator = Interpolator.createDiscreteInterpolator();

    public CalculatingResultNode(String name, QueryController controller) {
        super(name);
        this.controller = controller;
    }

    public void setAggregationFunction(AggregationFunction aggregationFunction) {
        this.aggregationFunction = aggregationFunction;
    }

    /** Set before the first value: the values are kept by the interpolator. */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public void processValue(QualifiedValue value) {
        interpolator.addValue(value);
    }

    /**
     * One value per block [start + i * blockSize, start + (i + 1) * blockSize) of the query range, stamped with the
     * block start: the aggregate of the value in effect at the block start and the values inside the block.
     */
    @Override
    public List<QualifiedValue> getValues() {
        List<QualifiedValue> ret = new ArrayList<>();
        long start = controller.getQueryStart();
        long end = controller.getQueryEnd();
        long size = controller.getBlockSize() > 0 ? controller.getBlockSize() : Math.max(1, end - start);

        for (long blockStart = start; blockStart < end; blockStart += size) {
            long blockEnd = Math.min(blockStart + size, end);
            ProcessedValue pv = aggregationFunction.aggregate(interpolator.getBlock(blockStart, blockEnd), blockStart, blockEnd);
            Object v = pv.getValue();
            if (v != null && getDataType() != null) {
                v = TypeUtilities.coerce(v, getDataType().getJavaType());
            }
            ret.add(new BasicQualifiedValue(v, pv.getQuality(), new Date(blockStart)));
        }
        return ret;
    }
}
