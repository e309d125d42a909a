// Stand-in for the gateway platform: the registered data sinks, started on registration and found by key.
package com.garvozo.ignition.gateway.storeforward;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.sinks.AbstractDatasourceSink;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StoreAndForwardManager {
    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(StoreAndForwardManager.class);

    private final Map<StorageKey, AbstractDatasourceSink<?>> sinks = new ConcurrentHashMap<>();

    /**
     * Registers the sink under its storage key, starts it and initializes it; a sink that fails to initialize
     * stays registered and tries again on its next delivery. The stand-in does not use {@code option}.
     */
    public void registerSink(AbstractDatasourceSink<?> sink, boolean option) {
        sinks.put(sink.getStorageKey(), sink);
        sink.startup();
        try {
            sink.initialize();
        } catch (DataStorageException e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }

    /** Removes the sink and shuts it down. */
    public void unregisterSink(AbstractDatasourceSink<?> sink) {
        sinks.remove(sink.getStorageKey(), sink);
        sink.shutdown();
    }

    /** @return the sink registered under the key, or null */
    public AbstractDatasourceSink<?> getSink(StorageKey key) {
        return sinks.get(key);
    }
}
