/*
 * Links OpManager to an OpStor install that shares its root directory. getOpStorDetails reads
 * OpStor's web port and transfer protocol from two XML conf files, and most other methods build on
 * that result: the running check, the FEED_LOGIN_PARAMS login row and the license call.
 * syncUserInOpStor reads OpManager users, group names and API keys from the database and writes
 * them to a CSV file under OpStor's conf folder. While doing so it fills the static
 * opmAdminUserApiKey, which notifyLicense then puts into its HTTP request, so a sync should happen
 * before a license notification.
 */
package com.calvodex.opstor;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.rss.db.DBAdaptor;
import com.adventnet.rss.db.DBPersistence;
import com.adventnet.rss.reader.FeedLoginParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OpStorUtil {
	boolean isInitialized = false;
	/**
	 * Holds the super admin's API key once getUsersFromOpManager has run, and null before that;
	 * notifyLicense reads it, and string concatenation turns a null into the text "null" in the
	 * URL.
	 */
	public static String opmAdminUserApiKey=null;
 		
	/**
	 * Treats OpStor as installed exactly when its database_params.conf exists; PureUtils.rootDir
	 * is joined with no separator here, so it is expected to end with one.
	 */
	public static boolean isOpStorInstalled(){
		String fs = File.separator;
		File f = new File(PureUtils.rootDir+"OpStor"+fs+"conf"+fs+"database_params.conf");
		return f.exists();
	}
	
	/**
	 * Decides OpStor is running by trying to bind its web port locally: if the bind fails the port
	 * is taken and true is returned; if it succeeds the socket is closed again and false is
	 * returned.
	 */
	public static boolean isOpStorRunning()
	{
		boolean isRunning=false;
		try
		{
			Properties p = OpStorUtil.getOpStorDetails();
			// A missing Port property gives parseInt a null, and the NumberFormatException is
			// caught below, so the answer falls back to false.
			int port = Integer.parseInt(p.getProperty("Port"));
			try
			{
				ServerSocket ss = new ServerSocket(port);
				ss.close();
			}
			catch(IOException ioe)
			{
				// Any IOException from the bind counts as running, for example port 8080 already
				// held by OpStor's web server.
				isRunning=true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return isRunning;
	}
	
	/**
	 * Returns Properties with "Port" from launch_variables.xml and "Protocol" from
	 * startup_server.xml; a key whose property is absent is simply not set, so getProperty returns
	 * null for it. If a file cannot be parsed, parseAndCreateDocument returns null and
	 * getDocumentElement throws a NullPointerException to the caller.
	 */
	public static Properties getOpStorDetails() throws Exception
	{
		Properties opStorProp=new Properties();		
		String port = "";
		String protocol = "";		
		Document doc = parseAndCreateDocument(PureUtils.rootDir+"OpStor/conf/startup_server.xml", false);
		Element root = doc.getDocumentElement();
		
		Document vardoc = parseAndCreateDocument(PureUtils.rootDir+"OpStor/conf/launch_variables.xml", false);
		Element varroot = vardoc.getDocumentElement();
		
				NodeList nl = varroot.getElementsByTagName("property");
				int length = nl.getLength();
				// Scans every property element, so if webserver.port appears more than once the
				// last value wins.
				for (int i = 0; i < length; i++) {
					Element el = (Element) nl.item(i);
					if(el.getAttribute("name").equals("webserver.port"))
					{						
						port = el.getAttribute("value").toString();
						opStorProp.put("Port", port);
					}
					
				}
				
				nl = root.getElementsByTagName("system_properties");
				// Only the first system_properties element is searched, and again the last
				// matching transfer.protocol wins.
				if(nl.getLength() > 0){
					Element sys_props_el = (Element)nl.item(0);
					nl = sys_props_el.getElementsByTagName("property");
					length = nl.getLength();
					for (int i = 0; i < length; i++) {
						Element el = (Element) nl.item(i);
						if(el.getAttribute("name").equals("transfer.protocol"))
						{						
							protocol = el.getAttribute("value").toString();
							opStorProp.put("Protocol", protocol);
						}						
					}
				}
		return opStorProp;	
	}	
	
	
	
	
	/**
	 * Re-reads OpStor's port and protocol and upserts the feed login row; all failures, including
	 * unreadable conf files, are logged and swallowed.
	 */
	public static void updateOpStorFeedDetails() {
		
		OpManagerLogger.printLog(1, "OpStorProcess ::updateOpStorFeedDetails");
		try {
			Properties props = OpStorUtil.getOpStorDetails();
			updateOpStorFeedLoginParams(props);
			OpManagerLogger.printLog(1, "OpStorProcess ::successfully updated FEED_URL & FEED_LOGIN_PARAMS");
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "OpStorProcess :: Exception while OpStor updateOpStorFeedDetails Invoked ",e);
		}
	}
	
		
	/**
	 * Builds a FeedLoginParams for OpStor from prop and saves it to FEED_LOGIN_PARAMS, updating
	 * the row for product "OpStor" when one exists and inserting otherwise. A missing Port makes
	 * the Integer constructor throw, which is logged and leaves the table unchanged.
	 */
	public static void updateOpStorFeedLoginParams(Properties prop) {
		
		OpManagerLogger.printLog(1, "OpStorProcess :: updateOpStorFeedLoginParams :: Method Invoked ");
		try
		{
			FeedLoginParams feedLogin = new FeedLoginParams();
			feedLogin.getFeedLoginId();
			
			String host = InetAddress.getLocalHost().getHostName();
			int port = new Integer(prop.getProperty("Port"));
			long proxyID = 0L;
			String protocol = prop.getProperty("Protocol");
			String contextpath = "/OpStor";
			String loginURL = protocol+"://"+host+":"+port;
			
			feedLogin.setProductName("OpStor");
			feedLogin.setRemoteHost(host);
			feedLogin.setRemotePort(port);
			feedLogin.setProtocol(protocol);
			feedLogin.setUserName("");
			feedLogin.setPassword("");
			feedLogin.setContextPath(contextpath);
			feedLogin.setActionClass("/j_security_check");
			feedLogin.setLabelUser("j_username");
			feedLogin.setLabelPass("j_password");	
			feedLogin.setProxyID(proxyID);
			feedLogin.setLoginUrl(loginURL);
			
			
			DBAdaptor dbadapt = new DBAdaptor(NmsUtil.relapi.getConnection());
			DBPersistence dbpers = new DBPersistence(dbadapt);
			
			// Looks up any existing row keyed by PRODUCT_NAME; reusing its feed login id makes the
			// save below an update of that row instead of a second row.
			FeedLoginParams params = (FeedLoginParams)dbpers.getRowObject("FEED_LOGIN_PARAMS", "PRODUCT_NAME", "OpStor");
			if (params != null) {
				feedLogin.setFeedLoginID(params.getFeedLoginId());
				dbpers.updateFeedLoginParams(feedLogin);
			}
			else {
				dbpers.addFeedLoginParams(feedLogin);
			}
			OpManagerLogger.printLog(1, "OpStorProcess :: updateOpStorFeedLoginParams ::successfully updated ");
		}catch (Exception ex) {
			OpManagerLogger.printErr(1, "OpStorProcess :: Exception while OpStor updateOpStorFeedDetails Invoked ",ex);
		}
	}
	
	
	/**
	 * Returns the LOGIN_URL of the FEED_LOGIN_PARAMS row whose PRODUCT_NAME matches pluginName, or
	 * the empty string when the lookup throws.
	 */
	public static String getPluginLoginURL(String pluginName) {
		String pluginLoginUrl = "";
		try{
			DataObject dObj=DataAccess.get("FEED_LOGIN_PARAMS", new Criteria(new Column("FEED_LOGIN_PARAMS", "PRODUCT_NAME"), pluginName, 0, false));
			pluginLoginUrl=(String)dObj.getFirstValue("FEED_LOGIN_PARAMS","LOGIN_URL");
		}
		catch(Exception e){
			OpManagerLogger.printErr(1, "DeviceApiHandler :: Exception while get OpStor URL ", e);
		}
		
		OpManagerLogger.printLog(1, "OpStorProcess :: pluginLoginUrl :: " +pluginLoginUrl);
		return pluginLoginUrl;
	}
	
	/**
	 * Parses the file with the builder from XmlUtil.getSafeDocumentBuilder and returns null on any
	 * failure, so callers must handle a null document.
	 */
	public static Document parseAndCreateDocument(String xmlFile, boolean ignoreComment){
		try{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setIgnoringElementContentWhitespace(true);
			docBuilderFactory.setIgnoringComments(ignoreComment);
			DocumentBuilder docBuilder = XmlUtil.getSafeDocumentBuilder();
			Document doc = docBuilder.parse(new File(xmlFile));
			return doc;
		}
		catch(Exception e){
			// A missing file and malformed XML both end here, and the caller cannot tell them
			// apart.
			return null;
		}
	}
	
	/**
	 * Syncs the OpManager users to OpStor.
	 * 
	 * 1. Read the users from OpManager
	 * 2. Store the user details in a csv file
	 */
	public static synchronized void syncUserInOpStor(){
		// Being static synchronized, this shares the class lock with notifyLicense, so a sync and
		// a license notification never run at the same time and two syncs never interleave their
		// CSV writes.
		try{
			Map<String,List<String>> userMap=getUsersFromOpManager();
			storeUsersInOpStor(userMap);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a map from each username to [password, groupname] and from "apikey#"+username to
	 * [apikey, groupname]. Non-admin rows are read first and administrator rows second, so for a
	 * username that appears in several rows the last row put wins. Exceptions are logged and
	 * whatever was gathered so far is returned.
	 */
	private static Map<String,List<String>> getUsersFromOpManager() {
		
		OpManagerLogger.printLog(1, "SyncUserFromOpManager Called ");
		Map<String,List<String>> userDetails=new HashMap<String, List<String>>();
		List<Long> userIdList=new ArrayList<Long>();
		
		Connection conn=null;
	    Statement stmt=null;
	    ResultSet rs=null;
		String sqlQuery="SELECT  ug.userid ," +
						"up.username as username ," +
						"up.password as password , " +
						"ug.groupname as groupname " +
						"FROM usergrouptable ug ,  userpasswordtable up  " +
						"WHERE up.username=ug.username and lower(ug.groupname) <> 'administrators'"; //No I18N
		
	    OpManagerLogger.printLog(1, "sqlQuery  ::"+sqlQuery); //No I18N
            try {
                conn=RelationalAPI.getInstance().getConnection();
                stmt= conn.createStatement();
                rs = stmt.executeQuery(sqlQuery);
                while (rs.next()) {
                    List<String> userDetailList=new ArrayList<String>();
                    // User ids from both queries are kept so that API keys can be generated for
                    // every user before the key query runs.
                    userIdList.add(rs.getLong("userid"));
                    userDetailList.add(rs.getString("password"));
	            	userDetailList.add(rs.getString("groupname"));
	            	userDetails.put(rs.getString("username"), userDetailList);
					
					OpManagerLogger.printLog(1, "SyncUserFromOpManager username ::"+rs.getString("username"));
                }
                
                // Admin's  querry
                sqlQuery="SELECT  ug.userid , up.username as username ,up.password as password , ug.groupname as groupname FROM usergrouptable ug ,  userpasswordtable up  WHERE up.username=ug.username and lower(ug.groupname) = 'administrators'"; //No I18N
                // Executing a new query on the same Statement closes the previous ResultSet, as
                // JDBC requires, so the earlier rows must be fully read first.
                rs = stmt.executeQuery(sqlQuery);
                while (rs.next()) {
                	List<String> userDetailList=new ArrayList<String>();
                	userIdList.add(rs.getLong("userid"));
                    userDetailList.add(rs.getString("password"));
	            	userDetailList.add(rs.getString("groupname"));
	            	userDetails.put(rs.getString("username"), userDetailList);
					
                	OpManagerLogger.printLog(1, "SyncUserFromOpManager username ::"+rs.getString("username"));
                 }
                
                
                //Getting the users apiKey
                sqlQuery="SELECT ak.apikey as apikey ,  up.username as username ,up.password as password , ug.groupname as groupname " +
                            " FROM usergrouptable ug ,  userpasswordtable up , ApiKeyToUserMap au , ApiKey ak " +
                            "WHERE up.username=ug.username and up.userid = au.userid and au.apikeyid = ak.apikeyid ";
                
                OpManagerLogger.printLog(1, "SyncUserFromOpManager SQL Query for Api key :"+sqlQuery);
                // Key generation runs before the key query so that keys created now are already
                // part of its results.
                generateApiKeyForOpmUsers(userIdList);
                
                rs = stmt.executeQuery(sqlQuery);
                
                while (rs.next()) {
                	List<String> userDetailList=new ArrayList<String>();
                    userDetailList.add(rs.getString("apikey"));
	            	userDetailList.add(rs.getString("groupname"));
	            	String userName=rs.getString("username");
	            	// The "apikey#" prefix keeps a user's key entry apart from the password entry
	            	// under the plain username in the same map.
	            	userDetails.put("apikey#"+userName, userDetailList);
					
	            	// Sets the shared static key only when the row belongs to the super admin; if
	            	// no such row is found, the earlier value stays.
	            	if(ITOMAAAUtil.getSuperAdminUserName().equals(userName))
	            		opmAdminUserApiKey=rs.getString("apikey");
	            	
                	OpManagerLogger.printLog(1, "SyncUserFromOpManager username ::"+userName +" || Apikey fetched");
                 }
                
            }
            catch(Exception e) {
            	OpManagerLogger.printLog(1, "EXCEPTION WHILE GETTING THE USER RECORD FORM OPMANGER");
                e.printStackTrace();
            }
            finally {
            	// Closing stops at the first exception, so a failing close leaves the later
            	// resources open.
            	try {
                    if (conn != null)
                        conn.close();
                     if (rs != null)
                        rs.close();
                     if (stmt != null)
                        stmt.close();
                    } 
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
		
            OpManagerLogger.printLog(1, "OpStorUtil.syncUserFromOpManager] User Maps ::"+userDetails.keySet());
		return userDetails;
	}
	
	
	/**
	 * Stores the user details in a csv file in the OpStor conf folder.
	 * 
	 * @param userList users mapped to their details
	 */
	private static void storeUsersInOpStor(Map<String, List<String>> userList) {
		OpManagerLogger.printLog(1, "Writing the Users to CSV FILE::"+userList.keySet());
		String filePath=PureUtils.rootDir+File.separator+"OpStor"+File.separator+"conf"+File.separator+"opmUsers.csv";
		
		FileWriter fileWriter=null;
		try {
			File opmUserFile=new File(filePath);
			if(opmUserFile.exists()) {
				opmUserFile.delete();
			}
			
			opmUserFile.createNewFile();
			fileWriter=new FileWriter(filePath);
			
			String content=null;
			for (Map.Entry<String,List<String>> userEntry : userList.entrySet()) {
		        // Both branches write the same form, key, first value and second value; only the
		        // meaning of the values differs between password entries and API key entries.
		        if(userEntry.getKey().toLowerCase().indexOf("apikey")==-1) {
				content=userEntry.getKey()+","+userEntry.getValue().get(0)+","+userEntry.getValue().get(1)+"\n"; // username,password,group
		        }else {
		        	content=userEntry.getKey()+","+userEntry.getValue().get(0)+","+userEntry.getValue().get(1)+"\n"; // apikey#username,apikey,group
		        }
				
				fileWriter.write(content);
			}
			fileWriter.flush();

			OpManagerLogger.printLog(1, "OpManager Users written to csv file successfully");
		}
		catch (Exception e) {
			OpManagerLogger.printLog(1, "Exception while writing the content to the csv file::"+e.getMessage());
			e.printStackTrace();
		}
		finally {
			try {
				if(fileWriter != null) {
				fileWriter.close();
			}
			}catch(IOException e) {
				OpManagerLogger.printLog(1, "Exception while Closing the file ::"+e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Notifies OpStor of the license.
	 * 
	 * @return true if OpStor answered with result=true
	 */
	public static synchronized boolean notifyLicense() {
		OpManagerLogger.printLog(1, "OpStorUtil.notifyLicense]Notify License called");
				
		boolean result = false;
		try
		{
			Properties prop = getOpStorDetails();
			String host = InetAddress.getLocalHost().getHostName();
			int port = new Integer(prop.getProperty("Port"));
			// The key comes from the last user sync; before any sync it is null and the query
			// string carries "null".
			String urlString= "/opstor/admin/listener/license?source=OpManager&authString="+opmAdminUserApiKey+"&apiKey="+opmAdminUserApiKey;
			
			// The scheme is always "http", even when the Protocol read from startup_server.xml is
			// something else.
			URL url=new URL("http",host,port,urlString);
			HttpURLConnection hc=(HttpURLConnection)url.openConnection();
			BufferedReader br=new BufferedReader(new InputStreamReader(hc.getInputStream()));
			String line=null;
			line=br.readLine();
			
			if(line!=null && line.startsWith("result=true"))
			{
				result = true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();;
			result = false;
		}
		
		OpManagerLogger.printLog(1, "OpStorUtil.notifyLicense ] Result :"+result);
		return result;
	}
	
	
	/**
	 * Asks APIKeyGenerator to check each user and generate a key if needed; a failure for one user
	 * is logged and the loop goes on with the rest.
	 */
	private static void generateApiKeyForOpmUsers(List<Long> userIdList) {
		
		OpManagerLogger.printLog(1, "OpStorUtil.generateApiKeyForOpmUsers] Generating the api for the userList :: "+userIdList);
		
		APIKeyGenerator apiKeyGenerator=new APIKeyGenerator();
		
		for(long userId :userIdList) {
			try {
				apiKeyGenerator.checkAndGenerateApiKey(userId, -1L);
			}
			catch(Exception ex) {
				OpManagerLogger.printErr(1, "OpStorUtil.generateApiKeyForOpmUsers] Exception while generating the api key for user :: "+userId, ex);
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads conf/Ports.properties under the directory given as args[0] and logs WEBSERVER_PORT; if
	 * loading fails, the property is null and "null" is logged. Calling it with no argument throws
	 * ArrayIndexOutOfBoundsException before the try block.
	 */
	public static void main(String[] args) {
		
		 String confFilePath = args[0]+File.separator+"conf"+File.separator+"Ports.properties";
         Properties tempProp = new Properties();
         try {
                        tempProp.load(new FileInputStream(new File(confFilePath)));
         } catch (Exception exc) {
        	 						String portNumber="80";
        	 						OpManagerLogger.printErr(1, "Problem in Loading Properties file", exc);
                                    exc.printStackTrace();
                    };
        String portNumber = tempProp.getProperty("WEBSERVER_PORT");
          OpManagerLogger.printLog(1, "portNumber :"+portNumber);
	}
}
