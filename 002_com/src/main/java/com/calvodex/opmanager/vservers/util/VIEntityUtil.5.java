package com.calvodex.opmanager.vservers.util;
import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;
import com.adventnet.me.opmanager.server.util.BulkOperationsUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.discovery.HyperVDiscoveryUtil;
import com.calvodex.opmanager.vservers.discovery.VIDiscoveryUtil;
import com.calvodex.opmanager.vservers.discovery.VmwareInventorySync;
import com.calvodex.opmanager.vservers.events.VIEventUtil;
import com.calvodex.opmanager.vservers.poll.VIThresholdUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class VIEntityUtil {
    private static TopoAPI topoAPI = null;

    /**
     * Re-registers hosts and VMs that were polled through vCenter so they are polled directly.
     * Each entry is handled in its own try, so one bad entity does not stop the others.
     */
    private static void unMapHostMonitorFromVCenter(HashMap unMapHostDetails) {
        ArrayList unMapHosts = new ArrayList();

        Iterator unMapHostProps = unMapHostDetails.keySet().iterator();
        Long entityId = null;
        HashMap hostDetails = null;
        String moName = null, entityType = null;

        Properties updProps = new Properties();
        // Shared by every host in the loop: each one is switched to the host agent's "ha-host"
        // object and marked as no longer polled through a management server.
        updProps.put("MOR_ID", "ha-host");
        updProps.put("MONITORED_FROM_MGMT_SERVER", Boolean.FALSE);
        ArrayList hostIdDnsName = new ArrayList();
        ArrayList vmIdDnsName = new ArrayList();

        while(unMapHostProps.hasNext()) {
            entityId = (Long)unMapHostProps.next();
            hostDetails = (HashMap)unMapHostDetails.get(entityId);
            moName = (String)hostDetails.get("MONAME");
            entityType = (String)hostDetails.get("ENTITY_TYPE");
            // Entries without an MO name are skipped, because there is no MO to re-register for
            // polling.
            if(moName != null) {
                try {
                        // The host is registered with its own MO as agent before its stored status
                        // is updated, and its event task is scheduled last. A failure in any step
                        // skips the rest for that host only.
                        if("HostSystem".equals(entityType)) {
                            hostDetails.put("AGENT_MONAME", moName);
                            String hostDNSName = (String)hostDetails.get("DNSNAME");
                            hostDetails.put("AGENT_DNSNAME", hostDNSName);
                            OpManagerLogger.printLog(1, "[vimonitor.exception] Re-Registering the ESX Host For Polling with self Monitoring MO");
                            registerVMHostForPolling(hostDetails);
                            updateHostSelfMonitoredStatus(entityId, updProps);
                            VIEventUtil.scheduleVIEventMonitorTask(hostDNSName);
                        }
                        else if("VirtualMachine".equals(entityType)) {
                            OpManagerLogger.printLog(1, "[vimonitor.exception] Re-Registering the Virtual Machine For Polling with host agent with self Monitoring "+" :"+moName);
                            registerVMForPolling(moName);
                        }
                }
                catch(Exception eee) {
                    OpManagerLogger.printErr(1, "[vimonitor.exception] Problem with unmapping Virtual Entities Details monitored under Vcenter Agent : "+moName, eee);
                }
            }
            
        }
       
    }

    /**
     * Runs in a fixed order: collect the work, remove API monitors, delete or remap entities, then
     * fix VM categories. Monitors are removed before the entity rows they refer to are deleted.
     */
    private static void deleteVHostDetails(HashMap deleteHostDetails) {
        List monitorDeleteList = new ArrayList();
        Iterator deleteHostProps = deleteHostDetails.keySet().iterator();
        Long entityId = null;
        HashMap hostDetails = null, monitorMap = null;
        String moName = null, hostObjType = null;
        String agentType = null,entityType = null;
        String agtMOName = null;
        Boolean deleteThreshold = Boolean.FALSE;
        ArrayList deleteHosts = new ArrayList();
        ArrayList<Long> updHostsMoid = new ArrayList<Long>();
        ArrayList<Long> updVMMoid = new ArrayList<Long>();

        Properties updateProps = null;
        String entityCategory = null;
        HashMap updtVMMOProps = new HashMap();

        while(deleteHostProps.hasNext()){
            entityId = (Long)deleteHostProps.next();
            hostDetails = (HashMap)deleteHostDetails.get(entityId);
             monitorMap = new HashMap();
            moName = (String)hostDetails.get("MONAME");
            hostObjType = (String)hostDetails.get("OBJ_TYPE");
            agentType = (String)hostDetails.get("AGENT_TYPE");
            entityType = (String)hostDetails.get("ENTITY_TYPE");
            Long moid = (Long)hostDetails.get("MAPPED_MOID");
            // Only ESXServer MOs have VMware API monitors to remove.
            if(moName != null && ("ESXServer".equals(hostObjType))) {
                monitorMap.put("MO_ID", moid);
                monitorMap.put("ENTITY_ID", entityId);
                monitorMap.put("ENTITY_TYPE", entityType);
                monitorMap.put("AGENT_TYPE", agentType);
                
                agtMOName = (String)hostDetails.get("AGENT_MONAME");
                monitorMap.put("AGENT_NAME", agtMOName);
                deleteThreshold = (Boolean)hostDetails.get("DELETE_THRESHOLD");
                monitorMap.put("DELETE_THRESHOLD", deleteThreshold);
                monitorMap.put("NAME", moName);
                monitorDeleteList.add(monitorMap);
            }
            String isVCDelete = (String)hostDetails.get("isVCDelete"); 
            if("HostSystem".equals(entityType)) {
                // A vCenter removal (isVCDelete "YES") deletes the host even when it was monitored
                // through vCenter. Otherwise a vCenter-monitored host is only remapped to -5.
                if("HostSystem".equals(agentType) || "YES".equals(isVCDelete))
                {
                    deleteHosts.add(entityId);
                }
                else if("vCenter".equals(agentType)) {
                    updHostsMoid.add(entityId);
                }

            }
            else if("VirtualMachine".equals(entityType)) {
                
                if("vCenter".equals(agentType))
                { 
                    // VMs already mapped to -5 are skipped, so they are not moved to -4 below. A
                    // null moid is skipped too.
                    if(moid != null && moid.longValue() != -5L)
                        updVMMoid.add(entityId);
                }
            }
            // a virtual machine that is disassociated from its host gets the
            // server category in OpManager
           
            if("VirtualMachine".equals(entityType)) {
                // Without an MO name the VM cannot be found in the topology, so its category
                // cannot be changed.
                if(!(moName != null))
                    continue;
                
                updateProps = new Properties();
                
                entityCategory = (String)hostDetails.get("CATEGORY");
                if("VirtualDevice".equals(entityCategory)) {
                    updateProps.put("CATEGORY", "Server");
                    
                }

                // Only VMs whose category is still VirtualDevice get an entry, so MOs whose
                // category is already set are not checked out.
                if(updateProps.size() > 0) {
                    updtVMMOProps.put(moName , updateProps);
                    
                }
            }
            
        }

        //unregister the API monitors, then delete the hosts
       removeVMwareApiMonitor(monitorDeleteList);
       // Holds the id being deleted so the log names the host that failed. The first failure stops
       // deletion of the remaining hosts in the list, but the remap and category steps below still
       // run.
       Long eId = (long)-1;
       try{
        for(int j = 0; j < deleteHosts.size(); j++) {
            eId = (Long)deleteHosts.get(j);
            deleteVIEntityInfo(eId);
        }
       }
       catch(Exception dexp) {
           OpManagerLogger.printErr(1, "[vimonitor.exception] Exception while Delete VIEntity HostId  : "+eId, dexp);
       }
       // Vcenter-monitored hosts get MO id -5 and vCenter VMs get -4, so the entities are kept but
       // marked as unmapped.
       updateVIEntityMOMap(updHostsMoid, Long.valueOf(-5L));
       updateVIEntityMOMap(updVMMoid, Long.valueOf(-4L));
        //change the categories of the entities
        Iterator updateVMMO = updtVMMOProps.keySet().iterator();
        String updtMO = null;
       while(updateVMMO.hasNext()) {
            updtMO = (String)updateVMMO.next();
            updateProps = (Properties)updtVMMOProps.get(updtMO);
            updateVirtualDeviceMOProps(updtMO, updateProps);
        }
        
    }


    public static void deleteVMDetails(String moName, Long moID) {
        try {
            Map vmMap = VMMonitorDBUtil.getVMProps(moName);
            OpManagerLogger.printLog(4, "[vimonitor.info] VMWARE : DELETION OF VM : name :  "+moName+" and Map : "+vmMap);
            // if no record is found for this VM
            if(vmMap.isEmpty())
                return;
            String vmName = (String)vmMap.get("VM_NAME");
            // Defaults to 1, so a VM whose record has no MARKED_FOR_DELETE flag is deleted
            // outright rather than only remapped to -5.
            int markedForDelete = 1;
            if(vmMap.containsKey("MARKED_FOR_DELETE"))
                markedForDelete = (Integer)vmMap.get("MARKED_FOR_DELETE");
            //take care of unmonitoring entities that are monitored under hyperv devices
            boolean isHyperVM = Boolean.FALSE;
            String hostVendor = (String)vmMap.get("VENDOR_NAME");
            // Any vendor other than VMware counts as Hyper-V. A null vendor is treated as VMware,
            // so the agent DNS name is still looked up.
            if(hostVendor != null && !(hostVendor.indexOf("VMware") != -1))
                isHyperVM = Boolean.TRUE;

            String agtDNSName = "";
            if(!isHyperVM)
                agtDNSName = VICredentialUtil.getVMachineAgentDNSName(moName);
        
            Long vmId = (Long)vmMap.get("VM_ID");
            try {
                if(markedForDelete == 1)
                    VIEntityUtil.deleteVIEntityInfo(vmId);
                else
                    VIEntityUtil.updateVIEntityMOMap(vmId, Long.valueOf(-5L));
                if(isHyperVM)
                    return;
            } catch (Exception exp) {
            
                OpManagerLogger.printErr(1, "[vimonitor.exception] Problem with deleting Virtual Machine ID: "+vmId, exp);
            }
            //delete the threshold objects related to this VM
            VIThresholdUtil.removeThresholdObjects(agtDNSName, moName);
        
            //delete the threshold rules of this VM
            ArrayList<Long> vMoidList = new ArrayList<Long>();
            vMoidList.add(moID);
            VIThresholdUtil.removeVIThreshold(vMoidList, "VirtualMachine", null);
            vMoidList.clear();
            vMoidList = null;
        }
        catch(Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured while deleting vm details : ",ex);
        }
    }

    private static void updateVirtualDeviceMOProps(String vdMoName, Properties updateProps) {
        OpManagerObject opmObj = null;
        try {
            // The TopoAPI handle is looked up lazily once and cached in the static field.
            if(topoAPI == null){
                topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            }
            // checkOut locks the object. The finally block unlocks it on every path once the
            // checkout has returned an object, including the early returns and exceptions.
            opmObj = (OpManagerObject)topoAPI.checkOut(vdMoName, (byte)5);
            if(opmObj == null){
                OpManagerLogger.printLog(1, "[vimonitor.exception] update VirtualDevice MOProps : mo null for "+vdMoName);
                return;
            }
            else {
                boolean updObj = Boolean.FALSE;
                String oldCategory = opmObj.getCategory();
         
                String newCategory = (String)updateProps.get("CATEGORY");
                
                // The category is replaced only while it is still VirtualDevice, so a category set
                // by the user is kept.
                if("VirtualDevice".equals(oldCategory) && newCategory != null) {

                    opmObj.setCategory(newCategory);
                    updObj = Boolean.TRUE;
                }
            
                String objType = (String)updateProps.get("TYPE");
                String oldObjType = opmObj.getType();
                if(objType != null && !objType.equals(oldObjType)) {
                    opmObj.setType(objType);
                    updObj = Boolean.TRUE;
                }

                String objParentKey = (String)updateProps.get("PARENTKEY");
                String oldObjParentKey = opmObj.getParentKey();
                if(objParentKey != null && !objParentKey.equals(oldObjParentKey)) {
                    opmObj.setParentKey(objParentKey);
                    updObj = Boolean.TRUE;
                }

                // The object is written back only if some field actually changed.
                if(updObj)
                    topoAPI.updateObject(opmObj, Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue());
            }
        }
        catch (Exception exp) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on updating new properties for virtualdevice : name : "+vdMoName, exp);
        }
        finally {
            if(opmObj != null) {
                try {
                    topoAPI.unlock(opmObj);
                }
                catch(Exception ex) {
                    OpManagerLogger.printErr(1, "[vimonitor.exception] updateVirtualDeviceMOProps: Error occured on unlocking obj : "+opmObj.getName() , ex);
                }
            }
        }
    }
    

    private static void updateVMCategoryAndParent(String moName, String parentName, String category) {
        OpManagerObject opmObj = null;
        try {
            if(topoAPI == null){
                topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            }
            opmObj = (OpManagerObject)topoAPI.checkOut(moName, (byte)5);
            if(opmObj == null){
                OpManagerLogger.printLog(1, "[vimonitor.exception] UPDATE VM Category and Parent : mo null for "+moName);
                return;
            }
            else {
                String oldCategory = opmObj.getCategory();
                boolean updObj = Boolean.FALSE;

                if("VirtualDevice".equals(oldCategory)) {
                    opmObj.setCategory(category);
                    updObj = Boolean.TRUE;
                }
            
                String oldParentKey = opmObj.getParentKey();
                // A null parent key is compared as empty, so an empty parentName does not cause a
                // needless update.
                if(oldParentKey == null )
                    oldParentKey = "";
           
                // A null parentName always sets and saves the parent key, even if it is already
                // null.
                if(parentName == null || !oldParentKey.equals(parentName)) {
                    opmObj.setParentKey(parentName);
                    updObj = Boolean.TRUE;
                }
           
                if(updObj)
                    topoAPI.updateObject(opmObj, false, true);

                String ipAddress = opmObj.getIpAddress();
                // A VM object without a valid IP address is deleted after the update. The unlock
                // in finally still runs on the object that was checked out.
                if(!VIDiscoveryUtil.isValidIPAddress(ipAddress)) {
                    BulkOperationsUtil bouInst = BulkOperationsUtil.getInstance();
                    boolean deleteStatus = bouInst.deleteObject(moName);
                    OpManagerLogger.printLog(1, "[vimonitor.info] updateVMCategoryAndParent:Delete status of dummy VM : "+moName+" : "+deleteStatus);
                }
            }
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured to change vm category and parent : name : "+moName, ex);
        }
        finally {
            if(opmObj != null) {
                try {
                    topoAPI.unlock(opmObj);
                }
                catch(Exception ex) {
                    OpManagerLogger.printErr(1, "[vimonitor.exception] updateVMCategoryAndParent: Error occured on unlocking obj : "+opmObj.getName() , ex);
                }
            }
        }
        
    }

    public static void clearAllCache(String entityMOName) {
        try {
            VICredentialUtil.clearServiceCache(entityMOName);
            DefaultIdProvider.notifyIDProviders();
        }
        catch(Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured while clearing the cache....",ex);
        }
    }

    public static boolean applyMOType(String moName, String type, String pdParentObj, String category) {
        boolean result = Boolean.FALSE;
        try {
            ApplyDeviceType adt = new ApplyDeviceType();
            adt.applyDeviceType(moName, type, pdParentObj, category);
            result = Boolean.TRUE;
        }
        catch(Exception epx) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] CHANGE VM TYPE : Error occured while changing device type for vm : "+moName, epx);
        }
        return result;
    }
   

    /**
     * True whenever the name resolves to an address; the device is never actually pinged.
     */
    private static boolean isPingable(String devName) {
        boolean pingable = Boolean.FALSE;
        try {
            String ipAddr = InetAddress.getByName(devName).getHostAddress();
            if(ipAddr != null)
                pingable = Boolean.TRUE;
        }
        catch(Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured while ip and dns name check : " + devName, ex);
        }
        return pingable;
    }

    /**
     * Moves an entity's polling from oldDevName to the MO in mapObjProps. Returns "result" as
     * "true"/"false" text and "message" as empty on success, a no-change text, or the mapping
     * error.
     */
    public static Map<String, String> mapWithNewMO(String oldDevName, HashMap mapObjProps) {
        String entityType = (String)mapObjProps.get("entityType");
        String parentId = (String)mapObjProps.get("parentId");
        String entityId = (String)mapObjProps.get("entityId");
        String objMOName = (String)mapObjProps.get("moName");
        Long objMOID = (Long)mapObjProps.get("moid");
        String agentDNSName = (String)mapObjProps.get("agtDNSName");
        String agentMOName = (String)mapObjProps.get("agtMOName");
        // Unboxing throws a NullPointerException outside the try if "ishyperVServer" is missing.
        // The same happens at the next line if objMOName is null.
        boolean isHyperVHost = (Boolean)mapObjProps.get("ishyperVServer");
        String mappingErr = NmsUtil.GetString("webclient.vimonitor.devices.host.mapping.error");

        Map<String, String> resultMap = new HashMap<String, String>();
        boolean resultBool = Boolean.FALSE;
        resultMap.put("result", resultBool+"");
        String returnString = "";

        try {
        
            if("VirtualMachine".equals(entityType))
                mappingErr = NmsUtil.GetString("webclient.vimonitor.devices.vm.mapping.error");

            // If the MO is unchanged, nothing is remapped and result stays "false" with the
            // no-change message.
            if(!objMOName.equals(oldDevName)) {
                // The entity is pointed at the new MO before the old MO's polling is removed. If a
                // later step throws, the mapping is already changed while result is reported as
                // "false".
                VIEntityUtil.updateVIEntityMOMap(new Long(entityId), objMOID);
                //unregister the polling from the earlier MO
                if(oldDevName != null && !oldDevName.trim().equals("")) {
                    if(isHyperVHost) {
                        List list = new ArrayList();
                        list.add(oldDevName);
                        HyperVDiscoveryUtil.getInstance().removeHyperVPolledData(agentDNSName, list);
                    }
                    else {
                        Long oldMOID = MODBUtil.getInstance().getIdForMOName(oldDevName);
                        VIThresholdUtil.removeVIThreshold(oldMOID, entityType, agentMOName, null, new Long(entityId));
                        List<Long> nameList = new ArrayList<Long>();
                        nameList.add(new Long(entityId));
                        Map vmTypeMap = new HashMap(2);
                        vmTypeMap.put(entityType, nameList);
                        VmwareInventorySync.removePolledData(vmTypeMap, agentDNSName);
                    }
                    // The old MO is detached from its parent and set to the Server category; the
                    // call only changes the category if it is still VirtualDevice.
                    VIEntityUtil.updateVMCategoryAndParent(oldDevName, "", "Server");
                }

                //register the entity for polling with this MO
                if(isHyperVHost) {
                    VIEntityUtil.applyMOType(NetWatchUtil.getRealName(agentDNSName, null), "HyperV-VirtualMachine", objMOName, null);
                }
                else {
                    Map discoveredProps = new HashMap();
                    discoveredProps.put("entityType", entityType);
                    discoveredProps.put("entityID", new Long(entityId));
                    discoveredProps.put("agentDnsName", agentDNSName);
                    discoveredProps.put("agentMoName", agentMOName);
                    discoveredProps.put("moID", objMOID);
                    discoveredProps.put("name", objMOName);
                    List deviceList = new ArrayList(2);
                    deviceList.add(discoveredProps);
                    // This default is used only for entity types other than VirtualMachine and
                    // HostSystem. A VM takes its version from its parent host.
                    String hostVersion = "4.0.0";
                    if(entityType.equals("VirtualMachine")) {
                        hostVersion = VIEntityUtil.getHostversion(new Long(parentId));
                    }
                    else if(entityType.equals("HostSystem")) {
                        hostVersion = VIEntityUtil.getHostversion(new Long(entityId));
                        Map<String, Map> hostDSMap = VMMonitorDBUtil.getDatastoreIndexMap(new Long(entityId));
                        Map dsProps = null;
                        HashMap dsDetail = null;
                        // Each datastore of the host is registered against the host's new MO, so
                        // datastore polling follows the host.
                        for(Object key : hostDSMap.keySet()) {
                            dsDetail = (HashMap)hostDSMap.get(key);
                            Long datastoreId = (Long)dsDetail.get("VDATASTORE_ID");
                            dsProps = new HashMap();
                            dsProps.put("entityType",  "Datastore");
                            dsProps.put("entityName", (String)dsDetail.get("DATASTORE_NAME"));
                            dsProps.put("entityID",  datastoreId);
                            dsProps.put("agentDnsName", agentDNSName);
                            dsProps.put("agentMoName", agentMOName);
                            dsProps.put("moID", objMOID);
                            dsProps.put("name", objMOName);
                            deviceList.add(dsProps);
                        }
                    }
                    VmwareInventorySync.registerForPolling(deviceList, hostVersion);
                }
                resultBool = Boolean.TRUE;
                //add the ESX server as a hardware component
                String type = (String)mapObjProps.get("type");
                // Only VMware ESX servers are added as hardware components; Hyper-V hosts are not.
                if(!isHyperVHost && "ESXServer".equals(type)) {
                    String displayName = (String) mapObjProps.get("displayName");
                    HashMap<String, Object> componentMap = new HashMap<String, Object>();
                    componentMap.put("componentMOID", objMOID);
                    componentMap.put("ComponentType", "ESXServer");
                    componentMap.put("ComponentName",displayName);
                    componentMap.put("IsAlarmSuppressed","false");
                    componentMap.put("IsMonitored","true");
                    HardwareSensorUtil.addOrUpdateHardwareComponent(componentMap);
                }
            }
            else {
                OpManagerLogger.printLog(1, "[vimonitor.exception] mapWithNewMO: both the objs are same.. vmMO New : "+objMOName+" vmMO Old : " + oldDevName);
                returnString = NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.nochange");
            }
        }
        catch(Exception ex) 
        {
            OpManagerLogger.printErr(1,"[vimonitor.exception] mapWithNewMO: Error occured while changing MO for: virtualDevice Id:"+entityId+":type:"+entityType,ex);
                returnString = mappingErr;
        }
        resultMap.put("message", returnString);
        resultMap.put("result", resultBool+"");
        return resultMap;
    }
}
