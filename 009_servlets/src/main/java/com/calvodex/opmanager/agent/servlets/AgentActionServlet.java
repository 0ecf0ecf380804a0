/*
 * Turns file-content alerts posted by an agent into fault events for the agent's device. handle
 * first checks the AGENTCOMKEY from the posted JSON against the agentKey parameter, and then does
 * work only when this server reports the PRIMARY role; otherwise it sets a STANDBY header. On the
 * primary it records the agent's last-contact time in the shared AgentAvailabilityHandler map and
 * wakes threads waiting on waitForUpdate. For the triggerFileMonitoringAlert operation it then
 * looks up the device, builds an Event from the monitor's database rows, adds it, and stores the
 * monitor's new status, replying SUCCESS or FAILED.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.OpmDataUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentActionServlet extends HttpServlet
{
 
    /**
     * Shared static helper, used in the shown code only by customizeMessage for placeholder
     * substitution.
     */
    private static OpmDataUtil graphUtil = OpmDataUtil.getInstance();

    
    /**
     * POST is the only HTTP method this servlet routes to handle.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
	handle(request, response);
    }

    public void handle(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		// sessionId starts empty, so a missing or unparseable body fails the check below instead
		// of throwing.
		String sessionId = "";
		Map agentData = Collections.EMPTY_MAP;
		try {
			String jsonString = AgentUtil.getAgentData(request);
			if(jsonString.length() > 0) {
				agentData = AgentDetailsUtil.jsonToMap(jsonString);
				sessionId = (String)agentData.get("AGENTCOMKEY");
			}
		} catch (Exception e){
				AgentLogger.printErr(1,"Unable to parse the JsonData for Agent: "+request.getParameter("agentKey"),e);
		}
        String agentKey = request.getParameter("agentKey");
        // The request is rejected when either key is null or empty, or when
        // AgentUtil.sessionIdExists does not accept the pair; the failure is reported only through
        // headers, with no body.
        if ((sessionId == null || "".equals(sessionId)) || (agentKey == null || "".equals(agentKey)) || !AgentUtil.sessionIdExists(sessionId,agentKey)) {
		    response.setHeader("STATUS", "failure");
	        response.setHeader("ERROR_CODE", "UnAuthorised User");
	        return;
        }
        // A standby server accepts the credentials but does no work.
        String serverRole = FailOverUtil.getServerMode();
        if (serverRole.equals("PRIMARY")) {
		PrintWriter out = null;
        ResultSet rs = null;
        ResultSet rsfile = null;
        try {
		
			// The last-contact time is refreshed before the operation is checked, so even a
			// request with no or an unknown operation counts as contact.
			AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
			// notifyAll may only be called while holding the monitor's lock, hence the
			// synchronized block; it runs only while currentStatus is 1.
			if(AgentAvailabilityHandler.currentStatus == 1){
                synchronized (AgentAvailabilityHandler.waitForUpdate) {
                    AgentAvailabilityHandler.waitForUpdate.notifyAll();
                }
			}
			String operation = request.getParameter("operation");
	
			if(operation == null)
			{
				return;
			}
	        	
			// Any other operation value falls through with nothing written to the body.
			if(operation.equals("triggerFileMonitoringAlert"))
			{
			
			
			TopoAPI topoApi = null;
			ManagedObject mObj = null;
			String deviceName = null;
			
				try
				{
					topoApi =(TopoAPI)NmsUtil.getAPI("TopoAPI");
			                
					deviceName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
			                
					// The early returns here and below write no body, so the agent receives an
					// empty response.
					if(deviceName == null || deviceName.equals(""))
					{
						return;
					}
					mObj = topoApi.getByName(deviceName);
				        
					boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(deviceName);
			                
					if(mObj==null)
					{
						return;
					}
					int statusOfmObj = mObj.getStatus();
					int stateOfmObj = mObj.getState();
			                
					// A device with status 7 or state 2, or one whose alarms are suppressed,
					// produces no event.
					if(statusOfmObj==7 || isAlarmSuppressed || stateOfmObj == 2)
					{
						return;
					}
			                
					String  monitorId = request.getParameter("monitorId");
					String messFromAgent = request.getParameter("message");
					EventAPI eApi = (EventAPI)NmsUtil.getAPI("EventAPI");
					Properties ac = new Properties();
					// An agent message of "-2" marks the condition as cleared, giving an UP alarm
					// code and severity 5. Any other message gives a DOWN code, for example
					// FileMonitor_FileContains_DOWN_42 for monitorId 42, with the severity taken
					// from alarmSeverity.
					if(messFromAgent != null && messFromAgent.equals("-2"))
					{
						ac.put("ALARMCODE","FileMonitor_FileContains_UP_"+(String)request.getParameter("monitorId"));
					}
					else
					{
						ac.put("ALARMCODE","FileMonitor_FileContains_DOWN_"+(String)request.getParameter("monitorId"));
					}
					ac.put("EVENTTYPE","FileMonitor Alarm");
					Event evt = new Event();
					evt.setCategory(((OpManagerObject)mObj).getCategory());
					evt.setEntity("FileMonitor_FileContains_"+(String)request.getParameter("monitorId"));
					if(messFromAgent != null && messFromAgent.equals("-2"))
					{
						evt.setSeverity(Integer.parseInt("5"));
					}
					else
					{
						// A missing or non-numeric alarmSeverity throws NumberFormatException,
						// which the catch below turns into a FAILED reply.
						evt.setSeverity(Integer.parseInt(request.getParameter("alarmSeverity")));
					}
				        
			                
					evt.setSource((String)mObj.getName());
					evt.setProperties(ac);
			                

			                

					// Long.parseLong makes a non-numeric monitorId fail before the query runs, so
					// only a number is ever concatenated into the SQL.
					String queryforFileAssId="select STRINGVALUE, MESSAGE, FAILURETHRESHOLD from FILECONTAINSVALUES, FILECONTAINSASSOCIATION where FILECONTAINSVALUES.FILECONTAINSID=FILECONTAINSASSOCIATION.FILEASSOCIATIONID and FILECONTAINSASSOCIATION.COMMONPOLLID="+(long)Long.parseLong(monitorId);
			                
					rs=NmsUtil.relapi.query(queryforFileAssId);
					String stringValue = null;
					String message = null;
					String thresholdvalue = null;
					// Only the first matching row is read; with no row, all three values stay null
					// and currVal becomes the text 'null' in quotes.
					if(rs.next()) {
						stringValue = (String)rs.getString("STRINGVALUE");
						message = (String)rs.getString("MESSAGE");
						thresholdvalue = (String)rs.getString("FAILURETHRESHOLD");
					}
					// currVal is the quoted search string unless the agent sent one of the codes
					// -1, -2 or -6, which replace it.
					String currVal = "'"+stringValue+"'";
					AgentLogger.printLog(3,"Inside AgentActionServlet: messFromAgent:"+" = "+messFromAgent);
					if(messFromAgent != null && messFromAgent.equals("-1"))
					{
						currVal = "-1";
					}
					else if(messFromAgent != null && messFromAgent.equals("-2"))
					{
						currVal = "-2";
					}
					else if(messFromAgent != null && messFromAgent.equals("-6"))	//Regex fail
					{
						currVal = "-6";
					}
					String queryforFileName = "select monitorName,filepath from filemonitors where filemonitorid="+(long)Long.parseLong(monitorId);
				
					rsfile=NmsUtil.relapi.query(queryforFileName);
					String monitorName = null;
					String filePath=null;
					if(rsfile.next()) {
						monitorName = (String)rsfile.getString("monitorName");
						filePath = (String)rsfile.getString("filepath");
					}
					String eventMessage = null;
					
					// The three codes pick resource-bundle templates filled with filePath as {0}
					// and monitorName as {1}; any other value uses the stored MESSAGE template.
					if(currVal.equals("-1"))
					{
						eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.unabletofindfile.logfilemonitor"),new Object[]{
										filePath,monitorName});//NO I18N
					}
					else if(currVal.equals("-2"))
					{
						eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.fileavailable.logfilemonitor"),new Object[]{
										filePath,monitorName});//NO I18N
					}
					else if(currVal.equals("-6"))
					{ 
						//regexfail
						eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.regexfail.logfilemonitor"),new Object[]{
										filePath,monitorName});//NO I18N
					}
					else
					{
						eventMessage = customizeMessage(message, monitorName, currVal, thresholdvalue, "");
					}
					evt.setText(""+eventMessage);
					evt.setTime(System.currentTimeMillis());
					eApi.addEvent(evt);
					// The stored status follows the event severity: 5 for the cleared case,
					// otherwise the agent's alarmSeverity.
					if(currVal.equals("-2"))
					{
						FileMonitorDBUtil.getInstance().updateFileMonitorStatus(Long.parseLong(monitorId), "FileContains", 5, 1, 0);
					}
					else
					{
						FileMonitorDBUtil.getInstance().updateFileMonitorStatus(Long.parseLong(monitorId), "FileContains", Integer.parseInt(request.getParameter("alarmSeverity")), 1, 0);
					}
			                
					// On this path both result sets are closed in the finally block; the outer
					// catch closes them only when they are non-null.
					try {
						out = response.getWriter();
						out.println("SUCCESS");
					}catch(Exception e) {
						e.printStackTrace();
						throw new ServletException();
					}
					finally {
						out.flush();
						out.close();
						rs.close();
						rsfile.close();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					try {
						out = response.getWriter();
						out.println("FAILED");
					}catch(Exception e1) {
						e1.printStackTrace();
						throw new ServletException();
					}
					finally {
						out.flush();
						out.close();
						if(rs != null) {
							rs.close();
						}
						if(rsfile != null) {
							rsfile.close();
						}
					}
					return;
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw new ServletException();
		}

        }else {
		response.setHeader("SERVER_ROLE", "STANDBY");
        }
    }
	
	
	/**
	 * Passes each of the $MONITOR, $CURRENTVALUE, $THRESHOLDVALUE, $UNITS and $MODIFIEDTIME
	 * placeholders to findAndReplaceAll in turn. $MODIFIEDTIME receives the threshold value, and
	 * $UNITS receives whatever the caller passes (an empty string from handle). It returns null
	 * only when currVal is null, which handle never passes.
	 */
	private String customizeMessage(String message, String monitorName, String currVal, String threshVal, String units) {
		if(currVal != null) {
			message = graphUtil.findAndReplaceAll(message,"\\$MONITOR", monitorName);
			message = graphUtil.findAndReplaceAll(message,"\\$CURRENTVALUE",currVal );
			message = graphUtil.findAndReplaceAll(message,"\\$THRESHOLDVALUE", threshVal);
			message = graphUtil.findAndReplaceAll(message,"\\$UNITS", units);
			return graphUtil.findAndReplaceAll(message,"\\$MODIFIEDTIME", threshVal);
		}
		return null;
	}
	
}
