/*
 * Drains a static queue of device maps posted by the NFA, FWA, NCM and SPM modules. For each entry
 * it either adds the device to the OpManager topology and records its module mapping, or updates
 * the display name and vendor of a device that is already mapped. run blocks on the queue's
 * monitor until an entry exists, then dispatches on the entry's "propertyType". The add and update
 * paths both check and update the static ID sets held by DeviceSynchHandler, so they agree on
 * which module IDs are already linked to a managed object.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.me.opmanager.server.SystemPerformanceDetails;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.ExternalObject;
import com.adventnet.me.opmanager.server.discovery.OPMDiscoveryNotifier;
import com.adventnet.me.opmanager.server.discovery.ShallowDiscoveryUtil;
import com.adventnet.me.opmanager.server.sm.SMConfiguration;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.api.handler.NFAAudit;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netutils.fw.util.WebClientUtilities;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;

import java.net.InetAddress;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class DeviceSynchRunnable implements Runnable
{
    /**
     * Static, so every instance shares it; it is both the work list and the wait/notify monitor. A
     * producer has to notify on it while holding its lock to wake the loop. Additions read
     * "module", "id", "ipAddress" and optionally "name", "type", "vendor" and "credentialID";
     * updates read "module", "id", "displayName" and "vendor".
     */
    static LinkedList<Map<String, Object>> deviceQueue = new LinkedList<Map<String, Object>>();
    /**
     * Replaced before every addition; addDeviceToOpm skips a new device whose name or IP address
     * appears in it.
     */
    List ignoreDeviceList = new ArrayList();

    @Override
    public void run()
    {
        // The loop never exits; any exception from one entry is logged and the next entry is
        // processed.
        while (true) {
            try {
                synchronized (deviceQueue)
                {
                    // The emptiness check is repeated after each wake-up, so a spurious wake-up
                    // goes back to waiting instead of polling an empty queue.
                    while (deviceQueue.isEmpty())
                    {
                        deviceQueue.wait();
                    }
                }
                // poll takes the head, so entries are handled in the order they were queued.
                Map<String, Object> deviceMap = deviceQueue.poll();
                OpManagerLogger.printLog(1, "########### deviceQueue " + deviceQueue);
                // A missing "propertyType" throws a NullPointerException, which the catch below
                // logs, and the entry is dropped; values other than the two handled are ignored.
                String propertyType = deviceMap.get("propertyType").toString();
                OpManagerLogger.printLog(1, "########### deviceMap " + deviceMap);
                if (propertyType.equals("DeviceAddition")){
                    // The ignored-device list is reloaded for each addition, so devices ignored
                    // since the last entry are also skipped.
                    this.ignoreDeviceList = ShallowDiscoveryUtil.getInstance().getAllIgnoredDevices();
                    addDeviceToOpm(deviceMap);
                } else if(propertyType.equals("updateDeviceDetails")){
                    updateDeviceDetailsInOpm(deviceMap);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                OpManagerLogger.printErr(1, "Exception occured while add mo  from other module ", ex);
            }
        }
    }
    
    /**
     * Update Device Details From Other Module
     */
    private void updateDeviceDetailsInOpm(Map<String, Object> deviceMap) throws Exception {
        String module = (String) deviceMap.get("module");
        Object deviceID = deviceMap.get("id");
        // Updates apply only to IDs already in the module's mapping set. The NFA ID is parsed as
        // an Integer from its text, while FWA, NCM and SPM IDs must already be Long objects for
        // the casts below to succeed.
        if(deviceID == null){
            OpManagerLogger.printLog(1, "Update device details failed. DeviceID is null - " + module);
            return;
        } else if("NFA".equals(module) && !DeviceSynchHandler.nfaDevices.contains(Integer.parseInt(deviceID.toString())) ||
           "FWA".equals(module) && !DeviceSynchHandler.fwaDevices.contains((Long)deviceID) ||
           "NCM".equals(module) && !DeviceSynchHandler.ncmDevices.contains((Long)deviceID) ||
           "SPM".equals(module) && !DeviceSynchHandler.spmDevices.contains((Long)deviceID))
        {
           OpManagerLogger.printLog(1, "Device details from " + module + " with deviceId " + deviceID + " is not updated in Opmanager. Reason - Device mapping not available.");
           return;
        }
        
        // Resolves the module ID to the managed object's NAME through the module's mapping table;
        // null means no mapping row or a failed query.
        String deviceName = getDeviceName(module,deviceID);
        if(deviceName == null){
            OpManagerLogger.printLog(1, "Update device details failed for " + module + ". Reason - unable to get device details for deviceID - " + deviceID);
            return;
        }
        
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject mo = null;
        try {
            // The finally block unlocks mo whenever it was fetched, so the object is released
            // whether the update succeeds or throws.
            mo = (OpManagerObject) topoAPI.getByName(deviceName);
            String displayName = (String)deviceMap.get("displayName");
            // Only fields present in the map are changed; an absent displayName or vendor leaves
            // the stored value as it is.
            if(displayName != null){
                mo.setDisplayName(displayName);
            }
            String vendor = (String)deviceMap.get("vendor");
            if(vendor != null){
                Long vendorID = GraphInfoDBUtil.getInstance().getVendorID(vendor);
                // A vendor name that resolves to no ID leaves the current vendor unchanged.
                if (vendorID != null) {
                    mo.setVendorID(vendorID);
                }
            }
            topoAPI.updateObject(mo, true, false);
        } finally {
            try {
               if (mo != null) {
                  topoAPI.unlock(mo);
               }
           }
           catch(Exception ex) {
               ex.printStackTrace();
           }
        }
    }
    
    /**
     * Get Device Name from corresponding Device Mapping table
     */
    private String getDeviceName(String moduleName, Object deviceID) {
        // Each module has its own mapping table and key column: ROUTERID for NFA, RESOURCEID for
        // FWA and NCM, CONFIGID for SPM. deviceID is appended as text, and the NAME of the first
        // matching row is returned.
        ResultSet rs = null;
        try{
            String qry = null;
            if (moduleName.equals("NFA")) {
                qry = "Select NAME from ManagedObject mo inner join OPMToNFAMapping nfa on mo.MOID=nfa.MOID where nfa.ROUTERID=" + deviceID;
            } else if (moduleName.equals("FWA")) {
                qry = "Select NAME from ManagedObject mo inner join OPMToFWAMapping fwa on mo.MOID=fwa.MOID where fwa.RESOURCEID=" + deviceID;
            } else if (moduleName.equals("NCM")) {
                qry = "Select NAME from ManagedObject mo inner join OPMToNCMMapping ncm on mo.MOID=ncm.MOID where ncm.RESOURCEID=" + deviceID;
            } else if (moduleName.equals("SPM")) {
                qry = "Select NAME from ManagedObject mo inner join OPMToSPMMapping spm on mo.MOID=spm.MOID where spm.CONFIGID=" + deviceID;
            }
            rs = NmsUtil.relapi.query(qry);
            // No mapping row gives null, which the caller logs as a failed update.
            if (!rs.next()) {
                return null;
            }
            return rs.getString(1);
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null return, so the result set is always
            // closed.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
    }
    
    /**
     * Add Device To Opmanager From Other Module
     */
    private void addDeviceToOpm(Map<String, Object> deviceMap) throws Exception
    {
        String module = (String) deviceMap.get("module");
        Object deviceID = deviceMap.get("id");
        // This is the reverse of the update check: an ID that is already mapped is not added
        // again. NFA IDs are parsed from text here, while the other modules need Long objects.
        if("NFA".equals(module) && DeviceSynchHandler.nfaDevices.contains(Integer.parseInt(deviceID.toString()))
           || "FWA".equals(module) && DeviceSynchHandler.fwaDevices.contains((Long)deviceID) 
           || "NCM".equals(module) && DeviceSynchHandler.ncmDevices.contains((Long)deviceID)
           || "SPM".equals(module) && DeviceSynchHandler.spmDevices.contains((Long)deviceID)){
            OpManagerLogger.printLog(1, "Device from " + module + " with deviceId " + deviceID + " is not added to Opmanager. Reason - Device mapping already exists.");
            return;
        }
        // This is a static flag on DiscoveryUtil, re-read from system settings for each addition
        // and forced to false for the listed editions. It also decides which object type is built
        // and which casts are used below.
        DiscoveryUtil.discoverExternalNode = "true".equalsIgnoreCase((String) OpManagerServerUtil.systemSettingsProps.get("DISCOVER_EXTERNAL_NODE"));
        if (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE || NmsUtil.isNCM ||NmsUtil.isNCMEE || NmsUtil.isFWA || NmsUtil.isFWADistributed|| NmsUtil.isOpUtils)
        {
            DiscoveryUtil.discoverExternalNode = false;
        }
        String ipAddress = (String)deviceMap.get("ipAddress");
        // An existing managed object with this IP is reused; only the mapping and credential steps
        // below run for it.
        Long moID = OpManagerDBUtil.getInstance().getMOIDForIP(ipAddress);
        if (moID == null) {
            ManagedObject  mo = null;
            if (DiscoveryUtil.discoverExternalNode) {
                mo = new ExternalObject();
            }
            else {
                mo = new OpManagerObject();
            }
            // The name defaults to the IP address; dnsName keeps this unsuffixed value even if a
            // probe suffix is added later.
            String name = deviceMap.get("name") == null?ipAddress:(String)deviceMap.get("name");
            String dnsName = name;
            // Returning here records neither a managed object nor a module mapping.
            if (this.ignoreDeviceList.contains(name) || this.ignoreDeviceList.contains(ipAddress)) {
                return;
            }
            if (DiscoveryUtil.discoverExternalNode && (DiscoveryUtil.isExternalNode(ipAddress) || DiscoveryUtil.isExternalNode(name))) {
                return;
            }
            if (NmsUtil.getServerRole() == 2) {
                long probeID = NmsUtil.getBatch_StartID();
                name += "." + String.valueOf(probeID);
                mo.setProbeID(probeID);
                mo.setSiteID(DBServer.topodb.getSiteID());
            }
            mo.setName(name);
            if (DiscoveryUtil.discoverExternalNode) {
                ((ExternalObject)mo).setName(name);
                ((ExternalObject)mo).setIPAddress(ipAddress);
            }
            else {
                ((OpManagerObject)mo).setCategory("Unknown");
                ((OpManagerObject)mo).setDnsName(dnsName);
                ((OpManagerObject)mo).setPollUsingIPAddress(OpManagerServerUtil.systemSettingsProps.get("POLL_USING_IPADDRESS").toString());
                ((OpManagerObject)mo).setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
                ((TopoObject)mo).setIsSNMP(false);
            }
            // New devices are added unmanaged, with status polling disabled and no owner.
            mo.setOwnerName(null);
            mo.setStatusPollEnabled(false);
            mo.setManaged(false);
            String type = (String)deviceMap.get("type");
            if(type != null){
                mo.setType(type);
            } else {
                mo.setType("Unknown");
            }
            // vendorID is added only when the vendor name resolves to an ID.
            Properties moProps = new Properties();
            moProps.setProperty("displayName", dnsName);
            moProps.setProperty("tester", "usertest");
            moProps.setProperty("ipAddress", ipAddress);
            moProps.setProperty("uClass", "com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
            String vendor = (String)deviceMap.get("vendor");
            if(vendor != null){
                Long vendorId  = GraphInfoDBUtil.getInstance().getVendorID(vendor);
                if (vendorId != null) {
                    moProps.setProperty("vendorID", vendorId + "");
                }
            }
            mo.setProperties(moProps);
            TopoAPI topoApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            // The MoID is read after addObject for the audit entry, the NFA audit, the mapping row
            // and the credential map.
            topoApi.addObject(mo);
            Properties threadLocalProps = (Properties)APIThreadLocal.get();
            Properties auditProps = new Properties();
            Map auditOperations = OpManagerServerUtil.auditOperations;
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.adddevice") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", mo.getMoID());
            auditProps.put("DESCRIPTION", "Device Name: "  + mo.getName() + " is added to OPManager from " + module + " module");
            auditProps.put("LEVEL", 3);
            // The logged-in user name and local host name are filled in only when the thread-local
            // properties are absent or contain neither USERNAME nor CLIENTADDRESS.
            if (threadLocalProps == null || ((threadLocalProps != null) && (!threadLocalProps.containsKey("USERNAME") && !threadLocalProps.containsKey("CLIENTADDRESS")))) {
                auditProps.put("USERNAME", WebClientUtilities.getLoggedInUserName());
                auditProps.setProperty("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
            }
            AuditUtil.getInstance().auditEntry(auditProps);
            DiscoveryAPI.println("Device added to OpManager from '" + module + "' module: Device Name: " + mo.getName() + ", Display Name: " + mo.getDisplayName());
            if ("NFA".equalsIgnoreCase(module)) {
                // Unlike the parse in the mapping check, this cast needs the NFA ID to be an
                // Integer object.
                addAuditDetails(mo.getMoID(),(Integer) deviceID);
            }
            if (!DiscoveryUtil.discoverExternalNode) {
                // Non-external devices get a default interface on their IP address with mask
                // 255.255.255.0.
                OpManagerDBUtil.getInstance().addDefaultInterface(name, ipAddress, "255.255.255.0");
            }
            moID = mo.getMoID();
            mo.setMoID(moID);
            if (DiscoveryUtil.discoverExternalNode) {
                // External devices are registered by name, including any probe suffix, in
                // DiscoveryUtil's shared maps.
                DiscoveryUtil.deviceMoidMap.put(name, moID);
                DiscoveryUtil.externalDevices.put(name, ipAddress);
            }
            OpManagerLogger.printLog(1, "Added MO for " + ipAddress + "  from module " + module);
        }else{
            OpManagerLogger.printLog(1, "*********** device (" + ipAddress + ") already exists in OPM");
        }
        // Runs for both new and already existing devices. It stores the mapping row and adds the
        // ID to the in-memory set, so later additions skip this ID and updates accept it.
        switch(module){
            case "NFA":
                new OPMDiscoveryNotifier().addOPMToNFAMapping(moID, (Integer)deviceID);
                DeviceSynchHandler.nfaDevices.add((Integer)deviceMap.get("id"));
                SystemPerformanceDetails.getInstance().updateModuleStatusInCache("NFAFlowRate", SMConfiguration.CONFIGURED);
                NetFlowUtil.getInstance().defaultSNMP(ipAddress);
                break;
            case "FWA":
                new OPMDiscoveryNotifier().addOPMToFWAMapping(moID, (Long)deviceID);
                DeviceSynchHandler.fwaDevices.add((Long)deviceMap.get("id"));
                SystemPerformanceDetails.getInstance().updateModuleStatusInCache("FWALogsRate", SMConfiguration.CONFIGURED);
                break;
            case "NCM":
                // An empty NCM set is first loaded through DeviceSynchHandler before this ID is
                // added to it.
                if(DeviceSynchHandler.ncmDevices.isEmpty()){
                    DeviceSynchHandler.getInstance().loadNCMDevices();
                }
                new OPMDiscoveryNotifier().addOPMToNCMMapping(moID, (Long)deviceID);
                DeviceSynchHandler.ncmDevices.add((Long)deviceMap.get("id"));
                SystemPerformanceDetails.getInstance().updateModuleStatusInCache("NCMBackupRate", SMConfiguration.CONFIGURED);
                break;
            case "SPM":
                // The SPM set follows the same rule: it is loaded first when empty.
                if(DeviceSynchHandler.spmDevices.isEmpty()){
                    DeviceSynchHandler.getInstance().loadSPMDevices();
                }
                new OPMDiscoveryNotifier().addOPMToSPMMapping(moID.longValue(), ((Long)deviceID).longValue());
                DeviceSynchHandler.spmDevices.add((Long)deviceMap.get("id"));
                break;
        }
        OpManagerLogger.printLog(4," credential ID "+deviceMap.get("credentialID"));
        // A credential is linked only when "credentialID" is present, and it must be a Long.
        if(deviceMap.get("credentialID") != null){
            DiscoveryUtil.getInstance().addToSNMPCredentialMap(moID, (Long)deviceMap.get("credentialID"));
        }
    }
    
    /**
     * Writes one NFA add-device audit, then one manage-interface audit for each entry in
     * NFAAudit's new-interface list for this router. The list is read while holding
     * NFAAudit.newInterfaceList's lock, and the message depends on isWlcrID. Exceptions are only
     * printed, so a failed audit does not abort the addition.
     */
    private void addAuditDetails(Long moID, Integer rID) {
        try {
            NFAAudit.getInstance().putAudit("webclient.audit.nfa.addDevice",moID,"FlowReceived",3,"SYSTEM","localhost","");
            HashMap<Integer, List<Integer>> interfaceList = NFAAudit.getNewInterfaceList();
            synchronized (NFAAudit.newInterfaceList) {
                if (interfaceList.containsKey(rID)) {
                    ArrayList<String> intf = (ArrayList)interfaceList.get(rID);
                    int count = 0;
                    String message = NetFlowUtil.isWlcrID(rID) ? "AccesspointAdded":"webclient.license.newintf";
                    while (count < intf.size()) {
                        String snmp_descr = intf.get(count);
                        NFAAudit.getInstance().putAudit("webclient.audit.nfa.manageInterface",moID,message,3,"SYSTEM","localhost",snmp_descr);
                        ++count;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
