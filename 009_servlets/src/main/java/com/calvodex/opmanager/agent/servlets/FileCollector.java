/*
 * Serves agent upgrade checks on GET and accepts agent data on POST, keyed by an upper-case
 * AGENTKEY parameter rather than the agentKey used by the other agent servlets. GET checks only
 * that the key is present; on the primary it asks AgentUpgradeHandler whether an upgrade is due
 * and, if so, lets AgentDataHandler write the reply. POST performs the AGENTCOMKEY session check
 * and then passes the request to AgentDataHandler.persistData. A standby server sets a SERVER_ROLE
 * header for either method.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FailOverUtil;
import com.calvodex.opmanager.agent.AgentDataHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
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

public class FileCollector extends HttpServlet 
{
	public void doGet(HttpServletRequest request,HttpServletResponse response) throws IOException,ServletException
	{
        String serverRole = FailOverUtil.getServerMode();
        if (serverRole.equals("PRIMARY")) {
		String agentKey=request.getParameter("AGENTKEY");
	        // On GET only the key's presence is checked, with no session validation.
	        if ((agentKey == null) || "".equals(agentKey)) {
        			response.setHeader("STATUS", "failure");
        			response.setHeader("ERROR_CODE", "UnAuthorised User");
			        return;
        		}
		AgentLogger.printLog(4,"Check for AgentUpgrade for Agent: "+agentKey);
		boolean initiateUpgrade=AgentUpgradeHandler.getInstance().checkForUpgrade(agentKey);
		// When no upgrade is due, nothing is written and the agent receives an empty response.
		if(initiateUpgrade)
		{
			AgentDataHandler.getInstance().flushResponse(response,agentKey);
			return;
		}
	}else {
		response.setHeader("SERVER_ROLE", "STANDBY");
	}
    }	
    public void doPost(HttpServletRequest request,HttpServletResponse response)throws IOException,ServletException
    {
        // POST goes through handle, which adds the session check that GET lacks.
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
				AgentLogger.printErr(1,"Unable to parse the JsonData for Agent: "+request.getParameter("AGENTKEY"),e);
		}
        String agentKey = request.getParameter("AGENTKEY");
        // The same check as the other agent servlets, but reading AGENTKEY.
        if ((sessionId == null || "".equals(sessionId)) || (agentKey == null || "".equals(agentKey)) || !AgentUtil.sessionIdExists(sessionId,agentKey)) {
		    response.setHeader("STATUS", "failure");
	        response.setHeader("ERROR_CODE", "UnAuthorised User");
	        return;
        }
        String serverRole = FailOverUtil.getServerMode();
        if (serverRole.equals("PRIMARY")) {
        	String fileName = null;
        	// A name containing ../ or ..\ is rejected with 403 before anything is stored, while a
        	// null name is only logged and still passed on.
        	if(fileName == null){
        		OpManagerLogger.printLog(4,"Agent File Name is null");
        	}else if(fileName.indexOf("..\\") != -1 || fileName.indexOf("../") != -1){
                	response.sendError(HttpServletResponse.SC_FORBIDDEN,"File path is not a valid one");
                        return;
                }
		// persistData receives the key, the file name and the raw request and response, and is
		// responsible for reading the upload and writing the reply.
		AgentDataHandler.getInstance().persistData(agentKey,fileName,request,response);
        }else {
		response.setHeader("SERVER_ROLE", "STANDBY");
        }
    }
}
