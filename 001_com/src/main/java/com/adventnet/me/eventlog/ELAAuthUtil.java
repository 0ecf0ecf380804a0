/*
 * Issues and checks login tickets for event-log access, and builds links into the event-log web
 * pages. setAuthCookie creates a random ticket and sends it as the ELATICKET cookie. It records
 * the ticket in ticketCache with the user, roles and client address, and in sessionToTicket under
 * the HTTP session id, so removeSession can drop both entries. validateTicket later reads
 * ticketCache to say whether a cookie value is known, and every caller shares the static maps and
 * digest through the instance from getInstance. getTargetUrl maps a page name to a path, and
 * getURL prefixes it with the protocol, host and port from EventLogDetails.
 */
package com.adventnet.me.eventlog;

import com.adventnet.me.opmanager.ela.EventLogDetails;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ELAAuthUtil {

    public static final String ELA_TICKET = "ELATICKET";
    private static final String ENCODING = "ISO-8859-1";
    private static String authorization = "Delete Object"; 
    /**
     * Maps a ticket id to its Ticket record; entries are added by addTicket and leave only through
     * removeTicket or removeSession.
     */
    private static Map ticketCache = new HashMap();
    /**
     * Maps an HTTP session id to a ticket id; a second setAuthCookie in the same session replaces
     * the mapping, while the earlier ticket stays in ticketCache.
     */
    private static Map sessionToTicket = new HashMap();
    /**
     * Assigned only in the constructor, so the digest methods need getInstance to have run first.
     */
    private static MessageDigest md = null;
    public static String serverName = null;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Captured once at class load so setHostnameVerifier can put this verifier back as the
     * process-wide default.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    private static ELAAuthUtil elaUtil = null;

    private ELAAuthUtil()
    {
        try{
            md = MessageDigest.getInstance("MD5");
            OpManagerLogger.printLog(4,"ELAAuthUtil called..");
            OpManagerLogger.printLog(4,"md..:"+md);
        }catch(Exception ex){
                OpManagerLogger.printLog(4,"Exception in ELAAuthUtil constructor"+ex);
                ex.printStackTrace();
        }
    }

    /**
     * Creates the shared instance on first use; synchronized so concurrent first calls still
     * create only one.
     */
    public static synchronized ELAAuthUtil getInstance(){
        if(elaUtil==null){
           elaUtil = new ELAAuthUtil();
        }
        return elaUtil;
    }


    public void setAuthCookie(HttpServletRequest request, HttpServletResponse response, String userName, String role)
    {
        // Ticket is 16 random bytes written as 32 hex characters
        byte[] random = new byte[16];
        RANDOM.nextBytes(random);
        String newTicket = convertToString(random);
        setCookie(request, response, ELA_TICKET, newTicket);
        String ipaddress = request.getRemoteAddr();
        addTicket(newTicket, ipaddress, request, userName, role);
        // getSession() creates a session when none exists, so there is always an id to key the
        // ticket on for removeSession.
        sessionToTicket.put(request.getSession().getId(), newTicket);
	serverName = request.getServerName();
    }
    public void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value)
    {
        Cookie cookie = new Cookie(name, value);
        // The cookie is marked Secure only when the request came over https, so plain http logins
        // still receive it.
        cookie.setSecure(request.getScheme().equals("https"));
        // Path "/" makes the browser send the ticket with every request to this host.
        cookie.setPath("/");
        response.addCookie(cookie);
        OpManagerLogger.printLog(4,"ELAAuthUtil: The cookie is set in the response"+cookie);
    }
    public void removeCookie(HttpServletRequest request, HttpServletResponse response, String name)
    {
        Cookie cookie = new Cookie(name, "removed");
        // Max-Age 0 asks the browser to delete the cookie; name and path must match those from
        // setCookie for the stored cookie to be replaced.
        cookie.setMaxAge(0);
        cookie.setSecure(request.getScheme().equals("https"));
        cookie.setPath("/");
        response.addCookie(cookie);
        OpManagerLogger.printLog(4,"ELAAuthUtil: The cookie is unset in the response"+cookie);
    }
    public String getEncryptedPassword(String password, String salt)
    {
	    byte[] password_ba = getBytes(password);
	    byte[] salt_ba = getBytes(salt);
	    OpManagerLogger.printLog(4,"md..:"+md);
	    // MD5 runs over the password bytes, then over the salt bytes unless the salt is exactly
	    // "0"; digest() also resets md for the next call.
	    md.update(password_ba);
	    if(!salt.equals("0"))
	    {
	    	md.update(salt_ba);
	    }
	    byte[] cipher = md.digest();
	    return convertToString(cipher);
    }

    public String getEncrypted(String input)
    {
    	// Passing "0" makes getEncryptedPassword skip the salt, giving the plain MD5 of input as
    	// 32 hex characters.
    	return getEncryptedPassword(input, "0");
    }
    
    public byte[] getBytes(String in)
    {
	    byte[] pass = null;
	    try
	    {
	    	// ISO-8859-1 turns each char up to 0xFF into one byte; if that charset fails, the
	    	// platform default charset is used instead.
	    	pass = in.getBytes(ENCODING);
	    }
	    catch(Exception ex)
	    {
	    	OpManagerLogger.printLog(4,"ELAAuthUtil: Exception thrown while trying to getBytes from string : "+ex);
	    	pass = in.getBytes();
	    }
	    return pass;
    }

    public String convertToString(byte[] digest)
    {
	    // Only 16-byte input is accepted, which covers MD5 digests and the random ticket bytes;
	    // any other length is logged and yields null.
	    if(digest.length != 16)
	    {
	    	OpManagerLogger.printLog(4,"ELAAuthUtil: Wrong input to convert to string; input length is "+digest.length);
	    	return null;
	    }
	    final char[] HEX = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	    char[] toReturn = new char[32];
	    int low, high;
	    for(int i = 0; i < 16; i++)
	    {
	    	// Masking undoes sign extension: byte 0xA7 is -89, but & 0xF0 gives 0xA0, shifted to
	    	// 10 -> 'a', and & 0xF gives 7 -> '7', so it prints "a7", high nibble first.
	    	low = digest[i] & 0xF;
	    	high = (digest[i] & 0xF0) >> 4;
	    	toReturn[i*2] = HEX[high];
	    	toReturn[i*2 + 1] = HEX[low];
	    }
	    return new String(toReturn);
    }

    public void addTicket(String ticketId, String ipaddress, HttpServletRequest request, String userName, String role)
    {
    	Ticket tick = new Ticket();
	    tick.ticket = ticketId;
	    tick.principal = userName;
	    tick.roles = role;
	    tick.ipaddress = ipaddress;
	    ticketCache.put(ticketId, tick);
    }
    public String removeSession(String sessID)
    {
	    String ticketID = (String)sessionToTicket.get(sessID);
	    if(ticketID != null)
	    {
		    sessionToTicket.remove(sessID);
		    removeTicket(ticketID);
		    OpManagerLogger.printLog(4,"ticketID removed");	
	    }
	    
	    return ticketID;
    }
    public void removeTicket(String ticketID)
    {
    	ticketCache.remove(ticketID);
    }
    public Properties validateTicket(String ticket)
    {
	    // RESULT is "true" or "false"; LOGIN_ID and ROLES are set only for a known ticket, so
	    // callers must check RESULT before reading them.
	    Properties prop = new Properties();
	    Ticket tick = (Ticket) ticketCache.get(ticket);
	    if(tick == null)
	    {
		    prop.setProperty("RESULT", "false");
	    }
	    else
	    {
		    prop.setProperty("RESULT", "true");
		    prop.setProperty("LOGIN_ID", tick.principal);
		    prop.setProperty("ROLES", tick.roles);
	    }
	    return prop;
    }

    public static String getCookie(HttpServletRequest request,String name)
    {
        Cookie[] cookies = request.getCookies();
        String ticket = null;
        if(cookies == null) {
            return ticket;
        }
        // Returns the value of the first cookie whose name matches, or null when the request has
        // no cookies or none matches.
        for(int i=0; i< cookies.length; i++) {
            if (cookies[i].getName().equals(name)) {
                ticket = cookies[i].getValue();
                return ticket;
            }
         }
         return ticket;
    }
    // Uses the platform's default host name check for HTTPS connections
    private static void setHostnameVerifier() {
	HttpsURLConnection.setDefaultHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
    }

     
    public static String getURL(String urlString,String hostName) {
        Properties prop = EventLogDetails.getInstance().getEventLogDetails();
	String port = prop.getProperty("PORT");
	String protocol = prop.getProperty("PROTOCOL");
	// For https, the process-wide default host name verifier is reset to the one saved at class
	// load before the URL is used.
	if(protocol.equalsIgnoreCase("https")) {
		setHostnameVerifier();
	}
	StringBuffer urlBuffer = new StringBuffer();
	urlBuffer.append(protocol);
	urlBuffer.append("://");
	if(hostName!=null){
		urlBuffer.append(hostName);
	}else{
		urlBuffer.append("localhost");
	}
	urlBuffer.append(":");
	urlBuffer.append(port);
	urlBuffer.append("/event");
	urlBuffer.append(urlString);
	String url = urlBuffer.toString();
	OpManagerLogger.printLog(4,"URL  :"+ url);
	return url;
    }
    public static String getTargetUrl(String page_view,HttpServletRequest request) {
	// The links reuse the host name the browser used to reach this server, while the protocol and
	// port come from the event-log settings.
	String hostName = request.getServerName();
        try {
            // Names compare case-insensitively; an unmatched or null page_view falls through to
            // the dashboard URL.
            if("dashboard".equalsIgnoreCase(page_view)) {
                return getURL("/index3.do?",hostName);
            }
            else if("hosts".equalsIgnoreCase(page_view)) {
                return getURL("/index3.do?#/event/elamain.do?ACTION=HOST_DETAILS&completeData=true&applyTimeCriteria=true",hostName);
            }
            else if("apphosts".equalsIgnoreCase(page_view)) {
                return getURL("/index3.do?#/event/elamain.do?ACTION=APPLICATION_DETAILS&appGroup=1=1&RBBNAME=AppGroupOverview&completeData=true&applyTimeCriteria=true",hostName);
            }
            else if("fimhosts".equalsIgnoreCase(page_view)) {
                return getURL("/index3.do?#/event/elamain.do?ACTION=FM_LIST&completeData=true&applyTimeCriteria=true",hostName);
            }
            else if("report".equalsIgnoreCase(page_view)) {
                return getURL("/index2.do?url=profiles&tab=reportSettings&helpP=report",hostName);
            }
            else if("compliance".equalsIgnoreCase(page_view)) {
                return getURL("/index2.do?url=sys_report&rtype=comp&doAction=rules&tab=Compliance&helpP=compReport",hostName);
            }
            else if("search".equalsIgnoreCase(page_view)) {
                return getURL("/index2.do?url=allNewSearch&flushCache=true&tab=search&newSearch=true&helpP=newSearch",hostName);
            }
            else if("alerts".equalsIgnoreCase(page_view)) {
                return getURL("/index2.do?url=alertAudit&completeData=true&uniqueId=&tab=alert&module=Syslog&helpP=alert&PAGE_NUMBER=1&uniqueId=",hostName);
            } 
            else if("correlation".equalsIgnoreCase(page_view)) {
                return getURL("/index2.do?url=correlationReport&tab=correlationTab",hostName);
            }
            else if("settings".equalsIgnoreCase(page_view)) {
                return getURL("/index2.do?url=elasettings&tab=settings&helpP=system",hostName);
            }else {
                return getURL("/index3.do?",hostName);
            }
        }catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
