// Stand-in for the host framework's query column (table alias, column name, optional alias and aggregate).
package com.adventnet.ds.query;

import java.io.Serializable;
import java.sql.Types;

public class Column implements Serializable, Cloneable {
    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private String function;
    private int type = Types.OTHER;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public String getTableAlias() { return tableAlias; }
    public String getColumnName() { return columnName; }
    public String getColumnAlias() { return columnAlias; }
    public void setColumnAlias(String alias) { this.columnAlias = alias; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getFunction() { return function; }

    private Column withFunction(String f) {
        Column c = new Column(tableAlias, columnName, columnAlias);
        c.function = f;
        return c;
    }

    public Column count() { return withFunction("COUNT"); }
    public Column maximum() { return withFunction("MAX"); }
    public Column minimum() { return withFunction("MIN"); }

    /** The column as an SQL expression (without its alias). */
    public String toSQL() {
        String inner;
        if ("*".equals(columnName)) {
            inner = tableAlias == null || "COUNT".equals(function) ? "*" : Criteria.quoteIdent(tableAlias) + ".*";
        } else {
            inner = (tableAlias == null ? "" : Criteria.quoteIdent(tableAlias) + ".") + Criteria.quoteIdent(columnName);
        }
        if (function == null) return inner;
        return "COUNT".equals(function) ? "CAST(COUNT(" + inner + ") AS INTEGER)" : function + "(" + inner + ")";
    }

    public Object clone() {
        Column c = new Column(tableAlias, columnName, columnAlias);
        c.function = function;
        c.type = type;
        return c;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Column)) return false;
        Column c = (Column) o;
        return eq(tableAlias, c.tableAlias) && eq(columnName, c.columnName) && eq(columnAlias, c.columnAlias) && eq(function, c.function);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public int hashCode() {
        return (columnName == null ? 0 : columnName.toLowerCase().hashCode()) * 31 + (tableAlias == null ? 0 : tableAlias.toLowerCase().hashCode());
    }

    public String toString() {
        return toSQL() + (columnAlias == null ? "" : " AS " + Criteria.quoteIdent(columnAlias));
    }
}
