// Stand-in for the host framework's update query: one PostgreSQL UPDATE with bound values.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final LinkedHashMap<Column, Object> updateColumns = new LinkedHashMap<>();
    private final ArrayList<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(new Column(tableName, columnName), value);
    }

    public Map getUpdateColumns() { return updateColumns; }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }
    public String getTableName() { return tableName; }
    public void addJoin(Join join) { joins.add(join); }
    public List getJoins() { return joins; }

    /** The UPDATE statement; the values for its '?' marks are added to params, converted to the column types. */
    public String toSQL(List<Object> params) throws QueryConstructionException {
        if (updateColumns.isEmpty()) throw new QueryConstructionException("No columns to update in " + tableName);
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> sets = new ArrayList<>();
        for (Map.Entry<Column, Object> e : updateColumns.entrySet()) {
            String name = e.getKey().getColumnName();
            Object v = e.getValue();
            if (v instanceof Column) {
                sets.add(Criteria.quoteIdent(name) + " = " + ((Column) v).toSQL());
                continue;
            }
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(name);
            params.add(cd == null ? v : cd.convert(v));
            sets.add(Criteria.quoteIdent(name) + " = ?");
        }
        return "UPDATE " + Criteria.quoteIdent(tableName) + " SET " + String.join(", ", sets) + where(tableName, joins, criteria);
    }

    static String where(String tableName, List<Join> joins, Criteria criteria) throws QueryConstructionException {
        if (!joins.isEmpty()) {
            SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(new Column(tableName, "ctid"));
            for (Join j : joins) sq.addJoin(j);
            sq.setCriteria(criteria);
            return " WHERE " + Criteria.quoteIdent(tableName) + ".ctid IN (" + sq.toSQL(null) + ")";
        }
        return criteria == null ? "" : " WHERE " + criteria.toSQL();
    }

    public String toString() {
        return "UPDATE " + tableName + " SET " + updateColumns + (criteria == null ? "" : " WHERE " + criteria);
    }
}
