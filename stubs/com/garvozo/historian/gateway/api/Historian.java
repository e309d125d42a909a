// Stand-in for the gateway platform: a running historian made from a config resource.
package com.garvozo.historian.gateway.api;

import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.ignition.gateway.model.ProfileStatus;

public interface Historian<S extends HistorianSettings> extends HistorianProvider {

    void startup();

    void shutdown();

    String getName();

    S getSettings();

    ProfileStatus getStatus();
}
