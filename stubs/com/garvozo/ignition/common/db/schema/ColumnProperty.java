// Stand-in for the gateway platform: extra properties of a column in a table schema.
package com.garvozo.ignition.common.db.schema;

public enum ColumnProperty {
    AutoIncrement,
    PrimaryKey,
    Indexed
}
