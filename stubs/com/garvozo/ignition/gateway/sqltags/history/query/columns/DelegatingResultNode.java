// Stand-in for the gateway platform: a named result column that forwards to the node set as its delegate.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.List;

public class DelegatingResultNode implements ResultNode {
    private final String name;
    private ResultNode delegate;

    public DelegatingResultNode(String name) {
        this.name = name;
    }

    public ResultNode getDelegate() {
        return delegate;
    }

    public void setDelegate(ResultNode delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataTypeClass getDataType() {
        return delegate == null ? null : delegate.getDataType();
    }

    @Override
    public List<QualifiedValue> getValues() {
        return delegate == null ? List.of() : delegate.getValues();
    }
}
