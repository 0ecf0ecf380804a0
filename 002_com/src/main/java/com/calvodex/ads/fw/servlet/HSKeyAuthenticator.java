package com.calvodex.ads.fw.servlet;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Takes back a ticket that GetSSOTicket issued (parameter "ticket"): a ticket is good once and
 * until it expires; the answer names the user it was issued for.
 */
public class HSKeyAuthenticator extends HttpServlet
{
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String ticket = request.getParameter("ticket");	//No I18N
		response.setContentType("application/json;charset=UTF-8");	//No I18N
		Object[] entry = ticket == null ? null : (Object[]) ITOMCacheUtil.getInstance().get(GetSSOTicket.TICKET_CACHE, ticket);
		if(entry != null)
		{
			ITOMCacheUtil.getInstance().remove(GetSSOTicket.TICKET_CACHE, ticket);
		}
		if(entry == null || (Long) entry[1] < System.currentTimeMillis())
		{
			OpManagerLogger.printLog(2, "HSKeyAuthenticator: ticket refused");	//No I18N
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.getWriter().write(new JSONObject().put("error", "Invalid or expired ticket").toString());	//No I18N
			return;
		}
		response.getWriter().write(new JSONObject().put("userName", entry[0]).toString());	//No I18N
	}
}
