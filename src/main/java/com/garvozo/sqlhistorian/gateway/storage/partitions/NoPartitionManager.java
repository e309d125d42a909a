package com.garvozo.sqlhistorian.gateway.storage.partitions;

import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * A single table per system, covering all time from the epoch on.
 */
public class NoPartitionManager extends AbstractStoragePartitionManager {

    public NoPartitionManager(GatewayContext context, String datasourceName, int systemId) {
        super(context, datasourceName, systemId);
    }

    @Override
    protected Partition layout(long time, int blockSize) {
        // The time is ignored, so every value of one block size goes to the same table.
        return new Partition(tableName(blockSize, null), 0L, Long.MAX_VALUE, blockSize, 0);
    }
}
