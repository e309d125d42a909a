// Stand-in for the gateway platform: tag paths whose history entries are to be retired.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.util.ArrayList;

public class TagRetirementList extends ArrayList<TagPath> implements TagHistoryData {
    private final String gatewayName;

    /**
     * @param gatewayName the gateway the tags belong to; null means this gateway
     */
    public TagRetirementList(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public String getGatewayName() {
        return gatewayName;
    }
}
