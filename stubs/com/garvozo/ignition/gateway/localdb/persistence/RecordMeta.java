// Stand-in for the gateway platform: describes one persistent record type (its table and fields).
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldScalar;

public class RecordMeta<R extends PersistentRecord> {
    private final Class<R> recordClass;
    private final String tableName;
    private final List<SFieldMeta> fields = new ArrayList<>();

    public RecordMeta(Class<R> recordClass, String tableName) {
        this.recordClass = recordClass;
        this.tableName = tableName;
    }

    void addField(SFieldMeta field) {
        fields.add(field);
    }

    /** The fields in declaration order. */
    public List<SFieldMeta> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public List<SFieldScalar<?>> getPrimaryKey() {
        List<SFieldScalar<?>> keys = new ArrayList<>();
        for (SFieldMeta f : fields) {
            if (f instanceof SFieldScalar<?> s && f.hasFlag(SFieldFlags.SPRIMARY_KEY)) {
                keys.add(s);
            }
        }
        return keys;
    }

    public Class<R> getRecordClass() {
        return recordClass;
    }

    R newRecord() {
        try {
            return recordClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a record of " + recordClass.getName(), e);
        }
    }

    @Override
    public String toString() {
        return tableName;
    }
}
