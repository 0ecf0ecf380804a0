package com.calvodex.opmanager.agent.servlets;

import com.adventnet.nms.util.FailOverUtil;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentDataHandler;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p> Receives files sent by the agent and passes them on to AgentDataHandler
 * together with the agent key and file name.
 * 
 */
public class FileCollector extends HttpServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
    	handle(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
    	handle(request, response);
    }
    
    public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
    	// The posted data is the agent's file, so its session key (AGENTCOMKEY) comes as a parameter.
    	String sessionId = request.getParameter(AgentConstants.SESSION_KEY);
    	String agentKey = request.getParameter("AGENTKEY");
    	if (sessionId == null || "".equals(sessionId) || agentKey == null || "".equals(agentKey) || !AgentUtil.checkIfSessionIdExists(sessionId, agentKey)) {
    		AgentUtil.sendUnAuthorizedErrResponse(response);
    		return;
    	}
    	if (FailOverUtil.getServerMode().equals("PRIMARY")){
    		String fileName = request.getParameter("FILENAME");
    		AgentDataHandler.getInstance().persistData(true, agentKey, fileName, request, response);
	    } else {
	        response.setHeader("SERVER_ROLE", "STANDBY");        
	    }
    	return;
    }
    
}
