/*
 * Keeps one static JDBC connection to the application-manager database and a helper that asks a
 * remote application-manager server which resources it already holds. getInstance creates the
 * singleton and, while the static connection is null, first starts the keep-alive task and then
 * opens the connection. The connection is added to the vector the task walks. Queries run on that
 * shared static connection: updateDataInAMDB for statements and getDataFromAPMDB for rows returned
 * as Object arrays. The inner maintainer runs a fixed query on each connection in the vector and
 * reschedules itself on the NmsUtil scheduler.
 */
package com.adventnet.me.opmanager.server.apminteg;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class APMIntegDBUtil
{
	 private static APMIntegDBUtil apmDBUtil = null;
	 /**
	  * This is static and shared by every caller, so each query method runs on this one
	  * connection.
	  */
	 private static Connection conn = null;
         /**
          * These are the connections the keep-alive task queries. createConnection appends to it.
          */
         private Vector conVect = new Vector();
         	
         public static APMIntegDBUtil getInstance(){
         if(apmDBUtil == null){
             
                    apmDBUtil = new APMIntegDBUtil();
               
         }
         
         // A null connection, for example after a failed open, makes the next getInstance call
         // repeat both setup steps.
         if(conn == null)
         {
	 		// The refresher runs before createConnection, so its first immediate pass sees an
	 		// empty vector and only schedules the next pass.
	 		apmDBUtil.initConnectionRefresher();
                 	apmDBUtil.createConnection();
         }
            return apmDBUtil;
       }
         
         private void initConnectionRefresher()
         {
         APMDBConnectionMaintainer cm = null;
         String queryStr = "select id from Event where id = 1";
         Scheduler sch = NmsUtil.scheduler;
         cm = APMIntegDBUtil.this.new APMDBConnectionMaintainer(conVect, sch, queryStr);
         // run is called directly rather than through the scheduler, so this executes on the
         // calling thread.
         cm.run();
       
         }
         
        private void createConnection()
        {
         try{
         	String url = "";
	 	File databaseparamconf = new File(PureUtils.rootDir + "../conf/AppManager/apm-remote/database_params.conf");
         	DBParamsParser dbParser = DBParamsParser.getInstance(databaseparamconf);
	
         	// In IT360 mode the JDBC URL is read as the raw url property of the conf file.
         	// Otherwise the parser's URL is reused with its database name swapped, e.g.
         	// ".../OpManagerDB" becomes ".../AMDB". The user name and password come from the
         	// parser in both cases.
         	if(IT360Util.isIT360)
                    {
                        Properties confprop = new Properties();
                        confprop.load(new FileInputStream(databaseparamconf));
                        url = confprop.getProperty("url");
                    }
                else
                   { String connectionString = dbParser.getURL();
                     url = connectionString.replaceAll("OpManagerDB", "AMDB");
                    }
		
         	conn = DriverManager.getConnection(url, dbParser.getUserName(), dbParser.getPassword());
                conVect.addElement(conn);
			
         }catch( Exception ex ){
             // Errors are only printed, which leaves conn null so the caller gets a null
             // connection.
             ex.printStackTrace();
         }
         }
        
        public Connection getConnection() {
        	return conn;
    }
        
        public void updateDataInAMDB(String query) throws Exception {        
        Statement stmt = null;
        stmt = APMIntegDBUtil.conn.createStatement();
        stmt.executeUpdate(query);    
        
    }
        
        /**
         * Each row becomes an Object array sized to the column count, filled from JDBC's 1-based
         * indexes. On an error, the rows read so far are returned, which may be none.
         */
        public ArrayList getDataFromAPMDB(String query) {
        ArrayList list = new ArrayList();
        ResultSet rs = null;
        Statement stmt = null;
      
        try {
            stmt = APMIntegDBUtil.conn.createStatement();
            rs = stmt.executeQuery(query);
            int colCount = rs.getMetaData().getColumnCount(); 
            while (rs.next()) {
                Object[] obj = new Object[colCount];
                for(int i=0;i<obj.length;i++){
                    obj[i]=rs.getObject(i+1);
                }
                list.add(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The statement is taken from the result set before closing, so the one actually
                // backing rs is closed.
                if(rs!=null){stmt=rs.getStatement();}
                if(stmt!=null){stmt.close();}
                if(rs!=null){rs.close();}
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }
        
         class APMDBConnectionMaintainer
         implements Runnable{

        private Vector conVect;
        Scheduler sch = null;
        public APMDBConnectionMaintainer()
        {
        }

        public APMDBConnectionMaintainer(Vector conVect, Scheduler sch, String queryStr)
        {
            this.conVect = conVect;
            this.sch = sch;
            sqlstr = queryStr;
        }

        @Override
        public void run()
        {
            try{
               // A null vector returns before the rescheduling below, which ends the chain. An
               // exception from the query is logged and the task is still rescheduled.
               if(conVect == null)
                return;
                OpManagerLogger.printLog(4, "APMDBConnectionMaintainer is called for Connection Refresh");
                doDummyQuery(conVect);
            }catch(Exception e)
            {
                OpManagerLogger.printErr(2, " Exception in APMDBConnectionMaintainer" + ((Object) (e.getMessage())), e);
                e.printStackTrace();
            }
            // reschedule itself four hours from now
            java.util.Date d = new java.util.Date();
            d = new java.util.Date(d.getTime() + 14400000L);
            sch.scheduleTask(this, d);
        }

        private String sqlstr = "select id from Event where id = 1";

        private void doDummyQuery(Vector conVect)
        {
                // Each connection runs the fixed query in its own try, so one failing connection
                // does not stop the rest. SQL errors are dropped silently.
                for(Enumeration e = conVect.elements(); e.hasMoreElements();)
                {
                    Statement stmt = null;
                    Connection con = (Connection)e.nextElement();
                    try
                    {
                        stmt = con.createStatement();
                        stmt.execute(sqlstr);
                    }
                    catch(SQLException sqlexp) { }
                    finally
                    {
                        try
                        {
                            if(stmt != null)
                                stmt.close();
                            if(con != null)
                                con.close();
                        }
                        catch(SQLException sqlexp) { }
                    }
                }
        }
         }
         
   /**
    * This method is to exclude the devices from appnames if they already existing in apmcentral..
    * @param appProps - All devices will be passed in formar of appname_ResourceType
    * @return - devices which are not existing in apmcentral
    */
   public List<String> ExcludeExistingApmObjects(List<String> appProps){
      // Returns the entries of appProps whose full "appname_ResourceType" string is absent from
      // the remote reply. It returns an empty list when no APM info is configured or the request
      // fails.
      List<String> toReturn = new ArrayList<String>();
      String ResourceTypes = "";
      // The resource types are gathered into one quoted IN list. For example, "web1_Apache",
      // "db_MySQL" and "web2_Apache" give "Apache','MySQL", so the query reads in
      // ('Apache','MySQL'). Single quotes inside a type are doubled for SQL.
      for(String nameAndType:appProps){
        String Type = nameAndType.substring(nameAndType.indexOf("_")+1).replace("'", "''");
        String concat = ResourceTypes=="" ? "" : "','";
        // A type is appended only when its text does not already occur in the accumulated string,
        // so repeats like the second "Apache" are added once.
        if(ResourceTypes.indexOf(Type)==-1){
            ResourceTypes = ResourceTypes+concat+Type;
        }
      }
      try{
         Properties respProps = null;
         Properties apmInfo = OpManagerUtil.getInstance().getAPMInfo();
         if (apmInfo == null || apmInfo.isEmpty() ){return toReturn;}
         StringBuffer url = new StringBuffer(apmInfo.getProperty("protocol"));
         url.append("://").append(apmInfo.getProperty("host")).append(":").append(apmInfo.getProperty("port"));
         String action = "getValueFromAPMDB";
         String query = "select RESOURCENAME,amr.RESOURCETYPE as RESOURCETYPE from AM_ManagedObject amo  join  AM_ManagedResourceType amr on  amo.TYPE=amr.RESOURCETYPE where amr.RESOURCETYPE in ('"+ResourceTypes+"')";
         // The SQL is URL-encoded because it travels as the query parameter of a GET to the remote
         // utilities servlet.
         query = URLEncoder.encode(query);
         url.append("/servlets/IT360UtilitiesServlet?action=").append(action).append("&query=").append(query);
         String urlString1 = url.toString();
         URL url1 = null;
         // This local HTTP connection is unrelated to the static JDBC connection.
         HttpURLConnection conn = null;
         List<String> devicesList = new ArrayList<String>();
         try
            {
                url1 = new URL(urlString1);
                conn = (HttpURLConnection) url1.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(true);
                conn.connect();
                respProps = new Properties();
                // The reply is parsed as a Java properties stream. Only the values are kept, and
                // the keys are ignored.
                respProps.load(conn.getInputStream());
                String key = null;
                String name = null;
                Enumeration e = respProps.keys();
                while(e.hasMoreElements()){
                    key = (String) e.nextElement();
                    name = respProps.getProperty(key);
                    devicesList.add(name);
                }
                // The comparison uses the caller's whole "name_type" strings against the returned
                // values, and the original order of appProps is kept.
                for(String resourceName : appProps){
                    if(!devicesList.contains(resourceName))
                        toReturn.add(resourceName);
                }
            }
         catch (Exception e) {
                e.printStackTrace();
               
            }
      }catch(Exception e){
          e.printStackTrace();
         }
      
        
      return toReturn;
   }       	
	
	
}
