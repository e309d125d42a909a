// Stand-in for the gateway platform: base of a history reader. process() primes the read, loads the seed values,
// then the source values in time order, then the post values, and closes the read.
package com.garvozo.historian.gateway.query.execution;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.historian.metric.QueryMetrics;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.DelegatingResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErroredResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractHistoryLoader<T> implements HistoryQueryExecutor {
    private final QueryController controller;
    private final QueryMetrics metrics;

    protected long startTime;
    protected long endTime;

    private DataQuality errored;
    private List<T> seedValues;
    private List<T> postValues;

    protected AbstractHistoryLoader(QueryController controller, QueryMetrics metrics) {
        this.controller = controller;
        this.metrics = metrics;
        this.startTime = controller.getQueryStart();
        this.endTime = controller.getQueryEnd();
    }

    public QueryController getController() {
        return controller;
    }

    public String getQueryId() {
        return controller.getQueryId();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public void initialize() throws Exception {
        errored = null;
    }

    /** Marks the loader errored: nothing is read and every column gets the quality. */
    protected void setErrored(DataQuality quality) {
        errored = quality;
    }

    protected List<T> getSeedValues() {
        return seedValues;
    }

    protected void setSeedValues(List<? extends T> values) {
        seedValues = values == null ? null : new ArrayList<>(values);
    }

    protected void setPostValues(List<? extends T> values) {
        postValues = values == null ? null : new ArrayList<>(values);
    }

    /** The key of a column's path in the stored tag paths: its tag part, lower case. */
    protected String pathToString(QualifiedPath path) {
        String tag = path.getPathComponent("tag");
        return tag == null ? "" : tag.toLowerCase();
    }

    protected abstract long getTimestampFor(T value);

    /** Hands one value to the columns; returns its timestamp. */
    protected abstract long loadValue(T value);

    /** The next source value in time order, null when the source is exhausted. */
    protected abstract T readNextFromSource() throws Exception;

    protected abstract void primeRead() throws Exception;

    protected abstract void closeRead();

    @Override
    public void process() throws Exception {
        if (errored == null) {
            try {
                primeRead();
                loadAll(seedValues);
                T value;
                while ((value = readNextFromSource()) != null) {
                    loadValue(value);
                }
                loadAll(postValues);
            } finally {
                closeRead();
            }
        }
        if (errored != null) {
            for (ResultNode node : getColumnNodes()) {
                if (node instanceof DelegatingResultNode d) {
                    d.setDelegate(new ErroredResultNode(d.getName(), DataTypeClass.Integer, errored.getQualityCode()));
                }
            }
        }
    }

    private void loadAll(List<T> values) {
        if (values != null) {
            values.sort(Comparator.comparingLong(this::getTimestampFor));
            for (T v : values) {
                loadValue(v);
            }
        }
    }
}
