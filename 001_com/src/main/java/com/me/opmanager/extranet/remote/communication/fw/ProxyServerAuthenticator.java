package com.me.opmanager.extranet.remote.communication.fw;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the proxy server's login request for the connections a probe opens (to the Central
 * server, to another server's web server) with the proxy user set for the protocol
 * (http.proxyUser / http.proxyPassword, https.proxyUser / https.proxyPassword). Other servers
 * asking for a login get none.
 */
public class ProxyServerAuthenticator extends Authenticator
{
	private static ProxyServerAuthenticator authenticator = null;

	private ProxyServerAuthenticator()
	{
	}

	public static synchronized Authenticator getAuthenticator()
	{
		if(authenticator == null)
		{
			authenticator = new ProxyServerAuthenticator();
		}
		return authenticator;
	}

	protected PasswordAuthentication getPasswordAuthentication()
	{
		if(getRequestorType() != RequestorType.PROXY)
		{
			return null;
		}
		String protocol = getRequestingProtocol() == null ? "http" : getRequestingProtocol().toLowerCase();	//No I18N
		String user = System.getProperty(protocol + ".proxyUser", System.getProperty("http.proxyUser"));	//No I18N
		String password = System.getProperty(protocol + ".proxyPassword", System.getProperty("http.proxyPassword"));	//No I18N
		if(user == null)
		{
			return null;
		}
		return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
	}
}
