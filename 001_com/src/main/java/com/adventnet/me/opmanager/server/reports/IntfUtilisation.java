/*
 * Builds the top-interface utilisation data for both reports and dashboard widgets from per-period
 * interface data tables. Both generateReport and generateWidget call generateResponse, which fills
 * in one aggregate SQL template per data table and joins the copies with UNION ALL. It then wraps
 * them in an outer query that averages per interface, and runs it through getResult. Subclasses
 * can change the result through the protected formula constants, getInitialPart,
 * getThresholdValue, getHeaders, getPageDef, round and the trafficUtil flag. The isReport field is
 * shared instance state: once generateWidget runs, later rows built by the same instance leave out
 * the formatted speed columns.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerCache;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IntfUtilisation extends DefaultWidgetDataSource implements ReportDataSource {

    /**
     * When true, responses carry a "trafficUtil" flag and showEdit returns the colour-enabled edit
     * view.
     */
    protected boolean trafficUtil = true;
	private boolean isReport=true;
	
    protected static final String DBTYPE = PureServerUtils.getDatabaseName();
    /**
     * Receive utilisation percentage per sample: octets times 800000 (8 bits x 100 percent x 1000)
     * over DELTATIME times interface speed. The +0.0001 keeps the divisor non-zero. Example:
     * INOCTETS 1,250,000, DELTATIME 1000, IFSPEEDIN 100,000,000 gives about 1e12/1e11 = 10.
     */
    private static final String RCVUTIL="(CAST(INOCTETS As numeric)*800000/(DELTATIME*(IFSPEEDIN+0.0001)))";
    private static final String TRANSUTIL="(CAST(OUTOCTETS As numeric)*800000/(DELTATIME*(IFSPEEDOUT+0.0001)))";
    /**
     * Same formulas with decimal(19,0) casts for SQL Server.
     */
    private static final String RCVUTILMSSQL="(CAST(INOCTETS As decimal(19,0))*800000/(DELTATIME*(IFSPEEDIN+0.0001)))";
    private static final String TRANSUTILMSSQL="(CAST(OUTOCTETS As decimal(19,0))*800000/(DELTATIME*(IFSPEEDOUT+0.0001)))";
    /**
     * Traffic rates without the speed divisor (8 bits x 1000 over DELTATIME), used where
     * subclasses substitute them for the utilisation columns.
     */
    protected static final String RCVTRAFFIC="CAST(INOCTETS As numeric)*8*1000/(DELTATIME)";
    protected static final String TRANSTRAFFIC="CAST(OUTOCTETS As numeric)*8*1000/(DELTATIME)";
    protected static final String RCVTRAFFICMSSQL="CAST(INOCTETS As decimal(19,0))*8*1000/(DELTATIME)";
    protected static final String TRANSTRAFFICMSSQL="CAST(OUTOCTETS As decimal(19,0))*8*1000/(DELTATIME)";
    OpManagerUtil opmUtil = OpManagerUtil.getInstance();
    
    
    
	
	/**
	 * Copying needs no data of its own here, so it reports success without writing to toWrite.
	 */
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
    	return true;
    }
	
	/**
	 * The page definition is set before generateResponse fills in headers and data on the same
	 * response object.
	 */
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        ReportResponse toRet = new ReportResponse();        
        System.out.println("param range type -->"+params.range.type);        
        System.out.println("params report id::"+params.reportID);
        toRet.pageDef = getPageDef();
        toRet = generateResponse(params,toRet);
        return toRet;
    }
	
	/**
	 * A cached response is returned as is. Otherwise the freshly built response is cached under
	 * the list of data tables it read, which is taken out of additionalRespData so callers never
	 * see it.
	 */
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        OpManagerCache cache = OpManagerCache.getInstance();
        WidgetResponse cachedRep = cache.getWidgetDataFromCache(params.reportID, params.request);
        if(cachedRep != null) {
            return cachedRep;
        }
		// From here on, getResult on this instance builds rows without the two formatted speed
		// entries.
		isReport=false;	
        WidgetResponse toRet = new WidgetResponse();
        toRet = (WidgetResponse) generateResponse(params,toRet);
        toRet.forward = getPageDef();
        List tableNames = (List) toRet.additionalRespData.remove("tableNames");
        cache.addWidgetResponseToCache(params.request, params.reportID, toRet, tableNames);
        return toRet;
    }
	
	/**
	 * Assembles and runs the union query. Throws DataNotFoundException with an error message on
	 * the request when a timed window exceeds 45 days, and throws it with no message when no data
	 * table covers the period.
	 */
	public ReportResponse generateResponse(ReportParams params,ReportResponse toRet) throws DataNotFoundException {
        long startTime = params.time.startTime;
        long endTime = params.time.endTime;        
        // 45 days in milliseconds is 3,888,000,000. The long literal keeps the product from
        // overflowing int.
        if(params.time.timeWindow && ((endTime - startTime) > (45L * 24 * 3600000))) {   //No I18N
            params.request.setAttribute("errorMessage", NmsUtil.GetString("webclient.reports.tags.changePeriod")); //No I18N
            throw new DataNotFoundException(); 
        }
        Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime, params.time.timeWindow, true);
        if(tables.isEmpty()) {
            throw new DataNotFoundException();
        }		
        List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables,false);
        System.out.println("tableNameList ::"+tableNamesList);
        toRet.headers = getHeaders();
        StringBuffer queryBuf = new StringBuffer();
        StringBuilder query=new StringBuilder("select");
        // SQL Server accepts ORDER BY inside a derived table only together with TOP. Each unioned
        // part therefore gets TOP, either the requested count or the largest long value to mean no
        // limit.
        if(DBTYPE.equals("MSSQL")){
			if(IT360Util.isIT360){
			query.append(" TOP 9223372036854775807");
			}
			else{
			if(params.range.type!= 0 && params.range.showOnly > 0){
				query.append(" TOP " + params.range.showOnly);
			}
			else{
				query.append(" TOP 9223372036854775807 ");
			}
			}	
			// AVGG sums receive plus transmit utilisation, and countt counts samples per interface
			// so the outer query can average across tables. Interfaces with a zero in or out speed
			// are excluded by the join.
			query.append(" count(comm.ID) countt,mo.NAME as NAME, mo.DISPLAYNAME DISPNAME, CAST(sum($avgColumn) As decimal(19,0)) AVGG, ipa.PARENTNODE DEVICENAME, CAST(sum($rcvColumn) As decimal(19,0)) RCV,CAST(sum($transColumn) As decimal(19,0)) TRANS,si.IFSPEEDIN SPEEDIN, si.IFSPEEDOUT SPEEDOUT from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0");
		} else{
			query.append(" count(comm.ID) countt,mo.NAME as NAME, mo.DISPLAYNAME DISPNAME, sum($avgColumn) AVGG, ipa.PARENTNODE DEVICENAME, sum($rcvColumn) RCV,sum($transColumn) TRANS,si.IFSPEEDIN SPEEDIN, si.IFSPEEDOUT SPEEDOUT from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0");
		}
		String customerId= params.customerId != null ? (params.customerId).toString():null;
		if(customerId!=null) {
		// The customer id is appended as text into the ManagedObject join condition, restricting
		// rows to those site ids.
		query.append(" and mo.SITEID in(").append(customerId).append(")");
		}
		// $tableName, $startTime, $endTime and the column placeholders stay in the template.
		// getInitialPart fills the formulas and times, and the union loop fills the table name.
		query.append(" INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME INNER JOIN $tableName comm ON mo.MOID=comm.ID AND COLLECTIONTIME BETWEEN '$startTime' AND '$endTime'");
        queryBuf.append(getInitialPart(params,query.toString()));
        // Any time-window restriction is appended to the last join condition, on COLLECTIONTIME.
        StringBuffer addBuf = ReportUtil.getTimeWindowBlock(params, "COLLECTIONTIME", DBTYPE);
        if(addBuf.length() > 0) {
            queryBuf.append(" AND").append(addBuf);
        }
		// A logical group selects the logical-group filter, otherwise the category and
		// business-view filter is used. Whatever this block adds is repeated in every unioned
		// copy, which is why getResult binds its values once per table.
		if (params.logicalGroupId != 0) {
			addBuf = ReportUtil.getCategoryAndLogicalGroupBlockPS(params, "common", "");
		} else {
			addBuf = ReportUtil.getCategoryAndBVBlockForPs(params);
		}
        if(addBuf.length() > 0) {
            queryBuf.append(" INNER JOIN OpManagerObject ON ipa.PARENTNODE=OpManagerObject.NAME").append(addBuf);
        }
        // Magnitude 10 lets each table return up to ten times the requested count. Example:
        // showOnly 5 gives LIMIT 50 per table, before the outer query cuts to 5.
        String groupByIfBlock = " group by comm.ID,mo.NAME,mo.DISPLAYNAME,ipa.PARENTNODE,si.IFSPEEDIN,si.IFSPEEDOUT " + getOrderBy(params,10,DBTYPE);
        queryBuf.append(groupByIfBlock); // adds the order by block and group by block
        
        final String unionSelQuery = queryBuf.toString();
        Iterator it = tableNamesList.iterator();
        StringBuffer unionQueryBuf = new StringBuffer();
        String tableName;
        unionQueryBuf.append("(");									//No I18N	
        // The first table is taken before the loop, so the list must hold at least one name. Each
        // further table adds ") UNION ALL (" and another copy of the template.
        unionQueryBuf.append(opmUtil.findAndReplaceAll(unionSelQuery,"\\$tableName",tableName = it.next().toString()));			
        while ( it.hasNext() ) {
            unionQueryBuf.append(") UNION ALL (").append(opmUtil.findAndReplaceAll(unionSelQuery,"\\$tableName",tableName = it.next().toString()));	//No I18N	
        }
        unionQueryBuf.append(")");	//No I18N	
        String unionQuery = unionQueryBuf.toString();               
        String intfTempTableSelQuery = "";
        if(DBTYPE.equals("MYSQL") || DBTYPE.equals("POSTGRESQL")){	//NO I18N	
            // The outer query turns per-table sums back into per-sample averages. Example: one
            // table with countt 10 and AVGG 300 plus another with countt 5 and AVGG 60 gives
            // 360/15 = 24.
            intfTempTableSelQuery = "select mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME,mo.NAME as moname, temp.NAME, round(sum(AVGG)/sum(countt),2) as AVGG ,round(sum(RCV)/sum(countt),2) ,round(sum(TRANS)/sum(countt),2),temp.SPEEDIN,temp.SPEEDOUT from ";
        }else if(DBTYPE.equals("MSSQL")){	//NO I18N	
			 String topStr = "";
			 // With a top or bottom range the outer TOP is the requested count. With type 0 it is
			 // unlimited. Any other case adds no TOP.
			 if(params.range.type!= 0 && params.range.showOnly > 0){
				topStr = "Top "+params.range.showOnly;
			 }
			 else if(params.range.type==0){
				topStr="TOP 9223372036854775807 ";
			 }
			intfTempTableSelQuery = "select "+topStr+" mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME,mo.NAME as moname, temp.NAME, round(CAST(sum(AVGG) As decimal(19,0))/sum(countt),2) as AVGG,round(CAST(sum(RCV) As decimal(19,0))/sum(countt),2) as RCV,round(CAST(sum(TRANS) As decimal(19,0))/sum(countt),2) as TRANS,temp.SPEEDIN,temp.SPEEDOUT from ";
		}
        // temp.DEVICENAME is joined back to ManagedObject to get the device display name. The
        // outer order uses magnitude 1, so the limit is exactly showOnly.
        String finalQry = intfTempTableSelQuery+ "(" + unionQuery + ") as temp, ManagedObject mo where mo.NAME=temp.DEVICENAME group by temp.NAME,mo.DISPLAYNAME,temp.DISPNAME,mo.NAME,temp.SPEEDIN,temp.SPEEDOUT "+getOrderBy(params,1,DBTYPE);		
        String thresholdVal = getThresholdValue(params);
        if(thresholdVal != null) {
            // Only subclasses that return a filter clause wrap the query this way, so the clause
            // must be valid SQL after "as root".
            finalQry = "select * from (" + finalQry + ") as root" + thresholdVal;
        }    
		
		OpManagerLogger.printLog(4, "WidgetID/ReportID : "+params.reportID+" : "+params.name+" Widget/Report Query : \n"+finalQry);
		
		DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"IntfUtilisation :: getResult : finalQry : "+finalQry);
        // The table count tells getResult how many times to bind the filter parameters.
        toRet.reportData = getResult(finalQry,params, tableNamesList.size());		
		// returning data in new JSONStructure for API Version 2
		if("v2".equals(params.apiVersion)){
			List intfData = (List)toRet.reportData;
			List newDataList = new ArrayList();
			
			for(Iterator itr = intfData.iterator(); itr.hasNext(); ) {
				List dataList = (List)itr.next();
				Map dataMap = new HashMap(dataList.size());
				
				dataMap.put("displayName", dataList.get(0)); 
				dataMap.put("interfaceDisplayName", dataList.get(1));
				dataMap.put("deviceName", dataList.get(2));
				dataMap.put("name", dataList.get(3));
				dataMap.put("avg", dataList.get(4));
				if(params instanceof WidgetParams){
					String widgetName = ((WidgetParams)params).widgetName;
					// Only the top-bandwidth widget gets a percent sign appended to its rx and tx
					// values.
					if( widgetName != null && widgetName.equals("widget.name.topnbw")) {
						dataMap.put("rxTraffic", dataList.get(5)+"%");
						dataMap.put("txTraffic", dataList.get(6)+"%");
					}
					else {
						dataMap.put("rxTraffic", dataList.get(5));
						dataMap.put("txTraffic", dataList.get(6));
					}
				}
				else {
					dataMap.put("rxTraffic", dataList.get(5));
					dataMap.put("txTraffic", dataList.get(6));
				}
				newDataList.add(dataMap);
			}
			toRet.reportData = newDataList;
		}	
        toRet.additionalRespData = new HashMap();
        if(trafficUtil) {
            toRet.additionalRespData.put("trafficUtil","true");
        }	
		WidgetUtil.setColoringValuesInMap(params, toRet);
		// Stored here so generateWidget can remove it and use it as the cache dependency list.
		toRet.additionalRespData.put("tableNames",tableNamesList);		
		DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"IntfUtilisation :: getResult : toRet.reportData : "+toRet.reportData);
        return toRet;
    }	
	
	/**
	 * Replaces the three column placeholders with the utilisation formulas for the current
	 * database, then the two time placeholders with formatted start and end timestamps.
	 */
	protected String getInitialPart(ReportParams params,String initBlock){
		if(DBTYPE.equalsIgnoreCase("MSSQL")){	//No I18N
			return opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(initBlock,"\\$avgColumn",RCVUTILMSSQL+"+"+TRANSUTILMSSQL),"\\$rcvColumn",RCVUTILMSSQL),"\\$transColumn",TRANSUTILMSSQL),"\\$startTime",new OpManagerTimeStamp(params.time.startTime).toString()),"\\$endTime",new OpManagerTimeStamp(params.time.endTime).toString());
		}	
		return opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(initBlock,"\\$avgColumn",RCVUTIL+"+"+TRANSUTIL),"\\$rcvColumn",RCVUTIL),"\\$transColumn",TRANSUTIL),"\\$startTime",new OpManagerTimeStamp(params.time.startTime).toString()),"\\$endTime",new OpManagerTimeStamp(params.time.endTime).toString());
    }
	
    /**
     * Caps values at 100 and leaves smaller ones unchanged. Example: 130.5 becomes 100 and 42.3
     * stays 42.3.
     */
    protected Object round(float utilVal){
        return new Float(utilVal < 100 ? utilVal : 100);
    }
    
    /**
     * Returns null here, which leaves the final query unwrapped.
     */
    protected String getThresholdValue(ReportParams params){
        return null;
    }
	
	protected ArrayList getHeaders() {
        return new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.reports.tags.DeviceName"), NmsUtil.GetString("webclient.topo.interfaceName"), NmsUtil.GetString("webclient.devices.details.inSpeed"), NmsUtil.GetString("webclient.devices.details.rx.percen"), NmsUtil.GetString("webclient.devices.intftypes.outSpeed"), NmsUtil.GetString("webclient.devices.details.tx.percen")));
    }
	
	 protected String getPageDef() {
        return "intfUtilization";	//NO I18N
    }
	
	/**
	 * Range type 1 sorts by AVGG descending (top N) and type 2 ascending (bottom N). Any other
	 * type sorts by DISPNAME with no limit. MySQL and PostgreSQL put the limit here, while SQL
	 * Server relies on the TOP added by the caller. Any other database gets no ORDER BY at all.
	 */
	private String getOrderBy(final ReportParams params,final int magnitude,String dbType){
		if ( dbType.equals("MYSQL") ) {	//NO I18N
			switch ( params.range.type ) {
				case 1:
					return " order by AVGG DESC LIMIT 0, "+(params.range.showOnly*magnitude);	//NO I18N
				case 2:
					return " order by AVGG LIMIT 0, "+(params.range.showOnly*magnitude);	//NO I18N
				default:
					return " order by DISPNAME";	//NO I18N
			}
		}
		if ( dbType.equals("MSSQL") ) {	//NO I18N
			switch ( params.range.type ) {
                case 1:
					return " order by AVGG DESC";	//NO I18N
				case 2:
					return " order by AVGG";	//NO I18N
				default:
					return " order by DISPNAME";	//NO I18N
			}
		}
		if( dbType.equals("POSTGRESQL")) {
            switch ( params.range.type ) {
                case 1:
					return " order by AVGG DESC LIMIT "+(params.range.showOnly*magnitude)+" OFFSET 0";	//NO I18N
				case 2:
					return " order by AVGG LIMIT "+(params.range.showOnly*magnitude)+" OFFSET 0";	//NO I18N
				default:
					return " order by DISPNAME";	//NO I18N
            }
        }
		return "";
	}
	
	/**
	 * Rows are read by column position: 1 device display name, 2 interface display name, 3 device
	 * name, 4 interface name, 5 average, 6 receive, 7 transmit, 8 and 9 speeds. Any exception is
	 * printed and whatever rows were already built are returned.
	 */
	private  List getResult(String unionQuery,ReportParams params, int count) {
        List toRet = new ArrayList();
        ResultSet rs = null;
        PreparedStatement ps = null;
		Connection conn = null;
		// The dedicated report connection is used when NmsUtil.leeEnabled is set, and the general
		// pool otherwise.
		if(NmsUtil.leeEnabled){
			NmsUtil.relapi.getConnectionPool();
			conn = ConnectionPool.getInstance().getReportConnection();		
		}else{	
			NmsUtil.relapi.getConnectionPool();
			conn = ConnectionPool.getInstance().getConnection();		
		}
        try {			
			ps = conn.prepareStatement(unionQuery);      
			int i=1;
			// the same parameters are bound once per unioned table
			do {
				if ( params.category != null ) {
					ps.setString(i++, params.category);
				}
				if ( params.bview != null ) {
					ps.setString(i++, params.bview);
				}else if(params.userName != null ) {
					ps.setString(i++, params.userName);
				}
			}while( --count > 0 );
			rs = ps.executeQuery();
            rs.getMetaData().getColumnCount();
            List row = null;
            while(rs.next()){
                row = new ArrayList();
                row.add(rs.getObject(1));
                row.add(rs.getString(2));
                row.add(rs.getObject(3));
                row.add(rs.getObject(4));
                // Utilisation values pass through round, so no cell exceeds 100.
                row.add(round(rs.getFloat(5)));
				// Report rows have nine entries, with the formatted in and out speeds after the
				// average and receive values. Widget rows have seven.
				if(isReport) {
					row.add(OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getFloat(8)));
				}
                row.add(round(rs.getFloat(6)));
				if(isReport) {
					row.add(OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getFloat(9)));
				}
                row.add(round(rs.getFloat(7)));
                toRet.add(row);
            }
        }catch (Exception e) {
			e.printStackTrace();
        } finally {
            try {
                if(rs != null) {
                    rs.close();
                }
            }catch ( Exception e ) {
			}
            try {
                if(ps != null) {
                    ps.close();
                }
            }catch ( Exception e ) {
            }
        }
        return toRet;
    }
	
	/**
	 * Loads the widget's saved settings into the request, then picks the edit view that matches
	 * trafficUtil.
	 */
	public String showEdit(Long widgetAssocID,HttpServletRequest request,HttpServletResponse response) throws WidgetException {
        try {
            WidgetUtil.setValuesInRequest(widgetAssocID, request);
        } catch (DataAccessException ex) {
            throw new WidgetException(ex);
        }          
        return trafficUtil ? "editTimeRangeColor":"editTimeRange";	//NO I18N
    }

    /**
     * Writes the edited settings to the widget's stored rows, then drops its cached response so
     * the next generateWidget rebuilds it with the new values.
     */
    public void saveEdit(Long widgetAssocID,HttpServletRequest request,HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setValuesinDO(toUpdate, request);
            DataAccess.update(toUpdate);
            OpManagerCache.getInstance().removeWidgetCache(widgetAssocID);
        } catch (DataAccessException ex) {
            throw new WidgetException(ex);
        }
    }
}
