package com.garvozo.sqlhistorian.gateway.storage.partitions;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Map;

/**
 * Pruning: drops, for every partition manager, the partitions that ended longer ago than the
 * configured age. Meant to run on a schedule.
 */
public class ParitionDropMaintenanceTask implements Runnable {
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.history.partitions.maintenance");

    private final long ageMillis;
    /**
     * Empty until set, so a run before setPartitionManagers does nothing.
     */
    private Map<Integer, PartitionManager> managers = Map.of();

    /**
     * The partition managers reach the database themselves, so the context is not needed here.
     */
    public ParitionDropMaintenanceTask(GatewayContext context, int age, TimeUnits ageUnits) {
        // Converted once, so the age cannot change afterwards.
        this.ageMillis = TimeUnits.toMillis(age, ageUnits);
    }

    /**
     * The map is kept, not copied, so managers added to it later are pruned as well.
     */
    public void setPartitionManagers(Map<Integer, PartitionManager> managers) {
        this.managers = managers;
    }

    @Override
    public void run() {
        // One cutoff per run, shared by all managers.
        long cutoff = System.currentTimeMillis() - ageMillis;
        try {
            // Iterates over a copy of the entries so the kept map can change while partitions are
            // dropped.
            for (Map.Entry<Integer, PartitionManager> e : new ArrayList<>(managers.entrySet())) {
                // An exception from one manager ends this run, and the managers after it wait for
                // the next run.
                int dropped = e.getValue().dropPartitions(cutoff);
                if (dropped > 0) {
                    // %<tT reuses the cutoff for the time after %tF prints its date.
                    logger.infof("Pruned %d partitions of system %d that ended by %tF %<tT.", dropped, e.getKey(), cutoff);
                }
            }
        } catch (Exception e) {
            logger.error("Error pruning old history partitions.", e);
        }
    }
}
