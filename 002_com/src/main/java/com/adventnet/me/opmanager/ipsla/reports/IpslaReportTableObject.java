/*
 * Holds one report table's caption, column definitions and rows, and flattens them into a map for
 * the page. IpslaReportObject fills it in getTableData and returns its attributes.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of a report: its caption, its columns (the row keys they show, their names and
 * units, and optional parent headers) and its rows.
 */
public class IpslaReportTableObject {

    public String reportId = null;
    public String title = "";
    public String subTitle = "";
    public String[] columnKeys = null;
    public String[] columnNames = null;
    public String[] columnUnits = null;
    public String[] parentColHeaders = null;
    public String[] parentColWidth = null;

    private List data = new ArrayList();

    public IpslaReportTableObject() {
    }

    public void setData(List data) {
        // A null list is replaced by an empty one, so "dataset" is never null.
        this.data = data != null ? data : new ArrayList();
    }

    /**
     * Each entry is keyed by its field's name, with the rows under "dataset"; unset columns arrays
     * are stored as null values.
     */
    public Map getAttributes() {
        Map attributes = new HashMap();
        attributes.put("reportId", reportId);
        attributes.put("title", title);
        attributes.put("subTitle", subTitle);
        attributes.put("columnKeys", columnKeys);
        attributes.put("columnNames", columnNames);
        attributes.put("columnUnits", columnUnits);
        attributes.put("parentColHeaders", parentColHeaders);
        attributes.put("parentColWidth", parentColWidth);
        attributes.put("dataset", data);
        return attributes;
    }
}
