// Stand-in for the gateway platform: the aggregation functions a history query can ask for.
package com.garvozo.ignition.common.sqltags.history;

public enum AggregationMode {
    Average,
    LastValue,
    Minimum,
    Maximum
}
