package com.garvozo.sqlhistorian.gateway.storage.processing;

import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;

import java.util.List;

/**
 * A DataHandler that processes incoming values: values are sent in through putValue,
 * and the results are retrieved via takeProcessed.
 */
public interface DataProcessor extends DataHandler {
    /**
     * Should return any completed incoming values, or possibly new, computed values based
     * on the incoming values, or null if the processor has no values ready.
     *
     * It is expected that an implementation will probably keep an internal reference to a
     * list of values that have are ready, then clear the list in this method.
     *
     */
    List<BasicHistoricalValue> takeProcessed();
}
