package com.calvodex.opmanager.server.advancedreports;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One filter of an advanced report module: the column it filters and the values offered, stored
 * value to display name.
 */
public class Filters {

    public int id;
    public String columnName;
    public String displayName;
    public Map<String, String> filterValues = new LinkedHashMap<String, String>();
}
