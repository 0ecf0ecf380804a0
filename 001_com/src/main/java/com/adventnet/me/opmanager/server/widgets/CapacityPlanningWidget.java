/*
 * Builds virtual-machine capacity-planning tables for dashboard widgets and reports by averaging
 * daily statistics per device for one polling policy, then either listing idle VMs or turning each
 * average into a resize message. Both generateWidget and generateReport hand off to a getData
 * overload. The widget path first consults a report cache keyed by report ID. getQuery builds one
 * aggregate select per daily table, joins them with UNION ALL and averages again per agent, and
 * getDeviceVsVal reads the result into a map from agent name to display name, value and IP
 * address. doPlanning and calculate, or processIdleData, turn that map into rows, while the edit
 * methods store the chosen virtual type and related settings as AddnlReportParams rows of the
 * widget.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportDataSource;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves both the widget framework and the report framework, so the same query and planning code
 * backs dashboard widgets and full reports.
 */
public class CapacityPlanningWidget extends DefaultWidgetDataSource implements ReportDataSource
{
    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
    {
        
        // Standard edition gets an empty response and no database work is done.
        if(NmsUtil.isOPMStandardEdition){
            return new WidgetResponse();
        }
        
        OpmanagerReportCache reportCache= OpmanagerReportCache.getInstance();
        // A cached response for this report ID is returned as it stands, skipping every query
        // below.
        WidgetResponse cachedRep = (WidgetResponse)reportCache.getObject(params.reportID);
        
        if(cachedRep != null)
        {
            OpManagerLogger.printLog(1,"[CapacityPlanning]::"+params.reportID + "::cache response is " + cachedRep.reportData);
            return cachedRep;
        }
        WidgetResponse toRet = new WidgetResponse();
        // Without additional parameters the response carries only the forward name, with no
        // headers and no data.
        if(params.addnlParams != null){
            // The stored header strings use ", " as separator, so every item after the first keeps
            // a leading space: "a, b" becomes ["a", " b"].
            toRet.headers = new ArrayList(Arrays.asList(params.addnlParams.get("headers").toString().split(",")));
            String range = (String)params.addnlParams.get("range");
            String magnitude = (String)params.addnlParams.get("magnitude"); // default : 10
            // 1 = top, 2 = bottom, 0 = average
            params.range.type = "top".equals(range) ? 1 : "bottom".equals(range) ? 2 : 0;
            // A magnitude that is not a number throws NumberFormatException out of this method; a
            // missing one gives 10.
            params.range.showOnly = magnitude != null ? Integer.parseInt(magnitude):10;
            // The graph name is passed as the policy name, so it both selects PolledData rows and
            // looks up the planning template.
            toRet.reportData = getData(params,(String)params.addnlParams.get("graphName"),(String)params.addnlParams.get("type"));
        }
        toRet.forward = "vmCapacityPlanning";
        return toRet;
    }
    
    /**
     * Runs two queries: the first finds VMs whose low CPU samples average under a threshold, and
     * the second fetches network usage for just those VMs over the same tables and period.
     */
    private List getIdleVMData(ReportParams params) throws DataNotFoundException{
        
        try {
            List tablesList = DynamicTableHandler.getInstance().getTables("STATSDATA_DAILY",params.time.startTime,params.time.endTime);
            // Threshold used when there are no additional parameters or the cpuIdleMaxValue key is
            // absent.
            int cpuIdleMaxValue = 2;
            String virtualType = null;
            if(params.addnlParams != null){
                cpuIdleMaxValue = params.addnlParams.get("cpuIdleMaxValue") != null ? Integer.parseInt(params.addnlParams.get("cpuIdleMaxValue").toString()) : 2;
                virtualType = (String)params.addnlParams.get("virtualType");
            }

            String policyName = "VMware-vmCPUUtilization";
            String vwPolicyName = "VMware-vmNetUsageAverage";
            // Any virtual type other than "HyperV", null included, keeps the VMware policy names.
            if(virtualType != null && virtualType.equals("HyperV")){
                policyName = "HyperV-vmCPUUtilization";
                vwPolicyName = "HyperV-vmNetUsageAverage";
            }
            // With maxVal set, each per-table select adds "VAL < threshold", so only samples under
            // it are averaged: with threshold 2, samples 0.5 and 1.5 average to 1 and a sample of
            // 3 is left out.
            String query = getQuery(tablesList, params,policyName,cpuIdleMaxValue,null);
            Map<String,Properties> cpuData = getDeviceVsVal(query); // get all the cpu Idle VM data for the given time period
            Map<String,Properties> nwData = null;
            // The network query runs only when some VM qualified; with no CPU rows,
            // processIdleData finds nothing to iterate and raises DataNotFoundException.
            if(!cpuData.isEmpty()){
                // Device names become a quoted, escaped list for the IN clause; maxVal -1 turns
                // off the value filter for network data.
                String nwQuery = getQuery(tablesList, params,vwPolicyName,-1,getCriteria(cpuData.keySet().toArray(new String[cpuData.size()]))); // get the network usage for the cpuIdle VMs during the given period
                nwData = getDeviceVsVal(nwQuery);
            }
            
            return processIdleData(cpuData,nwData);

        } catch (DataNotFoundException ex) {
           throw new DataNotFoundException();
        } catch (Exception ex){
                ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Joins the two maps on agent name into five-column rows: display name, agent name, IP
     * address, CPU value and network value.
     */
    private List processIdleData(Map<String,Properties> cpuData,Map<String,Properties> nwData) throws DataNotFoundException{
        
        List<List> toRet = new ArrayList();
        
        Iterator<Map.Entry<String,Properties>> itr = cpuData.entrySet().iterator();
        while(itr.hasNext()){
            Map.Entry<String,Properties> entry = itr.next();
            String deviceName = entry.getKey();
            Properties cpuPrp = entry.getValue();
            String displayName = cpuPrp.getProperty("displayName");
            String ipAddress =  cpuPrp.getProperty("ipAddress");
            String cpuVal = cpuPrp.getProperty("val");
            Properties nwPrp = nwData.get(deviceName);
                // The network value falls back to an empty string when the matching entry has no
                // val property.
                String nwVal = nwPrp.getProperty("val","");
                List valVec = new ArrayList(4);
                valVec.add(displayName);          
                valVec.add(deviceName);
                valVec.add(ipAddress);
                valVec.add(cpuVal);
                valVec.add(nwVal);
                toRet.add(valVec);
        }
        // Callers rely on this exception to show a no-data state rather than an empty table.
        if(toRet.isEmpty()){
            throw new DataNotFoundException();
        }
        return toRet;
    }
    
    private List getData(WidgetParams params, String policyName, String type) throws DataNotFoundException
    {
        // Widget names containing "idleVms" take the two-query idle path; every other widget goes
        // through template-based planning.
        if(params.widgetName.contains("idleVms")){
            return getIdleVMData(params);
        }
        Map<String,Properties> data = new HashMap();
        try
        {
            
            List tablesList = DynamicTableHandler.getInstance().getTables("STATSDATA_DAILY",params.time.startTime,params.time.endTime);
            // maxVal -1 means no value filter, so all samples in the window are averaged.
            String query = getQuery(tablesList, params,policyName,-1,null);
            data = getDeviceVsVal(query);
            return doPlanning(data,policyName,type);
        }catch(Exception x){
            x.printStackTrace();
        }
        return null;
        
    }
    
    /**
     * Looks up the template row for this graph name and allocation type, fills its DBQUERY with
     * one bind placeholder per device, and reads each device's configured size before handing
     * everything to calculate.
     */
    private List doPlanning(Map<String,Properties> data,String graphName,String type) throws DataNotFoundException{
    
        // No devices means nothing to plan, and the template query would get an empty IN list.
        if(data.isEmpty()){
            throw new DataNotFoundException();
        }
        PreparedStatement stmt = null;
        try {
            DataObject dObj = DataAccess.get("CapacityPlanningTemplate",new Criteria(new Column("CapacityPlanningTemplate","GRAPHNAME"), graphName, 0, true).and(new Criteria(new Column("CapacityPlanningTemplate","TYPE"), type, 0, true)));
            // Only the first matching template row is used.
            Row cpRow = dObj.getRow("CapacityPlanningTemplate");
            String dbQuery = (String) cpRow.get("DBQUERY");
            String[] deviceNames = data.keySet().toArray(new String[data.size()]);
            String agentCriteria = getCriteriaForPreparedStmt(deviceNames);
            // The placeholder "#deviceNames" becomes "?,?,?" for three devices, and the loop below
            // binds them as parameters 1 to 3 in the same keySet order.
            String query = dbQuery.replaceAll("#deviceNames", agentCriteria);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            for(int i=0;i<deviceNames.length;i++){
                stmt.setString(i+1, deviceNames[i]);
            }
            
            OpManagerLogger.printLog(4,"capacityplanning::data : "+data+" \ngraphName: "+graphName+" type : \n" + type+"\nquery:"+stmt.toString());
            // getDefaultValues closes this statement, so it must not be reused after this call.
            Map<String,Long> defaultValMap = getDefaultValues(stmt);
            return calculate(data,defaultValMap,cpRow,graphName);
        } catch (Exception x) {
            // Any failure, such as a missing template row, is printed and yields null.
            x.printStackTrace();
        }
        return null;
    }
    
    /**
     * For each device, compares its average against the template's bounds and builds a remedy
     * message for values the template treats as outside the normal band; rows whose recommendation
     * equals the current size are dropped.
     */
    private List<List> calculate(Map<String,Properties> data,Map<String,Long> defaultValMap,Row cpRow,String graphName){
        
        List<List> toRet = new ArrayList<List>();
        try{
            Iterator<Map.Entry<String,Properties>> itr = data.entrySet().iterator();
            while(itr.hasNext()){
                Map.Entry<String,Properties> entry = (Map.Entry<String,Properties>)itr.next();
                String deviceName = entry.getKey();
                Properties prp = entry.getValue();

                // The average is truncated, so "45.8" becomes 45.
                Long valInPercent = (long)Double.parseDouble(prp.getProperty("val"));
                Long configVal = defaultValMap.get(deviceName);
                String normalCondition = (String)cpRow.get("BOUNDARY");
                String message = (String)cpRow.get("MESSAGE");
                String type = (String)cpRow.get("TYPE");
                int scale = (Integer)cpRow.get("SCALE");
                // BOUNDARY must look like "LowerBound=30,UpperBound=70", which yields bounds 30
                // and 70; any other shape throws and ends the loop through the catch below.
                String[] conditionArr = normalCondition.split(",");
                int lowerBound = 30;
                int upperBound = 70;
                if( conditionArr != null){
                    String lowerBoundStr = conditionArr[0];
                    String upperBoundStr = conditionArr[1];
                    lowerBound = Integer.parseInt(lowerBoundStr.replace("LowerBound=", "").trim());
                    upperBound = Integer.parseInt(upperBoundStr.replace("UpperBound=","").trim());
                }
                boolean skip = false;
                boolean cpuGraph = graphName.toLowerCase().contains("cpu");
                // Values strictly inside the bounds are skipped; with bounds 30 and 70, 50 is
                // skipped but 30 and 70 are not.
                skip = valInPercent > lowerBound &&  valInPercent<upperBound;
                // An UNDER_ALLOCATION template also skips values below the lower bound, and an
                // OVER_ALLOCATION template skips values above the upper one. With bounds 30 and
                // 70, UNDER keeps 85, 70 and 30 but drops 20.
                skip = skip ? skip : (type.equalsIgnoreCase("UNDER_ALLOCATION") && valInPercent < lowerBound ? true : (type.equalsIgnoreCase("OVER_ALLOCATION") && valInPercent > upperBound));
                OpManagerLogger.printLog(4,"capacityplanning::calculate :valInPercent:"+valInPercent+"\n cpRow:"+cpRow+"\n skip: "+skip);
                if(!skip){
                    String remedyMsg = "";
                    if(cpuGraph)
                    {
                        // CPU under-allocation multiplies the current count by scale.
                        // Over-allocation uses integer division: scale 2, value 60 and count 4
                        // give (120/100)*4 = 4, and scale 1, value 25 give 0.
                        long recommendedVal = type.equalsIgnoreCase("UNDER_ALLOCATION") ? (scale * configVal) : ((scale*valInPercent)/100)*configVal;
                        // A CPU recommendation never drops below one, so the 0 from the example
                        // above becomes 1.
                        recommendedVal = recommendedVal < 1 ? 1 : recommendedVal;
                        // No change to suggest, so the device gets no row.
                        if(configVal == recommendedVal)
                        {
                            continue;
                        }
                        // The template message carries #recommendedVal and #actualValue
                        // placeholders, filled here with plain numbers.
                        remedyMsg = message.replaceAll("#recommendedVal", recommendedVal+"");
                        remedyMsg = remedyMsg.replaceAll("#actualValue",configVal+"" );
                    }
                    else
                    {
                        // Memory: used amount = value% of configured size. For 4096 at 25%, used
                        // is 1024, div is 4, and over-allocation gives roundOff((4096/4)*1) =
                        // 2048, while under-allocation with scale 2 gives 8192.
                        long actualVal = (valInPercent*configVal)/100;
                        long div = (configVal/actualVal);
                        long recommendedVal = type.equalsIgnoreCase("UNDER_ALLOCATION") ? (scale*configVal) :  roundOff((configVal/div)*scale );
                        if(configVal == recommendedVal)
                        {
                            continue;
                        }
                        // Exact multiples of 1024 are shown in GB and others in MB: 2048 becomes
                        // "2GB" and 1536 stays "1536MB".
                        String recom_msg_with_unit = recommendedVal >= 1024 && recommendedVal % 1024 == 0 ? (recommendedVal / 1024) + "GB" : recommendedVal+"MB";
                        String actual_msg_with_unit = configVal >= 1024 && configVal % 1024 == 0 ? (configVal / 1024) + "GB" : configVal+"MB";
                        remedyMsg = message.replaceAll("#recommendedVal",recom_msg_with_unit );
                        remedyMsg = remedyMsg.replaceAll("#actualValue", actual_msg_with_unit);
                    }
                    // Row layout matches the report headers: display name, agent, IP, truncated
                    // percentage and message.
                    List planMap = new ArrayList(5);
                    String displayName = prp.getProperty("displayName");
                    String ipAddress = prp.getProperty("ipAddress");
                    planMap.add(displayName);
                    planMap.add(deviceName);
                    planMap.add(ipAddress);
                    planMap.add(valInPercent);
                    planMap.add(remedyMsg);
                    toRet.add(planMap);
                }
            }
                            
        }catch(Exception x){
            x.printStackTrace();
        }
        return toRet;
    }
    
    /**
     * Rounds a size up to a step size: 3000 gives 3072, and an exact 1024 gives 2048 because 1024
     * and above always move up one whole 1024 block; 700 gives 1024, 300 gives 512, and anything
     * under 256 gives 256.
     */
    private long roundOff(long val){
        long toRet ;
        long x = val/1024;
        toRet = x >= 1 ? (x+1)*1024 : (val/512) >= 1 ? 1024 : (val/256) >= 1 ? 512 : 256;
        return toRet;
    }
        
    /**
     * Reads the template query's result as configured size in column 1 and agent name in column 2;
     * a repeated agent keeps its last row's value.
     */
    private Map<String,Long> getDefaultValues(PreparedStatement stmt){
        Map<String,Long> toRet = new HashMap();
        ResultSet rs = null;
        try {
            
            rs = stmt.executeQuery();
            while(rs.next()){
               Long val = rs.getLong(1);
               String agentName = rs.getString(2);
               toRet.put(agentName,val);
            }
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
			// Closes both the result set and the statement passed in from doPlanning.
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
		}
        return toRet;
    }
       
    /**
     * Builds a quoted SQL list: ["vm1", "o'x"] gives 'vm1','o''x'; the regex strips only the
     * trailing comma, and an empty array gives an empty string.
     */
    private String getCriteria(String[] agents){
        StringBuilder buff = new StringBuilder();
        for(String agent:agents)
        {
            buff.append("'").append(escapeSql(agent)).append("',");
        }
        return buff.toString().replaceAll(",$","");
    }
    
    /**
     * Produces one "?" per agent, matching the bind loop in doPlanning; an empty array gives an
     * empty string.
     */
    private String  getCriteriaForPreparedStmt(String[] agents){
        StringBuilder buff = new StringBuilder();
        for(String agent:agents)
        {
            buff.append("?,");
        }
        return buff.toString().replaceAll(",$","");
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal
    private String escapeSql(String value){
        return value == null ? null : value.replace("'", "''");
    }
    
    
    /**
     * Writes the select as a template with a $tableName token, repeats it once per daily table,
     * and wraps the union in an outer select that averages the per-table averages per agent.
     */
    private String getQuery(List tablesList,ReportParams params,String policyName,int maxVal,String moNames) {
        String dbType = PureServerUtils.getDatabaseName();
        String timeBlock = ReportUtil.getTimeBlock(params);
        OpManagerUtil opmUtil = OpManagerUtil.getInstance();
        String selPrefix = "";
        boolean isIncludeOrderBy = false;
        StringBuilder selQueryBuf = new StringBuilder();
        Iterator it = tablesList.iterator();
        // The first table is taken without a hasNext check, so tablesList must hold at least one
        // table.
        String tableName = (String)it.next();
        String bview = params.bview;
        String userName = params.userName;
        // Restricts results to members of the named business view through GroupTable.
        String bvBlock = " INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME='"+ escapeSql(bview) + "'";
        
        // MySQL and PostgreSQL inner selects are unlimited; their row limit is applied only once,
        // in the outer getOrderBy.
        if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
            selPrefix = "select DISPLAYNAME,PolledData.AGENT, avg(VAL)" ;
        }
        else if(dbType.equals("MSSQL")) {
            String topStr = "";
            // On MSSQL a top or bottom range limits each inner select to ten times the requested
            // count, so showOnly 10 gives TOP 100 per table, ordered by ReportUtil.getOrderBy.
            if(params.range.type!=0 && params.range.showOnly > 0){
                topStr = "Top "+(10*params.range.showOnly);
                isIncludeOrderBy = true;
            }
            selPrefix = "select "+topStr+" DISPLAYNAME,PolledData.AGENT, avg(VAL)";
        }
        // Column order is fixed because getDeviceVsVal reads by index: display name 1, agent 2,
        // value 3, IP 4, numeric type 5.
        selQueryBuf.append("(").append(selPrefix ).append(" as val ,IPADDRESS,NUMERICTYPE from $tableName as statsD");
        if(bview != null && !bview.equals("")){
            selQueryBuf.append(" INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME like '").append(escapeSql(policyName)).append("' INNER JOIN ManagedObject as mo ON PolledData.AGENT=mo.NAME INNER JOIN TopoObject ON TopoObject.NAME = mo.NAME " +bvBlock);
        }else {
            selQueryBuf.append(" INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME like '").append(escapeSql(policyName)).append("' INNER JOIN ManagedObject as mo ON PolledData.AGENT=mo.NAME INNER JOIN TopoObject ON TopoObject.NAME = mo.NAME");
        }
        
        // Adds the business-view user filter on the managed object name when a user is known.
        if(userName != null){
            selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName));
        }
              
        selQueryBuf.append(" WHERE ").append(timeBlock);
        // -1 is the value meaning no upper limit on VAL.
        if(maxVal != -1){
            selQueryBuf.append(" AND VAL < ").append(maxVal);
        }
        // moNames must already be quoted and escaped, as getCriteria produces it, because it is
        // inserted as written.
        if(moNames != null && !moNames.equals("")){
            selQueryBuf.append(" AND mo.NAME IN (").append(moNames).append(")");
        }
        selQueryBuf.append(" group by AGENT, DISPLAYNAME,IPADDRESS,NUMERICTYPE");
        if(isIncludeOrderBy){
            selQueryBuf.append(ReportUtil.getOrderBy(params, params.range.showOnly, dbType, "val"));
        }
        selQueryBuf.append(")");
                    
        // Two tables produce "(select ... from T1 ...) UNION ALL (select ... from T2 ...)".
        StringBuffer unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(),"\\$tableName",tableName));
        while(it.hasNext())
        {
            unionSelQuery.append(" UNION ALL ");
            unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(),"\\$tableName",(String)it.next()));
        }
                
        String qryPrefix = "";
        // The outer average gives each daily table equal weight per agent, whatever number of
        // samples it held.
        if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
            qryPrefix = "select DISPLAYNAME, AGENT, avg(VAL) as val,IPADDRESS,NUMERICTYPE ";
        }
        else if(dbType.equals("MSSQL")) {
            String topStr = "";
            // MSSQL's outer TOP uses the requested count directly, matching the ORDER BY from
            // getOrderBy.
            if(params.range.type!=0 && params.range.showOnly > 0){
                topStr = "Top "+(params.range.showOnly);
            }
            qryPrefix = "select "+topStr+" DISPLAYNAME, AGENT, avg(VAL) as val,IPADDRESS,NUMERICTYPE ";
        }
        
        String query = qryPrefix + "from ( "+ unionSelQuery.toString() +" ) as temp group by AGENT,DISPLAYNAME,IPADDRESS,NUMERICTYPE " + getOrderBy(params, dbType);
        OpManagerLogger.printLog(4,"WidgetID/ReportID : "+params.reportID +" : " + params.name + " Widget/Report Query : \n" + query);
        return query;
    }
    
    /**
     * MySQL and PostgreSQL apply the top or bottom count here with LIMIT; MSSQL only orders,
     * because TOP is already in the select; any other database gets no ORDER BY.
     */
    private String getOrderBy(ReportParams params, String dbType){
        if(dbType.equals("MYSQL")){
            switch(params.range.type){
                
                case 1:
                    return " order by VAL DESC,DISPLAYNAME LIMIT 0, " + params.range.showOnly;

                case 2:
                    return  " order by VAL,DISPLAYNAME LIMIT 0, " + params.range.showOnly;

                default:
                    return  " order by DISPLAYNAME";
            }
        }
        if(dbType.equals("MSSQL")){
            switch(params.range.type){
                case 1:
                    return " order by VAL DESC, DISPLAYNAME";

                case 2:
                    return " order by VAL, DISPLAYNAME";

                default:
                    return " order by DISPLAYNAME";
            }
        }
        if(dbType.equals("POSTGRESQL")){
            switch(params.range.type){

                case 1:
                    return " order by VAL DESC,DISPLAYNAME LIMIT " + (params.range.showOnly) + " OFFSET 0";

                case 2:
                    return " order by VAL,DISPLAYNAME LIMIT " + (params.range.showOnly) + " OFFSET 0";

                default:
                    return " order by DISPLAYNAME";
            }
        }    
        return "";
    }
    
    /**
     * Maps agent name to its display name, value and IP address; being a HashMap, it does not keep
     * the SQL ordering, and a repeated agent keeps its last row.
     */
    private Map<String,Properties> getDeviceVsVal(String query){
             
        Map<String,Properties> toRet = new HashMap();
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query(query);
            while(rs.next()){
                String agentName = rs.getString(2);
                Properties prp = new Properties();
                prp.setProperty("displayName", rs.getString(1));
                // Numeric type 3 is formatted as a decimal string; other types are truncated to a
                // whole number.
                if(rs.getInt(5) == 3){
                    prp.setProperty("val", ReportUtil.getGraphDecimalFormat(rs.getDouble(3)));
                }
                else{
                    prp.setProperty("val",""+rs.getLong(3));
                }
                prp.setProperty("ipAddress", rs.getString(4));
                toRet.put(agentName,prp);
            }
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return toRet;
    }
    
        /**
         * Loads the widget's data object, puts the saved virtual type and the list of choices into
         * the request, and forwards to "editWidget".
         */
        @Override
        public String showEdit(Long widgetAssocID,HttpServletRequest request,HttpServletResponse response)
        throws WidgetException
    {
        try
        {
            DataObject widgetDo = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setTypeInRequest(widgetDo,request);
            setTypeListInRequest(request);
        }
        catch(DataAccessException e)
        {
            throw new WidgetException(e);
        }
        return "editWidget";
    }
 
    /**
     * Stores the chosen virtual type and its derived settings, then makes sure a time-based widget
     * has a default time-period row before saving everything in one update.
     */
    @Override
    public void saveEdit(Long widgetAssocID,HttpServletRequest request,HttpServletResponse response)
        throws WidgetException
    {
        try
        {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setTypeInDO(widgetDO,request);
            Row widgetRow = widgetDO.getRow("Widget");
            Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
            if(((Boolean)widgetRow.get("TIMEBASED")).booleanValue()) {
                    Row repDefTimeRow = widgetDO.getRow("ReportDefaultTimePeriod",widgetAssocRow);
                    // A missing period row is created as the last seven days over the full 0-24
                    // window, keyed by the widgetID request parameter.
                    if (repDefTimeRow==null){
                        repDefTimeRow = new Row("ReportDefaultTimePeriod");
                        repDefTimeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                        repDefTimeRow.set("TIMEPERIOD", "Last_7_Days");
                        repDefTimeRow.set("TIMEWINDOW", "0-24");
                        widgetDO.addRow(repDefTimeRow);
                    } 
            }
            DataAccess.update(widgetDO);
        }
        catch(DataAccessException e)
        {
            throw new WidgetException(e);
        }  
    }
        /**
         * Falls back to "VMware" when the widget has no stored virtualType row.
         */
        private void setTypeInRequest(DataObject widgetDo,HttpServletRequest request) throws DataAccessException{
        
        Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"virtualType",0));
        if(typeItr.hasNext()){
           Row typeValRow = (Row)typeItr.next();
           request.setAttribute("selectedVirtualType",typeValRow.get("VALUECOLUMN").toString());
        }
        else{
            request.setAttribute("selectedVirtualType","VMware");
        }
    }
        
    /**
     * These two values are the only ones setTypeInDO accepts.
     */
    private void setTypeListInRequest(HttpServletRequest request){
        List typeList = new ArrayList();
        typeList.add("VMware");
        typeList.add("HyperV");
        
        request.setAttribute("vmCapacityTypeList",typeList);
       
    }
    
    private void setTypeInDO(DataObject widgetDo,HttpServletRequest request) throws DataAccessException{

        String selectedVirtualType = request.getParameter("selectedVirtualType");
        Row widgetAssocRow = widgetDo.getRow("WidgetAssociation");
        Row widgetRow = widgetDo.getRow("Widget",widgetAssocRow);
        String widgetName = widgetRow.get("WIDGETNAME").toString();
        // Any value other than "HyperV" or "VMware" leaves the parameters untouched; saveEdit
        // still saves the rest.
        if(selectedVirtualType == null || "".equals(selectedVirtualType) || !(selectedVirtualType.equals("HyperV") || selectedVirtualType.equals("VMware")))
        {
            return;
        }
        List addnlList = new ArrayList();
        addnlList.add("virtualType");
        addnlList.add("headers");
        // Idle widgets keep a CPU threshold; all other widgets keep the graph, range, type and
        // magnitude used by generateWidget.
        if(widgetName.indexOf("idleVms") > -1) {
            addnlList.add("cpuIdleMaxValue");
        }
        else {
            addnlList.add("graphName");
            addnlList.add("range");
            addnlList.add("type");
            addnlList.add("magnitude");
        }
        Map addnlMap = new HashMap();

        addnlMap.put("virtualType", selectedVirtualType);
        // Names are checked in this order, and the first match fixes the policy, range direction
        // and allocation type; bottom pairs with under-allocation and top with over-allocation.
        if(widgetName.indexOf("vmUnderAllocatedCPU")>-1){    
            if(selectedVirtualType.equals("HyperV")){
                addnlMap.put("graphName", "HyperV-vmCPUUtilization");
            }
            else{
                addnlMap.put("graphName", "VMware-vmCPUUtilization");
            }
            addnlMap.put("magnitude", "10");
            addnlMap.put("range", "bottom");
            addnlMap.put("type","UNDER_ALLOCATION");
            addnlMap.put("headers","weblcient.vwwidget.devicename, weblcient.vwwidget.cpupercent, weblcient.vwwidget.cpumsg");
        }
        else if(widgetName.indexOf("vmOverAllocatedCPU")>-1){   
            if(selectedVirtualType.equals("HyperV")){
                addnlMap.put("graphName", "HyperV-vmCPUUtilization");
            }
            else{
                addnlMap.put("graphName", "VMware-vmCPUUtilization");
            }
            addnlMap.put("magnitude", "10");
            addnlMap.put("range", "top");
            addnlMap.put("type","OVER_ALLOCATION");
            addnlMap.put("headers","weblcient.vwwidget.devicename, weblcient.vwwidget.cpupercent, weblcient.vwwidget.cpumsg");
        }
        else if(widgetName.indexOf("vmUnderAllocatedMemory")>-1){  
             if(selectedVirtualType.equals("HyperV")){
                addnlMap.put("graphName", "HyperV-vmMemoryUtilization");
            }
            else{
                addnlMap.put("graphName", "VMware-vmMemoryUtilization");
            }
            addnlMap.put("magnitude", "10");
            addnlMap.put("range", "bottom");
            addnlMap.put("type","UNDER_ALLOCATION");
            addnlMap.put("headers","weblcient.vwwidget.devicename, weblcient.vwwidget.mempercent, weblcient.vwwidget.memmsg");
        }
        else if(widgetName.indexOf("vmOverAllocatedMemory")>-1){   
            if(selectedVirtualType.equals("HyperV")){
                addnlMap.put("graphName", "HyperV-vmMemoryUtilization");
            }
            else{
                addnlMap.put("graphName", "VMware-vmMemoryUtilization");
            }
            addnlMap.put("magnitude", "10");
            addnlMap.put("range", "top");
            addnlMap.put("type","OVER_ALLOCATION");
            addnlMap.put("headers","weblcient.vwwidget.devicename, weblcient.vwwidget.mempercent, weblcient.vwwidget.memmsg");
        }
        else if(widgetName.indexOf("idleVms")> -1){
            addnlMap.put("cpuIdleMaxValue", "2");
            addnlMap.put("headers","weblcient.vwwidget.devicename, weblcient.vwwidget.cpupercent, weblcient.vwwidget.cpumsg");
        }
        // Each key is updated in place when a row exists and added otherwise; a key with no value
        // set above is stored as null.
        Iterator itr = addnlList.iterator();        
        while(itr.hasNext())
        {
            String keyName = (String)itr.next();
            Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),keyName,0));
            if(typeItr.hasNext())
            {
                Row addlnRow = (Row)typeItr.next();
                addlnRow.set("VALUECOLUMN",addnlMap.get(keyName));
                widgetDo.updateRow(addlnRow);
            }
            else
            {
                Row addlnRow = new Row("AddnlReportParams");
                addlnRow.set("ID",Long.valueOf(request.getParameter("widgetID")));
                addlnRow.set("KEYCOLUMN",keyName);
                addlnRow.set("VALUECOLUMN",addnlMap.get(keyName));    
                widgetDo.addRow(addlnRow);
            }
        }
    }
    
    /**
     * Reports success without copying any rows.
     */
    @Override
    public boolean copyAs(Object originalID,Object toCopyID,DataObject toWrite) 
    {
        return true;
    }

    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        ReportResponse toRet = new ReportResponse();
        String reportName = params.name;
        String reportDefName = (String)params.parameterMap.get("defName");
         // Without a time object, the start and end come from the "time" parameter's date range.
         if(params.time == null) {
            params.initializeTimeObject();
            HashMap timeDet = ReportUtil.getInstance().getDates((String)params.parameterMap.get("time"));
            params.time.startTime = Long.parseLong((String)timeDet.get("StartTime"));
            params.time.endTime = Long.parseLong((String)timeDet.get("EndTime"));
         }
        params.parameterMap.put("rtype","OVER_ALLOCATION" );

         ResultSet rs = null;
            // Reads this report's stored key/value pairs, with the key in column 2 and the value
            // in column 3.
            String query = "SELECT * from AddnlReportParams where ID="+params.reportID;
            Properties prp = new Properties();
            try {
               rs =  NmsUtil.relapi.query(query);
               while(rs.next()){
                   String keyName = rs.getString(2);
                   String keyVal = rs.getString(3);
                   prp.setProperty(keyName, keyVal);
               }
            } catch (Exception x) {
               x.printStackTrace();
            } finally {
                OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
            }
            // Missing keys become empty strings, which then match no template in doPlanning.
            String policyName = prp.get("policyName") == null ? "" :  (String)prp.get("policyName");
            String repType = prp.get("repType") == null  ? "" : (String)prp.get("repType");
            toRet.reportData = getData(params,policyName,repType);
            toRet.pageDef = "vmSprawlReport";
        // Headers are chosen by the report name or its definition name; each set has an empty
        // second header for the agent column.
        if((reportName!= null && reportName.indexOf("vmUnderAllocatedCPU")>-1) || (reportDefName!= null && reportDefName.indexOf("vmUnderAllocatedCPU")>-1)){
            String[] headers = {NmsUtil.GetString("webclient.widget.devicename"),"",NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"), NmsUtil.GetString("webclient.dashboard.cpu%"), NmsUtil.GetString("webclient.dashboard.cpurecommendation")};
            toRet.headers =  new ArrayList(Arrays.asList(headers));
        }
        else if((reportName != null && reportName.indexOf("vmOverAllocatedCPU")>-1) || (reportDefName != null && reportDefName.indexOf("vmOverAllocatedCPU")>-1)){
            String[] headers = {NmsUtil.GetString("webclient.widget.devicename"),  "", NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"),NmsUtil.GetString("webclient.dashboard.cpu%"), NmsUtil.GetString("webclient.dashboard.cpurecommendation")};
            toRet.headers = new ArrayList(Arrays.asList(headers));
        }
        else if((reportName !=null && reportName.indexOf("vmUnderAllocatedMemory")>-1) || (reportDefName!= null && reportDefName.indexOf("vmUnderAllocatedMemory")>-1)){
            String[] headers = {NmsUtil.GetString("webclient.widget.devicename"), "", NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"), NmsUtil.GetString("webclient.dashboard.memory%"), NmsUtil.GetString("webclient.dashboard.memoryrecommendation")};
            toRet.headers = new ArrayList(Arrays.asList(headers));
        }
        else if((reportName != null && reportName.indexOf("vmOverAllocatedMemory") > -1) || (reportDefName != null && reportDefName.indexOf("vmOverAllocatedMemory") > -1) ){
            String[] headers = {NmsUtil.GetString("webclient.widget.devicename"),"", NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"), NmsUtil.GetString("webclient.dashboard.memory%"), NmsUtil.GetString("webclient.dashboard.memoryrecommendation")};
            toRet.headers = new ArrayList(Arrays.asList(headers));
        }
        else if((reportName != null && reportName.indexOf("idleVms")>-1) || (reportDefName != null && reportDefName.indexOf("idleVms")>-1)){
            String[] headers = {NmsUtil.GetString("webclient.widget.devicename"),"", NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"), NmsUtil.GetString("webclient.dashboard.cpu%"), NmsUtil.GetString("webclient.dashboard.weekavgn/wutilization(kBps)")};
            toRet.headers = new ArrayList(Arrays.asList(headers));
        }
            String viewAs = (String)params.parameterMap.get("viewAs");
            // Exported formats drop the empty header; SKIPCOLUMNS below marks column 1 as skipped
            // for every view.
            if (viewAs != null && (viewAs.equalsIgnoreCase("PDF") || viewAs.equalsIgnoreCase("EMAIL") || viewAs.equalsIgnoreCase("XLS"))) {
                    ((ArrayList)toRet.headers).remove(1);  //Removing the second column.
            }
            HashMap addnlMap = new HashMap();
            ArrayList skipCol = new ArrayList();
            skipCol.add(new Integer(1));
            addnlMap.put("SKIPCOLUMNS",skipCol);
            
            toRet.additionalRespData = addnlMap;          
        return toRet;
    
    }
    
    private List getData(ReportParams params, String policyName, String type) throws DataNotFoundException {
        
        List<List> toRet = new ArrayList<List>();
        Map<String,Properties> data = new HashMap();
        // The idle path is chosen when either the report name or its definition name contains
        // "idleVms".
        if(params.name.contains("idleVms") || (params.parameterMap.get("defName")!= null && ((String)params.parameterMap.get("defName")).contains("idleVms"))){
            toRet = getIdleVMData(params);
            // An empty idle list becomes DataNotFoundException; a null from getIdleVMData is
            // returned as it is.
            if(toRet != null && toRet.isEmpty()){
                throw new DataNotFoundException();
            }
            return toRet;
        }
        else {
            try
            {

                List tablesList = DynamicTableHandler.getInstance().getTables("STATSDATA_DAILY",params.time.startTime,params.time.endTime);
                String query = getQuery(tablesList, params,policyName,-1,null);
                data = getDeviceVsVal(query);
                toRet = doPlanning(data,policyName,type);
                // This exception, like one from doPlanning, is caught by the handler below, so
                // this branch ends by returning null.
                if(toRet.isEmpty())
                {
                    throw new DataNotFoundException();
                }
                return toRet;
            }catch(Exception x){
                x.printStackTrace();
            }
        }
        return null;
        
    }

}
