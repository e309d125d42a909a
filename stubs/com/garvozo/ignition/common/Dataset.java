// Stand-in for the gateway platform: a query result held in memory as named columns and rows.
package com.garvozo.ignition.common;

import java.util.List;

public class Dataset {
    private final List<String> columnNames;
    private final List<Object[]> rows;

    public Dataset(List<String> columnNames, List<Object[]> rows) {
        this.columnNames = List.copyOf(columnNames);
        this.rows = List.copyOf(rows);
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(int col) {
        return columnNames.get(col);
    }

    public Object getValueAt(int row, int col) {
        return rows.get(row)[col];
    }
}
