/*
 * Gives database access for one named datasource through the gateway's datasource manager. Each
 * getConnection call fetches a connection from the manager. Query text is passed through a
 * QueryCache that is built on first use from the datasource's column quote character.
 */
package com.garvozo.sqlhistorian.gateway.storage.processing;

import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.SQLException;

public class GatewayContextConnectionProvider implements ConnectionProvider<SRConnection> {

    private final GatewayContext context;
    private final String dataSource;
    private QueryCache qCache;

    public GatewayContextConnectionProvider(GatewayContext context, String dataSource) {
        super();
        this.context = context;
        this.dataSource = dataSource;
    }

    protected QueryCache getQueryCache() {
        if (qCache == null) {
            Datasource ds = context.getDatasourceManager().getDatasource(dataSource);
            // With no datasource or translator found, the cache gets an empty quote character; it
            // is built only once, so a later quote change is not picked up.
            qCache = new QueryCache(ds != null && ds.getTranslator() != null ? ds.getTranslator().getColumnQuoteChar() : "");
        }
        return qCache;
    }

    @Override
    public SRConnection getConnection() throws SQLException {
        return context.getDatasourceManager().getConnection(dataSource);
    }

    @Override
    public String prepareQuery(String query) {
        return getQueryCache().getQuery(null, query);
    }



}
