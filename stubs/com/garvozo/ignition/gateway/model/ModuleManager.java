// Stand-in for the gateway platform: the installed modules, registered by the host under their ids.
package com.garvozo.ignition.gateway.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleManager {
    private final Map<String, GatewayModule> modules = new ConcurrentHashMap<>();

    /** Installs the module {@code id} with its hook, replacing any module of that id. */
    public GatewayModule addModule(String id, AbstractGatewayModuleHook hook) {
        GatewayModule module = new GatewayModule(id, hook);
        modules.put(id, module);
        return module;
    }

    /** @return the module installed under {@code id}, or null */
    public GatewayModule getModule(String id) {
        return modules.get(id);
    }
}
