/*
 * Sends commands from this server to a companion event-log application as HTTP GET requests to a
 * servlet on the local host. Each request names a numeric cmdID and carries query parameters
 * URL-encoded as UTF-8. One shared instance, obtained through getInstance, loads the event-log
 * connection properties into elaDetails on first use and reads the PORT entry from them for every
 * request. Each command reads only the first line of the reply and counts a line starting with
 * "result=true" as success. updateAllOpMValues reloads mail and SMS settings, then reads every
 * registered user from the database and pushes each through addUserAndIpGroups.
 */
package com.adventnet.me.opmanager.ela;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.opmanager.server.util.OpManagerLicenseUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * All state below lives in the one instance made by getInstance, so every caller shares the same
 * cached elaDetails and user thread.
 */
public class OpManELACommandGen{
    int cmdID =-1;
    public static OpManELACommandGen opcg = null;
    /**
     * Fixed to "localhost", so every command goes to this machine and only the port, read from
     * elaDetails, changes the target.
     */
    private static String currentHostName =  "localhost";
    /**
     * Static, so the message set by setErrorMessage is seen by every caller; it stays null until
     * something sets it.
     */
    private static String eventlogError = null;
    /**
     * Evaluated once at class initialization; every URL built below uses this scheme.
     */
    private static String opmProtocol = CommonUtil.getInstance().getOpmProtocol();

    /**
     * Filled lazily by the first command and only reloaded while null, so later changes to the
     * event-log details are not picked up by this instance.
     */
    Properties elaDetails =  null;
    ElaUserThread elaUserthread = null;

    /**
     * Private so instances come only from getInstance; the null check always passes here because
     * the field starts as null.
     */
    private OpManELACommandGen(){
        if(elaUserthread == null){
            elaUserthread = new ElaUserThread();
        }
    }

    /**
     * Synchronized so two threads calling this at once before the instance exists still end up
     * with a single object.
     */
    public static synchronized OpManELACommandGen getInstance(){
        if(opcg == null){
            opcg = new OpManELACommandGen();
        }
        return opcg;
    }

    /**
     * Sends cmdID 1007 with userName, userCategory and email. Returns true only when the reply's
     * first line starts with "result=true". It returns false on a different reply or on any
     * exception, including a missing property, a bad PORT or an empty reply (readLine gives null
     * and startsWith then throws).
     */
    public boolean addUserAndIpGroups(Properties userProps)
    {
        try
        {                      
          // getProperty returns null for a missing key, so toString throws here and the catch
          // below returns false.
          String userName = userProps.getProperty("userName").toString();                         
          String userCategory = userProps.getProperty("userCategory").toString(); 
          String email =userProps.getProperty("email").toString();                         
          StringBuffer  input = new StringBuffer();          
          input.append("userName");        
          input.append("=");    
          // Encoding keeps separators in values from splitting the query; for example a user
          // "dom\adm" is sent as "dom%5Cadm".
          input.append(URLEncoder.encode(userName, "UTF-8"));    
          input.append("&");            
          input.append("userCategory");        
          input.append("=");    
          input.append(URLEncoder.encode(userCategory, "UTF-8"));    
          input.append("&");    
          input.append("email");     
          input.append("=");    
          input.append(URLEncoder.encode(email, "UTF-8"));    
          
          // Lazy load shared by every command; the details are fetched once and reused.
          if(elaDetails == null){
              elaDetails = EventLogDetails.getInstance().getEventLogDetails();
          }
          String hostName = currentHostName;     
          // Integer.parseInt throws NumberFormatException when PORT is absent or not numeric,
          // which ends the command through the catch.
          int port=Integer.parseInt(elaDetails.getProperty("PORT"));          
          URL url=new URL(opmProtocol,hostName,port,"/servlet/OpmELAIntfServlet?cmdID=1007&"+input.toString());
          HttpURLConnection hc=(HttpURLConnection)url.openConnection();
          BufferedReader br=new BufferedReader(new InputStreamReader(hc.getInputStream()));
          String line=null;
          line=br.readLine();
          if(!(line.startsWith("result=true"))){
              return false;              
          }         
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Sends cmdID 1010 with the encoded userName. The reply and any exception are not reflected in
     * the result: the method returns true on every path, so callers cannot learn the outcome from
     * it.
     */
    public boolean deleteUserFromEventLog(String userName)
    {
      try
        {
          if(elaDetails == null){
              elaDetails = EventLogDetails.getInstance().getEventLogDetails();
          }
          String hostName = currentHostName;
          int port=Integer.parseInt(elaDetails.getProperty("PORT"));
          URL url=new URL(opmProtocol,hostName,port,"/servlet/OpmELAIntfServlet?cmdID=1010&"+"userName"+"="+URLEncoder.encode(userName, "UTF-8"));
          HttpURLConnection hc=(HttpURLConnection)url.openConnection();
          BufferedReader br=new BufferedReader(new InputStreamReader(hc.getInputStream()));
          String line=null;
          line=br.readLine();
          if(!(line.startsWith("result=true"))){
          }         
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return true;
    }
    
    /**
     * Sends cmdID 1017 with the fixed flag hostAdded=true and no other parameters; like
     * deleteUserFromEventLog it returns true on every path.
     */
    public boolean addHostsELA()
    {
      try
        {
           if(elaDetails == null){
              elaDetails = EventLogDetails.getInstance().getEventLogDetails();
          }
          String hostName = currentHostName;
          int port=Integer.parseInt(elaDetails.getProperty("PORT"));
           URL url=new URL(opmProtocol,hostName,port,"/servlet/OpmELAIntfServlet?cmdID=1017&hostAdded=true");             
          HttpURLConnection hc=(HttpURLConnection)url.openConnection();
          BufferedReader br=new BufferedReader(new InputStreamReader(hc.getInputStream()));
          String line=null;
          line=br.readLine();
          if(!(line.startsWith("result=true"))){
          }         
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return true;
    }    
    
    /**
     * Sends cmdID 1012 and returns the file name taken from the reply, or the empty string when
     * the reply is missing, not successful or malformed, or when any step throws.
     */
    public String createSupportInformationFile(){
        String fileName="";
        try{
            if(elaDetails == null){
                elaDetails = EventLogDetails.getInstance().getEventLogDetails();
            }

            String hostName = currentHostName;
            Wield wield = Wield.getInstance();
            wield.getUserType();
            wield.getUserName();
            wield.getCompanyName();
            int port=Integer.parseInt(elaDetails.getProperty("PORT"));
            URL url=new URL(opmProtocol,hostName,port,"/servlet/OpmELAIntfServlet?cmdID=1012");
            HttpURLConnection hc=(HttpURLConnection)url.openConnection();
            BufferedReader br=new BufferedReader(new InputStreamReader(hc.getInputStream()));
            String line=null;
			line=br.readLine();
        	if(line != null &&(line.startsWith("result=true")) ){
				// response is "result=true;<key>=<fileName>"
				StringTokenizer stk = new StringTokenizer(line,";");
				// The first token is the "result=true" prefix and is discarded; the second is the
				// key=value pair. For "result=true;file=support.zip" str becomes
				// "file=support.zip", the key "file" is dropped and fileName becomes
				// "support.zip".
				String str = stk.nextToken();
				str = stk.nextToken();
				// If the reply has no ';' part or no '=' in it, nextToken throws
				// NoSuchElementException, the catch logs it and the initial empty fileName is
				// returned.
				StringTokenizer stk1 = new StringTokenizer(str,"=");
				str = stk1.nextToken();
				fileName = stk1.nextToken();
                OpManagerLogger.printLog(1,"OpManCommandGen :: createSupportInformationFile :: FileName returned from Eventlog === "+fileName);
				return fileName;
			}
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return fileName;
    }

    /**
     * Sends cmdID 1020 with the encoded portNo. Returns true only for a "result=true" first line;
     * a null line, another reply or any exception gives false.
     */
    public boolean addSmsServerSettings(String portNo)
    {
        try{
           if(elaDetails == null){
              elaDetails = EventLogDetails.getInstance().getEventLogDetails();
          }
        String hostName = currentHostName;
        int port=Integer.parseInt(elaDetails.getProperty("PORT"));      
        StringBuffer sbf = new StringBuffer();        
        sbf.append("/servlet/OpmELAIntfServlet?cmdID=1020");                
        sbf.append("&portNo=");    
        sbf.append(URLEncoder.encode(portNo, "UTF-8"));    
        URL url=new URL(opmProtocol,hostName,port,sbf.toString());              
        HttpURLConnection hc=(HttpURLConnection)url.openConnection();
        BufferedReader br=new BufferedReader(new InputStreamReader(hc.getInputStream()));
      
        String line=null;
        line=br.readLine();
        if(line != null &&(line.startsWith("result=true")) ){
            return true;
        }else{
            return false;
        }
      }catch(Exception e){
          e.printStackTrace();
          return false;
      }
    }

     /**
      * Sends cmdID 1011 with eight mail settings. Every key read below must be present, because
      * Hashtable.get returns null and toString then throws, which the catch turns into false.
      */
     public boolean addMailServerSettings(Hashtable settings){
        try{
            String mailHost = settings.get("mailservername").toString();           
            String mailPort = settings.get("port").toString();            
            String isAuth =  settings.get("requiresauth").toString();
            String userName = settings.get("userName").toString();                     
            String passwd = settings.get("password").toString();
            String emailID = settings.get("emailid").toString(); 
            String fromemailid = settings.get("fromemailid").toString();
            String sslenabled = settings.get("sslenabled").toString();
          if(elaDetails == null){
              elaDetails = EventLogDetails.getInstance().getEventLogDetails();
          }
        String hostName = currentHostName;
        int port=Integer.parseInt(elaDetails.getProperty("PORT"));
        StringBuffer sbf = new StringBuffer();
        sbf.append("/servlet/OpmELAIntfServlet?cmdID=1011");
        // Query names differ from the table keys: mailservername goes out as mailHost,
        // requiresauth as isAuth, password as passwd and emailid as emailID.
        sbf.append("&mailHost=");
        sbf.append(URLEncoder.encode(mailHost, "UTF-8"));
        sbf.append("&port=");
        sbf.append(URLEncoder.encode(mailPort, "UTF-8"));
        sbf.append("&isAuth=");
        sbf.append(URLEncoder.encode(isAuth, "UTF-8"));
        sbf.append("&userName=");    
        sbf.append(URLEncoder.encode(userName, "UTF-8"));    
        sbf.append("&passwd=");    
        sbf.append(URLEncoder.encode(passwd, "UTF-8"));    
        sbf.append("&emailID=");    
        sbf.append(URLEncoder.encode(emailID, "UTF-8"));  
        sbf.append("&fromemailid=");
        sbf.append(URLEncoder.encode(fromemailid, "UTF-8"));
        sbf.append("&sslenabled=");
        sbf.append(URLEncoder.encode(sslenabled, "UTF-8"));
        URL url=new URL(opmProtocol,hostName,port,sbf.toString());
        HttpURLConnection hc=(HttpURLConnection)url.openConnection();
        BufferedReader br=new BufferedReader(new InputStreamReader(hc.getInputStream()));
        String line=null;
        line=br.readLine();
        if(line !=null && (line.startsWith("result=true")) ){
            return true;
        }else{
            return false;
        }
      }catch(Exception e){
          e.printStackTrace();
          return false;
      }        
         
    }
     
     /**
      * Sends cmdID 1013 with userName and skinColor. The method returns nothing, so success and
      * failure look the same to callers; the early return and falling through both just end the
      * call.
      */
     public void updateUserSkinPreference(String userName,String skinColor){
		try{
            if(elaDetails == null){
              elaDetails = EventLogDetails.getInstance().getEventLogDetails();
          }
            String hostName = currentHostName;                        
            int port=Integer.parseInt(elaDetails.getProperty("PORT"));
            String urlString = "/servlet/OpmELAIntfServlet?cmdID=1013&"+"userName="+URLEncoder.encode(userName, "UTF-8")+"&skinColor="+URLEncoder.encode(skinColor, "UTF-8");                
            URL url=new URL(opmProtocol,hostName,port,urlString);
            HttpURLConnection hc=(HttpURLConnection)url.openConnection();
            BufferedReader br=new BufferedReader(new InputStreamReader(hc.getInputStream()));
            String line=null;
            line=br.readLine();
            if(line == null || !(line.startsWith("result=true"))){
                    return;
            }
      }catch(Exception ex){
          ex.printStackTrace();
      }
        
    }
		
	/**
	 * Calls the event application's logout path directly instead of the interface servlet, with no
	 * parameters; the outcome is not reported to the caller.
	 */
	public void logoutELA(){
		try{
            if(elaDetails == null){
              elaDetails = EventLogDetails.getInstance().getEventLogDetails();
          }
            String hostName = currentHostName;                        
            int port=Integer.parseInt(elaDetails.getProperty("PORT"));
            String urlString = "/event/logout.do";                
            URL url=new URL(opmProtocol,hostName,port,urlString);
            HttpURLConnection hc=(HttpURLConnection)url.openConnection();
            BufferedReader br=new BufferedReader(new InputStreamReader(hc.getInputStream()));
            String line=null;
            line=br.readLine();
            if(line == null || !(line.startsWith("result=true"))){
                    return;
            }
      }catch(Exception ex){
          ex.printStackTrace();
      }
        
    }
     
    /**
     * Pure delegation; the license decision is made entirely by the license utility.
     */
    public boolean applyLicenseForEventLog(){
        return OpManagerLicenseUtil.getInstance().applyLicenseForEventLog();
    }

    public void setErrorMessage(String eventlogStartError){
        eventlogError = eventlogStartError;
    }

    public String getErrorMessage(){
        return eventlogError;
    }

	/**
	 * Runs mail server load, SMS server load, then user sync, all in one try block, so an
	 * exception in an earlier step skips the later ones and is only printed.
	 */
	public void updateAllOpMValues(HttpServletRequest request, HttpServletResponse response){
		try
		{
			OpManToELAPortUpdate opManToElaPortUpdate = new OpManToELAPortUpdate();
			opManToElaPortUpdate.loadMailServer();
			opManToElaPortUpdate.loadSmsServer();	
			addUserfromOpManager(request);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}	
	}

    /**
     * Picks the query by database name: "MSSQL" and "MYSQL" get their own SQL, and any other name
     * uses the PostgreSQL form. Each row becomes a Properties entry. On an exception the rows
     * gathered so far are still returned, and the result set is closed in every case.
     */
    public ArrayList<Properties> getRegisteredUsers(HttpServletRequest request)
    {
        ArrayList<Properties> usersList = new ArrayList<Properties>();
        String dbType = PureServerUtils.getDatabaseName();
        ResultSet rs = null;
        try
        {
            String queryString = "";
            if(dbType.equals("MSSQL")){
                queryString = mssqlUsersQueryString;
            }
            else if(dbType.equals("MYSQL")){
                queryString = mysqlUsersQueryString;
            } 
            else {
                queryString =  pgsqlUsersQueryString;
            }     
            rs = NmsUtil.relapi.query(queryString);

            while(rs.next()){
                Properties props = new Properties();
                OpManagerLogger.printLog(1,"Inside addUser "); 
                // removeNull matters here because EMAILID comes from a LEFT JOIN and may be null,
                // and Properties.setProperty does not accept null values.
                String userName=removeNull(rs.getString(1));                      
                String mailid = removeNull(rs.getString(2)); 
                // Only a ROLE of "admin" in any case maps to "Administrators"; "OPERATOR" and
                // "USERS" both map to "Operators".
                String userrole = removeNull((rs.getString(3)).equalsIgnoreCase("admin")?"Administrators":"Operators"); 
                
                props.setProperty("userName", userName);
                props.setProperty("userCategory", userrole);
                props.setProperty("email", mailid);
               usersList.add(props);
           }
           OpManagerLogger.printLog(1, "ELA Users: getRegisteredUsers() Users :"+usersList); 
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
		finally{
			// Closing happens in finally so the result set is released whether the loop completed
			// or threw.
			try{
				if(rs != null){
					rs.close();
				}
		
			}catch(Exception e){
				OpManagerLogger.printLog(1,"ELA User : addUserDataToDoc() : Exception while closing result set");
				e.printStackTrace();
			}
		}
        return usersList;
    }
    
    /**
     * Turns null into "" and otherwise trims; for example " admin " becomes "admin".
     */
    public String removeNull(String value){
        String emptyString = "";
        if(value!=null){
            return value.trim();
        }
        return emptyString;
    }
    
    public static String pgsqlUsersQueryString= "SELECT (CASE upt.DOMAINNAME WHEN 'NULL' THEN upt.USERNAME ELSE CONCAT(upt.DOMAINNAME,'\\',upt.USERNAME) END) as USERNAME, EMAILID, (CASE WHEN ('Customers' IN (select ugt.GROUPNAME from UserGroupTable ugt where ugt.USERNAME=upt.USERNAME)) THEN 'OPERATOR' WHEN ('Administrators' IN (select ugt.GROUPNAME from UserGroupTable ugt where ugt.USERNAME=upt.USERNAME)) THEN 'ADMIN' ELSE 'USERS' END) as ROLE from UserPasswordTable upt LEFT JOIN UserConfTable uct ON upt.USERID=uct.USERID LEFT JOIN LoginContactDetails lc on uct.USERID=lc.USERID";

    /**
     * Same query as the PostgreSQL form, but the Java literal "\\\\" puts two backslashes in the
     * SQL, which a MySQL string literal reads as one.
     */
    public static String mysqlUsersQueryString= "SELECT (CASE upt.DOMAINNAME WHEN 'NULL' THEN upt.USERNAME ELSE CONCAT(upt.DOMAINNAME,'\\\\',upt.USERNAME) END) as USERNAME, EMAILID, (CASE WHEN ('Customers' IN (select ugt.GROUPNAME from UserGroupTable ugt where ugt.USERNAME=upt.USERNAME)) THEN 'OPERATOR' WHEN ('Administrators' IN (select ugt.GROUPNAME from UserGroupTable ugt where ugt.USERNAME=upt.USERNAME)) THEN 'ADMIN' ELSE 'USERS' END) as ROLE from UserPasswordTable upt LEFT JOIN UserConfTable uct ON upt.USERID=uct.USERID LEFT JOIN LoginContactDetails lc on uct.USERID=lc.USERID";

    /**
     * Same logic using the + operator for string concatenation instead of CONCAT.
     */
    public static String mssqlUsersQueryString= "SELECT (CASE upt.DOMAINNAME WHEN 'NULL' THEN upt.USERNAME ELSE (upt.DOMAINNAME+'\\'+upt.USERNAME) END) as USERNAME, EMAILID, (CASE WHEN ('Customers' IN (select ugt.GROUPNAME from UserGroupTable ugt where ugt.USERNAME=upt.USERNAME)) THEN 'OPERATOR' WHEN ('Administrators' IN (select ugt.GROUPNAME from UserGroupTable ugt where ugt.USERNAME=upt.USERNAME)) THEN 'ADMIN' ELSE 'USERS' END) as ROLE from UserPasswordTable upt LEFT JOIN UserConfTable uct ON upt.USERID=uct.USERID LEFT JOIN LoginContactDetails lc on uct.USERID=lc.USERID";

    /**
     * Pushes each user from getRegisteredUsers to the event application. The boolean from
     * addUserAndIpGroups is ignored, and since that method catches its own errors, one failed user
     * does not stop the rest.
     */
    public void addUserfromOpManager(HttpServletRequest request)
    {        
        try
        {
            ArrayList<Properties> userList = getRegisteredUsers(request);
            OpManagerLogger.printLog(1, "ELACommandGen :: userList : "+userList);
            for(Properties userProps : userList)
            {
                addUserAndIpGroups(userProps);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Despite the name, nothing is returned; userPr is handed to the user thread's setProperties.
     */
    public void getUserProperties(Properties userPr)
    {
       elaUserthread.setProperties(userPr);
    }


}
