/*
 * Authenticates a login against directory domain controllers when the OS name contains "nux" or
 * "nix", and otherwise hands it to the inherited ADAuthenticator logic. The domain's primary and
 * comma-separated secondary controllers are read from the ActiveDirectoryInfo table and tried in
 * that order until one accepts the user's credentials. When a controller throws, a second attempt
 * with the stored service account decides whether that controller counts as down. Every failure
 * reaches the caller as a LoginException that carries the original cause.
 */
package com.adventnet.authentication.lm;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.adauthentication.LDAPAuthenticationUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

public class LDAPAuthenticator extends ADAuthenticator {
	protected static final Logger LOGGER = Logger.getLogger(LDAPAuthenticator.class.getName());

	@Override
    public boolean authenticate() throws LoginException {
        // Only the directory path below runs on these OS names; any other OS goes straight to the
        // superclass at the end of the method.
        if(System.getProperty("os.name").indexOf("nux") != -1 || System.getProperty("os.name").indexOf("nix") != -1) {
        	boolean result = false;
        	boolean ssl = false;
        	try {
        		// read parameters from db
				
				String domain = (String)request.getParameter(PAM.DOMAINNAME);
				ArrayList<String> dclist = new ArrayList<String>();
	
				//Get domain controller name from OP Server
				Column column=Column.getColumn("ActiveDirectoryInfo","DEFAULTDOMAIN");
				Criteria criteria=new Criteria(column,domain,0);
				DataObject dataObject=DataAccess.get("ActiveDirectoryInfo",criteria);
				// Only the first matching row is used; if several rows match the domain, the rest
				// are ignored.
				Row row=dataObject.getFirstRow("ActiveDirectoryInfo");
				
				String serverName = (String) row.get("SERVERNAME");
				String secServerName = (String) row.get("SECONDARYSERVERNAME");
				// Unboxing a null ISSSL value throws, which the outer catch turns into a
				// LoginException.
				ssl = (Boolean) row.get("ISSSL");
				// The primary controller goes first, so a secondary value of "dc2,dc3" gives the
				// try order [primary, dc2, dc3].
				dclist.add(serverName);
				updateBadLogin = false;
				if(secServerName != null){
					for(String dc : secServerName.split(","))
						dclist.add(dc);
				}
				// The row was already looked up with the null domain, so this only fills in the
				// domain used for the account lookup and the bind.
				if (domain == null) {
	                domain =(String) row.get("DEFAULTDOMAIN");
	            }
	            String userName = (String) row.get("USERNAME");
	            String pword = (String) row.get("PASSWORD");

				String autoImport = (String)request.getSession().getServletContext().getInitParameter("AUTO_IMPORT_USER");
				if (autoImport == null) {
					autoImport = "TRUE";
				}
				
				accountDO = AuthDBUtil.getAccountDO(loginName,serviceName,domain);
				if (accountDO == null) {
				   throw new PAMException("Account DO fetched is null");
				}
				if(!accountDO.containsTable("AaaAccount")){
				    throw new LoginException("No such account configured for the user");
				}
				String dUserName = null;
				// Strips a "DOMAIN\" prefix, so "CORP\jdoe" becomes "jdoe"; names without a
				// backslash pass through unchanged.
				if(loginName.indexOf("\\") != -1) {
					dUserName = loginName.substring(loginName.indexOf("\\")+1, loginName.length());
				}
				else{
					dUserName = loginName;
				}
				
				int counter=0;
				for(Object dc : dclist){
					try{
						result = authenticateUser(dc.toString(), domain, dUserName.trim(), password, ssl);
					}
					catch(Exception e){
						// The result of this service-account attempt is not kept; it only tells
						// whether the controller answers at all.
						try{
							authenticateUser(dc.toString(), domain, userName, pword, ssl);
						}
						catch(Exception ex){
							LOGGER.log(Level.SEVERE, "Domain controller "+dc+" is down");
							counter++;
							continue;
						}	
					}
					if(result)
						break;
				}
				LOGGER.log(Level.FINE, "Authentication Result for User {0} is {1}",new Object[]{loginName,result});
				if (result) {
					return result;
				}
				else{
					// The counter equals the list size only when every controller failed both
					// attempts. With three controllers all down the message names them, but with
					// one down and two rejecting the user it reports bad credentials.
					if(counter == dclist.size())
						throw new LoginException("Domain Controller "+dclist+"is down");
					else
						throw new LoginException("Invalid loginName/password");
				}
			
        	} catch(Exception e) {
        		LOGGER.log(Level.SEVERE, "Exception occured in Native Authentication");
        		LoginException le = new LoginException(e.getMessage());
				le.initCause(e);
				throw le;
			}
        }
        return super.authenticate();
    }
	
	/**
	 * Skips the OS check and the directory lookup and uses only the inherited authentication.
	 */
	public boolean authenticateLocally() throws LoginException {
		return super.authenticate();
	}
	public boolean authenticateUser(final String domainController, final String domainName, final String userName, final String password, final boolean isSSL) throws Exception {
		// Delegates to the shared LDAPAuthenticationUtil instance; the caller treats any exception
		// as an unreachable controller.
		return LDAPAuthenticationUtil.getInstance().authenticateUser(domainController, domainName, userName, password, isSSL);
	}
}
