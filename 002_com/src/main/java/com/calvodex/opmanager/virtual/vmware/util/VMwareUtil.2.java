package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.vmware.events.VMwareEventUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that look up vCenter, host and virtual machine records and
 * their event mappings, and turn those records into plain maps for the rest
 * of the application.
 */
public class VMwareUtil {

        /**
         * Builds the key that identifies a host, virtual machine or datastore. A null or empty
         * property map gives null, and so does any other entity type. Missing parts become "-1",
         * so a host with no UUID gets "-1" and a VM with neither UUID gets "-1:-1".
         */
        public static String getEntityUniqueKey(String entityType,Map<String,Object> deviceProp) {

        String key = null;
        if(deviceProp==null || deviceProp.isEmpty()){
            return key;
        }
        // placeholder used for any part of the key that is not known
        String noKey = "-1";
        if("HostSystem".equals(entityType)) {
            if(deviceProp.containsKey("UUID")) {
                key = (String)deviceProp.get("UUID");
            }else{
                key=noKey;
            }
        }else if("VirtualMachine".equals(entityType)) {
            if(deviceProp.containsKey("UUID")) {
                key = (String)deviceProp.get("UUID");
            }else{
                key=noKey;
            }

            // A VM key always has two parts joined by ":", for example "abc:def" from UUID "abc"
            // and INSTANCE_UUID "def". Because the second part is appended even when the first is
            // "-1", keys from different VMs stay the same shape.
            if(deviceProp.containsKey("INSTANCE_UUID")) {
                key = key+":"+(String)deviceProp.get("INSTANCE_UUID");
            }else{
                key = key+":"+noKey;
            }

        }else if("Datastore".equals(entityType)) {
            if(deviceProp.containsKey("UUID")) {
                // The datastore key is the UUID plus ENTITY_REFID, with no "-1" fallback for the
                // second part. A missing ENTITY_REFID therefore gives the text "null" after the
                // colon, for example "abc:null".
                key = (String)deviceProp.get("UUID");
                key = key+":"+(String)deviceProp.get("ENTITY_REFID");
            }else{
                key=noKey;
            }
        }

        return key;

    }

    /**
     * Returns a map from event name to a detail map holding SEVERITY and USER_BASED for the events
     * mapped to this vCenter. On an empty result or any exception it returns the shared immutable
     * empty map, so callers must not add to it.
     */
    public static Map<String,Map> getvCenterDesiredEvents(Long vcId){
        try{
            DataObject vcEventsDO= VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vcId);
            if (!vcEventsDO.isEmpty()) {
                Map<String,Map> eventDetails=new HashMap<>(vcEventsDO.size("VwEventMapping"));
                Iterator eventsIterator =vcEventsDO.getRows("VwEventMapping");

                while(eventsIterator.hasNext()){
                    Map detail=new HashMap<>(2);
                    Row r=(Row)eventsIterator.next();

                    String sev=(String)r.get("SEVERITY");
                    Long eveId=(Long)r.get("EVENT_ID");
                    detail.put("SEVERITY",sev);
                    Criteria eveCrit=new Criteria(new Column("VwEventTemplate", "EVENT_ID"), eveId, 0);
                    Iterator iter=vcEventsDO.getRows("VwEventTemplate", eveCrit);
                    // A mapping row with no matching template is skipped, so the result can have
                    // fewer entries than there are mapping rows. Two templates with the same name
                    // collapse into a single entry, and the last one read wins.
                    if(iter.hasNext()){
                        Row eR=(Row)iter.next();
                        String eveName=(String)eR.get("EVENT_NAME");
                        // Unboxing here throws if USER_BASED is null. The catch below then
                        // discards every event read so far and returns the empty map.
                        boolean isUserDefined=(Boolean)eR.get("USER_BASED");
                        detail.put("USER_BASED",isUserDefined);
                        eventDetails.put(eveName,detail);
                    }
                }
                return eventDetails;
            }
        }catch(Exception e){e.printStackTrace();}
        return Collections.EMPTY_MAP;
    }

    /**
     * Reads VCENTER_ID from the first VwVCENTERPROPS row for the managed object name. Returns null
     * when there is no data or when a lookup fails, so callers must check for null.
     */
    public static Long getvCenterId(String moName){
        try{
            DataObject vcDO=VMwareDBUtil.getInstance().getVCenterPropsDO(moName);

            if(vcDO==null || vcDO.isEmpty()){return null;}

            Iterator vcIter=vcDO.getRows("VwVCENTERPROPS");
            if(!vcIter.hasNext()){return null;}
            Row vcR=(Row)vcIter.next();
           return (Long)vcR.get("VCENTER_ID");

        }catch(Exception e){e.printStackTrace();return null;}

    }
    /**
     * Collects DNSNAME, the vCenter settings and DISPLAYNAME into one map. Each table is read on
     * its own, so any of these groups may be absent from the result. Returns the immutable empty
     * map when no data is found or a lookup fails.
     */
    public static Map getvCenterProps(String moName){

        try{
            DataObject vcDO=VMwareDBUtil.getInstance().getVCenterPropsDO(moName);
            if(vcDO==null ||  vcDO.isEmpty()){return Collections.EMPTY_MAP;}

            Map toRet=new HashMap(2);


            Iterator vcDOIter=vcDO.getRows("Node");
            if(vcDOIter.hasNext())
            {
                Row nodeR=(Row)vcDOIter.next();
                toRet.put("DNSNAME",(String)nodeR.get("DNSNAME"));
            }

            Iterator vcIter=vcDO.getRows("VwVCENTERPROPS");
            if(vcIter.hasNext())
            {
                Row vcR=(Row)vcIter.next();
                toRet.put("VCENTER_ID",(Long)vcR.get("VCENTER_ID"));
                toRet.put("SCAN_INTERVAL",(Long)vcR.get("SCAN_INTERVAL"));
                toRet.put("DISPLAYNAME_AS_ENTITYNAME",(Boolean)vcR.get("DISPLAYNAME_AS_ENTITYNAME"));
                toRet.put("RAISE_ENTITY_ALERTS",(Boolean)vcR.get("RAISE_ENTITY_ALERTS"));
            }

            Iterator moIter=vcDO.getRows("ManagedObject");
            if(moIter.hasNext())
            {
                Row moR=(Row)moIter.next();
                toRet.put("DISPLAYNAME",(String)moR.get("DISPLAYNAME"));
            }

            return toRet;

        }catch(Exception e){e.printStackTrace();}

        return Collections.EMPTY_MAP;
    }

   /**
    * Each entity is updated on its own. A failure for one entity is printed and the loop moves on,
    * so a partial update is possible. A null map throws before the loop starts.
    */
   public static void updateEntityNames(Map<Long,String> entityNameMap){
        if(entityNameMap.isEmpty()){return;}

       for (Long entityId : entityNameMap.keySet()) {
           try{
                VMwareDBUtil.getInstance().updateEntityName(entityId, entityNameMap.get(entityId));
           }catch(Exception e){e.printStackTrace();}
       }

    }
    public static void updateEntityProperties(Long entityId,String entType, Map newProps) throws Exception{

        VMwareDBUtil.getInstance().updateEntityProperties(entityId, entType, newProps);



    }
    /**
     * Returns null both when no VM data exists and when a lookup fails, so callers cannot tell
     * these cases apart.
     */
    public static HashMap getVirtualMachineConfigProps(String moName){
        try{
             DataObject vmDO = VMwareDBUtil.getVirtualMachineMODO(moName);
            if (vmDO == null || vmDO.isEmpty()) {
                return null;
            }
            Iterator vmIter = vmDO.getRows("VwVMProps");
            if (!vmIter.hasNext()) {
                return null;
            }
            Row vmRow = (Row) vmIter.next();
            return getVMRowConfigProps(vmRow);

        }catch(Exception e){e.printStackTrace();}
        return null;
    }


    /**
     * Builds one property map per VM on the host. ENTITY_NAME is added when an entity mapping
     * exists, and MO_NAME, IPADDRESS and DISPLAYNAME are added only when the mapping has a
     * positive MOID with a matching managed object. Rows that are not VwVMProps are skipped. Any
     * exception throws away the partial list and returns the immutable empty list.
     */
    public static List<HashMap> getHostVirtualMachinesDetails(Long vhId) {
        try {
            DataObject vmDO = VMwareDBUtil.getVHostMappedVirtualMachineDO(vhId);
            if (vmDO == null || vmDO.isEmpty()) {
                return Collections.EMPTY_LIST;
            }
            Iterator vmIter = vmDO.getRows("VwVMProps");
            List<HashMap> toRet = new ArrayList<>(10);
            while (vmIter.hasNext()) {
                Row vmRow = (Row) vmIter.next();
                HashMap prop = getVMRowConfigProps(vmRow);
                if (prop == null || prop.isEmpty()) {
                    continue;
                }
                Long vmId = (Long) prop.get("VM_ID");

                Criteria vmCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), vmId, 0);
                Iterator entityIter = vmDO.getRows("VwENTITYMOMAPPING", vmCrit);
                if (entityIter.hasNext()) {
                    Row eRow = (Row) entityIter.next();

                    Long moid = (Long) eRow.get("MOID");

                    String entName = (String) eRow.get("ENTITY_NAME");
                    prop.put("ENTITY_NAME", entName);

                    if (moid != null && moid > 0) {

                        Criteria moCrit = new Criteria(new Column("ManagedObject", "MOID"), moid, 0);
                        Iterator moIter = vmDO.getRows("ManagedObject", moCrit);
                        if (moIter.hasNext()) {
                            Row r = (Row) moIter.next();
                            String moName = (String) r.get("NAME");
                            prop.put("MO_NAME", moName);

                            HashMap moProp=getMOProps(moName);
                            if(!moProp.isEmpty()){
                                // Device cache values are added last, so they overwrite any keys
                                // of the same name already in prop.
                                prop.putAll(moProp);
                            }
                        }
                    }
                }

                toRet.add(prop);

            }

            return toRet;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return Collections.EMPTY_LIST;
    }
    /**
     * Gives IPADDRESS and DISPLAYNAME from the device cache. It never returns null: if the device
     * is missing or a lookup fails, the map is simply empty.
     */
    private static HashMap getMOProps(String moName){

        HashMap toRet=new HashMap(2);
        try{

            DeviceCache opmObj = DeviceCacheHandler.getInstance().getDevice(moName);
            if (opmObj != null) {
                toRet.put("IPADDRESS", opmObj.getIpAddress());
                toRet.put("DISPLAYNAME", opmObj.getDisplayName());
            }

        }catch(Exception e){e.printStackTrace();}

        return toRet;
    }
    /**
     * Same assembly as getHostVirtualMachinesDetails, but it covers all VMs under a vCenter
     * instead of one host.
     */
    public static List<HashMap> getVcenterVirtualMachinesDetails(Long vCenterId){
        try{
            DataObject vmDO=VMwareDBUtil.getVCenterMappedVirtualMachineDO(vCenterId);
            if(vmDO == null || vmDO.isEmpty()){return Collections.EMPTY_LIST;}

            Iterator vmIter = vmDO.getRows("VwVMProps");
            List <HashMap>  toRet = new ArrayList<>(10);
            while(vmIter.hasNext()){
                Row vmRow=(Row)vmIter.next();
                HashMap prop = getVMRowConfigProps(vmRow);
                if(prop==null || prop.isEmpty()){continue;}
                Long vmId=(Long)prop.get("VM_ID");

                Criteria vmCrit=new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"), vmId, 0);
                Iterator entityIter =vmDO.getRows("VwENTITYMOMAPPING", vmCrit);
                if(entityIter.hasNext()){
                    Row eRow=(Row)entityIter.next();

                    Long moid=(Long)eRow.get("MOID");

                    String entName =(String)eRow.get("ENTITY_NAME");
                    prop.put("ENTITY_NAME",entName);

                    if(moid!=null && moid>0){

                        Criteria moCrit=new Criteria(new Column("ManagedObject","MOID"), moid, 0);
                        Iterator moIter=vmDO.getRows("ManagedObject",moCrit);
                        if(moIter.hasNext()){
                            Row r= (Row) moIter.next();
                            String moName=(String)r.get("NAME");
                            prop.put("MO_NAME",moName);

                            HashMap moProp=getMOProps(moName);
                            if(!moProp.isEmpty()){
                                prop.putAll(moProp);
                            }
                        }
                    }
                }

                toRet.add(prop);

            }

            return toRet;
        }catch(Exception ex){ex.printStackTrace();}

        return Collections.EMPTY_LIST;

    }


    /**
     * Copies one VwVMProps row into a map. It returns null for a null row or a row from another
     * table. Size values become unit strings, for example 2048 becomes "2048MB" and 2400 becomes
     * "2400MHz", and a null size gives "nullMB".
     */
    private static HashMap getVMRowConfigProps(Row vmRow){
        if(vmRow==null){return null;}
        try{
            String table=vmRow.getOriginalTableName();
            if(table==null || !table.equals("VwVMProps")){return null;}

            HashMap toRet=new HashMap(15);
            toRet.put("VM_POWERSTATE",(String)vmRow.get("VM_POWERSTATE"));
            toRet.put("VM_CONNECTIONSTATE",(String)vmRow.get("VM_CONNECTIONSTATE"));
            toRet.put("UUID",(String)vmRow.get("UUID"));
            toRet.put("INSTANCE_UUID",(String)vmRow.get("INSTANCE_UUID"));
            toRet.put("OS_NAME",(String)vmRow.get("OS_NAME"));
            toRet.put("VM_ID",(Long) vmRow.get("VM_ID"));
            toRet.put("VHOST_ID",(Long) vmRow.get("VHOST_ID"));
            toRet.put("PATH_NAME",(String) vmRow.get("PATH_NAME"));
            toRet.put("TOOLS_VERSION",(String) vmRow.get("TOOLS_VERSION"));
            toRet.put("MEMORY_MB",(Integer)vmRow.get("MEMORY_MB")+"MB");
            toRet.put("MEM_OVERHEAD_MB",(Long)vmRow.get("MEM_OVERHEAD_MB")+"MB");
            toRet.put("MAX_CPU_MHZ",(Integer)vmRow.get("MAX_CPU_MHZ")+"MHz");
            toRet.put("MAX_MEMORY_MB",(Integer) vmRow.get("MAX_MEMORY_MB")+"MB");
            toRet.put("NUM_VCPU",(Integer) vmRow.get("NUM_VCPU"));
            toRet.put("NUM_VDISK",(Integer) vmRow.get("NUM_VDISK"));
            toRet.put("NUM_ETHERNET",(Integer) vmRow.get("NUM_ETHERNET"));
            toRet.put("VM_BOOTUPTIME",(Timestamp) vmRow.get("VM_BOOTUPTIME"));
            

            return toRet;
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    /**
     * Returns the host properties for the first VwHOSTPROPS row. Returns null when there is no
     * data or a lookup fails.
     */
    public static HashMap getVMwareHostDetails (String moName){
        try{

            DataObject hostDO=VMwareDBUtil.getHostSystemMODO(moName);
            if(hostDO == null || hostDO.isEmpty()){return null;}

            Iterator hostIter=hostDO.getRows("VwHOSTPROPS");
            if(!hostIter.hasNext()){return null;}

            Row hostRow=(Row)hostIter.next();

            return getVHostRowConfigProps(hostRow);

        }catch(Exception e){e.printStackTrace();}
        return null;
    }
    /**
     * Builds one property map per host under the vCenter, with the same entity and managed-object
     * enrichment as the VM lists.
     */
    public static List<HashMap> getVcenterHostDetails (Long vCenterId){
        try{
           DataObject hostDO=VMwareDBUtil.getVCenterMappedVHostDO(vCenterId);
            if(hostDO == null || hostDO.isEmpty()){return Collections.EMPTY_LIST;}

            Iterator hostIter = hostDO.getRows("VwHOSTPROPS");
            List<HashMap> toRet=new ArrayList<>(10);
            while (hostIter.hasNext()) {
                Row hostRow = (Row) hostIter.next();
                HashMap prop=getVHostRowConfigProps(hostRow);
                if(prop==null || prop.isEmpty()){continue;}
                Long hostId=(Long)prop.get("VHOST_ID");
                Criteria hostCrit=new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"), hostId, 0);
                Iterator  entityIter =hostDO.getRows("VwENTITYMOMAPPING", hostCrit);
                if(entityIter.hasNext()){
                    Row eRow=(Row)entityIter.next();

                    Long moid=(Long)eRow.get("MOID");

                    String entName =(String)eRow.get("ENTITY_NAME");
                    prop.put("ENTITY_NAME",entName);

                    if(moid!=null && moid>0){

                        Criteria moCrit=new Criteria(new Column("ManagedObject","MOID"), moid, 0);
                        Iterator moIter=hostDO.getRows("ManagedObject",moCrit);
                        if(moIter.hasNext()){
                            Row r= (Row) moIter.next();
                            String moName=(String)r.get("NAME");
                            prop.put("MO_NAME",moName);

                            HashMap moProp=getMOProps(moName);
                            if(!moProp.isEmpty()){
                                prop.putAll(moProp);
                            }
                        }
                    }
                }

                toRet.add(prop);

            }

            return  toRet;

        }catch(Exception ex){ex.printStackTrace();}
        return Collections.EMPTY_LIST;
    }
    /**
     * Copies one VwHOSTPROPS row into a map. CPU speed gets the suffix "Mhz", written in this
     * exact case, and memory gets "MB". Maintenance mode is turned into "ON" or "OFF".
     */
    private static HashMap getVHostRowConfigProps(Row hostRow){
        if(hostRow==null){return null;}

        try{
            String table=hostRow.getOriginalTableName();
            if(table==null || !table.equals("VwHOSTPROPS")){return null;}

            HashMap toRet =new HashMap(20);
            toRet.put("VHOST_ID",(Long) hostRow.get("VHOST_ID"));
            toRet.put("VCENTER_ID",(Long) hostRow.get("VCENTER_ID"));
            toRet.put("VENDOR_NAME",(String) hostRow.get("VENDOR_NAME"));
            toRet.put("UUID",(String) hostRow.get("UUID"));
            toRet.put("BUILD_INFO",(String) hostRow.get("BUILD_INFO"));
            toRet.put("OS_TYPE",(String) hostRow.get("OS_TYPE"));
            toRet.put("HARDWARE_VENDOR",(String) hostRow.get("HARDWARE_VENDOR"));
            toRet.put("HARDWARE_MODEL",(String) hostRow.get("HARDWARE_MODEL"));
            toRet.put("CPU_MODEL",(String) hostRow.get("CPU_MODEL"));
            Integer   cpuSpeed=(Integer) hostRow.get("CPU_SPEED_MHZ");
            toRet.put("CPU_SPEED_MHZ",cpuSpeed+"Mhz");
            toRet.put("CPU_CORES",(Integer) hostRow.get("CPU_CORES"));
            toRet.put("CPU_PACKAGES",(Integer) hostRow.get("CPU_PACKAGES"));
            toRet.put("CPU_THREADS",(Integer) hostRow.get("CPU_THREADS"));
            Long memCapacity=(Long) hostRow.get("MEM_CAPACITY_MB");
            toRet.put("MEM_CAPACITY_MB",memCapacity+"MB");
            toRet.put("NUM_PNIC",(Integer) hostRow.get("NUM_PNIC"));
            toRet.put("NUM_HBA",(Integer) hostRow.get("NUM_HBA"));
            toRet.put("CONNECTION_STATUS",(String) hostRow.get("CONNECTION_STATUS"));
            // If MAINTENANCE_MODE is null, unboxing throws and the method returns null for the
            // whole host. In the list methods that host is then skipped.
            boolean isInMaintenance=(Boolean)hostRow.get("MAINTENANCE_MODE");
            if(isInMaintenance){
                toRet.put("MAINTENANCE_MODE","ON");
            }
            else{
                toRet.put("MAINTENANCE_MODE","OFF");
            }
            toRet.put("SYSUPTIME",(Timestamp) hostRow.get("SYSUPTIME"));

        return toRet;
    }catch(Exception e){e.printStackTrace();}
        return null;
    }

    /**
     * USER_BASED is exposed under the key DEFAULT_SUPPORTED. Severity is converted through
     * VMwareEventUtil. If a failure happens partway, the events added before it are still
     * returned.
     */
    public static List<HashMap> getVMwareDefaultEvents(){
       List toRet=new ArrayList<>(15);
        try{
            DataObject defEventsDO= VMwareDBUtil.getInstance().getDefaultEventsDO();
            if(defEventsDO.isEmpty()){return toRet;}
            Iterator defEventsIter =defEventsDO.getRows("VwEventTemplate");
            while(defEventsIter.hasNext()){

                Row defRow=(Row)defEventsIter.next();
                Map eventDetail=new HashMap(4);
                eventDetail.put("EVENT_ID",(Long)defRow.get("EVENT_ID"));
                eventDetail.put("SEVERITY",VMwareEventUtil.getSeverityType((String) defRow.get("SEVERITY")));
                eventDetail.put("EVENT_NAME",(String)defRow.get("EVENT_NAME"));
                eventDetail.put("DEFAULT_SUPPORTED",(Boolean)defRow.get("USER_BASED"));
                toRet.add(eventDetail);

            }

            return toRet;

        }catch(Exception e){e.printStackTrace();}
        return toRet;
    }
    /**
     * Lists every default event and marks ALREADY_MAPPED when an event of the same name is mapped
     * to this vCenter. An unknown vCenter gives the immutable empty list.
     */
    public static List<HashMap> getDefaultEventsForvCenterMapping(String vcMOName){

        Long vcId=getvCenterId(vcMOName);
        if(vcId==null){return Collections.EMPTY_LIST;}

        List toRet=new ArrayList<>(15);
        List <String> mappedEvtList=new ArrayList<>();

        try{
             DataObject alreadyMappedDO=VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vcId);
             if(alreadyMappedDO != null && !alreadyMappedDO.isEmpty()){
                 Iterator iter=alreadyMappedDO.getRows("VwEventTemplate");
                 while(iter.hasNext()){
                     Row r=(Row)iter.next();
                     mappedEvtList.add((String)r.get("EVENT_NAME"));
                 }
             }
            DataObject defEventsDO= VMwareDBUtil.getInstance().getDefaultEventsDO();
            if(defEventsDO.isEmpty()){return toRet;}

            Iterator defEventsIter =defEventsDO.getRows("VwEventTemplate");
            while(defEventsIter.hasNext()){

                Row defRow=(Row)defEventsIter.next();
                String evName=(String)defRow.get("EVENT_NAME");

                Map eventDetail=new HashMap(4);
                eventDetail.put("EVENT_ID",(Long)defRow.get("EVENT_ID"));
                eventDetail.put("SEVERITY",VMwareEventUtil.getSeverityType((String) defRow.get("SEVERITY")));
                eventDetail.put("EVENT_NAME",evName);
                eventDetail.put("DEFAULT_SUPPORTED",(Boolean)defRow.get("USER_BASED"));
                // The check is a linear search of the list, so the cost grows with the number of
                // mapped events times the number of default events.
                if(mappedEvtList.contains(evName)){
                    eventDetail.put("ALREADY_MAPPED",Boolean.TRUE);
                }else{
                    eventDetail.put("ALREADY_MAPPED",Boolean.FALSE);
                }
                toRet.add(eventDetail);

            }
            mappedEvtList.clear();
            mappedEvtList=null;
            return toRet;

        }catch(Exception e){e.printStackTrace();}
        mappedEvtList.clear();
        mappedEvtList=null;
        return toRet;
    }
    /**
     * Lists the events mapped to the vCenter, taking each event's severity from its VwEventMapping
     * row rather than from the template.
     */
    public static List<HashMap> getvCenterAssociatedEvents(String vcMOName){
        List toRet=new ArrayList<>(15);
        try{
            Long vCenterId=getvCenterId(vcMOName);
            if(vcMOName==null){return toRet;}

            DataObject vcEventsDO=VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vCenterId);
            if(vcEventsDO == null ||  vcEventsDO.isEmpty()){return toRet;}

            Iterator vcEventsIter=vcEventsDO.getRows("VwEventTemplate");

            while(vcEventsIter.hasNext()){
                Row eveRow=(Row)vcEventsIter.next();
                // This is the mapping row related to the template row. If it is missing, the next
                // call throws, and the catch returns only the events gathered so far.
                Row vmRowEntitymapRow  = vcEventsDO.getRow("VwEventMapping", eveRow);


                Map eventDetail=new HashMap(4);
                eventDetail.put("EVENT_ID",(Long)eveRow.get("EVENT_ID"));
                eventDetail.put("SEVERITY",VMwareEventUtil.getSeverityType((String) vmRowEntitymapRow.get("SEVERITY")));
                eventDetail.put("EVENT_NAME",(String)eveRow.get("EVENT_NAME"));
                eventDetail.put("DEFAULT_SUPPORTED",(Boolean)eveRow.get("USER_BASED"));
                toRet.add(eventDetail);
            }

            return toRet;

        }catch(Exception e){e.printStackTrace();   }
        return toRet;
    }


}
