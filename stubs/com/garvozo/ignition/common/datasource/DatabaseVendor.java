// Stand-in for the gateway platform: the database product behind a datasource.
package com.garvozo.ignition.common.datasource;

public enum DatabaseVendor {
    GENERIC,
    ORACLE,
    POSTGRES
}
