/*
 * Restores migration data into the local database, with the action chosen in main by its first
 * argument. "restore" restores a central backup zip, copies one config file and resets probe links
 * on managed objects. "ProbeRestore" loads per-probe table dump files as INSERT statements. Any
 * other option with more arguments polls a servlet until it stops answering or the retries run
 * out. The probe path needs the constructor to run first: it opens the shared static JDBC
 * connection and fills the static lookup maps from MigrationFile.xml and ProbeDetails.csv, and
 * restoreProbeData and the insert builders read that shared state.
 */
package com.calvodex.opmanager.server.migration;

import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import jdbc.BackupDBUtil;
import jdbc.RestoreBackup;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestoreCentralProbeData {
    
    /**
     * Install root; every conf and LEEMigration path below is built from it.
     */
    static String OPM_HOME = PureUtils.rootDir;
    /**
     * Database parameters from database_params.conf. Both loadIntialData and restoreCentralData
     * reassign this field before opening a connection.
     */
    private static Properties props = null;
    /**
     * Upper-cased server type. getSelQuery uses it to pick the one-row query form, and
     * restoreCentralData uses it to name the zip, for example "POSTGRESQL" gives "pgsql".
     */
    private static String dbServerName = null;
    /**
     * Shared connection used by executeQuery, isTableName and both restore methods. It is null
     * when getDBConnection failed.
     */
    private static Connection conn = null;
    /**
     * Maps a trimmed table name to Properties holding ADD_PROBE_ID (list of columns),
     * CONCAT_PROBE_NAMES (list of columns) and SKIP_EXISTING_DATA (Boolean), one entry per
     * Migration element. Lookups by get are case-sensitive.
     */
    private static Map<String,Properties> tableVsIDs = new HashMap<>();
    /**
     * Maps a probe name to the numeric value read from ProbeDetails.csv, which the insert builders
     * use as probeID.
     */
    private static Map<String,Long> probeVsID = new HashMap<>();
    /**
     * Maps a table to one column for ContentMatch elements that have no CriteriaValue.
     * getTablesContent snapshots that column's current values.
     */
    private static Map<String,String> contentMatchMap = new HashMap<>();
    /**
     * Maps a table to its columnName and criteriaValue for ContentMatch elements that carry a
     * CriteriaValue. getInsertQuerySkipTables uses it when the table has no nameCheckMap entry.
     */
    private static Map<String,Properties> criteriaValueMap = new HashMap<>();
    /**
     * Tables named in the first ContentMatchingTablesList element. restoreProbeData holds their
     * files back and loads them last through restoreSkipTables.
     */
    private static List<String> skipTablesList = new ArrayList<>();
    /**
     * Maps a table to its match column name and the list of values already in the database.
     * getTablesContent fills it before any dump file is loaded.
     */
    private static Map<String,Properties> nameCheckMap = new HashMap<>();
    /**
     * The database name, which is a separate value from dbServerName. The insert builders compare
     * it with "MSSQL" to choose how BIT values are written.
     */
    private static String dbName = PureServerUtils.getDatabaseName();
    
    /**
     * Exceptions from the setup are only printed, so the object can exist with a null connection
     * or partly filled maps.
     */
    public RestoreCentralProbeData()
    {
        try
        {
                loadIntialData();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * The steps run in order: settings, then connection, then maps. If the connection cannot be
     * opened, the method returns before the maps are filled. isTableName then fails on the null
     * connection and returns false for every file, so restoreProbeData restores nothing.
     */
    private void loadIntialData()
    {
            props = BackupDBUtil.getInstance().getDBProps(OPM_HOME + File.separator + "conf" +File.separator+"database_params.conf");
            // A missing dbServerName property throws a NullPointerException here, which the
            // constructor catches.
            dbServerName = props.getProperty("dbServerName").toUpperCase();

            conn = getDBConnection(props);
            if (conn == null){
                return;
            }
            
            populateRestoreMap();
            
            populateProbeDetails();
    }
    
    /**
     * For each contentMatchMap entry it runs "Select <column> from <table>" through
     * NmsUtil.relapi, not through conn, and stores the column name and values in nameCheckMap. For
     * example, entry Devices→NAME runs "Select NAME from Devices". It must run before the dump
     * files load so the snapshot holds only the data that existed beforehand.
     */
    public static void getTablesContent(){    
        if(!contentMatchMap.isEmpty()){
            String query = null;
            for(Map.Entry<String, String> entry : contentMatchMap.entrySet()){
                query = new StringBuilder("Select ").append(entry.getValue()).append(" from ").append(entry.getKey()).toString();
                List contentList = executeQueryList(query);
                Properties props = new Properties();
                props.put("columnName",entry.getValue());
                props.put("contentList",contentList);
                nameCheckMap.put(entry.getKey(), props);
            }
        }
    }
    
    /**
     * Restores the central backup zip. Only if that succeeds does it overwrite the live
     * nmsInterfaces.conf with the copy under LEEMigration, reconnect and run the migrate queries,
     * then drop a CentralRestore.txt marker file and end the JVM with status 162. If the restore
     * fails, or the connection cannot be opened, it returns normally without exiting.
     */
    public static void restoreCentralData(){
            props = BackupDBUtil.getInstance().getDBProps(new StringBuilder(OPM_HOME).append(File.separator).append("conf").append(File.separator).append("database_params.conf").toString());
            dbServerName = props.getProperty("dbServerName").toUpperCase();

            String targetDB = dbServerName.equals("POSTGRESQL") ? "pgsql" : dbServerName;
            String zipFileName = "ConfigData_" +targetDB+"_CentralData.zip";
            // The zip name is appended to BIN_DIR followed directly by "backup", for example
            // ConfigData_pgsql_CentralData.zip for a PostgreSQL server.
            zipFileName = new StringBuilder(FileConstants.BIN_DIR).append("backup").append(File.separator).append(zipFileName).toString();
            String[] args = new String[] { "-filename",zipFileName,"-LEEMigration"};
            
            boolean isRestore = false;
            RestoreBackup restoreBackup = new RestoreBackup();
            // A false result skips the file copy, the queries and the exit.
            isRestore = restoreBackup.restoreDB(args);
            
            if(isRestore){
                StringBuilder srcFilePath = new StringBuilder();
                srcFilePath.append(OPM_HOME).append(File.separator).append("LEEMigration").append(File.separator);
                srcFilePath.append("Lee_Configuration_Files").append(File.separator).append("conf").append(File.separator);
                srcFilePath.append("OpManager").append(File.separator).append("nmsInterfaces.conf");
                String destFilePath = FileConstants.NMSINTERFACES_CONF;
                OpmPostInvocationUtil.getInstance().copyFile(srcFilePath.toString(), destFilePath, true);

                Properties dbProps = PostInvocationUtil.getInstance().getDBConnectionProps(OPM_HOME);
                String dbName = (String) dbProps.get("dbName");
                try{
                    // A failure to start the database is only printed; the getDBConnection call
                    // below decides whether to go on.
                    PostInvocationUtil.getInstance().startDBConnection(OPM_HOME);
                }catch(Exception e){
                    e.printStackTrace();
                }
                
                conn = getDBConnection(props);
                if (conn == null){
                    return;
                }  

                // executeQuery logs and swallows SQL failures itself, so one failing statement
                // does not stop the next, and the marker is written whenever this call returns
                // true.
                if(executeMigrateQueries()){
                        String fileName = new StringBuilder(OPM_HOME).append(File.separator).append("LEEMigration").append(File.separator).append("CentralRestore.txt").toString();
                        try{
                            File dummyFile = new File(fileName);
                            if(!dummyFile.exists()){
                                dummyFile.createNewFile();
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    // The exit happens even if the marker file could not be created, because that
                    // failure is only printed.
                    System.exit(162);
                }
            }
    }
    
    /**
     * The statements run in order: delete polled data for the PROBE_SPOLL protocol, clear PROBEID,
     * SITEID and WEBNMS on every managed object, then mark all polled data active. Each statement
     * is logged after it runs.
     */
    public static boolean executeMigrateQueries(){
        List<String> queries = new ArrayList<>(10); 
        boolean success = true;
        try{
            queries.add("delete from PolledData where PROTOCOL='PROBE_SPOLL'");
            queries.add("update ManagedObject set PROBEID=0,SITEID=0,WEBNMS=null");
            queries.add("update PolledData set ACTIVE='true'");
            for(String query : queries){
                executeQuery(query); 
                OpManagerLogger.printLog(1,query);
            }
        }catch(Exception ex){
            OpManagerLogger.printErr(1,"Exception occured while executing query",ex);
            success = false;
        }
        return success;
    }
    
    /**
     * args[1] is the probe name and args[2] the directory, which is joined without a separator, so
     * it must end with one. For example, "/tmp/" and "P1" give the folder
     * /tmp/P1_ConfigData_Backup, and /tmp/P1_ConfigData_Backup.zip is scheduled for deletion when
     * the JVM exits.
     */
    public static void restoreProbeData(String[] args)
    {
        String probeName = null;
        String destDir = null;
        String fldr = null;
        String fileName = null;
        String tableName = null;
        String query = null;
        
            probeName = args[1];
            destDir = args[2];
            fldr = new StringBuilder(destDir).append(probeName).append("_ConfigData_Backup").toString();
            File deleteZip = new File(fldr+".zip");
            if(deleteZip.exists()){
                deleteZip.deleteOnExit();
            }
            File folder = new File(fldr);
            if(folder.isDirectory() || folder.exists())
            {
                File[] listOfFiles = folder.listFiles();
                // Files are sorted by the number before the first underscore so tables load in
                // dump order: "2_A.txt" comes before "10_B.txt", though a text sort would reverse
                // them. Names without a numeric prefix count as 0 and sort first.
                Arrays.sort(listOfFiles, new Comparator<File>() {
                    public int compare(File o1, File o2) {
                        int n1 = extractNumber(o1.getName());
                        int n2 = extractNumber(o2.getName());
                        return n1 - n2;
                    }
                    private int extractNumber(String name){
                        int i = 0;
                        try{ 
                            // With no underscore, indexOf gives -1, so substring throws and the
                            // file counts as 0.
                            int end = name.indexOf('_');
                            String number = name.substring(0, end);
                            i = Integer.parseInt(number);
                        } catch (Exception e) {
                            i = 0; 
                        }
                        return i;
                    }
                });
                
                // The snapshot is taken before any inserts so the skip-table filter compares
                // against the existing data only.
                getTablesContent();
                
                List<Properties> tablesList = new ArrayList<>();
                
                for (File file : listOfFiles) {
                  // Empty files and subdirectories are skipped.
                  if (file.isFile() && file.length()>0) {
                    fileName = file.getName();
                    // The table name lies between the first underscore and the last dot, so
                    // "3_ManagedObject.txt" gives "ManagedObject". File names therefore need both
                    // characters.
                    tableName = fileName.substring(fileName.indexOf('_') +1,fileName.lastIndexOf('.'));
                    fileName = fldr + File.separator + fileName;
                    // Files whose derived name matches no database table (compared
                    // case-insensitively) are ignored.
                    if(!isTableName(tableName)){
                        continue;
                    }
                    // Triggers are disabled around each table's load. Because the restore call
                    // catches its own exceptions, ENABLE runs even when loading fails partway.
                    if(!skipTablesList.contains(tableName)){
                        query = "ALTER TABLE "+tableName+ " DISABLE TRIGGER ALL";
                        executeQuery(query);

                        try
                        {
                            // A probe missing from ProbeDetails.csv passes null. Unboxing it for
                            // an ADD_PROBE_ID column throws, which ends that file's load and is
                            // printed here.
                            restoreUsingInsertQuery(conn, fileName, tableName, probeName, probeVsID.get(probeName));
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        query = "ALTER TABLE "+tableName+ " ENABLE TRIGGER ALL";
                        executeQuery(query);
                    }
                    else{
                        // Skip tables are only collected here so that they load after every other
                        // table.
                        Properties props = new Properties();
                        props.put("fileName", fileName);
                        props.put("tableName",tableName);
                        tablesList.add(props);
                    }
                  }
                }
                // The second pass uses the same trigger bracketing but goes through
                // restoreSkipTables, which filters rows against the snapshot or the criteria
                // value.
                for(Properties prop : tablesList){
                    fileName = (String) prop.get("fileName");
                    tableName = (String) prop.get("tableName");
                    
                    query = "ALTER TABLE "+tableName+ " DISABLE TRIGGER ALL";
                    executeQuery(query);
                    
                    try
                    {
                        restoreSkipTables(conn, fileName, tableName, probeName, probeVsID.get(probeName));
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    
                    query = "ALTER TABLE "+tableName+ " ENABLE TRIGGER ALL";
                    executeQuery(query);
                }
            }
    }
    /**
     * This is the Scanner delimiter, but it only governs hasNext. The readers pull lines with
     * nextLine and close a row when a line equals "</EOR>". The lines of one row are joined
     * without their line breaks.
     */
    public static String getRowSep(){
        return "\r\n</EOR>\r\n";

    }

    /**
     * Fetches every table in every schema on each call and compares names case-insensitively. Any
     * error yields false.
     */
    private static boolean isTableName(String tableName)
    {
        ResultSet rs = null;
        try
        {
            rs = conn.getMetaData().getTables(null, null, "%", null);
            while (rs.next())
            {
                if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME")))
                {
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the value unchanged, without trimming, if its trimmed form parses as a BigDecimal;
     * otherwise it wraps the value in quotes. For example "42" gives 42 and "abc" gives 'abc'.
     * Single quotes were already doubled by getColumnValues.
     */
    private static String numericLiteral(String val)
    {
        try
        {
            new BigDecimal(val.trim());
            return val;
        }
        catch (NumberFormatException ex)
        {
            return "'" + val + "'";
        }
    }

    /**
     * The one-row query is run only for its ResultSetMetaData. The INSERT statements have no
     * column list, so dump fields must follow this column order.
     */
    public static String getSelQuery(String tableName)
    {
        if (dbServerName.equals("MSSQL")){
            return "SELECT TOP 1 * FROM "+tableName;
        }
        //Default is Postgres query
        return "SELECT * from "+tableName+" limit 1";
    }
    
    /**
     * Every field, including the last, must end with "#OPM#"; trailing text without the marker
     * makes indexOf return -1 and substring throw. Empty fields become "DUMMYVALUE". For example,
     * "a#OPM##OPM#b#OPM#" gives [a, DUMMYVALUE, b]. startIndex stays 0 because the consumed prefix
     * is cut off each time.
     */
    private static ArrayList getTokens(String orgString){
        ArrayList tokensList = new ArrayList();
        String tempStr;
        int startIndex = 0;
        while (orgString.length() > 0) 
        {
            int endIndex = orgString.indexOf("#OPM#");
            tempStr = orgString.substring(startIndex, endIndex);
            orgString = orgString.substring(endIndex+5);
            if(tempStr.equals("")){
               tempStr =  "DUMMYVALUE";
            }
            tokensList.add(tempStr);
        }
        return tokensList;
    }
    
    /**
     * Decodes the dump escapes for each field. \n and \r become a newline and a carriage return.
     * \N and \\ are kept as two characters, so the NULL marker survives and the insert builders
     * later collapse \\ to one backslash. \| becomes |, and any other escaped pair is dropped.
     * Single quotes are doubled for SQL, so the field it's\n becomes it''s followed by a newline.
     * A lone backslash at the end makes charAt throw.
     */
    private static String[] getColumnValues(String row){
        
        StringBuilder sb = new StringBuilder();
        List list = new ArrayList();
        ArrayList tokensList = getTokens(row);
        
        for(int i = 0 ; i< tokensList.size() ; i++ )
        {
            String colData = (String)tokensList.get(i);
            if (colData.equals("DUMMYVALUE"))
            {
                sb.append("DUMMYVALUE");
            }
            else
            {
                for (int j = 0; j < colData.length(); j++) 
                {
                    char c = colData.charAt(j);
                    if (c == '\\') 
                    { 
                        j = j + 1; 
                        char t = colData.charAt(j);
                        if (t == 'n') 
                        { 
                            sb.append("\n"); 
                        } 
                        else if (t == 'r') 
                        { 
                            sb.append("\r"); 
                        } 
                        else if(t == 'N'||t == '\\') 
                        {   
                            sb.append(c).append(t);
                        }
                        else if(t =='|'){
                            sb.append(t);
                        }
                    }
                    else if(c == '\'') 
                    { 
                        sb.append("''");
                    }
                    else
                    { 
                        sb.append(c); 
                    }
                }
            }
            list.add(sb.toString());
            sb.setLength(0);
        }
        String[] columns = new String[list.size()];
        return (String[])(String[])list.toArray(columns);
    }
    
    /**
     * Each line must be "name,number". Reading stops at the first malformed line or a missing
     * file, keeping the entries read before it.
     */
    public static void populateProbeDetails(){
        String fileName = new StringBuilder(OPM_HOME).append(File.separator).append("LEEMigration").append(File.separator).append("ProbeDetails.csv").toString();
        File probeFile = new File(fileName);
        try{
            String line = null;
            String[] probeArr = null;
            Scanner scan = new Scanner(probeFile);
            while(scan.hasNext()){
                line = scan.nextLine();
                probeArr = line.split(",");
                probeVsID.put(probeArr[0], Long.valueOf(probeArr[1]));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads CONF_DIR/MigrationFile.xml. DOM getAttribute returns an empty string for a missing
     * attribute. The literal "NULL" means an empty list. Comma lists are split without trimming,
     * so entries must not contain spaces. SKIP_EXISTING_DATA is true only for "true" in any letter
     * case. A later element for the same table replaces an earlier one.
     */
    public static void populateRestoreMap(){
        String dir = new StringBuilder(FileConstants.CONF_DIR).append("MigrationFile.xml").toString();
        Document doc = null;
        try{
            doc = XmlUtil.createDocument(dir);
            NodeList list = doc.getElementsByTagName("Migration");
            int len = list.getLength();
            for(int i =0;i< len;i++){
                Node n = list.item(i);
                if(n.getNodeType() == Node.ELEMENT_NODE){
                    Element e = (Element) n;
                    String tableName = e.getAttribute("TableName");
                    String probeIDs = e.getAttribute("ProbeID");
                    String probeNames = e.getAttribute("ProbeName");
                    Boolean skipExistingData =  Boolean.valueOf(e.getAttribute("SkipExistingData"));
                    Properties props = new Properties();
                    props.put("ADD_PROBE_ID", probeIDs.equals("NULL") ? new ArrayList() : Arrays.asList(probeIDs.split(",")));
                    props.put("CONCAT_PROBE_NAMES",probeNames.equals("NULL") ? new ArrayList() : Arrays.asList(probeNames.split(",")));
                    props.put("SKIP_EXISTING_DATA",skipExistingData);
                    tableVsIDs.put(tableName.trim(), props);
               }
            }
            
            NodeList contentList = doc.getElementsByTagName("ContentMatchingTablesList");
            len = contentList.getLength();
            // Only the first ContentMatchingTablesList element is read. If there is none, item(0)
            // is null, the cast element throws, and the ContentMatch parsing below is skipped by
            // the catch.
            Node n = contentList.item(0);
            Element e = (Element) n;
            String tableName = e.getAttribute("TableName");
            skipTablesList = Arrays.asList(tableName.split(","));
            
            NodeList matchList = doc.getElementsByTagName("ContentMatch");
            len = matchList.getLength();
            for(int i =0;i< len;i++){
                Node n1 = matchList.item(i);
                if(n1.getNodeType() == Node.ELEMENT_NODE){
                    Element elem = (Element) n1;
                    String table = elem.getAttribute("TableName");
                    String columnName = elem.getAttribute("ColumnName");
                    String criteriaValue = elem.getAttribute("CriteriaValue");
                    // A ContentMatch with no CriteriaValue asks for name de-duplication; one with
                    // a CriteriaValue asks for rows whose column equals that value.
                    if(criteriaValue == null || criteriaValue.equals("")){
                        contentMatchMap.put(table, columnName);
                    }else{
                        Properties prop = new Properties();
                        prop.put("columnName",columnName); 
                        prop.put("criteriaValue",criteriaValue);
                        criteriaValueMap.put(table, prop);
                    }
               }
            }
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads the dump row by row, builds one INSERT per row with the table's Migration settings,
     * and runs each on its own Statement. A failing insert is printed and the next row still runs.
     * Lines after the last "</EOR>" are never inserted. Errors from the metadata query or from
     * getInsertQuery propagate after the finally block closes the scanner, result set and
     * statement.
     */
    public static void restoreUsingInsertQuery(Connection conn, String fileName, String tableName,String probeName, Long probeID)throws Exception
    {
        String dataStr;
        Statement stmt = null;
        Statement stmt1 = null;
        ResultSet rs = null;
        Scanner s = null;
        Properties idProps = new Properties();
        try
        {
            s = new Scanner(new File(fileName));
            s.useDelimiter(getRowSep());
            if (s.hasNext()) 
            {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(getSelQuery(tableName));
                ResultSetMetaData rsmd = rs.getMetaData();
                
                // With no Migration entry this is null, and getInsertQuery then copies values
                // unchanged.
                idProps = tableVsIDs.get(tableName);
                
                StringBuilder tempSB = new StringBuilder();
                while (s.hasNext()) 
                {
                    dataStr = s.nextLine();
                    if(dataStr.equals("</EOR>"))
                    {
                        String rowData = tempSB.toString();
                        tempSB.setLength(0);
                        String qry = getInsertQuery(tableName, rowData, rsmd, probeName,probeID,idProps);
                        if(qry != null && qry.length() > 0){
                            try
                            {
                                stmt1 = conn.createStatement();
                                stmt1.execute(qry);
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            finally
                            {
                                if(stmt1 != null)
                                {
                                    stmt1.close();
                                }
                            }
                        }
                    }
                    else
                    {
                        tempSB.append(dataStr);
                    }
                }
            }
        }
        finally
        {
            try
            {
                if (s != null)
                {
                    s.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Works like restoreUsingInsertQuery but builds rows with getInsertQuerySkipTables, whose null
     * result drops a row, and logs every statement it runs.
     */
    public static void restoreSkipTables(Connection conn, String fileName, String tableName,String probeName, Long probeID)throws Exception
    {
        String dataStr;
        Statement stmt = null;
        Statement stmt1 = null;
        ResultSet rs = null;
        Scanner s = null;
        try
        {
            // Null when the table has no name-matching ContentMatch, which sends
            // getInsertQuerySkipTables to the criteria check instead.
            Properties props = nameCheckMap.get(tableName);
            s = new Scanner(new File(fileName));
            s.useDelimiter(getRowSep());
            if (s.hasNext()) 
            {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(getSelQuery(tableName));
                
                ResultSetMetaData rsmd = rs.getMetaData();
                
                StringBuilder tempSB = new StringBuilder();
                while (s.hasNext()) 
                {
                    dataStr = s.nextLine();
                    if(dataStr.equals("</EOR>"))
                    {
                        String rowData = tempSB.toString();
                        tempSB.setLength(0);
                        
                        String qry = getInsertQuerySkipTables(tableName, rowData, rsmd, probeName,probeID,props);
                        if(qry != null && qry.length() > 0){
                            try
                            {
                                stmt1 = conn.createStatement();
                                stmt1.execute(qry);
                                OpManagerLogger.printLog(1, qry);
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            finally
                            {
                                if(stmt1 != null)
                                {
                                    stmt1.close();
                                }
                            }
                        }
                    }
                    else
                    {
                        tempSB.append(dataStr);
                    }
                }
            }
        }
        finally
        {
            try
            {
                if (s != null)
                {
                    s.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Returns null to drop the row, otherwise a full INSERT. With a nameCheckMap entry, a row is
     * dropped when its match column's value is already in the snapshot. Otherwise, with a
     * criteriaValueMap entry, a row is kept only when that column equals the criteria value,
     * ignoring case; for example, criteria "true" and value "false" drops the row. Fewer fields
     * than columns makes values[i-1] throw, while extra fields are ignored.
     */
    public static String getInsertQuerySkipTables(String tableName, String row, ResultSetMetaData rsmd,String probeName, Long probeID,Properties props) throws Exception
    {
  
        int size = rsmd.getColumnCount();
        String[] values = getColumnValues(row);
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(tableName).append(" VALUES(");
        for (int i = 1; i <= size; i++) 
        {
           
            int colType = rsmd.getColumnType(i);
            String colName = rsmd.getColumnName(i);
            String val = values[i-1];
            if(val.equals("\\N"))
            {
                // Appending a null String writes the characters null, which is the SQL NULL
                // literal.
                sb.append((String)null);
            } 
            else
            {    
                if(props != null ){
                    if(((String)props.get("columnName")).equalsIgnoreCase(colName)){
                        if(((List)props.get("contentList")).contains(val)){
                            return null;
                        }else{
                           val = new StringBuilder().append(val).toString();
                        }
                    }
                }
                else{
                    Properties prop = criteriaValueMap.get(tableName);
                    if(prop != null && ((String)prop.get("columnName")).equalsIgnoreCase(colName)){
                        if(((String)prop.get("criteriaValue")).equalsIgnoreCase(val)){
                            val = new StringBuilder().append(val).toString();
                        }
                        else{
                           return null; 
                        }
                    }
                }
                
            
                if(!val.equals("\\N")){
                    // Text, timestamp and OTHER columns are quoted. DUMMYVALUE, the marker for an
                    // empty field, becomes an empty string. The Java literal "\\\\" is two
                    // backslashes, which are collapsed to one.
                    if(colType == Types.CHAR || colType == Types.VARCHAR || colType == Types.LONGVARCHAR || colType == Types.CLOB || colType == Types.TIMESTAMP || colType == Types.OTHER){

                        if(val.equals("DUMMYVALUE")){
                            sb.append("'").append("'");
                        }else{
                            val = val.replace("\\\\", "\\"); 
                            sb.append("'").append(val).append("'");
                        }
                    }
                    else if(colType == Types.BIT)
                    {
                        // On a database named "MSSQL", t, true or 1 becomes 1 and anything else 0;
                        // other databases get true or false.
                        if(dbName.equalsIgnoreCase("MSSQL"))
                        {
                            val = (val.equals("t") || val.equals("true") || val.equals("1")) ?  "1" : "0";
                        }
                        else
                        {
                            val = (val.equals("t") || val.equals("true") || val.equals("1")) ?  "true" : "false";
                        }
                        sb.append(val);
                    }
                    else{
                        sb.append(numericLiteral(val));
                    }
                }
            }
            if(i != size){
                sb.append(",");
            }
        }
        return sb.append(");").toString();
    }
    
    /**
     * Applies the table's Migration settings column by column. When SKIP_EXISTING_DATA is true,
     * the row is dropped as soon as an ADD_PROBE_ID column holds a value less than or equal to
     * probeID; for example, with probeID 1000, a value of 500 drops the row and 1500 is kept as
     * 1500. When it is false, the value is offset instead, so 500 becomes 1500. In both modes a
     * CONCAT_PROBE_NAMES column gets "_" and the probe name appended, so Admin with probe P1
     * becomes Admin_P1. Column names match case-sensitively.
     */
    public static String getInsertQuery(String tableName, String row, ResultSetMetaData rsmd,String probeName, Long probeID,Properties idProps) throws Exception
    {
        
        int size = rsmd.getColumnCount();
        String[] values = getColumnValues(row);
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(tableName).append(" VALUES(");
        for (int i = 1; i <= size; i++) 
        {
           
            int colType = rsmd.getColumnType(i);
            String colName = rsmd.getColumnName(i);
            String val = values[i-1];
            if(val.equals("\\N")){
                sb.append((String)null);
            }
            else
            {
                if(idProps != null){
                    if((Boolean)idProps.get("SKIP_EXISTING_DATA")){
                        if(((List)idProps.get("ADD_PROBE_ID")).contains(colName) && val != null){
                            // Long.valueOf throws on a non-integer value, and the exception ends
                            // the whole file's load in the caller.
                            if(Long.valueOf(val.toString()) <= probeID){
                                return null;
                            }else{
                               val = new StringBuilder().append(val).toString();
                            }
                        }
                        else if(((List)idProps.get("CONCAT_PROBE_NAMES")).contains(colName) && val != null){
                            val += "_"+probeName;
                        }            
                    }
                    else
                    {
                        if(((List)idProps.get("ADD_PROBE_ID")).contains(colName) && val != null){
                           val = new StringBuilder().append(Long.valueOf(val.toString()) + probeID).toString();
                        }
                        else if(((List)idProps.get("CONCAT_PROBE_NAMES")).contains(colName) && val != null){
                            val += "_"+probeName;
                        }  
                    }
                    
                }
                if(!val.equals("\\N")){
                    
                    if(colType == Types.CHAR || colType == Types.VARCHAR || colType == Types.LONGVARCHAR || colType == Types.CLOB || colType == Types.TIMESTAMP || colType == Types.OTHER){

                        if(val.equals("DUMMYVALUE")){
                            sb.append("'").append("'");
                        }
                        else
                        {
                            val = val.replace("\\\\", "\\"); 
                            sb.append("'").append(val).append("'");
                        }
                    }
                    else if(colType == Types.BIT)
                    {
                        if(dbName.equalsIgnoreCase("MSSQL"))
                        {
                            val = (val.equals("t") || val.equals("true") || val.equals("1")) ?  "1" : "0";
                        }
                        else
                        {
                            val = (val.equals("t") || val.equals("true") || val.equals("1")) ?  "true" : "false";
                        } 
                        sb.append(val);
                    }
                    else
                    {
                        sb.append(numericLiteral(val));
                    }
                }
            }
            if(i != size){
                sb.append(",");
            }
        }
        return sb.append(");").toString();
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete. Results of File.delete
     * are not checked.
     */
    public static void delete(File file){

        if(file.isDirectory()){
            File[] files = file.listFiles();
            for(int i=0; i<files.length; i++){
            delete(files[i]);
        }
        file.delete();
        }else{
            file.delete();
        }

    }
    
    /**
     * Runs one statement on the shared connection and logs it. A failure is logged with the query
     * text and swallowed, so callers always continue to their next step.
     */
    private static void executeQuery(String qry){
        Statement stmt = null;
        try{
            stmt = conn.createStatement();
            stmt.execute(qry);
            OpManagerLogger.printLog(1, qry); 
        }catch(Exception e){
            e.printStackTrace();
            OpManagerLogger.printErr(1, "Exception occured while executing this query = " + qry,e);
        }
        finally{
            try{
                if(stmt != null){
                    stmt.close();
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies each named folder from src to dest with copyDirectory; the source is left in place.
     * Paths are joined without a separator, and the first exception stops the remaining folders.
     */
    public static void moveFolders(String[] folders,String src,String dest){
        String srcPath = null;
        String destPath = null;
        try{
            for(String folder : folders){
                srcPath =  new StringBuilder(src).append(folder).toString();
                destPath = new StringBuilder(dest).append(folder).toString();

                OpmPostInvocationUtil.getInstance().copyDirectory(srcPath, destPath);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads the JDBC driver class by name, then connects with the url, userName and password
     * properties. Returns null on any failure, which callers check.
     */
    public static Connection getDBConnection(Properties dbProps) {

        try {
            Class.forName(dbProps.getProperty("driverName"));
            return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("userName"), dbProps.getProperty("password"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reads the host, port, retry count and interval in seconds from args[2], args[3], args[5] and
     * args[6], and converts the interval to milliseconds. The loop keeps polling while the servlet
     * answers. For example, with a retry count of 3, four successful answers bring the count to -1
     * and the exit status is 1001. A refused connection before that leaves the count at 0 or above
     * and exits with 0. Other errors, including too few arguments, are printed without calling
     * exit.
     */
    public static void checkOpManagerConnection(String[] args){
        String hostName = null;
        String port = null;
        String trustStoreFile = null;
        String retryCountStr = null;
        String checkIntervalStr = null;
        String protocol = null;
        int retryCount = 0;
        long checkInterval = 0L;
        URL url = null;
        try{
            hostName = args[2];
            port = args[3];
            trustStoreFile = args[4];
            retryCountStr = args[5];
            checkIntervalStr = args[6];
            retryCount = Integer.parseInt(retryCountStr);
            checkInterval = Long.parseLong(checkIntervalStr) * 1000L;
            protocol = NmsUtil.getProtocolName();

            url = new URL(protocol + "://"+hostName+":"+port+"/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet");
            while (connectSSL(url,protocol)&& --retryCount>-1) {
                try{
                    Thread.sleep(checkInterval);
                }catch(InterruptedException e){}                         
            }

            if (retryCount>-1) {
                System.exit(0);
            }else {
                System.exit(1001);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true once the servlet's response body has been read and logged at level 4. It
     * returns false only for a ConnectException; other I/O errors, such as an HTTP error status
     * surfacing from getInputStream, propagate to the caller.
     */
    private static boolean connectSSL(URL url,String protocol) throws Exception {
        InputStream content = null;
        try{
            if (protocol.equals("https")) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
                content = httpsConnection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(content));
                String line = null;
                while((line=in.readLine())!= null){
                    OpManagerLogger.printLog(4, " ******* Https error stream :" + line);
                }
                return true;
            }else {
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                content = httpConnection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(content));
                String line = null;
                while((line=in.readLine())!= null){
                    OpManagerLogger.printLog(4, " ******* Http error stream :" + line);
                }
                return true;
            }                         
        }catch(ConnectException e){
            return false;
        } 
    }
    

    /**
     * Runs the query through NmsUtil.relapi and collects the first column as strings. A row that
     * fails is skipped, and the list is empty rather than null when the query fails.
     */
    private static List executeQueryList(String query)
    {
        ResultSet rs = null;
        List<String> dataList = new ArrayList<>();
        try
        {
            rs = NmsUtil.relapi.query(query);
            while(rs.next()){
                try
                {
                    dataList.add(rs.getString(1));
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return dataList;
    }
    
    /**
     * The ProbeRestore branch constructs an instance only for the side effect of loading the
     * static connection and maps that restoreProbeData reads. An unrecognised option with a single
     * argument does nothing.
     */
    public static void main(String[] args) throws Exception{
            
            String optionStr = args[0];

            if(optionStr.equals("restore")){
               restoreCentralData();
            }
            else if(optionStr.equals("ProbeRestore")){
                new RestoreCentralProbeData();
                restoreProbeData(args);
            }
            else if(args.length > 1)
            {
                checkOpManagerConnection(args);  
            }
    }
    

}
