// Stand-in for the gateway platform: a JDBC connection with helpers that run parameterized queries.
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.Dataset;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class SRConnection implements Connection {
    private final Connection delegate;

    public SRConnection(Connection delegate) {
        this.delegate = delegate;
    }

    public Dataset runQuery(String query) throws SQLException {
        try (Statement st = delegate.createStatement(); ResultSet rs = st.executeQuery(query)) {
            return toDataset(rs);
        }
    }

    public Dataset runPrepQuery(String query, Object... params) throws SQLException {
        return runPrepLimitQuery(query, 0, params);
    }

    /** Runs the query returning at most {@code maxRows} rows (0 = no limit). */
    public Dataset runPrepLimitQuery(String query, int maxRows, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(query, params)) {
            ps.setMaxRows(maxRows);
            try (ResultSet rs = ps.executeQuery()) {
                return toDataset(rs);
            }
        }
    }

    /** First column of the first row, or null when there is no row. */
    public Object runScalarQuery(String query) throws SQLException {
        return scalar(runQuery(query));
    }

    public Object runScalarPrepQuery(String query, Object... params) throws SQLException {
        return scalar(runPrepLimitQuery(query, 1, params));
    }

    public int runPrepUpdate(String query, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(query, params)) {
            return ps.executeUpdate();
        }
    }

    /** Runs the insert and returns the generated value of {@code keyColumn}. */
    public long runPrepInsertGetKey(String query, String table, String keyColumn, Object... params) throws SQLException {
        try (PreparedStatement ps = delegate.prepareStatement(query, new String[]{keyColumn})) {
            bind(ps, params);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (!keys.next()) {
                    throw new SQLException("No key generated for column " + keyColumn + " of " + table);
                }
                return keys.getLong(1);
            }
        }
    }

    private PreparedStatement prepare(String query, Object[] params) throws SQLException {
        PreparedStatement ps = delegate.prepareStatement(query);
        try {
            bind(ps, params);
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p == null) {
                // untyped: the database infers the type from where the parameter is used
                ps.setNull(i + 1, Types.NULL);
            } else {
                ps.setObject(i + 1, p);
            }
        }
    }

    private static Dataset toDataset(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        List<String> names = new ArrayList<>(cols);
        for (int c = 1; c <= cols; c++) {
            names.add(md.getColumnLabel(c));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[cols];
            for (int c = 1; c <= cols; c++) {
                row[c - 1] = rs.getObject(c);
            }
            rows.add(row);
        }
        return new Dataset(names, rows);
    }

    private static Object scalar(Dataset ds) {
        return ds.getRowCount() > 0 && ds.getColumnCount() > 0 ? ds.getValueAt(0, 0) : null;
    }

    // java.sql.Connection, delegated

    @Override public Statement createStatement() throws SQLException { return delegate.createStatement(); }
    @Override public PreparedStatement prepareStatement(String sql) throws SQLException { return delegate.prepareStatement(sql); }
    @Override public CallableStatement prepareCall(String sql) throws SQLException { return delegate.prepareCall(sql); }
    @Override public String nativeSQL(String sql) throws SQLException { return delegate.nativeSQL(sql); }
    @Override public void setAutoCommit(boolean autoCommit) throws SQLException { delegate.setAutoCommit(autoCommit); }
    @Override public boolean getAutoCommit() throws SQLException { return delegate.getAutoCommit(); }
    @Override public void commit() throws SQLException { delegate.commit(); }
    @Override public void rollback() throws SQLException { delegate.rollback(); }
    @Override public void close() throws SQLException { delegate.close(); }
    @Override public boolean isClosed() throws SQLException { return delegate.isClosed(); }
    @Override public DatabaseMetaData getMetaData() throws SQLException { return delegate.getMetaData(); }
    @Override public void setReadOnly(boolean readOnly) throws SQLException { delegate.setReadOnly(readOnly); }
    @Override public boolean isReadOnly() throws SQLException { return delegate.isReadOnly(); }
    @Override public void setCatalog(String catalog) throws SQLException { delegate.setCatalog(catalog); }
    @Override public String getCatalog() throws SQLException { return delegate.getCatalog(); }
    @Override public void setTransactionIsolation(int level) throws SQLException { delegate.setTransactionIsolation(level); }
    @Override public int getTransactionIsolation() throws SQLException { return delegate.getTransactionIsolation(); }
    @Override public SQLWarning getWarnings() throws SQLException { return delegate.getWarnings(); }
    @Override public void clearWarnings() throws SQLException { delegate.clearWarnings(); }
    @Override public Statement createStatement(int type, int concurrency) throws SQLException { return delegate.createStatement(type, concurrency); }
    @Override public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { return delegate.prepareStatement(sql, type, concurrency); }
    @Override public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { return delegate.prepareCall(sql, type, concurrency); }
    @Override public Map<String, Class<?>> getTypeMap() throws SQLException { return delegate.getTypeMap(); }
    @Override public void setTypeMap(Map<String, Class<?>> map) throws SQLException { delegate.setTypeMap(map); }
    @Override public void setHoldability(int holdability) throws SQLException { delegate.setHoldability(holdability); }
    @Override public int getHoldability() throws SQLException { return delegate.getHoldability(); }
    @Override public Savepoint setSavepoint() throws SQLException { return delegate.setSavepoint(); }
    @Override public Savepoint setSavepoint(String name) throws SQLException { return delegate.setSavepoint(name); }
    @Override public void rollback(Savepoint savepoint) throws SQLException { delegate.rollback(savepoint); }
    @Override public void releaseSavepoint(Savepoint savepoint) throws SQLException { delegate.releaseSavepoint(savepoint); }
    @Override public Statement createStatement(int type, int concurrency, int holdability) throws SQLException { return delegate.createStatement(type, concurrency, holdability); }
    @Override public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { return delegate.prepareStatement(sql, type, concurrency, holdability); }
    @Override public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { return delegate.prepareCall(sql, type, concurrency, holdability); }
    @Override public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return delegate.prepareStatement(sql, autoGeneratedKeys); }
    @Override public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return delegate.prepareStatement(sql, columnIndexes); }
    @Override public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return delegate.prepareStatement(sql, columnNames); }
    @Override public Clob createClob() throws SQLException { return delegate.createClob(); }
    @Override public Blob createBlob() throws SQLException { return delegate.createBlob(); }
    @Override public NClob createNClob() throws SQLException { return delegate.createNClob(); }
    @Override public SQLXML createSQLXML() throws SQLException { return delegate.createSQLXML(); }
    @Override public boolean isValid(int timeout) throws SQLException { return delegate.isValid(timeout); }
    @Override public void setClientInfo(String name, String value) throws SQLClientInfoException { delegate.setClientInfo(name, value); }
    @Override public void setClientInfo(Properties properties) throws SQLClientInfoException { delegate.setClientInfo(properties); }
    @Override public String getClientInfo(String name) throws SQLException { return delegate.getClientInfo(name); }
    @Override public Properties getClientInfo() throws SQLException { return delegate.getClientInfo(); }
    @Override public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return delegate.createArrayOf(typeName, elements); }
    @Override public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return delegate.createStruct(typeName, attributes); }
    @Override public void setSchema(String schema) throws SQLException { delegate.setSchema(schema); }
    @Override public String getSchema() throws SQLException { return delegate.getSchema(); }
    @Override public void abort(Executor executor) throws SQLException { delegate.abort(executor); }
    @Override public void setNetworkTimeout(Executor executor, int ms) throws SQLException { delegate.setNetworkTimeout(executor, ms); }
    @Override public int getNetworkTimeout() throws SQLException { return delegate.getNetworkTimeout(); }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.isInstance(this) ? iface.cast(this) : delegate.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || delegate.isWrapperFor(iface);
    }
}
