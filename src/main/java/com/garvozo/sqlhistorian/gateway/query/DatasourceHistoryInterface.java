package com.garvozo.sqlhistorian.gateway.query;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.sqlhistorian.gateway.common.HistoricalTagInfo;
import com.garvozo.sqlhistorian.gateway.storage.TagHistoryTables;
import com.garvozo.sqlhistorian.gateway.storage.processing.ConnectionProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Interface for interacting with the history tables of a datasource.
 */
public class DatasourceHistoryInterface {

    //Caching for driver ids of the system (and provider, if any).
    private int[] driverIdCache = null;
	/**
	 * Set only when a provider name was given and a matching provider row was found; otherwise it
	 * stays -1.
	 */
	private int providerId = -1;
    
    //Caching for scanclass ids not related to a particular driver.
    private Set<Integer> exemptSCIdCache = null;
    
    private final String systemName;
    private final String providerName;
    
    private final String queryId;
    
    private final LoggerEx logger;
    
    private final ConnectionProvider<SRConnection> connProv;
    
    /**
     * @param connProv - ConnectionProvider that provides access to a database.
     * @param systemName - name of the "system" (incoming data source).
     * @param providerName To query a specific provider.
     * @param queryId - id of the query.
     * @param logger - logger to use for this object's logging messages.
     */
    public DatasourceHistoryInterface(ConnectionProvider<SRConnection> connProv, String systemName, String providerName, String queryId, LoggerEx logger) {
        // Names are lowercased once here, so the driver lookup query is always bound with the
        // lowercase system name.
        this.systemName = systemName==null?null:systemName.toLowerCase();
		this.providerName = providerName==null?null:providerName.toLowerCase();
        //The query id is used to group log messages relating to a particular query call.
        this.queryId = queryId;
        this.logger = logger;
        this.connProv = connProv;
    }
    
    public String getSystemName() {
        return systemName;
    }

	public String getProviderName() {
		return providerName;
	}
 
    
    /**
     * @return the logger that should be used for log messages relating to this interface.
     */
    protected LoggerEx getLogger() {
        return logger;
    }
    
    /**
     * @return id set for the current query.
     */
    protected String getQueryId() {
        return queryId;
    }
    
    protected SRConnection getConnection() throws SQLException {
        return connProv.getConnection();
    }
    
    /**
     * The result is cached for the life of the object. Once driverIdCache is set, later calls
     * never query again, even if the tables change.
     */
    protected void maybeLoadIds() throws Exception {
        if(driverIdCache!=null)
            return;
        
        //Need to read the driver ids.
        String query = connProv.prepareQuery(TagHistoryTables.Drivers.queryProvidersForSystem_v2());
        SRConnection conn = null;
        int version = 2;
        try {
            conn = getConnection();
            Dataset res;
            try {
                if(getLogger().isTraceEnabled())
                    getLogger().trace(String.format("(id=%s) Loading driver ids: %s [%s]",getQueryId(),query,getSystemName()));
                
                // The v2 query is tried first. Any failure, not just a missing column, falls
                // through to the v1 query below.
                res = conn.runPrepQuery(query, new Object[]{getSystemName()});
            } catch(Exception e) {
                //Try version 1 in case the user didn't upgrade.
                try {
                    res = conn.runPrepQuery(connProv.prepareQuery(TagHistoryTables.Drivers.queryProvidersForSystem_v1()), new Object[]{getSystemName()});
                    version = 1;
                } catch(Exception e2) {
                    throw new Exception("Error executing history query. Please verify that the connection is available, and that history is being stored to it.",e2);
                }
            }
            
            // Slot 0 always holds the non-provider driver id and starts at -1, so -1 means no such
            // row was found. With a provider name, slot 1 holds that provider's id.
            if(version==1) {
            	driverIdCache = new int[1];
            	driverIdCache[0] = -1;
            }
            else if(providerName!=null) {
            	driverIdCache = new int[2];
            	driverIdCache[0] = -1;
            	driverIdCache[1] = -1;
            }
            else {
            	driverIdCache = new int[res.getRowCount()+1];
            	Arrays.fill(driverIdCache, -1);
            }
            // Provider ids start at index 1 because slot 0 is reserved for the system's own driver
            // id; slots left over stay -1.
            int x = 1;
            for(int r = 0; res!=null && r < res.getRowCount(); r++) {
                int id = TypeUtilities.toInteger(res.getValueAt(r, 0));
                String provName = version>1?TypeUtilities.toString(res.getValueAt(r, 1)):null;
                if(version==1 || StringUtils.isBlank(provName)) {
                	// Math.max keeps the highest id. For example, blank-provider ids 3 and 7 give
                	// slot 0 the value 7.
                	driverIdCache[0] = Math.max(driverIdCache[0],id);		//If there are several non-provider driver ids, always take the highest.
                }
                else if(providerName==null) {
                    driverIdCache[x++] = id;
                }
                else if(providerName.equalsIgnoreCase(provName)) {
                    driverIdCache[1] = Math.max(driverIdCache[1],id);		//Just in case duplicates exist
	                providerId = driverIdCache[1];
	            }
            }
        } finally {
            DBUtilities.close(conn);
        }
    }
    
    /**
     * Get the first id for a system.
     * 
     * @return int - the system's driver id, or -1 if none
     * @throws Exception
     */
    public int getSystemId() throws Exception {
        // Returns -1 when no row without a provider was found.
        maybeLoadIds();
        return driverIdCache==null||driverIdCache.length==0?-1:driverIdCache[0];
    }
    
    /**
     * Get the id for the provider, if specified.
     * 
     * @return int - the provider's driver id, or -1 if none
     * @throws Exception
     */
    public int getProviderId() throws Exception {
        maybeLoadIds();
        return providerId;
    }
    
    protected Set<Integer> getExemptSCIds() throws Exception {
        if(exemptSCIdCache==null) {
            //Need to query from db.
            
            maybeLoadIds();
            if(driverIdCache==null)
                return null;
            
            // The query takes one driver-id placeholder per cache slot, plus the leading name
            // parameter bound below.
            String query = connProv.prepareQuery(TagHistoryTables.ScanclassInfo.queryScIdForDriverIds(driverIdCache.length));
            
            SRConnection conn = null;
            int[] ret = null;
            try {
                conn = getConnection();
                Object[] params = new Object[driverIdCache.length+1];
                // The marker name comes first, so parameter order must match the placeholders in
                // the generated query.
                params[0]=TagHistoryTables.EXEMPT_SC_NAME;
                for(int i = 0; i < driverIdCache.length; i++) {
                    params[i+1] = driverIdCache[i]; 
                }
                Dataset res = conn.runPrepQuery(query,  params);
                if(res!=null && res.getRowCount()>0) {
                    //Convert from rs to integer array.
                    ret = new int[res.getRowCount()];
                    for(int i = 0; i < res.getRowCount(); i++)
                        ret[i] = TypeUtilities.toInteger(res.getValueAt(i, 0));
                } else {
                    ret = new int[0];
                }
                // Cached even when empty, so an empty result is not queried again on later calls.
                exemptSCIdCache = new HashSet<Integer>();
                for(int i = 0; i < ret.length; i++)
                    exemptSCIdCache.add(ret[i]);
            } finally {
                DBUtilities.close(conn,null);
            }
        }
    
        return exemptSCIdCache;
    }
    
    
    /**
     * Returns whether a particular scan class ID is exempt from "NO-DATA" 
     * checking.
     * @param id the scan class id to check
     * @return whether the id is exempt
     * @throws Exception
     */
    protected boolean isScanClassExempt(int id) throws Exception {
        Set<Integer> exids = getExemptSCIds();
        // Treats a null set, meaning the driver ids could not be loaded, as not exempt.
        return exids!=null && exids.contains(id);
    }
    
    /**
     * Return information about the history of tag paths.
     * 
     * @param tagPaths Collection of strings with entries as tag paths.
     * @param startTime The start time for the query.
     * @param endTime The end time for the query.
  
     * @return List of lists of HistoricalTagInfo objects for each TagPathImpl requested.
     * @throws Exception
     */
    protected HistoricalInfoMap loadTagInfo(Collection<String> tagPaths, long startTime, long endTime) throws Exception {
        long opStart = System.currentTimeMillis();
        
        HistoricalInfoMap tagInfoMap = new HistoricalInfoMap();
        
        //Map from tag paths to a list of info objects for each.
        
        maybeLoadIds();
        
        SRConnection conn = null;
        PreparedStatement stmt = null;
        StringBuilder query = new StringBuilder();
        String sQuery = null;
        Set<Integer> scanClassIdSet = new HashSet<Integer>();
        // The $name$ markers are placeholders that connProv.prepareQuery resolves into quoted
        // column names.
        query.append("SELECT a.$").append(TagHistoryTables.TagRecord.ID).append("$,a.$");
        query.append(TagHistoryTables.TagRecord.TAGPATH).append("$,a.$");
        query.append(TagHistoryTables.TagRecord.DATATYPE).append("$,a.$");
        query.append(TagHistoryTables.TagRecord.SC_ID).append("$,a.$");
        query.append(TagHistoryTables.TagRecord.QUERY_MODE).append("$,a.$");
        query.append(TagHistoryTables.TagRecord.CREATED).append("$,a.$");
        query.append(TagHistoryTables.TagRecord.RETIRED).append("$");
        query.append(" FROM ").append(TagHistoryTables.TagRecord.TABLE_NAME).append(" a,").append(TagHistoryTables.ScanclassInfo.TABLE_NAME);
        query.append(" b WHERE (");
        // An empty path list becomes the clause 1=0, which matches no rows and avoids producing
        // invalid SQL like "()".
        if(!tagPaths.isEmpty()) {
            for(int i = 0; i < tagPaths.size(); i++) {
                query.append("a.$").append(TagHistoryTables.TagRecord.TAGPATH).append("$=?");
                if(i < tagPaths.size()-1)
                    query.append(" OR ");
            }
        } else {
            query.append("1=0");
        }
        query.append(") AND (");
        // scid 0 rows are kept regardless of driver. Other rows must join to a scan class owned by
        // one of the cached driver ids.
        query.append("a.$").append(TagHistoryTables.TagRecord.SC_ID).append("$=0 OR ");
        query.append("a.$").append(TagHistoryTables.TagRecord.SC_ID).append("$=b.$").append(TagHistoryTables.ScanclassInfo.SC_ID).append("$ AND ");
        query.append("(");
        for(int i = 0; i < driverIdCache.length; i++) {
            query.append("b.$").append(TagHistoryTables.ScanclassInfo.DRV_ID).append("$=?");
            if(i < driverIdCache.length-1)
                query.append(" OR ");
        }
        query.append(")");
        query.append(")");
        query.append(" ORDER BY a.$");
        // Rows come newest-retired first, with active rows (retired 0) sorted last. The segment
        // logic below depends on this order when it looks at the previous list entry.
        query.append(TagHistoryTables.TagRecord.RETIRED).append("$ DESC");
        
        int totalCount = 0;
        
        try {
            sQuery = connProv.prepareQuery(query.toString());
            conn = getConnection();
            stmt = conn.prepareStatement(sQuery);
            int j = 1;
            // Binding order must mirror the SQL: tag paths first, then driver ids, both in the
            // same iteration order used to build the placeholders.
            for(String p : tagPaths) {
                stmt.setString(j++, p);
            }
            for(int i = 0; i < driverIdCache.length; i++) {
                stmt.setInt(j++,driverIdCache[i]);
            }

            if(getLogger().isTraceEnabled())
                getLogger().trace(String.format("(id=%s) Loading tag information: [%s],[%s,%s]",getQueryId(),sQuery,tagPaths,Arrays.toString(driverIdCache)));
            
            ResultSet rs = stmt.executeQuery();
            while(rs.next()) {
                totalCount++;
                HistoricalTagInfo ti = new HistoricalTagInfo();
                ti.setId(rs.getInt(1));
                // Paths are lowercased so map keys match regardless of how the database stored
                // their case. A null path becomes "".
                ti.setTagPath(StringUtils.defaultString(rs.getString(2)).toLowerCase());
                ti.setDType(DataTypeClass.getTypeForValue(rs.getInt(3)));
                ti.setScId(rs.getInt(4));
                ti.setQueryMode(InterpolationMode.getTypeForValue(rs.getInt(5)));
                ti.setCreatedTime(rs.getLong(6));
                ti.setRetiredTime(rs.getLong(7));
                
                scanClassIdSet.add(ti.getScId());
                
                HistoricalInfoMap.TagInfoList list = tagInfoMap.get(ti.getTagPath(),true);
                boolean addItem = false;
                // A created time of 0 marks a row with no known creation time. Those rows go
                // through the else branch, which may cap them at the previous segment's start.
                if(ti.getCreatedTime()>0) {
                    if(ti.getRetiredTime()==0 || list.getMaxTime()>startTime || ti.getRetiredTime()>startTime)
                        addItem = true;     //Add all items that were created after startTime, if there was history for the tag.
                } else {
                    //If we created the tag outside of the query range, even before creation it could arguably be said to have existed since last retired.
                    //So if the tag was retired before the start time, then it's still possible it was created before the start time. Add it.
                    if(ti.getRetiredTime()==0 || ti.getRetiredTime()>startTime) {
                        //Now, if we have any item in our buffer that was created before the start time, that means we already know we reached the end.
                        //So we don't need to add this item to the list.
                        if(!list.isEmpty()) {
                            HistoricalTagInfo prev = list.get(list.size()-1);
                            if(prev.getCreatedTime()==0 || prev.getCreatedTime()>startTime) {
                                //If the previous item was created before the start time, then we've reached the beginning of the tag. 
                                //If you don't do the check above for created or retired times in combination with this newly encountered time, then you could get a false positive here while viewing a tag which was created after the current start but before the current end, while there was a tag created earlier.
                                //Set the retire time to the created time of the previously created tag so we know the valid time range of _this_ segment of the tag for querying.
                                if(ti.getCreatedTime()==0 && ti.getRetiredTime()==0) {
                                    // A row with neither a created nor a retired time is closed at
                                    // the previous entry's created time, which gives this segment
                                    // a finite end.
                                    ti.setRetiredTime(prev.getCreatedTime());
                                }
                                addItem = true;
                            } //Else, our first created/retired times for this tag path were created after the startTime. The query needs to go to the beginning in order to properly fill the "middle" sections of the query (ie the vertical lines at the beginning of a section and the right side filling).
                        }
                        else
                            addItem = true;
                    }
                }
                
                if(addItem)
                    list.add(ti);
            }
        } finally {
            DBUtilities.close(conn, stmt);
        }
        
        if(getLogger().isDebugEnabled())
            getLogger().debug(String.format("(id=%s) Tag information took %s to load. Registered %d ids for %d tag paths.",
                getQueryId(),FormatUtil.formatDurationSince(opStart),totalCount,tagPaths.size()));
        
        return tagInfoMap;
    }
    
    /**
     * Load scan class activity data from the database.
     * 
     * @param scids Ids of scan classes to consider
     * @param start The start time for the query.
     * @param end The end time for the query.
     * @return the execution records per scan class id, or null if no scan class ids were given
     * @throws Exception
     */
    public ScanRecordMap loadScanRecords(Set<Integer> scids, long start, long end) throws Exception {
        long opStart = System.currentTimeMillis();
        
        // Returning null, rather than an empty map, tells callers that no scan class data exists.
        // Callers must check for null before dereferencing.
        if(scids==null || scids.isEmpty()) {
            //Add a warning. No data can be said to be reported as good if there are no scan class ids before the query, because we don't have information on whether they should ever run.
            //ie, all data is bad in this case.
            getLogger().warn(String.format("(id=%s) No scan class information found for tags. All returned data will be bad quality.",getQueryId()));
            return null;
        }
        
        ScanRecordMap scMap = new ScanRecordMap();
        
        boolean dontquery = false;
        
        Set<Integer> exemptScIds = getExemptSCIds();
        int exemptHits = 0;
        if(exemptScIds!=null && !exemptScIds.isEmpty()) {
            for(int exemptScId : exemptScIds) {
                if(scids.contains(exemptScId)) {
                    ScanRecordMap.ScanRecord record = new ScanRecordMap.ScanRecord();
                    // Exempt scan classes get one record covering all time at maximum rate, so
                    // they always count as executing.
                    record.addRecord(0, Long.MAX_VALUE, ScanRecordMap.EXEMPT_SC_RATE);
                    scMap.put(exemptScId, record);
                    exemptHits++;
                }
            }
        }
        
        // Skips the database when every requested id is exempt. In that case the OR group would be
        // empty and the SQL invalid.
        if(scids.size()==exemptHits)
            dontquery = true;
        
        if(!dontquery) {
        
	        StringBuilder query = new StringBuilder();
	        query.append("SELECT $").append(TagHistoryTables.ScanclassExecutions.SC_ID).append("$,$");
	        query.append(TagHistoryTables.ScanclassExecutions.START).append("$,$");
	        query.append(TagHistoryTables.ScanclassExecutions.END).append("$,$");
	        query.append(TagHistoryTables.ScanclassExecutions.RATE).append("$");
	        query.append(" FROM ").append(TagHistoryTables.ScanclassExecutions.TABLE_NAME).append(" WHERE $");
	        // This is an overlap test: a record is kept if it starts before the end of the range
	        // and ends after its start. The parameters bind end first, then start.
	        query.append(TagHistoryTables.ScanclassExecutions.START).append("$<=? AND $");
	        query.append(TagHistoryTables.ScanclassExecutions.END).append("$>=? AND (");
	        
	        int i = 0;
	        for(Integer scid : scids) {
	            if(!isScanClassExempt(scid)) {
		            if(i>0) 
		                query.append(" OR ");
		            query.append("$").append(TagHistoryTables.ScanclassExecutions.SC_ID).append("$=?");
		            i++;
	            }
	        }
	        query.append(") ");
	        query.append("ORDER BY $").append(TagHistoryTables.ScanclassExecutions.START).append("$ ASC");
	        
	        SRConnection conn = null;
	        PreparedStatement stmt = null;
	        
	        try {
	            String sQuery = connProv.prepareQuery(query.toString());
	            conn = getConnection();
	            stmt = conn.prepareStatement(sQuery);
	            int j = 1;
	            
	            stmt.setLong(j++, end);
	            stmt.setLong(j++, start);
	            // The same exemption filter and iteration order used when building the
	            // placeholders is applied here, so the parameter indexes line up.
	            for(Integer id : scids) {
	                if(!isScanClassExempt(id))
	                    stmt.setInt(j++, id);
	            }
	            
	            ResultSet rs = stmt.executeQuery();
	            while(rs.next()) {
	                Integer id = rs.getInt(1);
	                scMap.computeIfAbsent(id, k->new ScanRecordMap.ScanRecord()).addRecord(
	                        rs.getLong(2),rs.getLong(3),rs.getInt(4));
	            }
	            
	        } finally {
	            DBUtilities.close(conn, stmt);
	        }
        }
        
        if(getLogger().isDebugEnabled())
            getLogger().debug(String.format("(id=%s) Scan class execution records took %s to load.",
                getQueryId(),FormatUtil.formatDurationSince(opStart)));
        
        return scMap;
    }

    /**
     * Query data availability by time period. Get a list of times in which data is reported to exist between two dates.
     * 
     * @param tagPaths Tags to consider.
     * @param start The start time for data being queried.
     * @param end The end time for data being queried.
     * @return the set of timelines of all queried tags
     * @throws Exception
     */
    public TimelineSet loadDataHistogram(Collection<String> tagPaths, long start, long end) throws Exception {
    	// Combines the per-tag timelines into one set; the tag path keys are dropped.
    	return new TimelineSet( loadTagGoodQualityTimelines(tagPaths, start, end).values() );
    }
    
    /**
     * Query data availability by time period. Get a map of Timelines for each
     * tag path queried. The times where each tag is expected to have good
     * data are in their timeline.
     *
     * @param tagPaths Tags to consider.
     * @param start The start time for data being queried.
     * @param end The end time for data being queried.
     * @return map from tag path to its timeline
     * @throws Exception
     */
    protected Map<String, Timeline> loadTagGoodQualityTimelines(Collection<String> tagPaths, long start, long end) throws Exception {
        Map<String, Timeline> tagTimes = new HashMap<String, Timeline>();
        HistoricalInfoMap tagInfo = loadTagInfo(tagPaths, start, end);

        // scMap may be null when no scan class ids were found. The loop below would then throw on
        // scMap.get.
        ScanRecordMap scMap = loadScanRecords(tagInfo.getScanClassIdSet(),start,end);

        for(Map.Entry<String, HistoricalInfoMap.TagInfoList> e : tagInfo.entrySet()) {
            Timeline segments = new Timeline();
            tagTimes.put(e.getKey(), segments);

            for(HistoricalTagInfo ti : e.getValue()) {
                //Loads the time ranges for which this tag should have data.
                //Based on the scan classes to which this tag belongs.
                long tagstart = Math.max(ti.getCreatedTime(), start);
                // A retired time of 0 means the tag is still active. It is treated as unbounded
                // and then clipped to the query end.
                long tagend = Math.min((ti.getRetiredTime() == 0) ?
                        Long.MAX_VALUE : ti.getRetiredTime(), end);

                long loopStart = tagstart;
                ScanRecordMap.ScanRecord screc = scMap.get(ti.getScId());
                if (screc != null) {
                    //Iterate through each segment of data in which we expect this tag to be good quality.
                    while (loopStart < end) {
                        //Check for duration of "bad" data relative to the current time we're looking at. If there is bad data for scan class executions in the past, then take the max of that time and "tagstart", because the tag doesn't exist before that, so the scanclass can't still be executing the tag. But if the bad data is set to be in the future (userend?) then it's the same as No-Data.
                        loopStart = Math.max(tagstart,screc.badUntil(loopStart));
                        long scend = Math.min(tagend,screc.goodUntil(loopStart));

                        if(loopStart < scend) {
                            segments.addSegment(loopStart, scend);
                            // The next search starts one millisecond past the segment end, so
                            // adjacent segments do not share an endpoint.
                            loopStart = scend+1;
                        } else {
                            //If the scend is before or equal to loopStart, then we're done looking.
                            loopStart = end;
                        }
                    }
                }
            }
            // Segments from several info rows of the same path are added out of order, so they are
            // sorted here.
            segments.sort();
        }
            
        if(getLogger().isDebugEnabled())
            getLogger().debug("Loaded histogram timeline: " + tagTimes);
        return tagTimes;
    }
    
}
