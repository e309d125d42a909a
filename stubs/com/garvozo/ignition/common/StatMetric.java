// Stand-in for the gateway platform: counts operations, items and time spent.
package com.garvozo.ignition.common;

public class StatMetric {
    private long operations;
    private long items;
    private long totalMillis;

    /** Records one operation that started at startMillis and handled count items. */
    public synchronized void update(long startMillis, int count) {
        operations++;
        items += count;
        totalMillis += System.currentTimeMillis() - startMillis;
    }

    @Override
    public synchronized String toString() {
        return String.format("StatMetric{operations=%d, items=%d, totalMillis=%d}", operations, items, totalMillis);
    }
}
