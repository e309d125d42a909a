/*
 * Stores tag history, tag retirement lists and annotations into a SQL datasource as a
 * store-and-forward sink. A batch first has repeated path/timestamp values removed, then history
 * sets are stored ahead of the other items. For each set, the gateway and provider names are
 * resolved to a ProviderId, scan-class execution rows are updated, and each tag path is mapped to
 * a tag record id (creating or retiring records as needed). Values are then split by partition
 * table and inserted in batches or one row at a time, and are also fed to an optimized engine when
 * one is configured. Three caches hold shared state, each under its own lock: system/provider ids
 * (idCacheLock), tag ids (the sysTagIdCache monitor) and browse results (cacheLock). onInitialize
 * must succeed before storage: it verifies the tables, creates the local system's partition
 * manager and registers the pruning task.
 */
package com.garvozo.sqlhistorian.gateway.storage;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.garvozo.historian.gateway.license.HistorianLicense;
import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.functional.FragileConsumer;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.historian.AnnotationStorageProvider;
import com.garvozo.ignition.gateway.history.AnnotationPersistentData;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.TagGroupHistorySet;
import com.garvozo.ignition.gateway.history.TagHistoryData;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateAdapter;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.RetryPersistentData;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.WellDefinedSystemFlavors;
import com.garvozo.ignition.gateway.storeforward.sinks.AbstractDatasourceSink;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.sqlhistorian.gateway.SqlHistorianLicense;
import com.garvozo.sqlhistorian.gateway.common.HistoricalTagInfo;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianSettings;
import com.garvozo.sqlhistorian.gateway.query.BrowseResultCacheTree;
import com.garvozo.sqlhistorian.gateway.query.DatasourceTagLister;
import com.garvozo.sqlhistorian.gateway.storage.partitions.FixedSpanPartitionManager;
import com.garvozo.sqlhistorian.gateway.storage.partitions.MonthlyParitionManager;
import com.garvozo.sqlhistorian.gateway.storage.partitions.NoPartitionManager;
import com.garvozo.sqlhistorian.gateway.storage.partitions.ParitionDropMaintenanceTask;
import com.garvozo.sqlhistorian.gateway.storage.partitions.Partition;
import com.garvozo.sqlhistorian.gateway.storage.partitions.PartitionManager;
import com.garvozo.sqlhistorian.gateway.storage.processing.OptimizedTableEngine;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Receives TagHistoryData through the store-and-forward superclass in batches of BATCH_SIZE, and
 * as an AnnotationStorageProvider it also stores annotations directly through
 * storeAnnotations(List).
 */
public class TagHistoryDatasourceSink extends AbstractDatasourceSink<TagHistoryData> implements AnnotationStorageProvider {

    private static final LocalizedString DESCRIPTION = new LocalizedString("SqlHistorian.DataSink.Description");
    /**
     * Sentinel returned by getProviderIdForPath when a lookup fails; insertAnnotations skips any
     * id whose system id is negative, so annotations with such paths get Bad_NotFound.
     */
    private static final ProviderId ERR_PI = new ProviderId(-1, -1);

    private static final int RETRY_INIT_PERIOD_MS = 60_000;
    /**
     * Used both as the superclass batch size and as the flush interval in BatchedTagInsert, which
     * executes its JDBC batch after every 1000 added rows.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Owner name for the execution manager; startMaintenanceTasks and stopMaintenanceTasks both
     * build the task name as EXEC_MAINT_TASK plus the datasource name in brackets, so the
     * unregister key matches the register key.
     */
    private static final String EXEC_OWNER = "TagHistoryDatasourceSink";
    private static final String EXEC_MAINT_TASK = "prune_task";

    /**
     * Gateway name used when a history set or retirement list has a blank gateway name, and when
     * adjustDriverPathComponent finds neither a drv nor a sys component; updateSystemName replaces
     * it.
     */
    private String localGatewayName;
    private final Object idCacheLock = new Object();
    /**
     * Keyed by lower-cased gateway name, so "GW1" and "gw1" share one entry; reads and writes
     * happen only while holding idCacheLock.
     */
    private final Map<String, SystemProviderDetails> systemInfo = new HashMap<>();
    /**
     * One manager per system id. The same map object is handed to the maintenance task, so
     * managers added later are visible to it as well.
     */
    private final Map<Integer, PartitionManager> pMgrs = new ConcurrentHashMap<>();
    /**
     * Holds entries only for systems whose optimized engine started successfully; insertTagValues
     * forwards values only when an entry exists.
     */
    private final Map<Integer, OptimizedTableEngine> optMgrs = new HashMap<>();
    private ParitionDropMaintenanceTask maintTask = null;
    private SqlHistorianSettings settings = null;
    /**
     * Caches scan class ids found in the database, keyed by lower-cased scan class name and
     * provider id rather than system id.
     */
    private final Map<Multikey, Integer> scIdCache = new HashMap<>(); // <Multikey[scname, providerId], Id>
    /**
     * Per system id, a multimap keyed "providerId:lowercase path" that can hold several records
     * for one path, differing by type, scan class, mode or time range. Access is synchronized on
     * the map itself, and a missing system entry makes the next lookup reload it from the tag
     * table.
     */
    private final Map<Integer, Multimap<String, HistoricalTagInfo>> sysTagIdCache = new HashMap<>(); // <systemId, <providerId:path, HistoricalTagInfo>>
    private HistorianLicense histLicense;

    /**
     * Remembers the last redundancy activity level, so the id caches are cleared only when the
     * level actually changes and not on every state event.
     */
    private ActivityLevel lastActivityLevel = null;
    /**
     * Updated with a start time and an item count after each history set, retirement list and
     * annotation batch.
     */
    private final StatMetric storageMetric = new StatMetric();

    /**
     * Browse tree per lower-cased system name. Null means stale, and browse rebuilds it from the
     * database under cacheLock.
     */
    private Map<String, BrowseResultCacheTree> cache = null;
    private final Object cacheLock = new Object();

    /**
     * Keeps recently retired tag records for one hour after they are written, keyed like the tag
     * id cache, so getTagIds can reuse an existing row id when a new record would fall inside a
     * time range that row already covers.
     */
    private final Cache<String, HistoricalTagInfo> retiredTagCache =
            CacheBuilder.newBuilder().expireAfterWrite(1L, TimeUnit.HOURS).build();

    private final LoggerEx annSLog = LoggerEx.newBuilder().build("tags.history.annotation.storage.DB");

    /**
     * Registers two listeners: system-name changes go to updateSystemName, and redundancy activity
     * changes drop both id caches.
     */
    public TagHistoryDatasourceSink(GatewayContext context, SqlHistorianSettings settings, StorageKey storageKey) {
        super(context, storageKey, WellDefinedSystemFlavors.TAG_HISTORY, BATCH_SIZE);
        this.localGatewayName = context.getSystemPropertiesManager().getSystemName();
        this.settings = settings;

        context.getSystemPropertiesManager().addSystemPropsListener(gatewayProps -> {
            // The listener passes whatever name the properties hold; updateSystemName ignores
            // blank or unchanged names.
            String systemName = (String) gatewayProps.get(GatewaySystemProperties.SystemName);
            updateSystemName(systemName);
        });

        context.getRedundancyManager().addRedundancyStateListener(new RedundancyStateAdapter() {
            @Override
            public void redundancyStateChanged(RedundancyState newState) {
                // When the activity level changes, both the tag id cache and the system details
                // are cleared, each under its own lock and one after the other, so the next
                // storage call reloads ids from the database.
                if (newState.getActivityLevel() != lastActivityLevel) {
                    lastActivityLevel = newState.getActivityLevel();
                    synchronized (sysTagIdCache) {
                        sysTagIdCache.clear();
                    }
                    synchronized (idCacheLock) {
                        systemInfo.clear();
                    }
                }
            }
        });
    }

    /**
     * Every flavor is refused as Bad_Unsupported until onStartup has obtained the license, and
     * also whenever the license does not allow storing; only then does the superclass validation
     * apply.
     */
    @Override
    public QualityCode validateFlavor(PersistentFlavor<?> flavor) {
        if (histLicense == null || !histLicense.canStore()) {
            return QualityCode.Bad_Unsupported;
        }
        return super.validateFlavor(flavor);
    }

    /**
     * The license is fetched after the superclass startup; validateFlavor reads it on every call.
     */
    @Override
    protected synchronized void onStartup() {
        super.onStartup();
        histLicense = HistorianLicense.getOrCreate(getContext());
    }

    /**
     * Uninitializing before the superclass shutdown stops the engines, partition managers and
     * pruning task while the sink is still running.
     */
    @Override
    protected synchronized void onShutdown() {
        uninitialize();
        super.onShutdown();
    }

    /**
     * Optimized engines are shut down before the partition managers. Both maps are cleared so that
     * a later onInitialize creates fresh instances.
     */
    @Override
    public synchronized void onUninitialize() {
        super.onUninitialize();

        optMgrs.values().forEach(OptimizedTableEngine::shutdown);
        optMgrs.clear();

        pMgrs.values().forEach(PartitionManager::shutdown);
        pMgrs.clear();
        stopMaintenanceTasks();
    }

    /**
     * The order matters: table schemas are verified first, then the local system's driver row is
     * loaded or inserted and its partition manager created, and only then is the pruning task
     * registered with pMgrs. An InterruptedException is rethrown unchanged; any other failure is
     * wrapped in IllegalStateException.
     */
    @Override
    public synchronized void onInitialize() throws Exception {
        super.onInitialize();

        if (!isDatasourceAvailable()) {
            throw new IllegalStateException("Tag history datasource not available!");
        }

        try {
            checkTables();
            // create local system provID, and partition manager on local partition if not already created
            getOrCreatePartitionManager(getSystemDetails(localGatewayName, true).getSystemId());
            // Runs after the local partition manager exists, so the task receives a map that
            // already contains it.
            startMaintenanceTasks();

            getLogger().infof("Tag history sink initialized successfully against datasource '%s'", datasourceName);
        } catch (InterruptedException ie) {
            getLogger().debug("Initialization of tag history datasource sink has been interrupted.", ie);
            throw ie;
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Initialization of tag history datasource sink has failed!", e);
        }
    }

    @Override
    public synchronized boolean isAccepting() {
        // An expired trial refuses data even when the superclass would accept it.
        return !SqlHistorianLicense.isTrialExpired() && super.isAccepting();
    }

    /**
     * The manager is initialized and the optimized engine started before it is put into pMgrs. If
     * initialize throws, nothing is cached and the next call tries again. The engine gets its own
     * separate manager with a one-month span.
     */
    protected PartitionManager getOrCreatePartitionManager(Integer systemId) throws Exception {
        PartitionManager ret = pMgrs.get(systemId);
        if (ret == null) {
            ret = createPartitionManager(systemId, settings.getPartition().getSize(), settings.getPartition().getSizeUnits());
            ret.initialize();

            // set up optimized processing engine as configured
            if (settings.getPartition().getOptimized()) {
                // With partitioning enabled, the 1-MONTH arguments produce a
                // MonthlyParitionManager; with it disabled, a NoPartitionManager is used. The
                // engine never shares the history manager.
                startOptimizedEngine(systemId, createPartitionManager(systemId, 1, TimeUnits.MONTH));
            }

            pMgrs.put(systemId, ret);
        }

        return ret;
    }

    /**
     * The window is configured in seconds and multiplied by 1000L, so it is computed in long
     * milliseconds, e.g. 300 s gives 300,000 ms. A startup failure is only logged, which leaves
     * optMgrs without an entry and lets history storage continue without pre-processed tables.
     */
    protected void startOptimizedEngine(Integer systemId, PartitionManager pm) {
        try {
            final OptimizedTableEngine ote = new OptimizedTableEngine(
                    getContext(), datasourceName, settings.getPartition().getOptimizedWindowSeconds() * 1000L, pm);
            ote.startup();
            optMgrs.put(systemId, ote);
        } catch (Exception e) {
            getLogger().error("Error starting optimized data processing engine. Data will not be stored to " +
                    "pre-processed tables until the system is restarted.", e);
        }
    }

    protected PartitionManager createPartitionManager(Integer systemId, int time, TimeUnits units) throws Exception {
        if (settings.getPartition().getEnabled()) {
            // Only exactly one month selects calendar-month partitions; any other size, such as 2
            // months or 7 days, gets a FixedSpanPartitionManager whose span is TimeUnits.toMillis
            // of the configured values. When partitioning is disabled, the size settings are
            // ignored.
            if (units == TimeUnits.MONTH && time == 1)
                return new MonthlyParitionManager(getContext(), datasourceName, systemId);
            else
                return new FixedSpanPartitionManager(getContext(), datasourceName, systemId,
                        TimeUnits.toMillis(time, units));
        } else {
            return new NoPartitionManager(getContext(), datasourceName, systemId);
        }
    }

    @Nonnull
    protected LocalizedString getTypeDescription() {
        return DESCRIPTION;
    }

    protected boolean useSce(TagGroupHistorySet data) {
        // True only when SCE tracking is enabled, the rate is positive, and the group name is
        // neither the exempt name nor "_onchange_" (both compared ignoring case). For example,
        // group "Default" at rate 1000 gives true, but the same group at rate 0 gives false.
        return settings.getTrackSce() && data.getExecutionRate() > 0 && !TagHistoryTables.EXEMPT_SC_NAME.equalsIgnoreCase(data.getTagGroupName()) && !"_onchange_".equalsIgnoreCase(data.getTagGroupName());
    }

    /**
     * Retrieves the Id for the provider/system combination.
     * Looks up the appropriate provider from the lookup table.
     *
     * @param gatewayName the system name
     * @param providerName the provider name
     * @return the id
     */
    public ProviderId getProviderId(String gatewayName, String providerName) throws Exception {
        // Both names must be present; blank values are rejected before any database access.
        if (StringUtils.isBlank(gatewayName) || StringUtils.isBlank(providerName)) {
            throw new IllegalArgumentException("Gateway name or provider name not specified.");
        }

        // When the system is known but lacks this provider, a provider row is inserted.
        // insertProvider drops the cached details, so the second getSystemDetails call reloads
        // them including the new id.
        SystemProviderDetails details = getSystemDetails(gatewayName, true);
        if (details != null && !details.hasProvider(providerName)) {
            insertProvider(gatewayName, providerName);
            details = getSystemDetails(gatewayName, true);
        }

        final ProviderId ret = (details == null ? null : new ProviderId(details.getSystemId(), details.getProviderId(providerName)));
        // Negative system or provider ids are rejected the same way as missing details, with
        // IllegalArgumentException.
        if (ret == null || ret.getSystemId() < 0 || ret.getProviderId() < 0) {
            throw new IllegalArgumentException(String.format("Cannot locate provider id for '%s/%s'", gatewayName, providerName));
        }

        return ret;
    }

    protected SystemProviderDetails getSystemDetails(String gatewayName, boolean create) throws Exception {
        // The whole check-load-store runs under idCacheLock, so concurrent callers for the same
        // gateway wait and only one of them queries or inserts the driver rows. Null is returned
        // only when create is false and nothing is cached.
        synchronized (idCacheLock) {
            final String key = gatewayName.toLowerCase();
            SystemProviderDetails details = systemInfo.get(key);
            if (details == null && create) {
                details = loadOrCreateSystemDetails(gatewayName);
                if (details != null) {
                    systemInfo.put(key, details);
                }
            }

            return details;
        }
    }

    protected SystemProviderDetails getSystemDetails(int systemId) {
        // Scans only cached details and never queries the database; loadTagIdCache depends on
        // getProviderId having cached the system earlier.
        synchronized (idCacheLock) {
            for (SystemProviderDetails d : systemInfo.values()) {
                if (d.getSystemId() == systemId) {
                    return d;
                }
            }
        }

        return null;
    }

    /**
     * Loads provider and system ids for the current system.
     */
    protected SystemProviderDetails loadOrCreateSystemDetails(String systemName) throws Exception {
        SRConnection conn = null;
        String query = getQueryCache().getQuery("sel_gw_provids1", TagHistoryTables.Drivers.queryProvidersForSystem_v2());
        final SystemProviderDetails ret = new SystemProviderDetails(systemName);
        try {
            // The loop runs at most twice. If the first query finds no rows, a driver row with a
            // null provider name is inserted and the query is repeated; no insert happens on the
            // second pass. For a new system "gw": pass 1 returns 0 rows, then ("gw", null) is
            // inserted, and pass 2 returns (5, null), giving system id 5. If pass 2 is still
            // empty, the details have no system id and getSystemId throws.
            int rowCount = 0;
            int attempts = 0;

            // The lower-cased name is used for both the lookup and the insert, so rows never
            // differ from the lookup key by case alone.
            final String sysLower = systemName.toLowerCase();
            conn = getDatasource().getConnection();
            do {
                attempts++;
                final Dataset res = conn.runPrepQuery(query, sysLower);
                if (res == null || res.getRowCount() <= 0) {
                    if (attempts < 2) {
                        final String insQuery = getQueryCache().getQuery("ins_gw_provid", TagHistoryTables.Drivers.queryInsert());
                        conn.runPrepUpdate(insQuery, sysLower, null);
                    }
                } else {
                    // we got the list, or the system is new and default provider was created
                    for (int i = 0; i < res.getRowCount(); i++) {
                        // Column 0 is the driver row id and column 1 is the provider name. A row
                        // with a blank name becomes the system id inside addProvider.
                        final Integer id = TypeUtilities.toInteger(res.getValueAt(i, 0));
                        final String provName = TypeUtilities.toString(res.getValueAt(i, 1));

                        ret.addProvider(id, provName);
                        rowCount++;
                    }
                }
            } while (rowCount == 0 && attempts < 2);

            return ret;
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Both names are inserted in lower case. Removing the cached details forces the next
     * getSystemDetails to reload them, and clearing the browse cache makes the next browse show
     * the new provider.
     */
    protected void insertProvider(String systemName, String providerName) throws Exception {
        SRConnection conn = null;

        try {
            conn = getDatasource().getConnection();
            final String sysKey = systemName.toLowerCase();

            final String insQuery = getQueryCache().getQuery("ins_gw_provid", TagHistoryTables.Drivers.queryInsert());
            conn.runPrepUpdate(insQuery, sysKey, providerName.toLowerCase());
            synchronized (idCacheLock) {
                systemInfo.remove(sysKey);
            }
            clearCache();
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * override the storage failure method so we can mark non-retry data as BAD
     */
    @Override
    protected void onStorageFailure(List<TagHistoryData> data, Exception e) throws DataStorageException {
        getLogger().debug("Error encountered when storing tag history data.");
        // Only retry-capable items whose retry is disabled are marked entirely BAD, with the
        // exception recorded as the reason; all items still go to the superclass handler
        // afterwards.
        data.stream()
                .filter(RetryPersistentData.class::isInstance)
                .map(RetryPersistentData.class::cast)
                .filter(retryData -> !retryData.retryEnabled())
                .forEach(retryData -> {
                    retryData.setFailureReason(e);
                    retryData.markAll(RetryPersistentData.DataState.BAD);
                });

        super.onStorageFailure(data, e);
    }

    @Override
    protected void storeToDatasource(Datasource ds, List<TagHistoryData> data) throws DataStorageException {
        // One map covers the whole batch, so a path and timestamp repeated across two sets in the
        // same call keeps only its first value. Only BasicTagGroupHistorySet items are filtered,
        // and this happens before the superclass stores anything.
        HashMap<String, Set<Long>> pathToTimestamps = new HashMap<>();
        data.stream()
                .filter(BasicTagGroupHistorySet.class::isInstance)
                .map(BasicTagGroupHistorySet.class::cast)
                .forEach(shs -> shs.removeIf(value -> isDuplicateTimestamp(pathToTimestamps, value)));

        super.storeToDatasource(ds, data);
    }

    /**
     * Paths are compared lower-cased. Set.add returns false for a timestamp already seen, e.g.
     * values for one tag at 1000, 1000 and 2000 lose the second 1000.
     */
    private boolean isDuplicateTimestamp(Map<String, Set<Long>> pathToTimestamps, HistoricalTagValue value) {
        final String path = value.getSource().toString().toLowerCase();
        final long timestamp = value.getTimestamp().getTime();
        Set<Long> timestamps = pathToTimestamps.computeIfAbsent(path, p -> new HashSet<>());
        if (!timestamps.add(timestamp)) {
            getLogger()
                    .tracef("Ignoring value=%s for tag=%s. A value with the same timestamp=%d has " +
                                    "already been specified.",
                            value.getValue(), value.getSource(), timestamp);

            return true;
        }
        return false;
    }

    protected void storeToConnection(SRConnection conn, List<TagHistoryData> data) throws Exception {
        // Null or empty input returns before the license check, so an expired trial only fails
        // calls that carry data.
        if (data == null || data.isEmpty()) {
            return;
        }

        if (SqlHistorianLicense.isTrialExpired()) {
            throw new DataStorageException("SQL Historian Module is not licensed or demo is expired.");
        }

        // All history sets are stored together first; the remaining items such as retirement lists
        // and annotations follow one by one in their original order.
        List<TagGroupHistorySet> historySets = data.stream()
                .filter(TagGroupHistorySet.class::isInstance)
                .map(TagGroupHistorySet.class::cast)
                .toList();
        storeHistorySet(conn, historySets);

        data.stream()
                .filter(d -> !(d instanceof TagGroupHistorySet))
                .forEach(FragileConsumer.wrap(item -> storeHistoryData(conn, item)));
    }

    protected void storeHistoryData(SRConnection conn, TagHistoryData data) throws Exception {
        // Retirement lists and annotations run on the caller's connection. Unknown flavors are
        // logged at most once a minute and dropped without an error.
        if (data instanceof TagGroupHistorySet historySet) {
            storeHistorySet(conn, historySet);
        } else if (data instanceof TagRetirementList retirementList) {
            retireTags(conn, retirementList);
        } else if (data instanceof AnnotationPersistentData annotations) {
            storeAnnotations(conn, annotations);
        } else {
            LogUtil.logOncePerMinute(
                getLogger(),
                Level.WARN,
                "Unsupported persistent flavor received by history sink, data will not be stored: %s".formatted(data.getFlavor())
            );
        }
    }

    protected void storeHistorySet(SRConnection conn, List<TagGroupHistorySet> historySets) {
        // Boolean ordering puts false before true, and the sort is stable. For example, [retry A,
        // normal B, retry C] is stored as B, A, C, with a commit after A and after C, so each
        // retry set's work is committed before the next set runs.
        historySets.stream()
                .sorted(Comparator.comparing(RetryPersistentData::retryEnabled)) // non-retry sets first
                .forEach(FragileConsumer.wrap(historySet -> {
                    storeHistorySet(conn, historySet);
                    if (historySet.retryEnabled()) {
                        conn.commit();
                    }
                }));
    }

    protected void storeHistorySet(SRConnection conn, TagGroupHistorySet data) throws Exception {
        final long start = System.currentTimeMillis();
        // A blank gateway name means local data; getProviderId may insert driver rows for an
        // unseen system or provider.
        final String gw = StringUtils.defaultIfBlank(data.getGatewayName(), localGatewayName);
        final ProviderId provId = getProviderId(gw, data.getProviderName());

        // insert SCE record if applicable
        if (useSce(data)) {
            // The scan-class execution record is written before the values.
            updateSCExecRecord(conn, provId, data.getTagGroupName(), data.getExecutionRate(), data.getExecutionTime());
        }

        final int size = data.getDataCount();
        // With zero values, no tag records are resolved, but the metric is still updated with a
        // count of 0.
        if (size > 0) {
            insertTagValues(conn, data, provId);
        }

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("Inserted %d values for scan class '%s' in %s",
                    data.getDataCount(), data.getTagGroupName(), FormatUtil.formatDurationSince(start)));
        }

        storageMetric.update(start, size);
    }

    protected void updateSystemName(String newName) {
        // Blank or unchanged names are ignored. The in-memory name always changes, but the driver
        // rows are renamed only while the sink is accepting. A database error is logged rather
        // than thrown, so the rows can keep the old name.
        if (!TypeUtilities.equals(newName, localGatewayName) && !StringUtils.isBlank(newName)) {
            final String oldName = localGatewayName;
            localGatewayName = newName;

            if (isAccepting()) {
                // be sure to set any foreign key lookups in tag history system to the new name
                final String query = getQueryCache().getQuery("upd_drv_name", TagHistoryTables.Drivers.queryUpdate());
                SRConnection conn = null;
                try {
                    conn = getDatasource().getConnection();
                    conn.runPrepUpdate(query, newName.toLowerCase(), oldName.toLowerCase());
                } catch (Exception e) {
                    getLogger().error("Error updating system name.", e);
                } finally {
                    DBUtilities.close(conn);
                }
            }
        }
    }

    protected void startMaintenanceTasks() {
        // A task is created only when pruning is enabled and none exists yet. It receives the live
        // pMgrs map, and registration uses the same owner and name that stopMaintenanceTasks
        // removes.
        if (maintTask == null && settings != null && settings.getPruning().getEnabled()) {
            maintTask = new ParitionDropMaintenanceTask(getContext(),
                    settings.getPruning().getAge(), settings.getPruning().getAgeUnits());
        }

        if (maintTask != null) {
            getLogger().debugf("Registering maintenance task for tag history sink '%s'.", datasourceName);
            maintTask.setPartitionManagers(pMgrs);
            getContext().getExecutionManager()
                    .register(EXEC_OWNER, String.format("%s[%s]", EXEC_MAINT_TASK, datasourceName), maintTask);
        }
    }

    protected void stopMaintenanceTasks() {
        // Setting the field to null makes the next startMaintenanceTasks build a new task from the
        // current pruning settings.
        if (maintTask != null) {
            getLogger().debugf("Unregistering maintenance task for tag history sink '%s'.", datasourceName);
            getContext().getExecutionManager()
                    .unRegister(EXEC_OWNER, String.format("%s[%s]", EXEC_MAINT_TASK, datasourceName));
            maintTask = null;
        }
    }

    /**
     * Update/insert the record in the scan class table for the current run and rate for a particular scan class.
     *
     * @param conn the database connection
     * @param scName the scan class name
     * @param rate current execution rate of that class
     * @param execTime time of the current execution
     */
    protected void updateSCExecRecord(SRConnection conn, ProviderId provId, String scName, int rate, Date execTime) throws Exception {
        // Rate 0 returns here even though useSce already excludes non-positive rates, so direct
        // callers are covered too.
        if (rate == 0) {
            return; // no SCE updates for on change
        }

        int scId = getIdOfScanclassName(provId, scName);

        String query = getQueryCache().getQuery("cnt_upd_end_time", TagHistoryTables.ScanclassExecutions.queryGetCountSCToUpdate());

        long execMS = execTime.getTime();
        // The cast makes the multiplication long. For exec 1,000,000 ms, multiplier 2 and rate
        // 1000, endTime is 998,000. The count query receives scId, rate, execMS and this
        // threshold; zero matches inserts a row with start = end = execMS, otherwise the matching
        // rows get their end time moved to execMS.
        long endTime = execMS - (long)settings.getStaleMultiplier() * rate;
        int res = TypeUtilities.toInteger(conn.runScalarPrepQuery(query, scId, rate, execMS, endTime));

        if (getLogger().isTraceEnabled()) {
            getLogger().trace(String.format("Update of scan class '%s' would affect %d record(s).", scName, res));
        }

        if (res == 0) {
            query = getQueryCache().getQuery("ins_new_exec", TagHistoryTables.ScanclassExecutions.queryInsertExec());
            conn.runPrepUpdate(query, scId, execMS, execMS, rate);

            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("New SCE record inserted for scan class '%s'", scName));
            }
        } else {
            query = getQueryCache().getQuery("upd_end_time", TagHistoryTables.ScanclassExecutions.queryUpdateEndTime());
            conn.runPrepUpdate(query,
                    execMS, scId, rate, execMS, endTime);
        }
    }

    /**
     * Retrieves the id of a scanclass based on it's name. If the scan class doesn't exist, create it.
     * Records are unique based on the name and the provider id of the data source.
     */
    protected int getIdOfScanclassName(ProviderId pid, String scName) throws Exception {
        Integer provId = pid.getProviderId();
        Multikey key = new Multikey(scName.toLowerCase(), provId);
        // Uses its own connection rather than the caller's. Only an id found by the select is put
        // into scIdCache; an id just inserted is returned without caching, so the next call for
        // that name selects it and caches it then.
        Integer retVal = scIdCache.get(key);

        if (retVal == null) {
            String query;
            SRConnection conn = null;
            query = getQueryCache().getQuery("sel_id_scname", TagHistoryTables.ScanclassInfo.queryScIdForName());
            try {
                conn = getDatasource().getConnection();
                Object res = conn.runScalarPrepQuery(query, scName.toLowerCase(), provId);
                if (res == null) {
                    // no record exists, so insert one
                    query = getQueryCache().getQuery("ins_scname", TagHistoryTables.ScanclassInfo.queryInsert());
                    res = conn.runPrepInsertGetKey(query, TagHistoryTables.ScanclassInfo.TABLE_NAME,
                                                   TagHistoryTables.ScanclassInfo.SC_ID, scName.toLowerCase(), provId);
                } else {
                    scIdCache.put(key, TypeUtilities.toInteger(res));
                }
                retVal = TypeUtilities.toInteger(res);
            } finally {
                DBUtilities.close(conn);
            }
        }

        return retVal;
    }

    /**
     * For provider 3 and path "Folder/Tag", the key is "3:folder/tag"; all tag id cache and
     * retired cache lookups build keys this way.
     */
    protected String getKeyForTagIdCache(int providerId, String path) {
        return providerId + ":" + path.toLowerCase();
    }

    /**
     * Keys values by lower-cased partial path, type class integer and interpolation ordinal, so
     * one path carrying two data types in a set resolves to two separate tag records.
     */
    private static String getTagInfoMapKey(HistoricalTagValue value) {
        return value.getSource().toStringPartial().toLowerCase()
               + "_" + value.getTypeClass().getIntValue()
               + "_" + value.getInterpolationMode().ordinal();
    }

    /**
     * (Re)loads the internal tag id cache with a list of currently active tags.
     *
     * @throws Exception error loading the cache
     */
    protected void loadTagIdCache(Integer systemId) throws Exception {
        // Load the tag cache with active tags for this system only
        final SystemProviderDetails details = getSystemDetails(systemId);
        // Needs the system details already cached through getProviderId; otherwise details is
        // null. The query gets one placeholder per provider id of the system.
        final Set<Integer> provIds = details.getProviderIds();
        String query = getQueryCache().getQuery(null, TagHistoryTables.TagRecord.queryGetActiveTagsForSystem(provIds.size()));
        SRConnection conn = null;
        Dataset data = null;
        long start = System.currentTimeMillis();
        try {
            conn = getDatasource().getConnection();
            data = conn.runPrepQuery(query, provIds.toArray(new Integer[0]));

            // A null dataset leaves no cache entry, so the next lookup reloads again. Otherwise a
            // new, possibly empty, multimap replaces the old one for the system, which stops
            // repeated reloads.
            if (data != null) {
                getLogger().debugf("Reloading tag id cache for gateway '%s'...", details.getSystemName());
                synchronized (sysTagIdCache) {
                    Multimap<String, HistoricalTagInfo> cache = HashMultimap.create();
                    sysTagIdCache.put(details.getSystemId(), cache);

                    getLogger().debugf("Loaded %d rows for tag id cache.", data.getRowCount());
                    for (int i = 0; i < data.getRowCount(); i++) {
                        // Columns are 0 id, 1 path, 2 data type, 3 scan class id, 4 query mode, 5
                        // created time and 6 provider id. Rows with a null path are skipped, and a
                        // row that fails conversion is logged and skipped without aborting the
                        // reload.
                        String tagPath = TypeUtilities.toString(data.getValueAt(i, 1));
                        Integer id = TypeUtilities.toInteger(data.getValueAt(i, 0));
                        int provId = TypeUtilities.toInteger(data.getValueAt(i, 6));
                        if (tagPath != null) {
                            HistoricalTagInfo info = new HistoricalTagInfo();
                            try {
                                info.setId(id);
                                info.setTagPath(tagPath);
                                info.setDType(DataTypeClass.getTypeForValue(TypeUtilities.toInteger(data.getValueAt(i, 2))));
                                info.setScId(TypeUtilities.toInteger(data.getValueAt(i, 3)));
                                info.setQueryMode(InterpolationMode.getTypeForValue(TypeUtilities.toInteger(data.getValueAt(i, 4))));
                                info.setCreatedTime(TypeUtilities.toLong(data.getValueAt(i, 5)));
                                info.setProviderId(provId);
                                cache.put(getKeyForTagIdCache(provId, info.getTagPath()), info);
                            } catch (Exception e) {
                                getLogger().error(String.format("Error loading tag info record for id '%s' from sqlth_te.", id), e);
                            }
                        }
                    }
                }
            }
        } finally {
            DBUtilities.close(conn);
        }

        getLogger().debug(String.format("Reloaded tag id cache in %s.", FormatUtil.formatDurationSince(start)));
    }

    public Map<String, Long> getCurrentTagIds(ProviderId provId, Collection<String> tagPathKeys) throws Exception {
        Map<String, Long> ret = new HashMap<>();
        Multimap<String, HistoricalTagInfo> sysCache = null;

        // Loads the system cache on a miss, then for each key takes the highest record id for that
        // provider; -1 means no active record. Keys are lower-cased when looked up, and a key
        // already answered is skipped.
        synchronized (sysTagIdCache) {
            if (!sysTagIdCache.containsKey(provId.getSystemId())) {
                loadTagIdCache(provId.getSystemId());
            }

            sysCache = sysTagIdCache.get(provId.getSystemId());

            for (String pathKey : tagPathKeys) {
                if (ret.containsKey(pathKey)) {
                    continue;
                }

                final String pathId = getKeyForTagIdCache(provId.getProviderId(), pathKey);
                Collection<HistoricalTagInfo> info = sysCache.get(pathId);
                HistoricalTagInfo match = null;
                for (HistoricalTagInfo inf : info) {
                    if (TypeUtilities.equals(inf.getProviderId(), provId.getProviderId())) {
                        if (match == null || inf.getId() > match.getId()) {
                            match = inf;
                        }
                    }
                }
                ret.put(pathKey, match == null ? -1L : match.getId());
            }
        }
        return ret;
    }

    /**
     * Turns tag paths in a tag value collection into matching tag IDs in the system, creating them if necessary.
     * This method also handles "retiring" (ending) tags that may exist, but are inaccurate.
     * The resulting map of strings to tag browse info should have 1 entry for every string actually used in the
     * value collection.
     *
     * @param data the set of values
     * @param provId the system and provider ids of the data
     * @return the map of tag path (as string) to tag info
     */
    protected Map<String, HistoricalTagInfo> getTagIds(TagGroupHistorySet data, ProviderId provId) throws Exception {
        // Records to retire or add are collected first and written in one connection afterwards,
        // while the cache lock is still held.
        final List<HistoricalTagInfo> toRetire = new ArrayList<>();
        final List<HistoricalTagInfo> toAdd = new ArrayList<>();
        final Set<String> addIds = new HashSet<>();
        final Map<String, HistoricalTagInfo> ret = new HashMap<>();
        long dataTime = data.getExecutionTime().getTime();

        // get a bunch of info that will be needed for building tags
        final boolean tryNotToMakeNewTag = TagHistoryTables.EXISTING_SC_NAME.equals(data.getTagGroupName());
        final String scanclassName = useSce(data) ? data.getTagGroupName() : TagHistoryTables.EXEMPT_SC_NAME;
        // The scan class id is resolved, and inserted if missing, before the cache lock is taken.
        int scanclassId = getIdOfScanclassName(provId, scanclassName);

        Multimap<String, HistoricalTagInfo> sysCache = null;
        // Resolution and the database writes both run under the sysTagIdCache lock, so two sets
        // for the same new tag cannot both insert a record.
        synchronized (sysTagIdCache) {
            if (!sysTagIdCache.containsKey(provId.getSystemId())) {
                loadTagIdCache(provId.getSystemId());
            }

            sysCache = sysTagIdCache.get(provId.getSystemId());

            for (HistoricalTagValue value : data) {
                // The first value for each path/type/mode key decides its record; later values
                // with the same key reuse it even when their timestamps differ.
                final String pathKey = getTagInfoMapKey(value);
                if (ret.containsKey(pathKey)) {
                    continue;
                }

                int tagScId;
                long valueTime;
                // System-stamped values use the group's scan class and the set's execution time;
                // values with their own timestamps use the exempt scan class and their own time.
                if (value.getTimestampSource() == TimestampSource.System) {
                    tagScId = scanclassId;
                    valueTime = dataTime;
                } else {
                    // historical data.
                    tagScId = getIdOfScanclassName(provId, TagHistoryTables.EXEMPT_SC_NAME);
                    valueTime = value.getTimestamp().getTime();
                }

                HistoricalTagInfo match = null;
                long gapEnd = 0;

                String pathId = getKeyForTagIdCache(provId.getProviderId(), value.getSource().toStringPartial());
                // Example for a record created at 1000 and not retired: a matching value at 5000
                // reuses it; a value of another type at 5000 retires it at 4999 and gets a new
                // record created at 5000; a value at 500 sets gapEnd to 1000 and gets a new record
                // spanning 500 to 1000.
                for (HistoricalTagInfo info : sysCache.get(pathId)) {
                    long infCreatedTime = info.getCreatedTime();
                    long infRetiredTime = (info.getRetiredTime() == null) ? 0 : info.getRetiredTime();
                    int infScId = info.getScId();
                    DataTypeClass infDType = info.getDType();
                    InterpolationMode infMode = info.getQueryMode();

                    if (TypeUtilities.equals(info.getProviderId(), provId.getProviderId())) {
                        boolean isSameDType = infDType == value.getTypeClass();
                        // An existing entry either matches the value (same settings and the value time lies within
                        // its created/retired range), must be retired (value is later than its creation), or
                        // bounds a backfill gap (value is earlier than its creation).
                        if ((tryNotToMakeNewTag && isSameDType
                                || isSameDType && infScId == tagScId && infMode == value.getInterpolationMode())
                                && valueTime >= infCreatedTime
                                && (infRetiredTime == 0 || valueTime < infRetiredTime)) {
                            // Valid only within [created, retired), so a value exactly at the
                            // retired time does not match.
                            match = info;
                        } else if (valueTime > infCreatedTime) {
                            if (infRetiredTime == 0) {
                                // The retired time is set on the cached object itself; a record
                                // already retired keeps its own time and is still queued, and
                                // retireTagsInternal decides whether to write it.
                                info.setRetiredTime(valueTime - 1);
                            }
                            toRetire.add(info);
                        } else if (infCreatedTime > gapEnd) {
                            gapEnd = infCreatedTime;
                        }
                    } // else stored for another provider, ignore
                }

                // At most one new record is made per key, and it starts at the value time.
                if (match == null && !addIds.contains(pathKey)) {
                    addIds.add(pathKey);
                    match = new HistoricalTagInfo();
                    match.setTagPath(value.getSource().toStringPartial());
                    match.setDType(value.getTypeClass());
                    match.setQueryMode(value.getInterpolationMode());
                    match.setScId(tagScId);
                    match.setCreatedTime(valueTime);
                    match.setProviderId(provId.getProviderId());
                    if (gapEnd > 0) {
                        match.setRetiredTime(gapEnd);
                        if (getLogger().isDebugEnabled()) {
                            getLogger().debug(String.format("Creating tag entry for backfill gap. Tag ['%s'], range [%s->%s].",
                                    match.getTagPath(), match.getCreatedTime(), match.getRetiredTime()));
                        }
                    }
                    toAdd.add(match);
                }

                ret.put(pathKey, match);
            }

            if (toAdd.size() > 0 || toRetire.size() > 0) {
                // now open a connection to save our changes
                SRConnection conn = null;
                long opStart = System.currentTimeMillis();
                try {
                    conn = getDatasource().getConnection();
                    // Records are retired before new ones are inserted.
                    if (!toRetire.isEmpty()) {
                        retireTagsInternal(conn, provId, toRetire);
                    }
                    if (!toAdd.isEmpty()) {
                        final String query = getQueryCache().getQuery("ins_tag_info", TagHistoryTables.TagRecord.queryInsTag());
                        for (HistoricalTagInfo t : toAdd) {
                            // If a record for the same provider and path was retired within the
                            // last hour and its [created, retired] range contains the new creation
                            // time, its id is reused and no row is inserted. For example, a
                            // retired record spanning 1000 to 4999 is reused for a new record
                            // created at 3000. Reused records stay out of the active cache.
                            final HistoricalTagInfo retiredInfo
                                    = retiredTagCache.getIfPresent(getKeyForTagIdCache(provId.getProviderId(), t.getTagPath()));
                            boolean cache = true;
                            final int id;
                            if (retiredInfo != null
                                    && retiredInfo.getCreatedTime() <= t.getCreatedTime()
                                    && retiredInfo.getRetiredTime() >= t.getCreatedTime()) {
                                // a tag was already created that encapsulates this time, use it again to uniquify
                                id = retiredInfo.getId();
                                cache = false;
                            } else {
                                // Math.toIntExact throws ArithmeticException if the generated key
                                // does not fit in an int.
                                id = Math.toIntExact(
                                        conn.runPrepInsertGetKey(query,
                                                TagHistoryTables.TagRecord.TABLE_NAME,
                                                TagHistoryTables.TagRecord.ID,
                                                t.getTagPath().toLowerCase(),
                                                t.getScId(),
                                                t.getDType().getIntValue(),
                                                t.getQueryMode().getIntValue(),
                                                t.getCreatedTime(),
                                                t.getRetiredTime()));
                            }
                            t.setId(id);
                            if (cache) {
                                final String keyForTagIdCache = getKeyForTagIdCache(provId.getProviderId(), t.getTagPath());
                                sysCache.put(keyForTagIdCache, t); // put the new tag in the cache
                                getLogger().tracef("Created tag entry '%s' id=%s", keyForTagIdCache, id);
                            }
                        }
                    }

                    // The set of tag records changed, so the browse tree is rebuilt on the next
                    // browse.
                    clearCache();
                } catch (Exception e) {
                    getLogger().error("Error modifying tag information in the database.", e);
                    // The system's cache is reloaded from the database next time, and the set fails.
                    sysTagIdCache.remove(provId.getSystemId());
                    throw e;
                } finally {
                    DBUtilities.close(conn);
                }
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(String.format("Added %d tags, retired %d tags, in %s",
                            toAdd.size(), toRetire.size(), FormatUtil.formatDurationSince(opStart)));
                }
            }
        }

        return ret;
    }

    /**
     * Retire all of a list of tags provided, set the retired timestamp to the current time in MS.
     *
     * @param paths the list of paths that should be retired
     */
    protected void retireTags(SRConnection conn, TagRetirementList paths) throws Exception {
        // Paths are grouped by source (the provider name), and each group is resolved under the
        // list's gateway or the local one. The metric counts every path in the list, even paths
        // that had no record.
        long start = System.currentTimeMillis();
        // collect paths into provider buckets for ease of query use
        ImmutableListMultimap<String, TagPath> bySource =
                Multimaps.index(paths, TagPath::getSource);

        final String gw = StringUtils.defaultIfBlank(paths.getGatewayName(), localGatewayName);
        for (String p : bySource.keySet()) {
            retireTags(conn, getProviderId(gw, p), bySource.get(p));
        }

        clearCache();
        storageMetric.update(start, paths.size());
    }

    /**
     * Retire all of a list of tags provided, set the retired timestamp to the current time in MS.
     *
     * @param paths the list of paths that should be retired
     */
    protected void retireTags(SRConnection conn, ProviderId pid, List<TagPath> paths) throws Exception {
        // get the list of tags in the cache, and retire them if needed
        synchronized (sysTagIdCache) {
            // Every cached record for each path is retired, whatever its type, scan class or mode.
            if (!sysTagIdCache.containsKey(pid.getSystemId())) {
                loadTagIdCache(pid.getSystemId());
            }
            final Multimap<String, HistoricalTagInfo> systemCache = sysTagIdCache.get(pid.getSystemId());
            final List<HistoricalTagInfo> toRetire = new ArrayList<>();
            for (TagPath path : paths) {
                final String pathKey = path.toStringPartial();
                Collection<HistoricalTagInfo> info =
                        (systemCache == null) ? null
                                : systemCache.get(getKeyForTagIdCache(pid.getProviderId(), pathKey));
                if (info != null && !info.isEmpty()) {
                    toRetire.addAll(info);
                }
            }
            retireTagsInternal(conn, pid, toRetire);
        }
    }

    protected void retireTagsInternal(SRConnection conn, ProviderId pid, List<HistoricalTagInfo> toRetire) throws Exception {
        // The callers load the system's cache first.
        final Multimap<String, HistoricalTagInfo> systemCache = sysTagIdCache.get(pid.getSystemId());
        final long time = System.currentTimeMillis();
        if (!toRetire.isEmpty() && systemCache != null) {
            final String query = getQueryCache().getQuery("retire_tag", TagHistoryTables.TagRecord.queryRetireTag());
            PreparedStatement stmt = null;
            int batches = 0;
            try {
                stmt = conn.prepareStatement(query);
                for (HistoricalTagInfo t : toRetire) {
                    long retiredTime = (t.getRetiredTime() == null) ? 0L : t.getRetiredTime();
                    // With now = 10,000: a record with no retired time gets 10,000; one preset to
                    // 4,999 keeps 4,999; one preset to 20,000 is skipped entirely, neither removed
                    // from the cache nor written.
                    if (retiredTime == 0 || time > retiredTime) {
                        int j = 1;
                        int providerId = t.getProviderId();
                        final String tagPath = t.getTagPath();
                        final String cacheKey = getKeyForTagIdCache(providerId, tagPath);
                        // The record moves from the active cache to retiredTagCache, where
                        // getTagIds can reuse it; the statement binds the retired time first and
                        // then the id.
                        systemCache.remove(cacheKey, t); // remove the old tag from the cache
                        retiredTime = (retiredTime != 0) ? retiredTime : time;
                        t.setRetiredTime(retiredTime);
                        retiredTagCache.put(cacheKey, t);
                        stmt.setLong(j++, retiredTime);
                        stmt.setInt(j, t.getId());
                        stmt.addBatch();
                        batches++;
                    }
                }

                if (batches > 0) {
                    stmt.executeBatch();
                }
            } finally {
                DBUtilities.close(stmt);
            }
        }

        // The logged count is the size of the input list and includes skipped records.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("Retired %d tags in %s", toRetire.size(), FormatUtil.formatDurationSince(time)));
        }
    }

    /**
     * Builds a string representation of the correct insert statements, and uses those to insert a set of data.
     *
     * @param theData the data to insert.
     */
    protected void insertTagValues(SRConnection conn, TagGroupHistorySet theData, ProviderId ids) throws Exception {
        // The %s is replaced with each partition table name through String.format; the seven
        // parameters follow the order that populatePreparedStatement binds.
        final String query = getQueryCache().getQuery("ins_tagval",
                "INSERT INTO %s($tagid$, $intvalue$, $floatvalue$, $stringvalue$, $datevalue$, $dataintegrity$, $t_stamp$) VALUES(?,?,?,?,?,?,?)");

        // Tag records are created or retired before any value rows are written, so every value has
        // an id to refer to.
        Map<String, HistoricalTagInfo> tagInfoMap = getTagIds(theData, ids);

        if (tagInfoMap == null) {
            throw new Exception("Could not store values, tag information could not be loaded for the data. Other errors likely occurred.");
        }

        // A new system gets its partition manager, and possibly its optimized engine, on the first
        // values it stores.
        PartitionManager partitionManager = getOrCreatePartitionManager(ids.getSystemId());
        Multimap<String, HistoricalTagValue> breakup = breakupByPartition(partitionManager, theData);
        boolean logTrace = getLogger().isTraceEnabled();
        OptimizedTableEngine ote = optMgrs.get(ids.getSystemId());

        TagInsert tagInsert;

        // Only non-retry sets are batched. Retry sets always use single-row inserts so that each
        // value can be marked GOOD or BAD.
        if (!theData.retryEnabled() && useBatching()) {
            tagInsert = new BatchedTagInsert(tagInfoMap);
        } else {
            tagInsert = new SingleTagInsert(tagInfoMap, theData);
        }

        getLogger().debugf("Inserting %d data points across partitions [%s]. Is retry=%s, useBatching=%s",
                theData.size(), breakup.keySet(), theData.retryEnabled(), useBatching());

        // Each partition uses its own statement, closed in finally; onComplete executes any rows
        // still batched before the close.
        for (String partition : breakup.keySet()) {
            final String curQuery = String.format(query, partition);
            final PreparedStatement stmt = conn.prepareStatement(curQuery);
            try {
                for (HistoricalTagValue value : breakup.get(partition)) {
                    if (logTrace) {
                        getLogger().trace(String.format("Storing value to tag history: %s", value));
                    }
                    Integer tagId = tagInsert.insert(stmt, value);
                    // Only values that actually went to the statement are forwarded, and
                    // SingleTagInsert returns null for retry values that failed.
                    if (ote != null && tagId != null) {
                        storeValueToOptimized(ote, value, tagId,value.getTimestamp().getTime());
                    }
                }
                tagInsert.onComplete(stmt);
            } finally {
                DBUtilities.close(stmt);
            }
        }
    }

    protected List<TagPath> loadAllTags() {
        long opStart = System.currentTimeMillis();
        final List<TagPath> retVal = new ArrayList<>();

        // A listing failure is logged and an empty list returned, so the browse tree becomes empty
        // instead of throwing.
        try {
            final DatasourceTagLister lister = new DatasourceTagLister(getContext(), datasourceName);
            final Set<TagPath> temp = lister.getTags();
            if (temp != null && !temp.isEmpty()) {
                retVal.addAll(temp);
            }
        } catch (Exception e) {
            getLogger().error(String.format("Error retrieving available Tag History tags from '%s'.", datasourceName), e);
        }
        getLogger().debugf("Loaded all tags (%d results) in %s", retVal.size(), FormatUtil.formatDurationSince(opStart));

        return retVal;
    }

    private void buildCache() {
        getLogger().debug("Building tag browse cache...");
        // Runs only under cacheLock inside browse. Paths are grouped by lower-cased system name,
        // with a null system stored under "".
        List<TagPath> paths = loadAllTags();
        cache = new HashMap<>();
        for (TagPath p : paths) {
            String sys = p.getSystem() == null ? "" : p.getSystem();
            BrowseResultCacheTree provCache = cache.get(sys.toLowerCase());
            if (provCache == null) {
                provCache = new BrowseResultCacheTree();
                cache.put(sys.toLowerCase(), provCache);
            }
            provCache.put(p, p);
        }
    }

    private void clearCache() {
        // Setting the tree to null marks it stale; the next browse rebuilds it.
        synchronized (cacheLock) { cache = null; }
    }

    /**
     * Browses the cached tag history paths below the given root.
     *
     * @param root the path to browse. Will return all providers if null or ending in a history provider
     * @param filter optional filter to apply to the results; recursive filters browse the whole subtree
     *
     * @return all of the results that match the path and filter.
     */
    public Results<Result> browse(QualifiedPath root, BrowseFilter filter) {
        final List<Result> results;
        synchronized (cacheLock) {
            // A null root or one ending in "histprov" always rebuilds the tree from the database,
            // as does a stale tree.
            if (root == null || cache == null || "histprov".equals(root.getLastPathComponentId())) {
                buildCache();
            }

            // At the top level each cached system key becomes a drv child. A child is returned as
            // a folder when there is no filter, or when the filter matches it and is not
            // recursive; otherwise that system is browsed recursively and its results merged. The
            // recursion re-enters cacheLock, which Java monitors allow.
            if (root == null || "histprov".equals(root.getLastPathComponentId())) {
                if (root == null) {
                    root = new QualifiedPath();
                }
                results = new ArrayList<>();
                for (String prov : cache.keySet()) {
                    final QualifiedPath provPath = root.extend("drv", prov);
                    if (filter == null || filter.checkNameFilters(provPath) && !filter.isRecursive()) {
                        results.add(new BasicResult(provPath, true));
                    } else {
                        final Collection<Result> ret = this.browse(provPath, filter).getResults();
                        if (ret != null) {
                            results.addAll(ret);
                        }
                    }
                }
            } else {
                results = new ArrayList<>();
                // The tag component is parsed only when it is not blank, and the drv component is
                // normalized before it is used as the tree key.
                String tagPart = root.getPathComponent("tag");
                TagPath tp = StringUtils.isBlank(tagPart) ? null : TagPathParser.parseSafe(tagPart);
                root = adjustDriverPathComponent(root);
                BrowseResultCacheTree provCache = cache.get(root.getPathComponent("drv"));
                List<Result> tmpResults = provCache == null ? null : provCache.getResults(root, tp);
                if (tmpResults != null) {
                    if (filter != null) {
                        // A recursive filter keeps leaves directly and expands each folder by
                        // browsing it again; name filters are applied afterwards to leaves only,
                        // so folders always remain.
                        if (filter.isRecursive()) {
                            results.addAll(tmpResults.stream().filter(res -> !res.hasChildren()).toList());
                            tmpResults.stream().filter(Result::hasChildren)
                                    .forEach(res -> {
                                        final Collection<Result> ret = this.browse(res.getPath(), filter).getResults();
                                        if (ret != null) {
                                            results.addAll(ret);
                                        }
                                    });
                        } else {
                            results.addAll(tmpResults);
                        }

                        if (filter.getNameFilters() != null) {
                            results.removeIf(r -> !r.hasChildren() && !filter.checkNameFilters(r.getPath()));
                        }
                    } else {
                        results.addAll(tmpResults);
                    }
                }
            }
        }
        return new Results<>(results);
    }

    /**
     * Breaks up a set of data points into partitions based on the timestamp of the value
     *
     * @param pm the partition manager to consult
     * @param theData set of data points
     * @return multimap of partition -&gt; data point

     */
    protected Multimap<String, HistoricalTagValue> breakupByPartition(PartitionManager pm, TagGroupHistorySet theData) throws Exception {
        // The current partition is reused while consecutive values fall inside it, so the manager
        // is asked again only when a boundary is crossed. For timestamps in January, January,
        // February, January, three lookups occur. Values keep their order within each partition.
        Multimap<String, HistoricalTagValue> multimap = ArrayListMultimap.create(1, theData.getDataCount());

        Partition curP = null;
        for (HistoricalTagValue htv : theData) {
            final long valueTime = htv.getTimestamp().getTime();
            if (curP == null || !curP.isMatch(valueTime, 0L)) {
                curP = pm.getPartition(valueTime, 0L);
            }
            multimap.put(curP.getName(), htv);
        }

        return multimap;
    }

    /**
     * Stores a value into the optimized processing queue as appropriate.
     *
     * @param engine the engine to store to
     * @param v The tag history value
     * @param tagid the tag id
     * @param ts the timestamp of the data
     */
    protected void storeValueToOptimized(OptimizedTableEngine engine, HistoricalTagValue v, int tagid, long ts) {
        // Values are skipped when there is no engine or it is not accepting. A putValue failure is
        // logged at most once a minute and not rethrown, so the table insert still proceeds.
        if (engine != null && engine.isAccepting()) {
            final BasicHistoricalValue raw = new BasicHistoricalValue(
                    tagid, v.getValue(), v.getQuality().getQualityCode(),
                    ts, v.getTypeClass());
            try {
                engine.putValue(raw);
            } catch (Exception e) {
                LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.TRACE, e.toString());
            }
        } else {
            if (getLogger().isTraceEnabled()) {
                getLogger().trace("Will not store value to optimized table engine: the engine is not configured, or is not accepting data.");
            }
        }
    }

    protected ProviderId getProviderIdForPath(QualifiedPath p) {
        String prov = null;
        String gw;
        // The drv component may hold "gw/prov", "gw|prov" or "gw:prov"; only the first two parts
        // are used, and an explicit prov component overrides the second. For example, drv
        // "gw1:default" resolves to gw1 and default.
        if (p.hasPathComponent("drv")) {
            String drv = p.getPathComponent("drv");
            String[] parts = drv.split("[/|:]");
            if (parts.length > 1) {
                gw = parts[0];
                prov = parts[1];
            } else {
                gw = drv;
            }

            if (p.hasPathComponent("prov")) {
                prov = p.getPathComponent("prov");
            }
        } else {
            gw = p.getPathComponent("sys");
            prov = p.getPathComponent("prov");
        }

        // Any failure, including missing names, becomes ERR_PI, so one bad path does not stop a
        // whole annotation batch.
        try {
            return getProviderId(gw, prov);
        } catch (Exception e) {
            return ERR_PI;
        }
    }

    protected Map<QualifiedPath, Long> getTagPathIds(ProviderId pid, Collection<QualifiedPath> qualifiedPaths) throws Exception {
        List<QualifiedPath> qpList = new ArrayList<>(qualifiedPaths);
        Map<String, QualifiedPath> keys = new HashMap<>();
        Map<QualifiedPath, Long> ret = new HashMap<>();
        // Paths without a tag component get -1. Others are keyed by lower-cased tag, so if two
        // paths share one lower-cased tag, only the later path receives an id in the result.
        for (QualifiedPath qp : qpList) {
            String tag = qp.getPathComponent("tag");
            if (com.garvozo.metro.utils.StringUtils.isBlank(tag)) {
                ret.put(qp, -1L);
            } else {
                keys.put(tag.toLowerCase(), qp);
            }
        }

        // now lookup the tags
        Map<String, Long> ids = getCurrentTagIds(pid, keys.keySet());
        for (Map.Entry<String, Long> e : ids.entrySet()) {
            ret.put(keys.get(e.getKey()), e.getValue());
        }

        return ret;
    }

    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        // Uses its own connection, closed by try-with-resources. On any exception, one
        // Error_Exception value is returned per annotation, so the result size still matches the
        // input.
        annSLog.debugf("Starting storage of %d annotations: %s", annotations.size(), annotations);
        try (SRConnection conn = getDatasource().getConnection()) {
            return storeAnnotations(conn, annotations);
        } catch (Exception e) {
            annSLog.debug("Error executing annotation storage.", e);
            return Collections.nCopies(annotations.size(),
                    QualityCode.Error_Exception.derive("Error executing storage queries: " + e.getMessage()).toValue());
        }
    }

    /**
     * Store annotations.
     *
     * @param annotations list of annotations to store
     *
     * @return the qualified values to be processed in-order, associated to each annotation item.
     * @throws Exception thrown a low level error occurs
     */
    protected List<QualifiedValue> storeAnnotations(SRConnection conn, List<Annotation> annotations) throws Exception {
        long opStart = System.currentTimeMillis();
        OperationAggregator<Annotation, QueryType, QualifiedValue> opAgg = new OperationAggregator<>();

        // first process paths and apply adjustments to match driver component.
        annotations.forEach(a -> a.updatePath(adjustDriverPathComponent(a.getPath())));

        // An annotation with a storage id that is deleted becomes DELETE; one that is only updated
        // becomes UPDATE; everything else becomes INSERT, including deleted annotations that have
        // no storage id.
        opAgg.put(annotations, a -> {
            return a.hasStorageId() && (a.isUpdated() || a.isDeleted())
                    ? (a.isDeleted() ? QueryType.DELETE : QueryType.UPDATE)
                    : QueryType.INSERT;
        });

        // Each query type runs its own statements on the shared connection, and opAgg reassembles
        // the results in the original annotation order.
        for (AggregationSet<Annotation, QueryType, QualifiedValue> set : opAgg) {
            switch (set.getKey()) {
                case INSERT -> set.setResults(insertAnnotations(conn, set.getValues()));
                case UPDATE -> set.setResults(
                        executeAnnotationQuery(
                                conn,
                                getQueryCache().getQuery("upd_annotation", TagHistoryTables.Annotations.getUpdateQuery()),
                                set.getValues(),
                                a -> TypeUtilities.toString(a.getStorageId()),
                                QueryType.UPDATE)
                );
                case DELETE -> set.setResults(
                        executeAnnotationQuery(
                                conn,
                                getQueryCache().getQuery("del_annotation", TagHistoryTables.Annotations.getDeleteQuery()),
                                set.getValues(),
                                a -> TypeUtilities.toString(a.getStorageId()),
                                QueryType.DELETE)
                );
            }
        }

        List<QualifiedValue> results = opAgg.getResults();
        annSLog.debugf("Finished annotation storage in %s, results: %s", FormatUtil.formatDurationSince(opStart), results);
        storageMetric.update(opStart, annotations.size());
        return results;
    }

    protected List<QualifiedValue> insertAnnotations(SRConnection conn, List<Annotation> annotations) throws Exception {
        List<QualifiedValue> results = new ArrayList<>();
        // Paths are grouped by resolved provider id, and groups with a negative system id (ERR_PI)
        // are not queried, so their annotations end up with Bad_NotFound.
        Multimap<ProviderId, QualifiedPath> provPaths = Multimaps.index(
                annotations.stream()
                        .map(Annotation::getPath)
                        .collect(Collectors.toList()), this::getProviderIdForPath);

        Map<QualifiedPath, Long> allIds = new HashMap<>();

        for (ProviderId pid : provPaths.keySet()) {
            if (pid.getSystemId() >= 0) {
                allIds.putAll(getTagPathIds(pid, provPaths.get(pid)));
            }
        }

        String q = getQueryCache().getQuery("ins_annotation", TagHistoryTables.Annotations.getInsertQuery());
        for (Annotation a : annotations) {
            // A missing or negative tag id yields Bad_NotFound for that annotation without
            // stopping the others.
            Long tagId = allIds.getOrDefault(a.getPath(), -1L);
            if (tagId < 0) {
                annSLog.tracef("No tag id found for path '%s'", a.getPath());
                results.add(QualityCode.Bad_NotFound.toValue());
                continue;
            }

            // An existing storage id is kept, as for updates that fell back to insert; otherwise a
            // random UUID is made. That id is the annotation's result value.
            String sid = a.hasStorageId() ? a.getStorageId().toString() : UUID.randomUUID().toString();
            annSLog.tracef("Executing 'INSERT' for annotation, for annotation id '%s': %s", sid, a);
            conn.runPrepUpdate(q, tagId, a.getType(),
                    a.getRangeStart().getTime(),
                    a.getRangeEnd() == null ? null : a.getRangeEnd().getTime(),
                    a.getData(),
                    sid
            );

            results.add(BasicQualifiedValue.fromObject(sid));
        }

        return results;
    }

    protected List<QualifiedValue> executeAnnotationQuery(SRConnection conn,
                                                          String query,
                                                          List<Annotation> annotations,
                                                          Function<Annotation, String> idRetriever,
                                                          QueryType qt) throws Exception {
        List<QualifiedValue> results = new ArrayList<>();

        // UPDATE binds type, start, end (or BIGINT null), data (or VARCHAR null) and then the id;
        // DELETE binds only the id. Results follow the input order.
        PreparedStatement ps = conn.prepareStatement(query);
        int cnt = 0;
        List<Annotation> toInsert = new ArrayList<>();
        try {
            for (Annotation a : annotations) {
                String id = idRetriever.apply(a);
                if (id != null) {
                    annSLog.tracef("Executing '%s' for annotation, for annotation id '%s': %s", qt, id, a);
                    int j = 1;
                    if (qt != QueryType.DELETE) {
                        ps.setString(j++, a.getType());
                        ps.setLong(j++, a.getRangeStart().getTime());
                        if (a.getRangeEnd() == null) {
                            ps.setNull(j++, Types.BIGINT);
                        } else {
                            ps.setLong(j++, a.getRangeEnd().getTime());
                        }

                        if (a.getData() == null) {
                            ps.setNull(j++, Types.VARCHAR);
                        } else {
                            ps.setString(j++, a.getData());
                        }
                    }
                    ps.setString(j, id);
                    ps.addBatch();
                    results.add(BasicQualifiedValue.fromObject(id));
                    cnt++;
                } else {
                    // no id
                    results.add(QualityCode.Bad_NotFound.toValue());
                    annSLog.warnf("Annotation id not found for path '%s'", a.getPath());
                }
            }

            if (cnt > 0) {
                final int[] res = ps.executeBatch();
                if (qt == QueryType.UPDATE) {
                    // UPDATE only: if we didn't update, then this item didn't exist - need to insert as a copy
                    for (int x = 0; x < res.length; x++) {
                        if (res[x] == 0) {
                            // the update didn't work, because there isn't a row in the anno table with our ID
                            annSLog.tracef("Couldn't find annotation id '%s' to update. Will insert instead.", annotations.get(x).getStorageId());
                            toInsert.add(annotations.get(x));
                        }
                    }
                }
            }

        } finally {
            DBUtilities.close(ps);
        }

        if (!toInsert.isEmpty()) {
            insertAnnotations(conn, toInsert);
        }

        return results;
    }

    private QualifiedPath adjustDriverPathComponent(QualifiedPath qp) {
        // Normalizes every path to a single lower-cased drv component of the form
        // "system:provider", removing sys and prov. The system comes from drv, then sys, then the
        // local gateway name. For example, sys "GW1", prov "Default" becomes drv "gw1:default".
        final String drv = StringUtils.lowerCase(qp.getPathComponent("drv"));
        final String sys = StringUtils.lowerCase(qp.getPathComponent("sys"));
        final String prov = StringUtils.lowerCase(qp.getPathComponent("prov"));
        String targetGateway = drv == null && sys == null ?
                localGatewayName.toLowerCase() :
                (drv == null ? sys : drv);

        // The provider is appended only when the target has no colon yet, so drv "gw1:default"
        // with prov "x" stays "gw1:default".
        if (!targetGateway.contains(":") && prov != null) {
            targetGateway += ":" + prov;
        }

        qp = qp.remove("sys").remove("prov");
        if (qp.hasPathComponent("drv")) {
            qp = qp.replace("drv", targetGateway);
        } else {
            // A new drv component goes right after histprov when present, otherwise to the front
            // of the path.
            if (qp.hasPathComponent("histprov")) {
                qp = qp.insertAfter("drv", targetGateway, "histprov");
            } else {
                qp = qp.prepend("drv", targetGateway);
            }
        }

        return qp;
    }

    protected void checkTables() throws Exception {
        // Describes six tables (drivers, scan class info, scan class executions, tag records,
        // partition index and annotations) and verifies or updates each over one connection. Any
        // failure propagates and makes onInitialize fail.
        final List<DBTableSchema> schemas = new ArrayList<>();
        final DBTranslator translator = getDatasource().getTranslator();

        DBTableSchema schema = new DBTableSchema(TagHistoryTables.Drivers.TABLE_NAME, translator);
        schemas.add(schema);
        schema.addRequiredColumn(TagHistoryTables.Drivers.DRV_ID, DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn(TagHistoryTables.Drivers.SYS_NAME, DataType.String, null);
        schema.addRequiredColumn(TagHistoryTables.Drivers.PROV_NAME, DataType.String, null);

        // scinfo table
        schema = new DBTableSchema(TagHistoryTables.ScanclassInfo.TABLE_NAME, translator);
        schemas.add(schema);
        schema.addRequiredColumn(TagHistoryTables.ScanclassInfo.SC_ID, DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn(TagHistoryTables.ScanclassInfo.SC_NAME, DataType.String, null);
        schema.addRequiredColumn(TagHistoryTables.ScanclassInfo.DRV_ID, DataType.Int4, null);

        schema = new DBTableSchema(TagHistoryTables.ScanclassExecutions.TABLE_NAME, translator);
        schemas.add(schema);
        schema.addRequiredColumn(TagHistoryTables.ScanclassExecutions.SC_ID, DataType.Int4, null);
        schema.addRequiredColumn(TagHistoryTables.ScanclassExecutions.START, DataType.Int8, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn(TagHistoryTables.ScanclassExecutions.END, DataType.Int8, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn(TagHistoryTables.ScanclassExecutions.RATE, DataType.Int4, null);

        schema = new DBTableSchema(TagHistoryTables.TagRecord.TABLE_NAME, translator);
        schemas.add(schema);
        schema.addRequiredColumn(TagHistoryTables.TagRecord.ID, DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn(TagHistoryTables.TagRecord.TAGPATH, DataType.String, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn(TagHistoryTables.TagRecord.SC_ID, DataType.Int4, null);
        schema.addRequiredColumn(TagHistoryTables.TagRecord.DATATYPE, DataType.Int4, null);
        schema.addRequiredColumn(TagHistoryTables.TagRecord.QUERY_MODE, DataType.Int4, null);
        schema.addRequiredColumn(TagHistoryTables.TagRecord.CREATED, DataType.Int8, null);
        schema.addRequiredColumn(TagHistoryTables.TagRecord.RETIRED, DataType.Int8, null);

        // partition table
        schema = new DBTableSchema(TagHistoryTables.PartitionIndex.TABLE_NAME, translator);
        schemas.add(schema);
        schema.addRequiredColumn(TagHistoryTables.PartitionIndex.PNAME, DataType.String, null);
        schema.addRequiredColumn(TagHistoryTables.PartitionIndex.DRV_ID, DataType.Int4, null);
        schema.addRequiredColumn(TagHistoryTables.PartitionIndex.START, DataType.Int8, null);
        schema.addRequiredColumn(TagHistoryTables.PartitionIndex.END, DataType.Int8, null);
        schema.addRequiredColumn(TagHistoryTables.PartitionIndex.BLOCKSIZE, DataType.Int4, null);
        schema.addRequiredColumn(TagHistoryTables.PartitionIndex.FLAGS, DataType.Int4, null);

        //annotation table
        schema = new DBTableSchema(TagHistoryTables.Annotations.TABLE_NAME, translator);
        schemas.add(schema);
        schema.addRequiredColumn(TagHistoryTables.Annotations.ID, DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn(TagHistoryTables.Annotations.TAGID, DataType.Int4, null);
        schema.addRequiredColumn(TagHistoryTables.Annotations.START, DataType.Int8, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn(TagHistoryTables.Annotations.END, DataType.Int8, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn(TagHistoryTables.Annotations.TYPE, DataType.String, null);
        schema.addRequiredColumn(TagHistoryTables.Annotations.DATA, DataType.String, null);
        schema.addRequiredColumn(TagHistoryTables.Annotations.ANNOTATIONID, DataType.String, null);

        SRConnection conn = null;
        try {
            conn = getDatasource().getConnection();
            for (DBTableSchema s : schemas) {
                s.verifyAndUpdate(conn);
            }

            getLogger().debug("Tag history tables verified successfully.");
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Pairs the system id with the provider id of a tag history provider.
     */
    protected static class ProviderId {
        private final Integer sysId;
        private final Integer provId;

        /**
         * Either value may be null when a lookup found no row; ERR_PI uses -1 for both.
         */
        public ProviderId(Integer sysId, Integer provId) {
            this.sysId = sysId;
            this.provId = provId;
        }

        public Integer getSystemId() { return sysId; }
        public Integer getProviderId() { return provId; }
    }

    /**
     * Selects how storeAnnotations handles each annotation: inserted, updated by storage id, or
     * deleted by storage id.
     */
    private enum QueryType { INSERT, UPDATE, DELETE }

    /**
     * Shares value binding between the batched and single-row strategies; subclasses decide when
     * statements execute and what is returned.
     */
    private static abstract class TagInsert {
        private final Map<String, HistoricalTagInfo> tagInfoMap;

        TagInsert(Map<String, HistoricalTagInfo> tagInfoMap) {
            this.tagInfoMap = tagInfoMap;
        }

        private HistoricalTagInfo getTagInfo(HistoricalTagValue value) {
            // Uses the same path/type/mode key that getTagIds used to build the map.
            return tagInfoMap.get(getTagInfoMapKey(value));
        }

        /**
         * @return null if the insert was not executed on the statement
         */
        abstract @Nullable Integer insert(PreparedStatement p, HistoricalTagValue value) throws Exception;

        abstract void onComplete(PreparedStatement p) throws Exception;

        /**
         * Binds seven parameters and fills at most one value column according to the type class.
         * For example, a Float 3.5 becomes (id, null, 3.5, null, null, quality, ts). A null value
         * or an unlisted type class leaves all four value columns null. DateTime values are
         * converted to SQL Timestamps. Throws when the value's path has no tag record.
         */
        Integer populatePreparedStatement(PreparedStatement stmt, HistoricalTagValue value) throws Exception {
            HistoricalTagInfo info = getTagInfo(value);
            if (info == null) {
                throw new Exception("Could not store data. Tag information was not found for the path '%s'".formatted(value.getSource()));
            }

            final long dataTimestamp = value.getTimestamp().getTime();
            Integer tagId = info.getId();
            // (TAGID, INTVALUE, FLOATVALUE, STRINGVALUE, DATEVALUE, DATAINTEGRITY, T_STAMP)
            int j = 1;
            stmt.setInt(j++, tagId);
            if (value.getValue() == null) {
                stmt.setNull(j++, Types.BIGINT);
                stmt.setNull(j++, Types.DOUBLE);
                stmt.setNull(j++, Types.VARCHAR);
                stmt.setNull(j++, Types.DATE);
            } else {
                switch (value.getTypeClass()) {
                    case Integer ->
                        // numerical values
                        {
                            stmt.setObject(j++, value.getValue(), Types.BIGINT);
                            stmt.setNull(j++, Types.DOUBLE);
                            stmt.setNull(j++, Types.VARCHAR);
                            stmt.setNull(j++, Types.DATE);
                        }
                    case Float -> {
                        stmt.setNull(j++, Types.BIGINT);
                        stmt.setObject(j++, value.getValue(), Types.DOUBLE);
                        stmt.setNull(j++, Types.VARCHAR);
                        stmt.setNull(j++, Types.DATE);
                    }
                    case String -> {
                        stmt.setNull(j++, Types.BIGINT);
                        stmt.setNull(j++, Types.DOUBLE);
                        // For string values
                        stmt.setObject(j++, TypeUtilities.toString(value.getValue()), Types.VARCHAR);
                        stmt.setNull(j++, Types.DATE);
                    }
                    case DateTime -> {
                        stmt.setNull(j++, Types.BIGINT);
                        stmt.setNull(j++, Types.DOUBLE);
                        stmt.setNull(j++, Types.VARCHAR);
                        // For date values
                        stmt.setObject(j++, new Timestamp(TypeUtilities.toDate(value.getValue()).getTime()), Types.TIMESTAMP);
                    }
                    default -> {
                        stmt.setNull(j++, Types.BIGINT);
                        stmt.setNull(j++, Types.DOUBLE);
                        stmt.setNull(j++, Types.VARCHAR);
                        stmt.setNull(j++, Types.DATE);
                    }
                }
            }

            // The quality code integer goes in the sixth parameter and the value's epoch
            // milliseconds in the seventh.
            stmt.setInt(j++, value.getQuality().getIntValue());
            stmt.setLong(j, dataTimestamp);

            return tagId;
        }
    }

    /**
     * One instance is used for every partition of a set; valCnt counts rows added since the last
     * onComplete.
     */
    private static class BatchedTagInsert extends TagInsert {

        private int valCnt = 0;

        BatchedTagInsert(Map<String, HistoricalTagInfo> tagInfoMap) {
            super(tagInfoMap);
        }

        @Override
        @Nullable
        public Integer insert(PreparedStatement statement, HistoricalTagValue value) throws Exception {
            // With 2,500 values for one partition, batches run at 1000 and 2000, and onComplete
            // runs the remaining 500 and resets the counter for the next partition.
            valCnt++;
            Integer tagId = populatePreparedStatement(statement, value);
            statement.addBatch();

            // flush after each BATCH_SIZE statements in a data set. Requires re-init of counter between data sets.
            if (valCnt % BATCH_SIZE == 0) {
                statement.executeBatch();
            }

            return tagId;
        }

        @Override
        public void onComplete(PreparedStatement statement) throws SQLException {
            // just in case any left, run what's left in batch. Doesn't actually execute an empty batch.
            if (valCnt % BATCH_SIZE > 0) {
                statement.executeBatch();
            }

            // done with this pstmt, reset the counter
            valCnt = 0;
        }
    }

    /**
     * Executes each value at once, so a retry set can mark values one by one instead of failing as
     * a whole.
     */
    private static class SingleTagInsert extends TagInsert {

        private final TagGroupHistorySet data;
        private final boolean isRetry;

        SingleTagInsert(Map<String, HistoricalTagInfo> tagInfoMap, TagGroupHistorySet data) {
            super(tagInfoMap);
            this.data = data;
            this.isRetry = data.retryEnabled();

            // Marks the whole retry set as attempted as soon as the inserter is built, before any
            // value is written.
            if (isRetry) {
                // mark the retry as attempted
                data.setRetry(RetryPersistentData.RetryState.ATTEMPTED);
            }
        }

        @Override
        public Integer insert(PreparedStatement statement, HistoricalTagValue value) throws Exception {
            try {
                Integer tagId = populatePreparedStatement(statement, value);
                statement.executeUpdate();
                data.markAs(value, RetryPersistentData.DataState.GOOD);
                return tagId;
            } catch (Exception e) {
                if (isRetry) {
                    data.setFailureReason(e);
                    data.markAs(value, RetryPersistentData.DataState.BAD);
                    return null;
                }
                throw e;
            }
        }

        @Override
        public void onComplete(PreparedStatement statement) throws Exception {

        }
    }

    /**
     * Holds the system id and the ids of the providers found for a gateway.
     */
    public static class SystemProviderDetails {

        /**
         * The gateway name as given, a system id, and provider ids keyed by lower-cased provider
         * name.
         */
        String gwName;
        Integer sysId = null;
        Map<String, Integer> nameToId = new HashMap<>();

        public SystemProviderDetails(String gwName) {
            this.gwName = gwName;
        }

        public String getSystemName() { return gwName; }

        /**
         * The first row sets the system id, and any row with a blank provider name overrides it.
         * For example, rows (7, "default") then (5, null) give system id 5. A null name is stored
         * under "".
         */
        public void addProvider(Integer id, String name) {
            if (sysId == null || StringUtils.isBlank(name)) {
                sysId = id;
            }

            nameToId.put(StringUtils.defaultString(name).toLowerCase(), id);
        }

        public boolean hasProvider(String name) {
            return nameToId.containsKey(name.toLowerCase());
        }

        public Set<Integer> getProviderIds() {
            // Returns a new set, including the system's own row id under the "" key.
            return new HashSet<>(nameToId.values());
        }

        public Integer getSystemId() throws IllegalStateException {
            // Throws when no driver row was loaded, as happens when loadOrCreateSystemDetails
            // finds nothing even after inserting.
            if (sysId == null) {
                throw new IllegalStateException(String.format("A system id was not found for gateway '%s'", gwName));
            }

            return sysId;
        }

        public Integer getProviderId(String provider) {
            // A null or empty provider name looks up the "" key, which is the system's own row id.
            return nameToId.get(StringUtils.defaultString(provider).toLowerCase());
        }
    }
}
