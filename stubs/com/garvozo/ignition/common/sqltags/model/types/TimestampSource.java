// Stand-in for the gateway platform: where a tag value's timestamp came from.
package com.garvozo.ignition.common.sqltags.model.types;

public enum TimestampSource {
    /** Stamped by the gateway when the value was collected. */
    System,
    /** Stamped by the value's source. */
    Value
}
