/*
 * Handles agent registration POSTs. It checks that the agent key and session id are present, then
 * authenticates them against either the shared AGENT communication key or a stored session.
 * RegisterAgentImpl then decides whether the agent must be terminated, registered or upgraded.
 * Registration passes the request parameters, client address and clock difference to doRegister
 * and returns the assigned key, encrypted session id and file details; upgrade goes through
 * AgentUpgradeHandler's capacity check. Each authenticated request ends by flushing the response
 * properties, always including AGENT_KEY and TIMEDIFF, through AgentUtil.flushResponse.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRemInstaller;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegisterAgent extends HttpServlet {
	private LogUser agentUpgradeLogger = LogMgr.getLogUser("AGENTUPGRADE");
	/**
	 * Static, so each init call overwrites the value for every instance; it is only logged here.
	 */
	private static String version = "";
	public void init() {
		version = AgentDetailsUtil.getUpgradeVersion();
		agentUpgradeLogger.log("[ RegisterAgent ] :: version: "+version,1);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse response)throws IOException, ServletException {
		String agentKey = req.getParameter("monagentKey");
		String agentSessionID = null;
		Properties agentDetails = new Properties();
		AgentLogger.printLog(4,"Inside RegisterAgent Call..AgentKey:-"+agentKey);
		// Counted before any validation, so rejected and unauthorized requests are counted too.
		AgentRequestHandler.incrementReqCount();
		// Computed up front so the same value is passed to registration and echoed back as
		// TIMEDIFF.
		String diffTime = AgentUtil.calculateTimeDiff(req.getParameter("timeStamp"));
		agentSessionID = AgentUtil.getAgentSessionId(req);

		// A missing or empty key or session id gets only failure headers; no response body is
		// flushed on this path.
		if (agentSessionID == null || "".equals(agentSessionID) || agentKey == null || "".equals(agentKey)) {
			response.setHeader("STATUS", "failure");
			response.setHeader("errorCode", "Parameters are Invalid");
		} else {
			// The literal key OPMAGENT is authenticated against the plugin framework's AGENT
			// communication key; any other key must match a stored session for that key.
			if (agentKey.equals("OPMAGENT")) {
				if (!PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT").equals(agentSessionID)) {
					AgentUtil.sendUnAuthorizedErrResponse(response);
					return;
				}
			} else if (!AgentUtil.checkIfSessionIdExists(agentSessionID, agentKey)) {
				AgentUtil.sendUnAuthorizedErrResponse(response);
				return;
			}
			Properties agentProps = new Properties();
			agentProps = AgentUtil.getInstance().getRequestParameters(req);
			Properties resProps = new Properties();

			String remoteAddr = null;
			boolean isVirtualAgent = false;

			try {
				APIDBUtil.getInstance().updateMETrackFeatureDetails("AgentMonitoring");

				agentProps.getProperty("agentVersion", "");
				// 3: agent must terminate, 2: agent needs registration, 1: agent needs upgrade
				int agentUpgrade = RegisterAgentImpl.getInstance().checkAgentUpgrade(agentProps);
				// A result other than 3, 2 or 1 sets no status, so the response carries only
				// AGENT_KEY and TIMEDIFF.
				if (agentUpgrade == 3) {
					resProps.setProperty("STATUS", "failure");
					resProps.setProperty("ERROR_CODE",	"TERMINATE_AGENT");
					resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
				} else {
					String agentActualKey = null;
					// For OPMAGENT requests the agent's identity comes from the agentUniqueID
					// parameter; that identity keys the availability map and the upgrade checks.
					if (agentKey.equals("OPMAGENT")) {
						agentActualKey = agentProps.getProperty("agentUniqueID");
					} else {
						agentActualKey = agentKey;
					}
					AgentAvailabilityHandler.agentVsTimeMap.put(agentActualKey,String.valueOf(System.currentTimeMillis()));

					if (agentUpgrade == 2) {
						remoteAddr = req.getRemoteAddr();
						agentProps.put("CLIENTADDRESS", remoteAddr);
						agentProps.setProperty("timeDiff", diffTime);
						agentDetails = RegisterAgentImpl.getInstance()
								.doRegister(agentProps);
						// From here the response reports the key assigned by doRegister; if
						// encryption below fails, agentSessionID keeps the value sent in the
						// request.
						agentKey = agentDetails.getProperty("agentKey");
						try {
							agentSessionID = AgentRemInstaller.getInstance().pocoEncryptString(agentDetails.getProperty("sessionID", ""));
						} catch(Exception jniEx) {
							AgentLogger.printErr(4,"[UPDATEMSI::] Error occured on enoding the string using Native code.",jniEx);
						}
						isVirtualAgent = agentDetails.getProperty("isVirtualHost") != null &&	agentDetails.getProperty("isVirtualHost").equals("true") ? true : false;

						if (isVirtualAgent) {
							resProps.setProperty("STATUS",	"failure");
							resProps.setProperty("ERROR_CODE",	"TERMINATE_AGENT");
							resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
						} else {
							// A key that is still OPMAGENT or empty means registration assigned
							// none, so the agent is told to retry.
							if (agentKey.equals("OPMAGENT") || agentKey.equals("")) {
								resProps.setProperty("STATUS",	"failure");
								resProps.setProperty("ERROR_CODE",	"RETRY");
								resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
							} else {
								resProps.setProperty("STATUS",	"success");
								resProps.setProperty("ERROR_CODE",	"0");
								resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
								resProps.setProperty("FILEOPM_CHECKSUM", "6e29de56308b88cd08e71c3415608cd7dcf0ebfdd7b5da2e856a203793cf1e4944f63871f423752db553dd13f888eed8758e75edc2723118c7b11c9f9a0acd6b932ce94ccb192c63800f851e03071b8b");
								try {
									resProps.setProperty("TT_CS", AgentRemInstaller.getInstance().pocoEncryptString(AgentMsiHandler.getInstance().getExactFileChecksum("tracetcp.exe")));
								} catch(Exception jniEx) {
									AgentLogger.printErr(4,"[UPDATEMSI::] Error occured on enoding the string using Native code.",jniEx);
								}
								// The zip password is copied into FileID and then removed from
								// agentDetails.
								if (agentDetails.containsKey("zipPassword")) {
									resProps.setProperty("FileID", agentDetails.getProperty("zipPassword"));
									agentDetails.remove("zipPassword");
								}
								if (agentDetails.containsKey("sessionID")) {
									// Sends the encrypted session id from above rather than the
									// raw sessionID in agentDetails.
									resProps.setProperty("AGENT_SESSIONID", agentSessionID);
								}
							}
						}
					} else if (agentUpgrade == 1) {
						AgentUpgradeHandler.getInstance();
						// Drops any existing tempVec entry for this agent before checkForUpgrade
						// is asked.
						AgentUpgradeHandler.tempVec.remove(agentActualKey);
						boolean available = AgentUpgradeHandler.getInstance().checkForUpgrade(agentActualKey,true);
						if (available) {
							resProps.setProperty("STATUS","success");
							resProps.setProperty("ERROR_CODE","0");
							resProps.setProperty("INITIATE_AGENT_UPGRADE","TRUE");
							// For OPMAGENT requests the reply switches to the actual agent id and
							// sends the stored session id and zip password from
							// getPropsForReupgrade as they are returned.
							if ("OPMAGENT".equals(agentKey)) {
								agentUpgradeLogger.log("[ RegisterAgent ] :: "
										+ "Reupgrade Initiated for the Agent: "+ agentActualKey,1);
								agentKey = agentActualKey;
								resProps.setProperty("FILEOPM_CHECKSUM", "6e29de56308b88cd08e71c3415608cd7dcf0ebfdd7b5da2e856a203793cf1e4944f63871f423752db553dd13f888eed8758e75edc2723118c7b11c9f9a0acd6b932ce94ccb192c63800f851e03071b8b");
								Properties props = RegisterAgentImpl.getInstance().getPropsForReupgrade(agentActualKey);
								if (props.containsKey("sessionID")) {
									resProps.setProperty("AGENT_SESSIONID", props.getProperty("sessionID"));
								}
								if (props.containsKey("zipPassword")) {
									resProps.setProperty("FileID", props.getProperty("zipPassword"));
								}
							}
						} else {
							// A false result from checkForUpgrade is logged as a full upgrade
							// vector and answered with RETRY.
							agentUpgradeLogger
									.log("[ RegisterAgent ] :: Upgrade Vector full. Hence "
											+ "dropping the request for Agent : "
											+ agentKey,1);
							resProps.setProperty("STATUS","failure");
							resProps.setProperty("ERROR_CODE","RETRY");
							resProps.setProperty("INITIATE_AGENT_UPGRADE","FALSE");
						}
					}
				}
			} catch (Exception e) {
				// Any exception in the steps above turns the reply into RETRY; AGENT_KEY and
				// TIMEDIFF are still added below.
				resProps.setProperty("STATUS","failure");
				resProps.setProperty("ERROR_CODE","RETRY");
				resProps.setProperty("INITIATE_AGENT_UPGRADE","FALSE");
				e.printStackTrace();
			}
			// Either the key from the request or, after registration or reupgrade, the key
			// assigned or resolved above.
			resProps.setProperty("AGENT_KEY", agentKey);
			resProps.setProperty("TIMEDIFF", diffTime);
			AgentUtil.getInstance().flushResponse(response, resProps);
		}
	}

}
