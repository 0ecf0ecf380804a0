/*
 * Supplies the IPMI information report. generateReport wraps the rows from getData with localised
 * headers and the page name "ipmiinfo". getData builds one SQL query joining hardware details,
 * managed objects and topology, then adds optional filters for user scope, category, business view
 * or logical groups. Finally it joins the IPMI mapping with a per-controller count of managed
 * servers. Each result row becomes a list of strings in query column order; query errors are
 * logged, and whatever rows were read so far are returned.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportDataSource;
import com.adventnet.me.opmanager.server.reports.ReportException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPMIInformationReport implements ReportDataSource
{
	/**
	 * Header order for the report columns. It is built once per instance from localised resource
	 * strings, and "UUID" is left unlocalised.
	 */
	private String[] localisedColumnNames = {NmsUtil.GetString("webclient.widget.devicename"),  NmsUtil.GetString("webclient.report.hardware.ipaddress"), NmsUtil.GetString("webclient.report.hardware.manufacturer"), NmsUtil.GetString("webclient.admin.devices.DeviceType"), NmsUtil.GetString("webclient.report.hardware.servicetag"), NmsUtil.GetString("webclient.report.hardware.serialnumber"), "UUID",  NmsUtil.GetString("webclient.tabname.ManagedServers")};

	/**
	 * Declines copy requests by returning false without touching copiedDO.
	 */
	@Override
	public boolean copyAs(Object origId, Object copiedId, DataObject copiedDO)
			throws ReportException {
		return false;
	}

	@Override
	public ReportResponse generateReport(ReportParams params)
			throws DataNotFoundException {
		ReportResponse toRet = new ReportResponse();
		toRet.pageDef = "ipmiinfo";
		// Copies the headers into a new ArrayList so the response holds a resizable list that is
		// separate from the field.
		toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
		Object toReturn = getData(params,toRet);
		toRet.reportData = toReturn;
		return toRet;
	}
				
	private Object getData(ReportParams params, ReportResponse toRet)throws DataNotFoundException {
		List toReturn = new ArrayList<>();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			String query = "Select ManagedObject.DISPLAYNAME,ManagedObject.NAME,TopoObject.IPADDRESS,HW_MANUFACTURER,TYPE,"
							+ "HW_SERVICETAG,HW_SERIALNUMBER,HW_UUID,MS_COUNT from HardwareInformation inner join ManagedObject "
							+ "on ManagedObject.MOID=HardwareInformation.MOID INNER JOIN TopoObject on ManagedObject.NAME=TopoObject.NAME";
			
			String userName = APIUtil.getInstance().getUserName();
			
			StringBuilder ipmiQuery = new StringBuilder(query);
			// A null user name skips the view filter. Otherwise the text returned by
			// getQueryFilterIfBVUser is appended straight after the base joins.
			if(userName != null){
			ipmiQuery.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName));
			}
			// The category placeholder is appended before any view placeholder, and this fixes the
			// bind order used further down.
			if(params.category != null){
				ipmiQuery.append(" JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY=?");
			}
			
			// A business view takes precedence: when bview is set, the logical group ids are
			// ignored.
			if(params.bview != null)
			{
				ipmiQuery.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME=?");
			}
			else if(params.logicalGroupId != 0)
			{
				// only digits, commas and whitespace may go into the IN list
				String groupIds = String.valueOf(params.selectedGroupIds).replaceAll("[^0-9,\\s]", "");
				// The group ids are placed into the SQL text, while category and bview are bound
				// as parameters. For example, a value whose string form is "[3, 7]" is stripped to
				// "3, 7" above, giving IN (3, 7).
				ipmiQuery.append("  INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN ("+groupIds+")) as GroupMO ON ManagedObject.MOID=GroupMO.MANAGEDID");
			}
			// Both joins are inner joins, so a device appears only if it has a mapping row and at
			// least one IPMIManagedServers row. MS_COUNT is the number of server rows per IPMI_ID.
			ipmiQuery.append(" INNER JOIN IPMIToMOMapping ON ManagedObject.MOID = IPMIToMOMapping.IPMI_MOID INNER JOIN (Select IPMI_ID,COUNT(*) as MS_COUNT from IPMIManagedServers GROUP BY IPMI_ID) as MSTable ON MSTable.IPMI_ID = IPMIToMOMapping.IPMI_ID ");
			
			NmsUtil.relapi.getConnectionPool();
            ConnectionPool pool = ConnectionPool.getInstance();
            Connection conn = pool.getConnection();
            ps = conn.prepareStatement(ipmiQuery.toString());
				
			// Parameter indexes follow the order of the ? marks in the SQL. Category, if present,
			// is 1, and the view name is then 1 or 2. The logical-group path binds nothing.
			if(params.category != null && params.bview != null)
			{
				ps.setString(1, params.category);
				ps.setString(2, params.bview);
			}
			else if(params.category != null)
			{
				ps.setString(1, params.category);
			}else if(params.bview != null)
			{
				ps.setString(1, params.bview);
			}
			rs = APIDBUtil.getInstance().getResultSet(ps);
			
			while(rs.next()){
				
				// Null columns become empty strings, so every row holds only non-null strings.
				String displayName=rs.getString("DISPLAYNAME")!=null?rs.getString("DISPLAYNAME"):"";
				String deviceName=rs.getString("NAME")!=null?rs.getString("NAME"):"";
				String ipAddress=rs.getString("IPADDRESS")!=null?rs.getString("IPADDRESS"):"";
				String manufacturer=rs.getString("HW_MANUFACTURER")!=null?rs.getString("HW_MANUFACTURER"):"";
				String type=rs.getString("TYPE")!=null?rs.getString("TYPE"):"";
				String servicetag=rs.getString("HW_SERVICETAG")!=null?rs.getString("HW_SERVICETAG"):"";
				String serialnumber=rs.getString("HW_SERIALNUMBER")!=null?rs.getString("HW_SERIALNUMBER"):"";
				String uuid=rs.getString("HW_UUID")!=null?rs.getString("HW_UUID"):"";
				// The server count is read as text; for example, a controller with two managed
				// servers gives "2".
				String mscount=rs.getString("MS_COUNT")!=null?rs.getString("MS_COUNT"):"";
				
				List result= new ArrayList<>();
				
				result.add(displayName);
				result.add(deviceName);
				result.add(ipAddress);
				result.add(manufacturer);
				result.add(type);
				result.add(servicetag);
				result.add(serialnumber);
				result.add(uuid);
				result.add(mscount);
				
				toReturn.add(result);
			}
		}
		catch(Exception ex)
		{
			// An error ends the loop and is only logged, and the rows gathered before it are still
			// returned.
			HardwareLogger.error("IPMIInformationReport :: getData : Exception while fetching data for IPMI Information Report : "+ex.getMessage(),ex);
		}
		finally
        {
        	try
            {
               	if(rs != null)
               	{
               		rs.close();
               	}
            }
      	    catch(Exception ex)
            {
      	       	HardwareLogger.error("IPMIInformationReport :: getData : Exception while closing ResultSet : "+ex.getMessage(),ex);
            }
        }
		return toReturn;
	}
}
