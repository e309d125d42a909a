package com.garvozo.sqlhistorian.gateway.query;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;
import com.garvozo.sqlhistorian.gateway.common.HistoricalTagInfo;
import com.garvozo.sqlhistorian.gateway.storage.TagHistoryTables;
import com.garvozo.sqlhistorian.gateway.storage.processing.GatewayContextConnectionProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Annotation query class for a database-based Historian Storage provider.
 */
public class DatasourceAnnotationQuery {

    private final LoggerEx logger;
    private final GatewayContext context;
    private final QueryCache qCache;
    private final String datasource;
    private final String queryId;
    private final String gwName;
    private final String providerName;

    private final DatasourceHistoryInterface dsInterface;

    /**
     * Instantiates a new annotation query operation.
     *
     * @param context Gateway context reference.
     * @param datasource Datasource reference.
     * @param gatewayName Name of the Gateway
     * @param providerName Name of the Storage Provider associated with the query.
     * @param queryId ID for the current query operation.
     */
    public DatasourceAnnotationQuery(
        GatewayContext context,
        String datasource,
        String gatewayName,
        String providerName,
        String queryId) {

        this.context = context;
        this.logger = LoggerEx.newBuilder().identObject(providerName).build("tags.history.annotation.query.DB");
        this.datasource = datasource;
        this.queryId = queryId;
        this.gwName = gatewayName;
        this.providerName = providerName;

        // quote columns the way the datasource's translator expects, if it has one
        Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        // With no datasource or translator, the cache gets a null quote character.
        this.qCache = new QueryCache(
            (ds != null && ds.getTranslator() != null) ? ds.getTranslator().getColumnQuoteChar() : null
        );

        this.dsInterface = new DatasourceHistoryInterface(
            new GatewayContextConnectionProvider(context, datasource),
            gatewayName,
            providerName,
            queryId,
            logger
        );
    }

    /**
     * Gets the logger instance for the type.
     *
     * @return LoggerEx instance for type.
     */
    protected LoggerEx getLogger() {

        return logger;
    }

    /**
     * Gets the query cache instance.
     *
     * @return QueryCache instance, unique to this query operation.
     */
    protected QueryCache getQueryCache() {

        return this.qCache;
    }

    /**
     * Builds a QualifiedPath for a stored tag path, including the gateway and provider when they are set.
     */
    private QualifiedPath toQualifiedPath(String tagPath) {

        // The gateway and provider components are added only when they are not blank, so a path
        // can hold the tag component alone.
        QualifiedPath qp = new QualifiedPath();
        if (!StringUtils.isBlank(gwName)) {
            qp = qp.extend("sys", gwName);
        }
        if (!StringUtils.isBlank(providerName)) {
            qp = qp.extend("prov", providerName);
        }
        return qp.extend("tag", tagPath);
    }

    /**
     * Performs the actual query given the set of paths and adds the matching annotations to the results.
     * Query paths are matched to tag id values to determine which annotations to select.
     *
     * @param results List that the loaded annotations are added to.
     * @param paths Set of tag paths to load to see if there are any matching annotations.
     * @param start Start of the time range to query.
     * @param end End of the time range to query.
     * @param filter Optional TypeFilter to filter returned annotations
     *
     * @throws Exception If an error occurs while loading the tag information
     */
    public void execute(List<Annotation> results, Collection<QualifiedPath> paths, Date start, Date end, TypeFilter filter) throws Exception {

        final long startTS = start.getTime();
        final long endTS = end.getTime();

        logger.debugf("(id=%s) Starting annotation query. Start=%s, End=%s, filter=%s, paths=%s",
            queryId, startTS, endTS, filter, paths);

        //need to map back to QualifiedPaths from TagInfo instances, so keep mapping...
        List<String> stringPaths = new ArrayList<>();
        Map<String, QualifiedPath> strToQP = new HashMap<>();
        for (QualifiedPath qp : paths) {
            // Keys are lower-cased so they line up with the stored tag paths. Two query paths that
            // differ only in case share one key, and the later one wins in strToQP.
            String tp = qp.getPathComponent("tag").toLowerCase();
            stringPaths.add(tp);
            strToQP.put(tp, qp);
        }

        //need basic tag id info;
        HistoricalInfoMap tagInfo = dsInterface.loadTagInfo(stringPaths, startTS, endTS);
        // Only tags whose history overlaps [startTS, endTS] are kept; with no such ids, no
        // database query is run and results is left unchanged.
        Set<Integer> ids = tagInfo.getIdsForTime(startTS, endTS);

        if (!ids.isEmpty()) {

            SRConnection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            int retCount = 0;

            long opStart = System.currentTimeMillis();

            try {
                // The read query text depends on how many ids there are, so it is built for
                // ids.size() placeholders.
                String readQuery = getQueryCache().getQuery(null, TagHistoryTables.Annotations.getReadQuery(ids.size()));
                logger.tracef("(id=%s) Read query: %s", queryId, readQuery);

                conn = context.getDatasourceManager().getConnection(datasource);
                ps = conn.prepareStatement(readQuery);

                int param = 1;

                //start of range twice, end twice
                ps.setLong(param++, startTS);
                ps.setLong(param++, endTS);
                ps.setLong(param++, startTS);
                ps.setLong(param++, endTS);

                for (Integer id : ids) {
                    ps.setLong(param++, id);
                }

                rs = ps.executeQuery();
                while (rs.next()) {

                    int col = 1;

                    Integer id = rs.getInt(col++);
                    String annotationId = rs.getString(col++);
                    // A row with no storage id is given a random UUID, and that is written back
                    // straight away, so later reads return the same id.
                    if (rs.wasNull()) {
                        annotationId = UUID.randomUUID().toString();
                        logger.tracef("Updating annotation to have unique storage id - '%s'", annotationId);

                        //update id
                        conn.runPrepUpdate(
                            getQueryCache().getQuery("upg_annotation", TagHistoryTables.Annotations.getUpgradeQuery()),
                            annotationId, id
                        );
                    }

                    // Columns are read strictly in select order: id, storage id, tag id, type,
                    // start, end, data.
                    Integer tagId = rs.getInt(col++);
                    String type = rs.getString(col++);

                    long sts = rs.getLong(col++);
                    Long ets = rs.getLong(col++);
                    // getLong returns 0 for SQL NULL, so wasNull is what tells an open-ended
                    // annotation apart from a real end time of 0.
                    if (rs.wasNull()) {
                        ets = null;
                    }

                    String data = rs.getString(col);        //make sure NOT to increment col again...

                    // The tag id comes from a row selected by the ids in tagInfo, so the lookup is
                    // expected to find a match.
                    HistoricalTagInfo info = tagInfo.getInfoForId(tagId);

                    Annotation annotation = Annotation.newBuilder()
                        .path(strToQP.computeIfAbsent(info.getTagPath(), this::toQualifiedPath))
                        .type(type)
                        .storageId(annotationId)
                        .start(new Date(sts))
                        .end((ets == null) ? null : new Date(ets))
                        .data(data)
                        .build();

                    // A null filter lets every type through. Annotations that the filter drops
                    // have still had their storage id written back above.
                    if ((filter == null) || filter.isAllowed(type)) {
                        results.add(annotation);
                        retCount++;

                        logger.tracef("(id=%s) Loaded annotation: %s", queryId, annotation);
                    } else {
                        logger.tracef("(id=%s) Ignored annotation due to filter: %s", queryId, annotation);
                    }
                }

                logger.debugf("(id=%s) Completed annotation load in %s. Received %d results.",
                    queryId, FormatUtil.formatDurationSince(opStart), retCount);

            } catch (Exception ex) {
                logger.errorf("%sError executing annotation query.",
                    (logger.isDebugEnabled() ? String.format("(id=%s) ", queryId) : ""), ex);
            } finally {
                // The result set is closed first, and then the statement and connection; this runs
                // on failure too.
                DBUtilities.close(rs);
                DBUtilities.close(conn, ps);
            }
        }
    }
}
