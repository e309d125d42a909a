// Stand-in for the gateway platform: encodes a legacy record as a JSON object, one property per field.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldScalar;

/**
 * Writes each field of the record under its custom name, or its own name: scalar values as JSON
 * primitives (enums by name, nulls left out), references as the name of the referenced record.
 * Primary key fields and the ignored fields and references are not written; a field with its own
 * field encoder is written by that encoder only.
 */
public class DefaultRecordEncodingDelegate {
    private final Map<SFieldMeta, String> fieldNames;
    private final Set<SFieldMeta> ignoredFields;
    private final Set<ReferenceField<?>> ignoredReferences;
    private final Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders;
    private final Function<PersistentRecord, String> referenceNamer;

    public DefaultRecordEncodingDelegate(Map<SFieldMeta, String> fieldNames,
                                         Set<SFieldMeta> ignoredFields,
                                         Set<ReferenceField<?>> ignoredReferences,
                                         Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders,
                                         Function<PersistentRecord, String> referenceNamer) {
        this.fieldNames = fieldNames;
        this.ignoredFields = ignoredFields;
        this.ignoredReferences = ignoredReferences;
        this.fieldEncoders = fieldEncoders;
        this.referenceNamer = referenceNamer;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public JsonElement encodeRecord(RecordEncodingContext context) {
        PersistentRecord record = context.getPersistentRecord();
        PersistenceSession session = context.getMigrationContext().getPersistenceSession();
        JsonObject json = new JsonObject();
        for (SFieldMeta field : record.getMeta().getFields()) {
            String name = fieldNames.getOrDefault(field, field.getFieldName());
            BiConsumer<PersistentRecord, JsonObject> encoder = fieldEncoders.get(field);
            if (ignoredFields.contains(field)) {
                continue;
            } else if (encoder != null) {
                encoder.accept(record, json);
            } else if (field instanceof ReferenceField<?> ref) {
                if (!ignoredReferences.contains(ref)) {
                    findReference(session, record, ref).map(referenceNamer).ifPresent(n -> json.addProperty(name, n));
                }
            } else if (field instanceof SFieldScalar<?> scalar && !field.hasFlag(SFieldFlags.SPRIMARY_KEY)) {
                Object value = record.getValue(scalar);
                if (value instanceof Number n) {
                    json.addProperty(name, n);
                } else if (value instanceof Boolean b) {
                    json.addProperty(name, b);
                } else if (value instanceof Enum<?> e) {
                    json.addProperty(name, e.name());
                } else if (value != null) {
                    json.addProperty(name, value.toString());
                }
            }
        }
        return json;
    }

    /** The record the reference field of the given record points at, looked up in the session. */
    protected static <R extends PersistentRecord> Optional<R> findReference(PersistenceSession session,
                                                                           PersistentRecord record,
                                                                           ReferenceField<R> field) {
        List<Object> keyValues = field.getKeyFields().stream().map(f -> (Object) record.getValue(f)).toList();
        return session.find(field.getTargetMeta(), keyValues);
    }

    /** The name a record is referred to by: the value of its field named "Name" (null when it has none). */
    public static String getReferenceName(PersistentRecord record) {
        for (SFieldMeta field : record.getMeta().getFields()) {
            if (field instanceof SFieldScalar<?> scalar && "Name".equals(field.getFieldName())) {
                Object value = record.getValue(scalar);
                return value == null ? null : value.toString();
            }
        }
        return null;
    }

    /** Builds a delegate with default naming, adding field encoders. */
    public static class Builder {
        private final Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders = new HashMap<>();

        public Builder withFieldEncoder(SFieldMeta field, BiConsumer<PersistentRecord, JsonObject> encoder) {
            fieldEncoders.put(field, encoder);
            return this;
        }

        public DefaultRecordEncodingDelegate build() {
            return new DefaultRecordEncodingDelegate(Collections.emptyMap(), Collections.emptySet(),
                Collections.emptySet(), fieldEncoders, DefaultRecordEncodingDelegate::getReferenceName);
        }
    }
}
