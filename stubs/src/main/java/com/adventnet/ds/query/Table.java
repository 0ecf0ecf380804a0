// Stand-in for the host framework's query table (a table name with an optional alias).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable, Cloneable {
    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, null);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() { return tableName; }

    public String getTableAlias() { return tableAlias; }

    /** FROM-clause form: "name" or "name" "alias". */
    String toSQL() {
        String s = Criteria.quoteIdent(tableName);
        return tableAlias.equalsIgnoreCase(tableName) ? s : s + " " + Criteria.quoteIdent(tableAlias);
    }

    public boolean equals(Object o) {
        return o instanceof Table && ((Table) o).tableName.equalsIgnoreCase(tableName) && ((Table) o).tableAlias.equalsIgnoreCase(tableAlias);
    }

    public int hashCode() { return tableAlias.toLowerCase().hashCode(); }

    public String toString() { return toSQL(); }
}
