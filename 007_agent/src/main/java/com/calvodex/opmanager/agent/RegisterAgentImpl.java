/*
 * Handles agents calling in to register: it decides whether an agent's version needs an upgrade,
 * then either refreshes a known agent or creates a new one. The usual paths are doRegister →
 * updateAgentProps → updateAgentObject for known agents, and doRegister → addAgentDevice →
 * addAgentObject → fetchMOIDForAgent for new ones. Both paths store the AgentObject row and hand a
 * cloned property set to AgentDiscoveryHandler's queue, waking its waiting thread. State is shared
 * through static caches: AgentConstants.agentKeyVsSessionId and agentKeyVsVersion, and the
 * "AgentZipPassword" entry in ITOMCacheUtil. The static version field is only filled when
 * getInstance first builds the singleton, so callers must go through getInstance.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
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
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class RegisterAgentImpl {

    /**
     * Upgrade vector fetched from AgentUpgradeHandler on the first checkAgentUpgrade call and then
     * kept for the life of the class.
     */
    private static Vector agentUpgradeVec = null;
    /**
     * Server-side agent version that every comparison in this class uses; it stays "" until the
     * private constructor has run once through getInstance.
     */
    private static String version = "";
    private static RegisterAgentImpl registerAgentImpl = null;

    /**
     * Private so the only way to build an instance, and so to set version, is getInstance.
     */
    private RegisterAgentImpl() {
        version = AgentDetailsUtil.getUpgradeVersion();
    }
    
    /**
     * Synchronized so two threads arriving at the same time cannot both see null and build two
     * instances.
     */
    public static synchronized RegisterAgentImpl getInstance(){
        if(registerAgentImpl == null){
            registerAgentImpl = new RegisterAgentImpl();
        }
        return registerAgentImpl;
    }

    /**
     * Returns 2 when the reported version equals the server version ignoring case, 1 when it
     * differs but the agent key is in the agent device cache, otherwise 3; e.g. server "12.8" with
     * agent "12.7" gives 1 for a cached key and 3 for an unknown one. A missing agentVersion
     * defaults to "", so it mismatches unless version is also "".
     */
    public int checkAgentUpgrade(Properties agentProps) {
        if (agentUpgradeVec == null) {
            agentUpgradeVec = AgentUpgradeHandler.getInstance().getUpgradeAgentVector();
        }
        // "OPMAGENT" is the placeholder key of an agent not yet given one; in that case the
        // agent's own agentUniqueID is used for the cache lookup instead.
        String agentKeyFromReq = (String) agentProps.getProperty("monagentKey", "OPMAGENT");
        String agentVersion = (String) agentProps.getProperty("agentVersion", "");
        String agentKey = "OPMAGENT".equals(agentKeyFromReq)? agentProps.getProperty("agentUniqueID") : agentKeyFromReq;

        int toRet;
        if(version.equalsIgnoreCase(agentVersion)){
            toRet = 2;//Agent UpToDate
        } else if(!version.equalsIgnoreCase(agentVersion) && com.calvodex.opmanager.agent.utils.AgentUtil.isAgentDeviceInCache(agentKey)){
            AgentLogger.printLog(3, "RegisterAgent:: Version MisMatch Found, Triggering Upgrade for AgentKey: " + agentKey + " agentVersion: " + agentVersion);
            toRet = 1;//Version MisMatch and Valid Key, So Agent can be Upgraded
        } else{
            //Version mismatch for an unknown agent, log and stop
            AgentLogger.printLog(3, "New agent installation with version mismatch and hence stopping it :: agentVersion " + agentVersion + " agentKey " + agentKey);
            toRet = 3;//New Agent with Outdated version
        }
        return toRet;
    }

    /**
     * Takes one of three paths. A request with a real monagentKey only refreshes that agent. A
     * placeholder key with a matching version either refreshes an existing agent or creates a new
     * one, and returns key, session ID and encrypted zip password. A placeholder key with a
     * mismatched version does nothing. Every path that does not return early, including any
     * exception, ends with a result holding only the request's key.
     */
    public Properties doRegister(Properties agentProps) {
        Properties agentDetails = new Properties();
        // Read outside the try so the catch log and the fallback result can both use it.
        String agentKeyFromReq = (String) agentProps.getProperty("monagentKey", "OPMAGENT");
        try {            
            String agentVersion = (String) agentProps.getProperty("agentVersion", "");
            String monagentID = (String) agentProps.getProperty("monagentID", "");
            String monagentDNS = (String) agentProps.getProperty("monagentDNS", "");
            if (!agentKeyFromReq.equals("OPMAGENT")) {
                // Agent is already added
                updateAgentProps(agentKeyFromReq,agentProps);
            } else if(version.equalsIgnoreCase(agentVersion)){
                String agentKey = (String) agentProps.getProperty("agentUniqueID");
                boolean isExistingAgent =  AgentUtil.isAgentDevice(agentKey);
                if(isExistingAgent){
                    // Get Zip Password from the Cache and pass it to agent
                    Object zipPassword=ITOMCacheUtil.getInstance().get("AgentZipPassword", agentKey);
                    // A null or empty cached password only gets logged; registration continues and
                    // the reply simply carries no zipPassword.
                    if(zipPassword!=null && !zipPassword.equals("")){
                        agentDetails.setProperty("zipPassword", AgentUtil.pocoDoubleEncryption(zipPassword.toString()));
                    }else{
                        com.calvodex.opmanager.agent.logger.AgentLogger.printLog(1, " DoRegister :: Unable to get the zip password for the agent "+monagentID+" agentKey : "+agentKey+" from cache");

                    }
                    // The placeholder is replaced with the unique ID because updateAgentObject
                    // looks up the AgentObject row by monagentKey.
                    agentProps.setProperty("monagentKey", agentKey);
                    // Known agent key, update the existing agent
                    updateAgentProps(agentKey,agentProps);
                    addAgentVersionInCache(agentKey, agentVersion);
                    AgentUtil.sendDownLoadRequestForAgentKey(agentKey);
                    agentDetails.put("agentKey", agentKey);
                    // The session ID comes from the existing agent details, so a known agent keeps
                    // its session.
                    agentDetails.put("sessionID", AgentDetailsUtil.getAgentSessionId(agentKey));
                    Properties auditProps = new Properties();
                    auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.agent.upgrade")+"");
                    auditProps.put("TIME", System.currentTimeMillis()+"");        
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.upgrade.success"), agentProps.getProperty("monagentDNS")));
                    auditProps.put("MOID", "-1");
                    auditProps.put("USERNAME","System");
                    // remove hands the client address to the audit entry and takes it out of
                    // agentProps; updateAgentProps has already run with it still present.
                    auditProps.put("CLIENTADDRESS",agentProps.remove("CLIENTADDRESS"));
                    auditProps.put("LEVEL", 3);
                    AuditUtil.getInstance().auditEntry(auditProps);
                    return agentDetails;    
                }else{
                	// A new unique ID on a host that already has an agent counts as a reinstall.
                	// The old key's pending requests and details are deleted before the new row is
                	// added. A failure to delete requests is only printed, and deleteAgentDetails
                	// still runs.
                	String reInstallAgentKey = AgentDetailsUtil.getAgentKeyForHostName(monagentID, monagentDNS);
                if(reInstallAgentKey != null){
                    try{
                        AgentRequestHandler.getInstance().deleteAgentRequestsFromDO(null,reInstallAgentKey);
                    }catch(Exception ae){
                        ae.printStackTrace();
                    }
                    AgentDetailsUtil.deleteAgentDetails(reInstallAgentKey);
                    // This flag later makes addAgentDevice choose the reinstall audit text instead
                    // of the install text.
                    agentProps.setProperty("reinstall", "true");
                }
                String sessionId = AgentUtil.generateAgentAuthkey();
                agentProps.setProperty("agentSessionID", sessionId);

                // The zip password comes from a separate generateAgentAuthkey call, so it differs
                // from the session ID. It is put into agentProps so addAgentObject can store it.
                String zipPassword=AgentUtil.generateAgentAuthkey();
                agentProps.setProperty("zipPassword",zipPassword);
                // On an MSP probe addAgentObject replaces agentUniqueID with the generated key,
                // which is why the key is read again right after.
                if (addAgentDevice(agentProps)) {
                    agentKey = (String) agentProps.getProperty("agentUniqueID");
                    checkLicenseExpiry();
                    agentDetails.put("sessionID", sessionId);
                    // The agent receives a double-encrypted copy, while the cache below keeps the
                    // plain value. The local variable still holds it even though addAgentObject
                    // removed zipPassword from agentProps.
                    agentDetails.put("zipPassword", AgentUtil.pocoDoubleEncryption(zipPassword));
                    agentDetails.put("agentKey", agentKey);
                    ITOMCacheUtil.getInstance().put("AgentZipPassword", agentKey, zipPassword);
                    AgentConstants.agentKeyVsSessionId.put(agentKey, sessionId);
                    addAgentVersionInCache(agentKey, agentVersion);
                    return agentDetails;
                    
                    
                }
                }
            }
        } catch (Exception rex) {
            AgentLogger.printErr(1,"[RegisterAgent-OPMDevice::] Error Occured on registering Agent Using Network Discovery AgentKey:-"+agentKeyFromReq, rex);
        }        
        // Fallback reply for the refresh path, the version-mismatch path, a failed add and any
        // exception.
        agentDetails.put("agentKey", agentKeyFromReq);
        return agentDetails;
    }

    /**
     * Does device-side work only when the agent's TYPE property is 3 and its mapped device exists
     * and is managed. With agentDiscoverType set, it clears pending requests and queues a clone of
     * the properties for discovery. Without it, it pushes the properties as inventory data.
     * updateAgentObject runs in every case, so the AgentObject row is refreshed even when the
     * device checks fail.
     */
    public void updateAgentProps(String agentKey,Properties agentProps){        
        Object agentTypeObj = AgentUtil.getAgentProperty(agentKey,"TYPE");
        if (agentTypeObj != null && (Integer)agentTypeObj == 3){//Check if the agent is not converted to Agentless
            String devMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
            if(devMoName != null && AgentUtil.isManagedDevice(devMoName)){//Update Device properties if the device is still associated and in ManageState
                String discoverType = agentProps.getProperty("agentDiscoverType");
                if(discoverType != null){
                    //Reinstall or Redisovery Case Trigger Device Discovery
                    try{
                        // A REDISCOVER_DEVICE request with a reDiscoverId settles that one
                        // request. Any other type, or a missing id, deletes every request of that
                        // type for this agent.
                        if((String)agentProps.getProperty("reDiscoverId") != null && discoverType.equals("REDISCOVER_DEVICE")){
                            AgentRequestHandler.getInstance().setAndDeleteAgentRequest((String)agentProps.getProperty("reDiscoverId"), "REDISCOVER_DEVICE");
                        }else{
                            AgentRequestHandler.getInstance().deleteAgentRequestsFromDO(discoverType,agentKey);}
                        // Tells the discovery handler which existing device this agent belongs to.
                        agentProps.setProperty("existDevName", devMoName);
                        AgentLogger.printLog(3, "RegisterAgent: Going to Trigger NetworkDiscovery for Action:: "+discoverType+" for Device::"+devMoName+" AgentKey::"+agentKey);
                        // A clone is queued so later changes to agentProps, such as those made in
                        // updateAgentObject, do not reach the queued copy. The flag is set before
                        // notifyAll so a woken discovery thread sees work, and notifyAll needs the
                        // monitor, hence the synchronized block.
                        AgentDiscoveryHandler.collectedDevice.offer((Properties)agentProps.clone());
                        AgentDiscoveryHandler.deviceAvailableToDiscover = true;
                        synchronized(AgentDiscoveryHandler.waitForDevices){
                            AgentDiscoveryHandler.waitForDevices.notifyAll();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else{
                    //Update Inventory Properties
                    APIUtil.getInstance().UpdateDevInventProps(devMoName, agentProps);
                }
            }else{
                AgentLogger.printLog(4, "[updateAgentProps:-] Unbale to get agent Mapped Device / Agent Device is in unManaged state: devMoName:" + devMoName + " Agentkey:" + agentKey);
            }
        }
        updateAgentObject(agentProps);
    }

    /**
     * Sets the shared isLicenseLimitExceeds flag once the agent count passes the license count,
     * e.g. 51 agents against a limit of 50. It is never cleared here, and a license count of -1
     * skips the check. A non-numeric count is printed and leaves the flag unchanged.
     */
    public void checkLicenseExpiry() {
        try {
            if (!AgentUtil.isLicenseLimitExceeds) {
                int agentsCount = Integer.parseInt(AgentUtil.getAgentsCount());
                if(com.calvodex.opmanager.agent.utils.AgentUtil.currentLicenseCount != -1 ){
                    if (agentsCount > com.calvodex.opmanager.agent.utils.AgentUtil.currentLicenseCount) {
                        AgentUtil.isLicenseLimitExceeds = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the agent through addAgentObject and returns true only if that succeeded. After that
     * it decides on discovery and writes audit entries. An exception thrown after storing is
     * caught and still returns true.
     */
    public boolean addAgentDevice(Properties agentProp){
        boolean toRet = Boolean.FALSE;
        String agentDNSName = agentProp.getProperty("monagentDNS");
		String agentKey = agentProp.getProperty("agentUniqueID");
        try{
            if(addAgentObject(agentProp)){            	
                toRet = true;
                
                agentKey = agentProp.getProperty("agentUniqueID");
                Properties auditProps = new Properties();
                auditProps.put("TIME", System.currentTimeMillis()+"");
				auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.agent.deploy")+"");
				auditProps.put("USERNAME","System");
                auditProps.put("CLIENTADDRESS",NmsUtil.localHostName);
				auditProps.put("LEVEL", 3);
                
                // The returned map decides discovery, using DNS name, IP, host name, IP list and
                // serial number. canProceedDiscover "true" queues discovery, an oldDNSName key
                // means another device already has the same IP, and anything else means the device
                // already exists without an agent.
                Map allowAgentDiscovery = AgentDetailsUtil.allowAgentDevDiscovery(agentDNSName,agentProp.getProperty("IpAddress"),agentProp.getProperty("monagentID", ""),agentProp.getProperty("ipAddressList", ""),agentProp.getProperty("serialNo",""));
                if(allowAgentDiscovery!=null && allowAgentDiscovery.containsKey("canProceedDiscover") && allowAgentDiscovery.get("canProceedDiscover").equals("true")){
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.discovery.started"), agentDNSName));
                	// auditProps is reused: this entry records discovery start, and its
                	// DESCRIPTION is overwritten below for a second, install entry.
                	AuditUtil.getInstance().auditEntry(auditProps);
                	AgentLogger.printLog(3, "RegisterAgent: Going to Trigger NetworkDiscovery for Action:: addAgentDevice for Device::"+agentDNSName+" AgentKey::"+agentKey);
                    if(allowAgentDiscovery.containsKey("existDevName")){
                        agentProp.setProperty("existDevName", (String)allowAgentDiscovery.get("existDevName"));
                    }
                    
                    // Cloned after addAgentObject has removed zipPassword, so the queued copy does
                    // not carry the password.
                    AgentDiscoveryHandler.collectedDevice.offer((Properties)agentProp.clone());
                    AgentDiscoveryHandler.deviceAvailableToDiscover = true;
                    synchronized(AgentDiscoveryHandler.waitForDevices){
                        AgentDiscoveryHandler.waitForDevices.notifyAll();
                    }
                    // Set after the clone was queued, so this reinstall flag only affects the
                    // audit text chosen below.
                    if(allowAgentDiscovery.containsKey("reinstall") && allowAgentDiscovery.get("reinstall").equals("true")){
                        agentProp.setProperty("reinstall", "true");
                    }
                } else if ( allowAgentDiscovery.containsKey("oldDNSName") )
                {
                    AgentLogger.printLog( 3, "RegisterAgent: Device with same IP Address already exists as device "+allowAgentDiscovery.get("oldDNSName").toString()+" - Skipped NetworkDiscovery for Device::"+agentDNSName+" AgentKey::"+agentKey);   
                }
                else{
                	AgentLogger.printLog(3, "RegisterAgent: Device Already Exists as an Agentless Device - Skipped NetworkDiscovery for Device::"+agentDNSName+" AgentKey::"+agentKey);
                }
                // The reinstall flag can come from doRegister's host-name check or from the
                // discovery map above.
                if(agentProp.containsKey("reinstall") && agentProp.getProperty("reinstall").equals("true")){
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.reinstall.success"), agentDNSName));
                }else{
                     auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.install.success"), agentDNSName));
                }
                AuditUtil.getInstance().auditEntry(auditProps);
            }else{
                AgentLogger.printLog(1, "RegisterAgent : AddAgentObject failed for device "+agentDNSName);
            }
        }catch(Exception addErr){
            AgentLogger.printErr(1, "[RegisterAgent::]Error occured on Processing addAgentDevice for Device::"+agentDNSName+" AgentKey::"+agentKey, addErr);
        }
        return toRet;
    }

    /**
     *
     * @param prop
     * @return boolean
     *
     * Add the agent row and its MO mapping to the AgentObject tables
     */
    public boolean addAgentObject(Properties prop) {
        boolean added = false;
        // Defaults apply outside MSP probes. On a probe, the first customer ID and the probe ID
        // from the NOC server are used instead.
        String customerName = "DefaultCustomer";
        long probeID = -1;
        if(NmsUtil.isMSPProbe){
        	customerName = OpmeeHandler.getInstance().getAllCustomerIDs().get(0).toString();
            probeID = NOCServerCommAPI.getInstance().getProbeID();
        }
        try {
            String agentUniqueId = (String) prop.getProperty("agentUniqueID");
            DataObject dobj = DataAccess.constructDataObject();
            Row row = new Row("AgentObject");

            row.set("HOSTNAME", prop.getProperty("monagentID"));
            row.set("FULLNAME", prop.getProperty("monagentDNS"));
            // Outside MSP probes AGENTKEY is the agentUniqueID parsed as a Long, so a non-numeric
            // ID throws, is caught, and the method returns false. On a probe AGENTKEY is left
            // unset and the row produces a generated value.
            if(!NmsUtil.isMSPProbe){
            	row.set("AGENTKEY", new Long(agentUniqueId));
            }        
            row.set("CUSTOMERNAME", customerName);
            row.set("LASTUPDATEDTIME", System.currentTimeMillis());
            // timeDiff must be present and numeric; otherwise the Long constructor throws and
            // nothing is stored.
            row.set("TIMEDIFF", new Long(prop.getProperty("timeDiff")));
            // Status 5 is the value updateAgentObject excludes when it later records a status
            // change, so a fresh row keeps its initial status on first refresh.
            row.set("STATUS", new Integer(5));
            if (prop.getProperty("isMasterAgent") != null && prop.getProperty("isMasterAgent").equals("YES")) {
                row.set("ISMASTERAGENT", true);
            } else {
                row.set("ISMASTERAGENT", false);
            }
            row.set("MAC_ADDRESS",  prop.getProperty("MACAddress"));
            row.set("AGENT_VERSION", prop.getProperty("agentVersion"));
            row.set("AGENTUNIQUEID", agentUniqueId);
            row.set("AGENTSESSIONID", prop.getProperty("agentSessionID"));
            row.set("AGENTPASSWORD", prop.getProperty("zipPassword"));
            row.set("TYPE",1);
            row.set("PROBEID", probeID);
            dobj.addRow(row);
            // On MSP probes this is the generated-key holder that is cast to UniqueValueHolder
            // after the add. Elsewhere it is the Long set above.
            Object agentUniqueIdObj = row.get("AGENTKEY");
            // fetchMOIDForAgent returns -1 when no device matches, and that -1 is stored as the
            // default mapping.
            Long detectedMOID = fetchMOIDForAgent(prop.getProperty("monagentDNS"),prop.getProperty("IpAddress"),prop.getProperty("ipAddressList"),prop.getProperty("serialNo"));
            Row moMappingRow = new Row("AgentVsMOMappings");
            if(NmsUtil.isMSPProbe){
                moMappingRow.set("AGENTID", agentUniqueIdObj);
            }else{
            	moMappingRow.set("AGENTID", ((Long)agentUniqueIdObj).longValue());
            }
            moMappingRow.set("DEFAULTMAPPINGID", detectedMOID);
            dobj.addRow(moMappingRow);
            // Both rows are written in a single add call.
            DataAccess.add(dobj);
            // Removed once stored so the password does not travel with the properties that
            // addAgentDevice later clones into the discovery queue.
            prop.remove("zipPassword");
            added = true;
            if(NmsUtil.isMSPProbe){
                // The generated key replaces agentUniqueID so callers, such as doRegister, return
                // the stored key.
                prop.setProperty("agentUniqueID", ((UniqueValueHolder)agentUniqueIdObj).getValue().toString());
                ITOMEEDataTransfer.getInstance().sendData(dobj, 385, 0, 1);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return added;
    }

    /**
     *
     * @param prop
     * @return boolean
     */
    public boolean updateAgentObject(Properties prop) {
        // Loads the AgentObject row whose AGENTKEY matches monagentKey and overwrites host, name,
        // time, master flag, version, unique ID and MAC from the request. If no row matches, it
        // logs and returns false. Any exception is printed and also returns false.
        boolean updated = false;
        try {
        	String AgentSessionId = null;
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentObject", "AGENTKEY"), (String) prop.getProperty("monagentKey"), 0);
            sqi.setCriteria(keyCrit);

            DataObject dobj = DataAccess.get(sqi);
            Row row = dobj.getRow("AgentObject");
            if (row != null) {
                // The previous status is captured before any change because it decides which
                // status transition is recorded below.
                int prevAgentObjectState = Integer.valueOf(row.get("STATUS").toString());
                AgentSessionId = AgentDetailsUtil.getAgentSessionId((String) prop.getProperty("monagentKey"));          

            	String oldHostName = (String) row.get("HOSTNAME");
                row.set("HOSTNAME", (String) prop.getProperty("monagentID"));
                row.set("FULLNAME", (String) prop.getProperty("monagentDNS"));
                row.set("LASTUPDATEDTIME", System.currentTimeMillis());
                // As in addAgentObject, a missing or non-numeric timeDiff throws, so nothing is
                // updated.
                row.set("TIMEDIFF", new Long(prop.getProperty("timeDiff")));
                if (prop.getProperty("isMasterAgent") != null && prop.getProperty("isMasterAgent").equals("YES")) {
                    row.set("ISMASTERAGENT", true);
                } else {
                    row.set("ISMASTERAGENT", false);
                }
                row.set("AGENT_VERSION", prop.getProperty("agentVersion"));
                row.set("AGENTUNIQUEID", (String) prop.getProperty("agentUniqueID"));
                // A new session ID is created only when the agent has none, and it goes into both
                // the row and the in-memory map so both stay in step.
                if (AgentSessionId == null || "".equals(AgentSessionId)) {
                    String newSessionId = AgentUtil.generateAgentAuthkey();
                    AgentConstants.agentKeyVsSessionId.put((String) prop.getProperty("monagentKey"), newSessionId);
                    row.set("AGENTSESSIONID", newSessionId);
                }
                row.set("MAC_ADDRESS", (String) prop.getProperty("MACAddress"));
                dobj.updateRow(row);
                // On MSP probes the clone taken before DataAccess.update is the copy that gets
                // sent.
                DataObject updateClone = (DataObject)dobj.clone();
                DataAccess.update(dobj);                
                if(NmsUtil.isMSPProbe){
                	ITOMEEDataTransfer.getInstance().sendData(updateClone, 385, 1, 2);
                }
                // Maps previous status to the recorded event: 1 gives REINSTALLED, 2 gives
                // DEVICE_UP, 3 or 6 give AGENT_UP, and 4 or any other value gives
                // AGENT_COMMUNICATED. Status 5 records nothing.
                String currentStatus="AGENT_COMMUNICATED";
                if(prevAgentObjectState == 1){
                    currentStatus="REINSTALLED";
                }else if(prevAgentObjectState == 2){
                    currentStatus="DEVICE_UP";
                }else if(prevAgentObjectState == 3 || prevAgentObjectState == 6 ){
                    currentStatus="AGENT_UP";
                }else if(prevAgentObjectState == 4 ){
                    currentStatus="AGENT_COMMUNICATED";
                }
                if(prevAgentObjectState!=5){
                    /** If previous status is 'Installed', we should not change the status in AgentObjectStatus. Because, this is new installation. Currently, this status is added in RegisterAgentImpl class itself.*/
                    AgentStatusHandler.updateAgentStatus((String) prop.getProperty("monagentKey"),currentStatus);	
                }
                // A master agent without a MasterAgentDetails row gets one with remarks "--". If
                // that add fails, the method returns false after the AgentObject update has
                // already been stored and before the upgrade entry is removed.
                String isMasterAgent = (String) prop.getProperty("isMasterAgent", "NO");
                if (isMasterAgent.equals("YES")) {
                    SelectQueryImpl sqi1 = new SelectQueryImpl(new Table("MasterAgentDetails"));
                    sqi1.addSelectColumn(new Column("MasterAgentDetails", "*"));
                    Criteria keyCrit1 = new Criteria(new Column("MasterAgentDetails", "AGENTKEY"), (String) prop.getProperty("monagentKey"), 0);
                    sqi1.setCriteria(keyCrit1);
                    DataObject dobj1 = DataAccess.get(sqi1);
                    if (dobj1.size("MasterAgentDetails") < 1) {
                        if (!addMasterAgentObject((String) prop.getProperty("monagentKey"), "--")) {
                            return false;
                        }
                    }
                }
                // The upgrade entry is cleared only after a successful refresh.
                AgentUpgradeHandler.getInstance().removeUpgradeEntry((String) prop.getProperty("monagentKey"));
                updated = true;
            } else {
                AgentLogger.printLog(3, "RegisterAgentImpl::Unable to update the agent object because there is no row matched for the criteria  " + keyCrit + " and properties of request are " + prop);
                updated = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            updated = false;
        }
        return updated;
    }

    /**
     *
     * @param masterAgentKey
     * @param remarks
     * @return boolean
     */
    public boolean addMasterAgentObject(String masterAgentKey, String remarks) {
        // Inserts one MasterAgentDetails row. Any storage exception is printed and reported as
        // false.
        boolean added = false;
        try {
            DataObject dobj = DataAccess.constructDataObject();
            Row row = new Row("MasterAgentDetails");

            row.set("AGENTKEY", masterAgentKey);
            row.set("REMARKS", remarks);
            dobj.addRow(row);
            DataAccess.add(dobj);
            added = true;
        } catch (Exception e) {
            added = false;
            e.printStackTrace();
        }
        return added;
    }

    /**
     * Finds the MOID of the first device whose name contains dnsName or whose IpAddress equals
     * ipAddress or any entry of the comma-separated list. A device name found by serial number
     * replaces dnsName. It returns -1 when nothing matches or the query fails.
     */
    public long fetchMOIDForAgent(String dnsName,String ipAddress,String ipAddressList,String serialNo){
        ResultSet rs=null;
        PreparedStatement stmt = null;
        int index=0;
        // Spaces are stripped before splitting, so "a, b" gives two entries and the IN clause gets
        // three placeholders: one for ipAddress and one per entry. A null or empty list gives no
        // extra placeholders.
        String[] ipAddrList = ipAddressList!= null && !ipAddressList.equals("") ? ipAddressList.replace(" ", "").split(","):new String[0];
        try{
            String devMOName = CustomFieldsDBUtil.getInstance().getMONameUsingSerialNo(serialNo);
            if(devMOName != null){
                dnsName = devMOName;
            }
            String query="select MOID from ManagedObject,TopoObject,opmanagerobject where managedobject.name=topoobject.name and topoobject.name=opmanagerobject.name and (topoobject.name like ? or IpAddress in (?";

            if(ipAddrList.length > 0){
                for(int i=0;i < ipAddrList.length ;i++){
                    query +=",?";
                }
            }
            query += "))";
            stmt = NmsUtil.relapi.getConnectionPool().getConnection().prepareStatement(query);
            // The % on both sides makes this a substring match, so a short name can match several
            // devices, and only the first row is used.
            stmt.setString(++index, "%"+dnsName+"%");
            stmt.setString(++index, ipAddress);
            // Parameters are bound in the same order the placeholders were appended, starting at
            // index 1.
            if(ipAddrList.length > 0){
                for(int i=0;i < ipAddrList.length ;i++){
                    stmt.setString(++index, ipAddrList[i]);
                }
            }
            rs = stmt.executeQuery();
            if(rs!=null && rs.next()){
                return rs.getLong(1);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(rs!=null){rs.close();}
                if(stmt!=null){stmt.close();}
            }catch(Exception e){e.printStackTrace();}
        }
        return -1l;
    }

    /**
     * Builds an OpManagerObject named after monagentDNS with ".agent" appended and stores it with
     * MODBULtil to get its MOID. It then adds the object to the topology and attaches a fixed set
     * of graphs. It returns the MOID as a string, or null if any storage or topology step fails.
     * monagentDNS and osName are removed from moProps along the way.
     */
    public String addDevice(Properties moProps) {
        OpManagerObject mo = null;
        Properties resProps=new Properties();

        if (moProps != null) {
            mo = new OpManagerObject();
            try {
                String fullName = (String) moProps.remove("monagentDNS");
                fullName=fullName+".agent";
                String type = (String) moProps.remove("osName");
                mo.setName(fullName);
                mo.setOwnerName(null);
                mo.setStatusPollEnabled(false);
                mo.setClassname("OpManagerObject");
                mo.setType(type);
                moProps.setProperty("tester", "usertest");
                moProps.setProperty("dnsName",fullName);
                moProps.setProperty("uClass",  "com.adventnet.me.opmee.test.OpmgrAgentTester");
                mo.setEncoding("ISO-8859-1");

                Long moid=null;
                try {
                    moid = MODBUtil.getInstance().addMODetails((ManagedObject) mo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
                // A null MOID means the object was not stored, so no topology object is created.
                if (moid == null) {
                        return null;
                }
                // Read before setProperties, though moProps itself is not changed by that call.
                String category=moProps.getProperty("category");
                mo.setProperties(moProps);
                mo.setMoID(moid);
                mo.setName(fullName);
                if (moProps.getProperty("webNMS") != null) {
                    mo.setWebNMS(moProps.getProperty("webNMS"));
                }
                mo.setStatus(SeverityInfo.getInstance().getClear());
                ((TopoObject)mo).setIsSNMP(false);
                ((TopoObject)mo).setIpAddress(moProps.getProperty("IpAddress"));

                // Category matching ignores case: Workstation becomes Desktop, Server stays
                // Server, and anything else, including null, becomes Unknown.
                if (category!=null && category.equalsIgnoreCase("Workstation")) {
                	mo.setCategory("Desktop");
                }
                else  if (category!=null && category.equalsIgnoreCase("Server")) {
                	mo.setCategory("Server");
                }else {
					mo.setCategory("Unknown");
				}
                try {
                    TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                    topoAPI.addObject(mo);



                    //Adding WMI monitors
                    try {
                        // Each name here must have a graph definition in CustomGraphInfoParser; a
                        // missing one throws and stops the remaining monitors.
                        String[] monitors = {
                                "BytesReceivedPerSec",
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
                                "WMI-DiskUtilization"
                        };
                        for (int i = 0; i < monitors.length; i++) {
                            String graphName = monitors[i];
                            TopoAPI topo = null;
                            Node nodeMO = null;
                            Properties graphProp = null;

                            // Cloned so the port, community and interval changes below do not
                            // alter the shared graph definition.
                            graphProp = (Properties) CustomGraphInfoParser.getInstance().getSingleGraphInfo(graphName).clone();

                            topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                            // The node just added to the topology is looked up by name so its SNMP
                            // port, community and version can be copied into each graph.
                            nodeMO = (Node) topo.getByName(fullName);

                            graphProp.setProperty("port", String.valueOf(nodeMO.getSnmpport()));
                            graphProp.setProperty("community", nodeMO.getCommunity());
                            graphProp.setProperty("snmpVersion", nodeMO.getVersion());

                            // Integer division: a stored interval of 300 becomes 5, and anything
                            // under 60 becomes 0.
                            int interval = Integer.parseInt(graphProp.getProperty(GraphConstants.TIMEINTERVAL));
                            interval = interval / 60;
                            graphProp.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(interval));

                            String policyName = (String) graphProp.getProperty("policyName");

                            DataCollectionForDevice.getInstance().addGraphForDevice(fullName, graphProp);
                        }
                    } catch (Exception ex) {
                        // A graph failure is only printed; the MOID is still returned below.
                        ex.printStackTrace();;
                    }
                    //Addition of WMI monitor ends


                    return String.valueOf(moid);
                } catch (NmsStorageException nse) {
                    nse.printStackTrace();
                }catch(Exception e){
                    e.printStackTrace();
                }

            } catch (Exception xp) {
                xp.printStackTrace();
                resProps.setProperty("result", "Exception while adding Agent Object: " + xp.getMessage());
                return null;
            }
        } else {
            resProps.setProperty("result", "Unable to add agent device");
        }
        return null;
    }

    /**
     * Strips dots and compares the results as integers, returning true when the agent's number is
     * lower. For example, "12.8.100" and "12.8.200" become 128100 and 128200, so the result is
     * true. A non-numeric version, or a number too large for int, prints the error and returns
     * false.
     */
    public boolean checkAgentVersion(String agentVersion) {
        boolean status = false;
        try {
            agentVersion = agentVersion.replaceAll("\\.", "");
            String centralVersion = version.replaceAll("\\.", "");
            int oldVersion = Integer.parseInt(agentVersion);
            int newVersion = Integer.parseInt(centralVersion);
            if (oldVersion < newVersion) {
                status = true;
            } else {
                status = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            status = false;
        }
        return status;
    }

    /**
     * Null or empty versions are ignored. Others are stored without dots, e.g. "12.8.1" as "1281".
     */
    private void addAgentVersionInCache(String agentKey, String agentVersion) {
        if(agentVersion!=null && !agentVersion.equals("")){
            AgentConstants.agentKeyVsVersion.put(agentKey, agentVersion.replace(".", ""));
        }
    }
    
    /**
     * Builds the reply for re-upgrading an agent: its encrypted in-memory session ID, its
     * double-encrypted cached zip password, and the encrypted checksum of tracetcp.exe as TT_CS.
     * Any missing piece is simply omitted. An exception prints and returns whatever was filled in
     * so far.
     */
    public Properties getPropsForReupgrade(String agentKey){
        Properties toRet = new Properties();
        try{
            String sessionID=AgentRemInstaller.getInstance().pocoEncryptString((String)AgentConstants.agentKeyVsSessionId.get(agentKey));
            if(sessionID!=null && !"".equals(sessionID)){
                toRet.setProperty("sessionID", sessionID);
            }
            
            // As in doRegister, a null or empty cached password is only logged, and the reply
            // carries no zipPassword.
            Object zipPassword=ITOMCacheUtil.getInstance().get("AgentZipPassword", agentKey);
            if(zipPassword!=null && !zipPassword.equals("")){
                toRet.setProperty("zipPassword", AgentUtil.pocoDoubleEncryption(zipPassword.toString()));
            }else{
                com.calvodex.opmanager.agent.logger.AgentLogger.printLog(1, " DoRegister :: Unable to get the zip password for the agentKey : "+agentKey+" from cache");

            }
            toRet.setProperty("TT_CS", AgentRemInstaller.getInstance().pocoEncryptString(AgentMsiHandler.getInstance().getExactFileChecksum("tracetcp.exe")));
        }catch(Exception e){
            e.printStackTrace();
        }
        return toRet;
    }
}
