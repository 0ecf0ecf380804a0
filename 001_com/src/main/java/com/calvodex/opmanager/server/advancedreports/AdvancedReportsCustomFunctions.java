package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.report.ReportUtil;

/**
 * Functions that turn a stored column value into the value shown in an advanced report; a
 * column's functionName (in the report builder configuration) names its function. They are the
 * reverse of AdvancedReportsUtil.convertToColumnValueFromCusFn, which turns a filter value into
 * the stored form.
 */
public class AdvancedReportsCustomFunctions {

    public static Object customFunctions(String functionName, Object columnValue) {
        if (columnValue == null) {
            return null;
        }
        switch (String.valueOf(functionName)) {
            case "1":
                // a time kept in milliseconds is shown as a date
                try {
                    return ReportUtil.getInstance().formatDefaultTime(Long.parseLong(columnValue.toString()));
                } catch (NumberFormatException e) {
                    return columnValue;
                }
            default:
                return columnValue;
        }
    }
}
