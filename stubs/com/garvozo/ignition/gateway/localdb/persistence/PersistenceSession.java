// Stand-in for the gateway platform: an in-memory store of persistent records.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import simpleorm.dataset.SFieldScalar;

public class PersistenceSession {
    private final List<PersistentRecord> records = new ArrayList<>();

    /** Creates a record of the given type (all fields at their defaults) and keeps it in this session. */
    public <R extends PersistentRecord> R createNew(RecordMeta<R> meta) {
        R record = meta.newRecord();
        records.add(record);
        return record;
    }

    public <R extends PersistentRecord> List<R> query(RecordMeta<R> meta) {
        List<R> result = new ArrayList<>();
        for (PersistentRecord r : records) {
            if (r.getMeta() == meta) {
                result.add(meta.getRecordClass().cast(r));
            }
        }
        return result;
    }

    /** Finds the record whose primary key fields hold the given values, in key order. */
    public <R extends PersistentRecord> Optional<R> find(RecordMeta<R> meta, List<?> keyValues) {
        List<SFieldScalar<?>> keys = meta.getPrimaryKey();
        return query(meta).stream()
            .filter(r -> keyValues.equals(keys.stream().map(r::getValue).toList()))
            .findFirst();
    }
}
