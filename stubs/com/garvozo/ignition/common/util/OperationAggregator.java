// Stand-in for the gateway platform: groups items by a key, and gives the per-group results back in item order.
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class OperationAggregator<T, K, R> implements Iterable<AggregationSet<T, K, R>> {
    private final Map<K, AggregationSet<T, K, R>> sets = new LinkedHashMap<>();
    private int count;

    /** Adds the items, each to the set of its key. */
    public void put(Collection<? extends T> items, Function<? super T, ? extends K> keyFunction) {
        for (T item : items) {
            sets.computeIfAbsent(keyFunction.apply(item), AggregationSet::new).add(item, count++);
        }
    }

    /** The sets in the order their keys first appeared. */
    @Override
    public Iterator<AggregationSet<T, K, R>> iterator() {
        return sets.values().iterator();
    }

    /** The results of all sets in the order the items were put; null where a set gave no result. */
    public List<R> getResults() {
        List<R> ret = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ret.add(null);
        }
        for (AggregationSet<T, K, R> set : sets.values()) {
            for (int i = 0; i < set.positions.size() && i < set.results.size(); i++) {
                ret.set(set.positions.get(i), set.results.get(i));
            }
        }
        return ret;
    }
}
