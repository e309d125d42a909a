// Stand-in for the gateway platform: the SQL dialect of the datasource (PostgreSQL here).
package com.garvozo.ignition.gateway.db;

import com.garvozo.ignition.common.sqltags.model.types.DataType;

public class DBTranslator {

    public String getColumnQuoteChar() {
        return "\"";
    }

    /** Limits the query to at most {@code limit} rows. */
    public String applyLimit(String query, int limit) {
        return query + " LIMIT " + limit;
    }

    /** Column type used for a value of the given type in table definitions. */
    public String getColumnType(DataType type) {
        return switch (type) {
            case Int4 -> "INTEGER";
            case Int8 -> "BIGINT";
            case Float8 -> "DOUBLE PRECISION";
            case String -> "TEXT";
            case DateTime -> "TIMESTAMP";
        };
    }

    /** Column type of an auto-incrementing column of the given integer type. */
    public String getAutoIncrementType(DataType type) {
        return type == DataType.Int8 ? "BIGSERIAL" : "SERIAL";
    }
}
