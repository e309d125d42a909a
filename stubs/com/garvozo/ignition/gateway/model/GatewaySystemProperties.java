// Stand-in for the gateway platform: the keys of the gateway's system properties.
package com.garvozo.ignition.gateway.model;

public enum GatewaySystemProperties {
    SystemName
}
