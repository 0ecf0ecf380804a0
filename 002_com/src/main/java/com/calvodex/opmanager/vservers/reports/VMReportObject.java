/*
 * Builds virtual machine, virtual host and top report responses on top of IpslaReportObject,
 * filling and reading its inherited query maps, table and chart fields. The VM and host generate
 * methods first pick a device from the list visible to the user and site. generateReportCommon
 * then resolves the report type, loads its column and label settings into shared fields and builds
 * the time range and output writer. Finally it runs the aggregate table, main table and chart
 * steps in that order. Each step calls the inherited initQueries and runs only the query maps left
 * non-empty, and summaryTable carries results between steps and into the export headers.
 */
package com.calvodex.opmanager.vservers.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.ipsla.reports.IpslaReportChartObject;
import com.adventnet.me.opmanager.ipsla.reports.IpslaReportObject;
import com.adventnet.me.opmanager.ipsla.reports.IpslaReportTableObject;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class VMReportObject extends IpslaReportObject {

    /**
     * The target host and VM ids are set by the factory or by the generate methods before any
     * query runs.
     */
    public String vHostId = "";
    public String vmId = "";
    /**
     * Copied from the request's customer id in generateReportCommon.
     */
    public Long siteID = null;
    public String stackedChartId = "";

    /**
     * Column, alias, y-axis label and chart title for the current report type; the factory fills
     * them from the type's property map, and generateReportCommon fills them again from the
     * resolved type.
     */
    public String colName = "",colAlias = "",yaxisLabel = "",chartTitle = "";
    public String aggTableDataQuery = "";
    /**
     * Query map for the aggregate table; getAggregateTableData runs it only when it is non-null
     * and non-empty, so a null value skips that table.
     */
    public Map aggTableDataQueryMap = null;

    /**
     * Group name handed to VMReportProps to list the report types offered with this one; it
     * defaults to empty.
     */
    public String reportGroup = "";
    public VMReportObject(TimeObject timeRange) {
        super(timeRange);
    }

    /**
     * Used by the factory's reflective instantiation, which sets the time range and ids
     * afterwards.
     */
    public VMReportObject(){
     //do nothing
    }
    /**
     * Applied to the aggregate table after its rows are set; it is empty here, so the table keeps
     * its default properties unless a subclass overrides it.
     */
    @SuppressWarnings("unchecked")
    protected void initAggregateTableProps(IpslaReportTableObject tableObj) {
        //Do nothing
    }

    /**
     * Rebuilds the shared dialList on every call, holding at most one dial built from
     * dial1QueryMap, so the list is empty when that map is empty.
     */
    @SuppressWarnings("unchecked")
    @Override
        public List getDials(PrintWriter out) {
        initQueries();
        dialList.clear();

        if (dial1QueryMap != null && !dial1QueryMap.isEmpty()) {
            IpslaReportChartObject dialSD = createDial1(out);
            setDialValue(dialSD);
            dialList.add(dialSD.getAttributes());
        }
        return dialList;
    }

    /**
     * Returns an empty map when no aggregate query is set; otherwise it replaces summaryTable and
     * tableData with the aggregate rows, which getTableData later overwrites when its own query
     * map is non-empty.
     */
    public Map getAggregateTableData(){
        initTableProps();
        initQueries();
        Map tableAttributes = new HashMap();

        if(aggTableDataQueryMap != null && !aggTableDataQueryMap.isEmpty()){
            summaryTable = new IpslaReportTableObject();
            tableData = IPSLADBUtil.executeQuery(aggTableDataQueryMap);
            summaryTable.setData(tableData);
            initAggregateTableProps(summaryTable);
            tableAttributes = summaryTable.getAttributes();
        }
        return tableAttributes;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map getTableData() {
        initTableProps();
        initQueries();

        if(tableDataQueryMap != null && !tableDataQueryMap.isEmpty()) {
            summaryTable = new IpslaReportTableObject();
            summaryTable.reportId = reportId;
            tableData = IPSLADBUtil.executeQuery(tableDataQueryMap);
            summaryTable.setData(tableData);
            initTableProps(summaryTable);
        }
        // When tableDataQueryMap is empty, this reads whatever summaryTable already holds, such as
        // the aggregate table built just before in generateReportCommon.
        Map tableAttributes = summaryTable.getAttributes();
        return tableAttributes;
    }

    /**
     * Clears and refills chartList with up to two charts, one for each non-empty chart query map,
     * added chart 1 first.
     */
    @SuppressWarnings("unchecked")
    @Override
        public List getChartData(HttpSession session,PrintWriter out) {
        initQueries();
        chartList.clear();
        if(chart1QueryMap != null && !chart1QueryMap.isEmpty()) {
            IpslaReportChartObject chartObjSD = createChart1(session,out);
            chartList.add(chartObjSD.getAttributes());
        }
        if(chart2QueryMap != null && !chart2QueryMap.isEmpty()) {
            IpslaReportChartObject chartObjDS = createChart2(session,out);
            chartList.add(chartObjDS.getAttributes());
        }
        return chartList;
    }

    private IpslaReportChartObject createDial1(PrintWriter out) {
        initQueries();
        IpslaReportChartObject dial = createDial(dial1QueryMap,out);
        initDial1Props(dial);
        return dial;
    }

    /**
     * Runs the given query map and wraps the rows in a chart object with no time range or session,
     * tagged with the inherited monitor and report ids.
     */
    private IpslaReportChartObject createDial(Map qryMap,PrintWriter out) {
        List data = IPSLADBUtil.executeQuery(qryMap);
        IpslaReportChartObject dial = new IpslaReportChartObject(data, null,null, out);
        dial.monitorId = monitorId;
        dial.reportTag = reportId;
        dial.chartType = 8;
        return dial;
    }

    @SuppressWarnings("unchecked")
        private IpslaReportChartObject createChartInSnapshot(HttpSession session, PrintWriter out) {
        List dataSD = IPSLADBUtil.executeQuery(chart1QueryMap);
        IpslaReportChartObject chartObjSD = new IpslaReportChartObject(dataSD, timeObject, session, out);

        chartObjSD.reportTag = reportId;
        initSnapshotChartProps(chartObjSD);
        return chartObjSD;
    }

    /**
     * Returns an empty map, not null, when no chart 1 query is defined.
     */
    @SuppressWarnings("unchecked")
    public Map getSnapshotChartData(HttpSession session,PrintWriter out) {
        Map map = new HashMap();
        initQueries();
        if(chart1QueryMap != null && !chart1QueryMap.isEmpty()){
            IpslaReportChartObject chartObjSD = createChartInSnapshot(session, out);
            map = chartObjSD.getAttributes();
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private void initSnapshotChartProps(IpslaReportChartObject chartObjSD) {
        // Chart 1 properties are applied first, so the fixed 500 by 250 snapshot size overrides
        // any width and height they set.
        initChart1Props(chartObjSD);
        chartObjSD.width = 500;
        chartObjSD.height = 250;

    }

    /**
     * Takes the host from vmDeviceId and falls back to the first host in the visible list when the
     * parameter is empty or missing from that list. For example, a request for id 7 against a list
     * holding ids 3 and 5 reports on host 3. An empty device list leaves the requested id
     * unchanged.
     */
    public ReportResponse generateVHostReport(ReportParams repParams){
        vHostId = (String)repParams.parameterMap.get("vmDeviceId");
        String pervm = (String)repParams.parameterMap.get("perVM");
        Long siteIDTemp = repParams.customerId;
        String userName = repParams.userName;
        List  deviceList = null;
        deviceList = getVirtualDeviceList("vHostReports",siteIDTemp,userName);

        if ((vHostId == null || vHostId.equals("")) && deviceList!=null && deviceList.size()>0) {
            Properties props = (Properties) deviceList.get(0);
            vHostId = props.get("ID").toString();
        }

        boolean vmExistsInList = false;

        if ( deviceList!=null && deviceList.size()>0 ) {
            if (vHostId != null && !vHostId.equals("")) {
                Iterator itr = deviceList.iterator();
                while(itr.hasNext()){
                    Properties props = (Properties)itr.next();
                    // IDs are compared as strings, so the parameter must match the column value's
                    // toString form exactly.
                    String checkHost = (props.get("ID")).toString();

                    if(checkHost.equals(vHostId)){
                        vmExistsInList = true;
                        break;
                    }
                }
            }

            if(!vmExistsInList ){
                vHostId = ((Properties)deviceList.get(0)).get("ID").toString();
            }
        }


        // The host id is passed so that generateReportCommon adjusts the report-type list for this
        // host.
        ReportResponse toRet = generateReportCommon(repParams, vHostId);
        toRet.additionalRespData.put("repCategory","vHostReports");
        toRet.additionalRespData.put("deviceId",vHostId);
        toRet.additionalRespData.put("deviceName",VMMonitorReportsUtil.getMODisplayNameforID(vHostId));
        toRet.additionalRespData.put("moName",VMMonitorReportsUtil.getMONameforID(vHostId));
        toRet.additionalRespData.put("deviceList",deviceList);
        toRet.additionalRespData.put("perVM",pervm);
        toRet.pageDef = "vmreportspage";
        return toRet;
    }

    /**
     * Chooses the VM with the same fallback rules as the host report, then reports with the report
     * types of the host that VM runs on.
     */
    public ReportResponse generateVMReport(ReportParams repParams){
        vmId = (String) repParams.parameterMap.get("vmDeviceId");
        Long siteIDTemp = repParams.customerId;
        String userName = repParams.userName;
        List deviceList = null;
        deviceList = getVirtualDeviceList("vmReports",siteIDTemp,userName);

        if ((vmId == null || vmId.equals("")) && deviceList!=null && deviceList.size()>0) {
            Properties props = (Properties) deviceList.get(0);
            vmId = props.get("ID").toString();
        }

        boolean vmExistsInList = false;

        if( deviceList!=null && deviceList.size()>0 ) {
            if (vmId != null && !vmId.equals("")) {
                Iterator itr = deviceList.iterator();
                while(itr.hasNext()){
                    Properties props = (Properties)itr.next();
                    String checkVM = (props.get("ID")).toString();

                    if(checkVM.equals(vmId)){
                        vmExistsInList = true;
                        break;
                    }
                }
            }

            if(!vmExistsInList ){
                vmId = ((Properties)deviceList.get(0)).get("ID").toString();
            }
        }
        // Stays -1 when no VM id could be chosen, and "-1" is then passed on as the host id.
        Long vHostId = -1L;

        if(vmId != null){
            // vmId must parse as a number here; the VHOST_ID in that VM's properties selects the
            // host whose report types apply.
            Map vmMap = VMMonitorDBUtil.getVMProps(new Long(vmId));
            vHostId = (Long) vmMap.get("VHOST_ID");
        }

        ReportResponse toRet = generateReportCommon(repParams, String.valueOf(vHostId));
        toRet.additionalRespData.put("deviceList",deviceList);
        toRet.additionalRespData.put("deviceId",vmId);
        toRet.additionalRespData.put("deviceName",VMMonitorReportsUtil.getMODisplayNameforID(vmId));
        toRet.additionalRespData.put("moName",VMMonitorReportsUtil.getMONameforID(vmId));
        toRet.pageDef = "vmreportspage";
        return toRet;
    }

    /**
     * Top reports are not tied to a device, so no host id is passed and the related report types
     * are used as listed.
     */
    public ReportResponse generateTopReport(ReportParams repParams){
        ReportResponse toRet = generateReportCommon(repParams);
        toRet.additionalRespData.put("repCategory","VMwareTopReports");
        toRet.pageDef = "vmtopreportspage";
        return toRet;
    }




    public ReportResponse generateReportCommon(ReportParams repParams) {
        return generateReportCommon(repParams,null);
    }

    public ReportResponse generateReportCommon(ReportParams repParams, String vHostId){

        String vmRepType = (String) repParams.parameterMap.get("vmReportType");
        List repTypesList = VMReportProps.getInstance().getRelatedReportTypes(reportGroup);
        if(vHostId != null && vHostId.length() > 0) {
            repTypesList = VMMonitorReportsUtil.manipulateReportTypesForHyperVServer(vHostId, repTypesList);
        }

        // With no vmReportType parameter, the first related type's "key" property is used.
        if ((vmRepType == null || vmRepType.equals("")) && repTypesList!=null && repTypesList.size()>0) {
            Properties props = (Properties) repTypesList.get(0);
            vmRepType = (String)props.get("key");
        }
        siteID = repParams.customerId;
        Map repDetailsMap = (HashMap) VMReportProps.getInstance().getPropMap(vmRepType);

        // Without a property map for the resolved type, the column and label fields keep the
        // values they already had.
        if(repDetailsMap != null){
            colName =(String) repDetailsMap.get("COL_NAME");
            colAlias = (String)repDetailsMap.get("COL_ALIAS");
            yaxisLabel = (String)repDetailsMap.get("yaxisLabel");
            chartTitle = (String)repDetailsMap.get("chartTitle");
        }
        ReportResponse toRet = new ReportResponse();
        AvailRepGenerator availRepGen = AvailRepGenerator.getInstance();
        // The time range is rebuilt from the request parameters and replaces any range set at
        // construction or by the factory.
        timeObject = availRepGen.constructTimeQuery(repParams);

        PrintWriter out = null;
        HttpSession session =null;
        HttpServletRequest request = repParams.request;
        HttpServletResponse response = repParams.response;
        String viewAs = (String) repParams.parameterMap.get("viewAs");

        try{
            if (request != null) {
                session = request.getSession();
                // An Apiclient parameter with any value marks the session with Apiclient set to
                // "true".
                if(repParams.parameterMap.get("Apiclient") != null){
                session.setAttribute("Apiclient","true");
                }
            }
            // A writer is taken only when no viewAs parameter is given; otherwise charts and dials
            // are built with a null writer.
            if (response != null && viewAs == null) {
                out = response.getWriter();
            }
        }catch(Exception exception){
            // Failures while getting the session or writer are printed, and the report goes on
            // with whichever of them is still null.
            exception.printStackTrace();
        }
        try{
            // Order matters here: the aggregate table runs first, getTableData may then replace
            // summaryTable, and the export headers below are read from whichever table is left.
            Map reportAggTableAttr = getAggregateTableData();
            Map reportTableAttr = getTableData();
            List chartInfoList = getChartData(session,out);

            toRet.headers = getColumnNamesForExportOptions(summaryTable);//will cause problem if summaryTable null
            toRet.reportData = (List)reportTableAttr.get("dataset");
            toRet.additionalRespData = new HashMap();
            toRet.additionalRespData.put("tableProps", reportTableAttr);
            toRet.additionalRespData.put("chartProps", chartInfoList);
            toRet.additionalRespData.put("aggTableProps", reportAggTableAttr);
            toRet.additionalRespData.put("repTypesList", repTypesList);
            toRet.additionalRespData.put("vmRepType", vmRepType);
            toRet.additionalRespData.put("moduleName","VMware");
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return (toRet);
    }

    /**
     * Lists the NAME and ID of hosts, or of VMs for any category other than vHostReports. It
     * limits them to the user's groups when userName is given and to the site when siteIDTemp is
     * non-null and non-zero. It returns an empty list if preparing or running the query throws.
     */
    private List getVirtualDeviceList(String repCategory, Long siteIDTemp, String userName){
        LinkedHashMap<Integer, Long> longQueryParamsMap = new LinkedHashMap<Integer, Long>();
        LinkedHashMap<Integer, String> stringQueryParamsMap = new LinkedHashMap<Integer, String>();
        // Positions follow the order of the clauses in the SQL: with both a user and a site, the
        // user name binds to 1 and the site id to 2; with only a site, the site id binds to 1.
        int queryParamKey = 1;
        // the user join has to come before the WHERE clause, so its parameter is numbered first
        String userJoinClause = "";
        if(userName != null){
            userJoinClause = " INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME INNER JOIN UserGroupTable as ugt ON GT.NAME=ugt.GROUPNAME AND ugt.USERNAME=?";
            stringQueryParamsMap.put(queryParamKey,userName);
            queryParamKey++;
        }
        String siteIDwhereclause = "";
        if(siteIDTemp != null && siteIDTemp != 0L){
            siteIDwhereclause = " WHERE ManagedObject.SITEID=?";
            longQueryParamsMap.put(queryParamKey, siteIDTemp);
            queryParamKey++;
        }
        String qry = "";
        if(repCategory.equals("vHostReports")){
            qry = "select DISPLAYNAME as NAME,VHOST_ID as ID from VHostProps join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID" + userJoinClause + siteIDwhereclause;
        }
        else{
            qry = "select DISPLAYNAME as NAME,VM_ID as ID from VMProperties join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID" + userJoinClause + siteIDwhereclause;
        }
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            // Each entry carries its own position, so the order of the long and string binding
            // loops does not matter.
            for (Map.Entry<Integer, Long> entry : longQueryParamsMap.entrySet()) {
                stmt.setLong(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<Integer, String> entry : stringQueryParamsMap.entrySet()) {
                stmt.setString(entry.getKey(), entry.getValue());
            }
            List list = IPSLADBUtil.executeQueryAsPreparedStmt(stmt);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList();
    }

    /**
     * Appends each column's unit in parentheses when it is present and not blank, so a column
     * Usage with unit % becomes Usage (%). Without a units array, the names are returned as a
     * fixed-size list view of summaryTable's array.
     */
    private List getColumnNamesForExportOptions(IpslaReportTableObject tableObj){

        List colNameList = new ArrayList();
        String[] colNames = summaryTable.columnNames;
        String[] colUnits = summaryTable.columnUnits;
        int unitsLen = colUnits != null ? colUnits.length : 0;
        if(colUnits != null){
            for(int i = 0; i < colNames.length; i++){
                // The unitsLen check covers a units array shorter than the names array; columns
                // past its end get their bare names.
                if(unitsLen > i && colUnits[i] != null && !colUnits[i].trim().isEmpty()){
                    colNameList.add(colNames[i] + " (" + colUnits[i] + ")");
                }
                else{
                    colNameList.add(colNames[i]);
                }
            }
        }
        else{
            colNameList = Arrays.asList(summaryTable.columnNames);
        }
        return colNameList;
    }
	/**
	 * Returns the chart 1 query map itself after initQueries instead of running it, or null when
	 * no chart 1 query is set.
	 */
	public Map getSnapshotChartDataForLEE() {
	        initQueries();
	        if(chart1QueryMap != null && !chart1QueryMap.isEmpty()) {
	            return chart1QueryMap;
	        }
	        return null;
	}
  }
