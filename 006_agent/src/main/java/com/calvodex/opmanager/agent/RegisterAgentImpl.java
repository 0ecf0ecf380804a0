/*
 * Handles agent registration on the central server: checks the agent's version, creates or
 * refreshes its AgentObject row and session ID, and hands devices to AgentDiscoveryHandler for
 * network discovery. doRegister is the entry point. It either refreshes a known agent through
 * updateAgentProps and updateAgentObject, or registers a new one through addAgentDevice,
 * addAgentObject and fetchMOIDForAgent. The central version is a static field filled in when
 * getInstance first runs, so the version checks need getInstance to have been called first.
 * addDevice separately builds an agent-type managed object with a fixed set of performance graphs.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

public class RegisterAgentImpl {	
	/**
	 * Upgrade vector from AgentUpgradeHandler, loaded once on the first checkAgentUpgrade call and
	 * then kept for the life of the class.
	 */
	private static Vector agentUpgradeVec=null;
	/**
	 * Central (server) version that agent versions are compared against. It stays empty until the
	 * private constructor runs, so comparisons made before getInstance see an empty string.
	 */
	private static String version = "";
    private static RegisterAgentImpl registerAgentImpl=null;	
	/**
	 * Reads the upgrade version once; the static field is written here because only the single
	 * instance is ever constructed.
	 */
	private RegisterAgentImpl(){
		version=AgentDetailsUtil.getUpgradeVersion();
	}
	/**
	 * Returns the singleton instance of RegisterAgentImpl
	 *
	 */
	public static synchronized RegisterAgentImpl getInstance(){
		// Lazy creation under the class lock, so concurrent first callers still get one instance.
		if(registerAgentImpl == null){
			registerAgentImpl=new RegisterAgentImpl();
		}
		return registerAgentImpl;
	}
	
	
	/**
	 * Method to takecare of Agent Upgradation during Registration
	 * @param agentProps
	 * @return AgentUpgradationOperation String
	 */
	public String checkAgentUpgrade(Properties agentProps){
		// Lazy load; later calls reuse the cached vector even if the upgrade list changes.
		if (agentUpgradeVec==null){
			agentUpgradeVec=AgentUpgradeHandler.getInstance().getUpgradeAgentVector();
		}
		// A missing monagentKey defaults to "OPMAGENT", which marks an agent that has not yet been
		// given its own key.
		String agentKeyFromReq=agentProps.getProperty("monagentKey","OPMAGENT");
		String agentVersion= agentProps.getProperty("agentVersion","");
		String returnString="";
		// Unkeyed agents may register only at exactly the central version; any difference yields
		// "failure".
		if (agentKeyFromReq.equals("OPMAGENT")){
			
			
				// Compared case-insensitively, so "12.5.100" and "12.5.100" match and the
				// localized "upgrade not needed" text is returned.
				if (version.equalsIgnoreCase(agentVersion)){
					returnString=NmsUtil.GetString("webclient.agent.upgrade.notneeded");
					return returnString;
				}else if(!version.equalsIgnoreCase(agentVersion)  && checkAgentVersion(agentVersion)){
					AgentLogger.printLog(3,"Central version is " +version+ " Agentversion is"+agentVersion);
					return "failure";
				}else {
					AgentLogger.printLog(3, "RegisterAgent: Agent Version mismatch for registration. Pls download new Agent and Install for Monitoring ID:  "+ agentProps.getProperty("monagentID"));
					return "failure";
				}			
			
	}else
	{

				// Keyed agents with a matching version get "not needed"; any other version gets
				// the upgrade marker string rather than "failure".
				if (version.equalsIgnoreCase(agentVersion)){
					returnString=NmsUtil.GetString("webclient.agent.upgrade.notneeded");
					return returnString;
				}else
					return "AgentConstants.AGENT_UPGRADE";
				
		

	}
		
	} // End of checkAgentUpgrade Method
	
	
	/**
	 * Method to take care of DB Agent Registartion
	 * @param agentProps
	 * @return Properties with the agentKey and, on successful registration, the sessionID
	 */
	
	@SuppressWarnings("unchecked")
	public Properties doRegister(Properties agentProps){
		// Result map returned to the agent; it always carries agentKey, and sessionID is present
		// only on the two successful paths.
		Properties agentDetails = new Properties();
		String agentKeyFromReq=agentProps.getProperty("monagentKey","OPMAGENT");
		try{
			// The timeDiff set here is later parsed as a Long by addAgentObject and
			// updateAgentObject, so both depend on this step running first.
			String timeDiff= AgentUtil.calculateTimeDiff(agentProps.getProperty("timeStamp",""));
			agentProps.setProperty("timeDiff",timeDiff);
			String agentVersion = agentProps.getProperty("agentVersion","");
			String monagentID=agentProps.getProperty("monagentID","");
			// An agent that already has a key is only refreshed. Control then falls through and
			// returns the request key with no sessionID.
			if(!agentKeyFromReq.equals("OPMAGENT")){
				updateAgentProps(agentKeyFromReq,agentProps);
			}else{
				// Unkeyed agents with a mismatched version skip all registration work and get back
				// only the default key.
				if (version.equalsIgnoreCase(agentVersion)){
					String agentKey=agentProps.getProperty("agentUniqueID");
					// agentUniqueID is checked as an agent key; if it is already known, the agent
					// is treated as a reconnect and keeps its stored session ID.
					boolean isExistingAgent = AgentUtil.isAgentDevice(agentKey);
					if(isExistingAgent){
						agentProps.setProperty("monagentKey",agentKey);
						updateAgentProps(agentKey, agentProps);
						agentDetails.put("agentKey", agentKey);
						String sessionId = AgentDetailsUtil.getAgentSessionId(agentKey);
						agentDetails.put("sessionID", sessionId);
						return agentDetails;
					}else{
						// A reinstall on the same host leaves an old key behind. Its pending
						// requests and details are removed first, so two agents are never mapped
						// to one host. A failure to delete the requests is printed but does not
						// stop the details deletion.
						String reInstallAgentKey=AgentDetailsUtil.getAgentKeyForHostName(monagentID);
						if (reInstallAgentKey!=null){
							try {
								AgentRequestHandler.getInstance().deleteAgentRequestsFromDO(null,reInstallAgentKey);
							} catch (Exception ae) {
								ae.printStackTrace();
							}
							AgentDetailsUtil.deleteAgentDetails(reInstallAgentKey);
						}
						// The session ID is generated before the row is written so that
						// addAgentObject can store it in AGENTSESSIONID.
						String sessionId = AgentUtil.generateAgentAuthkey();
						agentProps.setProperty("agentSessionID", sessionId);
						// Success depends only on the AgentObject insert; a discovery queueing
						// error inside addAgentDevice does not fail registration.
						if(addAgentDevice(agentProps)){
							checkLicenseExpiry();
							agentDetails.put("agentKey", agentKey);
							agentDetails.put("sessionID", sessionId);
							// Caches the new session in memory alongside the stored row, matching
							// what updateAgentObject does when it regenerates one.
							AgentConstants.agentKeyVsSessionId.put(agentKey, sessionId);
							return agentDetails;
						}
					}
				}
			}
		}catch(Exception rex){
			AgentLogger.printErr(1,"[RegisterAgent-OPMDevice::] Error Occured on registering Agent Using Network Discovery AgentKey:-"+agentKeyFromReq,rex);			
		}
		// Fallback for every non-returning path, including exceptions; it reports the key the
		// request arrived with.
		agentDetails.put("agentKey", agentKeyFromReq);
		return agentDetails;
	}
	/**
	 * Updates the mapped device of the agent and its AgentObject entry
	 * @param agentKey
	 * @param agentProps
	 */
	@SuppressWarnings("unchecked")
	public void updateAgentProps(String agentKey, Properties agentProps){
		// Only agents of type 3 get device-level handling; every type still reaches
		// updateAgentObject at the end.
		if(AgentUtil.getAgentTypeAO(agentKey) == 3){
			String devMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
			// The mapped device must exist and be managed; otherwise only a log line is written
			// and the AgentObject update still happens.
			if(devMoName!=null && AgentUtil.isManagedDevice(devMoName)){
				String discoverType=agentProps.getProperty("agentDiscoverType");
				// A discover type means the agent asked for (re)discovery. Without one, only the
				// device's inventory properties are refreshed.
				if (discoverType!=null)
				{
					try{
					// A rediscovery with an ID resolves that specific request; any other type
					// deletes all pending requests of that type for the agent.
					if(agentProps.getProperty("reDiscoverId") != null && discoverType.equals("REDISCOVER_DEVICE")){
						AgentRequestHandler.getInstance().setAndDeleteAgentRequest(agentProps.getProperty("reDiscoverId"), "REDISCOVER_DEVICE");
					}else{
						AgentRequestHandler.getInstance().deleteAgentRequestsFromDO(discoverType, agentKey);
					}				
					agentProps.setProperty("existDevName",devMoName);
					AgentLogger.printLog(3,"RegisterAgent: Going to Trigger NetworkDiscovery for Action:: "+discoverType+" for Device::"+devMoName+" AgentKey::"+agentKey);
					// A clone is queued so that later changes to agentProps, such as in
					// updateAgentObject, do not alter what the discovery thread reads.
					AgentDiscoveryHandler.collectedDevice.offer(((Properties)agentProps.clone()));
					AgentDiscoveryHandler.deviceAvailableToDiscover = true;
					// The flag is set before notifyAll, and notifyAll must be called while holding
					// the waitForDevices monitor or Java throws IllegalMonitorStateException.
					synchronized (AgentDiscoveryHandler.waitForDevices) {
						AgentDiscoveryHandler.waitForDevices.notifyAll();
					}
				}catch(Exception e){	
					e.printStackTrace();
				}
			}else{
				APIUtil.getInstance().UpdateDevInventProps(devMoName, agentProps);
			}
			}else{
				AgentLogger.printLog(4, "[updateAgentProps:-] Unbale to get agent Mapped Device / Agent Device is in unManaged state: devMoName:"+devMoName+" Agentkey:"+agentKey);
			}	
		}
		// Runs whether or not the device branch succeeded; it needs monagentKey set, which
		// doRegister does for reconnecting agents.
		updateAgentObject(agentProps);
	}
	/**
	 * Marks the license limit as exceeded when the agent count is above the licensed count
	 *
	 */
	public void checkLicenseExpiry()
	{
		try {
			// One-way latch: once exceeded, the flag is never recounted or cleared here.
			if(!AgentUtil.isLicenseLimitExceeds){
				// The agent count comes back as a String; a non-numeric value throws, is printed,
				// and leaves the flag unchanged.
				int currentCount = Integer.parseInt(AgentUtil.getAgentsCount());
				// -1 means no license limit. For example, with a licensed count of 25, a 26th
				// agent sets the flag.
				if(AgentUtil.currentLicenseCount != -1 && currentCount > AgentUtil.currentLicenseCount){
					AgentUtil.isLicenseLimitExceeds = true;
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Queues the agent device for discovery if allowed and adds the agent object
	 * @param agentProp
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	public boolean addAgentDevice(Properties agentProp)
	{		
		boolean toRet = false;
		String agentDNSName = agentProp.getProperty("monagentDNS");
		String agentKey = agentProp.getProperty("agentUniqueID");
		try
		{		
			// Discovery is queued only when AgentDetailsUtil allows it for this DNS name, IP and
			// host name; otherwise the device is assumed to exist already.
			if(AgentDetailsUtil.allowAgentDevDiscovery(agentDNSName, agentProp.getProperty("IpAddress"), agentProp.getProperty("monagentID", "")))
			{
				AgentLogger.printLog(3,"RegisterAgent: Going to Trigger NetworkDiscovery for Action:: addAgentDevice for Device::"+agentDNSName+" AgentKey::"+agentKey);
				// The same cloned-queue and notify handoff as in updateAgentProps, so the
				// discovery thread sees a snapshot of the properties.
				AgentDiscoveryHandler.collectedDevice.offer(((Properties)agentProp.clone()));
				AgentDiscoveryHandler.deviceAvailableToDiscover = true;
				synchronized (AgentDiscoveryHandler.waitForDevices) {
					AgentDiscoveryHandler.waitForDevices.notifyAll();
				}
			}
			else
			{
				AgentLogger.printLog(3,"RegisterAgent: Device Already Exists - Skipped NetworkDiscovery for Device::"+agentDNSName+" AgentKey::"+agentKey);
			}
		}
		catch(Exception addErr)
		{
			AgentLogger.printErr(1, "[RegisterAgent::]Error occured on Processing addAgentDevice for Device::"+agentDNSName+" AgentKey::"+agentKey, addErr);
		}
		// The AgentObject row is added even when discovery was skipped or failed, and the method's
		// result reflects only this insert.
		toRet = addAgentObject(agentProp);
		return toRet;
	}
	/**
	 * Adds the AgentObject row and its default MO mapping
	 * @param prop
	 * @return true if added
	 */
	public boolean addAgentObject(Properties prop)
	{
		boolean added = false;
		try
		{
			String agentUniqueId = prop.getProperty("agentUniqueID");
			DataObject dobj = DataAccess.constructDataObject();
			Row row = new Row("AgentObject");
			row.set("HOSTNAME", prop.getProperty("monagentID"));
			row.set("FULLNAME", prop.getProperty("monagentDNS"));
			// agentUniqueID must be numeric. A non-numeric or missing value throws, is caught
			// below, and the method returns false without writing anything.
			row.set("AGENTKEY", new Long(agentUniqueId));
			row.set("CUSTOMERNAME", "DefaultCustomer");
			row.set("LASTUPDATEDTIME", System.currentTimeMillis());
			// Relies on doRegister having set timeDiff; a missing value throws, so nothing is
			// added.
			row.set("TIMEDIFF", new Long(prop.getProperty("timeDiff")));
			// New agents start in state 5, which updateAgentObject treats as "no status change to
			// report".
			row.set("STATUS", new Integer(5));
			if (prop.getProperty("isMasterAgent") != null && prop.getProperty("isMasterAgent").equals("YES")) {
				row.set("ISMASTERAGENT", true);
			} else {
				row.set("ISMASTERAGENT", false);
			}
			row.set("MAC_ADDRESS", prop.getProperty("MACAddress"));
			row.set("AGENT_VERSION", prop.getProperty("agentVersion"));
			row.set("AGENTUNIQUEID", agentUniqueId);
			row.set("AGENTSESSIONID", prop.getProperty("agentSessionID"));
			row.set("TYPE", 1);
			dobj.addRow(row);
			
			// The default mapping is whatever device matches the agent's DNS name or IP. It is -1
			// when nothing matches, and that value is stored as is.
			Long detectedMOID = fetchMOIDForAgent(prop.getProperty("monagentDNS"), prop.getProperty("IpAddress"));
			Row moMappingRow = new Row("AgentVsMOMappings");
			moMappingRow.set("AGENTID", new Long(agentUniqueId));
			moMappingRow.set("DEFAULTMAPPINGID", detectedMOID);
			dobj.addRow(moMappingRow);
			// Both rows go into one DataObject and one add call, so they are written together.
			DataAccess.add(dobj);
			added = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return added;
	}
	/**
	 * Updates the existing AgentObject row and reports the agent status
	 * @param prop
	 * @return true if updated
	 */
	public boolean updateAgentObject(Properties prop)
	{
		boolean updated = false;
		try
		{
			String AgentSessionId = null;
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
			sqi.addSelectColumn(new Column("AgentObject", "*"));
			// Looks up by monagentKey (comparison type 0), not agentUniqueID, so callers must set
			// monagentKey before calling.
			Criteria keyCrit = new Criteria(new Column("AgentObject", "AGENTKEY"),prop.getProperty("monagentKey"), 0);
			sqi.setCriteria(keyCrit);
			DataObject dobj = DataAccess.get(sqi);
			Row row = dobj.getRow("AgentObject");
			if(row != null)
			{
				// The stored state is read before the update, because it decides which status
				// change is reported below.
				int prevAgentObjectState = Integer.valueOf(row.get("STATUS").toString()).intValue();
				AgentSessionId = AgentDetailsUtil.getAgentSessionId(prop.getProperty("monagentKey"));
				String oldHostName = (String)row.get("HOSTNAME");
				row.set("HOSTNAME", prop.getProperty("monagentID"));
				row.set("FULLNAME", prop.getProperty("monagentDNS"));
				row.set("LASTUPDATEDTIME", System.currentTimeMillis());
				row.set("TIMEDIFF", new Long(prop.getProperty("timeDiff")));
				if (prop.getProperty("isMasterAgent") != null && prop.getProperty("isMasterAgent").equals("YES")) {
					row.set("ISMASTERAGENT", true);
				} else {
					row.set("ISMASTERAGENT", false);
				}
				row.set("AGENT_VERSION", prop.getProperty("agentVersion"));
				row.set("AGENTUNIQUEID", prop.getProperty("agentUniqueID"));
				// An existing session is kept; a new one is generated and cached only when none is
				// stored, so reconnecting agents keep their session.
				if (AgentSessionId == null || "".equals(AgentSessionId)) {
					String newSessionId = AgentUtil.generateAgentAuthkey();
					AgentConstants.agentKeyVsSessionId.put(prop.getProperty("monagentKey"), newSessionId);
					row.set("AGENTSESSIONID", newSessionId);
				} 
				// The row is persisted before the status is reported, so status handlers see the
				// refreshed host name and version.
				dobj.updateRow(row);
				DataAccess.update(dobj);
				
				
				// Map the previous agent state to the status to report
				String currentStatus = "AGENT_COMMUNICATED";
				// For example, a stored state of 1 reports REINSTALLED and 3 or 6 report AGENT_UP;
				// 4 and any unlisted state report AGENT_COMMUNICATED.
				if (prevAgentObjectState == 1) {
					currentStatus = "REINSTALLED";
				} else if (prevAgentObjectState == 2) {
					currentStatus = "DEVICE_UP";
				} else if (prevAgentObjectState == 3 || prevAgentObjectState == 6) {
					currentStatus = "AGENT_UP";
				} else if (prevAgentObjectState == 4) {
					currentStatus = "AGENT_COMMUNICATED";
				}
				
				// State 5, the initial state set by addAgentObject, is skipped, so a freshly added
				// agent reports no status change on its first update.
				if (prevAgentObjectState != 5) {
					AgentStatusHandler.updateAgentStatus(prop.getProperty("monagentKey"), currentStatus);
				}
				String isMasterAgent = prop.getProperty("isMasterAgent","NO");
				// Master agents get exactly one MasterAgentDetails row, inserted only when none
				// exists for this key.
				if(isMasterAgent.equals("YES")) {
					SelectQueryImpl sqi1 = new SelectQueryImpl(new Table("MasterAgentDetails"));
					sqi1.addSelectColumn(new Column("MasterAgentDetails", "*"));
					Criteria keyCrit1 = new Criteria(new Column("MasterAgentDetails", "AGENTKEY"),prop.getProperty("monagentKey"), 0);
					sqi1.setCriteria(keyCrit1);
					DataObject dobj1 = DataAccess.get(sqi1);
					if(dobj1.size("MasterAgentDetails")<1) {
						// Returning false here skips removing the upgrade entry, even though the
						// AgentObject row has already been updated.
						if(!addMasterAgentObject(prop.getProperty("monagentKey"),"--"))
							return false;
					}
				}	
				// A successful update clears any pending upgrade entry for the agent.
				AgentUpgradeHandler.getInstance().removeUpgradeEntry(prop.getProperty("monagentKey"));				
				updated = true;
			}
			else
			{
				AgentLogger.printLog(3,"RegisterAgentImpl::Unable to update the agent object because there is no row matched for the criteria  "+keyCrit+" and properties of request are "+prop);
				updated = false;
			}
		}catch(Exception e){
			e.printStackTrace();
			updated = false;
		}
		return updated;
	}
	/**
	 * Inserts one MasterAgentDetails row with the given key and remarks; returns false and prints
	 * the error if the insert fails.
	 */
	public boolean addMasterAgentObject(String masterAgentKey,String remarks)
	{
		boolean added = false;
		try
		{
			DataObject dobj = DataAccess.constructDataObject();
			Row row = new Row("MasterAgentDetails");
			row.set("AGENTKEY", masterAgentKey);
			row.set("REMARKS", remarks);
			dobj.addRow(row);
			DataAccess.add(dobj);
			added = true;
		}catch(Exception e){
			added = false;
			e.printStackTrace();
		}
		return added;
	}
	// Returns the MOID of the device matching the DNS name or IP address, or -1 if none
	public long fetchMOIDForAgent(String dnsName,String ipAddress) {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// Joins the three object tables by name and matches either a substring of the DNS name
			// or the exact IP. Only the first row's MOID is used, so with several matches the
			// database order decides which one.
			String query = "select MOID from ManagedObject,TopoObject,opmanagerobject where managedobject.name=topoobject.name and topoobject.name=opmanagerobject.name and (topoobject.name like ? or IpAddress=?)";
			// Only the statement and result set are closed in the finally block below.
			stmt = NmsUtil.relapi.getConnectionPool().getConnection().prepareStatement(query);
			stmt.setString(1, "%"+dnsName+"%");
			stmt.setString(2, ipAddress);
			rs = stmt.executeQuery();
			if(rs != null && rs.next()) {
				return rs.getLong(1);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	/**
	 * Builds an agent-type managed object and returns its MOID as a String, or null on any
	 * failure. resProps is filled on some failure paths but is never returned.
	 */
	public String addDevice(Properties moProps)
	{
		Properties resProps = new Properties();
		if(moProps != null)
		{
			ManagedObject mo = new OpManagerObject();
        	try
        	{   
        		// The DNS and OS entries are removed from moProps, so the caller's Properties is
        		// changed. A DNS name "host1" becomes object name "host1.agent".
        		String fullName = ((String)moProps.remove("monagentDNS"))+".agent";
        		String type = (String)moProps.remove("osName");
        		mo.setName(fullName);
				mo.setOwnerName(null);
				mo.setStatusPollEnabled(false);
				mo.setClassname("OpManagerObject");
				mo.setType(type);
				// These fixed entries mark the object for the agent tester class and travel with
				// it through setProperties below.
				moProps.setProperty("tester", "usertest");
				moProps.setProperty("dnsName", fullName);
				moProps.setProperty("uClass", "com.adventnet.me.opmee.test.OpmgrAgentTester");
				((OpManagerObject)mo).setEncoding("ISO-8859-1");
				Long moid = null;
				try
				{
					// The MOID must be allocated before the object is given its properties and
					// added to the topology; without one, the method returns null.
					moid = MODBUtil.getInstance().addMODetails(mo);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					return null;
				}
				if(moid == null)
				{
					return null;
				}
				String category = moProps.getProperty("category");
				mo.setProperties(moProps);
				mo.setMoID(moid);
				mo.setName(fullName);
				if(moProps.getProperty("webNMS") != null)
				{
					mo.setWebNMS(moProps.getProperty("webNMS"));
				}                         
				mo.setStatus(SeverityInfo.getInstance().getClear());
				((TopoObject)mo).setIsSNMP(false);
				((TopoObject)mo).setIpAddress(moProps.getProperty("IpAddress"));
				// Category mapping is case-insensitive: "Workstation" becomes Desktop, "Server"
				// stays Server, and any other value or null becomes Unknown.
				if(category != null && category.equalsIgnoreCase("Workstation"))
				{
					((OpManagerObject)mo).setCategory("Desktop");
				}
				else if(category != null && category.equalsIgnoreCase("Server"))
				{
					((OpManagerObject)mo).setCategory("Server");
				}
				else
				{
					((OpManagerObject)mo).setCategory("Unknown");
				}
				try
				{
					TopoAPI topoAPI =(TopoAPI)NmsUtil.getAPI("TopoAPI");
					topoAPI.addObject(mo);
					try {
						// Default performance graphs attached to every agent device. They run
						// inside one try block, so the first graph that fails stops the rest while
						// the MOID is still returned.
						String monitors[] = {"BytesReceivedPerSec",
			 					     		"BytesTransmittedPerSec",
			 					     		"BytesTotalPerSec",
			 					     		
			 					    
			 					     		"FileReadOperationsPerSec",
			 					     		"FileWriteOperationsPerSec",
			 					     		"FileReadBytesPerSec",
			 					     		"FileWriteBytesPerSec",
            								"SystemProcessorQueueLength", 					     		
                                            "ContextSwitchesPerSec",
                                            
                                            "PercentPrivilegedTime",
                                            "PercentProcessorTime",
                                            "PercentUserTime",
                                            
                                            "PageFaultsPerSec",
                                          	"PageReadsPerSec",
                                            "PageWritesPerSec",
                                            "PagesPerSec", 
                                            "FreePhysicalMemory",
                                            
                                            "DiskReadsPerSec",
			 					     		"DiskWritesPerSec",
			 					     		"CurrentDiskQueueLength",
		  					
			 					     		 "WMI-CPUUtilization",
			  					     		 "WMI-MemoryUtilization",
											 "WMI-DiskUtilization",
						};
						for (int i=0; i<monitors.length; i++) {
							String graphName = monitors[i];
							TopoAPI topo = null;
							Node nodeMO = null;
							Properties graphProp= null;
							// The graph definition is cloned so that editing the port, community
							// and interval does not change the parser's shared copy.
							graphProp = (Properties)CustomGraphInfoParser.getInstance().getSingleGraphInfo(graphName).clone();
							topo = (TopoAPI)NmsUtil.getAPI("TopoAPI");
							nodeMO = (Node)topo.getByName(fullName);
							graphProp.setProperty("port", String.valueOf(nodeMO.getSnmpport()));
							graphProp.setProperty("community", nodeMO.getCommunity());
							graphProp.setProperty("snmpVersion", nodeMO.getVersion());
		                    // The configured interval is divided by 60 (integer division) before
		                    // it is stored, so 300 becomes 5 and values under 60 become 0.
		                    int interval=Integer.parseInt(graphProp.getProperty(GraphConstants.TIMEINTERVAL));
		                	interval=interval/60;
		                	graphProp.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(interval));		                	
		                	graphProp.getProperty("policyName");
		                	DataCollectionForDevice.getInstance().addGraphForDevice(fullName, graphProp);
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				catch(NmsStorageException nse)
				{
					nse.printStackTrace();
					return null;
				}
				catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				// Reached once the object is in the topology, whether or not every graph was
				// added.
				return String.valueOf(moid);
			}catch(Exception xp){
				xp.printStackTrace();
				resProps.setProperty("result", "Exception while adding Agent Object: "+xp.getMessage());
				return null;
			}
        }
		resProps.setProperty("result", "Unable to add agent device");
		return null;
	}
	/**
	 * Method to verify the latest Agentversion
	 * @param agentVersion
	 * @return true - if the agent version is less than the central version
	 *         false - otherwise
	 */
	public boolean checkAgentVersion(String agentVersion) {
		// Returns true only when the agent version is strictly lower than the central version;
		// equal, higher or unparseable versions give false.
		boolean status = false;
		try
		{
			// Dots are removed and the rest is compared as one integer, so "12.5.100" becomes
			// 125100 and central "12.5.200" becomes 125200, giving true.
			agentVersion = agentVersion.replaceAll("\\.","");
			String centralVersion = version.replaceAll("\\.","");
			int oldVersion = Integer.parseInt(agentVersion);
			int newVersion = Integer.parseInt(centralVersion);
			// Non-numeric parts or an empty version make parseInt throw, and the result is then
			// false.
			if(oldVersion < newVersion) status = true;
			else status = false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			status = false;
		}
		return status;
	}
}
