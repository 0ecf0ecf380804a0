// Stand-in for the host framework's alter-table query: add, change or drop one column.
package com.adventnet.ds.query;

public class AlterTableQueryImpl implements AlterTableQuery {
    private final String tableName;
    private final int operation;
    private String columnName;
    private String dataType = "CHAR";
    private int maxLength;
    private boolean nullable = true;

    public AlterTableQueryImpl(String tableName, String columnName, int operation) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.operation = operation;
    }

    public void setColumnName(String columnName) { this.columnName = columnName; }
    public void setDataType(String dataType) { this.dataType = dataType; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setNullable(boolean nullable) { this.nullable = nullable; }
    public String getTableName() { return tableName; }

    private String sqlType() {
        switch (dataType.toUpperCase()) {
            case "CHAR": case "NCHAR": case "SCHAR": return "VARCHAR(" + (maxLength > 0 ? maxLength : 255) + ")";
            case "DOUBLE": return "DOUBLE PRECISION";
            case "FLOAT": return "REAL";
            case "BLOB": return "BYTEA";
            case "DECIMAL": return "NUMERIC";
            default: return dataType.toUpperCase();
        }
    }

    public String toSQL() {
        String t = "ALTER TABLE " + Criteria.quoteIdent(tableName);
        String c = Criteria.quoteIdent(columnName);
        switch (operation) {
            case ADD_COLUMN: return t + " ADD COLUMN IF NOT EXISTS " + c + " " + sqlType() + (nullable ? "" : " NOT NULL");
            case MODIFY_COLUMN: return t + " ALTER COLUMN " + c + " TYPE " + sqlType() + " USING " + c + "::" + sqlType();
            case DELETE_COLUMN: return t + " DROP COLUMN IF EXISTS " + c;
            default: throw new IllegalArgumentException("Unknown alter operation " + operation);
        }
    }

    public String toString() { return toSQL(); }
}
