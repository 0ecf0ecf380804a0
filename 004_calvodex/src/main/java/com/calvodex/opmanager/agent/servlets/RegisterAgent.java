/*
 * Registers agents on the primary server. The session is checked first: the monagentKey OPMAGENT
 * must present the shared AGENT communication key, and any other key a stored session. The agent's
 * version is then compared with the upgrade version read in init. A match registers the agent and
 * returns its key and session. A mismatch asks the upgrade handler whether the agent may upgrade
 * now. Replies are written as properties by flushResponse, and a standby server answers failure
 * with RETRY.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.nms.util.FailOverUtil;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p> Handles registration requests from agents. Agents with the current version are
 * registered; agents with a different version are told whether to start an upgrade.
 * 
 */

public class RegisterAgent extends HttpServlet {
	
	/**
	 * Upgrade messages are written to the AGENTUPGRADE log at level 1.
	 */
	private LogUser agentUpgradeLogger = LogMgr.getLogUser("AGENTUPGRADE");
	/**
	 * Set once in init and shared by all instances; if it is null or empty, neither version branch
	 * matches and the primary reply carries only AGENT_KEY and TIMEDIFF.
	 */
	private static String version = "";
	/**
	 * Loaded on the first primary request and not reloaded afterwards.
	 */
	private static Vector agentUpgradeVec = null;
	
    public void init() {
    	version = AgentDetailsUtil.getUpgradeVersion();
    	agentUpgradeLogger.log("[ RegisterAgent ] :: version: "+version,1);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse response) {
		doGet(req, response);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse response) {

		// The agent's session key comes in the posted data (AGENTCOMKEY): a new agent (OPMAGENT) presents the
		// shared AGENT key, any other agent its stored session.
		String agentSessionID = AgentUtil.getAgentSessionId(req);
		String monagentKey = req.getParameter("monagentKey");
		// A missing session or key fails with headers only, and no body is written.
		if (agentSessionID == null || "".equals(agentSessionID) || monagentKey == null || "".equals(monagentKey)) {
			response.setHeader("STATUS", "failure");
			response.setHeader("errorCode", "Parameters are Invalid");
			return;
		}
		if (monagentKey.equals("OPMAGENT") ? !PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT").equals(agentSessionID)
				: !AgentUtil.checkIfSessionIdExists(agentSessionID, monagentKey)) {
			AgentUtil.sendUnAuthorizedErrResponse(response);
			return;
		}
		String agentKey 	= "";
		String timeDiff		= "0";
		Properties agentProps = new Properties();
		// The Properties created on the line above is replaced by the parsed request parameters.
		agentProps = AgentUtil.getInstance().getRequestParameters( req );

		if(FailOverUtil.getServerMode().equals("PRIMARY")) {

			if (agentUpgradeVec == null) { agentUpgradeVec = AgentUpgradeHandler.getInstance().getUpgradeAgentVector(); }

			Properties resProps = new Properties();

			try {
					/* Calculating the time difference between agent and server */
					timeDiff = AgentUtil.getInstance().calculateTimeDiff( req.getParameter("timeStamp") );

					String agentVersion = agentProps.getProperty("agentVersion", "");
					// A failure result terminates the agent without registering it, whatever its
					// version.
					String upgradeResult = RegisterAgentImpl.getInstance().checkAgentUpgrade(agentProps);

					if(upgradeResult.equals("failure")){
						resProps.setProperty("STATUS", "failure");
						resProps.setProperty("ERROR_CODE", "TERMINATE_AGENT");
						resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
					}
					// If both versions are same register the agent and continue execution.
					else if(version != null && !version.equals("") && version.equalsIgnoreCase(agentVersion)){
						Properties agentDetails = RegisterAgentImpl.getInstance().doRegister(agentProps);
						agentKey = agentDetails.getProperty("agentKey");

						// A returned key of OPMAGENT counts as a failed registration and the agent
						// is told to retry; a missing agentKey property throws here and the catch
						// answers RETRY.
						if(agentKey.equals("OPMAGENT")){
							resProps.setProperty("STATUS", "failure");
							resProps.setProperty("ERROR_CODE", "RETRY");
							resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
						}
						else{
							resProps.setProperty("STATUS", "success");
							resProps.setProperty("ERROR_CODE", "0");
							resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
							// The session is returned only when the registration result contains
							// one.
							if (agentDetails.containsKey("sessionID")) {
								resProps.setProperty("AGENT_SESSIONID", agentDetails.getProperty("sessionID"));
							}
						}

					}
					// If versions don't match remove the agent key from tempVec and check whether it may upgrade
					else if(version != null && !version.equals("") && !version.equalsIgnoreCase(agentVersion)){
						agentKey = agentProps.getProperty("monagentKey", "");
						AgentUpgradeHandler.getInstance().tempVec.remove(agentProps.getProperty("monagentKey"));

						boolean initiateUpgrade = AgentUpgradeHandler.getInstance().checkForUpgrade(agentKey);

						// Upgrade starts only when the handler allows it and the key is in the
						// vector loaded on the first request; otherwise the agent is told to
						// retry.
						if(initiateUpgrade && agentUpgradeVec.contains(agentKey)){
							agentUpgradeLogger.log("[ RegisterAgent ] :: Upgrade Initiated for the Agent: "+agentKey,1);
							resProps.setProperty("STATUS", "success");
							resProps.setProperty("ERROR_CODE", "0");
							resProps.setProperty("INITIATE_AGENT_UPGRADE", "TRUE");
						}
						else{
							agentUpgradeLogger.log("[ RegisterAgent ] :: Upgrade Vector full. Hence dropping the request for Agent : "+agentKey,1);
							resProps.setProperty("STATUS", "failure");
							resProps.setProperty("ERROR_CODE", "RETRY");
							resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
						}
					}

			} catch (Exception e) {
				// Any exception, including a null upgradeResult, answers failure with RETRY and
				// keeps whatever agentKey and timeDiff had already been set.
				resProps.setProperty("STATUS", "failure");
				resProps.setProperty("ERROR_CODE", "RETRY");
				resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
				e.printStackTrace();
		
			}

			// Set after whichever branch ran, so a failed path still returns the key; on the
			// mismatch branch this is the agent's monagentKey.
			resProps.setProperty("AGENT_KEY", agentKey);
			resProps.setProperty("TIMEDIFF", timeDiff);

			AgentUtil.getInstance().flushResponse(response, resProps);

		} else {
			Properties resProps = new Properties();

			// Standby writes a failure body with RETRY that echoes monagentKey, with TIMEDIFF
			// still at 0, and then sets its role header.
			agentKey = agentProps.getProperty("monagentKey");
			resProps.setProperty("AGENT_KEY", agentKey);
			resProps.setProperty("TIMEDIFF", timeDiff);
			resProps.setProperty("STATUS", "failure");
			resProps.setProperty("ERROR_CODE", "RETRY");
			resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");

			AgentUtil.getInstance().flushResponse(response, resProps);
			response.setHeader("SERVER_ROLE", "STANDBY");
		}
	}
	
}
