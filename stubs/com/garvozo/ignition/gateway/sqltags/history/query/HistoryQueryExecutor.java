// Stand-in for the gateway platform: a history query run as initialize(), then process(), with results in its column nodes.
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;

import java.util.List;

public interface HistoryQueryExecutor {

    void initialize() throws Exception;

    /** Reads the whole query into the column nodes. Call after initialize(). */
    void process() throws Exception;

    List<? extends ResultNode> getColumnNodes();
}
