// Stand-in for the gateway platform: one record; field values live in a map, unset fields give their default.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.HashMap;
import java.util.Map;

import simpleorm.dataset.SFieldScalar;

public abstract class PersistentRecord {
    private final Map<SFieldScalar<?>, Object> values = new HashMap<>();

    public abstract RecordMeta<?> getMeta();

    @SuppressWarnings("unchecked")
    public <T> T getValue(SFieldScalar<T> field) {
        return values.containsKey(field) ? (T) values.get(field) : field.getDefault();
    }

    public <T> void setValue(SFieldScalar<T> field, T value) {
        values.put(field, value);
    }
}
