// Stand-in for the host framework's data set: a forward-only view over a JDBC result set.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {
    private final ResultSet rs;
    private final Statement stmt;

    public DataSet(ResultSet rs, Statement stmt) {
        this.rs = rs;
        this.stmt = stmt;
    }

    public boolean next() throws SQLException { return rs.next(); }

    public int getColumnCount() throws SQLException { return rs.getMetaData().getColumnCount(); }

    public String getColumnName(int index) throws SQLException { return rs.getMetaData().getColumnLabel(index); }

    /** 1-based index of a result column, matched without regard to case; "TABLE.COL" also matches COL. */
    public int findColumn(String name) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        String n = name.indexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : name;
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (md.getColumnLabel(i).equalsIgnoreCase(name) || md.getColumnLabel(i).equalsIgnoreCase(n)) return i;
        }
        throw new SQLException("No column " + name + " in the result");
    }

    public Object getValue(int index) throws SQLException { return rs.getObject(index); }

    public Object getValue(String name) throws SQLException { return rs.getObject(findColumn(name)); }

    public String getAsString(String name) throws SQLException {
        Object v = getValue(name);
        return v == null ? null : v.toString();
    }

    public Long getAsLong(String name) throws SQLException {
        Object v = getValue(name);
        if (v == null) return null;
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public void close() throws SQLException {
        try {
            rs.close();
        } finally {
            if (stmt != null) stmt.close();
        }
    }
}
