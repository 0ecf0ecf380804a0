/*
 * Computes what share of monitor polls succeeded: per device, per protocol, for both together, or
 * overall. It serves that figure as a report and as a dashboard widget, and provides an edit form
 * for choosing the device and protocol. generateReport and generateWidget both call getData.
 * getData has getQuery build a SQL string while filling two parallel lists of bind values and bind
 * types, then hands all three to ReportUtil.getResult. showEdit copies the widget's stored
 * "device" and "protocol" rows from AddnlReportParams into request attributes, defaulting each to
 * "All". saveEdit writes the submitted values back into those rows, creating them when absent.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuditSuccessReport extends DefaultWidgetDataSource
{
  
  /**
   * Header labels are looked up through NmsUtil.GetString each time an instance is created.
   * generateReport copies them into a new list, so changes to a response's headers do not reach
   * this array.
   */
  private String[] localisedColumnNames = new String[]{
                                                     NmsUtil.GetString("webclient.widget.devicename"),
                                                     NmsUtil.GetString("webclient.reports.Checks"),
                                                     NmsUtil.GetString("webclient.widget.failpercent"),  
                                                      };
  
  /**
   * Builds the report form of the data for the "AuditReportSuccessPercentage" page. A
   * DataNotFoundException from getQuery, raised when device or protocol is absent, passes straight
   * through.
   */
  public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
    ReportResponse toRet = new ReportResponse();
    toRet.pageDef = "AuditReportSuccessPercentage";
    toRet.reportData = this.getData(params);
    toRet.headers = new ArrayList<String>(Arrays.asList(this.localisedColumnNames));
    return toRet;
  }
  
  /**
   * Widget form of the same data. The result is also stored on the request as "ReportObject" for
   * the "AuditSuccess" view, and no headers are set here.
   */
  public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
    WidgetResponse toRet = new WidgetResponse();
    toRet.reportData = this.getData(params);
    params.request.setAttribute("ReportObject", toRet.reportData);
    toRet.forward = "AuditSuccess";
    return toRet;
  }
  
  /**
   * Returns true without writing anything to toWrite, so copying this widget adds no rows of its
   * own.
   */
  public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
    return true;
  }
  
  /**
   * Runs the audit success query built from the report parameters.
   */
  private Object getData(ReportParams params) throws DataNotFoundException
  {
    // getQuery fills these lists in step: entry i of stmtValues is bound, with the type at entry i
    // of stmtTypes, to the i-th '?' in the query. Both lists must be filled before getResult runs,
    // and argument evaluation order guarantees that.
    ArrayList stmtValues = new ArrayList();
   	ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
   	return ( ReportUtil.getResult(this.getQuery(params, stmtValues, stmtTypes), stmtValues, stmtTypes  ) );	
  }
  
  /**
   * Picks one of four query shapes, treating "All" as a wildcard. device "r1" with protocol "All"
   * gives a per-device query with one binding. device "All" with protocol "SNMP" gives a
   * per-protocol query. Two specific values give a query with both filters. Two "All" values give
   * an overall figure with no bindings.
   */
  private String getQuery(ReportParams params, ArrayList stmtValues, ArrayList<Integer> stmtTypes) throws DataNotFoundException
  {
	  String device= "";
	  String protocol = "";
	  String query = "";
	  try{
	      // If either key is missing, get returns null and toString throws NullPointerException,
	      // which the catch turns into DataNotFoundException.
	      device = params.addnlParams.get("device").toString();
	      protocol = params.addnlParams.get("protocol").toString();
	  }
	  catch(NullPointerException e){
		throw(new DataNotFoundException( "Parameter device is missing" ));
	  }
	  // The database name selects the SQL dialect: MYSQL and POSTGRESQL share text using isnull
	  // and ilike. Any name other than those two and MSSQL leaves query as the empty string.
	  String dbType = PureServerUtils.getDatabaseName();
		if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
			if( device != null && !"".equals(device) && !device.equals("All") && protocol.equals("All") ){
				// The inner select counts log rows per device, protocol and response. The LEFT
				// JOIN keeps schedules with no response row, and their null response counts as a
				// failure. Percent is 100*success/(success+null+'Failure%'), and responses
				// matching neither pattern are left out entirely. Example: 8 Success, 1 null and 1
				// "Failure: timeout" give 100*8/10 = 80.
				query="select temp.devicename,100*(SUM(CASE WHEN temp.response= 'Success' "
						+ "THEN temp.c ELSE 0 END))/(SUM(CASE WHEN temp.response= 'Success' "
						+ "THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response isnull THEN temp.c ELSE CASE WHEN temp.response ilike 'Failure%' "
						+ "THEN temp.c ELSE 0 END END)) AS SuccessPercent from "
						+ "(SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c "
						+ "FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res "
						+ "ON sch.SCHEDULE_ID=res.SCHEDULE_ID "
						+ "GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp "
						+ "where temp.devicename=? group by temp.devicename";
				stmtValues.add(device);
		        stmtTypes.add(ReportUtil.STRING);
			}
			else if( protocol != null && !"".equals(protocol) && !protocol.equals("All") && device.equals("All") ){
				// Same ratio, grouped by protocol, with the protocol name as the first column
				// instead of the device name.
				query="select temp.protocol,100*(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END))/(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response isnull THEN temp.c ELSE CASE WHEN temp.response ilike 'Failure%' "
						+ "THEN temp.c ELSE 0 END END)) AS failurePercent from "
						+ "(SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c "
						+ "FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res "
						+ "ON sch.SCHEDULE_ID=res.SCHEDULE_ID "
						+ "GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp "
						+ "where temp.protocol=? group by temp.protocol";
				stmtValues.add(protocol);
		        stmtTypes.add(ReportUtil.STRING);
			}
			else if( !protocol.equals("All") && !device.equals("All")){
				query="select temp.devicename,100*(SUM(CASE WHEN temp.response= 'Success' "
						+ "THEN temp.c ELSE 0 END))/(SUM(CASE WHEN temp.response= 'Success' "
						+ "THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response isnull THEN temp.c ELSE CASE WHEN temp.response ilike 'Failure%' "
						+ "THEN temp.c ELSE 0 END END)) AS SuccessPercent from "
						+ "(SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c "
						+ "FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res "
						+ "ON sch.SCHEDULE_ID=res.SCHEDULE_ID "
						+ "GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp "
						+ "where temp.protocol=? and temp.devicename=? group by temp.devicename";
				// Bind order must follow the placeholder order "temp.protocol=? and
				// temp.devicename=?": protocol first, then device.
				stmtValues.add(protocol);
		        stmtTypes.add(ReportUtil.STRING);
		        stmtValues.add(device);
		        stmtTypes.add(ReportUtil.STRING);
			}
			else{
				// Reached when protocol is "All" and device is "All", empty or null. It gives 100
				// times the number of 'Success' response rows over the total number of schedule
				// rows, so 45 over 50 gives 90. No bindings are added, so both lists stay empty.
				query="select 'success' as response,(100*count(response)/(select count(*)  from monitorschedulelog)) as percent from monitorresponselog where response='Success'";
			}
		}
		else if (dbType.equals("MSSQL")) {
			
			// The MSSQL branches mirror the ones above, with the same conditions and bind order.
			// Only the null test (is null) and the pattern match (like) differ.
			if (device != null && !"".equals(device) && !device.equals("All")
					&& protocol.equals("All")) {
				query = "select temp.devicename,100*(SUM(CASE WHEN temp.response= 'Success' "
						+ "THEN temp.c ELSE 0 END))/(SUM(CASE WHEN temp.response= 'Success' "
						+ "THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response is null THEN temp.c ELSE CASE WHEN temp.response like 'Failure%' "
						+ "THEN temp.c ELSE 0 END END)) AS SuccessPercent from "
						+ "(SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c "
						+ "FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res "
						+ "ON sch.SCHEDULE_ID=res.SCHEDULE_ID "
						+ "GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp "
						+ "where temp.devicename=? group by temp.devicename";
				stmtValues.add(device);
				stmtTypes.add(ReportUtil.STRING);
			} else if (protocol != null && !"".equals(protocol)
					&& !protocol.equals("All") && device.equals("All")) {
				query = "select temp.protocol,100*(SUM(CASE WHEN temp.response= 'Success' "
						+ "THEN temp.c ELSE 0 END))/(SUM(CASE WHEN temp.response= 'Success' "
						+ "THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response is null THEN temp.c ELSE CASE WHEN temp.response like 'Failure%' "
						+ "THEN temp.c ELSE 0 END END)) AS SuccessPercent from "
						+ "(SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c "
						+ "FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res "
						+ "ON sch.SCHEDULE_ID=res.SCHEDULE_ID "
						+ "GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp "
						+ "where temp.protocol=? group by temp.protocol";
				stmtValues.add(protocol);
				stmtTypes.add(ReportUtil.STRING);
			} else if (!protocol.equals("All") && !device.equals("All")) {
				query = "select temp.devicename,100*(SUM(CASE WHEN temp.response= 'Success' "
						+ "THEN temp.c ELSE 0 END))/(SUM(CASE WHEN temp.response= 'Success' "
						+ "THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response is null THEN temp.c ELSE CASE WHEN temp.response like 'Failure%' "
						+ "THEN temp.c ELSE 0 END END)) AS SuccessPercent from "
						+ "(SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c "
						+ "FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res "
						+ "ON sch.SCHEDULE_ID=res.SCHEDULE_ID "
						+ "GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp "
						+ "where temp.protocol=? and temp.devicename=? group by temp.devicename";
				stmtValues.add(protocol);
				stmtTypes.add(ReportUtil.STRING);
				stmtValues.add(device);
				stmtTypes.add(ReportUtil.STRING);
			} else {
				query = "select 'success' as response,(100*count(response)/(select count(*)  from monitorschedulelog)) as percentage from monitorresponselog where response='Success'";
			}
		}
		
			
		return query;

  }
  

  /**
   * Loads the widget's DataObject and fills the request with the current device, the device list,
   * the current protocol and the protocol list. It then returns the "editRange" view name,
   * wrapping any DataAccessException.
   */
  @Override
  public String showEdit(Long widgetAssocID, HttpServletRequest request,
  HttpServletResponse response) throws WidgetException {
    try
    {
      DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ( widgetAssocID  ));
      this.setDeviceListInRequest(widgetDO, request);
      this.setProtocolListInRequest(widgetDO,request);
      return "editRange";
    }
    catch(DataAccessException e)
    {
      throw new WidgetException(e);
    }
  }

  /**
   * Both setters change only the in-memory DataObject. The single DataAccess.update afterwards
   * persists the device and protocol rows together, so it must come after both setters.
   */
  @Override
  public void saveEdit(Long widgetAssocID, HttpServletRequest request,
  HttpServletResponse response) throws WidgetException {
    try
    {
      DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ( widgetAssocID  ));
      this.setDeviceName( toUpdate, request );
      this.setProtocolInDO( toUpdate, request );
      DataAccess.update( toUpdate );
    }
    catch(DataAccessException e)
    {
      throw new WidgetException(e);
    }
  }
  private void setDeviceListInRequest(DataObject widgetDo , HttpServletRequest request) throws DataAccessException
  {
	// "All" is set first so the attribute exists even when no stored row is found. Only the first
	// matching row's VALUECOLUMN replaces it.
	request.setAttribute("device", "All");
    Iterator typeItr = widgetDo.getRows( "AddnlReportParams", new Criteria( new Column( "AddnlReportParams", "KEYCOLUMN" ), "device", QueryConstants.EQUAL ) );
    if ( typeItr.hasNext() )
    {
      Row typeValRow = (Row)typeItr.next();
      request.setAttribute("device", typeValRow.get("VALUECOLUMN").toString());
    }
    request.setAttribute("DeviceList", this.getDeviceData());
  }
  private void setProtocolListInRequest(DataObject widgetDo , HttpServletRequest request) throws DataAccessException
  {
	// Fixed protocol choices, with "All" first because getQuery treats that value as the wildcard.
	List typeList = new ArrayList();
	typeList.add("All");
	typeList.add("WMI");
	typeList.add("SNMP");
	typeList.add("INTF");
	typeList.add("SPOLL");
	typeList.add("CLI");
	typeList.add("URL");
	typeList.add("VIWMI");
	typeList.add("VI_SPOLL");
	typeList.add("HWMON");
	typeList.add("SCRIPT");
	typeList.add("SNMP_BULK");
	typeList.add("VIWebService");
	typeList.add("IPMI");
	request.setAttribute("protocol", "All");
    Iterator typeItr = widgetDo.getRows( "AddnlReportParams", new Criteria( new Column( "AddnlReportParams", "KEYCOLUMN" ), "protocol", QueryConstants.EQUAL ) );
    if ( typeItr.hasNext() )
    {
      Row typeValRow = (Row)typeItr.next();
      request.setAttribute("protocol", typeValRow.get("VALUECOLUMN").toString());
    }
    request.setAttribute("protocolList",typeList);
  }
  /**
   * Unparameterised query returning every distinct device name in the schedule log, used as the
   * device choices.
   */
  private Object getDeviceData(){
	  return(ReportUtil.getResult("select distinct devicename from monitorschedulelog"));
  }
  /**
   * Updates the first existing "device" row, or else adds one keyed by the widgetID request
   * parameter. A missing or non-numeric widgetID makes new Long throw NumberFormatException, which
   * is not caught here. A missing device parameter is stored as null.
   */
  private void setDeviceName(DataObject widgetDo, HttpServletRequest request) throws DataAccessException
  {
  	String device = request.getParameter("device");
  	Iterator typeItr = widgetDo.getRows( "AddnlReportParams", new Criteria( new Column( "AddnlReportParams", "KEYCOLUMN" ), "device", QueryConstants.EQUAL ) );
    if ( typeItr.hasNext() )
    {
      Row typeRow = (Row)typeItr.next();
      typeRow.set("VALUECOLUMN", device);
      widgetDo.updateRow( typeRow );
    }
    else
    {
      Row typeRow = new Row( "AddnlReportParams" );
      typeRow.set( "ID",new Long( request.getParameter("widgetID") ) );
      typeRow.set("KEYCOLUMN", "device");
      typeRow.set("VALUECOLUMN", device);
      widgetDo.addRow( typeRow );
    }
  }
  /**
   * Same update-or-add step as setDeviceName, applied to the "protocol" key.
   */
  private void setProtocolInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException
  {
  	String protocol = request.getParameter("protocol");
  	Iterator typeItr = widgetDo.getRows( "AddnlReportParams", new Criteria( new Column( "AddnlReportParams", "KEYCOLUMN" ), "protocol", QueryConstants.EQUAL ) );
    if ( typeItr.hasNext() )
    {
      Row typeRow = (Row)typeItr.next();
      typeRow.set("VALUECOLUMN", protocol);
      widgetDo.updateRow( typeRow );
    }
    else
    {
      Row typeRow = new Row( "AddnlReportParams" );
      typeRow.set( "ID",new Long( request.getParameter("widgetID") ) );
      typeRow.set("KEYCOLUMN", "protocol");
      typeRow.set("VALUECOLUMN", protocol);
      widgetDo.addRow( typeRow );
    }
  }
}
