// Stand-in for the gateway platform: migrates a legacy profile record plus its settings record into one config JSON.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import simpleorm.dataset.SFieldMeta;

/**
 * The config JSON is the profile record's encoding followed by the encoding of the settings record that
 * refers to the profile (when there is one).
 */
public class ExtensionPointRecordMigrationStrategy implements IdbMigrationStrategy {
    private final String profileType;
    private final String resourceType;
    private final RecordMeta<?> profileMeta;
    private final DefaultRecordEncodingDelegate profileEncoder;
    private final RecordMeta<?> settingsMeta;
    private final DefaultRecordEncodingDelegate settingsEncoder;

    private ExtensionPointRecordMigrationStrategy(Builder b) {
        this.profileType = b.profileType;
        this.resourceType = b.resourceType;
        this.profileMeta = b.profileMeta;
        this.profileEncoder = b.profileEncoder.build();
        this.settingsMeta = b.settingsMeta;
        this.settingsEncoder = b.settingsEncoder;
    }

    public static Builder newBuilder(String profileType) {
        return new Builder(profileType);
    }

    @Override
    public String getProfileType() {
        return profileType;
    }

    @Override
    public String getResourceType() {
        return resourceType;
    }

    @Override
    public JsonObject migrate(MigrationContext context, PersistentRecord profile) {
        JsonObject json = (JsonObject) profileEncoder.encodeRecord(new RecordEncodingContext(context, profile));
        findSettings(context.getPersistenceSession(), profile).ifPresent(settings -> {
            JsonElement encoded = settingsEncoder.encodeRecord(new RecordEncodingContext(context, settings));
            for (Map.Entry<String, JsonElement> e : ((JsonObject) encoded).entrySet()) {
                json.add(e.getKey(), e.getValue());
            }
        });
        return json;
    }

    /**
     * The settings record whose reference to the profile type holds the given profile's key (whether or not the
     * session holds that profile record).
     */
    private Optional<PersistentRecord> findSettings(PersistenceSession session, PersistentRecord profile) {
        List<Object> profileKey = profileMeta.getPrimaryKey().stream().map(f -> (Object) profile.getValue(f)).toList();
        for (SFieldMeta field : settingsMeta.getFields()) {
            if (field instanceof ReferenceField<?> ref && ref.getTargetMeta() == profileMeta) {
                for (PersistentRecord settings : session.query(settingsMeta)) {
                    List<Object> key = ref.getKeyFields().stream().map(f -> (Object) settings.getValue(f)).toList();
                    if (profileKey.equals(key)) {
                        return Optional.of(settings);
                    }
                }
            }
        }
        return Optional.empty();
    }

    public static class Builder {
        private final String profileType;
        private String resourceType;
        private RecordMeta<?> profileMeta;
        private final DefaultRecordEncodingDelegate.Builder profileEncoder = DefaultRecordEncodingDelegate.newBuilder();
        private RecordMeta<?> settingsMeta;
        private DefaultRecordEncodingDelegate settingsEncoder;

        private Builder(String profileType) {
            this.profileType = profileType;
        }

        public Builder resourceType(String resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder profileMeta(RecordMeta<?> profileMeta) {
            this.profileMeta = profileMeta;
            return this;
        }

        /** Customizes the encoding of the profile record (e.g. with field encoders). */
        public Builder profileEncoder(Consumer<DefaultRecordEncodingDelegate.Builder> configure) {
            configure.accept(profileEncoder);
            return this;
        }

        public Builder settingsMeta(RecordMeta<?> settingsMeta) {
            this.settingsMeta = settingsMeta;
            return this;
        }

        public Builder withSettingsEncoder(DefaultRecordEncodingDelegate settingsEncoder) {
            this.settingsEncoder = settingsEncoder;
            return this;
        }

        public ExtensionPointRecordMigrationStrategy build() {
            return new ExtensionPointRecordMigrationStrategy(this);
        }
    }
}
