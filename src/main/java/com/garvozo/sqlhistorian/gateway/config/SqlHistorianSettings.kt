/*
 * Holds immutable settings for the SQL historian: a database name, nested partitioning and pruning
 * groups, a store-change flag and a stale multiplier. Each field has a default and a
 * DescriptionKey annotation. Changes are made only through copy, as the extension point does when
 * it fills in a blank database or updates the datasource reference.
 */
package com.garvozo.sqlhistorian.gateway.config

import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.ignition.common.util.TimeUnits
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey

/**
 * Because every field has a default, SqlHistorianSettings() builds a complete default instance. No
 * field is range-checked here.
 */
data class SqlHistorianSettings(
    @DescriptionKey("SqlHistorianSettings.Database.Description")
    val database: String = "",

    @DescriptionKey("SqlHistorianSettings.Partitioning.Description")
    val partition: Partition = Partition(),

    @DescriptionKey("SqlHistorianSettings.Pruning.Description")
    val pruning: Pruning = Pruning(),

    @DescriptionKey("SqlHistorianSettings.UseSCE.Description")
    val trackSce: Boolean = true,

    @DescriptionKey("SqlHistorianSettings.StaleMultiplier.Description")
    val staleMultiplier: Int = 2
) : HistorianSettings {
    /**
     * size pairs with sizeUnits, and the default is 1 MONTH. Optimized partitions are off by
     * default; their window is given in seconds and defaults to 60.
     */
    data class Partition(
        @DescriptionKey("SqlHistorianSettings.PartitioningEnabled.Description")
        val enabled: Boolean = true,

        @DescriptionKey("SqlHistorianSettings.PartitionSize.Description")
        val size: Int = 1,

        @DescriptionKey("SqlHistorianSettings.PartitionSizeUnits.Description")
        val sizeUnits: TimeUnits = TimeUnits.MONTH,

        @DescriptionKey("SqlHistorianSettings.OptimizedPartitionsEnabled.Description")
        val optimized: Boolean = false,

        @DescriptionKey("SqlHistorianSettings.OptimizedWindowSizeSec.Description")
        val optimizedWindowSeconds: Int = 60,
    )

    /**
     * Pruning is off by default. age pairs with ageUnits, and the default is 1 YEAR. Zero or
     * negative ages are not rejected by this constructor.
     */
    data class Pruning(
        @DescriptionKey("SqlHistorianSettings.PruningEnabled.Description")
        val enabled: Boolean = false,

        @DescriptionKey("SqlHistorianSettings.PruneAge.Description")
        val age: Int = 1,

        @DescriptionKey("SqlHistorianSettings.PruneAgeUnits.Description")
        val ageUnits: TimeUnits = TimeUnits.YEAR
    )
}
