// Stand-in for the host framework's query criteria: renders SQL and also matches rows held in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class Criteria implements Serializable, Cloneable {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private boolean orOp;
    private boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, Criteria right, boolean orOp) {
        this.left = left;
        this.right = right;
        this.orOp = orOp;
    }

    public Criteria and(Criteria c) { return c == null ? this : new Criteria(this, c, false); }
    public Criteria or(Criteria c) { return c == null ? this : new Criteria(this, c, true); }
    public Criteria and(Column c, Object v, int cmp) { return and(new Criteria(c, v, cmp)); }
    public Criteria and(Column c, Object v, int cmp, boolean caseSensitive) { return and(new Criteria(c, v, cmp, caseSensitive)); }
    public Criteria or(Column c, Object v, int cmp) { return or(new Criteria(c, v, cmp)); }

    public Criteria negate() {
        Criteria c = (Criteria) clone();
        c.negated = !negated;
        return c;
    }

    public Column getColumn() { return column; }
    public Object getValue() { return value; }
    public int getComparator() { return comparator; }
    public boolean isCaseSensitive() { return caseSensitive; }
    public Criteria getLeftCriteria() { return left; }
    public Criteria getRightCriteria() { return right; }
    public boolean isNegate() { return negated; }
    public boolean isOrOperation() { return orOp; }

    /** The columns this criteria names, in order (used to find the table of a delete). */
    public List<Column> getColumns() {
        List<Column> l = new ArrayList<>();
        if (column != null) l.add(column);
        if (value instanceof Column) l.add((Column) value);
        if (left != null) l.addAll(left.getColumns());
        if (right != null) l.addAll(right.getColumns());
        return l;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- SQL ----

    public static String quoteIdent(String name) {
        return "\"" + name.toLowerCase().replace("\"", "\"\"") + "\"";
    }

    public static String literal(Object v) {
        if (v == null) return "NULL";
        if (v instanceof Column) return ((Column) v).toSQL();
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time) return quote(v.toString());
        if (v instanceof java.util.Date) return quote(new java.sql.Timestamp(((java.util.Date) v).getTime()).toString());
        if (v instanceof byte[]) return quote(new String((byte[]) v));
        if (v instanceof char[]) return quote(new String((char[]) v));
        return quote(String.valueOf(v));
    }

    private static String quote(String s) {
        return "'" + s.replace("\u0000", "").replace("'", "''") + "'";
    }

    static List<Object> values(Object v) {
        List<Object> l = new ArrayList<>();
        if (v == null) return l;
        if (v instanceof Collection) l.addAll((Collection<?>) v);
        else if (v.getClass().isArray() && !(v instanceof byte[]) && !(v instanceof char[])) {
            for (int i = 0; i < Array.getLength(v); i++) l.add(Array.get(v, i));
        } else l.add(v);
        return l;
    }

    private static String likeEscape(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    public String toSQL() {
        String s;
        if (left != null) {
            s = "(" + left.toSQL() + (orOp ? ") OR (" : ") AND (") + right.toSQL() + ")";
        } else {
            s = leafSQL();
        }
        return negated ? "NOT (" + s + ")" : s;
    }

    private boolean ci() {
        if (caseSensitive) return false;
        for (Object o : values(value)) if (!(o instanceof String || o instanceof Character)) return false;
        return value != null;
    }

    private String leafSQL() {
        boolean ci = ci();
        String col = ci ? "LOWER(CAST(" + column.toSQL() + " AS TEXT))" : column.toSQL();
        String op;
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL: {
                boolean eq = comparator == QueryConstants.EQUAL;
                if (value == null) return column.toSQL() + (eq ? " IS NULL" : " IS NOT NULL");
                if (value instanceof Collection || value.getClass().isArray() && !(value instanceof byte[]) && !(value instanceof char[])) {
                    return inSQL(col, eq, ci);
                }
                return col + (eq ? " = " : " <> ") + lit(value, ci);
            }
            case QueryConstants.IN: return inSQL(col, true, ci);
            case QueryConstants.NOT_IN: return inSQL(col, false, ci);
            case QueryConstants.GREATER_EQUAL: op = " >= "; break;
            case QueryConstants.GREATER_THAN: op = " > "; break;
            case QueryConstants.LESS_EQUAL: op = " <= "; break;
            case QueryConstants.LESS_THAN: op = " < "; break;
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS: {
                boolean not = comparator == QueryConstants.NOT_LIKE || comparator == QueryConstants.NOT_CONTAINS;
                if (value == null) return column.toSQL() + (not ? " IS NOT NULL" : " IS NULL");
                List<String> parts = new ArrayList<>();
                for (Object o : values(value)) {
                    parts.add("CAST(" + column.toSQL() + " AS TEXT)" + (not ? " NOT" : "") + (ci ? " ILIKE " : " LIKE ") + quote(pattern(String.valueOf(o))));
                }
                if (parts.isEmpty()) return not ? "TRUE" : "FALSE";
                return "(" + String.join(not ? " AND " : " OR ", parts) + ")";
            }
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN: {
                List<Object> v = values(value);
                return col + (comparator == QueryConstants.NOT_BETWEEN ? " NOT" : "") + " BETWEEN " + lit(v.get(0), ci) + " AND " + lit(v.get(1), ci);
            }
            default:
                throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
        return col + op + lit(value, ci);
    }

    private String pattern(String v) {
        switch (comparator) {
            case QueryConstants.STARTS_WITH: return likeEscape(v) + "%";
            case QueryConstants.ENDS_WITH: return "%" + likeEscape(v);
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS: return "%" + likeEscape(v) + "%";
            default: return likeEscape(v).replace("*", "%");
        }
    }

    private static String lit(Object v, boolean ci) {
        return ci ? "LOWER(" + literal(v) + ")" : literal(v);
    }

    private String inSQL(String col, boolean in, boolean ci) {
        List<Object> vals = values(value);
        List<String> lits = new ArrayList<>();
        boolean hasNull = false;
        for (Object o : vals) {
            if (o == null) hasNull = true;
            else lits.add(lit(o, ci));
        }
        String nul = column.toSQL() + (in ? " IS NULL" : " IS NOT NULL");
        if (lits.isEmpty()) return hasNull ? nul : (in ? "FALSE" : "TRUE");
        String s = col + (in ? " IN (" : " NOT IN (") + String.join(", ", lits) + ")";
        return hasNull ? "(" + s + (in ? " OR " : " AND ") + nul + ")" : s;
    }

    public String toString() { return toSQL(); }

    // ---- matching rows in memory ----

    public boolean matches(Row row) {
        boolean r;
        if (left != null) r = orOp ? left.matches(row) || right.matches(row) : left.matches(row) && right.matches(row);
        else r = leafMatches(row);
        return negated != r;
    }

    private boolean leafMatches(Row row) {
        Object a = row.get(column.getColumnName());
        Object v = value instanceof Column ? row.get(((Column) value).getColumnName()) : value;
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL: {
                if (a == null && v != null) return false;
                boolean found = false;
                List<Object> vs = v == null ? java.util.Collections.singletonList(null) : values(v);
                for (Object o : vs) if (compare(a, o) == 0) found = true;
                return found == (comparator == QueryConstants.EQUAL);
            }
            case QueryConstants.IN:
            case QueryConstants.NOT_IN: {
                if (a == null && !values(v).contains(null)) return false;
                boolean found = false;
                for (Object o : values(v)) if (compare(a, o) == 0) found = true;
                return found == (comparator == QueryConstants.IN);
            }
            case QueryConstants.GREATER_EQUAL: return a != null && compare(a, v) >= 0;
            case QueryConstants.GREATER_THAN: return a != null && compare(a, v) > 0;
            case QueryConstants.LESS_EQUAL: return a != null && compare(a, v) <= 0;
            case QueryConstants.LESS_THAN: return a != null && compare(a, v) < 0;
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN: {
                List<Object> vs = values(v);
                boolean in = a != null && compare(a, vs.get(0)) >= 0 && compare(a, vs.get(1)) <= 0;
                return in == (comparator == QueryConstants.BETWEEN);
            }
            default: {
                boolean not = comparator == QueryConstants.NOT_LIKE || comparator == QueryConstants.NOT_CONTAINS;
                if (a == null) return v == null ? !not : not;
                boolean any = false;
                for (Object o : values(v)) {
                    String p = pattern(String.valueOf(o));
                    StringBuilder re = new StringBuilder();
                    for (int i = 0; i < p.length(); i++) {
                        char ch = p.charAt(i);
                        if (ch == '\\' && i + 1 < p.length()) re.append(Pattern.quote(String.valueOf(p.charAt(++i))));
                        else if (ch == '%') re.append(".*");
                        else if (ch == '_') re.append('.');
                        else re.append(Pattern.quote(String.valueOf(ch)));
                    }
                    int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    if (Pattern.compile(re.toString(), flags).matcher(String.valueOf(a)).matches()) any = true;
                }
                return any != not;
            }
        }
    }

    private int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : (a == null ? -1 : 1);
        if (a instanceof java.util.Date) a = ((java.util.Date) a).getTime();
        if (b instanceof java.util.Date) b = ((java.util.Date) b).getTime();
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(String.valueOf(a).trim()).compareTo(new BigDecimal(String.valueOf(b).trim()));
            } catch (NumberFormatException e) {
                // compare as text
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return String.valueOf(a).equalsIgnoreCase(String.valueOf(b)) ? 0 : String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String)) {
            @SuppressWarnings("unchecked") int r = ((Comparable<Object>) a).compareTo(b);
            return r;
        }
        return caseSensitive ? String.valueOf(a).compareTo(String.valueOf(b)) : String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }
}
