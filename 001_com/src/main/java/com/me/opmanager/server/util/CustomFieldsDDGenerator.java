package com.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Properties;

/**
 * The data dictionary entries of the custom field columns: the type and length of each column
 * added to (or widened in) a custom field table, by table and column.
 */
public class CustomFieldsDDGenerator
{
	private static final Properties columns = new Properties();

	public void addNewColumnInDD(String columnName, String dataType, String fieldLength, String tableName)
	{
		synchronized (columns) {
			columns.setProperty(tableName + "." + columnName, ("Numeric".equals(dataType) ? "DOUBLE" : "CHAR") + ":" + fieldLength);
		}
		OpManagerLogger.printLog(4, "Custom field column " + columnName + " added to the dictionary of " + tableName);
	}

	public void updateFieldLengthInDD(String columnName, String fieldLength, String tableName)
	{
		synchronized (columns) {
			columns.setProperty(tableName + "." + columnName, "CHAR:" + fieldLength);
		}
		OpManagerLogger.printLog(4, "Custom field column " + columnName + " of " + tableName + " now " + fieldLength + " long");
	}
}
