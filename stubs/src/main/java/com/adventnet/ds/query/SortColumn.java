// Stand-in for the host framework's sort column.
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable {
    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(new Column(tableAlias, columnName), ascending);
    }

    public Column getColumn() { return column; }
    public boolean isAscending() { return ascending; }

    String toSQL() {
        String c = column.getTableAlias() == null && column.getColumnAlias() != null ? Criteria.quoteIdent(column.getColumnAlias()) : column.toSQL();
        return c + (ascending ? " ASC" : " DESC");
    }

    public String toString() { return toSQL(); }
}
