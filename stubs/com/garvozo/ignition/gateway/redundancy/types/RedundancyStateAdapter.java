// Stand-in for the gateway platform: a redundancy listener that ignores changes unless overridden.
package com.garvozo.ignition.gateway.redundancy.types;

public class RedundancyStateAdapter {
    public void redundancyStateChanged(RedundancyState newState) {
    }
}
