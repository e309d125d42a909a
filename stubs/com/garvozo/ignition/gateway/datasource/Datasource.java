// Stand-in for the gateway platform: a named database connection opening plain JDBC connections from its URL.
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.gateway.db.DBTranslator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Datasource {
    private final String name;
    private final String jdbcUrl;
    private final DBTranslator translator = new DBTranslator();

    Datasource(String name, String jdbcUrl) {
        this.name = name;
        this.jdbcUrl = jdbcUrl;
    }

    public String getName() {
        return name;
    }

    /** A new connection; the caller closes it. */
    public SRConnection getConnection() throws SQLException {
        return new SRConnection(DriverManager.getConnection(jdbcUrl));
    }

    public DBTranslator getTranslator() {
        return translator;
    }

    public DatabaseVendor getVendor() {
        return DatabaseVendor.POSTGRES;
    }

    /** VALID when a connection opens, FAULTED otherwise. */
    public DatasourceStatus getExtendedStatus() {
        try (Connection ignored = DriverManager.getConnection(jdbcUrl)) {
            return DatasourceStatus.VALID;
        } catch (SQLException e) {
            return DatasourceStatus.FAULTED;
        }
    }
}
