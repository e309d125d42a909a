/*
 * Registers the SQL historian type under a fixed id with name and description bundle keys,
 * supplies default settings, and builds providers from stored resource configuration. The database
 * setting is declared as a reference to a database connection resource, so the reference system
 * can read it and, through onUpdate, write it back. The init block runs once, on first access to
 * the object, before any of its methods are used.
 */
package com.garvozo.sqlhistorian.gateway.config

import com.garvozo.historian.gateway.api.Historian
import com.garvozo.historian.gateway.api.HistorianExtensionPoint
import com.garvozo.historian.gateway.api.HistorianProvider
import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.datasource.DatasourceManager
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.sqlhistorian.gateway.SqlHistorianProvider
import java.util.Optional
import kotlin.jvm.optionals.getOrNull

object SqlHistorianExtensionPoint : HistorianExtensionPoint<SqlHistorianSettings>(
    "SqlHistorian",
    "SqlHistorianSettings.HistorianType.Name",
    "SqlHistorianSettings.HistorianType.Description"
) {
    /**
     * Every field takes its constructor default, so the database name stays blank until
     * configured.
     */
    override fun defaultSettings(): Optional<SqlHistorianSettings> = Optional.of(SqlHistorianSettings())

    /**
     * A blank database is replaced with the resource name; for example, settings with a blank
     * database on resource "Main" give a provider whose database is "Main". If the config holds no
     * settings, this throws IllegalArgumentException naming the resource.
     */
    override fun createHistorianProvider(
        context: GatewayContext,
        resource: DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>>
    ): Historian<SqlHistorianSettings> =
        getSettings(resource.config())
            .getOrNull()
            ?.let { settings ->
                // Fall back to the resource name when no database is configured
                if (settings.database.isBlank()) settings.copy(database = resource.name())
                else settings
            }
            ?.let { settings ->
                SqlHistorianProvider(context, resource.name(), settings)
            }
            ?: throw IllegalArgumentException("Settings not found for resource: ${resource.name()}")

    init {
        // The reference is read from database and matched case-sensitively. On update, a copy is
        // made with the new value, and a null value throws at v!!.
        addReferenceProperty("datasource") { ref ->
            ref.targetType(DatasourceManager.DATABASE_CONNECTION_RESOURCE)
                .value { it.database }
                .caseSensitive(true)
                .onUpdate { t, v -> t.copy(database = v!!) }
        }
        // Registers SqlHistorianSettings with the shared BundleUtil instance.
        BundleUtil.get().addBundle(SqlHistorianSettings::class.java)
    }
}
