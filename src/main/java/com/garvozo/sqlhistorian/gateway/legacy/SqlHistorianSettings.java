/*
 * Declares a legacy persistent settings record for the "TagHistorianProviderSettings" table, with
 * one row for each profile id. Each static field registers a column against META with a default
 * value. Together the columns cover partitioning, optimized partitions, pruning, SCE tracking and
 * a stale multiplier.
 */
package com.garvozo.sqlhistorian.gateway.legacy;

import com.garvozo.historian.gateway.legacy.config.HistorianProviderRecord;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

@Deprecated(since = "8.3")
public class SqlHistorianSettings extends PersistentRecord {

    /**
     * META must be declared before the fields below, because Java runs static initializers in
     * textual order and each field passes META to its constructor.
     */
    public static final RecordMeta<SqlHistorianSettings> META = new RecordMeta<>(SqlHistorianSettings.class, "TagHistorianProviderSettings");

    /**
     * The primary key is also the only key column of the Profile reference, so a settings row
     * shares its key with the referenced HistorianProviderRecord.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<HistorianProviderRecord> Profile = new ReferenceField<>(
        META,
        HistorianProviderRecord.META,
        "Profile",
        new SFieldScalar[]{ProfileId}
    );

    public static final BooleanField PartitioningEnabled =
            new BooleanField(META, "PartitioningEnabled")
                    .setDefault(true);

    /**
     * This value is read together with PartitionSizeUnits, so the defaults of 1 and MONTH give a
     * partition size of one month.
     */
    public static final IntField PartitionSize =
            new IntField(META, "PartitionSize")
                    .setDefault(1);

    public static final EnumField<TimeUnits> PartitionSizeUnits =
            new EnumField<>(META, "PartitionSizeUnits", TimeUnits.class)
                    .setDefault(TimeUnits.MONTH);

    public static final BooleanField OptimizedPartitionsEnabled =
            new BooleanField(META, "OptimizedPartitionsEnabled")
                    .setDefault(false);

    /**
     * The default of 60 applies whether or not OptimizedPartitionsEnabled, which defaults to
     * false, is turned on.
     */
    public static final IntField OptimizedWindowSizeSec =
            new IntField(META, "OptimizedWindowSizeSec")
                    .setDefault(60);

    public static final BooleanField PruningEnabled =
            new BooleanField(META, "PruningEnabled")
                    .setDefault(false);

    /**
     * This value is read together with PruneAgeUnits, so the defaults of 1 and YEAR give a prune
     * age of one year, and it is only relevant once PruningEnabled, false by default, is set.
     */
    public static final IntField PruneAge =
            new IntField(META, "PruneAge")
                    .setDefault(1);

    public static final EnumField<TimeUnits> PruneAgeUnits =
            new EnumField<>(META, "PruneAgeUnits", TimeUnits.class)
                    .setDefault(TimeUnits.YEAR);

    public static final BooleanField TrackSCE =
            new BooleanField(META, "TrackSCE")
                    .setDefault(true);

    public static final IntField StaleMultiplier =
            new IntField(META, "StaleMultiplier")
                    .setDefault(2);

    /**
     * Every instance returns the same static META, so every record maps to the single table and
     * column set declared above.
     */
    @Override
    public RecordMeta<?> getMeta() {

        return META;
    }
}
