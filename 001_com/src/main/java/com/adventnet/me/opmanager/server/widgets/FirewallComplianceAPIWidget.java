/*
 * Produces firewall policy-anomaly and compliance-standard widget data by querying the database
 * directly. generateWidget returns a cached response for the report ID if one exists, and an empty
 * response in the standard edition. Otherwise it routes names starting with
 * "widget.name.firewallstandard" to getCompliaceData with graph type "TopN", and all other names
 * to getData with graph type "PieGrid". Both builders limit rows to the requester's devices when
 * an apiKey is present and clamp the row count to 5, 10 or 50. Both also switch between a LIMIT
 * query and an MSSQL TOP query based on the DBType system property.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.fa.server.api.FwaApiDBUtil;
import com.adventnet.fa.webclient.FwUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FirewallComplianceAPIWidget extends DefaultWidgetDataSource {
	protected String widgetForward = "Firewall";
	/**
	 * Allowed row counts; any other showOnly value is replaced by "10".
	 */
	List<String> alist = Arrays.asList("5", "10", "50");

	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
		WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID);
		if (cachedRep != null) {
			OpManagerLogger.printLog(1, "[MonitorsNodeReport]::" + params.reportID + "::cache response is " + cachedRep.reportData);
			return cachedRep;
		}
		WidgetResponse toRet = new WidgetResponse();
		// In the standard edition the response goes back with no forward, no data and no graph
		// type.
		if(NmsUtil.isFWAStdEdition){
			return toRet;
		}
		if (toRet.additionalRespData == null) {
			toRet.additionalRespData = new HashMap();
		}
		try {
			if(params.widgetName.trim().startsWith("widget.name.firewallstandard")){
				toRet.reportData = getCompliaceData(params, toRet);
				toRet.additionalRespData.put("graphType","TopN");	
			}else{
				toRet.reportData = getData(params, toRet);	
				toRet.additionalRespData.put("graphType","PieGrid");	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		toRet.forward = widgetForward;
		return toRet;
	}

	private List getData(WidgetParams params, ReportResponse resp) throws Exception {
		List data = new ArrayList();;
		String userDev = null;
		String authKey=params.request.getParameter("authKey")  ;
        String isCctv=params.request.getParameter("type")  ;
		if(params.request.getParameter("apiKey") != null) {
			Object userId;
			// With no type parameter the user comes from the API key; any type value switches the
			// lookup to the authKey.
			if(isCctv == null) {
				userId = APIUtil.getInstance().getUserDetailsForKey(params.request.getParameter("apiKey")).getProperty("USERID");
			}else{
				userId = FwaApiDBUtil.getInstance().getFirewallWidgetData(authKey);				
			}
			userDev=FwUtil.getUserDevice(userId);	
	   		if(userDev==null){
	   			return data;	
	   		}
	   		// "1=1" removes the device filter; otherwise a resource-ID IN clause ending in "and"
	   		// is prefixed, so "5,7" gives " Resources.RESOURCEID in (5,7) and ".
	   		userDev =  "1=1".equals(userDev) ? " " : " Resources.RESOURCEID in (" + userDev + ") and ";
		}
		String topN = "10";
		// params.range must be non-null here; a showOnly of 25 becomes "10".
		topN = params.range.showOnly + "";
		topN = alist.contains(topN) ? topN : "10";
		String widgetName = params.widgetName.trim();
		// The total counts every device for this anomaly type, with no user scope, and is the
		// denominator for the percentages; a total of 0 skips the query and returns an empty list.
		int total = getTotalCount(widgetName);
		if (total > 0) {
			// Perc_Hits is hits divided by total times 100, with the count cast to float to avoid
			// integer division and rounded to two places, so 30 of 120 gives 25.00.
			String sql = "select Resources.DISPLAYNAME as Device,count(ANOMALYPK) as Hits,CAST((count(ANOMALYPK)::FLOAT/?)*100 as decimal(20,2)) as Perc_Hits from AnomalyDetails inner join Resources on AnomalyDetails.RID=Resources.RESOURCEID where " + userDev + "ANOMALYTYPE=? group by Resources.DISPLAYNAME order by Hits desc limit ?";
			if ("mssql".equals(System.getProperty("DBType"))) {
				// For MSSQL, topN is written into the text as TOP, so only two placeholders are
				// bound; topN can only be 5, 10 or 50 after the clamp.
				sql = "select Top " + topN + " Resources.DISPLAYNAME as Device,count(ANOMALYPK) as Hits,CAST((CAST(count(ANOMALYPK) as FLOAT)/?)*100 as decimal(20,2)) as Perc_Hits from AnomalyDetails inner join Resources on AnomalyDetails.RID=Resources.RESOURCEID where " + userDev + "ANOMALYTYPE=? group by Resources.DISPLAYNAME order by Hits desc";
			}
			java.sql.Connection conn = null;
			java.sql.ResultSet rs = null;
			java.sql.PreparedStatement ps = null;
			try {
				conn = RelationalAPI.getInstance().getConnection();
				ps = conn.prepareStatement(sql);
				if ("mssql".equals(System.getProperty("DBType"))) {
					ps.setInt(1, total);
					ps.setString(2, getAnomalyType(widgetName));
				}else {
					ps.setInt(1, total);
					ps.setString(2, getAnomalyType(widgetName));
					ps.setInt(3, Integer.parseInt(topN));
				}
				rs = ps.executeQuery();
				// Each row becomes a list of device name, hit count and percentage, in that order.
				while (rs.next()) {
					List row = new ArrayList();
					row.add(rs.getString(1));
					row.add(rs.getInt(2));
					row.add(rs.getObject(3));
					data.add(row);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The result set and connection are closed whether or not the query failed, and
				// errors from closing are ignored.
				try {
					if (rs != null) {
						rs.close();
					}
					if (conn != null) {
						conn.close();
					}
				} catch (Exception e) {
				}
			}
		}
		return data;
	}

	private List getCompliaceData(WidgetParams params, ReportResponse resp) throws Exception {
		List data = new ArrayList();
		String userDev = null;
		String authKey=params.request.getParameter("authKey")  ;
        String isCctv=params.request.getParameter("type")  ;
		if(params.request.getParameter("apiKey") != null) {
			Object userId;
			if(isCctv == null) {
				userId = APIUtil.getInstance().getUserDetailsForKey(params.request.getParameter("apiKey")).getProperty("USERID");
			}else{
				userId = FwaApiDBUtil.getInstance().getFirewallWidgetData(authKey);				
			}
			userDev=FwUtil.getUserDevice(userId);	
	   		if(userDev==null){
	   			return data;	
	   		}
	   		// Here an all-devices user gives an empty prefix, where getData uses a single space.
	   		userDev =  "1=1".equals(userDev) ?  "" : " Resources.RESOURCEID in (" + userDev + ") and ";
		}
		WidgetUtil.setColoringValuesInMap(params, resp);
		String topN = "" + params.range.showOnly;
		topN = alist.contains(topN) ? topN : "10";
		String widgetName = params.widgetName.trim();
		String standard = getComplianceName(widgetName);
		// Ordering by compliance percentage descending puts the most compliant devices first; the
		// DeviceDetails join keeps only devices that have a DeviceDetails row.
		String sql = "select Resources.DISPLAYNAME,COMPLIANT_PERCENTAGE,Resources.RESOURCEID from ComplianceDashboardInfo inner join Resources on ComplianceDashboardInfo.RID=Resources.RESOURCEID inner join DeviceDetails on ComplianceDashboardInfo.RID=DeviceDetails.RID where " + userDev + "COMPLIANCE_TYPE= ? order by COMPLIANT_PERCENTAGE desc limit ?";
		if ("mssql".equals(System.getProperty("DBType"))) {
			sql = "select Top " + topN + " Resources.DISPLAYNAME,COMPLIANT_PERCENTAGE,Resources.RESOURCEID from ComplianceDashboardInfo inner join Resources on ComplianceDashboardInfo.RID=Resources.RESOURCEID inner join DeviceDetails on ComplianceDashboardInfo.RID=DeviceDetails.RID where " + userDev + "COMPLIANCE_TYPE=? order by COMPLIANT_PERCENTAGE desc";
		}
		java.sql.Connection conn = null;
		java.sql.ResultSet rs = null;
		java.sql.PreparedStatement ps = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			ps = conn.prepareStatement(sql);
			if ("mssql".equals(System.getProperty("DBType"))) {						
				// Only the compliance type is bound for MSSQL, because the row count is already in
				// the TOP clause.
				ps.setString(1, standard);
			}else {
				ps.setString(1, standard);
				ps.setInt(2, Integer.parseInt(topN));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				// Each map carries the display name, the resource ID as a string under "name", and
				// the percentage under "value", read with getInt.
				Map row = new HashMap();
				row.put("displayName", rs.getString(1));
				row.put("name", rs.getString(3));
				row.put("value", rs.getInt(2));
				data.add(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
		return data;
	}

	/**
	 * Counts anomalies of the widget's type across all devices; it returns 0 when the query fails,
	 * and the loop keeps the last row of the single aggregate result.
	 */
	private int getTotalCount(String widgetName) {
		int total = 0;
		String sql = "select count(ANOMALYPK) as Total from AnomalyDetails inner join Resources on AnomalyDetails.RID=Resources.RESOURCEID where ANOMALYTYPE=?";
		java.sql.Connection conn = null;
		java.sql.ResultSet rs = null;
		java.sql.PreparedStatement ps = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, getAnomalyType(widgetName));
			rs = ps.executeQuery();
			while (rs.next()) {
				total = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
		return total;
	}

	private String getAnomalyType(String widgetName) {
		// Matching is exact and case-sensitive; an unlisted name gives an empty type.
		return ("widget.name.firewallpolicycorrelation".equals(widgetName)) ? "Correlation"
				: ("widget.name.firewallpolicygeneralization".equals(widgetName)) ? "Generalization"
						: ("widget.name.firewallpolicyredundancy".equals(widgetName)) ? "Redundancy"
								: ("widget.name.firewallpolicyshadow".equals(widgetName)) ? "Shadow"
										: ("widget.name.firewallpolicygrouping".equals(widgetName)) ? "Grouping" : "";
	}
	
	private String getComplianceName(String widgetName) {
	    // Maps each standard widget name to its compliance type label; any other name gives an
	    // empty string.
	    switch(widgetName) {
	        case "widget.name.firewallstandardsans":
	            return "SANS";
	        case "widget.name.firewallstandardpcidss":
	            return "PCI DSS";
	        case "widget.name.firewallstandardiso":
	            return "ISO";
	        case "widget.name.firewallstandardnist":
	            return "NIST";
	        case "widget.name.firewallstandardnerccip":
	            return "NERC-CIP";
	        case "widget.name.firewallstandardsox":
	            return "SOX";
	        case "widget.name.firewallstandardhipaa": 
	            return "HIPAA";
	        case "widget.name.firewallstandardgdpr":
	            return "GDPR";
	        default :
	            return "";    
	    }
	}
	
	@Override
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInRequest(widgetDO, request);
			return "editFirewall";
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			// Only the time range is written back before the single update.
			WidgetUtil.setTimeRangeInDO(toUpdate, request);
			DataAccess.update(toUpdate);

		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}
}
