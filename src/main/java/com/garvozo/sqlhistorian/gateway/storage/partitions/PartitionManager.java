package com.garvozo.sqlhistorian.gateway.storage.partitions;

import java.util.List;

/**
 * Finds the partition tables of one historical system through the sqlth_partitions index. Block
 * size 0 means raw data; a larger block size means pre-processed data of that window.
 */
public interface PartitionManager {

    /**
     * Storage managers clear their cache of known partitions here and in shutdown. The read-only
     * manager does nothing in either.
     */
    void initialize() throws Exception;

    /**
     * Declares no exceptions, so implementations cannot throw checked exceptions here.
     */
    void shutdown();

    /**
     * The partition with exactly this block size that holds the time. Managers used for storage
     * create it when it is missing; the others return null.
     */
    Partition getPartition(long time, long blockSize) throws Exception;

    /**
     * Partitions overlapping [start, end] in start order. With a window size above 0, pre-processed
     * partitions with a block size up to the window are used where they cover the span, and raw
     * partitions fill the rest. Otherwise only raw partitions are returned.
     */
    List<Partition> getPartitions(long start, long end, long windowSize) throws Exception;

    /**
     * At most count partitions starting before the time, with a block size up to the given one,
     * the latest ending first.
     */
    List<Partition> getOlderPartitions(long time, long blockSize, int count) throws Exception;

    /**
     * At most count partitions with exactly this block size, the latest starting first.
     */
    List<Partition> getMostRecentPartitions(int count, long blockSize) throws Exception;

    /**
     * Drops the tables and index rows of all partitions, of any block size, that end at or before
     * the time.
     *
     * @return the number of partitions dropped
     */
    int dropPartitions(long endedBefore) throws Exception;
}
