// Stand-in for the host framework's delete query: one PostgreSQL DELETE.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private final ArrayList<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }
    public String getTableName() { return tableName; }
    public void addJoin(Join join) { joins.add(join); }
    public List getJoins() { return joins; }

    public String toSQL() throws QueryConstructionException {
        return "DELETE FROM " + Criteria.quoteIdent(tableName) + UpdateQueryImpl.where(tableName, joins, criteria);
    }

    public String toString() {
        try {
            return toSQL();
        } catch (QueryConstructionException e) {
            return e.toString();
        }
    }
}
