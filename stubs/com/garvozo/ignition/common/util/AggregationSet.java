// Stand-in for the gateway platform: the items of an OperationAggregator that share one key.
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.List;

public class AggregationSet<T, K, R> {
    private final K key;
    private final List<T> values = new ArrayList<>();
    final List<Integer> positions = new ArrayList<>();
    List<R> results = List.of();

    AggregationSet(K key) {
        this.key = key;
    }

    void add(T item, int position) {
        values.add(item);
        positions.add(position);
    }

    public K getKey() {
        return key;
    }

    public List<T> getValues() {
        return values;
    }

    /** One result per value, in the order of getValues(). */
    public void setResults(List<R> results) {
        this.results = results;
    }
}
