/*
 * Builds a dashboard widget that shows one rack or one floor layout, and lets a user pick which
 * view it shows. Each method loads the widget's stored setting through getWidgetDO: one
 * AddnlReportParams row whose KEYCOLUMN holds the kind ("Rack" or "Floor") and whose VALUECOLUMN
 * holds the view name. generateWidget reads that row and fetches the layout from the data-center
 * handlers. showEdit offers every managed object of the matching kind, and saveEdit writes the
 * chosen name back into the same row. The response object is a field, so each generateWidget call
 * fills and returns the same instance.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.datacenter.DataCenterFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RackFloorView extends DefaultWidgetDataSource {
    WidgetResponse response = new WidgetResponse();

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        // When the standard-edition flag is set, the shared response goes back without being
        // filled and without a forward target.
        if (NmsUtil.isOPMStandardEdition) {
            return response;
        }
        try {
            Properties viewProps = null;
            // reportID is used here as the widget association ID, the same key that showEdit and
            // saveEdit pass to getWidgetDO.
            DataObject widgetDO = getWidgetDO(params.reportID);
            if (!widgetDO.isEmpty()) {
                Row tempRow = null;
                // If no setting row was ever saved, viewProps stays null and the widget is
                // forwarded with no report data.
                if ((tempRow = widgetDO.getRow("AddnlReportParams")) != null) {
                    // The kind comes from KEYCOLUMN and the view name from VALUECOLUMN, matching
                    // the values that saveEdit writes when it creates the row.
                    String viewName = tempRow.get("VALUECOLUMN").toString(), type = tempRow.get("KEYCOLUMN").toString();
                    String authKey = params.request.getParameter("authKey");
                    String widgetID = params.request.getParameter("widgetID");
                    String cctvID = params.request.getParameter("cctvID");

                    try {
                        // A widgetID sent as the literal text "null" is treated as absent, so the
                        // request falls through to the CCTV check or the API-key path.
                        if (widgetID != null && !widgetID.equalsIgnoreCase("null") && authKey != null && WidgetUtil.isValidAuth(widgetID, authKey)) {
                            if ("Rack".equals(type)) {
                                // Both token-based paths call the handlers with a null user and
                                // the extra true flag, and they set no type or display name in
                                // additionalRespData.
                                viewProps = DataCenterFactory.getRackHandler().getRackDetails(viewName, null, true);
                            } else if ("Floor".equals(type)) {
                                viewProps = DataCenterFactory.getFloorHandler().getFloorDetails(viewName, null, true);
                            }
                        } else if (cctvID != null && authKey != null && CCTVUtil.isValidAuth(cctvID, authKey)) {
                            if ("Rack".equals(type)) {
                                viewProps = DataCenterFactory.getRackHandler().getRackDetails(viewName, null, true);
                            } else if ("Floor".equals(type)) {
                                viewProps = DataCenterFactory.getFloorHandler().getFloorDetails(viewName, null, true);
                            }
                        } else {
                            // Neither token matched, so the caller is found from the apiKey
                            // parameter. For a customer login, the user name is passed to the
                            // handler, while other users get the unscoped call.
                            Properties userProp = APIUtil.getInstance().getUserDetailsForKey(params.request.getParameter("apiKey"));
                            // A view name of "none" matches neither branch, so viewProps stays
                            // null.
                            if ("Rack".equals(type) && !"none".equals(viewName)) {
							    /* if view is rack */
                                if (UserUtil.getInstance().isCustomerLogin(Long.valueOf(userProp.getProperty("USERID")))) {
                                    viewProps = DataCenterFactory.getRackHandler().getRackDetails(viewName, userProp.getProperty("USERNAME"));
                                } else {
                                    viewProps = DataCenterFactory.getRackHandler().getRackDetails(viewName);
                                }
                                // The map is created anew for each view, so the page gets the
                                // kind, the display name from the database and the raw view name
                                // together.
                                response.additionalRespData = new HashMap();
                                response.additionalRespData.put("type", "Rack");
                                response.additionalRespData.put("displayName", OpManagerDBUtil.getInstance().getDisplayName(viewName));
                                response.additionalRespData.put("viewName", viewName);
                            } else if ("Floor".equals(type) && !"none".equals(viewName)) {
                                if (UserUtil.getInstance().isCustomerLogin(Long.valueOf(userProp.getProperty("USERID")))) {
                                    viewProps = DataCenterFactory.getFloorHandler().getFloorDetails(viewName, userProp.getProperty("USERNAME"));
                                } else {
                                    viewProps = DataCenterFactory.getFloorHandler().getFloorDetails(viewName);
                                }
                                response.additionalRespData = new HashMap();
                                response.additionalRespData.put("type", "Floor");
                                response.additionalRespData.put("displayName", OpManagerDBUtil.getInstance().getDisplayName(viewName));
                                response.additionalRespData.put("viewName", viewName);
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure in the auth checks or handler calls is only logged.
                        // viewProps keeps whatever value it had reached.
                        ex.printStackTrace();
                    }
                }
            }
            // This is assigned even when null, so report data from an earlier call on the shared
            // response is replaced.
            response.reportData = viewProps;
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        // The forward target is set on every path past the edition check, including after a caught
        // DataAccessException.
        response.forward = "RackFloorView";
        return response;
    }

    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            DataObject widgetDO = getWidgetDO(widgetAssocID);
            String widgetName = widgetDO.getRow("Widget").get("WIDGETNAME").toString();
            // Only the widget named "widget.name.viewFloor" lists floors. Every other widget name
            // lists racks.
            String viewType = "widget.name.viewFloor".equals(widgetName) ? "Floor" : "Rack";
            SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            // This selects every ManagedObject whose TYPE equals the chosen kind.
            sq.setCriteria(new Criteria(new Column("ManagedObject", "TYPE"), viewType, 0));
            DataObject dObj = DataAccess.get(sq);
            HashMap viewProps = new HashMap();
            if (!dObj.isEmpty()) {
                Iterator mapItr = dObj.getRows("ManagedObject");
                while (mapItr.hasNext()) {
                    Row row = (Row) mapItr.next();
                    // The view list maps each internal NAME to its DISPLAYNAME, so the edit page
                    // can show readable names and submit the internal one.
                    viewProps.put(row.get("NAME"), row.get("DISPLAYNAME"));
                }
            }
            widgetResponse.setResponse("viewList", viewProps);
            Row tempRow = null;
            if ((tempRow = widgetDO.getRow("AddnlReportParams")) != null) {
                // selectedView is set only when a setting was already saved, so a new widget opens
                // with nothing preselected.
                widgetResponse.setResponse("selectedView", tempRow.get("VALUECOLUMN").toString());
            }
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
        widgetResponse.setPage("editRackFloorView");
        return widgetResponse;
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = getWidgetDO(widgetAssocID);
            String widgetName = widgetDO.getRow("Widget").get("WIDGETNAME").toString();
            String viewName = request.getParameter("viewName"), viewType = "widget.name.viewFloor".equals(widgetName) ? "Floor" : "Rack";
            Row row = widgetDO.getRow("AddnlReportParams");
            if (row != null) {
                // An existing row keeps its KEYCOLUMN, and only the view name is replaced.
                row.set("VALUECOLUMN", viewName);
                widgetDO.updateRow(row);
            } else {
                row = new Row("AddnlReportParams");
                // ID holds the association ID, which is the column that getWidgetDO joins on to
                // find this row again.
                row.set("ID", widgetAssocID);
                row.set("KEYCOLUMN", viewType);
                row.set("VALUECOLUMN", viewName);
                widgetDO.addRow(row);
            }
            // One update writes the changed or added row to the database.
            DataAccess.update(widgetDO);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    /**
     * Loads the association row for widgetAssocID together with its Widget row and any
     * AddnlReportParams rows whose ID equals the association ID. All three methods of this class
     * rely on it.
     */
    protected DataObject getWidgetDO(Long widgetAssocID) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
        sq.addSelectColumn(new Column("WidgetAssociation", "*"));
        sq.addSelectColumn(new Column("Widget", "*"));
        sq.addSelectColumn(new Column("AddnlReportParams", "*"));
        sq.addJoin(new Join("WidgetAssociation", "Widget", new String[]{"WIDGETID"}, new String[]{"WIDGETID"}, 1));
        sq.addJoin(new Join("WidgetAssociation", "AddnlReportParams", new String[]{"ASSOCIATIONID"}, new String[]{"ID"}, 1));
        sq.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, 0));
        return DataAccess.get(sq);
    }
}
