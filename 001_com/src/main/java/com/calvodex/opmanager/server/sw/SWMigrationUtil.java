/*
 * Reads monitoring data from a source SQL Server database through the jTDS driver and provides the
 * query, update and discovery calls used to store it in the local database, logging to a rotating
 * file under the logs directory. One shared instance holds three things: the source connection
 * properties set by the caller, the local properties parsed from the database configuration file,
 * and three open connections (local auto-commit, local transactional and source). The code needs
 * this order of calls: initialise the logger, set the source properties, then call
 * makeDBConnections. Every query helper uses the stored connections and the static logger
 * directly. Migration runs per module type: each module's fetcher collects source data and stores
 * it, and closeDataBaseConnections releases connections and log handlers at the end.
 */
package com.calvodex.opmanager.server.sw;

import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.server.discovery.intf.InterfaceDiscovery;
import com.me.opmanager.server.discovery.intf.IntfFilterObject;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jdbc.CreateWebNmsDB;

public class SWMigrationUtil {

    /**
     * Lazily created single instance, so every caller shares its properties, connections and
     * logger.
     */
    private static SWMigrationUtil swUtil = null;
    private Properties swProps;
    private Properties opmProps;
    /**
     * Static and reassigned by getLogger and loadLogger; the methods here log through it without a
     * null check, so it must be set before makeDBConnections or any query helper runs.
     */
    public static Logger logger;
    private String logsdir = PureUtils.rootDir + "logs";
    /**
     * Local database connection with auto-commit on; the read helpers and executeQueries use it.
     */
    private Connection opmConnection;
    /**
     * Local database connection with auto-commit off; only executeTransQueries uses it, committing
     * or rolling back each batch as a whole.
     */
    private Connection tConnection;
    /**
     * Connection to the source database; querySWData, executeCount and getNodeListFromSW use it.
     */
    private Connection swConnection;

    /**
     * The method is already synchronized, so the inner block re-checks under a second lock without
     * changing the outcome: the first call creates the instance and later calls return it.
     */
    public static synchronized SWMigrationUtil getInstance() {

        if (swUtil == null) {
            synchronized (SWMigrationUtil.class) {
                swUtil = swUtil == null ? new SWMigrationUtil() : swUtil;
            }
        }
        return swUtil;
    }
    
    private SWMigrationUtil() {
    }

    void setSWProps(Properties swProps) {
       this.swProps = swProps;
    }

    /**
     * Returns a copy so callers can change their properties without altering the stored source
     * settings; throws if setSWProps has not been called.
     */
    Properties getSWProps() {
        return (Properties)swProps.clone();
    }
    
    /**
     * Null until makeDBConnections has loaded the local properties.
     */
    Properties getOpmProps() {
        return (Properties)opmProps.clone();
    }

    /**
     * Handlers are added only when the named logger has none, so repeated calls do not write each
     * record twice. The file handler keeps up to 10 files of about 1,000,000 bytes each and passes
     * FINE and above, while the logger itself lets every level through. Any failure, such as a
     * logs directory that cannot be written, is only printed and leaves the logger without a file
     * handler.
     */
    void loadLogger() {
        
        logger = Logger.getLogger("SWLogger");
        int handlers = logger.getHandlers().length;
        try {
            if (handlers == 0) {
                File logDir = new File(logsdir);
                if(!logDir.exists()){
                    logDir.mkdirs();
                }
                FileHandler fileHandler = new FileHandler(logsdir + File.separator + "SWMigration.log", 1000000, 10);
                fileHandler.setLevel(Level.FINE);
                fileHandler.setFormatter(new FileFormatter());
                logger.addHandler(fileHandler);
                logger.setLevel(Level.ALL);
            }
            // Logged on every call, including when handlers already existed.
            logger.log(Level.INFO, "Logger Initialized Successfully");//No I18N
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public Logger getLogger() {

        // Fetches the same named logger again; if closeLogger has removed its handlers, loadLogger
        // attaches a fresh file handler.
        logger = Logger.getLogger("SWLogger");
        int handlers = logger.getHandlers().length;
        if (handlers == 0) {
            loadLogger();
        }

        return logger;
    }

    /**
     * Lays out each record as the timestamp, a fixed SWMigration tag and the formatted message,
     * then the stack trace when one is attached, then the platform line separator.
     */
    private class FileFormatter extends Formatter {

        DateFormat format = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss.SSS");

        @Override
        public String format(LogRecord record) {
            StringBuilder message = new StringBuilder();
            message.append(format.format(new Date(record.getMillis()))).append(" : ");//No I18N
            message.append("SWMigration").append(" : ");//No I18N
            message.append(formatMessage(record));
            // The trace is rendered into a string through a PrintWriter so it follows the message
            // in the same record.
            if(record.getThrown() != null){
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    record.getThrown().printStackTrace(pw);
                    pw.close();
                    message.append(sw.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            message.append(System.getProperty("line.separator"));//No I18N
            return message.toString();
        }
    }

    /**
     * Local properties must load first because both local connections read driver, URL and
     * credentials from them; the source connection uses the properties set by the caller. A
     * failure in any step propagates and leaves the later connections unopened.
     */
    public void makeDBConnections() throws Exception {

        opmProps = loadOpmDBProps();
        logger.log(Level.INFO, "Opm database props : " + withoutPassword(opmProps));
        makeOpmConnection(); // opm-non transaction
        makeTransactionConn(); // opm-transaction
        makeSWConnection();
    }

    private void startOpmDataBase() throws Exception {
        // Runs the database launcher in-process with the product root and the local URL, with the
        // CREATE_DB and EXIT flags set to false, and treats an unset started flag as failure.
        String arg[] = {"NMS_HOME", PureUtils.rootDir, "URL", opmProps.getProperty("url"), "CREATE_DB", "false", "EXIT", "false"};
        try {
            CreateWebNmsDB.main(arg);
            if (!CreateWebNmsDB.isDemonstarted) {
                throw new Exception("DB not started");//No I18N
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    private Properties loadOpmDBProps() {
        File dbParamsFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "database_params.conf");//No I18N
        Properties p = new Properties();
        DBParamsParser parser = null;

        try {
            parser = DBParamsParser.getInstance(dbParamsFile);
            String url = parser.getURL();
            String dbPort = "";//No I18N
            String dbType = parser.getDatabaseName();
            String dbPassword = "";//No I18N
            String dbServerName = url.substring(url.indexOf("://") + 3, url.lastIndexOf(":"));//No I18N
            dbPort = url.substring(url.lastIndexOf(":") + 1, url.lastIndexOf("/"));//No I18N
            String dbName = url.substring(url.lastIndexOf("/") + 1);//No I18N      
            p.setProperty("url", url);//No I18N
            p.setProperty("dbType", dbType);//No I18N
            p.setProperty("driver", parser.getDriverName());//No I18N
            p.setProperty("dbUserName", parser.getUserName());//No I18N
            if (dbType.equalsIgnoreCase("MSSQL")) {//No I18N
                dbPassword = parser.getPassword();
            }
            // The MSSQL branch can get null from the parser, so the property is set only when a
            // value exists; getConnection then falls back to an empty password.
            if (dbPassword != null) {
                p.setProperty("dbPassword", dbPassword);//No I18N
            }

            p.setProperty("dbServerName", dbServerName);//No I18N
            p.setProperty("dbPort", dbPort);//No I18N
            p.setProperty("dbName", dbName);//No I18N

            return p;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private void makeOpmConnection() throws Exception {
        try {
            opmConnection = this.getConnection(true);
            logger.log(Level.INFO, "Opm database non-transaction connection obtained successfully. ");//No I18N
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Opm database non-transaction connection failure. ");//No I18N
            throw ex;
        }
    }

    private void makeTransactionConn() throws Exception {
        try {
            tConnection = this.getConnection(false);
            logger.log(Level.INFO, "Opm database transaction connection obtained successfully. ");//No I18N
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Opm database transaction connection failure. ");//No I18N
            throw ex;
        }
    }

    /**
     * Loads the driver class named in the local properties so it registers with DriverManager,
     * then opens a connection with the configured user and password. The password defaults to
     * empty when absent.
     */
    private Connection getConnection(boolean AutoCommit) throws Exception {
        Connection conn = null;
        Class.forName(opmProps.getProperty("driver")).newInstance();
        conn = DriverManager.getConnection(opmProps.getProperty("url"), opmProps.getProperty("dbUserName"), opmProps.getProperty("dbPassword", ""));
        conn.setAutoCommit(AutoCommit);
        logger.log(Level.INFO, "OpManager DB connnection success with autocommit : " + AutoCommit);
        return conn;

    }

    // Copy of the given props without the password, for logging
    private static Properties withoutPassword(Properties props) {
        if (props == null) {
            return null;
        }
        Properties loggedProps = (Properties) props.clone();
        loggedProps.remove("dbPassword");//No I18N
        return loggedProps;
    }

    /**
     * Replaces the stored source connection with a new one and returns it; failures are logged and
     * rethrown.
     */
    public Connection makeSWConnection() throws Exception {
        try {
            SWDBConnector swDB = new SWMigrationUtil.SWMssqlDBConnector();
            swConnection = swDB.getSWConnection();   
            logger.log(Level.INFO, "SW database non-transaction connection obtained successfully. ");//No I18N
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "SW database non-transaction connection failure. ");//No I18N
            throw ex;
        }
        return swConnection;
    }

    /**
     * Abstraction over how the source connection is opened; the SQL Server variant below
     * implements it.
     */
    abstract class SWDBConnector {

        abstract Connection getSWConnection() throws Exception;
    }

    class SWMssqlDBConnector extends SWDBConnector {

        @Override
        public Connection getSWConnection() throws Exception {
            // A server value with one backslash names a named instance: host\INST gives serverName
            // host and instance INST. Any other number of parts keeps the whole value as the
            // server name.
            String dbServerWithInstance = swProps.getProperty("dbServerName");
            String[] nameArray = dbServerWithInstance.split("\\\\");

            String serverName = null;
            String instanceName = null;
            if (nameArray.length == 2) {
                serverName = nameArray[0];
                instanceName = nameArray[1];
            } else {
                serverName = dbServerWithInstance;
            }
            String url = "jdbc:jtds:sqlserver://" + serverName + ":" + swProps.getProperty("dbPort") + "/" + swProps.getProperty("dbName");

            if (instanceName != null) {
                url = "jdbc:jtds:sqlserver://" + serverName + "/" + swProps.getProperty("dbName");
                url = url + ";instance=" + instanceName;
            }
            logger.log(Level.INFO, "SW DB connnection url : " + url);
            String driverName = "net.sourceforge.jtds.jdbc.Driver";//No I18N
            Class.forName(driverName);
            logger.log(Level.INFO, "SW DB connnection is going to made with props : " + withoutPassword(swProps));
            // The source password is passed as stored; if the property is missing, null is passed.
            return DriverManager.getConnection(url, swProps.getProperty("dbUserName"), swProps.getProperty("dbPassword"));//No I18N
        }
    }

    /**
     * Asks the fetchers for the NODE, INTF and GLOBAL types for summary data and merges the maps
     * in that order, so a key from a later type overwrites an earlier one. An exception stops the
     * loop and returns whatever was merged so far.
     */
    public Map getBasicDetails() {

        Map resultMap = new LinkedHashMap();
        try {
            List<String> moduleList = new ArrayList<String>();
            moduleList.add(SWConstants.Modules.NODE.name());//No I18N
            moduleList.add(SWConstants.Modules.INTF.name());//No I18N
            moduleList.add(SWConstants.Modules.GLOBAL.name());//No I18N
            for (String moduleType : moduleList) {
                // Passes a null module name, unlike migrateModules, which passes each module name.
                SWDataFetcher swDF = getMigrator(moduleType, null);
                Map dataMap = swDF.getBasicDetails();
                resultMap.putAll(dataMap);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while fetching basic details : ", ex);
        }
        return resultMap;
    }

    void startDataMigration(String moduleType) throws Exception {

        migrateModules(moduleType);

    }

    /**
     * Picks the module list for the type and runs each module in order; an unknown type returns
     * without doing anything. A failure in one module is logged and marks that module as errored,
     * and the loop moves on to the next.
     */
    private void migrateModules(String moduleType) throws Exception {

        List<String> moduleList = null;
        // Types are matched by exact enum name, so a lower-case type selects no list.
        if (moduleType.equals(SWConstants.Modules.GLOBAL.name())) {
            moduleList = SWConstants.globalModules;
        } else if (moduleType.equals(SWConstants.Modules.NODE.name())) {
            moduleList = SWConstants.nodeModules;
        } else if (moduleType.equals(SWConstants.Modules.INTF.name())) {
            moduleList = SWConstants.intfModules;
        }
        if (moduleList == null) {
            return;
        }
        for (String moduleName : moduleList) {
            try {
                logger.log(Level.FINE, "******************************************"+moduleName+" starts********************************************************\n");//No I18N
                // Status is set to running before fetching, and to finished only after storing
                // succeeds.
                SWConstants.running(moduleName);
                SWDataFetcher swDF = getMigrator(moduleType, moduleName);
                collectAndStoreData(swDF);
                SWConstants.finished(moduleName);
            } catch (Exception ex) {

                logger.log(Level.SEVERE, "Error while migrating Global modules. ", ex);
                SWConstants.error(moduleName);
            }
            logger.log(Level.FINE, "******************************************"+moduleName+" ends********************************************************\n");//No I18N
        }

    }

    private SWDataFetcher getMigrator(String moduleType, String moduleName) throws Exception {
        SWDataFetcher swDF = SWConstants.getMigrator(moduleType, moduleName);
        return swDF;
    }

    /**
     * Collection must finish before storing starts; an exception from either step reaches
     * migrateModules.
     */
    private void collectAndStoreData(SWDataFetcher swDF) throws Exception {
        SWDataObject swDO = swDF.collectSWData();
        swDF.storeSWData(swDO);
    }

    /**
     * Closes the local auto-commit connection and the source connection, then closes and detaches
     * the log handlers; any logging after this needs getLogger to reattach a file handler.
     */
    public void closeDataBaseConnections() throws Exception {
        closeOpmConnection();
        closeSWConnection();
        closeLogger();
    }

    /**
     * Close errors are logged and swallowed so the remaining closes still run.
     */
    private void closeConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while closing connection : ", ex);
        }
    }
    private void closeOpmConnection() {
       closeConnection(opmConnection);
    }

    private void closeSWConnection() {
        closeConnection(swConnection);
    }

    /**
     * Flushes before closing so buffered records reach the file, then removes each handler so a
     * later getLogger call finds none and builds a new one.
     */
    public void closeLogger() throws Exception {
        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers) {
            handler.flush();
            handler.close();
            logger.removeHandler(handler);
        }
    }

    /**
     * Each default builder here returns a new mutable map of fixed values, so callers can override
     * entries without affecting later calls.
     */
    public Map<String, Object> getDefaultCredentialValues() {

        Map<String, Object> defaultMap = new HashMap();
        defaultMap.put("description", "SW Credential");//No I18N
        defaultMap.put("readCommunity", "Public");//No I18N
        defaultMap.put("writeCommunity", "Public");//No I18N
        defaultMap.put("version", "v1/v2");//No I18N
        defaultMap.put("port", "161");//No I18N
        defaultMap.put("timeOut", "5");//No I18N
        defaultMap.put("retries", "0");//No I18N
       return defaultMap;
    }

    public Map<String, Object> getDefaultSysLogProps() {
        Map<String, Object> defaultProps = new HashMap();
        defaultProps.put("description", "SW SysLog Rule");//No I18N
        defaultProps.put("matchstring", "");//No I18N
        defaultProps.put("alertseverity", "1");//No I18N
        defaultProps.put("alarmmessage", "$Message");//No I18N 

        return defaultProps;
    }

    public Map<String, Object> getDefaultTrapProps() {
        Map<String, Object> defaultProps = new HashMap();
        defaultProps.put("description", "SW Trap Rule");//No I18N
        defaultProps.put("textdefn", "SW Trap");//No I18N 
        defaultProps.put("sourcedefn", "$Source");//No I18N 
        // Boolean and integer values here, unlike the string values in the other default builders.
        defaultProps.put("status", false);//No I18N 
        defaultProps.put("type", 1);//No I18N 
        defaultProps.put("severity", 3);//No I18N 
        defaultProps.put("entity", "$Source_Trap");//No I18N 
        defaultProps.put("category", "$SourceMO(category)");//No I18N 

        return defaultProps;
    }

    public Map<String, Object> getDefaultNodeProps() {

        Map<String, Object> defaultProps = new HashMap();
        defaultProps.put("parentkey", "NULL");//No I18N 
        defaultProps.put("managed", "true");//No I18N 
        defaultProps.put("status", "5");//No I18N 
        defaultProps.put("failureThreshold", "1");//No I18N 
        defaultProps.put("failureCount", "0");//No I18N 
        // Both timestamps come from the call time, so each call gives fresh values.
        defaultProps.put("statusChangeTime", System.currentTimeMillis());//No I18N 
        defaultProps.put("statusUpdateTime", System.currentTimeMillis());//No I18N 
        defaultProps.put("tester", "usertest");//No I18N 
        defaultProps.put("uclass", "com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");//No I18N 
        defaultProps.put("className", "OpManagerObject");//No I18N 
        defaultProps.put("webNms", "NULL");//No I18N 
        defaultProps.put("ownerName", "NULL");//No I18N 
        defaultProps.put("statusPollEnabled", "true");//No I18N 
        defaultProps.put("isContainer", "true");//No I18N 
        defaultProps.put("isGroup", "false");//No I18N 
        defaultProps.put("state", "1");//No I18N 
        defaultProps.put("probeId", "0");//No I18N 
        defaultProps.put("siteId", "0");//No I18N 
        defaultProps.put("ownerName", "NULL");//No I18N 
        defaultProps.put("dependent", "");//No I18N 
        defaultProps.put("debounceCount", "0");//No I18N 
        defaultProps.put("ramSize", "0");//No I18N 
        defaultProps.put("hardDiskSize", "0");//No I18N 
        defaultProps.put("upDependency", "false");//No I18N 
        defaultProps.put("os", "");//No I18N 
        defaultProps.put("profile", "");//No I18N 
        defaultProps.put("encoding", "ISO-8859-1");//No I18N 
        defaultProps.put("portNumber", "0");//No I18N 
        defaultProps.put("netmask", "255.255.255.0");//No I18N 
        defaultProps.put("isDHCP", "false");//No I18N 
        defaultProps.put("baseMibs", "");//No I18N 
        defaultProps.put("isNode", "true");//No I18N 
        defaultProps.put("isNetwork", "false");//No I18N 
        defaultProps.put("isInterface", "false");//No I18N 
        defaultProps.put("snmpTimeOut", "5");//No I18N 
        defaultProps.put("snmpRetries", "0");//No I18N 
        defaultProps.put("domainName", "NULL");//No I18N 
        defaultProps.put("isIPV6", "false");//No I18N 
     
        return defaultProps;
    }
    /**
     * Runs each query in the object's local query list on the auto-commit connection and collects
     * rows as lower-cased column maps. The rows are stored in opmData keyed by position: the first
     * query's rows under data1, the second's under data2. The map is assigned only after every
     * query succeeds; on an error the error is logged and opmData keeps its previous value.
     */
    public void queryOpmData(SWDataObject swDO){
        Statement stmt = null;
        ResultSet rs =null;
        try {
            Map<String, Object> tempData = new HashMap();
            List<Map<String, String>> propsList = null;
            stmt = opmConnection.createStatement();
            int i=0;
            for(String query: swDO.opmQuery){
              i++;
              // Executing on the same statement closes the previous result set, so each set is
              // fully read before the next executeQuery.
              rs = stmt.executeQuery(query);
              logger.log(Level.FINE, "Executed Opm query : " + query);
                propsList = new LinkedList();
                while (rs.next()) {
                    Map<String, String> props = processQueriedData(rs);
                    propsList.add(props);
                }
             tempData.put("data"+i, propsList);
            }
            swDO.opmData = tempData;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while query Opm data. ", ex);
        }finally{
         closeRsAndStmt(stmt,rs);   
        }
    }
    /**
     * Same as queryOpmData, but reads the object's source queries over the source connection and
     * stores the result in swData; two queries give the keys data1 and data2.
     */
    public void querySWData(SWDataObject swDO){
        Statement stmt = null;
        ResultSet rs =null;
        try {
            Map<String, Object> tempData = new HashMap();
            List<Map<String, String>> propsList = null;
            stmt = swConnection.createStatement();
            int i=0;
            for(String query: swDO.query){
              i++;
              rs = stmt.executeQuery(query);
              logger.log(Level.FINE, "Executed SW query : " + query);
                propsList = new LinkedList();
                while (rs.next()) {
                    Map<String, String> props = processQueriedData(rs);
                    propsList.add(props);
                }
             tempData.put("data"+i, propsList);
            }
            swDO.swData = tempData;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while query SW data. ", ex);
        }finally{
         closeRsAndStmt(stmt,rs);   
        }
    }
    /**
     * Inserts an empty MANAGEDOBJECTID row through the persistence layer and reads the MOID value
     * from the returned data object; returns -1 on any failure.
     */
    public Long addManagedObjectID() {

        try {
            DataObject dObj = new WritableDataObject();
            Row row = new Row("MANAGEDOBJECTID");//No I18N 
            dObj.addRow(row);
            dObj = DataAccess.add(dObj);
            return (Long) dObj.getRow("MANAGEDOBJECTID").get("MOID");//No I18N 
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while adding moId");
        }
        return -1L;
    }

    /**
     * Wraps one statement in a single-item list for executeQueries.
     */
    public void executeQuery(String query){
        List<String> queries = new ArrayList(1);
        queries.add(query);
        executeQueries(queries);
    }
    /**
     * Runs updates on the auto-commit connection, so each one is committed as it runs. On the
     * first failure the rest are skipped and the error is logged, not thrown, leaving earlier
     * updates in place.
     */
    public void executeQueries(List<String> queries){
        Statement stmt = null;
        try {
            stmt = opmConnection.createStatement();
            for(String query : queries){
                stmt.executeUpdate(query);
                logger.log(Level.FINE, "Executed Opm query : " + query);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while executing SW queries . " + queries, ex);
        }finally{
            closeRsAndStmt(stmt,null);
        }
    }
     /**
      * Runs every update on the transactional connection and commits once, so the batch is applied
      * or rolled back as a whole. After rollback, a failure whose message contains the
      * duplicate-key text is logged and swallowed, and any other failure is rethrown. For example,
      * with three inserts where the second hits a duplicate key, the first insert is undone and
      * the caller sees no exception.
      */
     public void executeTransQueries(List<String> queries)  throws Exception {
        Statement stmt = null;
        try {
            logger.log(Level.FINE, "\n");//No I18N 
            stmt = tConnection.createStatement();
            for(String query  :queries){
                // Logged before running, so the failing statement appears in the log.
                logger.log(Level.FINE, "Executed Opm query in transaction connection : " + query);
                stmt.executeUpdate(query);
            }
            tConnection.commit();
             logger.log(Level.FINE, "\n");//No I18N 

        } catch (Exception ex) {
            roleBack(tConnection);
            String message = ex.getMessage();
            if (message != null && message.contains("duplicate key value violates unique constraint")) {
                logger.log(Level.SEVERE, "Executed Opm query in transaction connection contains duplicates: ");
            } else {
                throw ex;
            }
        } finally {
            closeRsAndStmt(stmt, null);
        }
    }

    /**
     * Rollback errors are only logged, so the original exception in executeTransQueries still
     * decides what is rethrown.
     */
    private void roleBack(Connection tConn){
        try{
            tConn.rollback();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while roleback . ", ex);
        }
    }
    /**
     * Builds a lookup from the first two columns of each row, using the lower-cased first column
     * as the key; a repeated key keeps the last row's value. A null first column throws, which is
     * logged, and the map keeps the rows read before it.
     */
    public Map<String,String> queryDataMap(String query){
        Statement stmt = null;
        ResultSet rs = null;
        Map<String,String> data = new HashMap();
        try {
            stmt = opmConnection.createStatement();
            rs = stmt.executeQuery(query);
            while(rs.next()){
                data.put(rs.getString(1).toLowerCase(), rs.getString(2));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while query datamap . ", ex);
        } finally {
            closeRsAndStmt(stmt, rs);
        }
        return data;
    }
    /**
     * Returns only the first row as a column map; with no rows or on error it returns the shared
     * immutable empty map, so callers must not add to the result.
     */
    public Map<String,String> queryData(String query){
        Statement stmt = null;
        ResultSet rs = null;
        Map<String,String> data = Collections.EMPTY_MAP;
        try {
            stmt = opmConnection.createStatement();
            rs = stmt.executeQuery(query);
            if(rs.next()){
               data = processQueriedData(rs);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while query data . ", ex);
        } finally {
            closeRsAndStmt(stmt, rs);
        }
        return data;
    }
    
    
      /**
       * Returns every row as a column map in result order; on an error the error is logged and the
       * rows read before it are kept.
       */
      public List<Map<String,String>> getQueryData(String query){
        Statement stmt = null;
        ResultSet rs = null;
        List<Map<String,String>> data = new ArrayList();
        try {
            stmt = opmConnection.createStatement();
            rs = stmt.executeQuery(query);
            while(rs.next()){
              Map<String,String> map = processQueriedData(rs);
               data.add(map);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while query data . ", ex);
        } finally {
            closeRsAndStmt(stmt, rs);
        }
        return data;
    }

    /**
     * Keys are column labels in lower case, so an IP_Address column becomes ip_address. Values are
     * read as strings, with SQL NULL giving null. Two columns with the same label keep the later
     * value. Errors are logged and rethrown so the calling loop stops.
     */
    private Map<String,String> processQueriedData(ResultSet rs) throws Exception{
        try {
         ResultSetMetaData rsmd = rs.getMetaData();
         int columnCount = rsmd.getColumnCount();
         Map<String,String> props = new HashMap(columnCount);
         for(int i=1;i<=columnCount;i++){
             String colName = rsmd.getColumnLabel(i).toLowerCase();
             String colVal = rs.getString(i);
             props.put(colName, colVal);
         }
         return props;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while process Queried Data. ");
            throw ex;
        }
    }

    /**
     * Under JDBC, closing the statement also closes its current result set, so the second close
     * normally has no effect; either argument may be null.
     */
    public void closeRsAndStmt(Statement stmt,ResultSet rs){
     
        try {
            if (stmt != null) {
                stmt.close();
            }
            if(rs != null){
             rs.close();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while close result set and stmt. ");
        }
    }
        /**
         * Reads the first column of the first row as an int from the source connection; no rows or
         * any error give 0.
         */
        public Integer executeCount(String query){
        Statement stmt = null;
        ResultSet rs = null;
        Map<String,String> data = Collections.EMPTY_MAP;
        try {
            stmt = swConnection.createStatement();
            rs = stmt.executeQuery(query);
            if(rs.next()){
                // The finally block still closes the statement and result set after this return.
                return rs.getInt(1);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while query data . ", ex);
        } finally {
            closeRsAndStmt(stmt, rs);
        }
        return 0;
    }
    /**
     * Strips one trailing dot from a fully qualified name, e.g. host.example.com. becomes
     * host.example.com; a name without one is returned unchanged.
     */
    public  String removeDotAtEnd(String dnsName){
        if(dnsName.endsWith(".")){
            dnsName = dnsName.substring(0, dnsName.length() - 1);
        }
       return  dnsName;
    }
    
    /**
     * Lists the IP addresses of source node entities polled by SNMP, ICMP or WMI; on an error the
     * addresses read so far are returned.
     */
    public List getNodeListFromSW(){
        Statement stmt = null;
        ResultSet rs = null;
        List nodeList = new ArrayList();
        try {
            stmt = swConnection.createStatement();
            String query = "SELECT IP_Address FROM NodesData where EntityType='Orion.Nodes' and (ObjectSubType = 'SNMP' OR ObjectSubType = 'ICMP' OR ObjectSubType = 'WMI')";
            rs = stmt.executeQuery(query);
            logger.log(Level.FINE, "Executed node sw query : " + query);
            while(rs.next()){
             nodeList.add(rs.getString(1));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while query SW node data. ", ex);
        } finally {
            closeRsAndStmt(stmt, rs);
        }
        return nodeList;
    }
    
    /**
     * Names of all credentials in the local credential table, in result order.
     */
    public List getAllCredentialList(){
        Statement stmt = null;
        ResultSet rs = null;
        List crdentialList = new ArrayList();
        try {
            stmt = opmConnection.createStatement();
            String query = "select CREDENTIALNAME from CredentialManager";
            rs = stmt.executeQuery(query);
            logger.log(Level.FINE, "Executed crdential query : " + query);
            while(rs.next()){
             crdentialList.add(rs.getString(1));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while crdential query data. ", ex);
        } finally {
            closeRsAndStmt(stmt, rs);
        }
        return crdentialList;
    }

    /**
     * Discovers devices and then their interfaces, but only for the one product name checked here
     * and a non-null list; otherwise it does nothing.
     */
    public void startNetworkDiscovery(String productName, List deviceList) {
        if(productName.equals("PRTG")){
            if(deviceList != null){
                startNetworkDiscovery(deviceList);
                startIntfDiscovery(deviceList);
            }
        }
    }
    public void startNetworkDiscovery(List deviceList){
        try{
            deviceList = deviceList == null ? getNodeListFromSW(): deviceList;
            logger.log(Level.INFO, " SW Migration device discovery deviceList : "+deviceList);
            String[] credentialArray = new FillCredentialDetails().getAllCredentials();
            NetworkDiscovery.getInstance().startDevicesDiscovery(deviceList,credentialArray,"255.255.255.0");
        }catch(Exception ex){
          logger.log(Level.SEVERE, "Error while discovering devices : ",ex);  
        }
        
    }
    
      public void startIntfDiscovery(List deviceList){
        try{
            deviceList = deviceList == null ? getNodeListFromSW(): deviceList;
            logger.log(Level.INFO, " SW Migration intf discovery deviceList : "+deviceList);
            StringBuilder devices = null;
            for(Object device : deviceList){
              // The first device starts the builder, so no leading comma is written.
              if(devices == null){
                  devices = new StringBuilder();
                  devices.append(device);
              }else{
                 devices.append(",").append(device);
              }
            }
            logger.log(Level.INFO, " SW Migration intf discovery deviceList : "+devices.toString());
            new InterfaceDiscovery().startIntfDiscovery(devices.toString(),new IntfFilterObject("$SelectAll$","$SelectAll$","$SelectAll$"));
        }catch(Exception ex){
          logger.log(Level.SEVERE, "Error while discovering interfaces :",ex);  
        }
        
    }
}
