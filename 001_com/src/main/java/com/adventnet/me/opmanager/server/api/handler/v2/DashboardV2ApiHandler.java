/*
 * Serves the v2 dashboard REST calls for widget data, a user's dashboard list and CCTV dashboard
 * sets, writing each result to the response as JSON through params.resp. getWidgetData delegates
 * to processWidgetRequest, which loops over comma-separated widget IDs. For each one it builds
 * WidgetParams, checks dashboard and report access, runs the widget's data source and stores a
 * result map keyed by that ID. When processWidgetRequest has already written a response itself, it
 * returns null and getWidgetData writes nothing more. The helpers util, dbUtil and the
 * WidgetParams builders come from the DashboardApiHandler parent.
 */
package com.adventnet.me.opmanager.server.api.handler.v2;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.api.handler.DashboardApiHandler;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerCache;
import com.adventnet.me.opmanager.server.widgets.CCTVUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.nfaee.util.NFAEEReportUtil;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardV2ApiHandler extends DashboardApiHandler {

    @Override
    public void getWidgetData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        // A null result means an error or a reporting-server hand-off was already written to the
        // response, so sending again here is skipped.
        Map toRet = processWidgetRequest(params, request, response);
        if(toRet != null){
        params.resp.sendResponse(response, util.mapToJSON(toRet));
        }
    }

    @Override
    public void getDashboardList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String productName = request.getParameter("productName");
        // The user is resolved from the apiKey request parameter, so the dashboard details are
        // limited to that key's owner.
        long userID = APIUtil.getInstance().getUserID(request.getParameter("apiKey"));
        Map toRet = this.dbUtil.getDashboardDetails(productName, userID, request.getParameter("collOpt"));
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }
     /**
      * Returns a map from each requested widget ID to its result map, or null once a response has
      * been sent directly. A widget whose generation throws still gets an entry, holding whatever
      * fields were set before the failure.
      */
     protected Map processWidgetRequest(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) { 
        HashMap widgetDataMap = new HashMap();
        
        // For example, "5,7" gives two passes. A non-numeric ID makes Long.valueOf below throw
        // outside the try, so the whole call fails rather than only that widget.
        String[] tempArr = request.getParameter("widgetID").split(",");

        for(String wID:tempArr){

        Long dashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(wID));    
        // The attribute must be a String if present. When it is absent, isEmbed is false and the
        // dashboard access check below runs.
        boolean isEmbed = request.getAttribute("isEmbed")==null?false:Boolean.parseBoolean((String)request.getAttribute("isEmbed"));
        
        // Each pass overwrites this attribute on the shared request before it is handed to
        // getCSWidgetParams or getWidgetParams.
        request.setAttribute("wID", wID);
        
        
        WidgetParams widgetParameters = null;
        HashMap toRet = new HashMap();
        try {
            response.setContentType("text/html;charset=UTF-8");
             boolean isReFrmCS = false;
            // Requests forwarded from a collector server use the CS parameter builder and are
            // later exempt from the per-user report access check.
            if(NFAEEUtil.getInstance().isCollectorServer() && "CServ".equalsIgnoreCase(request.getParameter("reqFrm"))) {
                widgetParameters = this.getCSWidgetParams(request);
                isReFrmCS = true;
            }
            else {
                if(NFAEEUtil.getInstance().isReportingServer()){
                    widgetParameters = this.getWidgetParams(request);
                    // On a reporting server, a null result hands the whole request to
                    // NFAEEReportUtil with collOpt set in the thread local. The null return then
                    // tells getWidgetData not to write again.
                    if(widgetParameters == null) {
                        NFAEEThreadLocal.setVal("collOpt", request.getParameter("collOpt"));
                        NFAEEReportUtil.getInstance().handleCSRequest(request, response);
                        return null;
                    }
                }
                try
                {
                    // Embedded widgets skip the dashboard ownership check entirely. A failure
                    // while checking becomes a generic error response rather than an exception.
                    if(!isEmbed){
                        
                        if(!UserApiUtil.getInstance().isDashboardAccessibleForUser(dashboardId))
                        {
                            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")+", widgetId: "+wID));
                            return null;
                        }
                    }
                }
                catch(Exception ex)
                {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
                    return null;
                }
                // This reuses the parameters already built on a reporting server so
                // getWidgetParams is not called twice.
                widgetParameters = widgetParameters == null ? this.getWidgetParams(request) : widgetParameters;
            }
            widgetParameters.request = request;
            widgetParameters.response = response;
            widgetParameters.apiVersion = "v2";
           
            // With a single widget, a denied report ends the request with a not-authorised
            // message. With several widgets, the denied one gets an empty map and the loop moves
            // on.
            if(!isReFrmCS && widgetParameters.userName != null && !widgetParameters.widgetDataSource.checkUserAccess(widgetParameters.reportID, widgetParameters.userName)) {
                if(tempArr.length==1){
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.dashboards.errorMsg.notauth")));
                    return null;
                }
                widgetDataMap.put(wID, toRet);
                continue;
            }
             
            // WidgetType is set here from loadType and overwritten at 128 once the response may
            // supply a graphType.
            toRet.put("Name",widgetParameters.widgetName); 
            toRet.put("Period",widgetParameters.parameterMap.get("time"));
            toRet.put("WidgetName", NmsUtil.GetString(widgetParameters.name));           
            toRet.put("WidgetType",widgetParameters.loadType);
            WidgetResponse widgetResponse = (WidgetResponse)widgetParameters.widgetDataSource.generateWidget(widgetParameters);
            String widgetType = null;
            HashMap wAddiResp = null;
            // The additional data is copied into a new map. Its graphType, when present, takes
            // precedence over loadType as the reported widget type.
            if(widgetResponse.additionalRespData!=null){
                wAddiResp = new HashMap();
                wAddiResp.putAll(widgetResponse.additionalRespData);
                widgetType = (String) wAddiResp.get("graphType");
            }
            toRet.put("WidgetHeaders",widgetResponse.headers);
            toRet.put("WidgetAdditionalData",wAddiResp);
            toRet.put("WidgetType",widgetType != null ? widgetType :widgetParameters.loadType);
            toRet.put("WidgetForwardPage",widgetResponse.forward);
            toRet.put("WidgetData",widgetResponse.reportData);
            // Only these three named widgets, and only when drawn as pie charts, are flagged so
            // the client shows percentages.
            if((toRet.get("Name").equals("widget.name.dnsstatuswidget") || toRet.get("Name").equals("widget.name.adstatuswidget") || toRet.get("Name").equals("widget.name.devicetypewidget")) && toRet.get("WidgetType").equals("PieChart")){
                toRet.put("Percentage", true);
            }
            // Tabular widget types get their column names and models from the API grid container,
            // if it has an entry for this widget name. Otherwise GridWidget is an empty object.
            if(toRet.get("WidgetType").equals("Grid")||toRet.get("WidgetType").equals("Summary") ||toRet.get("WidgetType").equals("verticalBarTable") ){
                JSONObject gridElements = new JSONObject();
                Map gridWidgetMap = APIUtil.getInstance().getAPIGridContainer();
                JSONObject tempObj = new JSONObject();
                if(gridWidgetMap.containsKey(widgetParameters.widgetName)){
                    gridElements = (JSONObject) gridWidgetMap.get(widgetParameters.widgetName);
                    JSONArray arr = gridElements.getJSONArray("colNamesList");
                    List list = new ArrayList();
                    for(int i=0;i<arr.length();i++){
                        String colName=arr.getString(i);
                        // A name is first translated through NmsUtil. If that leaves it unchanged,
                        // I18nUtil is tried as a second lookup.
                        if(!"".equals(colName)){colName = NmsUtil.GetString(colName);}
                        if(colName.equals(arr.getString(i))) {
                            colName = I18nUtil.getMsg(colName);
                        }
                        
                        list.add(colName);
                    }
                    tempObj.put("colNamesList", list);
                    tempObj.put("colModelList", gridElements.get("colModelList"));
                }
                toRet.put("GridWidget", tempObj);
            }
            
        }
        catch(DataNotFoundException dnfe) {
            OpManagerLogger.printErr(4, "DataNotFound exception occurs while getting WidgetData ", dnfe);
        }
        catch(WidgetException we) {
            OpManagerLogger.printErr(4, "Widget exception occurs while getting WidgetData ", we);
        }
        catch(Exception e) {
            OpManagerLogger.printErr(4, "Exception occurs while getting WidgetData ", e);
           
        }
        widgetDataMap.put(wID, toRet);
        }
        return widgetDataMap;
    }  
    @Override
public void getDashBoardsForCCTV(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
         // On an MSP central server, users flagged as MSP customers are refused with error 5050
         // before any CCTV data is read.
         if(NmsUtil.isMSPCentral){
            OpManagerAPICache apicache = (OpManagerAPICache) OpManagerCache.getInstance().get("userIdcache", util.getUserId(), true);
            if(apicache.isMSPCustomer()){
               params.resp.sendResponse(response,params.resp.getErrorResponse(5050,NmsUtil.GetString("webclient.general.noprivilege")));
               return;
            }
        }
        String cctvID = request.getParameter("cctvID");
        Map cctvProps = new HashMap();
        // Without a cctvID, "-1" is used with an empty dashboardIDs vector. Otherwise name, time
        // value and description come from indexes 0, 1 and 2 of the returned array.
        if(cctvID==null){
            cctvID = "-1";
            cctvProps.put("dashboardIDs",new Vector());
        }
        else {
            String[] cctvName = CCTVUtil.getInstance().getCCTVName(cctvID);
            cctvProps.put("cctvName", NmsUtil.GetString(cctvName[0]));
            cctvProps.put("cctvDescription",NmsUtil.GetString(cctvName[2]));
            cctvProps.put("timeVal", cctvName[1]);
            Vector dashBoardIds = CCTVUtil.getInstance().getDashIDs(cctvID);
            cctvProps.put("dashboardIDs", dashBoardIds);
        }
        // The full dashboard list is always fetched for the resolved ID, including "-1", so the
        // client can offer choices for a new CCTV.
        List dashboardList = this.dbUtil.getCCTVDashboards(cctvID);
        cctvProps.put("dashboardList", dashboardList);
        params.resp.sendResponse(response, this.util.mapToJSON(cctvProps));
    }
    
}
