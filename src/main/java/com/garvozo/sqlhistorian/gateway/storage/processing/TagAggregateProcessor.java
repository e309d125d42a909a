/*
 * Routes each incoming value to a per-tag child processor, chosen by the value's index and created
 * on first use by the factory. Before a flush, takeProcessed returns only what the child that last
 * received a value has ready. After flush, it collects output from every child. The next putValue
 * clears the flushed state, so output goes back to being taken from the latest child only.
 */
package com.garvozo.sqlhistorian.gateway.storage.processing;

import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagAggregateProcessor<T extends DataProcessor> implements DataProcessor {
    Map<Integer, T> processors = new HashMap<>();
    DataProcessor lastProcessor;
    boolean flushed = false;
    DataProcessorFactory<T> factory = null;

    public interface DataProcessorFactory<T> {
        public T instantiate();
    }

    public TagAggregateProcessor(DataProcessorFactory<T> factory) {
        this.factory = factory;
    }

    public Collection<T> getDataProcessors() {
        return processors.values();
    }

    protected T getProcessor(Integer tagId) {
        // The first value for a tag id creates its processor through the factory, and later values
        // for that id reuse it, so the factory must be set before any value arrives.
        return processors.computeIfAbsent(tagId, t -> factory.instantiate());
    }

    @Override
    public void putValue(BasicHistoricalValue inValue) throws Exception {
        flushed = false;
        lastProcessor = getProcessor(inValue.index());
        lastProcessor.putValue(inValue);
    }

    @Override
    public List<BasicHistoricalValue> takeProcessed() {
        if (flushed) {
            List<BasicHistoricalValue> ret = new ArrayList<BasicHistoricalValue>();
            for (DataProcessor p : processors.values()) {
                List<BasicHistoricalValue> tmp = p.takeProcessed();
                if ((tmp != null) && (!tmp.isEmpty()))
                    ret.addAll(tmp);
            }
            // An empty result comes back as null rather than an empty list, so callers can test
            // for null alone.
            return ret.isEmpty() ? null : ret;
        } else if (lastProcessor == null)
            return null;
        return lastProcessor.takeProcessed();
    }

    @Override
    public void flush() throws Exception {
        flushed = true;
        for (DataProcessor p : processors.values()) {
            p.flush();
        }
    }
}
