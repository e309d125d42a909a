// Stand-in for the gateway platform: a named database connection opening plain JDBC connections from its URL.
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.gateway.db.DBTranslator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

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

    /**
     * A new connection; the caller closes it. Like the gateway's own connections, a failed statement does not
     * abort the rest of the transaction (the driver rolls back to a savepoint it sets before each statement).
     */
    public SRConnection getConnection() throws SQLException {
        Properties props = new Properties();
        props.setProperty("autosave", "always");
        return new SRConnection(DriverManager.getConnection(jdbcUrl, props));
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
