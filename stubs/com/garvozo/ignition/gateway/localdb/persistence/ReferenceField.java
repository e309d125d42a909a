// Stand-in for the gateway platform: a reference from a record to a record of another type, through key fields.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.List;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldScalar;

public class ReferenceField<R extends PersistentRecord> extends SFieldMeta {
    private final RecordMeta<R> targetMeta;
    private final List<SFieldScalar<?>> keyFields;

    /**
     * @param keyFields fields of this record holding the target's primary key values, in the target's key order
     */
    public ReferenceField(RecordMeta<?> meta, RecordMeta<R> targetMeta, String name, SFieldScalar<?>[] keyFields) {
        super(name);
        this.targetMeta = targetMeta;
        this.keyFields = List.of(keyFields);
        meta.addField(this);
    }

    public RecordMeta<R> getTargetMeta() {
        return targetMeta;
    }

    public List<SFieldScalar<?>> getKeyFields() {
        return keyFields;
    }
}
