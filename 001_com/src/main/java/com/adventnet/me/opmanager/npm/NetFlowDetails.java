/*
 * Reports the ports and login details used to reach the NetFlow side. Port values come from an
 * nfa.properties file and a server.xml whose folder depends on the working directory. Login
 * details come from the FEED_LOGIN_PARAMS table, falling back to the local web server's protocol,
 * address and port. getInstance hands out one shared instance, and its queries run on the platform
 * relational API when that is set, otherwise on a connection given to setStandAloneConnection.
 * parseXml leaves the parsed root in a field that getNFAWebServerPort reads right after, so the
 * two must run in that order.
 */
package com.adventnet.me.opmanager.npm;

import com.adventnet.me.opmanager.server.util.OpmStartupUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import com.adventnet.npm.CommonUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetFlowDetails {
	public static NetFlowDetails nfd=null;
	public static String opmProtocol=CommonUtil.opmProtocol;
	String fs=File.separator;
	Connection sConn = null;
	/**
	 * Root of the most recently parsed server.xml; it stays null if parsing failed, so
	 * getNFAWebServerPort then throws inside its try and returns its default.
	 */
	Element rootElement=null;
	public void setStandAloneConnection(Connection conn){
		sConn=conn;
	}
	/**
	 * The relational API wins whenever it is non-null; sConn is only used when NmsUtil.relapi is
	 * null.
	 */
	private Connection getConnection(){
		if(NmsUtil.relapi==null){
			return sConn;
		}else{
			return NmsUtil.relapi.getConnection();
		}
	}
	/**
	 * Closes whatever getConnection returns, so while NmsUtil.relapi is set this closes a
	 * connection from that API rather than sConn.
	 */
	public void closeStandAloneConnection() {
		try {
			if (getConnection() != null) {
				getConnection().close();
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
    public static NetFlowDetails getInstance(){
    	if(nfd==null){
    		nfd=new NetFlowDetails();
    	}
    	return nfd;
	}
    
    /**
     * Both helpers return their defaults on failure, so the result normally holds both NFA_WS_PORT
     * and NFA_LS_PORT.
     */
    public Properties getNetFlowPortValues(){
    	Properties portValues=new Properties();
		try
		{					
			portValues.setProperty("NFA_WS_PORT",getNFAWebServerPort());
			portValues.setProperty("NFA_LS_PORT",getNFAListenerPort());	
			System.out.println("Successfully obtained NetFlow Port Values " + portValues.toString());
		} catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("Error while reading NetFlow Port Values \n");
		}			
		return portValues;
    }
	/**
	 * Defaults to 9996 when the file or key is missing. From a working directory ending in bin,
	 * lib or troubleshooting the file is at ../conf/netflow; otherwise it is under
	 * NetFlow/conf/netflow. A found value is also published as a system property.
	 */
	private String getNFAListenerPort() {
		String nfport = "9996";
		String loc = System.getProperty("user.dir");
		String nfaProp = System.getProperty("user.dir")+File.separator+".."+File.separator+"conf"+File.separator+"netflow"+File.separator+"nfa.properties";
		if (!(loc.endsWith("bin") || loc.endsWith("lib") || loc.endsWith("troubleshooting"))) {
			nfaProp = System.getProperty("user.dir")+File.separator+"NetFlow"+File.separator+"conf"+File.separator+"netflow"+File.separator+"nfa.properties";

		}
		try {
			File propFile = new File(nfaProp);
			Properties props = new Properties();
			props.load(new FileInputStream(propFile));
			if (props.getProperty("NETFLOW_LISTENER_PORT") != null) {
				nfport = props.getProperty("NETFLOW_LISTENER_PORT");
				System.setProperty("NETFLOW_LISTENER_PORT", nfport);
			}
		} catch (Exception ee) {
			ee.getMessage();
		}
		return nfport;
	}
	/**
	 * Each loop pass overwrites the result, so the last Connector element wins: connectors with
	 * ports 8080 then 8443 yield 8443. It stays 8080 if parsing fails or there is no Connector.
	 */
	private String getNFAWebServerPort() {
		String webServerPort="8080";
		try{
			
			parseXml();
			NodeList nlist=rootElement.getElementsByTagName("Connector");
			for (int j = 0; j < nlist.getLength(); j++)
			{
				Node portNode = nlist.item(j);
				portNode.getAttributes();    			
				Element portElement=(Element)portNode;
				webServerPort=portElement.getAttribute("port");
			}
			return webServerPort;
		} catch(Exception e){
			e.printStackTrace();
			return webServerPort;
		} 
	}
	private void parseXml(){
	   	try {
    		String fileName="";
    		DocumentBuilderFactory factory = DocumentBuilderFactory .newInstance();
    		// external entities are never resolved while reading server.xml
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		factory.setXIncludeAware(false);
    		factory.setExpandEntityReferences(false);
    		// Same directory rule as the listener port: ../conf from bin, lib or troubleshooting,
    		// otherwise NetFlow/conf.
    		String loc = System.getProperty("user.dir");
    		
    		if(loc.endsWith("bin") || loc.endsWith("lib") || loc.endsWith("troubleshooting")){
    			fileName=System.getProperty("user.dir")+File.separator+".."+File.separator+"conf"+File.separator+"server.xml";
    		}
    		else{
    			fileName=System.getProperty("user.dir")+fs+"NetFlow"+fs+"conf"+fs+"server.xml";
    		}
    		File portFile=null;
    		portFile=new File(fileName);
    		Document document = factory.newDocumentBuilder().parse(portFile);
	 		rootElement = document.getDocumentElement();
       	} catch (Exception e) {   
       		e.getMessage();
		}
    }

	
	public Properties getNetFlowDetails() {
		
		Properties props = new Properties();
		Statement st = null;
		
		try	{
			st = getConnection().createStatement();
			String sqlString = "SELECT PROTOCOL,HOST,PORT FROM FEED_LOGIN_PARAMS WHERE PRODUCT_NAME='NetFlowAnalyzer'";
			ResultSet rs = st.executeQuery(sqlString);
			boolean found = false;
			// If several rows match, the last row's values are the ones kept.
			while(rs.next()){
    			found = true;
    			props.setProperty("PROTOCOL",rs.getString(1));
    			props.setProperty("HOST",rs.getString(2));
    			props.setProperty("PORT",String.valueOf(rs.getInt(3)));
			}
    		//if netflow not associated
    		if(!found){
        		//opmanager configurations
        		
        		OpmStartupUtil startUpProps = OpmStartupUtil.getInstance();
        		
        		// The fallback runs only when no row matched; if any call here throws, the catch
        		// below leaves props empty.
        		String protocol = NmsUtil.getProtocolName();
        		String port = startUpProps.loadPortProps().getProperty("WEBSERVER_PORT");
        		String hostName = InetAddress.getLocalHost().getHostAddress();
        		props.setProperty("PROTOCOL",protocol);
    			props.setProperty("HOST",hostName);
    			props.setProperty("PORT",port);
    		}
    	}catch(Exception e){
			e.printStackTrace();
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return props;
	}
	
	/**
	 * A bind succeeds only when nothing holds the port, so any IOException from the bind, whatever
	 * its cause, is read as running. For example, 8080 already in use gives true. A missing or
	 * non-numeric port fails before the probe and leaves false.
	 */
	public boolean isNetFlowRunning(){
    	boolean isRunning = false;
		try{
			Properties props = getNetFlowPortValues();
			int port = Integer.parseInt(props.getProperty("NFA_WS_PORT"));
			ServerSocket ss = null;	
			try{
				ss = new ServerSocket(port);
				ss.close();
				isRunning = false;
			}catch(IOException ioe){   
				isRunning = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    	return isRunning;
	}

	public boolean isNetFlowActive()
	{
		boolean found =true;
		return found;
	}
	public boolean isNetFlowInstalled(){
		return true;
	}
	/**
	 * Returns 13306 unless the database is MySQL and the query succeeds. In that case the Value
	 * column of the last row matching port% is used.
	 */
	public String getMySQLPort(){
		int mysqlPort=13306;
		String dbName=PureServerUtils.getDatabaseName();
		if(dbName.equalsIgnoreCase("MySQL")){
			Connection cn=null;
			Statement st=null;
			ResultSet rs=null;
			try{
				cn=getConnection();
				st=cn.createStatement();
				String query="show variables like 'port%'";
				rs=st.executeQuery(query);
				while(rs.next()){
					mysqlPort=rs.getInt("Value");
				}
				
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
		return String.valueOf(mysqlPort);
	}
}
