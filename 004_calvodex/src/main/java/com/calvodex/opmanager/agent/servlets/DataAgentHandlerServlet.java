/*
 * Receives data posts from an agent. The body is read once into memory and the request is wrapped
 * so that its input stream can be read again. The session is then checked against the agentKey
 * parameter. On the primary server the agent's contact time is recorded and the request goes to
 * AgentRequestHandler with UTF-16LE set on both sides. A standby server only sets the SERVER_ROLE
 * header.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.nms.util.FailOverUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * <p> Accepts the requests sent by the agent, records the agent's last contact time
 * and passes the request on to AgentRequestHandler.
 *
 */
public class DataAgentHandlerServlet extends HttpServlet {

	ExpressionEvaluator ee = new ExpressionEvaluator();


	/**
	 * POST is logged and then handled the same way as GET.
	 */
	public void doPost(HttpServletRequest servReq,
			HttpServletResponse servResp) throws ServletException, IOException {
		AgentLogger.printLog(3, "DataAgentHandlerServlet:doPost");
		doGet(servReq, servResp);
	}


	public void doGet(HttpServletRequest req, HttpServletResponse res)
	throws IOException, ServletException {

		// The agent's session key (AGENTCOMKEY) comes in its posted data, which is read again by the request handler.
		final byte[] agentData = req.getInputStream().readAllBytes();
		// Each getInputStream call returns a new stream over the same bytes, so both the session
		// lookup and the request handler can read the whole body; isReady returns true because the
		// data is already in memory.
		req = new HttpServletRequestWrapper(req) {
			public ServletInputStream getInputStream() {
				final ByteArrayInputStream in = new ByteArrayInputStream(agentData);
				return new ServletInputStream() {
					public int read() { return in.read(); }
					public boolean isFinished() { return in.available() == 0; }
					public boolean isReady() { return true; }
					public void setReadListener(ReadListener listener) { }
				};
			}
		};
		String sessionId = AgentUtil.getAgentSessionId(req);
		// An empty or unmatched session, or a missing agentKey, gets the unauthorized response
		// before anything else runs.
		if (sessionId == null || "".equals(sessionId) || req.getParameter("agentKey") == null || "".equals(req.getParameter("agentKey"))
				|| !AgentUtil.checkIfSessionIdExists(sessionId, req.getParameter("agentKey"))) {
			AgentUtil.sendUnAuthorizedErrResponse(res);
			return;
		}
		if (FailOverUtil.getServerMode().equals("PRIMARY")){
			try{
				AgentLogger.printLog(3, "DataAgentHandlerServlet: encoding = "+req.getCharacterEncoding());
				req.setCharacterEncoding("UTF-16LE");
				res.setCharacterEncoding("UTF-16LE");
				String agentKey = req.getParameter("agentKey");
				AgentLogger.printLog(3, "DataAgentHandlerServlet: Agent Key = "+agentKey);
				if (agentKey != null) {
					// The contact time is recorded as in AgentActionServlet, and threads waiting
					// on waitForUpdate are woken when currentStatus is 1.
					AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
					if(AgentAvailabilityHandler.currentStatus == 1) {
						synchronized (AgentAvailabilityHandler.waitForUpdate ) {
							AgentAvailabilityHandler.waitForUpdate.notifyAll();
						}
					}
				}
				AgentRequestHandler.getInstance().handleRequest(req, res);
			}catch(Exception ex) {
				// Exceptions are printed and not rethrown, so the agent gets whatever the handler
				// had written, with no error status added.
				ex.printStackTrace();
			}
		} else {
			res.setHeader("SERVER_ROLE", "STANDBY");
		}
	}
}
