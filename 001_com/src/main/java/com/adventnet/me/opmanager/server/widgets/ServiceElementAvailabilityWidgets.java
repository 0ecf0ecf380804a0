/*
 * Builds an availability widget for one child element of a device, drawn from the ManagedObject,
 * NTServices, Services or ProcessDetails tables, and serves that widget's edit page. The element
 * kind is the TYPE column of the AvailabilityReport row keyed by the widget ID, defaulting to 24,
 * and every query builder switches on it. generateWidget calls getMoID first, which resolves the
 * element and stores availConst, childDispName and deviceName in the request. Only then does it
 * call getElementAvailability, which reads those attributes back, so that order is required.
 * showEdit fills the edit form's request attributes and narrows them to what a customer user may
 * see.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.AvailabilityStatistics;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServiceElementAvailabilityWidgets extends ElementAvailabilityWidgets implements
        AvailabilityReportConstants {

    /**
     * Always forwards to elementAvailability; any exception, including a widget with no selected
     * element, is rethrown as DataNotFoundException.
     */
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse toRet = new WidgetResponse();
        toRet.forward = "elementAvailability";
        try {
            params.response.setContentType("text/html; charset=utf-8");
            // Must run before getElementAvailability, which unboxes the availConst attribute set
            // here and reads childDispName and deviceName.
            long moId = getMoID(params, toRet);
            String availImagePath = getElementAvailability(moId, params);
            // API version v2 returns label/value pairs instead of an image path: each key is
            // localized through NmsUtil.GetString and each value is rounded to a whole number, so
            // 99.6 becomes 100.
            if ("v2".equals(params.apiVersion)) {
                //Go and get the availProps
                java.util.ArrayList dataList = new java.util.ArrayList();
                // availProps was stored in the request by getElementAvailability on the line
                // above.
                java.util.Properties tempProp  = (java.util.Properties)params.request.getAttribute("availProps");
                java.util.Iterator listItr = tempProp.keySet().iterator();
                while(listItr.hasNext()) {
                    String key = (String)listItr.next();
                    // The value is parsed from its string form as a float, so a non-numeric entry
                    // throws and surfaces as DataNotFoundException.
                    long value = Math.round((new Float(tempProp.get(key).toString())).floatValue());
                    String[] t = new String[2];
                    t[0] = NmsUtil.GetString(key);
                    t[1] = String.valueOf(value);
                    dataList.add(t);
                }
                toRet.reportData = dataList;
            } else {
                // A null image path is replaced by the marker NODATA, both in the response and in
                // the request attribute.
                toRet.reportData = availImagePath != null ? availImagePath : "NODATA";
                params.request.setAttribute("AvailabilityImagePath", availImagePath != null ? availImagePath : "NODATA");
            }
        } catch (Exception e) {
            throw new DataNotFoundException(e);
        }
        return toRet;
    }

    /**
     * Sets the element type (24 when no row exists), the devices having elements of that type, the
     * saved selection when visible, and the widget's time range, then returns the view name
     * editSvcElementAvail.
     */
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)
            throws WidgetException {
        try {
            int availConst = 24;
            Row availTypeRow = getAvailTypeRow(widgetAssocID);
            if (availTypeRow != null) {
                availConst = (Integer) availTypeRow.get("TYPE");
            }
            request.setAttribute("availConst", availConst);

            // A non-null name narrows the device list to that user; with null the unfiltered
            // lookup is used.
            String userName = WidgetUtil.getUserNameIfCustomer(request);
            if (userName != null) {
                request.setAttribute("devices", OpManagerDBUtil.getInstance().getDevicesWithServices(availConst,
                        userName));
            } else {
                request.setAttribute("devices", OpManagerDBUtil.getInstance().getDevicesWithServices(availConst));
            }

            // The saved selection is shown only to unrestricted users or to a user whose scope
            // contains the selected element.
            if (userName == null || checkUserAccess(widgetAssocID, userName))
                setMOIDsInRequest(widgetAssocID, availConst, request);

            WidgetUtil.setTimeRangeInRequest(DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID)), request);
        } catch (DataAccessException dae) {
            throw new WidgetException(dae);
        }
        return "editSvcElementAvail";
    }

    /**
     * Returns true when the widget has no saved element or the user-filtered, type-specific query
     * yields a result; any exception is printed and gives false.
     */
    public boolean checkUserAccess(Long widgetAssocID, String userName) {
        try {
            Column moIDCol = new Column("WidgetMOIDDetails", "ID");
            Row idRow = DataAccess.get("WidgetMOIDDetails", new Criteria(moIDCol, widgetAssocID, 0))
                    .getRow("WidgetMOIDDetails");
            // No WidgetMOIDDetails row means nothing is selected yet, so there is nothing to
            // restrict.
            if (idRow == null)
                return true;
            String moID = idRow.get("MOID").toString();
            String query = new String();
            int availType = 24;
            Row availTypeRow = getAvailTypeRow(widgetAssocID);
            if (availTypeRow != null) {
                availType = (Integer) availTypeRow.get("TYPE");
            }
            // Types 32, 33 and 34 share the Services query, and type 35 matches ProcessDetails.ID
            // rather than a MOID column.
            case1:
            switch (availType) {
            case 24:
                query = "select * from ManagedObject "
                        + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.PARENTKEY", userName)
                        + " and ManagedObject.MOID=" + moID;
                break case1;
            case 31:
                query = "select NTServices.*,GroupTable.* from NTServices"
                        + " inner join ManagedObject mo on mo.MOID=NTServices.deviceMoid "
                        + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName)
                        + " and NTServices.MOID=" + moID;
                break case1;
            case 32:
            case 33:
            case 34:
                query = "select * from Services "
                        + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("Services.PARENTDEVICENAME", userName)
                        + " and Services.MOID=" + moID;
                break case1;
            case 35:
                query = "select * from ProcessDetails inner join ManagedObject"
                        + " on ManagedObject.MOID=ProcessDetails.DEVICEID "
                        + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName)
                        + " and ProcessDetails.ID=" + moID;
                break case1;
            }
            // Access is granted on any non-null result; its rows are not inspected.
            if (OpManagerDBUtil.getInstance().executeQuery(query) != null)
                return true;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return (false);
        }
    }

    /**
     * Column 1 of the edit query is the parent device MOID, stored as selectedDevice, and column 2
     * the element ID, stored as selectedService. svcList is filled only when a row was found,
     * because devID stays -1 otherwise. Errors are printed and leave the attributes unset.
     */
    private void setMOIDsInRequest(Long widgetAssocID, int availConst, HttpServletRequest request) {
        long devID = -1l;
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query(getEditQuery(availConst, widgetAssocID));
            if (rs.next()) {
                request.setAttribute("selectedDevice", new Long(devID = rs.getLong(1)));
                request.setAttribute("selectedService", rs.getObject(2));
            }
            if (devID != -1)
                request.setAttribute("svcList", OpManagerDBUtil.getInstance().getServicesMOIDMap(devID, availConst));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the result set even when reading it failed.
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns column 1 of the type-specific query as the element ID. For every type, column 2 is
     * the device NAME, column 3 the device DISPLAYNAME (held in parentKey) and column 4 the
     * element's label, which for type 24 is the child's TYPE.
     */
    private long getMoID(WidgetParams params, WidgetResponse toRet) throws DataNotFoundException {
        int availType = 24;
        ResultSet rs = null;
        String deviceName, parentKey, displayName;
        long moID;
        try {
            Row availRow = getAvailTypeRow(params.reportID);
            if (availRow != null) {
                availType = (Integer) availRow.get("TYPE");
            }
            String query = getQuery(availType, params.reportID);
            NmsLogMgr.OPMMISC.log("Availability Widget query for Non-MO elements :" + query, 4);
            rs = com.adventnet.nms.util.NmsUtil.relapi.query(query);
            if (rs.next()) {
                moID = rs.getLong(1);
                deviceName = rs.getString(2);
                parentKey = rs.getString(3);
                displayName = rs.getString(4);
            } else {
                // No row means no element was chosen for this widget.
                throw new DataNotFoundException("Element not selected to show availability details.");
            }
        } catch (Exception e) {
            throw new DataNotFoundException(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
            }
        }
        // Database values are HTML-escaped before entering markup; the second argument makes the
        // device display name a bold link to the device snapshot page, passed into the localized
        // title pattern.
        Object[] args = { escapeHtml(displayName),
                "<a title=\"View Details\" href=\"/devices/objectdetails.do?requestid=SNAPSHOT&name=" + escapeHtml(deviceName)
                        + "\"><b>" + escapeHtml(parentKey) + "</b></a>" };
        String subtitle = MessageFormat.format(NmsUtil.GetString("webclient.widget.serviceavail.title"), args);
        // These entries use the raw values: device display name Router1 and element label HTTP
        // give displayName "Router1 (HTTP)".
        toRet.additionalRespData = new HashMap();
        toRet.additionalRespData.put("source", deviceName);
        toRet.additionalRespData.put("displayName", parentKey + " (" + displayName + ")");
        toRet.additionalRespData.put("type", "Device");

        // The request attribute deviceName receives the device display name, not its NAME;
        // getElementAvailability puts it on the chart for non-24 types.
        params.request.setAttribute("subTitle", subtitle);
        params.request.setAttribute("availConst", availType);
        params.request.setAttribute("childDispName", displayName);
        params.request.setAttribute("deviceName", parentKey);
        return moID;
    }

    /**
     * Replaces the five HTML-special characters with entities, and String.valueOf turns null into
     * the text "null"; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String value) {
        String str = String.valueOf(value);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Each branch joins WidgetMOIDDetails on the widget ID and returns four columns in the order
     * getMoID reads them; an unmatched type returns an empty string.
     */
    private String getQuery(int availType, Long widgetID) {
        String query = "";
        case1:
        switch (availType) {
        // Here the element is itself a ManagedObject: the subquery finds it and its PARENTKEY, and
        // the outer query matches the parent device by NAME.
        case 24:
            query = "SELECT childId,NAME,DISPLAYNAME,childType FROM ManagedObject mo"
                    + ", (SELECT mo.MOID as childId, PARENTKEY as parentname, TYPE as childType FROM ManagedObject mo"
                    + " INNER JOIN WidgetMOIDDetails wmd ON mo.MOID=wmd.MOID AND wmd.ID=" + widgetID
                    + ") as ChildTable WHERE NAME=parentname";
            break case1;
        case 31:
            // MSSQL concatenates strings with +, the other databases with ||.
            String sqlConcat = "MSSQL".equalsIgnoreCase(PureServerUtils.getDatabaseName()) ? "+" : "||";
            // When one device has two or more services whose names match ignoring case, the label
            // gains the service name in brackets, so name Print Spooler with service name Spooler
            // shows as Print Spooler[Spooler].
            query = "SELECT nt.MOID,mo.NAME,mo.DISPLAYNAME,CASE WHEN dnts.dupname IS null THEN nts.name ELSE "
                    + "(nts.name" + sqlConcat + "'['" + sqlConcat + "nts.servicename" + sqlConcat + "']') END AS name "
                    + "FROM NTServices nt INNER JOIN NTServicesDefinition nts ON nts.ID=nt.ntServiceID "
                    + "LEFT JOIN "
                    + "(SELECT nt1.devicemoid,LOWER(name) AS dupname FROM ntServicesDefinition nts1 INNER JOIN ntservices nt1 "
                    + "ON nts1.id=nt1.ntserviceid GROUP BY nt1.devicemoid,LOWER(name) HAVING COUNT(*)>1) AS dnts "
                    + "ON dnts.devicemoid = nt.deviceMoid AND LOWER(nts.name)=dnts.dupname "
                    + "INNER JOIN ManagedObject mo ON nt.deviceMoid=mo.MOID INNER JOIN WidgetMOIDDetails wmd "
                    + "ON nt.MOID=wmd.MOID AND wmd.ID=" + widgetID;
            break case1;
        case 32:
        case 33:
        case 34:
            query = "SELECT ser.MOID,mo.NAME,mo.DISPLAYNAME,sd.DISPLAYNAME "
                    + "FROM Services ser INNER JOIN ServicesDefinition sd ON ser.SERVICEDEFINITIONID=sd.SERVICEDEFINITIONID INNER JOIN ManagedObject mo ON ser.PARENTDEVICENAME=mo.NAME "
                    + "INNER JOIN WidgetMOIDDetails wmd ON ser.MOID=wmd.MOID AND wmd.ID=" + widgetID;
            break case1;
        case 35:
            query = "SELECT pd.ID,mo.NAME,mo.DISPLAYNAME,pd.DISPLAYNAME FROM ProcessDetails pd INNER JOIN ManagedObject mo ON "
                    + "pd.DEVICEID=mo.MOID INNER JOIN WidgetMOIDDetails wmd ON pd.ID=wmd.MOID AND wmd.ID="
                    + widgetID;
            break case1;
        }
        return query;
    }

    /**
     * Loads availability figures for the element over the widget's time range, stores them in the
     * request as availProps, and returns the path of the chart image built from them.
     */
    public String getElementAvailability(long moId, WidgetParams params) throws Exception {
        Properties graphProps = null;
        HttpSession session = params.request.getSession();
        String userName = (String) session.getAttribute("userName");
        PrintWriter out = null;
        // A response writer is passed to the image store only when the request has no apiKey
        // parameter; otherwise null is passed.
        if (params.request.getParameter("apiKey") == null) {
            out = params.response.getWriter();
        }
        TimeObject tObj = availRepGen.constructTimeQuery(params);
        // With a time window set, daily data is switched to the hourly table.
        if ((params.time.timeWindow) && (tObj.tableName == "ElementAvailabilityDaily")) {
            tObj = availRepGen.changeDailyToHourlyTable(tObj);
        }
        graphProps = new Properties();
        graphProps.put("legend", new HashMap());
        // deviceName starts as the element ID in text form; for types other than 24 it is
        // overwritten below with the device display name.
        graphProps.setProperty("deviceName", String.valueOf(moId));
        graphProps.put("moId", new Long(moId));
        graphProps.setProperty("Width", "300");
        graphProps.setProperty("Height", "200");
        graphProps.setProperty("3D", "true");
        graphProps.setProperty("Alapha", "1.0");
        graphProps.setProperty("LabelType", "0");
        Properties availProps = availRepGen.getAvailData(moId, tObj);
        params.request.setAttribute("availProps", availProps);

        // Requires getMoID to have set availConst earlier; unboxing a missing attribute would
        // throw a NullPointerException.
        int availConst = ((Integer) params.request.getAttribute("availConst"));
        if (availConst == 24) {
            graphProps.setProperty("snapshot", "yes");
        } else {
            graphProps.setProperty("childDispName", (String) params.request.getAttribute("childDispName"));
            graphProps.setProperty("deviceName", (String) params.request.getAttribute("deviceName"));
        }
        graphProps.setProperty("timeRange", tObj.timeRange);
        return AvailabilityStatistics.getInstance().storeAvailAsImage(availProps, graphProps, userName, "", session,
                out, "");
    }

    /**
     * Copies the widget's AvailabilityReport row with REPORTID set to the association ID, so the
     * element type carries over; with no row nothing is added and later lookups fall back to type
     * 24.
     */
    public void associateWidget(Object widgetAssocID, Long widgetID, DataObject associationDO) throws WidgetException {
        try {
            Row availRow = getAvailTypeRow(widgetID);
            if (availRow != null) {
                Row newAvailRow = (Row) availRow.clone();
                newAvailRow.set("REPORTID", widgetAssocID);
                associationDO.addRow(newAvailRow);
            }
        } catch (DataAccessException dae) {
            throw new WidgetException(dae);
        }
    }

    /**
     * Returns the AvailabilityReport row matching the given ID, or null when none exists, which
     * every caller treats as type 24.
     */
    private Row getAvailTypeRow(Long widgetID) throws DataAccessException {
        return (DataAccess.get("AvailabilityReport", new Criteria(new Column("AvailabilityReport", "REPORTID"),
                widgetID, 0)).getRow("AvailabilityReport"));
    }

    /**
     * Column 1 is the parent device MOID and column 2 the selected element ID from
     * WidgetMOIDDetails; types 32 to 34 share one query, and an unmatched type yields an empty
     * string.
     */
    private String getEditQuery(int availConst, Long widgetAssocID) {
        String query = "";
        switch (availConst) {
        case 24:
            query = "select MOID,childid from ManagedObject mo, "
                    + "(select mo.MOID as childid,PARENTKEY as parentname from ManagedObject mo "
                    + "INNER JOIN WidgetMOIDDetails wmd on mo.MOID=wmd.MOID and ID=" + widgetAssocID
                    + ") as ChildTable where NAME=parentname";
            break;
        case 31:
            query = "SELECT mo.MOID,wmd.MOID FROM ManagedObject mo INNER JOIN NTServices nt ON mo.MOID=nt.deviceMoid INNER JOIN WidgetMOIDDetails wmd ON nt.MOID=wmd.MOID "
                    + "where wmd.ID=" + widgetAssocID;
            break;
        case 32:
        case 33:
        case 34:
            query = "SELECT mo.MOID,wmd.MOID FROM ManagedObject mo INNER JOIN Services s ON mo.NAME=s.PARENTDEVICENAME INNER JOIN WidgetMOIDDetails wmd ON s.MOID=wmd.MOID "
                    + "where wmd.ID=" + widgetAssocID;
            break;
        case 35:
            // Process entries reference their device through DEVICEID, so no ManagedObject join is
            // needed.
            query = "SELECT DEVICEID,wmd.MOID FROM ProcessDetails pd INNER JOIN WidgetMOIDDetails wmd ON pd.ID=wmd.MOID "
                    + "where wmd.ID=" + widgetAssocID;
            break;
        }
        return query;
    }
}
