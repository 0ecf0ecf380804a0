/*
 * Issues login tickets as cookies and keeps them in memory so later requests can be checked
 * against them. setAuthCookie draws 16 random bytes, turns them into 32 hex characters with
 * convertToString, and sends the result as the NPMTICKET cookie. It then stores a Ticket under
 * that string in ticketCache and records the session id that owns it. validateTicket reads
 * ticketCache, and removeSession clears both maps. getEncryptedPassword hashes a password with the
 * shared MD5 digest and returns it in the same hex form.
 */
package com.adventnet.npm;

import com.adventnet.me.eventlog.Ticket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NPMAuthUtil
{
    /**
     * Cookie name that setAuthCookie writes the ticket under and that getCookie can be asked to
     * read back.
     */
    public static String NPM_TICKET = "NPMTICKET";
    private static String ENCODING = "ISO-8859-1";
    private static String authorization = "Delete Object";
    /**
     * Ticket string to Ticket; filled by addTicket, read by validateTicket, emptied by
     * removeTicket.
     */
    private static Map ticketCache = new HashMap();
    /**
     * Session id to ticket string, so removeSession can find the ticket to drop when only the
     * session is known.
     */
    private static Map sessionToTicket = new HashMap();
    /**
     * Digest shared by every hash call; digest() resets it after each use, so each call starts
     * from a clean state.
     */
    private static MessageDigest md = null;
    /**
     * Host name from the most recent setAuthCookie call; each login overwrites it.
     */
    public static String serverName = null;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Built eagerly when the class loads, so the constructor runs once and md is set before
     * getInstance can return.
     */
    private static NPMAuthUtil npmUtil = new NPMAuthUtil();
    /**
     * Lowercase hex digits indexed by nibble value, used by convertToString.
     */
    private static final char[] HEX =
    {
        '0', '1', '2', '3',
        '4', '5', '6', '7',
        '8', '9', 'a', 'b',
        'c', 'd', 'e', 'f'
    };

    private NPMAuthUtil() {
        try

              {

            // initialize the MessageDigest class to create MD5 digests of passwords
            md = MessageDigest.getInstance("MD5");
            System.out.println("NPMAuthUtil called..");
            System.out.println("md..:" +md);
   }
        catch (Exception e)
        {
                System.out.println("Exception in NPMAuthUtil constructor" +e );
        }
    }

    public static NPMAuthUtil getInstance()
     {
        return npmUtil;
     }

      /**
       * The steps run in this order: make the ticket, send the cookie, cache the Ticket, then link
       * the session to it. Two logins in one session leave the session pointing only at the newer
       * ticket.
       */
      public void setAuthCookie( HttpServletRequest request, HttpServletResponse response, String userName, String role )  //No I18N
    {
        // ticket is a random 128-bit value rendered as 32 hex characters
        byte[] randomBytes = new byte[16];
        RANDOM.nextBytes(randomBytes);
        String newTicket = convertToString( randomBytes );
        setCookie( request, response, NPM_TICKET, newTicket );
        String ipAddress = request.getRemoteAddr();
        addTicket(newTicket,ipAddress, request, userName, role);
        sessionToTicket.put(request.getSession().getId(),newTicket);
        serverName = request.getServerName();
        System.out.println("Cookie has been set...");   //No I18N
    }


    public void setCookie( HttpServletRequest request, HttpServletResponse response, String name, String value )
    {
        Cookie cookie  = new Cookie( name, value );
        // Marked secure only when the request came over https, so a plain http client still
        // receives the cookie.
        cookie.setSecure(request.getScheme().equals("https")); //No I18N
        cookie.setPath("/");  //No I18N
        response.addCookie( cookie );
    }
    public void removeCookie( HttpServletRequest request, HttpServletResponse response, String name)
    {
        Cookie cookie  = new Cookie( name,"removed" ); //No I18N

        // A max age of zero tells the browser to delete the cookie; the path must match the "/"
        // used by setCookie, or the original cookie stays.
        cookie.setMaxAge(0);
        cookie.setSecure(request.getScheme().equals("https")); //No I18N
        cookie.setPath("/"); //No I18N
        System.out.println("NPMAuthUtil: The cookie is unset in the response"+cookie);
        response.addCookie( cookie );
    }


    /**
     * Feeds the ISO-8859-1 bytes of the password, then the salt, into the digest. MD5 yields 16
     * bytes, which convertToString always renders as 32 hex characters.
     */
    public String getEncryptedPassword( String password, String salt ){
        byte[] password_ba = getBytes( password );
        byte[] salt_ba     = getBytes( salt );
        System.out.println("md..:"+md);
        md.update( password_ba );
        // A salt of "0" means no salt, which is how getEncrypted hashes its input on its own.
        if ( !salt.equals( "0" ) ) {
            md.update( salt_ba );
        }
        byte[] cipher = md.digest();
               return convertToString( cipher );
    }

    public String getEncrypted( String input ) {
        return getEncryptedPassword( input, "0" );
    }

    /**
     * ISO-8859-1 gives one byte per character for codes 0 to 255. If that encoding is refused, the
     * platform default is used.
     */
    public byte[] getBytes( String in ){
        byte[] pass = null;
        try {
            pass = in.getBytes(ENCODING);
        }
        catch( Exception e ){
            System.out.println("NPMUtil: Exception thrown while trying to getBytes from string : "+e);
            pass = in.getBytes();
        }
        return pass;
    }

    /**
     * Accepts only 16 bytes and returns null for any other length. Each byte becomes two
     * characters, high nibble first: byte -91 (0xA5) gives high 10 and low 5, so "a5". The masks
     * drop the sign extension.
     */
    public String convertToString( byte[] digest ) {
        if (digest.length != 16) {
            System.out.println("NPMUtil: Wrong input to convert to string; input length is "+digest.length);
            return null;
        }

	char [] toReturn = new char [32];

	for (int i = 0; i < 16; i++) {
            int low = (digest [i] & 0x0f);
            int high = ((digest [i] & 0xf0) >> 4);
            toReturn[i*2]= (HEX[high]);
            toReturn[i*2+1]= (HEX[low]);
	}

	return new String(toReturn);
    }

  /**
   * A ticket id that is already cached is replaced by the new Ticket.
   */
  public void addTicket(String ticketId,String ipAddress,HttpServletRequest request ,String userName,String role)
    {
        Ticket tick = new Ticket();
        tick.ticket=ticketId;
        tick.principal=userName;
       tick.roles=role;
        tick.ipaddress=ipAddress;
        ticketCache.put(ticketId,tick);
    }

     public void removeTicket(String ticketID)
     {
          ticketCache.remove(ticketID);
     }

    /**
     * Returns the ticket that was removed, or null when the session had none, in which case
     * neither map changes.
     */
    public String removeSession(String sessID)
    {
        String ticketID=(String)sessionToTicket.get(sessID);
        if(ticketID!=null)
        {
            sessionToTicket.remove(sessID);
             removeTicket(ticketID);
            System.out.println("ticketID removed");
        }
        return ticketID;
    }

    /**
     * An unknown ticket gives RESULT "false" and no other keys. A known one gives "true" together
     * with LOGIN_ID and ROLES.
     */
    public Properties validateTicket(String ticket)
    {
      Properties prop = new Properties();
      Ticket tick = (Ticket) ticketCache.get(ticket);
      if(tick == null)
          prop.setProperty("RESULT","false");
      else    {
      prop.setProperty("RESULT","true");
      prop.setProperty("LOGIN_ID",tick.principal);
      prop.setProperty("ROLES",tick.roles);

                }
      return prop;
    }
       /**
        * Returns the value of the first cookie with the given name. Returns null if the request
        * has no cookies or none match.
        */
       public static String getCookie(HttpServletRequest request,String name)
    {
         Cookie[] cookies = request.getCookies();
         String  ticket = null;

         if (cookies!=null)
        {
            for(int i=0;i<cookies.length;i++)
            {
              if(cookies[i].getName().equals(name))
              {
                ticket =  cookies[i].getValue();
                break;
              }
            }
        }
        return ticket;
       }

}
