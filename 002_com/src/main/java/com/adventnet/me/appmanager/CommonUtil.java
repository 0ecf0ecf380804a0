/*
 * Static helpers for a plugin installed under the host's root directory: they resolve the plugin's
 * file locations, read build numbers and the plugin database name when the class loads, and copy
 * the host's database settings into the plugin's own config files. Static fields are set in
 * declaration order, so later fields can rely on values that earlier initializers have already
 * read. InitializeDBDetails must run first, because it fills opm_db_details, which
 * updateDatabaseDetails, ParseAndUpdateDBDetails and the JDBC helpers all read. getApmDBName picks
 * the plugin database name once, records it in Plugin.properties and a db.lock file, and later
 * calls reuse that name. The remaining helpers check ports, copy files, store a module key and
 * bring the injector info text of the two installs into line.
 */
package com.adventnet.me.appmanager;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.security.authorization.Coding;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 *  This file includes all the utility methods - used by other files 
 */

public class CommonUtil
{	
    private static final String OSNAME = System.getProperty("os.name").trim();
    
    public static boolean isWindows = false;

    public static final String PLUGIN_CONTEXT_KEY = "APM_Context";

    public static final String FS = File.separator;

    /**
     * Ends with a separator, so every path built below appends a folder name such as "conf" or
     * "working" without adding one.
     */
    public static final String APM_HOME = PureUtils.rootDir + CommonUtil.FS + "AppManager" + CommonUtil.FS; // Application Manager Home Dir
    
    public static final String APM_BUILD_NUMBER = "APM_BUILD_NUMBER";

    public static final String APM_PLUGIN_PROP_FILE_LOC = CommonUtil.APM_HOME + "conf" + CommonUtil.FS
            + "Plugin.properties";

    /**
     * The lock file's absence while install.txt exists marks the plugin's first start;
     * updateDatabaseDetails and writeAPMEarKeyToFile act only in that state.
     */
    public static final String APM_INSTALL_LOCK_FILE_LOC = CommonUtil.APM_HOME + "working" + CommonUtil.FS
            + "installed.lock";

    public static final File APM_INSTALL_LOCK_FILE = new File(CommonUtil.APM_INSTALL_LOCK_FILE_LOC);

    public static final String APM_INSTALL_TXT_FILE_LOC = CommonUtil.APM_HOME + "conf" + CommonUtil.FS + "install.txt";

    public static final File APM_INSTALL_TXT_FILE = new File(CommonUtil.APM_INSTALL_TXT_FILE_LOC);

    public final static String OPM_MYSQL_DATA_LOC = FileConstants.MYSQL_DATA_DIR;

    /**
     * Host-side properties file that buildNoFromOpManager reads for the build number the host
     * expects.
     */
    public static final String OPM_PLUGIN_PROP_FILE_LOC = FileConstants.HTML_DIR + "PlugInDetails.properties";

    /**
     * Computed during class loading from the host's PlugInDetails.properties; it is -1 when that
     * file is missing or has no usable value.
     */
    public static final int PREFERRED_PLUGIN_BUILD_NO = buildNoFromOpManager(APM_BUILD_NUMBER);

    /**
     * The same Plugin.properties path as APM_PLUGIN_PROP_FILE_LOC; actualPluginBuildNo reads it
     * and updateDBName overwrites it.
     */
    public static final File PLUGIN_FILE_LOC = new File(CommonUtil.APM_PLUGIN_PROP_FILE_LOC);
    
    public static final String BIN_LOC = APM_HOME + "bin"; // Application Manager Bin Location
    
    public static final String LOG_LOC = APM_HOME+ "logs"; // Application Manager Log Location
    
    public static final String PLUGIN_START_LOG_FILE = CommonUtil.LOG_LOC + CommonUtil.FS + "pluginStart.log";

    public static final String PLUGIN_STOP_LOG_FILE = CommonUtil.LOG_LOC + CommonUtil.FS + "pluginStop.log";
    
    public static final String APM_INJECTOR_INFO = APM_HOME + "working" + FS + "InjectorInfo.txt"; // InjectorInfo txt in working APM dir
    
    public static final String OPM_INJECTOR_INFO = PureUtils.rootDir +  File.separator + "InjectorInfo.txt"; // InjectorInfo txt in root OPM dir

    public static Properties apm_buildProps = null;
    
    public static String api_key = null;

    /**
     * Runs after the isWindows initializer above, so the flag ends up reflecting the os.name
     * check; updateInjectorInfo does nothing unless it is true.
     */
    static
    {
        if (OSNAME.toLowerCase(Locale.ENGLISH).contains("windows"))
        {
            isWindows = true;
        }
        else
        {
            isWindows = false;
        }
    }

	/**
	 * Default plugin database name. ACTUAL_PLUGIN_BUILD_NO is initialized further down and may
	 * replace it with APM_DBNAME from Plugin.properties; moving that field above this line would
	 * let this default overwrite the value read from the file.
	 */
	public static String apm_dbname = "AMDB";

    /**
     * Returns the host's expected plugin build number for the given key, falling back to "-1" when
     * the file is missing, the key is absent or its value is empty.
     */
    private static int buildNoFromOpManager(String key)
    {
    	String preferredBuildNo = "-1";
        apm_buildProps = new Properties();
        try
        {
            File file = new File(OPM_PLUGIN_PROP_FILE_LOC );
            if( file.exists() )
            {
                apm_buildProps.load(new FileInputStream(file));
                preferredBuildNo = apm_buildProps.getProperty(key, preferredBuildNo);
                OpManagerLogger.printLog(1,"Application Manager preferred build number: "+preferredBuildNo);
                if(preferredBuildNo == null || preferredBuildNo.equals(""))
                {
                	preferredBuildNo = "-1";
                }
            }
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
        // The parse runs outside the try, so a non-numeric value in the file propagates out of
        // static initialization instead of becoming -1.
        return Integer.parseInt(preferredBuildNo);
    }
    
    /**
     * Reads the installed plugin's own build number from Plugin.properties and, as a side effect,
     * loads the stored database name into apm_dbname.
     */
    private static int actualPluginBuildNo(String key)
    {
        int buildNumber = -1;
        try
        {
            
            File f = new File(APM_PLUGIN_PROP_FILE_LOC);
            if(f.exists())
            {
                Properties buildProp = new Properties();
                buildProp.load(new FileInputStream(f));
                String bNo = (String)buildProp.get(key);
                // Keeps the current apm_dbname when the file has no APM_DBNAME key; a stored value
                // is trimmed, so "amdb_central " becomes "amdb_central".
                apm_dbname = (buildProp.get("APM_DBNAME")!=null) ? ((String)buildProp.get("APM_DBNAME")).trim() : apm_dbname;
                OpManagerLogger.printLog(1,"APM_PLUGIN: Application Manager actual build number: "+bNo);
                OpManagerLogger.printLog(1,"APM_PLUGIN: Application Manager db name: "+apm_dbname);
                // A missing key yields 10820, while a missing file leaves -1; a non-numeric value
                // is caught below and also leaves -1.
                buildNumber = Integer.parseInt(bNo!=null?bNo:"10820");
            }
        }
        catch (Exception e)
        {
        	OpManagerLogger.printLog(1,"APM_PLUGIN: Application Manager Plug-In is not Started");
            e.printStackTrace();
        }
        return buildNumber;
    }
    
    /**
     * Declared after apm_dbname and before PLUGIN_BUILD_NO_ABOUT_PROPS, because fetchBuildNumber
     * falls back to this value and must see it already set.
     */
    public static final int ACTUAL_PLUGIN_BUILD_NO = actualPluginBuildNo(APM_BUILD_NUMBER);
    public static final int PLUGIN_BUILD_NO_ABOUT_PROPS = fetchBuildNumber();
    
    /**
     * Reads product.build.number from the plugin's About.properties; a missing key falls back to
     * ACTUAL_PLUGIN_BUILD_NO, while a missing file or a non-numeric value gives -1.
     */
    public static int fetchBuildNumber()
    {
    	int buildNumber = -1;
        try
        {
            
            File f = new File(CommonUtil.APM_HOME+"conf"+CommonUtil.FS+"About.properties");
            if(f.exists())
            {
                Properties buildProp = new Properties();
                buildProp.load(new FileInputStream(f));
                String bNo = (String)buildProp.get("product.build.number");
                OpManagerLogger.printLog(1,"APM_PLUGIN: Application Manager build number from About.properties: "+bNo);
                buildNumber = Integer.parseInt(bNo!=null?bNo:String.valueOf(ACTUAL_PLUGIN_BUILD_NO));
                OpManagerLogger.printLog(1,"APM_PLUGIN: Application Manager build number from About.properties: "+buildNumber);
            }
        }
        catch (Exception e)
        {
        	OpManagerLogger.printLog(1,"APM_PLUGIN: Application Manager Plug-In is not Started");
            e.printStackTrace();
        }
        return buildNumber;
    }
    
    /**
     * Built once at class load from the two build numbers, so it shows the values read at startup.
     */
    public static final String MSG_BUILD_NOT_COMPATIBLE = "The current plugin build no "+ACTUAL_PLUGIN_BUILD_NO+" is not compatible with the current version of OpManager. The preferred plugin build no is "+PREFERRED_PLUGIN_BUILD_NO;
    /**
     * Holds "pgsql" until InitializeDBDetails maps the host's database type to "pgsql", "mysql" or
     * "mssql".
     */
    public static String opm_dbtype    = "pgsql";
	
	/**
	 * Shared connection settings keyed "dbUser", "dbPass", "dbHost", "dbPort", "dbDriver",
	 * "opmDbType", "dbURL", "dbName" and the optional "rousername", "rouserpass" and "dbDomain"; a
	 * Hashtable rejects null values, hence the null checks before optional puts.
	 */
	public static Hashtable<String, String> opm_db_details = new Hashtable<String, String>();
		
	/**
	 * True only when Plugin.properties exists and either the install lock or install.txt is
	 * present.
	 */
	public static boolean isAppManagerInstalled()
	{
        if ((PLUGIN_FILE_LOC.exists()) && (CommonUtil.APM_INSTALL_LOCK_FILE.exists() || CommonUtil.APM_INSTALL_TXT_FILE.exists()))
        {
            return true;
        }     
        return false;
	}

	/**
	 * Reads the host's database parameters file and caches its connection details in
	 * opm_db_details and opm_dbtype; any failure is logged and leaves the map partly filled.
	 */
	public static void InitializeDBDetails() 
	{
		File dbFile = new File(FileConstants.DBPARAMS_CONF);
		String dbHost = "";
		String dbPort = "";
	    String dbDriver = "";
	    String dbUser = "";
	    String dbPass = "";
	    String dbType = "POSTGRESQL"; 
	    String dbURL = "";
		String dbName = "";
	    try
	    {
		    DBParamsParser parser = DBParamsParser.getInstance(dbFile);
	        String url = parser.getURL();
	        dbHost = url.substring(url.indexOf("//")+2, url.lastIndexOf(":")); //No I18N
	        // Matches "//dbhost:5432", and the digits after its colon become the port "5432"; a
	        // URL with no colon-and-digits match leaves the port empty.
	        Pattern p = Pattern.compile("//[^:]*:[0-9]*"); //No I18N
	        Matcher m = p.matcher(url);
	        if(m.find()) {
	        dbPort = m.group().trim().substring(m.group().trim().indexOf(":")+1); //No I18N
	        }
	        dbDriver = parser.getDriverName();
	        dbUser = parser.getUserName();
	        // Defaults a null password to the empty string, since a Hashtable cannot store null;
	        // ParseAndUpdateDBDetails later treats an empty password as "none".
	        dbPass = parser.getPassword()!=null?parser.getPassword():dbPass;
	        dbURL = parser.getURL();
	        dbType = parser.getDatabaseName();
			dbName = parser.getDBName();
	        OpManagerLogger.printLog(1,"APM_plugin: opm db type from database_parms.conf: "+dbType); 
	        // "POSTGRESQL" gives "pgsql" and "MYSQL" gives "mysql"; every other type name is
	        // treated as "mssql".
	        opm_dbtype = dbType.equalsIgnoreCase("POSTGRESQL")?"pgsql":(dbType.equalsIgnoreCase("MYSQL")?"mysql":"mssql"); //No I18N
	        OpManagerLogger.printLog(1,"APM_plugin: opm db type:"+opm_dbtype);        
	        
	        opm_db_details.put("dbUser",dbUser); //No I18N
	        opm_db_details.put("dbPass",dbPass); //No I18N
	        opm_db_details.put("dbHost",dbHost); //No I18N
	        opm_db_details.put("dbPort",dbPort); //No I18N
	        opm_db_details.put("dbDriver",dbDriver); //No I18N
	        opm_db_details.put("opmDbType",opm_dbtype); //No I18N
			opm_db_details.put("dbURL",dbURL); //No I18N
			opm_db_details.put("dbName",dbName);
			
			String rousername = parser.getROUserName();
			String rouserpass = parser.getROPassword();

			// The read-only credentials are stored only when present, because Hashtable.put throws
			// on null.
			if(rousername != null)
			{
				opm_db_details.put("rousername", rousername); // NO I18N
			}

			if(rouserpass != null)
			{
				opm_db_details.put("rouserpass", rouserpass); // NO I18N
			}

	        String dbDomain = parser.getDomainName();
	        if (dbDomain != null && !dbDomain.trim().equals("")) {
	        	opm_db_details.put("dbDomain",dbDomain);       }
	    }
	    catch (Exception e1)
	    {
	    	OpManagerLogger.printLog(1,"APM_PLUGIN: Not able to get OPM DB details for APM Plugin...");
	        e1.printStackTrace();
	    }
	}

	/**
	 * Writes the cached host database settings and locale into the plugin's install.txt (first
	 * start only), AMServer.properties and database_params.conf; opm_db_details must already be
	 * filled. An IO failure in one step skips the steps after it.
	 */
	public static void updateDatabaseDetails() {
		try
		{
			String dbHost = (String)opm_db_details.get("dbHost");
			String dbPort = (String)opm_db_details.get("dbPort");
			String dbUser = (String)opm_db_details.get("dbUser");
			String dbPass = (String)opm_db_details.get("dbPass");
			String dbDomain = (String)opm_db_details.get("dbDomain");
			String lang = NmsUtil.language;
			String country = NmsUtil.country;
			// The literal "null" and "it" fall back to "en"; once this line runs, lang can no
			// longer be "it", so country falls back to "US" only when it is the string "null".
			lang = !lang.equalsIgnoreCase("null") && !"it".equalsIgnoreCase(lang)?lang:"en";
			country = !country.equalsIgnoreCase("null") && !"it".equalsIgnoreCase(lang)?country:"US";
	        if("sp".equalsIgnoreCase(lang)){
	          lang = "es";
	          country = "ES";
	        }
	        OpManagerLogger.printLog(1,"APM_PLUGIN: update database called host:"+dbHost+" port:"+dbPort+" user"+dbUser);
	        OpManagerLogger.printLog(1,"APM_PLUGIN: Updating install.txt if this is the first time APM is starting...");
			// Runs only on the first start, before the lock file exists, and replaces install.txt
			// with a rebuilt copy holding just the keys listed below.
			if(!CommonUtil.APM_INSTALL_LOCK_FILE.exists() && CommonUtil.APM_INSTALL_TXT_FILE.exists())//install.txt file, updating only once
	        {
				try
				{
					Properties props = new Properties();
					props.load(new FileInputStream(CommonUtil.APM_INSTALL_TXT_FILE));
					BufferedReader envreader = new BufferedReader(new FileReader(CommonUtil.APM_INSTALL_TXT_FILE));

					String lines = "";
					StringBuffer linesbuffer = new StringBuffer();

					if(props.getProperty("WebServerPort")!=null)
					{
						lines += "WebServerPort=" + props.getProperty("WebServerPort")+"\n";						
					}
					if(props.getProperty("WebServerSSLPort")!=null)
					{
						lines += "WebServerSSLPort=" + props.getProperty("WebServerSSLPort")+"\n";							
					}
					// SQL Server setups also get a placeholder instance name and an auth mode,
					// "windows" when a domain is set and "sql" otherwise.
					if(opm_dbtype.equals("mssql"))
					{
						lines += "msinstance=--Named Instance--"+"\n";
						if(dbDomain !=null && !dbDomain.trim().equals(""))
						{
							lines += "mssqlauth=windows"+"\n";
						}
						else
						{
							lines += "mssqlauth=sql"+"\n";
						}
					}
					// A ServerType entry triggers the central or probe database name choice, so
					// the DATABASE line written below uses that name.
					if(props.getProperty("ServerType")!=null)
					{
						apm_dbname=getApmDBName();
						lines += "ServerType=" + props.getProperty("ServerType")+"\n";			
					}
					if(props.getProperty("AdminServerPort")!=null)
					{
						lines += "AdminServerPort=" + props.getProperty("AdminServerPort")+"\n";
					}
					if(props.getProperty("AdminServerHost")!=null)
					{
						lines += "AdminServerHost=" + props.getProperty("AdminServerHost")+"\n"; 
					}
					if(props.getProperty("ProxyConfigRequired")!=null)
					{
						lines += "ProxyConfigRequired="+props.getProperty("ProxyConfigRequired")+"\n"; 
					}
					if(props.getProperty("ProbeKey")!=null)
					{
						lines += "ProbeKey="+props.getProperty("ProbeKey")+"\n"; 
					}
					
					// A blank line separates the copied server keys from the database section
					// written next.
					linesbuffer.append(lines+"\n"); //No I18N
					lines = "DBType="+opm_dbtype+"\n";
					lines += "HOSTNAME="+dbHost+"\n";
					lines += "PORTNUMBER="+dbPort+"\n";
					// A domain login is written as domain and user joined by a backslash, for
					// example "CORP" and "svc" become "CORP\svc".
					if(dbDomain !=null && !dbDomain.trim().equals(""))
					{
						lines += "USERNAME="+dbDomain+"\\"+dbUser+"\n";
					}
					else
					{
						lines += "USERNAME="+dbUser+"\n";
					}
					lines += "DATABASE="+apm_dbname+"\n";
					lines += "Locale="+lang+"_"+country+"\n";
					lines += "am.registrationForTechnicalSupport=false\n"; //No I18N
					
					linesbuffer.append(lines); //No I18N
					byte[] b2 = linesbuffer.toString().getBytes();
		
					FileOutputStream fos = null;
					try
					{
						envreader.close(); 
						// Opening the stream truncates install.txt, so all content was collected
						// into the buffer beforehand.
						fos = new FileOutputStream(CommonUtil.APM_INSTALL_TXT_FILE);
						fos.write(b2);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						if(fos != null)
						{
							fos.close();
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
	        } 
	        OpManagerLogger.printLog(1,"APM_PLUGIN: Updating AMServer.properties of APM Plugin..."); 
	        // Rewrites AMServer.properties line by line; a missing file throws here, and the outer
	        // catch then skips the database_params.conf step too.
	        File serverprop = new File(CommonUtil.APM_HOME+"conf"+CommonUtil.FS+"AMServer.properties");
	        if(serverprop != null)
	        {
	        	OpManagerLogger.printLog(1,"APM_PLUGIN: update am server properties called");
				BufferedReader envreader = new BufferedReader(new FileReader(serverprop));
				StringBuffer buffer = new StringBuffer();
				String line = null;
	          
				// Keys are found by substring, and the first matching branch replaces the whole
				// line; unmatched lines are copied as they are.
				while((line = envreader.readLine()) != null)
				{
					if(line.indexOf("am.db.port")!=-1)
					{
						line="am.db.port="+dbPort;//No I18N 
					}
					else if (line.indexOf("am.dbport.check")!=-1)
					{
	                    line="am.dbport.check=false";//No I18N 
	                }
					else if (line.indexOf("am.dbserver.type")!=-1) 
					{
						line="am.dbserver.type="+opm_dbtype; //No I18N
					}
					else if (line.indexOf("am.edition.type")!=-1) //No I18N
					{
						line="am.edition.type=PlugIn"; 
					}
					else if (line.contains("am.server.language")) {
					  line="am.server.language="+lang; //No I18N
					}
					else if(line.contains("am.server.country")) {
					  line="am.server.country="+country; //No I18N
					}
					else if (line.contains("am.server.type") && (line.contains("MAS") || line.contains("AAM"))) {
					  apm_dbname=getApmDBName();
					}
					buffer.append(line+"\n");
				}
	          
				envreader.close();
	          
				byte[] b = buffer.toString().getBytes();
	
				FileOutputStream fos = null;
				try
				{
						envreader.close();
	    	          
						fos = new FileOutputStream(serverprop);
						fos.write(b);
				}
				catch(Exception e)
				{
	    	          e.printStackTrace();
				}
				finally
				{
					if(fos != null) { fos.close(); }
				}       
	        }

	       OpManagerLogger.printLog(1,"APM_PLUGIN: Updating database_params.conf of APM Plugin..."); 
	       // The per-type template folder is "PGSQL", "MySQL" or "MSSQL", chosen from opm_dbtype;
	       // for "mysql" the path ends in MySQL/database_params.conf.
	       String sourceFilePath = APM_HOME + "working" + FS + "conf" + FS + (opm_dbtype.equals("pgsql")?"PGSQL":(opm_dbtype.equals("mysql")?"MySQL":"MSSQL")) + FS + "database_params.conf";
	       String targetFilePath = APM_HOME + "working" + FS + "conf" + FS + "database_params.conf";
	       OpManagerLogger.printLog(1,"APM_PLUGIN: source file"+sourceFilePath);
	       BufferedReader paramreader = new BufferedReader(new FileReader(new File(sourceFilePath)));
	       StringBuffer linesbuffer = new StringBuffer();
	       String line = null;
	      
	       while((line = paramreader.readLine()) != null)
	       {
	         // Each line passes through ParseAndUpdateDBDetails, which rewrites only the url,
	         // username and password lines.
	         linesbuffer.append(ParseAndUpdateDBDetails(line,opm_dbtype)+"\n");
	       }
	            
	       byte[] b2 = linesbuffer.toString().getBytes();
	            	
	       FileOutputStream fos = null;
	       try
	       {
	        	fos = new FileOutputStream(new File(sourceFilePath));
	        	fos.write(b2);
	       }
	       catch(Exception e)
	       {
	        	e.printStackTrace();
	       }
	   	   finally
	       {
	        	if(fos != null) { fos.close(); }
	       }        		
			paramreader.close();
			// The updated template is written back to its own folder and then copied to
			// working/conf, where the plugin reads its active parameters.
			copyFile(sourceFilePath,targetFilePath);
		}
	    catch (FileNotFoundException e)
	    {
	    	e.printStackTrace();
	    }
	    catch (IOException e)
	    {
	    	e.printStackTrace();
	    }
	}
    
/**
 * Returns the plugin database name, choosing it only while db.lock is absent: role 1 appends
 * "_central", role 2 builds a probe-specific name, and other roles keep apm_dbname. It writes the
 * choice to Plugin.properties and creates db.lock, so later calls return apm_dbname, which
 * actualPluginBuildNo reloads from that file.
 */
private static String getApmDBName()
    {
	
	String probename = apm_dbname;
	
	try
	    {
		File dbLock = new File(APM_HOME + "working" + FS + "db.lock");
		
		if(!dbLock.exists())
		{
			if(NmsUtil.getServerRole()==1) // central server
			{
				probename = apm_dbname+"_central";
			}
			else if(NmsUtil.getServerRole()==2) // probe server
			{
				probename = getProbeName();
		           // Lowercases the probe name and turns spaces and dots into underscores; with
		           // apm_dbname "AMDB" and DMSID "East Site.1" the result is
		           // "AMDB_east_site_1_probe".
		           probename = (probename!=null)?probename.toLowerCase().replaceAll(" ","_").replaceAll("\\.","_"):probename;
				probename = apm_dbname+"_"+probename+"_probe";
			}
	    	// updateDBName catches its own errors, so the lock is still created even if
	    	// Plugin.properties could not be written.
	    	updateDBName(probename); 
		 
	    	dbLock.createNewFile();
		}
		return probename;
	    }
	catch(Exception e)
	    {
		e.printStackTrace();
		return probename;
		
	    }  
    }

/**
 * Returns the trimmed DMSID attribute of the first Details element in the server details XML, or
 * the empty string when none is found or parsing fails.
 */
private static String getProbeName()
{
    String probeName = "";
    try
    {
    	File file = new File(FileConstants.NOCSERVERDETAILS_XML);
        Element root = getXmlDocument(file);
        if(root != null)
        {
        	NodeList list = root.getElementsByTagName("Details");			
        	for(int i=0; i<list.getLength(); i++)
        	{
        		Node node = list.item(i);
        		if(node.getNodeType()==Node.ELEMENT_NODE)
        		{
        			Element elt = (Element)node;
        			probeName = (elt.getAttribute("DMSID").trim());
        			return probeName;
        		}
        	}
        }		
    }
    catch(Exception e)
    {
    	e.printStackTrace();
    }
    return probeName;
}

/**
 * Replaces Plugin.properties with exactly three keys: the database name, the current build number
 * and a context path of "/"; any other keys in the file are dropped.
 */
private static void updateDBName(String probename)
  {
      
      FileOutputStream out = null;
      try
      {
          Properties buildProp = new Properties();
         
          out = new FileOutputStream(PLUGIN_FILE_LOC);
          buildProp.setProperty("APM_DBNAME",probename); // No I18N
          buildProp.setProperty(APM_BUILD_NUMBER, ACTUAL_PLUGIN_BUILD_NO + ""); // No I18N
          buildProp.setProperty(PLUGIN_CONTEXT_KEY, "/"); // No I18N
          buildProp.store(out, null);
      }
      catch (Exception e) { e.printStackTrace(); } 
      finally
      {
          try
          {
              if (out != null)
              {
                  out.close();
              }
          }
          catch (IOException e) { e.printStackTrace(); }
          
      }       
  }
/**
 * Parses the file with a validating DOM builder that neither loads external general entities nor
 * expands entity references, and returns the normalized root element.
 */
public static Element getXmlDocument(File file) throws Exception{
    
    Element root = null;
    
    try
    {
    	DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        dbfactory.setValidating(true);
        // external entities are not resolved
        dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbfactory.setExpandEntityReferences(false);
        DocumentBuilder builder = dbfactory.newDocumentBuilder();
        Document doc = builder.parse(file); 
        root = doc.getDocumentElement();
        root.normalize();
        
        
    }catch(Exception e){
    	
    	// Rethrows with only the original message, so the cause's type and stack are not carried
    	// to callers.
    	throw new Exception(e.getMessage());
    	
    }
    return root;
}
	/**
	 * Rewrites one database_params.conf line to point at the plugin database on the host's server;
	 * any exception is logged and the line built so far is returned, so a line that fails midway
	 * comes back unchanged.
	 */
	private static String ParseAndUpdateDBDetails(String line, String dbType)
  {
     	try
     	{
			// Calls getApmDBName for every line; after db.lock exists this just returns
			// apm_dbname. PostgreSQL names are lowercased, for example "AMDB_central" becomes
			// "amdb_central".
			apm_dbname = getApmDBName();
			if (dbType.equals("pgsql")) {
			  apm_dbname = apm_dbname.toLowerCase();
			}
			if(line != null)
			{
			// Keeps everything up to and including "//", then inserts host, port and database name
			// from the cached settings.
			if(line.trim().startsWith("url jdbc:"))
			{
				int index =  line.indexOf("//")+2;
				StringBuffer buffer = new StringBuffer();
				buffer.append(line.substring(0,index));
				buffer.append(opm_db_details.get("dbHost") + ":" + opm_db_details.get("dbPort") + "/" + apm_dbname);
				if (line.contains("sqlserver") || dbType.equals("mssql")){
					if(opm_db_details.get("dbDomain") != null){
						buffer.append(";domain="+opm_db_details.get("dbDomain"));
						System.setProperty("msdomain",opm_db_details.get("dbDomain"));
					}
					if (((String)opm_db_details.get("dbURL")).indexOf("useNTLMv2") != -1) {
						buffer.append(";useNTLMv2=true");  
					}
					if (opm_db_details.get("dbInstance") != null && !opm_db_details.get("dbInstance").equals("--Named Instance--")) {
						buffer.append(";instance="+opm_db_details.get("dbInstance"));  
						System.setProperty("msinstance",opm_db_details.get("dbInstance"));
					}
					buffer.append(";appName=ApplicationsManager");
					// The SQL Server branch adds domain, NTLMv2, instance and application name
					// options, then keeps the text from one character before "AppModules" to the
					// end.
					buffer.append(line.substring(line.indexOf("AppModules")-1,line.length()));
				} else {
					buffer.append(line.substring(line.indexOf("?")));
				}
					
				line = buffer.toString();
				
				
			}
			// A MySQL install gets a data directory for the plugin database under the host's MySQL
			// data folder if none exists yet.
			if(!new File(OPM_MYSQL_DATA_LOC + FS + apm_dbname).exists() && dbType.equals("mysql"))
			{
				new File(OPM_MYSQL_DATA_LOC + FS + apm_dbname).mkdirs();
			}
			 // Index + 9 keeps "username" and one separator; with dbUser "svc", "username old
			 // AppModules" becomes "username svc AppModules".
			 if(line.indexOf("username") != -1 && line.indexOf("AppModules")!=-1)
			 {
				int index = line.indexOf("username")+9;
				StringBuffer buffer = new StringBuffer();
				buffer.append(line.substring(0,index));
				buffer.append(opm_db_details.get("dbUser"));
				buffer.append(line.substring(line.indexOf("AppModules")-1,line.length()));
				line = buffer.toString();
			}
			 // A non-empty password is written encoded as an encryptedpassword entry; an empty one
			 // comments the line out with a leading "#", added only once.
			 if (line.indexOf("password")!=-1 && line.indexOf("AppModules")!=-1) {
				if(!opm_db_details.get("dbPass").equals("")){	 
					StringBuffer buffer = new StringBuffer();
					buffer.append("encryptedpassword "+Coding.convertToNewBase((String)opm_db_details.get("dbPass")));
					buffer.append(line.substring(line.indexOf("AppModules")-1,line.length()));
					line = buffer.toString();
				}
				else { 				
					line =  line.startsWith("#")?line:"#"+line; 
				} 
			}
			}
     	}
     	catch(Exception e)
     	{
     		e.printStackTrace();
     	}
 		return line;
	}
    
	/**
	 * Loads the plugin auth token from the plugin database, decrypts it and stores it in
	 * AppManagerAuthUtil.apm_authToken; if several rows match, the last one wins.
	 */
	public static String getAuthTokenFromAPMDB() 
	{
		Connection conn = null;
    	PreparedStatement ps = null;
    	ResultSet rs = null;
        try
        {
        	conn = getAPMDBConnection();
        	if(conn!=null)
        	{
        	    String sql = "select * from AM_PLUGIN_AUTHKEY where TYPE='APMPLUGIN'";
        	    ps = conn.prepareStatement(sql);
		    	rs = ps.executeQuery();
		    	while(rs.next()){
					String value = rs.getString("AUTHTOKEN");
					AppManagerAuthUtil.apm_authToken =  ITOMSecurityUtil.getInstance().decrypt("APM_PLUGIN",value);		    		
		    	}
        	}
        	else
        	{
        		OpManagerLogger.printLog(1,"APM_PLUGIN: CommonUtil: Unable to connect APM DB");
        	}
        }
        catch(Exception ex)
        {
        	OpManagerLogger.printLog(1,"APM_PLUGIN: CommonUtil: Exception while fetching Authtoken from APM DB");
        	ex.printStackTrace();
        }
        finally
        {
        	closeAPMDBConnection(conn,ps,rs);
        }
        // Returns the shared field, which keeps its earlier value when the connection fails, no
        // row matches or decryption throws.
        return AppManagerAuthUtil.apm_authToken;
	}
	
	/**
	 * Opens a JDBC connection to the plugin database using the host's URL and credentials; it
	 * returns null on any failure, so callers must check the result and close it with
	 * closeAPMDBConnection.
	 */
	public static Connection getAPMDBConnection()
	{
    	Connection conn = null;
    	try
        {
    		String opm_dbURL = opm_db_details.get("dbURL");
            String dbusername = opm_db_details.get("dbUser");
            String password = opm_db_details.get("dbPass");
            String dbDriver = opm_db_details.get("dbDriver");
            String opm_dbName = opm_db_details.get("dbName");
            String apm_dbName = getApmDBName();
            String apmDBURL = opm_dbURL.replace(opm_dbName, apm_dbName);
            Class.forName(dbDriver);
            conn = DriverManager.getConnection(apmDBURL, dbusername, password);
        }
    	catch(Exception ex)
        {
    		OpManagerLogger.printLog(1,"APM_PLUGIN: CommonUtil: Exception while Connecting to APM DB");
    		ex.printStackTrace();
        }
    	return conn;
	}

	/**
	 * Closes the result set, statement and connection in that order, skipping nulls; all three
	 * share one try, so an error on an earlier close skips the later ones.
	 */
	public static void closeAPMDBConnection(Connection conn,PreparedStatement ps,ResultSet rs) 
	{
    	try
    	{    	
    		if(rs!=null)
    		{
    			rs.close();
    		}
    		if(ps!=null)
    		{
    			ps.close();
    		}
    		if(conn!=null)
    		{
    			if(!conn.isClosed()){
    				conn.close();
    			}
    		}		
    	}
    	catch(Exception ex)
    	{
    		OpManagerLogger.printLog(1,"APM_PLUGIN: CommonUtil: Exception while closing APM DB connection");
    		ex.printStackTrace();
    	}
	}



	/**
	 * Instance method that returns the plugin's USERID for a host login, or null when the plugin
	 * is not installed, no row matches or any step fails.
	 */
	public String getAPMUserIDFromDB(String userName,String domainName) 
	{
	    String apm_userID  = null;
	    	   
		if(isAppManagerInstalled())
		{
		    Connection conn     = null;
		    PreparedStatement pSt = null;
		    ResultSet rs        = null;
		    try
		    {	        
		        String opm_dbURL = opm_db_details.get("dbURL");
		        String dbusername = opm_db_details.get("dbUser");
		        String password = opm_db_details.get("dbPass");
		        String dbDriver = opm_db_details.get("dbDriver");
		        String opm_dbName = opm_db_details.get("dbName");
		        String apm_dbName = getApmDBName();
		        String apmDBURL = opm_dbURL.replace(opm_dbName, apm_dbName);
		        Class.forName(dbDriver);
		        conn = DriverManager.getConnection(apmDBURL, dbusername, password);
			    pSt = conn.prepareStatement("Select USERNAME,USERID from AM_UserPasswordTable where USERNAME=?");
			    
			    String opm_userName = userName;
			    // The string "NULL" counts as no domain; otherwise the lookup key is domain,
			    // backslash and user name.
			    if(domainName != null && !domainName.equalsIgnoreCase("NULL")) {
			    	opm_userName = domainName+"\\"+userName;
			    }
			    pSt.setString(1, opm_userName);
			    rs=pSt.executeQuery();
			    
			    // If several rows match, the last one's USERID is returned.
			    while(rs.next()){
				    apm_userID = rs.getString(2);
				}
			}
		    catch(Exception ex)
			{
				OpManagerLogger.printLog(1,"APM_PLUGIN: Exception while getting USERID from DB");
		    	ex.printStackTrace();
			}
		    finally
			{
		        try
		        {
		            if(rs!=null){rs.close();}
		            if(pSt!=null){pSt.close();}
	                if(conn!=null){conn.close();}
		        }catch(Exception e){e.printStackTrace();}
			}
		}
		return apm_userID;
	}

	/**
	 * Copies a file byte by byte with a 1 KB buffer; open and read errors reach the caller, while
	 * errors on close are ignored.
	 */
	public static void copyFile(String sourceFileArg, String destinationFileArg) throws FileNotFoundException, IOException
	{
        FileInputStream sourceFis = null;
        FileOutputStream destinationFos = null;
        File destinationFile = new File(destinationFileArg);
        try 
        {           
            // Canonical paths let links and relative paths resolve to one name; absolute paths are
            // the fallback when that fails.
            try {
                sourceFileArg = new File(sourceFileArg).getCanonicalPath();
                destinationFileArg = destinationFile.getCanonicalPath();
            }
            catch(IOException ioe) {
                    sourceFileArg = new File(sourceFileArg).getAbsolutePath();
                    destinationFileArg = destinationFile.getAbsolutePath();
            }

            // Source and target being the same file returns at once, so opening the target for
            // write never truncates the source.
            if (sourceFileArg.equals(destinationFileArg)) {
                return;
            }
            
            sourceFis = new FileInputStream(sourceFileArg);
            destinationFos = new FileOutputStream(destinationFileArg);
            
            int read = 0;
            byte[] arr = new byte[1024];
            while ((read = sourceFis.read(arr)) != -1) {
                destinationFos.write(arr, 0, read);
            }
        } 
        finally 
        {
                try 
                {
                    if (sourceFis != null) {
                            sourceFis.close();
                    }
                    if (destinationFos != null) {
                            destinationFos.close();
                    }
                } catch (IOException e) {
                    //do nothing
                }
        }
	}
	
	/**
	 * Returns WEBSERVER_PORT from the host's port properties file, or null when the key is absent
	 * or the file cannot be read.
	 */
	public static String getServerPort()
	{
	    Properties tempProp = new Properties();
	    String portNumber;
	    try 
	    {
	        tempProp.load(new FileInputStream( new File( FileConstants.PORT_PROPERTIES ) ) );
	    }
	    catch( Exception exc ) 
	    {
	        portNumber = "80";
	        exc.printStackTrace();
	    }
	    portNumber = tempProp.getProperty("WEBSERVER_PORT");

	    return portNumber;
	}
	
	/**
	 * Loads the host's NetFlowUtils.jar in its own class loader and calls PortCheckerUtil by
	 * reflection; parseXml must be invoked with server.xml before getWebServerPort on the same
	 * object. Returns null on any failure.
	 */
	public static String getOPMWebServerPort(){
	    String portNumber = null;
		try{
		    URL netflowJARURL = new File(PureUtils.rootDir + File.separator + "lib"+ File.separator+"NetFlowUtils.jar").toURL();
			URLClassLoader ucl = new URLClassLoader(new URL[]{netflowJARURL});
			String classToLoad = "com.adventnet.netflow.dbutils.PortCheckerUtil";
			Class pcUtilClass = ucl.loadClass(classToLoad);
			Object pcUtilObj = pcUtilClass.newInstance();
            Class []paramTypes = {String.class};
			java.lang.reflect.Method parseXmlMethod = pcUtilClass.getMethod("parseXml", paramTypes);
            Object[] serverxml = {PureUtils.rootDir + File.separator + "conf" + File.separator + "server.xml"};
            parseXmlMethod.invoke(pcUtilObj,serverxml);
            Method getWebServerPortMethod = pcUtilClass.getMethod("getWebServerPort");
            HashMap portMap = (HashMap)getWebServerPortMethod.invoke(pcUtilObj);
            // The HTTPS port is preferred; HTTP_PORT is used only when no HTTPS entry exists.
            if(portMap.get("HTTPS_PORT") != null){
                portNumber = (String)portMap.get("HTTPS_PORT");
            }else{
                portNumber = (String)portMap.get("HTTP_PORT");
           }
           OpManagerLogger.printLog(1,"APM_PLUGIN: OpManager Web Server port details : "+portMap);
		}catch(Exception e){
		    OpManagerLogger.printLog(1,"APM_PLUGIN: Exception while getting port number of OpManager");
		    e.printStackTrace();
		}			
		return portNumber;
	}

	/**
	 * Probes the port by binding a ServerSocket on it and releasing it at once; any IOException,
	 * whether the port is in use or the bind is refused, counts as occupied.
	 */
	public static boolean isPortOccupied(int port) 
	{
        ServerSocket ss = null;  
        try {  
              ss = new ServerSocket(port);  
              ss.close();  
              ss = null;              
              return false;
        } catch (IOException e) {  
              return true;
        }         
	}
	
	/**
	 * True only when persistence-configurations.xml names "postgres" as DBName, ignoring case, and
	 * StartDBServer is "true"; a missing value or parse error gives false.
	 */
	public static boolean isBundledPGSQL()
	{
		String persistencePath = PureUtils.rootDir + File.separator + "conf" + File.separator +  "Persistence" + File.separator + "persistence-configurations.xml";
		try
		{
			ConfigurationParser cp = new ConfigurationParser(persistencePath);
			String dbName = cp.getConfigurationValue("DBName");
			// Boolean.valueOf is true only for "true" ignoring case, so a missing entry counts as
			// false.
			boolean startDBServer = Boolean.valueOf(cp.getConfigurationValue("StartDBServer"));
			OpManagerLogger.printLog(1, "DBName ::: "+dbName);
			OpManagerLogger.printLog(1, "startDBServer ::: "+startDBServer);
			if(dbName.equalsIgnoreCase("postgres") && startDBServer)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			OpManagerLogger.printErr(1, "CommonUtil.isBundledPGSQL() :: Exception occured while parsing persistence-configurations.xml", ex);
			return false;
			
		}
	}

	/**
	 * On a host flagged as isOPM or isOPMPLUS and only during the first start, stores the plugin's
	 * module key under APM_TAG in conf/apmconfig.properties, replacing that file's contents.
	 */
	public static void writeAPMEarKeyToFile()
	{
		if((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && !CommonUtil.APM_INSTALL_LOCK_FILE.exists() && CommonUtil.APM_INSTALL_TXT_FILE.exists())
		{
			String path = PureUtils.rootDir + File.separator + "conf" + File.separator + "apmconfig.properties";
			
			try
			{
				String apm_earKey = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("APM_PLUGIN");
				Properties props = new Properties();
				props.setProperty("APM_TAG",apm_earKey);
				props.store(new FileOutputStream(path),null);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * On Windows only, copies the timestamp from the host's injector info text into the plugin's
	 * copy when the plugin's text lacks one; all errors are logged and ignored.
	 */
	public static void updateInjectorInfo() {
		try {
			if(isWindows){
				// The timestamp is a dash with four digits, five more dash-and-two-digit groups
				// and a dash with five digits, followed by optional whitespace.
				Pattern pattern = Pattern.compile("(-\\d{4}(-\\d{2}){5}-\\d{5})\\s*"); // injectorInfo Timestamp
				File apmInjectorInfo = new File(APM_INJECTOR_INFO);
				String apmDID = null;
				// Each file is read only when its canonical path lies under the expected folder,
				// plugin working folder or server.home; otherwise its content stays null.
				if(apmInjectorInfo.getCanonicalPath().startsWith(new File(CommonUtil.APM_HOME + "working").getCanonicalPath())){ // this method excuted only when apm route path is valid
					apmDID = getFileContent(apmInjectorInfo);
				}
				String opmDID = null;
				File opmInjectorInfo = new File(OPM_INJECTOR_INFO);
				if(opmInjectorInfo.getCanonicalPath().startsWith(new File(System.getProperty("server.home")).getCanonicalPath())){ // this method excuted only when opm route path is valid
					opmDID = getFileContent(opmInjectorInfo);
				}
				
			    // A null content on either side makes the matcher throw, which the outer catch
			    // absorbs, so nothing is written.
			    Matcher opmDIDValue = pattern.matcher(opmDID);
				if(!pattern.matcher(apmDID).find() && opmDIDValue.find()) {
					// Creating the writer truncates the plugin file, so its previous content must
					// already be held in apmDID.
					BufferedWriter apmInjectorInfoWriter = new BufferedWriter(new FileWriter(apmInjectorInfo));
					String opmTimeStamp = null;
					opmTimeStamp = opmDIDValue.group(1);
					try {
					    // A leading "Id read - 3-4567" entry keeps the plugin text and appends the
					    // host timestamp right after that entry; without it, the host text is
					    // written in full.
					    Pattern productId = Pattern.compile("^Id\\s*read\\s*-\\s*\\d-\\d{4}");
						Matcher matcher = productId.matcher(apmDID);
						if (matcher.find()) {
							String did = matcher.group();
							apmDID = apmDID.replace(did, did+opmTimeStamp);
						 	apmInjectorInfoWriter.write(apmDID);
						}
						else{
						apmInjectorInfoWriter.write(opmDID);
						}
						
						apmInjectorInfoWriter.flush();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					finally {
						apmInjectorInfoWriter.close();
					}
			    }
		    }		
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the whole file with "\n" after every line, or null when the file is missing or
	 * cannot be read.
	 */
	private static String getFileContent(File file) {
		String didValue = null;
		BufferedReader bufferedReader = null;
		try {
			if(file.exists()) {
				bufferedReader = new BufferedReader(new FileReader(file));
				StringBuffer buffer = new StringBuffer();
				String currentLine = null;
				while((currentLine = bufferedReader.readLine()) != null) {
					buffer.append(currentLine).append("\n");
				}
				didValue = buffer.toString();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		return didValue;
	}
	
	
	
	/**
	 * Exits with 1 when the host web port is occupied or cannot be determined, since a null port
	 * fails in parseInt, and with 0 when it is free.
	 */
	public static void main(String args[]) {
		String opmPort = getOPMWebServerPort();
	    try {
		    boolean portOccupied = isPortOccupied(Integer.parseInt(opmPort));
		    if(portOccupied){
		    	System.exit(1);
		    }
		    else{
		    	System.exit(0);
		    }
	    }
	    catch(Exception e) {
	    	e.printStackTrace();
	    	System.exit(1);
	    }
	    
	}
}
