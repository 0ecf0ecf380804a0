// Stand-in for the host framework's writable data object: rows by table, related rows found through joins and keys.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps rows under a lowercase table key, remembering the first spelling seen for getTableNames,
 * plus one list in insertion order. An identity map from each row to its key marks membership, so
 * a row is present only as that same object. Removing a row that was already stored, or that is
 * update-only, puts it on the deleted list for DataAccess to write. A condition row of the same
 * table matches on its set values through same(), which unwraps UniqueValueHolder and compares
 * numbers and booleans as BigDecimal. A condition row of another table is instead related through
 * the recorded join pairs, or DataAccess.relation when there are none. updateRow copies values
 * into a stored row that has the same primary key. size gives -1 for a table never added.
 */
public class WritableDataObject implements DataObject {
    private LinkedHashMap<String, String> tableNames = new LinkedHashMap<>();
    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    private ArrayList<Row> order = new ArrayList<>();
    private java.util.IdentityHashMap<Row, String> keys = new java.util.IdentityHashMap<>();
    private ArrayList<Row> deleted = new ArrayList<>();
    /** Column pairs {alias1, column1, alias2, column2} of the joins the rows were read with. */
    private ArrayList<String[]> joinPairs = new ArrayList<>();

    public WritableDataObject() {
    }

    public WritableDataObject(DataObject other) throws DataAccessException {
        if (other != null) merge(other);
    }

    // ---- internals used by DataAccess ----

    void addRow(String key, Row row) {
        String k = key.toLowerCase();
        tableNames.putIfAbsent(k, key);
        tables.computeIfAbsent(k, x -> new ArrayList<>()).add(row);
        order.add(row);
        keys.put(row, k);
    }

    void addTable(String key) {
        tableNames.putIfAbsent(key.toLowerCase(), key);
        tables.computeIfAbsent(key.toLowerCase(), x -> new ArrayList<>());
    }

    void addJoinPair(String alias1, String col1, String alias2, String col2) {
        joinPairs.add(new String[]{alias1, col1, alias2, col2});
    }

    List<Row> allRows() { return new ArrayList<>(order); }

    List<Row> deletedRows() { return deleted; }

    private List<Row> list(String tableName) {
        List<Row> l = tableName == null ? null : tables.get(tableName.toLowerCase());
        return l == null ? new ArrayList<>() : l;
    }

    private String keyOf(Row row) {
        return keys.get(row);
    }

    private boolean removeRow(Row row) {
        String k = keyOf(row);
        if (k == null) return false;
        tables.get(k).removeIf(r -> r == row);
        order.removeIf(r -> r == row);
        keys.remove(row);
        if (!row.isNew() || row.updateOnly) deleted.add(row);
        return true;
    }

    static boolean same(Object a, Object b) {
        if (a instanceof UniqueValueHolder) a = ((UniqueValueHolder) a).getValue();
        if (b instanceof UniqueValueHolder) b = ((UniqueValueHolder) b).getValue();
        if (a == null || b == null) return a == b;
        if (a.equals(b)) return true;
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
            } catch (NumberFormatException e) {
                return a.toString().equalsIgnoreCase(b.toString());
            }
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
        return false;
    }

    /** Column pairs {column of fromTable, column of toTable} relating the two tables. */
    private List<String[]> relation(String from, String to) {
        List<String[]> pairs = new ArrayList<>();
        for (String[] p : joinPairs) {
            if (p[0].equalsIgnoreCase(from) && p[2].equalsIgnoreCase(to)) pairs.add(new String[]{p[1], p[3]});
            else if (p[2].equalsIgnoreCase(from) && p[0].equalsIgnoreCase(to)) pairs.add(new String[]{p[3], p[1]});
        }
        if (!pairs.isEmpty()) return pairs;
        return DataAccess.relation(from, to);
    }

    private boolean matches(String tableKey, Row row, Row cond) {
        if (cond.getTableName().equalsIgnoreCase(tableKey) || cond.getTableName().equalsIgnoreCase(row.getTableName())) {
            for (Map.Entry<String, Object> e : cond.setValues().entrySet()) {
                if (!same(row.raw(e.getKey()), e.getValue())) return false;
            }
            return true;
        }
        String condKey = keyOf(cond);
        List<String[]> rel = relation(condKey != null ? tableNames.get(condKey) : cond.getTableName(), tableKey);
        if (rel.isEmpty()) return false;
        for (String[] p : rel) {
            Object v = cond.get(p[0]);
            if (v == null || !same(row.raw(p[1]), v)) return false;
        }
        return true;
    }

    private List<Row> find(String tableName, Row cond) {
        List<Row> out = new ArrayList<>();
        for (Row r : list(tableName)) if (matches(tableName, r, cond)) out.add(r);
        return out;
    }

    private List<Row> find(String tableName, Criteria c) {
        List<Row> out = new ArrayList<>();
        for (Row r : list(tableName)) if (c == null || c.matches(r)) out.add(r);
        return out;
    }

    private Row samePK(Row row) {
        List pk = row.getPKColumns();
        if (pk.isEmpty()) return null;
        for (Row r : list(row.getTableName())) {
            if (r == row) return r;
            boolean eq = true;
            for (Object c : pk) {
                Object v = row.raw((String) c);
                if (v == null || v instanceof UniqueValueHolder && !((UniqueValueHolder) v).hasValue() || !same(r.raw((String) c), v)) { eq = false; break; }
            }
            if (eq) return r;
        }
        return null;
    }

    // ---- DataObject ----

    public void addRow(Row row) throws DataAccessException {
        if (row == null) throw new DataAccessException("Null row");
        if (keyOf(row) == null) addRow(row.getTableName(), row);
    }

    public void updateRow(Row row) throws DataAccessException {
        if (row == null) throw new DataAccessException("Null row");
        if (keyOf(row) != null) return;
        Row existing = samePK(row);
        if (existing != null) {
            for (Map.Entry<String, Object> e : row.setValues().entrySet()) existing.set(e.getKey(), e.getValue());
            return;
        }
        if (row.isNew()) row.updateOnly = true;
        addRow(row.getTableName(), row);
    }

    public void updateBlindly(Row row) throws DataAccessException {
        updateRow(row);
    }

    public void deleteRow(Row row) throws DataAccessException {
        if (row == null) return;
        if (removeRow(row)) return;
        Row existing = samePK(row);
        if (existing != null) {
            removeRow(existing);
        } else if (!row.getPKColumns().isEmpty()) {
            deleted.add(row);
        }
    }

    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : find(tableName, criteria)) removeRow(r);
    }

    public void deleteRows(String tableName, Row condition) throws DataAccessException {
        if (condition == null) {
            deleteRows(tableName, (Criteria) null);
            return;
        }
        for (Row r : find(tableName, condition)) removeRow(r);
    }

    public Row getRow(String tableName) {
        List<Row> l = list(tableName);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getRow(String tableName, Criteria criteria) {
        List<Row> l = find(tableName, criteria);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getRow(String tableName, Row condition) {
        if (condition == null) return getRow(tableName);
        List<Row> l = find(tableName, condition);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getFirstRow(String tableName) { return getRow(tableName); }

    public Row getFirstRow(String tableName, Row condition) { return getRow(tableName, condition); }

    public Object getFirstValue(String tableName, String columnName) {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    public Iterator getRows(String tableName) { return new ArrayList<>(list(tableName)).iterator(); }

    public Iterator getRows(String tableName, Criteria criteria) { return find(tableName, criteria).iterator(); }

    public Iterator getRows(String tableName, Row condition) {
        return condition == null ? getRows(tableName) : find(tableName, condition).iterator();
    }

    public Iterator get(String tableName, String columnName) {
        List<Object> l = new ArrayList<>();
        for (Row r : list(tableName)) l.add(r.get(columnName));
        return l.iterator();
    }

    public DataObject getDataObject(List tableNamesWanted, Row row) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        d.joinPairs.addAll(joinPairs);
        String rowKey = keyOf(row);
        for (Object t : tableNamesWanted) {
            String tn = (String) t;
            List<Row> rows = rowKey != null && rowKey.equalsIgnoreCase(tn) ? java.util.Collections.singletonList(row) : find(tn, row);
            for (Row r : rows) d.addRow(tn, r);
        }
        return d;
    }

    public int size(String tableName) {
        List<Row> l = tableName == null ? null : tables.get(tableName.toLowerCase());
        return l == null ? -1 : l.size();
    }

    public boolean isEmpty() { return order.isEmpty(); }

    public boolean containsTable(String tableName) { return size(tableName) > 0; }

    public List getTableNames() {
        List<String> l = new ArrayList<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) if (!e.getValue().isEmpty()) l.add(tableNames.get(e.getKey()));
        return l;
    }

    public void merge(DataObject other) throws DataAccessException {
        WritableDataObject o = (WritableDataObject) other;
        for (Map.Entry<String, List<Row>> e : o.tables.entrySet()) {
            for (Row r : e.getValue()) {
                if (keyOf(r) != null) continue;
                Row existing = r.getPKColumns().isEmpty() ? null : samePK(r);
                if (existing != null) removeRowSilently(existing);
                addRow(o.tableNames.get(e.getKey()), r);
            }
        }
        for (Row r : o.deleted) if (!deleted.contains(r)) deleted.add(r);
        joinPairs.addAll(o.joinPairs);
    }

    private void removeRowSilently(Row row) {
        String k = keyOf(row);
        if (k != null) tables.get(k).removeIf(r -> r == row);
        order.removeIf(r -> r == row);
        keys.remove(row);
    }

    public void append(DataObject other) throws DataAccessException {
        merge(other);
    }

    public Object clone() {
        WritableDataObject d = new WritableDataObject();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            d.addTable(tableNames.get(e.getKey()));
            for (Row r : e.getValue()) d.addRow(tableNames.get(e.getKey()), (Row) r.clone());
        }
        for (Row r : deleted) d.deleted.add((Row) r.clone());
        d.joinPairs.addAll(joinPairs);
        return d;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("<DataObject>");
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            for (Row r : e.getValue()) sb.append("\n  ").append(r);
        }
        return sb.append("\n</DataObject>").toString();
    }
}
