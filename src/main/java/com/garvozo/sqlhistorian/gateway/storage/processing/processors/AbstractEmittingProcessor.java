/*
 * Base for processors that queue output with emitValue and hand it over in batches through
 * takeProcessed, which empties the queue on each call.
 */
package com.garvozo.sqlhistorian.gateway.storage.processing.processors;

import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;
import com.garvozo.sqlhistorian.gateway.storage.processing.DataProcessor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractEmittingProcessor implements DataProcessor {
    List<BasicHistoricalValue> toEmit = new LinkedList<>();

    protected void emitValue(BasicHistoricalValue val) {
        toEmit.add(val);
    }

    @Override
    public List<BasicHistoricalValue> takeProcessed() {
        // The queue is copied and then cleared, so each emitted value is returned by exactly one
        // call; an empty queue yields null.
        List<BasicHistoricalValue> ret = toEmit.isEmpty() ? null : new ArrayList<>(toEmit);
        toEmit.clear();
        return ret;
    }
}
