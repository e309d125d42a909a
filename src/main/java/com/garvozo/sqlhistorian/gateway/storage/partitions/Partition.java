package com.garvozo.sqlhistorian.gateway.storage.partitions;

import com.garvozo.ignition.common.util.Flags;

/**
 * One row of the partition index: a table holding the values of one system from start to end,
 * both inclusive. A block size of 0 marks raw data; a larger one marks pre-processed data
 * summarized over windows of that many milliseconds.
 */
public class Partition {
    private final String name;
    private final long start;
    private final long end;
    private final int blockSize;
    private final Flags flags;

    public Partition(String name, long start, long end, int blockSize, int flags) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.blockSize = blockSize;
        this.flags = new Flags(flags);
    }

    public String getName() {
        return name;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Flag 1 marks a partition that must not be searched for seed values.
     */
    public Flags getFlags() {
        return flags;
    }

    /**
     * True when the time falls inside this partition and the block size is the partition's own.
     */
    public boolean isMatch(long time, long blockSize) {
        // Both ends are inclusive, and the block size must match exactly, so a raw partition never
        // matches a pre-processed request.
        return this.blockSize == blockSize && start <= time && time <= end;
    }

    @Override
    public String toString() {
        // Raw partitions print without a block part. A pre-processed one prints like name[0,9]
        // block=60000.
        return String.format("%s[%d,%d]%s", name, start, end, blockSize > 0 ? " block=" + blockSize : "");
    }
}
