/*
 * Buffers historical values in memory and writes them to one table as JDBC batch inserts committed
 * together. putValue appends under the object lock, and once a write is due it swaps in a fresh
 * buffer and writes the old one outside the lock. flush writes whatever remains while holding the
 * lock. The insert text is passed through a QueryCache made with the given quote character, with
 * column names written between $ signs.
 */
package com.garvozo.sqlhistorian.gateway.storage.processing;

import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 *  A DataHandler that simply dumps incoming values directly  to a database table, in batches.
 *
 */
public class SimpleDBTagHistoryWriter implements DataHandler {
    /**
     * Buffer size that forces a write; also the starting capacity of each new buffer.
     */
    private static final int VALUES_PER_BATCH = 5000;
    /**
     * Counts rows added since the last executeBatch; reset to 0 only after a commit.
     */
    int valsInCurBatch = 0;
    /**
     * Starts at 0, so with a positive timeout the first putValue already exceeds it and writes a
     * batch of one value.
     */
    long lastCommit;
    /**
     * Milliseconds since the last commit after which the next putValue writes the buffer even when
     * it is not full; 0 turns this trigger off.
     */
    int commitTimeout = 10000;
    Logger log;
    boolean writeValType = false;
    private final String partition;
    private final ConnectionProvider<? extends Connection> connProvider;
    private List<BasicHistoricalValue> valueBuffer;
    private QueryCache qc = new QueryCache("");

    public SimpleDBTagHistoryWriter(ConnectionProvider<? extends Connection> connProvider, String targetTable, boolean writeValType) {
        super();
        this.log = LogManager.getLogger("SQLTags.History.SimpleDBHistoryWriter");
        this.connProvider = connProvider;
        this.partition = targetTable;
        this.writeValType = writeValType;
        this.valueBuffer = new ArrayList<BasicHistoricalValue>(VALUES_PER_BATCH);
    }

    /**
     * Same as the three-argument constructor, but column names are quoted with dbQuoteChar instead
     * of an empty string.
     */
    public SimpleDBTagHistoryWriter(ConnectionProvider<? extends Connection> connProvider, String targetTable, boolean writeValType, String dbQuoteChar) {
        this(connProvider, targetTable, writeValType );
        qc = new QueryCache(dbQuoteChar);
    }

    /**
     * Negative values are raised to 0, which disables the time-based write.
     */
    public void setCommitTimeout(int ms) {
        this.commitTimeout = Math.max(0, ms);
    }


    protected Logger getLogger() {
        return log;
    }

    @Override
    public void putValue(BasicHistoricalValue inValue) throws Exception {

        List<BasicHistoricalValue> toRun = null;
        synchronized (this) {
            valueBuffer.add(inValue);

            // With the defaults, either 5000 buffered values or more than 10000 ms since
            // lastCommit triggers a write. Later callers keep adding to the new buffer while the
            // old one is written.
            if (valueBuffer.size() >= VALUES_PER_BATCH || (commitTimeout > 0 && commitTimeout < (System.currentTimeMillis() - lastCommit))) {
                toRun = valueBuffer;
                valueBuffer = new ArrayList<BasicHistoricalValue>(VALUES_PER_BATCH);
            }
        }

        if (toRun != null) {
            // Runs outside the lock; if it throws, the swapped-out values are not put back into
            // any buffer.
            runBatch(toRun);
        }
    }


    protected void runBatch(List<BasicHistoricalValue> values) throws Exception {
        Connection conn = null;
        PreparedStatement statement = null;

        try {
            conn = connProvider.getConnection();
            // Autocommit is off so that all rows of the batch commit together in one call.
            conn.setAutoCommit(false);

            statement = conn.prepareStatement(qc.getQuery("optDataInsert",
                    String.format("INSERT INTO %s($tagid$,$intvalue$,$floatvalue$,$stringvalue$,$datevalue$,$dataintegrity$,$t_stamp$%s) VALUES(?,?,?,?,?,?,?%s)",
                            partition, writeValType ? ",$vtype$" : "", writeValType ? ",?" : "")
            ));

            for (BasicHistoricalValue inValue : values) {

                int j = 1;
                statement.setInt(j++, inValue.index());

                // Only the column matching the data type gets the value, and the other three are
                // set to NULL; any other type leaves all four NULL.
                switch (inValue.getDataType()) {
                    case Integer:
                        statement.setLong(j++, TypeUtilities.toLong(inValue.getValue()));
                        statement.setNull(j++, Types.DOUBLE);
                        statement.setNull(j++, Types.VARCHAR);
                        statement.setNull(j++, Types.DATE);

                        break;
                    case Float:
                        statement.setNull(j++, Types.INTEGER);
                        statement.setDouble(j++, TypeUtilities.toDouble(inValue.getValue()));
                        statement.setNull(j++, Types.VARCHAR);
                        statement.setNull(j++, Types.DATE);
                        break;
                    case String:
                        statement.setNull(j++, Types.INTEGER);
                        statement.setNull(j++, Types.DOUBLE);
                        statement.setString(j++, TypeUtilities.toString(inValue.getValue()));
                        statement.setNull(j++, Types.DATE);
                        break;
                    case DateTime:
                        statement.setNull(j++, Types.INTEGER);
                        statement.setNull(j++, Types.DOUBLE);
                        statement.setNull(j++, Types.VARCHAR);
                        statement.setTimestamp(j++, new Timestamp(TypeUtilities.toDate(inValue.getValue()).getTime()));
                        break;
                    default:
                        statement.setNull(j++, Types.INTEGER);
                        statement.setNull(j++, Types.DOUBLE);
                        statement.setNull(j++, Types.VARCHAR);
                        statement.setNull(j++, Types.DATE);
                }

                statement.setInt(j++, DataQuality.getQualityFor(inValue.getQuality()).getIntValue());
                statement.setLong(j++, inValue.getTimestamp());

                if (writeValType) {
                    statement.setInt(j++, inValue.getValueType());
                }

                statement.addBatch();
                valsInCurBatch++;

            }

            // An empty list still opens a connection but executes and commits nothing.
            if (valsInCurBatch > 0 && statement != null) {
                statement.executeBatch();
                conn.commit();

                if (getLogger().isDebugEnabled()) {
                    // The time shown is measured from the previous commit, not from the start of
                    // this insert.
                    getLogger().debug(String.format("Insert of %d values took %s", valsInCurBatch, FormatUtil.formatDurationSince(lastCommit)));
                }

                valsInCurBatch = 0;
                lastCommit = System.currentTimeMillis();

            }
        } finally {
            DBUtilities.close(conn, statement);
        }
    }

    @Override
    public void flush() throws Exception {
        // The write runs while the lock is held, so putValue callers wait for it. The buffer is
        // replaced only after a successful write, so on failure the values stay for the next
        // flush.
        synchronized (this) {
            if (!valueBuffer.isEmpty()) {
                runBatch(valueBuffer);
                valueBuffer = new ArrayList<BasicHistoricalValue>(VALUES_PER_BATCH);
            }
        }

    }
}
