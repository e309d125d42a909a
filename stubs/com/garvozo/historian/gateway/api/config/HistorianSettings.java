// Stand-in for the gateway platform: marker for the settings of a historian.
package com.garvozo.historian.gateway.api.config;

public interface HistorianSettings {
}
