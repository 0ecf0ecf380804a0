/*
 * Manages CCTV views: named sets of dashboards with a time interval, stored in the Cctv table,
 * with dashboard links in CctvViews and keys per user and view in CCTVAuthKey. The instance
 * methods list views and dashboards for the UI, and create, update or delete views, auditing each
 * change. createCCTV and updateCCTV skip the dashboard found under "dashboard.name.mspdashboard"
 * unless NmsUtil.isMSPCentral is set. Most instance methods print any exception and return what
 * they had built so far, while the static key methods throw to their caller.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

public class CCTVUtil {

	/**
	 * Created on the first getInstance call. The method is synchronized, so concurrent first calls
	 * share one instance.
	 */
	public static CCTVUtil handle=null;
	public static synchronized CCTVUtil getInstance(){
		if(handle == null){
			handle = new CCTVUtil();
		}
		return handle;
	}
	
	public static String[] timeValList = {"30","60","120","300","600"};

	/**
	 * this method is used to get all dashboards, marking those added to the given CCTV view
	 * @param cctvID : ID of the CCTV view
	 * @return Map		: of available dashboards
	 */
	public Map getDashboards(String cctvID){
		Map dashMap = new LinkedHashMap();
		
		
		try{

			SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
			sq.addSelectColumn(new Column("Dashboard","*"));
			sq.addSelectColumn(new Column("CctvViews","*"));
			// The CCTVID test is part of the join condition, not a query criteria, so it only
			// decides which CctvViews rows attach to each dashboard. A dashboard is then marked
			// "checked" only if getRow finds an attached row.
			Criteria cri = new Criteria (new Column("Dashboard","DASHBOARDID"),new Column("CctvViews","DASHBOARDID"),0);
			cri = cri.and(new Criteria(new Column("CctvViews","CCTVID"), cctvID,0));
			sq.addJoin(new Join("Dashboard","CctvViews", cri, 1));
			DataObject dashboardNamesDO = DataAccess.get(sq);			
			Iterator it = dashboardNamesDO.getRows("Dashboard");
			while(it.hasNext()){
				Properties tempProp = new Properties();
				Row tempRow = (Row)it.next();
				tempProp.put("dashName",tempRow.get("DASHBOARDNAME").toString());
				tempProp.put("desc",tempRow.get("DESCRIPTION").toString());
				if (dashboardNamesDO.getRow("CctvViews", tempRow)!=null){
					tempProp.put("cctv","checked");
				}
				
				// Keyed by dashboard ID as a string. LinkedHashMap keeps the order in which the
				// rows were read.
				dashMap.put(tempRow.get("DASHBOARDID").toString(),tempProp);
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return dashMap;	
	}
	
	/**
	 * this method is used to get list of all CCTV views
	 * @return CCTV list
	 */
	public List getCCTVList(){
		List cctvList = new ArrayList();
		// The first entry is always the fixed "Manage CCTV" link, followed by one entry per stored
		// view.
		cctvList.add(createProp("Manage CCTV","cctvConfig.do?methodCall=getCCTVList"));
		cctvList.addAll(getCCTVViews());
		return cctvList;
	}
	
	public List getCCTVViews(){
		List cctvList = new ArrayList();
		try{
			SelectQuery sqi = new SelectQueryImpl(new Table("Cctv"));
			sqi.addSelectColumn(new Column("Cctv","*"));
			DataObject cctvDO = DataAccess.get(sqi);
			Iterator it = cctvDO.getRows("Cctv");
			while(it.hasNext()){
				Properties tempProp = new Properties();
				Row tempRow = (Row)it.next();
				tempProp.put("caption",tempRow.get("NAME").toString());
				// The link opens the view's dashboard page in a full window, passing the view ID
				// as cctvID.
				tempProp.put("tgturl","javascript:openFullWindow('/customDashboard.do?methodCall=showCCTVDashboard&cctvID="+tempRow.get("ID").toString()+"&firstTime=true','CCTV')");
				tempProp.put("index",tempRow.get("ID").toString());
				tempProp.put("name",tempRow.get("NAME").toString());
				tempProp.put("desc",tempRow.get("DESCRIPTION").toString());
				cctvList.add(tempProp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return cctvList;
	}
	
	
	private Properties createProp(String caption, String tgturl){
		Properties tempProp = new Properties();
		tempProp.setProperty("caption",caption);
		tempProp.setProperty("tgturl",tgturl);
		return tempProp;
	}
	
	
	/**
	 * this method is used to get dashboards added to a CCTV view
	 * @param cctvID : ID of the CCTV view
	 * @return IDs of the dashboards
	 */
	public Vector getDashIDs(String cctvID){
		Vector v = new Vector();
		try{
			
			SelectQuery sqi = new SelectQueryImpl(new Table("CctvViews"));
			sqi.addSelectColumn(new Column("CctvViews","*"));
			sqi.setCriteria(new Criteria(new Column("CctvViews","CCTVID"),cctvID,0));
			Row cctvRow = null;
			Iterator it = DataAccess.get(sqi).getRows("CctvViews");
			while(it.hasNext()){
				cctvRow = (Row)it.next();
				v.add(cctvRow.get("DASHBOARDID").toString());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return v;
	}
	
	public String createCCTV(String[] dashID, String cctvName, Integer time, String desc){
		
		String cctvID = null;
		
		try{
			
			// The ID of this dashboard is compared with each requested ID below, to skip it
			// outside MSP central.
			long mspDashboardID = APIDBUtil.getInstance().getDashboardId("dashboard.name.mspdashboard");
			boolean checkCCTVName = checkCCTVNameAvailability(cctvName);
			
			// The name check ignores case, so "Lobby" is refused when "lobby" exists. Null is then
			// returned and nothing is written.
			if(!checkCCTVName){
				return null;
			}
			DataObject cctvDO = DataAccess.constructDataObject();
			
			Row cctv = new Row("Cctv");
			cctv.set("NAME", cctvName);
			cctv.set("TIMEINTERVAL", time);
			cctv.set("DESCRIPTION", desc);
			
			cctvDO.addRow(cctv);
			Row cctvViews = null;
			
			for(int i=0;i<dashID.length;i++){
				// A non-numeric ID throws NumberFormatException here. The outer catch prints it
				// before the update below runs, so nothing is saved and null is returned.
				if(new Long(dashID[i]).longValue() != mspDashboardID || NmsUtil.isMSPCentral){
					cctvViews = new Row("CctvViews");
					// The link rows take the Cctv row's ID value from the same DataObject, so the
					// view and its links are written by one update call.
					cctvViews.set("CCTVID",cctvDO.getRow("Cctv").get("ID"));
					cctvViews.set("DASHBOARDID",new Long(dashID[i]));
					cctvDO.addRow(cctvViews);
				}				
			}
			
			DataAccess.update(cctvDO);
			// The ID is read back after the update and returned as a string.
			cctvID = cctvDO.getRow("Cctv").get("ID").toString();
			String auditdesc = MessageFormat.format(NmsUtil.GetString("webclient.audit.cctv.createsuccess"), cctvName);
			Map auditOperations = OpManagerServerUtil.auditOperations;	
			AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.cctv.createcctv"), auditdesc, 3, null);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return cctvID;
	}
	
	
	/**
	 * checking for the validity of CCTV name
	 * @param cctvName : name 
	 * @return boolean : true if available else false
	 * @throws DataAccessException
	 */
	public boolean checkCCTVNameAvailability(String cctvName)throws DataAccessException{
		
		// Loads every Cctv row and compares the names in Java, returning false on the first
		// case-insensitive match.
		SelectQuery sq = new SelectQueryImpl(new Table("Cctv"));
		sq.addSelectColumn(new Column("Cctv","*"));
		DataObject cctvDO = DataAccess.get(sq);
		Iterator it = cctvDO.getRows("Cctv");
		while(it.hasNext()){
			Row cctvRow = (Row)it.next();
			String cctvNam = cctvRow.get("NAME").toString();
			if(cctvNam.equalsIgnoreCase(cctvName)){
				return false;
			}
		}
		return true;
	}
	
	
	
	public void setCCTVTime(String cctvID,Integer time){
		
		try{
			
			UpdateQuery uq = new UpdateQueryImpl("Cctv");
			uq.setUpdateColumn("TIMEINTERVAL",time);
			// Changes only TIMEINTERVAL, and only on the row whose ID matches.
			uq.setCriteria(new Criteria(new Column("Cctv","ID"),cctvID,0));
			DataAccess.update(uq);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	public String[] getCCTVName(String cctvID){
		
		// Slots are 0 name, 1 interval, 2 description. Any failure leaves the unset slots null; an
		// ID with no row, for example, leaves all three null.
		String[] cctvName = new String[3];
		
		try{
			
			SelectQuery sqi = new SelectQueryImpl(new Table("Cctv"));
			sqi.addSelectColumn(new Column("Cctv","*"));
			sqi.setCriteria(new Criteria(new Column("Cctv","ID"),cctvID,0));
			DataObject cctvDO = DataAccess.get(sqi);
			Row cctvRow = cctvDO.getFirstRow("Cctv");
			cctvName[0] = cctvRow.get("NAME").toString();
			cctvName[1] = cctvRow.get("TIMEINTERVAL").toString();
			cctvName[2] = cctvRow.get("DESCRIPTION").toString();
						
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return cctvName;
	}
	
	public void updateCCTV(String[] dashID, String cctvID, String name, Integer time, String desc){
		
		Row tempRow = null;
		
		try{
		
			SelectQuery sqi = new SelectQueryImpl(new Table("Cctv"));
			sqi.addSelectColumn(new Column("CctvViews", "*"));
			sqi.addSelectColumn(new Column("Cctv","*"));
			sqi.addJoin(new Join("Cctv","CctvViews", new String[]{"ID"},new String[]{"CCTVID"},1));
			sqi.setCriteria(new Criteria(new Column("Cctv","ID"),cctvID,0));
			DataObject cctvDO = DataAccess.get(sqi);
			Row cctv = cctvDO.getFirstRow("Cctv");
			
			String cctvname = cctv.get("NAME").toString();
			// The audit text is built before NAME is overwritten, so it carries both the old and
			// the new name.
			String auditdesc = MessageFormat.format(NmsUtil.GetString("webclient.audit.cctv.updatesuccess"), cctvname, name);
			
			cctv.set("NAME",name);
			cctv.set("TIMEINTERVAL",time);
			cctv.set("DESCRIPTION",desc);
			cctvDO.updateRow(cctv);
			DataAccess.update(cctvDO);
			
			// Holds the currently linked dashboard IDs as strings, so v.remove compares them with
			// the request's strings by equals.
			Vector v = new Vector();
			Iterator it = cctvDO.getRows("CctvViews");
			while(it.hasNext()){
				tempRow = (Row)it.next();
				v.add(tempRow.get("DASHBOARDID").toString());
			}
			
			long mspDashboardID = 0;
			mspDashboardID = APIDBUtil.getInstance().getDashboardId("dashboard.name.mspdashboard");
			
			// dashboards left in v after this loop are no longer selected and get removed
			for(int i=0;i<dashID.length;i++){
				// Example: linked {1,2} and selected {2,3}. "2" is removed from v, "3" is inserted
				// by commitUpdate, and v={1} is deleted by commitDelete. The MSP dashboard, when
				// skipped, is never removed from v, so an existing link to it is deleted.
				if((new Long(dashID[i]).longValue() != mspDashboardID) || NmsUtil.isMSPCentral){
					if(!v.remove(dashID[i])){
						System.out.println("dashID-->"+dashID[i]);
						commitUpdate(cctvID,dashID[i]);
					}
				}
			}
			
			commitDelete(v,cctvID);
			
			Map auditOperations = OpManagerServerUtil.auditOperations;	
			AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.cctv.update"), auditdesc, 3, null);
						
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Inserts a single link row in its own update. A failure is printed, so it does not stop the
	 * caller's loop over the other IDs.
	 */
	public void commitUpdate(String cctvID, String dashID){
		
		try{
		
			DataObject cctvDO = DataAccess.constructDataObject();
			Row cctv = new Row("CctvViews");
			cctv.set("CCTVID",new Long(cctvID));
			cctv.set("DASHBOARDID",new Long(dashID));
			cctvDO.addRow(cctv);
			
			DataAccess.update(cctvDO);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public void commitDelete(Vector v, String cctvID){
		
		try{
				
			// Runs one delete per dashboard ID, each restricted to this view. An exception ends
			// the loop and skips the remaining IDs.
			for(int i=0;i<v.size();i++){
				Criteria delCriteria = new Criteria(new Column("CctvViews","DASHBOARDID"),(String)v.elementAt(i),0);
				delCriteria = delCriteria.and(new Criteria(new Column("CctvViews", "CCTVID"), cctvID,0));
				DataAccess.delete(delCriteria);
			}			
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	public void deleteCCTVView(String cctvID){
		
		try{
			
			String CCTVlist ="";
			Iterator it = null;
			
			// cctvID may list several IDs separated by commas. The same IN-style criteria first
			// reads the names for the audit, joined with " , ", and then deletes the rows.
			Criteria selCriteria = new Criteria(new Column("Cctv", "ID"), cctvID.split(","), 8);
			DataObject cctvDO = DataAccess.get("Cctv", selCriteria);
			Row tempRow = null;
			it = cctvDO.getRows("Cctv");
			while(it.hasNext()){
				tempRow = (Row)it.next();
				if(CCTVlist != "")
					CCTVlist = CCTVlist + " , "+tempRow.get("NAME").toString(); 
				else
					CCTVlist = tempRow.get("NAME").toString();
			}
			String desc = MessageFormat.format(NmsUtil.GetString("webclient.audit.cctv.deletesuccess"), CCTVlist);
			Criteria delCriteria = new Criteria(new Column("Cctv","ID"),cctvID.split(","),8);
			DataAccess.delete(delCriteria);
		
			Map auditOperations = OpManagerServerUtil.auditOperations;	
			AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.cctv.delete"), desc, 3, null);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the key by both view and user, so each user has their own key per view. With no row
	 * and an existing view, a new random UUID is stored and audited. With doRegenerate and an
	 * existing view, the stored key is replaced. Otherwise the stored key is returned unchanged.
	 */
	public static String getCCTVAuthKey(String cctvID,long userID,boolean doRegenerate) throws Exception {
		DataObject cctvAuthKeyDO = DataAccess.get("CCTVAuthKey",(new Criteria(new Column("CCTVAuthKey","cctvID"),cctvID,0)).and(new Criteria(new Column("CCTVAuthKey","USER_ID"),Long.valueOf(userID),0)));
		Row cctvAuthKeyRow = cctvAuthKeyDO.getRow("CCTVAuthKey");
		Criteria selCriteria = new Criteria(new Column("Cctv", "ID"), cctvID, 0);
		DataObject cctvDO = DataAccess.get("Cctv",selCriteria);
		if(cctvAuthKeyRow == null && cctvDO != null && !cctvDO.isEmpty()) {
			UUID authKey = UUID.randomUUID();
			cctvAuthKeyRow = new Row("CCTVAuthKey");
			cctvAuthKeyRow.set("cctvID",Long.valueOf(cctvID));
			cctvAuthKeyRow.set("AUTHKEY",authKey.toString());
			cctvAuthKeyRow.set("USER_ID",Long.valueOf(userID));
			cctvAuthKeyDO.addRow(cctvAuthKeyRow);
			DataAccess.update(cctvAuthKeyDO);
			String desc = MessageFormat.format(NmsUtil.GetString("webclient.audit.cctv.embedcctvsuccess"), cctvDO.getFirstValue("Cctv", "NAME").toString());
			Map auditOperations = OpManagerServerUtil.auditOperations;	
			AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.cctv.embedcctv"), desc, 3, null);
			return authKey.toString();
		}
		else if(doRegenerate && cctvDO != null && !cctvDO.isEmpty()) {
			UUID authKey = UUID.randomUUID();
			cctvAuthKeyRow.set("AUTHKEY",authKey.toString());
			cctvAuthKeyRow.set("USER_ID",Long.valueOf(userID));
			cctvAuthKeyDO.updateRow(cctvAuthKeyRow);
			DataAccess.update(cctvAuthKeyDO);
			String desc = MessageFormat.format(NmsUtil.GetString("webclient.audit.cctv.embedcctv.regenerate"), cctvDO.getFirstValue("Cctv", "NAME").toString());
			Map auditOperations = OpManagerServerUtil.auditOperations;	
			AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.cctv.regenerate.embedcctv"), desc, 3, null);
			return authKey.toString();
		}
		else {
			return cctvAuthKeyRow.get("AUTHKEY").toString();
		}
	}
	
	/**
	 * True when any row matches both the view ID and the key, whichever user it belongs to.
	 */
	public static boolean isValidAuth(String cctvID,String authKey) throws Exception {
		DataObject cctvAuthKeyDO = DataAccess.get("CCTVAuthKey",(new Criteria(new Column("CCTVAuthKey","cctvID"),cctvID,0)).and(new Criteria(new Column("CCTVAuthKey","AUTHKEY"),authKey,0)));
		return cctvAuthKeyDO.getRow("CCTVAuthKey") != null;
	}
	
}
