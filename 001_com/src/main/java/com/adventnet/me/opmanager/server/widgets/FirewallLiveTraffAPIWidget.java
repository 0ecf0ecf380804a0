/*
 * Serves a live firewall traffic widget: generateWidget works out the calling user from request
 * keys, checks that an Operator may see the chosen device, and then fills the response with live
 * chart data or a prompt message. getData turns the widget's extra parameters (device, Interface,
 * graphUnit, time period) into a report context for FWAWidgetUtil. showEdit and saveEdit read and
 * write the same per-widget key/value rows in AddnlReportParams, keyed by device, Interface,
 * interval and graphUnit. The edit form gets its values from those rows, and saving writes them
 * back in one update.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.fa.server.api.FwaApiDBUtil;
import com.adventnet.fa.server.api.util.FWAWidgetUtil;
import com.adventnet.fa.webclient.FwUtil;
import com.adventnet.la.LaCacheManager;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Firewall Live Traffic Mon Widget
public class FirewallLiveTraffAPIWidget extends DefaultWidgetDataSource {

    /**
     * Set as the forward target on each response this method builds, though not on responses
     * returned from the cache.
     */
    protected String widgetForward = "Firewall";
    APIUtil apiUtil = APIUtil.getInstance();

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        // A cached response for this report ID is returned as it is, so none of the user or device
        // checks below run for it.
        OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
        WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID);
        if (cachedRep != null) {
            OpManagerLogger.printLog(1, "[MonitorsNodeReport]::" + params.reportID + "::cache response is " + cachedRep.reportData);
            return cachedRep;
        }

        Map resultMap;
        WidgetResponse toRet = new WidgetResponse();
        String userId;
        try {
            resultMap = new HashMap();
            String widgetName=params.widgetName.trim();
            toRet.additionalRespData = new HashMap();
            userId = null;
            String apiKey = params.request.getParameter("apiKey");
            String authKey = params.request.getParameter("authKey");
            String type = params.request.getParameter("type");
            // On server role 2, this one fixed apiKey value is swapped for the admin user's API
            // key before the user lookup.
            if(NmsUtil.getServerRole() == 2 && "0192837465".equals(apiKey)){
                 apiKey = OpManagerDBUtil.getAPIKeyForAdminUser();
            }
            // The user is resolved in order: a real API key (anything but "EmbedView") wins, then
            // a "cctv" type uses authKey. Otherwise userId stays null and is passed on as null.
            if(apiKey != null && !"EmbedView".equalsIgnoreCase(apiKey)){
                Properties apiProps = apiUtil.getUserDetailsForKey(apiKey);
                userId = apiProps.getProperty("USERID");
            }
            else if("cctv".equalsIgnoreCase(type)){
                Object wid = FwaApiDBUtil.getInstance().getFirewallWidgetData(authKey);
                // String.valueOf turns a null result into the text "null", not a null reference.
                userId = String.valueOf(wid);
            }
            // userDev is read as a comma-separated list of device IDs that the user may access.
            String userDev = FwUtil.getUserDevice(userId);
            if(params.addnlParams != null){
               String selDeviceId = params.addnlParams.get("device").toString();
               // "none" is the value stored when no device has been picked, so it leads to the
               // same prompt as having no extra parameters.
               if(selDeviceId != null && (! "none".equals(selDeviceId))){
                 // Only the Operator role is limited to its assigned devices; every other role
                 // goes straight to the data.
                 if("Operator".equals(FwaApiDBUtil.getInstance().getUserRole(userId))){
                     if(userDev != null){
                        // The match is on whole list entries, not substrings. For example, with
                        // userDev "5,12", device "12" passes but device "1" is refused.
                        if(Arrays.asList(userDev.split(",")).contains(selDeviceId)){
                           FWAWidgetUtil.getInstance().setSubHeaderDetailsInMap(params, toRet, userId);
                           toRet.reportData = getData(params,toRet);
                        }
                        else{
                        resultMap.put("message",NmsUtil.GetString("webclient.firewall.operator.auth.widget"));
                        toRet.reportData=resultMap;
                        }
                     }
                     else{
                        // An Operator with no device list at all gets the same refusal message as
                        // one whose list lacks the device.
                        resultMap.put("message",NmsUtil.GetString("webclient.firewall.operator.auth.widget"));
                        toRet.reportData=resultMap;
                     }
                   }else{
                      FWAWidgetUtil.getInstance().setSubHeaderDetailsInMap(params, toRet, userId);
                      toRet.reportData = getData(params,toRet);
                   }

            } else{
               // The prompt depends on the widget: the live traffic widget asks for a device, and
               // any other widget name asks for an interface.
               if(widgetName.equalsIgnoreCase("widget.name.firewallLiveTraffic")) {
                    resultMap.put("message",NmsUtil.GetString("webclient.firewall.select.device"));
               }else {
                    resultMap.put("message",NmsUtil.GetString("webclient.firewall.select.interface"));
               }
            toRet.reportData = resultMap;
            }
          }else{
            if(widgetName.equalsIgnoreCase("widget.name.firewallLiveTraffic")) {
                    resultMap.put("message",NmsUtil.GetString("webclient.firewall.select.device"));
               }else {
                    resultMap.put("message",NmsUtil.GetString("webclient.firewall.select.interface"));
               }
            toRet.reportData = resultMap;
          }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // graphType and forward are added after the try block, so every non-cached response
        // carries them, even after an error.
        toRet.additionalRespData.put("graphType","GraphArea");
        toRet.forward = widgetForward;
        return toRet;
    }
    private String setWidgetDispName(String devID) {
      String dispName = "";
      LaCacheManager.getInstance().getDisplayName(Long.parseLong(devID));
      return dispName;
    }
    /**
     * Builds the context map that FWAWidgetUtil reads and copies its live data into a Properties
     * object. It returns an empty Properties when there are no extra parameters or the device is
     * "none".
     */
    private Properties getData(WidgetParams params, WidgetResponse resp) throws Exception {
        Map reportCtxt = new HashMap();
        Properties dataJsonArr = new Properties();
        String tFrame = null;
        Long reportId = null;
        if ((params.addnlParams != null) && (!"none".equalsIgnoreCase((String) params.addnlParams.get("device")))) {
            // A device value that is not numeric throws NumberFormatException here, which ends up
            // in generateWidget's catch block.
            reportId = Long.parseLong((String) params.addnlParams.get("device"));
            reportCtxt.put("rId", reportId);
            reportCtxt.put("applyTimeCriteria", "true");
            // The time period is normalized by getTimeFrame, so unknown periods fall back to
            // "24Hour".
            reportCtxt.put("reportName", getTimeFrame(params.time.timePeriod));
            // With no Interface parameter the interface criterion is "0"; a stored Interface value
            // of, say, "7" is passed through unchanged.
            Object ifId = params.addnlParams.get("Interface") != null ? params.addnlParams.get("Interface") : "0";
            reportCtxt.put("ifCrit", ifId);
            reportCtxt.put("graphUnit", (String) params.addnlParams.get("graphUnit"));
            dataJsonArr.putAll(FWAWidgetUtil.getInstance().getLiveWidgetData(reportCtxt));

        }
        return dataJsonArr;
    }

    /**
     * Loads the widget's stored rows once and copies each setting into request attributes for the
     * "editFirewall" view. A DataAccessException is wrapped in a WidgetException.
     */
    @Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            this.setDeviceListInRequest(widgetDO, request);
            this.setInterfaceInRequest(widgetDO, request);
            this.setIntervalInRequest(widgetDO, request);
            this.setGraphUnitInRequest(widgetDO, request);
            WidgetUtil.setTimeRangeInRequest(widgetDO, request);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
        return "editFirewall";

    }

    /**
     * Each setter below only changes the loaded DataObject in memory. Nothing is written until the
     * single DataAccess.update call, so any new setter must run before it.
     */
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setTimeRangeInDO(toUpdate, request);
            this.setDeviceID(toUpdate, request);
            this.setInterface(toUpdate, request);
            this.setLivetraffInterval(toUpdate, request);
            this.setGraphUnit(toUpdate, request);
            DataAccess.update(toUpdate);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    /**
     * The attribute defaults to "none", so the form shows no device selected when no "device" row
     * is stored.
     */
    private void setDeviceListInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        request.setAttribute("device", "none");
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "device", 0));
        if (typeItr.hasNext()) {
            Row typeValRow = (Row) typeItr.next();
            request.setAttribute("device", typeValRow.get("VALUECOLUMN").toString());
        }
    }

    /**
     * Updates the "device" row if one exists, otherwise adds one. The request value is stored as
     * given, even when it is null.
     */
    private void setDeviceID(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {

        String device = request.getParameter("device");
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "device", 0));
        if (typeItr.hasNext()) {
            Row typeRow = (Row) typeItr.next();
            typeRow.set("VALUECOLUMN", device);
            widgetDo.updateRow(typeRow);
        } else {
            Row typeRow = new Row("AddnlReportParams");
            // The widgetID parameter is read only when a new row is added; a missing or
            // non-numeric value then throws NumberFormatException.
            typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
            typeRow.set("KEYCOLUMN", "device");
            typeRow.set("VALUECOLUMN", device);
            widgetDo.addRow(typeRow);
        }
    }
    /**
     * Unlike the device and interval setters, this one leaves the stored Interface row untouched
     * when the request has no Interface parameter.
     */
    private void setInterface(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {

        String inf = request.getParameter("Interface");
        if(inf == null){
          return;
        }
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "Interface", 0));
        if (typeItr.hasNext()) {
            Row typeRow = (Row) typeItr.next();
            typeRow.set("VALUECOLUMN", inf);
            widgetDo.updateRow(typeRow);
        } else {
            Row typeRow = new Row("AddnlReportParams");
            typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
            typeRow.set("KEYCOLUMN", "Interface");
            typeRow.set("VALUECOLUMN", inf);
            widgetDo.addRow(typeRow);
        }
    }

    /**
     * No default is set here, so the Interface attribute is simply absent when no row is stored.
     */
    private void setInterfaceInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {


        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "Interface", 0));
        if (typeItr.hasNext()) {
            Row typeValRow = (Row) typeItr.next();
            request.setAttribute("Interface", typeValRow.get("VALUECOLUMN").toString());

        }
    }

    /**
     * The interval shown in the form defaults to "1" when no "interval" row exists.
     */
    private void setIntervalInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        request.setAttribute("interval", "1");
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "interval", 0));
        if (typeItr.hasNext()) {
            Row typeValRow = (Row) typeItr.next();
            request.setAttribute("interval", typeValRow.get("VALUECOLUMN").toString());

        }
    }
    /**
     * Same update-or-add pattern as setDeviceID, keyed by "interval"; a missing request parameter
     * is stored as null.
     */
    private void setLivetraffInterval(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {

        String interval = request.getParameter("interval");
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "interval", 0));
        if (typeItr.hasNext()) {
            Row typeRow = (Row) typeItr.next();
            typeRow.set("VALUECOLUMN", interval);
            widgetDo.updateRow(typeRow);
        } else {
            Row typeRow = new Row("AddnlReportParams");
            typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
            typeRow.set("KEYCOLUMN", "interval");
            typeRow.set("VALUECOLUMN", interval);
            widgetDo.addRow(typeRow);
        }
    }
     /**
      * The match ignores case but returns the canonical spelling. For example, "7days" gives
      * "7Days", while "month" or null gives "24Hour".
      */
     private String getTimeFrame(String tFrame){
    return "24Hour".equalsIgnoreCase(tFrame) ? "24Hour" : "7Days".equalsIgnoreCase(tFrame) ? "7Days" : "30Days".equalsIgnoreCase(tFrame) ? "30Days" : "year".equalsIgnoreCase(tFrame) ? "year" : "24Hour";
    }

    /**
     * The form's unit defaults to "Kbps" when no "graphUnit" row exists, the same default
     * setGraphUnit writes.
     */
    private void setGraphUnitInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        request.setAttribute("graphUnit", "Kbps");
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "graphUnit", 0));
        if (typeItr.hasNext()) {
            Row typeValRow = (Row) typeItr.next();
            request.setAttribute("graphUnit", typeValRow.get("VALUECOLUMN").toString());
        }
    }

    /**
     * A missing graphUnit parameter is stored as "Kbps", so a saved widget always has a unit row.
     */
    private  void setGraphUnit(DataObject widgetDo, HttpServletRequest request) throws DataAccessException{

         String graphUnit = request.getParameter("graphUnit");
         if(graphUnit == null)
             graphUnit = "Kbps";
         Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "graphUnit", 0));
         if(typeItr.hasNext()){
            Row typeRow = (Row) typeItr.next();
            typeRow.set("VALUECOLUMN",graphUnit);
            widgetDo.updateRow(typeRow);
         } else {
            Row typeRow = new Row("AddnlReportParams");
            typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
            typeRow.set("KEYCOLUMN", "graphUnit");
            typeRow.set("VALUECOLUMN", graphUnit);
            widgetDo.addRow(typeRow);
         }

    }
}
