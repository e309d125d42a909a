// Stand-in for the gateway platform: what a record migration runs against (the legacy records' session).
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;

public class MigrationContext {
    private final PersistenceSession persistenceSession;

    public MigrationContext(PersistenceSession persistenceSession) {
        this.persistenceSession = persistenceSession;
    }

    public PersistenceSession getPersistenceSession() {
        return persistenceSession;
    }
}
