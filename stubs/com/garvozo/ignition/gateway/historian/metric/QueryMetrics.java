// Stand-in for the gateway platform: the query metrics of one historian (registered by name, records nothing).
package com.garvozo.ignition.gateway.historian.metric;

import com.garvozo.ignition.gateway.model.GatewayContext;

public final class QueryMetrics {

    private QueryMetrics() {
    }

    public static QueryMetrics register(GatewayContext context, String name) {
        return new QueryMetrics();
    }
}
