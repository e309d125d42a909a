// Stand-in for the gateway platform: tells the listeners of changes to this gateway's redundancy state.
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RedundancyManager {
    private final List<RedundancyStateAdapter> listeners = new CopyOnWriteArrayList<>();

    public void addRedundancyStateListener(RedundancyStateAdapter listener) {
        listeners.add(listener);
    }

    /** Hands the new state to every listener. */
    public void setRedundancyState(RedundancyState newState) {
        listeners.forEach(l -> l.redundancyStateChanged(newState));
    }
}
