// Stand-in for the gateway platform: the browser modules the gateway offers to its web pages.
package com.garvozo.ignition.gateway.web.systemjs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemJsModuleRegistry {
    private final List<SystemJsModule> modules = new CopyOnWriteArrayList<>();

    public void add(SystemJsModule module) {
        modules.add(module);
    }

    public List<SystemJsModule> getModules() {
        return List.copyOf(modules);
    }
}
