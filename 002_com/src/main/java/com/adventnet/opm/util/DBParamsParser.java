/*
 * Reads a whitespace-separated database configuration file line by line and keeps the settings in
 * one shared instance: URL, driver, credentials, connection pool sizes and reconnection options.
 * Blank lines and lines starting with '#' are skipped. getInstance parses the file only on its
 * first call. refreshDBParams parses again into the same instance, so keys present in the file
 * overwrite their fields and absent keys keep earlier values. Passwords are decrypted as they are
 * read, and each URL is split into domain, database name, host, port and product database name.
 * Once an AppModules key is seen, the current URL, driver, user and password are also stored in
 * per-module tables keyed by that module string.
 */
package com.adventnet.opm.util;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.util.OPMLitePDUpdate;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.PersistenceUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBParamsParser
{
	private boolean initialized		= false;
	private String schemaName		= null;
	private String modules			= null;
	private String databaseName		= null;
	private String url				= null;
	private String driverName		= null;
	private String userName			= null;
	private String password			= null;
	private String ro_username		= null;
    private String ro_password		= null;
    private String instancename     = null;
    private String domainName       = null;
    private String databaseUrlWithDomain = null;
    private int port                = 0;
    private String dbHost           = null;
    private String productDBName    = null;
	/**
	 * These four tables are keyed by the AppModules value and are filled at the end of each parsed
	 * line.
	 */
	private Hashtable urlTable 		= new Hashtable(5);
	private Hashtable driverNameTable 		= new Hashtable(5);
	private Hashtable passwordTable 		= new Hashtable(5);
	private Hashtable userNameTable 		= new Hashtable(5);
	private int transactionalConnections	= 0;
	private int nonTransactionalConnections	= 0;
	/**
	 * Defaults that stay in effect when the key is absent or its value is not a number.
	 */
	private int reportConnections		= 10;
	private int num_be_connections			= 6;
	private int restapiConnections	= 10;
	private static DBParamsParser parser = null;
	private String dbName 				= null;
	private boolean dbReconnectionEnabled = false;
	private int dbReconnectionTimeout = 30;

    /**
     * Creates and parses the shared instance on the first call only; the file argument is ignored
     * on later calls. The method is synchronized so two first callers cannot both create and parse
     * it.
     */
    public static synchronized DBParamsParser getInstance(File file) throws IOException
	{
		if(parser == null){
			parser = new DBParamsParser();
			parser.getDatabaseParams(file);
		}
		return parser;
	}

	/**
	 * Parses again without clearing anything first, so values from a previous parse survive unless
	 * the file sets them again.
	 */
	public synchronized void refreshDBParams(File file) throws IOException{
		getDatabaseParams(file);
	}

    private synchronized void getDatabaseParams(File file) throws IOException
	{
    	String line = null;
		BufferedReader din 	= new BufferedReader(new InputStreamReader(openFile(file)));
		try
		{
			while ((line = din.readLine()) != null)
			{
				// startsWith checks the untrimmed line, so an indented '#' line reaches getData,
				// where its tokens are compared against the keys like any others.
				if(line.trim().equals("") || line.startsWith("#"))
				{
					continue;
				}
				getData(line);
			}
		}
		finally
		{
			din.close();
		}
	}

	/**
	 * Compares each token against every key. Keys such as "url" or "password" take the next token
	 * as their value, and that value is consumed so it is never itself tested as a key. The
	 * "ro_username=", "ro_password=", "username=" and "password=" forms carry the value in the
	 * same token. A key at the end of a line with no value makes nextToken throw
	 * NoSuchElementException, which leaves getDatabaseParams, except in the encryptedpassword
	 * branch, which catches it.
	 */
	private void getData(String line)
	{
		String str = null;
		StringTokenizer stok = new StringTokenizer(line);
		while (stok.hasMoreTokens())
		{
			str = (String)stok.nextToken();
			if (str.equals("schemaname"))
			{
				schemaName = (String)stok.nextToken();
			}
			if (str.equals("databasename"))
			{
				// The database name is stored upper-cased; setDatabaseName stores its argument
				// unchanged.
				databaseName = (String)stok.nextToken().toUpperCase();
			}
			if (str.equals("url"))
			{
				splitUrlAndDomainName((String)stok.nextToken());
			}
			if (str.equals("AppModules"))
			{
				modules = (String)stok.nextToken();
			}
			if (str.equals("drivername"))
			{
				driverName = (String)stok.nextToken();
			}
			if (str.equals("username"))
			{
				userName = (String)stok.nextToken();
			}
			if(str.startsWith("ro_username="))
			{
				ro_username = str.replaceFirst("ro_username=","");
			}
			if(str.startsWith("ro_password="))
			{
				ro_password = str.replaceFirst("ro_password=","");
				ro_password = decryptPassword(ro_password);
			}
			// "password", "password=" and "encryptedpassword" all write the same field, so
			// whichever is read last wins.
			if (str.equals("password"))
			{
				password = (String)stok.nextToken();
				password = password.trim();
				password = decryptPassword(password);
			}
			if(str.startsWith("username="))
			{
				userName = str.replaceFirst("username=","");
			}
			if(str.startsWith("password="))
			{
				password = str.replaceFirst("password=","");
				password = password.trim();
				password = decryptPassword(password);
			}
			if (str.equals("instancename"))
			{
                    instancename = (String) stok.nextToken();
			}
			
			if (str.equals("encryptedpassword"))
			{
				try{
				password = (String)stok.nextToken();
				password = password.trim();
				password = decryptPassword(password);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			}
			// An unparsable value is ignored and the previous value, 0 by default, is kept.
			if (str.equals("TRANS_CONNECTIONS"))
			{
				str = (String)stok.nextToken();
				try
				{
					transactionalConnections = Integer.parseInt(str);
				}
				catch(NumberFormatException ex)
				{
				}
			}
			if (str.equals("NON_TRANS_CONNECTIONS"))
			{
				str = (String)stok.nextToken();
				try
				{
					nonTransactionalConnections = Integer.parseInt(str);
					// A floor that depends on the server role: role 1 needs at least 24 and any
					// other role at least 100. For example, a configured 10 on role 1 becomes 24.
					if(NmsUtil.leeEnabled){
						if(NmsUtil.getServerRole() == 1 && nonTransactionalConnections < 24){			//No I18N
							nonTransactionalConnections = 24;
						}else if(NmsUtil.getServerRole() != 1 && nonTransactionalConnections < 100){		//No I18N
							nonTransactionalConnections = 100;
						}
					}
					// Each floor here only raises the value, so the result is the largest of the
					// configured value, the earlier floor and this one. With 40 data-poll threads
					// on role 1 the floor is 40 / 4 = 10; any other role needs 40.
					if (NmsUtil.isOPMLiteEdition) {
						int liteDataPoll = Scheduler.getNoOfThreadsSpecified(OPMLitePDUpdate.lite_dataPoll);
						// -1 means no thread count was specified, so the default data-poll
						// constant is used in the same way.
						if (liteDataPoll != -1) {
							if (NmsUtil.getServerRole() == 1 && nonTransactionalConnections < liteDataPoll / 4) { // No I18N
								nonTransactionalConnections = liteDataPoll / 4;
							} else if (NmsUtil.getServerRole() != 1 && nonTransactionalConnections < liteDataPoll) { // No I18N
								nonTransactionalConnections = liteDataPoll;
							}
						} else {
							if (NmsUtil.getServerRole() == 1 && nonTransactionalConnections < OPMLitePDUpdate.default_lite_dataPoll / 4) { // No I18N
								nonTransactionalConnections = OPMLitePDUpdate.default_lite_dataPoll / 4;
							} else if (NmsUtil.getServerRole() != 1 && nonTransactionalConnections < OPMLitePDUpdate.default_lite_dataPoll) { // No I18N
								nonTransactionalConnections = OPMLitePDUpdate.default_lite_dataPoll;
							}
						}
					}
				}
				catch(NumberFormatException ex)
				{
				}
			}
			if (str.equals("REPORT_CONNECTIONS"))
			{
				str = (String)stok.nextToken();
				try
				{
					reportConnections = Integer.parseInt(str);
				}
				catch(NumberFormatException nfe)
				{
					NmsLogMgr.MISCERR.fail("Exception in getting the number of report connections from database_params.conf file."+nfe,null);		//NO I18N
				}
			}
			if (str.equals("BE_NON_TRANS_CONNECTIONS"))
			{
				str = (String)stok.nextToken();
				try
				{
					num_be_connections = Integer.parseInt(str);
				}
				catch(NumberFormatException nfe)
				{
					NmsLogMgr.MISCERR.fail("Exception in getting the number of be report connections from database_params.conf file."+nfe,null);		//NO I18N
				}
			}
			if (str.equals("RESTAPI_CONNECTIONS"))
			{
				str = (String)stok.nextToken();
				try
				{
					restapiConnections = Integer.parseInt(str);
				}
				catch(NumberFormatException nfe)
				{
					NmsLogMgr.MISCERR.fail("Exception in getting the number of be restapi connections from database_params.conf file."+nfe,null);		//NO I18N
				}
			}

			if (str.equals("ENABLE_DB_RECONNECTION"))
			{
				str = (String)stok.nextToken();
				try
				{
					// Boolean.valueOf gives false for anything other than a case-insensitive
					// "true", so this catch is rarely reached.
					setDbReconnectionEnabled(Boolean.valueOf(str));
				}
				catch(Exception e){
					NmsLogMgr.MISCERR.fail("Exception in getting the ENABLE_DB_RECONNECTION value from database_params.conf file."+e,null);		//NO I18N
				}
			}

			if (str.equals("DBRECONNECTION_TIMEOUT")) // No I18N
			{
				str = (String)stok.nextToken();
				try
				{
					// An unparsable timeout is logged and the default of 30 is kept.
					setDbReconnectionTimeout(Integer.parseInt(str));
				}
				catch(NumberFormatException nfe){
					NmsLogMgr.MISCERR.fail("Exception in getting the DBRECONNECTION_TIMEOUT from database_params.conf file."+nfe,null);		//NO I18N
				}
			}
		}
		// The fields persist across lines, so once modules is set, every later line stores the
		// current values under that module again. A url line after the AppModules line therefore
		// updates that module's entry.
		if(modules != null)
		{
			if(url != null)
				urlTable.put(modules,url);
			if(driverName != null)
				driverNameTable.put(modules,driverName);
			if(userName != null)
				userNameTable.put(modules,userName);
			if(password != null)
				passwordTable.put(modules,password);
		}
	}

	public String getSchemaName()
	{
		return schemaName;
	}

	public String getDatabaseName()
	{
		return databaseName;
	}

	public void setDatabaseName(String dbname){
		databaseName = dbname;
	}

	public String getURL()
	{
		return url;
	}

	public String getDriverName()
	{
		return driverName;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getROUserName()
	{
		return ro_username;
	}
	public String getROPassword()
	{
		return ro_password;
	}
	public String getPassword()
	{
		return password;
    }
    
    public String getDomainName(){
        return domainName;
    }

    public String getDatabaseUrlWithDomain(){
        return databaseUrlWithDomain;
    }

    public String getInstanceName(){
            return instancename;
    }	

	/**
	 * Returns the table itself. setHostName swaps in a new table, so a reference obtained earlier
	 * does not see the rewritten URLs.
	 */
	public Hashtable getURLTable()
	{
		return urlTable;
	}

	public Hashtable getDriverNameTable()
	{
		return driverNameTable;
	}

	public Hashtable getUserNameTable()
	{
		return userNameTable;
	}

	public Hashtable getPasswordTable()
	{
		return passwordTable;
	}

	public int getNumberOfTransactionalConnections()
	{
		return transactionalConnections;
	}

	public int getNumberOfNonTransactionalConnections()
	{
		return nonTransactionalConnections;
	}
	/**
	 * A null host leaves everything unchanged. A new table is built instead of changing values
	 * while the keys are enumerated, and then the field is replaced.
	 */
	public void setHostName(String hostName){
		if(hostName == null){
			return;
		}
		url = changeLocalHostToGivenHostName(url, hostName);
		Hashtable newUrlTable = new Hashtable();
		Enumeration en = urlTable.keys();
		while(en.hasMoreElements()){
			String hashKey = (String)en.nextElement();
			String hashVal = (String)urlTable.get(hashKey);
			hashVal = changeLocalHostToGivenHostName(hashVal, hostName);
			newUrlTable.put(hashKey,hashVal);
		}
		urlTable = newUrlTable;
	}

	private String changeLocalHostToGivenHostName(String url, String hostName){
		int indexvalue = url.indexOf("localhost");	//No I18N
		if(indexvalue >= 0){
			url = url.substring(0,indexvalue)+hostName+url.substring(indexvalue+9);
		}
		return url;
	}

	/**
	 * When the JavaWebStart system property is set, only the file name is used, looked up as a
	 * classpath resource, and the directory is ignored.
	 */
	private static InputStream openFile(File path) throws IOException {
		InputStream ret = null;
		if (System.getProperty("JavaWebStart") != null) {
			String filename = path.getName();
			ret = DBParamsParser.class.getClassLoader().getResourceAsStream(filename);
		} else {
			ret = new FileInputStream(path);
		}
		return(ret);
	}

	public int getNumberOfReportConnections(){
		return reportConnections;
	}

	public int getNumberOfBENonTransConnections() {
		return num_be_connections;
	}
	public int getNumberOfRestAPIConnections(){
		return restapiConnections;
	}

	 /**
	  * Set only when the URL matched one of the patterns in splitUrlAndDomainName; otherwise it
	  * stays null.
	  */
	 public String getDBName(){
		return dbName;
	}

	/**
	 * Null or empty input gives "". If the isPPM system property is true, the password provider
	 * resolves the value. Otherwise CryptoUtil decrypts it with mode 2. Any exception is printed
	 * and "" is returned.
	 */
	private String decryptPassword(String encrytedPass){
		String decryptedPass = "";		
		try{
			if(null != encrytedPass && !encrytedPass.equalsIgnoreCase("")){
				if (Boolean.getBoolean("isPPM")){
					return PersistenceUtil.getDBPasswordProvider().getPassword(encrytedPass);  //No I18N
				}
				decryptedPass = CryptoUtil.decrypt(encrytedPass, 2);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return decryptedPass;
	}

    private void splitUrlAndDomainName(String databaseUrl) {
        try {
            // The raw URL is kept as given. The domain and name parsing below only fills the other
            // fields.
            url = databaseUrl;
            if (databaseUrl.indexOf(";Domain=") != -1) {
                if(databaseUrl.indexOf(";useNTLMv2=") != -1){
                    // 8 is the length of ";Domain=". With useNTLMv2 present, the domain is the
                    // text up to the next ';'. Without it, the domain is everything after the last
                    // '='.
                    domainName = databaseUrl.substring(databaseUrl.indexOf(";Domain=")+8, databaseUrl.indexOf(";",databaseUrl.indexOf(";Domain=")+8));
                }else{
                    domainName = databaseUrl.substring(databaseUrl.lastIndexOf("=")+1, databaseUrl.length());
                }
            }
            Pattern mySQL = Pattern.compile("(jdbc.*)://(.*):(\\d+)/(.*)"), msSQL = Pattern.compile("(jdbc.*)://(.*):(\\d+);(.*)");
            Matcher mat = mySQL.matcher(databaseUrl);
            Matcher mat1 = msSQL.matcher(databaseUrl);
            if(mat.matches()){
                dbName = mat.group(4);
                if(dbName.indexOf('?') != -1){
                    dbName = dbName.substring(0, dbName.indexOf('?'));
                }
                if(dbName.indexOf(";Domain=") != -1)
                    dbName = dbName.substring(0, dbName.indexOf(';'));
            }
            else if(mat1.matches()){
                dbName = mat1.group(4);
                if(dbName.indexOf("=") != -1){
                    dbName = dbName.substring(dbName.indexOf("="), dbName.length()).trim();
                }
            }

            String urlRegex = "jdbc:(jtds:sqlserver|postgresql)://?(.*):(.*)/(.*)";
            if((url.indexOf("?")!= -1) ||(url.indexOf(";")!= -1)){
                urlRegex = "jdbc:(jtds:sqlserver|postgresql)://?(.*):(.*)/(.*)(\\?|;)(.*)";
            }
            Matcher m = Pattern.compile(urlRegex).matcher(url);
            if(m.matches()){
                setDbHost(m.group(2));
                // A non-numeric port throws here. The outer catch prints it, and the host already
                // set is kept.
                setPort(Integer.parseInt(m.group(3)));
                if(databaseUrl.indexOf(";useNTLMv2=") != -1){
                    setProductDBName(m.group(4).substring(0, m.group(4).indexOf(";Domain=")));
                }else{
                    setProductDBName(m.group(4));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDbHost() {
        return dbHost;
    }

    public void setDbHost(String dbHost) {
        this.dbHost = dbHost;
    }

    public String getProductDBName() {
        return productDBName;
    }

    public void setProductDBName(String productDBName) {
        this.productDBName = productDBName;
    }

	public boolean isDbReconnectionEnabled() {
		return dbReconnectionEnabled;
	}

	public void setDbReconnectionEnabled(boolean dbReconnectionEnabled) {
		this.dbReconnectionEnabled = dbReconnectionEnabled;
	}

	public int getDbReconnectionTimeout() {
		return dbReconnectionTimeout;
	}

	public void setDbReconnectionTimeout(int dbReconnectionTimeout) {
		this.dbReconnectionTimeout = dbReconnectionTimeout;
	}
}
