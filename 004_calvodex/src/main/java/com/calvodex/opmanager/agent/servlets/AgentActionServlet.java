/*
 * Handles calls from an agent on the primary server. It checks the agent's session and records the
 * agent's contact time. For the triggerFileMonitoringAlert operation it also raises a file-monitor
 * event against the device mapped to the agent key. The event's alarm code, severity and text
 * depend on the agent's message value, and the text is built from the monitor configuration read
 * by two queries. After the event is added, the monitor's stored status is updated and the agent
 * gets SUCCESS, while an exception on that path answers FAILED. A standby server only sets a
 * SERVER_ROLE header.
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
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p/>
 * Agent Action Servlet class takes care of action ( like triggering alert due to something )
 * that is initiated by the agent.
 *
 */

public class AgentActionServlet extends HttpServlet {
	/**
	 * Shared by all requests and used only by customizeMessage to replace placeholders in the
	 * configured message.
	 */
	private static OpmDataUtil graphUtil = OpmDataUtil.getInstance();

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
    	handle(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
    	handle(request, response);
    }

	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String sessionId = AgentUtil.getAgentSessionId(request);
		String agentKey = request.getParameter("agentKey");
		// The session must be non-empty and match the agentKey parameter, otherwise the
		// unauthorized response is sent and nothing else runs, so not even the contact time is
		// recorded.
		if (sessionId == null || "".equals(sessionId) || agentKey == null || "".equals(agentKey) || !AgentUtil.checkIfSessionIdExists(sessionId, agentKey)) {
			AgentUtil.sendUnAuthorizedErrResponse(response);
			return;
		}
		// Only the primary server acts; the standby branch sets the header and writes no body.
		if (FailOverUtil.getServerMode().equals("PRIMARY")) {
			PrintWriter out = null;
			ResultSet rsfile = null;
			ResultSet rs = null;
			try {
				if (agentKey == null || agentKey.equals(""))
				{
					return;
				}
				// Every authenticated call refreshes the agent's last-contact time, stored as
				// milliseconds in a string, whatever its operation.
				AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
				// When currentStatus is 1, threads waiting on waitForUpdate are woken; notifyAll
				// needs that object's monitor, hence the synchronized block.
				if(AgentAvailabilityHandler.currentStatus == 1)
				{
					synchronized (AgentAvailabilityHandler.waitForUpdate ) {
						AgentAvailabilityHandler.waitForUpdate.notifyAll();
					}
				}
				String operation = request.getParameter("operation");
				// Any other operation ends here with an empty response, after the contact time has
				// already been recorded.
				if (operation == null || !operation.equals("triggerFileMonitoringAlert")) {
					return;
				}

				try {
					TopoAPI topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
					String deviceName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
					// An agent key with no device mapped to it raises no alarm and gets an empty
					// response.
					if(deviceName == null || deviceName.equals(""))
					{
						return;
					}
					ManagedObject mObj = topoApi.getByName(deviceName);
					boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(deviceName);
					// A missing device, or one in alarm suppression, stops here, as does a status
					// of 7 or a state of 2; only otherwise is an event built.
					if (mObj != null && !isAlarmSuppressed) {
						int statusOfmObj = mObj.getStatus();
						int stateOfmObj = mObj.getState();
						if (statusOfmObj == 7 || stateOfmObj == 2) {
							return;
						}
					} else {
						return;
					}

					String monitorId = request.getParameter("monitorId");
					String messFromAgent = request.getParameter("message");
					EventAPI eApi = (EventAPI) NmsUtil.getAPI("EventAPI");

					Properties ac = new Properties();
					// A message of -2 gives an UP alarm code and anything else, including a
					// missing message, a DOWN code; both end with the monitorId, so monitorId 12
					// with message -1 gives FileMonitor_FileContains_DOWN_12.
					if (messFromAgent != null && messFromAgent.equals("-2")) {
						ac.put("ALARMCODE", "FileMonitor_FileContains_UP_" + request.getParameter("monitorId"));
					} else {
						ac.put("ALARMCODE", "FileMonitor_FileContains_DOWN_" + request.getParameter("monitorId"));
					}
					ac.put("EVENTTYPE", "FileMonitor Alarm");

					Event evt = new Event();
					// A ClassCastException from this cast, like any exception below, reaches the
					// catch that answers FAILED.
					evt.setCategory( ((OpManagerObject)mObj).getCategory());
					evt.setEntity("FileMonitor_FileContains_" + request.getParameter("monitorId"));

					// Severity is 5 for -2, otherwise it comes from alarmSeverity, and a missing
					// or non-numeric value throws NumberFormatException, which answers FAILED.
					if (messFromAgent != null && messFromAgent.equals("-2")) {
						evt.setSeverity(Integer.parseInt("5"));
					} else {
						evt.setSeverity(Integer.parseInt(request.getParameter("alarmSeverity")));
					}

					evt.setSource(mObj.getName());
					evt.setProperties(ac);

					//Get the message from monitor configuration - commonPoll.
					String queryforFileAssId = "select STRINGVALUE, MESSAGE, FAILURETHRESHOLD from FILECONTAINSVALUES, FILECONTAINSASSOCIATION " +
					" where FILECONTAINSVALUES.FILECONTAINSID=FILECONTAINSASSOCIATION.FILEASSOCIATIONID and FILECONTAINSASSOCIATION.COMMONPOLLID=" +
					Long.parseLong(monitorId);

					// Long.parseLong keeps the concatenated query numeric, and a non-numeric
					// monitorId throws before any query runs. Only the first row is read; with no
					// row, all three values stay null.
					rs = NmsUtil.relapi.query(queryforFileAssId);
					String stringValue = null;
					String message = null;
					String thresholdvalue = null;
					if (rs.next()) {
						stringValue = rs.getString("STRINGVALUE");
						message = rs.getString("MESSAGE");
						thresholdvalue = rs.getString("FAILURETHRESHOLD");
					}
					/**
					 * Values sent by the agent:
					 * -1 : file is not available
					 * -2 : file is available
					 * -6 : invalid regular expression
					 * Any other value uses the configured string value, quoted.
					 */
					String currVal = "'" + stringValue + "'";
					AgentLogger.printLog(3, "Inside AgentActionServlet: messFromAgent: = " + messFromAgent);
					// Only the three exact codes replace currVal; a null or other message keeps
					// the quoted string value, which later fills $CURRENTVALUE.
					if (messFromAgent != null && messFromAgent.equals("-1")) {
						currVal = "-1";
					} else if (messFromAgent != null && messFromAgent.equals("-2")) {
						currVal = "-2";
					} else if (messFromAgent != null && messFromAgent.equals("-6")) {
						currVal = "-6";
					}

					//Get the file name and monitor name to alert the user with correct FileMonitorName and FileName
					String queryforFileName = "select monitorName,filepath from filemonitors where filemonitorid=" + Long.parseLong(monitorId);
					// Monitor name and file path come from the filemonitors row; with no row both
					// stay null and MessageFormat writes them as the text null.
					rsfile = NmsUtil.relapi.query(queryforFileName);
					String monitorName = null;
					String filePath = null;
					if (rsfile.next()) {
						monitorName = rsfile.getString("monitorName");
						filePath = rsfile.getString("filepath");
					}

					String eventMessage = null;
					// The three codes use localized templates with the file path as argument 0 and
					// the monitor name as argument 1; any other value goes through
					// customizeMessage with the monitor name and empty units.
					if (currVal.equals("-1")) {
						eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.unabletofindfile.logfilemonitor"), filePath, monitorName);
					} else if (currVal.equals("-2")) {
						eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.fileavailable.logfilemonitor"), filePath, monitorName);
					} else if (currVal.equals("-6")) {
						eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.regexfail.logfilemonitor"), filePath, monitorName);
					} else {
						eventMessage = customizeMessage (message, monitorName, currVal, thresholdvalue, "");
					}
					// Concatenating with an empty string makes a null message the text null
					// instead of passing null to setText.
					evt.setText("" + eventMessage);
					evt.setTime(System.currentTimeMillis());

					eApi.addEvent(evt);

					/**
					 * For -2 the status is set to 5; otherwise the alarm severity is used.
					 */
					if (currVal.equals("-2")) {
						// This runs only after addEvent returned, so an exception in addEvent
						// leaves the stored status unchanged and answers FAILED.
						FileMonitorDBUtil.getInstance().updateFileMonitorStatus(Long.parseLong(monitorId), "FileContains", 5, 1, 0);
					} else {
						FileMonitorDBUtil.getInstance().updateFileMonitorStatus(Long.parseLong(monitorId), "FileContains", Integer.parseInt(request.getParameter("alarmSeverity")), 1, 0);
					}

					try {
						// The SUCCESS reply and the closing of the writer and both result sets
						// happen on this path; a failure to get the writer becomes a
						// ServletException once the finally block has run.
						out = response.getWriter();
						out.println("SUCCESS");

					} catch (Exception e) {
						e.printStackTrace();
						throw new ServletException();
					} finally {
						out.flush();
						out.close();
						rs.close();
						rsfile.close();
					}
					return;
				} catch (Exception e) {
					// Any exception on the alarm path, including parse errors, answers FAILED;
					// each result set is closed only if its query ran.
					e.printStackTrace();
					try {
						out = response.getWriter();
						out.println("FAILED");
					} catch (Exception e1) {
						e1.printStackTrace();
						throw new ServletException();
					} finally {
						out.flush();
						out.close();
						if (rs != null) {
							rs.close();
						}
						if (rsfile != null) {
							rsfile.close();
						}
					}
					return;
				}
			} catch (Exception e) {
				// The outer catch turns exceptions from the contact-time step or from writing
				// FAILED into a bare ServletException.
				e.printStackTrace();
				throw new ServletException();
			}
		} else {
			response.setHeader("SERVER_ROLE", "STANDBY");
		}
	}

	/**
	 * Replaces the placeholders in the configured message with the monitor name, values and units.
	 * @param messageHolder
	 * @param deviceName
	 * @param currentValue
	 * @param threshold
	 * @param units
	 * @return the customized message, or null if currentValue is null
	 */
	private String customizeMessage(String messageHolder, String deviceName,
			String currentValue, String threshold, String units) {

				// A null current value returns null at once; otherwise the five placeholders are
				// handled in turn, each call receiving the previous call's result.
				if(currentValue != null ) {
					String temp = graphUtil.findAndReplaceAll(messageHolder, "\\$MONITOR", deviceName);
					temp = graphUtil.findAndReplaceAll(temp, "\\$CURRENTVALUE", currentValue);
					temp = graphUtil.findAndReplaceAll(temp, "\\$THRESHOLDVALUE", threshold);
					temp = graphUtil.findAndReplaceAll(temp, "\\$UNITS", units);
					temp = graphUtil.findAndReplaceAll(temp, "\\$MODIFIEDTIME", threshold);
					return temp;
				} else {
					return null;
				}
			}
}
