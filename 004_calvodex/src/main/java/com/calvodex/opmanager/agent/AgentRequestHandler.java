/*
 * Queues jobs for monitoring agents in one shared in-memory DataObject, hands them to an agent
 * when it polls over HTTP, and turns agent replies into results that waiting callers pick up from
 * resultMap. Server code adds jobs through sendRequest or sendRequestAndFetchResponseFromAgent;
 * agents call handleRequest, which serves the job list when no action parameter is present and
 * otherwise processes the reply. The singleton's constructor loads request types and queued
 * requests from the database before starting two sweeper threads, one dropping timed-out requests
 * and one dropping results whose request has left the queue. The sweepers, the job fetch, the
 * duplicate check and the delete methods synchronize on agentRequestDO itself. shutDown writes
 * requests whose type has no positive timeout back to the database and signals the sweepers to
 * stop.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps the requests queued for the monitoring agents, hands them out when an agent
 * asks for its jobs and processes the responses sent back by the agents
 * with the help of the AgentDetailsUtil class.
 **/
public class AgentRequestHandler{

    /**
     * Upper bound for request ids: once the counter reaches 1,000,000,000,000, getAgentRequestId
     * wraps and hands out 1 next. The counter below is seeded in init from the highest
     * AGENT_REQUEST_ID stored in the database, so ids continue after a restart rather than
     * starting from 1.
     */
    private static final long MAX_ALLOWED_AGENT_REQUESTID = 1_000_000_000_000L;    //NO I18N

 // current Agent Request ID, incremented for each new request and used so as to identify / compare each request.
    private static long currentAgentRequestId = 0;

    /**
     * The single instance built by getInstance; shutDown resets it to null, so the next
     * getInstance call builds and initializes a fresh handler.
     */
    private static AgentRequestHandler handler = null;

    /**
     * Agent results keyed by the request id as a String: handleAgentResponse stores a Properties
     * or TreeMap here, sendRequestAndFetchResponseFromAgent removes it while polling, and the
     * half-hourly sweep drops entries whose id is no longer queued.
     */
    public static ConcurrentHashMap resultMap = new ConcurrentHashMap();
    /**
     * The in-memory queue of pending requests, holding AGENTREQUESTDETAILS rows plus their
     * per-type detail rows. It is replaced in populateAgentRequestsFromDB during construction,
     * before the sweeper threads start, and afterwards serves as the monitor for the synchronized
     * blocks in this class.
     */
    private static DataObject agentRequestDO = null;
    public static Vector discoveryDetailsVec = new Vector();
    public static Vector wmiDiscoveryDetailsVec = new Vector();
    /**
     * Request type name mapped to a HashMap with the keys requestTypeId, duplicationAllowed,
     * timeOut (in minutes), dbTable and responseNeeded, holding raw column values that callers
     * turn into text before parsing.
     */
    private static HashMap agentRequestTypes = new HashMap();

	/**
	 * Shared connection used by notifyAgent; connect opens it lazily to port nsPort on the local
	 * host name, and it is reopened when found closed or not connected.
	 */
	private static Socket agentNotificationSocket = null;
	private static OutputStream agentNotificationStream = null;
	
	/**
	 * Set to true by connect before each attempt and back to false when connecting fails or the
	 * retried write in notifyAgent fails.
	 */
	public static boolean isNotificationEnabled = false;
	private static String nsPortFilePath=null;
	/**
	 * Port of the local notification listener; it has to be set before the first notifyAgent call,
	 * because connect reads it when opening the socket.
	 */
	public static int nsPort; // NOPMD
	/**
	 * Reports the outcome through isNotificationEnabled, which is set to true before the attempt
	 * and back to false if the host lookup or the Socket constructor throws; in that case
	 * agentNotificationSocket keeps its previous value.
	 */
	private static void connect() {
		try
		{
			isNotificationEnabled=true;
			agentNotificationSocket = new Socket(InetAddress.getLocalHost().getHostName(), nsPort);
		}
	    catch(Exception ex)
	    {
	    	isNotificationEnabled=false;
	    	ex.printStackTrace();
	    }
	}	
	
    /**
     * References to the two sweeper threads started by the constructor; they are stopped through
     * isRunnable, not through these fields.
     */
    private Thread doCleanUpThread = null;
    private Thread resultMapCleanUpThread = null;
    /**
     * Loop flag shared by both sweeper threads. After shutDown clears it, each loop stops only
     * when its condition is next checked, which happens after the current sleep and one more pass,
     * so stopping can take about 75 seconds or 30 minutes.
     */
    private static boolean isRunnable = true;

    // Static Inner class which extends Runnable and is used to clean up the
    // Agent Request Details from the Data Object
    static class CleanUpAgentRequestDO implements Runnable{

        /**
         * Builds its criterion once, from the request types with a positive timeOut, so types with
         * a zero or negative timeOut are never swept here, and changes to agentRequestTypes after
         * the thread starts are not picked up.
         */
        public void run(){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Started Agent Request Clean Up Thread");    //NO I18N

            ArrayList requestsWithTimeOut = null;
            Criteria crit = null;
            long createdTime = 0;
            long requestTimeOutInterval = 0;
            long commIntervalLimit = 0;

			try
			{
				requestsWithTimeOut = new ArrayList();
				for(Object key:agentRequestTypes.keySet())
				{
					// timeOut is stored as a raw column value, so it is turned into text and
					// parsed; a non-numeric value throws and lands in the catch below before the
					// criterion is built.
					if(Integer.parseInt(((HashMap)agentRequestTypes.get(key)).get("timeOut").toString()) > 0)
					{
						requestsWithTimeOut.add(key);
					}
				}

				crit = new Criteria(new Column("AGENTREQUESTDETAILS","REQUEST_TYPE"),requestsWithTimeOut.toArray(new String[requestsWithTimeOut.size()]),8);
			}
            catch(Exception e)
			{
				e.printStackTrace();
			}

            while(isRunnable)
            {
                try
                {
					// Sleeps 75 seconds before each pass, so a request is removed at some point
					// between its timeout and roughly 75 seconds later.
					Thread.sleep(75*1000l);
				}
                catch(Exception ex)
				{
					OpManagerLogger.printErr(4, "Ignore this error", ex);
				}

				try
				{
                    AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Executing Agent Request Clean Up Thread ");    //NO I18N
                    AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : DO Before CleanUp : "+agentRequestDO);    //NO I18N

					// Held for the whole scan, so fetches, duplicate checks and deletions on other
					// threads cannot run while timed-out rows are being removed.
					synchronized(agentRequestDO)
					{
                        AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Locking The Data Object While Deleting The Time Out Requests");    //NO I18N
                        Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS",crit);
                        Row agentRequestTypeRow = null;
                        while(itr.hasNext()){
                            agentRequestTypeRow = (Row)itr.next();
                            createdTime = Long.parseLong(agentRequestTypeRow.get("CREATED_TIME").toString());    //NO I18N
                            requestTimeOutInterval = Long.parseLong(((HashMap)agentRequestTypes.get(agentRequestTypeRow.get("REQUEST_TYPE"))).get("timeOut").toString());    //NO I18N
                            // timeOut is in minutes: a value of 5 gives 5*60*1000 = 300000 ms, so
                            // a request created 360000 ms ago is deleted, while one created 200000
                            // ms ago stays until a later pass.
                            commIntervalLimit = requestTimeOutInterval*60*1000L;
                            AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Communication Interval Limit : "+commIntervalLimit);    //NO I18N
                            AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Difference Between Current Time And Request Creation Time : "+(System.currentTimeMillis()-createdTime));
                            if((System.currentTimeMillis()-createdTime) > commIntervalLimit){
                                AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : TIME OUT : Cleaning Up The Following Request : "+agentRequestTypeRow);    //NO I18N
                                agentRequestDO.deleteRow(agentRequestTypeRow);
							}
						}
                        AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Releasing The Data Object After Deleting The Time Out Requests");    //NO I18N
					}
                    AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : DO After CleanUp : "+agentRequestDO);    //NO I18N
				}
				catch(Exception ex)
				{
                    AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ******************* Exception While Cleaning Up Timed Out Requests ******************* ");    //NO I18N
					ex.printStackTrace();
				}
            }
		}
	}

    // Static Inner class which extends Runnable and is used to remove the responses received from agent,
    // for which no corresponding requests are present in the data object.
    static class CleanUpUnwantedResponsesFromAgent implements Runnable {
        
        /**
         * Every 30 minutes, takes a snapshot of the queued request ids and removes the resultMap
         * entries whose key is not among them, so results that no waiting caller collected do not
         * pile up.
         */
        public void run(){
            
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Started Thread For Cleaning Up Unwanted Agent Response Present In The Result Map ");    //NO I18N
            
            ArrayList<String> requestIdsInDO = null;
            Criteria crit = null;
            
            try{
                requestIdsInDO = new ArrayList<String>();
                // The same AGENT_REQUEST_ID-against-minus-one criterion also drives notifyAgents
                // and the startup database delete; here it picks the rows whose ids are gathered
                // into the snapshot.
                crit = new Criteria(new Column("AGENTREQUESTDETAILS","AGENT_REQUEST_ID"),new Long(-1L),1);    //NO I18N
            }
            catch(Exception e){
                e.printStackTrace();
            }
            
            while(isRunnable){
                try{
                    Thread.sleep(30*60*1000l);
                }
                catch(Exception e){
                   OpManagerLogger.printErr(4, "Ignore this error", e);
                }
                
                try{
                    AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Executing Thread For Cleaning Up Unwanted Agent Response Present In The Result Map ");    //NO I18N
                    AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Size Of ResultMap Before CleanUp : "+resultMap.size());    //NO I18N
                    
                    // Only the id snapshot is taken under the lock. The map is pruned afterwards
                    // without it, relying on ConcurrentHashMap's weakly consistent key
                    // enumeration, which tolerates removals made during the walk.
                    synchronized(agentRequestDO){
                        AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Locking The Data Object While Fetching The Requests In Result Map Cleanup Thread");    //NO I18N
                        Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS",crit);
                        Row agentRequestTypeRow = null;
                        String agentRequestId = null;
                        while(itr.hasNext()){
                            agentRequestTypeRow = (Row)itr.next();
                            agentRequestId = agentRequestTypeRow.get("AGENT_REQUEST_ID").toString();
                            // Ids are kept as Strings so they compare equal to the resultMap keys,
                            // which are the requestId parameter strings stored by
                            // handleAgentResponse.
                            requestIdsInDO.add(agentRequestId);
                        }
                        AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Releasing The Data Object After Fetching The Requests In Result Map Cleanup Thread");    //NO I18N
                    }
                    
                    //Enumeration for checking whether the responses present in the result map belongs to requests present in the data object
                    Enumeration e = resultMap.keys();
                    String requestId = null;
                    while(e.hasMoreElements()){
                        requestId = (String)e.nextElement();
                        // handleAgentResponse deletes a request from the queue right after storing
                        // its result, so such an entry survives only until this check runs; a
                        // waiting caller has to remove it before then.
                        if(!requestIdsInDO.contains(requestId)){
                            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Cleaning Up The Following Unwanted Agent Response Present In The Result Map : "+resultMap.get(requestId));    //NO I18N
                            resultMap.remove(requestId);
                        }
                    }
                    AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Size Of ResultMap After CleanUp : "+resultMap.size());    //NO I18N
                    // Cleared at the end of a successful pass, so the next pass compares against a
                    // fresh snapshot.
                    requestIdsInDO.clear();
                }
                catch(Exception e){
                    AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ******************* Exception While Cleaning Up Unwanted Agent Response Present In The Result Map ******************* ");    //NO I18N
                    e.printStackTrace();
                }
            }
        }
    }
    
    // Singleton
    public static synchronized AgentRequestHandler getInstance() throws Exception{
        // Synchronized so that concurrent first calls build only one handler; if the constructor
        // throws, handler stays null and the next call tries initialization again.
        if(handler == null) {
            handler = new AgentRequestHandler();
        }
        return handler;
    }

    /**
     * Runs init before starting the sweepers, because CleanUpAgentRequestDO builds its criterion
     * from agentRequestTypes and both threads lock agentRequestDO, which init fills. isRunnable is
     * reset to true in case an earlier instance was shut down.
     */
    private AgentRequestHandler() throws Exception{
        try{
		init();
            isRunnable = true;
            doCleanUpThread = new Thread(new CleanUpAgentRequestDO(),"Thread To Clean Up Timed Out Agent Requests");    //NO I18N
            doCleanUpThread.start();
            resultMapCleanUpThread = new Thread(new CleanUpUnwantedResponsesFromAgent(),"Thread To Clean Up Unwanted Agent Responses Present In Result Map");    //NO I18N
            resultMapCleanUpThread.start();
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : AgentRequestHandler Initialized Successfully ");    //NO I18N
        }
        catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ******************* Exception While Initializing AgentRequestHandler *********************");    //NO I18N
            e.printStackTrace();
            throw e;
        }
    }
    
    private void init() throws Exception{
        try{
            // max() over an empty table yields SQL NULL, which getLong reads as 0, so the counter
            // stays at 0 and the first id handed out is 1; with a stored maximum of 500, the next
            // id is 501.
            Long maxAgentRequestId = this.fetchMaxAgentRequestIdFromDB();
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Max of Request Id Fetched From DB : "+maxAgentRequestId); //No I18N
            
            if(maxAgentRequestId != null && maxAgentRequestId > 0){
                this.currentAgentRequestId  = maxAgentRequestId;
            }
            
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Current Value of Request Id : "+this.currentAgentRequestId); //No I18N
            
            //Populate the hashmap containing the info about the request types.
            this.populateAgentRequestTypes();
            
            //Populate the data object with the requests present inthe database
            boolean isAgentRequestsPresentInDB = this.populateAgentRequestsFromDB();
            
            // The requests just loaded are removed from the database, so the table holds them
            // again only after persistAgentRequests writes the queue at shutdown. When nothing was
            // loaded, the delete is skipped.
            if(isAgentRequestsPresentInDB){
                AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Deleting Agent Requests In DB ");   //NO I18N
                this.deleteAgentRequestsInDB();
            }            
        }
        catch(Exception e){
            throw e;
        }
    }
    
    /**
     * This method will pre-populate the data object with the requests present in the db.
     * @return boolean - false if the fetched data object is null (a new empty one is then constructed), else true
     **/    
    private boolean populateAgentRequestsFromDB() throws Exception{
        ArrayList<String> tableNamesForRequestTypes = null;
        
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("AGENTREQUESTDETAILS"));
        tableNamesForRequestTypes = this.fetchTableNamesForRequestTypes();
        sqi.addSelectColumn(new Column("AGENTREQUESTDETAILS","*"));
        // Table names come from the distinct DB_TABLE values of AGENTREQUESTTYPES, so each detail
        // table is joined to AGENTREQUESTDETAILS once on AGENT_REQUEST_ID, and its rows arrive in
        // the same DataObject as the request rows.
        for(String tableName:tableNamesForRequestTypes){
            sqi.addSelectColumn(new Column(tableName,"*"));
            sqi.addJoin(new Join("AGENTREQUESTDETAILS",tableName,new String[]{"AGENT_REQUEST_ID"},new String[]{"AGENT_REQUEST_ID"},1));    //NO I18N
        }
        AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Query To Populate Agent Request Types From DB : "+RelationalAPI.getInstance().getSelectSQL(sqi));    //NO I18N
        agentRequestDO = DataAccess.get(sqi);
        AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Data Object After Populating Agent Requests From DB : "+agentRequestDO);    //NO I18N
        // A null result is replaced by an empty DataObject, so agentRequestDO is not null
        // afterwards, which the synchronized blocks depend on.
        if(agentRequestDO == null){
            agentRequestDO = DataAccess.constructDataObject();
            return false;
        }
                
		return true;
    }
    
    /**
     * Method to populate the hashmap containing the details of every request supported by the OpManager.
     * These details may contain information to be used in processing the request.
     **/
    private void populateAgentRequestTypes() throws Exception{
        HashMap agentRequestTypeDetails = null;
        DataObject agentRequestTypeDO = null;
        Row agentRequestTypeRow = null;
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("AGENTREQUESTTYPES"));
        sqi.addSelectColumn(new Column("AGENTREQUESTTYPES","*"));
        
        agentRequestTypeDO = DataAccess.get(sqi);
        Iterator itr = agentRequestTypeDO.getRows("AGENTREQUESTTYPES");
        while(itr.hasNext()){
            agentRequestTypeRow = (Row)itr.next();
            agentRequestTypeDetails = new HashMap();
            String requestType = agentRequestTypeRow.get("REQUEST_TYPE").toString();
            
            agentRequestTypeDetails.put("requestTypeId",agentRequestTypeRow.get("REQUEST_TYPE_ID"));
            agentRequestTypeDetails.put("duplicationAllowed",agentRequestTypeRow.get("DUPLICATION_ALLOWED"));
            agentRequestTypeDetails.put("timeOut",agentRequestTypeRow.get("TIME_OUT"));
            agentRequestTypeDetails.put("dbTable",agentRequestTypeRow.get("DB_TABLE"));
            agentRequestTypeDetails.put("responseNeeded",agentRequestTypeRow.get("IMMEDIATE_RESPONSE_NEEDED"));
            
            // Keyed by REQUEST_TYPE, so if two rows share a type name, the row read later replaces
            // the earlier one.
            this.agentRequestTypes.put(requestType,agentRequestTypeDetails);
        }
        AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Agent Request Types Populated From DB : "+this.agentRequestTypes);    //NO I18N
    }
    
    /**
     * Method to fetch the names of the db tables according to the request types available from the AgentRequestTypes table
     * @return ArrayList containing name of the tables
     **/
    private ArrayList<String> fetchTableNamesForRequestTypes() throws Exception{
        ArrayList<String> toReturn = null;
        String query = null;
        ResultSet rs = null;
        
        try{
            toReturn = new ArrayList<String>();
            // The group by makes each DB_TABLE appear once even when several request types share a
            // detail table, which keeps the join list in populateAgentRequestsFromDB free of
            // repeats.
            query = "select DB_TABLE from AGENTREQUESTTYPES group by DB_TABLE";   //NO I18N
            rs = NmsUtil.relapi.query(query);
			while(rs.next()){
                toReturn.add(rs.getString(1));
            }
        }
        catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ******************* Exception While Fetching Table Names For Request Types ******************* ");    //NO I18N
            throw e;
        }
        finally{
            // A failure while closing is only logged, so it cannot replace the result or the
            // exception raised by the query.
            try{
                if(rs != null){
                    rs.close();
                }
            }
            catch(Exception e){
                OpManagerLogger.printErr(4, "Ignore this error", e);
            }
        }
        return toReturn;
    }
    
    /**
     * Method to fetch the maximum value of the Agent Request Id from the database.
     **/
    private Long fetchMaxAgentRequestIdFromDB() throws Exception{
        Long maxAgentRequestId = null;
        String query = null;
        ResultSet rs = null;
        
		try{
			query = "select max(AGENT_REQUEST_ID) from AGENTREQUESTDETAILS";   //NO I18N
			rs = NmsUtil.relapi.query(query);
			while(rs.next())
            {
                // getLong returns 0 for SQL NULL, so an empty table yields 0 rather than null, and
                // init then leaves the counter unchanged.
                maxAgentRequestId = rs.getLong(1);
            }
		}
		catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ******************* Exception While Fetching Max of request Id from DB ******************* ");    //NO I18N
            throw e;
        }
        finally{
            try{
                if(rs != null){
                    rs.close();
                }
            }
            catch(Exception e){
                OpManagerLogger.printErr(4, "Ignore this error", e);
            }
        }
        
        return maxAgentRequestId;
    }

    /**
     * This method will provide a unique AgentRequestId each time its called.
     **/

    public synchronized long getAgentRequestId(){
        // Synchronized so that two callers never receive the same id. Example: at 999,999,999,999
        // the call returns 1,000,000,000,000; the following call finds the limit reached, resets
        // to 0 and returns 1.
        if(this.currentAgentRequestId < MAX_ALLOWED_AGENT_REQUESTID){
            this.currentAgentRequestId++;
            return this.currentAgentRequestId;
        }
        else{
            this.currentAgentRequestId = 0;
            this.currentAgentRequestId++;
            return this.currentAgentRequestId;
        }

    }

    /**
     * This method loops through the columns of the Row object passed and stores the column name and the selected row value of that particular column into the given hashmap
     **/
    private void populateMapWithRowData(HashMap mapObject,Row rowObject){
        try{
            // Row.get is indexed from 1, so column i of getColumns is read with i+1. Keys already
            // in the map are overwritten, which lets the detail row's values replace request
            // columns of the same name. A null row throws inside the try and is only logged,
            // leaving the map unchanged.
            ArrayList colNameList = (ArrayList)rowObject.getColumns();
            
            for(int i=0;i<colNameList.size();i++){
                mapObject.put(colNameList.get(i),rowObject.get(i+1));
            }
        }
        catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ******************* Exception while populating map with row data ******************* ");    //NO I18N
            e.printStackTrace();
        }
    }
    
    /**
     * Builds one job map per queued request of an agent, each merging the request row with its
     * detail row plus the flags the agent needs. operation WORKFLOW narrows the criterion to
     * EXECUTE_ITWORKFLOW requests, MONITORING adds a criterion against that type with comparator
     * 1, and any other value keeps every request of the agent. On any exception, the list built so
     * far is returned.
     */
    public List fetchRequestListForAgent(String agentKey,String operation) throws Exception{
                
        boolean responseNeeded = false;
        
        String requestType = null;
        String dbTable = null;
        String agentKeyForLog = null;
        Long agentRequestId = null;
        Long moId = null;
        List requestListToSend = null;
        HashMap requestDetailsMap = null;
        Row dbTableRow = null;
        Row agentRequestDetailsRow = null;
        Criteria crit = null;
        Criteria crit2 = null;
        
        try{
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Fetching Request List For Agent Key : "+agentKey+" Operation : "+operation);    //NO I18N
            
            requestListToSend = new LinkedList();
            
            agentKeyForLog = new String(agentKey);      //For logging purpose
            // agentKey must be numeric: new Long throws for null or non-numeric text, and the
            // catch then returns the still-empty list.
            crit = new Criteria(new Column("AGENTREQUESTDETAILS","AGENT_KEY"),new Long(agentKey),0);    //NO I18N

            if(operation != null && operation != "" && operation.equals("WORKFLOW")){  //NO I18N

				crit2 = new Criteria(new Column("AGENTREQUESTDETAILS","REQUEST_TYPE"),"EXECUTE_ITWORKFLOW",0);  //NO I18N
				crit = crit.and(crit2);
			}
            else if(operation != null && operation != ""  && operation.equals("MONITORING")){  //NO I18N
				crit2 = new Criteria(new Column("AGENTREQUESTDETAILS","REQUEST_TYPE"),"EXECUTE_ITWORKFLOW",1);  //NO I18N
				crit = crit.and(crit2);
			}
            
            // The whole walk runs under the queue lock, because rows of types that need no
            // response are deleted during it.
            synchronized(agentRequestDO){
                AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Locking The Data Object For Fetching The Request List To Be Sent To The Agent : "+agentKeyForLog);    //NO I18N
                
                Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS",crit);
                while(itr.hasNext())
                { 
                    requestDetailsMap = new HashMap();
                    
                    agentRequestDetailsRow = (Row)itr.next();
                    
                    requestType = (String)agentRequestDetailsRow.get("REQUEST_TYPE");    //NO I18N
                    agentRequestId = (Long)agentRequestDetailsRow.get("AGENT_REQUEST_ID");    //NO I18N
                    moId = (Long)agentRequestDetailsRow.get("MOID");	//NO I18N
                    
                    if(requestType != null && requestType.equals("DOWNLOAD_QUERYCONF"))		//NO I18N
                    {
                        boolean isSnmpAgent = false;
                        Long startTime = System.currentTimeMillis();
                       // The QUERYCONFREQUESTDETAILS row is found through the request row. For an
                       // SNMP query conf, its SNMP_AGENT_KEY replaces agentKey, which is later
                       // written into the job's AGENT_KEY; otherwise, when the request carries a
                       // MOID, a JSON file is created for the agent.
                       Row queryConfDetailsRow = agentRequestDO.getRow("QUERYCONFREQUESTDETAILS",agentRequestDetailsRow);    //NO I18N
                       AgentLogger.printLog(3,"QUERYCONFREQUESTDETAILS Row = "+queryConfDetailsRow);    //NO I18N
                       if(queryConfDetailsRow != null){
                           isSnmpAgent = ((Boolean)queryConfDetailsRow.get("IS_SNMP_QUERY_CONF")).booleanValue();
                       }
                       
                       if(isSnmpAgent){
                           //For Snmp device agent download query conf, the agent key should be the snmpagentkey of that snmpdevice
                           agentKey = queryConfDetailsRow.get("SNMP_AGENT_KEY").toString();
                       }else if(moId != null){
                            AgentUtil.getInstance().createJsonFile(agentKey);
                       }
                       OpManagerLogger.printLog(2, "Agent "+agentKey+" is requesting Query Conf : Time take for creating JSON File : "+(System.currentTimeMillis()-startTime.longValue())+" milliseconds");
                       AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Agent "+agentKey+" is requesting Query Conf : Time take for creating JSON File : "+(System.currentTimeMillis()-startTime.longValue())+" milliseconds");
                    }
                    
                    this.populateMapWithRowData(requestDetailsMap,agentRequestDetailsRow);
                    
                    // The detail table comes from the type's dbTable entry, and a Row holding only
                    // AGENT_REQUEST_ID is used to find that table's row for this request. A type
                    // missing from agentRequestTypes throws here and ends the fetch with the jobs
                    // gathered so far.
                    dbTable = (String) ((HashMap)agentRequestTypes.get(requestType)).get("dbTable");    //NO I18N
                    dbTableRow = new Row(dbTable);
                    dbTableRow.set("AGENT_REQUEST_ID", agentRequestId); //NO I18N
                    
                    this.populateMapWithRowData(requestDetailsMap,agentRequestDO.getRow(dbTable,dbTableRow));

                    responseNeeded = Boolean.parseBoolean(((HashMap)agentRequestTypes.get(requestType)).get("responseNeeded").toString());    //NO I18N
                    // Types that need an answer stay queued until the agent replies or the timeout
                    // sweep removes them. Other types are deleted from the queue as soon as they
                    // are handed out, so each is delivered only once.
                    if(responseNeeded){
                        requestDetailsMap.put("RESPONSE_NEEDED","YES");    //NO I18N
                    }
                    else{
                        requestDetailsMap.put("RESPONSE_NEEDED","NO");    //NO I18N
                        agentRequestDO.deleteRow(agentRequestDetailsRow);  
                    }

                    // AGENT_REQUEST_ID and the numeric fields below are converted to text, so the
                    // JSON sent to the agent carries them as strings.
                    requestDetailsMap.put("AGENT_REQUEST_ID",requestDetailsMap.get("AGENT_REQUEST_ID").toString());   //NO I18N 
                    requestDetailsMap.put("AGENT_KEY",agentKey);    //NO I18N
                    
                    String reqType = (String)requestDetailsMap.get("REQUEST_TYPE");    //NO I18N
                    
                    if(reqType.equals("DISCOVER_SNMP_DEVICES"))    //NO I18N
                    {
                        requestDetailsMap.put("SNMP_TIMEOUT",requestDetailsMap.get("SNMP_TIMEOUT").toString());    //NO I18N
                        requestDetailsMap.put("SNMP_PORT",requestDetailsMap.get("SNMP_PORT").toString());    //NO I18N
                    }
                    else if(reqType.equals("GET_INSTANCE_DATA"))
                    {
                        requestDetailsMap.put("SNMP_TIMEOUT",requestDetailsMap.get("SNMP_TIMEOUT").toString());    //NO I18N
                        requestDetailsMap.put("SNMP_PORT",requestDetailsMap.get("SNMP_PORT").toString());    //NO I18N
                        requestDetailsMap.put("POLL_ID",requestDetailsMap.get("POLL_ID").toString());    //NO I18N
                    }
                    else if(reqType.equals("DISCOVER_DC_PROPS") || reqType.equals("DISCOVER_SERVICES"))   //NO I18N
                    {
                        // These discovery types go to the agent as TEST_MONITOR, so the reply
                        // arrives with action TEST_MONITOR, and handleAgentResponse recovers the
                        // original type from the queue to decide how an error is stored.
                        requestDetailsMap.put("REQUEST_TYPE","TEST_MONITOR");    //NO I18N
                    }
                    else if(reqType.equals("DOWNLOAD_QUERYCONF"))    //NO I18N
                    {
                        requestDetailsMap.put("IS_SNMP_QUERY_CONF",requestDetailsMap.get("IS_SNMP_QUERY_CONF").toString());  //NO I18N
                    }
                    else if(reqType.equals("SNMP_TEST_MONITOR"))    //NO I18N
                    {
                        // For SNMP test monitors, the job is addressed to the SNMP agent key from
                        // the detail row rather than to the polling agent's key.
                        requestDetailsMap.put("AGENT_KEY",requestDetailsMap.get("SNMP_AGENT_KEY").toString());  //NO I18N
                    }
                    
                    if(requestDetailsMap.get("MOID") != null)
                    {
						requestDetailsMap.put("MOID",requestDetailsMap.get("MOID").toString());  //NO I18N
					}
                    
                    // Bookkeeping columns are left out of what the agent receives.
                    requestDetailsMap.remove("OID_LIST");                    //NO I18N
                    requestDetailsMap.remove("CREATED_TIME");                //NO I18N
                    requestDetailsMap.remove("EXECUTION_RETRY");             //NO I18N                    
                    requestDetailsMap.remove("MODIFIED_TIME");               //NO I18N
                    
                    requestListToSend.add(requestDetailsMap);
                }
                AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Releasing The Data Object After Fetching The Request List To Be Sent To The Agent : "+agentKeyForLog);    //NO I18N
            }
        }
        catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ************************ Exception While Fetching Request List For Agent : "+agentKeyForLog+" ************************");    //NO I18N
            e.printStackTrace();
        }        
        return requestListToSend;
    }
    
    /**
     * Fetches the request list for the agent key given in the request from the data object
     * and writes it to the response as a JSON string.
     **/
    
    public void sendRequestListToAgent(HttpServletRequest request,HttpServletResponse response){
        
        String agentKey = null;
        try{
            PrintWriter out = null;
            List requestListToSend = null;

    	    agentKey = request.getParameter("agentKey"); //NO I18N
            String operation = request.getParameter("operation");  // NO I18N

            requestListToSend = this.fetchRequestListForAgent(agentKey, operation);
            // Nothing is written when the list is empty, so the agent gets an empty body.
            // Otherwise the list is wrapped under WorkFlowList for workflow polls and under
            // RequestList for all others.
            if(!requestListToSend.isEmpty()){
                AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Request List To Send : "+requestListToSend);    //NO I18N
			
			// converting the map to json string and sending it to the agent site.
                Map jsonMap = new LinkedHashMap();

                if(operation != null && operation != "" && operation.equals("WORKFLOW")){  // NO I18N
                    jsonMap.put("WorkFlowList",requestListToSend);  //NO I18N
                }
                else{
                    jsonMap.put("RequestList",requestListToSend);   //NO I18N
                }
                String jsonString = AgentUtil.mapToJSON(jsonMap);
                
                // The string is encoded to UTF-16LE and decoded back with the same charset; the
                // bytes actually sent are produced by the response writer with its own character
                // encoding.
                jsonString = new String(jsonString.getBytes("UTF-16LE"),"UTF-16LE");    //NO I18N
                if(jsonString != null){
                    AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Request List String after converting to UTF-16LE charset : "+jsonString);    //NO I18N
                    out = response.getWriter();
                    out.print(jsonString);
                    out.flush();
                }
                
                AgentLogger.printLog(3,"================================= AGENT REQUEST RESPONSE : REQUEST LIST SENT SUCCESSFULLY : "+agentKey+" ================================= ");    //NO I18N
            }
            else{
                AgentLogger.printLog(3,"================================= AGENT REQUEST RESPONSE : NO REQUEST AVAILABLE FOR THE AGENT : "+agentKey+" ================================= ");    //NO I18N
            }
        }
        catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ******************* Exception While Sending Request List To The Agent ******************* ");    //NO I18N
            e.printStackTrace();
        }
    }
    
    /**
     * This method is the first step in processing agent response for the agent requests which needs a reply from the agent.
     * Based upon the action sent by the agent it deletes the processed requests, or processes the test monitor
     * result with the help of the AgentDetailsUtil class and stores it in the result map.
     * If processing fails, the request is removed from the data object.
     **/
    
    private void handleAgentResponse(HttpServletRequest request,HttpServletResponse response){
        
        // Read before the try, so the catch can still delete the request when processing fails.
        String requestId = request.getParameter("requestId"); //NO I18N
        try{
            String agentKey = request.getParameter("agentKey"); //NO I18N
            String action = request.getParameter("action"); //NO I18N
            
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : --------------------------------- PROCESSING RESPONSE FROM THE AGENT : "+agentKey+" FOR THE REQUEST : "+action+" ---------------------------------");    //NO I18N
            
            // Crash reports and processed-request reports both just remove the single request
            // named by requestId.
            if(action.equals("DELETE_CRASH_REQUEST")){    //NO I18N
                //Agent may be crashing becz of this request so delete them ASAP
                AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Agent may be crashed because of this request, so deleting the request : request id is "+requestId);    //NO I18N
                this.deleteAgentRequestsFromDO(requestId);
            }
            else if(action.equals("DELETE_REQUEST")){    //NO I18N
                //Deleting the Processed Request
                AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Agent Has Requested For Deleting Processed Request, Hence Deleting The Request With Request Id : "+requestId);    //NO I18N
                this.deleteAgentRequestsFromDO(requestId);
            }
            else if(action.equals("DOWNLOAD_QUERYCONF")){    //NO I18N
                //Got Download QueryConf Response From The Agent. Time to delete the download query conf requests.
                String downloadStatus = request.getParameter("status");    //NO I18N
                // The moId parameter carries a comma-separated list of keys. Their
                // DOWNLOAD_QUERYCONF requests and JSON files are removed only when status is
                // success in any letter case; otherwise the requests stay until the timeout sweep
                // or a later reply.
                String agentKeys = request.getParameter("moId");	//NO I18N
                AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Download Query Conf Status From Agent : "+agentKey+ " is "+downloadStatus);    //NO I18N
                
                AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Deleting Query Conf Requests For The Agent(s) : "+agentKeys);    //NO I18N
                if(downloadStatus != null && downloadStatus.equalsIgnoreCase("success")){    //NO I18N
                    this.deleteAgentRequestsFromDO("DOWNLOAD_QUERYCONF",agentKeys);    //NO I18N
                }
            }
            else if(action.equals("TEST_MONITOR") || action.equals("SNMP_TEST_MONITOR")){    //NO I18N
                //Got Test Monitor Response From The Agent, Time to process it.
                ByteArrayOutputStream boas = new ByteArrayOutputStream();
                // The body is read byte by byte into memory and decoded as UTF-16LE.
                InputStream in = request.getInputStream();
                int k ;
                while ((k = in.read()) != -1) {
                    boas.write(k);
                }
                in.close();

                // converting the json string to a map and processing it.
                String jsonString = boas.toString("UTF-16LE"); //NO I18N
                AgentLogger.printLog(3,"AgentRequestHandler: Test monitor jsonString = "+jsonString);	//NO I18N
                if(jsonString.length() > 0)
                {
                    Vector result = new Vector();
                    Map map = AgentDetailsUtil.jsonToMap(jsonString);
                    // AGENT_REQUEST_ID is taken out of the map before processJSONString sees it.
                    // The type looked up with it only decides whether a result is stored and in
                    // which form; the result itself is keyed by the requestId parameter.
                    String requestIdFromAgent = (String)map.remove("AGENT_REQUEST_ID");	//NO I18N
                    
                    String requestTypeFromDO = this.getRequestTypeFromDO(requestIdFromAgent);
                    // If the request is no longer queued, for example because the sweeper already
                    // timed it out, no result is stored, and any caller still waiting on it times
                    // out.
                    if(requestTypeFromDO != null){
                        AgentDetailsUtil.getInstance().processJSONString(map,result);
                        AgentLogger.printLog(3,"AgentRequestHandler: Test monitor result = "+result);
                        if(!result.isEmpty())
                        {
                            Properties prop = new Properties();
                            // An error arrives as a String containing ERRORCODE: as the first
                            // element. For a DISCOVER_SERVICES request it is stored as a TreeMap
                            // under the key ERRORCODE, and for every other type as Properties, so
                            // consumers must check the type they receive.
                            if((result.firstElement() instanceof String) && (((String)result.firstElement()).indexOf("ERRORCODE:") != -1))    //NO I18N
                            {
                                String firstElement = (String)result.firstElement();
                                if(requestTypeFromDO.indexOf("DISCOVER_SERVICES") != -1){
                                    TreeMap servicesList = new TreeMap();
                                    servicesList.put("ERRORCODE",firstElement);    //NO I18N
                                    AgentRequestHandler.resultMap.put(requestId,servicesList);
                                }
                                else{
                                    prop.setProperty("ERRORCODE",firstElement);    //NO I18N
                                    AgentRequestHandler.resultMap.put(requestId,prop);
                                }
                            }
                            else
                            {
                                CollectedInfo info = null;
                                PolledData pd = null;
                                int index = 0;
                                Iterator resultItr = result.iterator();
                                Vector values = null;
                                Vector instances = null;
                                // Otherwise result holds alternating CollectedInfo and PolledData
                                // entries, read two at a time. One Properties object collects all
                                // pairs, so an instance name seen again overwrites its earlier
                                // value. Example: instances [-1, C:] with values [10, 20] for a
                                // PolledData named Disk give Disk=10 and C:=20.
                                while(index < result.size())
                                {
                                    info = (CollectedInfo)result.get(index);	//NO I18N
                                    AgentLogger.printLog(3,"AgentRequestHandler: instance = "+info);
                                    pd = (PolledData)result.get(index+1);	//NO I18N
                                    AgentLogger.printLog(3,"AgentRequestHandler: Polled Data props  = "+pd.getProperties());
                                    String instanceName = "";
                                    if(info != null){
                                        instances = info.getInstances(pd.getKey()); //NO I18N
                                        values = info.getValue(pd.getKey());            //NO I18N
                                        
                                        AgentLogger.printLog(3,"AgentRequestHandler: instances = "+instances);
                                        AgentLogger.printLog(3,"AgentRequestHandler: values = "+values);

                                        if(instances != null && values != null)
                                        {
                                            for(int i=0;i<instances.size();i++)
                                            {
                                                instanceName = (String)instances.get(i);
                                                // The instance -1 is replaced by the PolledData
                                                // name, so the value still gets a readable key.
                                                if(instanceName.equals("-1"))    //NO I18N
                                                {
                                                    instanceName = pd.getName();
                                                }
                                                prop.setProperty(instanceName,values.get(i).toString());
                                            }
                                        }
                                    }
                                    index = index+2;

                                    if(prop.size() > 0)
                                    {
                                        // Once any value has been collected, isMultiple reflects
                                        // the PolledData of the latest pair processed.
                                        prop.setProperty("isMultiple",String.valueOf(pd.getIsMultiplePolledData()));    //NO I18N
                                    }
                                }
                                // Nothing is stored when no values were collected, which leaves a
                                // waiting caller to time out.
                                if(prop.size() > 0)
                                {
                                    AgentRequestHandler.resultMap.put(requestId,prop);
                                }
                            }
                        }
                    }
                }
                //Test Monitor Response Has come from the agent. Time to delete the request.
                this.deleteAgentRequestsFromDO(requestId);
            }
            
            // Reached for any action, including unrecognised ones, which change nothing.
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ------------------------------- PROCESSED RESPONSE SUCCESSFULLY, AGENT : "+agentKey+" --------------------------------");    //NO I18N
        }
        catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ******************* Exception while handling response from agent ******************* ");    //NO I18N
            // On any failure, the request named by requestId is removed from the queue, so it is
            // not handed out again.
            this.deleteAgentRequestsFromDO(requestId);
            e.printStackTrace();
        }
    }
    
    /**
     * Both called methods catch their own exceptions, so this catch only sees failures raised
     * while reading the parameters or logging.
     */
    public void handleRequest(HttpServletRequest request,HttpServletResponse response){
        try{
            String agentKey = request.getParameter("agentKey"); //NO I18N
            String action = request.getParameter("action"); //NO I18N
            
            // If no action is given, it is a normal request from the agent for tasks,
            // Otherwise it is a response from the agent to the opmanager.
            if(action != null){
                this.handleAgentResponse(request,response);
            }
            else{
				AgentLogger.printLog(3,"================================= AGENT REQUEST RESPONSE : MONITORING AGENT "+agentKey+" IS REQUESTING JOB =================================");    //NO I18N
                this.sendRequestListToAgent(request,response);
            }
        }
        catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ****************** Exception While Handling Request From Agent ******************");    //NO I18N
            e.printStackTrace();
        }
    }    
    
    /**
    * Generic method to add request details that came from the client end into the DO (data object)
    **/
    public Long addRequestDetails(Properties requestDetails) throws Exception	// No I18N
    {
        Long requestIdToReturn = null;
        Long moId = null;
        try
        {
			// The MOID is chosen by precedence: snmpAgentKey, then snmpDeviceKey, then
			// wmiAgentKey, then agentKey. AGENT_KEY always comes from agentKey. A missing agentKey
			// or a non-numeric key throws and is rethrown, and because the id is drawn before the
			// row is built, such a failure leaves that id unused.
			if(requestDetails.getProperty("snmpAgentKey") != null)
			{
				moId=Long.valueOf(requestDetails.getProperty("snmpAgentKey"));
			}
			else if(requestDetails.getProperty("snmpDeviceKey") != null)
			{
				moId=Long.valueOf(requestDetails.getProperty("snmpDeviceKey"));
			}
			else if(requestDetails.getProperty("wmiAgentKey") != null)
			{
				moId=Long.valueOf(requestDetails.getProperty("wmiAgentKey"));
			}
			else
			{
				moId=Long.valueOf(requestDetails.getProperty("agentKey"));
			}
			
			requestIdToReturn = this.getAgentRequestId();
			
			// Creating a new Row object of name "AGENTREQUESTDETAILS"
			Row requestDetailsRow = new Row("AGENTREQUESTDETAILS");
			requestDetailsRow.set("AGENT_REQUEST_ID", requestIdToReturn);    //NO I18N
			requestDetailsRow.set("REQUEST_TYPE", requestDetails.get("REQUEST_TYPE").toString()); //NO I18N
			requestDetailsRow.set("MOID",moId);	/*NO I18N*/
			requestDetailsRow.set("AGENT_KEY",Long.valueOf(requestDetails.get("agentKey").toString()));	//NO I18N
			// CREATED_TIME is the base from which the timeout sweep measures a request's age.
			requestDetailsRow.set("CREATED_TIME",System.currentTimeMillis()); //NO I18N
			requestDetailsRow.set("MODIFIED_TIME", System.currentTimeMillis());    //NO I18N
			// EXECUTION_RETRY is stripped before the job reaches the agent, while ACTION_TO_CALL,
			// which defaults to the text false, is sent along with it.
			requestDetailsRow.set("EXECUTION_RETRY","1");    //NO I18N
			if(requestDetails.getProperty("actionToCall")!=null)
			{
				requestDetailsRow.set("ACTION_TO_CALL",requestDetails.getProperty("actionToCall")); //NO I18N
			}
			else
			{
				requestDetailsRow.set("ACTION_TO_CALL","false"); //NO I18N
			}

            // Only the request row is added here; sendRequest adds the per-type detail row
            // afterwards using the returned id.
            agentRequestDO.addRow(requestDetailsRow);
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Row added in the Data Object For "+requestDetails.get("REQUEST_TYPE").toString()+" Request : "+requestDetailsRow); //NO I18N

            return requestIdToReturn;
        }
        catch(Exception e)
        {
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ****************** Exception While Adding Request Details ******************"); //NO I18N
            e.printStackTrace();
            throw e;
        }
	}
    
    /**
     * Returns true when the request may be queued, and false when an equivalent one is already
     * pending or the check itself fails. SNMP and WMI discovery compare device name plus agent key
     * and return straight away; other types are checked only when their duplicationAllowed flag is
     * false. A type missing from agentRequestTypes throws inside the try, so sendRequest reports
     * it as duplicated.
     */
    private boolean checkRequestDuplicationAndProceed(Properties requestDetails)
    {
        String requestType = null;
        Long agentKey = null;
        boolean discoverAgainForDiffDev=true;
        try
        {
			AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Check Request Duplication Input Properties For Comparison : "+requestDetails); //NO I18N
			requestType = requestDetails.get("REQUEST_TYPE").toString();	//NO I18N
			if(requestDetails.getProperty("snmpDeviceKey") != null)
			{
				agentKey=Long.valueOf(requestDetails.getProperty("snmpDeviceKey"));
			}
			if(requestDetails.getProperty("wmiAgentKey") != null)
			{
				agentKey=Long.valueOf(requestDetails.getProperty("wmiAgentKey"));
			}
			else
			{
				agentKey=Long.valueOf((String)requestDetails.get("agentKey"));
			}

            if(requestType.equals("DISCOVER_SNMP_DEVICES")) //NO I18N
            {
                Row agentRequestTypeRow = null;
				// Rows are selected through a criterion on the SNMP query detail's DEVICE_NAME,
				// and a match counts as a duplicate only when its AGENT_KEY equals the key being
				// requested, so the same device name queued under another agent key does not block
				// the request.
				Criteria cri = new Criteria(new Column("SNMPQUERYREQUESTDETAILS","DEVICE_NAME"),(String)requestDetails.get("deviceName"),0);	// No I18N				
                synchronized(agentRequestDO){
                    AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Locking The Data Object For Checking Whether The Discovery Request Is Duplicated "); //NO I18N
                    
                    Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS",cri);
                    while(itr.hasNext()){
                        agentRequestTypeRow = (Row)itr.next();
                        if(agentRequestTypeRow.get("AGENT_KEY").toString().equals(agentKey.toString()))
                        {
			 discoverAgainForDiffDev=false;
			}
                    }
                    if(!discoverAgainForDiffDev){
                        AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Check Discovery Request Duplication and Proceed : "+discoverAgainForDiffDev); //NO I18N
                    }
                    AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Releasing The Data Object After Validating Discovery Request Duplication"); //NO I18N
                    return discoverAgainForDiffDev;
                }
            }
            else if(requestType.equals("DISCOVER_WMI_DEVICE"))
            {
				Row agentRequestTypeRow = null;
				// The same check for WMI discovery, keyed on the WMI_DEVICE_NAME detail column.
				Criteria cri = new Criteria(new Column("WMIDISCOVERYDETAILS","WMI_DEVICE_NAME"),(String)requestDetails.get("wmiDeviceName"),0);
				synchronized(agentRequestDO){
					AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Locking The Data Object For Checking Whether The WMI Discovery Request Is Duplicated "); //NO I18N
					Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS",cri);
					while(itr.hasNext()){
						agentRequestTypeRow = (Row)itr.next();
						if(agentRequestTypeRow.get("AGENT_KEY").toString().equals(agentKey.toString()))
						{
							discoverAgainForDiffDev=false;
						}
					}
					if(!discoverAgainForDiffDev){
						AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Check Discovery Request Duplication and Proceed : "+discoverAgainForDiffDev); //NO I18N
					}
					AgentLogger.printLog(discoverAgainForDiffDev ? 4 : 3,"AGENT REQUEST RESPONSE : Releasing The Data Object After Validating Discovery Request Duplication"); //NO I18N
					return discoverAgainForDiffDev;
				}
			}
            
            // Request types that do not allow duplication: check for an existing request of the same type for the same MOID.
            if(!Boolean.parseBoolean(((HashMap)agentRequestTypes.get(requestType)).get("duplicationAllowed").toString())){    //NO I18N
                // Compares MOID against the chosen key and REQUEST_TYPE against the type; any
                // existing row causes the new request to be refused.
                Criteria crit = new Criteria(new Column("AGENTREQUESTDETAILS","MOID"),agentKey,0);    //NO I18N
                crit = crit.and(new Column("AGENTREQUESTDETAILS","REQUEST_TYPE"),requestType,0);	//NO I18N
                synchronized(agentRequestDO){
                    AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Locking The Data Object For Checking Whether The Request Is Duplicated "); //NO I18N
                    if(agentRequestDO.getRows("AGENTREQUESTDETAILS",crit).hasNext())
                    {
                        discoverAgainForDiffDev=false;
                        AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Check Request Duplication and Proceed : "+discoverAgainForDiffDev); //NO I18N
                    }
                    AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Releasing The Data Object After Validating Request Duplication"); //NO I18N
                    if(!discoverAgainForDiffDev){
                        return false;
                    }
                }
            }
        }
        catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ****************** Exception While Validating Whether The Agent Request Is Duplicated ******************");    //NO I18N
            e.printStackTrace();
            // Any failure is treated as a duplicate, so the request is not queued.
            return false;
        }
        AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Check Request Duplication and Proceed : "+discoverAgainForDiffDev); //NO I18N
		return discoverAgainForDiffDev;
	}
    
    /**
     * Synchronized on the handler, so the duplicate check and the insertion of the request and
     * detail rows happen as one step with respect to other sendRequest calls. Returns the new id
     * as text, AGENT_REQUEST_DUPLICATED when the check refuses, or null when adding fails.
     */
    public synchronized String sendRequest(Properties requestDetails)
    {
        Long requestId=null;
        String agentKey=null;
        try
        {
            String requestType = (String) requestDetails.get("REQUEST_TYPE");    //NO I18N
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : --------------------------------- SEND "+requestType+" REQUEST FOR AGENT : "+requestDetails.get("agentKey")+" ---------------------------------");    //NO I18N
            if(!checkRequestDuplicationAndProceed(requestDetails))
            {
                AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ------------------------------ "+requestType+" REQUEST DUPLICATED FOR AGENT : "+requestDetails.get("agentKey")+" ------------------------------");    //NO I18N
				return "AGENT_REQUEST_DUPLICATED";
			}
			// For DELETE_DEVICE, every request queued for that agent is removed first; doing this
			// after the insert would also remove the new delete request.
			if(requestType.equals("DELETE_DEVICE"))
			{
				this.deleteAgentRequestsFromDO(null,(String)requestDetails.get("agentKey"));	//NO I18N
			}
            if(requestType != null)
            {
				requestId = this.addRequestDetails(requestDetails);
				if(requestId == null)
                {
					return null;
				}

				agentKey = (String)requestDetails.get("agentKey");	//NO I18N
				if(requestType.equals("TEST_MONITOR"))
				{
					String oid = (String)requestDetails.get("oid");	// NO I18N
					Vector oids = new Vector();
					oids.add(oid);	// NO I18N
					
					// Looks up the WMI query for the single oid and uses only the first entry;
					// when none is found, the request is still queued, without a WMI detail row.
					List wmiQueries = AgentDetailsUtil.getWMIQueriesForDevice(null,oids,null);
					AgentLogger.printLog(3,"AgentRequestHandler: wmiQueries = "+wmiQueries);
					if(wmiQueries.isEmpty()==false){
                        Map wmiQueryMap = (Map)wmiQueries.get(0);
					
                        Row wmiQueryRequestRow = new Row("WMIQUERYREQUESTDETAILS");	// NO I18N
                        wmiQueryRequestRow.set("AGENT_REQUEST_ID",requestId);
                        wmiQueryRequestRow.set("WMIQUERY",wmiQueryMap.get("wmiQuery"));
                        wmiQueryRequestRow.set("MONITOR_NAME",oid);
                        wmiQueryRequestRow.set("NAME_SPACE",wmiQueryMap.get("nameSpace"));
                        agentRequestDO.addRow(wmiQueryRequestRow);	// NO I18N
                        AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Row added in the Data Object For TEST_MONITOR Request : "+wmiQueryRequestRow); //NO I18N
                    }
                    else{
                        AgentLogger.printLog(3,"AgentRequestHandler: Unable to get WMI query for device = "+agentKey+", oid ="+oid);    //NO I18N
                    }
				}
				else if(requestType.equals("DOWNLOAD_QUERYCONF"))	// NO I18N
				{
					String downloadUrl = (String)requestDetails.get("DOWNLOAD_URL");    //NO I18N
					// Backslashes become forward slashes, so a\b\c becomes a/b/c.
					downloadUrl = downloadUrl.replace('\\','/');
					Row queryConfRow = new Row("QUERYCONFREQUESTDETAILS");	// NO I18N
					queryConfRow.set("AGENT_REQUEST_ID",requestId);
					queryConfRow.set("DOWNLOAD_URL",downloadUrl);
					// An snmpDeviceKey marks the query conf as SNMP, which makes
					// fetchRequestListForAgent address the job to SNMP_AGENT_KEY.
					if(requestDetails.get("snmpDeviceKey")!=null)
                    {
                        queryConfRow.set("IS_SNMP_QUERY_CONF",Boolean.TRUE);
                        queryConfRow.set("SNMP_AGENT_KEY",(String) requestDetails.get("snmpDeviceKey"));
                    }
                    agentRequestDO.addRow(queryConfRow);	// NO I18N
                    AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Row added in the Data Object For DOWNLOAD_QUERYCONF Request : "+queryConfRow); //NO I18N
                }
                else if(requestType.equals("DELETE_DEVICE"))
                {
					Row deleteRequestRow = new Row("DELETEREQUESTDETAILS");
					deleteRequestRow.set("AGENT_REQUEST_ID",requestId);
					deleteRequestRow.set("DEVICE_NAME",(String)requestDetails.get("agentKey"));
					agentRequestDO.addRow(deleteRequestRow);
					AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Row added in the Data Object For DELETE_DEVICE Request : "+deleteRequestRow); //NO I18N
				}
                else if(requestType.equals("SEC_SERVER_INFO"))
                {
                    // Secondary server details are copied as text from the request properties into
                    // the detail row.
                    Row secondaryServRequestRow = new Row("SECONDARYSERVERDETAILS");
                    secondaryServRequestRow.set("AGENT_REQUEST_ID",requestId);  //NO I18N
                    secondaryServRequestRow.set("SEC_SERVER_NAME",(String)requestDetails.get("SEC_SERVER_NAME"));  //NO I18N
                    secondaryServRequestRow.set("SEC_SERVER_IPADDRESS",(String)requestDetails.get("SEC_SERVER_IPADDRESS"));    //NO I18N
                    secondaryServRequestRow.set("SEC_SERVER_PORT",(String)requestDetails.get("SEC_SERVER_PORT"));    //NO I18N
                    secondaryServRequestRow.set("SEC_SERVER_PROTOCOL",(String)requestDetails.get("SEC_SERVER_PROTOCOL"));    //NO I18N
                    agentRequestDO.addRow(secondaryServRequestRow);
                }
				AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Successfully Added The Request With Request Id : "+requestId); //NO I18N
				AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : --------------------------- SEND REQUEST SUCCESSFUL FOR AGENT : "+requestDetails.get("agentKey")+" ----------------------------");    //NO I18N
            }
        }
        catch(Exception e)
        {
			AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ********************** Exception While Sending Request To The Agent ***********************");   //NO I18N
			e.printStackTrace();
		}
        AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Data Object in Send Request : "+agentRequestDO); // NO I18N
        return requestId == null ? null : Long.toString(requestId);
	}
    
    /**
     * Queues the request, then blocks the calling thread, polling resultMap once a second for a
     * result under the new id. The wait lasts the type's timeOut in minutes, with a minimum of one
     * minute. Returns null when queuing fails or no result arrives in time; the queued request is
     * then left for the timeout sweep.
     */
    public Object sendRequestAndFetchResponseFromAgent(Properties requestDetails)
    {
        String agentKey = null;
        String requestId = null;
        String requestType = null;
        int configuredTimeOut = 0;
        long requestCreatedTime = 0;
        long requestTimeOutInterval = 0;
        Object toReturn = null;
		try{
			requestId = this.sendRequest(requestDetails);
            if(requestId == null){
                return null;
            }
            requestType = (String)requestDetails.get("REQUEST_TYPE");    //NO I18N
            agentKey = requestDetails.getProperty("agentKey");    //NO I18N
            // The type must have a timeOut entry; otherwise this lookup throws, and the method
            // returns null.
            configuredTimeOut = Integer.parseInt(((HashMap)agentRequestTypes.get(requestType)).get("timeOut").toString());    //NO I18N
            if(configuredTimeOut<=0)
			{
			    configuredTimeOut=1;
			}
            // Computed in int arithmetic: a timeOut of 2 gives 120000 ms, about 120 polls, and
            // values above 35791 minutes overflow the int.
            requestTimeOutInterval = configuredTimeOut*60*1000;
            requestCreatedTime = System.currentTimeMillis();

            while(true){
                if(resultMap.containsKey(requestId)){
                    // remove both fetches and consumes the result, so a second caller waiting on
                    // the same id would not see it.
                    toReturn = resultMap.remove(requestId);
                    AgentLogger.printLog(3,"Result Fetched From The Agent Device For the Request Id "+requestId+" is : "+toReturn);	//NO I18N
                    break;
                }
                else{
                    if((System.currentTimeMillis()-requestCreatedTime) > requestTimeOutInterval){
                        AgentLogger.printLog(3,"Agent Request Time Out. No Response From The Device "+agentKey+" For the Past : "+((System.currentTimeMillis()-requestCreatedTime)/1000)+" seconds.");    //NO I18N
						break;
					}
                    else{
                        try{
							Thread.sleep(1000);
						}
						catch(Exception e){
							OpManagerLogger.printErr(4, "Ignore this error", e);
						}
                    }
                }
            }
        }
        catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ********************** Exception While Sending Request And Fetching Response From Agent ***********************");    //NO I18N
            e.printStackTrace();
            return null;
        }
        return toReturn;
	}
        
    /**
     * Deletes the persisted request rows matched by the AGENT_REQUEST_ID-against-minus-one
     * criterion. It is called at startup after those rows were loaded into memory, and it returns
     * false instead of throwing on failure.
     */
    private boolean deleteAgentRequestsInDB(){
        try{
            Criteria delCrit = new Criteria(new Column("AGENTREQUESTDETAILS","AGENT_REQUEST_ID"),new Long(-1L),1);    //NO I18N
            DataAccess.delete(delCrit);
        }
        catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ******************* Exception while Deleting Agent Requests Present In DB ******************* ");    //NO I18N
            e.printStackTrace();
            return false;
        }
        return true;
    }

	/**
     *  Method to delete the agent requests from the data object. This method will take the requestId as input and
     *  delete the request present for that particular id from the data object.
     **/

	public boolean deleteAgentRequestsFromDO(String requestId)
	{
        // A null id is refused before parsing; a non-numeric id throws inside the try and also
        // yields false.
        if(requestId == null)
        {
			return false;
		}
        try
        {
			// A Row holding only AGENT_REQUEST_ID names the request that deleteRow removes.
			Row agentRequestRow = new Row("AGENTREQUESTDETAILS");
			agentRequestRow.set("AGENT_REQUEST_ID",new Long(requestId));
            synchronized(agentRequestDO){
                AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Deleting The Request "+requestId); //NO I18N
                AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Locking The Data Object And Deleting The Request "+requestId); //NO I18N
                agentRequestDO.deleteRow(agentRequestRow);
                AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Releasing The Data Object After Deleting The Request "+requestId); //NO I18N
            }
		}
        catch(Exception e)
        {
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ********************** Exception while Deleting Agent Requests Present In The Data Object ***********************");    //NO I18N
            e.printStackTrace();
            return false;
        }
		return true;
	}
    
    /**
     * Removes queued requests for each key in a comma-separated list such as 101,102. With a type,
     * rows must match both MOID and that type. Without one, agent devices are matched on
     * AGENT_KEY, so all jobs queued for that agent go, and other keys are matched on MOID. Keys
     * are handled in order, so a non-numeric key returns false after the earlier keys were already
     * processed.
     */
    public boolean deleteAgentRequestsFromDO(String requestType,String agentKeys)
    {
        StringTokenizer st = null;
        Criteria crit = null;
        Column moIdColumn = null;
        Column agentKeyColumn = null;
        Column requestTypeColumn = null;
        
        //agentKeys is required; requestType may be null
        if(agentKeys==null)
        {
			AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Unable To Delete Requests From DO. The Input Parameters(requestType, agentKey) Are Null ");    //NO I18N
			return false;
		}
        
        try
        {    
			st= new StringTokenizer(agentKeys,",");	//NO I18N
			
            moIdColumn = new Column("AGENTREQUESTDETAILS","MOID");    //NO I18N
			agentKeyColumn = new Column("AGENTREQUESTDETAILS","AGENT_KEY");    //NO I18N
            requestTypeColumn = new Column("AGENTREQUESTDETAILS","REQUEST_TYPE");    //NO I18N

            synchronized(agentRequestDO){
                AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Deleting The "+requestType+" Requests For The Agent(s) "+agentKeys); //NO I18N
                AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Locking The Data Object And Deleting The "+requestType+" Requests For The Agent(s) "+agentKeys); //NO I18N

                while(st.hasMoreTokens())
                {
                    String moId = st.nextToken();
                    
                    if(requestType == null && AgentUtil.getInstance().isAgentDevice(moId))
                    {
                        crit = new Criteria(agentKeyColumn,Long.valueOf(moId),0);
                    }
                    else
                    {
                        crit = new Criteria(moIdColumn,Long.valueOf(moId),0);
                    }
                    
                    if(requestType != null)
                    {
                        crit = crit.and(requestTypeColumn,requestType,0);
                    }
                    
                    agentRequestDO.deleteRows("AGENTREQUESTDETAILS",crit);
                    
                    // For DOWNLOAD_QUERYCONF, the key's query conf JSON file is deleted together
                    // with its requests.
                    if(requestType != null && requestType.equals("DOWNLOAD_QUERYCONF")) //NO I18N
                    {
                        AgentUtil.getInstance().deleteJsonFile(moId);
                    }
                    
                }
                AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Releasing The Data Object After Deleting The "+requestType+" Requests For The Agent(s) "+agentKeys); //NO I18N
            }
            AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Data Object after Deleting Requests : "+agentRequestDO); //NO I18N
        }
        catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ********************** Exception while Deleting Agent Requests Present In The Data Object ***********************");    //NO I18N
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Returns the REQUEST_TYPE of the first queued row with this id, or null when there is none or
     * the id is null or not numeric.
     */
    private String getRequestTypeFromDO(String requestId){
        try{
            Criteria crit = new Criteria(new Column("AGENTREQUESTDETAILS","AGENT_REQUEST_ID"),new Long(requestId),0);    //NO I18N
    		Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS",crit);
            Row agentRequestTypeRow = null;
            while(itr.hasNext()){
                agentRequestTypeRow = (Row)itr.next();
                return agentRequestTypeRow.get("REQUEST_TYPE").toString();    //NO I18N
    		}
        }
        catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ********************** Exception While Fetching Request Type From DO ***********************");    //NO I18N
            e.printStackTrace();
            return null;
        }
        return null;
    }
    
    /**
     * Sends a short message over the shared notification socket naming the resource that has work.
     * Example: resourceId 42 with type EXECUTE_ITWORKFLOW gives /P=1231;CLIENTLIST=42;WFlow, and
     * any other type ends with Monitoring instead. After a SocketException it waits 5 seconds,
     * reconnects and writes once more; a second failure clears isNotificationEnabled.
     */
    public void notifyAgent(String agentKey, String resourceId,String requestType)
    {
        byte[] requestString = null;
        BufferedWriter writer = null;
        OutputStreamWriter outStream = null;
        String emptyStr = "";   //NO I18N
		try
		{
			if(resourceId!=null)
			{
				String requestStr = "/P=1231;CLIENTLIST="+resourceId+";";  //NO I18N

				if(requestType != null && !requestType.equals("") && requestType.equalsIgnoreCase("EXECUTE_ITWORKFLOW")){
					requestStr += "WFlow";				// NO I18N
				}
				else{
					requestStr += "Monitoring";			// No I18N
				}

				AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Going To Notify The Agent : "+agentKey+" With Resource Id : "+resourceId+" Request String is.... "+requestStr);    //NO I18N

				if(agentNotificationSocket==null)
                {
					connect();
				}
				// A socket that is closed or was never connected is replaced before writing.
				if(agentNotificationSocket.isClosed() || !agentNotificationSocket.isConnected())
                {
					connect();
				}
				if(agentNotificationSocket!=null)
				{
					try
					{
						requestString = requestStr.getBytes();
						agentNotificationStream = agentNotificationSocket.getOutputStream();
						// The message is encoded with the platform default charset; the empty
						// string written first adds no bytes.
						agentNotificationStream.write(emptyStr.getBytes());
						agentNotificationStream.write(requestString);
						agentNotificationStream.flush();
					}
                    catch(SocketException se)
					{
						try
						{
							Thread.sleep(5000);
							connect();
							requestString = requestStr.getBytes();
							agentNotificationStream = agentNotificationSocket.getOutputStream();
							agentNotificationStream.write(emptyStr.getBytes());
							agentNotificationStream.write(requestString);
							agentNotificationStream.flush();
						}
						catch(Exception ex)
						{
							isNotificationEnabled=false;
							ex.printStackTrace();
						}
					}
				}
			}
			else
			{
				AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ********************** Unable To Notify The Agent : "+agentKey+" Resource Id is null ********************** ");    //NO I18N
			}
		}
		catch(Exception e)
		{
			AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ********************** Problem While Notifying The Agent : "+agentKey+" ********************** ");    //NO I18N
			e.printStackTrace();
		}
	}
    
    /**
     * Gathers the AGENT_KEY of each row matched by the AGENT_REQUEST_ID-against-minus-one
     * criterion into a comma-separated list under the queue lock; repeats are kept, so keys 11, 12
     * and 11 give 11,12,11.
     */
    public void notifyAgents()
    {
        StringBuffer agentMoIds = null;
        Criteria crit = null;
        HashMap moIdVsDcIdMap = null;
        String resourceId = null;

        try{
            agentMoIds = new StringBuffer();
            crit = new Criteria(new Column("AGENTREQUESTDETAILS","AGENT_REQUEST_ID"),new Long(-1L),1);   //NO I18N
            
            synchronized(agentRequestDO){
                AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Locking The Data Object While Fetching The Number Of Agents To Be Notified"); //NO I18N
                Iterator itr = agentRequestDO.getRows("AGENTREQUESTDETAILS",crit);
                Row agentRequestTypeRow = null;
                while(itr.hasNext()){
                    agentRequestTypeRow = (Row)itr.next();
        
                    // A comma is added only before the second and later keys, so the list never
                    // starts with one.
                    if(agentMoIds.length() > 0){
                        agentMoIds.append(",").append(agentRequestTypeRow.get("AGENT_KEY").toString());    //NO I18N
                    }
                    else{
                        agentMoIds.append(agentRequestTypeRow.get("AGENT_KEY").toString());    //NO I18N
                    }
                }
                AgentLogger.printLog(4,"AGENT REQUEST RESPONSE : Releasing The Data Object After Fetching The Number Of Agents To Be Notified"); //NO I18N
            }

            if(agentMoIds.length() > 0){
                for(Object agentKey:moIdVsDcIdMap.keySet()){
                    resourceId = moIdVsDcIdMap.get(agentKey).toString();
                    AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Going To Notify The Agent : "+agentKey+" With Resource Id : "+resourceId);    //NO I18N
                }
            }
        }
        catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ********************** Exception While Notifying Agents Present In The Data Object ***********************");    //NO I18N
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the queue to the database for the next start. Rows of types with a positive timeOut
     * are first deleted from the live in-memory queue, so only types without a positive timeout
     * survive a restart: with type A at 5 minutes and B at 0, only B requests are stored. Returns
     * false if building the criterion, deleting or writing fails.
     */
    public boolean persistAgentRequests(){
        Criteria crit = null;
        ArrayList requestsToPersist = null;
        
        try{
            requestsToPersist = new ArrayList();
            for(Object key:agentRequestTypes.keySet()){
                if(Integer.parseInt(((HashMap)agentRequestTypes.get(key)).get("timeOut").toString()) > 0){
                    requestsToPersist.add(key);
                }
            }
            // The same criterion the timeout sweep builds, made from the types with a positive
            // timeOut.
            crit = new Criteria(new Column("AGENTREQUESTDETAILS","REQUEST_TYPE"),requestsToPersist.toArray(new String[requestsToPersist.size()]),8);
            agentRequestDO.deleteRows("AGENTREQUESTDETAILS",crit);
            
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Persisting The Following Agent Requests "+agentRequestDO);   //NO I18N
            DataAccess.add(agentRequestDO);            
        }
        catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ******************* Exception While Persisting Agent Requests ******************* ");    //NO I18N
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Persists first, while the queue is still populated, then signals the sweepers and clears the
     * results, so any caller still polling resultMap times out. Clearing handler makes the next
     * getInstance reload state from the database.
     */
    public void shutDown()
    {
        try
        {
            this.persistAgentRequests();

            isRunnable = false;
            if(!resultMap.isEmpty()){
                resultMap.clear();
            }
            if(handler != null){
                handler = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}

    /**
     * Maps an OS description and a system OID to a Windows name. It reads the number after the
     * word version and, for 6.0 and higher, skips one token and parses the next as a build number.
     * Example: Windows Version 6.1 Build 7601 gives 6.1, which maps to Windows 2008 R2 for either
     * listed OID and to Windows 7 otherwise. A non-numeric token, or no token, after version
     * throws.
     */
    public String getWindowsVersion(String ver, String oid)
	{
		// Any description containing xp professional, in any letter case, returns Windows XP
		// before parsing.
		if(ver.toLowerCase().indexOf("xp professional") != -1)
		{
			return "Windows XP";
		}

		float version=0;
		long buildNum=0;
		String temp=null;
		StringTokenizer toks = new StringTokenizer(ver);
		
		while(toks.hasMoreTokens())
		{
			temp = toks.nextToken();
			if(temp.compareToIgnoreCase("version") == 0)
			{
				Float f = new Float(toks.nextToken());
				version = f.floatValue();
				//check for buildnum -- if the version String contains Build keyword and no. after this keyword will be the buildnum
				if(version >= 6 && toks.hasMoreTokens())
				{
					temp =toks.nextToken();
					if(toks.hasMoreTokens())
					{
						buildNum = (new Long(toks.nextToken())).longValue();
					}
				}
				break;
			}
		}

		String type = "Windows 2000";
		// Thresholds are checked from the highest down, so 5.2 gives Windows 2003, 5.1 gives
		// Windows XP, 5.0 gives Windows 2000, and text with no version token leaves 0 and gives
		// Windows NT.
		if( version < 0 )
			type = "Windows 95";
		else if(version >= 6.1F)
		{
			if(oid.equals(".1.3.6.1.4.1.311.1.1.3.1.3") || oid.equals(".1.3.6.1.4.1.311.1.1.3.1.2"))	//2008
				type = "Windows 2008 R2";
			else
				type="Windows 7";
		}
		else if( version >= 6 )
		{
			if(oid.equals(".1.3.6.1.4.1.311.1.1.3.1.3") || oid.equals(".1.3.6.1.4.1.311.1.1.3.1.2"))	//2008
				type = "Windows 2008";
			else
				type = "Windows Vista";
		}
		else if( version >= 5.2F )
			type = "Windows 2003";
		else if( version >= 5.1F )
			type =  "Windows XP";
		else if( version >= 5.0 )
			type =  "Windows 2000";
		else
			type = "Windows NT";
		return type;
	}
        
    /**
     * Stores one InstanceData row per index found in an agent reply. The comma-separated OID value
     * names the display column first and the index column last. Each index value v becomes the
     * instance .v, and the display value is looked up under the display column OID followed by
     * that suffix; for example, OID .1.2,.1.3 with index value 7 reads the display entry .1.2.7.
     * Failures are only logged.
     */
    public  void populateInstanceData(Map mapFromAgent)
	{
         int oidCount = 0;
         Map displayColumnMap = null;
         Map indexColumnMap = null;
         Long pollId = null;
         DataObject dataObject = null;
         String displayColumn = null;
         String indexColumn = null;
		 try
		 {   
		     dataObject =DataAccess.constructDataObject();
		     StringTokenizer st = new StringTokenizer(mapFromAgent.get("OID").toString(),",");
		     while(st.hasMoreTokens())
		     {
				  // Tokens after the first overwrite indexColumn, so with three OIDs the last one
				  // is used; with a single OID, indexColumn stays null, and the null-map check
				  // below returns when nothing is found for it.
				  if(oidCount==0)
					  displayColumn = st.nextToken();
				  else
					  indexColumn = st.nextToken();
				  oidCount++;
		     }

		     displayColumnMap = (Map)mapFromAgent.get(displayColumn);
		     indexColumnMap = (Map)mapFromAgent.get(indexColumn);
		     // ID must be numeric, since it becomes the POLLID of every row.
		     pollId = Long.valueOf(mapFromAgent.get("ID").toString());
		     
		     AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Following Are The Instance Data For The Poll Id "+pollId);
		     AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Display Column Oid : "+displayColumn+" Display Column Map : "+displayColumnMap);
		     AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Index Column Oid : "+indexColumn+" Index Column Map : "+indexColumnMap);
		     
		     //If this conditional statement is not present, we get an NPE!
		     if(displayColumnMap == null || indexColumnMap == null){
                AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Unable to Populate Instance Data For The Poll Id "+pollId+" Since Response For The Index Or Display Oid is null");    //NO I18N
                return;
             }

		     String indexValue = null;
		     Object displayValue = null;
		  
		     for(Object key:indexColumnMap.keySet())
		     {	
			    // Index entries whose display value is missing are skipped without adding a row.
			    indexValue = "."+indexColumnMap.get(key).toString();	//NO I18N
			    displayValue = displayColumnMap.get(displayColumn+indexValue);
			    if(indexValue != null && displayValue != null)
			    {
				    Row instanceDataRow = new Row("InstanceData");
				    instanceDataRow.set("POLLID",pollId);
				    instanceDataRow.set("INSTANCE",indexValue);
				    instanceDataRow.set("VALUE",displayValue);
				    dataObject.addRow(instanceDataRow);
				    AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : Populating Instance Data For The Poll Id "+pollId+" INSTANCE : "+indexValue+" VALUE : "+displayValue);
		        }
		     }       
             // All rows are written together in one DataAccess.add call after the loop.
             DataAccess.add(dataObject);
             dataObject = null;
         }
         catch(Exception e){
            AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : ******************* Exception While Populating Instance Data For The Poll Id : "+pollId+" ******************* ");
            e.printStackTrace();
            dataObject =null;
         }
    }
    
    /**
     * Logs the whole queue at level 3 for debugging.
     */
    public void printDataObject()
    {
        AgentLogger.printLog(3,"AGENT REQUEST RESPONSE : PRINTING THE DATA OBJECT FOR DEBUGGING : "+agentRequestDO);
    }
}
