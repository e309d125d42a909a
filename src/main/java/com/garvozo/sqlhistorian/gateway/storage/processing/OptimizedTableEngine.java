package com.garvozo.sqlhistorian.gateway.storage.processing;

import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;
import com.garvozo.sqlhistorian.gateway.storage.TagHistoryTables;
import com.garvozo.sqlhistorian.gateway.storage.partitions.Partition;
import com.garvozo.sqlhistorian.gateway.storage.partitions.PartitionManager;
import com.garvozo.sqlhistorian.gateway.storage.processing.processors.MovingWindowProcessor;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This is the main class that handles the optimization process in SQL History. It gets a historical tag write value
 * then processes it and writes it to the optimized historical table.
 */
public class OptimizedTableEngine implements DataHandler {
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.history.optimized.engine.partitions");

    // These are all set in the constructor. These are stateless and don't need to be synced or anything.
    private final PartitionManager pMgr;

    /**
     * Written by the background start task and read under the lock in isAccepting.
     */
    private volatile boolean caughtUp = false;

    private final GatewayContext context;
    private final String datasource;
    private final long windowSizeMS;

    // True if the engine is running, false otherwise. The guarantee of this value is that:
    //     For every true you'll get a false, until the true is revoked, and then you won't get any more true.
    //     As long as this is false, any values you give it can be dumped on the floor.
    private boolean started = false;
    private DataProcessHandler processHandler = null;
    private TagAggregateProcessor<MovingWindowProcessor> processor = null;
    private MovingWindowProcessor.MovingWindowProcessFactory processorFactory = null;
    private QueryCache qCache;

    public OptimizedTableEngine(GatewayContext context, String dsName, long sizeMS, PartitionManager pMgr) {
        this.context = context;
        this.datasource = dsName;
        this.pMgr = pMgr;
        this.windowSizeMS = sizeMS;
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    protected PartitionManager getPartitionManager() {
        return pMgr;
    }

    protected long getWindowSize() {
        return windowSizeMS;
    }

    public SRConnection getConnection() throws SQLException {
        return context.getDatasourceManager().getConnection(datasource);
    }

    protected String getDSQuoteChar() {
        Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        DBTranslator tran = ds == null ? null : ds.getTranslator();
        return tran == null ? "" : tran.getColumnQuoteChar();
    }

    public boolean isAccepting() {
        synchronized (this) {
            // Values count as accepted only once started and the catch-up from raw partitions has
            // finished.
            return started && caughtUp;
        }
    }

    /**
     * Should be called immediately after creating a new OptimizedTableEngine to get processing started
     */
    public void startup() {
        getLogger().debug("The optimized table engine is starting.");
        // The window size is cast to int, so sizes above Integer.MAX_VALUE milliseconds, about
        // 24.8 days, wrap.
        processorFactory = new MovingWindowProcessor.MovingWindowProcessFactory((int) windowSizeMS);
        processor = new TagAggregateProcessor<>(processorFactory);
        DataHandler handler = new PartitionManagingWriter();
        // The processing chain is built before the background catch-up is scheduled, so catchup
        // always finds it in place.
        started = true;
        processHandler = new DataProcessHandler(processor, handler);
        Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        // Unlike getDSQuoteChar, this assumes that a datasource that exists always has a
        // translator.
        qCache = new QueryCache(ds == null ? "" : ds.getTranslator().getColumnQuoteChar());
        // Catch-up runs off the calling thread; isAccepting stays false until it succeeds.
        context.getExecutionManager().executeOnce(this::asyncStart);
    }

    /**
     * Should be called immediately before removing a reference to this engine.
     */
    public void shutdown() {
        synchronized (this) {
            // Rows of finished windows still buffered are written, so the next catch-up resumes
            // after them. A catch-up still running flushes them itself.
            if (isAccepting()) {
                try {
                    processHandler.flush();
                } catch (Exception e) {
                    getLogger().error("Error writing buffered values to the optimized tables.", e);
                }
            }
            started = false;
        }
    }

    /**
     * Performs a runScalarQuery to get the last timestamp written,
     * then catches up with all partitions in the window size.
     * During this time, will be writing data to the optimized tables as it comes in from the logs.
     */
    protected void asyncStart() {
        try {
            catchup();
            // Stays false when catch-up throws, so the engine never accepts values until it is
            // restarted.
            caughtUp = true;
        } catch (Exception e) {
            getLogger().error("Error starting optimized table engine. Optimized tables will not be updated until the system is restarted.", e);
        }
    }

    /**
     * Loops from the last place an optimized table was updated to the most recently written partition.
     * Reads data values from raw partitions and pushes it through the optimization processor and into the optimized table.
     *
     * @throws Exception
     */
    protected void catchup() throws Exception {
        long start = System.currentTimeMillis();
        long cnt = 0;
        long rawMaxTime = 0;
        int pctDone = 0;
        List<Partition> recent = pMgr.getMostRecentPartitions(1, windowSizeMS);
        if (CollectionUtils.isEmpty(recent)) {
            // With no recent partition, the partition covering the current time is used as the
            // starting point.
            recent = Collections.singletonList(pMgr.getPartition(System.currentTimeMillis(), windowSizeMS));
        }

        // TODO We'll need to get the max t_stamp from any of the optimized tables.
        // That can be done easily enough with a select max(t_stamp) from <part name>
        // but there's some hitches like:
        //   - What happens if an optimized table doesn't exist?
        //   - What if the optimized table was dropped for some reason?
        //   - What if this is distributed to multiple gateways, and one has already gotten farther in processing than the others?
        //   What do we do in these cases?
        long maxTime = getMaxTimestamp(recent.get(0).getName());
        // A max of zero or below means the table holds no rows, so processing starts at the
        // partition start.
        if (maxTime <= 0) {
            maxTime = recent.get(0).getStart();
        } else {
            // The window starting at the latest stored time is complete; processing resumes with
            // the next window.
            maxTime += windowSizeMS;
        }
        getLogger().info(String.format("The last processed value stored was at %s. Data will be processed from that point.", new Date(maxTime)));

        // Every moving-window processor, made per tag as its first value comes, is aligned to the
        // same resume time.
        processorFactory.setWindowAlignment(maxTime);

        List<Partition> toRead = pMgr.getPartitions(maxTime, System.currentTimeMillis(), 0);
        PartitionDataLoader loader = new PartitionDataLoader(new GatewayContextConnectionProvider(context, datasource), toRead, context.getDatasourceManager().getDatasource(datasource).getTranslator());
        if (!toRead.isEmpty()) {
            // The newest raw timestamp is only used as the 100 percent mark of the progress log.
            rawMaxTime = getMaxTimestamp(toRead.get(toRead.size() - 1).getName());
        }


        loader.setStartTime(maxTime);
        try {
            BasicHistoricalValue value;
            while ((value = loader.nextValue()) != null) {
                processHandler.putValue(value);
                cnt++;

                // Update some trace logs so we can see how far we've caught up...
                double localPct = (value.getTimestamp() - maxTime) / ((double) rawMaxTime - maxTime);
                localPct *= 10;
                if (localPct > pctDone) {
                    pctDone = (int) localPct;
                    if (getLogger().isDebugEnabled())
                        getLogger().debug(String.format("Optimizing raw data: %d percent done.", pctDone * 10));
                }
            }
        } finally {
            loader.close();
            // Flushing in finally pushes out whatever was processed, even when reading fails part
            // way.
            processHandler.flush();
        }

        getLogger().info(String.format("Optimized table engine took %s to initialize. %s values were processed.", FormatUtil.formatDurationSince(start), cnt));
    }

    protected long getMaxTimestamp(String partitionName) throws Exception {
        SRConnection conn = null;
        long maxTime;
        try {
            conn = getConnection();
            // Uses qCache, so this only works after startup has set it.
            String columnQuoteChar = qCache.getColumnQuoteChar();

            String selectQuery = String.format("SELECT max(%s%s%s) FROM %s",
                    columnQuoteChar,
                    TagHistoryTables.TagValues.TIMESTAMP,
                    columnQuoteChar,
                    partitionName);
            logger.debugf("Max timestamp query: %s", selectQuery);
            // The partition name is formatted straight into the SQL text.
            maxTime = TypeUtilities.toLong(conn.runScalarQuery(selectQuery));
        } finally {
            DBUtilities.close(conn);
        }
        return maxTime;
    }

    // Implied by implementing the DataHandler interface.
    @Override
    public void putValue(BasicHistoricalValue inValue) throws Exception {
        processHandler.putValue(inValue);
    }

    // Implied by implementing the DataHandler interface.
    @Override
    public void flush() throws Exception {
        processHandler.flush();
    }

    /**
     * A data handler that will open a new partition when one is needed,
     * covering the time of the incoming value.
     *
     */
    protected class PartitionManagingWriter implements DataHandler {
        Partition currentPartition = null;
        DataHandler dbHandler = null;

        @Override
        public void putValue(BasicHistoricalValue inValue) throws Exception {
            // Check if the current partition should end
            if (currentPartition == null || currentPartition.getEnd() < inValue.getTimestamp()) {
                nextPartition(inValue.getTimestamp());
            }
            dbHandler.putValue(inValue);
        }

        /**
         * Ends the current partition, allocates a new partition to cover the time,
         * and sets a new data handler to write to the new partition
         *
         * @param time The time the newly required partition should cover.
         */
        protected void nextPartition(long time) throws Exception {
            // Make sure no values are left in the buffer from the last partition
            // This will also ensure that if there is a failure due to adding a partition to the database, all
            // of those values will be retried later.
            flush();

            currentPartition = getPartitionManager().getPartition(time, getWindowSize());
            // Each partition gets its own writer whose table name is bound to that partition.
            dbHandler = new SimpleDBTagHistoryWriter(new ConnectionProvider<SRConnection>() {
                @Override
                public SRConnection getConnection() throws SQLException {
                    return OptimizedTableEngine.this.getConnection();
                }

                @Override
                public String prepareQuery(String query) {
                    return qCache.getQuery(null, query);
                }
            }, currentPartition.getName(), true, getDSQuoteChar());
        }

        @Override
        public void flush() throws Exception {
            if (dbHandler != null)
                dbHandler.flush();
        }
    }
}
