/*
 * Reads tag history for a set of query columns from a SQL datasource's partitioned value tables
 * and feeds it, value by value, into per-column result nodes. initialize looks up the historical
 * system, loads tag info for the column paths and builds a downtime timeline from scan records.
 * primeRead then binds each column to a real node, reads seed and post-bounding values and opens
 * the first partition that has rows. readNextFromSource walks rows from one partition result set
 * to the next, grouping pre-processed rows into blocks, and loadValue routes each value to every
 * column bound to its tag path, inserting stale points across downtime. closeRead releases the
 * connection, statement and result set that the read shares.
 */
package com.garvozo.sqlhistorian.gateway.query;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.historian.gateway.query.execution.AbstractHistoryLoader;
import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;
import com.garvozo.historian.gateway.query.execution.HistoricalValue;
import com.garvozo.historian.gateway.util.SystemProps;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.common.util.TimelineList;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.historian.metric.QueryMetrics;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.CalculatingResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.DelegatingResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErroredResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.NonCalculatingResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ValueBasedResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.ProcessedValue;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;
import com.garvozo.sqlhistorian.gateway.common.HistoricalTagInfo;
import com.garvozo.sqlhistorian.gateway.storage.TagHistoryTables;
import com.garvozo.sqlhistorian.gateway.storage.partitions.BasicDatasourcePartitionManager;
import com.garvozo.sqlhistorian.gateway.storage.partitions.Partition;
import com.garvozo.sqlhistorian.gateway.storage.partitions.PartitionManager;
import com.garvozo.sqlhistorian.gateway.storage.processing.GatewayContextConnectionProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Implements the loader hooks readNextFromSource, loadValue and getTimestampFor over datasource
 * partitions; the fields below are filled in stages, so most methods need initialize and primeRead
 * to have run first.
 */
public class DatasourceQueryExecutor extends AbstractHistoryLoader<HistoricalValue>
{

    private final LoggerEx logger;

    private final GatewayContext context;

    /**
     * Tag info loaded in initialize for the column paths; it maps tag ids to their info and
     * answers which ids are live at a given time. It stays null if initialize returns before
     * loading, yet buildColumns, loadValue and the read path all dereference it.
     */
    private HistoricalInfoMap infoMap;

    // We need to read partitions as we move forward in the query.
    private List<Partition> partitionList = null;
    /**
     * Index into partitionList of the partition being read; it starts at -1 so the first
     * pre-increment in advancePartition lands on 0.
     */
    private int currentPartition = -1;
    /**
     * End time of the last partition opened; advancePartition skips partitions ending at or before
     * it and starts the next read no earlier, so overlapping partitions don't reread the shared
     * span.
     */
    private long lastPartitionTime = 0;
    /**
     * Window size handed to the partition manager, where 0 means no windowing; set in initialize
     * and forced back to 0 in primeRead when any column is non-numeric.
     */
    private long queryWindowSize = 0;


    /**
     * Created in initialize once the system id is known; it supplies the partitions for the main,
     * seed and post reads.
     */
    private PartitionManager pMgr;
    private final DatasourceHistoryInterface dsInterface;

    /**
     * Resolves query text with $-wrapped column names; built with the datasource translator's
     * column quote character, or with null when there is no datasource or translator.
     */
    private final QueryCache qCache;
    private final String datasource;
    /**
     * GENERIC when the datasource can't be found; only ORACLE changes the shape of the read query.
     */
    private final DatabaseVendor vendor;
    /**
     * Whether primeRead reads seed values before the start time; decided by the query flags in
     * initialize.
     */
    private boolean readSeed = false;

    /**
     * Inverse of the scan-record uptime built in initialize, or an empty timeline when SCE reading
     * is off; getPotentiallyStaleDatapoint looks up segments in it.
     */
    private Timeline systemDowntime;

    /**
     * Fastest scan-class rate from the loaded scan records, or -1 when none were loaded; returned
     * as is by getEffectiveWindowSizeMS.
     */
    private int effectiveRate = -1;


    /*********************************************************************
     *********************************************************************
     * Initialization
     *********************************************************************
     ********************************************************************/

    public DatasourceQueryExecutor(
        @Nonnull GatewayContext context,
        @Nonnull QueryController controller,
        @Nonnull List<ColumnQueryDefinition> colDefs,
        String datasource,
        @Nullable String gatewayName,
        String providerName,
        QueryMetrics metrics) {
        super(controller, metrics);
        this.context = context;
        this.datasource = datasource;
        logger = LoggerEx.newBuilder()
            .identObject(providerName).build("tags.history.query.dataloader.DB");
        // The datasource may be missing, in which case both the quote character and the vendor
        // fall back.
        Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        //We need to adjust the query text by the current translator's definition
        qCache = new QueryCache(ds != null && ds.getTranslator() != null ? ds.getTranslator().getColumnQuoteChar() : null);
        vendor = ds != null ? ds.getVendor() : DatabaseVendor.GENERIC;

        // Tag info, scan records and the system id all come through this interface, built for this
        // datasource, gateway, provider and query id.
        dsInterface = new DatasourceHistoryInterface(new GatewayContextConnectionProvider(context, datasource),
                                                     gatewayName,
                                                     providerName,
                                                     controller.getQueryId(),
                                                     logger);

        // columns is a field initializer further down, and Java runs it before this constructor
        // body, so the list already exists here. One delegate per column definition keeps index x
        // in colDefs aligned with index x in columns, which buildColumns and pathToPos rely on.
        this.colDefs = colDefs;
        for (ColumnQueryDefinition d : colDefs) {
            columns.add(new DelegatingResultNode(d.getColumnName()));
        }
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    protected QueryCache getQueryCache() {
        return qCache;
    }


    /**
     * Values are ordered by their own stored timestamp; a grouped block reports its block start.
     */
    @Override
    protected long getTimestampFor(HistoricalValue value) {
        return value.getTimestamp();
    }


    /**
     * Builds the SELECT for one partition with one placeholder per tag id. Placeholder order is
     * start time, end time, then the ids, which advancePartition binds in that order. The selected
     * column order (tag id, int, float, string, date, timestamp, quality, then value type) is what
     * getValueFromRS reads by positions 1 to 8. For example tagids=3 gives three id placeholders
     * and five parameters in total.
     */
    protected String getReadQuery(int tagids, String partitionName, boolean includeVType) {
        StringBuilder query = new StringBuilder();

        query.append("SELECT $").append(TagHistoryTables.TagValues.TAGID).append("$,");
        query.append("$").append(TagHistoryTables.TagValues.INTVALUE).append("$,$");
        query.append(TagHistoryTables.TagValues.FLOATVALUE).append("$,$");
        query.append(TagHistoryTables.TagValues.STRINGVALUE).append("$,$");
        query.append(TagHistoryTables.TagValues.DATEVALUE).append("$,$");
        query.append(TagHistoryTables.TagValues.TIMESTAMP).append("$,$");
        query.append(TagHistoryTables.TagValues.QUALITY).append("$");

        // Only pre-processed partitions, those with a block size above zero, carry the value-type
        // column, which is read back as the row flags.
        if (includeVType) {
            query.append(",$").append(TagHistoryTables.TagValues.VALUE_TYPE).append("$");
        }

        query.append(" FROM ").append(partitionName).append(" WHERE ");

        // The legacy syntax property, or Oracle with more than 999 ids, switches from an IN list
        // to chained OR comparisons; Oracle rejects IN lists longer than 1000 expressions.
        if (SystemProps.USE_LEGACY_QUERY_SYNTAX.getValue() ||
            (vendor == DatabaseVendor.ORACLE && tagids > 999)) {
            query.append("$").append(TagHistoryTables.TagValues.TIMESTAMP).append("$>=? and $");
            query.append(TagHistoryTables.TagValues.TIMESTAMP).append("$<=? and (");

            for (int i = 0; i < tagids; i++) {
                query.append("$").append(TagHistoryTables.TagValues.TAGID).append("$=?");
                // The separator goes only between terms, so three ids give id=? OR id=? OR id=?.
                if (i < tagids - 1) {
                    query.append(" OR ");
                }
            }
            query.append(")");
        }
        else {
            query.append("$").append(TagHistoryTables.TagValues.TIMESTAMP).append("$>=? AND $");
            query.append(TagHistoryTables.TagValues.TIMESTAMP).append("$<=? AND ");
            query.append("$").append(TagHistoryTables.TagValues.TAGID).append("$ IN ");

            // The joiner supplies the parentheses and commas, so three ids give (?, ?, ?).
            StringJoiner joiner = new StringJoiner(", ", "(", ")");
            for (int i = 0; i < tagids; i++) {
                joiner.add("?");
            }
            query.append(joiner);
        }

        // Query flag 64 adds a fixed quality filter in the SQL itself; it has no placeholder, so
        // parameter binding is unchanged.
        if (getController().getQueryParameters().getQueryFlags().hasFlag(64)) {
            query.append(" AND $").append(TagHistoryTables.TagValues.QUALITY).append("$=192");
        }

        // Rows come back by time and then by tag id; loadValue's out-of-order checks and
        // readPreProcessedSet's grouping of consecutive rows for one tag both depend on this
        // order.
        query.append(" ORDER BY ");
        query.append("$").append(TagHistoryTables.TagValues.TIMESTAMP).append("$ ASC, $");
        query.append(TagHistoryTables.TagValues.TAGID).append("$ ASC");

        // Within one timestamp and tag, higher value types come first.
        if (includeVType) {
            query.append(",$").append(TagHistoryTables.TagValues.VALUE_TYPE).append("$ DESC");
        }

        // The $-wrapped text goes through the query cache with a null key, unlike the named seed
        // and post queries.
        return getQueryCache().getQuery(null, query.toString());
    }


    /**
     * Maps a tag path to the indexes of every column bound to it, and several columns may share
     * one path. buildColumns fills it for non-errored columns only, so an empty map means no
     * column can receive data; getPathPositions looks keys up by the lowercased path.
     */
    private final Multimap<String, Integer> pathToPos = HashMultimap.create();

    // Each column is a delegate whose real node is set once tag info has been loaded.
    private final List<DelegatingResultNode> columns = new ArrayList<>();



    @Override
    public List<? extends ResultNode> getColumnNodes() {
        return columns;
    }


    /**
     * Lowercases before the lookup; a path with no bound column yields an empty collection from
     * the Guava multimap, not null.
     */
    protected Collection<Integer> getPathPositions(String path) {
        return pathToPos.get(path.toLowerCase());
    }

    /**
     * Resolves the id to its tag path first, so values from several ids under one path reach the
     * same columns.
     */
    protected Collection<Integer> getPathPositions(Integer tagId) {
        return getPathPositions(infoMap.getInfoForId(tagId).getTagPath());
    }


    /**
     * Returns the delegate wrappers at each bound position, in the multimap's iteration order.
     */
    protected Collection<ResultNode> getColumns(String path) {
        List<ResultNode> ret = new ArrayList<>();

        for (Integer pos : getPathPositions(path)) {
            ret.add(getColumnNodes().get(pos));
        }

        return ret;
    }


    /**
     * Column definitions in request order; set in the constructor and read by initialize and
     * buildColumns.
     */
    List<ColumnQueryDefinition> colDefs;


    /**
     * Folds the types of every tag info under one path into a single column type: Float beats
     * anything, then Integer, and any other pair becomes String. For example Integer then String
     * gives Integer, String then DateTime gives String, and a lone DateTime stays DateTime. An
     * empty list gives Float.
     */
    protected DataTypeClass getDataTypeFor(String name, HistoricalInfoMap.TagInfoList info) {
        DataTypeClass type = null;

        for (HistoricalTagInfo ti : info) {
            DataTypeClass value = ti.getDType();
            if (type == null) {
                type = value;
                continue;
            }

            if (type == DataTypeClass.Float || value == DataTypeClass.Float) {
                type = DataTypeClass.Float;
            } else if (type == DataTypeClass.Integer || value == DataTypeClass.Integer) {
                type = DataTypeClass.Integer;
            } else {
                type = DataTypeClass.String;
            }

            // Logged on each merge after the first, so a path with three infos logs twice.
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format(
                    "(id=%s) Multiple types registered for column '%s'. Data will be returned using type class '%s'",
                    getController().getQueryId(), name, type.name()));
            }

        }

        return type != null ? type : DataTypeClass.Float;
    }


    /**
     * Chooses the real node behind each delegate: a not-found error when the path has no tag info,
     * an unsupported error for raw queries with a return size, a non-calculating node for other
     * raw queries, and otherwise a calculating node with an aggregate and an interpolator. A
     * negative block size marks a raw query. Needs infoMap, so it runs from primeRead after
     * initialize.
     */
    protected void buildColumns() {
        boolean rawQuery = getController().getBlockSize() < 0;
        boolean hasReturnSize = getController().getQueryParameters().getReturnSize() > 0;

        for (int x = 0; x < colDefs.size(); x++) {
            ColumnQueryDefinition column = colDefs.get(x);
            boolean errored = false;
            String pathKey = pathToString(column.getPath());
            HistoricalInfoMap.TagInfoList tagInfo = infoMap.get(pathKey, false);

            final ResultNode c;
            if (tagInfo == null) {
                c = new ErroredResultNode(column.getColumnName(), DataTypeClass.Integer, QualityCode.Bad_NotFound);
                errored = true;
            } else if (rawQuery && hasReturnSize) {
                getLogger().warnf("(id=%s) SQL Historian does not support return size limits with raw queries", getController().getQueryId());
                c = new ErroredResultNode(column.getColumnName(), DataTypeClass.Integer, QualityCode.Bad_Unsupported);
                errored = true;
            } else if (rawQuery) {
                NonCalculatingResultNode node = new NonCalculatingResultNode(column.getColumnName(), true);
                node.setDataType(getDataTypeFor(column.getColumnName(), tagInfo));
                c = node;
            } else {
                // An unknown aggregate name errors only this column; the others still build.
                AggregationFunction func = AggregationFunctionRegistry.get().getAggregate(column.getAggregate());

                if (func == null) {
                    getLogger().debugf("(id=%s) Aggregation function '%s' could not be found for column '%s'",
                        getController().getQueryId(), column.getAggregate(), column.getColumnName());
                    c = new ErroredResultNode(column.getColumnName(), DataTypeClass.Integer, QualityCode.Bad_AggregateNotFound);
                    errored = true;
                } else {
                    CalculatingResultNode calcNode = new CalculatingResultNode(column.getColumnName(), getController());
                    DataTypeClass dataType = getDataTypeFor(calcNode.getName(), tagInfo);

                    // An aggregate that can't handle the merged type falls back to LastValue
                    // instead of failing the column.
                    if (!func.supportsDataType(dataType)) {
                        getLogger().debugf(
                            "(id=%s) Aggregation function '%s' is not valid for column '%s', datatype '%s' - Will use latest value aggregate instead.",
                            getController().getQueryId(), column.getAggregate(), column.getColumnName(), dataType);
                        func = AggregationFunctionRegistry.get().getAggregate(AggregationMode.LastValue);
                    }

                    // The node's type is what the aggregate yields for the input type, which can
                    // differ from the stored type.
                    calcNode.setDataType(func.getDataType(dataType));
                    calcNode.setAggregationFunction(func);
                    // The interpolator follows the input type and the path's interpolation
                    // timeline, not the aggregate's output type.
                    calcNode.setInterpolator(createInterpolator(dataType, tagInfo.getInterpolationTimeline()));

                    c = calcNode;
                }
            }

            // Errored columns get no position, so loadValue never routes values to them and
            // getDataTypeForTagColumn falls back to the tag's own type.
            if (!errored) {
                pathToPos.put(pathKey, x);
            }

            // Every delegate gets a node, errored or not, so every defined column has a delegate
            // for getNodeAt to return.
            columns.get(x).setDelegate(c);

            if (getLogger().isDebugEnabled()) {
                getLogger().debug(
                    String.format("(id=%s) Tag info loaded for '%s'. Values: %s",
                        getQueryId(), pathKey, tagInfo == null ? "null" : tagInfo.toString()));
            }
        } // end col iteration
    }


    /**
     * Every entry in columns is a DelegatingResultNode created in the constructor, so the cast
     * holds.
     */
    protected ResultNode getNodeAt(int pos) {
        return ((DelegatingResultNode) getColumnNodes().get(pos)).getDelegate();
    }

    /**
     * Returns null for nodes that are not value based, and callers then skip that column.
     */
    protected ValueBasedResultNode getColumnAt(int pos) {
        ResultNode n = getNodeAt(pos);
        return n instanceof ValueBasedResultNode ? (ValueBasedResultNode) n : null;
    }


    /**
     * Gives a discrete interpolator unless the type is numeric and the timeline is non-empty. If
     * every segment carries the same mode, Discrete gives a discrete interpolator and any other
     * mode an analog one; if modes differ anywhere, a MixedModeInterpolator picks per timestamp.
     * For example segments Analog, Analog give analog, while Analog, Discrete give mixed.
     */
    protected Interpolator createInterpolator(DataTypeClass dataType,
                                              TimelineList<InterpolationMode> timelineList) {
        if (timelineList == null || timelineList.size() == 0 || !dataType.isNumeric()) {
            return Interpolator.createDiscreteInterpolator();
        } else {
            Iterator<TimelineList.TimeSegment> seg = timelineList.getSegments().iterator();
            InterpolationMode mode = (InterpolationMode) seg.next().getValue();

            while (seg.hasNext()) {
                // Stops at the first segment whose mode differs; null then marks the mixed case.
                if (seg.next().getValue() != mode) {
                    mode = null;
                    break;
                }
            }

            if (mode == null) {
                return new MixedModeInterpolator(timelineList);
            } else if (mode == InterpolationMode.Discrete) {
                return Interpolator.createDiscreteInterpolator();
            } else {
                return Interpolator.createAnalogInterpolator();
            }
        }
    }


    /**
     * Returns -1 until initialize has loaded scan records with SCE reading on.
     */
    public int getEffectiveWindowSizeMS() {
        return effectiveRate;
    }

    /**
     * Builds a map of tag paths to a set of tag ids which should be used for seed/post-value read process.
     *
     * @param post a flag for if the map is being filled for pre or post value read. If false, it is assumed this
     *             should be built for seed values.
     */
    protected Multimap<String, Integer> getSeedIdMap(boolean post) {
        // Post reads take the ids the info map lists for the query end; seed reads take the ids at
        // the start time with 0 as the second argument, the same call advancePartition makes with
        // a real end time.
        Collection<Integer> ids = post ? infoMap.getIdsForPostQuery(getEndTime()) : infoMap.getIdsForTime(getStartTime(), 0);
        Multimap<String, Integer> ret = HashMultimap.create();

        // Several ids can share a path, so one key can hold many ids; runSpecialValueQuery then
        // reads one value per path across all of them.
        for (Integer id : ids) {
            HistoricalTagInfo ti = infoMap.getInfoForId(id);
            ret.put(ti.getTagPath(), id);
        }

        return ret;
    }

    /**
     * The stored type decides which value column getValueFromRS and getValueFromDS read.
     */
    protected DataTypeClass getDataTypeForTag(Integer tagId) {
        return infoMap.getInfoForId(tagId).getDType();
    }

    protected DataTypeClass getDataTypeForTagColumn(Integer tagId) {
        // Uses the type of the first column bound to the tag's path. A path whose columns all errored
        // has no position; its values reach no column, so the tag's own type is kept.
        Iterator<Integer> pos = getPathPositions(tagId).iterator();
        return pos.hasNext() ? getNodeAt(pos.next()).getDataType() : getDataTypeForTag(tagId);
    }

    /**
     * Timestamp of the last value passed through the stale check, or the block end of the last
     * pre-processed group that loadValue handled.
     */
    long lastValueTS = 0;

    /**
     * Returns a Bad_Stale point when a downtime segment lies between the previous value and this
     * one, and moves lastValueTS to this value unless it is out of order. Values before the query
     * start only move the marker. Trace: lastValueTS=1000, a segment starting at 900, query start
     * 0: staleStart=max(900,0)=900, which is not after 1000, so it becomes 1001; with
     * valueTS=5000, 1001 < 4999, so a stale point is dated 1001. With no segment, staleStart is
     * Long.MAX_VALUE and no point is made.
     */
    protected QualifiedValue getPotentiallyStaleDatapoint(long valueTS) {
        // Out-of-order values neither produce a stale point nor move the marker back.
        if (valueTS < lastValueTS) {
            return null;
        }
        BasicQualifiedValue value = null;

        if (valueTS >= getController().getQueryStart()) {
            TimelineList.TimeSegment segment = systemDowntime.getSegment(lastValueTS, true);
            long staleStart = segment == null ? Long.MAX_VALUE : Math.max(segment.getStart(), getController().getQueryStart());
            // The stale point must come strictly after the last real value, never on or before it.
            if (staleStart <= lastValueTS) {
                staleStart = lastValueTS + 1;
            }

            // Needs a gap of more than one millisecond after staleStart: with staleStart 1001, a
            // value at 1002 gets no stale point but one at 1003 does.
            if (staleStart < valueTS - 1) {
                value = new BasicQualifiedValue(null, QualityCode.Bad_Stale, new Date(staleStart));
            }
        }
        lastValueTS = valueTS;
        return value;
    }

    /**
     * Null in gives null out; otherwise value, quality and timestamp are copied into a qualified
     * value for the result nodes.
     */
    protected QualifiedValue toQV(HistoricalValue value) {
        return value == null ? null : new BasicQualifiedValue(value.getValue(), value.getQuality(), new Date(value.getTimestamp()));
    }

    /**
     * Routes one value, plain or grouped, to every column bound to its tag's path and returns the
     * timestamp now processed. Provisional values, such as the realtime post values, bypass the
     * downtime check, so they neither create stale points nor move lastValueTS there. A stale
     * point, when one is made, goes to every value-based column, not only those for this tag.
     */
    @Override
    protected long loadValue(HistoricalValue value) {
        long ts = value.getTimestamp();

        if (getLogger().isTraceEnabled()) {
            getLogger().trace(
                String.format("(id=%s) Loaded value %s", getController().getQueryId(), value));
        }

        if (!QualityCode.Good_Provisional.equals(value.getQuality())) {
            QualifiedValue staleData = getPotentiallyStaleDatapoint(ts);
            if (staleData != null) {
                if (getLogger().isTraceEnabled()) {
                    getLogger().trace(String.format(
                        "(id=%s) Generated stale datapoint for system downtime: %s", getController().getQueryId(), staleData));
                }

                ValueBasedResultNode c;
                for (int i = 0; i < columns.size(); i++) {
                    if ((c = getColumnAt(i)) != null) {
                        c.processValue(staleData.derive());
                    }
                }
            }
        }

        // A group expands into its entry, optional min and max, and exit values, each sent to the
        // columns of the group's tag; the marker then jumps to the block end so the values of the
        // next block are not seen as out of order.
        if (value instanceof PreprocessedHistoryGroup) {
            PreprocessedHistoryGroup phg = (PreprocessedHistoryGroup) value;
            HistoricalValue[] procVals = phg.getValuesToProcess();
            ValueBasedResultNode c;
            for (HistoricalValue procVal : procVals) {
                for (Integer pos : getPathPositions(value.index())) {
                    if ((c = getColumnAt(pos)) != null) {
                        c.processValue(toQV(procVal));
                    }
                }
            }

            lastValueTS = phg.getBlockEnd();
        } else {
            // A value older than the marker that also lies at or after the query end is a post
            // value for a span already covered and is dropped; returning the marker keeps the
            // loader's position unchanged.
            if (ts < lastValueTS) {
                if (ts >= getController().getQueryEnd()) {
                    getLogger().debug(
                        String.format("(id=%s) Received post value '%s' which will be ignored: represents time previous to already processed data.", getController().getQueryId(), value)
                    );
                    return lastValueTS; // this is a post value, which we're actually going to ignore.
                } else if (getLogger().isDebugEnabled()) {
                    // The value is older than one already processed; it is only reported here and still processed below.
                    getLogger().warn(
                        String.format("(id=%s) The incoming datapoint has a timestamp previous to an already processed value. Value: %s, Timestamps: [%s/%s]",
                            getController().getQueryId(), value, ts, lastValueTS));
                }
            }

            ValueBasedResultNode c;
            for (Integer pos : getPathPositions(value.index())) {
                if ((c = getColumnAt(pos)) != null) {
                    c.processValue(toQV(value));
                }
            }
        }

        // Returns the incoming timestamp even for a group, whose timestamp is its block start,
        // while lastValueTS holds the block end.
        return ts;
    }


    /**
     * Sets the read options from the query flags, finds the historical system, creates the
     * partition manager, loads tag info for the column paths and builds the downtime timeline. A
     * missing system or no matching paths marks the loader errored and returns early, leaving
     * infoMap or systemDowntime unset. Exceptions in the tag-info stage are logged and mark it
     * errored instead of propagating.
     */
    @Override
    public void initialize() throws Exception {
        super.initialize();
        int retSize = getController().getQueryParameters().getReturnSize();
        boolean rawQuery = getController().getBlockSize() < 0;

        Flags flags = getController().getQueryParameters().getQueryFlags();
        // readSce gates the scan-record load below; it applies only to non-raw queries, and flag 4
        // turns it off.
        boolean readSce = !rawQuery && !flags.hasFlag(4);

        // Flag 16 forces seed reading on; otherwise non-raw queries read seeds unless flag 1 is
        // set. Flag 32 then overrides both and turns seeds off.
        readSeed = flags.hasFlag(16) || !rawQuery && !flags.hasFlag(1);

        if (flags.hasFlag(32)) {
            readSeed = false;
        }

        // For blocked queries without flag 128, the window is the query span divided by the return
        // size. For example, one hour at 60 rows gives 60000 ms. Without a return size it is the
        // block size.
        if (getController().getBlockSize() > 0 && !flags.hasFlag(128)) {
            queryWindowSize = retSize > 0 ? (endTime - startTime) / retSize : getController().getBlockSize();
        } else {
            queryWindowSize = 0;
        }


        // A negative id means the system was not found; the query then errors with NOT_FOUND and
        // no partition manager is created.
        int systemId = dsInterface.getSystemId();
        if (systemId < 0) {
            LogUtil.logOncePerMinute(
                getLogger(),
                Level.ERROR,
                Level.DEBUG,
                String.format(
                    "%sNo information could be found for historical system '%s'. Please verify that the system is correctly storing data to the specified database ('%s').",
                    getLogger().isDebugEnabled() ? "(id=" + getQueryId() + ") " : "",
                    dsInterface.getSystemName(),
                    datasource));
            setErrored(DataQuality.NOT_FOUND);
            return;
        }

        pMgr = new BasicDatasourcePartitionManager(context, getQueryId(), datasource, systemId);

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(
                String.format("(id=%s) Initializing history loader. Data source: '%s' System: '%s'  Read seed values: '%s' Read SCE: '%s'",
                    getQueryId(), datasource, dsInterface.getSystemName(), readSeed, readSce));
        }

        try {
            // Duplicate paths across columns collapse into one set entry, so tag info is loaded
            // once per path.
            Set<String> tagPaths = colDefs.stream()
                .map(d -> pathToString(d.getPath()))
                .collect(Collectors.toSet());

            infoMap = dsInterface.loadTagInfo(tagPaths, getStartTime(), getEndTime());
            // Errors only when none of the paths resolve; with partial matches the query goes on
            // and buildColumns errors the missing columns one by one.
            if (infoMap.getLoadedCount() == 0) {
                LogUtil.logOncePerMinute(
                    getLogger(),
                    Level.ERROR,
                    Level.DEBUG,
                    String.format("%sNo historical tag information could be found for any of the specified paths. Check that paths are correct. Paths: %s",
                        getLogger().isDebugEnabled() ? "(id=" + getQueryId() + ") " : "", tagPaths));
                setErrored(DataQuality.NOT_FOUND);
                return;
            }


            Timeline systemUptime = new Timeline();

            if (readSce) {
                // When seed values are already present, the scan-record range starts at the first
                // seed's timestamp instead of the query start.
                HistoricalValue first = getSeedValues() != null && !getSeedValues().isEmpty() ? getSeedValues().get(0) : null;

                Set<Integer> scanClassIdSet = infoMap.getScanClassIdSet();
                ScanRecordMap scMap = dsInterface.loadScanRecords(scanClassIdSet, first == null ? getStartTime() : first.getTimestamp(), getEndTime());
                if (scMap != null) {
                    for (ScanRecordMap.ScanRecord sce : scMap.values()) {
                        sce.addToTimeline(systemUptime);
                    }
                    effectiveRate = scMap.getFastestRate();
                }

                // Downtime is the inverse of the uptime assembled from all scan records; when
                // scMap is null the empty uptime is inverted.
                systemDowntime = systemUptime.invert();
            } else {
                systemDowntime = new Timeline();
            }

            if (getLogger().isDebugEnabled()) {
                getLogger().debug(
                    String.format("(id=%s) System downtime timeline generated: %s", getController().getQueryId(), systemDowntime));
            }

        } catch (Exception e) {
            getLogger().error(String.format("(id=%s) Error occurred while loading tag information.", getQueryId()), e);
            setErrored(DataQuality.TAG_EXEC_ERROR);
        }
    }


    /**
     * Maps one row of the read query, by the positions getReadQuery fixes, to a value. The stored
     * type picks the source column; when the column type differs, the value is coerced to it, with
     * null becoming 0 or 0.0 for numeric columns. Example: a tag stored as String under a Float
     * column yields 0.0 for a NULL string, while a non-null string goes to coerceNullSafe.
     */
    protected HistoricalValue getValueFromRS(ResultSet rs) throws Exception {
        BasicHistoricalValue.Builder ret = new BasicHistoricalValue.Builder();
        int tagId = rs.getInt(1);
        DataTypeClass readType = getDataTypeForTag(tagId);

        //A tag whose path has only errored columns is still read; its type then stays its own.
        DataTypeClass colType = getDataTypeForTagColumn(tagId);

        ret.setTagId(tagId);
        Object o;
        switch (readType) {
            case Integer:
                // JDBC returns 0 for SQL NULL from getLong and getDouble, so only the String and
                // DateTime branches can give null here.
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
                o = null;
        }

        ret.setValue(o);
        if (readType != colType) {
            if (ret.getValue() == null && (colType == DataTypeClass.Integer || colType == DataTypeClass.Float)) {
                ret.setValue(colType == DataTypeClass.Integer ? 0L : 0.0);
            } else {
                ret.setValue(TypeUtilities.coerceNullSafe(ret.getValue(), colType.getJavaType()));
            }
        }
        // Quality comes from position 7, mapped through DataQuality to a quality code; the
        // timestamp comes from position 6 as a long.
        ret.setQuality(DataQuality.getQualityFor(rs.getInt(7)).getQualityCode());
        ret.setTimestamp(rs.getLong(6));

        // Position 8 exists only when getReadQuery included the value-type column, which it does
        // under this same block-size test on the current partition.
        if (curPar != null && curPar.getBlockSize() > 0) {
            ret.setFlags(rs.getInt(8));
        }

        return ret.build();
    }


    /**
     * Reads one dataset row whose columns follow the read query's order, counted from 0 here.
     * Returns null for a null dataset or a row past the end, which is how runSpecialValueQuery
     * tells that a partition had no value for a path. A null value stays null through
     * coerceNullSafe, and no flags are read.
     */
    protected BasicHistoricalValue getValueFromDS(Dataset ds, int rowId) throws Exception {
        if (ds == null || rowId >= ds.getRowCount()) {
            return null;
        }

        BasicHistoricalValue.Builder ret = new BasicHistoricalValue.Builder();
        Integer tagId = TypeUtilities.toInteger(ds.getValueAt(rowId, 0));
        ret.setTagId(tagId);
        DataTypeClass readType = getDataTypeForTag(tagId);
        DataTypeClass colType = getDataTypeForTagColumn(tagId);

        Object o;
        switch (readType) {
            case Integer:
                o = TypeUtilities.toLong(ds.getValueAt(rowId, 1));
                break;
            case Float:
                o = TypeUtilities.toDouble(ds.getValueAt(rowId, 2));
                break;
            case String:
                o = TypeUtilities.toString(ds.getValueAt(rowId, 3));
                break;
            case DateTime:
                o = TypeUtilities.toDate(ds.getValueAt(rowId, 4));
                break;
            default:
                o = null;
        }

        ret.setValue(o);
        if (readType != colType) {
            ret.setValue(TypeUtilities.coerceNullSafe(ret.getValue(), colType.getJavaType()));
        }
        ret.setQuality(DataQuality.getQualityFor(TypeUtilities.toInteger(ds.getValueAt(rowId, 6))).getQualityCode());
        ret.setTimestamp(TypeUtilities.toLong(ds.getValueAt(rowId, 5)));

        return ret.build();
    }


    /**
     * Runs the named seed query against the partitions the manager returns for the start time, one
     * query per path, with the start time as the time parameter; the id map is built for the start
     * time.
     */
    protected List<BasicHistoricalValue> readSeedValues() throws Exception {
        long startTime = getStartTime();

        long opStart = System.currentTimeMillis();
        String readQuery = getQueryCache().getQuery("read_seed_vals", TagHistoryTables.TagValues.queryReadSeedValue());
        List<Partition> partitions = pMgr.getOlderPartitions(startTime, 0, 2);
        Multimap<String, Integer> toReadSet = getSeedIdMap(false);
        // Taken before the call because runSpecialValueQuery removes each path it finds from
        // toReadSet.
        int expectedCnt = toReadSet.size();
        List<BasicHistoricalValue> retVal = runSpecialValueQuery(readQuery, startTime, partitions, toReadSet);

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(
                String.format("(id=%s) Loaded %d of %d seed values in %s. Values: %s",
                    getQueryId(),
                    retVal.size(),
                    expectedCnt,
                    FormatUtil.formatDurationSince(opStart),
                    retVal));
        }

        return retVal;
    }

    /**
     * Reads the post-bounding values for the tags in this query. Tags without a stored post value are read in
     * realtime when the historical system is this gateway's own system.
     */
    protected List<BasicHistoricalValue> readCompletionValues() throws Exception {
        long queryTime = getEndTime();

        long opStart = System.currentTimeMillis();
        Multimap<String, Integer> toReadSet = getSeedIdMap(true);
        String readQuery = getQueryCache().getQuery("read_post_vals", TagHistoryTables.TagValues.queryReadPostValue());


        // Post values are searched in the single partition that the manager returns for the end
        // time.
        Partition partition = pMgr.getPartition(queryTime, 0);
        int expectedCnt = toReadSet.size();
        List<BasicHistoricalValue> retVal = runSpecialValueQuery(readQuery, queryTime, partition == null ? null : List.of(partition), toReadSet);

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(
                String.format("(id=%s) Loaded %d of %d post values in %s. Values: %s",
                    getQueryId(),
                    retVal.size(),
                    expectedCnt,
                    FormatUtil.formatDurationSince(opStart),
                    retVal));
        }

        // After runSpecialValueQuery, toReadSet holds only the paths that had no stored post
        // value.
        if (!toReadSet.keySet().isEmpty()) {
            // The realtime fallback runs only when the historical system name matches this
            // gateway's system name, ignoring case, and a provider name is set.
            if (TypeUtilities.equalsIgnoreCase(dsInterface.getSystemName(), context.getSystemPropertiesManager().getSystemName()) && !StringUtils.isBlank(dsInterface.getProviderName())) {
                try {
                    opStart = System.currentTimeMillis();
                    int found = 0;
                    Map<TagPath, Integer> tpIdMap = new HashMap<>();
                    List<TagPath> tpToRead = new ArrayList<>();

                    for (String p : toReadSet.keySet()) {
                        TagPath tp = TagPathParser.parseSafe(dsInterface.getProviderName(), p);
                        Iterator<Integer> itr = toReadSet.get(p).iterator();
                        // Only the first id of each path is kept for the realtime result.
                        if (itr.hasNext()) {
                            tpIdMap.put(tp, itr.next());
                            tpToRead.add(tp);
                        }
                    }

                    if (!tpToRead.isEmpty()) {
                        // Blocks until the tag manager finishes the read; the loop below pairs
                        // each result with tpToRead by index to find its tag id.
                        List<QualifiedValue> vals = context.getTagManager().readAsync(tpToRead, SecurityContext.systemContext()).get();

                        for (int i = 0; i < vals.size(); i++) {
                            Integer tagId = tpIdMap.get(tpToRead.get(i));
                            QualifiedValue qv = vals.get(i);
                            QualityCode q = qv.getQuality();
                            DataTypeClass c = getDataTypeForTagColumn(tagId);
                            Object v = TypeUtilities.coerce(qv.getValue(), c.getJavaType());

                            if (q.isGood()) {
                                // Realtime values are marked as provisional.
                                q = QualityCode.Good_Provisional;
                            }

                            // Stamped with the current time and the column's type, so the value
                            // sits at read time rather than at the query end.
                            BasicHistoricalValue tv = new BasicHistoricalValue(tagId, v, q, System.currentTimeMillis(), c);
                            retVal.add(tv);
                            found++;
                        }
                    }

                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug(
                            String.format("(id=%s) Loaded %d realtime post-values in %s",
                                getQueryId(),
                                found,
                                FormatUtil.formatDurationSince(opStart)));
                    }
                } catch (Exception e) {
                    // A failed realtime read is logged, and the stored post values are still
                    // returned.
                    getLogger().error(
                        String.format("(id=%s) Error executing real-time read for query post-bounding values.", getQueryId()), e);
                }
            } else if (getLogger().isDebugEnabled()) {
                getLogger().debug(
                    String.format("(id=%s) Could not locate %d post-values for system='%s', provider='%s'",
                        getQueryId(),
                        toReadSet.size(),
                        dsInterface.getSystemName(),
                        dsInterface.getProviderName()
                    ));
            }
        }

        return retVal;
    }

    /**
     * Runs the format-string query once per path per partition, limited to one row. The query
     * takes the table name and a comma-separated placeholder list; the parameters are the path's
     * ids and then the time. For a path with ids 5 and 9, paramList ",?,?" trims to "?,?" and
     * paramVals is [5, 9, time]. Found paths are removed from the caller's toReadSet after each
     * partition, so later partitions search only what is still missing.
     */
    protected List<BasicHistoricalValue> runSpecialValueQuery(String query,
                                                              Long timeParam,
                                                              List<Partition> partitions,
                                                              Multimap<String, Integer> toReadSet) throws Exception {
        List<BasicHistoricalValue> retVal = new ArrayList<>();
        SRConnection conn = null;
        Dataset val;
        Object[] paramVals;
        String sQuery;
        String paramList;
        int j;
        boolean noSeed = false;
        Set<String> beenReadSet = new HashSet<>();

        // With nothing to read or nowhere to read it, an empty modifiable list comes back, which
        // readCompletionValues may still add to.
        if (partitions == null || partitions.isEmpty() || toReadSet == null || toReadSet.isEmpty()) {
            return retVal;
        }

        try {
            conn = context.getDatasourceManager().getConnection(datasource);

            if (!partitions.isEmpty()) {
                Partition tempPart;

                //We're going to read all the values we've found and as we do this the toRead set will be modified.
                //It possible all values are present and if this is the case, then we will not read the following partitions.
                //Similarly, if the partition is flagged as noseed, we should not read it.
                for (int i = 0; i < partitions.size() && !toReadSet.isEmpty(); i++) {
                    tempPart = partitions.get(i);

                    if (tempPart != null) {
                        noSeed = tempPart.getFlags().hasFlag(1);
                        if (getLogger().isDebugEnabled()) {
                            if (noSeed) {
                                getLogger().debug(String.format(
                                    "(id=%s) The partition '%s' does not allow seed value queries.",
                                    getQueryId(),
                                    tempPart.getName()));
                            } else {
                                getLogger().debug(String.format(
                                    "(id=%s) Running special value query against table: %s",
                                    getQueryId(),
                                    tempPart.getName()));
                            }
                        }

                        // A partition flagged 1 stops the search entirely, including every
                        // partition after it.
                        if (noSeed) {
                            break;
                        }
                        for (String key : toReadSet.keySet()) {
                            Collection<Integer> idSet = toReadSet.get(key);
                            paramVals = new Object[idSet.size() + 1];
                            paramList = StringUtils.repeat(",?", idSet.size());
                            sQuery = String.format(query, tempPart.getName(), paramList.substring(1));
                            j = 0;
                            for (Integer id : idSet) {
                                paramVals[j++] = id;
                            }
                            paramVals[j] = timeParam;

                            if (getLogger().isTraceEnabled()) {
                                getLogger().trace(String.format("(id=%s) Running seed value query: %s [%s]",
                                    getQueryId(),
                                    sQuery, Arrays.toString(paramVals)));
                            }

                            val = conn.runPrepLimitQuery(sQuery, 1, paramVals);
                            BasicHistoricalValue temp = getValueFromDS(val, 0);
                            if (temp != null) {
                                retVal.add(temp);
                                beenReadSet.add(key);
                            }
                        }

                        //remove the just read tagids from this iteration of the table read.
                        if (!beenReadSet.isEmpty()) {
                            // Removal waits until the key loop ends, since removing from toReadSet
                            // while iterating its keySet would throw
                            // ConcurrentModificationException.
                            for (String k : beenReadSet) {
                                toReadSet.removeAll(k);
                            }
                            beenReadSet.clear();
                        }
                    }
                }
            }
        } finally {
            // The connection is closed even when a query throws.
            DBUtilities.close(conn, null);
        }

        // Sorting merges the results from different paths and partitions into one order.
        Collections.sort(retVal);

        return retVal;
    }


    /**
     * Connection, statement and current result set of the main partition read; opened in
     * primeRead, replaced per partition in advancePartition and released in closeRead.
     */
    SRConnection valueConn = null;
    PreparedStatement valueStmt = null;
    ResultSet valueRS = null;

    /**
     * Prime reading will read all seed values and activate the values SR component of the multi-step multiplexed read.
     */
    protected void primeRead() throws Exception {
        // buildColumns must run first, because the type check below and advancePartition's
        // pathToPos test both depend on the bound nodes.
        buildColumns();

        // If any columns are non-numeric, don't allow windowed reading
        if (columns.stream().anyMatch(col -> !col.getDataType().isNumeric())) {
            queryWindowSize = 0;
        }

        // Partitions are fetched after the window size is final, since the manager receives it.
        partitionList = pMgr.getPartitions(getStartTime(), getEndTime(), queryWindowSize);
        // Seeds and post values are read before the main connection is opened;
        // runSpecialValueQuery opens and closes its own connection for each.
        setSeedValues(readSeed ? readSeedValues() : null);
        setPostValues(readCompletionValues());

        valueConn = context.getDatasourceManager().getConnection(datasource);
        // Opens the first partition that has rows and leaves the result set on its first row.
        advancePartition();
    }

    /**
     * Calling this method will close the result set of the index in use and close the connection for this query.
     * The connection cannot be re-used and this instance should not be used after this call.
     */
    protected void closeRead() {
        try {
            // valueRS may already be null once reading has finished; that exception is swallowed
            // along with any close error.
            valueRS.close();
        } catch (Exception ignore) {
        }

        DBUtilities.close(valueConn, valueStmt);
        valueRS = null;
        valueStmt = null;
        valueConn = null;
    }

    /**
     * For our query to function, we need to constantly advance over the sorted set of partitions. This will be called
     * as we are nearing the end of a given partition to ready the next.
     *
     * @return true if new data is "read" and false if the partition list has been consumed entirely.
     * @throws Exception on error.
     */
    protected boolean advancePartition() throws Exception {

        // With no bound column there is nowhere to route values, so no partition is opened and
        // reading ends.
        if (pathToPos.isEmpty()) {
            return false;
        }

        // The pre-increment moves to the next partition on each pass, including after a skipped or
        // empty one.
        while (partitionList != null && ++currentPartition < partitionList.size()) {
            curPar = partitionList.get(currentPartition);

            // Partitions ending at or before the last opened end add no new time and are skipped.
            if (lastPartitionTime < curPar.getEnd()) {
                // Closing the previous statement also closes its result set under JDBC.
                DBUtilities.close(null, valueStmt);
                int param = 1;
                // Clamps the span to the query window and past the previous partition's end: a
                // query over [0,100] with partitions [0,60] and [50,120] reads [0,60] and then
                // [60,100].
                long start = Math.max(getStartTime(), curPar.getStart());
                if (lastPartitionTime > start) {
                    start = lastPartitionTime;
                }

                long end = Math.min(getEndTime(), curPar.getEnd());
                long opStart = System.currentTimeMillis();

                lastPartitionTime = curPar.getEnd();

                // Only ids whose info covers the clamped span are queried, so the placeholder
                // count changes from partition to partition.
                Set<Integer> curIdSet = infoMap.getIdsForTime(start, end);

                if (curIdSet.isEmpty()) {
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug(
                            String.format("(id=%s) Partition %s (masked to [%s,%s]) does not have any data for the current tag set. Will not be read.",
                                getQueryId(),
                                curPar.getName(),
                                new Date(start),
                                new Date(end)));
                    }
                    continue;
                }

                // The value-type column is included only for pre-processed partitions.
                String sQuery = getReadQuery(curIdSet.size(), curPar.getName(), curPar.getBlockSize() > 0);
                valueStmt = valueConn.prepareStatement(sQuery);

                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(
                        String.format("(id=%s) Reading partition %s for %s of data [%s,%s], for %d tag ids",
                            getQueryId(),
                            curPar.getName(),
                            FormatUtil.formatDuration(end - start),
                            new Date(start),
                            new Date(end),
                            curIdSet.size()));
                }
                // Binding order matches getReadQuery: start, end, then each id.
                valueStmt.setLong(param++, start);
                valueStmt.setLong(param++, end);
                for (Integer id : curIdSet) {
                    valueStmt.setInt(param++, id);
                }

                valueRS = valueStmt.executeQuery();

                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(
                        String.format("(id=%s) Partition read took %s.", getQueryId(), FormatUtil.formatDurationSince(opStart)));
                }

                // An empty partition clears the result set and the loop tries the next one;
                // returning true means valueRS sits on a row ready to be read.
                if (valueRS == null || !valueRS.next()) {
                    valueRS = null;
                } else {
                    return true;
                }
            }
        }

        // False means the partitions are used up; readNextFromSource then clears valueRS and
        // returns null from then on.
        return false;
    }


    /**
     * Returns the value at the cursor, a single row or a grouped block, and then moves the cursor
     * to the next row, or to the next partition once this one runs out. When a row was pushed back
     * the cursor already sits on it, so it isn't advanced. Returns null once valueRS is null.
     */
    @Override
    protected HistoricalValue readNextFromSource() throws Exception {
        HistoricalValue ret;

        if (valueRS != null) {
            ret = usingPreProcessed() ? readPreProcessedSet() : readSingle();

            if (pushBack == null && !valueRS.next() && !advancePartition()) {
                valueRS = null;
            }
        } else {
            ret = null;
        }

        return ret;
    }

    // Used when a partition read discovers the next item not part of the set being built.
    HistoricalValue pushBack = null;
    /**
     * Partition being read; its block size decides grouping and whether the value-type column is
     * present.
     */
    Partition curPar = null;


    /**
     * A block size above zero marks a pre-processed partition.
     */
    protected boolean usingPreProcessed() {
        return curPar != null && curPar.getBlockSize() > 0;
    }

    /**
     * Collects up to five consecutive rows for one tag into a group. A row joins when it has the
     * same tag index as the row before it and lies within half a block of it; otherwise it is kept
     * in pushBack for the next call. With a 60000 ms block, rows for one tag at 0 and 20000 group,
     * while a row for another tag, or one 40000 after the previous row, ends the group. A lone row
     * comes back as a plain value.
     */
    protected HistoricalValue readPreProcessedSet() throws Exception {
        HistoricalValue ret = null, temp = null, lastVal = null;
        int cnt = 0;

        do {
            temp = pushBack != null ? pushBack : getValueFromRS(valueRS);

            if (getLogger().isTraceEnabled()) {
                getLogger().trace(String.format("(id=%s) Handling processed value: %s",
                    getQueryId(),
                    temp));
            }

            pushBack = null;

            if (lastVal != null &&
                (temp.index() != lastVal.index() ||
                    temp.getTimestamp() - lastVal.getTimestamp() > curPar.getBlockSize() / 2)) {
                pushBack = temp;
            } else {
                ret = updatePreProcSet(ret, temp);
                cnt++;
            }

            // The loop condition tests pushBack and the cap before calling next(), so after a
            // push-back or the fifth row the cursor stays on the last row read.
            lastVal = temp;
        } while (pushBack == null && cnt < 5 && valueRS.next());

        if (getLogger().isTraceEnabled()) {
            getLogger().trace(String.format("(id=%s) Returning processed value: %s",
                getQueryId(),
                ret));
        }

        return ret;
    }


    /**
     * The first value is returned as is; the second wraps both in a group whose block starts at
     * the first value's timestamp, and later values join that group.
     */
    protected HistoricalValue updatePreProcSet(HistoricalValue curVal, HistoricalValue newVal) {
        if (curVal == null) {
            return newVal;
        } else {
            PreprocessedHistoryGroup grp;

            if (curVal instanceof PreprocessedHistoryGroup) {
                grp = (PreprocessedHistoryGroup) curVal;
            } else {
                grp = new PreprocessedHistoryGroup(curPar.getBlockSize(), curVal.getTimestamp());
                grp.addValue(curVal);
            }

            grp.addValue(newVal);
            return grp;
        }
    }

    /**
     * Takes the pushed-back value if there is one, else the current row; readNextFromSource moves
     * the cursor, not this method.
     */
    protected HistoricalValue readSingle() throws Exception {
        HistoricalValue ret;

        ret = pushBack != null ? pushBack : getValueFromRS(valueRS);
        pushBack = null;

        return ret;
    }


    /**
     * Bundles the rows of one pre-processed block for one tag into slots and unpacks them for the
     * columns as entry, optional min and max, then exit, spread across the block's time range. Its
     * own value, quality and type follow the EXIT slot.
     */
    protected static class PreprocessedHistoryGroup implements HistoricalValue {

        // Slot indexes into the values array.
        protected static final int ENTRY = 0, EXIT = 1, AVG = 2, MIN = 3, MAX = 4;

        /**
         * Indexed by the slot constants; empty slots stay null.
         */
        HistoricalValue[] values = new HistoricalValue[5];
        long blockSizeMS;
        long blockStart;
        long blockEnd;

        /**
         * Construct a new preprocessed group value
         *
         * @param blockSizeMS The size of the processing block in milliseconds
         * @param blockStart  The block start timestamp.
         */
        public PreprocessedHistoryGroup(long blockSizeMS, long blockStart) {
            this.blockSizeMS = blockSizeMS;
            this.blockStart = blockStart;
            // blockEnd is inclusive: a start of 60000 with a size of 60000 gives 119999.
            this.blockEnd = blockStart + blockSizeMS - 1; //go ahead and subtract 1 millisecond.
        }

        public long getBlockSizeMS() {
            return blockSizeMS;
        }

        public long getBlockStart() {
            return blockStart;
        }

        public long getBlockEnd() {
            return blockEnd;
        }

        @Override
        public int index() {
            return values[ENTRY].index();
        }

        /**
         * Builds a copy with the same fields apart from the timestamp, leaving the original as it
         * was.
         */
        protected HistoricalValue changeTimestamp(HistoricalValue v, long timestamp) {
            return new BasicHistoricalValue(v.index(),
                v.getValue(),
                v.getQuality(),
                timestamp,
                v.getDataType(),
                v.getFlags());
        }

        /**
         * Every value is moved to the block start and then placed by its flags: 0 fills AVG and
         * also ENTRY and EXIT while they are empty; otherwise the first matching bit wins, checked
         * as 0x40 for ENTRY, 0x04 for EXIT, 0x01 for MIN, 0x02 for MAX. A later value for a slot
         * replaces the earlier one, but flag 0 values never overwrite ENTRY or EXIT. Any other
         * bits alone place nothing.
         */
        public void addValue(HistoricalValue v) {
            if (v.getTimestamp() != blockStart) {
                v = changeTimestamp(v, blockStart);
            }
            int flags = v.getFlags();

            if (flags == 0) {
                values[AVG] = v;

                if (values[ENTRY] == null) {
                    values[ENTRY] = v;
                }

                if (values[EXIT] == null) {
                    values[EXIT] = v;
                }

            } else if ((flags & 0x40) > 0) {
                values[ENTRY] = v;
            } else if ((flags & 0x04) > 0) {
                values[EXIT] = v;
            } else if ((flags & 0x01) > 0) {
                values[MIN] = v;
            } else if ((flags & 0x02) > 0) {
                values[MAX] = v;
            }
        }


        /**
         * Lays out ENTRY at the block start, then up to two of MIN and MAX at blockStart+1 and
         * blockEnd-1, then EXIT moved to blockEnd. Bit 0x20 on MIN puts min first; otherwise max
         * comes first. For block 0 to 59999 with both present and MIN flagged 0x20: entry at 0,
         * min at 1, max at 59998, exit at 59999.
         */
        public HistoricalValue[] getValuesToProcess() {
            int size = 2;

            if (values[MIN] != null) {
                size++;
            }
            if (values[MAX] != null) {
                size++;
            }

            HistoricalValue[] ret = new HistoricalValue[size];
            ret[0] = values[ENTRY];
            ret[size - 1] = changeTimestamp(values[EXIT], blockEnd);

            // Order the min and max values based on their flags.
            if (size > 2) {
                // With only one of MIN or MAX present, that one is chosen; with both, MAX goes
                // first unless MIN carries 0x20.
                HistoricalValue v = (values[MAX] != null && (values[MIN] == null || (values[MIN].getFlags() & 0x20) <= 0) ? values[MAX] : values[MIN]);

                ret[1] = changeTimestamp(v, blockStart + 1);
            }
            if (size > 3) {
                // Reached only when both exist, and takes whichever one wasn't placed at
                // blockStart+1.
                HistoricalValue v = (values[MIN].getFlags() & 0x20) > 0 ? values[MAX] : values[MIN];
                ret[2] = changeTimestamp(v, blockEnd - 1);

            }

            return ret;
        }

        /**
         * Tests the EXIT slot; getAvg also returns the EXIT slot, so the group's value, quality
         * and type follow the exit value.
         */
        protected boolean hasAvg() {
            return values[EXIT] != null;
        }

        public HistoricalValue getAvg() {
            return values[EXIT];
        }

        @Override
        public Object getValue() {
            return hasAvg() ? getAvg().getValue() : null;
        }

        @Override
        public QualityCode getQuality() {
            // Without an exit value the group reads as Bad_Stale, with a null value and the Float
            // type.
            return hasAvg() ? getAvg().getQuality() : QualityCode.Bad_Stale;
        }

        @Override
        public long getTimestamp() {
            // Reported at the block start, which is what getTimestampFor and sorting see.
            return getBlockStart();
        }

        @Override
        public DataTypeClass getDataType() {
            return hasAvg() ? getAvg().getDataType() : DataTypeClass.Float;
        }

        @Override
        public int getFlags() {
            return 0;
        }

        /**
         * Orders by timestamp; at equal timestamps it returns 0 only when equals holds and -1
         * otherwise, so distinct values at one time never compare equal. The class doesn't
         * override equals, so that test is identity.
         */
        @Override
        public int compareTo(HistoricalValue o) {
            if (o == null) {
                return 1;
            } else {
                long dT = getTimestamp() - o.getTimestamp();

                if (dT == 0) {
                    return equals(o) ? 0 : -1;
                } else if (dT < 0) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }

        @Override
        public String toString() {
            return String.format("ProcessedHistoryGroup[%s->%s, values: %s]", blockStart, blockEnd, Arrays.toString(values));
        }
    }


    /**
     * Chooses linear or discrete interpolation per timestamp from the path's interpolation
     * timeline, for paths whose mode changes over time.
     */
    protected static class MixedModeInterpolator extends Interpolator {

        TimelineList<InterpolationMode> modeTL;

        public MixedModeInterpolator(TimelineList<InterpolationMode> modeTimeline) {
            this.modeTL = modeTimeline;
        }

        /**
         * Reports true whatever mode applies at a given time.
         */
        protected boolean needsDoubles() {
            return true;
        }

        private boolean useAnalog(long timestamp) {
            // A null timeline, or a time with no mode, falls back to discrete.
            InterpolationMode mode = modeTL == null ? null : modeTL.get(timestamp);

            return mode != null && mode != InterpolationMode.Discrete;
        }

        protected ProcessedValue interpolate(long timestamp) {
            return useAnalog(timestamp) ? interpolateLinear(timestamp) : interpolateDiscrete(timestamp);
        }
    }
}
