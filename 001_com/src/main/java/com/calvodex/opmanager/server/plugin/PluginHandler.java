/*
 * Handles plugin data sync through a singleton whose database-specific handler is chosen by
 * initialize. doIterateModuleProperties walks a map of module names to lists of Properties, picks
 * each plugin's database name, and passes every entry to the handler, which either runs a query or
 * moves a CSV file from the plugin's directory into the plugin details folder. dumpDataToCentral
 * loads a CSV file whose name carries plugin, module and probe ID: it deletes that probe's rows
 * from the matching table and batch-inserts one row per line. The handler field is shared by all
 * calls, so initialize must have run before any entries are processed.
 */
package com.calvodex.opmanager.server.plugin;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.ncm.NCMUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.server.util.OpManagerLicenseUtil;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.postgresql.util.PSQLException;

public class PluginHandler {
	/**
	 * Single shared instance, created lazily in getInstance and read by initialize, so initialize
	 * only works after getInstance has set it.
	 */
	private static PluginHandler pluginHandler = null;
	private DatabaseHandler handler = null;

	/**
	 * Read once when the class loads; initialize compares it exactly, case included, with
	 * "POSTGRESQL" and "MSSQL".
	 */
	private static String dbName = PureServerUtils.getDatabaseName();
	/**
	 * Static, so the last PostgreSQL error message is shared across all handlers and calls.
	 */
	private static String errMsg = null;
	private Pattern splitcsvFileName = Pattern.compile("_");
	/**
	 * Used by the inner handler classes, which are non-static and reach this field through the
	 * enclosing instance.
	 */
	private PluginUtil pluginUtil = PluginUtil.getInstance();
	private Long probeID = -1L;

	/**
	 * Creates the instance only once, but when the server role is 2 it reruns initialize on every
	 * call, replacing the handler; on other roles the handler stays null unless initialize is
	 * called directly.
	 */
	public static synchronized PluginHandler getInstance() {
		if(pluginHandler == null) {
			pluginHandler = new PluginHandler();
		}
		if(NmsUtil.getServerRole() == 2) {
			initialize();
		}
		return pluginHandler;
	}

	/**
	 * Known plugin names; doPlginWiseIterateList maps a plugin name onto one of these after
	 * upper-casing it.
	 */
	public enum Plugins {
		NCM, APPMANAGER, NETFLOW
	}


	private PluginHandler() {
	}

	/**
	 * Chooses the handler by database name: "POSTGRESQL" gives PostgresHandler, "MSSQL" gives
	 * MSSQLHandler, and any other value gives MySQLHandler. Any exception, such as a null database
	 * name or a null singleton, is logged and leaves the previous handler in place.
	 */
	public static void initialize() {
		try {
			PluginLogger.printLog(1, "Intialize Method calling in the PluginHandler - Database #"+dbName);
			if(dbName.equals("POSTGRESQL")) {
				pluginHandler.handler = pluginHandler.new PostgresHandler();
			}
			else {
				pluginHandler.handler = (dbName.equals("MSSQL") ? (pluginHandler.new MSSQLHandler()) : (pluginHandler.new MySQLHandler()));
			}
		} catch (Exception ex) {
			PluginLogger.printErr(1, "Exception occured for intialize method ## ", ex);
		}
	}

	/**
	 * Each key of moduleProps is a module name and its value must be a List of Properties. Returns
	 * true once at least one module has been handed on without an exception escaping; an empty map
	 * returns false, and an unknown plugin name or a value that is not a List also returns false,
	 * possibly after earlier modules were already processed.
	 */
	public boolean doIterateModuleProperties(String pluginName, Properties moduleProps) {
		boolean toReturn = false;
		try {
			Iterator iter = moduleProps.keySet().iterator();
			while (iter.hasNext()) {
				String moduleName = (String)iter.next();
				List<Properties> datasList = (List<Properties>)moduleProps.get(moduleName);
				doPlginWiseIterateList(datasList, moduleName, pluginName);
				toReturn = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			toReturn = false;
		}
		return toReturn;
	}

	/**
	 * The plugin name is upper-cased before lookup, so "ncm" and "NCM" both select NCM; a name
	 * with no matching constant throws before the try and reaches the caller. Each case only picks
	 * its database name and passes the same port and user; the NCM install and running checks
	 * affect logging only.
	 */
	private void doPlginWiseIterateList(List<Properties> dataList, String moduleName, String pluginName) {
		Plugins name = Plugins.valueOf(pluginName.toUpperCase());
		PluginLogger.printLog(1, "Inside Plugin wise iteration process starts - PluginName  #"+name);
		try {

			switch(name) {
			case NCM : 
				try {
					PluginLogger.printLog(1, "Inside NCM plugin ### ");
					if(NCMUtil.isNCMInstalled()){
						PluginLogger.printLog(1, "NCM Plugin installed successfully  ### ");
						boolean isNCMRunning = NCMUtil.isNCMRunning();
						if(isNCMRunning) {
							PluginLogger.printLog(1, "NCM Plugin is Running  ### ");
						}
					}
					else {
						PluginLogger.printLog(1, "NCM Plugin is not installed  ### ");
					}
					String pluginDBName = "deviceexpert";
					String port = "13308";
					String user = "postgres";
					// Arguments go in as plugin name, module name, database name, user, port, and
					// the handlers read params in exactly this order.
					doCompareDatabaseAndExecuteHandler(dataList, pluginName, moduleName, pluginDBName, user, port);
				} catch(Exception ex) {
					PluginLogger.printErr(1, "Exception occured for NCM Plugin ## ", ex);
				}
				break;

			case APPMANAGER: 
				try {
					PluginLogger.printLog(1, "Inside APM plugin ### ");
					String pluginDBName = "amdb";
					String port = "13308";
					String user = "postgres";
					doCompareDatabaseAndExecuteHandler(dataList, pluginName, moduleName, pluginDBName, user, port);
				} catch(Exception ex) {
					PluginLogger.printErr(1, "Exception occured for APM Plugin ## ", ex);
				}
				break;

			case NETFLOW: 
				try {
					PluginLogger.printLog(1, "Inside NETFLOW plugin ### ");
					String pluginDBName = "netflow";
					String port = "13308";
					String user = "postgres";
					doCompareDatabaseAndExecuteHandler(dataList, pluginName, moduleName, pluginDBName, user, port);
				} catch(Exception ex) {
					PluginLogger.printErr(1, "Exception occured for NETFLOW Plugin ## ", ex);
				}
				break;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs the current handler on each entry in list order; the first exception is printed and
	 * stops the remaining entries. If initialize never ran, handler is null and the first entry
	 * fails this way.
	 */
	private void doCompareDatabaseAndExecuteHandler(List<Properties> datasList, String ...params) {
		String dbcompatabile = null;
		try {
			for(Properties dataProps :  datasList) {
				handler.dumpDataIntoCSVFile(dataProps, params);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Derives everything from the file name split on underscores: token 0 is ignored, then come
	 * plugin, module and probe ID. For example "data_ncm_backup_12_rows.csv" gives plugin "ncm",
	 * module "backup", probe ID "12" and table NCMBACKUP. A name with fewer than four tokens
	 * throws an index error, which is logged and returns false.
	 */
	public boolean dumpDataToCentral(String filePath) {
		PluginLogger.printLog(1, "Ready to dump data to central  FilePath = #"+filePath);
		String fileName = null;
		String pluginName = null;
		String moduleName = null;
		String probeID = null;
		String tableName = null;
		String[] tokens = null;
		File file = new File(filePath);
		try {
			fileName = file.getName();
			tokens = fileName.split("_");
			if(tokens.length <= 0){
				return true;
			}
			pluginName = tokens[1];
			moduleName = tokens[2];
			probeID = tokens[3];
			tableName = pluginName.toUpperCase()+moduleName.toUpperCase();

			PluginLogger.printLog(1, "FileName = #"+fileName+" PluginName = "+pluginName+" ModuleName = "+moduleName+" ProbeID = "+probeID);

			boolean isSuccess = insertData(filePath, tableName,probeID);
			return isSuccess;
		} catch (Exception ex) {
			PluginLogger.printErr(1, "Exception occured for dump plugin data to central  ## ", ex);
		}
		return false;
	}

	/**
	 * Returns true only when the file has at least one row and the whole insert batch executes. A
	 * file with no rows returns false without touching the database, and a probe ID that is not a
	 * number fails in Long.valueOf before the delete runs.
	 */
	private boolean insertData(String fileName, String tableName, String probeID) {
		Statement stmt = null, batchStmt = null;
		ResultSet rs = null;
		Scanner scanner = null;
		boolean toReturn = false;
		long uniqueValue = 1; 
		try {
			scanner = new Scanner(new File(fileName));
			scanner.useDelimiter(PluginUtil.getRowSep());
			if (scanner.hasNext()) {
				PluginLogger.printLog(1, "Data insert to #"+tableName+" table");
				NmsUtil.relapi.getConnectionPool();
				stmt = ConnectionPool.getInstance().getConnection().createStatement();

				// Removes earlier rows for this probe ID first, so loading the file replaces that
				// probe's rows instead of adding to them.
				String qry = "DELETE FROM "+tableName+" WHERE PROBEID="+Long.valueOf(probeID);
				stmt.execute(qry);
				PluginLogger.printLog(1, "Query executed == "+qry);
				stmt.close();

				NmsUtil.relapi.getConnectionPool();
				stmt = ConnectionPool.getInstance().getConnection().createStatement();
				// This select is used only for its ResultSetMetaData, which getInsertQuery
				// receives for every row to build the INSERT.
				rs = stmt.executeQuery(PluginUtil.getSelQuery(tableName));
				ResultSetMetaData rsmd = rs.getMetaData();
				StringBuilder qryBuild = new StringBuilder();
				NmsUtil.relapi.getConnectionPool();
				batchStmt = ConnectionPool.getInstance().getConnection().createStatement();
				try {
					while (scanner.hasNext()) {
						String row = scanner.nextLine();
						// Row numbers start at 1 and rise by one per line read, so the third line
						// gets 3 even when an earlier line produced no query.
						long rowNumber = uniqueValue++;
						qry= PluginUtil.getInsertQuery(tableName, row, rsmd,probeID,rowNumber);

						PluginLogger.printLog(1, "Query = "+qry);
						// Lines for which getInsertQuery returns null or an empty string are
						// skipped rather than added to the batch.
						if((qry != null) && (qry.length()>0)){
							batchStmt.addBatch(qry);		
						}
					}
					// All inserts go in one batch; if the batch or any row conversion throws, the
					// error is logged and the method returns false.
					batchStmt.executeBatch();
					toReturn = true;
				}catch (Exception ex) {
					PluginLogger.printErr(1, "Exception occured for insert plugin data to "+tableName, ex);
				}finally{
					if(batchStmt != null){
						batchStmt.close();
					}
				}
			}
		}
		catch (Exception ex) {
			PluginLogger.printErr(1, "Exception occured for insert plugin data to "+tableName, ex);
		}finally {
			// Closes the scanner, the metadata result set and the select statement; the batch
			// statement is closed in the inner finally and the delete statement was already closed
			// after use.
			try{
				if (scanner != null) {
					scanner.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}catch(Exception ex) {
				PluginLogger.printErr(1, "Exception occured for insert plugin data to "+tableName, ex);
			}
		}
		return toReturn;
	}

	/**
	 * Inner class, so it can only be created through an existing PluginHandler, as initialize
	 * does, and it uses that instance's pluginUtil.
	 */
	class PostgresHandler implements DatabaseHandler {
		public PostgresHandler() {
		}
		/**
		 * params must hold plugin name, module name, database name, user and port in that order.
		 * The "type" property selects the action case-insensitively: QUERY runs a rewritten query
		 * on the pooled connection, CSV moves a file from the plugin's directory, RESTAPI only
		 * logs, and any other type does nothing; a missing type throws and is logged.
		 */
		public void dumpDataIntoCSVFile(Properties dataProps, String... params) {
			String query = null;
			String fileName = null;
			String destFolderName = null;
			String srcFile = null;
			String type = null;
			String value = null;
			Statement stmt = null;
			try {
				type = dataProps.getProperty("type");
				value = dataProps.getProperty("value");
				PluginLogger.printLog(1, "PostgresHandler # Starting to dump data into csv file ### Type = "+type+" Value = "+value);

				String pluginName = params[0];
				String moduleName = params[1];
				String pluginDBName = params[2];
				String user = params[3];
				String port = params[4];

				if(type.equalsIgnoreCase("QUERY")){
					// The query is first rewritten with the plugin's database name, port and user,
					// then wrapped by getCopyQueryForPostgresql using the plugin and module names.
					query = pluginUtil.findAndReplaceQuery(value,pluginDBName,port,user);
					query = pluginUtil.getCopyQueryForPostgresql(query,pluginName,moduleName);
					PluginLogger.printLog(1, "PostgresHandler # Type Query == "+query);
					NmsUtil.relapi.getConnectionPool();
					stmt = ConnectionPool.getInstance().getConnection().createStatement();
					stmt.execute(query);
				}
				else if(type.equalsIgnoreCase("CSV")){
					// Requires a "plugin" folder under the lower-cased plugin name in the root
					// directory before looking for the file; for plugin "NCM" that is rootDir +
					// "ncm" + separator + "plugin".
					srcFile = new StringBuilder(PureUtils.rootDir).append(pluginName.toLowerCase()).append(File.separatorChar).append("plugin").toString();
					PluginLogger.printLog(1, "PostgresHandler # Type CSV : Source Plugin Folder Path = "+srcFile);
					if(new File(srcFile).exists()){
						// Move the plugin's csv file into the plugin details folder.
						destFolderName = pluginUtil.getFolderNameForPluginDetails();
						fileName = pluginUtil.getCSVFileName(pluginName,moduleName);
						// The source file is taken from the plugin's directory with the value
						// property as its relative name, not from the "plugin" folder checked
						// above.
						srcFile = new StringBuilder(PureUtils.rootDir).append(pluginName.toLowerCase()).append(File.separatorChar).append(value).toString();

						PluginLogger.printLog(1, "PostgresHandler # Type CSV : Source Plugin File Path = "+srcFile);
						if(new File(srcFile).exists()){
							File file = new File(srcFile);
							PluginLogger.printLog(1, "PostgresHandler # Type CSV == Source # " +  srcFile + " Destination # " + destFolderName + " fileName # " + fileName);
							if (file.exists()) {
								// A rename, so the file ends up in the plugin details folder under
								// the name from getCSVFileName; a failed rename is only logged and
								// the method still returns normally.
								boolean moveSuccess = file.renameTo(new File(destFolderName + fileName));
								if (moveSuccess) {
									new File(srcFile).delete();
									PluginLogger.printLog(1, "PostgresHandler # CSV file is successfully moved to " + file);
								} else {
									PluginLogger.printErr(1, "PostgresHandler # Failure to moved this file " + file, null);
								}
							}

						}
						else{
							PluginLogger.printErr(1, "PostgresHandler # Source file path does not exist, It should file name starts with modulename " + new File(srcFile), null);
							return;
						}
					}
					else{
						PluginLogger.printErr(1, "PostgresHandler # Source Path does not exist, if need to sync data, please copy your csv file with modulename to " + new File(srcFile), null);
						return;
					}
				}
				else if(type.equalsIgnoreCase("RESTAPI")){
					PluginLogger.printLog(1, "Include it here for rest api process ### ");
				}

			}catch (PSQLException pgex) {
				errMsg = pgex.toString();
				// Only a missing dblink function is handled: the same statement and query are
				// passed to createDBLinkAndExecuteSelectQuery. Any other PostgreSQL error ends the
				// call with no log entry.
				if (errMsg.contains("function dblink(unknown, unknown) does not exist")) {
					PluginLogger.printErr(1, "PostgresHandler # Error Message = " + errMsg , null);
					// This retry runs before the finally block, so stmt is still open here.
					pluginUtil.createDBLinkAndExecuteSelectQuery(stmt, query);
				}
			}catch (Exception ex) {
				PluginLogger.printErr(1, "PostgresHandler # Exception occured for dump data into csv file Type == "+type+" Value = "+value+" Error Message = "+ex.toString(), ex);
			}finally {
				// Closes the statement after every outcome, including the dblink retry above.
				OpManagerLicenseUtil.getInstance().closeResultSetAndStmt(stmt, null);
			}
		}
	}

	/**
	 * CSV and RESTAPI handling match PostgresHandler; only QUERY differs, and there is no
	 * PostgreSQL-specific retry.
	 */
	class MSSQLHandler implements DatabaseHandler {
		public MSSQLHandler() {
		}

		public void dumpDataIntoCSVFile(Properties dataProps, String ...params) {
			String query = null;
			String fileName = null;
			String destFolderName = null;
			String srcFile = null;
			String type = null;
			String value = null;
			String csvFolderPath = null;
			Statement stmt = null;
			try {
				type = dataProps.getProperty("type");
				value = dataProps.getProperty("value");
				PluginLogger.printLog(1, "MSSQLHandler # Starting to dump data into csv file ### Type = "+type+" Value = "+value);

				String pluginName = params[0];
				String moduleName = params[1];
				String pluginDBName = params[2];
				String user = params[3];
				String port = params[4];

				if(type.equalsIgnoreCase("QUERY")){
					// Only the database name is substituted; port and user are passed as empty
					// strings.
					query = pluginUtil.findAndReplaceQuery(value,pluginDBName,"","");
					PluginLogger.printLog(1, "MSSQLHandler # Replace DB Query == "+query);
					fileName = pluginUtil.getCSVFileName(pluginName,moduleName);
					csvFolderPath = pluginUtil.getFolderNameForPluginDetails();
					fileName = csvFolderPath + fileName;
					File file = new File(fileName);

					// An earlier file at the target path is deleted before
					// executeQueryOutputForMSSQL writes the query output to that path.
					if(file.exists()){
						file.delete();
					}
					NmsUtil.relapi.getConnectionPool();
					stmt = ConnectionPool.getInstance().getConnection().createStatement();
					pluginUtil.executeQueryOutputForMSSQL(stmt, query, new File(fileName));
					PluginLogger.printLog(1, "MSSQLHandler # Type Query == "+query);
				}

				else if(type.equalsIgnoreCase("CSV")){
					// CSV entries follow the same folder check and rename steps as in
					// PostgresHandler.
					srcFile = new StringBuilder(PureUtils.rootDir).append(pluginName.toLowerCase()).append(File.separatorChar).append("plugin").toString();
					PluginLogger.printLog(1, "MSSQLHandler # Type CSV : Source Plugin Folder Path = "+srcFile);
					if(new File(srcFile).exists()){
						// Move the plugin's csv file into the plugin details folder.
						destFolderName = pluginUtil.getFolderNameForPluginDetails();
						fileName = pluginUtil.getCSVFileName(pluginName,moduleName);
						srcFile = new StringBuilder(PureUtils.rootDir).append(pluginName.toLowerCase()).append(File.separatorChar).append(value).toString();

						PluginLogger.printLog(1, "MSSQLHandler # Type CSV : Source Plugin File Path = "+srcFile);
						if(new File(srcFile).exists()){
							File file = new File(srcFile);
							PluginLogger.printLog(1, "MSSQLHandler # Type CSV == Source # " +  srcFile + " Destination # " + destFolderName + " fileName # " + fileName);
							if (file.exists()) {
								boolean moveSuccess = file.renameTo(new File(destFolderName + fileName));
								if (moveSuccess) {
									new File(srcFile).delete();
									PluginLogger.printLog(1, "MSSQLHandler # CSV file is successfully moved to " + file);
								} else {
									PluginLogger.printErr(1, "MSSQLHandler # Failure to moved this file " + file, null);
								}
							}

						}
						else{
							PluginLogger.printErr(1, "MSSQLHandler # Source file path does not exist, It should file name starts with modulename " + new File(srcFile), null);
							return;
						}
					}
					else{
						PluginLogger.printErr(1, "MSSQLHandler # Source Path does not exist, if need to sync data, please copy your csv file with modulename to " + new File(srcFile), null);
						return;
					}
				}
				else if(type.equalsIgnoreCase("RESTAPI")){
					PluginLogger.printLog(1, "Include it here for rest api process ### ");
				}

			}
			catch (Exception ex) {
				PluginLogger.printErr(1, "MSSQLHandler # Exception occured for dump data into csv file Type == "+type+" Value = "+value+" Error Message = "+ex.toString(), ex);
			}finally {
				OpManagerLicenseUtil.getInstance().closeResultSetAndStmt(stmt, null);
			}
		}
	}

	// MySQL handler only logs the requested type and value.
	class MySQLHandler implements DatabaseHandler {
		public MySQLHandler() {
		}
		public void dumpDataIntoCSVFile(Properties dataProps, String ...params) {
			String type = null;
			String value = null;
			try {
				type = dataProps.getProperty("type");
				value = dataProps.getProperty("value");
				PluginLogger.printLog(1, "MySQLHandler # Starting to dump data into csv file ### Type = "+type+" Value = "+value);
			}catch (Exception ex) {
				PluginLogger.printErr(1, "MySQLHandler # Exception occured for dump data into csv file Type == "+type+" Value = "+value, ex);
			}
		}
	}


	/**
	 * Contract for the per-database strategies; params is positional, and every implementation
	 * that reads it expects plugin name, module name, database name, user, port.
	 */
	interface DatabaseHandler {
		public void dumpDataIntoCSVFile(Properties dataProps, String ...params);
		

	}
}
