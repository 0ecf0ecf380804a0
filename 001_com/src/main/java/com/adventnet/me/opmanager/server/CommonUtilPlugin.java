/*
 * Reads and writes integration settings for external products that supply RSS feeds. Login
 * parameters live in FEED_LOGIN_PARAMS and feed addresses in FEED_URL, both reached through
 * DBPersistence; add-on key/value pairs live in AddOnProps; per-product polling intervals live in
 * an XML file under the conf directory. Save methods build a FeedLoginParams and a FeedURL from
 * caller Properties, then insert or update depending on whether a row already exists for the
 * product. Read methods turn stored rows back into Properties with their own key names, and
 * checkConnections tests a login and one feed fetch without storing anything. Most methods print
 * exceptions and return null, false, empty or partly filled results instead of throwing.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.rss.db.DBAdaptor;
import com.adventnet.rss.db.DBPersistence;
import com.adventnet.rss.reader.FeedLoginParams;
import com.adventnet.rss.reader.FeedObject;
import com.adventnet.rss.reader.FeedURL;
import com.adventnet.rss.reader.RetrieveFeed;
import com.adventnet.rss.utils.Utils;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Declares no fields, so instances keep no state between calls; each method opens its own
 * connection, query or file access.
 */
public class CommonUtilPlugin
{
    
    /**
     * Returns null when no login row exists for the NetFlow product name. If a later step throws,
     * the partly filled Properties is returned instead, because it is created before the lookup.
     * Keys are host, port, userName, password, nfaprotocol, NFAEdition and pollingInterval.
     */
    public Properties getNetFlowIntegrationParams()
    {
        Properties props = null;
        try
        {
            props = new Properties();
            
            DBAdaptor dbadapt = new DBAdaptor ( NmsUtil.relapi.getConnection());
            DBPersistence dbpers = new DBPersistence ( dbadapt );	
            FeedLoginParams feedLogin = (FeedLoginParams)dbpers.getRowObject ( "FEED_LOGIN_PARAMS","PRODUCT_NAME", "NetFlowAnalyzer" );                        
            if(feedLogin == null)
            {
                return null;
            }
             
            props.setProperty("host",feedLogin.getRemoteHost());
            props.setProperty("port",Integer.toString(feedLogin.getRemotePort()));
            props.setProperty("userName",feedLogin.getUserName());
            props.setProperty("password",feedLogin.getPassword());
            props.setProperty("nfaprotocol",feedLogin.getProtocol());
            // The edition depends only on whether a user name is stored. A non-blank name such as
            // "admin" gives Professional; null, "" or "   " gives Enterprise.
            if(feedLogin.getUserName() != null && !feedLogin.getUserName().trim().equals(""))
            props.setProperty("NFAEdition","Professional");
            else
             props.setProperty("NFAEdition","Enterprise");
            // The interval comes from the XML file, not the database. It is the last value written
            // by setPollingInterval, or 3 when no element matches.
            props.setProperty("pollingInterval",Integer.toString(getPollingInterval("NetFlowAnalyzer")));
        }
        catch(java.lang.Exception ex)
        {
            ex.printStackTrace();
        }
        return props;
    }

    /**
     * Selects AddOnProps rows whose PROPERTY equals prop and returns the VALUE column of the row
     * taken from the result as text. Any exception is printed and yields null.
     */
    public String getAddonPropValue(String prop)
    {
       try
      {
        SelectQuery sq = new SelectQueryImpl(new Table("AddOnProps"));
        sq.addSelectColumn(new Column("AddOnProps", "*"));
        Criteria selCrit=new Criteria(new Column("AddOnProps", "PROPERTY"),prop, QueryConstants.EQUAL);
        sq.setCriteria(selCrit);
        DataObject dobj=DataAccess.get(sq);
        Row dtRow=dobj.getRow("AddOnProps");
        return dtRow.get("VALUE").toString();
      }
      catch(Exception ee)
       {
       	ee.printStackTrace();
         return null;
        }
    }
    
   /**
    * True only when at least one AssetidMoidMap row has this MOID. Query errors are swallowed and
    * also return false, so false does not tell "not mapped" apart from "lookup failed".
    */
   public Boolean isDeviceToUpdate(String moid)
   {
        try
      {
        SelectQuery sq = new SelectQueryImpl(new Table("AssetidMoidMap"));
        sq.addSelectColumn(new Column("AssetidMoidMap", "*"));
        Criteria selCrit=new Criteria(new Column("AssetidMoidMap", "MOID"),moid, QueryConstants.EQUAL);
        sq.setCriteria(selCrit);
        DataObject dobj=DataAccess.get(sq);
        if(dobj.isEmpty()){
        	return false;
        }else{
          return true;
        }
      }
      catch(Exception ee)
       {
         return false;
        }
}
    /**
     * Inserts or updates the NetFlow login row and the NetFlowInterfaceFeed URL row, then stores
     * the polling interval and may start the poller. netflowPort and pollInterval must parse as
     * integers; a missing or non-numeric value throws before any write and ends in the catch.
     */
    public void addFeedLoginParameters(Properties prop)
    {
        try
        {   
            DBAdaptor dbadapt = new DBAdaptor ( NmsUtil.relapi.getConnection());
            DBPersistence dbpers = new DBPersistence ( dbadapt );	
            FeedLoginParams feedLogin = null;
            FeedURL feedUrl = null;            
            boolean addLogin = false;
            boolean addUrl = false;
            // An existing row is reused so the update keeps its login id; addLogin records that
            // the row must be inserted instead.
            feedLogin = (FeedLoginParams)dbpers.getRowObject ( "FEED_LOGIN_PARAMS","PRODUCT_NAME", "NetFlowAnalyzer" );               
                     
            if(feedLogin == null)
            {
                feedLogin = new FeedLoginParams();            
                addLogin = true;
            }
            
                String host = prop.getProperty("netflowServer");
                int port = (new Integer(prop.getProperty("netflowPort"))).intValue();
                String userName = prop.getProperty("userName");
                String password = prop.getProperty("password");
                int pollInterval = ((new Integer(prop.getProperty("pollInterval"))).intValue());
                long proxyID = 0;
                String protocol = prop.getProperty("nfaprotocol");
                String productName = "NetFlowAnalyzer";
                String loginURL = protocol+"://"+host+":"+port+"/netflow/jspui/NetworkSnapShot.jsp?callP=false";                            
            
                feedLogin.setProductName("NetFlowAnalyzer");
                feedLogin.setRemoteHost(host);
                feedLogin.setRemotePort(port);
                feedLogin.setProtocol(protocol);
                feedLogin.setUserName(userName);
                feedLogin.setPassword(password);
                feedLogin.setContextPath("/netflow");
                feedLogin.setActionClass("/netflow/j_security_check");
                feedLogin.setLabelUser("j_username");
                feedLogin.setLabelPass("j_password");
                feedLogin.setProxyID(proxyID);
                feedLogin.setLoginUrl(loginURL);
                
                String serverhost = prop.getProperty("serverhost");
                String serverport = prop.getProperty("serverport");
                // Stored without a query string, unlike the URL tested in checkConnections, which
                // appends the host, port and protocol passed as serverhost, serverport and
                // OpmProtocol.
                String feedUrlStr = protocol+"://"+host+":"+port+"/netflow/servlet/RssFeedServlet";                         
                
                // Looked up by feed name, not by login id, so one URL row per feed name is kept
                // whatever login it links to.
                feedUrl = (FeedURL)dbpers.getRowObject ( "FEED_URL","FEED_NAME", "NetFlowInterfaceFeed" );               
                           
                if(feedUrl == null)
                {
                    feedUrl = new FeedURL();
                    addUrl = true;
                }
            
                feedUrl.setFeedName("NetFlowInterfaceFeed");	
                feedUrl.setFeedUrl(feedUrlStr);		
                // Links the URL row to the login row through the id the login object holds at this
                // point.
                feedUrl.setFeedLoginID(feedLogin.getFeedLoginId());
                        
               // The login row is written before the URL row; each write is an add or an update
               // chosen by its own flag.
               if(addLogin)
               {                      
                    dbpers.addFeedLoginParams( feedLogin );
               }
               else
               {
                    dbpers.updateFeedLoginParams(feedLogin);                
               }
                
               if(addUrl)
               {
                    dbpers.addFeedUrl(feedUrl);	
                }
               else
               {
                    dbpers.updateFeedUrl(feedUrl);
                }
               
              // if the polling interval of netflow is not off, start the thread for getting feeds
               setPollingInterval(pollInterval,"NetFlowAnalyzer");
               // -1 is still written to the XML, because only 0 is mapped to the default 3. A
               // later getPollingInterval therefore returns -1, and the poller is not started
               // here.
               if( pollInterval != -1)
               {                  
                    OpManagerProcess.initializeNetFlowPoller(pollInterval);
                 }
           }
           catch(java.lang.Exception ex)
            {
                ex.printStackTrace();
            }
    }
    
     /**
      * Reads the first FEED_LOGIN_PARAMS row for the fixed product name with plain SQL. Returns an
      * empty Properties when there is no row or the query fails. Keys are protocol, host, port,
      * userName and password.
      */
     public Properties getDeviceExpertParams()
     {
        Properties props = new Properties();
        ResultSet rs = null;
        long loginID = 0;
        String query =  "select PROTOCOL, HOST, PORT, USERNAME, PASSWORD from FEED_LOGIN_PARAMS where PRODUCT_NAME = 'DeviceExpert'"; 
       
        try{
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            if (rs.next()) {
                props.setProperty("protocol",  rs.getString(1));
                props.setProperty("host",rs.getString(2));
                props.setProperty("port",rs.getString(3));
                props.setProperty("userName",rs.getString(4));
                // Only the password goes through Utils.convertFromBase; the other columns are
                // returned as stored.
                props.setProperty("password",com.adventnet.rss.utils.Utils.convertFromBase(rs.getString(5)));
             }
         }
        catch(Exception exp){
            exp.printStackTrace();
        }
        finally
        {
            try
            {
                if(rs != null)
                {
                    rs.close();
                }
            }
            catch(Exception ee)
            {
                ee.printStackTrace();
            }
        }
        return props;
     }
    /**
     * Runs the given SQL as an update and prints any failure instead of throwing. The caller gets
     * neither a row count nor an error.
     */
    private void executeQuery(String query){
        Properties domainProperties = new Properties();  
        try{              
            NmsUtil.relapi.executeUpdate(NmsUtil.relapi.getPreparedStatement(query));
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
    }
    
        /**
         * Builds fresh login and URL objects from the host, port, protocol, userName and password
         * keys, then updates or inserts depending on whether a row exists for PRODUCT_NAME. A
         * non-numeric port throws before anything is written.
         */
        public void addDeviceExpertFeedLoginParameters(Properties prop)
    {
        String PRODUCT_NAME="DeviceExpert";
        try
        {   
            FeedLoginParams feedLogin = new FeedLoginParams();            
            long feedLoginID = feedLogin.getFeedLoginId();            
                String host = prop.getProperty("host");
                int port = (new Integer(prop.getProperty("port"))).intValue();
                String userName = prop.getProperty("userName");
                String password = prop.getProperty("password"); 
                long proxyID = 0;
                String protocol = prop.getProperty("protocol");
                String loginURL = protocol+"://"+host+":"+port+"/NCMContainer.cc?j_username="+userName+"&j_password="+password+"&autologin=true";  
                                
                feedLogin.setProductName(PRODUCT_NAME);
                feedLogin.setRemoteHost(host);
                feedLogin.setRemotePort(port);
                feedLogin.setProtocol(protocol);
                feedLogin.setUserName(userName);
                feedLogin.setPassword(password);
                feedLogin.setContextPath("/");
                feedLogin.setActionClass("/j_security_check");
                feedLogin.setLabelUser("j_username");
                feedLogin.setLabelPass("j_password");
                feedLogin.setProxyID(proxyID);
                feedLogin.setLoginUrl(loginURL);
                
                DBAdaptor dbadapt = new DBAdaptor ( NmsUtil.relapi.getConnection());
                DBPersistence dbpers = new DBPersistence ( dbadapt );	
                String feedUrlStr = protocol + "://" + host + ":" + port + "/RssFeedCreator";  
                
                FeedURL feedUrl = new FeedURL();
                // Both branches below replace this id, so the value set here is never the one
                // saved.
                feedUrl.setFeedLoginID(feedLoginID);
                feedUrl.setFeedUrl(feedUrlStr);
                feedUrl.setFeedName("DeviceExpert");
                FeedLoginParams params = (FeedLoginParams)dbpers.getRowObject ( "FEED_LOGIN_PARAMS","PRODUCT_NAME", PRODUCT_NAME);                
                // For an existing row, its id is copied onto the new objects so both updates
                // target that row and the URL stays linked to it. Otherwise the login is inserted
                // first so its id can be read for the URL insert.
                if(params != null){                    
                    feedLogin.setFeedLoginID(params.getFeedLoginId());
                    dbpers.updateFeedLoginParams(feedLogin);
                    
                    feedUrl.setFeedLoginID(params.getFeedLoginId());
                    dbpers.updateFeedUrl(feedUrl);
                }
                else{
                    dbpers.addFeedLoginParams( feedLogin );
                    
                    feedUrl.setFeedLoginID(feedLogin.getFeedLoginId());
                    dbpers.addFeedUrl(feedUrl);
                }
           }
           catch(java.lang.Exception ex)
            {
                ex.printStackTrace();
            }
    }   
    
       /**
        * Returns one Properties per AddOnProps row, with keys Property and Value, in the order the
        * database returns them. On an error, the rows collected so far are returned.
        */
       public Vector getSDPAddonValues()
     {
        Vector sdInfo = new Vector();
        Properties sdpProps ;
        ResultSet rs = null;       
        String query =  "select * from AddOnProps"; 
       
        try{
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            while (rs.next()) {
                sdpProps =  new Properties();
                String property = rs.getString("property");
                sdpProps.put("Property", property);
                String value = rs.getString("value");
                sdpProps.put("Value", value);
                sdInfo.add(sdpProps);
             }
         }
        catch(Exception exp){
            exp.printStackTrace();
        }
        finally
        {            
              OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);            
        }
        return sdInfo;
     }
    
    
    /**
     * True only when exactly one row was deleted. No match, several matches or an SQLException all
     * give false.
     */
    public boolean deletePlugin(String productName)
    {
        PreparedStatement ps = null;  
        int result = -1;
        boolean flag = false;
        String query =  "delete from FEED_LOGIN_PARAMS where PRODUCT_NAME = ?";
                
        try          
        {            
          NmsUtil.relapi.getConnectionPool();
          ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);         
          ps.setString(1, productName);
          result = ps.executeUpdate();                                    
          if(result != 1)
              flag = false;
          else
              flag = true;
        }
        catch(SQLException exp){
            exp.printStackTrace();
            flag = false;
        }
        finally
        {
              OpManagerDBUtil.getInstance().closeResultSetAndStmt(null, ps);            
        }        
        return flag;        
    }
    /**
     * Returns LOGIN_ID from the first matching row, or 0 when nothing matches or the query fails.
     */
    private long getFeedLoginIDForProduct(String productName)
    {
        ResultSet rs = null;
        long loginID = 0;
        String query =  "select LOGIN_ID from FEED_LOGIN_PARAMS where PRODUCT_NAME = ?"; 
       
        try{
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1, productName);
            rs = NmsUtil.relapi.executeQuery(ps);
            if (rs.next()) {
                loginID = rs.getLong(1);
             }
         }
        catch(Exception exp){
            exp.printStackTrace();
        }
        finally
        {            
              OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);            
        }
      return loginID;  
    }        
    
    /**
     * Reads conf/NetFlowIntegrationParams.xml under PureUtils.rootDir and returns the
     * PollingInterval of the first PollingParams element whose ProductName matches prodName,
     * ignoring case. Returns 3 when none matches. Example: ProductName="netflowanalyzer" with
     * PollingInterval="5", asked for "NetFlowAnalyzer", returns 5.
     */
    public int getPollingInterval(String prodName)
    {
       int pollInt = 3; //default interval
       //get the polling parameters, the interval time
       String dir = PureUtils.rootDir + File.separator + "conf";
       String indexFileName = "NetFlowIntegrationParams.xml";
       Element root = null;
       try {
	     root = com.adventnet.me.opmanager.server.util.XmlUtil.getElement (dir + File.separator + indexFileName, false); 
	    } catch (Exception e) {
		    e.printStackTrace ();
	    }
	  NodeList list =  root.getElementsByTagName("PollingParams");
	  int len = list.getLength();
	  for (int i=0;i<len;i++){
	       Node n = list.item(i);
	       if(n.getNodeType() == Node.ELEMENT_NODE)
	       {
	           Element e = (Element) n;
	           // DOM getAttribute returns "" for a missing attribute, so elements without
	           // ProductName simply do not match.
	           String productName = e.getAttribute ("ProductName");
	           if(productName != null && productName.equalsIgnoreCase(prodName)){
	               // A non-numeric attribute makes parseInt throw NumberFormatException. It is not
	               // caught here and reaches the caller.
	               pollInt = Integer.parseInt(e.getAttribute ("PollingInterval"));
	               return pollInt;
	           }
	       }
	  }
	  return pollInt;
    }
    
    /**
     * Maps 0 to 3 and stores any other value, including -1 or other negatives, unchanged. Only the
     * first matching PollingParams element is changed. When none matches, no element is added and
     * the file is rewritten as it was.
     */
    public void setPollingInterval(int pollInterval, String prodName)
   {
       int pollInt = 3; //default interval       
       if(pollInterval != 0){
            pollInt = pollInterval;
       }
       String dir = PureUtils.rootDir + File.separator + "conf";       
       String indexFileName = "NetFlowIntegrationParams.xml";
       Document doc = null;
       Element root = null;
       try {
	     doc = com.adventnet.me.opmanager.server.util.XmlUtil.createDocument (dir + File.separator + indexFileName); 
	    } catch (Exception e) {
		    e.printStackTrace ();
	    }
	  NodeList list =  doc.getElementsByTagName("PollingParams");
	  int len = list.getLength();
	  for (int i=0;i<len;i++){
	       Node n = list.item(i);
	       if(n.getNodeType() == Node.ELEMENT_NODE)
	       {
	           Element e = (Element) n;
	           String productName = e.getAttribute ("ProductName");
	           if(productName != null && productName.equalsIgnoreCase(prodName)){
	               e.setAttribute ("PollingInterval", (String.valueOf(pollInt)));
	            break;
	           }
	       } 
	  }
	  // The whole document is saved back to the same path, even when nothing matched.
	  com.adventnet.me.opmanager.server.util.XmlUtil.saveDocument (doc, dir + File.separator + indexFileName);
	  return;
    }
    
    
    /**
     * Builds an unsaved login and feed URL from the Properties, opens a connection and fetches one
     * feed. Returns true only if both steps finish without an exception. The connection is
     * released in finally even after a failure.
     */
    public boolean checkConnections( Properties prop )
    {
        boolean flag = false;
        RetrieveFeed rf = null;
        try
        {   
                String host = prop.getProperty("netflowServer");
                int port = (new Integer(prop.getProperty("netflowPort"))).intValue();
                String userName = prop.getProperty("userName");
                String password = prop.getProperty("password");
                String opmanagerProtocol = prop.getProperty("OpmProtocol");
                // pollInterval is parsed but not used further, so a missing or non-numeric value
                // alone makes the check return false.
                int pollInterval = ((new Integer(prop.getProperty("pollInterval"))).intValue());
                long proxyID = 0;
                String protocol = prop.getProperty("nfaprotocol");
                String productName = "NetFlowAnalyzer";
                String loginURL = protocol+"://"+host+":"+port+"/netflow/jspui/NetworkSnapShot.jsp?callP=false";                            
                
                FeedLoginParams feedLogin = new FeedLoginParams();        
                feedLogin.setProductName("NetFlowAnalyzer");
                feedLogin.setRemoteHost(host);
                feedLogin.setRemotePort(port);
                feedLogin.setProtocol(protocol);
                // The text "null" or an empty name, in any case, means no user. A missing userName
                // key throws here instead, and the check returns false.
                if(userName.equalsIgnoreCase("null") || userName.equalsIgnoreCase("")){
                    userName = null;
                }
                feedLogin.setUserName(userName);
                feedLogin.setPassword(password);
                feedLogin.setContextPath("/netflow");
                feedLogin.setActionClass("/netflow/j_security_check");
                feedLogin.setLabelUser("j_username");
                feedLogin.setLabelPass("j_password");
                feedLogin.setProxyID(proxyID);
                feedLogin.setLoginUrl(loginURL);
                    
                FeedObject fo = new FeedObject();
                fo.setFeedLoginParams(feedLogin);
               //check the connection for the NetFlow server
               rf = new RetrieveFeed(fo);
               rf.initializeConnections();
                
                String serverhost = prop.getProperty("serverhost");
               String serverport = prop.getProperty("serverport");
               String urlStr = "overview.do";
               String feedUrlStr =  protocol + "://" + host + ":" + port + "/netflow/servlet/RssFeedServlet?host="+serverhost+"&port="+serverport+"&uriComp="+urlStr+"&protocol="+opmanagerProtocol;
               FeedURL feedUrl = new FeedURL();
               feedUrl.setFeedName("NetFlowInterfaceFeed");	
               feedUrl.setFeedUrl(feedUrlStr);	
               //checking the connection between NFA and OpManager
               rf.getDataAndParse(feedUrl);
               flag = true;
            }
            catch(java.lang.Exception ex)
            {                       
                ex.printStackTrace();
            }
            finally
            {                
              if(rf != null)
              {
                  rf.releaseConnection();
              }
            }                   
           return flag; 
    }  
    
    /**
     * Returns null when no login row exists for productName. Otherwise returns host, port,
     * loginUrl, contextPath and protocol, but no credentials. Unlike the other readers, this
     * method has no catch block.
     */
    public Properties getPluginProps(String productName)
    {
        Properties props = null;        
        DBAdaptor dbadapt = new DBAdaptor ( NmsUtil.relapi.getConnection());
        DBPersistence dbpers = new DBPersistence ( dbadapt );
        FeedLoginParams feedLogin = (FeedLoginParams)dbpers.getRowObject ( "FEED_LOGIN_PARAMS","PRODUCT_NAME", productName );        
        if(feedLogin != null)
        {
              props = new Properties();
              props.setProperty("host",feedLogin.getRemoteHost());
              props.setProperty("port",Integer.toString(feedLogin.getRemotePort()));
              props.setProperty("loginUrl",feedLogin.getLoginUrl());
              props.setProperty("contextPath",feedLogin.getContextPath());
              props.setProperty("protocol",feedLogin.getProtocol());
        }        
        return props;
    }
}
