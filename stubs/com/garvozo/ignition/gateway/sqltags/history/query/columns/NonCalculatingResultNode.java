// Stand-in for the gateway platform: a raw result column that keeps the values it is given.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.ArrayList;
import java.util.List;

public class NonCalculatingResultNode extends ValueBasedResultNode {
    private final boolean keepDuplicates;
    private final List<QualifiedValue> values = new ArrayList<>();

    /**
     * @param keepDuplicates when false, a value with the same timestamp as the last kept one is dropped
     */
    public NonCalculatingResultNode(String name, boolean keepDuplicates) {
        super(name);
        this.keepDuplicates = keepDuplicates;
    }

    @Override
    public void processValue(QualifiedValue value) {
        if (!keepDuplicates && !values.isEmpty()
            && values.get(values.size() - 1).getTimestamp().equals(value.getTimestamp())) {
            return;
        }
        values.add(value);
    }

    @Override
    public List<QualifiedValue> getValues() {
        return values;
    }
}
