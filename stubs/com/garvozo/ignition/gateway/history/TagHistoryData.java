// Stand-in for the gateway platform: any item of tag history data handed to a history sink.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.WellDefinedSystemFlavors;

public interface TagHistoryData {

    default PersistentFlavor<TagHistoryData> getFlavor() {
        return WellDefinedSystemFlavors.TAG_HISTORY;
    }
}
