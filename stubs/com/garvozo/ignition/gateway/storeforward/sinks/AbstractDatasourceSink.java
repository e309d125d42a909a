// Stand-in for the gateway platform: base of a store-and-forward sink writing one kind of data to a datasource.
package com.garvozo.ignition.gateway.storeforward.sinks;

import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.SQLException;
import java.util.List;

/**
 * Lifecycle: {@link #startup()}, {@link #initialize()} (accepting once both have run), {@link #uninitialize()},
 * {@link #shutdown()}. {@link #storeData(List)} stores one list in one transaction.
 */
public abstract class AbstractDatasourceSink<T> {
    protected final String datasourceName;

    private final GatewayContext context;
    private final StorageKey storageKey;
    private final PersistentFlavor<T> flavor;
    private final int batchSize;
    private final LoggerEx logger;
    private volatile QueryCache queryCache;
    private volatile boolean started;
    private volatile boolean initialized;

    protected AbstractDatasourceSink(GatewayContext context, StorageKey storageKey, PersistentFlavor<T> flavor,
                                     int batchSize) {
        this.context = context;
        this.storageKey = storageKey;
        this.datasourceName = storageKey.getDatasourceName();
        this.flavor = flavor;
        this.batchSize = batchSize;
        this.logger = LoggerEx.newBuilder().identObject(storageKey.getName()).build(getClass());
    }

    public StorageKey getStorageKey() {
        return storageKey;
    }

    protected GatewayContext getContext() {
        return context;
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    /** @return the sink's datasource, or null when the gateway has none of that name */
    protected Datasource getDatasource() {
        return context.getDatasourceManager().getDatasource(datasourceName);
    }

    protected boolean isDatasourceAvailable() {
        Datasource ds = getDatasource();
        return ds != null && ds.getExtendedStatus() == DatasourceStatus.VALID;
    }

    /** Queries with {@code $column$} markers quoted for the datasource (kept once the datasource exists). */
    protected QueryCache getQueryCache() {
        QueryCache qc = queryCache;
        if (qc == null) {
            Datasource ds = getDatasource();
            qc = new QueryCache(ds == null ? null : ds.getTranslator().getColumnQuoteChar());
            if (ds != null) {
                queryCache = qc;
            }
        }
        return qc;
    }

    protected boolean useBatching() {
        return batchSize > 1;
    }

    protected abstract LocalizedString getTypeDescription();

    public QualityCode validateFlavor(PersistentFlavor<?> flavor) {
        return this.flavor.equals(flavor) ? QualityCode.Good : QualityCode.Bad_Unsupported;
    }

    public boolean isAccepting() {
        return started && initialized;
    }

    public synchronized void startup() {
        started = true;
        onStartup();
    }

    /** Runs {@link #onInitialize()}; when it throws the sink stays uninitialized. */
    public synchronized void initialize() throws DataStorageException {
        try {
            onInitialize();
            initialized = true;
        } catch (Exception e) {
            initialized = false;
            throw new DataStorageException(String.format("Could not initialize data sink '%s'.", storageKey), e);
        }
    }

    public synchronized void uninitialize() {
        initialized = false;
        onUninitialize();
    }

    public synchronized void shutdown() {
        onShutdown();
        started = false;
    }

    protected void onStartup() {
    }

    protected void onInitialize() throws Exception {
    }

    protected void onUninitialize() {
    }

    protected void onShutdown() {
    }

    /** Stores the data in one transaction, initializing the sink first when needed. */
    public void storeData(List<T> data) throws DataStorageException {
        if (!initialized) {
            initialize();
        }
        Datasource ds = getDatasource();
        if (ds == null) {
            throw new DataStorageException(String.format("Datasource '%s' not found.", datasourceName));
        }
        storeToDatasource(ds, data);
    }

    /** Opens a connection with auto-commit off, stores through {@link #storeToConnection} and commits. */
    protected void storeToDatasource(Datasource ds, List<T> data) throws DataStorageException {
        SRConnection conn = null;
        try {
            conn = ds.getConnection();
            conn.setAutoCommit(false);
            storeToConnection(conn, data);
            conn.commit();
        } catch (Exception e) {
            rollback(conn);
            onStorageFailure(data, e);
        } finally {
            DBUtilities.close(conn);
        }
    }

    protected abstract void storeToConnection(SRConnection conn, List<T> data) throws Exception;

    protected void onStorageFailure(List<T> data, Exception e) throws DataStorageException {
        if (e instanceof DataStorageException dse) {
            throw dse;
        }
        throw new DataStorageException(String.format("Error storing data to datasource '%s'.", datasourceName), e);
    }

    private void rollback(SRConnection conn) {
        if (conn != null) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                logger.debug("Rollback failed.", e);
            }
        }
    }
}
