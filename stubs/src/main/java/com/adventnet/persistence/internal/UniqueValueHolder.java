// Stand-in for the host framework's holder of a key value that the database generates (a serial/identity column).
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class UniqueValueHolder implements Serializable {
    private final String tableName;
    private final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() { return tableName; }
    public String getColumnName() { return columnName; }
    public boolean hasValue() { return value != null; }
    public void setValue(Object value) { this.value = value; }

    /** The generated value; taken from the column's sequence the first time it is asked for before the row is stored. */
    public synchronized Object getValue() {
        if (value == null) {
            String sql = "SELECT nextval(pg_get_serial_sequence(" + Criteria.literal(Criteria.quoteIdent(tableName)) + ", " + Criteria.literal(columnName.toLowerCase()) + "))";
            try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                rs.next();
                value = rs.getLong(1);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot generate a value for " + tableName + "." + columnName, e);
            }
        }
        return value;
    }

    public String toString() {
        return value == null ? "UniqueValueHolder(" + tableName + "." + columnName + ")" : String.valueOf(value);
    }
}
