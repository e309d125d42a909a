package com.garvozo.sqlhistorian.gateway.storage.partitions;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Partitions of a fixed span, aligned to multiples of the span from the epoch. A table is named
 * after its UTC start and the span, so spans that change over time never share a name.
 */
public class FixedSpanPartitionManager extends AbstractStoragePartitionManager {
    private static final DateTimeFormatter START_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    private final long spanMillis;

    public FixedSpanPartitionManager(GatewayContext context, String datasourceName, int systemId, long spanMillis) {
        super(context, datasourceName, systemId);
        // A span of 0 would make floorDiv in layout divide by zero.
        if (spanMillis < 1) {
            throw new IllegalArgumentException("Partition span must be at least 1 ms, was " + spanMillis);
        }
        this.spanMillis = spanMillis;
    }

    @Override
    protected Partition layout(long time, int blockSize) {
        // floorDiv rounds down for times before the epoch. With a span of 86400000, time -1 gives
        // start -86400000 and end -1, and time 90000000 gives start 86400000.
        long start = Math.floorDiv(time, spanMillis) * spanMillis;
        // The suffix is the start as yyyyMMddHHmmss in UTC, then "_" and the span in ms.
        return new Partition(tableName(blockSize, START_FORMAT.format(Instant.ofEpochMilli(start)) + "_" + spanMillis),
                start, start + spanMillis - 1, blockSize, 0);
    }
}
