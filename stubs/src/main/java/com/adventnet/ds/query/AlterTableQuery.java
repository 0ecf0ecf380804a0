// Stand-in for the host framework's alter-table query interface.
package com.adventnet.ds.query;

public interface AlterTableQuery extends java.io.Serializable {
    int ADD_COLUMN = 1;
    int MODIFY_COLUMN = 2;
    int DELETE_COLUMN = 3;

    void setColumnName(String columnName);
    void setDataType(String dataType);
    void setMaxLength(int maxLength);
    void setNullable(boolean nullable);
    String getTableName();
}
