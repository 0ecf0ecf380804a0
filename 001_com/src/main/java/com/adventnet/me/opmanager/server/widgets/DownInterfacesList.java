/*
 * Builds a device-specific widget listing the SNMP interfaces of one managed device that match
 * fixed state and status values. `generateWidget` resolves the configured device with
 * `WidgetUtil.getMO`, runs the query from `getQuery` with the device name bound as the parent
 * node, and turns each row into a map holding names, a display-trimmed description and readable
 * admin and oper states. `showEdit` and `saveEdit` drive the configuration screen: the first fills
 * the request with selectable SNMP devices and the current settings, the second stores the chosen
 * device ID on the widget's record. `checkUserAccess` delegates the per-user device check to
 * `WidgetUtil`.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownInterfacesList extends DefaultWidgetDataSource {

    /**
     * Every failure inside, including the SP-edition site check and SQL errors, surfaces to the
     * caller as `DataNotFoundException`.
     */
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {

        WidgetResponse response = new WidgetResponse();
        try {
            Properties prop = WidgetUtil.getMO(params);

            // In the SP edition, a device outside the currently selected customer site is reported
            // as having no data.
            if(IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(prop.getProperty("source"))){
                throw new DataNotFoundException();
            }
            Vector data = new Vector();
            Hashtable viewData = null;
            java.sql.ResultSet rs = null;
            java.sql.PreparedStatement ps = null;
            // `getQuery` also stores the device's source and display name as request attributes
            // for the view.
            String query = getQuery(params, prop);
            OpManagerLogger.printLog(4,"WidgetID : " + params.reportID + " : " + params.name  + " Widget Query : \n"+query);

            String desc = null;
            if (query != null) {
                    try {
                        NmsUtil.relapi.getConnectionPool();
                        ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
                        // The single placeholder matches `ip.PARENTNODE`, so only interfaces
                        // belonging to this device are returned.
                        ps.setString(1, prop.getProperty("source"));
                        rs = NmsUtil.relapi.executeQuery(ps);
                        while (rs.next()) {
                            viewData = new Hashtable();
                            viewData.put("name", rs.getObject(1));
                            viewData.put("displayName", rs.getObject(2));
                            String ifName = rs.getString(3);
                            String ifDesc = rs.getString(4);
                            // Prefers the interface name and falls back to its description when
                            // the name is null or empty; the shown value is trimmed to 28
                            // characters, while `ifDesc` keeps the full text.
                            if (ifName != null && !ifName.equals("")) {
                                viewData.put("ifDescTrim", OpManagerDBUtil.getInstance().trimName(ifName, 28));
                                viewData.put("ifDesc", ifName);
                            } else {
                                viewData.put("ifDescTrim", OpManagerDBUtil.getInstance().trimName(ifDesc, 28));
                                viewData.put("ifDesc", ifDesc);
                            }
                            Integer adminStatus = (Integer) rs.getObject(5);
                            Integer operStatus = (Integer) rs.getObject(6);
                            viewData.put("adminStatus", adminStatus);
                            viewData.put("operStatus", operStatus);
                            viewData.put("adminState", IntfTemplatesDBUtil.getInstance().getIntfStatusString(adminStatus));
                            viewData.put("operState", IntfTemplatesDBUtil.getInstance().getIntfStatusString(operStatus));
                            data.add(viewData);
                        }
                        Vector headerVec = null;
                        headerVec = getHeaderList();
                        response.reportData = data;
                        // Copies the device properties into a new map so that adding `type` does
                        // not change `prop`.
                        response.additionalRespData = new HashMap(prop);
                        response.additionalRespData.put("type", "Device");
                        params.request.setAttribute("viewData", data);
                        params.request.setAttribute("headerList", headerVec);
                    } catch (java.sql.SQLException e) {
                            throw new WidgetException(e);
                    } finally{
                        OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
                    }
			}
        } catch (Exception e) {
                throw new DataNotFoundException(e);
        }

        response.forward = "DownInterfaces";
        return response;
    }
    
    /**
     * Customer users get only the SNMP devices available to them. Others get the full list. The
     * current device ID and time range are then read from the widget's stored data object into the
     * request.
     */
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {

            request.setAttribute("show", "1");
            String userName = WidgetUtil.getUserNameIfCustomer(request);
            if (userName != null) {
                request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllSNMPDevicesAndID(userName));
            } else {
                request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllSNMPDevicesAndID());
            }
            DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
            WidgetUtil.setMoIDInRequest(widgetAssocID, request);
            WidgetUtil.setTimeRangeInRequest(widgetDO, request);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
        return "editDownInterfaces";

    }

    /**
     * A missing or non-numeric `deviceID` parameter throws `NumberFormatException` from the `Long`
     * constructor, which is not wrapped as `WidgetException`.
     */
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
            WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, new Long(request.getParameter("deviceID")));
            DataAccess.update(widgetDO);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    public boolean checkUserAccess(Long widgetAssocID, String userName) {

        return WidgetUtil.isMOIDAccessible(widgetAssocID, userName);
    }
    
    /**
     * Builds a fixed query with one placeholder for the parent device. Rows are filtered to
     * `STATE=2` and `STATUS` 1 or 2, and the six selected columns match the indexes read in
     * `generateWidget`.
     */
    private String getQuery(WidgetParams params, Properties data) throws WidgetException {
        try {
            String source = data.getProperty("source");
            String displayName = data.getProperty("displayName");
            params.request.setAttribute("source", source);
            params.request.setAttribute("displayName",displayName);    
            StringBuffer queryBuf = new StringBuffer();
            queryBuf.append("select ");
            queryBuf.append(" mo.NAME,DISPLAYNAME,IFNAME,IFDESCR,IFADMINSTATUS,IFOPERSTATUS from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME INNER JOIN IpAddress ip ON si.NAME=ip.NAME where ip.PARENTNODE=? AND STATE=2 AND (STATUS=1 OR STATUS=2) ");
            return queryBuf.toString();
        } catch (Exception e) {
            throw new WidgetException(e);
        }
        
    }

    /**
     * Column keys for the view, in display order; a new `Vector` is built on each call.
     */
    public static Vector getHeaderList() {
		Vector headers = new Vector();
		headers.add("displayname");
		headers.add("description");
		headers.add("adminstatus");
		headers.add("operstatus");
		return headers;
	}

}
