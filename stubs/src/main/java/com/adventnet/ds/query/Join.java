// Stand-in for the host framework's query join (base table, referenced table, column pairs or criteria, join type).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), baseColumns, referencedColumns, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, String baseAlias, String referencedAlias, int joinType) {
        this(new Table(baseTable, baseAlias), new Table(referencedTable, referencedAlias), baseColumns, referencedColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.criteria = null;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = null;
        this.referencedColumns = null;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Table getBaseTable() { return baseTable; }
    public Table getReferencedTable() { return referencedTable; }
    public String getBaseTableAlias() { return baseTable.getTableAlias(); }
    public String getReferencedTableAlias() { return referencedTable.getTableAlias(); }
    public String[] getBaseTableColumns() { return baseColumns; }
    public String[] getReferencedTableColumns() { return referencedColumns; }
    public Criteria getCriteria() { return criteria; }
    public int getJoinType() { return joinType; }

    /** The ON condition. */
    String conditionSQL() {
        if (criteria != null) return criteria.toSQL();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < baseColumns.length; i++) {
            if (i > 0) sb.append(" AND ");
            sb.append(Criteria.quoteIdent(baseTable.getTableAlias())).append('.').append(Criteria.quoteIdent(baseColumns[i]))
              .append(" = ").append(Criteria.quoteIdent(referencedTable.getTableAlias())).append('.').append(Criteria.quoteIdent(referencedColumns[i]));
        }
        return sb.toString();
    }

    public String toString() {
        return (joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ") + referencedTable.toSQL() + " ON " + conditionSQL();
    }
}
