package com.calvodex.ads.fw.servlet;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Issues a single sign-on ticket for the user signed in on this server. The ticket is kept in the
 * "ssoTicketCache" for TICKET_VALIDITY milliseconds and is taken back by HSKeyAuthenticator.
 */
public class GetSSOTicket extends HttpServlet
{
	public static final String TICKET_CACHE = "ssoTicketCache";	//No I18N
	public static final long TICKET_VALIDITY = 2 * 60 * 1000L;

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String user = request.getRemoteUser();
		if(user == null && request.getSession(false) != null)
		{
			Object sessionUser = request.getSession(false).getAttribute("USERNAME");	//No I18N
			user = sessionUser == null ? null : sessionUser.toString();
		}
		response.setContentType("application/json;charset=UTF-8");	//No I18N
		if(user == null)
		{
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.getWriter().write(new JSONObject().put("error", "No user is signed in").toString());	//No I18N
			return;
		}
		String ticket = ITOMSecurityUtil.getInstance().getSecureRandomKey();
		ITOMCacheUtil.getInstance().put(TICKET_CACHE, ticket, new Object[] {user, System.currentTimeMillis() + TICKET_VALIDITY});
		OpManagerLogger.printLog(2, "GetSSOTicket: ticket issued for " + user);	//No I18N
		response.getWriter().write(new JSONObject().put("ticket", ticket).toString());	//No I18N
	}
}
