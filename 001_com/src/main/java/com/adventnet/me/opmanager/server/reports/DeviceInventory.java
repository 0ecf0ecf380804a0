/*
 * Builds device inventory reports. generateReport first resolves the report type, either from
 * request flags or from the stored report definition, and then hands the request to one generator
 * per type. Each generator builds an SQL string from local helpers and ReportUtil filter blocks,
 * runs it, and copies the result columns into a ReportResponse with headers, a page definition and
 * rows. Where a generator binds values, the value and type lists must be filled in the same order
 * as the '?' placeholders appear in the query. Field-driven reports first load the report's chosen
 * columns and its summary column as FieldObject entries, which supply table and column names and
 * format status and state values. copyAs clones a stored inventory definition under a new report
 * ID.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Instances keep no per-report state beyond the two utility handles. Every call builds fresh lists
 * and response objects, and idVsText is a static table filled once at class load.
 */
public class DeviceInventory implements ReportDataSource {
    /**
     * Report type codes. They are matched against the TYPE column of DeviceInventoryDefinition or
     * set directly from request flags. generateReport has no case for DEVICE_LIST,
     * INTERFACES_BY_TYPE or INTERFACE_DETAILS_VIEW, so those codes, like any code not listed,
     * produce the plain device list.
     */
    public static final int DEVICE_LIST = 1;
    public static final int DEVICE_SUMMARY = 2;
    public static final int DEVICES_GROUPED_BY = 3;
    public static final int DETAILS_VIEW = 4;
    public static final int ACTION_SUMMARY = 5;
    public static final int ACTION_DETAILS_VIEW = 6;
    public static final int DEVICES_BY_ACTION = 7;
    public static final int ACTIONS_BY_DEVICE = 8;
    public static final int INTERFACES_BY_TYPE = 9;
    public static final int INTERFACE_DETAILS_VIEW = 10;
    public static final int THRESHOLD_DETAILS_VIEW = 11;
    public static final int DEVICE_ASSOCIATED_CREDENTIALS = 12;
    public static final int AP_VIEW = 13;
    public static final int ROUGE_AP_VIEW = 14;
    public static final int DEVICES_ADDED_TIME = 15;
    public static final int UPLINK_DEPENDENCY_DEVICES = 16;
    
    /**
     * Singleton utility handles, protected so that subclasses reach the same instances.
     */
    protected OpManagerUtil opmUtil = OpManagerUtil.getInstance();
    protected OpManagerDBUtil dbUtil = OpManagerDBUtil.getInstance();

    /** Copies the inventory definition of a report to the report with the given ID */
    @Override
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
        // One select pulls the definition row together with every MO field, custom field, field
        // property, summary marker and inventory definition row, all through left joins, so a
        // report with no fields still returns its definition row. The props and summary joins
        // match on either field table's ID because both kinds of field take their IDs from
        // InventoryFieldUID rows.
        SelectQuery sqi = new SelectQueryImpl(new Table ("ReportDefinition"));
        sqi.addSelectColumn(new Column("ReportDefinition", "*"));
        sqi.addSelectColumn(new Column("InventoryMOFields", "*"));
        sqi.addSelectColumn(new Column("InventoryCustomFields", "*"));
        sqi.addSelectColumn(new Column("InventoryFieldProps", "*"));
        sqi.addSelectColumn(new Column("InventorySummaryField", "*"));
        sqi.addSelectColumn(new Column("DeviceInventoryDefinition", "*"));
        sqi.addJoin(new Join ("ReportDefinition", "InventoryMOFields", new String [] {"ID"}, new String [] {"REPORTID"}, Join.LEFT_JOIN));
        sqi.addJoin(new Join ("ReportDefinition", "InventoryCustomFields", new String [] {"ID"}, new String [] {"REPORTID"}, Join.LEFT_JOIN));
        sqi.addJoin(new Join ("ReportDefinition", "InventoryFieldProps", new Criteria (new Column("InventoryMOFields", "ID"), new Column("InventoryFieldProps", "ID"), QueryConstants.EQUAL).or (new Column("InventoryCustomFields", "ID"), new Column("InventoryFieldProps", "ID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join ("ReportDefinition", "InventorySummaryField", new Criteria(new Column("InventoryMOFields", "ID"), new Column("InventorySummaryField", "ID"), QueryConstants.EQUAL).
            or (new Column("InventoryCustomFields", "ID"), new Column("InventorySummaryField", "ID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join ("ReportDefinition", "DeviceInventoryDefinition", new String [] {"ID"}, new String [] {"REPORTID"}, Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria (new Column("ReportDefinition", "ID"), originalID, QueryConstants.EQUAL));
        
        // Rows are only added to toWrite; saving them is left to whoever owns that DataObject. A
        // DataAccessException from the read or from the row copying is rethrown as a
        // ReportException, so the method either returns true or throws.
        try {
            DataObject repDO = DataAccess.get(sqi);
            Row defRow = repDO.getRow ("ReportDefinition");
            Row tempRow;
            
            // MO Fields Copying Starts Here
            copyInventoryFields (toWrite, repDO, toCopyID, defRow, "InventoryMOFields");
            // Custom Fields Copying Starts Here
            copyInventoryFields (toWrite, repDO, toCopyID, defRow, "InventoryCustomFields");
            // Inventory Definition Copying
            Row invRow = repDO.getRow ("DeviceInventoryDefinition", defRow);
            if (invRow != null) {
                tempRow = (Row)invRow.clone();
                tempRow.set ("REPORTID", toCopyID);
                toWrite.addRow(tempRow);
            }
            return true;
        } catch (DataAccessException dae) {
            throw new ReportException (dae);
        }
    }
    
    /**
     * For every row of fieldTable linked to the original definition, this allocates a new
     * InventoryFieldUID row and reuses its ID on the cloned field row. The same ID goes on clones
     * of at most one InventoryFieldProps row and one InventorySummaryField row matched by the old
     * ID. Example: fields 101 and 102 get new UID rows, say 501 and 502. Field 101's props and
     * summary clones carry 501 and field 102's carry 502, so each copy stays linked the way its
     * source was.
     */
    private void copyInventoryFields (DataObject toWrite, DataObject repDO, Object toCopyID, 
        Row defRow, String fieldTable) throws DataAccessException  {
        Iterator it = repDO.getRows(fieldTable, defRow);
        Iterator fieldIt, sumIt;
        Row uRow, tempRow, origRow ;
        
        while (it.hasNext()) {
            // The UID row is added before its ID is read and stamped onto the dependent clones, so
            // all rows copied for this field share one new identifier.
            uRow = new Row ("InventoryFieldUID");
            toWrite.addRow(uRow);
            tempRow = (Row)(origRow = (Row)it.next()).clone();
            tempRow.set ("ID", uRow.get("ID"));
            tempRow.set("REPORTID", toCopyID);
            toWrite.addRow(tempRow);
            // The lookup uses origRow's old ID because repDO holds only the original report's
            // rows. Only the first matching row is copied.
            fieldIt = repDO.getRows("InventoryFieldProps", new Criteria (new Column ("InventoryFieldProps", "ID"), origRow.get("ID"), QueryConstants.EQUAL));
            if (fieldIt.hasNext()) {
                tempRow = (Row)((Row)fieldIt.next()).clone();
                tempRow.set ("ID", uRow.get("ID"));
                toWrite.addRow(tempRow); 
            }
            sumIt = repDO.getRows("InventorySummaryField", new Criteria (new Column ("InventorySummaryField", "ID"), origRow.get("ID"), QueryConstants.EQUAL));
            if (sumIt.hasNext()) {
                tempRow = (Row)((Row)sumIt.next()).clone();
                tempRow.set("ID", uRow.get("ID"));
                toWrite.addRow(tempRow);
            }
        }
    }
    
    /** Generates Report for the given Parameters */
    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        // Resolving the report type can throw DataNotFoundException when the stored definition
        // cannot be read. Once dispatched, the generators catch failures in their query work and
        // return whatever rows they gathered.
        InventoryReportParams reqParams = constructInventoryParams (params);
        
        switch (reqParams.reportType) {
            case DEVICE_SUMMARY : return generateSummaryReport (reqParams);
            case DEVICES_GROUPED_BY : return generateGroupByReport (reqParams);
            case DETAILS_VIEW : return generateDetailsReport (reqParams);
            case ACTION_SUMMARY : return generateActionSummaryReport (reqParams);
            case ACTION_DETAILS_VIEW : return generateActionDetailsReport (reqParams);
            case DEVICES_BY_ACTION : return generateDevicesByActionReport (reqParams);
            case ACTIONS_BY_DEVICE : return generateActionsByDeviceReport (reqParams);
            case THRESHOLD_DETAILS_VIEW : return generateThresholdDetailsReport (reqParams);
            case DEVICE_ASSOCIATED_CREDENTIALS : return generateDeviceAssociatedCrendentialsReport (reqParams);
            case AP_VIEW : return generateAPDetailsReport (reqParams);
            case ROUGE_AP_VIEW : return generateRougeAPDetailsReport ( reqParams );
            case DEVICES_ADDED_TIME : return generateDeviceAddedTime ( reqParams );
            case UPLINK_DEPENDENCY_DEVICES : return generateUplinkDependencyReport ( reqParams );
        }
        // Reached for DEVICE_LIST and for every type code without a case above.
        return generateDeviceList (reqParams);
    }
    
    /**
     * Lists devices whose ADDED_TIME falls within the requested period. The list can be narrowed
     * by business view, logical groups, the current API user's views, category and an hour-of-day
     * window. Each row holds the display name, name, IP address and the added time formatted by
     * ReportUtil.
     */
    private ReportResponse generateDeviceAddedTime (InventoryReportParams reqParams){
    	ReportParams params = reqParams.params;
        ReportResponse toRet = new ReportResponse();
        List<ArrayList>reportData  = new ArrayList<ArrayList>();
        toRet.reportData = reportData;
        toRet.pageDef = "DevicesAddedTime";

        toRet.headers = new ArrayList(Arrays.asList(new String []  {
                NmsUtil.GetString("webclient.devices.details.devicename"), 
                NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"), 
                NmsUtil.GetString("webclient.inventoryreport.seriesname.addedtime")
        }));
        // The database name picks the SQL dialect used by the hour-window filter below.
        String dbType=PureServerUtils.getDatabaseName();
        // TimeObject supplies the period bounds. getTime() yields epoch milliseconds, the same
        // unit the hour filter assumes when it divides ADDED_TIME by 1000.
        TimeObject timeObj = AvailRepGenerator.getInstance().constructTimeQuery(params);
        ResultSet rs=null;
        PreparedStatement ps=null;
        // stmtValues and stmtTypes are parallel lists bound to the '?' placeholders in the order
        // they appear in the query. Every clause that adds a '?' must append its value and type
        // right away, in query order: view name, group IDs, user name, then category.
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        try {
            String query = "select Displayname,mo.name,tob.ipaddress,Added_TIME from managedobject mo inner join opmanagerobject opm on mo.name=opm.name inner join topoobject tob on opm.name=tob.name inner join opmdevicedetails opd on opd.moid=mo.moid";
            String userName = APIUtil.getInstance().getUserName() ;
    		if(params.bview!=null){
    			// Business-view filter: keeps only devices that are members of the named group.
    			query +=" inner join GroupTable GT on mo.NAME=GT.MEMBERNAME AND GT.NAME=?";
    			stmtValues.add(params.bview);
    			stmtTypes.add(ReportUtil.STRING);
    		}
    		// A logicalGroupId of zero means no logical-group filter. Otherwise inQueryFormation
    		// is handed the same value and type lists, so the selected group IDs take their place
    		// in the binding order.
    		if(params.logicalGroupId!=0){
    			query +=" INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=mo.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN("+ReportUtil.inQueryFormation(params.selectedGroupIds,stmtValues,stmtTypes)+")";
    		}
    		// When a user name is known, devices are limited to those in business views mapped to
    		// that login.
    		if(userName!=null){
    			query +=" inner join GroupTable on mo.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?";
    			stmtValues.add(userName);
    			stmtTypes.add(ReportUtil.STRING);
    		}
            // The period bounds are written into the SQL as numbers, so they add nothing to
            // stmtValues. Both ends are inclusive.
            query += " where opd.ADDED_TIME>=" + timeObj.startTime.getTime() + " and opd.ADDED_TIME<="+timeObj.endTime.getTime();
            if(params.category!=null){
            	query += " and opm.category=?";
            	stmtValues.add(params.category);
            	stmtTypes.add(ReportUtil.STRING);
            }
            // The hour window keeps rows whose hour of day is at least startHour and below
            // endHour. Example: startHour 9 and endHour 17 keeps 09:00 through 16:59. Only
            // PostgreSQL and MSSQL get this filter; with any other database name the window is not
            // applied.
            if(params.time.timeWindow){
             	
         		if(dbType.equals("POSTGRESQL")) {
         			query = query+" and  EXTRACT(HOUR FROM to_timestamp(opd.ADDED_TIME/1000)) >= "+params.time.startHour+" AND EXTRACT(HOUR FROM to_timestamp(opd.ADDED_TIME/1000)) < "+params.time.endHour;
         		} else if(dbType.equals("MSSQL")) {
         			// For MSSQL, the epoch seconds are added to 1970-01-01 and shifted by the
         			// server's current offset between GETDATE and GETUTCDATE before DATEPART takes
         			// the hour.
         			query = query+" and  DATEPART(Hh,DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,opd.ADDED_TIME/1000,'1970-01-01'))) >= "+params.time.startHour+" AND DATEPART(Hh,DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,ADDED_TIME/1000,'1970-01-01'))) < "+params.time.endHour;
         		}
            }

            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            // Binding happens only after the query string is final, because the placeholder count
            // and order are fixed by then.
            ReportUtil.addPreparedStatementValues(ps, stmtValues, stmtTypes);
            rs = ps.executeQuery();
            // Row cells: display name, device name, IP address, and the added time converted from
            // its long value by formatDefaultTime.
            while (rs.next()) {
            	ArrayList<String> devAddDetails = new ArrayList<String>() ;
            	devAddDetails.add(rs.getString(1));
            	devAddDetails.add(rs.getString(2));
            	devAddDetails.add(rs.getString(3));
               	devAddDetails.add(ReportUtil.getInstance().formatDefaultTime(rs.getLong(4)));
               	reportData.add(devAddDetails);
            }//end of while
        }//end of try block
        catch (Exception ex) {
            ex.printStackTrace();
        }//end of catch block
        finally {
        	try {
        		if (rs != null) {
        			rs.close();
        		}
        	} 
        	catch (Exception e2) 
        	{ 
        	}
        }//end of finally block
        return toRet;
    }
    
    /**
     * Lists devices that have an uplink dependency, grouped under the parent device.
     * checkDuplicate, keyed by the parent's display name, lets only the first row of each group
     * show that name.
     */
    private ReportResponse generateUplinkDependencyReport ( InventoryReportParams reqParams ) {
        ReportParams params = reqParams.params;
        ReportResponse toRet = new ReportResponse();
        List<ArrayList> reportData = new ArrayList<ArrayList>();
        HashSet<String> checkDuplicate = new HashSet<String>();
        toRet.reportData = reportData;
        toRet.pageDef = "DependencyDevices";
        toRet.headers = new ArrayList(Arrays.asList(new String[] {
           NmsUtil.GetString("webclient.devices.details.devicename"), 
           NmsUtil.GetString("webclient.devices.inventory.dependency")
        }));

        ResultSet rs = null;
        PreparedStatement ps = null;
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        try {
            // The correlated subselect looks up the parent's display name by treating the
            // dependent value as a managedobject name. Result columns are child display name,
            // child name, dependent, and parent display name.
            String query = "select displayname as childDispName,mo.name,dependent,(select displayname from managedobject where name=dependent) as parentDispName from opmanagerobject opm inner join managedobject mo on opm.name=mo.name";
            String userName = APIUtil.getInstance().getUserName() ;
            if ( params.bview!=null ){
                query +=" inner join GroupTable GT on mo.NAME=GT.MEMBERNAME AND GT.NAME=?";
                stmtValues.add(params.bview);
                stmtTypes.add(ReportUtil.STRING);
            }
            if ( params.logicalGroupId!=0 ) {
                query +=" INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=mo.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN(" + ReportUtil.inQueryFormation(params.selectedGroupIds,stmtValues,stmtTypes) + ")";
            }
            if ( userName != null ) {
                query +=" inner join GroupTable on mo.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?";
                stmtValues.add(userName);
                stmtTypes.add(ReportUtil.STRING);
            }
            // Devices whose dependent value is an empty string are left out of the report.
            query += " where dependent !=''";
            if ( params.category != null ) {
                query += " and opm.category=?";
                stmtValues.add(params.category);
                stmtTypes.add(ReportUtil.STRING);
            }
            // Ordering by dependent keeps all children of one parent adjacent, which the first-row
            // marking below relies on.
            query += " order by dependent";
         
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            ReportUtil.addPreparedStatementValues(ps, stmtValues, stmtTypes);
            rs = ps.executeQuery();
            // Each row has five cells: the parent display name or a blank, the child display name,
            // the dependent, the child name, and a blank. Example: children A and B of parent P
            // give [P, A, P's name, A's name, blank] and then [blank, B, P's name, B's name,
            // blank].
            while (rs.next()) {
                ArrayList<String> devAddDetails = new ArrayList<String>() ;
                // The check uses the parent display name from column 4, not the dependent column
                // used for ordering.
                if( checkDuplicate.contains(rs.getString(4)) ) {
                    devAddDetails.add(" ");
                    devAddDetails.add(rs.getString(1));
                    devAddDetails.add(rs.getString(3));
                    devAddDetails.add(rs.getString(2));
                    devAddDetails.add(" ");
                }
                else{
                    checkDuplicate.add(rs.getString(4));
                    devAddDetails.add(rs.getString(4));
                    devAddDetails.add(rs.getString(1));
                    devAddDetails.add(rs.getString(3));
                    devAddDetails.add(rs.getString(2));
                    devAddDetails.add(" ");
                }
                
                reportData.add(devAddDetails);
            }//end of while
        }//end of try block
        catch (Exception ex) {
            ex.printStackTrace();
        }//end of catch block
        finally {
            // The result set and the statement are both closed here. Close errors are printed, not
            // rethrown.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps!= null) {
                    ps.close();
                }
            } 
            catch (Exception es) 
            {
                es.printStackTrace();
            }
        }
        return toRet;
    }

    /**
     * Lists the stored credentials attached to each device, one row per device and credential
     * pair, with credential type and device type. The query text and its bound values are produced
     * together by constructCrendentialsAssociatedQuery.
     */
    private ReportResponse generateDeviceAssociatedCrendentialsReport (InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList();
        toRet.reportData = reportData;
        toRet.pageDef = "deviceAssociatedCredentials";
        toRet.headers = new ArrayList(Arrays.asList(new String[] {
            NmsUtil.GetString("webclient.common.widgets.devicename"),NmsUtil.GetString("webclient.admin.profiledetails.message.IpAddress"),NmsUtil.GetString("opm.storagecredentials.credentialname"), NmsUtil.GetString("webclient.discovery.credtype"), NmsUtil.GetString("webclient.admin.devices.DeviceType")
        }));
        List dataList = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        try {
            // The query builder fills stmtValues and stmtTypes while it builds the string, so it
            // must return before binding. The connection is taken directly from relapi.
            ps = NmsUtil.relapi.getConnection().prepareStatement(constructCrendentialsAssociatedQuery(reqParams,stmtValues, stmtTypes));
            ReportUtil.addPreparedStatementValues(ps, stmtValues, stmtTypes);
            rs = ps.executeQuery();
            // Result columns 6 and 7, moid and SITEID, are used for grouping and filtering and are
            // not copied. Column 8, the device type, becomes the fifth cell.
            while(rs.next()) {
                dataList = new ArrayList();
                dataList.add(rs.getObject(1));
                dataList.add(rs.getObject(2));
                dataList.add(rs.getObject(3));
                dataList.add(rs.getObject(4));
                dataList.add(rs.getObject(5));
                dataList.add(rs.getObject(8));
                reportData.add(dataList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception es) {}
        }    
        return toRet;
    }
    
    /** Generates report for Summary View */
    private ReportResponse generateSummaryReport (InventoryReportParams reqParams) {
        // Counts devices per distinct value of the report's summary field, for example per device
        // type.
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList(), dataList = null;
        toRet.reportData = reportData;
        toRet.pageDef = "deviceSummary";
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // The summary field decides both the grouped column and the label of the first header.
            FieldObject fo = getSummaryProp (reqParams.params);
            Object value;
            toRet.headers = new ArrayList (Arrays.asList(new String [] {
                NmsUtil.GetString(fo.displayName), NmsUtil.GetString("webclient.devices.intfgraph.Total")}));
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            // constructSummaryQuery appends bound values as it builds the string, so the value
            // lists are complete when getResultSet runs.
            rs = TopoDBUtil.getInstance().getResultSet(ps, constructSummaryQuery(reqParams, fo, psStmtValues, psStmtValTypes), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                dataList = new ArrayList();
                value = rs.getObject(1);
                // Devices with no value in the summary column form a NULL group, shown as N/A.
                // constructDetailsQuery turns N/A back into IS NULL when a user drills into that
                // group.
                if (value == null) {
                    value = "N/A";
                } 
                // Each row has three cells: the value passed through the localized string lookup,
                // the same text passed through the field's formatter, and the count as text.
                dataList.add (NmsUtil.GetString(value.toString()));
                dataList.add (fo.format(value.toString()));
                dataList.add (Integer.toString(rs.getInt(2)));
                reportData.add (dataList);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
        	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }
    
    /**
     * Counts the devices associated with each notification profile.
     */
    private ReportResponse generateActionSummaryReport (InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList(), dataList = null;
        toRet.reportData = reportData;
        toRet.pageDef = "actionSummary";
        toRet.headers = new ArrayList (Arrays.asList(new String [] {
            NmsUtil.GetString("webclient.common.widgets.profilename"), NmsUtil.GetString("webclient.devices.intfgraph.Total")}));
        ResultSet rs = null;
        try {
            // Plain query string; this report binds no values.
            rs = NmsUtil.relapi.query(constructActionSummaryQuery (reqParams));
            while (rs.next()) {
                // Row layout: profile name, profile ID, device count, action name. Positions 1 and
                // 3, the ID and action name, are the ones listed under SKIPCOLUMNS below; the two
                // headers name the remaining cells.
                dataList = new ArrayList();
                dataList.add (rs.getString(2));
                dataList.add (rs.getString(1));
                dataList.add (Integer.toString(rs.getInt(3)));
                dataList.add (rs.getString (4));
                reportData.add (dataList);
            }
            // additionalRespData gets SKIPCOLUMNS only when the query loop finishes. After a
            // failure it keeps the value ReportResponse was created with.
            Map addnlMap = new HashMap();
            ArrayList skipCol = new ArrayList();
            skipCol.add (new Integer(1));
            skipCol.add (new Integer(3));
            addnlMap.put ("SKIPCOLUMNS", skipCol);
            toRet.additionalRespData = addnlMap;
            
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception es) {}
        }
        return toRet;
    }
    
    /**
     * Drill-down from a summary row: lists the devices whose summary field equals the detailsBy
     * request value.
     */
    private ReportResponse generateDetailsReport (InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList(), dataList = null;
        toRet.reportData = reportData;
        toRet.headers = new ArrayList (Arrays.asList(new String [] {
            NmsUtil.GetString("webclient.common.widgets.devicename"), NmsUtil.GetString("IP Address") , NmsUtil.GetString("Type"), NmsUtil.GetString("Category") }));
        // detailsBy is read as a String array, and its first entry is the selected group value in
        // display form.
        String val = ((String [])(String []) reqParams.params.parameterMap.get("detailsBy"))[0];
        toRet.pageDef = "deviceList";
        ResultSet rs = null;
        PreparedStatement ps = null;
        
        try {
            FieldObject fo = getSummaryProp (reqParams.params);
            // An empty detailsBy value appears as None in the page header.
            Object [] args = {NmsUtil.GetString(fo.displayName),val.equals("")? "None" : val };
            toRet.pageHeader = MessageFormat.format(NmsUtil.GetString("webclient.report.inventory.header.devicetype"), args);
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            rs = TopoDBUtil.getInstance().getResultSet(ps, constructDetailsQuery(reqParams, fo, psStmtValues, psStmtValTypes), psStmtValues, psStmtValTypes);
            // Row cells: display name, name, IP address, type, and the category's MAPDISPLAY
            // passed through GetString.
            while (rs.next()) {
                dataList = new ArrayList();
                dataList.add (rs.getString(1));
                dataList.add (rs.getString(2));
                dataList.add (rs.getString(3));
                dataList.add (rs.getString(4));
                dataList.add (NmsUtil.GetString(rs.getString(5)));
                reportData.add (dataList);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
        	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }
    
    /**
     * Drill-down for one notification profile: lists the devices, then the URL monitors,
     * associated with the profile whose ID arrives in detailsBy.
     */
    private ReportResponse generateActionDetailsReport (InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList(), dataList = null;
        toRet.reportData = reportData;
        toRet.headers = new ArrayList (Arrays.asList(new String [] {
            NmsUtil.GetString("webclient.common.widgets.devicename"), NmsUtil.GetString("IP Address") , NmsUtil.GetString("Type"), NmsUtil.GetString("Category") }));
        String iDStr = ((String [])(String []) reqParams.params.parameterMap.get("detailsBy"))[0];
        // getProfileName falls back to the raw ID text when the lookup throws DataAccessException,
        // so the header still renders.
        Object [] args = {getProfileName(iDStr)};
        toRet.pageHeader = MessageFormat.format(NmsUtil.GetString("webclient.report.inventory.header.profile"), args);
        toRet.pageDef = "deviceList";
        ResultSet rs = null;
        
        try {
            rs = NmsUtil.relapi.query(constructActionDetailsQuery(reqParams, iDStr));
            while (rs.next()) {
                dataList = new ArrayList();
                dataList.add (rs.getString(1));
                dataList.add (rs.getString(2));
                dataList.add (rs.getString(3));
                dataList.add (rs.getString(4));
                dataList.add (NmsUtil.GetString(rs.getString(5)));
                reportData.add (dataList);
            }
            // The second query reuses rs and appends URL monitor rows after the device rows. URL
            // rows carry '-' for the IP address and the monitor type in both the type and the
            // category positions.
            rs = NmsUtil.relapi.query(constructURLActionDetailsQuery(reqParams, iDStr));
            while (rs.next()) {
                dataList = new ArrayList();
                dataList.add (rs.getString(1));
                dataList.add (rs.getString(2));
                dataList.add ("-");
                dataList.add (rs.getString(3));
                dataList.add (rs.getString(3));
                reportData.add (dataList);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception es) {}
        }
        return toRet;
    }
 
    
    /**
     * Groups devices and URL monitors by notification profile. reportData is a TreeMap keyed by
     * 'profile name :: localized action name', so groups come out in key order. Each value is a
     * map holding profileID, profileType and repList, the group's rows.
     */
    private ReportResponse  generateDevicesByActionReport (InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        Map reportData = new TreeMap(), dataForAnNP = null;
        List dataList = null, repList = null;
        toRet.reportData = reportData;
        toRet.headers = new ArrayList (Arrays.asList(new String [] {
            NmsUtil.GetString("webclient.common.widgets.devicename"), NmsUtil.GetString("webclient.admin.profiledetails.message.IpAddress"), NmsUtil.GetString("webclient.common.widgets.type"), NmsUtil.GetString("webclient.common.widgets.category") }));
        toRet.pageDef = "deviceActionGroup";
        ResultSet rs = null;
        
        try {
            rs = NmsUtil.relapi.query(constructDevicesByActionQuery(reqParams));
            while (rs.next()) {
                // Rows with the same profile and action extend the existing group's repList
                // instead of starting a new group.
                String profileName = rs.getString(2) + " :: " + NmsUtil.GetString(rs.getString(3));
                dataForAnNP = (Map)reportData.get(profileName);
                if (dataForAnNP == null) {
                    dataForAnNP = new HashMap();
                    dataForAnNP.put("profileID", rs.getObject(1));
                    dataForAnNP.put("profileType", NmsUtil.GetString(rs.getString(3)));
                    repList = new ArrayList();
                    dataForAnNP.put("repList", repList);
                    reportData.put(profileName, dataForAnNP);
                } else {
                    repList = (List)dataForAnNP.get("repList");
                }
                dataList = new ArrayList();
                repList.add (dataList);
                // Columns 4 through 8 become the row: display name, name, IP address, type, and,
                // at column 8, the localized category display.
                for (int i = 4; i < 9; i++) {
                    if(i == 8){
                        dataList.add(NmsUtil.GetString(rs.getObject(i).toString()));
                    }else{
                        dataList.add (rs.getObject(i)); 
                    }
                   
                }
               
            }
            // URL monitors have no category join, so they are added only when no category filter
            // is set.
            if (reqParams.params.category == null) {
                rs = NmsUtil.relapi.query(constructDevicesByURLActionQuery(reqParams));
                while (rs.next()) {
                    String profileName = rs.getString(2) + " :: " + NmsUtil.GetString(rs.getString(3));
                    dataForAnNP = (Map)reportData.get(profileName);
                    if (dataForAnNP == null) {
                        dataForAnNP = new HashMap();
                        dataForAnNP.put("profileID", rs.getObject(1));
                        dataForAnNP.put("profileType", NmsUtil.GetString(rs.getString(3)));
                        repList = new ArrayList();
                        dataForAnNP.put("repList", repList);
                        reportData.put(profileName, dataForAnNP);
                    } else {
                        repList = (List)dataForAnNP.get("repList");
                    }  
                    dataList = new ArrayList();
                    repList.add (dataList);
                    // The URL result has six columns, so the loop covers 4 to 6 and pads at 6. i=4
                    // adds the display name and i=5 the name. At i=6 it adds '-' for the IP, then
                    // the type for the type position, then the type again for the category
                    // position. The result has the same five cells as a device row.
                    for (int i = 4; i < 7; i++) {
                        if(i == 6){
                            dataList.add("-");
                            dataList.add(rs.getObject(i));
                        }
                        dataList.add (rs.getObject(i));
                    }
                }
            }
       }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception es) {}
        }
        return toRet;
    }
    
    /**
     * Lists profile associations per device: device rows first, then URL monitor rows.
     */
    private ReportResponse generateActionsByDeviceReport (InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList();
        toRet.reportData = reportData;
        toRet.headers = new ArrayList (Arrays.asList(new String [] {
            NmsUtil.GetString("webclient.reports.tags.DeviceName"), NmsUtil.GetString("webclient.admin.qcw.notif.name") , NmsUtil.GetString("webclient.admin.qcw.notif.type")}));
        toRet.pageDef = "actionByDeviceGroup";
        ResultSet rs = null;
        
        try {
            rs = NmsUtil.relapi.query(constructActionsByDeviceQuery(reqParams));
            // Four cells: display name, name, profile name, localized action name.
            while (rs.next()) {
                List dataList = new ArrayList();
                dataList.add (rs.getObject(1));
                dataList.add (rs.getObject(2));
                dataList.add (rs.getObject(3));
                dataList.add(NmsUtil.GetString(rs.getString(4)));
                reportData.add (dataList);
            }
            rs = NmsUtil.relapi.query(constructURLActionsByDeviceQuery(reqParams));
            while (rs.next()) {
                List dataList = new ArrayList();
                dataList.add (rs.getObject(1));
                dataList.add (rs.getObject(2));
                dataList.add (rs.getObject(3));
                dataList.add(NmsUtil.GetString(rs.getString(4)));
                // URL rows get a fifth cell, the literal URL, which marks where they came from.
                dataList.add ("URL");
                reportData.add (dataList);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception es) {}
        }
        return toRet;
    }

    /** Generates report for Group By Options */
    private ReportResponse generateGroupByReport (InventoryReportParams reqParams) {
        // Device list grouped by the summary field. reportData is a TreeMap from the formatted
        // group value to that group's rows, so groups sort by their formatted value.
        ReportResponse toRet = new ReportResponse();
        Map reportData = new TreeMap();
        toRet.reportData = reportData;
        toRet.pageDef = "deviceGroupBy";
        List dataList = null, repList = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            FieldObject fo = getSummaryProp (reqParams.params);
            // getFieldList returns the chosen fields ordered by level. That order fixes both the
            // select column order and the layout of tempList.
            Collection fieldList = getFieldList (reqParams);
            // Column 1 is the group value, 2 the display name, 3 the name, then one column per
            // field. columnCount is one past the last JDBC index because the loop stops below it.
            // Example: 3 fields give columnCount 7, a tempList of 5 entries, and columns 2 to 6
            // read.
            int columnCount = fieldList.size() + 4;
            // Result columns 2 onwards map to tempList; column 1 holds the group-by value
            FieldObject [] tempList = new FieldObject [columnCount-2];
            Object value;
            int j = 0;
            // The first two formatters pass DISPLAYNAME and NAME through unchanged, since only
            // ManagedObject STATUS and STATE get a formatter.
            tempList [j++] = new FieldObject ("ManagedObject", "NAME", "Name");
            tempList [j++] = new FieldObject ("ManagedObject", "DISPLAYNAME", "Display Name");
            Iterator it = fieldList.iterator();
            while (it.hasNext()) {
                tempList [j++] = (FieldObject)it.next();
            }
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            rs = TopoDBUtil.getInstance().getResultSet(ps, constructDevListQuery (reqParams.params, toRet, fieldList, fo, psStmtValues, psStmtValTypes), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                value = rs.getObject(1);
                if (value == null) {
                    value = "N/A";
                }
                // The group key is formatted like the cells, so a STATUS summary groups by
                // severity name rather than by number.
                value = fo.format(value);
                repList = (List)reportData.get(value);
                if (repList == null) {
                    reportData.put (value, repList = new ArrayList());
                } 
                dataList = new ArrayList ();
                repList.add (dataList);
                for (int i = 2; i < columnCount; i++) {
                    // NULL cells show as '-'. Non-null cells go through the formatter at index
                    // i-2, which lines up with column i.
                    if ((value = rs.getObject(i)) != null) {
                        dataList.add(tempList[i-2].format(value));
                    } else {
                        dataList.add("-");
                    }
                }
            }
        } catch (Exception dae) {
            dae.printStackTrace();
        }
        finally {
        	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }
    
    /**
     * Plain device list of the report's chosen fields. A report named Agent Devices, compared
     * case-insensitively, gets a different page definition.
     */
    private ReportResponse generateDeviceList (InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList(), dataList = null;
        toRet.reportData = reportData;
        String reportName = reqParams.params.name;
        if(reportName.equalsIgnoreCase("Agent Devices")){
        	toRet.pageDef = "agentDeviceList";
        }else{
            toRet.pageDef = "deviceList";
        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            Collection fieldList = getFieldList (reqParams);
           
            // Columns 1 and 2 are the display name and the name, followed by one column per field;
            // columnCount is the exclusive loop bound. Example: 2 fields give columnCount 5, a
            // tempList of 4 entries, and columns 1 to 4 read.
            int columnCount = fieldList.size() + 3;
            FieldObject [] tempList = new FieldObject [columnCount-1];
            Object value;
            int j = 0;
            tempList [j++] = new FieldObject ("ManagedObject", "NAME", "Name");
            tempList [j++] = new FieldObject ("ManagedObject", "DISPLAYNAME", "Display Name");
            
            Iterator it = fieldList.iterator();
            while (it.hasNext()) { 
                tempList [j++] = (FieldObject)it.next();
            }
           
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            // This overload passes no group field, so the select starts at DISPLAYNAME. It also
            // replaces toRet.headers with the field-based header list.
            rs = TopoDBUtil.getInstance().getResultSet(ps, constructDevListQuery (reqParams.params, toRet, fieldList, psStmtValues, psStmtValTypes), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                dataList = new ArrayList ();
                reportData.add (dataList);
                for (int i = 1; i < columnCount; i++) {
                    if ((value = rs.getObject(i)) != null) {
                        dataList.add(tempList[i-1].format(value));
                    } else {
                        dataList.add("-");
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
        	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }
    
    /**
     * Request flags take precedence over the stored type. viewDetails is checked before
     * viewActionDetails, and the definition is read only when neither flag is present.
     */
    private InventoryReportParams constructInventoryParams (ReportParams params) throws DataNotFoundException {
        InventoryReportParams toRet = new InventoryReportParams (params);
        if (params.parameterMap.get("viewDetails") != null) {
            toRet.reportType = DETAILS_VIEW;
            return toRet;
        }
        if (params.parameterMap.get("viewActionDetails") != null) {
            toRet.reportType = ACTION_DETAILS_VIEW;
            return toRet;
        }
        try {
            toRet.reportType = getReportType (params);
            return toRet;
        } catch (DataAccessException dae) {
            throw new DataNotFoundException (dae);
        }
    }

    /**
     * Reads TYPE from the report's DeviceInventoryDefinition row. The stored value must be an
     * Integer for the cast to succeed.
     */
    protected int getReportType (ReportParams params) throws DataAccessException {
        return ((Integer)DataAccess.get("DeviceInventoryDefinition", 
                    new Criteria (new Column ("DeviceInventoryDefinition", "REPORTID"), params.reportID, QueryConstants.EQUAL)).getRow("DeviceInventoryDefinition").get("TYPE")).intValue();
    }
    
    /**
     * Loads the report's field rows, keeping only the one marked as the summary field. The inner
     * join on InventorySummaryField drops every UID that is not the summary field. The left joins
     * let that field resolve through either the MO property tables or the custom field tables.
     */
    private FieldObject getSummaryProp (ReportParams params) throws DataAccessException {
        SelectQuery sqi = new SelectQueryImpl(new Table ("InventoryFieldUID")); 
        sqi.addSelectColumn(new Column("InventoryFieldUID", "*"));
        sqi.addSelectColumn(new Column("InventoryMOFields", "*"));
        sqi.addSelectColumn(new Column("MOPropsForReport", "*")); 
        sqi.addSelectColumn(new Column("InventoryCustomFields", "*"));
        sqi.addSelectColumn(new Column("CustomFieldsDefinition", "*"));   
        sqi.addSelectColumn(new Column("FieldsMetaData", "*"));
        sqi.addSelectColumn(new Column("CustomFieldType", "*"));
        sqi.addSelectColumn(new Column("RelationshipTable", "*"));
        sqi.addSelectColumn(new Column("InventorySummaryField", "*"));

        sqi.addJoin(new Join ("InventoryFieldUID", "InventoryMOFields", new Criteria (new Column ("InventoryFieldUID", "ID"), new Column("InventoryMOFields", "ID"), QueryConstants.EQUAL).
            and (new Column("InventoryMOFields", "REPORTID"), params.reportID, QueryConstants.EQUAL), Join.LEFT_JOIN));
        // MOPropsForReport gives the real table and column behind an MO field, found through its
        // PROPID.
        sqi.addJoin(new Join ("InventoryFieldUID", "MOPropsForReport", new Criteria (new Column ("InventoryMOFields", "PROPID"), new Column("MOPropsForReport", "ID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join ("InventoryFieldUID", "InventoryCustomFields", new Criteria (new Column ("InventoryFieldUID", "ID"), new Column("InventoryCustomFields", "ID"), QueryConstants.EQUAL). 
            and (new Column("InventoryCustomFields", "REPORTID"), params.reportID, QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join ("InventoryFieldUID", "CustomFieldsDefinition", new Criteria (new Column ("InventoryCustomFields", "FIELDID"), new Column("CustomFieldsDefinition", "CUSTOMFIELDID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        // Custom field types are restricted to those whose FIELDTYPE is Device.
        sqi.addJoin(new Join ("InventoryFieldUID", "CustomFieldType", new Criteria (new Column ("CustomFieldsDefinition", "OBJECTTYPE"), new Column("CustomFieldType", "TYPEID"), QueryConstants.EQUAL).
            and (new Column("CustomFieldType", "FIELDTYPE"), "Device", QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join ("InventoryFieldUID", "RelationshipTable", new Criteria (new Column ("CustomFieldsDefinition", "CUSTOMFIELDID"), new Column("RelationshipTable", "CUSTOMFIELDID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join ("InventoryFieldUID", "FieldsMetaData", new Criteria (new Column ("RelationshipTable", "ID"), new Column("FieldsMetaData", "ID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join ("InventoryFieldUID", "InventorySummaryField", new Criteria(new Column("InventoryMOFields", "ID"), new Column("InventorySummaryField", "ID"), QueryConstants.EQUAL).
            or (new Column("InventoryCustomFields", "ID"), new Column("InventorySummaryField", "ID"), QueryConstants.EQUAL), Join.INNER_JOIN));
        
        return getSummaryProp (DataAccess.get(sqi));
    }
    
    /**
     * Resolves the summary row to a FieldObject. An MO field is checked first, then a custom
     * field, and the ManagedObject TYPE default is used when neither matches. Custom fields read
     * from CustomFieldsForDevices, using the FieldsMetaData alias as the column name and the
     * definition's FIELDNAME as the display text.
     */
    private FieldObject getSummaryProp (DataObject summaryDO) throws DataAccessException {
        Row summaryRow = summaryDO.getRow ("InventorySummaryField");
        Iterator moIt = summaryDO.getRows("InventoryMOFields", 
                        new Criteria (new Column ("InventoryMOFields", "ID"), summaryRow.get("ID"), QueryConstants.EQUAL));
        Row moRow;
        if (moIt.hasNext()) {
            moRow = summaryDO.getRow("MOPropsForReport", (Row)moIt.next());
            return new FieldObject ((String)moRow.get("TABLENAME"), (String)moRow.get("FIELDNAME"), (String)moRow.get("DISPLAYNAME"));
        }
        Iterator custIt = summaryDO.getRows("InventoryCustomFields", 
                        new Criteria (new Column ("InventoryCustomFields", "ID"), summaryRow.get("ID"), QueryConstants.EQUAL));
        Row custRow;
        if (custIt.hasNext()) {
            custRow = summaryDO.getRow("CustomFieldsDefinition", (Row)custIt.next());
            return new FieldObject("CustomFieldsForDevices", (String)summaryDO.getRow ("FieldsMetaData", summaryDO.getRow("RelationshipTable", custRow)).get("ALIASNAME"), (String)custRow.get("FIELDNAME"));
        }
        return new FieldObject();
    }
    
            
    /**
     * Same join shape as the summary lookup, but the inner join is on InventoryFieldProps, so only
     * fields that have a props row appear in the list.
     */
    private Collection getFieldList (InventoryReportParams repParams) throws DataAccessException {
        SelectQuery sqi = new SelectQueryImpl(new Table ("InventoryFieldUID")); 
        sqi.addSelectColumn(new Column("InventoryFieldUID", "*"));
        sqi.addSelectColumn(new Column("InventoryMOFields", "*"));
        sqi.addSelectColumn(new Column("MOPropsForReport", "*")); 
        sqi.addSelectColumn(new Column("InventoryCustomFields", "*"));
        sqi.addSelectColumn(new Column("CustomFieldsDefinition", "*"));   
        sqi.addSelectColumn(new Column("FieldsMetaData", "*"));
        sqi.addSelectColumn(new Column("CustomFieldType", "*"));
        sqi.addSelectColumn(new Column("RelationshipTable", "*"));
        sqi.addSelectColumn(new Column("InventoryFieldProps", "*"));
       
        sqi.addJoin(new Join ("InventoryFieldUID", "InventoryMOFields", new Criteria (new Column ("InventoryFieldUID", "ID"), new Column("InventoryMOFields", "ID"), QueryConstants.EQUAL).
            and (new Column("InventoryMOFields", "REPORTID"), repParams.params.reportID, QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join ("InventoryFieldUID", "MOPropsForReport", new Criteria (new Column ("InventoryMOFields", "PROPID"), new Column("MOPropsForReport", "ID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join ("InventoryFieldUID", "InventoryCustomFields", new Criteria (new Column ("InventoryFieldUID", "ID"), new Column("InventoryCustomFields", "ID"), QueryConstants.EQUAL). 
            and (new Column("InventoryCustomFields", "REPORTID"), repParams.params.reportID, QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join ("InventoryFieldUID", "CustomFieldsDefinition", new Criteria (new Column ("InventoryCustomFields", "FIELDID"), new Column("CustomFieldsDefinition", "CUSTOMFIELDID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join ("InventoryFieldUID", "CustomFieldType", new Criteria (new Column ("CustomFieldsDefinition", "OBJECTTYPE"), new Column("CustomFieldType", "TYPEID"), QueryConstants.EQUAL).
            and (new Column("CustomFieldType", "FIELDTYPE"), "Device", QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join ("InventoryFieldUID", "RelationshipTable", new Criteria (new Column ("CustomFieldsDefinition", "CUSTOMFIELDID"), new Column("RelationshipTable", "CUSTOMFIELDID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join ("InventoryFieldUID", "FieldsMetaData", new Criteria (new Column ("RelationshipTable", "ID"), new Column("FieldsMetaData", "ID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join ("InventoryFieldUID", "InventoryFieldProps", new Criteria(new Column("InventoryMOFields", "ID"), new Column("InventoryFieldProps", "ID"), QueryConstants.EQUAL).
            or (new Column("InventoryCustomFields", "ID"), new Column("InventoryFieldProps", "ID"), QueryConstants.EQUAL), Join.INNER_JOIN));
        return getFieldList (DataAccess.get(sqi));
    }
    
    /**
     * Builds one FieldObject per MO property and per custom field definition in the result. Each
     * takes its LEVEL from the matching InventoryFieldProps row and goes into a TreeSet ordered by
     * level. Example: levels 2, 1, 2 come out as 1, 2, 2, with the second level-2 field after the
     * first because compareTo never returns 0.
     */
    private Collection getFieldList (DataObject moDO) throws DataAccessException {
        Iterator moRows = moDO.getRows("MOPropsForReport");
        TreeSet toSort = new TreeSet();
        Row moRow, custRow;
        Iterator custRows = moDO.getRows("CustomFieldsDefinition");
        FieldObject fo = null;
        while (moRows.hasNext()) {
            moRow = (Row)moRows.next();
            fo = new FieldObject((String)moRow.get("TABLENAME"), (String)moRow.get("FIELDNAME"), (String)moRow.get("DISPLAYNAME"));
            // The props row is found through the InventoryMOFields row linked to this property,
            // because props are keyed by the field ID, not by the property ID.
            Iterator itT = moDO.getRows("InventoryFieldProps", new Criteria(new Column ("InventoryFieldProps", "ID"), moDO.getRow("InventoryMOFields", (Row)moRow).get("ID"), QueryConstants.EQUAL));
            if (itT.hasNext()) {
                fo.level = ((Integer)((Row)itT.next()).get("LEVEL")).intValue();
            }
            toSort.add(fo);
        }
        while (custRows.hasNext()) {
            custRow = (Row)custRows.next();
            fo = new FieldObject("CustomFieldsForDevices", (String)moDO.getRow ("FieldsMetaData", moDO.getRow("RelationshipTable", custRow)).get("ALIASNAME"), (String)custRow.get("FIELDNAME"));
            Iterator itT = moDO.getRows("InventoryFieldProps", new Criteria(new Column ("InventoryFieldProps", "ID"), moDO.getRow("InventoryCustomFields", (Row)custRow).get("ID"), QueryConstants.EQUAL));
            if (itT.hasNext()) {
                fo.level = ((Integer)((Row)itT.next()).get("LEVEL")).intValue();
            }
            toSort.add(fo);
        }
        return toSort;
    }
    

    /**
     * Builds a UNION over the credential map tables, each joined to topology, managed object and
     * CredentialManager rows, and wraps it as CredentialVsDevices for the filters. Bound values
     * are appended in placeholder order: customer IDs, category, logical group IDs or view name,
     * then user name.
     */
    private String constructCrendentialsAssociatedQuery (InventoryReportParams reqParams, ArrayList stmtValues, ArrayList<Integer> stmtTypes)throws Exception { //No I18N
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select displayname as \"Device Name\",OpmanagerObject.name, ipaddress as \"Device IP\", credentialname as \"Credential Name\", type as \"Credential Type\",moid,SITEID, devicetype as \"Device Type\" from (");
               
        List tablesList=Arrays.asList("UCSCredentialMap","SnmpCredentialMap", "CLICredentialMap", "WmiCredentialMap", "VICredentialMap", "SANCLICredentialMap", "SANSMICredentialMap", "SANNetAppAPICredentialMap", "SANStorageAPICredentialMap", "NXCREDENTIALMAP", "RESTAPICREDENTIALMAP");
        Iterator it = tablesList.iterator();
        // The first table is emitted outside the loop so that ' union ' appears only between
        // parts. That first table and NXCREDENTIALMAP join CredentialManager on CRED_ID; the
        // others join on CREDENTIALID.
        String tableName = (String) it.next();
        queryBuf.append("(select topo.name, mo.displayname, topo.ipaddress, cred.credentialname, cred.type, mo.moid, mo.SITEID, mo.type as devicetype from topoobject topo inner join managedobject mo on mo.name=topo.name inner join ").append(tableName).append(" on ").append(tableName).append(".moid = mo.moid").append(" inner join CredentialManager cred on cred.CREDENTIALID=").append(tableName).append(".CRED_ID)");
        while (it.hasNext()) {
			queryBuf.append(" union ");
			tableName = (String) it.next();
			queryBuf.append("(select topo.name, mo.displayname, topo.ipaddress, cred.credentialname, cred.type, mo.moid, mo.SITEID, mo.type as devicetype from topoobject topo inner join managedobject mo on mo.name=topo.name inner join ").append(tableName).append(" on ").append(tableName).append(".moid = mo.moid");
            if(tableName.equals("NXCREDENTIALMAP")) {
                queryBuf.append(" inner join CredentialManager cred on cred.CREDENTIALID=").append(tableName).append(".CRED_ID)");
            } else {
			    queryBuf.append(" inner join CredentialManager cred on cred.CREDENTIALID=").append(tableName).append(".CREDENTIALID)");
            }
		}
		queryBuf.append(")as CredentialVsDevices inner join OpmanagerObject on OpmanagerObject.name=CredentialVsDevices.name ");
        String customerId = reqParams.params.customerId!=null ? reqParams.params.customerId.toString() : null;
		if(customerId != null){
			// The customer filter is added to the ON clause of the join just written and restricts
			// rows by SITEID.
			queryBuf.append(" and CredentialVsDevices.SITEID in( " + ReportUtil.inQueryFormation(customerId,stmtValues,stmtTypes) + ")");
		}
		if(params.category!=null && !params.category.equals("")) {
			queryBuf.append(" AND OpmanagerObject.CATEGORY=? ");
            stmtValues.add(params.category);
            stmtTypes.add(ReportUtil.STRING);
		}
        // A logical-group filter takes the place of the business-view filter; this builder never
        // adds both.
        if(params.logicalGroupId!=0){
			queryBuf.append(" INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN ("+ReportUtil.inQueryFormation(params.selectedGroupIds,stmtValues,stmtTypes)+")) as GroupMO ON CredentialVsDevices.MOID=GroupMO.MANAGEDID");	 
		}
		else if(params.bview!=null && !params.bview.equals("")) {
			queryBuf.append(" INNER JOIN GroupTable as GT ON CredentialVsDevices.NAME=GT.MEMBERNAME AND GT.NAME=? ");
            stmtValues.add(params.bview);
            stmtTypes.add(ReportUtil.STRING);
		}
		// The user filter is independent of the two above and may be added alongside either.
		if(params.userName!=null && !params.userName.equals("")) {
			queryBuf.append(" INNER JOIN GroupTable as GT ON CredentialVsDevices.NAME=GT.MEMBERNAME INNER JOIN BusinessViewDetails on GT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
            stmtValues.add(params.userName);
            stmtTypes.add(ReportUtil.STRING);
        }
        // Rows are ordered by device name, then credential type, then credential name.
        queryBuf.append(" group by credentialname,OpmanagerObject.name,displayname,ipaddress,type,moid,SITEID,devicetype order by OpmanagerObject.name,type,credentialname ");
        return queryBuf.toString();
    }
    
    /**
     * Produces 'select table.field as summaryColumn, count(*)' over devices joined to category,
     * topology and custom fields, grouped and ordered by that same column. Customer IDs are bound
     * first because their placeholders appear first, followed by whatever the report filters add.
     */
    private String constructSummaryQuery (InventoryReportParams reqParams, FieldObject fo, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select ");
        queryBuf.append (fo.tableName);
        queryBuf.append(".");
        queryBuf.append (fo.fieldName);
        String ordBy = fo.tableName + "." + fo.fieldName;
        // The customer filter sits in the ON clause of the first join, ahead of the filter block,
        // which matches the order in which values are bound.
        queryBuf.append(" as summaryColumn, count(*) from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
        String customerId = reqParams.params.customerId!=null ? reqParams.params.customerId.toString() : null;
        if(customerId != null){
            queryBuf.append(" and ManagedObject.SITEID in(").append(TopoDBUtil.getInstance().getQuesCommasforPS(customerId)).append(")");
            TopoDBUtil.getInstance().addPsValueTypeForList(customerId, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }

        queryBuf.append(ReportUtil.getQueryForReportFilters(params,psStmtValues,psStmtValTypes));
        
        // CustomFieldsForDevices is left-joined, so devices without custom values are still
        // counted and a custom summary column can still be selected.
        queryBuf.append(" INNER JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME LEFT JOIN CustomFieldsForDevices ON ManagedObject.NAME=CustomFieldsForDevices.DEVICENAME");
        // Additional criteria, when present, become the WHERE clause.
        String additionalCriteria = ReportUtil.getAdditionalCriteria (params);
        if (additionalCriteria != null) {
            queryBuf.append(" WHERE ").append(additionalCriteria);
        }
        queryBuf.append(" GROUP BY " + ordBy + " ORDER BY " + ordBy);
        return queryBuf.toString();
    }
    
    /**
     * Counts devices per profile. The device tables are joined only when a customer ID or a filter
     * block needs them; otherwise the count covers every association of the profile, subject only
     * to the additional criteria.
     */
    private String constructActionSummaryQuery (InventoryReportParams reqParams) {
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select NotificationProfile.PROFILEID, PROFILENAME, count(*),ACTIONNAME from NotificationProfile INNER JOIN ProfileAssociation ON NotificationProfile.PROFILEID=ProfileAssociation.PROFILEID");
        StringBuffer addBuf = new StringBuffer();
        if(params.logicalGroupId!=0){
            addBuf = ReportUtil.getCategoryAndLogicalGroupBlockDev(params,"ManagedObject");
        }else{
            addBuf = ReportUtil.getCategoryAndBVBlock(params);
        }
        String customerId = reqParams.params.customerId!=null ? reqParams.params.customerId.toString() : null;
        // Example: with no customer, no category and no view, addBuf is empty, so the query stays
        // on the profile and association tables.
        if (customerId != null || addBuf.length() > 0) {
            queryBuf.append(" INNER JOIN ManagedObject ON ProfileAssociation.AGENT=ManagedObject.NAME");
            if(customerId != null){
                queryBuf.append(" and ManagedObject.SITEID in( ").append(customerId).append(")");
            }
            if (addBuf.length() > 0) {
                queryBuf.append(" INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME").append (addBuf);   
            } else {
                queryBuf.append (" INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
            }
        }
        String additionalCriteria = ReportUtil.getAdditionalCriteria (params);
        if (additionalCriteria != null) {
            queryBuf.append(" WHERE ").append(additionalCriteria);
        }
        queryBuf.append(" GROUP BY NotificationProfile.PROFILEID, PROFILENAME,ACTIONNAME ORDER BY PROFILENAME");
        return queryBuf.toString();
    }
    
    /**
     * Drill-down query for one summary group. It uses the same joins as the summary query, plus a
     * WHERE test of the summary column against the selected value. Display labels are first mapped
     * back to stored values: STATE labels through idVsText and STATUS names through SeverityInfo.
     * Example: a STATE value of Down becomes 2.
     */
    private String constructDetailsQuery (InventoryReportParams reqParams, FieldObject fo, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        ReportParams params  = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select DISPLAYNAME,ManagedObject.NAME,TopoObject.IPADdRESS,ManagedObject.TYPE,CategoryDefinition.MAPDISPLAY from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
        String customerId = reqParams.params.customerId!=null ? reqParams.params.customerId.toString() : null;
        if(customerId != null){
            queryBuf.append(" and ManagedObject.SITEID in (").append(TopoDBUtil.getInstance().getQuesCommasforPS(customerId)).append(") ");
            TopoDBUtil.getInstance().addPsValueTypeForList(customerId, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }

        StringBuffer addBuf = new StringBuffer();

        queryBuf.append(ReportUtil.getQueryForReportFilters(params,psStmtValues,psStmtValTypes));
        
        queryBuf.append(" INNER JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME LEFT JOIN CustomFieldsForDevices ON ManagedObject.NAME=CustomFieldsForDevices.DEVICENAME");
        queryBuf.append(" WHERE ");
        queryBuf.append(fo.tableName);
        queryBuf.append (".");
        queryBuf.append (fo.fieldName);
        String val = ((String [])(String []) params.parameterMap.get("detailsBy"))[0];
        if(fo.fieldName.equalsIgnoreCase("STATE")){
            val = getStateFromidVsText(val);
        }
        if(fo.fieldName.equalsIgnoreCase("STATUS")){
            val = Integer.toString(SeverityInfo.getInstance().getValue(val));
        }
        // An empty value or N/A means the summary row came from NULL, so the test is IS NULL and
        // nothing is bound. Any other value adds one string placeholder.
        if (val.equals("") || val.equals("N/A")) {
            queryBuf.append(" IS NULL");
        } else {
            queryBuf.append("=? ");
            psStmtValues.add(val);
            psStmtValTypes.add(TopoDBUtil.STRING);
        }
        // Additional criteria are joined with AND because a WHERE clause already exists at this
        // point.
        String additionalCriteria = ReportUtil.getAdditionalCriteria (params);
        if (additionalCriteria != null) {
            queryBuf.append(" AND ").append(additionalCriteria);
        }
        queryBuf.append (" ORDER BY ManagedObject.DISPLAYNAME");
        return queryBuf.toString();
    }
    
    /**
     * Reverse lookup in idVsText. Returns the key of the first entry, in HashMap iteration order,
     * whose label equals val, or null when no entry matches.
     */
    private String getStateFromidVsText(String val){
        Iterator itr = idVsText.entrySet().iterator();
        Map.Entry me = null;
        while(itr.hasNext()){
            me = (Map.Entry)itr.next();
            if(me.getValue().equals(val)){
                return me.getKey().toString();
            }
        }
        return null;
    }
    
    /**
     * Device query for one profile's associations. Customer IDs and the profile ID are written
     * into the SQL text rather than bound.
     */
    private String constructActionDetailsQuery (InventoryReportParams reqParams, String iDStr) {
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select DISPLAYNAME,ManagedObject.NAME,TopoObject.IPADdRESS,ManagedObject.TYPE,CategoryDefinition.MAPDISPLAY from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
        String customerId = reqParams.params.customerId!=null ? reqParams.params.customerId.toString() : null;
        if(customerId != null){
            queryBuf.append(" and ManagedObject.SITEID in( ").append(customerId).append(")");
        }
        StringBuffer addBuf = new StringBuffer();
        if(params.logicalGroupId!=0){
            queryBuf.append(ReportUtil.getCategoryAndLogicalGroupBlock(params));
        }else{
            queryBuf.append(ReportUtil.getCategoryAndBVBlock(params));
        }
        
        queryBuf.append(" INNER JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME INNER JOIN ProfileAssociation ON ManagedObject.NAME=ProfileAssociation.AGENT AND ProfileAssociation.PROFILEID=");
        // The trimmed ID text must parse as a long; the parsed number, not the raw text, is
        // appended, and non-numeric input throws NumberFormatException.
        queryBuf.append (Long.parseLong(iDStr.trim()));
        queryBuf.append (" INNER JOIN NotificationProfile ON ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID");
        String additionalCriteria = ReportUtil.getAdditionalCriteria (params);
        if (additionalCriteria != null) {
            queryBuf.append(" WHERE ").append(additionalCriteria);
        }
        queryBuf.append (" ORDER BY ManagedObject.DISPLAYNAME");
        return queryBuf.toString();
    }
    
    /**
     * URL monitor counterpart of constructActionDetailsQuery. A UrlObject join replaces the
     * category and topology joins, so only the display name, name and type are selected.
     */
    private String constructURLActionDetailsQuery (InventoryReportParams reqParams, String iDStr) {
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select DISPLAYNAME,ManagedObject.NAME,ManagedObject.TYPE from ManagedObject ");
        queryBuf.append(" INNER JOIN UrlObject  ON  UrlObject.NAME = ManagedObject.NAME ");
        String customerId = reqParams.params.customerId!=null ? reqParams.params.customerId.toString() : null;
        if(customerId != null){
            queryBuf.append(" and ManagedObject.SITEID in( ").append(customerId).append(")");
        }
        StringBuffer addBuf = new StringBuffer();
        if(params.logicalGroupId!=0){
            queryBuf.append(ReportUtil.getCategoryAndLogicalGroupBlock(params));
        }else{
            queryBuf.append(ReportUtil.getCategoryAndBVBlock(params));
        }
        
        queryBuf.append(" INNER JOIN ProfileAssociation ON ManagedObject.NAME=ProfileAssociation.AGENT AND ProfileAssociation.PROFILEID=");
        queryBuf.append (Long.parseLong(iDStr.trim()));
        queryBuf.append (" INNER JOIN NotificationProfile ON ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID");
        String additionalCriteria = ReportUtil.getAdditionalCriteria (params);
        if (additionalCriteria != null) {
            queryBuf.append(" WHERE ").append(additionalCriteria);
        }
        queryBuf.append (" ORDER BY ManagedObject.DISPLAYNAME");
        return queryBuf.toString();
    }
    
    /**
     * Device rows for every profile association, with the profile ID, name and action ahead of the
     * device columns. generateDevicesByActionReport reads columns by these positions.
     */
    private String constructDevicesByActionQuery (InventoryReportParams reqParams) {
        ReportParams params  = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select NotificationProfile.PROFILEID,PROFILENAME,ACTIONNAME,DISPLAYNAME,ManagedObject.NAME,TopoObject.IPADdRESS,ManagedObject.TYPE,CategoryDefinition.MAPDISPLAY from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
        String customerId = reqParams.params.customerId!=null ? reqParams.params.customerId.toString() : null;
        if(customerId != null){
            queryBuf.append(" and ManagedObject.SITEID in(").append(customerId).append(")");
        }
        StringBuffer addBuf = new StringBuffer();
        if(params.logicalGroupId!=0){
            queryBuf.append(ReportUtil.getCategoryAndLogicalGroupBlockDev(params,"ManagedObject"));
        }else{
            queryBuf.append(ReportUtil.getCategoryAndBVBlock(params));
        }
        queryBuf.append(" INNER JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME INNER JOIN ProfileAssociation ON ManagedObject.NAME=ProfileAssociation.AGENT INNER JOIN NotificationProfile ON ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID");
                
        String additionalCriteria = ReportUtil.getAdditionalCriteria (params);
        if (additionalCriteria != null) {
            queryBuf.append(" WHERE ").append(additionalCriteria);
        }
        queryBuf.append (" ORDER BY ManagedObject.DISPLAYNAME");
        return queryBuf.toString();
    }
    
    /**
     * URL version of the by-action query. It uses this class's getCategoryAndBVBlock, which joins
     * GroupTable on PARENTKEY, while the device queries call the ReportUtil version.
     */
    private String constructDevicesByURLActionQuery (InventoryReportParams reqParams) {
        ReportParams params  = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select NotificationProfile.PROFILEID,PROFILENAME,ACTIONNAME,DISPLAYNAME,ManagedObject.NAME,ManagedObject.TYPE from ManagedObject INNER JOIN UrlObject  ON  UrlObject.NAME = ManagedObject.NAME ");
        String customerId = reqParams.params.customerId!=null ? reqParams.params.customerId.toString() : null;
        if(customerId != null){
            queryBuf.append(" and ManagedObject.SITEID in(").append(customerId).append(")");
        }
        StringBuffer addBuf = new StringBuffer();
        if(params.logicalGroupId!=0){
            queryBuf.append(ReportUtil.getCategoryAndLogicalGroupBlockDev(params,"ManagedObject"));
        }else{
            queryBuf.append(getCategoryAndBVBlock(params));
        }
        queryBuf.append(" INNER JOIN ProfileAssociation ON ManagedObject.NAME=ProfileAssociation.AGENT INNER JOIN NotificationProfile ON ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID  ");
                
        String additionalCriteria = ReportUtil.getAdditionalCriteria (params);
        if (additionalCriteria != null) {
            queryBuf.append(" WHERE ").append(additionalCriteria);
        }
        queryBuf.append (" ORDER BY ManagedObject.DISPLAYNAME");
        return queryBuf.toString();
    }
    
    /**
     * URL rows for the actions-by-device report, ordered by profile name. The column order matches
     * constructActionsByDeviceQuery, so both loops read columns 1 to 4 the same way.
     */
    private String constructURLActionsByDeviceQuery (InventoryReportParams reqParams) {
        ReportParams params  = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select DISPLAYNAME,ManagedObject.NAME,PROFILENAME,ACTIONNAME from ManagedObject INNER JOIN UrlObject  ON  UrlObject.NAME = ManagedObject.NAME ");
        String customerId = reqParams.params.customerId!=null ? reqParams.params.customerId.toString() : null;
        // Testing the raw customerId gives the same result as testing the string, since the string
        // is null exactly when customerId is.
        if (reqParams.params.customerId != null) {
            queryBuf.append(" and ManagedObject.SITEID in(").append(customerId).append(")");
        }
        if(params.logicalGroupId!=0){
            queryBuf.append(ReportUtil.getCategoryAndLogicalGroupBlockDev(params,"ManagedObject"));
        }else{
            queryBuf.append(getCategoryAndBVBlock(params));
        }
        queryBuf.append(" INNER JOIN ProfileAssociation ON ManagedObject.NAME=ProfileAssociation.AGENT INNER JOIN NotificationProfile ON ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID   ");
        String additionalCriteria = ReportUtil.getAdditionalCriteria (params);
        if (additionalCriteria != null) {
            queryBuf.append(" WHERE ").append(additionalCriteria);
        }
        queryBuf.append (" ORDER BY PROFILENAME");
        return queryBuf.toString();
    }
    
    /**
     * Device rows for the actions-by-device report: display name, name, profile name, action name.
     */
    private String constructActionsByDeviceQuery (InventoryReportParams reqParams) {
        ReportParams params  = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select DISPLAYNAME,ManagedObject.NAME,PROFILENAME,ACTIONNAME from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
        String customerId = reqParams.params.customerId!=null ? reqParams.params.customerId.toString() : null;
        if(customerId != null){
            queryBuf.append(" and ManagedObject.SITEID in(").append(customerId).append(")");
        }
        if(params.logicalGroupId!=0){
            queryBuf.append(ReportUtil.getCategoryAndLogicalGroupBlockDev(params,"ManagedObject"));
        }else{
            queryBuf.append(ReportUtil.getCategoryAndBVBlock(params));
        }
        queryBuf.append(" INNER JOIN ProfileAssociation ON ManagedObject.NAME=ProfileAssociation.AGENT INNER JOIN NotificationProfile ON ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID");
       
        String additionalCriteria = ReportUtil.getAdditionalCriteria (params);
        if (additionalCriteria != null) {
            queryBuf.append(" WHERE ").append(additionalCriteria);
        }
        queryBuf.append (" ORDER BY PROFILENAME");
        return queryBuf.toString();
    }

    /**
     * Convenience overload for the ungrouped list; it passes a null group field.
     */
    private String constructDevListQuery (ReportParams params, ReportResponse resp, Collection fieldList, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        return constructDevListQuery (params, resp, fieldList, null, psStmtValues, psStmtValTypes);
    }
    
    /**
     * Builds the select list and the header list together: an optional group column, DISPLAYNAME
     * and NAME, then one column and one header per field in fieldList order. The new header list
     * replaces resp.headers and starts with a single device-name header.
     */
    private String constructDevListQuery (ReportParams params, ReportResponse resp, Collection fieldList, FieldObject groupFO, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        List headers = new ArrayList (Arrays.asList(new String [] {NmsUtil.GetString("webclient.widget.devicename")}));
        resp.headers = headers;
        
        StringBuffer queryBuf = new StringBuffer("select ");
        if (groupFO != null) {
            queryBuf.append(groupFO.tableName).append(".").append(groupFO.fieldName).append(",");
        }
        // Result readers index columns by position, so a column added or moved here must be
        // matched in the loops of generateDeviceList and generateGroupByReport.
        queryBuf.append ("DISPLAYNAME,ManagedObject.NAME"); // While modifying take care update the for loop which is populating data from ResultSet
        Iterator fIt = fieldList.iterator();
        FieldObject fo;
        while (fIt.hasNext()) {
            fo = (FieldObject)fIt.next();
            queryBuf.append(",").append(fo.tableName).append(".").append(fo.fieldName);
            // Some display names map to fixed resource keys; any other display name is used
            // directly as the lookup key.
            if("Dependent".equals(fo.displayName)){
                headers.add(NmsUtil.GetString("webclient.admin.profiledetails.message.Dependent"));
            }else if("SNMP Enabled".equals(fo.displayName)){
                headers.add(NmsUtil.GetString("webclient.admin.profiledetails.message.SnmpEnabled"));
            }else if("IP Address".equals(fo.displayName)){
                headers.add(NmsUtil.GetString("webclient.admin.profiledetails.message.IpAddress"));
            }else if("Device Type".equals(fo.displayName)){
            	headers.add(NmsUtil.GetString("webclient.admin.devices.DeviceType"));
            }else if("Status".equals(fo.displayName)){
            	headers.add(NmsUtil.GetString("ScheduleStatus"));
            }else if("Name".equals(fo.displayName)){
            	headers.add(NmsUtil.GetString("webclient.map.devcie.name"));
            }else{
                headers.add(NmsUtil.GetString(fo.displayName));
            }
            
        }
        queryBuf.append(" from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
        String customerId = params.customerId!=null ? params.customerId.toString() : null;
        // Customer placeholders come before the filter block's placeholders, matching their order
        // in the query.
        if(customerId != null){
            queryBuf.append(" and ManagedObject.SITEID in(").append(TopoDBUtil.getInstance().getQuesCommasforPS(customerId)).append(")");
            TopoDBUtil.getInstance().addPsValueTypeForList(customerId, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }

        queryBuf.append(ReportUtil.getQueryForReportFilters(params,psStmtValues,psStmtValTypes));

        queryBuf.append(" INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME INNER JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY LEFT JOIN CustomFieldsForDevices ON ManagedObject.NAME=CustomFieldsForDevices.DEVICENAME");
                String additionalCriteria = ReportUtil.getAdditionalCriteria (params);
        // WHERE comes only from the additional criteria, because the customer and filter
        // conditions sit in join clauses.
        if (additionalCriteria != null) {
            queryBuf.append(" WHERE ").append(additionalCriteria);
        }
        queryBuf.append (" ORDER BY ManagedObject.DISPLAYNAME");
        return queryBuf.toString();
    }
    
    /**
     * Returns the profile's name, or the ID string itself when the lookup throws
     * DataAccessException.
     */
    private String getProfileName (String iDStr) {
        try {
            return (String)DataAccess.get("NotificationProfile", new Criteria(new Column ("NotificationProfile", "PROFILEID"), new Long (iDStr), QueryConstants.EQUAL)).getRow("NotificationProfile").get("PROFILENAME");
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
        return iDStr;
    }
    
    /**
     * Wraps the request together with its resolved report type, which defaults to 1, DEVICE_LIST,
     * until constructInventoryParams sets it.
     */
    class InventoryReportParams {
        int reportType = 1;
        ReportParams params = null;
        
        public InventoryReportParams (ReportParams params) {
            this.params = params;
        }
    }    
    
    /**
     * Converts a raw column value into its display form.
     */
    interface FormatValue{
        public Object doFormat(Object value);
    }
    
    /**
     * Describes one report column: table, column, display label, sort level, and a formatter
     * chosen from the table and column names.
     */
    class FieldObject implements Comparable {
        String tableName;
        String fieldName;
        String displayName;
        int level ;
        FormatValue formVal = null;
        
        /**
         * Default used when a report has no summary field: the ManagedObject TYPE column.
         */
        public FieldObject () {
            this ("ManagedObject", "TYPE", "Type");
        }
        
        public FieldObject (String tableName, String fieldName, String displayName) {
            this.tableName = tableName;
            this.fieldName = fieldName;
            this.displayName = displayName;
            // Only ManagedObject STATUS and STATE get formatters; every other field's values pass
            // through format unchanged.
            if(tableName.equals("ManagedObject")){
                if(fieldName.equals("STATUS")){
                    formVal = new FormatStatus();
                }
                else if(fieldName.equals("STATE")){
                    formVal = new FormatState();
                }
            }
            
        }
        
        /**
         * Orders by ascending level. Equal levels return 1 instead of 0, so a TreeSet keeps fields
         * that share a level and places each new one after the existing ones. A non-FieldObject
         * argument returns -1. Example: levels 3 and 5 give -2.
         */
        @Override
        public int compareTo(Object o) {
            if (!(o instanceof FieldObject)) {
                return -1;
            }
            int toRet = level - ((FieldObject)o).level;
            return toRet==0 ? 1 : toRet;
        }
        /**
         * Returns the value unchanged when no formatter is set.
         */
        public Object format(Object value){
            return formVal!=null ? formVal.doFormat(value) : value;
        }
    }
    
    /**
     * Maps a numeric status to its severity name; the value must be an Integer for the cast.
     */
    class FormatStatus implements FormatValue{
        SeverityInfo sevInfo = SeverityInfo.getInstance();
        @Override
        public Object doFormat(Object value){
            return sevInfo.getName((Integer)value);
        }
    }
    
    /**
     * Maps a state ID to its label through idVsText; an ID with no entry gives null.
     */
    class FormatState implements FormatValue{
        @Override
        public Object doFormat(Object value){
            return idVsText.get(value);
        }
    }
    
    /**
     * Static table from state IDs to labels. FormatState reads it forward and getStateFromidVsText
     * reads it backward. IDs 4 and 7 share the label On Hold.
     */
    static Map idVsText = new HashMap();
    
    static{
        idVsText.put(new Integer(1), "Up");
        idVsText.put(new Integer(2), "Down");
        idVsText.put(new Integer(3), "Dependent Unavailable");
        idVsText.put(new Integer(4), "On Hold");
        idVsText.put(new Integer(5), "On Maintenance");
        idVsText.put(new Integer(6), "Parent Down");
        idVsText.put(new Integer(7), "On Hold");
    }
    
    /**
     * Business-view block for the URL queries. A named view joins GroupTable on PARENTKEY, with
     * the name written into the SQL after escapeSqlLiteral. Without a view, a user name adds the
     * filter from getQueryFilterIfBVUser. With neither, the buffer stays empty.
     */
    public StringBuffer getCategoryAndBVBlock(ReportParams params){
		StringBuffer toRet = new StringBuffer();
		if(params.bview!=null){
                    toRet.append(" INNER JOIN GroupTable as GT ON ManagedObject.PARENTKEY=GT.MEMBERNAME AND GT.NAME='").append(escapeSqlLiteral(params.bview)).append("'");
		}else if(params.userName!=null){
                    toRet.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.PARENTKEY", params.userName));
		}
		return toRet;
	}
    
    /**
     * Lists threshold settings per monitor. It first covers polled data that has a threshold list,
     * then the stat rows mapped through POLLTOTHRESHOLDMAP. A value of -1 means no threshold at
     * that severity and is shown as '-'.
     */
    private ReportResponse generateThresholdDetailsReport (InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList(), dataList = null;
        toRet.reportData = reportData;
        toRet.headers = new ArrayList (Arrays.asList(new String [] {
            NmsUtil.GetString("webclient.common.widgets.devicename"), NmsUtil.GetString("webclient.reports.tags.monitorname"), NmsUtil.GetString("webclient.reports.tags.thresholdtype") , NmsUtil.GetString("webclient.map.view.attention"), NmsUtil.GetString("webclient.map.view.trouble"), NmsUtil.GetString("webclient.map.view.critical"), NmsUtil.GetString("webclient.reports.tags.rearmvalue")}));
	        toRet.pageDef = "deviceList";
        ResultSet rs = null;    
        try {
           Object [] args = {"none"};
           toRet.pageHeader = MessageFormat.format(NmsUtil.GetString("Threshold Details of All Devices"), args);
           rs = NmsUtil.relapi.query(constructThresholdQuery(reqParams));
	       while (rs.next()) {
                dataList = new ArrayList();
                dataList.add (rs.getString(1));
                dataList.add (rs.getString(2));
                dataList.add (rs.getString(3));
                dataList.add (rs.getString(4));
                // Column 9 is the numeric type. A value of 3 sends the threshold through
                // getGraphDecimalFormat; any other value reads it through getLong. The -1 test is
                // done with getDouble before either read.
                if(rs.getDouble(5)!=-1){
                    if(rs.getInt(9)==3){
                        dataList.add (ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));
                    }else{
                        dataList.add(""+rs.getLong(5));
                    }
                }else
                dataList.add ("-");
                if(rs.getDouble(6)!=-1){
                    if(rs.getInt(9)==3){
                        dataList.add (ReportUtil.getGraphDecimalFormat(rs.getDouble(6)));
                    }else{
                        dataList.add(""+rs.getLong(6));
                    }
                }else
                dataList.add ("-");
                if(rs.getDouble(7)!=-1){
                    if(rs.getInt(9)==3){
                        dataList.add (ReportUtil.getGraphDecimalFormat(rs.getDouble(7)));
                    }else{
                        dataList.add(""+rs.getLong(7));
                    }
                }else
                dataList.add ("-");
                // The rearm value has no -1 check and is always shown.
                if(rs.getInt(9)==3){
                    dataList.add (ReportUtil.getGraphDecimalFormat(rs.getDouble(8)));
                }else{
                    dataList.add(""+rs.getLong(8));
                }
                reportData.add (dataList);
           }
           // Rows from the second query have no numeric type column, so all three thresholds are
           // read as longs, and the rearm cell is added as a Long rather than as text.
           rs = NmsUtil.relapi.query(constructThresholdSubQuery(reqParams));
           while (rs.next()) {
                dataList = new ArrayList();
                dataList.add (rs.getString(1));
                dataList.add (rs.getString(2));
                dataList.add (rs.getString(3));
                dataList.add (rs.getString(4));
                if(rs.getDouble(5)!=-1){
                    dataList.add(""+rs.getLong(5));
                }else
                dataList.add ("-");
                if(rs.getDouble(6)!=-1){
                    dataList.add(""+rs.getLong(6));
                }else
                dataList.add ("-");
                if(rs.getDouble(7)!=-1){
                    dataList.add(""+rs.getLong(7));
                }else
                dataList.add ("-");
                dataList.add(rs.getLong(8));
                reportData.add (dataList);
            }
        }catch (Exception e) {
           e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception es) {}
        }
        return toRet;
    }
    
    /**
     * Summarizes access points. Client counts are summed per AP and SSID, then folded into one row
     * per AP with its SSIDs joined into one cell.
     */
    private ReportResponse generateAPDetailsReport (InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList(), dataList = null;
        toRet.reportData = reportData;
        toRet.headers = new ArrayList (Arrays.asList(new String [] {
            NmsUtil.GetString("webclient.reports.tags.wlcName"), NmsUtil.GetString("webclient.reports.tags.apName") , NmsUtil.GetString("webclient.reports.tags.ssid"), NmsUtil.GetString("webclient.reports.tags.clients"), ""}));
	    toRet.pageDef = "apSummary";
        ResultSet rs = null;
        Map<String, List> apMap = new HashMap<String, List>(); 
        try {
           Object [] args = {"none"};
           toRet.pageHeader = MessageFormat.format(NmsUtil.GetString("webclient.reports.tags.rougeAPDetails"), args);
           // The inner query sums CLIENTCOUNT per AP display name, SSID, AP name and REPORTSERVER.
           // The outer query joins ManagedObject on REPORTSERVER to add that device's display name
           // as wlcname, and sorts by client count, highest first.
           String query = "SELECT  mo.DISPLAYNAME,asd.SSIDNAME, SUM(stats.CLIENTCOUNT) as CLIENTCOUNT, ap.REPORTSERVER, mo.NAME from WLCSSIDLastPolledData stats INNER JOIN WLCAPSSIDDetails asd on stats.AGENT=asd.PARENTOBJ and stats.INSTANCE=asd.INSTANCE INNER JOIN OpManagerObject ON OpManagerObject.NAME=asd.PARENTOBJ INNER JOIN ManagedObject mo on mo.NAME=asd.PARENTOBJ INNER JOIN APDetails ap ON mo.NAME=ap.NAME";
           String groupByClause = " GROUP BY mo.DISPLAYNAME, asd.SSIDNAME, mo.NAME, ap.REPORTSERVER";
           String orderByClause = " ORDER BY CLIENTCOUNT DESC";
           ReportParams params = reqParams.params;
           // Logical groups take precedence. The business-view block is added only when a view
           // name or user name is set.
           if(params.logicalGroupId!=0){
               query += ReportUtil.getCategoryAndLogicalGroupBlockDev(params,"mo");
           }else if(params.bview!=null || params.userName!=null){
               query += ReportUtil.getCategoryAndBVBlock(params);
           }
           query +=  groupByClause;
           query = "SELECT mo.DISPLAYNAME as wlcname,temp.* from ("+query+") temp JOIN ManagedObject mo ON mo.NAME=temp.REPORTSERVER";
           query += orderByClause;
           // The final query is written to the wireless log at level 1 before it runs.
           OpManagerLogger.WIRELESS_OUT.log("DeviceInventory.generateAPDetailsReport :: query : "+query, 1);
           rs = NmsUtil.relapi.query(query);
	       while (rs.next()) {
                // Column 6 is the AP's NAME and serves as the merge key. The cells read are
                // wlcname, AP display name, SSID, client count and REPORTSERVER.
                String apName = rs.getString(6);
                dataList = apMap.get(apName);
                if(dataList==null){
                    dataList = new ArrayList();
                    dataList.add (rs.getString(1));
                    dataList.add (rs.getString(2));
                    dataList.add (rs.getString(3));
                    dataList.add (rs.getLong(4)+"");
                    dataList.add (rs.getString(5));
                    apMap.put(apName, dataList);
                    reportData.add (dataList);
                }else{
                    // Later rows for the same AP append their SSID and add their count. Example:
                    // SSID a with 10 clients and then b with 5 turn [w, X, a, 10, r] into [w, X,
                    // 'a, b', 15, r]. The descending sort puts higher-count SSIDs first.
                    String ssid = dataList.get(2)+", "+rs.getString(3);
                    long count = Long.parseLong(dataList.get(3)+"")+rs.getLong(4);
                    dataList.set(2, ssid);
                    dataList.set(3, count+"");
                }
           }
        }catch (Exception e) {
           e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception es) {}
        }
        // SKIPCOLUMNS is set even when the query failed, and marks position 4, the REPORTSERVER
        // cell.
        Map addnlMap = new HashMap();
        ArrayList skipCol = new ArrayList();
        skipCol.add (new Integer(4));
        addnlMap.put ("SKIPCOLUMNS", skipCol);
        toRet.additionalRespData = addnlMap;

        return toRet;
    }
    
    /**
     * Lists rows from WLCRogueAPDetails per controller: display name, SSID, channel, detected
     * time, and the device NAME, which is the position listed under SKIPCOLUMNS.
     */
    private ReportResponse generateRougeAPDetailsReport( InventoryReportParams reqParams ) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList(), dataList = null;
        toRet.reportData = reportData;
        toRet.headers = new ArrayList (Arrays.asList(new String[]{
            NmsUtil.GetString("webclient.reports.tags.wlcName"), NmsUtil.GetString("webclient.widget.ssidname"), NmsUtil.GetString("webclient.reports.tags.channels"), NmsUtil.GetString("webclient.reports.tags.detectedtime"), ""}));
	    toRet.pageDef = "apSummary";
        ResultSet rs = null;
        try {       
           Object [] args = {"none"};
           toRet.pageHeader = MessageFormat.format(NmsUtil.GetString("webclient.reports.tags.rougeAPDetails"), args);
           String query = "SELECT mo.DISPLAYNAME,WLCRogueAPDetails.SSIDNAME,WLCRogueAPDetails.CHANNEL,WLCRogueAPDetails.DETECTEDTIME,mo.NAME FROM WLCRogueAPDetails WLCRogueAPDetails INNER JOIN ManagedObject mo ON WLCRogueAPDetails.PARENTKEY=mo.NAME INNER JOIN OpManagerObject ON OpManagerObject.NAME=mo.NAME";
            ReportParams params = reqParams.params;
           // As in the AP summary, logical groups take precedence over the business-view block.
           if(params.logicalGroupId!=0){
               query += ReportUtil.getCategoryAndLogicalGroupBlockDev(params,"mo");
           }else if(params.bview!=null || params.userName!=null){
               query += ReportUtil.getCategoryAndBVBlock(params);
           }
           
           rs = NmsUtil.relapi.query(query);
	       while (rs.next()) {
                dataList = new ArrayList();
                dataList.add (rs.getString(1));
                dataList.add (rs.getString(2));
                dataList.add (rs.getString(3));
                dataList.add (rs.getString(4));
                dataList.add (rs.getString(5));
                reportData.add (dataList);
               
           }//end of while loop
        }catch (Exception e) {
           e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception es) {}
        }
        Map addnlMap = new HashMap();
        ArrayList skipCol = new ArrayList();
        skipCol.add (new Integer(4));
        addnlMap.put ("SKIPCOLUMNS", skipCol);
        toRet.additionalRespData = addnlMap;

        return toRet;
    }
    
    /**
     * Threshold query in three dialects, chosen by database name. Each version uses MAX(CASE
     * severity ...) to turn ThresholdObjects rows into ATTENTION, TROUBLE and CRITICAL columns,
     * with -1 when a severity has no row. The monitor is named name-policy, name_instance, or the
     * plain name. The THRESHOLDLIST string is split on commas into at most three names to match
     * against ThresholdObjects.
     */
    private String constructThresholdQuery (InventoryReportParams reqParams) {
        ReportParams params  = reqParams.params;
        String dbType=PureServerUtils.getDatabaseName();
        StringBuffer queryBuf = new StringBuffer();
        
        if(dbType.equals("MYSQL")){
           // MySQL splits the list with nested SUBSTRING_INDEX calls, and col3 is the last
           // element. Example: 'a,b' gives col1 a, col2 b, col3 b, while 'a' fills all three with
           // a.
           queryBuf = new StringBuffer("SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PD.NAME!=PD.POLICYNAME THEN CONCAT(PD.NAME,'-',POLICYNAME) WHEN NAMEDINSTANCENAME!='' THEN CONCAT(PD.NAME ,'_' ,NAMEDINSTANCENAME) ELSE PD.NAME END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE, PD.NUMERICTYPE AS NUMERICTYPE FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME!='stat' and PD.NAME not in (SELECT GRAPHNAME FROM OTHEROIDDETAILS)");
           queryBuf.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME=MO.NAME ");
           queryBuf.append(ReportUtil.getCategoryAndBVBlock(params));
           queryBuf.append(ReportUtil.getCategoryAndLogicalGroupBlockResponse(params));
           queryBuf.append(" INNER JOIN (SELECT ID,SUBSTRING_INDEX(THRESHOLDLIST, ',', 1) as col1,SUBSTRING_INDEX(SUBSTRING_INDEX(THRESHOLDLIST, ',', 2), ',', -1) as col2,SUBSTRING_INDEX(THRESHOLDLIST, ',', -1) as col3 FROM (SELECT ID,THRESHOLDLIST FROM PolledData WHERE THRESHOLDLIST!='') as t1) as t2");
           // Threshold kinds starting with string or multiple are excluded.
           queryBuf.append(" ON PD.ID=t2.ID INNER JOIN ThresholdObjects TObj ON (t2.col1=TObj.NAME or t2.col2=TObj.NAME or t2.col3=TObj.NAME) and TObj.KIND not like 'string%' and TObj.KIND not like 'multiple%'");
           // The named-instance join matches when the instance name occurs anywhere in the polled
           // data's OID for the same device.
           queryBuf.append(" LEFT JOIN NamedInstanceObject ni ON POSITION(ni.NAMEDINSTANCENAME in PD.OID)!=0 and PD.THRESHOLDLIST!='' and ni.PARENTDEVICENAME=PD.AGENT");
        }else if(dbType.equals("POSTGRESQL")){
           queryBuf = new StringBuffer("SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PD.NAME!=PD.POLICYNAME THEN (PD.NAME ||'-'|| POLICYNAME) WHEN NAMEDINSTANCENAME!='' THEN (PD.NAME ||'_'|| NAMEDINSTANCENAME) ELSE PD.NAME END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE, PD.NUMERICTYPE AS NUMERICTYPE FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME!='stat' and PD.NAME not in (SELECT GRAPHNAME FROM OTHEROIDDETAILS)");
           queryBuf.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME=MO.NAME ");
           queryBuf.append(ReportUtil.getCategoryAndBVBlock(params));
           queryBuf.append(ReportUtil.getCategoryAndLogicalGroupBlockResponse(params));
           // PostgreSQL's split_part returns an empty string for a missing part, so a two-name
           // list leaves col3 empty.
           queryBuf.append(" INNER JOIN (SELECT ID,split_part(THRESHOLDLIST, ',', 1) as col1,split_part(THRESHOLDLIST, ',', 2) as col2,split_part(THRESHOLDLIST, ',', 3) as col3 FROM (SELECT ID,THRESHOLDLIST FROM PolledData WHERE THRESHOLDLIST!='') as t1) as t2");
           queryBuf.append(" ON PD.ID=t2.ID INNER JOIN ThresholdObjects TObj ON (t2.col1=TObj.NAME or t2.col2=TObj.NAME or t2.col3=TObj.NAME) and TObj.KIND not ilike 'string%' and TObj.KIND not ilike 'multiple%'");
           queryBuf.append(" LEFT JOIN NamedInstanceObject ni ON position(ni.NAMEDINSTANCENAME in PD.OID)!=0 and PD.THRESHOLDLIST!='' and ni.PARENTDEVICENAME=PD.AGENT");
        }else if(dbType.equals("MSSQL")){
           queryBuf = new StringBuffer("SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PD.NAME!=PD.POLICYNAME THEN PD.NAME +'-'+ PD.POLICYNAME WHEN NAMEDINSTANCENAME!='' THEN PD.NAME +'_'+ NAMEDINSTANCENAME ELSE PD.NAME END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE, PD.NUMERICTYPE AS NUMERICTYPE FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME!='stat' and PD.NAME not in (SELECT GRAPHNAME FROM OTHEROIDDETAILS)");
           queryBuf.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME=MO.NAME ");
           queryBuf.append(ReportUtil.getCategoryAndBVBlock(params));
           queryBuf.append(ReportUtil.getCategoryAndLogicalGroupBlockResponse(params));
           // MSSQL derives the parts with CHARINDEX, LEFT, RIGHT and SUBSTRING, using the list
           // with a comma appended to find the first separator.
           queryBuf.append(" INNER JOIN (SELECT ID,SUBSTRING(LEFT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1),1,LEN(LEFT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1)))AS 'col1',SUBSTRING(THRESHOLDLIST, CHARINDEX (',', THRESHOLDLIST)+1, CHARINDEX (',', THRESHOLDLIST+',')-1)AS 'col2',SUBSTRING(RIGHT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1),1,LEN(RIGHT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1)))AS 'col3' FROM (SELECT ID,THRESHOLDLIST FROM PolledData WHERE THRESHOLDLIST!='') as t1) as t2");
           queryBuf.append(" ON PD.ID=t2.ID INNER JOIN ThresholdObjects TObj ON (t2.col1=TObj.NAME or t2.col2=TObj.NAME or t2.col3=TObj.NAME) and TObj.KIND not like 'string%' and TObj.KIND not like 'multiple%'");
           queryBuf.append(" LEFT JOIN NamedInstanceObject ni ON CHARINDEX(ni.NAMEDINSTANCENAME,PD.OID)!=0 and PD.THRESHOLDLIST!='' and ni.PARENTDEVICENAME=PD.AGENT");
        }
        // Grouping includes PD.ID, so each polled data row yields its own result row per threshold
        // type and rearm value.
        queryBuf.append(" GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PD.POLICYNAME,NAMEDINSTANCENAME,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE,PD.NUMERICTYPE");
        queryBuf.append (" ORDER BY DEVICENAME");
        return queryBuf.toString();
    }
    
    /**
     * Threshold query for the stat polled data, whose thresholds come from POLLTOTHRESHOLDMAP per
     * instance; instance Device is shown as Response Time and Packet_Loss as Packet Loss. Two
     * grouped selects are combined with UNION. The first joins the category table where its name
     * occurs within the device name and adds the ReportUtil view and logical-group blocks. The
     * second filters through getCategoryAndBVBlockLocalUrl on PARENTKEY.
     */
    private String constructThresholdSubQuery (InventoryReportParams reqParams) {
        ReportParams params  = reqParams.params;
        String dbType=PureServerUtils.getDatabaseName();
        StringBuffer subQuery = new StringBuffer();
        
        subQuery = new StringBuffer("SELECT DEVICENAME,DEVNAME,MONITORNAME,THRESHOLDTYPE,ATTENTION,TROUBLE,CRITICAL,REARMVALUE");
        
        if (dbType.equals("POSTGRESQL")) {
           // PostgreSQL matches the agent name with the case-insensitive ilike, while the other
           // dialects use '='.
           subQuery.append(" FROM (SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PT.INSTANCE='Device' THEN 'Response Time' ELSE CASE WHEN PT.INSTANCE='Packet_Loss' THEN 'Packet Loss' ELSE PT.INSTANCE END END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT ilike MO.NAME and PD.NAME='stat' INNER JOIN OpManagerObject ON POSITION(OpManagerObject.NAME in MO.NAME)!=0 ");
           subQuery.append(ReportUtil.getCategoryAndBVBlock(params));
           subQuery.append(ReportUtil.getCategoryAndLogicalGroupBlockDev(params,"MO"));
           subQuery.append(" LEFT JOIN POLLTOTHRESHOLDMAP PT on PT.POLLID=PD.ID INNER JOIN ThresholdObjects TObj ON PT.THRESHOLDNAME=TObj.NAME GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PT.INSTANCE,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE) as tab1");
           subQuery.append(" UNION (SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PT.INSTANCE='Device' THEN 'Response Time' ELSE CASE WHEN PT.INSTANCE='Packet_Loss' THEN 'Packet Loss' ELSE PT.INSTANCE END END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT ilike MO.NAME and PD.NAME='stat'");
           subQuery.append(getCategoryAndBVBlockLocalUrl(params));
           subQuery.append(" LEFT JOIN POLLTOTHRESHOLDMAP PT on  PT.POLLID=PD.ID INNER JOIN ThresholdObjects TObj ON PT.THRESHOLDNAME=TObj.NAME GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PT.INSTANCE,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE) ");        
        } else if (dbType.equals("MYSQL")) { 
           subQuery.append(" FROM (SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PT.INSTANCE='Device' THEN 'Response Time' ELSE CASE WHEN PT.INSTANCE='Packet_Loss' THEN 'Packet Loss' ELSE PT.INSTANCE END END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME='stat' INNER JOIN OpManagerObject ON POSITION(OpManagerObject.NAME in MO.NAME)!=0 ");
           subQuery.append(ReportUtil.getCategoryAndBVBlock(params));
           subQuery.append(ReportUtil.getCategoryAndLogicalGroupBlockDev(params,"MO"));
           subQuery.append(" LEFT JOIN POLLTOTHRESHOLDMAP PT on  PT.POLLID=PD.ID INNER JOIN ThresholdObjects TObj ON PT.THRESHOLDNAME=TObj.NAME GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PT.INSTANCE,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE) as tab1");
           subQuery.append(" UNION (SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PT.INSTANCE='Device' THEN 'Response Time' ELSE CASE WHEN PT.INSTANCE='Packet_Loss' THEN 'Packet Loss' ELSE PT.INSTANCE END END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME='stat'");
           subQuery.append(getCategoryAndBVBlockLocalUrl(params)); 
           subQuery.append(" LEFT JOIN POLLTOTHRESHOLDMAP PT on  PT.POLLID=PD.ID INNER JOIN ThresholdObjects TObj ON PT.THRESHOLDNAME=TObj.NAME GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PT.INSTANCE,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE) ");
        } else if(dbType.equals("MSSQL")){
          subQuery.append(" FROM (SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PT.INSTANCE='Device' THEN 'Response Time' ELSE CASE WHEN PT.INSTANCE='Packet_Loss' THEN 'Packet Loss' ELSE PT.INSTANCE END END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME='stat' INNER JOIN OpManagerObject ON CHARINDEX(OpManagerObject.NAME,MO.NAME)!=0 ");
           subQuery.append(ReportUtil.getCategoryAndBVBlock(params));
           subQuery.append(ReportUtil.getCategoryAndLogicalGroupBlockDev(params,"MO"));
           subQuery.append(" LEFT JOIN POLLTOTHRESHOLDMAP PT on  PT.POLLID=PD.ID INNER JOIN ThresholdObjects TObj ON PT.THRESHOLDNAME=TObj.NAME GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PT.INSTANCE,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE) as tab1");
           subQuery.append(" UNION (SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PT.INSTANCE='Device' THEN 'Response Time' ELSE CASE WHEN PT.INSTANCE='Packet_Loss' THEN 'Packet Loss' ELSE PT.INSTANCE END END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME='stat'");
           subQuery.append(getCategoryAndBVBlockLocalUrl (params));
           subQuery.append(" LEFT JOIN POLLTOTHRESHOLDMAP PT on  PT.POLLID=PD.ID INNER JOIN ThresholdObjects TObj ON PT.THRESHOLDNAME=TObj.NAME GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PT.INSTANCE,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE) ");  
       }   
        
        // The ORDER BY applies to the combined UNION result and refers to the DEVICENAME alias
        // that both parts share.
        subQuery.append (" ORDER BY DEVICENAME");
        return subQuery.toString();
    }
    
    /**
     * Filter block for rows reached through MO.PARENTKEY. A category joins the category table
     * where its NAME occurs inside PARENTKEY, using each dialect's substring test, and compares
     * CATEGORY to the escaped literal; other database names get no category join. A business view
     * then joins GroupTable; failing that, a user name adds the view-user filter.
     */
    public static StringBuffer getCategoryAndBVBlockLocalUrl(ReportParams params){
        StringBuffer toRetUrl = new StringBuffer();
        String dbType=PureServerUtils.getDatabaseName();
        if(params.category!=null) {
            if(dbType.equals("MYSQL")){
                toRetUrl.append(" INNER JOIN OpManagerObject ON POSITION(OpManagerObject.NAME in MO.PARENTKEY)!=0 AND OpManagerObject.CATEGORY='")
                    .append(escapeSqlLiteral(params.category)).append("'");
            }else if(dbType.equals("MSSQL")){
                toRetUrl.append(" INNER JOIN OpManagerObject ON CHARINDEX(OpManagerObject.NAME,MO.PARENTKEY)!=0 AND OpManagerObject.CATEGORY='")
                    .append(escapeSqlLiteral(params.category)).append("'");
            }else if(dbType.equals("POSTGRESQL")){
                toRetUrl.append(" INNER JOIN OpManagerObject ON POSITION(OpManagerObject.NAME in MO.PARENTKEY)!=0 AND OpManagerObject.CATEGORY='")
                    .append(escapeSqlLiteral(params.category)).append("'");
            }  
        }
        if(params.bview!=null) {
            toRetUrl.append(" INNER JOIN GroupTable as GT ON MO.PARENTKEY=GT.MEMBERNAME AND GT.NAME='")
                    .append(escapeSqlLiteral(params.bview)).append("'");
        } else if(params.userName!=null) {
            toRetUrl.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("MO.PARENTKEY", params.userName));
        }
        return toRetUrl;
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal. On MySQL it also
     * doubles backslashes, because MySQL reads a backslash as an escape in string literals by
     * default. Neither replacement produces the other's character, so their order does not change
     * the result. Example: it's becomes it''s. value must not be null.
     */
    private static String escapeSqlLiteral(String value) {
        String escaped = value.replace("'", "''");
        if ("MYSQL".equals(PureServerUtils.getDatabaseName())) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return escaped;
    }

}
