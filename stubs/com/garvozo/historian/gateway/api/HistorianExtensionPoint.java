// Stand-in for the gateway platform: extension point for historian types; creates a historian from its resource.
package com.garvozo.historian.gateway.api;

import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

public abstract class HistorianExtensionPoint<S extends HistorianSettings> extends ExtensionPoint<S> {
    private static final String RESOURCE_TYPE = "historian-provider";

    protected HistorianExtensionPoint(String typeId, String nameKey, String descriptionKey) {
        super(typeId, nameKey, descriptionKey);
    }

    /** The resource type of historian configs. */
    public static String getResourceType() {
        return RESOURCE_TYPE;
    }

    public abstract Historian<S> createHistorianProvider(
        GatewayContext context,
        DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>> resource);
}
