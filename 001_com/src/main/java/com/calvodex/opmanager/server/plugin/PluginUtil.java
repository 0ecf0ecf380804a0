/*
 * Helpers for exporting plugin query results to pipe-delimited files and turning such rows back
 * into INSERT statements. A lazily created singleton holds the export folder under the product
 * root, and file names join plugin, module and probe id. On PostgreSQL the export is a COPY query
 * wrapped around the caller's select, while executeQueryOutputForMSSQL writes a similar layout
 * itself, with \N for nulls and doubled backslashes. getColumnValues undoes that layout and
 * getInsertQuery maps the fields onto a table's column metadata. Many methods log failures and
 * return null, -1 or a partly built value instead of throwing.
 */
package com.calvodex.opmanager.server.plugin;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * PluginUtil class will handle all the plugin util functionalities
 * This class will provide util functionalities for plugin insertion ,
 * querying plugin data and dumping query output to files.
 * 
 * **/
public class PluginUtil {
	
	private static PluginUtil util  = null;
	private OpManagerUtil opmUtil = OpManagerUtil.getInstance();
	/**
	 * Read once when the class loads; getSelQuery and the BIT handling in getInsertQuery branch on
	 * it.
	 */
	private static String dbName = PureServerUtils.getDatabaseName();
	private String pluginStateFolderPath = null;
	private Document doc=null;
	private static final int BUFFER=4096;

	public static synchronized PluginUtil getInstance() {
		if (util == null) {
			util = new PluginUtil();
		}
		return util;
	}

	private PluginUtil() {
		// Relative path state/communication/archivedata/data/ built with the platform separator
		// and ending in one, so a file name can be appended directly.
		pluginStateFolderPath =  new StringBuilder("state").append(File.separator).append("communication")
				.append(File.separator).append("archivedata").append(File.separator).append("data")
				.append(File.separator).toString();
	}

	public String getStateFolderPath() {
		return pluginStateFolderPath;
	}

	/**
	 * get ProbeID
	 */
	public Long getProbeID() {
		Long probeID = -1l;
		try {
			// A non-numeric probe key is logged and -1 is returned, which then appears in CSV file
			// names.
			probeID = Long.valueOf(NmsUtil.getProbeKey());
			PluginLogger.printLog(1,"Getting ProbeID  #"+probeID );
		}
		catch (Exception ex) {
			PluginLogger.printErr(1, "Exception occured for getting probeID == " + probeID, ex);
		}
		return probeID;
	}

	/**
	 * Get folder name for saving csv file
	 * @return String file name for csv file
	 */
	public String getFolderNameForPluginDetails() {
		String folderName = null;
		try {
			// The state path is appended straight onto PureUtils.rootDir and missing directories
			// are created; on failure the result may be null.
			folderName = new StringBuilder(PureUtils.rootDir).append(getStateFolderPath()).toString();
			File destDir = new File(folderName);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
		}
		catch (Exception ex) {
			PluginLogger.printErr(1, "Exception occured for getting folder name for saved csv file", ex);
		}
		return folderName;
	}

	/**
	 * Replace $DBNAME , $PORT and $USER values if available in query
	 * 
	 * @params query , databaseName , port , user
	 * @return String find and replace query
	 * 
	 * **/
	public String findAndReplaceQuery(String query, String databaseName, String port, String user) {
		String replaceQuery = null;
		try {
			// Replaces $DBNAME first, then $PORT, then $USER; if any step throws, null is returned
			// because the result is assigned only after all three calls finish.
			replaceQuery = opmUtil.findAndReplaceAll(
					opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(query, "\\$DBNAME", databaseName), "\\$PORT", port),
					"\\$USER", user);
		}
		catch (Exception ex) {
			PluginLogger.printErr(1, "Exception occured for getting find and replace query == " + replaceQuery, ex);
		}
		return replaceQuery;
	}

	/**
	 * CSV File Name pattern
	 * 
	 * @params String pluginName , String moduleName
	 * 
	 */
	public String getCSVFileName(String pluginName, String moduleName) {
		String fileName = null;
		try {
			// E.g. plugin A, module B and probe id 5 give Plugin_A_B_5, with no extension.
			fileName = new StringBuilder("Plugin_").append(pluginName).append("_").append(moduleName).append("_")
					.append(getProbeID()).toString();
		}
		catch (Exception ex) {
			PluginLogger.printErr(1, "Exception occured for getting csv fileName == " + fileName, ex);
		}
		return fileName;
	}

	/**
	 * Get Copy Query for executing postgresql data base copy command
	 * 
	 * @params String query , String pluginName , String moduleName
	 * 
	 * 
	 * */
	public String getCopyQueryForPostgresql(String query, String pluginName, String moduleName) {
		String fileName = getCSVFileName(pluginName, moduleName);
		try {
			String csvFolderPath = getFolderNameForPluginDetails();
			fileName = csvFolderPath + fileName;
			File file = new File(fileName);
			// A previous dump with the same name is deleted before the new COPY is built.
			if (file.exists()) {
				file.delete();
			}
			// E.g. SELECT 1 becomes COPY ( SELECT 1) TO '<folder>Plugin_A_B_5' DELIMITER '|';
			// PostgreSQL writes a COPY TO file on the database server's side, so the path is
			// resolved there.
			query = new StringBuilder("COPY (").append(" " + query).append(") TO")
					.append(" '" + fileName + "'").append(" DELIMITER '|'").toString();
			PluginLogger.printLog(1,"Execute COPY query for PGSQL and dump data into " + fileName + " # Query == " + query);
		}
		catch (Exception ex) {
			PluginLogger.printErr(1, "Exception occured for executing copy query for pgsql == " + query, ex);
		}
		return query;
	}

	/**
	 * This function executes query and from the select query out put will be dumped into given file name
	 * 
	 * @params Statement , String , File
	 * 
	 * 
	 * **/
	public void executeQueryOutputForMSSQL(Statement stmt,String selQry, File file)throws Exception {
		ResultSet rs = null;
		BufferedOutputStream bw = null;
		StringBuilder sb = new StringBuilder(500);
		try {
			// The file is opened before the query runs, so an empty result still leaves an empty
			// file.
			bw = new BufferedOutputStream(new FileOutputStream(file));
			String val = null;
			rs = stmt.executeQuery(selQry);
			if(rs.isBeforeFirst() == false){
				return;
			}
			ResultSetMetaData rsmd = rs.getMetaData();
			int size = rsmd.getColumnCount();
			int rowCount = 0;
			boolean flag = true;
			while (rs.next()) {
				for (int i = 1; i <= size; i++) {
					if ((val = rs.getString(i)) != null) {
						int colType = rsmd.getColumnType(i);
						if (colType == Types.INTEGER || colType == Types.NUMERIC || colType == Types.BIGINT
								|| colType == Types.FLOAT) {
							sb.append(val);
						}
						else if (colType == Types.CHAR || colType == Types.VARCHAR || colType == Types.LONGVARCHAR
								|| colType == Types.CLOB || colType == Types.TIMESTAMP || colType == Types.OTHER) {
							// Backslashes in text-like columns are doubled so getColumnValues can
							// tell them from the \N marker and its other escapes.
							sb.append(val.replace("\\", "\\\\"));
						}
						else {
							sb.append(val);
						}
					}
					else {
						// SQL NULL is written as the two characters \N, which getInsertQuery turns
						// into a NULL literal.
						sb.append("\\N");
					}
					if (i < size) {
						sb.append("|");
					}

				}
				sb.append("\r\n");
				// rowCount is compared before it is incremented, so the first flush comes on the
				// 51st row and then every 51 rows after the reset; leftovers are written after the
				// loop.
				if (rowCount++ == 50) {
					bw.write(sb.toString().getBytes("UTF-8"));
					sb.setLength(0);
					rowCount = 0;
					bw.flush();
				}
			}
			bw.write(sb.toString().getBytes("UTF-8"));
			bw.flush();
		}
		catch (Exception ex) {
			// Errors are logged with the unwritten buffer and not rethrown; only failures while
			// closing in finally reach the caller.
			ex.printStackTrace();
			OpManagerLogger.printErr(1, "[migration.exception]  Error occured for migration probe backup data from MSSQL  : "+ sb.toString(), ex);
		}
		finally {
			if (rs != null) {
				rs.close();
			}
			if(bw != null){
				bw.close();
			}
		}
	}

	/**
	 * This method will create db link from postgresql and execute query
	 * 
	 * @param stmt
	 * @param selectQuery
	 */
	public void createDBLinkAndExecuteSelectQuery(Statement stmt,String selectQuery){
		try{
			PluginLogger.printLog(1,"Execute 'Create Extension dblink' Query ###");
			// Both statements share one try, so if creating the extension fails, for example
			// because it already exists, the select is never run.
			stmt.executeUpdate("create extension dblink");
			PluginLogger.printLog(1,"Execute ### " + selectQuery);
    		stmt.execute(selectQuery);
    	}catch(Exception ex){
    		PluginLogger.printErr(1,"Exception occured for creating dblink extension ", ex);
		}
	}

	/**
	 * Row separator
	 * */
	public static String getRowSep(){
		return "\r\n</EOR>\r\n";
	}

	/**
	 * Select Query
	 * */
	public static String getSelQuery(String tableName){
		// Returns at most one row, TOP 1 on MSSQL and LIMIT 1 otherwise; the table name is
		// concatenated as given.
		if(dbName.equals("MSSQL")) {
			return "SELECT TOP 1 * FROM " + tableName;
		}
		else {
			return "SELECT * from " + tableName + " limit 1";
		}
	}

	/**
	 * Get Column Values
	 * @param row
	 */
	private static String[] getColumnValues(String row){
		// Splits one pipe-separated row while undoing escapes: backslash-n and backslash-r become
		// newline and carriage return, backslash-pipe a literal pipe, \N and a doubled backslash
		// stay as two characters for getInsertQuery, and any other escaped character is kept
		// without its backslash. Single quotes are doubled for SQL literals. E.g. a|b\|c|\N|it's
		// gives a, b|c, \N and it''s.
		StringBuilder sb = new StringBuilder();
		List<String> list = new ArrayList<String>();
		for (int i=0 ; i<row.length(); i++){
			char c = row.charAt(i);
			if(c == '\\'){
				char t = row.charAt(++i);
				if(t == 'n'){
					sb.append('\n');
				}
				else if(t == 'r') {
					sb.append('\r');
				}
				else if(t != 'N' && t != '\\'){
					if(t == '|'){
						sb.append(t);
					}
					else{
						// Stepping back makes the next pass read t as an ordinary character,
						// dropping only the backslash.
						--i;
					}
				}
				else {
					sb.append(c).append(t);
				}
			}
			else if(c == '|'){
				list.add(sb.toString());
				sb.setLength(0);
			}
			else if(c == '\''){
				sb.append('\'').append('\'');
			}
			else {
				sb.append(c);
			}
		}
		// The text after the last pipe is always added, so k pipes give k+1 fields and an empty
		// row gives one empty field.
		list.add(sb.toString());
		String []columns = new String[list.size()];
		return list.toArray(columns);
	}

	/**
	 * Get insertQuery
	 * */
	public static String getInsertQuery(String tableName, String row, ResultSetMetaData rsmd, String probeID, long tempValue)
			throws Exception {
		// One value is emitted per metadata column in order, so the row needs at least as many
		// fields as the table has columns. PROBEID takes probeID, LASTUPDATEDTIME the current time
		// and UNIQUEID probeID plus tempValue (1000000 and 7 give 1000007); other columns take
		// their parsed field.
		int size = rsmd.getColumnCount();
		String []values = getColumnValues(row);
		StringBuilder sb = new StringBuilder("INSERT INTO ").append(tableName).append(" VALUES(");
		PluginLogger.printLog(1,"Insert Row == "+row);
		PluginLogger.printLog(1,"Size ======== "+size+" values === "+values.length);
		for (int i = 1; i <= size; i++) {
			int colType = rsmd.getColumnType(i);
			int colSize = rsmd.getColumnDisplaySize(i);
			String colName = rsmd.getColumnName(i);
			PluginLogger.printLog(1,"ColName ======== "+colName);
			String val;
			if (colName.equalsIgnoreCase("PROBEID")) {
				val = probeID;
			}
			else if (colName.equalsIgnoreCase("LASTUPDATEDTIME")) {
				Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
				val = timeStamp.toString();
			}
			else if (colName.equalsIgnoreCase("UNIQUEID")) {
				val = String.valueOf(Long.valueOf(probeID)+tempValue);
			}
			else {
				val = values[i - 1];
			}
			PluginLogger.printLog(1,"ColName ======== "+colName+" Value === "+val);
			// Overlong values keep only colSize - 1 characters, e.g. 9 of 12 for a size of 10.
			if (val.length() > colSize) {
				val = val.substring(0, colSize - 1);
			}
			if (val.equals("\\N")) {
				// Appending a null String writes the text null, giving an unquoted SQL NULL.
				sb.append((String)null);
			}
			else {
				if (colType == Types.CHAR || colType == Types.VARCHAR || colType == Types.LONGVARCHAR
						|| colType == Types.CLOB || colType == Types.TIMESTAMP || colType == Types.OTHER) {
					// Collapses the doubled backslashes that getColumnValues kept before quoting.
					val = val.replace("\\\\", "\\");
					sb.append("'").append(val).append("'");
				}
				else {
					// t, true or 1 count as set; MSSQL gets 1 or 0, other databases true or false.
					if (colType == Types.BIT) {
						if (dbName.equalsIgnoreCase("MSSQL")) {
							val = (val.equals("t") || val.equals("true") || val.equals(
									"1")) ? "1" : "0";
						}
						else {
							val = (val.equals("t") || val.equals("true") || val.equals(
									"1")) ? "true" : "false";
						}
					}
					sb.append(val);
				}
			}
			if (i != size) {
				sb.append(",");
			}
		}
		return sb.append(");").toString();
	}

	public static String getPluginTableName(String pluginName,String moduleName){
		try{
			// E.g. cpu and disk give CPUDISK; a null name is logged and null returned.
			return new StringBuilder(pluginName.toUpperCase()).append(moduleName.toUpperCase()).toString();
    	}catch(Exception ex){
    		PluginLogger.printErr(1,"Exception occured for getting plugin table name ", ex);
		}
		return null;
	}


	//returns details list based on criteria
	public static List<Properties> getPluginDetails(String tableName,String criteria){
		return null;
	}

    public static long getProbeID(final String probeName){
    	ResultSet rs = null;
    	PreparedStatement stmt = null;
    	long startID = -1l;
		try {
			// The name is bound as a parameter; only the first row is read, and -1 is returned
			// when there is none or the lookup fails.
			String query = "SELECT STARTID FROM RegionalServerInfo WHERE NAME=?";
			stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
			stmt.setString(1, probeName);
			rs = stmt.executeQuery();
			PluginLogger.printLog(1,"Select Query For Getting ProbeID ======== "+query);
			if (rs.next()) {
				startID = rs.getLong("STARTID");
			}
		}
		catch (Exception e) {
			PluginLogger.printErr(1,"Exception occured for getting probeID , Probe Name = "+probeName,e);
		}
		finally{
			try{
				if (rs != null) {
					rs.close();
				}
				if(stmt != null){
					stmt.close();
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return startID;
	}
}
