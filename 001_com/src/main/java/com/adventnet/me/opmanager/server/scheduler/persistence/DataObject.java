package com.adventnet.me.opmanager.server.scheduler.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of the scheduler tables read by one query, by table name; rows changed through
 * updateRow are written back by PersistenceUtil.
 */
public class DataObject
{
	Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();

	List<Row> updatedRows = new ArrayList<Row>();

	public void addRow(Row row)
	{
		List<Row> rows = tables.get(row.tableName);
		if (rows == null)
		{
			rows = new ArrayList<Row>();
			tables.put(row.tableName, rows);
		}
		rows.add(row);
	}

	public List getRows(String tableName)
	{
		List<Row> rows = tables.get(tableName);
		return rows == null ? new ArrayList<Row>() : rows;
	}

	public boolean isEmpty()
	{
		return tables.isEmpty();
	}

	public boolean containsTable(String tableName)
	{
		return tables.containsKey(tableName);
	}

	public void updateRow(Row row)
	{
		if (!updatedRows.contains(row))
		{
			updatedRows.add(row);
		}
	}

	public String toString()
	{
		return tables.toString();
	}
}
