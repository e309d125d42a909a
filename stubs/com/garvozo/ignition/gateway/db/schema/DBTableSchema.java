// Stand-in for the gateway platform: a table's required columns, created or completed in the database on demand.
package com.garvozo.ignition.gateway.db.schema;

import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBTableSchema {
    private final String table;
    private final DBTranslator translator;
    private final Map<String, Column> columns = new LinkedHashMap<>();

    private record Column(String name, DataType type, EnumSet<ColumnProperty> props) {
        boolean is(ColumnProperty p) {
            return props.contains(p);
        }
    }

    /** @param table the table name, used unquoted like in the module's queries */
    public DBTableSchema(String table, DBTranslator translator) {
        this.table = table;
        this.translator = translator;
    }

    public void addRequiredColumn(String name, DataType type, EnumSet<ColumnProperty> props) {
        columns.put(name, new Column(name, type, props == null ? EnumSet.noneOf(ColumnProperty.class) : props));
    }

    /**
     * Creates the table when it is missing, adds the columns it lacks and creates the indexes of
     * indexed columns.
     */
    public void verifyAndUpdate(SRConnection conn) throws SQLException {
        Set<String> existing = existingColumns(conn);
        try (Statement st = conn.createStatement()) {
            if (existing.isEmpty()) {
                List<String> defs = new ArrayList<>();
                List<String> keys = new ArrayList<>();
                for (Column c : columns.values()) {
                    defs.add(definition(c));
                    if (c.is(ColumnProperty.PrimaryKey)) {
                        keys.add(quote(c.name()));
                    }
                }
                if (!keys.isEmpty()) {
                    defs.add("PRIMARY KEY (" + String.join(", ", keys) + ")");
                }
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", defs) + ")");
            } else {
                for (Column c : columns.values()) {
                    if (!existing.contains(c.name().toLowerCase())) {
                        st.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + definition(c));
                    }
                }
            }
            for (Column c : columns.values()) {
                if (c.is(ColumnProperty.Indexed)) {
                    st.executeUpdate("CREATE INDEX IF NOT EXISTS " + table + "_" + c.name() + "_ndx ON "
                            + table + " (" + quote(c.name()) + ")");
                }
            }
        }
    }

    /** Lower-cased names of the table's columns in the connection's current schema; empty when there is no table. */
    private Set<String> existingColumns(SRConnection conn) throws SQLException {
        Set<String> names = new HashSet<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT column_name FROM information_schema.columns WHERE table_schema = ? AND table_name = ?")) {
            ps.setString(1, conn.getSchema());
            ps.setString(2, table.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1).toLowerCase());
                }
            }
        }
        return names;
    }

    private String definition(Column c) {
        String type = c.is(ColumnProperty.AutoIncrement)
                ? translator.getAutoIncrementType(c.type())
                : translator.getColumnType(c.type());
        return quote(c.name()) + " " + type;
    }

    private String quote(String name) {
        String q = translator.getColumnQuoteChar();
        return q + name + q;
    }
}
