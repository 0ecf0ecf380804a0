/*
 * Builds the list of interfaces that are down for a dashboard widget and hands it to the
 * "InterfacesDown" view. getQuery picks one of four SQL shapes, by database type and by whether
 * the PARENT_INTERFACES_DOWN parameter is "true", and then adds joins for logical group, business
 * view, user and category filters plus ordering and row limits. getData binds the optional filter
 * values in the same order that getQuery appends their placeholders. It then turns each row into a
 * map of names, a formatted down time and the raw time, which generateWidget exposes as the
 * "viewData" request attribute.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InterfacesDown extends DefaultWidgetDataSource {

	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		try {
			// Any exception is rethrown as DataNotFoundException, so the forward is only set when
			// the data is present.
			response.reportData = getData(params);
			params.request.setAttribute("viewData",response.reportData);
		} catch(Exception e) {
			throw new DataNotFoundException(e);
		}
		response.forward = "InterfacesDown";
		return response;
	}

	private List getData(WidgetParams params) {
		List data = new ArrayList();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			String query = getQuery(params);
			OpManagerLogger.printLog(4, "WidgetID : "+ params.reportID + " : " + params.name + " Widget Query : \n" + query);
			// initialises the connection pool before a connection is taken from it
			NmsUtil.relapi.getConnectionPool(); //No I18N
			// Placeholders are bound in the order bview, userName, category; adding a filter in
			// getQuery means adding its bind here at the matching position.
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			int i = 1;
			if(params.bview!=null) {
				ps.setString(i++, params.bview);
			}
			if(params.userName!=null) {
				ps.setString(i++, params.userName);
			}
			if(params.category != null){
				ps.setString(i++, params.category);
                        }
			rs = APIDBUtil.getInstance().getResultSet(ps);
			HashMap row = null;
			while(rs.next()) {
				row = new HashMap();
                                row.put("intfName", rs.getString(1)); //interface name
                                row.put("intfDisplayName",rs.getString(2)); //intf display name
                                row.put("deviceName", rs.getString(3)); //Device name
				row.put("devDisplayName", rs.getString(4)); //Device display name
                                // getLong returns 0 for SQL NULL, so an interface with no down
                                // record of its own reaches the first branch. Column 7 exists only
                                // in the parent-down query, where it is DEVICE_STARTTIME, the
                                // parent device's down start. The time shown there carries the
                                // parent-down label.
                                long time = rs.getLong(5);
                                if(time <=0){
                                    row.put("time",new DevicesDown().getDowntimeInDateFormat(rs.getLong(7))+ "\r\n"+"("+ NmsUtil.GetString("webclient.reports.tags.parentdown") +")");
                                    row.put("modTimeLong",rs.getLong(7)); //parent device down-time
                                }else{
                                row.put("time",new DevicesDown().getDowntimeInDateFormat(rs.getLong(5)));
                                row.put("modTimeLong",rs.getLong(5)); //down-time
                                }
				data.add(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return data;
	}
	
	private String getQuery(ReportParams params) {
		String dbType = PureServerUtils.getDatabaseName();
                StringBuffer queryBuf = new StringBuffer();
                // Only the exact string "true" enables parent-down mode; a missing parameter or
                // any other value leaves it off.
                boolean includeParentDown = "true".equals(NmsUtil.getParameter("PARENT_INTERFACES_DOWN"));
                String topStr = "";
		if(dbType.equals("MSSQL")) {
			// On MSSQL the row limit is a TOP clause, added only for a non-zero range type with a
			// positive showOnly; PostgreSQL gets LIMIT from the ORDER BY helpers instead, so
			// topStr stays empty there.
			if(params.range.type != 0 && params.range.showOnly > 0){
				topStr = "Top "+ params.range.showOnly;
                        }
                        if(includeParentDown){
                          // Parent-down form: no STATE filter and a left join to DownTimeStart, so
                          // every interface is kept. The parent's MOID is selected so the outer
                          // query can join the parent's own down record. TOP is applied later in
                          // the outer SELECT.
                          queryBuf.append("Select temp.NAME, temp.DISPLAYNAME, temp.PARENTNODE,mobj.DISPLAYNAME as PARENTDISPLAYNAME, dts.STARTTIME,mobj.MOID from ManagedObject mobj inner join (select mo.DISPLAYNAME, ia.PARENTNODE, mo.NAME, mo.MOID, mo.MANAGED from SnmpInterface si, IpAddress ia, ManagedObject mo where  ia.NAME=si.NAME and si.NAME=mo.NAME) as temp on temp.PARENTNODE=mobj.NAME left join DownTimeStart dts on temp.MOID =  dts.ELEMENTID "); //NO I18n
                        }else {
                          // Default form: only interfaces with mo.STATE=2 that have a
                          // DownTimeStart row are returned.
                          queryBuf.append("Select "+topStr+" temp.NAME, temp.DISPLAYNAME, temp.PARENTNODE,mobj.DISPLAYNAME as PARENTDISPLAYNAME, dts.STARTTIME from ManagedObject mobj inner join (select mo.DISPLAYNAME, ia.PARENTNODE, mo.NAME, mo.MOID, mo.MANAGED from SnmpInterface si, IpAddress ia, ManagedObject mo where  ia.NAME=si.NAME and si.NAME=mo.NAME and mo.STATE=2) as temp on temp.PARENTNODE=mobj.NAME inner join DownTimeStart dts on temp.MOID =  dts.ELEMENTID "); //NO I18n
                        }
		} else {
                       if(includeParentDown){
                          queryBuf.append("Select temp.NAME, temp.DISPLAYNAME, temp.PARENTNODE,mobj.DISPLAYNAME as PARENTDISPLAYNAME, dts.STARTTIME,mobj.MOID from ManagedObject mobj inner join (select mo.DISPLAYNAME, ia.PARENTNODE, mo.NAME, mo.MOID, mo.MANAGED from SnmpInterface si, IpAddress ia, ManagedObject mo where  ia.NAME=si.NAME and si.NAME=mo.NAME) as temp on temp.PARENTNODE=mobj.NAME left join DownTimeStart dts on temp.MOID =  dts.ELEMENTID "); //NO I18n
                       }else{
			 queryBuf.append("Select temp.NAME, temp.DISPLAYNAME, temp.PARENTNODE,mobj.DISPLAYNAME as PARENTDISPLAYNAME, dts.STARTTIME from ManagedObject mobj inner join (select mo.DISPLAYNAME, ia.PARENTNODE, mo.NAME, mo.MOID, mo.MANAGED from SnmpInterface si, IpAddress ia, ManagedObject mo where  ia.NAME=si.NAME and si.NAME=mo.NAME and mo.STATE=2) as temp on temp.PARENTNODE=mobj.NAME inner join DownTimeStart dts on temp.MOID =  dts.ELEMENTID "); //NO I18n
                       }
                }
		if(params.logicalGroupId != 0) {
			// selectedGroupIds is inserted as the IN list. In this branch no bview placeholder is
			// added.
			queryBuf.append(" INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTOINTERFACE as LGI ON ManagedObject.MOID=LGI.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGI.GROUPID and LG.GROUPID IN ("). //NO I18N
			append(params.selectedGroupIds).append(")) as GroupMO ON temp.MOID=GroupMO.MANAGEDID"); //No I18N
		} else if(params.bview!=null) {
			// when user is having the business view level access.
			queryBuf.append(" INNER JOIN GroupTable GT ON mobj.NAME=GT.MEMBERNAME AND GT.NAME=?"); //No I18N
		}
		if(params.userName!=null) {
			// user name check is added with condition as Business View level access and Non-Business View level access checks are done together.
			queryBuf.append(" INNER JOIN GroupTable ON mobj.NAME=GroupTable.MEMBERNAME INNER JOIN BusinessViewDetails ON GroupTable.NAME=BusinessViewDetails.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS ON BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID INNER JOIN AaaLogin ON AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?");
		}
                if(params.category!=null) {
			queryBuf.append(" INNER JOIN OpManagerObject OPMOBJ ON mobj.NAME=OPMOBJ.NAME AND OPMOBJ.CATEGORY=?"); //No I18n
		}

                String finalQuery = queryBuf.toString();
                if(includeParentDown){
                   // The built query becomes a derived table. A second DownTimeStart join on the
                   // parent MOID adds DEVICE_STARTTIME, and a row is kept when either the
                   // interface or the parent start time is non-zero.
                   finalQuery= "SELECT "+topStr+" device.*,dts.STARTTIME AS DEVICE_STARTTIME from ("+finalQuery+") device LEFT JOIN DownTimeStart dts on device.MOID =  dts.ELEMENTID WHERE dts.STARTTIME!=0 OR device.STARTTIME!=0"+getOrderByForParentDown(params, dbType);
                }else {
                   finalQuery+=getOrderBy(params, dbType);
                }
		return finalQuery;
	}

        /**
         * Range type 1 sorts oldest first and type 2 newest first, by interface start and then by
         * parent start. On PostgreSQL those two types also get a LIMIT, for example type 2 with
         * showOnly 10 gives "... DESC LIMIT 10 OFFSET 0". Databases other than MSSQL and
         * POSTGRESQL get no ORDER BY.
         */
        private String getOrderByForParentDown(ReportParams params, String dbType){
            if(dbType.equals("MSSQL")) {
			switch (params.range.type) {
                            case 1 : //Top min
				return " ORDER BY device.STARTTIME,dts.STARTTIME";
                            case 2 : //Top max
                            return " ORDER BY device.STARTTIME DESC,dts.STARTTIME DESC";
                            default: //Top
				return " ORDER BY device.STARTTIME,dts.STARTTIME";
			}
		} else if(dbType.equals("POSTGRESQL")) { //No I18N
			switch (params.range.type) {
				case 1 : //Top min
					return " ORDER BY device.STARTTIME,dts.STARTTIME LIMIT "+ params.range.showOnly +" OFFSET 0";
				case 2 : //Top max
					return " ORDER BY device.STARTTIME DESC,dts.STARTTIME DESC LIMIT "+ params.range.showOnly +" OFFSET 0";
				default: //Top
					return " ORDER BY device.STARTTIME,dts.STARTTIME";
			}
		}
		return "";
             }

        /**
         * Same scheme for the single-table query: type 2 sorts descending, and any other type
         * sorts ascending. LIMIT is added only on PostgreSQL for types 1 and 2.
         */
        private String getOrderBy(ReportParams params, String dbType){
                if(dbType.equals("MSSQL")) {
			switch (params.range.type) {
				case 2 : //Top max
					return " order by STARTTIME DESC";
				default:
					return " order by STARTTIME";
			}
		} else if(dbType.equals("POSTGRESQL")) { //No I18N
			switch (params.range.type) {
				case 2 : //Top max
					return " order by STARTTIME DESC LIMIT "+ params.range.showOnly +" OFFSET 0";
				case 1 : //Top min
					return " order by STARTTIME LIMIT "+ params.range.showOnly +" OFFSET 0";
				default: //Top
					return " order by STARTTIME";
			}
		}
		return ""; 
        }

	@Override
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			// Failures while filling the form are printed and the edit view is still returned.
			WidgetUtil.setValuesInRequest(widgetAssocID, request);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return "editInterfacesDownView";
	}

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			// Reads the widget's stored row, overwrites its values from the request and writes it
			// back; only DataAccessException is wrapped as WidgetException.
			DataObject dObj = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(dObj, request);
			DataAccess.update(dObj);
		} catch(DataAccessException e) {
			throw new WidgetException(e);
		}
	}
}
