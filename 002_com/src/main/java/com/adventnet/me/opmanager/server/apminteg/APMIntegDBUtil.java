/*
 * Gives the rest of the APM integration one shared JDBC connection to the APM database (AMDB) for
 * reads and updates. getInstance builds the singleton and, while the static connection is still
 * null, starts a refresher and then opens the connection. The opened connection is also added to
 * conVect, the vector the refresher walks. The refresher is a scheduler task that runs a fixed
 * query over conVect and schedules itself again four hours later. getDataFromAPMDB turns each
 * result row into an Object array, while updateDataInAMDB runs a statement and lets its exceptions
 * reach the caller.
 */
package com.adventnet.me.opmanager.server.apminteg;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class holds the connection to the APM database (AMDB) and executes
 * queries and updates on it.
 * 
 */
public class APMIntegDBUtil {

	private static APMIntegDBUtil apmDBUtil = null;

	/**
	 * Static and shared by every caller; it stays null when createConnection fails, so the next
	 * getInstance call tries again.
	 */
	private static Connection conn = null;
	
	/**
	 * The same Vector instance is handed to APMDBConnectionMaintainer, so connections added here
	 * later are seen by the refresher on its next pass.
	 */
	private Vector conVect = new Vector();

	public static APMIntegDBUtil getInstance() {
		if (apmDBUtil == null) {
			apmDBUtil = new APMIntegDBUtil();
		}
		// Checked on every call, so after a failed open both the refresher start and the open are
		// repeated on the next call.
		if (conn ==null) {
		    //start the periodic connection refresher and open the connection
		    apmDBUtil.initConnectionRefresher();
			apmDBUtil.createConnection();
		}
		return apmDBUtil;
	}
	
	private void initConnectionRefresher(){
	    String queryStr = "select id from Event where id = 1";
		Scheduler sch = NmsUtil.scheduler;
        APMDBConnectionMaintainer cm = new APMDBConnectionMaintainer(conVect, sch, queryStr);
        // Runs one pass now on the calling thread; run itself then schedules the next pass four
        // hours later.
        cm.run();	
	}
	
    //create connection
	private void createConnection(){
		try {
			String url = "";
			File databaseparamconf = new File(PureUtils.rootDir + "../conf/AppManager/apm-remote/database_params.conf");
			DBParamsParser dbParser = DBParamsParser.getInstance(databaseparamconf); 
			
			// Under IT360 the URL is read as the url property of the conf file; otherwise the
			// parser's URL is reused with OpManagerDB replaced by AMDB, so a URL ending in
			// /OpManagerDB ends in /AMDB. The user name and password come from the parser in both
			// cases.
			if(IT360Util.isIT360) {
				Properties confprop = new Properties();
				confprop.load(new FileInputStream(databaseparamconf));	
				url = confprop.getProperty("url");	
			}
			else {
				String connectionString = dbParser.getURL();
				url = connectionString.replaceAll("OpManagerDB", "AMDB");
			}
			
			// Any failure before or at this point, such as a missing conf file, is printed and
			// leaves conn as it was.
			conn = DriverManager.getConnection(url,dbParser.getUserName(),dbParser.getPassword());
		    conVect.addElement(conn);
		} catch(Exception ex){
			ex.printStackTrace();
		} 
	}
	
    //get connection
	public Connection getConnection(){ 
    	return conn;
    }

	// Execute the given update query on the connection
	public void updateDataInAMDB(String query) throws Exception {
		conn.createStatement().executeUpdate(query);
	}
   
	// Execute the query and get the rows from the APM DB
	public ArrayList getDataFromAPMDB(String query) {

		ArrayList list = new ArrayList();
		ResultSet rs = null;
		Statement stmt =null;
		try {
			// Each row becomes an Object[] of colCount values in column order, so a query
			// returning two rows of three columns yields a list of two arrays of length 3. On an
			// exception the rows read so far are returned.
			rs = conn.createStatement().executeQuery(query);
			int colCount = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] obj = new Object[colCount];
				for (int i = 0; i < obj.length; i++) {
					obj[i] = rs.getObject(i + 1);
				}
				list.add(obj);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				if(rs != null){
					// The statement is fetched back from the result set because the one created
					// above is not kept in a variable.
					stmt = rs.getStatement();
				}
				if(stmt != null){
					stmt.close();
				}
				if(rs != null){
				    rs.close();
				}
			}catch(SQLException sqle) {
				sqle.printStackTrace();
			}
		}
		return list;
	}
	
	class APMDBConnectionMaintainer implements Runnable {
		
		private Vector conVect ;				
		Scheduler sch = null;
		public APMDBConnectionMaintainer(){			
		}
		
		public APMDBConnectionMaintainer(Vector conVect,Scheduler sch,String queryStr){
			this.conVect = conVect;
			this.sch = sch;
			sqlstr = queryStr;
		}

		@Override
		public void run(){
			try{				
				if(conVect == null) return; 
				OpManagerLogger.printLog(4,"APMDBConnectionMaintainer is called for Connection Refresh");
				doDummyQuery(conVect);
			}catch(Exception e){
			    OpManagerLogger.printErr(2," Exception in APMDBConnectionMaintainer"+e.getMessage(),e);
			    e.printStackTrace();	
			}
			// reschedule after four hours
			Date d = new Date();			
			// 240 minutes × 60 s × 1000 ms = 14,400,000 ms, so the next run is four hours from
			// now.
			d = new Date(d.getTime() + 240 * 60 *1000L);
			sch.scheduleTask(this,d);
		}
		
		private String sqlstr = "select id from Event where id = 1";
		
		private void doDummyQuery(Vector conVect){
			
			 // Each connection in the vector is queried and then closed; failures of the query or
			 // the close are ignored.
			 Enumeration e = conVect.elements();
			 while(e.hasMoreElements()){
				 Statement stmt = null;
			     Connection con = (Connection) e.nextElement();
			     try {				 			       				 
			          stmt = con.createStatement();
			          stmt.execute(sqlstr);
			        }
			        catch(SQLException e1) {	        	
			        }finally{
			        	try{
				        	if( stmt != null )
					        	stmt.close();
					        if( con != null )
					        	con.close();
			        	}catch(SQLException e4){}
			        }
			 }
			
		}
	}
}
