// Stand-in for the gateway platform: runs several history query executors as one, exposing their columns in order.
package com.garvozo.historian.gateway.query.execution;

import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;

import java.util.List;

public final class AggregateHistoryQueryExecutor implements HistoryQueryExecutor {
    private final List<HistoryQueryExecutor> executors;
    private final List<ResultNode> nodes;

    private AggregateHistoryQueryExecutor(List<HistoryQueryExecutor> executors, List<ResultNode> nodes) {
        this.executors = executors;
        this.nodes = nodes;
    }

    /** @param nodesInColumnOrder the children's column nodes, in the order the query asked for the columns */
    public static AggregateHistoryQueryExecutor create(List<HistoryQueryExecutor> executors,
                                                       List<ResultNode> nodesInColumnOrder) {
        return new AggregateHistoryQueryExecutor(List.copyOf(executors), List.copyOf(nodesInColumnOrder));
    }

    @Override
    public void initialize() throws Exception {
        for (HistoryQueryExecutor e : executors) {
            e.initialize();
        }
    }

    @Override
    public void process() throws Exception {
        for (HistoryQueryExecutor e : executors) {
            e.process();
        }
    }

    @Override
    public List<ResultNode> getColumnNodes() {
        return nodes;
    }
}
