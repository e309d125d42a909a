// Stand-in for the gateway platform: column data types used when describing table schemas.
package com.garvozo.ignition.common.sqltags.model.types;

public enum DataType {
    Int4,
    Int8,
    Float8,
    String,
    DateTime
}
