// Stand-in for the gateway platform: the gateway context handing out one instance of each manager.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManager;
import com.garvozo.ignition.gateway.web.WebResourceManager;

public class GatewayContext {
    private final ModuleManager moduleManager = new ModuleManager();
    private final WebResourceManager webResourceManager = new WebResourceManager(moduleManager);
    private final LicenseManager licenseManager = new LicenseManager();
    private final DatasourceManager datasourceManager = new DatasourceManager();
    private final StoreAndForwardManager storeAndForwardManager = new StoreAndForwardManager();
    private final SystemPropertiesManager systemPropertiesManager = new SystemPropertiesManager();
    private final RedundancyManager redundancyManager = new RedundancyManager();
    private final ExecutionManager executionManager = new ExecutionManager();
    private final TagManager tagManager = new TagManager();

    public GatewayContext() {
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public WebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public DatasourceManager getDatasourceManager() {
        return datasourceManager;
    }

    public StoreAndForwardManager getStoreAndForwardManager() {
        return storeAndForwardManager;
    }

    public SystemPropertiesManager getSystemPropertiesManager() {
        return systemPropertiesManager;
    }

    public RedundancyManager getRedundancyManager() {
        return redundancyManager;
    }

    public ExecutionManager getExecutionManager() {
        return executionManager;
    }

    public TagManager getTagManager() {
        return tagManager;
    }
}
