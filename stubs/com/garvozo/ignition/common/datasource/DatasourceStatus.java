// Stand-in for the gateway platform: whether a datasource can hand out connections.
package com.garvozo.ignition.common.datasource;

public enum DatasourceStatus {
    VALID,
    FAULTED
}
