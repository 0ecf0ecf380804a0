/*
 * Records the status an agent reports about itself. After the AGENTCOMKEY session check and only
 * on a primary server, the agentStatus parameter is passed to
 * AgentStatusHandler.updateAgentStatus, unless the key is OPMAGENT in any letter case or
 * serviceName names a different service. Nothing is written to the body, and a standby server sets
 * a SERVER_ROLE header.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.nms.util.FailOverUtil;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatusUpdateServlet extends HttpServlet 
{
    public void doPost(HttpServletRequest request,HttpServletResponse response)throws IOException,ServletException
    {
        handle(request,response);
    }
    public void handle(HttpServletRequest request,HttpServletResponse response)throws IOException,ServletException
    {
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
        String agentKey =  request.getParameter("agentKey");
        // Failure is reported through headers only, before any status handling.
        if ((sessionId == null || "".equals(sessionId)) || (agentKey == null || "".equals(agentKey)) || !AgentUtil.sessionIdExists(sessionId,agentKey)) {
		    response.setHeader("STATUS", "failure");
	        response.setHeader("ERROR_CODE", "UnAuthorised User");
	        return;
        }
        String serverRole = FailOverUtil.getServerMode();
        if (serverRole.equals("PRIMARY")) {
			try {
				String status =  request.getParameter("agentStatus");
				
				// The key OPMAGENT, in any case, is logged and dropped without a status update.
				if(agentKey != null && !(agentKey.equalsIgnoreCase("OPMAGENT"))){			
					AgentLogger.printLog(4,"StatusUpdateServlet : "+"Agent key "+" = "+agentKey);
					AgentLogger.printLog(4,"StatusUpdateServlet : "+"Agent status"+" = "+status);
					
					String serviceName = request.getParameter("serviceName");
					// A missing serviceName counts as empty, so agents that do not send one are
					// accepted.
					if (serviceName == null){
						serviceName = "";
					}
					// Only an empty name or "CalvoDex OpManager Agent", compared without regard to
					// case, leads to an update; other services are silently ignored.
					if(("".equals(serviceName)) || (serviceName.equalsIgnoreCase("CalvoDex OpManager Agent"))){
						// The status is passed as received and is null when agentStatus is absent.
						AgentStatusHandler.updateAgentStatus(agentKey,status);
					}
				}
				else
				{
					AgentLogger.printLog(3,"Droping the StatusUpdateServlet request from the : "+"Agentkey "+" = "+agentKey+" and status:"+status);
				
				}
			
				
				return;
			}catch(Exception e) {
				e.printStackTrace();
				throw new ServletException();
			}
        }else {
		response.setHeader("SERVER_ROLE", "STANDBY");
        }
    }
}
