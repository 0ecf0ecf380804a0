/*
 * Lazily created singleton that collects EventLog integration details once, at construction, and
 * only when EventLog's conf/server.xml exists under the root directory. It reads the web-server
 * port from server.xml and the listener port from build.properties. It queries FEED_LOGIN_PARAMS
 * for EventLogAnalyzer rows, probes whether the web-server port is already bound, derives the
 * database port from the DB URL, takes the protocol from CommonUtil and looks up the fim hosts tab
 * row in TabItems. Results are cached in fields; getEventLogDetails and isEventLogActive query
 * again while their cached value is empty or false.
 */
package com.adventnet.me.opmanager.ela;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EventLogDetails {

	public static EventLogDetails eld = null;
	String fs = File.separator;
	Connection sConn = null;
	Element rootElement = null;
	/**
	 * Static, but rewritten by the constructor; when server.xml is missing it stays false and the
	 * cached fields stay null or false.
	 */
	private static boolean isELAInstalled = false;
	private Properties elaPortValues = null;
	private Properties elaDetails = null;
	private boolean checkELAStatus=false; 
	private boolean elaRunStatus = false;
	private String dbPort=null;
	private String opmProtocol=null;
	private String fimPosition = null;
	
	private EventLogDetails()
	{
		isELAInstalled = new File(PureUtils.rootDir+File.separator+"EventLog"+File.separator+"conf"+File.separator+"server.xml").exists();

		if (isELAInstalled)
		{
			elaPortValues = getEventlogPortValues();
			elaDetails = getELADetails();
			checkELAStatus=isELAActive();
			// Must run after getEventlogPortValues, because isELARunning reads the cached
			// elaPortValues.
			elaRunStatus = isELARunning();
			dbPort=getMySQLPortValue();
			opmProtocol=CommonUtil.getInstance().getOpmProtocol();
			fimPosition = findFimPosition();
		}
	}

	public boolean isEventLogInstalled()
	{
		return isELAInstalled;
	}

	public String getFimPosition(){
		return fimPosition;
	}

	public String getOpmProtocol()
	{
		return opmProtocol;
	}

	public Properties getELAPortValues()
	{
		return elaPortValues;
	}

	public Properties getEventLogDetails()
	{
		// Queries again while the cache is null or empty, so a row added after startup is picked
		// up on a later call.
		if(elaDetails==null || elaDetails.isEmpty())
		{
			elaDetails=getELADetails();
		}
		return elaDetails;
	}
	
	public boolean isEventLogActive()
	{
		// Only a false result is retried; once true, it stays cached.
		if(!checkELAStatus)
		{
			checkELAStatus=isELAActive();
		}
		return checkELAStatus;
	}
	
	public boolean isEventLogRunning()
	{
		return elaRunStatus;
	}
	
	public String getMySQLPort()
	{
		return dbPort;
	}
	
	public synchronized static EventLogDetails getInstance()
	{
		if(eld == null)
		{
			eld = new EventLogDetails();
			
		}
		return eld;
	}

	public void setStandAloneConnection(Connection connection) {
		sConn = connection;
	}

	private Connection getConnection() {
		// When NmsUtil.relapi is null, the connection given to setStandAloneConnection is used
		// instead.
		if (NmsUtil.relapi == null) {
			return sConn;
		} else {
			return NmsUtil.relapi.getConnection();
		}
	}

	public void closeStandAloneConnection() {
		try {
			if (getConnection() != null)
				getConnection().close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	private Properties getEventlogPortValues()
	{
		Properties p = new Properties();
		try{
			// If setting either value fails, the error is logged and whatever was already set is
			// returned.
			p.setProperty("ELA_WS_PORT", getELAWebServerPort());
			p.setProperty("ELA_LS_PORT", getELAListenerPort());

			OpManagerLogger.printLog(1,"Successfully obtained EventLog Port Values "+p.toString());
		}catch(Exception e)
		{
			OpManagerLogger.printLog(1,"Error while reading EventLog Port Values \n");
		}
		return p;
	}

	private Properties getELADetails()
	{
		Statement statement = null;
		ResultSet resultset = null;
		Properties prop = new Properties();
		try
		{
			// Uses NmsUtil.relapi directly; if it is null, the resulting NullPointerException is
			// caught and empty properties are returned.
			statement = NmsUtil.relapi.getConnection().createStatement();
			String sqlString = "SELECT PROTOCOL,HOST,PORT FROM FEED_LOGIN_PARAMS WHERE PRODUCT_NAME='EventLogAnalyzer'";
			resultset = statement.executeQuery(sqlString);
			boolean found = false;
			// With several matching rows, each row overwrites the same keys, so the values from
			// the last row win.
			while(resultset.next()) {
				found = true;
				prop.setProperty("PROTOCOL", resultset.getString(1));
				prop.setProperty("HOST", resultset.getString(2)); 
				prop.setProperty("PORT", String.valueOf(resultset.getInt(3)));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally {
			try {
				if (statement != null) {
					statement.close();
				}
				if (resultset != null) {
					resultset.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return prop;
	}
	private boolean isELAActive()
	{
		Statement statement = null;
		ResultSet resultset = null;
		boolean found = false;
		try
		{
			statement = NmsUtil.relapi.getConnection().createStatement();
			String s = "SELECT PROTOCOL,HOST,PORT FROM FEED_LOGIN_PARAMS WHERE PRODUCT_NAME='EventLogAnalyzer'";
			resultset = statement.executeQuery(s);
			// Active means at least one EventLogAnalyzer row exists; any query error gives false.
			if(resultset.next()) {
				found = true;
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		finally {
			try {
				if (statement != null) {
					statement.close();
				}
				if (resultset != null) {
					resultset.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return found;
	}


	private String getELAListenerPort()
	{
		String elaport = "5001"; 
		String loc = System.getProperty("user.dir");
		OpManagerLogger.printLog(1,"location = "+loc);
		FileInputStream fis=null;
		String elaProp = System.getProperty("user.dir")+fs+".."+fs+"troubleshooting"+fs+"build.properties";
		// When the working directory ends in bin, lib or troubleshooting, the ../troubleshooting
		// path is kept. For example, /opt/x/bin gives
		// /opt/x/bin/../troubleshooting/build.properties; otherwise the EventLog/troubleshooting
		// path under the working directory is used.
		if ((loc.endsWith("bin")) || (loc.endsWith("lib")) || (loc.endsWith("troubleshooting")))
		{
		}
		else
		{ 
			elaProp = System.getProperty("user.dir")+fs+"EventLog"+fs+"troubleshooting"+fs+"build.properties"; 
		}
		try{
			File propFile = new File(elaProp);
			Properties p = new Properties();
			fis=new FileInputStream(propFile);
			p.load(fis);
			if(p.getProperty("EVENTLOG_LISTENER_PORT")!=null)
			{
				elaport = p.getProperty("EVENTLOG_LISTENER_PORT");
				// Only a port found in the file is published as a system property; the 5001
				// default is not.
				System.setProperty("EVENTLOG_LISTENER_PORT", elaport);
			}
		}catch(Exception ee)
		{
			// Read failures are swallowed and the default is kept.
			String s = ee.getMessage();
		}
		finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return elaport;
	}

	private String getELAWebServerPort()
	{
		String webServerPort = "8400"; 
		try
		{
			parseXml();
			// If parseXml failed and rootElement is null, the NullPointerException is caught and
			// 8400 is returned.
			NodeList nodelist = rootElement.getElementsByTagName("Connector");
			for(int i = 0; i < nodelist.getLength(); i++) 
			{
				Node node = nodelist.item(i);
				node.getAttributes();
				Element element = (Element)node;
				// Each Connector overwrites the previous one, so the last Connector's port wins; a
				// Connector without a port attribute yields an empty string.
				webServerPort = element.getAttribute("port");
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return webServerPort;
	}
	private void parseXml()
	{
		try {
			String fileName = "";
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off before any parsing.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			File portFile = new File("");
			String loc = System.getProperty("user.dir");  
			// Same working-directory rule as getELAListenerPort, here resolving to
			// conf/server.xml.
			if ((loc.endsWith("bin")) || (loc.endsWith("lib")) || (loc.endsWith("troubleshooting")))
			{
				fileName = System.getProperty("user.dir")+fs+".."+File.separator+"conf"+fs+"server.xml";
			}else {
				fileName = System.getProperty("user.dir")+fs+"EventLog"+File.separator+"conf"+fs+"server.xml";
			}
			portFile = new File(fileName);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(portFile);
			rootElement = document.getDocumentElement();
		}
		catch(Exception e) {
			String s = e.getMessage();
		}


	}

	private boolean isELARunning()
	{
		boolean isRunning = false;

		try{
			Properties p = getELAPortValues();
			int port = Integer.parseInt(p.getProperty("ELA_WS_PORT"));
			try 
			{
				// The bind succeeds only if the port is free; an IOException is taken to mean
				// EventLog is already listening. A missing or non-numeric port gives
				// NumberFormatException, which is caught, so the result is false.
				ServerSocket ss = new ServerSocket(port);
				ss.close();
			} catch (IOException ioe) {
				isRunning = true;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return isRunning;
	}

	public String getMySQLPortValue() 
	{
		String mysqlPort = "13306";
		String dbName = PureServerUtils.getDatabaseName();
		try{
			// Only MySQL or POSTGRESQL databases are parsed; any other name, or an exception such
			// as a null dbName, keeps 13306.
			if (dbName.equalsIgnoreCase("MySQL") || (dbName.equalsIgnoreCase("POSTGRESQL")))
			{
				DBParamsParser dbParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
				String dbUrl = dbParser.getURL();
				int i = dbUrl.lastIndexOf(":");
				int j = dbUrl.lastIndexOf("/");
				// port lies between the last ':' and the last '/'
				dbUrl = dbUrl.substring(i + 1,j);
				mysqlPort = dbUrl;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mysqlPort;
	}
	
	private String findFimPosition(){
		String fimPost = null;
		try{
		SelectQuery tabQuery = new SelectQueryImpl(new Table("TabItems"));
		tabQuery.addSelectColumn(new Column("TabItems","*"));
		String fimUrl = "webclient.ela.tab.fimHosts";
		// Matches the NAME column against the fim hosts tab key.
		Criteria crit = new Criteria(new Column("TabItems","NAME"),fimUrl,0);
		tabQuery.setCriteria(crit);
		long position = 0;
		DataObject dao = DataAccess.get(tabQuery);
		if(!dao.isEmpty()) {
			Row fimRow = dao.getFirstRow("TabItems");
			// The ID is taken from the first matching row; the method returns null when there is
			// no row or any error occurs.
			position = (Long)fimRow.get("ID");
			fimPost = Long.toString(position);
		}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return fimPost;
	}
}
