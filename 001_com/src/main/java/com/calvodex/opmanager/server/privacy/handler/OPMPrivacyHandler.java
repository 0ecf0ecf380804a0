/*
 * Answers privacy-data searches by module: getModuleData reads moduleName, piiSearchStr and
 * piiType from the servlet request, picks one of four search methods, and sends the map it returns
 * as JSON. Each search queries its tables through DataAccess and builds a map whose "data" key
 * holds a list of Properties, each with a "name" label and a "columnList" of colName/colVal pairs.
 * The schedule, probe and integration searches re-check every fetched row in Java with a lowercase
 * contains test, so the lowercased search string is the final filter. Helpers take the result list
 * as an argument and append to it, so several tables can feed one list. Query errors are caught
 * and printed, and whatever was gathered is returned.
 */
package com.calvodex.opmanager.server.privacy.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OPMPrivacyHandler extends DefaultPrivacyHandler {
	@Override
	public void getModuleData(APIRequestParams request, HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		// All three parameters come straight from the request; moduleName is matched
		// case-insensitively, and a name other than the four below sends no response at all.
		String moduleName = req.getParameter("moduleName");
		String piiSearchStr = req.getParameter("piiSearchStr");
		String piiType = req.getParameter("piiType");
		if ("discoveryProfile".equalsIgnoreCase(moduleName)) {
			request.resp.sendResponse(resp, APIUtil.getInstance().mapToJSON(getDiscoveryProfileData(piiSearchStr, piiType)));
		} else if ("scheduledReports".equalsIgnoreCase(moduleName)) {
			request.resp.sendResponse(resp, APIUtil.getInstance().mapToJSON(getScheduledReportsData(piiSearchStr, piiType)));
		} else if ("centralProbeSettings".equalsIgnoreCase(moduleName)) {
			request.resp.sendResponse(resp, APIUtil.getInstance().mapToJSON(getCentralProbeSettingsData(piiSearchStr, piiType)));
		} else if ("Integration".equalsIgnoreCase(moduleName)) {
			request.resp.sendResponse(resp, APIUtil.getInstance().mapToJSON(getIntegrationData(piiSearchStr, piiType)));
		}
	}

	/**
	 * Only an emailId search (any case) fills "data"; for any other piiType, or when an exception
	 * escapes, the returned map is empty. Both schedule tables feed the same list, mail settings
	 * first, then publish settings.
	 */
	public Map getScheduledReportsData(String piiSearchStr, String piiType) {
		Map scheduleReportData = new HashMap();

		try {
			if (piiType.equalsIgnoreCase("emailId")) {
				List result = new ArrayList();
				String[] tablename = { "ScheduleMailSettings", "SchedulePublish" };
				String[] columnname = { "MailID", "PublishMailID" };
				// Localized column labels, index-aligned with tablename and columnname.
				String[] toMailId = { NmsUtil.GetString("webclient.module.pii.scheduledReports.piicolumn.mailid"),
						NmsUtil.GetString("webclient.module.pii.scheduledReports.piicolumn.publishmailid") };
				result = getScheduleMailSettingsData(result, piiSearchStr.toLowerCase(), tablename[0], columnname[0], toMailId[0]);
				result = getScheduleMailSettingsData(result, piiSearchStr.toLowerCase(), tablename[1], columnname[1], toMailId[1]);
				scheduleReportData.put("data", result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scheduleReportData;
	}

	public List getScheduleMailSettingsData(List result, String piiSearchStr, String tablename, String columnname,
			String toMailId) {
		try {
			SelectQueryImpl sq = new SelectQueryImpl(new Table(tablename));
			sq.addSelectColumn(new Column(tablename, "*"));
			sq.addSelectColumn(new Column("ScheduleReports", "*"));
			sq.addJoin(new Join(tablename, "ScheduleReports", new String[] { "SCHEDULEID" },
					new String[] { "SCHEDULEID" }, 2));
			Criteria crit1 = new Criteria(new Column(tablename, columnname), piiSearchStr, 12, false);
			sq.setCriteria(crit1);
			DataObject dataObj = DataAccess.get(sq);

			for (Iterator itr = dataObj.getRows(tablename); itr.hasNext();) {
				Row row = (Row) itr.next();
				Properties prop = new Properties();
				List columnDetails = new ArrayList();
				String toAddress = (String) row.get(columnname);
				// The address column must be non-null for every fetched row, or the row loop ends
				// in the catch below.
				String addressToCheck = toAddress.toLowerCase();

				if (addressToCheck.contains(piiSearchStr)) {

					// Finds the joined ScheduleReports row for this schedule inside the fetched
					// DataObject, so no extra query runs; its SCHEDULENAME becomes the entry's
					// name.
					Criteria crit = new Criteria(new Column("ScheduleReports", "SCHEDULEID"), row.get("SCHEDULEID"), 0);
					Row r = dataObj.getRow("ScheduleReports", crit);

					prop.put("name", (String) r.get("SCHEDULENAME"));

					Properties prop1 = new Properties();
					prop1.put("colName", toMailId);
					prop1.put("colVal", toAddress);
					columnDetails.add(prop1);
					prop.put("columnList", columnDetails);
					// result is the caller's list, mutated here and also returned.
					result.add(prop);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * piiType must be non-null since it is read outside any try; emailId and name search
	 * CustomerInfo, and anything else returns "data" with an empty list.
	 */
	public Map getCentralProbeSettingsData(String piiSearchStr, String piiType) {
		Map centralProbeSettingsMap = new HashMap();
		List result = new ArrayList();
		if (piiType.equalsIgnoreCase("emailId") || piiType.equalsIgnoreCase("name")) {
			result = getCentralProbeSettingsDataList(result, piiSearchStr.toLowerCase(), "CustomerInfo", piiType);
		}
		centralProbeSettingsMap.put("data", result);
		return centralProbeSettingsMap;
	}

	/**
	 * Only one of the two criteria below is set, chosen by piiType; the column it targets is then
	 * re-checked in the loop.
	 */
	public List getCentralProbeSettingsDataList(List result, String piiSearchStr, String tablename , String piiType) {
		try {
			SelectQueryImpl sq = new SelectQueryImpl(new Table(tablename));
			sq.addSelectColumn(new Column(tablename, "*"));
			if (piiType.equalsIgnoreCase("emailId")) {
				Criteria crit = new Criteria(new Column(tablename, "CONTACTEMAIL"), piiSearchStr, 12, false);
				sq.setCriteria(crit);
			}
			if (piiType.equalsIgnoreCase("name")) {
				Criteria crit = new Criteria(new Column(tablename, "CONTACTPERSON"), piiSearchStr, 12, false);
				sq.setCriteria(crit);
			}
			DataObject dataObj = DataAccess.get(sq);
			for (Iterator itr = dataObj.getRows(tablename); itr.hasNext();) {
				Row row = (Row) itr.next();
				Properties prop = new Properties();
				List columnDetails = new ArrayList();
				// CONTACTEMAIL and CONTACTPERSON are both read for every row, whichever piiType is
				// searched, so both must be non-null.
				String contactmail = (String) row.get("CONTACTEMAIL");
				String contactMailToCheck = contactmail.toLowerCase();
				// The two branches share prop and columnDetails, but piiType equals at most one of
				// emailId and name, so at most one entry is added per row.
				if (contactMailToCheck.contains(piiSearchStr) && piiType.equalsIgnoreCase("emailId")) {
					prop.put("name", (String) row.get("CUSTOMERNAME"));
					Properties prop1 = new Properties();
					prop1.put("colName",
							NmsUtil.GetString("webclient.module.pii.centralProbeSettings.piicolumn.contactmail"));
					prop1.put("colVal", contactmail);
					columnDetails.add(prop1);
					prop.put("columnList", columnDetails);
					result.add(prop);
				}
				String contactname = (String) row.get("CONTACTPERSON");
				String contactnameToCheck = contactname.toLowerCase();
				if (piiType.equalsIgnoreCase("name") && contactnameToCheck.contains(piiSearchStr)) {
					// For name matches the label is the localized probe prefix joined to
					// CUSTOMERNAME, while email matches use CUSTOMERNAME alone.
					prop.put("name", NmsUtil.GetString("webclient.module.pii.centralProbeSettings.piicolumn.probename")
							+ (String) row.get("CUSTOMERNAME"));
					Properties prop1 = new Properties();
					prop1.put("colName",
							NmsUtil.GetString("webclient.module.pii.centralProbeSettings.piicolumn.contactperson"));
					prop1.put("colVal", contactname);
					columnDetails.add(prop1);
					prop.put("columnList", columnDetails);
					result.add(prop);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Only name searches look anything up; other piiTypes still return "data" with an empty list.
	 */
	public Map getIntegrationData(String piiSearchStr, String piiType) {
		Map serviceNowIntegrationData = new HashMap();
		List result = new ArrayList();
		if (piiType.equalsIgnoreCase("name")) {
			String[] columnnames = { "USERNAME" };
			String[] tablenames = { "TPISettings" };
			String[] displaynames = { NmsUtil.GetString("webclient.module.data.username") };
			// The three arrays are parallel; bounding the loop by all three lengths keeps a table
			// added without a matching column or label from indexing past the end.
			for (int i = 0; (i < tablenames.length) && (i < columnnames.length) && (i < displaynames.length); i++) {
				result = integrationDataForName(result, tablenames[i], columnnames[i], displaynames[i],
						piiSearchStr.toLowerCase());
			}
		}
		serviceNowIntegrationData.put("data", result);
		return serviceNowIntegrationData;
	}

	/**
	 * Appends one entry per row whose column value contains piiSearchStr (already lowercased by
	 * the caller), labelled from the row's PRODUCTNAME.
	 */
	public List integrationDataForName(List result, String tablename , String columnname, String displayname, String piiSearchStr) {
		try {
			SelectQueryImpl sq = new SelectQueryImpl(new Table(tablename));
			sq.addSelectColumn(new Column(tablename, "*"));
			Criteria crit1 = new Criteria(new Column(tablename, columnname), piiSearchStr, 12, false);
			sq.setCriteria(crit1);
			DataObject dataObj = DataAccess.get(sq);

			for (Iterator itr = dataObj.getRows(tablename); itr.hasNext();) {
				Row row = (Row) itr.next();
				Properties prop = new Properties();
				List columnDetails = new ArrayList();
				String columnvalue = (String) row.get(columnname);
				String columnvalueToCheck = columnvalue.toLowerCase();

				if (columnvalueToCheck.contains(piiSearchStr)) {

					 // Known PRODUCTNAME values map to localized labels, two of them sharing one
					 // label; any other value is used as the name unchanged.
					 if ("SDPRESTAPI".equalsIgnoreCase((String)row.get("PRODUCTNAME")) || "SDPSERVLETAPI".equalsIgnoreCase((String)row.get("PRODUCTNAME"))) {
						 prop.put("name",
									NmsUtil.GetString("webclient.module.pii.sdpIntegration.piicolumn.sdprestapi"));
					 }else if("SDPMSPRESTAPI".equalsIgnoreCase((String)row.get("PRODUCTNAME"))) {
						 prop.put("name",
									NmsUtil.GetString("webclient.module.pii.sdpIntegration.piicolumn.sdpmsprestapi"));
					 }else if ("SERVICENOW".equalsIgnoreCase((String)row.get("PRODUCTNAME"))) {
						 prop.put("name", NmsUtil.GetString("webclient.module.pii.ServiceNowIntegration"));
					 }else {
						 prop.put("name",(String) row.get("PRODUCTNAME"));
					 }
					
					Properties prop1 = new Properties();
					prop1.put("colName", displayname);
					prop1.put("colVal", columnvalue);
					columnDetails.add(prop1);
					prop.put("columnList", columnDetails);
					result.add(prop);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Unlike the helpers above, this search adds every profile the query returns without a
	 * Java-side contains check, and piiType is compared case-sensitively. "data" is only put after
	 * the loop finishes, so on an exception the map comes back with no "data" key.
	 */
	public Map getDiscoveryProfileData(String piiSearchStr,String piiType) {
		
		Map discoveryMap = new HashMap();
		List discoveryList = new ArrayList ();
		
		try {
			SelectQueryImpl sq = new SelectQueryImpl (new Table ("DiscoveryProfile"));
			sq.addSelectColumn(new Column ("DiscoveryProfile","*")); 
			
			sq.addSelectColumn(new Column ("DiscoveryAdditionalParams","*"));
			
			// The join brings each profile's DiscoveryAdditionalParams row into the same
			// DataObject; email searches filter on that table, name searches on DiscoveryProfile.
			sq.addJoin(new Join ("DiscoveryProfile","DiscoveryAdditionalParams",new String [] {"PROFILEID"}, new String[] {"PROFILEID"}, 2));
			
			// Stays null when piiType is neither emailId nor name; each returned profile then gets
			// an empty columnList.
			Criteria discoveryPIICriteria = null;
			
			if (piiType.equals("emailId")) {
				discoveryPIICriteria = new Criteria (new Column("DiscoveryAdditionalParams", "EMAIL"),piiSearchStr,12, Boolean.FALSE.booleanValue());
			}
			else if (piiType.equals("name"))
			{
				discoveryPIICriteria = new Criteria (new Column("DiscoveryProfile","USERNAME"),piiSearchStr,12, Boolean.FALSE.booleanValue());
			}
			sq.setCriteria(discoveryPIICriteria);
			DataObject dObj = DataAccess.get(sq);
			Iterator ite = dObj.getRows("DiscoveryProfile");
			
			while (ite.hasNext()) {
				
				Row row = (Row)ite.next();
				String profileName = (String) row.get("PROFILENAME");
				List collList = new ArrayList();
				
				// The current row is used as the key to fetch this profile's row from each table;
				// either may come back null, which the checks below guard.
				Row DiscoveryProfileRow = dObj.getRow("DiscoveryProfile", row);
				Row DiscoveryAdditionalParamsRow = dObj.getRow("DiscoveryAdditionalParams", row);
				
				if (DiscoveryProfileRow!=null && piiType.equals("name")) {
					String user = (String)DiscoveryProfileRow.get("USERNAME");
					Properties prop1 = new Properties();
					prop1.setProperty("colName", "USERNAME");
					prop1.setProperty("colVal", user);
					collList.add(prop1);
				}
				else if (DiscoveryAdditionalParamsRow!=null && piiType.equals("emailId")) {
					String email = (String)DiscoveryAdditionalParamsRow.get("EMAIL");
					Properties prop1 = new Properties();
					prop1.setProperty("colName", "EMAIL");
					prop1.setProperty("colVal", email);
					collList.add(prop1);
				}
				
				Properties prop = new Properties();
				prop.setProperty("name",profileName);
				prop.put("columnList",collList);
				discoveryList.add(prop);
				
			}
			discoveryMap.put("data",discoveryList);
			
			
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return discoveryMap;
	}
	
	
	
	/**
	 * Searches DELETEDUSERS by USERNAME, using piiSearchStr as given without lowercasing, and
	 * turns each row into an entry named with a localized deleted-user label, with the user name
	 * as both description and the single column value.
	 */
	public Map getDeletedUsersData(String piiSearchStr) {
		
		Map ResultMap = new HashMap();
		List DeletedUsersList = new ArrayList();
		
		try {
			
			SelectQuery sq = new SelectQueryImpl(new Table ("DELETEDUSERS"));
			sq.addSelectColumn (new Column ("DELETEDUSERS","*"));
			sq.setCriteria(new Criteria (new Column ("DELETEDUSERS","USERNAME"), piiSearchStr, 12,Boolean.FALSE.booleanValue()));
			DataObject dObj = DataAccess.get (sq);
			
			Iterator ite = dObj.getRows ("DELETEDUSERS");
			
			while (ite.hasNext()) {
				Properties prop = new Properties();
				ArrayList collList = new ArrayList();
				Row row = (Row) ite.next();
				String userName = (String) row.get ("USERNAME");
				
				Properties prop1 = new Properties();
				prop1.setProperty("colName", "USERNAME");
				prop1.setProperty("colVal", userName);
				
				prop.setProperty("description", userName);
				prop.setProperty("name", NmsUtil.GetString("webclient.groupchat.deleteduser"));
				collList.add(prop1);
				prop.put("columnList", collList);
				DeletedUsersList.add(prop);
			}
			ResultMap.put("data", DeletedUsersList);
			
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return ResultMap;
	}
}
