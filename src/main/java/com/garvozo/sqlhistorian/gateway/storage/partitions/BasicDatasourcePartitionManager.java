package com.garvozo.sqlhistorian.gateway.storage.partitions;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;
import com.garvozo.sqlhistorian.gateway.storage.TagHistoryTables.PartitionIndex;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the partition index of one system for history queries. It never creates anything, so a
 * time that no partition covers gives null.
 */
public class BasicDatasourcePartitionManager implements PartitionManager {
    private static final Comparator<Partition> BY_START = Comparator.comparingLong(Partition::getStart);

    protected static final LoggerEx logger = LoggerEx.newBuilder().build("tags.history.partitions");
    protected final GatewayContext context;
    protected final String queryId;
    protected final String datasource;
    protected final int systemId;
    private final QueryCache qCache;

    public BasicDatasourcePartitionManager(GatewayContext context, String queryId, String datasource, int systemId) {
        this.context = context;
        this.queryId = queryId;
        this.datasource = datasource;
        this.systemId = systemId;
        Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        // The datasource is looked up once. Without it or its translator, the cache is given a
        // null quote character.
        qCache = new QueryCache(ds != null && ds.getTranslator() != null ? ds.getTranslator().getColumnQuoteChar() : null);
    }

    protected QueryCache getQueryCache() {
        return qCache;
    }

    protected SRConnection getConnection() throws SQLException {
        return context.getDatasourceManager().getConnection(datasource);
    }

    @Override
    public void initialize() throws Exception {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public Partition getPartition(long time, long blockSize) throws Exception {
        // The time fills both bounds of the query, and only the first row is read.
        List<Partition> found = blockSize > 0
                ? query("part_exact", PartitionIndex.queryPartitionExactResolution(), 1, systemId, time, time, (int) blockSize)
                : query("part_raw", PartitionIndex.queryPartitionRawResolution(), 1, systemId, time, time);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public List<Partition> getPartitions(long start, long end, long windowSize) throws Exception {
        // Overlapping [start, end] means starting at or before the end and ending at or after the start.
        if (windowSize <= 0) {
            // End comes before start in the parameters, one for each side of the overlap test. A
            // limit of 0 reads every row.
            return query("parts_raw", PartitionIndex.queryPartitionRawResolution(), 0, systemId, end, start);
        }
        // Clamped before the cast, so a window of 3000000000 ms becomes 2147483647 instead of
        // wrapping to a negative int.
        List<Partition> found = query("parts_window", PartitionIndex.queryPartitionWithResolution(), 0,
                systemId, end, start, (int) Math.min(windowSize, Integer.MAX_VALUE));

        // The coarsest blocks are taken first and raw partitions last; a partition is left out
        // when the ones already taken cover its part of the range.
        found.sort(Comparator.comparingInt(Partition::getBlockSize).reversed());
        List<Partition> ret = new ArrayList<>();
        for (Partition p : found) {
            // Each partition is clipped to the range, so coverage outside [start, end] does not
            // count. Example: take a block partition [0,999] and a raw one [0,1999] for range
            // [0,1999]. The block is taken first, and the raw one is taken too, as 1000 to 1999 is
            // still open.
            if (!isCovered(ret, Math.max(start, p.getStart()), Math.min(end, p.getEnd()))) {
                ret.add(p);
                // Re-sorted after each add because isCovered needs the list in start order.
                ret.sort(BY_START);
            }
        }
        // The query executor skips time it has already read, so among partitions starting
        // together the pre-processed one must come first.
        ret.sort(BY_START.thenComparing(Comparator.comparingInt(Partition::getBlockSize).reversed()));
        if (logger.isDebugEnabled()) {
            logger.debugf("(id=%s) Partitions for [%d,%d] with window %d: %s", queryId, start, end, windowSize, ret);
        }
        return ret;
    }

    /**
     * True when the partitions, sorted by start, cover every millisecond from start to end.
     */
    private static boolean isCovered(List<Partition> sorted, long start, long end) {
        // next is the first millisecond not yet covered.
        long next = start;
        for (Partition p : sorted) {
            // In start order, no later partition can fill a gap before next.
            if (p.getStart() > next) {
                break;
            }
            // A partition ending before next adds nothing.
            if (p.getEnd() >= next) {
                if (p.getEnd() >= end) {
                    return true;
                }
                // Reached only when p ends before end, so adding 1 cannot overflow. Example: [0,9]
                // then [10,19] cover [0,19], with next going 0, then 10, then true.
                next = p.getEnd() + 1;
            }
        }
        // Also reached for an empty list.
        return false;
    }

    @Override
    public List<Partition> getOlderPartitions(long time, long blockSize, int count) throws Exception {
        return query("parts_prev", PartitionIndex.queryPreviousPartitions(), count, systemId, time, (int) blockSize);
    }

    @Override
    public List<Partition> getMostRecentPartitions(int count, long blockSize) throws Exception {
        return query("parts_recent", PartitionIndex.queryRecentPartitions(), count, systemId, (int) blockSize);
    }

    @Override
    public int dropPartitions(long endedBefore) throws Exception {
        List<Partition> old = query("parts_old", PartitionIndex.queryOldPartitions(), 0, systemId, endedBefore);
        int dropped = 0;
        SRConnection conn = getConnection();
        try {
            for (Partition p : old) {
                // The name is formatted into the statement, so only plain table names are dropped.
                if (!p.getName().matches("[\\w.]+")) {
                    logger.warnf("Partition '%s' has an invalid table name and will not be dropped.", p.getName());
                    continue;
                }
                try {
                    // The table is dropped before its index row. If deleting the row fails, the
                    // table is already gone, the row stays, and the partition is not counted.
                    conn.runPrepUpdate("DROP TABLE " + p.getName());
                    conn.runPrepUpdate(qCache.getQuery("part_delete", PartitionIndex.queryDeleteOldPartition()), systemId, p.getName());
                    dropped++;
                    logger.infof("Dropped partition %s.", p);
                } catch (SQLException e) {
                    // A failure on one partition is logged, and the rest are still tried.
                    logger.error(String.format("Could not drop partition '%s'.", p.getName()), e);
                }
            }
        } finally {
            DBUtilities.close(conn);
        }
        return dropped;
    }

    /**
     * Runs one of the index queries and reads its rows (name, start, end, block size, flags).
     *
     * @param limit the most rows to read, or 0 for all of them
     */
    protected List<Partition> query(String key, String sql, int limit, Object... params) throws Exception {
        List<Partition> ret = new ArrayList<>();
        SRConnection conn = getConnection();
        try {
            String q = qCache.getQuery(key, sql);
            Dataset ds = limit > 0 ? conn.runPrepLimitQuery(q, limit, params) : conn.runPrepQuery(q, params);
            for (int i = 0; i < ds.getRowCount(); i++) {
                // Columns are read by position: name, start, end, block size, flags.
                ret.add(new Partition(TypeUtilities.toString(ds.getValueAt(i, 0)),
                        TypeUtilities.toLong(ds.getValueAt(i, 1)),
                        TypeUtilities.toLong(ds.getValueAt(i, 2)),
                        intOrZero(ds.getValueAt(i, 3)),
                        intOrZero(ds.getValueAt(i, 4))));
            }
        } finally {
            DBUtilities.close(conn);
        }
        return ret;
    }

    private static int intOrZero(Object value) {
        // A null block size or flags column reads as 0, meaning raw data or no flags.
        return value == null ? 0 : TypeUtilities.toInteger(value);
    }
}
