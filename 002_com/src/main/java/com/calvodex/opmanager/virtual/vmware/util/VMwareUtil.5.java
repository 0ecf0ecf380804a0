package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.vmware.events.VMwareEventUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class VMwareUtil {

    static Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * Lists the datastores of a host as display maps. Any exception is printed, and the rows built
     * so far are returned instead of throwing.
     */
    public static List<Map> getDataStoreDetailsForHost(long hostID){
        List<Map> dsList = new ArrayList<>();
        try{
            DataObject dsDO = VMwareDBUtil.getInstance().getDataStoreDOForHost(hostID);
            if(!dsDO.isEmpty()){
                Iterator dsItr = dsDO.getRows("VwDATASTOREPROPS");
                while(dsItr.hasNext()){
                    Map dsMap = new HashMap();
                    Row dsRow = (Row) dsItr.next();
                    Row entityRow = dsDO.getRow("VwENTITYMOMAPPING",dsRow);
                    long dsID = (Long)dsRow.get("VDATASTORE_ID");
                    dsMap.put("Datastore_ID", dsID);
                    dsMap.put("FILESYSTEM_TYPE",  dsRow.get("FILESYSTEM_TYPE"));
                    dsMap.put("DATASTORE_URL",  dsRow.get("DATASTORE_URL"));
                    // A null IS_ACCESSIBLE, CAPACITY_MB or FREESPACE_MB fails unboxing, and the
                    // catch below then drops this datastore and all the rest.
                    boolean access = (Boolean) dsRow.get("IS_ACCESSIBLE");
                    String isAccessible = "";
                    if(access){
                        // Accessibility is sent as the string "5" when true and "1" when false,
                        // not as a boolean.
                        isAccessible = "5";
                    }else{
                        isAccessible = "1";
                    }
                    dsMap.put("IS_ACCESSIBLE",  isAccessible);
                    long capacity = (Long) dsRow.get("CAPACITY_MB");
                    // Converts MB to whole GB, rounding down, and clamps values of zero or less to
                    // 0. For example, 1536 MB gives 1 and -5 gives 0.
                    capacity = capacity > 0 ? (capacity/1024): 0 ;
                    dsMap.put("CAPACITY_MB", capacity);
                    long freeSpace = (Long) dsRow.get("FREESPACE_MB");
                    freeSpace = freeSpace > 0 ? freeSpace/1024 : 0;
                    dsMap.put("FREESPACE_MB", freeSpace);
                    // Throws NullPointerException if the datastore row has no related
                    // VwENTITYMOMAPPING row.
                    dsMap.put("DATASTORENAME", entityRow.get("ENTITY_NAME"));
                    Row moRow = dsDO.getRow("ManagedObject",entityRow);
                    // deviceName is left out when no ManagedObject row is linked; a linked row
                    // with a null NAME still throws.
                    if(moRow != null){
                        dsMap.put("deviceName",moRow.get("NAME").toString());
                    }
                    // hostCount is queried once per datastore, so there is one lookup for each
                    // row.
                    int hostCount = hostCount(dsID);
                    dsMap.put("HostCount",hostCount);
                    dsList.add(dsMap);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return dsList;
    }

    /**
     * Returns null both when no host matches moName and when the lookup throws.
     */
    public static Long getHostID(String moName){
        Long hostID = null;
        try{
            DataObject hostDO = VMwareDBUtil.getHostSystemMODO(moName);
            if(!hostDO.isEmpty()){
                Row entityRow = hostDO.getRow("VwENTITYMOMAPPING");
                hostID = (Long) entityRow.get("ENTITY_ID");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return hostID;
    }

    /**
     * Does the same as getDataStoreDetailsForHost but for the datastores of a VM, with the same
     * unit and accessibility encoding.
     */
    public static List<Map> getDataStoreDetailsForVM(long vmID){
        List<Map> dsList = new ArrayList<>();
        try{
            DataObject dsDO = VMwareDBUtil.getInstance().getDataStoreDOForVM(vmID);
            if(!dsDO.isEmpty()){
                Iterator dsItr = dsDO.getRows("VwDATASTOREPROPS");
                while(dsItr.hasNext()){
                    Map dsMap = new HashMap();
                    Row dsRow = (Row) dsItr.next();
                    Row entityRow = dsDO.getRow("VwENTITYMOMAPPING",dsRow);
                    long dsID = (Long)dsRow.get("VDATASTORE_ID");
                    dsMap.put("Datastore_ID", dsID);
                    dsMap.put("FILESYSTEM_TYPE",  dsRow.get("FILESYSTEM_TYPE"));
                    dsMap.put("DATASTORE_URL",  dsRow.get("DATASTORE_URL"));
                    boolean access = (Boolean) dsRow.get("IS_ACCESSIBLE");
                    String isAccessible = "";
                    if(access){
                        isAccessible = "5";
                    }else{
                        isAccessible = "1";
                    }
                    dsMap.put("IS_ACCESSIBLE",  isAccessible);
                    long capacity = (Long) dsRow.get("CAPACITY_MB");
                    capacity = capacity > 0 ? (capacity/1024): 0 ;
                    dsMap.put("CAPACITY_MB", capacity);
                    long freeSpace = (Long) dsRow.get("FREESPACE_MB");
                    freeSpace = freeSpace > 0 ? freeSpace/1024 : 0;
                    dsMap.put("FREESPACE_MB", freeSpace);
                    dsMap.put("DATASTORENAME", entityRow.get("ENTITY_NAME"));
                    int hostCount = hostCount(dsID);
                    dsMap.put("HostCount",hostCount);
                    Row moRow = dsDO.getRow("ManagedObject",entityRow);
                    if(moRow != null){
                        dsMap.put("deviceName",moRow.get("NAME").toString());
                    }
                    dsList.add(dsMap);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return dsList;
    }

    /**
     * Returns null both when no VM matches moName and when the lookup throws.
     */
    public static Long getVMID(String moName){
        Long vmID = null;
        try{
            DataObject vmDO = VMwareDBUtil.getVirtualMachineMODO(moName);
            if(!vmDO.isEmpty()){
                Row entityRow = vmDO.getRow("VwENTITYMOMAPPING");
                vmID = (Long) entityRow.get("ENTITY_ID");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return vmID;
    }

    public static Map updateEventsToTemplate(JSONObject eventObjects) throws Exception {

        Map toRet = new HashMap();
        if(eventObjects == null){
            toRet.put("error", "Failed adding the events to Template");
            return toRet;
        }
        DataObject defEventsDO = VMwareDBUtil.getInstance().getDefaultEventsDO();
        List<String> existList = new ArrayList<>();
        if (!defEventsDO.isEmpty()) {
            Iterator<Row> tempIter = defEventsDO.getRows("VwEventTemplate");
            while (tempIter.hasNext()) {
                Row r = tempIter.next();
                existList.add((String) r.get("EVENT_NAME"));
            }
        }
        DataObject addDO = null;
        Iterator jsonIter = eventObjects.keys();
        while (jsonIter.hasNext()) {
            boolean add = Boolean.TRUE;
            Object eventNameObj = jsonIter.next();
            // The cast fails with ClassCastException if a JSON value is not a string, and the
            // exception leaves the method because it is not caught.
            String sev = (String) eventObjects.get(eventNameObj.toString());
            // Names that already exist in VwEventTemplate are skipped and keep their stored
            // severity; the new severity from the JSON is ignored for them.
            if (existList.contains(eventNameObj.toString())) {
                add = Boolean.FALSE;
            }
            if (add) {
                if(addDO==null){
                        addDO = new WritableDataObject();
                }
                Row aR = new Row("VwEventTemplate");
                aR.set("EVENT_NAME", eventNameObj.toString());
                aR.set("SEVERITY", VMwareEventUtil.getSeverityType(sev));
                addDO.addRow(aR);
            }
        }
        // addDO stays null when every name already exists, so that case returns "error" and writes
        // nothing.
        if (addDO != null) {
            DataAccess.add(addDO);
            toRet.put("message", NmsUtil.GetString("webclient.vmware.events.template.added"));
            // Audit failures are only printed; the templates are already saved and the success
            // message stays.
            try{
                Long opId = (Long) auditOperations.get("webclient.audit.addvmeventtemplate");
                String desc = "-"+NmsUtil.GetString("webclient.audit.eventtemplate.add.success");
                int level = 3;
                String moID = "-1";
                // One audit entry is written per added template, each with the event name put in
                // front of the shared "-..." suffix.
                Iterator<Row> iter = addDO.getRows("VwEventTemplate");
                while (iter.hasNext()){
                    Row row = iter.next();
                    String tempdesc = row.get("EVENT_NAME")+desc;
                    AuditUtil.getInstance().doAudit(opId,tempdesc,level,moID);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            toRet.put("error", NmsUtil.GetString("webclient.vmware.events.template.exists"));
        }
        return toRet;
    }

    public static Map updateEventsToVcenter(JSONObject eventObjects, String vCenterMO) throws Exception {

        Map toRet = new HashMap();
        if(eventObjects == null){
            toRet.put("error", NmsUtil.GetString("webclient.vmware.events.template.failed"));
            return toRet;
        }
        DataObject defEventsDO = VMwareDBUtil.getInstance().getDefaultEventsDO();
        List<String> existList = new ArrayList<>();
        if (!defEventsDO.isEmpty()) {
            Iterator<Row> tempIter = defEventsDO.getRows("VwEventTemplate");
            while (tempIter.hasNext()) {
                Row r = tempIter.next();
                existList.add((String) r.get("EVENT_NAME"));
            }
        }
        DataObject addDO = null;
        List<String> eventsList = new ArrayList<>();
        Iterator jsonIter = eventObjects.keys();
        while (jsonIter.hasNext()) {
            boolean add = Boolean.TRUE;
            Object eventNameObj = jsonIter.next();
            String sev = (String) eventObjects.get(eventNameObj.toString());
            if (existList.contains(eventNameObj.toString())) {
                add = Boolean.FALSE;
            }
            // Every requested name goes to the vCenter, including ones that already had a
            // template; only the missing templates are inserted first.
            eventsList.add(eventNameObj.toString());
            if (add) {
                if(addDO==null){
                    addDO = new WritableDataObject();
                }
                Row aR = new Row("VwEventTemplate");
                aR.set("EVENT_NAME", eventNameObj.toString());
                aR.set("SEVERITY", VMwareEventUtil.getSeverityType(sev));
                addDO.addRow(aR);
            }
        }
        // Templates are inserted before mapping, since addEventsForvCenter only maps names that
        // getDefaultEventsDO returns.
        if (addDO != null) {
            DataAccess.add(addDO);
        }
        boolean added = addEventsForvCenter(eventsList, vCenterMO);
        if (added) {
            toRet.put("message", NmsUtil.GetString("webclient.vmware.events.associate.success"));
        } else {
            toRet.put("error", NmsUtil.GetString("webclient.vmware.events.associate.failed"));
        }
        return toRet;
    }

    public static Map addEventsForMonitoring(List<String> eventsList, List<String> vCenterMOList){
        Map toReturn = new HashMap();
        // Throws NullPointerException on a null list; an empty events list or an empty vCenter
        // list is reported as a failure.
        if(eventsList.isEmpty() || vCenterMOList.isEmpty()){
            toReturn.put("error",NmsUtil.GetString("webclient.vmware.events.associate.failed"));
            return toReturn;
        }
        // Each vCenter is handled on its own; one failing or throwing does not stop the rest, and
        // any failure leaves the shared "error" entry.
        for(String vcMO : vCenterMOList){
            try {
                boolean added = addEventsForvCenter(eventsList, vcMO);
                if(!added){
                    toReturn.put("error",NmsUtil.GetString("webclient.vmware.events.associate.failed"));
                }
            }catch (Exception e){
                toReturn.put("error",NmsUtil.GetString("webclient.vmware.events.associate.failed"));
                e.printStackTrace();
            }
        }
        // Nothing in this method puts "message" before this check, so the success message is
        // always added, even next to an "error" from a failed vCenter.
        if(!toReturn.containsKey("message")){
            toReturn.put("message",NmsUtil.GetString("webclient.vmware.events.associate.success"));
        }
        return toReturn;
    }

    public static boolean addEventsForvCenter(List<String> eventsList,String vcMOName) throws Exception {
        Long vcId  = getvCenterId(vcMOName);
        if(vcId == null){
            return Boolean.FALSE;
        }
        DataObject eventsDO = VMwareDBUtil.getInstance().getEventsvCenterMappings(vcId);
        DataObject defEventsDO = VMwareDBUtil.getInstance().getDefaultEventsDO();
        // Without any templates nothing can be mapped, so the call reports failure before any
        // audit or database work.
        if(defEventsDO == null || defEventsDO.isEmpty()){
            return Boolean.FALSE;
        }
        // With no existing mappings, a fresh WritableDataObject is used so that every matched
        // event becomes an added row.
        if(eventsDO == null || eventsDO.isEmpty()){
            eventsDO = new WritableDataObject();
        }
        Long opId = (Long) auditOperations.get("webclient.audit.associatevmevent");
        String desc="";
        int level = 3;
        // Resolves the MO id before any changes are made; the audit entries use it, while the
        // mapping rows use vcId.
        String moID = Long.toString(MODBUtil.getInstance().getMoID(vcMOName));
        List<String> toAudit = new ArrayList<>();
        boolean isChanged = Boolean.FALSE;
        for(String eventName : eventsList){
            boolean newOrUpdated = false;
            // Looks the template up by exact EVENT_NAME; a name with no template row is skipped
            // silently and still ends with a TRUE return.
            Criteria eveCrit = new Criteria(new Column("VwEventTemplate","EVENT_NAME"),eventName,0);
            Iterator<Row> eventsIterator = defEventsDO.getRows("VwEventTemplate",eveCrit);
            if(eventsIterator.hasNext()){
                Row eveTRow = eventsIterator.next();
                Long eveId = (Long) eveTRow.get("EVENT_ID");
                String severity = (String) eveTRow.get("SEVERITY");
                Criteria cri = new Criteria(new Column("VwEventMapping","EVENT_ID"),eveId,0);
                Iterator<Row> associatedIter = eventsDO.getRows("VwEventMapping",cri);
                if(associatedIter.hasNext()){
                    Row updtRow = associatedIter.next();
                    String sev = (String) updtRow.get("SEVERITY");
                    // Throws NullPointerException when the mapping row has no SEVERITY; callers
                    // that catch Exception then report failure after earlier rows may already be
                    // built.
                    if(!sev.equals(severity)){
                        // Writes the mapping row's own old severity back through getSeverityType,
                        // not the template severity it was compared with; the mapping is persisted
                        // and audited as changed either way.
                        updtRow.set("SEVERITY",VMwareEventUtil.getSeverityType(sev));
                        eventsDO.updateRow(updtRow);
                        isChanged = Boolean.TRUE;
                        newOrUpdated = true;
                    }
                }else{
                    Row addRow = new Row("VwEventMapping");
                    addRow.set("EVENT_ID",eveId);
                    addRow.set("VCENTER_ID",vcId);
                    addRow.set("SEVERITY",VMwareEventUtil.getSeverityType(severity));
                    eventsDO.addRow(addRow);
                    isChanged = Boolean.TRUE;
                    newOrUpdated = true;
                }
            }
            if(newOrUpdated){
                toAudit.add(eventName);
            }
        }
        // Saves, audits and pushes desired events only when a row was added or its severity
        // differed; a call that changes nothing still returns TRUE.
        if(isChanged){
            DataAccess.update(eventsDO);
            try{
                for (String eventName:toAudit) {
                    desc = eventName +"-"+NmsUtil.GetString("webclient.audit.event.associate.success");
                    AuditUtil.getInstance().doAudit(opId,desc,level,moID);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Runs after DataAccess.update so that getvCenterDesiredEvents reads the just-saved
            // mappings for this vCenter.
            VMwareEventUtil.setDesiredEventsForvCenter(vcMOName, getvCenterDesiredEvents(vcId));
        }
        return Boolean.TRUE;
    }

    public static boolean updateEventSeverity(String eveName,String severity){
        try {
            VMwareDBUtil.getInstance().updateEventSeverity(eveName,VMwareEventUtil.getSeverityType(severity));
            return Boolean.TRUE;
        }catch (Exception e){
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Audit entries are written only when deleteTemplateEvents reports success, one for each
     * requested name.
     */
    public static boolean deleteVMwareEvents(List<String> eventslist){
        try{
            Long opId = (Long) auditOperations.get("webclient.audit.deletevmeventtemplate");
            String desc = "-"+NmsUtil.GetString("webclient.audit.eventtemplate.delete.success");
            int level = 3;
            String moID = "-1";
            if(VMwareDBUtil.getInstance().deleteTemplateEvents(eventslist)){
                for(String eveName : eventslist){
                    AuditUtil.getInstance().doAudit(opId,eveName+desc,level,moID);
                }
                return Boolean.TRUE;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    public static boolean dissociateEventsFromDevice(List<String> eventslist, String vcMOName){
        try {
            Long opId = (Long) auditOperations.get("webclient.audit.dissociatevmevent");
            String desc = "-"+NmsUtil.GetString("webclient.audit.event.dissociate.success");
            int level = 3;
            String moID = Long.toString(MODBUtil.getInstance().getMoID(vcMOName));
            Long vCenterId = getvCenterId(vcMOName);
            if(vCenterId==null){
                return Boolean.FALSE;
            }
            // The desired-event set pushed to the vCenter is refreshed only after the dissociation
            // succeeds.
            if(VMwareDBUtil.getInstance().dissociateEventsFromDevice(eventslist,vCenterId)){
                try{
                    for(String eveName : eventslist){
                        AuditUtil.getInstance().doAudit(opId,eveName+desc,level,moID);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                VMwareEventUtil.setDesiredEventsForvCenter(vcMOName,getvCenterDesiredEvents(vCenterId));
                return Boolean.TRUE;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    public static boolean updateDeviceEventSeverity(String vcMOName, String eveName,String severity){
        try{
            Long vCenterId = getvCenterId(vcMOName);
            if(vCenterId==null){
                return Boolean.FALSE;
            }
            VMwareDBUtil.getInstance().updateDeviceEventSeverity(vCenterId,eveName,VMwareEventUtil.getSeverityType(severity));
            // Pushes the refreshed desired events after the severity update so the vCenter sees
            // the new value.
            VMwareEventUtil.setDesiredEventsForvCenter(vcMOName,getvCenterDesiredEvents(vCenterId));
            return Boolean.TRUE;
        }catch (Exception e){
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * An empty linksType means the full default set of relations. Unknown link names are ignored.
     * Network or Datastore may be added to entList twice.
     */
    public static Map getvCenterRelationshipMappings(String vcMOName,List<String> linksType){
        if(linksType.isEmpty()){
            return getvCenterRelationshipMappings(vcMOName);
        }else{
            List<String> entList = new ArrayList<>();
            List<String> hostMaps = new ArrayList<>();
            List<String> vmMaps = new ArrayList<>();
            entList.add("HostSystem");
            entList.add("VirtualMachine");
            for(String type : linksType){
                if(type.equals("HostToVM")){
                    hostMaps.add("VirtualMachine");
                }else if(type.equals("HostToDatastore")){
                    entList.add("Datastore");
                    hostMaps.add("Datastore");
                }else if(type.equals("HostToNetwork")){
                    entList.add("Network");
                    hostMaps.add("Network");
                }else if(type.equals("VMToNetwork")){
                    entList.add("Network");
                    vmMaps.add("Network");
                }else if(type.equals("VMToDatastore")){
                    entList.add("Datastore");
                    vmMaps.add("Datastore");
                }
            }
            // HostSystem is needed only as the source of a host link. VirtualMachine stays when it
            // is a VM-link source or a HostToVM target.
            if(hostMaps.isEmpty()){
                entList.remove("HostSystem");
            }
            if(vmMaps.isEmpty() && !hostMaps.contains("VirtualMachine")){
                entList.remove("VirtualMachine");
            }
            return getvCenterRelationshipMappings(vcMOName,entList,hostMaps,vmMaps);
        }
    }

    public static Map getvCenterRelationshipMappings(String vcMOName){
        // The default covers every entity type; DistributedVirtualPortgroup appears only here and
        // not among the linksType options.
        List<String> entList = new ArrayList<String>(Arrays.asList("HostSystem","VirtualMachine", "Network","Datastore","DistributedVirtualPortgroup"));
        List<String> hostMaps = new ArrayList<String>(Arrays.asList("VirtualMachine","Network","Datastore","DistributedVirtualPortgroup"));
        List<String> vmMaps = new ArrayList<String>(Arrays.asList("Network","Datastore","DistributedVirtualPortgroup"));
        return getvCenterRelationshipMappings(vcMOName,entList, hostMaps, vmMaps);
    }

}
