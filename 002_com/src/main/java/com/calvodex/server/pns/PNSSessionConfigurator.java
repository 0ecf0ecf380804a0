package com.calvodex.server.pns;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Hands the HTTP session of the browser opening the push channel to the endpoint, under
 * "httpSession" in the endpoint's user properties (absent when the browser has no session).
 */
public class PNSSessionConfigurator extends ServerEndpointConfig.Configurator
{
	@Override
	public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response)
	{
		HttpSession httpSession = (HttpSession) request.getHttpSession();
		if(httpSession != null)
		{
			config.getUserProperties().put("httpSession", httpSession);
		}
		else
		{
			config.getUserProperties().remove("httpSession");
		}
	}
}
