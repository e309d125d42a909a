// Stand-in for the gateway platform: turns legacy profile records of one type into config resources.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

public interface IdbMigrationStrategy {

    /** The legacy profile type whose records this strategy migrates. */
    String getProfileType();

    /** The resource type the migrated configs belong to. */
    String getResourceType();

    /** The config JSON of the resource that replaces the given legacy profile record. */
    JsonObject migrate(MigrationContext context, PersistentRecord profile);
}
