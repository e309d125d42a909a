package com.garvozo.sqlhistorian.gateway.query;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;
import com.garvozo.sqlhistorian.gateway.storage.TagHistoryTables;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

/**
 * Class for querying a datasources history to find out what tags have been stored to it.
 */
public class DatasourceTagLister {
    
    //The separator character to use when smashing together system name and provider name.
    public static final String PROVIDER_NAME_SEPARATOR = ":";
    
    private final GatewayContext context;
    private final String datasource;
    private final QueryCache qCache;

    /**
     * Constructor for the tag lister.
     * 
     * @param context the gateway context
     * @param datasource name of the datasource to list tags for
     */
    public DatasourceTagLister(GatewayContext context,String datasource) {
        this.context = context;
        this.datasource = datasource;
        Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        //If the datasource is null, then it's not going to work anyway.
        qCache = new QueryCache(ds==null?null:ds.getTranslator().getColumnQuoteChar());
    }
    
    protected QueryCache getQueryCache() {
        return qCache;
    }
   
    protected SRConnection getConnection() throws SQLException {
        return context.getDatasourceManager().getConnection(datasource);
    }
    
    /**
     * Loads a datasources system names and the tags for them.
     * 
     * @return the non-retired tag paths stored in the datasource
     * @throws Exception
     */
    public Set<TagPath> getTags() throws Exception {
        Map<Integer,String> drivers = getDrivers();
        
        Set<TagPath> retVal = new HashSet<TagPath>();
        
        // Without driver names no tag path can be parsed, so the tag query is skipped.
        if(drivers==null||drivers.isEmpty())
            return retVal;
        
        SRConnection conn = getConnection();
        try {
            Dataset data = conn.runQuery(getQueryCache().getQuery("sel_tags",TagHistoryTables.TagRecord.queryNonRetiredTags()));
            if(data!=null) {
                for(int i = 0; i < data.getRowCount(); i++) {
                    String spath = null;
                    String driver = drivers.get(TypeUtilities.toInteger(data.getValueAt(i, 1)));
                    // Rows whose driver id is not in the driver map are skipped silently.
                    if(driver!=null) {
                        try {
                            spath = TypeUtilities.toString(data.getValueAt(i, 0));
                            TagPath path = TagPathParser.parse(datasource,driver,spath);
                            retVal.add(path);
                        } catch(Exception e) {
                            // A path that fails to parse is logged and skipped, so one bad row
                            // does not abort the whole listing.
                            LogManager.getLogger(getClass()).error(String.format("Error parsing tag path '%s'.",spath),e);
                        }
                    }
                }
            }
        } finally {
            DBUtilities.close(conn, null);
        }
        
        return retVal;
    }
    
    protected Map<Integer,String> getDrivers() throws Exception {
        Map<Integer,String> retVal = new HashMap<Integer,String>();
        
        SRConnection conn = getConnection();
        int version = 2;
        try {
            Dataset data;
            try {
                // The v2 query includes the provider column. Any failure here falls back to the v1
                // layout, which has no provider column.
                data = conn.runQuery(getQueryCache().getQuery("sel_drivers",TagHistoryTables.Drivers.queryProviders_v2()));                
            } catch(Exception e) {
                //Try version 1 in case the user didn't upgrade.
                data = conn.runQuery(getQueryCache().getQuery("sel_drivers_v1",TagHistoryTables.Drivers.queryProviders_v1()));
                version = 1;
            }
            
            if(data!=null) {
                for(int i = 0; i < data.getRowCount(); i++) {
                    String driver = TypeUtilities.toString(data.getValueAt(i, 1));
                    String provider = version>1?TypeUtilities.toString(data.getValueAt(i, 2)):null;
                    // The key is written as "driver:provider", joined by PROVIDER_NAME_SEPARATOR. A
                    // blank provider leaves just the driver name.
                    retVal.put(TypeUtilities.toInteger(data.getValueAt(i, 0)),driver+(StringUtils.isBlank(provider)?"":PROVIDER_NAME_SEPARATOR+provider));
                }
            }
        } catch(Exception e) {
            LogManager.getLogger(getClass()).debug("Error occurred querying historical tag drivers for '"+datasource+"'. The tables likely don't yet exist.",e);
            // Errors are logged only at debug level and return whatever was collected, usually
            // empty, because the tables may not exist yet.
            return retVal;
        } finally {
            DBUtilities.close(conn, null);
        }

        
        return retVal;
    }
    
}
