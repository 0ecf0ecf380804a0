/*
 * Holds one lazily created shared instance that passes directory logins straight to
 * LDAPAuthenticator and writes authentication messages to the OpManager log at level 4.
 */
package com.calvodex.opmanager.server.adauthentication;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.authentication.lm.LDAPAuthenticator;

public class ADAuthenticationUtil
{
	private static final String DOMAININFOTABLE = "ActiveDirectoryInfo";
	private LDAPAuthenticator ldapAuth = new LDAPAuthenticator();
	private static ADAuthenticationUtil util = null;

	ADAuthenticationUtil()
	{

	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; later calls return the
	 * same object.
	 */
	public static synchronized ADAuthenticationUtil getInstance() throws Exception
	{
		if(util == null) {
			util = new ADAuthenticationUtil();
		}
		return util;
	}

	public boolean authenticateUser(String machineName, String domainName, String userName, String passWord, boolean isSSL) throws Exception {
		return ldapAuth.authenticateUser(machineName, domainName, userName, passWord, isSSL);
	}

	public void nativeLog(String message) {
		OpManagerLogger.printLog(4, "Authentication Log Message :"+message);
	}

	public static void main(String[] args) throws Exception
	{
		ADAuthenticationUtil obj = new ADAuthenticationUtil();
	}
}
