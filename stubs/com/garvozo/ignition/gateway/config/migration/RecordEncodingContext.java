// Stand-in for the gateway platform: one legacy record being encoded to JSON during a migration.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

public class RecordEncodingContext {
    private final MigrationContext migrationContext;
    private final PersistentRecord persistentRecord;

    public RecordEncodingContext(MigrationContext migrationContext, PersistentRecord persistentRecord) {
        this.migrationContext = migrationContext;
        this.persistentRecord = persistentRecord;
    }

    public MigrationContext getMigrationContext() {
        return migrationContext;
    }

    public PersistentRecord getPersistentRecord() {
        return persistentRecord;
    }
}
