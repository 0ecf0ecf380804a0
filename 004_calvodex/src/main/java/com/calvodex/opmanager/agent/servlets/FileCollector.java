package com.calvodex.opmanager.agent.servlets;

import com.adventnet.nms.util.FailOverUtil;
import com.calvodex.opmanager.agent.AgentDataHandler;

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
    	if (FailOverUtil.getServerMode().equals("PRIMARY")){
	    	String agentKey = request.getParameter("AGENTKEY");
    		String fileName = request.getParameter("FILENAME");
    		AgentDataHandler.getInstance().persistData(true, agentKey, fileName, request, response);
	    } else {
	        response.setHeader("SERVER_ROLE", "STANDBY");        
	    }
    	return;
    }
    
}
