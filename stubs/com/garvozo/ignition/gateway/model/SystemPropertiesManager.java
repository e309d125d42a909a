// Stand-in for the gateway platform: the gateway's system name and the listeners told of its changes.
package com.garvozo.ignition.gateway.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SystemPropertiesManager {
    private final List<Consumer<Map<GatewaySystemProperties, Object>>> listeners = new CopyOnWriteArrayList<>();
    private volatile String systemName = "Gateway";

    public String getSystemName() {
        return systemName;
    }

    /** Sets the system name and hands each listener the changed properties. */
    public void setSystemName(String name) {
        systemName = name;
        Map<GatewaySystemProperties, Object> props = Collections.singletonMap(GatewaySystemProperties.SystemName, name);
        listeners.forEach(l -> l.accept(props));
    }

    public void addSystemPropsListener(Consumer<Map<GatewaySystemProperties, Object>> listener) {
        listeners.add(listener);
    }
}
