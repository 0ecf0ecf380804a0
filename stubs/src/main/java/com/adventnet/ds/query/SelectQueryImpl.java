// Stand-in for the host framework's select query: turns its parts into one PostgreSQL SELECT.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectQueryImpl implements SelectQuery {
    private Table baseTable;
    private ArrayList<Column> selectColumns = new ArrayList<>();
    private ArrayList<Join> joins = new ArrayList<>();
    private Criteria criteria;
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private Range range;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public void addSelectColumn(Column column) { selectColumns.add(column); }
    public void addSelectColumns(List columns) { for (Object c : columns) selectColumns.add((Column) c); }
    public List getSelectColumns() { return selectColumns; }
    public void removeSelectColumn(Column column) { selectColumns.remove(column); }
    public void addJoin(Join join) { joins.add(join); }
    public List getJoins() { return joins; }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }
    public void addSortColumn(SortColumn sortColumn) { sortColumns.add(sortColumn); }
    public void addSortColumns(List list) { for (Object s : list) sortColumns.add((SortColumn) s); }
    public List getSortColumns() { return sortColumns; }
    public void setRange(Range range) { this.range = range; }
    public Range getRange() { return range; }

    public List getTableList() {
        List<Table> l = new ArrayList<>();
        l.add(baseTable);
        for (Join j : joins) {
            if (!l.contains(j.getBaseTable())) l.add(j.getBaseTable());
            if (!l.contains(j.getReferencedTable())) l.add(j.getReferencedTable());
        }
        return l;
    }

    /** Table name for each alias (lower-case alias keys). */
    public Map<String, String> getAliasMap() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Object o : getTableList()) {
            Table t = (Table) o;
            m.putIfAbsent(t.getTableAlias().toLowerCase(), t.getTableName());
        }
        return m;
    }

    public Object clone() {
        SelectQueryImpl c = new SelectQueryImpl(baseTable);
        c.selectColumns = new ArrayList<>(selectColumns);
        c.joins = new ArrayList<>(joins);
        c.criteria = criteria;
        c.sortColumns = new ArrayList<>(sortColumns);
        c.range = range;
        return c;
    }

    /**
     * The SELECT statement. When {@code expanded} is given, "table.*" columns are spelt out from the table's
     * metadata and the select list is put into it, one Column per result column.
     */
    public String toSQL(List<Column> expanded) throws QueryConstructionException {
        Map<String, String> aliases = getAliasMap();
        List<Column> cols = new ArrayList<>(selectColumns);
        if (cols.isEmpty() && expanded != null) {
            for (String alias : aliases.keySet()) cols.add(new Column(alias, "*"));
        }
        // Column.getColumn(null, "*"): every column of every table of the query.
        if (expanded != null && cols.removeIf(c -> c.getTableAlias() == null && "*".equals(c.getColumnName()) && c.getFunction() == null)) {
            for (String alias : aliases.keySet()) cols.add(new Column(alias, "*"));
        }
        List<String> items = new ArrayList<>();
        for (Column c : cols) {
            if (expanded != null && "*".equals(c.getColumnName()) && c.getFunction() == null) {
                String tn = c.getTableAlias() == null ? null : aliases.get(c.getTableAlias().toLowerCase());
                if (tn == null) throw new QueryConstructionException("Table " + c.getTableAlias() + " is not in the query");
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tn);
                if (td == null) throw new QueryConstructionException("Unknown table " + tn);
                for (ColumnDefinition cd : td.getColumnList()) {
                    Column e = new Column(c.getTableAlias(), cd.getColumnName());
                    expanded.add(e);
                    items.add(e.toSQL());
                }
                continue;
            }
            if (expanded != null) expanded.add(c);
            items.add(c.toString());
        }
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(items.isEmpty() ? "*" : String.join(", ", items));
        sb.append(" FROM ").append(baseTable.toSQL());
        Set<String> present = new HashSet<>();
        present.add(baseTable.getTableAlias().toLowerCase());
        List<Join> pending = new ArrayList<>(joins);
        List<String> extraWhere = new ArrayList<>();
        while (!pending.isEmpty()) {
            Join j = null;
            for (Join p : pending) {
                if (present.contains(p.getBaseTableAlias().toLowerCase()) || present.contains(p.getReferencedTableAlias().toLowerCase())) {
                    j = p;
                    break;
                }
            }
            if (j == null) {
                j = pending.get(0);
                sb.append(" CROSS JOIN ").append(j.getBaseTable().toSQL());
                present.add(j.getBaseTableAlias().toLowerCase());
            }
            pending.remove(j);
            boolean hasBase = present.contains(j.getBaseTableAlias().toLowerCase());
            boolean hasRef = present.contains(j.getReferencedTableAlias().toLowerCase());
            if (hasBase && hasRef) {
                extraWhere.add(j.conditionSQL());
                continue;
            }
            boolean left = j.getJoinType() == Join.LEFT_JOIN;
            Table add = hasBase ? j.getReferencedTable() : j.getBaseTable();
            sb.append(left ? (hasBase ? " LEFT JOIN " : " RIGHT JOIN ") : " INNER JOIN ").append(add.toSQL()).append(" ON ").append(j.conditionSQL());
            present.add(add.getTableAlias().toLowerCase());
        }
        if (criteria != null) extraWhere.add(criteria.toSQL());
        if (!extraWhere.isEmpty()) sb.append(" WHERE ").append(extraWhere.size() == 1 ? extraWhere.get(0) : "(" + String.join(") AND (", extraWhere) + ")");
        if (!sortColumns.isEmpty()) {
            List<String> s = new ArrayList<>();
            for (SortColumn sc : sortColumns) s.add(sc.toSQL());
            sb.append(" ORDER BY ").append(String.join(", ", s));
        }
        if (range != null) sb.append(range.toSQL());
        return sb.toString();
    }

    public String toString() {
        try {
            return toSQL(null);
        } catch (QueryConstructionException e) {
            return e.toString();
        }
    }
}
