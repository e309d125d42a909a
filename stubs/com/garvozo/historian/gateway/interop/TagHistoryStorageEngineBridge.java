// Stand-in for the gateway platform: the storage engine of a legacy historian, one per historian name.
package com.garvozo.historian.gateway.interop;

import com.garvozo.ignition.gateway.storeforward.StorageKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TagHistoryStorageEngineBridge {
    private static final Map<String, TagHistoryStorageEngineBridge> INSTANCES = new ConcurrentHashMap<>();

    private final StorageKey dataSinkStorageKey;

    private TagHistoryStorageEngineBridge(StorageKey dataSinkStorageKey) {
        this.dataSinkStorageKey = dataSinkStorageKey;
    }

    /** The bridge registered for the historian, replaced by a new one when its datasource differs. */
    public static TagHistoryStorageEngineBridge getInstance(String name, String datasourceName) {
        StorageKey key = new StorageKey(name, datasourceName);
        return INSTANCES.compute(name, (n, old) ->
            old != null && old.dataSinkStorageKey.equals(key) ? old : new TagHistoryStorageEngineBridge(key));
    }

    public static void removeInstance(String name) {
        INSTANCES.remove(name);
    }

    /** Key of the store-and-forward sink that stores this historian's data. */
    public StorageKey getDataSinkStorageKey() {
        return dataSinkStorageKey;
    }
}
