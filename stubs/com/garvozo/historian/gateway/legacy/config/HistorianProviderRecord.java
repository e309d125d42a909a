// Stand-in for the gateway platform: legacy record of a historian profile (id, name, profile type).
package com.garvozo.historian.gateway.legacy.config;

import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;

public class HistorianProviderRecord extends PersistentRecord {
    public static final RecordMeta<HistorianProviderRecord> META =
        new RecordMeta<>(HistorianProviderRecord.class, "TagHistoryProviders");

    public static final LongField Id = new LongField(META, "Id", SFieldFlags.SPRIMARY_KEY);
    public static final StringField Name = new StringField(META, "Name");
    public static final StringField Type = new StringField(META, "Type");

    public String getName() {
        return getValue(Name);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
