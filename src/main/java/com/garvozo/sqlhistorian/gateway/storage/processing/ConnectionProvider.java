/*
 * Supplies database connections of type T and adjusts query text before it is prepared.
 */
package com.garvozo.sqlhistorian.gateway.storage.processing;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionProvider<T extends Connection> {
    T getConnection() throws SQLException;
    String prepareQuery(String query);
}
