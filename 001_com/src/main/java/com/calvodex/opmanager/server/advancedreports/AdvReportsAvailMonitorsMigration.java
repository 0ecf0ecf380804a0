/*
 * Rewrites the saved "selectedColumns" of advanced reports. In each report's JSON, entries under
 * key "1000" that appear in AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName are moved
 * to the end of key "1001". Changed rows are collected in one data object and written with a
 * single update at the end.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Upgrade of the saved advanced reports made before the availability monitors had a column group
 * of their own: in each report's selected columns, the availability monitors
 * (AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName) listed with the performance
 * monitors ("1000") move to the availability monitors ("1001").
 */
public class AdvReportsAvailMonitorsMigration {

    public void doMigrate() {
        try {
            // Only rows whose KEYCOLUMN is "selectedColumns" are read.
            DataObject obj = DataAccess.get("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "selectedColumns", QueryConstants.EQUAL));
            // The rows are iterated on a clone, so updateRow on obj does not disturb the
            // iteration.
            Iterator<Row> it = ((DataObject) obj.clone()).getRows("AddnlReportParams");
            while (it.hasNext()) {
                Row row = it.next();
                // One row with unreadable JSON throws, and the catch ends the whole migration
                // before the final update, so no row is written.
                JSONObject selectedColumns = new JSONObject(row.get("VALUECOLUMN").toString());
                if (!selectedColumns.has("1000")) {
                    continue;
                }
                JSONArray perfMonitors = selectedColumns.getJSONArray("1000");
                JSONArray remaining = new JSONArray();
                // Moved entries are appended to any existing "1001" list.
                JSONArray availMonitors = selectedColumns.has("1001") ? selectedColumns.getJSONArray("1001") : new JSONArray();
                for (int i = 0; i < perfMonitors.length(); i++) {
                    // Example: "1000":["a","b"] with only "a" in the availability map gives
                    // "1000":["b"] and "1001":["a"].
                    if (AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.containsKey(perfMonitors.get(i).toString())) {
                        availMonitors.put(perfMonitors.get(i));
                    } else {
                        remaining.put(perfMonitors.get(i));
                    }
                }
                // A row is skipped only when "1001" ends up empty. A row whose "1001" already had
                // entries is rewritten even if nothing moved, with unchanged content.
                if (availMonitors.length() == 0) {
                    continue;
                }
                // An emptied "1000" key is removed rather than kept as an empty list.
                if (remaining.length() == 0) {
                    selectedColumns.remove("1000");
                } else {
                    selectedColumns.put("1000", remaining);
                }
                selectedColumns.put("1001", availMonitors);
                row.set("VALUECOLUMN", selectedColumns.toString());
                obj.updateRow(row);
            }
            // One update for all the changed rows.
            DataAccess.update(obj);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "AdvReportsAvailMonitorsMigration: cannot move the availability monitors of the advanced reports", e);
        }
    }
}
