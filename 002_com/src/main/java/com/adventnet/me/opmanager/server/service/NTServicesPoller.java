/*
 * Checks that the Windows services configured for a device are running, raises up and down events
 * for them, and starts any configured restart actions. test() registers at most one poller per DNS
 * name in the shared static deviceMap and hands it to WMIServicesScheduler. run() then executes
 * active_service.vbs on the device, retrying once when collection fails or returns fewer than four
 * lines, and passes the output to doPostProcess and checkStatus. saveNTpollsUsingAgent feeds
 * agent-collected data into the same checkStatus path and uses the agent's collection time. When
 * services fail, a NotificationThread applies each service's action apart from the polling thread:
 * restart the service, restart the server, or nothing.
 */
package com.adventnet.me.opmanager.server.service;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.server.WMIServicesScheduler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.server.hostresource.WMIProvider;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.StatusMessages;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runnable given to WMIServicesScheduler by test(); the instance carries the per-device state that
 * run() reads.
 */
public class NTServicesPoller implements Runnable{

/**
 * needClear, acUp, evtVect and needNTDown are copied onto a poller already queued for the same
 * device when test() is called again.
 */
boolean needClear;
/**
 * Device being polled; set in test() and read by run(), doPostProcess and the notification target
 * choice.
 */
OpManagerObject obj;
String acUp;
Vector evtVect;
/**
 * Configured NTService entries from WinServicesDBUtil; checkStatus walks this list, so services
 * not configured are never reported.
 */
Vector servicesForThisDevice;
boolean needNTDown;
/**
 * Credentials for remote script execution; also passed to NotificationThread for restarts.
 */
HRDetails hrDet;
/**
 * Both severities are read once when the class loads.
 */
private static final int CLEAR_SEVERITY = OpManagerUtil.getInstance().getClearSeverity();
private static final int WARNING_SEVERITY = OpManagerUtil.getInstance().getWarningSeverity();


/**
 * Keyed by DNS name, valued by the poller queued or running for that device; test() guards put and
 * get with synchronized, and run() removes the entry on each return path so the next cycle can
 * schedule again.
 */
private static Hashtable deviceMap = new Hashtable();
private TopoAPI tApi = null;
/**
 * Static ID shared by all instances and reassigned on every construction; isDeviceManaged needs at
 * least one poller constructed before it is called.
 */
public static int prepareStmtToGetCurrentDeviceStatus;

/**
 * Optional timing and audit record; it stays null when test(obj) is used, so every use is
 * null-checked.
 */
PollingInfo pInfo = null;

public NTServicesPoller()
{
	// The single parameter is the device MOID; isDeviceManaged reads only STATE from the result.
	String sqlQueryToGetCurrentDeviceStatus = "SELECT MANAGED,NAME,MOID,STATE FROM MANAGEDOBJECT WHERE MOID =?";
    prepareStmtToGetCurrentDeviceStatus = NmsUtil.relapi.getPreparedStatementID(sqlQueryToGetCurrentDeviceStatus);
}

/**
 * Thin delegate so run() can repeat the same query during retries.
 */
private Hashtable queryTheDevice(String name,HRDetails hrProp,String command){
    return getServicesFromDevice(name, hrProp,command);
}

public void run() {
    // The script name is also the key under which the result hash holds its ProcessOutput.
    String command = "active_service.vbs";
	String collectMachineName = "";
	if(pInfo != null)
	{
		// Appends the script name to the category, e.g. "X" becomes "X-active_service.vbs"; a
		// PollingInfo reused across runs would gain one suffix per run.
		pInfo.setCategory(pInfo.getCategory()+"-"+command);
	}
	long moid = obj.getMoID();
	Boolean deviceState = true;
	String pollUsingIPAddress = obj.getPollUsingIPAddress();


		// Only the text "true", in any case, selects the IP address; any other value uses the DNS
		// name.
		if(pollUsingIPAddress.equalsIgnoreCase("true")) {
			collectMachineName = obj.getIpAddress();
		}
		else {
			collectMachineName = obj.getDnsName();
		}

	    Hashtable hash = queryTheDevice(collectMachineName,hrDet,command);
		ProcessOutput outputObj = (ProcessOutput)hash.get(command);
		// Processing continues only when the MOID's row reports STATE 1 and the executor returned
		// no "ErrorMsg" entry.
		if(isDeviceManaged(moid) && !hash.containsKey("ErrorMsg"))
		{
		  // Device is managed.
			if(outputObj.getCollectedStatus())
		    {
				Vector v = outputObj.getOutputData();

				// Fewer than four output lines counts as an incomplete answer: wait two seconds,
				// query once more, and give up without post-processing or audit if the retry is
				// still incomplete.
				if (v.size() < 4) {
					try {
						Thread.sleep(2000);
					}
					catch (Exception e) {
					}
					hash = queryTheDevice(collectMachineName,hrDet,command);
				    outputObj = (ProcessOutput)hash.get(command);
					if (!outputObj.getCollectedStatus()) {
						deviceMap.remove(obj.getDnsName());
						if (WMIProvider.isWMIDebug()) {
							OpManagerLogger.WMI_SCRIPT.log("NTServicesPoller::: - dopostprocess missed for the device " + obj.getName() + " as the hashvector size is empty",
									3);
						}
						return;
					}
					v = outputObj.getOutputData();
					if (v.size() < 4) {
						deviceMap.remove(obj.getDnsName());
						if (WMIProvider.isWMIDebug()) {
							OpManagerLogger.WMI_SCRIPT.log("NTServicesPoller::: - dopostprocess missed for the device " + obj.getName() + " as the hashvector size is empty",
									3);
						}
						return;
					}
				}
				// The store time is stamped just before the comparison that writes results.
				if(pInfo != null)
				{
					pInfo.setStoreTime(System.currentTimeMillis());
				}
				// v holds the active service lines that checkStatus matches against lowercased
				// configured names.
				doPostProcess(v);
			}
			else
		    {
		        // The first collection failed, so retry once with no delay, under the same
		        // four-line rule as above.
		        hash = queryTheDevice(collectMachineName,hrDet,command);
				if(WMIProvider.isWMIDebug())
				{
				   OpManagerLogger.WMI_SCRIPT.log("NTServicesPoller::: Windows Retry for the device "+obj.getName()+" and Hash value is : " +hash,3);
				}
			    outputObj = (ProcessOutput)hash.get(command);
		        if(!(outputObj.getCollectedStatus()))
		        {
		            deviceMap.remove(obj.getDnsName());
					if(WMIProvider.isWMIDebug())
					{
					    OpManagerLogger.WMI_SCRIPT.log("NTServicesPoller::: - dopostprocess missed for the device "+obj.getName()+" as the hashvector size is empty",3);
					}
					return;
				}
			    Vector v = outputObj.getOutputData();
				if(v.size() < 4)
				{
				    deviceMap.remove(obj.getDnsName());
					if(WMIProvider.isWMIDebug())
					{
					    OpManagerLogger.WMI_SCRIPT.log("NTServicesPoller::: - dopostprocess missed for the device "+obj.getName()+" as the hashvector size is empty",3);
					}
					return;
				}
				if(pInfo != null)
				{
					pInfo.setStoreTime(System.currentTimeMillis());
				}
				doPostProcess(v);
				}
			    // The audit runs after post-processing on both managed paths; the early returns
			    // above skip it. Errors are printed only.
			    if(pInfo != null){
				   try{
				   PollDataCollAudit.getInstance().checkThresholdAndWrite(pInfo,System.currentTimeMillis(),0l,Boolean.TRUE.booleanValue());
				   }catch(Exception exTest){
					exTest.printStackTrace();
				   }

				}
		}
	else
	    {
	        // errmsg is null when only the managed check failed.
	        String errmsg = (String)hash.get("ErrorMsg");
			if(WMIProvider.isWMIDebug())
			{
			    OpManagerLogger.WMI_SCRIPT.log("NTServicesPoller::: - Skipped for the device "+obj.getName()+", due to MOState/Data Collection Error.",3);
			}
			deviceMap.remove(obj.getDnsName());
			if(errmsg != null)
			{
			    if(WMIProvider.isWMIDebug())
				{
				    OpManagerLogger.WMI_SCRIPT.log("NTServicesPoller::: - Failed for the device "+obj.getName()+", with error message : "+errmsg,3);
				}
			}

		}
}

/**
 * Starts at true; any returned row whose STATE is not 1 makes it false, while an empty result or a
 * query exception leaves it true. The pooled statement is given back in finally.
 */
public static boolean isDeviceManaged(long moid){
    boolean isManaged = true;

    PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetCurrentDeviceStatus);
    ResultSet rs = null;

    try{
           PreparedStatement preparedStmt = ps.getPreparedStatement();
           preparedStmt.setLong(1,moid);

           rs = NmsUtil.relapi.executeQuery(preparedStmt);
           while(rs.next()){
               // STATE comes back as text; a non-numeric value throws, the catch prints it, and
               // the result set so far is kept.
               int state = Integer.parseInt(rs.getString("STATE"));
			   if(WMIProvider.isWMIDebug())
			   {
			       OpManagerLogger.WMI_SCRIPT.log("NTServicesPoller::: Device state for the MOID : "+moid+" is "+state,3);
			   }
               if(state != 1){
                   isManaged = false;
               }
           }
    }catch(Exception e){
       e.printStackTrace();
    }finally
	{
		try{
		if(rs != null)
			 rs.close();
		NmsUtil.relapi.returnPreparedStatement(ps);
		}catch(Exception ex)
		{
		}
	}
    return isManaged;

}

	/**
	 * Convenience overload without polling info.
	 */
	public void test(OpManagerObject obj){
		test(obj, null);
	}

    /**
     * Returns without scheduling when the device has no configured services or no HRDetails with
     * an agent name. Under the deviceMap lock, a poller already registered for the DNS name is
     * refreshed and this call ends, so one device is not polled twice at once.
     */
    public void test(OpManagerObject obj, PollingInfo pInfo){

        String type = obj.getType();
		String name = obj.getName();
		this.pInfo = pInfo;
		Vector servicesForThisDevice = WinServicesDBUtil.getInstance().getServices(name);
		if(servicesForThisDevice == null || servicesForThisDevice.isEmpty()) return;

		// Looked up by device name and type; hrDet supplies the credentials used by run().
		HRDetails hrDet = HostResourceAPI.getInstance().getObject(name, obj.getType());
		if(hrDet==null || hrDet.getAgentName() == null) return;

		synchronized(deviceMap)
		{
			NTServicesPoller nsp = (NTServicesPoller)deviceMap.get(obj.getDnsName());
			if(nsp!=null)
			{
				nsp.needClear = needClear;
				nsp.acUp = acUp;
				nsp.evtVect = evtVect;
				// The queued poller receives the current service list, so it checks what is
				// configured now rather than at its own scheduling.
				nsp.servicesForThisDevice = servicesForThisDevice;
				nsp.needNTDown = needNTDown;
				return;
			}
			deviceMap.put(obj.getDnsName(), this);
		}

		// Fields are filled after the map entry is published; run() reads them only once the
		// scheduler starts it.
		this.needClear = needClear;
		this.obj = obj;
		this.acUp = acUp;
		this.evtVect = evtVect;
		this.servicesForThisDevice = servicesForThisDevice;
		this.needNTDown = needNTDown;
		this.hrDet = hrDet;
		if(pInfo != null)
		{
			// maxID records how many services this cycle checks, e.g. 7 configured services gives
			// 7.
			pInfo.setMaxID(servicesForThisDevice.size());
		}
        try {
        	// When scheduling is refused or the scheduler is not initialised, the map entry is
        	// dropped so a later test() can try again.
        	if(!WMIServicesScheduler.getInstance().scheduleNow(this))
        	{
        		if(WMIProvider.isWMIDebug())
				{
					OpManagerLogger.WMI_SCRIPT.log("NTServicesPoller::: Unable to schedule NTServicesPoller for " + name,3);
				}
    			deviceMap.remove(obj.getDnsName());
        	}
        } catch (BadInitializeException bie) {
			deviceMap.remove(obj.getDnsName());
            bie.printStackTrace();
        }
    }


	/**
	 * Expects "deviceName", optional "DATACOLLECTTIME" in seconds, and "windows_services" as a
	 * list of maps with Name and DisplayName. It removes deviceName and windows_services from the
	 * caller's map.
	 */
	public void saveNTpollsUsingAgent(Map processData) {
		
			Vector activeServices = new Vector();
			String deviceName = (String) processData.remove("deviceName");
			// TopoAPI is looked up once per instance and reused.
			if(tApi == null) {
			tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			}
			OpManagerObject opmObj = null;
			try {
				opmObj = (OpManagerObject)tApi.getByName(deviceName);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		    Vector servicesForThisDevice = WinServicesDBUtil.getInstance().getServices(deviceName);
			if(servicesForThisDevice == null || servicesForThisDevice.isEmpty()) return;
			
			Long collectionTime_Agent = null;
			String dataCollectionTime = (String) processData.get("DATACOLLECTTIME");
			if (dataCollectionTime != null) {
			// Agent time is in seconds, e.g. "120" becomes 120000 ms, so availability records use
			// the agent's collection time.
			collectionTime_Agent = Long.parseLong(dataCollectionTime) * 1000;
			}

			List data = (List) processData.remove("windows_services");
			if(data != null) {
			Iterator itr = data.iterator();
			while(itr.hasNext())  {
				Map serviceProp = (Map)itr.next();
				// Both the service name and the display name are stored trimmed and lowercased,
				// e.g. " Spooler " becomes "spooler", to match the lowercased configured names in
				// checkStatus.
				activeServices.addElement(((String) serviceProp.get("Name")).trim().toLowerCase());
				activeServices.addElement(((String) serviceProp.get("DisplayName")).trim().toLowerCase());
			}
			}
			Vector failedObjects = checkStatus(servicesForThisDevice, activeServices,opmObj,collectionTime_Agent);
			
				if (!failedObjects.isEmpty()) {
					// hrDet is null here because agent-monitored devices are restarted through the
					// agent, not with WMI credentials.
					doNotification(opmObj.getName(), failedObjects, null, opmObj.getCategory(),"true".equalsIgnoreCase(opmObj.getPollUsingIPAddress())?opmObj.getIpAddress():opmObj.getDnsName());
				}
		
				String message = StatusMessages.DEVICEUPMSG;

           try {
				// Releases the topology object fetched above; failures are printed only.
				tApi.unlock(opmObj);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			}

	
	/**
	 * The map entry is removed first, so the next cycle can schedule this device even if the
	 * comparison below throws.
	 */
	private void doPostProcess(Vector activeServices){
     
			deviceMap.remove(obj.getDnsName());
			if(activeServices == null){
			   return;
			}
		    // A null collection time makes checkStatus use the server clock for availability.
		    Vector failedObjects = checkStatus(servicesForThisDevice, activeServices,obj,null);

				if (!failedObjects.isEmpty()) {
					doNotification(obj.getName(), failedObjects, hrDet, obj.getCategory(),"true".equalsIgnoreCase(obj.getPollUsingIPAddress())?obj.getIpAddress():obj.getDnsName());
				}
		
				String message = StatusMessages.DEVICEUPMSG;

	}

	/**
	 * Runs cmd on the device with no credentials when it is the local host and with hrDet
	 * credentials otherwise. Send and receive times bracket the call for pInfo, and the first send
	 * time is kept because 0 marks it unset.
	 */
	private Hashtable getServicesFromDevice(String name,  HRDetails hrDet, String cmd)
	{
		 WindowsScriptExecuter winMonitor = new WindowsScriptExecuter();
		 Hashtable commandHash = new Hashtable();
		 // Each command maps to an empty argument vector; the result hash holds a ProcessOutput
		 // under the same name, or an "ErrorMsg" string.
		 commandHash.put(cmd, new Vector());
		 Hashtable outputHash = null;
		 long reqSentTime = 0l;
		 long respFromDev = 0l;
		 if(winMonitor.isResourceLocalHost(name))
		 {
			 	reqSentTime = System.currentTimeMillis();
				outputHash = winMonitor.executeCommands(name,"", "", commandHash, new Vector());
				respFromDev = System.currentTimeMillis();
		 }
		 else
		 {
			reqSentTime = System.currentTimeMillis();
			String password =   hrDet.getPassWord();


			outputHash = winMonitor.executeCommands(name, hrDet.getUserName(), password, commandHash, new Vector());
			respFromDev = System.currentTimeMillis();
		 }
		 if(pInfo != null)
		 {
			 pInfo.setReqProcessOffset(reqSentTime,respFromDev, Boolean.TRUE.booleanValue());
			 if(pInfo.getReqToDevTime() == 0)
			 {
				 pInfo.setReqToDevTime(reqSentTime);
			 }
		 }
		 return outputHash;
	}

	/**
	 * Splits a line at its last tab: "Print Spooler\tRunning" stores key "Print Spooler" with
	 * value "Running"; a line without a tab adds nothing.
	 */
	private void parse(String str, Properties prop)
	{
		str = str.trim();
		int lastInd = str.lastIndexOf("\t");
		if(lastInd == -1) return;
		String serviceName = str.substring(0, lastInd).trim();
		String status = str.substring(lastInd).trim();
		prop.setProperty(serviceName, status);
	}

	

	/**
	 * Compares each configured service with the active list and returns the ones counted as failed
	 * this cycle. It updates status and failure counts, opens or closes availability down periods,
	 * and raises up or down events along the way.
	 */
	private Vector checkStatus(Vector configuredServices, Vector activeServices,OpManagerObject obj,Long dataCollectionTime)
   	{
        Vector failedObjects = new Vector();
		boolean isAlarmSuppressed=SuppressAlarmDBUtil.isDeviceInSuppressionState(obj.getName());
		Properties evtPrp = null;
		long moid = -1;
		// Display names found in this list get the service name appended, e.g. "Print" becomes
		// "Print[Spooler]", so their events can be told apart.
		List<String> uniqueDispName = NTServicesDBUtil.getInstance().isUniqueDispNameInDeviceLevel(obj.getMoID());
		long devMoid=obj.getMoID();
		Enumeration en = configuredServices.elements();
		while(en.hasMoreElements()) {
			NTService serObj = (NTService) en.nextElement();
			boolean isActive = activeServices.contains(serObj.getServiceName().trim().toLowerCase());
			String name = serObj.getServiceDisplayName();
			long serviceID = serObj.getID();
			String id = String.valueOf(serObj.getID());
			int status = serObj.getStatus();
			int state = serObj.getState();
			// moid becomes the service's own ID; it keys availability records and the event entity
			// name + "_" + moid.
			moid = serObj.getMoid();
			int failureThreshold = serObj.getFailureThreshold();
			int failureCount = serObj.getFailureCount();
			if(uniqueDispName.contains(name.toLowerCase())){
				name = name + "[" + serObj.getServiceName() + "]";
			}
       		if (isActive) {
			 // A recovery event is raised only when the stored state is 2; it sets the status to 5
			 // and the state to 1 and closes the down period. The clear event is skipped while the
			 // device itself has state 2.
			 if(state==2){
			   evtPrp = new Properties();
			   evtPrp.put("ALARMCODE","WINNT-SERVICE-UP_"+serviceID);
			   evtPrp.put("EVENTTYPE","Windows Services Up");
			   evtPrp.put("displayName",obj.getDisplayName());
			  WinServicesDBUtil.getInstance().updateStatus(devMoid,id,5,1);

				if (dataCollectionTime != null) {
					AvailabilityHandler.getInstance().endDownState(moid, dataCollectionTime);//End the AvailabilityDB to store the exact time rather than current Server time
					} else {
		    		AvailabilityHandler.getInstance().endDownState(moid, System.currentTimeMillis());
					}
				if(obj.getState()!=2){
				 OpManagerServerUtil.generateEvent(obj.getName(), CLEAR_SEVERITY, obj.getName() + "_" + moid, obj.getCategory(), getUpMessage(name),evtPrp);
				}
			}

			// A running service resets its consecutive-miss count so the threshold starts over.
			if(failureCount != 0)
			{
				WinServicesDBUtil.getInstance().updateFailureCount(devMoid,id,0);
			}

			continue;
            } 
			// An inactive service counts as a failure only when its state is 1 or its status is 5;
			// any other combination is left untouched and not returned.
			if(state==1 || status == 5)
			 {
				if(failureThreshold > 1)
				{
					// With threshold 3 and count 0, the first miss stores 1 and the second stores
					// 2. The third reaches 3, fails the test, and raises the alarm.
					if(failureThreshold > ++failureCount)
					{
						WinServicesDBUtil.getInstance().updateFailureCount(devMoid,id,failureCount);
						continue;
					}
				}
				if(!isAlarmSuppressed){
				 evtPrp = new Properties();
				 evtPrp.put("ALARMCODE","WINNT-SERVICE-DOWN_"+serviceID);
				 evtPrp.put("EVENTTYPE","Windows Services Down");
				 evtPrp.put("displayName",obj.getDisplayName());
				 WinServicesDBUtil.getInstance().updateStatus(devMoid,id,1,2);
				 OpManagerServerUtil.generateEvent(obj.getName(), WARNING_SEVERITY, obj.getName() + "_" + moid, obj.getCategory(), getDownMessage(name),evtPrp);
				}
				else {
				  // The down period and the failed-list entry still follow, so restart actions run
				  // even while alarms are suppressed.
				  WinServicesDBUtil.getInstance().updateStatus(devMoid,id,5,2); //Device in suppression state: no down alarm is raised
				}
				
				if (dataCollectionTime != null) {
				AvailabilityHandler.getInstance().startDownState(moid, dataCollectionTime);//Start the AvailabilityDB to store the exact time rather than current Server time
				} else {
				AvailabilityHandler.getInstance().startDownState(moid, System.currentTimeMillis());
				}
				failedObjects.addElement(serObj);
			} 
		}
        return failedObjects;
    }

	private String getUpMessage(String name)
	{
		String[] args = {name};
		// The single argument is the display name, with any suffix added above.
		return MessageFormat.format(StatusMessages.NTSERVICECAMEUPSINGULARMSG, args);
	}

	private String getDownMessage(String name)
	{
		String[] args = {name};
		return MessageFormat.format(StatusMessages.NTSERVICEWENTDOWNSINGULARMSG, args);
	}

	/**
	 * Joins names as "A", "A and B", or "A, B and C".
	 */
	private String formatString(Vector serviceNames)
	{
		int size = serviceNames.size();
		StringBuffer sb = new StringBuffer();


		for(int i=0;i<size;i++)
		{
			String serName = (String)serviceNames.elementAt(i);
			if(i == 0)
				sb.append(serName);
			else if(i==(size-1))
				sb.append(" and ").append(serName);
			else
				sb.append(", ").append(serName);
		}
		return sb.toString();
	}

	/**
	 * Restarts run on a new thread per failing cycle, so polling does not wait for remote scripts.
	 */
	private void doNotification(String name, Vector failedObjects, HRDetails hrDet, String category,String deviceIPOrDNSName)
	{
		NotificationThread nt = new NotificationThread(name, failedObjects,hrDet, category, deviceIPOrDNSName);
		nt.start();
	}

	/**
	 * Carries the failed services and the connection details to act on them asynchronously.
	 */
	class NotificationThread extends Thread
	{
		String name;
		String deviceIPorDNS;  //IP address or DNS name, based on configuration.
		Vector failedObjects;
		HRDetails hrDet;
		String category;

		public NotificationThread(String n, Vector failedOs, HRDetails hrD, String cate, String deviceIPOrDNSName)
		{
			this.name = n;
			this.failedObjects = failedOs;
			this.hrDet = hrD;
			this.category = cate;
			this.deviceIPorDNS = deviceIPOrDNSName;
		}

		public void run()
		{
            Hashtable restartSvcs = new Hashtable();
			boolean restartServer = false;

			//agent resolution
			boolean agentBasedMonitor = Boolean.FALSE.booleanValue();        
            // A "MON-AGENT" agent type sends restart requests through AgentUtil instead of WMI
            // scripts.
            String agentType = APIUtil.getInstance().getDeviceAgentType(name);
            if( agentType != null && agentType.equalsIgnoreCase("MON-AGENT") )
            {
              	agentBasedMonitor = true;
			}

			Enumeration en = failedObjects.elements();
			while(en.hasMoreElements()) {
                   NTService serObj = (NTService)en.nextElement();
                    // Action 1 queues a restart keyed by display name with the service name as
                    // value, action 2 asks for a server restart, and any other value is ignored.
                    int action = serObj.getAction();
                    if(action == 0) {
					continue;
				}
                    if(action == 1)
                        restartSvcs.put(serObj.getServiceDisplayName(), serObj.getServiceName());
                    else if(action == 2)
                        restartServer = true;
			}
			
			// A successful server restart replaces individual service restarts, which are reported
			// as not tried; if it fails, each queued service is restarted individually.
			if (restartServer) {
				boolean result = agentBasedMonitor?restartServerUsingAgent():restartServer(deviceIPorDNS,hrDet);
				if (!restartSvcs.isEmpty()) {
					if (result) {
						generateNotTriedEvent(restartSvcs, name);
					} else {
						if(agentBasedMonitor) {
						restartServicesUsingAgent(name, restartSvcs);
						} else {
						restartServices(name, restartSvcs,hrDet);
						}
					}					
				}
			} else {
				if(!restartSvcs.isEmpty()) {
				if(agentBasedMonitor) {
				restartServicesUsingAgent(name, restartSvcs);
				} else {
				restartServices(name, restartSvcs,hrDet);
				}
				}
			}
		}

		private boolean restartServerUsingAgent() {
			// Returning false makes run() fall back to restarting each queued service through the
			// agent.
			return false;
		}

		/**
		 * Runs restart_server.vbs with switch-prefixed device, user and password arguments;
		 * credentials stay empty for the local host. It returns true unless the output carries a
		 * nonzero return code.
		 */
		private boolean restartServer(String dnsName,HRDetails hrDet)
		{
			WindowsScriptExecuter winMonitor = new WindowsScriptExecuter();
			String command = "restart_server.vbs";
			String userName = "";
			String password = "";
			boolean toRet = false;

			if(!winMonitor.isResourceLocalHost(dnsName))
			{
				userName = hrDet.getUserName();
				password = hrDet.getPassWord();
			}
			Hashtable commandHash = new Hashtable();
			commandHash.put("restart_server.vbs", new Vector());
			Hashtable argsHash = new Hashtable();
			argsHash.put("operation","2");
			Hashtable outputHash = winMonitor.executeCommands("/deviceName:" + dnsName, "/userName:" + userName, "/password:" + password, commandHash, argsHash);
			// Matches the ProcessOutput's text form; ": Ret Code:3 - msg" sets reason to " msg",
			// while code 0 or no match counts as success.
			Matcher m = Pattern.compile(": Ret Code:([\\d]+) - (.*)").matcher(outputHash.get("restart_server.vbs").toString());
			String reason = null;
			if (m.find()) {
				if (Integer.parseInt(m.group(1)) != 0) {
					reason = " " +  m.group(2);
				}
			}
			String[] args = {name};
			if (reason != null) {
				// The reason is appended to the template before formatting, so any braces in it
				// would be read as MessageFormat syntax.
				generateInfoEvent(name, MessageFormat.format(StatusMessages.SERVERRESTARTFAILMSG + reason, args));
			} else {
				generateInfoEvent(name, MessageFormat.format(StatusMessages.SERVERRESTARTSUCCESSMSG, args));

				try
				{
					Enumeration e = outputHash.keys();
					while(e.hasMoreElements())
					{
						ProcessOutput output = (ProcessOutput)outputHash.get(e.nextElement());
						if(WMIProvider.isWMIDebug())
						{
							OpManagerLogger.WMI_SCRIPT.log("NTServicesPoller::: restart_server.vbs output data:: "+output.getOutputData(), 3);
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				toRet = true;
			}
			return toRet;
		}

		//restart services using Agent ( ME-Agent )
		private void restartServicesUsingAgent(String serverName, Hashtable services) {
		    Vector successfullyStarted = new Vector();
			Vector restartFailed = new Vector();
			Vector alreadyRunning = new Vector();
			Vector notExist = new Vector();
		
			Enumeration en = services.keys();
			while(en.hasMoreElements()) {
				String origName = (String)en.nextElement();
				String serviceName = (String)services.get(origName);
				serviceName = serviceName.trim();
				Map processData = null;
				try {
					Properties requestDetails = new Properties();
					requestDetails.setProperty("REQUEST_TYPE","RESTART_SERVICE");
					requestDetails.setProperty("SERVICE_NAME",serviceName);
					requestDetails.setProperty("actionToCall","discover");
					processData = (Map) AgentUtil.getDataforRequestViaAgent(requestDetails,serverName,Boolean.TRUE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(processData.containsKey("ErrMsg")) {
					generateFailureEvent((String)processData.get("ErrMsg"), origName, serverName);
					continue;
				}
				// The agent reply is keyed by the trimmed service name sent in the request.
				String result =(String) processData.get(serviceName);
				if(result == null) {
					restartFailed.addElement(origName);
				}

				if(result != null && result.contains("Started")){
					successfullyStarted.addElement(origName);
					continue;
				}

				if(result != null && result.contains("Service Already Running")) {
					alreadyRunning.addElement(origName);
					continue;
				}

				notExist.addElement(origName);
		
			}
			// Each non-empty group becomes one info event, worded singular or plural by its size.
			if( !restartFailed.isEmpty() ) {
				generateInfoEvent(restartFailed, serverName,StatusMessages.NTSERVICERESTARTFAILEDMSG, StatusMessages.NTSERVICERESTARTFAILEDMSG);
			}
			if( !successfullyStarted.isEmpty() ) {
				generateInfoEvent(successfullyStarted, serverName, StatusMessages.NTSERVICERESTARTSUCCESSSINGULARMSG, StatusMessages.NTSERVICERESTARTSUCCESSPLURALMSG);
			}
			if( !alreadyRunning.isEmpty() ) {
				generateInfoEvent(alreadyRunning, serverName, StatusMessages.NTSERVICEALREADYRUNNINGSINGULARMSG, StatusMessages.NTSERVICEALREADYRUNNINGPLURALMSG);
			}
			if( !notExist.isEmpty() ) {
				generateInfoEvent(notExist, serverName, StatusMessages.NTSERVICENOTEXISTSINGULARMSG, StatusMessages.NTSERVICENOTEXISTPLURALMSG);
			}
		}
     	//restart services using wmi
		private void restartServices(String serverName, Hashtable services,HRDetails hrDet)
		{
			WindowsScriptExecuter winMonitor = new WindowsScriptExecuter();
			String command = "restart_service.vbs";
			Vector args = null;
			Hashtable commandHash = null;
			String userName = "";
			String password = "";
			Vector successfullyStarted = new Vector();
			Vector restartFailed = new Vector();
			Vector alreadyRunning = new Vector();
			Vector notExist = new Vector();

			if(!winMonitor.isResourceLocalHost(deviceIPorDNS))
			{
				userName = hrDet.getUserName();
				password = hrDet.getPassWord();
			}
			Enumeration en = services.keys();

			while(en.hasMoreElements())
			{
				String origName = (String)en.nextElement();
				String serviceName = (String)services.get(origName);
				serviceName = serviceName.trim();

				// A new hash and argument vector per service keeps each call limited to one
				// service name.
				args = new Vector();
				commandHash = new Hashtable();
				commandHash.put("restart_service.vbs", new Vector());
				args.addElement(serviceName);
				Hashtable outputHash = winMonitor.executeCommands(deviceIPorDNS, userName, password, commandHash, args);

				if(outputHash.containsKey("ErrorMsg"))
				{
					generateFailureEvent((String)outputHash.get("ErrorMsg"), origName, serverName);
					continue;
				}

				Vector outputVec = null;

				ProcessOutput outputObj = (ProcessOutput)outputHash.get("restart_service.vbs");
				// When collection failed, outputVec stays null and the service is counted as a
				// failed restart.
				if(outputObj.getCollectedStatus())
					outputVec = outputObj.getOutputData();


				if(outputVec == null)
					restartFailed.addElement(origName);

				if(outputVec !=null  && outputVec.contains("Started")){
					successfullyStarted.addElement(origName);
					continue;
				}

				if(outputVec != null && outputVec.contains("Service Already Running")){
					alreadyRunning.addElement(origName);
					continue;
				}

				notExist.addElement(origName);

			}
			if(!restartFailed.isEmpty())
				generateInfoEvent(restartFailed, serverName,StatusMessages.NTSERVICERESTARTFAILEDMSG, StatusMessages.NTSERVICERESTARTFAILEDMSG);

			if(!successfullyStarted.isEmpty())
				generateInfoEvent(successfullyStarted, serverName, StatusMessages.NTSERVICERESTARTSUCCESSSINGULARMSG, StatusMessages.NTSERVICERESTARTSUCCESSPLURALMSG);

			if(!alreadyRunning.isEmpty())
				generateInfoEvent(alreadyRunning, serverName, StatusMessages.NTSERVICEALREADYRUNNINGSINGULARMSG, StatusMessages.NTSERVICEALREADYRUNNINGPLURALMSG);

			if(!notExist.isEmpty())
				generateInfoEvent(notExist, serverName, StatusMessages.NTSERVICENOTEXISTSINGULARMSG, StatusMessages.NTSERVICENOTEXISTPLURALMSG);

		}

		/**
		 * Lists the display names of services skipped because the server restart succeeded.
		 */
		private void generateNotTriedEvent(Hashtable services, String serverName)
		{
			Vector serviceNames = new Vector();
			Enumeration en = services.keys();
			while(en.hasMoreElements())
			{
				serviceNames.addElement(en.nextElement());
			}
			generateInfoEvent(serviceNames, serverName,StatusMessages.NTSERVICENOTTRIEDSINGULARMSG, StatusMessages.NTSERVICENOTTRIEDPLURALMSG);
		}



		/**
		 * One name uses the singular template with the name itself; more names use the plural
		 * template with the joined list from formatString.
		 */
		private void generateInfoEvent(Vector serviceNames, String serverName, String singularMsg, String pluralMsg)
		{
			String text = null;
			int size = serviceNames.size();
			if(size == 1)
			{
				String[] args = {(String)serviceNames.elementAt(0)};
				text = MessageFormat.format(singularMsg, args);
			}
			else
			{
				String[] args = {formatString(serviceNames)};
				text = MessageFormat.format(pluralMsg, args);
			}
			generateInfoEvent(serverName, text);
		}

		/**
		 * The template gets the display name first and the error text second.
		 */
		private void generateFailureEvent(String errorMsg, String serviceName, String serverName)
		{
			String text = null;
			String[] args = {serviceName, errorMsg};
			text = MessageFormat.format(StatusMessages.NTSERVICERESTRATFAILEDWITHTEXTMSG, args);
			generateInfoEvent(serverName, text);
		}

		/**
		 * Every notice from this thread becomes an info event with entity serverName + "_Poll" and
		 * EVENTTYPE "Server Restart", including service restart results. It is dropped if EventAPI
		 * is unavailable, and errors are printed only.
		 */
		private void generateInfoEvent(String serverName, String text)
		{
			Event evt = new Event();
			evt.setCategory(category);
			evt.setEntity(serverName+"_Poll");
			evt.setSeverity(NTServicesUtil.getInstance().getInfoSeverity());
			evt.setSource(serverName);
			evt.setText(text);
			evt.setTime(System.currentTimeMillis());
			Properties evtProp = new Properties();
			evtProp.put("EVENTTYPE","Server Restart");
			evt.setProperties(evtProp);
			try{
				EventAPI eApi = (EventAPI)NmsWrapperUtil.getAPI("EventAPI");
				if(eApi != null)
					eApi.addEvent(evt);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	}


}
