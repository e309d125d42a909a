// Stand-in for the gateway platform: the values one tag group execution sends to history.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.gateway.storeforward.data.RetryPersistentData;

import java.util.Date;

public interface TagGroupHistorySet
        extends TagHistoryData, Iterable<HistoricalTagValue>, RetryPersistentData<HistoricalTagValue> {

    /** The gateway the values come from; null or blank means this gateway. */
    String getGatewayName();

    String getProviderName();

    String getTagGroupName();

    /** Execution rate of the tag group in milliseconds; 0 for on-change groups. */
    int getExecutionRate();

    Date getExecutionTime();

    int getDataCount();

    int size();
}
