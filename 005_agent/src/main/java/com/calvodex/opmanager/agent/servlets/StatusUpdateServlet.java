/*
 * Receives agent status reports by POST: an agent key and a session id that AgentUtil confirms
 * belongs to that key are required, otherwise an unauthorized response is sent. Accepted reports
 * update the agent's status, and UNINSTALL also deletes its details.
 */
package com.calvodex.opmanager.agent.servlets;

import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatusUpdateServlet extends HttpServlet
{
	@Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException
    {			
		handle(request, response);
    }
	
	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		String agentKey=request.getParameter("agentKey");
		AgentLogger.printLog(3,"Inside StatusUpdateServlet call.. AgentKey:-"+agentKey);
		String sessionId = AgentUtil.getAgentSessionId(request);
		// A missing value or a session not tied to this key rejects the request before any status
		// is read.
		if (sessionId == null || "".equals(sessionId)||agentKey==null||"".equals(agentKey)||!(AgentUtil.checkIfSessionIdExists(sessionId, agentKey)))
		{
			AgentUtil.sendUnAuthorizedErrResponse(response);
		}
		else
		{
			try
			{
				String status=request.getParameter("agentStatus");
				// Reports keyed "OPMAGENT", in any case, are only logged and dropped.
				if (agentKey != null && !agentKey.equalsIgnoreCase("OPMAGENT"))
				{
					AgentLogger.printLog(4, "StatusUpdateServlet : Agent key  = " + agentKey);
					AgentLogger.printLog(4, "StatusUpdateServlet : Agent status = " + status);
					
					String serviceName = request.getParameter("serviceName");
					// A missing serviceName counts as the agent's own service; reports for any
					// other service are ignored.
					if(serviceName == null || serviceName.equalsIgnoreCase("CalvoDex OpManager Agent")) {
						AgentStatusHandler.updateAgentStatus(agentKey,status);
						// The comparison is case-sensitive, so only an exact "UNINSTALL" deletes
						// details, and only after the status update.
						if(status.equals("UNINSTALL")){
							AgentDetailsUtil.deleteAgentDetails(agentKey);
						}
					}
				}
				else {
					AgentLogger.printLog(3,"Droping the StatusUpdateServlet request from the : Agentkey  = "+agentKey+" and status:"+status);
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Any failure is printed and then rethrown as a ServletException with no message
				// or cause.
				throw new ServletException();
			}
		}
	}
}
