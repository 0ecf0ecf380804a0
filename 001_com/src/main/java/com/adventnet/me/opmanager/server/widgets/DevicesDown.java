package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


/**
 * Widget listing the devices that are down now, longest down first: each row gives the device,
 * its type, when it went down and for how long. Subclasses (ServicesDown) change the columns, the
 * joins and the page.
 */
public class DevicesDown extends DefaultWidgetDataSource {

    protected String type = "devicesdown";
    protected String forwardStr = "DevicesDownPage";

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        List data = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query = getQuery(params);
            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            int i = 1;
            if (params.logicalGroupId == 0 && params.bview != null) {
                ps.setString(i++, params.bview);
            } else if (params.logicalGroupId == 0 && isBVUser(params)) {
                ps.setString(i++, params.userName);
            }
            if (params.category != null) {
                ps.setString(i++, params.category);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                HashMap row = new HashMap();
                row.put("name", rs.getString(1));
                row.put("displayName", rs.getString(2));
                row.put("type", rs.getString(3));
                long startTime = rs.getLong(4);
                row.put("modTimeLong", startTime);
                row.put("time", getDowntimeInDateFormat(startTime));
                row.put("parent", rs.getString(5));
                data.add(row);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "Cannot get the data of the " + type + " widget " + params.reportID, e);
            throw new DataNotFoundException(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(4, "Cannot close the statement", e);
            }
        }
        response.reportData = data;
        if (params.request != null) {
            params.request.setAttribute("viewData", data);
            params.request.setAttribute("type", type);
        }
        response.forward = forwardStr;
        return response;
    }

    /** The joins that give each down element its downtime record. */
    protected String joinQuery(WidgetParams params) {
        return " INNER JOIN DownTimeStart DTS ON MO.MOID=DTS.ELEMENTID ";
    }

    /** The columns (name, display name, type, down since, parent) and the start of the inner query. */
    protected String getColumnsToQuery() {
        return " MO.NAME,DISPLAYNAME,DEVICESDOWN.MOTYPE AS motype,"
                + "DEVICESDOWN.STIME AS starttime,DEVICESDOWN.PARENT"
                + " FROM (SELECT MO.TYPE AS MOTYPE,DTS.STARTTIME AS STIME,MO.NAME"
                + " AS PARENT FROM ManagedObject MO "
                + " INNER JOIN OpManagerObject OPMOBJ ON MO.NAME=OPMOBJ.NAME";
    }

    /** Only elements whose downtime has started and not ended. */
    protected String getCriteria(WidgetParams params) {
        return " WHERE DTS.STARTTIME > 0";
    }

    protected void appendCategoryinQuery(WidgetParams params, StringBuffer queryBuf) {
        if (params.category != null) {
            queryBuf.append(" AND OPMOBJ.CATEGORY=?");
        }
    }

    protected String getQuery(WidgetParams params) throws WidgetException {
        StringBuffer queryBuf = new StringBuffer("select ");
        queryBuf.append(getColumnsToQuery());
        if (params.logicalGroupId != 0) {
            queryBuf.append(" INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID "
                    + "from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID "
                    + " INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID "
                    + "and LG.GROUPID IN (").append(toIdList(params.selectedGroupIds)).append(")) as GroupMO "
                    + "ON MO.MOID=GroupMO.MANAGEDID");
        } else if (params.bview != null) {
            queryBuf.append(" INNER JOIN GroupTable GT ON OPMOBJ.NAME=GT.MEMBERNAME AND GT.NAME=? ");
        } else if (isBVUser(params)) {
            queryBuf.append(" inner join GroupTable on OPMOBJ.NAME=GroupTable.MEMBERNAME "
                    + "inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME "
                    + "inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID "
                    + "inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
        }
        queryBuf.append(joinQuery(params));
        queryBuf.append(getCriteria(params));
        appendCategoryinQuery(params, queryBuf);
        queryBuf.append(") AS DEVICESDOWN, ManagedObject MO WHERE DEVICESDOWN.PARENT=MO.NAME ORDER BY starttime");
        return queryBuf.toString();
    }

    /** Whether the widget's user sees only the devices of their business views. */
    private static boolean isBVUser(WidgetParams params) {
        return params.userName != null && !OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OPMOBJ.NAME", params.userName).equals("");
    }

    private static String toIdList(String ids) throws WidgetException {
        StringBuffer toRet = new StringBuffer();
        String[] parts = ids == null ? new String[0] : ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            try {
                toRet.append(toRet.length() > 0 ? "," : "").append(Long.parseLong(parts[i].trim()));
            } catch (NumberFormatException e) {
                throw new WidgetException(e);
            }
        }
        return toRet.length() == 0 ? "-1" : toRet.toString();
    }

    /**
     * How long an element has been down since startTime (milliseconds), as days, hours, minutes
     * and seconds, e.g. "2 Days 3 Hrs 4 Mins 5 Secs"; "-" when there is no start time.
     */
    public String getDowntimeInDateFormat(long startTime) {
        if (startTime <= 0) {
            return "-";
        }
        long secs = Math.max(0, (System.currentTimeMillis() - startTime) / 1000);
        long days = secs / 86400;
        long hrs = (secs % 86400) / 3600;
        long mins = (secs % 3600) / 60;
        secs = secs % 60;
        StringBuffer toRet = new StringBuffer();
        if (days > 0) {
            toRet.append(days).append(" ").append(NmsUtil.GetString("Days")).append(" ");
        }
        if (days > 0 || hrs > 0) {
            toRet.append(hrs).append(" ").append(NmsUtil.GetString("Hrs")).append(" ");
        }
        if (days > 0 || hrs > 0 || mins > 0) {
            toRet.append(mins).append(" ").append(NmsUtil.GetString("Mins")).append(" ");
        }
        toRet.append(secs).append(" ").append(NmsUtil.GetString("Secs"));
        return toRet.toString();
    }

    public String getDowntimeInDateFormat(Long startTime) {
        return getDowntimeInDateFormat(startTime == null ? 0L : startTime.longValue());
    }
}
