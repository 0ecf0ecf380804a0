/*
 * On the primary server, passes an agent's reported status to AgentStatusHandler, but only when
 * serviceName is blank, missing or CalvoDex OpManager Agent in any case. A request with a missing
 * agentKey or the key OPMAGENT is logged and dropped. A standby server only sets the SERVER_ROLE
 * header.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.nms.util.FailOverUtil;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatusUpdateServlet extends HttpServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		handle(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		handle(request, response);
	}

	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		if (FailOverUtil.getServerMode().equals("PRIMARY"))
		{
			try
			{
				String agentKey = request.getParameter("agentKey");
				String status = request.getParameter("agentStatus");
				// OPMAGENT is matched ignoring case, so a key such as opmagent is dropped as well.
				if(agentKey == null || agentKey.equalsIgnoreCase("OPMAGENT")){
					AgentLogger.printLog(3 , "Droping the StatusUpdateServlet request from the : Agentkey  = " + agentKey +" and status:"+status);
					return;	
				}
				AgentLogger.printLog(4 , "StatusUpdateServlet : Agent key  = " + agentKey);
				AgentLogger.printLog(4, "StatusUpdateServlet : Agent status = "+status);
				
				String serviceName = request.getParameter("serviceName");
				if(serviceName == null){
					serviceName = "";
				}
				// Any other service name is ignored, and the response is empty either way.
				if(serviceName.equals("") || serviceName.equalsIgnoreCase("CalvoDex OpManager Agent"))
				{
					AgentStatusHandler.updateAgentStatus(agentKey, status);
				}
			}
			catch (Exception e) {
				// Exceptions are printed and then rethrown as a bare ServletException.
				e.printStackTrace();
				throw new ServletException();
			}
		} else {
			response.setHeader("SERVER_ROLE", "STANDBY");        
		}
		return;
	}
}
