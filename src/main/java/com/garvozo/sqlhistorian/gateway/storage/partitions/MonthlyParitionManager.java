/*
 * Lays storage partitions out as calendar months in UTC, so every time in one month maps to the
 * same table name and span, and the base class creates that table on first use.
 */
package com.garvozo.sqlhistorian.gateway.storage.partitions;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * One partition per calendar month in UTC, named after its year and month.
 */
public class MonthlyParitionManager extends AbstractStoragePartitionManager {

    public MonthlyParitionManager(GatewayContext context, String datasourceName, int systemId) {
        super(context, datasourceName, systemId);
    }

    @Override
    protected Partition layout(long time, int blockSize) {
        ZonedDateTime t = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC);
        // Dropping the day and time of day leaves midnight UTC on the first of the month, so every
        // time in the month gives the same start.
        ZonedDateTime month = ZonedDateTime.of(t.getYear(), t.getMonthValue(), 1, 0, 0, 0, 0, ZoneOffset.UTC);
        // %04d and %02d zero-pad the year and month, so month 3 gives the suffix ending _03; the
        // end is one millisecond before the next month starts, so each span follows its month's
        // own length.
        return new Partition(tableName(blockSize, String.format("%04d_%02d", month.getYear(), month.getMonthValue())),
                month.toInstant().toEpochMilli(), month.plusMonths(1).toInstant().toEpochMilli() - 1, blockSize, 0);
    }
}
