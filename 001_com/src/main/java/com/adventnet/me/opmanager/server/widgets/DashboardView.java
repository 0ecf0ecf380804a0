package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A dashboard and the widgets placed on it.
 */
public class DashboardView {

    private static final String[] WIDGET_TABLES = {"ReportSettings", "ReportDefaultTimePeriod", "ReportDefaultRange", "ReportDefaultBV", "ReportDefaultCategory", "ReportDefaultLogicalGroup", "ReportAdditionalCriteria", "WidgetThresholdDetails", "MonitorReport", "CustomHtmlText", "WidgetLevel"};

    /**
     * Deletes the dashboard: its widget associations with their settings, its columns, its user
     * and role mappings and the dashboard row.
     */
    public void deleteDashboard(Long dashboardID) throws DataAccessException {
        DataObject assocDO = DataAccess.get("WidgetAssociation", new Criteria(new Column("WidgetAssociation", "DASHBOARDID"), dashboardID, 0));
        List assocIDs = new ArrayList();
        Iterator it = assocDO.getRows("WidgetAssociation");
        while (it.hasNext()) {
            assocIDs.add(((Row) it.next()).get("ASSOCIATIONID"));
        }
        if (!assocIDs.isEmpty()) {
            Object[] ids = assocIDs.toArray();
            for (int i = 0; i < WIDGET_TABLES.length; i++) {
                String idColumn = WIDGET_TABLES[i].startsWith("ReportDefault") || WIDGET_TABLES[i].equals("ReportAdditionalCriteria") || WIDGET_TABLES[i].equals("MonitorReport") ? "REPORTID" : (WIDGET_TABLES[i].equals("WidgetLevel") ? "ASSOCIATIONID" : "ID");
                DataAccess.delete(new Criteria(new Column(WIDGET_TABLES[i], idColumn), ids, 8));
            }
            DataAccess.delete(new Criteria(new Column("AddnlReportParams", "ID"), ids, 8));
            DataAccess.delete(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), ids, 8));
        }
        DataAccess.delete(new Criteria(new Column("DashboardColumns", "DASHBOARDID"), dashboardID, 0));
        DataAccess.delete(new Criteria(new Column("DashboardUserMapping", "DASHBOARD_ID"), dashboardID, 0));
        DataAccess.delete(new Criteria(new Column("DashboardRoleMapping", "DASHBOARD_ID"), dashboardID, 0));
        DataAccess.delete(new Criteria(new Column("Dashboard", "DASHBOARDID"), dashboardID, 0));
        OpManagerLogger.printLog(1, "Dashboard " + dashboardID + " deleted with " + assocIDs.size() + " widgets");
    }
}
