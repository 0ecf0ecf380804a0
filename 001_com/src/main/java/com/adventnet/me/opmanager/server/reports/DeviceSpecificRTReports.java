/*
 * Narrows the inherited response-time report to the single device chosen for a dashboard widget,
 * and handles that widget's edit form. includeMoID adds an MOID filter that getMO finds from the
 * widget ID in params.reportID. showEdit fills the request for the form, and saveEdit writes the
 * chosen device and time range back.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceSpecificRTReports extends ResponseTimeReports {

    /**
     * Example: a widget bound to MOID 42 gives " AND MOID = 42"; a widget with no device throws
     * DataNotFoundException instead.
     */
    protected String includeMoID(ReportParams params) throws DataNotFoundException {
        StringBuffer moidQuery = new StringBuffer();
        moidQuery.append(" AND MOID = "+ getMO(params));
        return moidQuery.toString();
    }

    protected String getOrderBy(ReportParams params, String dbType) {
        return "";
    }

    /**
     * Per row this takes the smallest min, the largest max and val averaged to two decimals,
     * beside the instance column named "pObj" plus the suffix, e.g. "pObj1".
     */
    protected String getMasterQuery(ReportParams params, String instanceSuffix, String dbType) {
        String qryPrefix ="select DISPLAYNAME,pObj"+instanceSuffix+",min(min),max(max),ROUND(avg(val),2) as val ";
        return qryPrefix;
    }

    /**
     * The device list holds only that user's devices when getUserNameIfCustomer gives a name, and
     * all devices otherwise; the returned string names the edit view.
     */
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
			String userName = WidgetUtil.getUserNameIfCustomer(request);
            if(userName != null){
            	request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID(userName));            
            }else{
            	request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID());            	
            }
            WidgetUtil.setMoIDInRequest(widgetAssocID, request);
            WidgetUtil.setTimeRangeInRequest(widgetDO, request);
            return "editDeviceRT";
        }
        catch(DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
            WidgetUtil.setTimeRangeInDO(widgetDO, request);
            // A missing or non-numeric deviceID throws NumberFormatException, which the catch
            // below does not handle.
            WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, new Long(request.getParameter("deviceID")));
            DataAccess.update(widgetDO);
        }
        catch(DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    public boolean checkUserAccess(Long widgetAssocID, String userName){
   	 	return WidgetUtil.isMOIDAccessible(widgetAssocID, userName);
    }

   /**
    * No matching row and any SQL error both end as DataNotFoundException, because the outer catch
    * wraps the one thrown in the else branch. A mapping whose MOID has no ManagedObject row also
    * counts as not found.
    */
   private String getMO(ReportParams params) throws DataNotFoundException {
        String moID = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            System.out.println("reportId---------------->" + params.reportID);
            stmt = ConnectionPool.getInstance().getPreparedStatement("select mo.MOID from ManagedObject mo,WidgetMOIDDetails wmd where " +
                                      "mo.MOID=wmd.MOID and wmd.ID=?");
            stmt.setObject(1, params.reportID);
            rs = stmt.executeQuery();
        if (rs.next()) {
            moID = rs.getLong(1) + "";
        }
        else {
            throw new DataNotFoundException("Element not selected to show data.");
        }
        } catch (Exception e) {
            throw new DataNotFoundException(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    // ignored
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
        return moID;
    }
}
