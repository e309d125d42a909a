// Stand-in for the gateway platform: the data flavors the gateway itself defines.
package com.garvozo.ignition.gateway.storeforward.flavor;

import com.garvozo.ignition.gateway.history.TagHistoryData;

public final class WellDefinedSystemFlavors {
    public static final PersistentFlavor<TagHistoryData> TAG_HISTORY = new PersistentFlavor<>("tag-history");

    private WellDefinedSystemFlavors() {
    }
}
