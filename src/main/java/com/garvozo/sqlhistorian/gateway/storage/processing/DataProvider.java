/*
 * Pull-style source yielding one historical value per call, releasing its resources on close.
 */
package com.garvozo.sqlhistorian.gateway.storage.processing;

import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;

public interface DataProvider {
    BasicHistoricalValue nextValue() throws Exception;
    void close();
}
