// Stand-in for the host framework's DataAccess: reads and writes data objects as SQL over JDBC on PostgreSQL.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataAccess {
    private static final Map<String, List<String[]>> RELATIONS = new ConcurrentHashMap<>();

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    // ---- reading ----

    public static DataObject get(SelectQuery query) throws DataAccessException {
        SelectQueryImpl sq = (SelectQueryImpl) query;
        WritableDataObject d = new WritableDataObject();
        for (Object o : sq.getJoins()) recordJoin(d, (Join) o);
        List<Column> cols = new ArrayList<>();
        Map<String, String> aliases = sq.getAliasMap();
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            String sql = sq.toSQL(cols);
            try (ResultSet rs = st.executeQuery(sql)) {
                LinkedHashSet<String> order = new LinkedHashSet<>();
                for (Column c : cols) if (c.getTableAlias() != null && c.getFunction() == null && aliases.containsKey(c.getTableAlias().toLowerCase())) order.add(c.getTableAlias().toLowerCase());
                Map<String, Set<List<Object>>> seen = new HashMap<>();
                while (rs.next()) {
                    for (String alias : order) {
                        String tn = aliases.get(alias);
                        Row r = new Row(tn, false);
                        boolean any = false;
                        List<Object> all = new ArrayList<>();
                        for (int i = 0; i < cols.size(); i++) {
                            Column c = cols.get(i);
                            if (c.getTableAlias() == null || c.getFunction() != null || !c.getTableAlias().equalsIgnoreCase(alias)) continue;
                            Object v = rs.getObject(i + 1);
                            any |= v != null;
                            r.set(c.getColumnName(), v);
                            all.add(v);
                        }
                        if (!any) continue;
                        List<Object> key = all;
                        List pk = r.getPKColumns();
                        if (!pk.isEmpty()) {
                            List<Object> pkv = new ArrayList<>();
                            for (Object p : pk) {
                                if (!r.has((String) p)) { pkv = null; break; }
                                pkv.add(r.get((String) p));
                            }
                            if (pkv != null) key = pkv;
                        }
                        if (!seen.computeIfAbsent(alias, x -> new HashSet<>()).add(key)) continue;
                        r.markClean();
                        d.addRow(alias.equalsIgnoreCase(tn) ? tn : findAlias(sq, alias), r);
                    }
                }
            }
        } catch (Exception e) {
            throw new DataAccessException("Query failed: " + e.getMessage(), e);
        }
        return d;
    }

    private static String findAlias(SelectQueryImpl sq, String lower) {
        for (Object o : sq.getTableList()) if (((Table) o).getTableAlias().equalsIgnoreCase(lower)) return ((Table) o).getTableAlias();
        return lower;
    }

    private static void recordJoin(WritableDataObject d, Join j) {
        if (j.getCriteria() != null) {
            recordCriteria(d, j.getCriteria());
            return;
        }
        String[] b = j.getBaseTableColumns();
        String[] r = j.getReferencedTableColumns();
        for (int i = 0; i < b.length; i++) d.addJoinPair(j.getBaseTableAlias(), b[i], j.getReferencedTableAlias(), r[i]);
    }

    private static void recordCriteria(WritableDataObject d, Criteria c) {
        if (c.getLeftCriteria() != null) {
            recordCriteria(d, c.getLeftCriteria());
            recordCriteria(d, c.getRightCriteria());
        } else if (c.getComparator() == QueryConstants.EQUAL && c.getValue() instanceof Column && c.getColumn().getTableAlias() != null) {
            Column o = (Column) c.getValue();
            if (o.getTableAlias() != null) d.addJoinPair(c.getColumn().getTableAlias(), c.getColumn().getColumnName(), o.getTableAlias(), o.getColumnName());
        }
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        List<String> tables = new ArrayList<>();
        tables.add(tableName);
        return get(tables, criteria);
    }

    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        List<String> tables = new ArrayList<>();
        for (Object t : tableNames) tables.add((String) t);
        if (criteria != null) {
            for (Column c : criteria.getColumns()) {
                String t = c.getTableAlias();
                if (t == null) continue;
                boolean has = false;
                for (String x : tables) has |= x.equalsIgnoreCase(t);
                if (!has) tables.add(t);
            }
        }
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tables.get(0)));
        for (int i = 1; i < tables.size(); i++) {
            Join j = null;
            for (int k = 0; k < i && j == null; k++) {
                List<String[]> rel = relation(tables.get(k), tables.get(i));
                if (rel.isEmpty()) continue;
                String[] a = new String[rel.size()];
                String[] b = new String[rel.size()];
                for (int n = 0; n < rel.size(); n++) { a[n] = rel.get(n)[0]; b[n] = rel.get(n)[1]; }
                j = new Join(tables.get(k), tables.get(i), a, b, Join.LEFT_JOIN);
            }
            if (j == null) throw new DataAccessException("No relation between " + tables.get(i) + " and the other tables " + tables.subList(0, i));
            sq.addJoin(j);
        }
        for (String t : tables) sq.addSelectColumn(new Column(t, "*"));
        sq.setCriteria(criteria);
        return get(sq);
    }

    public static DataObject get(String tableName, Row condition) throws DataAccessException {
        return get(tableName, conditionCriteria(tableName, condition));
    }

    public static DataObject getForPersonality(String name, Criteria criteria) throws DataAccessException {
        List<String> tables = new ArrayList<>();
        if (MetaDataUtil.getTableDefinitionByName(name) != null) tables.add(name);
        if (tables.isEmpty() && criteria != null && !criteria.getColumns().isEmpty()) {
            // A personality: its dominant table (the criteria's) with the tables whose foreign keys point at it.
            String base = criteria.getColumns().get(0).getTableAlias();
            tables.add(base);
            try (Connection con = RelationalAPI.getInstance().getConnection(); ResultSet rs = con.getMetaData().getExportedKeys(null, con.getSchema(), base.toLowerCase())) {
                while (rs.next()) if (!tables.contains(rs.getString("FKTABLE_NAME"))) tables.add(rs.getString("FKTABLE_NAME"));
            } catch (Exception e) {
                throw new DataAccessException("Personality " + name + ": " + e.getMessage(), e);
            }
        }
        if (tables.isEmpty()) throw new DataAccessException("Unknown personality " + name);
        return get(tables, criteria);
    }

    private static Criteria conditionCriteria(String tableName, Row condition) {
        Criteria c = null;
        if (condition == null) return c;
        for (Map.Entry<String, Object> e : condition.setValues().entrySet()) {
            Criteria x = new Criteria(new Column(tableName, e.getKey()), e.getValue(), QueryConstants.EQUAL);
            c = c == null ? x : c.and(x);
        }
        return c;
    }

    /** Column pairs {column of from, column of to}: declared foreign keys first, else same-named key columns. */
    static List<String[]> relation(String from, String to) {
        String key = from.toLowerCase() + "|" + to.toLowerCase();
        List<String[]> cached = RELATIONS.get(key);
        if (cached != null) return cached;
        List<String[]> pairs = new ArrayList<>();
        TableDefinition f = MetaDataUtil.getTableDefinitionByName(from);
        TableDefinition t = MetaDataUtil.getTableDefinitionByName(to);
        if (f == null || t == null) return pairs;
        for (String[] fk : t.getForeignKeyList()) if (fk[1].equalsIgnoreCase(from)) pairs.add(new String[]{fk[2], fk[0]});
        if (pairs.isEmpty()) for (String[] fk : f.getForeignKeyList()) if (fk[1].equalsIgnoreCase(to)) pairs.add(new String[]{fk[0], fk[2]});
        if (pairs.isEmpty()) {
            for (String c : f.getColumnNames()) {
                boolean isKey = f.getPrimaryKey().getColumnList().contains(c) || t.getPrimaryKey().getColumnList().contains(c);
                if (isKey && t.getColumnDefinitionByName(c) != null) pairs.add(new String[]{c, c});
            }
        }
        if (!pairs.isEmpty()) RELATIONS.put(key, pairs);
        return pairs;
    }

    // ---- writing data objects ----

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return write(dataObject, true);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return write(dataObject, false);
    }

    private static DataObject write(DataObject dataObject, boolean add) throws DataAccessException {
        WritableDataObject d = (WritableDataObject) dataObject;
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            con.setAutoCommit(false);
            try {
                for (Row r : d.deletedRows()) deleteRow(con, r);
                List<Row> written = new ArrayList<>();
                for (Row r : referencedFirst(d.allRows())) {
                    if ((r.isNew() || add && !r.local) && !r.updateOnly) {
                        insert(con, r);
                        written.add(r);
                    } else if (updateRow(con, r)) {
                        written.add(r);
                    }
                }
                con.commit();
                d.deletedRows().clear();
                for (Row r : written) r.markClean();
            } catch (SQLException e) {
                con.rollback();
                throw e;
            } finally {
                con.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dataObject;
    }

    /** The rows in their order, but each table after the tables of the data object that its foreign keys reference. */
    private static List<Row> referencedFirst(List<Row> rows) {
        List<String> tables = new ArrayList<>();
        for (Row r : rows) if (!tables.contains(r.getTableName().toLowerCase())) tables.add(r.getTableName().toLowerCase());
        List<String> order = new ArrayList<>();
        while (!tables.isEmpty()) {
            String next = tables.get(0);
            for (String t : tables) {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(t);
                boolean waits = false;
                if (td != null) for (String[] fk : td.getForeignKeyList()) waits |= !fk[1].equalsIgnoreCase(t) && tables.contains(fk[1].toLowerCase());
                if (!waits) { next = t; break; }
            }
            tables.remove(next);
            order.add(next);
        }
        List<Row> sorted = new ArrayList<>(rows);
        sorted.sort(java.util.Comparator.comparingInt(r -> order.indexOf(r.getTableName().toLowerCase())));
        return sorted;
    }

    private static void insert(Connection con, Row r) throws SQLException {
        Map<String, Object> vals = r.setValues();
        String t = Criteria.quoteIdent(r.getTableName());
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(t);
        if (vals.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            List<String> cols = new ArrayList<>();
            List<String> marks = new ArrayList<>();
            for (String c : vals.keySet()) { cols.add(Criteria.quoteIdent(c)); marks.add("?"); }
            sql.append(" (").append(String.join(", ", cols)).append(") OVERRIDING SYSTEM VALUE VALUES (").append(String.join(", ", marks)).append(")");
        }
        // A row another server read from its database is its copy of shared data: one whose key this server holds (its
        // own seeded copy) is left as this server has it.
        if (!r.local && !r.isNew()) sql.append(" ON CONFLICT DO NOTHING");
        sql.append(" RETURNING *");
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(r.getTableName());
        List<String> given = new ArrayList<>();
        for (String c : vals.keySet()) if (td != null && td.getColumnDefinitionByName(c) != null && td.getColumnDefinitionByName(c).isAutoGenerated() && !(r.raw(c) instanceof UniqueValueHolder)) given.add(c);
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            bind(ps, 1, new ArrayList<>(vals.values()));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String c = md.getColumnLabel(i);
                        Object v = rs.getObject(i);
                        Object old = r.raw(c);
                        if (old instanceof UniqueValueHolder) ((UniqueValueHolder) old).setValue(v);
                        r.set(r.has(c) ? c : c.toUpperCase(), v);
                    }
                }
            }
        }
        // A key given with the row (as rows sent by another server carry theirs): the column's sequence moves past it.
        for (String c : given) {
            try (PreparedStatement ps = con.prepareStatement("SELECT setval(x.s, ?) FROM (SELECT pg_get_serial_sequence(?, ?)::regclass s) x"
                    + " JOIN pg_sequence q ON q.seqrelid = x.s WHERE ? >= COALESCE(pg_sequence_last_value(x.s), q.seqstart)")) {
                bind(ps, 1, java.util.Arrays.asList(vals.get(c), t, c.toLowerCase(), vals.get(c)));
                ps.executeQuery().close();
            }
        }
    }

    private static boolean updateRow(Connection con, Row r) throws SQLException {
        List<String> changed = r.changedColumns();
        if (changed.isEmpty()) return false;
        List<Object> params = new ArrayList<>();
        List<String> sets = new ArrayList<>();
        for (String c : changed) {
            sets.add(Criteria.quoteIdent(c) + " = ?");
            Object v = r.raw(c);
            params.add(v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v);
        }
        String sql = "UPDATE " + Criteria.quoteIdent(r.getTableName()) + " SET " + String.join(", ", sets) + where(r.keyValues(), params);
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, 1, params);
            ps.executeUpdate();
        }
        return true;
    }

    private static int deleteRow(Connection con, Row r) throws SQLException {
        List<Object> params = new ArrayList<>();
        Map<String, Object> key = r.keyValues();
        if (key.isEmpty()) throw new SQLException("Cannot tell which " + r.getTableName() + " rows to delete: " + r);
        String sql = "DELETE FROM " + Criteria.quoteIdent(r.getTableName()) + where(key, params);
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, 1, params);
            return ps.executeUpdate();
        }
    }

    private static String where(Map<String, Object> key, List<Object> params) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Object> e : key.entrySet()) {
            if (e.getValue() == null) {
                parts.add(Criteria.quoteIdent(e.getKey()) + " IS NULL");
            } else {
                parts.add(Criteria.quoteIdent(e.getKey()) + " = ?");
                params.add(e.getValue());
            }
        }
        return " WHERE " + String.join(" AND ", parts);
    }

    private static void bind(PreparedStatement ps, int start, List<Object> vals) throws SQLException {
        for (int i = 0; i < vals.size(); i++) {
            Object v = vals.get(i);
            int n = start + i;
            if (v == null) ps.setNull(n, Types.NULL);
            else if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time) ps.setObject(n, v);
            else if (v instanceof java.util.Date) ps.setTimestamp(n, new java.sql.Timestamp(((java.util.Date) v).getTime()));
            else if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof byte[]) ps.setObject(n, v);
            else if (v instanceof java.io.InputStream) ps.setBinaryStream(n, (java.io.InputStream) v);
            else ps.setObject(n, v.toString(), Types.OTHER);
        }
    }

    public static void generateValues(Row row) {
        for (Object c : row.getColumns()) row.get((String) c);
    }

    public static DataObject fillGeneratedValues(DataObject dataObject) {
        for (Row r : ((WritableDataObject) dataObject).allRows()) generateValues(r);
        return dataObject;
    }

    // ---- queries ----

    public static int update(UpdateQuery query) throws DataAccessException {
        List<UpdateQuery> l = new ArrayList<>();
        l.add(query);
        return update(l);
    }

    public static int update(List queries) throws DataAccessException {
        int n = 0;
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            con.setAutoCommit(false);
            try {
                for (Object q : queries) {
                    List<Object> params = new ArrayList<>();
                    String sql = ((UpdateQueryImpl) q).toSQL(params);
                    try (PreparedStatement ps = con.prepareStatement(sql)) {
                        bind(ps, 1, params);
                        n += ps.executeUpdate();
                    }
                }
                con.commit();
            } catch (Exception e) {
                con.rollback();
                throw e;
            } finally {
                con.setAutoCommit(true);
            }
        } catch (Exception e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return n;
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        try {
            return execute(((DeleteQueryImpl) query).toSQL());
        } catch (com.adventnet.ds.query.QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        if (criteria == null || criteria.getColumns().isEmpty()) throw new DataAccessException("No table to delete from");
        return delete(criteria.getColumns().get(0).getTableAlias(), criteria);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        DeleteQueryImpl q = new DeleteQueryImpl(tableName);
        Set<String> joined = new HashSet<>();
        if (criteria != null) {
            for (Column c : criteria.getColumns()) {
                String t = c.getTableAlias();
                if (t == null || t.equalsIgnoreCase(tableName) || !joined.add(t.toLowerCase())) continue;
                List<String[]> rel = relation(tableName, t);
                if (rel.isEmpty()) throw new DataAccessException("No relation between " + tableName + " and " + t);
                String[] a = new String[rel.size()];
                String[] b = new String[rel.size()];
                for (int n = 0; n < rel.size(); n++) { a[n] = rel.get(n)[0]; b[n] = rel.get(n)[1]; }
                q.addJoin(new Join(tableName, t, a, b, Join.INNER_JOIN));
            }
        }
        q.setCriteria(criteria);
        return delete(q);
    }

    public static int delete(Row condition) throws DataAccessException {
        return delete(condition.getTableName(), condition);
    }

    public static int delete(String tableName, Row condition) throws DataAccessException {
        Criteria c = conditionCriteria(tableName, condition);
        if (c == null) throw new DataAccessException("Empty condition row for " + tableName);
        return delete(tableName, c);
    }

    public static void dropTable(String tableName) throws DataAccessException {
        execute("DROP TABLE IF EXISTS " + Criteria.quoteIdent(tableName));
        MetaDataUtil.removeTableDefinition(tableName);
    }

    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        execute(((AlterTableQueryImpl) query).toSQL());
        MetaDataUtil.removeTableDefinition(query.getTableName());
    }

    private static int execute(String sql) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            return st.executeUpdate(sql);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }
}
