/*
 * Holds one report column's parsed settings, including any predefined filter values.
 */
package com.calvodex.opmanager.server.advancedreports;

import java.util.HashMap;
import java.util.Map;

public class InventoryProperties
{
    public String displayName;
    public String columnName;
	public boolean isFunction = false;
	public String functionName;
	public boolean isCustomFunction = false;
    public String columnType;
	public String tableName;
    /**
     * Maps each filter column value to its display text.
     */
    public Map filterValues = new HashMap();
	public boolean ignoreFilter = false;
}
