/*
 * Talks to an Active Directory domain controller over LDAP or LDAPS to check credentials, test
 * reachability, list groups and resolve a user's group memberships. Each public operation builds
 * its own JNDI environment and opens a context, which it closes in a finally block. With SSL the
 * connection uses port 636 and the custom socket factory; without it, port 389. For SSL the
 * JVM-wide endpoint-identification property is set before connecting and cleared again in catch or
 * finally blocks. getMembers chains the helpers: getDNForDomain finds the default search base,
 * escapeFilterValue guards the user name, getResult runs the SID lookups and decodeSID turns the
 * binary SID into text.
 */
package com.calvodex.opmanager.server.adauthentication;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.RootDSE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.SSLSocketFactory;

import jespa.util.SID;

public class LDAPAuthenticationUtil {
	private static LDAPAuthenticationUtil util = null;

	private LDAPAuthenticationUtil() {

	}

	/**
	 * Lazily creates the single instance under the class lock; the private constructor makes this
	 * the only way to obtain one.
	 */
	public static synchronized LDAPAuthenticationUtil getInstance() throws Exception {
		if (util == null) {
			util = new LDAPAuthenticationUtil();
		}
		return util;
	}

	/**
	 * Returns the DNs from the user's memberOf, followed by the primary group's sAMAccountName
	 * when it can be resolved. Failures are logged and whatever was collected so far is returned,
	 * so an empty array can mean no groups or a failed bind.
	 */
	public String[] getMembers(String machineName, String domainName, String userName, String passWord, boolean isSSL, String customContainer) {
		Hashtable ldap = new Hashtable();
		DirContext dir = null;
		String objectSID = "";
		SSLSocketFactory socketFactory = null;

		// If bind credentials are configured for the domain, use them for fetching member groups
		String bindUserName = null;
		String bindPassword = null;
		String memberUserName = null;
		// When the domain has stored bind credentials, the bind uses them, while the search still
		// targets the original user, who is kept in memberUserName and restored once the context
		// is open.
		Map<String, String> creds = WinDomainDiscoveryUtil.getInstance().getBindCredentials(domainName);
		if (creds != null && creds.get("bindUserName") != null) {
			memberUserName = userName;
			userName = creds.get("bindUserName");
			passWord = creds.get("bindPassword");
		}

		String protocol = isSSL ? "ldaps://" : "ldap://";
		int portNum = isSSL ? 636 : 389;
		String port = ":" + portNum;

		ldap.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		ldap.put(Context.PROVIDER_URL, protocol + machineName + port);
		ldap.put(Context.SECURITY_AUTHENTICATION, "simple");
		ldap.put(Context.SECURITY_PRINCIPAL, userName + "@" + domainName);
		ldap.put(Context.SECURITY_CREDENTIALS, passWord);
		// Asks JNDI to return objectSID as a byte array rather than a string, which the byte[]
		// cast in the search loop relies on.
		ldap.put("java.naming.ldap.attributes.binary", "objectSID");

		List<String> members = new ArrayList();
		if (isSSL) {
			socketFactory = new LDAPSocketFactory().socketFactory;
			ldap.put(Context.SECURITY_PROTOCOL, "ssl");
			ldap.put("java.naming.ldap.factory.socket", "com.calvodex.opmanager.server.adauthentication.LDAPSocketFactory");
			System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
		}
		try {
			dir = new InitialDirContext(ldap);
			SearchControls ctls = new SearchControls();
			String[] returnAttribute = { "memberOf", "objectSID", "sAMAccountName", "primaryGroupID" };
			ctls.setReturningAttributes(returnAttribute);
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// Stays empty when no user matches, which skips both primary-group lookups and leaves
			// only the memberOf names.
			byte[] SID = {};
			if (memberUserName != null) {
				OpManagerLogger.printLog(1, "Using " + userName + " Credentials for fetching group details");
				userName = memberUserName;
			}
			String defaultContainer = "CN=users," + getDNForDomain(isSSL, machineName);
			// A custom container is used only when it holds a dc= component (case-insensitive);
			// otherwise users are searched under CN=users of the domain's default naming context.
			String usersContainer = customContainer.toLowerCase().contains("dc=") ? customContainer : defaultContainer;
			NamingEnumeration answer = dir.search(usersContainer, "(&(objectCategory=person)(objectclass=user)(sAMAccountName=" + escapeFilterValue(userName) + "))", ctls);
			while (answer.hasMore()) {
				SearchResult rslt = (SearchResult) answer.next();
				Attributes attrs = rslt.getAttributes();
				// Attribute.toString gives the id, a colon and comma-space separated values, e.g.
				// memberOf: CN=Admins,DC=corp, CN=Staff,DC=corp, which splits into
				// CN=Admins,DC=corp and CN=Staff,DC=corp. A user without memberOf makes get return
				// null, and the resulting exception ends the search through the catch below.
				String groups = attrs.get("memberOf").toString();
				SID = (byte[]) attrs.get("objectSID").get();
				groups = groups.substring((groups.indexOf(":") + 2));
				String[] groupnames = groups.split(", ");
				members.addAll(Arrays.asList(groupnames));
			}

			String primaryGroupId = "";
			if ((SID != null) && (SID.length != 0)) {
				objectSID = decodeSID(SID);
				OpManagerLogger.printLog(4, "Authentication Log Message : Retrived all groups");
				// getResult returns text such as primaryGroupID: 513, so only the part after the
				// last space is used below.
				primaryGroupId = getResult(dir, usersContainer, "(&(objectCategory=person)(objectsid=" + objectSID + "))", ctls, "primaryGroupID");
				OpManagerLogger.printLog(4, "Authentication Log Message : Obtained primary group Id");
			}
			int lastIndex = primaryGroupId.lastIndexOf(" ");
			if (lastIndex != -1) {
				// primary group SID = domain SID + primary group RID
				objectSID = objectSID.substring(0, objectSID.lastIndexOf('-') + 1) + primaryGroupId.substring(lastIndex + 1);
				String primaryGroup = "";
				primaryGroup = getResult(dir, usersContainer, "(&(objectclass=group)(objectsid=" + objectSID + "))", ctls, "sAMAccountName");
				if ((primaryGroup != null) && (!primaryGroup.isEmpty())) {
					// Strips the attribute prefix, so sAMAccountName: Domain Users becomes Domain
					// Users.
					primaryGroup = primaryGroup.substring((primaryGroup.lastIndexOf(": ") + 2)).trim();
					OpManagerLogger.printLog(4, "Authentication Log Message : Retrived Primary group name : " + primaryGroup);
					members.add(primaryGroup);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			OpManagerLogger.printLog(1, "Authentication Log Message : Unable to retrive groups (or) partial groups retrived. " + ex.getMessage());
		} finally {
			// The property is JVM-wide, so it is cleared here whether the search succeeded or
			// failed.
			System.clearProperty("com.sun.jndi.ldap.object.disableEndpointIdentification");
			if (dir != null) {
				try {
					dir.close();
				} catch (Exception e) {
					OpManagerLogger.printLog(4, "Authentication Log Message : Unable to close the connection with directory");
				}
			}
		}
		return (String[]) members.toArray(new String[0]);
	}

	// Escapes characters with a special meaning in LDAP search filters
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A successful simple bind as userName@domainName is the whole check: opening the context
	 * either succeeds or throws, and any exception, including an unreachable server, yields false.
	 */
	public boolean authenticateUser(String machineName, String domainName, String userName, String passWord, boolean isSSL) {
		Hashtable ldap = new Hashtable();
		DirContext dir = null;
		boolean ret = false;
		String protocol = isSSL ? "ldaps://" : "ldap://";
		String port = isSSL ? ":636" : ":389";
		OpManagerLogger.printLog(4, "Authentication Log Message : Authenticating " + userName + " in the domain " + domainName);
		ldap.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		ldap.put(Context.PROVIDER_URL, protocol + machineName + port);
		ldap.put(Context.SECURITY_AUTHENTICATION, "simple");
		ldap.put(Context.SECURITY_PRINCIPAL, userName + "@" + domainName);
		ldap.put(Context.SECURITY_CREDENTIALS, passWord);
		if (isSSL) {
			ldap.put(Context.SECURITY_PROTOCOL, "ssl");
			ldap.put("java.naming.ldap.factory.socket", "com.calvodex.opmanager.server.adauthentication.LDAPSocketFactory");
			System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
		}
		try {
			dir = new InitialDirContext(ldap);
			ret = true;
			OpManagerLogger.printLog(4, "Authentication Log Message : Authentication succeeded for " + userName);
		} catch (Exception ex) {
			ret = false;
			ex.printStackTrace();
			OpManagerLogger.printLog(1, "Authentication Log Message : Authentication failed for the user " + userName);
		} finally {
			System.clearProperty("com.sun.jndi.ldap.object.disableEndpointIdentification");
			if (dir != null) {
				try {
					dir.close();
				} catch (Exception e) {
					OpManagerLogger.printLog(4, "Authentication Log Message : Unable to close the connection with directory");
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the searchAttr of the last match as Attribute text (name, colon, value), or an empty
	 * string when nothing matches; a match lacking the attribute throws a NullPointerException to
	 * the caller.
	 */
	public String getResult(DirContext dir, String usersContainer, String searchQuery, SearchControls ctls, String searchAttr) throws Exception {
		String result = "";
		NamingEnumeration answer = dir.search(usersContainer, searchQuery, ctls);
		while (answer.hasMore()) {
			SearchResult rslt = (SearchResult) answer.next();
			Attributes attrs = rslt.getAttributes();
			result = attrs.get(searchAttr).toString();
		}
		return result;
	}

	public String decodeSID(byte[] sid) {
		// Converts the binary objectSID, read from offset 0, into the textual form used in the
		// objectsid filters of getMembers.
		return new SID(sid, 0).toString();
	}

	/**
	 * Reads defaultNamingContext from the root DSE over an UnboundID connection without a bind, on
	 * 636 with the custom socket factory or on 389 with none. It returns an empty string when the
	 * attribute is absent and closes the connection in finally.
	 */
	public String getDNForDomain(boolean isSSL,String machineName) throws Exception {
		SSLSocketFactory socketFactory = isSSL ? new LDAPSocketFactory().socketFactory : null;
		int portNum = isSSL ? 636 : 389;
		LDAPConnection ldapConnection = new LDAPConnection(socketFactory, machineName, portNum);
		try {
			RootDSE rootDSE = ldapConnection.getRootDSE();
			String baseDN = rootDSE.getAttributeValue("defaultNamingContext");
			return (baseDN != null) ? baseDN : "";
		} finally {
			ldapConnection.close();
		}
	}

	/**
	 * No principal or credentials are set, so this only shows that a context can be opened against
	 * the server, not that any login works.
	 */
	public boolean checkConnection(String machineName, boolean isSSL)
	{
		Hashtable ldap = new Hashtable();
		DirContext dir = null;
		boolean ret = false;
		String protocol = isSSL ? "ldaps://" : "ldap://";
		String port = isSSL ? ":636" : ":389";
		OpManagerLogger.printLog(4, "Connection check Log Message : Connecting to the domain controller " + machineName);
		ldap.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		ldap.put(Context.PROVIDER_URL, protocol + machineName + port);
		if (isSSL) {
			ldap.put(Context.SECURITY_PROTOCOL, "ssl");
			ldap.put("java.naming.ldap.factory.socket", "com.calvodex.opmanager.server.adauthentication.LDAPSocketFactory");
			System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
		}
		try {
			dir = new InitialDirContext(ldap);
			ret = true;
			OpManagerLogger.printLog(4, "Connection Log Message : Connection succeeded");
		}catch(Exception ex) {
			ret = false;
			ex.printStackTrace();
			OpManagerLogger.printLog(1, "Connection Log Message : Connection to the domain controller failed. " + ex.getMessage());
		} finally {
			System.clearProperty("com.sun.jndi.ldap.object.disableEndpointIdentification");
			if(dir != null)
			{
				try {
					dir.close();
				} catch(Exception e) {
					OpManagerLogger.printLog(4, "Connection Log Message : Unable to close the connection with directory");
				}
			}
		}
		return ret;
		}
		
		/**
		 * Binds with the given account and lists the distinguished name of every group under
		 * container. It returns null when the bind fails, but a possibly partial list when the
		 * search itself fails, so callers can tell the two apart.
		 */
		public List<String> fetchGroupsFromDomain(String machineName, String domainName, String userName, String passWord, String container, boolean isSSL) {
		Hashtable ldap = new Hashtable();
		DirContext dir = null;
		SSLSocketFactory socketFactory = null;
		List<String>  data = new ArrayList();
		String protocol = isSSL ? "ldaps://" : "ldap://";
		int portNum = isSSL ? 636 : 389;
		String port = ":" + portNum;
		OpManagerLogger.printLog(4, "LDAP Log Message : Fetching available groups from the domain " + domainName);
		ldap.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		ldap.put(Context.PROVIDER_URL, protocol + machineName + port);
		ldap.put(Context.SECURITY_AUTHENTICATION, "simple");
		ldap.put(Context.SECURITY_PRINCIPAL, userName + "@" + domainName);
		ldap.put(Context.SECURITY_CREDENTIALS, passWord);
		if (isSSL) {
			socketFactory = new LDAPSocketFactory().socketFactory;
			ldap.put(Context.SECURITY_PROTOCOL, "ssl");
			ldap.put("java.naming.ldap.factory.socket", "com.calvodex.opmanager.server.adauthentication.LDAPSocketFactory");
			System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
		}
		try {
			dir = new InitialDirContext(ldap);
		} catch (Exception ex) {
			// The finally below does not cover this early return, so the SSL property is cleared
			// here instead.
			System.clearProperty("com.sun.jndi.ldap.object.disableEndpointIdentification");
			return null;
		}
		try {
			SearchControls ctls = new SearchControls();
			String[] returnAttribute = { "distinguishedName" };
			ctls.setReturningAttributes(returnAttribute);
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration answer = dir.search(container, "(objectCategory=group)", ctls);
			while (answer.hasMore()) {
				SearchResult rslt = (SearchResult) answer.next();
				Attributes attrs = rslt.getAttributes();
				String dataCN = attrs.get("distinguishedName").toString();
				// Drops the distinguishedName: prefix that Attribute.toString puts before the
				// value.
				dataCN = dataCN.substring((dataCN.indexOf(":") + 2));
				data.add(dataCN);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			OpManagerLogger.printLog(1, "LDAP Log Message : Exception while fetching group data from the domain " + ex.getMessage());
		} finally {
			System.clearProperty("com.sun.jndi.ldap.object.disableEndpointIdentification");
			if (dir != null) {
				try {
					dir.close();
				} catch (Exception e) {
					OpManagerLogger.printLog(4, "LDAP Log Message : Unable to close the connection with directory");
				}
			}
		}
		return data;
	}
}
