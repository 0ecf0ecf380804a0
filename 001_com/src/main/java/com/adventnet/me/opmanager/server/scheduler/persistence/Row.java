package com.adventnet.me.opmanager.server.scheduler.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a scheduler table (TaskInput, CalendarSchedule, MaintenanceTask, ...): its column
 * values by column name (names in upper case).
 */
public class Row
{
	String tableName;

	Map<String, Object> values = new LinkedHashMap<String, Object>();

	public Row(String tableName)
	{
		this.tableName = tableName;
	}

	public Object get(String column)
	{
		return values.get(column.toUpperCase());
	}

	public void set(String column, Object value)
	{
		values.put(column.toUpperCase(), value);
	}

	public Long getLong(String column)
	{
		Object value = get(column);
		return value == null ? null : Long.valueOf(((Number) value).longValue());
	}

	public String getString(String column)
	{
		Object value = get(column);
		return value == null ? null : value.toString();
	}

	public String toString()
	{
		return tableName + values;
	}
}
