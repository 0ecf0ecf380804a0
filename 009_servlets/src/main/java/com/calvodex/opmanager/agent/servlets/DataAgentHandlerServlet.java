/*
 * Accepts data posts from agents and hands them to AgentRequestHandler after the same AGENTCOMKEY
 * and agentKey session check used by the other agent servlets. On a primary server it switches the
 * request and response to UTF-16LE, refreshes the agent's last-contact time in
 * AgentAvailabilityHandler, wakes threads waiting on waitForUpdate, and then delegates. A standby
 * server only sets a SERVER_ROLE header.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.nms.util.FailOverUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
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

public class DataAgentHandlerServlet extends HttpServlet
{
	ExpressionEvaluator ee = new ExpressionEvaluator();
    	
	public void doPost(HttpServletRequest req,HttpServletResponse res) throws IOException, ServletException
	{
		String sessionId = "";
		Map agentData = Collections.EMPTY_MAP;
		try {
			String jsonString = AgentUtil.getAgentData(req);
			if(jsonString.length() > 0) {
				agentData = AgentDetailsUtil.jsonToMap(jsonString);
				sessionId = (String)agentData.get("AGENTCOMKEY");
			}
		} catch (Exception e){
				AgentLogger.printErr(1,"Unable to parse the JsonData for Agent: "+req.getParameter("agentKey"),e);
		}
        String agentKey =req.getParameter("agentKey");
        // Missing or unknown credentials are answered with failure headers and no body.
        if ((sessionId == null || "".equals(sessionId)) || (agentKey == null || "".equals(agentKey)) || !AgentUtil.sessionIdExists(sessionId,agentKey)) {
		    res.setHeader("STATUS", "failure");
	        res.setHeader("ERROR_CODE", "UnAuthorised User");
	        return;
        }
        String serverRole = FailOverUtil.getServerMode();
        if (serverRole.equals("PRIMARY")) {
	  try
	  {
		  AgentLogger.printLog(3,"DataAgentHandlerServlet: encoding = " +  req.getCharacterEncoding());
		  // Both encodings are set before handleRequest runs, so that any reading or writing of
		  // the body done there uses UTF-16LE.
		  req.setCharacterEncoding("UTF-16LE");
		  res.setCharacterEncoding("UTF-16LE");
		  
		  AgentLogger.printLog(3,"DataAgentHandlerServlet: Agent Key = "+agentKey);
		  if(agentKey!=null)
		  {
			AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
			// The wake-up happens only while currentStatus is 1, and inside the lock, as notifyAll
			// requires.
			if(AgentAvailabilityHandler.currentStatus == 1){
	                    synchronized (AgentAvailabilityHandler.waitForUpdate) {
	                        AgentAvailabilityHandler.waitForUpdate.notifyAll();
	                    }
			}
		  }
		  // The handler writes the whole reply; this servlet adds nothing to the body.
		  AgentRequestHandler.getInstance().handleRequest(req,res);
	  }
	  catch(Exception ex)
	  {
		  ex.printStackTrace();
	  }
        }else {
		res.setHeader("SERVER_ROLE", "STANDBY");
        }
	}
}
