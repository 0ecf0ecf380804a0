// Stand-in for the host framework's table definition, read from the database's own metadata.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Serializable {
    private final String tableName;
    private final List<ColumnDefinition> columns = new ArrayList<>();
    private final PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
    private final List<String[]> foreignKeys = new ArrayList<>();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() { return tableName; }

    public void addColumnDefinition(ColumnDefinition cd) { columns.add(cd); }

    public List<ColumnDefinition> getColumnList() { return columns; }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition cd : columns) names.add(cd.getColumnName());
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String name) {
        for (ColumnDefinition cd : columns) {
            if (cd.getColumnName().equalsIgnoreCase(name)) return cd;
        }
        return null;
    }

    public int getColumnIndex(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getColumnName().equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    public String getColumnType(String name) {
        ColumnDefinition cd = getColumnDefinitionByName(name);
        return cd == null ? null : cd.getDataType();
    }

    public PrimaryKeyDefinition getPrimaryKey() { return primaryKey; }

    /** Foreign keys of this table, one {column, referenced table, referenced column} per column pair. */
    public List<String[]> getForeignKeyList() { return foreignKeys; }

    public String toString() {
        return tableName + columns;
    }
}
