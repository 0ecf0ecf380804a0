/*
 * Drives a live-graph widget for one monitor, built on the specific-monitor widget it extends.
 * generateWidget copies the real-time settings into the response, starts polling from the request,
 * and then reads the data collected under the report ID. It returns early for the standard and
 * lite editions. showEdit reuses the parent's edit page but removes devices monitored by an agent.
 * saveEdit stores the chosen monitor and instance with the real-time settings in one database
 * update.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.RealTimeMonitors;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RealTimeSpecificMonitorWidget extends SpecificMonitorsPolledValues {

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {

        WidgetResponse response = new WidgetResponse();
        if (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
                 return response;
        }
        // The map is created before setRealTimeAttributes so that call can fill it with the
        // widget's settings.
        response.additionalRespData = new HashMap();
       
        WidgetUtil.setRealTimeAttributes(params.reportID, params.request, response.additionalRespData);

        // The poll is started from the request before the collected data is read, and the data is
        // then looked up by the report ID as a string.
        RealTimeMonitors.getInstance().startWidgetMonitorPoll(params.request);

        // This records seconds as the time unit in the parameter map.
        params.parameterMap.put("time", "seconds");
        HashMap toRet = RealTimeMonitors.getInstance().getRealTimeCollectedData(params.reportID + "",false);
        response.additionalRespData.put("xAxis", NmsUtil.GetString("webclient.devices.intftypes.time"));
        // The request attribute yAxisText must already be set at this point, or the toString call
        // fails.
        response.additionalRespData.put("yAxis", params.request.getAttribute("yAxisText").toString());
        response.reportData = toRet;
        response.forward = "RealTimeGraph";
        return response;
    }

    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        // The real-time flag is set before the parent fills the response, so it is present
        // whatever the parent adds.
        widgetResponse.setResponse("isRealTime", true);
        widgetResponse = super.showEdit(widgetAssocID, request, response, widgetResponse);
        OpManagerLogger.printLog(4, "RealTimeSpecificMonitorWidget ::: "+ "WIDGET RESPONSE ::: "+widgetResponse);
        // The device map from the parent is filtered in place, and the same map is stored back
        // under "devices".
        Map devices =   excludeAgentMonitoringDevices((Map)widgetResponse.getResponseValue("devices"));    
        widgetResponse.setResponse("devices", devices);       
        return widgetResponse;
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        // A missing or non-numeric monID throws a NumberFormatException before any database
        // access.
        Long monitorID = Long.valueOf(request.getParameter("monID"));
        String instance = request.getParameter("instID");
        try {
            DataObject monitorDO = getMonitorDO(widgetAssocID, request);
            Row monitorRow = monitorDO.getRow("WidgetMonitorDetails");
            // An existing monitor row is updated in place, and otherwise a new row linked by
            // ASSOCIATIONID is added.
            if (monitorRow != null) {
                monitorRow.set("MONITORID", monitorID);
                monitorRow.set("INSTANCE", instance);
                monitorDO.updateRow(monitorRow);
            } else {
                monitorRow = new Row("WidgetMonitorDetails");
                monitorRow.set("ASSOCIATIONID", widgetAssocID);
                monitorRow.set("MONITORID", monitorID);
                monitorRow.set("INSTANCE", instance);
                monitorDO.addRow(monitorRow);
            }

            // The real-time settings are added to the same data object, so one DataAccess.update
            // writes both changes together.
            WidgetUtil.saveRealTimeEditDetails(monitorDO, widgetAssocID, request);

            DataAccess.update(monitorDO);
        } catch (DataAccessException dae) {
            throw new WidgetException(dae);
        }
    }

    /**
     * Removes from the given map, keyed by MOID, every managed object whose matching
     * OpManagerObject has AGENTTYPE 'MON-AGENT', then returns that same map. For example, if MOIDs
     * 5 and 9 are agent devices and the map holds 5, 7 and 9, only 7 remains. On any error the
     * failure is logged and the map is returned with the removals done so far.
     */
    public Map  excludeAgentMonitoringDevices(Map devices) {
        String query = null;
        PreparedStatement ps = null;
         ResultSet rs =null;
        try {
            query = "Select MOID from ManagedObject mo inner join OpManagerObject opm on mo.NAME=opm.NAME where opm.AGENTTYPE='MON-AGENT'";
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            rs = ps.executeQuery();
            while (rs.next()) {
                Long moid = (Long) rs.getObject(1);              
                if (devices.containsKey(moid)) {
                    devices.remove(moid);
                }
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try{
                 if(rs != null){
                     rs.close();
                 }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return devices;
    }
    

}
