/*
 * Pushes alarm events to connected browser push sessions as they arrive. Callers hand alert
 * Properties to addLiveAlertToQueue. A single worker thread, started when the singleton is first
 * built, takes them one at a time and calls liveUpdateAlarmInUIInstantly. That method turns the
 * alert into JSON and, where it can, adds a monitor widget id and status worked out from database
 * lookups. It then sends the wrapped payload to every PNSProvider session that passes the per-user
 * filters. The queue is the only state shared between the calling threads and the worker.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.widgets.MonitorView;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.netflow.credential.NFACredentialBean;
import com.adventnet.netflow.credential.NFACredentialHandler;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.server.pns.PNSProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

public class RealtimeAlertNofitication {
	
	/**
	 * Created lazily inside the synchronized getInstance, and the constructor is private, so at
	 * most one instance and one worker thread come from getInstance.
	 */
	private static RealtimeAlertNofitication handle = null;
	
	RealtimeNotificationThread realtimeThread = null;
	
	/**
	 * The queue is an unbounded FIFO, so put never waits for space and alerts are delivered in the
	 * order they were queued.
	 */
	BlockingQueue<Properties> liveQueue = new LinkedBlockingQueue<Properties>();
	

	private RealtimeAlertNofitication(){

		// Field initializers run before this body, so liveQueue already exists when the worker
		// thread starts calling take on it.
		new Thread(new RealtimeNotificationThread()).start();

	}

	
	public static synchronized RealtimeAlertNofitication getInstance()
	{
		if(handle == null){
			handle = new RealtimeAlertNofitication();
		}
        return handle;
	}
	
	
	/**
	 * Works in two stages. First it maps the alarm code and entity to a widget id and status, and
	 * any failure there is caught locally, so the alert is still sent without those fields. Then
	 * it filters and sends to each session; an exception in that stage aborts delivery to the
	 * remaining sessions for this alert.
	 */
	private void  liveUpdateAlarmInUIInstantly(Properties alert){
		Properties prop = alert ;
		try { 
			JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(prop);
			// Only one branch below runs per alert, so at most one statement is prepared here, and
			// the finally block closes it.
			PreparedStatement ps =null;
			try {
				// Widget fields are resolved only while MonitorView.monViewMap holds entries;
				// otherwise the payload goes out with just the alert data and the popup flag.
				if(MonitorView.monViewMap != null && MonitorView.monViewMap.size() > 0){

					String monDivId = null;
					String monDivStatus = null;
					String alarmCode = (String)prop.get("ALARMCODE");
					String entity = (String)prop.get("entity");
					String source = (String)prop.get("source");
					String severity = (String)prop.get("severity");
					String displayName = (String)prop.get("displayName");

					OpManagerLogger.printLog(4,"liveUpdateAlarmInUIInstantly::prop:"+prop+"\nMonitorView.monViewMap::"+MonitorView.monViewMap);
					
					if(alarmCode != null && entity != null){
						// Example: entity "2_Url" gives poll id "2". The AGENT of that PolledData
						// row, say "a.b", gives monDivId "urlMonitors_a_b", and the alert's own
						// severity becomes the status.
						if(alarmCode.equals("THRESHOLD-UP_Url") || alarmCode.equals("THRESHOLD-DOWN_Url")){

							//entity-2_Url
							if(entity.indexOf("_Url") > -1){
								String pollId = entity.substring(0,entity.indexOf("_Url"));
								String query = "select AGENT from PolledData where ID=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(pollId));
								String agentName = executeQueryReturnVal(ps);
								monDivId = "urlMonitors_"+agentName.replace('.', '_');
								monDivStatus = severity;
							}

						}else if(alarmCode.startsWith("THRESHOLD-")){
							if(entity.indexOf("_") > -1){
								String pollId = entity.substring(0,entity.indexOf("_"));

								String attrName = getPollDataNameFromPollID(Long.parseLong(pollId));
								if(attrName.equals("stat")){

									if(alarmCode.indexOf("_") > -1){
										// The text after the last underscore of the alarm code is
										// used as the ManagedObject TYPE, looked up under the
										// alert's source as PARENTKEY.
										String type =  alarmCode.substring(alarmCode.lastIndexOf("_")+1);
										String query = "select MOID from ManagedObject where TYPE=? and PARENTKEY=?";
										NmsUtil.relapi.getConnectionPool();
										ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
										ps.setString(1, type);
										ps.setString(2, source);
										String moid = executeQueryReturnVal(ps);
										monDivId = "serverMonitors_"+moid;
										monDivStatus = severity;
									}

								}else{
									// The status is the smallest SEVERITY across all Alert rows
									// for this poll id, not the severity of this one alert.
									String query = "Select min(SEVERITY) as severity from Alert where POLLID=?";
									NmsUtil.relapi.getConnectionPool();
									ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
									ps.setLong(1, Long.parseLong(pollId));
									monDivId = "performanceMonitors_"+pollId;
									monDivStatus = executeQueryReturnVal(ps);
								}
							}else{

								//entity-Ex:2-50
								monDivId = "performanceMonitors_"+entity;
								monDivStatus = severity;
							}
						}else if(alarmCode.startsWith("WINNT-SERVICE")){

							// The service alarm families here take the id after the last
							// underscore of the entity, e.g. "svc_42" gives
							// "ntServiceMonitors_42", and use the alert's severity unchanged.
							if(entity.lastIndexOf("_") > -1){
								String moid = entity.substring(entity.lastIndexOf("_")+1);
								monDivId = "ntServiceMonitors_"+moid;
								monDivStatus = severity;
							}
						}else if(alarmCode.startsWith("AD_SERVICE")){

							if(entity.lastIndexOf("_") > -1){
								String moid = entity.substring(entity.lastIndexOf("_")+1);
								monDivId = "adServices_"+moid;
								monDivStatus = severity;
							}
						}else if(alarmCode.startsWith("Exchange_SERVICE")){

							if(entity.lastIndexOf("_") > -1){
								String moid = entity.substring(entity.lastIndexOf("_")+1);
								monDivId = "exchangeServices_"+moid;
								monDivStatus = severity;
							}
						}else if(alarmCode.startsWith("MSSQL_SERVICE")){

							if(entity.lastIndexOf("_") > -1){
								String moid = entity.substring(entity.lastIndexOf("_")+1);
								monDivId = "mssqlServices_"+moid;
								monDivStatus = severity;
							}
						}else if(alarmCode.startsWith("ProcessMonitor_")){

							if(entity.lastIndexOf("_") > -1){
								String moid = entity.substring(entity.lastIndexOf("_")+1);
								monDivId = "processMonitors_"+moid;

								// Process monitors read their status from ProcessStatus rather
								// than from the alert, so the id after the last underscore must
								// parse as a long.
								String query = "select STATUS from ProcessStatus where id=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(moid));

								monDivStatus = executeQueryReturnVal(ps);
							}
						}else if(alarmCode.startsWith("URL-") && source.indexOf("_URL") == -1){

							// Example: entity "Site.Com_URL_Poll" gives urlName "Site.Com_URL" and
							// monDivId "urlMonitors_site_com_url". The STATUS query still uses the
							// original-case name.
							if(entity.lastIndexOf("_URL_Poll") > -1){
								String urlName = entity.substring(0,entity.lastIndexOf("_Poll"));
								monDivId = "urlMonitors_"+urlName.toLowerCase().replace('.', '_');

								String query = "select STATUS from ManagedObject where NAME=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setString(1, urlName);
								monDivStatus = executeQueryReturnVal(ps);
							}
						}else if(alarmCode.startsWith("AD_THRESHOLD")){
							// The AD, Exchange and MSSQL threshold branches follow the performance
							// pattern. They use the poll id before the first underscore, or the
							// whole entity when there is no underscore.
							if(entity.indexOf("_") > -1){
								String pollId = entity.substring(0,entity.indexOf("_"));

								String query = "Select min(SEVERITY) as severity from Alert where POLLID=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(pollId));
								monDivId = "adMonitors_"+pollId;
								monDivStatus = executeQueryReturnVal(ps);
							}else{
								monDivId = "adMonitors_"+entity;
								monDivStatus = severity;
							}
						}else if(alarmCode.startsWith("EXCHANGE_THRESHOLD")){
							if(entity.indexOf("_") > -1){
								String pollId = entity.substring(0,entity.indexOf("_"));

								String query = "Select min(SEVERITY) as severity from Alert where POLLID=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(pollId));
								monDivId = "exchangeMonitors_"+pollId;
								monDivStatus = executeQueryReturnVal(ps);
							}else{
								monDivId = "exchangeMonitors_"+entity;
								monDivStatus = severity;
							}
						}else if(alarmCode.startsWith("MSSQL_THRESHOLD")){
							if(entity.indexOf("_") > -1){
								String pollId = entity.substring(0,entity.indexOf("_"));

								String query = "Select min(SEVERITY) as severity from Alert where POLLID=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(pollId));
								monDivId = "mssqlMonitors_"+pollId;
								monDivStatus = executeQueryReturnVal(ps);
							}else{
								monDivId = "mssqlMonitors_"+entity;
								monDivStatus = severity;
							}
						}else if(alarmCode.startsWith("FileMonitor_")){

							if(entity.indexOf("_") > -1){
								// File and folder monitors take the id after the last underscore
								// and both read the smallest status from filemonitorstatus.
								String fileId = entity.substring(entity.lastIndexOf("_")+1);
								String query = "Select min(status) as severity from filemonitorstatus where filemonitorid=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(fileId));
								monDivId = "fileMonitors_"+fileId;
								monDivStatus = executeQueryReturnVal(ps);
							}
						}else if(alarmCode.startsWith("FolderMonitor_")){

							if(entity.indexOf("_") > -1){
								String folderId = entity.substring(entity.lastIndexOf("_")+1);
								String query = "Select min(status) as severity from filemonitorstatus where filemonitorid=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(folderId));
								monDivId = "folderMonitors_"+folderId;
								monDivStatus = executeQueryReturnVal(ps);
							}
						}else if(alarmCode.startsWith("SCRIPT_")){
							// Script alarms carry the poll id at the end of the alarm code rather
							// than in the entity, e.g. "SCRIPT_THRESHOLD_77" gives 77. The
							// threshold check is made first, so it wins over the DOWN/UP prefixes.
							if(alarmCode.indexOf("SCRIPT_THRESHOLD")>-1){

								String pollId = alarmCode.substring(alarmCode.lastIndexOf("_")+1);

								String query = "Select min(SEVERITY) as severity from Alert where POLLID=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(pollId));
								monDivId = "scriptMonitors_"+pollId;
								monDivStatus = executeQueryReturnVal(ps);
							}else if(alarmCode.startsWith("SCRIPT_DOWN") || alarmCode.startsWith("SCRIPT_UP")){

								String pollId = alarmCode.substring(alarmCode.lastIndexOf("_")+1);

								String query = "Select min(SEVERITY) as severity from Alert where POLLID=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(pollId));
								monDivId = "scriptMonitors_"+pollId;
								monDivStatus = executeQueryReturnVal(ps);
								// A missing query result, or the value "5", is replaced by the
								// alert's own severity.
								if(monDivStatus == null || (monDivStatus != null && monDivStatus.equals("5"))){
									monDivStatus = severity;
								}
							}
						}else if(alarmCode.startsWith("SERVICE-")){
							if(alarmCode.indexOf("_") > -1){
								String type =  alarmCode.substring(alarmCode.lastIndexOf("_")+1);
								String moid = entity.substring(entity.lastIndexOf("_")+1);
								// The subquery rebuilds an Alert entity as "<PolledData
								// ID>_<type>" for the agent's "stat" row. For example, ID 9 and
								// type "http" give "9_http".
								String query = "select SEVERITY from Alert where Entity=(select concat(ID,'_',?) from PolledData where NAME='stat' and agent=?)";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setString(1, type);
								ps.setString(2, source);
								monDivId = "serverMonitors_"+moid;
								monDivStatus = executeQueryReturnVal(ps);
								if(monDivStatus == null || (monDivStatus != null && monDivStatus.equals("5"))){
									monDivStatus = severity;
								}
							}
						}

						// Both widget fields are added together or not at all, so the client never
						// gets an id without a status.
						if(dataObj != null && monDivId != null && monDivStatus != null){
							dataObj.put("monDivId",monDivId);
							dataObj.put("monDivStatus",monDivStatus);
						}
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}finally {
				if (ps != null) {
					try {
						ps.close();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

			// The popup flag is always sent, as the string "true" or "false", whether or not a
			// widget was resolved.
			if(OpManagerUtil.isAlertPopupEnabled)
			{
				dataObj.put("isAlertPopupEnabled", "true");
			}
			else
			{				
				dataObj.put("isAlertPopupEnabled", "false");
			}

			JSONObject notifObj =  new JSONObject();
			// The alert JSON is wrapped under a single key so the receiving page can tell which
			// handler the message is for.
			notifObj.put("liveUpdateAlarmInUIInstantlyJS", dataObj);

			for(Object session : PNSProvider.getAllSessions().values()){
				HttpSession httpSession = (HttpSession)((Session)session).getUserProperties().get("httpSession");
				// A session is skipped when its user type is "Customer" or its user holds
				// "intfGroupRestricted". The userId attribute must be a numeric string, and a
				// parse failure ends this alert's delivery through the outer catch.
				if((httpSession.getAttribute("userType") != null && httpSession.getAttribute("userType").equals("Customer")) || ITOMAAAUtil.checkUserPermission(Long.parseLong((String)httpSession.getAttribute("userId")),"intfGroupRestricted")){
					continue;
				}else{
					// Non-admin users see NFA alarms only when the source appears, by
					// String.contains, in one of their associated interface, access point or group
					// id strings.
					if(prop.getProperty("ALARMCODE").startsWith("NFA")){
						
						long userID = Long.parseLong((String)httpSession.getAttribute("userId"));
						if(ITOMAAAUtil.checkUserPermission(userID,"adminAccess")){
							// send notification
						}
						else{
							NFACredentialBean nfaCredBean = NFACredentialHandler.getInstance().getUserGroupRole(userID);
							String sourceStr = prop.getProperty("source");
							if(nfaCredBean.getAssociatedInterfaceIdStr().contains(sourceStr) || nfaCredBean.getAssociatedAccessPointIdStr().contains(sourceStr) || nfaCredBean.getAssociatedIntfGrpIdStr().contains(sourceStr) || nfaCredBean.getAssociatedIpGrpIdStr().contains(sourceStr) || nfaCredBean.getAssociatedApGrpIdStr().contains(sourceStr) || nfaCredBean.getAssociatedSSIDGrpIdStr().contains(sourceStr)){
								// send notification
							}else{
								continue;
							}
						}
					}
					// For NCM alarms, a non-admin user needs an exact match in the allowed-source
					// list once the quotes are stripped. For example, "'a','b'" becomes [a, b].
					// Any error here skips only this session.
					if(prop.getProperty("ALARMCODE").startsWith("NCM")){
						try{
							Long userID=Long.parseLong((String)httpSession.getAttribute("userId"));
							if(!NCMUserMgmtUtil.getInstance().isAdminServer(userID)){
								String sourceStr = prop.getProperty("source");
								String userSources = RESTApiQueryUtil.getInstance().getAllowedSourcesForAlarms(userID);
								String[] split = userSources.replace("'", "").split(",");
								List<String> sourceList = new ArrayList<String>(Arrays.asList(split));
								if(sourceList.contains(sourceStr)){
									// send notification
								}else{
									continue;
								}
							}
						}catch(Exception ex){
							ex.printStackTrace();
							continue;
						}
					}
					// Customer sessions receive only alerts whose source is in the session's
					// bvSourceVec.
					if(httpSession.getAttribute("isCustomer") != null && "true".equals(httpSession.getAttribute("isCustomer"))){
						Vector bvSourceVec = (Vector)httpSession.getAttribute("bvSourceVec");
						if(bvSourceVec.contains(prop.getProperty("source"))){
							// send notification
						}else{
							continue;
						}
					}
				}
				// Reached only by sessions that no filter above skipped with continue.
				PNSProvider.sendToSession((Session)session, notifObj.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns the NAME of the PolledData row, or null when no row matches or the lookup fails. It
	 * closes its own statement, so it does not touch the caller's ps.
	 */
	private String getPollDataNameFromPollID(long pollId){
		PreparedStatement ps =null;
		String query = "select NAME from PolledData where ID=?";
		try {
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			ps.setLong(1, pollId);
			return executeQueryReturnVal(ps);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}finally {
			if (ps != null) {
				try {
					ps.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}



	/**
	 * Returns the first column of the first row as a string, or null when there are no rows or the
	 * query throws. It closes the ResultSet but leaves the statement for the caller to close.
	 */
	private String executeQueryReturnVal(PreparedStatement psQuery){
		ResultSet rs = null;
		try {
			rs = psQuery.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally {
			if (rs != null) {
				try {
					rs.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Null alerts are ignored. An interruption during put is logged and the alert is dropped.
	 */
	public void addLiveAlertToQueue(Properties alert){
		 try{
			 if(alert != null){
				liveQueue.put(alert);
			 }
		 }
		catch(Exception ex){
			 OpManagerLogger.printErr(4, "Unable to add to live update alarm Notification Queue "+alert, ex);
			 ex.printStackTrace();
			 
		}
	}
	
	
	/**
	 * A non-static inner class, so it reads the enclosing instance's liveQueue directly.
	 */
	class RealtimeNotificationThread implements Runnable{

		    public RealtimeNotificationThread(){

		    }

			@Override
			public void run() {

				while(true){

					try {
						// take blocks until an alert is queued, so the loop does not spin while
						// the queue is empty.
						Properties alertProp = liveQueue.take();
						liveUpdateAlarmInUIInstantly(alertProp);

					} catch (Exception e) {
						OpManagerLogger.printErr(4, "Exception occurred while sending live update alarm Notification ", e);
						e.printStackTrace();
						// liveUpdateAlarmInUIInstantly catches its own exceptions, so what reaches
						// here comes from take, such as an interruption. Returning ends the only
						// worker, and nothing restarts it, so alerts queued afterwards are no
						// longer processed.
						return;
					}
				}
			}

	}

	
}
