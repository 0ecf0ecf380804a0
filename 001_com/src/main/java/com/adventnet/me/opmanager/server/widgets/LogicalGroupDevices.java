/*
 * Builds the widget that lists every device belonging to the selected logical groups, each with
 * its status and type icons. generateWidget turns the comma-separated group IDs into a numeric
 * list with toIdList and places it inside a join over the group-to-device mapping. It then turns
 * each result row into a Properties record. The list goes to the request attribute devList and to
 * the response, together with the group's name and display label. Editing is handed to WidgetUtil,
 * which loads the widget's stored values into the request and writes the submitted ones back.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogicalGroupDevices extends LogicalGroups {
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		ResultSet rs = null;

		try {

			Vector v = new Vector();
			// The inner DISTINCT subquery yields each device once even when it sits in several
			// selected groups. The outer joins add its OpManager object and, through the left
			// join, a vendor name that may be null.
			String query = "select  MO.DISPLAYNAME,MO.STATUS,MO.NAME,MO.TYPE,VD.NAME as VENDOR FROM "+
					"ManagedObject MO INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject"+
					" INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID "+
					" INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN ( " 
					+ toIdList(params.selectedGroupIds) + " )) as GroupMO ON MO.MOID=GroupMO.MANAGEDID "
					+ "INNER JOIN OpManagerObject OPMOBJ ON MO.NAME=OPMOBJ.NAME "
					+ "LEFT JOIN VENDORDETAILS VD ON OPMOBJ.VENDORID=VD.VENDORID "
					+ "ORDER BY MO.DISPLAYNAME"
					;

			int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
			PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = APIDBUtil.getInstance().getResultSet(preparedStmt);

			Properties devProps = null;
			String str = null;
			int status;
			String type = null;
			String typeimage = null;

			OpManagerLogger.printLog(4, "WidgetID : "+params.reportID+" : "+params.name+" Widget Query : \n"+query);
			// Column positions follow the select list: 1 display name, 2 status, 3 name, 4 type, 5
			// vendor.
			while(rs.next()){
				devProps = new Properties();
				devProps.setProperty("displayname", rs.getString(1));

				// The numeric status gives both the severity text and the icon file, so status 5
				// gives "/webclient/devices/images/status5.gif".
				status = rs.getInt(2);
				str = SeverityInfo.getInstance().getName(status);
				devProps.setProperty("status", str);  

				devProps.setProperty("statusNum", String.valueOf(status)); 
				devProps.setProperty("statusStr", str);
				devProps.setProperty("statusimage", "/webclient/devices/images/"+"status"+String.valueOf(status)+".gif");

				devProps.setProperty("name", rs.getString(3));

				type = rs.getString(4);
				devProps.setProperty("type", type);

				// The small type icon depends on the device type and its vendor, and the vendor is
				// null when no vendor row matched.
				typeimage = OpManagerUtil.getInstance().getTypeSmallIcon(type, rs.getString(5));

				devProps.setProperty("typeimage", "webclient/common/images/"+typeimage);
				v.add(devProps);

			}

			// An empty result is raised as DataNotFoundException, so the caller sees no data
			// rather than an empty list; the catch below wraps it once more.
			if(v.isEmpty()){
				throw new DataNotFoundException("Empty vector.");
			}

			params.request.setAttribute("devList", v);
			response.reportData = v;
			// The group's internal name is found from logicalGroupId, then its display label is
			// read from ManagedObject by that name through a bound parameter.
			String groupName = LogicalGroupUtil.getInstance().getMoName(params.logicalGroupId);

			ArrayList values = new ArrayList();
			values.add(groupName);
			ArrayList<Integer> types = new ArrayList();
			types.add(TopoDBUtil.STRING);
			String groupLabel = TopoDBUtil.getInstance().getDataAsString("SELECT DISPLAYNAME FROM ManagedObject WHERE NAME=?", values, types);
			response.additionalRespData = new HashMap();
			response.additionalRespData.put("groupName", groupName);
			response.additionalRespData.put("displayName", groupLabel);
			response.additionalRespData.put("type", "LOGICALGROUP");
			response.additionalRespData.put("groupType", "device");
			response.reportData = v;
		}catch(Exception e) {
			throw new DataNotFoundException(e);
		}
		response.forward = "LogicalGroupDevices";
		return response;
	}

	/**
	 * Splits on commas, trims each piece, skips blank pieces and parses the rest as longs, so "
	 * 12, ,007" becomes "12,7". A non-numeric piece throws NumberFormatException, which
	 * generateWidget turns into DataNotFoundException. Blank input gives an empty string.
	 */
	private static String toIdList(Object groupIds) {
		StringBuilder ids = new StringBuilder();
		for (String id : String.valueOf(groupIds).split(",")) {
			String trimmed = id.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(Long.parseLong(trimmed));
		}
		return ids.toString();
	}

	
	@Override
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			WidgetUtil.setValuesInRequest(widgetAssocID, request);
			return "editGroups";
		} catch (DataAccessException e) {
			throw  new WidgetException(e);
		}
	}
	
	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			// The whole widget data object is loaded, changed in memory from the request
			// parameters, and written back in one update.
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(toUpdate, request);
			DataAccess.update(toUpdate);
		} catch (DataAccessException e) {
			throw  new WidgetException(e);
		}		
	}

}
