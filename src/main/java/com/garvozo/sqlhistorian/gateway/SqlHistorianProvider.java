/*
 * Serves SQL-backed tag history for one named historian bound to one datasource. startup() creates
 * the store-and-forward sink and the query metrics. Storing, browsing and annotation calls check
 * for the sink; before it exists they return bad-quality or empty results. Queries split tag paths
 * by a (system, provider) pair, via providerIdFrom and ProviderId, then run one datasource query
 * per pair and combine the results. The license singleton's trial-expired flag and the
 * datasource's status gate reads and decide getStatus().
 */
package com.garvozo.sqlhistorian.gateway;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.historian.gateway.interop.TagHistoryStorageEngineBridge;
import com.garvozo.historian.gateway.legacy.LegacyTagHistoryProviderAdapter;
import com.garvozo.historian.gateway.query.execution.AggregateHistoryQueryExecutor;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.historian.AnnotationStorageProvider;
import com.garvozo.ignition.gateway.historian.metric.QueryMetrics;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;
import com.garvozo.sqlhistorian.gateway.config.SqlHistorianSettings;
import com.garvozo.sqlhistorian.gateway.query.DatasourceAnnotationQuery;
import com.garvozo.sqlhistorian.gateway.query.DatasourceHistoryInterface;
import com.garvozo.sqlhistorian.gateway.query.DatasourceQueryExecutor;
import com.garvozo.sqlhistorian.gateway.storage.TagHistoryDatasourceSink;
import com.garvozo.sqlhistorian.gateway.storage.processing.GatewayContextConnectionProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlHistorianProvider extends LegacyTagHistoryProviderAdapter<SqlHistorianSettings>
        implements AnnotationStorageProvider {

    /**
     * Shared, immutable status objects that getStatus() returns as-is.
     */
    private static final ProfileStatus DATASOURCE_UNAVAILABLE =
            new ProfileStatus(ProfileStatus.State.Errored,
                    new LocalizedString("SqlHistorian.Status.DatasourceUnavailable"));
    private static final ProfileStatus DEMO_EXPIRED_RO =
            new ProfileStatus(ProfileStatus.State.Errored,
                    new LocalizedString("SqlHistorian.Status.ReadOnlyDemoExpired"));

    private final LoggerEx annotationLogger;
    private final LoggerEx queryLogger;
    private final String historianName;
    private final String databaseName;
    private final SqlHistorianSettings settings;
    /**
     * Null until startup(); browse, queryAnnotations and storeAnnotations check it before use.
     */
    private TagHistoryDatasourceSink sink;
    /**
     * Registered in startup() and passed to every executor that createQuery builds.
     */
    private QueryMetrics queryMetrics;

    public SqlHistorianProvider(GatewayContext context, String name, SqlHistorianSettings settings) {
        // settings.getDatabase() is both the datasource name given to the superclass and the name
        // used for every lookup in this class.
        super(context, name, settings.getDatabase());
        this.settings = settings;
        historianName = name;
        databaseName = settings.getDatabase();

        annotationLogger = LoggerEx.newBuilder().identObject(name).build("tags.history.annotation.query");
        queryLogger = LoggerEx.newBuilder().identObject(name).build("tags.history.query.dataloader.DB");
    }

    @Override
    public void startup() {
        // A missing datasource is only logged; startup continues and still registers the sink, and
        // getStatus() reports DATASOURCE_UNAVAILABLE until the datasource exists and is valid.
        if (context.getDatasourceManager().getDatasource(databaseName) == null) {
            Logger logger = LoggerFactory.getLogger(getClass());
            logger.error("Error starting up historian '{}': database '{}' does not exist.",
                historianName, databaseName);
        }

        sink = new TagHistoryDatasourceSink(context, settings, storageEngine.getDataSinkStorageKey());
        queryMetrics = QueryMetrics.register(context, historianName);
        // The sink is registered only after it and the metrics have been created.
        context.getStoreAndForwardManager().registerSink(sink, false);
    }


    @Override
    public void shutdown() {
        // Unregisters the sink created in startup() and drops the storage engine bridge entry kept
        // under this historian's name.
        context.getStoreAndForwardManager().unregisterSink(sink);
        TagHistoryStorageEngineBridge.removeInstance(getName());
    }

    @Override
    public String getName() {
        return historianName;
    }

    @Override
    public SqlHistorianSettings getSettings() {
        return settings;
    }

    @Override
    public ProfileStatus getStatus() {
        // Looks the datasource up on every call, so the status follows datasource changes without
        // a restart.
        Datasource ds = context.getDatasourceManager().getDatasource(databaseName);

        // If the datasource doesn't exist, is disabled, or is otherwise invalid, we end up
        // in this state.
        if (ds == null || ds.getExtendedStatus() != DatasourceStatus.VALID) {
            return DATASOURCE_UNAVAILABLE;
        } else if (SqlHistorianLicense.isTrialExpired()) {
            return DEMO_EXPIRED_RO;
        } else {
            return ProfileStatus.RUNNING;
        }
    }

    /**
     * Splits the requested columns by backend provider, creates a DatasourceQueryExecutor for each provider's
     * columns, registers its result nodes for those columns, and combines the executors into one.
     */
    @Override
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> cols, QueryController controller) {

        List<HistoryQueryExecutor> executors = new ArrayList<>();
        OperationAggregator<ColumnQueryDefinition, ProviderId, ResultNode> opAgg = new OperationAggregator<>();
        String thisSys = context.getSystemPropertiesManager().getSystemName();

        // Keys each column by the ProviderId derived from its path, using this gateway's system
        // name when the path names none. Columns with the same key end up in one AggregationSet.
        opAgg.put(cols, col -> providerIdFrom(col.getPath(), thisSys));

        for (AggregationSet<ColumnQueryDefinition, ProviderId, ResultNode> set : opAgg) {
            List<ColumnQueryDefinition> provCols = set.getValues();
            // One executor per (system, provider) group, all reading from the same datasource.
            HistoryQueryExecutor hqe = new DatasourceQueryExecutor(
                    context,
                    controller,
                    provCols,
                    databaseName,
                    set.getKey().getSystem(),
                    set.getKey().getProvider(),
                    queryMetrics);

            executors.add(hqe);
            // A copy of the executor's column nodes becomes this group's results, which
            // opAgg.getResults() passes to the aggregate executor together with the executors.
            set.setResults(new ArrayList<>(hqe.getColumnNodes()));
        }
        return AggregateHistoryQueryExecutor.create(executors, opAgg.getResults());
    }

    public Results<Result> browse(QualifiedPath root, BrowseFilter filter) {
        // The license is checked first, so an expired trial yields a bad result even after
        // startup.
        if (SqlHistorianLicense.isTrialExpired()) {
            return new Results<>(QualityCode.Bad.derive("SQL Historian Module is not licensed or demo expired."));
        } else {
            // Before startup() there is no sink to browse, so a bad result is returned instead.
            return sink == null
                    ? new Results<>(QualityCode.Bad.derive("Provider not started."))
                    : sink.browse(root, filter);
        }
    }

    /**
     * Loads a data density histogram for the given paths over the time range.
     */
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId)
    throws Exception {
        if (SqlHistorianLicense.isTrialExpired()) {
            queryLogger.debugf("Cannot query density: SQL Historian Module is not licensed or demo expired.");
            return new TimelineSet(Collections.emptyList());
        }

        // Sort tag paths by provider
        String defaultSysName = context.getSystemPropertiesManager().getSystemName();
        // HashMultimap stores each key/value pair once, and tag names are lowercased first. For
        // example, tags "Motor1" and "motor1" under the same provider are queried once as
        // "motor1".
        Multimap<ProviderId, String> breakup = HashMultimap.create();
        for (QualifiedPath p : paths) {
            breakup.put(providerIdFrom(p, defaultSysName),
                    p.getPathComponent("tag").toLowerCase());
        }

        // Stays null when paths is empty, in which case the method returns null rather than an
        // empty set.
        TimelineSet timelines = null;
        for (ProviderId pId : breakup.keySet()) {
            // A new connection provider and history interface are built for each provider group.
            GatewayContextConnectionProvider gcp = new GatewayContextConnectionProvider(context, databaseName);
            DatasourceHistoryInterface dhi = new DatasourceHistoryInterface(
                    gcp, pId.getSystem(), pId.getProvider(), queryId, queryLogger);
            TimelineSet tempTL = dhi.loadDataHistogram(breakup.get(pId), start.getTime(), end.getTime());

            // The first group's timeline becomes the accumulator, and every later group is merged
            // into it.
            if (timelines == null) {
                timelines = tempTL;
            } else {
                timelines.merge(tempTL);
            }
        }

        return timelines;
    }

    @Override
    public List<Annotation> queryAnnotations(
            List<QualifiedPath> paths,
            Date start,
            Date end,
            TypeFilter filter,
            String queryId) throws Exception {
        // Returned empty by each early exit below; otherwise every provider query fills it.
        LinkedList<Annotation> annotations = new LinkedList<>();

        // The checks run in this order: no sink, expired trial, sink not accepting.
        if (sink == null) {
            annotationLogger.debug("Cannot query annotations: history sink not set");
            return annotations;
        }
        else if (SqlHistorianLicense.isTrialExpired()) {
            annotationLogger.debug("Cannot query annotations: SQL Historian Module is not licensed or demo expired.");
            return annotations;
        }
        else if (!sink.isAccepting()) {
            annotationLogger.debug("Cannot query annotations: sink is not accepting");
            return annotations;
        }

        // Sort tag paths by provider
        String defaultSysName = context.getSystemPropertiesManager().getSystemName();
        // Unlike queryDensity, whole paths are kept, and repeats of the same path under one
        // provider collapse to a single entry.
        Multimap<ProviderId, QualifiedPath> breakup = HashMultimap.create();
        for (QualifiedPath p : paths) {
            breakup.put(providerIdFrom(p, defaultSysName), p);
        }

        // Do the query(s)
        for (ProviderId pId : breakup.keySet()) {
            // Each provider group gets its own query object, and all of them fill the shared
            // annotations list.
            DatasourceAnnotationQuery q = new DatasourceAnnotationQuery(
                    context, databaseName, pId.getSystem(), pId.getProvider(), queryId);
            q.execute(annotations, breakup.get(pId), start, end, filter);
        }

        return annotations;
    }

    @Override
    public List<QualifiedValue> storeAnnotations(final List<Annotation> annotations) {
        // Annotations are stored only when the sink exists and is accepting data.
        if (sink != null && sink.isAccepting()) {
            return sink.storeAnnotations(annotations);
        }
        else {
            // Returns one Bad_Failure value per input annotation, so the result size always
            // matches the input size, also before startup() has set the sink.
            return Collections.nCopies(
                annotations.size(),
                QualityCode.Bad_Failure.derive(
                    String.format("Data sink '%s' is not accepting data.", storageEngine.getDataSinkStorageKey())
                ).toValue()
            );
        }
    }


    /**
     * Groups tag paths for queries; equal keys must share a hash code, which is why both equals
     * and hashCode ignore case.
     */
    protected static class ProviderId {
        // A provider ID is a (system):(provider) pairing
        String system;
        String provider;

        /**
         * Both fields are stored as given; only parse lowercases them.
         */
        public ProviderId(String sys, String prov) {
            system = sys;
            provider = prov;
        }

        /**
         * Parse a driver name, unpacking the `sys:prov` notation into system and provider.
         * @param driverName the driver name.
         * @return the provider id.
         */
        public static ProviderId parse(String driverName) {
            // Passes a null default, so input without a system part yields a null system.
            return parse(driverName, null);
        }

        /**
         * Parse a driver name, unpacking the `sys:prov` notation into system and provider.
         * @param driverName the driver name.
         * @param defaultSystem the default system name to use if not specified in the driverName.
         * @return the provider id.
         */
        public static ProviderId parse(String driverName, String defaultSystem) {
            // Splits at the last colon and lowercases both parts; for example, "a:b:c" gives
            // system "a:b" and provider "c".
            int ndx = StringUtils.isBlank(driverName) ? -1 : driverName.lastIndexOf(":");
            String systemName;
            String providerName;

            if (ndx >= 0) {
                systemName = driverName.substring(0, ndx).toLowerCase();
                // A trailing colon, as in "sys:", leaves the provider null.
                providerName = driverName.length() > ndx + 1 ? driverName.substring(ndx + 1).toLowerCase() : null;
            } else {
                // No provider name
                systemName = driverName == null ? null : driverName.toLowerCase();
                providerName = null;
            }

            // A blank system, as from ":prov", from null input or from whitespace, falls back to
            // defaultSystem. For example, parse(":tags", "gw") gives system "gw" and provider
            // "tags".
            return new ProviderId(StringUtils.isBlank(systemName) ? defaultSystem : systemName, providerName);
        }

        public String getSystem() {
            return system;
        }

        public String getProvider() {
            return provider;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ProviderId that = (ProviderId) o;

            // Comparison ignores case on both fields, and two null fields count as equal.
            // Instances are used as HashMultimap and aggregation keys; hashCode ignores case too.
            if (provider != null ? !provider.equalsIgnoreCase(that.provider) : that.provider != null) {
                return false;
            }
            return system != null ? system.equalsIgnoreCase(that.system) : that.system == null;

        }

        @Override
        public int hashCode() {
            // Hashes the lower-cased strings, as equals ignores case; providers taken directly from
            // a "prov" path component keep their original case.
            int result = system != null ? system.toLowerCase().hashCode() : 0;
            result = 31 * result + (provider != null ? provider.toLowerCase().hashCode() : 0);
            return result;
        }
    }

    /**
     * Chooses the (system, provider) key for a path. A "drv" component takes precedence and is
     * parsed in sys:prov form; without it, "sys" (or thisSysName when blank) and "prov" are used
     * unchanged, keeping their case.
     */
    protected ProviderId providerIdFrom(QualifiedPath qp, String thisSysName) {
        ProviderId ret;
        if (qp.hasPathComponent("drv")) {
            ret = ProviderId.parse(qp.getPathComponent("drv"), thisSysName);
            // If "drv" names no provider, the "prov" component fills it in; for example, drv "gw2"
            // with prov "Tags" gives system "gw2" and provider "Tags".
            if (ret.getProvider() == null && qp.hasPathComponent("prov")) {
                ret = new ProviderId(ret.getSystem(), qp.getPathComponent("prov"));
            }
        } else {
            ret = new ProviderId(StringUtils.defaultIfBlank(qp.getPathComponent("sys"), thisSysName), qp.getPathComponent("prov"));
        }
        return ret;
    }
}
