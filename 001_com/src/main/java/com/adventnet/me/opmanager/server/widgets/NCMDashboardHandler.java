/*
 * Builds dashboard widget responses that describe a configured API-backed grid instead of carrying
 * row data, and saves and shows the widget's grid settings in its edit form. generateWidget picks
 * a grid id from the widget name and from the addnlParams keys widgetType and gridId. fetchData
 * then wraps the description built by getApiClientGridDetails in a one-element list. showEdit
 * copies the saved widgetType and gridId rows of AddnlReportParams into request attributes, along
 * with the type-to-grid map from setTypeListInRequest, and saveEdit writes request values back
 * into those same rows.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.ApiClientGrid;
import com.adventnet.ncm.api.ApiClientGridManager;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMDashboardHandler extends DefaultWidgetDataSource {

    /**
     * View name set on each response this handler builds itself; a cached response is returned
     * exactly as it was stored.
     */
    protected String widgetForward = "NCMWidget";

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        // On a collector server, a request whose reqFrm parameter is not "cServ" (ignoring case)
        // is first answered from the report cache keyed by reportID, and only a cache miss goes on
        // to build a fresh response.
        if (NFAEEUtil.getInstance().isCollectorServer() && !"cServ".equalsIgnoreCase(params.request.getParameter("reqFrm"))) {
            OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
            WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID);

            if (cachedRep != null) {
                OpManagerLogger.printLog(1, "[MonitorsNodeReport]::" + params.reportID + "::cache response is " + cachedRep.reportData);
                return cachedRep;
            }
        }
        WidgetResponse toRet = new WidgetResponse();
        String widgetName = params.widgetName;
        String gridIdStr="";
        String jqgridStr = "jqgrid";
        // The main dashboard widget is handled as the backup type, and its grid defaults to the
        // all-backups list unless addnlParams supplies a gridId.
        if("widget.name.mainNCMDashboards".equals(widgetName)){
                widgetName = "widget.type.backup";
                gridIdStr = "DEBackupsAllList";
        }
        // Each of the three firmware vulnerability widgets maps to its own grid id; any other
        // widget name leaves gridIdStr empty unless addnlParams sets it.
        if(widgetName.equals("widget.name.firmVulHighVulDevices")){
            gridIdStr = "FirmVulDeviceDashGrid";
        }else if(widgetName.equals("widget.name.firmVulHighRiskVulnerabilities")){
            gridIdStr = "FirmwareVulnerabilityDashBoard";
        }else if(widgetName.equals("widget.name.firmVulHighRiskFirmwares")){
            gridIdStr = "FirmVulVersionDashGrid";
        }
        // Saved widget settings override the defaults above: widgetType replaces the default
        // "jqgrid" display kind and gridId replaces the chosen grid.
        if (params.addnlParams != null) {
            if(params.addnlParams.get("widgetType") != null){
                jqgridStr = params.addnlParams.get("widgetType").toString();
            }
            if(params.addnlParams.get("gridId") != null){
                gridIdStr = params.addnlParams.get("gridId").toString();
            }
        }
        // Grid details are fetched when the display kind is jqgrid or when the name is one of the
        // six widget.type values also keyed in setTypeListInRequest. For example, widgetType
        // "chart" with name "widget.type.eol" still fetches, while widgetType "chart" with a
        // firmware widget name does not, and reportData then stays null.
        boolean gridFlag = "jqgrid".equals(jqgridStr);
        boolean isWidgetName = "widget.type.conflict".equals(widgetName)|| "widget.type.change".equals(widgetName) 
                                || "widget.type.compliance".equals(widgetName) || "widget.type.backup".equals(widgetName) 
                                || "widget.type.eol".equals(widgetName) || "widget.type.baselineRunning".equals(widgetName);
        
       
        List dataList = null;
        if(gridFlag || isWidgetName){
                dataList = fetchData(gridIdStr);
        }       
        toRet.reportData = dataList;
        toRet.forward = widgetForward;
        HashMap addnlParams = new HashMap();
        // The response is always tagged with type remoteGrid, whether or not grid details were
        // fetched.
        addnlParams.put("type", "remoteGrid");
        toRet.additionalRespData = addnlParams;
        return toRet;
    }
    
    /**
     * Returns a list holding exactly one map; for an unknown grid id that map is empty, so the
     * list itself is never empty.
     */
    private List fetchData(String gridId) throws DataNotFoundException {
        List data = new ArrayList();
        data.add(getApiClientGridDetails(gridId));
        return data;
    }
    
    /**
     * Copies the grid's id, API and data URLs, remote flag, time-filter parameter and column name
     * and model lists into a plain map under fixed keys; returns an empty map when
     * ApiClientGridManager has no grid for the id.
     */
    private Map getApiClientGridDetails(String gridId) {
        Map resultMap = new HashMap();
        ApiClientGrid apiClientGrid = ApiClientGridManager.getInstance().getApiClientGrid(gridId);
        if (apiClientGrid != null) {
            resultMap.put("id", apiClientGrid.getGridId());
            resultMap.put("apiUrl", apiClientGrid.getApiURL());
            resultMap.put("remote", apiClientGrid.isRemote());
            resultMap.put("dataUrl", apiClientGrid.getDataURL());
            resultMap.put("timefilterParam", apiClientGrid.getTimefilterParam());
            resultMap.put("colNamesList", apiClientGrid.getColNamesLists());
            resultMap.put("colModelList", apiClientGrid.getColModelList());
        }
        return resultMap;
    }

    /**
     * Loads the widget's stored data object by association id, fills the request with the saved
     * widget type, the full type-to-grid map and the saved grid id, and returns the "editRange"
     * view name. A DataAccessException is logged and rethrown as WidgetException.
     */
    @Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setTypeInRequest(widgetDO, request);
            setTypeListInRequest(request);
            setEntityTypeInRequest(widgetDO, request);
            return "editRange";
        } catch (DataAccessException e) {
            OpManagerLogger.printLog(1, "NCM Top N widget Exception:::" + e);
            throw new WidgetException(e);
        }
    }

    /**
     * Applies the request's widgetType and entityType values to the loaded data object and
     * persists both with one DataAccess.update call; a request missing either value leaves that
     * setting untouched.
     */
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setTypeInDO(toUpdate, request);
            setSubTypeInDO(toUpdate, request);
            DataAccess.update(toUpdate);
        } catch (DataAccessException e) {
            OpManagerLogger.printLog(1, "NCM Top N widget Exception:::" + e);
            throw new WidgetException(e);
        }
    }
     /**
      * Upserts the widgetType row: the first existing AddnlReportParams row with that key gets the
      * new value, otherwise a row is added whose ID comes from the widgetID request parameter. A
      * missing or non-numeric widgetID makes Long.valueOf throw NumberFormatException, which the
      * DataAccessException handler in saveEdit does not catch.
      */
     private void setTypeInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        String type = request.getParameter("widgetType");
        if (type != null && !"".equals(type)) {
            Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "widgetType", QueryConstants.EQUAL));
            if (typeItr.hasNext()) {
                Row typeRow = (Row) typeItr.next();
                typeRow.set("VALUECOLUMN", type);
                widgetDo.updateRow(typeRow);
            } else {
                Row typeRow = new Row("AddnlReportParams");
                typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
                typeRow.set("KEYCOLUMN", "widgetType");
                typeRow.set("VALUECOLUMN", type);
                widgetDo.addRow(typeRow);
            }
        }
    }
     /**
      * Same upsert as setTypeInDO, but the value comes from the entityType request parameter and
      * is stored under the key gridId, the key setEntityTypeInRequest reads back.
      */
     private void setSubTypeInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        String type = request.getParameter("entityType");
        if (type != null && !"".equals(type)) {
            Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "gridId", QueryConstants.EQUAL));
            if (typeItr.hasNext()) {
                Row typeRow = (Row) typeItr.next();
                typeRow.set("VALUECOLUMN", type);
                widgetDo.updateRow(typeRow);
            } else {
                Row typeRow = new Row("AddnlReportParams");
                typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
                typeRow.set("KEYCOLUMN", "gridId");
                typeRow.set("VALUECOLUMN", type);
                widgetDo.addRow(typeRow);
            }
        }
    }
     
    /**
     * Exposes the first saved widgetType value as the selectedWidgetType attribute; nothing is set
     * when no such row exists.
     */
    private void setTypeInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "widgetType", QueryConstants.EQUAL));
        if (typeItr.hasNext()) {
            Row typeValRow = (Row) typeItr.next();
            request.setAttribute("selectedWidgetType", typeValRow.get("VALUECOLUMN").toString());
        }
    }
    /**
     * Exposes the first saved gridId value as selectedEntityType, so the edit form sees, under the
     * entity-type name, what saveEdit stored from entityType.
     */
    private void setEntityTypeInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "gridId", QueryConstants.EQUAL));
        if (typeItr.hasNext()) {
            Row typeValRow = (Row) typeItr.next();
            request.setAttribute("selectedEntityType", typeValRow.get("VALUECOLUMN").toString());
        }
    }
     
    /**
     * Publishes, as the widgetType request attribute, a map from each of the six widget.type names
     * to the grid ids the edit form can offer for it; the lists are rebuilt on every call.
     */
    private void setTypeListInRequest(HttpServletRequest request) {
        List conflictList = new ArrayList();
        conflictList.add("DEConflictsList");
        conflictList.add("DEConflictsNAList");
        
        List changeList = new ArrayList();
        changeList.add("DEConfigsChangeList");
        changeList.add("DEConfigsChangeAuthList");
        changeList.add("DEConfigsChangeUnAuthList");
        
        List complianceList = new ArrayList();
        complianceList.add("DEResourcePoliciesStausTable");
        complianceList.add("DECompliancePolicyList");
        complianceList.add("DEcomplianceRGroupsList");
        complianceList.add("DEComplianceRulesList");
        new ArrayList();
        complianceList.add("DEPCIALLReviewsList");
        complianceList.add("DEPCIMyReviewsList");
        
        List backupList = new ArrayList();
        backupList.add("DEBackupsAllList");
        backupList.add("DEBackupsLastList");
        backupList.add("DEBackupScheduleList");
        
        List eolList = new ArrayList();
        eolList.add("DEEOLDevicesList");
        eolList.add("DEEOLNADeviceList");
        
        List baseRunningList = new ArrayList();
        baseRunningList.add("DEBaseRunningConflictList");
        baseRunningList.add("DEBaseRunningConflictNAList");

        Map<String,List> typeMap = new HashMap<>();
        typeMap.put("widget.type.conflict", conflictList);
        typeMap.put("widget.type.change", changeList);
        typeMap.put("widget.type.compliance", complianceList);
        typeMap.put("widget.type.backup", backupList);
        typeMap.put("widget.type.eol", eolList);
        typeMap.put("widget.type.baselineRunning", baseRunningList);
        request.setAttribute("widgetType", typeMap);
    }
}
