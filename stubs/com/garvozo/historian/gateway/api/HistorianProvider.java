// Stand-in for the gateway platform: marker for what a historian extension point makes from a config.
package com.garvozo.historian.gateway.api;

public interface HistorianProvider {
}
