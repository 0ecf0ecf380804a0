/*
 * Builds chart data for self-monitoring performance widgets and serves their edit form.
 * generateWidget calls getZChartData, which turns the widget name into a monitor type through
 * getWidgetType and then picks one data source: poll rate, log rate, backup rate, flow rate,
 * utilization graphs, or per-probe central collection graphs. Probe-specific widgets (events
 * received, modules loaded, tables archived) depend on probeMap, a customer ID to name map read
 * from CustomerInfo. showEdit fills request attributes for the time picker and the selected probe,
 * and saveEdit writes the chosen time period and probe ID back into the widget's DataObject and
 * persists it.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.api.DiagnosticsApiUtil;
import com.adventnet.me.opmanager.server.api.handler.DiagnosticsApiHandler;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.beans.FlowRateUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WidgetDataSource impl for system performance data
 *
 */

public class SystemPerformanceWidgets extends DefaultWidgetDataSource {

    /**
     * Maps CUSTOMERID, as a string, to CUSTOMERNAME. It stays null until the constructor (server
     * role 1) or a later getProbeMap call fills it. getZChartData, setProbeNameInRequest and
     * setProbeListInDO all read this shared instance state.
     */
    private Map<String,String> probeMap = null; 
    public SystemPerformanceWidgets() {
        // The map is loaded eagerly only when the server role is 1. Otherwise getZChartData or
        // showEdit loads it on first need.
        if (NmsUtil.getServerRole() == 1) {
            probeMap= getProbeMap();
        }
    }
    
    @Override
	public WidgetResponse generateWidget(WidgetParams params)
			throws DataNotFoundException {
    	WidgetResponse toRet = new WidgetResponse();
        // getZChartData logs its own exceptions rather than throwing them, so reportData is always
        // a map holding "chartData" and "xyTitles".
        toRet.reportData= getZChartData(params);
        toRet.forward= "sysPerfomance";
        return toRet;
	}
    
    /**
     * Besides returning the map, this replaces the probeMap field with a fresh HashMap before
     * querying. If the query fails, the field ends up empty or partly filled rather than null.
     * Keys come from getObject(1).toString(), so a numeric ID becomes its decimal string and can
     * match a string probeId parameter.
     */
    private Map<String, String> getProbeMap() {
        ResultSet rs = null;
        probeMap = new HashMap<String, String>();
        try{
            String query = "select CUSTOMERID,CUSTOMERNAME from CustomerInfo";
            rs = NmsUtil.relapi.query(query);
            while (rs.next()) {
                String id = rs.getObject(1).toString();
                probeMap.put(id, rs.getString(2));
            }
        } catch(Exception e){
            OpManagerLogger.DAIO_ERR.logException(e, 3);
        } finally{
            // The result set is closed in finally whether or not the read succeeded, and any
            // failure while closing is ignored.
            if(rs != null){
                try{
                    rs.close();
                }catch (Exception e){}
            }
        }
        return probeMap;
    }

    /**
     * Splits the widget's additional criteria into a plugin-descriptor part and an instance part.
     * For example, "A and B" gives pdCrit "A" and instance "B". Without "and", the whole string is
     * pdCrit and instance stays empty.
     */
    private List getUtilizationDetails(WidgetParams params, long startTime, long endTime)  throws Exception {
        String crit = getCriteria(params.reportID);
        String instance = "";
        String pdCrit = "";
        //We are checking that crit contain only PluginDescriptor Crit or not
        if(crit.contains("and")) {
            String[] critArr = crit.split(" and ");
            pdCrit = critArr[0];
            instance = critArr[1];
        }else {
            pdCrit = crit;
        }
        
        // The request's apiKey parameter is passed through to SelfMonitoringUtil. Only the
        // "graphData" entry of the returned map is used as the chart series list.
        Map<String, List> sysPerfMap = SelfMonitoringUtil.getInstance().getSysPerfGraphData(pdCrit, instance, startTime, endTime,(String)params.request.getParameter("apiKey"));
        List utilDataList = sysPerfMap.get("graphData");
        
        return utilDataList;
    }

    /**
     * Starts from default axis titles (time against percentage) and an empty list, then lets the
     * first matching branch replace both. A monitor name that matches no branch yields an empty
     * chart.
     */
    private Map getZChartData(WidgetParams params) {
        
        long startTime = params.time.startTime;
        long endTime = params.time.endTime;
        // The diagnostics rate methods take Timestamps, while the poll-rate and flow-rate sources
        // take the raw millisecond values.
        Timestamp t1 = new OpManagerTimeStamp(startTime);
        Timestamp t2 = new OpManagerTimeStamp(endTime);
        List smDataList = new ArrayList();
        String[] xyTitles = {NmsUtil.GetString("webclient.general.time"), NmsUtil.GetString("Percentage")};
        try {
            // Known name fragments map to monitor names, and any other widget name is returned
            // unchanged. That is why the contains checks below can test fragments such as
            // "actualPolls" directly.
            String monName = getWidgetType(params.widgetName);
            if (monName.contains("actualPolls")) {
                xyTitles[1] = NmsUtil.GetString("webclient.support.Load.Unit");
                smDataList = new DiagnosticsApiHandler().fetchPollRateData(startTime, endTime);
            } else if (monName.contains("fwaLogsRate")) {
                xyTitles[1] = NmsUtil.GetString("logs/sec");
                smDataList = new DiagnosticsApiHandler().getFAFlowRate(t1,t2);
            } else if (monName.contains("ncmBackUpRate")) {
                xyTitles[1] = NmsUtil.GetString("webclient.selfmonitoring.backupsperhr");
                smDataList = new DiagnosticsApiHandler().getNCMBackupRate(t1,t2);
            }else if(monName.contains("nfaFlowRate")){
            	xyTitles[1] = NmsUtil.GetString("webclient.widget.value");
                // Flow rate comes back as bare data, so it is wrapped here as a single series map
                // with axis order 0 and a localized series name. The other sources already return
                // lists of series.
                Map nfaFlowMap = new HashMap();
                nfaFlowMap.put("yaxiscolumnorder", 0);
                nfaFlowMap.put("seriesname", NmsUtil.GetString("webclient.selfmonitoring.flowrate"));
                nfaFlowMap.put("data", FlowRateUtil.getInstance().getFlowRate(startTime, endTime));
                smDataList.add(nfaFlowMap);
            }
            else if(((monName.equals("CpuUtilization")) || (monName.equals("MemoryUtilization")) 
            		|| (monName.equals("DiskSpaceMonitor"))) || monName.contains("threadCount") || monName.contains("dbConnectionCount")) {
                smDataList=getUtilizationDetails(params, startTime,endTime);
                // Of the three utilization monitors, only disk space changes the y title, adding a
                // GB suffix. CPU and memory keep the percentage title.
                if (monName.equals("DiskSpaceMonitor")) {
                    xyTitles[1] = NmsUtil.GetString("webclient.widget.value") + "(GB)";
                }
                else if (monName.contains("threadCount") || monName.contains("dbConnectionCount")) {
                	xyTitles[1] = NmsUtil.GetString("webclient.widget.value");
                }
            }
            else if (monName.equals("EventsReceived") || monName.contains("ModulesLoaded") 
            		|| monName.contains("ArchivedData")) {
                    // The map is reloaded when null or empty, so a probe added after construction
                    // can still be found.
                    String probeId = (String)params.addnlParams.get("probeId");
                    if(probeMap == null || probeMap.size() == 0)
                    {
                        probeMap = getProbeMap();
                    }
                    if(probeMap != null && probeMap.size() > 0)
                    {
                            String probeName = probeMap.get(probeId);
                            //unknown probe id: fall back to the first probe
                            if(probeName == null)
                                {
                                    // With an unknown probe ID, the fallback is whichever entry
                                    // the HashMap iterator yields first; HashMap gives no defined
                                    // order.
                                    Map.Entry<String,String> entry = probeMap.entrySet().iterator().next(); 
                                    probeName = entry.getValue();
                                }
                            // Central data is keyed first by monitor name and then by probe name.
                            // If the monitor entry is missing, the resulting NullPointerException
                            // is caught below and the list stays empty. If only the probe entry is
                            // missing, chartData becomes null.
                            Map<String,Map<String,List>> centralDataMap = DiagnosticsApiUtil.getInstance().getDataCollectionGraphsForCentral(startTime,endTime,monName);
                            Map<String,List> monDataMap = centralDataMap.get(monName);
                            smDataList = monDataMap.get(probeName);
                    }
            }
            
        } catch (Exception e) {
            // Every failure in the branches above is logged and swallowed, so the widget still
            // renders with whatever smDataList holds at that point.
            OpManagerLogger.DAIO_ERR.logException(e, 3);
        }
        // LinkedHashMap keeps chartData ahead of xyTitles in iteration order.
        Map toRet = new LinkedHashMap();
        toRet.put("chartData", smDataList);
        toRet.put("xyTitles", xyTitles);
        return toRet;
    }
    
    private String getCriteria(Long widgetAssocID) throws DataAccessException {
        return WidgetUtil.getAdditionalCriteria(widgetAssocID);
    }
    
    /**
     * The first matching fragment wins, in the order listed. For example, a name containing
     * "freeDiskSpace" becomes "DiskSpaceMonitor", which getZChartData then compares with equals.
     */
    private String getWidgetType(String widgetName) throws Exception {
        String widgetType = widgetName;
        if(widgetName.contains("cpuUtilization")) {
            widgetType = "CpuUtilization";
        }else if(widgetName.contains("memUtilization")) {
            widgetType = "MemoryUtilization";
        }else if(widgetName.contains("freeDiskSpace")) {
            widgetType = "DiskSpaceMonitor";
        }
        else if(widgetName.contains("eventsReceived")) {
            widgetType = "EventsReceived";
        } else if(widgetName.contains("modulesLoaded")) {
            widgetType="ModulesLoaded";
        } else if(widgetName.contains("tablesArchived")) {
            widgetType="ArchivedData";
        }
        
        return widgetType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource#showEdit
     * (java.lang.Long, javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            // probeMap is reloaded on every edit request, so the probe choices match the current
            // CustomerInfo rows.
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setTimeInRequest(toUpdate, request);
            probeMap =  getProbeMap();
            boolean isProbeSpecific = isProbeSpecific(toUpdate);
            if (isProbeSpecific) {
                setProbeNameInRequest(toUpdate, request);
                
            }
            return "editRange";
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }
    /**
     * customerId defaults to the first probeMap key and is overwritten when the widget has a
     * stored AddnlReportParams row whose KEYCOLUMN matches "probeId". The first map entry is read
     * unconditionally, so probeMap must hold at least one entry.
     */
    private void setProbeNameInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        Map.Entry<String,String> entry = probeMap.entrySet().iterator().next(); 
        request.setAttribute("customerId", entry.getKey());
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "probeId", 0));
        if(typeItr.hasNext()) {
            Row typeValRow = (Row) typeItr.next();
            String probeId = typeValRow.get("VALUECOLUMN").toString();
            request.setAttribute("customerId", probeId);
        }
        
    }
    /**
     * Fills parallel key and label arrays, aligned by index, for the time picker. Only the
     * flow-rate widget gets the extra "forever" option, giving 11 entries instead of 10.
     */
    private void setTimeInRequest(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        Row widgetRow = widgetDO.getRow("Widget");
        Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
        Row tempRow = null;
        String[] timeList = null;
        String[] timeListValue = null;;
        if ("widget.name.nfaFlowRate".equalsIgnoreCase((String) widgetRow.get("WIDGETNAME"))) {
        	 timeList =
        		          new String[] { "onehour", "twohours", "fourhours", "sixhours", "twelvehours", "twfourhours", "Today", "Yesterday",
        		                  "thisweek", "Last_7_Days", "forever" };
        		      timeListValue =
        		          new String[] { NmsUtil.GetString("webclient.reports.timeframe.last1hr"), NmsUtil.GetString("webclient.reports.timeframe.last2hrs"),
        		                  NmsUtil.GetString("webclient.reports.timeframe.last4hrs"), NmsUtil.GetString("webclient.reports.timeframe.last6hrs"),
        		                  NmsUtil.GetString("webclient.reports.timeframe.last12hrs"), NmsUtil.GetString("webclient.reports.timeframe.last24hrs"),
        		                  NmsUtil.GetString("webclient.reports.topN.today"), NmsUtil.GetString("webclient.reports.topN.yesterday"),
        		                  NmsUtil.GetString("webclient.reports.timeframe.thisweek"), NmsUtil.GetString("webclient.reports.topN.last7days"),
        		                  NmsUtil.GetString("webclient.action.suppressalarms.period.forever") };
        } else {
        	 timeList =
        		          new String[] { "onehour", "twohours", "fourhours", "sixhours", "twelvehours", "twfourhours", "Today", "Yesterday",
        		                  "thisweek", "Last_7_Days" };
        		      timeListValue =
        		          new String[] { NmsUtil.GetString("webclient.reports.timeframe.last1hr"), NmsUtil.GetString("webclient.reports.timeframe.last2hrs"),
        		                  NmsUtil.GetString("webclient.reports.timeframe.last4hrs"), NmsUtil.GetString("webclient.reports.timeframe.last6hrs"),
        		                  NmsUtil.GetString("webclient.reports.timeframe.last12hrs"), NmsUtil.GetString("webclient.reports.timeframe.last24hrs"),
        		                  NmsUtil.GetString("webclient.reports.topN.today"), NmsUtil.GetString("webclient.reports.topN.yesterday"),
        		                  NmsUtil.GetString("webclient.reports.timeframe.thisweek"), NmsUtil.GetString("webclient.reports.topN.last7days") };
        }
        // Widgets that are not time-based get no time attributes at all. The free VM Manager Plus
        // edition uses WidgetUtil's own lists instead of the arrays built above.
        if (((Boolean) widgetRow.get("TIMEBASED")).booleanValue()) {
            if ((NmsUtil.isVMManagerPlus) && (NmsUtil.isFreeEdition)) {
                request.setAttribute("timeLists", WidgetUtil.timeListForVMManagerPlus);
                request.setAttribute("timeListValues", WidgetUtil.timeListValueForVMManagerPlus);
            }
            else {
                request.setAttribute("timeLists", timeList);
                request.setAttribute("timeListValues", timeListValue);
            }
            // The stored period is looked up through the widget association row. When none is
            // stored, the picker falls back to "twfourhours".
            if ((tempRow = widgetDO.getRow("ReportDefaultTimePeriod", widgetAssocRow)) != null) {
                request.setAttribute("time", tempRow.get("TIMEPERIOD").toString());
            }
            else {
                request.setAttribute("time", "twfourhours");
            }
        }            
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource#saveEdit
     * (java.lang.Long, javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            // All row changes are made inside this DataObject first, and the single
            // DataAccess.update at the end persists time and probe edits together.
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setTimeInDO(toUpdate, request);
            boolean isProbeSpecific = isProbeSpecific(toUpdate);
            if(isProbeSpecific){
                setProbeListInDO(toUpdate, request);
            }
            DataAccess.update(toUpdate);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    /**
     * The time period always gets TIMEWINDOW "0-24". A new row takes REPORTID from the widgetID
     * request parameter; if that parameter is missing or not numeric, Long.valueOf throws a
     * NumberFormatException, which saveEdit does not wrap.
     */
    private static void setTimeInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        Row widgetRow = widgetDO.getRow("Widget");
        Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
        if (((Boolean) widgetRow.get("TIMEBASED")).booleanValue()) {
            Row repDefTimeRow = widgetDO.getRow("ReportDefaultTimePeriod", widgetAssocRow);
            if (repDefTimeRow != null) {
                repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
                repDefTimeRow.set("TIMEWINDOW", "0-24");
                widgetDO.updateRow(repDefTimeRow);
            }
            else {
                repDefTimeRow = new Row("ReportDefaultTimePeriod");
                repDefTimeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
                repDefTimeRow.set("TIMEWINDOW", "0-24");
                widgetDO.addRow(repDefTimeRow);
            }
        }
    }

    /**
     * probeMap is not reloaded here, so it holds whatever the constructor, showEdit or
     * getZChartData left. An empty or missing customerId falls back to the first map key, provided
     * the map is non-empty.
     */
    private void setProbeListInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        String probeId = request.getParameter("customerId");
        if((probeId == null || "".equals(probeId)) && probeMap != null && !probeMap.isEmpty())
        {
            Map.Entry<String,String> entry = probeMap.entrySet().iterator().next(); 
            probeId=entry.getKey();
        }
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "probeId", 0));
        // An existing probeId row is updated in place, so each widget keeps at most the one row
        // this code finds.
        if (typeItr.hasNext()) {
            Row typeRow = (Row) typeItr.next();
            typeRow.set("VALUECOLUMN", probeId);
            widgetDo.updateRow(typeRow);
        }
        else {
            Row typeRow = new Row("AddnlReportParams");
            typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
            typeRow.set("KEYCOLUMN", "probeId");
            Map.Entry<String,String> entry = probeMap.entrySet().iterator().next(); 
            typeRow.set("VALUECOLUMN",entry.getKey());
            widgetDo.addRow(typeRow);
        }
        
    }
    
    /**
     * Checks the same three lowercase fragments that getWidgetType maps to EventsReceived,
     * ModulesLoaded and ArchivedData. With no Widget row, the name stays empty and the result is
     * false.
     */
    private boolean isProbeSpecific(DataObject widgetDo) throws DataAccessException {
        String name = "";
        Iterator it = widgetDo.getRows("Widget");
        if(it.hasNext()) {
          Row widgetRow = (Row) it.next();
          name = (String) widgetRow.get("WIDGETNAME");
        }
        if(name.contains("eventsReceived") || name.contains("modulesLoaded") || name.contains("tablesArchived")) {
          return true;
        }
        return false;
    }
    
    
    
}
