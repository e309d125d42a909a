// Stand-in for the gateway platform: an installed module, its id and its gateway hook.
package com.garvozo.ignition.gateway.model;

public class GatewayModule {
    private final String id;
    private final AbstractGatewayModuleHook hook;

    public GatewayModule(String id, AbstractGatewayModuleHook hook) {
        this.id = id;
        this.hook = hook;
    }

    public String getId() {
        return id;
    }

    public AbstractGatewayModuleHook getHook() {
        return hook;
    }
}
