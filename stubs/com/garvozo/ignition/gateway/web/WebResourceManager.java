// Stand-in for the gateway platform: the browser module registry and the files modules mount for the web.
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModuleRegistry;

import java.net.URL;

public class WebResourceManager {
    private static final String PREFIX = "/res/";

    private final ModuleManager moduleManager;
    private final SystemJsModuleRegistry systemJsModuleRegistry = new SystemJsModuleRegistry();

    public WebResourceManager(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    public SystemJsModuleRegistry getSystemJsModuleRegistry() {
        return systemJsModuleRegistry;
    }

    /**
     * Finds the file served at {@code /res/<moduleId>/<path>}: resource {@code <mounted folder>/<path>} on the
     * class loader of the module's hook.
     *
     * @return the file, or null when the module, its mounted folder or the file is missing
     */
    public URL getResource(String webPath) {
        if (!webPath.startsWith(PREFIX)) {
            return null;
        }
        String rest = webPath.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        GatewayModule module = slash > 0 ? moduleManager.getModule(rest.substring(0, slash)) : null;
        if (module == null) {
            return null;
        }
        AbstractGatewayModuleHook hook = module.getHook();
        return hook.getMountedResourceFolder()
                .map(folder -> hook.getClass().getClassLoader().getResource(folder + "/" + rest.substring(slash + 1)))
                .orElse(null);
    }
}
