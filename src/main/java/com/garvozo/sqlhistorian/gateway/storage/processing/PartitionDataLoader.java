package com.garvozo.sqlhistorian.gateway.storage.processing;

import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.sqlhistorian.gateway.storage.TagHistoryTables;
import com.garvozo.sqlhistorian.gateway.storage.partitions.Partition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PartitionDataLoader implements DataProvider {
    /**
     * Rows fetched per query; a full page means more rows may remain in the same partition.
     */
    private static final int ROW_PER_ITER = 250000;

    private final List<Partition> partitions;
    private final ConnectionProvider<?> connProvider;
    private BasicHistoricalValue next;
    private boolean includeOrder = true;

    Connection valueConn = null;
    PreparedStatement valueStmt = null;
    ResultSet valueRS = null;
    boolean didRun = false;
    long lastTime = 0;
    int lastTagId = Integer.MIN_VALUE;
    int rowsInThisIter = 0;
    int curParPos = -1;
    String readQuery;
    Logger log = LogManager.getLogger("SQLTags.History.PartitionDataLoader");

    public PartitionDataLoader(ConnectionProvider<?> connProvider, List<Partition> partitions, DBTranslator translator) {
        super();
        this.partitions = partitions;
        this.connProvider = connProvider;
        String colQuoteChar = translator == null ? "" : translator.getColumnQuoteChar();
        // includeOrder is read here in the constructor, so setIncludeOrderClause has no effect on
        // a loader that already exists.
        readQuery = createReadQuery(colQuoteChar, includeOrder);

        if (translator != null) {
            readQuery = translator.applyLimit(readQuery, ROW_PER_ITER);
        } else {
            readQuery += " LIMIT " + ROW_PER_ITER;
        }
    }

    private String createReadQuery(String colQuoteChar, boolean includeOrder) {
        StringBuilder sb = new StringBuilder("SELECT ");

        sb.append("a.").append(addQuoteChar(TagHistoryTables.TagValues.TAGID, colQuoteChar)).append(",");
        sb.append("a.").append(addQuoteChar(TagHistoryTables.TagValues.INTVALUE, colQuoteChar)).append(",");
        sb.append("a.").append(addQuoteChar(TagHistoryTables.TagValues.FLOATVALUE, colQuoteChar)).append(",");
        sb.append("a.").append(addQuoteChar(TagHistoryTables.TagValues.STRINGVALUE, colQuoteChar)).append(",");
        sb.append("a.").append(addQuoteChar(TagHistoryTables.TagValues.DATEVALUE, colQuoteChar)).append(",");
        sb.append("a.").append(addQuoteChar(TagHistoryTables.TagValues.TIMESTAMP, colQuoteChar)).append(",");
        sb.append("a.").append(addQuoteChar(TagHistoryTables.TagValues.QUALITY, colQuoteChar)).append(",");
        sb.append("b.").append(addQuoteChar(TagHistoryTables.TagRecord.DATATYPE, colQuoteChar));

        // The %s is filled with the partition table name in runQuery; the parameters are the
        // lower time bound, twice, and the tag id after which rows at that time are read.
        sb.append(" FROM %s a, sqlth_te b WHERE ");
        sb.append("b.").append(addQuoteChar(TagHistoryTables.TagRecord.ID, colQuoteChar));
        sb.append("=a.").append(addQuoteChar(TagHistoryTables.TagValues.TAGID, colQuoteChar)).append(" and (a.");
        sb.append(addQuoteChar(TagHistoryTables.TagValues.TIMESTAMP, colQuoteChar)).append(">? or (a.");
        sb.append(addQuoteChar(TagHistoryTables.TagValues.TIMESTAMP, colQuoteChar)).append("=? and a.");
        sb.append(addQuoteChar(TagHistoryTables.TagValues.TAGID, colQuoteChar)).append(">?))");

        if(includeOrder)
            sb.append(" ORDER BY a.").append(addQuoteChar(TagHistoryTables.TagValues.TIMESTAMP, colQuoteChar)).append(" ASC, a.")
                    .append(addQuoteChar(TagHistoryTables.TagValues.TAGID, colQuoteChar)).append(" ASC");

        return sb.toString();
    }

    private String addQuoteChar(String s, String quoteChar) {
        return quoteChar + s + quoteChar;
    }

    /**
     * Limits the query used by this PartitionDataLoader to values starting at the given time.
     * @param time The earliest time that should be collected from the database.
     */
    public void setStartTime(long time) {
        lastTime = time;
    }

    protected Logger getLogger() {
        return log;
    }

    /**
     * Override to for DBs we need to worry about installing an order by clause.
     * If this is set to true, data is guaranteed to be returned in ascending timestamp order.
     * However, this can cause performance issues in some databases, so if the data's already ordered,
     * this should be false.
     */
    public void setIncludeOrderClause(boolean value) {
        includeOrder = value;
    }

    public long nextTime() {
        // Returns -1 when there is no current value.
        return next == null ? -1 : next.getTimestamp();
    }

    @Override
    public BasicHistoricalValue nextValue() throws Exception {
        try {
            moveForward();
        } catch (Exception e) {
            // Database resources are released before the error propagates.
            close();
            throw e;
        }
        return next;
    }

    /**
     * Advance to the next item.
     *
     * @throws Exception
     */
    protected void moveForward() throws Exception {
        if (valueRS == null || !valueRS.next()) {
            // Moves on while partitions remain unread, or while the last page came back full and
            // may have more rows.
            if (curParPos < partitions.size() - 1 || (next != null && rowsInThisIter == ROW_PER_ITER)) {
                // Only a short page moves to the next partition, read from the last timestamp on;
                // a full page reruns the same partition after its last row (timestamp, tag id).
                if (rowsInThisIter < ROW_PER_ITER) {
                    curParPos++;
                    lastTagId = Integer.MIN_VALUE;
                } else {
                    lastTagId = next.index();
                }
                rowsInThisIter = 0;
                if (next != null)
                    lastTime = next.getTimestamp();
                runQuery();
                // Recursion handles an empty result by moving straight on to the next partition.
                moveForward();
            } else {
                close();
                next = null;
            }
        } else {
            next = getValueFromRS(valueRS);
            rowsInThisIter++;
        }
    }

    protected void runQuery() throws Exception {
        close();
        long start = System.currentTimeMillis();
        valueConn = connProvider.getConnection();
        getLogger().debug(String.format("Starting data partition query for %d rows starting at time %s", ROW_PER_ITER, lastTime));
        valueStmt = valueConn.prepareStatement(String.format(readQuery, partitions.get(curParPos).getName()));
        valueStmt.setLong(1, lastTime);
        valueStmt.setLong(2, lastTime);
        valueStmt.setInt(3, lastTagId);
        valueRS = valueStmt.executeQuery();
        getLogger().debug(String.format("Partition data query finished in %s", FormatUtil.formatDurationSince(start)));
    }

    /**
     * Closes any open queries, connections, etc that are currently in use.
     */
    @Override
    public void close() {
        DBUtilities.close(valueRS);
        DBUtilities.close(valueConn, valueStmt);
        valueRS = null;
        valueStmt = null;
        valueConn = null;
    }

    protected BasicHistoricalValue getValueFromRS(ResultSet rs) throws Exception {
        BasicHistoricalValue.Builder ret = new BasicHistoricalValue.Builder();
        Integer tagId = rs.getInt(1);

        // A null tag id returns null, which callers read as the end of the data.
        if (rs.wasNull())
            return null;

        DataTypeClass readType = DataTypeClass.getTypeForValue(rs.getInt(8));
        ret.setTagId(tagId);
        ret.setDataType(readType);

        Object o;

        switch (readType) {
            case Integer:
                o = rs.getLong(2);
                break;
            case Float:
                o = rs.getDouble(3);
                break;
            case String:
                o = rs.getString(4);
                break;
            case DateTime:
                o = rs.getTimestamp(5);
                break;
            default:
                // Unknown data types carry a null value.
                o = null;
        }

        ret.setValue(o);
        ret.setQuality(DataQuality.getQualityFor(rs.getInt(7)).getQualityCode());
        ret.setTimestamp(rs.getLong(6));

        return ret.build();
    }

}
