/*
 * Routes API requests in a central/probe deployment to the right probe and keeps the bookkeeping
 * that routing needs. A request is tied to a probe in one of two ways: through the device's
 * region, or through a customer ID taken from the request. The current user must be mapped to that
 * customer in UsertoCustomerMap, and the probe must have a status other than not-installed before
 * the request is handed to MSPRequestDispatcher. Probe status reports update ProbeDetails, raise
 * websocket up/down events and stamp ProbeStartTime.properties, which graph requests check against
 * a 65 minute window. State lives in a lazily built singleton, static maps and query strings set
 * by its constructor, and a thread-local probe-details map that processMSPRequest reads and then
 * removes.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeFWUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.MSPRequestDispatcher;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.itomee.OpmeeCacheHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPUtil 
{
  /**
   * Created on the first getInstance call; the constructor also assigns the static maps and query
   * strings, so they exist only after that call.
   */
  private static MSPUtil util = null;
  private static final int MSP_CENTRAL = 0;
  private static final int MSP_PROBE = 1;
  private static final Logger LOGGER = Logger.getLogger("com.adventnet.opmanager");
  /**
   * Looked up with a customer ID (as Long) to get that customer's probe name in processMSPRequest.
   */
  private OpmeeCacheHandler nameToIdMap = null;
  /**
   * Probe name to the ManagedObject STATUS of that probe, refilled from the database by
   * loadProbeStatusMap before each check.
   */
  private static Map<String,Integer> probeStatusMap;
  private static Map<Long, Long> userAuthorizationMap;
  private static String probeStatusQry;
  private static String probeNameQuery;
  private static String probeWebsocketStatusQuery;
  private static String isDeviceAvailable;
  /**
   * Status value meaning the probe is not installed; isProbeInstalled also uses it for names that
   * have no status row.
   */
  private static final int PROBE_NOT_INSTALLED = 7;
  /**
   * Probe (region) name to the epoch-millisecond time the probe last answered while waiting, kept
   * in memory and mirrored to ProbeStartTime.properties in the config directory.
   */
  private static Properties probeStartTime = null;
  /**
   * Per-thread probe details read by processMSPRequest under the keys PROBEID, CUSTOMERID and
   * PROBENAME; only used on a central server.
   */
  private static final ThreadLocal<Map<String, Object>> THREADLOCAL = new ThreadLocal<>();
    
  private MSPUtil()
  {
    init();
  }
  
  private void init()
  {
    this.nameToIdMap = new OpmeeCacheHandler();
    this.probeStatusMap = new HashMap<String, Integer>();
    this.userAuthorizationMap = new HashMap<Long, Long>();
    // Joins on NAME, so only probes that also have a ManagedObject entry get a status in
    // probeStatusMap.
    this.probeStatusQry = new String("select rsi.NAME, STATUS FROM ManagedObject mo INNER JOIN regionalserverinfo rsi ON rsi.NAME=mo.NAME");
    this.probeNameQuery = new String("select NAME from RegionalServerInfo where STARTID=?");
    this.isDeviceAvailable = new String("select ISDEVICEAVAILABLE FROM METrackValidProbeData");
    this.probeWebsocketStatusQuery = new String("select rsi.NAME,pd.ISWEBSOCKETREGISTERED,pd.ERROR_MESSAGE from RegionalServerInfo rsi inner join ProbeDetails pd on rsi.STARTID=pd.PROBEID");
  }
  /**
   * Synchronized so that threads racing on the first call still share one instance and run init
   * once.
   */
  public static synchronized MSPUtil getInstance()
  {
    if(util == null)
    {
      util = new MSPUtil();
    }
    return util;
  }
  /**
   * Has no effect unless this is the central server; the value stays on the thread until
   * removeProbeDetails is called, so a pooled thread would otherwise carry it into its next
   * request.
   */
  public void setProbeDetails(Map<String, Object> probeDetails){
        if (NmsUtil.isMSPCentral) {
            THREADLOCAL.set(probeDetails);
        }
    }
    /**
     * Returns null on a non-central server or when nothing was set for this thread.
     */
    public Map<String, Object> getProbeDetails()
    {
        if (NmsUtil.isMSPCentral) {
            return THREADLOCAL.get();
        }
        return null;
    }
    public void removeProbeDetails()
    {
        if (NmsUtil.isMSPCentral) {
            THREADLOCAL.remove();
        }
    }    
  /**
   * MSP specific methods
   */
  public boolean processMSPRequest(HttpServletRequest request, HttpServletResponse response,ApiOperation operation, String mspRequestFlow,boolean mspRequestPriority) {
        // Returns true when a response has already been written, whether the request was forwarded
        // to a probe or rejected, and false when the caller should handle the request locally.
        // mspRequestFlow is read as two characters: "01" and "11" pick probe routing, any other
        // string starting with '0' is blocked, and anything else returns false. Any exception is
        // printed and also yields false.
        String probeName = null;
        try {
            APIRequestParams params = new APIRequestParams(request, response, "json", request.getParameter("jsoncallback"));
            String uri = request.getRequestURI();
            // Graph requests are first matched to a probe through the device's region. Stale start
            // times are pruned and the file is reloaded before the check.
            if(uri.contains("getGraphData"))
            {
                this.removeProbeStartTime();
                this.loadProbeStartTime();
                DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(request.getParameter("name"));
                probeName = devCache.getRegionID();
                // Minutes are truncated, so with a stored time 65 min 59 s ago toMinutes gives 65
                // and the request is forwarded; at 66 minutes this branch is skipped and the
                // customer-ID checks below decide.
                if (probeStartTime.getProperty(probeName) != null && (TimeUnit.MILLISECONDS.toMinutes((new Date().getTime() - Long.parseLong(probeStartTime.getProperty(probeName)))) <= 65)) { 
                    if(probeName != null && this.isProbeInstalled(probeName)) {
                        // Probe name goes to STARTID, then to the customer mapped in
                        // CustomerToRegionalServerMap; the user must belong to that customer, or
                        // to all customers.
                        long probeCustId = this.getCustomerIDForProbeId(this.getProbeIdForName(probeName));
                        if(!this.isAuthorizedUser(APIUtil.getInstance().getUserId(), probeCustId)) {
                            APIError.unAuthorizedAccess(request, response);
                            return true;
                        }
                        MSPRequestDispatcher.getInstance().processRequest(request, response, probeName,true);
                        return true;
                    }
                    else{
                        params.resp.sendResponse(response, params.resp.getErrorResponse(9000, NmsUtil.GetString("webclient.notify.probe.install.message"))); 
                    }
                }
           }
           String selCustId = request.getParameter("selCustomerID");
           String probe_cust_id = request.getParameter("probe_customer_id");
           // A request carrying neither customer parameter cannot be tied to a customer, so it is
           // refused.
           if (selCustId == null && probe_cust_id == null) {
                APIError.unAuthorizedAccess(request, response);
                return true;
           }
           // The value -1 means all customers in UsertoCustomerMap, so it is not accepted as a
           // target for probe_customer_id.
           if(probe_cust_id != null && probe_cust_id.equals("-1"))
           {
               APIError.unAuthorizedAccess(request, response);
               return true;
           }
           // A numeric probe_customer_id takes precedence over selCustomerID and over the flow
           // string; a non-numeric value falls through to the flow checks.
           if(probe_cust_id != null && APIUtil.getInstance().isNumber(probe_cust_id)) {
              if(this.isAuthorizedUser(APIUtil.getInstance().getUserId(), Long.valueOf(probe_cust_id))) {
                   probeName = this.nameToIdMap.get(Long.valueOf(probe_cust_id));
                   if(probeName != null && this.isProbeInstalled(probeName)){ 
                       MSPRequestDispatcher.getInstance().processRequest(request, response, probeName,true);
                       return true;
                   }
                   else{
                        params.resp.sendResponse(response, params.resp.getErrorResponse(9000, NmsUtil.GetString("webclient.notify.probe.install.message"))); 
                        return true;
                   }
              }
              else{
                  APIError.unAuthorizedAccess(request, response);
                  return true;
              }
           }
           // Flow "01": the request is served for a single customer, or for -1, which is reserved
           // for device requests that arrive from the central server.
           if(mspRequestFlow.charAt(0) == '0' && mspRequestFlow.charAt(1) == '1') 
           {    
               //local request...

               // Validating the request from Central
               // "selCustId will be -1 for devices, so we need to check the valid authentication key."
               if(selCustId.equals("-1")){
                    // Access for -1 needs an explicit grant from the scope handler; with no scope
                    // params isAllowed stays false and the request is refused.
                    boolean isAllowed = false;
                    request.setAttribute("authReqFromMSP", "true");
                    if(operation.getScopeParams() != null && !operation.getScopeParams().isEmpty()) {
                        Map respMap = ScopeFWUtil.getInstance().invokeScopeHandler(operation.getScopeParams(), (Map) APIThreadLocal.get(), request, response);
                        isAllowed = (Boolean) respMap.getOrDefault("isAllowedToAccess", false);
                        if(!isAllowed){
                            LOGGER.log(Level.INFO, "Request blocked due to Unauthorized parameter from MSP Central");
                        }
                    }
                    Map<String, Object> probeDetails = MSPUtil.getInstance().getProbeDetails();
                    if (!isAllowed || probeDetails == null || probeDetails.isEmpty()) {
                        APIError.unAuthorizedAccess(request, response);
                        return true;
                    }
                    // The details are removed from the thread before the authorization check, so a
                    // refusal below still leaves the thread clean for its next request.
                    long probeId = (long) probeDetails.get("PROBEID");
                    long custId = (long) probeDetails.get("CUSTOMERID");
                    probeName = (String) probeDetails.get("PROBENAME");
                    MSPUtil.getInstance().removeProbeDetails();
                    if (!isAuthorizedUser(APIUtil.getInstance().getUserId(), custId)) {
                        APIError.unAuthorizedAccess(request, response);
                        return true;
                    }
                }
                else{
                    // The user must be mapped to the selected customer, or to -1, before that
                    // customer's probe name is looked up.
                    if(!this.isAuthorizedUser(APIUtil.getInstance().getUserId(), Long.valueOf(selCustId))) {
                        APIError.unAuthorizedAccess(request, response);
                        return true;
                    }
                    probeName = this.nameToIdMap.get(Long.valueOf(selCustId));
                }
                // Forwarded with the caller's priority, unlike the graph and probe_customer_id
                // paths, which always pass true.
                if(probeName != null && this.isProbeInstalled(probeName)){
                   //request not from probe and Probe is installed
                   MSPRequestDispatcher.getInstance().processRequest(request, response, probeName, mspRequestPriority);
                   return true;
                }
                else{
                    params.resp.sendResponse(response, params.resp.getErrorResponse(9000, NmsUtil.GetString("webclient.notify.probe.install.message"))); 
                    return true;
                }
            }
            else if(mspRequestFlow.charAt(0) == '1' && mspRequestFlow.charAt(1) == '1') 
            {   
                // Flow "11": only a specific customer is forwarded; a missing selCustomerID or -1
                // returns false so the request is handled locally.
                if(selCustId != null && !selCustId.equals("-1"))
                {
                    if(this.isAuthorizedUser(APIUtil.getInstance().getUserId(), Long.valueOf(selCustId))) {
                       probeName = nameToIdMap.get(Long.valueOf(selCustId));
                       if(probeName != null && this.isProbeInstalled(probeName)) {
                          //mspRequest and Probe is installed
                          MSPRequestDispatcher.getInstance().processRequest(request, response, probeName, mspRequestPriority);
                          return true;
                       }
                       else{
                          params.resp.sendResponse(response, params.resp.getErrorResponse(9000, NmsUtil.GetString("webclient.notify.probe.install.message")));
                          return true;
                       }
                    }
                    else
                    { 
                        APIError.unAuthorizedAccess(request, response);
                        return true;
                    }
                }
                else {
                   return false;
                }
            }
            else if(mspRequestFlow.charAt(0) == '0') {
                APIError.urlBlocked(request, response);
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
   }
  
  /**
   * Re-reads all probe statuses on every call. A name with no status row keeps the default of 7,
   * so it counts as not installed; for example, status 7 gives false and status 1 gives true.
   */
  public boolean isProbeInstalled(String probeName) {
    int status = PROBE_NOT_INSTALLED;
    this.loadProbeStatusMap();
    if (probeStatusMap.containsKey(probeName)) {
      status = probeStatusMap.get(probeName);
    }
    return status == PROBE_NOT_INSTALLED ? false : true;
  }
  
  /**
   * Each returned row overwrites the entry for that probe name; if the query fails, the map keeps
   * whatever it held before.
   */
  private void loadProbeStatusMap() {
    ResultSet rs = null;
    PreparedStatement preparedStmt = null;
    try {
      preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(probeStatusQry);
      rs = preparedStmt.executeQuery();
      while (rs.next()) {
        String probe = rs.getString(1);
        int serverStatus = rs.getInt(2);
        this.probeStatusMap.put(probe, serverStatus);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (preparedStmt != null) {
          preparedStmt.close();
        }
      }
      catch (SQLException se) {
        se.printStackTrace();
      }
    }
  }
   
  /**
   * Returns -1 when no row matches or the lookup fails. STARTID is parsed through String.valueOf
   * so any numeric column type works.
   */
  private long getProbeIdForName(String probeName) {
    long probeID = -1;
    try {
      Criteria condition = new Criteria(new Column("RegionalServerInfo", "NAME"), probeName, QueryConstants.EQUAL);
      DataObject obj = DataAccess.get("RegionalServerInfo", condition);
      if (!obj.isEmpty()) {
        Row r = obj.getFirstRow("RegionalServerInfo");
        probeID = Long.parseLong(String.valueOf(r.get("STARTID")));
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return probeID;
  }

  /**
   * Grants access when any of the user's mapping rows has CUSTOMERID -1 (all customers) or equals
   * custId. With rows {3, 5}, custId 5 gives true and 4 gives false; with a -1 row, any custId
   * gives true. A lookup error gives false.
   */
  private boolean isAuthorizedUser(long userId,long custId) {
  boolean isAuthorized = false;
 DataObject obj = null;
 try{
   Criteria condition =  new Criteria(new Column("UsertoCustomerMap", "USERID"), userId, QueryConstants.EQUAL);
   obj = DataAccess.get("UsertoCustomerMap", condition);
   if (!obj.isEmpty()) {
     Iterator<Row> itr = obj.getRows("UsertoCustomerMap");
     while (itr.hasNext()) {
       Row r = itr.next();
       long customerId = (Long) r.get("CUSTOMERID");
       if(customerId == -1 || custId == customerId){
           isAuthorized = true;
          break;
       }
     }
   }
 }
 catch(Exception ex){
    ex.printStackTrace();
 }
 return isAuthorized;
}
  /**
   * A row in NATSettings overrides the local host name. "localhost" is used only when the
   * host-name lookup itself failed before any name was set.
   */
  public String getNATName(){
    String centralServer = null;
    DataObject obj = null;
    try{
      centralServer = InetAddress.getLocalHost().getHostName();
      obj = DataAccess.get("NATSettings", (Row) null);
      if (!obj.isEmpty()) {
        Row r = obj.getFirstRow("NATSettings");
        centralServer = (String) r.get("NATNAME");
      }
    }
    catch(Exception e){
      LOGGER.log(Level.SEVERE, "Exception occured while fetching NAT Server Name", e);
      if(centralServer == null){
        centralServer = "localhost";
      }
    }
    return centralServer;
  }
  
  /* If any of the probe is installed then Moving to Dashboard*/
 public boolean showGettingStarted(){
  // Returns false as soon as any probe has a status other than 7. It returns true when no probes
  // are known or all of them are not installed.
  this.loadProbeStatusMap();
  if(this.probeStatusMap != null)
  {
    for(int status : probeStatusMap.values())
    {
     if(status != PROBE_NOT_INSTALLED){
        return false;
     }
   }
  }
  return true;
 }
  
 /**
  * Writes a row only while the stored flag is false or no row exists; a missing property parses to
  * false.
  */
 public void updateDeviceDetails(Properties props)
 {
     if(!isDeviceAvailable())
     {
        Row row = new Row("METrackValidProbeData");
        row.set("ISDEVICEAVAILABLE", Boolean.parseBoolean(props.getProperty("isDevicewithCredentialAvailable")));
        DataObject dobj = new WritableDataObject();
        try
        {
            dobj.addRow(row);
            DataAccess.add(dobj);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
     }
 }
 /**
  * When several rows exist, the last one read decides; with no rows the result is false.
  */
 public boolean isDeviceAvailable()
 {
    ResultSet rs = null;
    PreparedStatement preparedStmt = null;
    boolean result = false;
    try {
      preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(isDeviceAvailable);
      rs = preparedStmt.executeQuery();
      while (rs.next()) {
        result = rs.getBoolean(1);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (preparedStmt != null) {
          preparedStmt.close();
        }
      }
      catch (SQLException se) {
        se.printStackTrace();
      }
    }
    return result;
 }
 /**
  * Steps run in order: notify the UI, raise the websocket event, then persist the flag and error
  * message. A missing or non-numeric probeID throws before any of them, and nothing is done.
  */
 public void updateProbeDetails(Properties props)
 {
     try
     {
        long probeID = Long.parseLong(props.getProperty("probeID"));
        notifyProbeStatusToUI(probeID);
        boolean isWebsocketRegistered = Boolean.parseBoolean(props.getProperty("isWebsocketRegistered"));
        String alarmMessage = props.getProperty("alarmMessage");
        handleWebsocketAlarm(probeID,isWebsocketRegistered,alarmMessage);
        String errorMessage = props.getProperty("errorMessage");
        Criteria condition =  new Criteria(new Column("ProbeDetails", "PROBEID"), probeID, QueryConstants.EQUAL);
        UpdateQuery updateQuery = new UpdateQueryImpl("ProbeDetails");
        updateQuery.setCriteria(condition);
        updateQuery.setUpdateColumn("ISWEBSOCKETREGISTERED", isWebsocketRegistered);
        updateQuery.setUpdateColumn("ERROR_MESSAGE", errorMessage);
        DataAccess.update(updateQuery);
     }
     catch(Exception e)
     {
         e.printStackTrace();
     }
 }
 /**
  * Acts only on the central server and only while the probe is flagged as waiting. It records the
  * start time that the getGraphData window depends on, then clears the flag so this happens once
  * per wait.
  */
 private void notifyProbeStatusToUI(long probeID)
 {
     String probeName = getProbeName(probeID);
     if(NmsUtil.isMSPCentral &&  NmsUtil.getProbeWaitingResponse(probeName))
     {
        addProbeStartTime(probeName, new Date().getTime()); 
        String msg = "Success";
        RegionalServerHandler.getInstance().updateProbeState(probeName,msg);
        NmsUtil.setProbeWaitingResponse(probeName,false);
     }
 }
 /**
  * Registered gives severity 5 with alarm code WS_UP_<name>; not registered gives severity 1 with
  * WS_DOWN_<name> and the given message, or the default lost-connection text when it is null. For
  * probe p1 losing its connection, the code is WS_DOWN_p1.
  */
 public void handleWebsocketAlarm(long probeID, boolean isWebsocketRegistered,String alarmMessage)
 {
     long currentTime = System.currentTimeMillis();
     InputEvent eventObj = new InputEvent();
     Properties eventProp = new Properties();
     String name = getProbeName(probeID);
     eventProp.put("entity",name);
     eventProp.put("source", name);        
     eventProp.put("category", "Probe");
     eventProp.put("webNMS", name);
     eventProp.put("displayName", name);
     if(alarmMessage == null)
     {
        alarmMessage = NmsUtil.GetString("webclient.websocket.connection.lost");    
     }
     if(isWebsocketRegistered) 
     {               
        eventProp.put("severity", "5");
        eventProp.put("text", NmsUtil.GetString("webclient.websocket.connection.restored"));
        eventProp.put("EVENTTYPE", "Websocket connection Reestablished");
        eventProp.put("ALARMCODE", "WS_UP_"+name);
     }
    else
    {
        eventProp.put("severity", "1");
        eventProp.put("text",alarmMessage);
        eventProp.put("EVENTTYPE", "Websocket connection Lost");
        eventProp.put("ALARMCODE", "WS_DOWN_"+name); 
    } 
    eventProp.put("time", currentTime+"");  
    eventObj.setProperties(eventProp);
    EventAPI eventAPI = (EventAPI)NmsUtil.getAPI("EventAPI");
    try
    {
        eventAPI.addEvent(eventObj);
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
}
  /**
   * Returns null when no probe has this STARTID; if several match, the last one read wins.
   */
  private String getProbeName(long probeID)
  {
    String probeName = null;
    ResultSet rs = null;
    PreparedStatement preparedStmt = null;
    try{
      preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(probeNameQuery); 
      preparedStmt.setLong(1, probeID);
      rs = preparedStmt.executeQuery();
      while(rs.next())
      {
          probeName = rs.getString(1);
      }     
     }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (preparedStmt != null) {
          preparedStmt.close();
        }
      }
      catch (SQLException se) {
        se.printStackTrace();
      }
    }
    return probeName;
 }
 /**
  * Builds one Properties object per probe that has a ProbeDetails row. The registration flag is
  * shown as "Connected" or "Connection lost".
  */
 public List<Properties> listProbeWebsocketStatus()
 {
    List<Properties> probeList = new ArrayList<Properties>();
    ResultSet rs = null;
    PreparedStatement preparedStmt = null;
    try {
      preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(probeWebsocketStatusQuery);
      rs = preparedStmt.executeQuery();
      while (rs.next()) {
        Properties p = new Properties();
        p.setProperty("probeName", rs.getString(1));
        p.setProperty("websocketStatus", rs.getBoolean(2) ? "Connected" : "Connection lost");
        p.setProperty("errorMessage", rs.getString(3));
        probeList.add(p);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (preparedStmt != null) {
          preparedStmt.close();
        }
      }
      catch (SQLException se) {
        se.printStackTrace();
      }
    }
    return probeList;
 }
 /**
  * load merges into the cached Properties without clearing them, so a missing or unreadable file
  * leaves earlier entries in place.
  */
 private void loadProbeStartTime() {
        FileInputStream in = null;
        if (probeStartTime == null) {
            probeStartTime = new Properties();
        }
        try {
            in = new FileInputStream(new File(FileConstants.CONF_DIR + "ProbeStartTime.properties"));
            probeStartTime.load(in);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Creates the file if needed and reloads it so other probes' entries are kept, then writes the
     * whole set back with this probe's time added or replaced.
     */
    private void addProbeStartTime(String regionID,long startTime) {
        FileInputStream in = null;
        FileOutputStream out = null;
        File f = null;
        if (probeStartTime == null) {
            probeStartTime = new Properties();
        }
        try {
            f = new File(FileConstants.CONF_DIR + "ProbeStartTime.properties");
            if(!f.exists())
            {
                f.createNewFile();
            }
            in = new FileInputStream(f);
            probeStartTime.load(in);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }
        try {
            out = new FileOutputStream(f);
            probeStartTime.setProperty(regionID, ""+startTime);          
            probeStartTime.store(out, null);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }
    }
    
    /**
     * Drops entries older than 65 minutes and rewrites the file. An entry stored 70 minutes ago is
     * removed; one at exactly 65 is kept, matching the <= 65 test in processMSPRequest.
     */
    private void removeProbeStartTime() {
        FileInputStream in = null;
        FileOutputStream out = null;
        if (probeStartTime == null) {
            probeStartTime = new Properties();
        }     
        try {
            in = new FileInputStream(new File(FileConstants.CONF_DIR + "ProbeStartTime.properties"));
            probeStartTime.load(in);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }
        try { 
            // stringPropertyNames returns a separate set of names, so removing keys from the
            // Properties inside this loop does not disturb the iteration.
            for (String key : probeStartTime.stringPropertyNames()) {
                if(TimeUnit.MILLISECONDS.toMinutes((new Date().getTime() - Long.parseLong(probeStartTime.getProperty(key)))) > 65){
                    probeStartTime.remove(key);
                }
            }
            out = new FileOutputStream(new File(FileConstants.CONF_DIR + "ProbeStartTime.properties"));
            probeStartTime.store(out, null);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }
    }
    
    /**
     * Overwrites the file with only isThirdParty=false and the current host name.
     */
    public void storeCertificateDetails()
    {
        FileOutputStream out = null;
        try{
            Properties p = new Properties();
            p.put("isThirdParty", "false");
            p.put("hostName",InetAddress.getLocalHost().getHostName());
            out = new FileOutputStream(new File(FileConstants.CONF_DIR + "CertificateDetails.Properties"));
            p.store(out, "CertificateDetails Properties");
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            try{
                if(out != null){
                    out.close();
                }
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
        }
    }
    /**
     * Keeps the existing keys and sets isThirdParty to true. If the file could not be read, it is
     * rewritten holding only that key.
     */
    public void updateCertificateDetails()
    {
        FileInputStream in = null;
        FileOutputStream out = null;
        Properties props = new Properties();
        try{
            in = new FileInputStream(new File(FileConstants.CONF_DIR + "CertificateDetails.Properties"));
            props.load(in);
        }catch (Exception exception) {
            exception.printStackTrace();
        }finally {
            try{
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }
        try {
            out = new FileOutputStream(new File(FileConstants.CONF_DIR + "CertificateDetails.Properties"));
            props.put("isThirdParty","true");
            props.store(out, null);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }
    }
    
     /**
      * Returns empty Properties when the file is missing or unreadable.
      */
     private Properties getCertificateDetails()
    {
        FileInputStream in = null;
        Properties props = new Properties();
        try{
            in = new FileInputStream(new File(FileConstants.CONF_DIR + "CertificateDetails.Properties"));
            props.load(in);
        }catch (Exception exception) {
            exception.printStackTrace();
        }finally {
            try{
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }
        
        return props;
    }
    /**
     * Regenerates a self-signed certificate only when the stored host name differs from the
     * current one and the certificate was not marked third party. If either key is absent,
     * getProperty returns null, the exception is caught and nothing is regenerated.
     */
    public void checkAndRegenerateCertificate()
    {
        try{
            Properties p = getCertificateDetails();
            String hostName = InetAddress.getLocalHost().getHostName();
            if(!p.getProperty("hostName").equals(hostName))
            {
                if(p.getProperty("isThirdParty").equals("false"))
                {
                    OPMCertificateManager.getInstance().enableSSLWithSelfSignedCerts(true);
                }
            }
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Returns 0 when no mapping row exists, for example when getProbeIdForName returned -1; if
     * several rows match, the last one read wins.
     */
    public long getCustomerIDForProbeId(long probeID)
    {
        long customerID = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("CustomerToRegionalServerMap"));
            selectQuery.addSelectColumn(new Column("CustomerToRegionalServerMap", "*"));
            selectQuery.setCriteria(new Criteria(new Column("CustomerToRegionalServerMap", "REGIONALSERVERID"), probeID, QueryConstants.EQUAL));
            DataObject object = DataAccess.get(selectQuery);
            Iterator rows = object.getRows("CustomerToRegionalServerMap");
            while(rows.hasNext()){
                Row row = (Row)rows.next();
                if (row != null) {
                    customerID = Long.parseLong(String.valueOf(row.get("CUSTOMERID")));
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return customerID;
    }

    /**
     * Customer ID vs the name of its probe, filled by loadCustomerVsProbeName.
     */
    public Map<Long, String> customerVsProbeMap = new HashMap<Long, String>();

    /**
     * Customer ID vs the IDs of its widgets (ReportSettings), filled when the API cache is loaded.
     */
    public Map<Long, List<Long>> customerIDVsWidgetIDMap = new HashMap<Long, List<Long>>();

    /**
     * Synchronized so that concurrent adds for a new customer do not create two lists; duplicate
     * widget IDs are kept.
     */
    public synchronized void setCustomerIDVsWidgetIDMap(Long customerID, Long widgetID)
    {
        customerIDVsWidgetIDMap.computeIfAbsent(customerID, k -> new ArrayList<Long>()).add(widgetID);
    }

    /**
     * Builds a fresh map and swaps it in only after every row was read, so a failed query leaves
     * the previous map in use.
     */
    public void loadCustomerVsProbeName()
    {
        Map<Long, String> custVsProbe = new HashMap<Long, String>();
        PreparedStatement preparedStmt = null;
        ResultSet rs = null;
        try {
            preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement("select crm.CUSTOMERID, rsi.NAME from CustomerToRegionalServerMap crm INNER JOIN RegionalServerInfo rsi ON crm.REGIONALSERVERID=rsi.STARTID");
            rs = preparedStmt.executeQuery();
            while (rs.next()) {
                custVsProbe.put(rs.getLong(1), rs.getString(2));
            }
            customerVsProbeMap = custVsProbe;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (preparedStmt != null) {
                    preparedStmt.close();
                }
            }
            catch (SQLException se) {
                se.printStackTrace();
            }
        }
    }

    /**
     * User ID vs the IDs of the customers the user is mapped to (-1 for all customers).
     */
    public Map<Long, List<Long>> getUserCustomerMap()
    {
        // Collects every UsertoCustomerMap row into one list per user, in the order the rows are
        // returned. An error partway through returns the entries gathered up to that point.
        Map<Long, List<Long>> userCustMap = new HashMap<Long, List<Long>>();
        try {
            DataObject obj = DataAccess.get("UsertoCustomerMap", (Criteria)null);
            Iterator<Row> itr = obj.getRows("UsertoCustomerMap");
            while (itr.hasNext()) {
                Row r = itr.next();
                Long userId = Long.valueOf(String.valueOf(r.get("USERID")));
                List<Long> custList = userCustMap.get(userId);
                if (custList == null) {
                    custList = new ArrayList<Long>();
                    userCustMap.put(userId, custList);
                }
                custList.add(Long.valueOf(String.valueOf(r.get("CUSTOMERID"))));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return userCustMap;
    }
}
