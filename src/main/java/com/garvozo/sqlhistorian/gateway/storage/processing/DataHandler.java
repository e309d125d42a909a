/*
 * Contract for sinks that take historical values one at a time and write out buffered ones on
 * flush.
 */
package com.garvozo.sqlhistorian.gateway.storage.processing;

import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;

public interface DataHandler {
    void putValue(BasicHistoricalValue inValue) throws Exception;
    void flush() throws Exception;
}
