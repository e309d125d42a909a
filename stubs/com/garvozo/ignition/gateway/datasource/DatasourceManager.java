// Stand-in for the gateway platform: the datasources of the gateway, by name.
package com.garvozo.ignition.gateway.datasource;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DatasourceManager {
    /** Resource type of database connections, the target of datasource references in configs. */
    public static final String DATABASE_CONNECTION_RESOURCE = "database-connection";

    private final Map<String, Datasource> datasources = new ConcurrentHashMap<>();

    public DatasourceManager() {
    }

    /** JDBC URL of the datasource: env SQLHISTORIAN_DB_URL, else the local test database. */
    public static String urlFromSetting() {
        String url = System.getenv("SQLHISTORIAN_DB_URL");
        return url == null || url.isBlank() ? "jdbc:postgresql://localhost:5432/test?user=postgres" : url;
    }

    /** Adds (or replaces) the datasource of that name. */
    public Datasource addDatasource(String name, String jdbcUrl) {
        Datasource ds = new Datasource(name, jdbcUrl);
        datasources.put(name, ds);
        return ds;
    }

    /** The datasource of that name, or null when unknown. */
    public Datasource getDatasource(String name) {
        return name == null ? null : datasources.get(name);
    }

    public SRConnection getConnection(String name) throws SQLException {
        Datasource ds = getDatasource(name);
        if (ds == null) {
            throw new SQLException("Unknown datasource '" + name + "'");
        }
        return ds.getConnection();
    }
}
