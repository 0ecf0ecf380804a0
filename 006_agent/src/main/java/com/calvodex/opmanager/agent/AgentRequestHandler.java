/*
 * Queues work for monitoring agents as rows in an in-memory DataObject (an AGENTREQUESTDETAILS row
 * plus an optional row in a per-type child table), hands that work to agents when they poll over
 * HTTP, and collects their replies. Callers queue work through sendRequest, or through
 * sendRequestAndFetchResponseFromAgent, which then polls the shared resultMap for up to about 30
 * seconds. handleRequest either serves the pending list through sendRequestListToAgent or routes
 * an agent reply through handleAgentResponse, which stores a result under the request id and
 * removes the request. The singleton constructor restores the id counter, request types and
 * persisted requests before starting two background loops that expire timed-out requests and
 * orphaned results. shutDown writes back the remaining requests, ends those loops and clears the
 * caches.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Singleton; most of its state sits in static fields shared by every caller and by the two cleanup
 * threads, and only the two thread references are instance fields.
 */
@SuppressWarnings("unchecked")
public class AgentRequestHandler {
    /**
     * Upper bound for request ids; getAgentRequestId wraps back to 1 once the counter reaches it.
     */
    private static final long MAX_ALLOWED_AGENT_REQUESTID = 1000000000000l;
    /**
     * Last id handed out; init seeds it from the highest AGENT_REQUEST_ID stored in the database
     * so that new ids continue after persisted requests.
     */
    private static long currentAgentRequestId = 0;
    /**
     * Created lazily by getInstance and set back to null by shutDown, so a later getInstance call
     * builds a fresh handler and runs init again.
     */
    private static AgentRequestHandler handler = null;
    /**
     * Request id (as a String) to the parsed agent reply. handleAgentResponse and
     * setAndDeleteAgentRequest put entries, sendRequestAndFetchResponseFromAgent removes the one
     * it waits for, and CleanUpUnwantedResponsesFromAgent removes entries whose request no longer
     * exists.
     */
    public static ConcurrentHashMap resultMap = new ConcurrentHashMap();
    /**
     * Pending agent requests held in memory. Many reads and deletes synchronize on this object, so
     * it also serves as the lock; populateAgentRequestsFromDB replaces it during init, before the
     * cleanup threads start.
     */
    private static DataObject agentRequestDO = null;
    public static Vector discoveryDetailsVec = new Vector();
    public static Vector wmiDiscoveryDetailsVec = new Vector();
    /**
     * Request type name to a map holding requestTypeId, duplicationAllowed, timeOut (minutes),
     * dbTable and responseNeeded, loaded once from AGENTREQUESTTYPES in init.
     */
    private static HashMap agentRequestTypes = new HashMap();
    /**
     * Single socket to the local notification service; connect replaces it and notifyAgent writes
     * notification strings to it.
     */
    private static Socket agentNotificationSocket = null;
    private static OutputStream agentNotificationStream = null;
    /**
     * Set to true by connect before it tries to connect, and to false when connect fails or when
     * the retry in notifyAgent fails.
     */
    public static boolean isNotificationEnabled = false;
    private static String nsPortFilePath = null;
    /**
     * Notification service port read by initNotificationServiceHandler; connect uses it together
     * with the local host name.
     */
    public static int nsPort;
    private Thread doCleanUpThread = null;
    private Thread resultMapCleanUpThread = null;
    /**
     * Loop condition for both cleanup threads; shutDown clears it, and each thread notices only
     * after its current sleep ends.
     */
    private static boolean isRunnable = true;
    /**
     * Graph names loaded in init; init appends the three mounted-partition names when the
     * free-space one is absent.
     */
    public static List defaultWMIMultipleNodeGraphs = null;

    /**
     * Agent settings read from the agent settings conf file by readTheConfFile.
     * fetchRequestListForAgent copies them into SERVER_CONFIG_UPDATE requests, and
     * maskProxyPassword uses PROXY_PWD to hide the password in logs.
     */
    public static ConcurrentHashMap agentSettingsCache = new ConcurrentHashMap();

    /**
     * Request types that have no child table; for these, fetchRequestListForAgent skips the
     * child-row lookup and checkRequestDuplicationAndProceed always applies the duplicate check.
     */
    public static List<String> agentREQTYPESNOCHILDTABLE = new ArrayList<String>();

    /**
     * Opens a new socket to the local host name on nsPort. The flag is raised before the attempt,
     * so it stays true only when the Socket constructor succeeds; on failure the old socket
     * reference is left in place.
     */
    private static void connect() {
        try {
            isNotificationEnabled = true;
            agentNotificationSocket = new Socket(InetAddress.getLocalHost().getHostName(), nsPort);
        } catch(Exception ex) {
            isNotificationEnabled = false;
            ex.printStackTrace();
        }
    }

    /**
     * Lazily creates the singleton under the class lock. If the constructor throws, handler stays
     * null and the exception reaches the caller, so the next call tries again.
     */
    public static synchronized AgentRequestHandler getInstance() throws Exception {
        if(handler == null) {
            handler = new AgentRequestHandler();
        }
        return handler;
    }

    /**
     * Reads the port from conf/NSPort.properties under the product root and then makes sure the
     * notification socket exists and is connected. Any failure, including a bad port value, is
     * only printed.
     */
    private static void initNotificationServiceHandler() {
        try {
            nsPortFilePath = PureUtils.rootDir + File.separator + "conf" + File.separator + "NSPort.properties";
            File NSPconfFile = new File(nsPortFilePath);
            if (NSPconfFile.exists())
            {
                String str;
                BufferedReader in = new BufferedReader(new FileReader(nsPortFilePath));
                // Every non-blank line not starting with # is parsed as the port, so the last such
                // line wins; for lines "# port" and "9000", nsPort becomes 9000.
                while ((str = in.readLine()) != null)
                {
                    str = str.trim();
                    if (str.length() > 0 && !str.startsWith("#"))
                    {
                        String nspPort = str;
                        nsPort = Integer.valueOf(nspPort);
                    }
                }
                in.close();
            }
            // After a first connect the socket is set to keep-alive; a later check reconnects when
            // the socket is closed or was never connected.
            if(agentNotificationSocket == null) {
                connect();
                agentNotificationSocket.setKeepAlive(true);
            }
            if(agentNotificationSocket.isClosed() || !agentNotificationSocket.isConnected()) {
                connect();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs init fully before starting either cleanup thread, because CleanUpAgentRequestDO builds
     * its criterion from agentRequestTypes and both threads lock agentRequestDO, which init
     * assigns. Any init failure is logged and rethrown, so getInstance fails and no threads start.
     */
    private AgentRequestHandler() throws Exception {
        try {
            init();
            isRunnable = true;
            //Thread to delete requests(timeout) present in the data object
            doCleanUpThread =  new ITOMThread(new CleanUpAgentRequestDO(), "Thread To Clean Up Timed Out Agent Requests");
            doCleanUpThread.start();

            //Thread to delete unwanted responses present in the result map
            resultMapCleanUpThread =  new ITOMThread(new CleanUpUnwantedResponsesFromAgent(), "Thread To Clean Up Unwanted Agent Responses Present In Result Map");
            resultMapCleanUpThread.start();
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : AgentRequestHandler Initialized Successfully ");
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception While Initializing AgentRequestHandler *********************");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Startup order matters: the id counter comes first so that new ids go past persisted ones,
     * request types and the no-child list are needed by later lookups, and persisted requests are
     * moved from the database into memory before the settings conf file is read.
     */
    private void init() throws Exception {
        Long maxAgentRequestId = fetchMaxAgentRequestIdFromDB();
        AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Max of Request Id Fetched From DB : " + maxAgentRequestId);
        // An empty table yields 0 from the max query, so the counter keeps its current value; a
        // stored max of 57 makes the next id 58.
        if(maxAgentRequestId != null && maxAgentRequestId > 0) {
            currentAgentRequestId = maxAgentRequestId;
        }
        AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Current Value of Request Id : " + currentAgentRequestId);
        populateAgentRequestTypes();
        ListAgentRequestTypesWithNochildTable();
        populateAgentSessionIDCache();

        // When loading returns a DataObject, the stored request rows are deleted from the
        // database, so they now exist only in memory until persistAgentRequests writes them back
        // at shutdown.
        if(populateAgentRequestsFromDB()) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Deleting Agent Requests In DB ");
            deleteAgentRequestsInDB();
        }

        defaultWMIMultipleNodeGraphs = OpManagerServerUtil.getDefaultWMIBasedMultipleNodeGraphs();
        // Add the mounted partition graphs when they are missing from the default list
        if(!defaultWMIMultipleNodeGraphs.contains("WMI-FreeMountedPartitionSpaceInGB")) {
            defaultWMIMultipleNodeGraphs.add("WMI-UsedMountedPartitionSpaceInGB");
            defaultWMIMultipleNodeGraphs.add("WMI-FreeMountedPartitionSpaceInGB");
            defaultWMIMultipleNodeGraphs.add("WMI-MountedPartition");
        }
        // Only reads the agent settings conf file when the system properties ask for it; see
        // checkAgentConfFileForUpdates.
        checkAgentConfFileForUpdates();
    }

    /**
     * Builds one query over AGENTREQUESTDETAILS with every distinct child table joined on
     * AGENT_REQUEST_ID, so each request is loaded with its child row. Returns true when
     * DataAccess.get gives a DataObject; otherwise it installs an empty one and returns false, so
     * agentRequestDO is not left null.
     */
    private boolean populateAgentRequestsFromDB() throws Exception {
        SelectQueryImpl sqi = null;
        ArrayList<String> tableNamesForRequestTypes = null;
        sqi = new SelectQueryImpl(new Table("AGENTREQUESTDETAILS"));
        tableNamesForRequestTypes = fetchTableNamesForRequestTypes();
        sqi.addSelectColumn(new Column("AGENTREQUESTDETAILS", "*"));
        // One select-all column set and one join per table name from
        // fetchTableNamesForRequestTypes; with tables T1 and T2 the query joins both onto
        // AGENTREQUESTDETAILS.
        for(String tableName : tableNamesForRequestTypes) {
            sqi.addSelectColumn(new Column(tableName, "*"));
            sqi.addJoin(new Join("AGENTREQUESTDETAILS", tableName, new String[]{"AGENT_REQUEST_ID"}, new String[]{"AGENT_REQUEST_ID"},1));
        }
        AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Query To Populate Agent Request Types From DB : " + RelationalAPI.getInstance().getSelectSQL(sqi));
        agentRequestDO = DataAccess.get(sqi);
        AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Data Object After Populating Agent Requests From DB : " + agentRequestDO);
        if(agentRequestDO != null) {
            return true;
        }
        else {
            agentRequestDO = DataAccess.constructDataObject();
            return false;
        }
    }

    /**
     * Copies every AGENTREQUESTTYPES row into agentRequestTypes under its REQUEST_TYPE name. A
     * later row with the same name replaces an earlier one, and a null REQUEST_TYPE makes toString
     * throw, which aborts init.
     */
    private void populateAgentRequestTypes() throws Exception {
        HashMap agentRequestTypeDetails = null;
        SelectQueryImpl sqi = null;
        sqi = new SelectQueryImpl(new Table("AGENTREQUESTTYPES"));
        sqi.addSelectColumn(new Column("AGENTREQUESTTYPES", "*"));
        DataObject agentRequestTypeDO = DataAccess.get(sqi);
        Iterator itr = agentRequestTypeDO.getRows("AGENTREQUESTTYPES");
        Row agentRequestTypeRow = null;
        String requestType = null;
        while(itr.hasNext()) {
            agentRequestTypeRow = (Row) itr.next();
            agentRequestTypeDetails = new HashMap();
            requestType = agentRequestTypeRow.get("REQUEST_TYPE").toString();
            agentRequestTypeDetails.put("requestTypeId", agentRequestTypeRow.get("REQUEST_TYPE_ID"));
            agentRequestTypeDetails.put("duplicationAllowed", agentRequestTypeRow.get("DUPLICATION_ALLOWED"));
            agentRequestTypeDetails.put("timeOut", agentRequestTypeRow.get("TIME_OUT"));
            agentRequestTypeDetails.put("dbTable", agentRequestTypeRow.get("DB_TABLE"));
            agentRequestTypeDetails.put("responseNeeded", agentRequestTypeRow.get("IMMEDIATE_RESPONSE_NEEDED"));
            agentRequestTypes.put(requestType, agentRequestTypeDetails);
        }
        AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Agent Request Types Populated From DB : " + agentRequestTypes);
    }

    /**
     * Fills the no-child-table list; the same names are added again on every handler construction.
     */
    private void ListAgentRequestTypesWithNochildTable() {
        agentREQTYPESNOCHILDTABLE.add("REDISCOVER_DEVICE");
        agentREQTYPESNOCHILDTABLE.add("UNMANAGE_DEVICE");
        agentREQTYPESNOCHILDTABLE.add("SIFFILE_AGENT");
        agentREQTYPESNOCHILDTABLE.add("RESTART_AGENT");
        agentREQTYPESNOCHILDTABLE.add("REINSTALL_AGENT");
        agentREQTYPESNOCHILDTABLE.add("DEVICE_DOWNTIME");
        agentREQTYPESNOCHILDTABLE.add("WEBPORT_UPDATE");
        agentREQTYPESNOCHILDTABLE.add("SERVER_CONFIG_UPDATE");
        agentREQTYPESNOCHILDTABLE.add("MAPPING_DEVICE");
        agentREQTYPESNOCHILDTABLE.add("SERVER_VIP_UPDATE");
        agentREQTYPESNOCHILDTABLE.add("FILETRANSFER_AGENT");

    }

    /**
     * Loads every AgentObject row into AgentConstants.agentKeyVsSessionId, mapping the AGENTKEY
     * text to AGENTSESSIONID.
     */
    private void populateAgentSessionIDCache() throws Exception{
        SelectQuery sqi = null;
        sqi = new SelectQueryImpl(new Table("AgentObject"));
        sqi.addSelectColumn(new Column("AgentObject", "*"));
        DataObject agentObjDO = DataAccess.get(sqi);
        Iterator itr = agentObjDO.getRows("AgentObject");
        Row agentObjRow = null;
        while(itr.hasNext()) {
            agentObjRow = (Row) itr.next();
            AgentConstants.agentKeyVsSessionId.put(agentObjRow.get("AGENTKEY").toString(), (String) agentObjRow.get("AGENTSESSIONID"));
        }
    }

    /**
     * Reads the agent settings conf file only when system property updateOpmAgentServerDetails
     * equals true, ignoring case; errors are printed and never stop init.
     */
    private void checkAgentConfFileForUpdates(){
        try {
            Properties systemProps = loadSystemProperties();
            if(systemProps != null){
                String opmserverUpdate = systemProps.getProperty("updateOpmAgentServerDetails");
                if(opmserverUpdate != null && opmserverUpdate.equalsIgnoreCase("true")){
                    readTheConfFile();
                }
            }
        }catch (Exception e){
                e.printStackTrace();
            }
    }

    /**
     * Returns an empty Properties when the system properties file is missing or cannot be loaded,
     * so callers get a non-null object.
     */
    private Properties loadSystemProperties() {
        Properties systemProps = new Properties();
        try {
            File systemPropFile = new File(FileConstants.SYSTEM_PROPERTIES);
            if (systemPropFile.exists()) {
                systemProps.load(new FileInputStream(systemPropFile));
            }
        }catch (Exception ex) {
            AgentLogger.printErr(1, "Exception while loading system Properties", ex);
        }
        return systemProps;
    }

    /**
     * Returns each distinct DB_TABLE value from AGENTREQUESTTYPES (the group by removes repeats).
     * Query errors are logged and rethrown, and the result set is closed in every case.
     */
    private ArrayList<String> fetchTableNamesForRequestTypes() throws Exception {
        ArrayList<String> toReturn = null;
        String query = null;
        ResultSet rs = null;
        try {
            toReturn = new ArrayList<String>();
            query = "select DB_TABLE from AGENTREQUESTTYPES group by DB_TABLE";
            rs = NmsUtil.relapi.query(query);
            while(rs.next()) {
                toReturn.add(rs.getString(1));
            }
        }catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception While Fetching Table Names For Request Types ******************* ");
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }
            }catch (Exception e){
                OpManagerLogger.printErr(4,"Ignore this error", e);
            }
        }
        return toReturn;
    }

    /**
     * Returns the highest stored AGENT_REQUEST_ID, or null if the query gives no row; query errors
     * are rethrown after logging.
     */
    private Long fetchMaxAgentRequestIdFromDB() throws Exception {
        Long maxAgentRequestId = null;
        String query = null;
        ResultSet rs = null;
        try {
            query = "select max(AGENT_REQUEST_ID) from AGENTREQUESTDETAILS";
            rs = NmsUtil.relapi.query(query);
            while(rs.next()) {
                // JDBC getLong returns 0 for SQL NULL, so a max over an empty table comes back as
                // 0, which init ignores.
                maxAgentRequestId = rs.getLong(1);
            }
        }catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception While Fetching Max of request Id from DB ******************* ");
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }
            }catch (Exception e){
                OpManagerLogger.printErr(4,"Ignore this error", e);
            }
        }
        return maxAgentRequestId;
    }

    /**
     * Synchronized so concurrent callers never receive the same id. Ids count up by one and wrap
     * to 1: with the counter at 999999999999 the call returns 1000000000000, and the next call,
     * finding the counter no longer below the limit, returns 1.
     */
    public synchronized long getAgentRequestId() {
        if(currentAgentRequestId < MAX_ALLOWED_AGENT_REQUESTID) {
            currentAgentRequestId = currentAgentRequestId + 1;
            return currentAgentRequestId;
        }
        currentAgentRequestId = 1;
        return currentAgentRequestId;
    }

    /**
     * Copies a Row into the map as column name to value, pairing the name at list index i with the
     * row value at position i+1, for example the first column name with position 1. Keys already
     * in the map are overwritten, and any failure is printed while the entries copied so far stay.
     */
    private void populateMapWithRowData(HashMap mapObject, Row rowObject) {
        try {
            ArrayList colNameList = (ArrayList) rowObject.getColumns();

            for(int i = 0; i < colNameList.size(); i++) {

                mapObject.put(colNameList.get(i), rowObject.get(i+1));
            }
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception while populating map with row data ******************* ");
            e.printStackTrace();
        }
    }

    // Masks the configured proxy password before text is written to the log
    private static String maskProxyPassword(String text) {
        Object proxyPwd = agentSettingsCache.get("PROXY_PWD");
        // A null text, a missing password or an empty password returns the text unchanged;
        // otherwise each occurrence of the cached PROXY_PWD is replaced with asterisks.
        if(text == null || proxyPwd == null || proxyPwd.toString().isEmpty()) {
            return text;
        }
        return text.replace(proxyPwd.toString(), "********");
    }

    /**
     * Serves the troubleshooting poll: it deletes every pending request for this agent whose type
     * is in TB_REQUESTLIST and returns the type of the last one deleted, or null. With
     * SIFFILE_AGENT and RESTART_AGENT both pending, both rows go and only the type reached last is
     * reported.
     */
    public String fetchRequestListForTroubleShooter(String agentKey){
        String requestStr = null;
        String[] TB_REQUESTLIST = {"SIFFILE_AGENT", "RESTART_AGENT", "REINSTALL_AGENT", "UNINSTALL", "FILETRANSFER_AGENT"};
        try {

            String agentKeyForLog = new String(agentKey);
            // A non-numeric agentKey makes new Long throw; the outer catch logs it and the method
            // returns null.
            Criteria crit = new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_KEY"), new Long(agentKey),0);
            Criteria crit1 = new Criteria(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"), TB_REQUESTLIST,8);
            crit = crit.and(crit1);
            synchronized(agentRequestDO) {
                AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Locking The Data Object For Fetching The Request List To Be Sent To The Agent : " + agentKeyForLog);
                try{
                    Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS", crit);
                    Row agentRequestDetailsRow = null;
                    while(itr.hasNext()) {
                        agentRequestDetailsRow = (Row) itr.next();
                        requestStr = (String)agentRequestDetailsRow.get("REQUEST_TYPE");
                        agentRequestDO.deleteRow(agentRequestDetailsRow);
                    }
                }catch (DataAccessException dae){
                    AgentLogger.printErr(4,"Error occured while fetching requestList from DO for Agent Troubleshoot Purpose",dae);
                }

            }
        }catch (Exception ex){
            AgentLogger.printErr(4,"Error occured while processing requestList for Agent Troubleshooting Purpose",ex);
        }
        return requestStr;
    }
    /**
     * Builds the job list for a polling agent. Under the DataObject lock, each matching
     * AGENTREQUESTDETAILS row is merged with its child row into a map, converted to agent-ready
     * values, and either kept in the DataObject until the agent replies or deleted at once. Errors
     * are logged and whatever list was built so far is returned.
     */
    public List fetchRequestListForAgent(String agentKey, String operation) throws Exception {
        boolean responseNeeded = false;
        String requestType = null, dbTable = null, agentKeyForLog = null;
        Long agentRequestId = null, moId = null;
        List requestListToSend = null;
        HashMap requestDetailsMap = null;
        Row dbTableRow = null, agentRequestDetailsRow = null;
        Criteria crit = null,crit2 = null;

        try {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Fetching Request List For Agent Key : " + agentKey + " Operation : "+ operation);
            requestListToSend = new LinkedList();
            agentKeyForLog = new String(agentKey);
            crit = new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_KEY"), new Long(agentKey),0);
            // WORKFLOW and MONITORING each add a REQUEST_TYPE condition on EXECUTE_ITWORKFLOW with
            // different comparison codes, so the two operations draw different request sets; any
            // other operation uses only the agent-key condition.
            if(operation!=null && operation!="" && operation.equals("WORKFLOW")){
                crit2 = new Criteria(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"), "EXECUTE_ITWORKFLOW",0);
                crit = crit.and(crit2);
            }else if(operation!=null && operation!="" && operation.equals("MONITORING"))
            {
                crit2 = new Criteria(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"), "EXECUTE_ITWORKFLOW",1);
                crit = crit.and(crit2);
            }
            // The lock spans the whole loop, so no cleanup thread or other poll can delete rows
            // while they are being read and deleted here.
            synchronized(agentRequestDO) {
                AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Locking The Data Object For Fetching The Request List To Be Sent To The Agent : "+ agentKeyForLog);
                Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS", crit);
                while(itr.hasNext()) {
                    requestDetailsMap = new HashMap();
                    agentRequestDetailsRow = (Row) itr.next();
                    requestType = (String)agentRequestDetailsRow.get("REQUEST_TYPE");
                    agentRequestId = (Long)agentRequestDetailsRow.get("AGENT_REQUEST_ID");
                    moId = (Long)agentRequestDetailsRow.get("MOID");
                    // For a query-configuration download, an SNMP configuration takes its key from
                    // the child row, while an agent-monitored configuration (MOID present) gets
                    // its JSON file built before the request is sent; the time spent is logged.
                    if(requestType != null && requestType.equals("DOWNLOAD_QUERYCONF")){
                        boolean isSnmpAgent = false;
                        Long startTime = System.currentTimeMillis();
                        Row queryConfDetailsRow = agentRequestDO.getRow("QUERYCONFREQUESTDETAILS",agentRequestDetailsRow);
                        AgentLogger.printLog(3, "QUERYCONFREQUESTDETAILS Row = "+queryConfDetailsRow);
                        if(queryConfDetailsRow != null) {
                            isSnmpAgent = (Boolean) queryConfDetailsRow.get("IS_SNMP_QUERY_CONF");
                        }
                        if(isSnmpAgent) {
                            // agentKey is replaced here and keeps this value for every later row
                            // of this loop, including the AGENT_KEY put into their maps.
                            agentKey = queryConfDetailsRow.get("SNMP_AGENT_KEY").toString();
                        }else if(moId != null) {
                            AgentUtil.getInstance().createJsonFile(agentKey);
                        }
                        OpManagerLogger.printLog(2,"Agent "+agentKey+" is requesting Query Conf : Time take for creating JSON File : " +(System.currentTimeMillis() - startTime)+ " milliseconds");
                        AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Agent "+agentKey+" is requesting Query Conf : Time take for creating JSON File : " +(System.currentTimeMillis() - startTime)+ " milliseconds");
                    }
                    populateMapWithRowData(requestDetailsMap, agentRequestDetailsRow);
                    // For types that have a child table, a key-only row of that table selects the
                    // child row, whose columns are merged into the same map, and responseNeeded is
                    // read from the type settings. A type missing from agentRequestTypes throws,
                    // which ends the whole fetch.
                    if(!agentREQTYPESNOCHILDTABLE.contains(requestType)) {
                        dbTable = (String)((HashMap)agentRequestTypes.get(requestType)).get("dbTable");
                        dbTableRow = new Row(dbTable);
                        dbTableRow.set("AGENT_REQUEST_ID", agentRequestId);
                        populateMapWithRowData(requestDetailsMap, agentRequestDO.getRow(dbTable, dbTableRow));
                        // responseNeeded is declared outside the loop, so for a no-child-table row
                        // it keeps the value from the previous row (false for the first row).
                        responseNeeded = Boolean.parseBoolean(((HashMap) agentRequestTypes.get(requestType)).get("responseNeeded").toString());
                    }
                    if(responseNeeded) {
                        // If response is needed then the request is kept until the agent sends the response.
                        requestDetailsMap.put("RESPONSE_NEEDED", "YES");
                    }else {
                        // If response is not needed then delete the request without waiting for a response from the agent
                        requestDetailsMap.put("RESPONSE_NEEDED", "NO");
                        agentRequestDO.deleteRow(agentRequestDetailsRow);
                    }

                    // Ids and keys are turned into Strings before the map is turned into JSON for
                    // the agent.
                    requestDetailsMap.put("AGENT_REQUEST_ID", requestDetailsMap.get("AGENT_REQUEST_ID").toString());
                    requestDetailsMap.put("AGENT_KEY", agentKey);
                    String reqType =(String) requestDetailsMap.get("REQUEST_TYPE");

                    // Per-type conversions follow. A type whose required column is missing throws
                    // a NullPointerException on toString, which ends the fetch for this agent.
                    if(reqType.equals("DISCOVER_SNMP_DEVICES")) {
                        requestDetailsMap.put("SNMP_TIMEOUT", requestDetailsMap.get("SNMP_TIMEOUT").toString());
                        requestDetailsMap.put("SNMP_PORT", requestDetailsMap.get("SNMP_PORT").toString());

                    }else if(reqType.equals("GET_INSTANCE_DATA")) {
                        requestDetailsMap.put("SNMP_TIMEOUT", requestDetailsMap.get("SNMP_TIMEOUT").toString());
                        requestDetailsMap.put("SNMP_PORT", requestDetailsMap.get("SNMP_PORT").toString());
                        requestDetailsMap.put("POLL_ID", requestDetailsMap.get("POLL_ID").toString());
                    }else if(reqType.equals("TEST_MONITOR") || reqType.equals("REAL_TIME_MONITOR") ) {
                        // Copies the first matching graph definition into the request, without the
                        // WMIQUERY and NAMESPACE entries, and uses its Name as MONITOR_NAME.
                        List graphDataList = AgentDetailsUtil.getInstance().deviceSpecificWMIMonitorList(agentKey, (String) requestDetailsMap.get("MONITOR_NAME"));
                        if(!graphDataList.isEmpty()) {
                            Map graphMap = (Map) graphDataList.get(0);
                            graphMap.remove("WMIQUERY");
                            graphMap.remove("NAMESPACE");
                            requestDetailsMap.put("MONITOR_NAME", (String) graphMap.remove("Name"));
                            requestDetailsMap.putAll(graphMap);
                        }
                        // Real-time requests go out under the TEST_MONITOR type, so the agent
                        // treats both kinds the same way.
                        if(reqType.equals("REAL_TIME_MONITOR")){
                            requestDetailsMap.put("REQUEST_TYPE", "TEST_MONITOR");
                        }
                    }else if(reqType.equals("DOWNLOAD_QUERYCONF")){
                        requestDetailsMap.put("IS_SNMP_QUERY_CONF", requestDetailsMap.get("IS_SNMP_QUERY_CONF").toString());
                    }else if(reqType.equals("SNMP_TEST_MONITOR")) {
                        requestDetailsMap.put("AGENT_KEY", requestDetailsMap.get("SNMP_AGENT_KEY").toString());
                    }else if(reqType.equals("RESTART_SERVICE")) {
                        requestDetailsMap.put("MONITOR_NAME", requestDetailsMap.get("SERVICE_NAME").toString());
                    }else if(reqType.equals("EXECUTE_SCRIPT")) {
                        // FILENAME is split on underscores: "cpu_42" gives MONITOR_NAME "cpu" and
                        // MONITOR_ID "42". A name without an underscore throws an index error.
                        String monitorName = requestDetailsMap.get("FILENAME").toString();
                        requestDetailsMap.put("MONITOR_NAME", monitorName.split("_")[0]);
                        requestDetailsMap.put("MONITOR_ID", monitorName.split("_")[1]);
                        requestDetailsMap.remove("FILENAME");
                    }else if(reqType.equals("WEBPORT_UPDATE")) {
                        // Without a cached web port the row is skipped rather than sent. When no
                        // response is needed it has already been deleted above, so the request is
                        // dropped.
                        if( AgentUtil.webPort != null && !AgentUtil.webPort.equals("")){
                                requestDetailsMap.put("SERVER_PORT", AgentUtil.webPort);
                        }else{
                            AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Skipping Request WEBPORT_UPDATE due to invalid webport in cache.");
                            continue;
                        }
                    }else if(reqType.equals("SERVER_VIP_UPDATE")) {
                        if( AgentUtil.virtualIP != null && !AgentUtil.virtualIP.equals("")){
                            requestDetailsMap.put("NAT_SERVER_NAME", AgentUtil.virtualIP);
                        }else{
                            AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Skipping Request SERVER_VIP_UPDATE due to invalid Virtual IpAddress in cache.");
                            continue;
                        }
                    }else if(reqType.equals("SERVER_CONFIG_UPDATE")) {

                        // Copies each non-null cached setting into the request; an empty cache
                        // skips the row in the same way as the web-port case.
                        if(agentSettingsCache.isEmpty()){
                            AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Skipping Request SERVER_CONFIG_UPDATE due to data Missing in cache.");
                            continue;
                        }else{
                            if(agentSettingsCache.get("SERVER_NAME") != null){
                                requestDetailsMap.put("SERVER_NAME", (String)agentSettingsCache.get("SERVER_NAME"));
                            }
                            if(agentSettingsCache.get("SERVER_IPADDRESS") != null){
                                requestDetailsMap.put("SERVER_IPADDRESS", (String)agentSettingsCache.get("SERVER_IPADDRESS"));
                            }
                            if(agentSettingsCache.get("SEC_SERVER_IPADDRESS") != null){
                                requestDetailsMap.put("SEC_SERVER_IPADDRESS", (String)agentSettingsCache.get("SEC_SERVER_IPADDRESS"));
                            }
                            if(agentSettingsCache.get("NAT_SERVER_NAME") != null){
                                requestDetailsMap.put("NAT_SERVER_NAME", (String)agentSettingsCache.get("NAT_SERVER_NAME"));
                            }
                            if(agentSettingsCache.get("SERVER_PORT") != null){
                                requestDetailsMap.put("SERVER_PORT", (String)agentSettingsCache.get("SERVER_PORT"));
                            }
                            if(agentSettingsCache.get("PROXY_BYPASS") != null){
                                requestDetailsMap.put("PROXY_BYPASS", (String)agentSettingsCache.get("PROXY_BYPASS"));
                            }
                            if(agentSettingsCache.get("PROXY_ENABLED") != null){
                                requestDetailsMap.put("PROXY_ENABLED", (String)agentSettingsCache.get("PROXY_ENABLED"));
                            }
                            if(agentSettingsCache.get("PROXY_SERVERNAME") != null){
                                requestDetailsMap.put("PROXY_SERVERNAME", (String)agentSettingsCache.get("PROXY_SERVERNAME"));
                            }
                            if(agentSettingsCache.get("PROXY_USERNAME") != null){
                                requestDetailsMap.put("PROXY_USERNAME", (String)agentSettingsCache.get("PROXY_USERNAME"));
                            }
                            if(agentSettingsCache.get("PROXY_PWD") != null){
                                requestDetailsMap.put("PROXY_PWD", (String)agentSettingsCache.get("PROXY_PWD"));
                            }
                        }
                    }

                    // MOID is converted to text only when present, since some request rows carry
                    // none.
                    if(requestDetailsMap.get("MOID")!=null){
                        requestDetailsMap.put("MOID", requestDetailsMap.get("MOID").toString());
                    }
                    // Pruning unwanted data to be sent to the agent
                    requestDetailsMap.remove("OID_LIST");
                    requestDetailsMap.remove("CREATED_TIME");
                    requestDetailsMap.remove("EXECUTION_RETRY");
                    requestDetailsMap.remove("MODIFIED_TIME");

                    requestListToSend.add(requestDetailsMap);
                }
                AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Fetching The Request List To Be Sent To The Agent : "+ agentKeyForLog);
            }
        }catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ************************ Exception While Fetching Request List For Agent : "+ agentKeyForLog +" ************************");
            e.printStackTrace();
        }
        return requestListToSend;
    }

    /**
     * Entry point for an agent asking for work. The TroubleShoot operation answers with at most
     * one RequestType, giving an upgrade priority; any other operation answers with the pending
     * request list. Nothing is written when there is nothing to send, and errors, including a
     * missing operation parameter, are only logged.
     */
    public void sendRequestListToAgent(HttpServletRequest request, HttpServletResponse response) {
        try {
            String agentKey = request.getParameter("agentKey");
            String operation = request.getParameter("operation");
            String jsonString = null;
            // Agent status is recorded first; a pending upgrade clears all of this agent's queued
            // requests and replaces them with AGENT_UPGRADE.
            if(operation.equals("TroubleShoot")){
                String requestType = null;
                // update Agent service status
                if(request.getParameter("agentStatus") != null){
                    AgentStatusHandler.updateAgentStatus(agentKey,request.getParameter("agentStatus"));
                }
                AgentLogger.printLog(4, "Checking for AgentUpgrade for Agent: " + agentKey);
                boolean initiateUpgrade =AgentUpgradeHandler.getInstance().checkForUpgrade(agentKey);
                if(initiateUpgrade==true){
                    deleteAgentRequestsFromDO(null,agentKey);
                    requestType = "AGENT_UPGRADE";
                    AgentLogger.printLog(1, "[ AgentDataHandler ] :: Upgrade Initiated for the Agent: " + agentKey);
                }else{
                    requestType = fetchRequestListForTroubleShooter(agentKey);
                }

                if(requestType != null){
                    Map jsonMap = new HashMap();
                    // A file transfer needs the fileName and checkSum that sendRequest stored in
                    // AgentConstants; if either is missing or empty the method returns without
                    // answering.
                    if(requestType.equals("FILETRANSFER_AGENT")) {
                        String fileName = AgentConstants.fileName;
                        String checkSum = AgentConstants.checkSum;
                        if (fileName == null || fileName.isEmpty() || checkSum == null || checkSum.isEmpty()) {
                            AgentLogger.printLog(1, "[ AgentRequestHandler-TroubleShooter ] :: Unable to Send File Transfer request to Agent Since fileName/checkSum has invalid Value");
                            return;
                        }else{
                            jsonMap.put("checkSum",checkSum);
                            jsonMap.put("fileName",fileName);
                        }
                    }
                    jsonMap.put("RequestType",requestType);
                    jsonString =  AgentUtil.mapToJSON(jsonMap);
                }
            }else{
                // The list is filtered by operation in fetchRequestListForAgent. Only MONITORING
                // puts it under RequestList, so for other operations the JSON map stays empty.
                List requestListToSend = fetchRequestListForAgent(agentKey,operation);
                if(!requestListToSend.isEmpty()) {
                    AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Request List To Send : "+maskProxyPassword(String.valueOf(requestListToSend)));
                    Map jsonMap = new LinkedHashMap();
                    if(operation!=null && operation!="" && operation.equals("MONITORING"))
                    {
                        jsonMap.put("RequestList", requestListToSend);
                    }
                    jsonString =  AgentUtil.mapToJSON(jsonMap);
                }
            }
            if(jsonString != null) {
                // The text is encoded to UTF-16LE bytes and decoded back before it is written, and
                // the log copy is passed through maskProxyPassword.
                jsonString = new String (jsonString.getBytes("UTF-16LE"), "UTF-16LE");
                AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Request List String after converting to UTF-16LE charset : "+maskProxyPassword(jsonString));
                PrintWriter out = response.getWriter();
                out.print(jsonString);
                out.flush();
                AgentLogger.printLog(3, "================================= AGENT REQUEST RESPONSE : REQUEST LIST SENT SUCCESSFULLY : "+agentKey+" ================================= ");
            } else {
                AgentLogger.printLog(3, "================================= AGENT REQUEST RESPONSE : NO REQUEST AVAILABLE FOR THE AGENT : "+agentKey+" ================================= ");
            }
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception While Sending Request List To The Agent ******************* ");
            e.printStackTrace();
        }
    }

    /**
     * Routes an agent reply on its action parameter: plain deletions, query-configuration results,
     * unmanage acknowledgements, or immediate results read from the request body. Results are
     * stored in resultMap under the requestId parameter for the waiting caller. On any exception
     * the request named by requestId is deleted, so a failed reply does not stay queued.
     */
    private void handleAgentResponse(HttpServletRequest request, HttpServletResponse response) {
        String requestId = request.getParameter("requestId");
        try{
            String agentKey = request.getParameter("agentKey");
            String action = request.getParameter("action");
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : --------------------------------- PROCESSING RESPONSE FROM THE AGENT : "+agentKey+" FOR THE REQUEST : "+action+" ---------------------------------");
            // Both crash reports and processed-request notices delete the single request named by
            // requestId.
            if(action.equals("DELETE_CRASH_REQUEST")) {
                AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Agent may be crashed because of this request, so deleting the request : request id is " + requestId);
                deleteAgentRequestsFromDO(requestId);
            } else if(action.equals("DELETE_REQUEST")) {
                AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Agent Has Requested For Deleting Processed Request, Hence Deleting The Request With Request Id : "+requestId);
                deleteAgentRequestsFromDO(requestId);
            } else if(action.equals("DOWNLOAD_QUERYCONF")){
                String downloadStatus = request.getParameter("status");
                String agentKeys = request.getParameter("moId");
                AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Download Query Conf Status From Agent : " +agentKey+ " is " + downloadStatus);
                AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Deleting Query Conf Requests For The Agent(s) : " + agentKeys);
                if(downloadStatus != null && downloadStatus.equalsIgnoreCase("success")){
                    deleteAgentRequestsFromDO("DOWNLOAD_QUERYCONF", agentKeys);
                }
            } else if(action.equals("UNMANAGE_DEVICE")) {
                // Add dummy response in resultMap with the same requestId to clear the sendRequestAndFetchResponseFromAgent loop
                setAndDeleteAgentRequest(requestId, action);
            } else if((action.equals("TEST_MONITOR")) ||
                    (action.equals("SNMP_TEST_MONITOR"))||
                    (action.equals("DISCOVER_PROCESS"))||
                    (action.equals("START_SERVICE"))||
                    (action.equals("DISCOVER_SERVICES"))||
                    (action.equals("PROPERTY_UPDATE"))||
                    (action.equals("EXECUTE_SCRIPT"))||
                    (action.equals("DEVICE_INVENTORY_UPDATE"))
                  ) {
                // The body is read one byte at a time until end of stream and then decoded as
                // UTF-16LE, matching the encoding the agent uses; an empty body skips all
                // processing, including the deletion at the end.
                ByteArrayOutputStream boas = new ByteArrayOutputStream();
                ServletInputStream inputStream = request.getInputStream();
                int k;
                while((k = inputStream.read()) != -1) {
                    boas.write(k);
                }
                inputStream.close();
                String jsonString = boas.toString("UTF-16LE");
                AgentLogger.printLog(3, "AgentRequestHandler:: got Immediate response jsonString = " +jsonString);
                if(jsonString.length()>0){
                    Vector result = new Vector();
                    Map map = AgentDetailsUtil.jsonToMap(jsonString);
                    // The request type is looked up by the AGENT_REQUEST_ID inside the body, while
                    // results are stored and the request is deleted under the requestId parameter.
                    // A null type (request already expired or deleted) skips all result handling.
                    String requestID = (String)map.remove("AGENT_REQUEST_ID"), requestTypeFromDO = getRequestTypeFromDO(requestID);
                    if(requestTypeFromDO != null) {
                        String errorMsg = (String) map.get("ERRORMSG");
                        // ERRORMSG takes priority over WMISTATUS. Any value other than "NO ERROR"
                        // is stored as ErrMsg, except for TEST_MONITOR, whose caller then gets no
                        // result and times out.
                        errorMsg =  errorMsg == null ? (String) map.get("WMISTATUS") : errorMsg;
                        if (errorMsg != null && !errorMsg.equalsIgnoreCase("NO ERROR")){
                            if (!action.equals("TEST_MONITOR")) {
                                Map toRetProp = new HashMap();
                                toRetProp.put("ErrMsg", errorMsg);
                                resultMap.put(requestId, toRetProp);
                            }
                        }else {
                            // Type checks use indexOf, so any stored type containing the name
                            // matches; the first matching branch wins.
                            if(requestTypeFromDO.indexOf("DISCOVER_SERVICES") != -1) {
                                TreeMap servicesList = new TreeMap();
                                if(map.containsKey("List_WindowsServices")) {
                                    List list = (List) map.get("List_WindowsServices");
                                    if(list != null) {
                                        Iterator it = list.iterator();
                                        while(it.hasNext()) {
                                            Map serviceInfo = (Map) it.next();
                                            Properties serviceProp = new Properties();
                                            String serviceName = ((String) serviceInfo.get("Name")).trim();
                                            String displayName = ((String) serviceInfo.get("DisplayName")).trim();
                                            String status = (String) serviceInfo.get("Started");
                                            // A Disabled start mode overrides everything;
                                            // otherwise a ProcessId of "0" means not running
                                            // ("False") and any other value means "True".
                                            if(((String) serviceInfo.get("StartMode")).equalsIgnoreCase("Disabled")) {
                                                status = "Disabled";
                                            }else {
                                                status = ((String) serviceInfo.get("ProcessId")).equals("0")?"False":"True";
                                            }

                                            serviceProp.setProperty("serviceName", serviceName);
                                            serviceProp.setProperty("displayName", displayName);
                                            serviceProp.setProperty("status", status);
                                            // The TreeMap key is display name, "::", service name,
                                            // so services sort by display name: "Alpha Service"
                                            // with name "alpha" gives "Alpha Service::alpha".
                                            servicesList.put(displayName+"::"+serviceName, serviceProp);
                                        }
                                    }

                                }else if(map.containsKey("ListWindowsService_Rule")) {
                                    servicesList.put("ListWindowsService_Rule", map.get("ListWindowsService_Rule"));
                                }
                                AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Windows Services List From Agent : "+servicesList);
                                resultMap.put(requestId, servicesList);
                            } else if(requestTypeFromDO.indexOf("DISCOVER_PROCESS") != -1) {
                                Map processData = null;
                                if(map.containsKey("Process_List")) {
                                    // A full process list clones the whole reply map, while a
                                    // name-only list keeps just Process_NameList. Neither key
                                    // stores a null result.
                                    processData = (Map) ((HashMap) map).clone();
                                }else if(map.containsKey("Process_NameList")) {
                                    processData = new HashMap();
                                    processData.put("Process_NameList", map.get("Process_NameList"));
                                }
                                resultMap.put(requestId, processData);
                            } else if(action.equals("EXECUTE_SCRIPT")){
                                String fileObj = (String)map.get("FILEMONITOR");
                                Map toRet = null;
                                if(fileObj == null){
                                    toRet = new HashMap();
                                    toRet.put("ErrorMsg","Error:: Missing File Monitor Data");
                                    resultMap.put(requestId, toRet);
                                }else {
                                    if(fileObj.startsWith("Error::")) {
                                        toRet = new HashMap();
                                        toRet.put("ErrorMsg","Error Occured while getting File Data");
                                        resultMap.put(requestId, toRet);
                                        AgentLogger.printLog(4, "AgentRequestHandler::Response:FILEMONITOR:: Script Execution failed::"+fileObj);
                                    }else {
                                        try {
                                            toRet = AgentDetailsUtil.jsonToMap(fileObj);
                                            resultMap.put(requestId, (Map)toRet.get("FILEMONITOR"));
                                        }catch (Exception e) {
                                            toRet = new HashMap();
                                            toRet.put("ErrorMsg","Error Occured while Parsing File Data");
                                            resultMap.put(requestId, toRet);
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else if(requestTypeFromDO.indexOf("RESTART_SERVICE") != -1) {
                                // Only the first entry of the RESTART_SERVICE list is returned; a
                                // missing or empty list stores nothing.
                                List list = (List) map.get("RESTART_SERVICE");
                                if(list != null && !list.isEmpty()) {
                                    Map servAction = (Map) list.get(0);
                                    resultMap.put(requestId, servAction);
                                }
                            }else if(requestTypeFromDO.indexOf("PROPERTY_UPDATE") != -1){
                                Map propMap = new HashMap();
                                Criteria crit = new Criteria(new Column("WMIQUERYREQUESTDETAILS", "AGENT_REQUEST_ID"), new Long(requestId),0);
                                String monitorName = (String) agentRequestDO.getValue("WMIQUERYREQUESTDETAILS","MONITOR_NAME",crit);
                                if(monitorName != null) {
                                    List monData = (List) map.get(monitorName);
                                    if(monitorName.equals("DCObject_Properties")) {
                                        if(monData != null && !monData.isEmpty()) {
                                            propMap.put("ADPROPS_WMI",(Map)monData.get(0));
                                        }
                                        if(map.containsKey("AD_FSMOPROPS")){
                                            propMap.put("ADPROPS_FSMO",map.get("AD_FSMOPROPS"));
                                        }
                                    }else {
                                        if(monData != null && !monData.isEmpty()) {
                                            // A one-entry list holding a one-key map keyed by the
                                            // monitor name is unwrapped to that bare value; any
                                            // other shape is returned as the whole list.
                                            if(monData.size() == 1 && ((Map)monData.get(0)).size()==1 && ((Map)monData.get(0)).containsKey(monitorName)) {
                                                propMap.put(monitorName, ((Map)monData.get(0)).get(monitorName));
                                            }else {
                                                propMap.put(monitorName, monData);
                                            }
                                        }else {
                                            propMap.put("ErrMsg","Unable to Process the Value since of null data from agent for "+monitorName);
                                        }
                                    }

                                }
                                // A DCObject_Properties reply with actionToCall "Update" is
                                // applied directly and not stored, so the caller gets nothing from
                                // resultMap here.
                                if(monitorName != null && monitorName.equals("DCObject_Properties") && ((String)map.get("actionToCall")).equals("Update")) {
                                    AgentUtil.getInstance().queryAndSetPropertiesForDC(agentKey,propMap);
                                }else {
                                    resultMap.put(requestId, propMap);
                                }
                            }
                            else if(requestTypeFromDO.indexOf("REAL_TIME_MONITOR") != -1) {
                                // Real-time results are processed for their side effects; nothing
                                // is put in resultMap.
                                AgentDetailsUtil.getInstance().processJSONString(map, result);
                            }
                            else if(requestTypeFromDO.indexOf("TEST_MONITOR") != -1) {
                                Boolean resCode = AgentDetailsUtil.getInstance().processJSONString(map, result);
                                AgentLogger.printLog(3,"AgentRequestHandler: Test monitor result = "+result);
                                Properties prop = new Properties();
                                String errMSG = null;
                                if(resCode && result != null && !result.isEmpty()) {
                                    // A String first element containing "ERRORCODE:" is reported
                                    // as the error message instead of data.
                                    if((result.firstElement() instanceof String) && ((String)result.firstElement()).indexOf("ERRORCODE:") != -1) {
                                        errMSG = (String)result.firstElement();
                                    }else {
                                        Iterator itr = result.iterator();
                                        // The result vector holds pairs: CollectedInfo at each
                                        // even index and its PolledData right after, so index
                                        // steps by two, for example (0,1), (2,3).
                                        for(int index = 0; index < result.size(); index+=2) {
                                            CollectedInfo info = (CollectedInfo) result.get(index);
                                            AgentLogger.printLog(3,"AgentRequestHandler: instance = "+info);
                                            PolledData pd = (PolledData)result.get(index+1);
                                            // A copy of the poll properties without community is
                                            // built only for the log line; the PolledData itself
                                            // is untouched.
                                            Properties pr = (Properties) pd.getProperties().clone();
                                            pr.remove("community");
                                            AgentLogger.printLog(3,"AgentRequestHandler: Polled Data props  = "+ pr);
                                            if(info != null) {
                                                Vector instances = info.getInstances(pd.getKey());
                                                Vector values = info.getValue(pd.getKey());
                                                AgentLogger.printLog(3,"AgentRequestHandler: values = "+values);
                                                AgentLogger.printLog(3,"AgentRequestHandler: instances = "+instances);
                                                if(instances != null && values != null) {
                                                    for(int i = 0; i < instances.size(); i++) {
                                                        // Instances and values are parallel vectors read by
                                                        // the same index; the value at position i becomes
                                                        // the property for instance i.
                                                        prop.setProperty(instances.get(i).toString(), values.get(i).toString());
                                                    }
                                                }
                                            }
                                        }
                                        // If processing succeeded but no instance value was
                                        // stored, the result still carries an error message.
                                        if(prop.size() < 1) {
                                            errMSG = "Error Occured on Storing the Agent data";
                                        }
                                    }

                                }else {
                                    errMSG = "Error Occured on Processing the Agent Data";
                                }

                                if(errMSG != null){
                                    prop.setProperty("ErrMsg",errMSG);
                                }
                               resultMap.put(requestId, prop);
                            }
                        }
                    }
                    else if (action.equals("DEVICE_INVENTORY_UPDATE")) {
                        // Runs only when no request type was found for the id. The reported
                        // IpAddress is applied to the device only when the agent key maps to an
                        // agent-monitored device.
                        String deviceMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
                        // Only for agent monitored devices
                        if(deviceMoName!=null && APIUtil.getInstance().isAgentMonitoredDevice(deviceMoName) ) {
                            Properties devInvtProps = new Properties();
                            if (map.containsKey("IpAddress")) {
                                devInvtProps.setProperty("IpAddress", (String) map.get("IpAddress"));
                            }
                            APIUtil.getInstance().UpdateDevInventProps(deviceMoName, devInvtProps);
                        }
                    }
                    // The request is removed once its reply has been handled, whether or not a
                    // result was stored.
                    deleteAgentRequestsFromDO(requestId);
                }
            }
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ------------------------------- PROCESSED RESPONSE SUCCESSFULLY, AGENT : "+agentKey+" --------------------------------");
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception while handling response from agent ******************* ");
            deleteAgentRequestsFromDO(requestId);
            e.printStackTrace();
        }
    }

    /**
     * A request with an action parameter is an agent reply; one without it is an agent asking for
     * work.
     */
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) {
        try {
            String agentKey = request.getParameter("agentKey");
            String action = request.getParameter("action");
            if(action != null) {
                AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Going To Process Response From Agent : "+agentKey);
                handleAgentResponse(request, response);
            } else  {
                AgentLogger.printLog(3, "================================= AGENT REQUEST RESPONSE : MONITORING AGENT "+agentKey+" IS REQUESTING JOB =================================");
                sendRequestListToAgent(request, response);
            }
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ****************** Exception While Handling Request From Agent ******************");
            e.printStackTrace();
        }
    }

    /**
     * Creates the AGENTREQUESTDETAILS row with a new id and returns that id. A missing
     * REQUEST_TYPE or agentKey, or a non-numeric key, throws after logging, and the id drawn so
     * far is not reused.
     */
    public Long addRequestDetails(Properties requestDetails) throws Exception {
        Long requestIdToReturn = null, moId = null;
        try {
            // MOID priority is snmpAgentKey, then snmpDeviceKey, then wmiAgentKey, then agentKey;
            // AGENT_KEY is always agentKey.
            if(requestDetails.getProperty("snmpAgentKey") != null)
                moId = Long.valueOf(requestDetails.getProperty("snmpAgentKey"));
            else if(requestDetails.getProperty("snmpDeviceKey") != null)
                moId = Long.valueOf(requestDetails.getProperty("snmpDeviceKey"));
            else if(requestDetails.getProperty("wmiAgentKey") != null)
                moId = Long.valueOf(requestDetails.getProperty("wmiAgentKey"));
            else
                moId = Long.valueOf(requestDetails.getProperty("agentKey"));
            requestIdToReturn = getAgentRequestId();
            Row requestDetailsRow = new Row("AGENTREQUESTDETAILS");
            requestDetailsRow.set("AGENT_REQUEST_ID", requestIdToReturn);
            requestDetailsRow.set("REQUEST_TYPE", requestDetails.get("REQUEST_TYPE").toString());
            requestDetailsRow.set("MOID", moId);
            requestDetailsRow.set("AGENT_KEY", Long.valueOf(requestDetails.get("agentKey").toString()));
            requestDetailsRow.set("CREATED_TIME", System.currentTimeMillis());
            requestDetailsRow.set("MODIFIED_TIME", System.currentTimeMillis());
            // New rows start with EXECUTION_RETRY "1", and ACTION_TO_CALL defaults to "false" when
            // the caller gives none.
            requestDetailsRow.set("EXECUTION_RETRY", "1");
            if(requestDetails.getProperty("actionToCall") != null ) {
                requestDetailsRow.set("ACTION_TO_CALL",requestDetails.getProperty("actionToCall"));
            }else {
                requestDetailsRow.set("ACTION_TO_CALL","false");
            }

            // The row is added without locking agentRequestDO; sendRequest, the caller shown here,
            // is synchronized on the handler instead.
            agentRequestDO.addRow(requestDetailsRow);
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For "+requestDetails.get("REQUEST_TYPE").toString()+" Request : "+requestDetailsRow);
            return requestIdToReturn;
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ****************** Exception While Adding Request Details ******************");
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Returns false when an equivalent request is already queued or when the check itself fails,
     * and true otherwise. Discovery requests compare device names per agent; other types are
     * compared by MOID and type when duplicates are not allowed.
     */
    private boolean checkRequestDuplicationAndProceed(Properties requestDetails) {
        String requestType = null;
        Long agentKey = null;
        try {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Check Request Duplication Input Properties For Comparison : "+requestDetails);
            requestType = requestDetails.get("REQUEST_TYPE").toString();
            // A snmpDeviceKey value does not survive, because the following if/else always
            // reassigns agentKey, from wmiAgentKey or else from agentKey.
            if(requestDetails.getProperty("snmpDeviceKey") != null) {
                agentKey = Long.valueOf(requestDetails.getProperty("snmpDeviceKey"));
            }
            if(requestDetails.getProperty("wmiAgentKey") != null) {
                agentKey = Long.valueOf(requestDetails.getProperty("wmiAgentKey"));
            }
            else{
                agentKey = Long.valueOf((String)requestDetails.get("agentKey"));
            }
            // An SNMP discovery counts as duplicated when a queued request, selected by
            // DEVICE_NAME in its SNMP query details, belongs to the same agent key.
            if(requestType.equals("DISCOVER_SNMP_DEVICES")) {
                Criteria cri = new Criteria(new Column("SNMPQUERYREQUESTDETAILS","DEVICE_NAME"), (String)requestDetails.get("deviceName"),0);
                synchronized(agentRequestDO) {
                    AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Locking The Data Object For Checking Whether The Discovery Request Is Duplicated ");
                    Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS", cri);
                    Row agentRequestTypeRow = null;
                    while(itr.hasNext()) {
                        agentRequestTypeRow = (Row) itr.next();
                        if((agentRequestTypeRow.get("AGENT_KEY").toString()).equals(agentKey.toString())) {
                            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Check Discovery Request Duplication and Proceed : false");
                            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Releasing The Data Object After Validating Discovery Request Duplication");
                            return false;
                        }
                    }
                    AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Releasing The Data Object After Validating Discovery Request Duplication");
                }
                return true;
            }else if(requestType.equals("DISCOVER_WMI_DEVICE")) {
                // The same check for WMI discovery, using the WMI device name from
                // WMIDISCOVERYDETAILS.
                Criteria cri = new Criteria(new Column("WMIDISCOVERYDETAILS","WMI_DEVICE_NAME"), (String)requestDetails.get("wmiDeviceName"),0);
                synchronized(agentRequestDO) {
                    AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Locking The Data Object For Checking Whether The WMI Discovery Request Is Duplicated ");
                    Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS", cri);
                    Row agentRequestTypeRow = null;
                    while(itr.hasNext()) {
                        agentRequestTypeRow = (Row) itr.next();
                        if((agentRequestTypeRow.get("AGENT_KEY").toString()).equals(agentKey.toString())) {
                            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Check Discovery Request Duplication and Proceed : false");
                            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Releasing The Data Object After Validating Discovery Request Duplication");
                            return false;
                        }
                    }
                    AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Validating Discovery Request Duplication");
                }
                return true;
            }
            // No-child types are always checked; other types only when their duplicationAllowed
            // setting is false. A type missing from agentRequestTypes throws and is treated as a
            // duplicate.
            if(agentREQTYPESNOCHILDTABLE.contains(requestType) || !Boolean.parseBoolean(((HashMap)agentRequestTypes.get(requestType)).get("duplicationAllowed").toString())) {
                Criteria crit = new Criteria(new Column("AGENTREQUESTDETAILS", "MOID"), agentKey,0);
                crit = crit.and(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"), requestType,0);
                synchronized(agentRequestDO) {
                    AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Locking The Data Object For Checking Whether The Request Is Duplicated ");
                    Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS", crit);
                    if(itr.hasNext()) {
                        AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Check Request Duplication and Proceed : false");
                        AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Validating Request Duplication");
                        return false;
                    }
                    AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Validating Request Duplication");
                }
            }
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ****************** Exception While Validating Whether The Agent Request Is Duplicated ******************");
            e.printStackTrace();
            return false;
        }
        AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Check Request Duplication and Proceed : true");
        return true;
    }

    /**
     * Synchronized, so duplicate checking, row creation and id assignment for one request cannot
     * interleave with another. Returns the new id as text, "AGENT_REQUEST_DUPLICATED", or null
     * when no id was created.
     */
    public synchronized String sendRequest(Properties requestDetails) {
        Long requestId = null;
        String agentKey = (String) requestDetails.get("agentKey");
        try {
            String requestType = (String) requestDetails.get("REQUEST_TYPE");
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : --------------------------------- SEND "+requestType+" REQUEST FOR AGENT : "+requestDetails.get("agentKey")+" ---------------------------------");
            // Only the local type changes: the stored row and the duplicate check still use
            // MANAGE_DEVICE from requestDetails, while the child row is built as for
            // DOWNLOAD_QUERYCONF.
            if(requestType.equals("MANAGE_DEVICE")) {
                requestType = "DOWNLOAD_QUERYCONF";
            }
            if(checkRequestDuplicationAndProceed(requestDetails)) {
                // Device lifecycle and agent restart or reinstall requests first clear every
                // queued request for the agent, so stale work is not sent after them.
                if(requestType.equals("UNMANAGE_DEVICE") ||
                        requestType.equals("MANAGE_DEVICE") ||
                        requestType.equals("DELETE_DEVICE") ||
                        requestType.equals("RESTART_AGENT")||
                        requestType.equals("REINSTALL_AGENT")||
                        requestType.equals("DEVICE_DOWNTIME")) {
                    deleteAgentRequestsFromDO(null,agentKey);
                }
                if(requestType != null) {
                    requestId = addRequestDetails(requestDetails);
                    if(requestId == null) {
                        return null;
                    }
                    // The child row takes the WMI query and namespace from the device's first
                    // matching graph; without a match, the parent row stays without a child row.
                    if((requestType.equals("TEST_MONITOR")) || (requestType.equals("REAL_TIME_MONITOR"))) {
                        String graphKey = (String) requestDetails.get("graphKey");
                        List wmiQueries = AgentDetailsUtil.getInstance().deviceSpecificWMIMonitorList(agentKey, graphKey);
                        AgentLogger.printLog(3, "AgentRequestHandler: Request Type: "+requestType+" wmiQueries = "+wmiQueries);
                        if(!wmiQueries.isEmpty()) {
                            Map wmiQueryMap = (Map) wmiQueries.get(0);
                            Row wmiQueryRequestRow = new Row("WMIQUERYREQUESTDETAILS");
                            wmiQueryRequestRow.set("AGENT_REQUEST_ID", requestId);
                            wmiQueryRequestRow.set("WMIQUERY", wmiQueryMap.get("WMIQUERY"));
                            wmiQueryRequestRow.set("MONITOR_NAME", graphKey);
                            wmiQueryRequestRow.set("NAME_SPACE", wmiQueryMap.get("NAMESPACE"));
                            agentRequestDO.addRow(wmiQueryRequestRow);
                            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For TEST_MONITOR Request : "+wmiQueryRequestRow);
                        }else {
                            AgentLogger.printLog(3,"AgentRequestHandler: Unable to get WMI query for device = "+agentKey+", graphPDKey ="+graphKey);
                        }
                    }else if((requestType.equals("DISCOVER_PROCESS")) || (requestType.equals("DISCOVER_SERVICES")) || (requestType.equals("PROPERTY_UPDATE"))) {
                        Row wmiQueryRequestRow = new Row("WMIQUERYREQUESTDETAILS");
                        wmiQueryRequestRow.set("AGENT_REQUEST_ID", requestId);
                        wmiQueryRequestRow.set("WMIQUERY", requestDetails.getProperty("WMIQUERY"));
                        wmiQueryRequestRow.set("MONITOR_NAME", requestDetails.getProperty("MONITOR_NAME"));
                        // When the caller gives no NAMESPACE, ROOT\CIMV2 is used.
                        wmiQueryRequestRow.set("NAME_SPACE", requestDetails.getProperty("NAMESPACE", "ROOT\\CIMV2"));
                        agentRequestDO.addRow(wmiQueryRequestRow);
                        AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For "+requestType+" Request : "+wmiQueryRequestRow);
                    }
                    else if(requestType.equals("RESTART_SERVICE")) {
                        Row winActionRequestRow = new Row("WSMACTIONREQUESTDETAILS");
                        winActionRequestRow.set("AGENT_REQUEST_ID", requestId);
                        winActionRequestRow.set("SERVICE_NAME", requestDetails.get("SERVICE_NAME"));
                        agentRequestDO.addRow(winActionRequestRow);
                        AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For RESTART_SERVICE Request : "+winActionRequestRow);
                    } else if(requestType.equals("EXECUTE_SCRIPT")){
                        Row scriptRequestRow = new Row("SCRIPTREQUESTDETAILS");
                        scriptRequestRow.set("AGENT_REQUEST_ID", requestId);
                        scriptRequestRow.set("FILENAME", requestDetails.get("FILENAME"));
                        scriptRequestRow.set("ARGUMENTS", requestDetails.get("ARGUMENTS"));
                        agentRequestDO.addRow(scriptRequestRow);
                        AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For EXECUTE_SCRIPT Request : "+scriptRequestRow);
                    }  else if(requestType.equals("DOWNLOAD_QUERYCONF")) {
                        String downloadUrl = (String) requestDetails.get("DOWNLOAD_URL");
                        downloadUrl = downloadUrl.replace('\\', '/');
                        Row queryConfRow = new Row("QUERYCONFREQUESTDETAILS");
                        queryConfRow.set("AGENT_REQUEST_ID", requestId);
                        queryConfRow.set("DOWNLOAD_URL", downloadUrl);
                        // Marks the configuration as SNMP and stores its device key, which
                        // fetchRequestListForAgent later sends as the agent key.
                        if(requestDetails.get("snmpDeviceKey") != null) {
                            queryConfRow.set("IS_SNMP_QUERY_CONF", Boolean.TRUE);
                            queryConfRow.set("SNMP_AGENT_KEY", (String) requestDetails.get("snmpDeviceKey"));
                        }
                        agentRequestDO.addRow(queryConfRow);
                        AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For DOWNLOAD_QUERYCONF Request : "+queryConfRow);
                    } else if(requestType.equals("DELETE_DEVICE")) {
                        Row deleteRequestRow = new Row("DELETEREQUESTDETAILS");
                        deleteRequestRow.set("AGENT_REQUEST_ID", requestId);
                        deleteRequestRow.set("DEVICE_NAME", (String)requestDetails.get("agentKey"));
                        agentRequestDO.addRow(deleteRequestRow);
                        AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Row added in the Data Object For DELETE_DEVICE Request : "+deleteRequestRow);
                    }else if(requestType.equals("SEC_SERVER_INFO")){
                        Row secondaryServRequestRow = new Row("SECONDARYSERVERDETAILS");
                        secondaryServRequestRow.set("AGENT_REQUEST_ID", requestId);
                        secondaryServRequestRow.set("SEC_SERVER_NAME", (String)requestDetails.get("SEC_SERVER_NAME"));
                        secondaryServRequestRow.set("SEC_SERVER_IPADDRESS", (String)requestDetails.get("SEC_SERVER_IPADDRESS"));
                        secondaryServRequestRow.set("SEC_SERVER_PORT", (String)requestDetails.get("SEC_SERVER_PORT"));
                        secondaryServRequestRow.set("SEC_SERVER_PROTOCOL", (String)requestDetails.get("SEC_SERVER_PROTOCOL"));
                        agentRequestDO.addRow(secondaryServRequestRow);
                    }else if(requestType.equals("FILETRANSFER_AGENT")){
                        AgentConstants.fileName = requestDetails.getProperty("fileName");
                        AgentConstants.checkSum = requestDetails.getProperty("checkSum");
                    }
                    AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Successfully Added The Request With Request Id : "+requestId);
                    AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : --------------------------- SEND REQUEST SUCCESSFUL FOR AGENT : "+requestDetails.get("agentKey")+" ----------------------------");
                }
            }else {
                AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ------------------------------ "+requestType+" REQUEST DUPLICATED FOR AGENT : "+requestDetails.get("agentKey")+" ------------------------------");
                // Duplicates return a marker string in place of an id;
                // sendRequestAndFetchResponseFromAgent checks for this exact value.
                return "AGENT_REQUEST_DUPLICATED";
            }
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ********************** Exception While Sending Request To The Agent ***********************");

            e.printStackTrace();
        }
        AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Data Object in Send Request : "+agentRequestDO);
        return Long.toString(requestId);
    }
    /**
     * Queues the request, then polls resultMap once a second for the reply. Returns the reply, an
     * ErrMsg map (Properties for TEST_MONITOR) for duplicates, null for no id, timeout or error,
     * or the request id itself for DCObject_Properties monitors.
     */
    public Object sendRequestAndFetchResponseFromAgent(Properties requestDetails) {
        String agentKey = null, requestId = null, requestType = null;
        long requestCreatedTime = 0, requestTimeOutInterval = 0;
        Object toReturn = null;
        try {
            requestId = sendRequest(requestDetails);
            if(requestId == null) {
                return null;
            }
            requestType = (String) requestDetails.get("REQUEST_TYPE");
            if(requestId.equals("AGENT_REQUEST_DUPLICATED")) {
                 if(requestType.equals("TEST_MONITOR")) {
                     Properties prop = new Properties();
                     prop.put("ErrMsg", "AGENT_REQUEST_DUPLICATED");
                     return prop;
                 }
                Map toErrRet = new HashMap();
                toErrRet.put("ErrMsg","AGENT_REQUEST_DUPLICATED");
                return toErrRet;
            }
            agentKey = (String)requestDetails.getProperty("agentKey");
            // Timeout trace: the wait starts at 0 ms; while elapsed time is at most 30000 ms a
            // missing reply causes a 1 s sleep, and the first check after 30000 ms gives up with a
            // null result. A reply that arrives at 12 s is picked up on the next check.
            requestTimeOutInterval = 30000;
            requestCreatedTime = System.currentTimeMillis();
            while(true) {
                if(resultMap.containsKey(requestId)) {
                    // remove both reads and deletes the entry, so the cleanup thread never sees
                    // results that were collected.
                    toReturn = resultMap.remove(requestId);
                    AgentLogger.printLog(3,"Result Fetched From The Agent Device -AgentKey "+ agentKey+ " For the Request Id "+requestId +" is : " + toReturn);
                    break;
                } else if(((System.currentTimeMillis()) - requestCreatedTime) <= requestTimeOutInterval) {
                    try {
                        Thread.sleep(1000);
                    }catch(Exception e) {
                        OpManagerLogger.printErr(4, "AgentRequestHandler:: Waiting for Response-Ignore this error", e);
                    }

                } else {
                    AgentLogger.printLog(3, "Agent Request Time Out. No Response From The Device "+agentKey +" For requestType "+requestType+" For the Past : "+((System.currentTimeMillis() - requestCreatedTime)/1000)+" seconds.");
                    break;
                }
            }
            // DCObject_Properties updates are applied by handleAgentResponse rather than returned,
            // so the caller gets the request id whether or not a reply came.
            if(requestDetails.containsKey("MONITOR_NAME") && requestDetails.getProperty("MONITOR_NAME").equals("DCObject_Properties")){
                toReturn = requestId;
            }
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ********************** Exception While Sending Request And Fetching Response From Agent ***********************");
            e.printStackTrace();
            return null;
        }
        return toReturn;
    }

    /**
     * Stores {requestType: "SUCCESS"} under the id to release any waiting caller, then deletes the
     * request. The deletion runs even if storing fails.
     */
    public void setAndDeleteAgentRequest(String agentRequestID, String requestType) {
        try {
            Map dataMap = new HashMap();
            dataMap.put(requestType,"SUCCESS");
            resultMap.put(agentRequestID, dataMap);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        deleteAgentRequestsFromDO(agentRequestID);
    }

    /**
     * Removes stored request rows whose AGENT_REQUEST_ID is compared against -1, run by init right
     * after they have been loaded into memory.
     */
    private boolean deleteAgentRequestsInDB() {
        try {
            Criteria delCrit = new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_REQUEST_ID"), new Long(-1), 1);
            DataAccess.delete(delCrit);
            return true;
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception while Deleting Agent Requests Present In DB ******************* ");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false for a null id, a non-numeric id or a failed delete. The row passed to
     * deleteRow carries only AGENT_REQUEST_ID, so the key alone identifies the request.
     */
    public boolean deleteAgentRequestsFromDO(String requestId) {
        if(requestId == null) {
            return false;
        }
        Row agentRequestRow = null;
        try {
            agentRequestRow = new Row("AGENTREQUESTDETAILS");
            agentRequestRow.set("AGENT_REQUEST_ID", new Long(requestId));
            synchronized(agentRequestDO){
                AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Deleting The Request "+requestId);
                AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Locking The Data Object And Deleting The Request "+requestId);
                agentRequestDO.deleteRow(agentRequestRow);
                AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Deleting The Request "+requestId);
            }
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ********************** Exception while Deleting Agent Requests Present In The Data Object ***********************");
            e.printStackTrace();
            return false;
        }
        return true;

    }
    // Deletes the requests of the given type (all requests when the type is null) for the comma separated agent keys
    public boolean deleteAgentRequestsFromDO(String requestType, String agentKeys) {
        StringTokenizer st = null;
        Criteria crit = null;
        Column moIdColumn = null, agentKeyColumn = null, requestTypeColumn = null;
        // A null key list is rejected, while a null type means all request types.
        if(agentKeys == null) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Unable To Delete Requests From DO. The Input Parameters(requestType, agentKey) Are Null ");
            return false;
        }
        try {
            // Each comma-separated key is deleted in turn under one lock. A token that is not a
            // number throws, leaving the earlier tokens deleted and returning false.
            st = new StringTokenizer(agentKeys, ",");
            moIdColumn = new Column("AGENTREQUESTDETAILS", "MOID");
            agentKeyColumn = new Column("AGENTREQUESTDETAILS", "AGENT_KEY");
            requestTypeColumn = new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE");
            synchronized(agentRequestDO){
                AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Deleting The "+requestType+" Requests For The Agent(s) "+agentKeys);
                AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Locking The Data Object And Deleting The "+requestType+" Requests For The Agent(s) "+agentKeys);
                while(st.hasMoreTokens()) {
                    String moId = st.nextToken();
                    // With no type, a key that is an agent device matches on AGENT_KEY (all of
                    // that agent's requests); otherwise the key matches MOID.
                    if(requestType == null && AgentUtil.getInstance().isAgentDevice(moId)) {
                        crit = new Criteria(agentKeyColumn, Long.valueOf(moId), 0);
                    }else {
                        crit = new Criteria(moIdColumn, Long.valueOf(moId), 0);
                    }
                    if(requestType != null) {
                        crit = crit.and(requestTypeColumn, requestType, 0);
                    }
                    agentRequestDO.deleteRows("AGENTREQUESTDETAILS", crit);
                    // Delete the corresponding JSON file
                    if(requestType != null && requestType.equals("DOWNLOAD_QUERYCONF")) {
                        AgentUtil.getInstance().deleteJsonFile(moId);
                    }
                }
                AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Deleting The "+requestType+" Requests For The Agent(s) "+agentKeys);
            }
            AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Data Object after Deleting Requests : "+agentRequestDO);
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ********************** Exception while Deleting Agent Requests Present In The Data Object ***********************");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Looks up the type of one queued request without taking the DataObject lock; returns null for
     * a null id, an unknown id or any error.
     */
    private String getRequestTypeFromDO(String requestId) {
        if(requestId == null) {
            return null;
        }
        try {
            Criteria crit = new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_REQUEST_ID"), new Long(requestId),0);
            Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS", crit);
            Row agentRequestTypeRow = null;
            if(itr.hasNext()) {
                agentRequestTypeRow = (Row) itr.next();
            }else {
                return null;
            }
            return agentRequestTypeRow.get("REQUEST_TYPE").toString();
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ********************** Exception While Fetching Request Type From DO ***********************");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends one notification string on the shared socket, reconnecting when it is missing, closed
     * or unconnected. A SocketException gets one retry after 5 s, and a second failure clears
     * isNotificationEnabled; other errors are only logged.
     */
    public void notifyAgent(String agentKey,String resourceId ,String requestType) {
        BufferedWriter writer = null;
        OutputStreamWriter outStream = null;
        String requestStr = null, emptyStr = "";
        byte[] requestString = null;
        try {
            if(resourceId != null) {
                // For resourceId "7" and no request type the string is
                // "/P=1231;CLIENTLIST=7;Monitoring"; type EXECUTE_ITWORKFLOW, in any case, ends it
                // with "WFlow" instead.
                requestStr = "/P=1231;CLIENTLIST="+ resourceId+";";
                if (requestType != null && !requestType.equals("") && requestType.equalsIgnoreCase("EXECUTE_ITWORKFLOW"))
                {
                    requestStr += "WFlow";
                }
                else {
                    requestStr += "Monitoring";
                }
                AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Going To Notify The Agent : "+agentKey+" With Resource Id : "+resourceId +" Request String is.... " + requestStr);
                if(agentNotificationSocket == null) {
                    connect();
                }
                if(agentNotificationSocket.isClosed() || !agentNotificationSocket.isConnected()) {
                    connect();
                }
                if(agentNotificationSocket != null) {
                    try {
                        requestString = requestStr.getBytes();
                        agentNotificationStream = agentNotificationSocket.getOutputStream();
                        // An empty write goes out before the request bytes, which use the platform
                        // default charset, and the stream is flushed after them.
                        agentNotificationStream.write(emptyStr.getBytes());
                        agentNotificationStream.write(requestString);
                        agentNotificationStream.flush();
                    }catch(SocketException se) {
                        try {
                            Thread.sleep(5000);
                            connect();
                            requestString = requestStr.getBytes();
                            agentNotificationStream = agentNotificationSocket.getOutputStream();
                            agentNotificationStream.write(emptyStr.getBytes());
                            agentNotificationStream.write(requestString);
                            agentNotificationStream.flush();
                        }catch (Exception ex) {
                            isNotificationEnabled = false;
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ********************** Unable To Notify The Agent : "+agentKey+" Resource Id is null ********************** ");
            }
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ********************** Problem While Notifying The Agent : "+agentKey+" ********************** ");
            e.printStackTrace();
        }

    }

    /**
     * Collects the AGENT_KEY of each row matching the criterion on AGENT_REQUEST_ID into a
     * comma-separated list under the DataObject lock; errors are only logged.
     */
    public void notifyAgents() {
       StringBuffer agentMoIds = null;
       HashMap moIdVsDcIdMap = null;
        try {
            agentMoIds = new StringBuffer();

            Criteria crit = new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_REQUEST_ID"), new Long(-1),1);
            synchronized(agentRequestDO){
                AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Locking The Data Object While Fetching The Number Of Agents To Be Notified");
                Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS", crit);
                Row agentRequestTypeRow = null;
                while(itr.hasNext()) {
                    agentRequestTypeRow = (Row) itr.next();
                    // A comma goes before every key except the first, so keys 10, 11 and 10 give
                    // "10,11,10" (repeats are kept).
                    if(agentMoIds.length() > 0) {
                        agentMoIds.append(",").append((agentRequestTypeRow.get("AGENT_KEY")).toString());
                    } else {
                        agentMoIds.append((agentRequestTypeRow.get("AGENT_KEY")).toString());
                    }
                }
                AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Fetching The Number Of Agents To Be Notified");
            }
            if(agentMoIds.length() > 0) {
                for(Object agentKey : moIdVsDcIdMap.keySet()) {
                    String resourceId = moIdVsDcIdMap.get(agentKey).toString();
                    AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Going To Notify The Agent : "+agentKey+" With Resource Id : "+resourceId);
                }
            }
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ********************** Exception While Notifying Agents Present In The Data Object ***********************");
            e.printStackTrace();
        }
    }

    /**
     * Writes queued requests to the database at shutdown. Requests whose type has a timeOut above
     * 0 are removed from memory first, so only types with a zero or negative timeOut survive a
     * restart. Returns false on any error.
     */
    public boolean persistAgentRequests() {
        ArrayList requestsToPersist = null;
        try {
            requestsToPersist = new ArrayList();
            for(Object key : agentRequestTypes.keySet()) {
                // With type A at timeOut 5 and type B at 0, A rows are deleted and B rows are
                // written.
                if(Integer.parseInt(((HashMap) agentRequestTypes.get(key)).get("timeOut").toString()) > 0) {
                    requestsToPersist.add(key);
                }
            }
            Criteria crit = new Criteria(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"), (String[]) (requestsToPersist.toArray(new String[requestsToPersist.size()])), 8);
            agentRequestDO.deleteRows("AGENTREQUESTDETAILS", crit);
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Persisting The Following Agent Requests "+agentRequestDO);
            DataAccess.add(agentRequestDO);
            return true;
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception While Persisting Agent Requests ******************* ");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The order matters: requests are persisted while the DataObject is still intact, then the
     * loop flag and caches are cleared, and dropping the singleton lets getInstance rebuild it.
     * The cleanup threads end only after their current sleep.
     */
    public void shutDown() {
        try {
            persistAgentRequests();
            isRunnable = false;
            if(!resultMap.isEmpty())
                resultMap.clear();
            if(!agentSettingsCache.isEmpty())
                agentSettingsCache.clear();
            if(handler != null) {
                handler = null;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a system description string and an OID to a Windows name. Any text containing "xp
     * professional", ignoring case, is XP; otherwise the number after a "version" token decides,
     * with the OID choosing the server name at 6.0 and above.
     */
    public String getWindowsVersion(String ver, String oid)
    {
        if(ver.toLowerCase().indexOf("xp professional") != -1)
        {
            return "Windows XP";
        }

        float version = 0.0F;
        long buildNum = 0L;
        String temp = null;
        StringTokenizer toks = new StringTokenizer(ver);
        // Scans tokens until one equals "version", ignoring case, and reads the next token as a
        // float; without such a token, version stays 0.0 and the result is "Windows NT". A
        // non-numeric token after it throws to the caller.
        do
        {
            if(toks.hasMoreTokens())
            {
                temp = toks.nextToken();
                if(temp.compareToIgnoreCase("version") == 0)
                {
                    Float f = new Float(toks.nextToken());
                    version = f.floatValue();
                    // From 6.0 up, one token is skipped and the one after it is read as the build
                    // number. For "Version 6.1 (Build 7601 Multiprocessor Free)", version is 6.1
                    // and the build is 7601.
                    if(version >= 6.0F && toks.hasMoreTokens())
                    {
                        String buildStr = toks.nextToken();
                        if(toks.hasMoreTokens())
                            buildNum = (new Long(toks.nextToken())).longValue();
                    }
                    break;
                }
                continue;
            }
            break;
        } while(true);
        String type = "Windows 2000";
        if(version < 0.0F)
        {
            type = "Windows 95";
        } else
        if(version >= 6.1F)
        {
            // At 6.1 and above, either of the two listed OID strings gives the 2008 R2 name; any
            // other OID gives Windows 7.
            if(oid.equals(".1.3.6.1.4.1.311.1.1.3.1.3") || oid.equals(".1.3.6.1.4.1.311.1.1.3.1.2"))
                type = "Windows 2008 R2";
            else
                type = "Windows 7";
        } else
        if(version >= 6.0F)
        {
            if(oid.equals(".1.3.6.1.4.1.311.1.1.3.1.3") || oid.equals(".1.3.6.1.4.1.311.1.1.3.1.2"))
                type = "Windows 2008";
            else
                type = "Windows Vista";
        } else
        if(version >= 5.2F)
            type = "Windows 2003";
        else
        if(version >= 5.1F)
            type = "Windows XP";
        else
        if(version >= 5.0F)
            type = "Windows 2000";
        else
            type = "Windows NT";
        return type;
    }

    /**
     * Turns an agent's instance reply into InstanceData rows for one poll id. The OID entry names
     * the display column and the index column, each index value becomes an instance string, and
     * the display value is looked up by column plus instance. Missing column maps stop the method,
     * and other errors are logged.
     */
    public void populateInstanceData(Map mapFromAgent) {
        int oidCount = 0;
        Map displayColumnMap = null, indexColumnMap = null;
        Long pollId = null;
        DataObject dataObject = null;
        String displayColumn = null, indexColumn = null;
        try {
            dataObject = DataAccess.constructDataObject();
            StringTokenizer st = new StringTokenizer(mapFromAgent.get("OID").toString(), ",");
            // The first token is the display column and each later token overwrites the index
            // column, so "d,i" gives display "d" and index "i", while "d,i,j" gives index "j".
            while(st.hasMoreTokens()) {
                if(oidCount == 0) {
                    displayColumn = st.nextToken();
                } else {
                    indexColumn = st.nextToken();
                }
                oidCount = oidCount + 1;
            }
            displayColumnMap = (Map) mapFromAgent.get(displayColumn);
            indexColumnMap = (Map) mapFromAgent.get(indexColumn);
            pollId = Long.valueOf(mapFromAgent.get("ID").toString());
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Following Are The Instance Data For The Poll Id "+pollId);
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Display Column Oid : "+displayColumn+" Display Column Map : "+displayColumnMap);
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Index Column Oid : "+indexColumn+" Index Column Map : "+indexColumnMap);
            if(displayColumnMap == null || indexColumnMap == null) {
                AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Unable to Populate Instance Data For The Poll Id "+pollId+" Since Response For The Index Or Display Oid is null");
                return;
            }
            for(Object key : indexColumnMap.keySet()) {
                // An index value of 3 becomes instance ".3", and its display value is read from
                // the key "d.3"; instances without a display value are skipped.
                String indexValue = "."+(indexColumnMap.get(key)).toString();
                Object displayValue = displayColumnMap.get(displayColumn+indexValue);
                if(indexValue != null && displayValue != null) {
                    Row instanceDataRow = new Row("InstanceData");
                    instanceDataRow.set("POLLID", pollId);
                    instanceDataRow.set("INSTANCE", indexValue);
                    instanceDataRow.set("VALUE", displayValue);
                    dataObject.addRow(instanceDataRow);
                    AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Populating Instance Data For The Poll Id "+pollId+" INSTANCE : "+indexValue+" VALUE : "+displayValue);
                }
            }
            // All rows are added in one DataAccess.add call after the loop, so a failure stores
            // none of them.
            DataAccess.add(dataObject);
            dataObject = null;
        } catch(Exception e) {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception While Populating Instance Data For The Poll Id : "+pollId+" ******************* ");
            e.printStackTrace();
            dataObject = null;
        }
    }

    public void printDataObject() {
        AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : PRINTING THE DATA OBJECT FOR DEBUGGING : "+agentRequestDO);
    }

    /**
     * Reads the agent settings conf file into agentSettingsCache, validating each known key and
     * skipping invalid values. The cache is not cleared first, so keys absent from the file keep
     * earlier values. Any processed line triggers an audit entry whose level and description show
     * whether a check failed.
     */
    public static synchronized void readTheConfFile()
    {
        String line = null;
        String proxyPass = null;
        boolean auditNeeded = false, isCheckViolated=false;
        try{
            // Without the file nothing changes and no audit is written.
            File ff = new File(FileConstants.AGENT_SETTINGS_CONF);
            if(!ff.exists())
                return; // No Need to Proceed further;
            APIUtil util = APIUtil.getInstance();
            List<String> paramKeys = new ArrayList<String>();
            paramKeys.add("SERVER_NAME");
            paramKeys.add("SERVER_IPADDRESS");
            paramKeys.add("SERVER_PORT");
            paramKeys.add("PROXY_ENABLED");
            paramKeys.add("PROXY_BYPASS");
            paramKeys.add("PROXY_SERVERNAME");
            paramKeys.add("PROXY_USERNAME");
            paramKeys.add("PROXY_PWD");
            try(BufferedReader is = new BufferedReader(new InputStreamReader
                    (new FileInputStream(ff))))
            {
                while ((line = is.readLine()) != null){
                    // Blank lines and lines starting with # are skipped; whitespace splits the
                    // rest into tokens.
                    if (line.trim().equals("") ||
                            line.startsWith("#")) {
                        continue;
                    }
                    try {
                        StringTokenizer tok = new StringTokenizer(line);
                        // Lines with any other token count are ignored silently, without marking a
                        // violation or requiring an audit.
                        if (tok.countTokens() == 2) { // Only lines with both a key and a value are processed
                            auditNeeded = true;
                            // Any line starting with PROXY_PWD is kept out of the log.
                            if (!line.startsWith("PROXY_PWD")) { // To avoid proxy pass in conf log
                                AgentLogger.printLog(1, "[read AgentSettings Config]::line::" + line);
                            }
                            String key = tok.nextToken();
                            // A key outside paramKeys marks a violation and is ignored.
                            if (paramKeys.contains(key)) {
                                String value = tok.nextToken();
                                // Every value except the proxy credentials must first pass the
                                // HTML-content check; each failed check below marks a violation
                                // and goes on to the next line without caching the value.
                                if (!key.equals("PROXY_USERNAME") && !key.equals("PROXY_PWD")) {
                                    if(util.isHTMLContentPresent(value)) {
                                        isCheckViolated = true;
                                        continue;
                                    }
                                    if ((key.equals("SERVER_NAME") || key.equals("SERVER_IPADDRESS")) && !util.isValidDnsNameOrIp(value)) {
                                        isCheckViolated = true;
                                        continue;
                                    }

                                    // The port must be numeric and within 1 to 65535, so "0" and
                                    // "70000" are both rejected.
                                    if(key.equals("SERVER_PORT") && (!(util.isNumber(value)) || (Integer.parseInt(value) > 65535) || (Integer.parseInt(value) < 1) ))
                                    {
                                        isCheckViolated = true;
                                        continue;
                                    }

                                    if(key.equals("PROXY_ENABLED") )
                                    {
                                        // Only YES or NO, ignoring case, is accepted.
                                        if(!value.equalsIgnoreCase("YES") && !value.equalsIgnoreCase("NO"))
                                        {
                                            isCheckViolated = true;
                                            continue;
                                        }


                                    }
                                    // Bypass entries are separated by semicolons. An entry that
                                    // fails the name or IP check is dropped and marks a violation
                                    // while the rest are kept: if the middle of "hostA;x;hostB"
                                    // fails, "hostA;hostB" is cached. If no entry survives,
                                    // nothing is cached.
                                    if (key.equals("PROXY_BYPASS")) {
                                        StringBuilder byPassStr = new StringBuilder();
                                        String byPassList[] = value.split(";");
                                        boolean isFirstValue = true;
                                        for (int listIter = 0; listIter < byPassList.length; listIter++) {
                                            if (util.isValidDnsNameOrIp(byPassList[listIter])) {
                                                if (isFirstValue) {
                                                    isFirstValue = false;
                                                } else {
                                                    byPassStr.append(";");
                                                }
                                                byPassStr.append(byPassList[listIter]);
                                            } else {
                                                isCheckViolated = true;
                                            }
                                        }
                                        if (byPassStr.length() <= 0) {
                                            continue;
                                        } else {
                                            value = byPassStr.toString();
                                        }
                                    }
                                    if(key.equals("PROXY_SERVERNAME")) {
                                    // The proxy must be exactly host:port, with a valid host and a
                                    // port from 1 to 65535; "proxy:8080" passes, "proxy" alone
                                    // does not.
                                    StringTokenizer proxyTok = new StringTokenizer(value,":");
                                    if(proxyTok.countTokens() != 2) {
                                        isCheckViolated = true;
                                        continue;
                                    }
                                    String proxyServer = proxyTok.nextToken();
                                    String proxyPort = proxyTok.nextToken();
                                    if(!util.isValidDnsNameOrIp(proxyServer)|| !(util.isNumber(proxyPort)) || ((Integer.parseInt(proxyPort) > 65535) || (Integer.parseInt(proxyPort) < 1) ))
                                    {
                                        isCheckViolated = true;
                                        continue;
                                    }
                                }
                        }
                        else{

                                    if(key.equals("PROXY_USERNAME")){
                                        // User names longer than 100 characters are rejected.
                                        if(value.length()>100 ) {
                                            isCheckViolated = true;
                                            continue;
                                        }
                                    }else if(key.equals("PROXY_PWD")) {
                                        // A password of at most 50 characters is held in proxyPass
                                        // and put into the cache only after the populated-settings
                                        // log line, so it never appears in that log.
                                        if(value.length()>50) {
                                            isCheckViolated = true;
                                            continue;
                                        }else{
                                            proxyPass = value;
                                            continue;
                                        }
                                    }
                        }
                                // Only values that passed every check reach the cache.
                                agentSettingsCache.put(key, value);

                            }
                            else{
                                isCheckViolated = true;
                            }
                        }
                    } catch (Exception itrEx)
                    {
                        // A line that throws while being parsed is logged (unless it holds the
                        // password) and skipped; the rest of the file is still read.
                        if (!line.startsWith("PROXY_PWD")) { // To avoid proxy pass conf log
                            AgentLogger.printLog(1, "[read AgentSettings Config]:: String line :: " + line);
                        }
                        AgentLogger.printErr(1, "[read AgentSettings Config]:: Error Occured on parsing the String line.", itrEx);
                    }
                }
            }catch (IOException e) {
                OpManagerLogger.printErr(3, "Agent Config-File read Error:AgentSettings.conf : ", e);
            }
            catch (SecurityException se) {
                se.printStackTrace();
            }
            // Raised by any two-token line, even an invalid one.
            if (auditNeeded) {
                Properties auditProps = new Properties();
                auditProps.put("TIME", System.currentTimeMillis() + "");
                auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.agent.conffile.update") + "");
                auditProps.put("CLIENTADDRESS", NmsUtil.localhostDeviceName);
                auditProps.put("USERNAME", "System");
                // Any failed check changes the audit level and description to the violation
                // variant.
                if (isCheckViolated) {
                    auditProps.put("LEVEL", 1);
                    auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.agent.conffile.update.violation"));
                } else {
                    auditProps.put("LEVEL", 3);
                    auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.agent.conffile.update.success"));
                }
                AuditUtil.getInstance().auditEntry(auditProps);
            }
            AgentLogger.printLog(4,"[read AgentSettings Config]:: Populated Configuaration details - "+agentSettingsCache.toString());
            if (proxyPass!=null) {
                agentSettingsCache.put("PROXY_PWD", proxyPass);
            }
        }catch (Exception rEx){
            AgentLogger.printErr(1, "[read AgentSettings Config]:: Error Occured on populating the config file.", rEx);
        }
    }

    /**
     * Background loop that deletes queued requests older than their type's timeOut minutes,
     * checking every 75 seconds under the DataObject lock.
     */
    static class CleanUpAgentRequestDO implements Runnable {

        public void run() {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Started Agent Request Clean Up Thread");
            ArrayList requestsWithTimeOut = null;
            Criteria crit = null;
            long createdTime = 0, requestTimeOutInterval = 0, commIntervalLimit = 0;
            try {
                requestsWithTimeOut = new ArrayList();
                // The set of timed types is fixed when the thread starts; only types with timeOut
                // above 0 are ever checked, so others stay until answered or deleted.
                for(Object key : agentRequestTypes.keySet()) {
                    if(Integer.parseInt(((HashMap)agentRequestTypes.get(key)).get("timeOut").toString()) > 0) {
                        requestsWithTimeOut.add(key);
                    }
                }
                crit = new Criteria(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"), (String[]) (requestsWithTimeOut.toArray(new String[requestsWithTimeOut.size()])), 8);
            } catch(Exception e) {
                e.printStackTrace();
            }
            while(isRunnable){
                try {
                    // Sleep for 75 secs
                    Thread.sleep(75000);
                } catch(Exception e) {
                    OpManagerLogger.printErr(4,"Ignore this error", e);
                }
                try {

                    AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Executing Agent Request Clean Up Thread ");
                    AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : DO Before CleanUp : "+agentRequestDO);
                    synchronized(agentRequestDO) {
                        AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Locking The Data Object While Deleting The Time Out Requests");
                        // Time out is present for the request which avoids the reqeusts from being stuck infinitely in the agentrequestdetails table of do
                        Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS", crit);
                        Row agentRequestTypeRow = null;
                        while(itr.hasNext()) {
                                agentRequestTypeRow = (Row) itr.next();
                                // Trace: timeOut 2 gives 2 * 60 * 1000 = 120000 ms, so a request
                                // created 130000 ms ago is deleted, while one created 100000 ms
                                // ago stays until a later pass.
                                createdTime = Long.parseLong(agentRequestTypeRow.get("CREATED_TIME").toString());
                                requestTimeOutInterval = Long.parseLong(((HashMap)agentRequestTypes.get(agentRequestTypeRow.get("REQUEST_TYPE"))).get("timeOut").toString());// in minutes
                                commIntervalLimit = requestTimeOutInterval * 60 * 1000;// in seconds * 1000 to convert into milliseconds
                                AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Communication Interval Limit : "+commIntervalLimit);
                                AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Difference Between Current Time And Request Creation Time : "+(System.currentTimeMillis() - createdTime));
                                if((System.currentTimeMillis() - createdTime) > commIntervalLimit) {
                                    AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : TIME OUT : Cleaning Up The Following Request : "+agentRequestTypeRow);
                                    agentRequestDO.deleteRow(agentRequestTypeRow);
                                }
                        }
                        AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Deleting The Time Out Requests");
                    }
                    AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : DO After CleanUp : "+agentRequestDO);

                } catch(Exception e) {
                    AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception While Cleaning Up Timed Out Requests ******************* ");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Background loop that every 30 minutes drops resultMap entries whose request is no longer
     * queued, so replies nobody collected do not pile up.
     */
    static class CleanUpUnwantedResponsesFromAgent implements Runnable {
        public void run() {
            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Started Thread For Cleaning Up Unwanted Agent Response Present In The Result Map ");
            ArrayList<String> requestIdsInDO = null;
            Criteria crit = null;
            try {
                requestIdsInDO = new ArrayList<String>();
                // The same AGENT_REQUEST_ID criterion against -1 that notifyAgents uses selects
                // the rows whose ids form the keep list.
                crit = new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_REQUEST_ID"), new Long(-1),1);
            }catch(Exception e) {
                e.printStackTrace();
            }
            while(isRunnable){
                try {
                    // Sleep for 30 mins
                    Thread.sleep(1800000);
                } catch(Exception e) {
                    OpManagerLogger.printErr(4,"Ignore this error", e);
                }
                try{
                    AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Executing Thread For Cleaning Up Unwanted Agent Response Present In The Result Map ");
                    AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Size Of ResultMap Before CleanUp : "+resultMap.size());

                    // Only the id snapshot is taken under the lock; the sweep afterwards relies on
                    // ConcurrentHashMap allowing removal while its keys are enumerated.
                    synchronized(agentRequestDO){
                        // To Prevent Deletion Of Any Request In DO, Since Only Unwanted Responses Present In The Result Map Must Be Deleted
                        AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Locking The Data Object While Fetching The Requests In Result Map Cleanup Thread");
                        Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS", crit);
                        Row agentRequestTypeRow = null;
                        String agentRequestId = null;
                        while(itr.hasNext()) {
                            agentRequestTypeRow = (Row) itr.next();
                            agentRequestId = agentRequestTypeRow.get("AGENT_REQUEST_ID").toString();
                            requestIdsInDO.add(agentRequestId);
                        }
                        AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Releasing The Data Object After Fetching The Requests In Result Map Cleanup Thread");
                    }
                    Enumeration e = resultMap.keys();
                    String requestId = null;
                    while(e.hasMoreElements()) {
                        requestId = (String)e.nextElement();
                        // Results are kept only while their request id is still queued.
                        // handleAgentResponse deletes the request right after storing the reply,
                        // so a reply that is not collected before the next pass is removed.
                        if(!requestIdsInDO.contains(requestId)) {
                            AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : Cleaning Up The Following Unwanted Agent Response Present In The Result Map : "+resultMap.get(requestId));
                            resultMap.remove(requestId);
                        }
                    }
                    AgentLogger.printLog(4, "AGENT REQUEST RESPONSE : Size Of ResultMap After CleanUp : "+resultMap.size());
                    // Clear the arraylist
                    requestIdsInDO.clear();
                }catch(Exception e) {
                    AgentLogger.printLog(3, "AGENT REQUEST RESPONSE : ******************* Exception While Cleaning Up Unwanted Agent Response Present In The Result Map ******************* ");
                    e.printStackTrace();
                }
            }
        }
    }
}
