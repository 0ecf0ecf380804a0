// Stand-in for the host framework's data object: rows of one or more tables, with the changes to write back.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Iterator;
import java.util.List;

/**
 * Contract for an in-memory set of rows grouped by table, implemented here by WritableDataObject:
 * adding, updating and deleting rows, lookups by a Criteria or a condition row, and merging.
 */
public interface DataObject extends java.io.Serializable, Cloneable {
    void addRow(Row row) throws DataAccessException;
    void updateRow(Row row) throws DataAccessException;
    void updateBlindly(Row row) throws DataAccessException;
    void deleteRow(Row row) throws DataAccessException;
    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;
    void deleteRows(String tableName, Row condition) throws DataAccessException;
    Row getRow(String tableName) throws DataAccessException;
    Row getRow(String tableName, Criteria criteria) throws DataAccessException;
    Row getRow(String tableName, Row condition) throws DataAccessException;
    Row getFirstRow(String tableName) throws DataAccessException;
    Row getFirstRow(String tableName, Row condition) throws DataAccessException;
    Object getFirstValue(String tableName, String columnName) throws DataAccessException;
    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;
    Iterator getRows(String tableName) throws DataAccessException;
    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;
    Iterator getRows(String tableName, Row condition) throws DataAccessException;
    Iterator get(String tableName, String columnName) throws DataAccessException;
    DataObject getDataObject(List tableNames, Row row) throws DataAccessException;
    int size(String tableName);
    boolean isEmpty();
    boolean containsTable(String tableName);
    List getTableNames() throws DataAccessException;
    void merge(DataObject other) throws DataAccessException;
    void append(DataObject other) throws DataAccessException;
    Object clone();
}
