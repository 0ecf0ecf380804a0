/*
 * Copies table data between files and a SQL Server database by running the bcp command-line tool
 * in character mode, with "#OPMEE#" between fields and a newline after each row. The constructor
 * reads the database name, the host and port, and the login arguments from the DB params file.
 * createFile exports a table with "bcp out", and readFile imports a file with "bcp in"; both read
 * the tool's standard output line by line and treat any line that has "Error" but no "Warning" or
 * "NativeError" as a failure. When an import rejects a NULL in a NOT NULL column, readFile makes
 * that column nullable and runs the import again. After the load succeeds it replaces those NULLs
 * with empty strings and restores NOT NULL.
 */
package com.adventnet.me.opmanager.migration.handlers;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSSQLHandler implements DatabaseHandler{

	String login;
	String dbhost;
	String dbname;
	Connection conn;
	Logger migrationLog;
	String bcp = "\""+FileConstants.BCP_EXE+"\"";
	/**
	 * The leading space is trimmed before use, so bcp gets the single argument "-t#OPMEE#".
	 */
	String fieldSep = " -t#OPMEE#";

	public MSSQLHandler(Connection conn, Logger migrationLog){ 
		this.migrationLog = migrationLog;
		this.conn = conn;

		try{
			DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));  
			this.dbname = parser.getDBName();
			this.dbhost = parser.getDbHost()+","+parser.getPort();

			if(parser.getDomainName() != null && !parser.getDomainName().equalsIgnoreCase("")){
				// When a domain name is configured, bcp uses a trusted connection instead of a
				// user name and password.
				login =" -T";  //for domain controlled
			}
			else{
				// bcpCommand splits this string on whitespace into separate arguments, giving
				// "-U", the user, "-P" and the password.
				login = " -U "+parser.getUserName()+" -P "+parser.getPassword(); //for non domain
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	@Override
	public boolean readFile(String table,String dataFile){

		Statement stmt = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{

			ProcessBuilder pb = new ProcessBuilder();
			boolean flag = true;
			stmt = conn.createStatement();
			// Looks up the type and maximum length of a rejected column so its definition can be
			// rebuilt in the ALTER statements.
			ps = conn.prepareStatement("SELECT DATA_TYPE,CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS "
					+"where TABLE_NAME = ? and COLUMN_NAME = ?");
			String quotedTable = quoteIdentifier(table);
			Vector misColVect = new Vector();
			// rerun bcp after making each rejected NOT NULL column nullable
			while(flag){
				flag = false;
				// Each pass runs the whole import again: batches of 10000 rows, a TABLOCK hint,
				// character mode, the configured database, the field separator and "\n" as the row
				// terminator.
				pb.command(bcpCommand(table, "in", dataFile, "-b", "10000", "-h", "TABLOCK", "-c", "-d", dbname, fieldSep.trim(), "-r\\n"));
				Process p = pb.start();
				BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String s;
				while ((s = in.readLine()) != null) {
					if(s.contains("Error") && !s.contains("Warning") && !s.contains("NativeError")){
						if(s.contains("NULL into column")){
							// The column name is the text between the first pair of single quotes
							// in the error message.
							String col = s.split("'")[1];
							ps.setString(1, table);
							ps.setString(2, col);
							rs = ps.executeQuery();
							rs.next();
							misColVect.add(col);
							// For example, nvarchar with length 50 gives "nvarchar(50)", and int
							// with a null length gives just "int".
							String len = rs.getString(2);
							if(len == null || len.equalsIgnoreCase("")){
								len = rs.getString(1);
							}
							else{
								len = rs.getString(1)+"("+len+")";
							}
							misColVect.add(len);
							stmt.executeUpdate("alter table "+quotedTable+" ALTER COLUMN "+quoteIdentifier(col)+" "+len+" NULL");
							migrationLog.log(Level.INFO,"Table "+table+" - column "+col+" modified");
							flag = true;
							// Stops reading this run's output and sets flag, so the outer loop
							// starts a fresh bcp run against the altered table.
							break;
						}
						else{
							migrationLog.log(Level.INFO,"Error received"+s);
							// keep the password out of the log
							migrationLog.log(Level.INFO,"Migration Failed : Reason - Error in reading table "+table+" Query Executed:  "+commandForLog(pb.command()));
							return false;
						}
					}
				}
			}
			// misColVect holds (column, type) pairs in the order they were added, so each pass
			// removes two entries.
			while(!misColVect.isEmpty()){
				String col = (String)misColVect.remove(0);
				String len = (String)misColVect.remove(0);
				String quotedCol = quoteIdentifier(col);
				// The NULLs must become empty strings first, or the following ALTER to NOT NULL
				// would fail on the loaded rows.
				stmt.executeUpdate("update "+quotedTable+" set "+quotedCol+" = '' where "+quotedCol+" is null");
				stmt.executeUpdate("alter table "+quotedTable+" ALTER COLUMN "+quotedCol+" "+len+" NOT NULL");
			}
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			migrationLog.log(Level.INFO, "Migration Failed : Reason - Exception occured while writing data to table.");
		}
		finally{
			try{
				if(stmt != null) {
					stmt.close();
				}
				if(rs !=  null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		// Reached only after an exception, because every other path returns inside the try block.
		return false;
	}

	@Override
	public boolean createFile(String table,String dataFileName){

		try{
			return dumpData(table, dataFileName, fieldSep);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	private boolean dumpData( String table, String dataFileName, String fieldSep)
	{
		try{

			ProcessBuilder pb = new ProcessBuilder();
			pb.command(bcpCommand(table, "out", dataFileName, "-c", "-d", dbname, fieldSep.trim(), "-r\\n"));
			Process p = pb.start();
			BufferedReader in = new BufferedReader(
					new InputStreamReader(p.getInputStream()));
			boolean flag = false;
			String s;
			while ((s = in.readLine()) != null) {
				if(s.contains("Error") && !s.contains("Warning") && !s.contains("NativeError")){
					migrationLog.log(Level.INFO,"error received"+s);
					// keep the password out of the log
					migrationLog.log(Level.INFO,"Migration Failed : Reason - Error in dumping table "+table+" Query Executed:  "+commandForLog(pb.command()));
					flag = true;
					break;
				}
			}
			if(flag) {
				return false;
			}
			return true;

		}catch(Exception ex){
			ex.printStackTrace();
			migrationLog.log(Level.INFO, "Migration Failed : Reason - Exception occured while reading data to table.");
		}
		return false;
	}

	@Override
	public void setDataDictionary(DataDictionary dd) {
	}

	/**
	 * Builds the argument list as the executable, then the caller's arguments, then "-S" with
	 * "host,port", then the login tokens. For example, the export becomes bcp, table, out, file,
	 * -c, -d, db, -t#OPMEE#, -r\n, -S, host,port, -T.
	 */
	private List<String> bcpCommand(String... args) {
		List<String> command = new ArrayList<String>();
		command.add(FileConstants.BCP_EXE);
		command.addAll(Arrays.asList(args));
		command.add("-S");
		command.add(dbhost);
		command.addAll(Arrays.asList(login.trim().split("\\s+")));
		return command;
	}

	/**
	 * Copies tokens up to, but not including, the first "-P", so the password and anything after
	 * it are left out of the logged command. With a "-T" login the whole command is kept.
	 */
	private String commandForLog(List<String> command) {
		StringBuilder sb = new StringBuilder();
		for(String part : command){
			if(part.equals("-P")){
				break;
			}
			sb.append(part).append(' ');
		}
		return sb.toString();
	}

	private String quoteIdentifier(String name) {
		// Wraps a name in square brackets and doubles any "]", so "a]b" becomes "[a]]b]".
		return "[" + name.replace("]", "]]") + "]";
	}

}
