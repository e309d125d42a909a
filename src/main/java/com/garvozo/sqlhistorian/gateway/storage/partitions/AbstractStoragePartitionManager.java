package com.garvozo.sqlhistorian.gateway.storage.partitions;

import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.sqlhistorian.gateway.storage.TagHistoryTables.PartitionIndex;
import com.garvozo.sqlhistorian.gateway.storage.TagHistoryTables.TagValues;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the partition managers used for storage. A subclass lays the partitions out over time;
 * this class creates a partition's table and index row the first time a value needs it.
 */
public abstract class AbstractStoragePartitionManager extends BasicDatasourcePartitionManager {
    /**
     * Partitions already found or created, keyed by table name, so the index is queried at most
     * once per name. It is only touched under this object's lock.
     */
    private final Map<String, Partition> known = new HashMap<>();

    protected AbstractStoragePartitionManager(GatewayContext context, String datasourceName, int systemId) {
        // No query id is given. The id only appears in the debug log of getPartitions.
        super(context, null, datasourceName, systemId);
    }

    /**
     * The partition of this layout holding the time, with its table name and span.
     */
    protected abstract Partition layout(long time, int blockSize);

    /**
     * Raw tables are sqlt_data_[system]_[suffix], pre-processed ones sqlt_pp_[system]_[block size]_[suffix].
     */
    protected String tableName(int blockSize, String suffix) {
        String name = blockSize > 0 ? "sqlt_pp_" + systemId + "_" + blockSize : "sqlt_data_" + systemId;
        return suffix == null ? name : name + "_" + suffix;
    }

    @Override
    public synchronized void initialize() {
        known.clear();
    }

    @Override
    public synchronized void shutdown() {
        known.clear();
    }

    @Override
    public synchronized Partition getPartition(long time, long blockSize) throws Exception {
        // Block sizes are handled as int from here on, and the cast keeps only the low 32 bits.
        Partition p = layout(time, (int) blockSize);
        Partition ret = known.get(p.getName());
        if (ret == null) {
            // A partition made by an earlier run is found in the index and reused instead of being
            // created again.
            List<Partition> found = query("part_by_name", PartitionIndex.queryPartitionByName(), 1, systemId, p.getName());
            // A found row's span and flags come from the index, not from the layout.
            ret = found.isEmpty() ? create(p) : found.get(0);
            known.put(ret.getName(), ret);
        }
        return ret;
    }

    @Override
    public synchronized int dropPartitions(long endedBefore) throws Exception {
        // Cleared so that a partition dropped here is not served from the cache after its table is
        // gone. The next value for it creates it again.
        known.clear();
        return super.dropPartitions(endedBefore);
    }

    /**
     * Creates the table, then its index row, so readers never find a row without its table.
     */
    protected Partition create(Partition p) throws Exception {
        SRConnection conn = getConnection();
        try {
            DBTableSchema schema = new DBTableSchema(p.getName(), context.getDatasourceManager().getDatasource(datasource).getTranslator());
            schema.addRequiredColumn(TagValues.TAGID, DataType.Int4, EnumSet.of(ColumnProperty.PrimaryKey));
            schema.addRequiredColumn(TagValues.INTVALUE, DataType.Int8, null);
            schema.addRequiredColumn(TagValues.FLOATVALUE, DataType.Float8, null);
            schema.addRequiredColumn(TagValues.STRINGVALUE, DataType.String, null);
            schema.addRequiredColumn(TagValues.DATEVALUE, DataType.DateTime, null);
            schema.addRequiredColumn(TagValues.QUALITY, DataType.Int4, null);
            // Tag id and timestamp together form the key, so a tag holds one value per
            // millisecond.
            schema.addRequiredColumn(TagValues.TIMESTAMP, DataType.Int8, EnumSet.of(ColumnProperty.PrimaryKey, ColumnProperty.Indexed));
            if (p.getBlockSize() > 0) {
                // Each window stores several value types at the same tag and time.
                schema.addRequiredColumn(TagValues.VALUE_TYPE, DataType.Int4, EnumSet.of(ColumnProperty.PrimaryKey));
            }
            // If this throws, no index row is written and nothing is cached, so the next call
            // tries again.
            schema.verifyAndUpdate(conn);
            conn.runPrepUpdate(getQueryCache().getQuery("part_create", PartitionIndex.queryCreatePartition()),
                    p.getName(), systemId, p.getStart(), p.getEnd(), p.getBlockSize());
        } finally {
            DBUtilities.close(conn);
        }
        logger.infof("Created partition %s for system %d on '%s'.", p, systemId, datasource);
        return p;
    }
}
