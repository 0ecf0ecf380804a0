/*
 * Holds one report column's metadata: its table, type, display name, and whether it is wrapped in
 * a function or a custom function when selected or filtered.
 */
package com.calvodex.opmanager.server.advancedreports;

import java.util.HashMap;
import java.util.Map;

public class InventoryProperties {
	public String columnName;
	public String columnID;
	public String displayName;
	public String columnType;
	public String tableName;
	public boolean isFunction=false;
	public String functionName;
	public boolean isCustomFunction=false;
	public Map filterValues=new HashMap();
	public boolean ignoreFilter=false;

}
