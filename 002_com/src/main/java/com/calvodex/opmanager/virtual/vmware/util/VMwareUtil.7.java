package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class VMwareUtil {

    private static Map<String, String> entityPropsTables = new HashMap<>(12);
    private static Map<String, String> entityPropsPKMap = new HashMap<>(12);



    
    /**
     * Builds the relationship graph around one VM: entity details keyed by entity id, and links
     * grouped by link type. Returns an empty map when the VM or its vCenter entities are not
     * found, or when any step throws.
     */
    public static Map getVMRelationshipMappings(Long vmId) {
        List<String> entityLists = new ArrayList<>(Arrays.asList("HostSystem", "VirtualMachine", "Network", "Datastore", "DistributedVirtualPortgroup"));
        List<String> vmMapsList = new ArrayList<>(Arrays.asList("HostSystem", "Network", "Datastore", "DistributedVirtualPortgroup"));
        
        Map toRet = new HashMap();
        try {
            DataObject vmMapsDO = VMwareDBUtil.getInstance().getVMRelationsDO(vmId);
            if (vmMapsDO == null || vmMapsDO.isEmpty()) {
                return toRet;
            }
            
            Long vCenterId = null;
            Long vHostId = null;
            // Only the first VwVMProps row is read. If there is none, vCenterId and vHostId stay
            // null, and the vCenter entity lookup runs with a null id.
            Iterator<Row> vR = vmMapsDO.getRows("VwVMProps");
            if (vR.hasNext()) {
                Row r = vR.next();
                vCenterId = (Long) r.get("VCENTER_ID");
                vHostId = (Long) r.get("VHOST_ID");
            }
            
            DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntities(vCenterId, entityLists);
            if (entitiesDO == null || entitiesDO.isEmpty()) {
                return toRet;
            }
            
            
            // Zero stands in for the vCenter node in entityDetails and in link START_IDs, so no
            // real entity id may be 0 or it would collide with the vCenter entry.
            Long vcDummyId = new Long(0); //Dummy ID used for the vCenter node
            
            Map<Long,Properties> entityDetails = new HashMap<>();
            Map<String, List> parentToChildLinks = new HashMap<>();
            
            //Adding vResources and vCenter link Maps - Start
            DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
            // A primitive boolean holding Boolean constants. It decides both whether a vCenter
            // node is added and whether vCenter links are kept.
            boolean isESXMonitoring  = Boolean.FALSE;
            if (vcDO != null && !vcDO.isEmpty()) {
                Iterator<Row> vcRow = vcDO.getRows("VwVCENTERPROPS");
                if (vcRow.hasNext()) {
                    Row vcR = vcRow.next();
                    String vcProdType = (String) vcR.get("PRODUCT_TYPE");
                    String vcApiType = (String) vcR.get("VCENTER_APITYPE");
                    // Anything other than product type "vpx" with API type "VirtualCenter" counts
                    // as direct ESX monitoring. A null PRODUCT_TYPE or VCENTER_APITYPE throws here
                    // and aborts the whole mapping.
                    if (!vcProdType.equals("vpx") || !vcApiType.equals("VirtualCenter")) { //Avoiding ESX case
                        isESXMonitoring = Boolean.TRUE;
                    }
                    if (!isESXMonitoring) {
                        Properties detail = new Properties();
                        detail.put("VCENTER_ID", vCenterId);
                        detail.setProperty("isvCenter", "true");

                        detail.put("ENTITY_ID", vcDummyId);
                        detail.setProperty("ENTITY_TYPE", "vCenter");

                        //Need VC MO Name
                        Long vcMOID = (Long) vcR.get("MOID");
                        Criteria vcMOCrit = new Criteria(new Column("VwVCENTERPROPS", "MOID"), vcMOID, 0);
                        Iterator<Row> vcMORow = vcDO.getRows("ManagedObject", vcMOCrit);
                        if (vcMORow.hasNext()) {
                            detail.setProperty("DISPLAY_NAME", (String) vcMORow.next().get("DISPLAYNAME"));
                        }
                        entityDetails.put(vcDummyId, detail);
                    }
                }
            }
            
            
            
            //vCenter link host used for VM mDetails
            String chkVCLinkType = null;
            // entityLists is fixed above and always contains HostSystem, so the VirtualMachine
            // branch is not reached as long as that list stays unchanged.
            if(entityLists.contains("HostSystem")){
                chkVCLinkType = "HostSystem";}
            else{
                chkVCLinkType = "VirtualMachine";}
            
            
            List<Map<String, Long>> vctypeVsLinks = new ArrayList<>();
            Iterator<Row> entityRows = entitiesDO.getRows("VwENTITYMOMAPPING");
            while (entityRows.hasNext()) {
                Row entRow = entityRows.next();
                Long entId = (Long) entRow.get("ENTITY_ID");
                String entType = (String) entRow.get("ENTITY_TYPE");
                Long moId = (Long) entRow.get("MOID");
                
                Properties detail = new Properties();
                detail.put("ENTITY_ID", entId);
                detail.setProperty("ENTITY_REFID", (String) entRow.get("ENTITY_REFID"));
                detail.setProperty("DISPLAY_NAME", (String) entRow.get("ENTITY_NAME"));
                detail.setProperty("ENTITY_TYPE", entType);
                
                Criteria moCrit = new Criteria(new Column("ManagedObject", "MOID"), moId, 0);
                Iterator<Row> moRows = entitiesDO.getRows("ManagedObject", moCrit);
                if (moRows.hasNext()) {
                    Row mR = moRows.next();
                    detail.setProperty("NAME", (String) mR.get("NAME"));
                    // The ManagedObject display name, when present, overrides ENTITY_NAME from the
                    // mapping row.
                    detail.setProperty("DISPLAY_NAME", (String) mR.get("DISPLAYNAME"));
                }
                // Only the VM's own host, or the VM itself, gets a link from the vCenter node, and
                // only for the type picked above. With HostSystem always in entityLists that type
                // is HostSystem, so only the host link is built.
                if (chkVCLinkType.equals(entType) && (entId.equals(vHostId) || entId.equals(vmId)) && !isESXMonitoring) { //for ESX VM no vcenter child links
                    Map<String, Long> link = new HashMap<>(2);
                    link.put("START_ID", vcDummyId);
                    link.put("END_ID", entId);
                    vctypeVsLinks.add(link);
                }
                entityDetails.put(entId, detail);
            }
            // In the ESX case no vCenterLinks key is added at all, rather than an empty list.
            if (!isESXMonitoring) { //-For ESX VM no vcenter child links
                parentToChildLinks.put("vCenterLinks", vctypeVsLinks);
            }
            
            //for skipping unwanted entityDetails
            List<Long> neededDetails = new ArrayList<>();
            // The dummy id is added even in the ESX case. It then matches nothing, because no
            // vCenter detail was stored under it.
            neededDetails.add(vcDummyId);
            neededDetails.add(vmId);
            
            //VM Mappings
            if (vmMapsDO != null && !vmMapsDO.isEmpty()) {
                List<Map<String, Long>> vmLinks = new ArrayList<>();
                
                // Host links run from host to VM. Every other type runs from VM to entity. Types
                // without a resolved link type share the "VMLinks" key, so a later type overwrites
                // an earlier one's list.
                for (String rType : vmMapsList) {
                    String linkType = null;
                    if (rType.equals("HostSystem")) { //Host to VM link
                        linkType = getLinkTypeForEntity(rType, "VirtualMachine");
                    } else { //VM to other entities
                        linkType = getLinkTypeForEntity("VirtualMachine", rType);
                    }
                    if (linkType == null) {
                        linkType = "VMLinks";
                    }
                    // entityPropsTables and entityPropsPKMap are never filled in this class, so
                    // unless other code populates them, tbl is null and tbl.equals throws; the
                    // catch below then returns whatever toRet holds, which at this point is still
                    // empty.
                    String tbl = (String) entityPropsTables.get(rType);
                    
                    String mapTbl = null;
                    if (tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")) {
                        mapTbl = "VwVMNetworkMap";
                    } else if (tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")) {
                        mapTbl = "VwVMDatastoreMap";
                    } else if (tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")) {
                        mapTbl = "VwVMDVPortGroupMap";
                    } else if(tbl.equals("VwHOSTPROPS") && entityLists.contains("HostSystem")){
                        mapTbl = "VwVMProps";
                    }
                    // Skips types that have no mapping table, or whose type is missing from
                    // entityLists.
                    if (mapTbl == null) {
                        continue;
                    }
                    String rCol = (String) entityPropsPKMap.get(rType);
                    List<Map<String, Long>> vmTypeLinks = new ArrayList<>();
                    Iterator<Row> rTypeMaps = vmMapsDO.getRows(mapTbl);
                    while (rTypeMaps.hasNext()) {
                        Row rRow = (Row) rTypeMaps.next();
                        Map link = new HashMap(2);
                        // A null column value is still added as a link end and listed as needed.
                        Long eId = (Long) rRow.get(rCol);
                        
                        if (rType.equals("HostSystem")) { //Host to VM link
                            neededDetails.add(eId);
                            link.put("START_ID", eId);
                            link.put("END_ID", vmId);
                            vmTypeLinks.add(link);
                        } else { //VM to other entities link
                            neededDetails.add((Long) rRow.get(rCol));
                            link.put("START_ID", vmId);
                            link.put("END_ID", (Long) rRow.get(rCol));
                            vmTypeLinks.add(link);
                        }
                    }
                    parentToChildLinks.put(linkType, vmTypeLinks);
                }
            }
            
            // Keeps only the vCenter node, the VM, and entities reached by a VM link. Everything
            // else the vCenter query returned is dropped. neededDetails is a List, so contains is
            // linear and duplicates are harmless.
            Map<Long, Properties> entDetails = new HashMap<>();
            for(Long id: entityDetails.keySet()){
                if(neededDetails.contains(id)){
                    entDetails.put(id, entityDetails.get(id));}
            }
            
            List<Map<String, Long>> linksCO = new ArrayList<>();
            for (String linkType : parentToChildLinks.keySet()) {
                List<Map<String, Long>> linksMap = parentToChildLinks.get(linkType);
                linksCO.addAll(linksMap);
            }
            // Called for its effect on entDetails and linksCO. It must run after filtering so
            // coordinates cover only the entities that are returned.
            getResponseWithCoordinates(entDetails, linksCO);

            toRet.put("ENTITY_DETAILS", entDetails);
            toRet.put("LINKS", parentToChildLinks);
            

        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }
    
    /**
     * Returns the first VwENTITYMOMAPPING row's type, id and name for a managed object name.
     * Returns null when there is no row or on any error.
     */
    public static Properties getEntityDetails(String moName) {
        try {
            DataObject entityDO = VMwareDBUtil.getInstance().getVirtualDeviceMODO(moName);
            if (entityDO == null || entityDO.isEmpty()) {
                return null;
            }
            Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
            if (!entityIter.hasNext()) {
                return null;
            }
            Row r = entityIter.next();
            Properties toRet = new Properties();
            toRet.setProperty("ENTITY_TYPE", (String) r.get("ENTITY_TYPE"));
            toRet.put("ENTITY_ID", (Long) r.get("ENTITY_ID"));
            toRet.put("ENTITY_NAME", (String) r.get("ENTITY_NAME"));
            return toRet;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Same as getEntityDetails but looked up by MOID, and without the name.
     */
    public static Properties getEntityDetailsMODO(Long eMoid) {
        try {
            DataObject entityDO = VMwareDBUtil.getInstance().getEntityDetailsMODO(eMoid);
            if (entityDO == null || entityDO.isEmpty()) {
                return null;
            }
            Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
            if (!entityIter.hasNext()) {
                return null;
            }
            Row r = entityIter.next();
            Properties toRet = new Properties();
            toRet.setProperty("ENTITY_TYPE", (String) r.get("ENTITY_TYPE"));
            toRet.put("ENTITY_ID", (Long) r.get("ENTITY_ID"));
            return toRet;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns count cards in display order: datacenters, clusters, hosts, VMs, datastores. If any
     * query fails, the list comes back empty, because cards are only added at the end. moID is a
     * long, so concatenating it into the SQL cannot break the literal.
     */
    public static List getvCenterPropsCount(long moID) {
        List<Map> vcenterPropsList = new ArrayList<>();
        try {
            List vmList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwVMProps join VwVCENTERPROPS on VwVMProps.VCENTER_ID=VwVCENTERPROPS.VCENTER_ID where VwVCENTERPROPS.MOID=" + moID);
            // A count(*) query always yields one row, so index 0 exists whenever the query
            // succeeds.
            Map map = (HashMap) vmList.get(0);
            Map vmMap = new HashMap();
            vmMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totalvms"));
            vmMap.put("value", map.get("count"));
            vmMap.put("url", "VirtualMachine");

            //Fetching the hosts count
            List hostList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwHOSTPROPS where VCENTER_ID= (select VCENTER_ID from VwVCENTERPROPS where MOID=" + moID + ")");
            map = (HashMap) hostList.get(0);
            Map hostMap = new HashMap();
            hostMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totalhosts"));
            hostMap.put("value", map.get("count"));
            hostMap.put("url", "Host");

            //Fetching the datastore count
            List dsList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwDATASTOREPROPS where VCENTER_ID= (select VCENTER_ID from VwVCENTERPROPS where MOID=" + moID + ")");
            map = (HashMap) dsList.get(0);
            Map dsMap = new HashMap();
            dsMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totaldatastores"));
            dsMap.put("value", map.get("count"));
            dsMap.put("url", "DataStores");

            //Fetching no of Datacenter
            List dcList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwENTITYMOMAPPING INNER JOIN VwDATACENTERPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwDATACENTERPROPS.DATACENTER_ID where VwENTITYMOMAPPING.VCENTER_ID=(select VCENTER_ID from VwVCENTERPROPS WHERE MOID=" + moID + ")");
            map = (HashMap) dcList.get(0);
            Map dcMap = new HashMap();
            dcMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totaldatacenters"));
            dcMap.put("value", map.get("count"));
            dcMap.put("url", "Datacenter");

            //Fetching no of Cluster
            List clusterList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\"  from VwENTITYMOMAPPING INNER JOIN VwCLUSTERPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwCLUSTERPROPS.CLUSTER_ID  INNER JOIN VwVCENTERPROPS ON VwENTITYMOMAPPING.VCENTER_ID = VwVCENTERPROPS.VCENTER_ID WHERE VwVCENTERPROPS.MOID = " + moID);
            map = (HashMap) clusterList.get(0);
            Map clusterMap = new HashMap();
            clusterMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totalclusters"));
            clusterMap.put("value", map.get("count"));
            clusterMap.put("url", "Cluster");

            vcenterPropsList.add(dcMap);
            vcenterPropsList.add(clusterMap);
            vcenterPropsList.add(hostMap);
            vcenterPropsList.add(vmMap);
            vcenterPropsList.add(dsMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vcenterPropsList;
    }

    /**
     * Variant keyed by ManagedObject NAME. It has no cluster count, uses fixed English labels, and
     * orders the cards as datacenters, VMs, hosts, datastores.
     */
    public static List getvCenterPropsCount(String moName) {
        List<Map> vcenterPropsList = new ArrayList<>();
        try {
            // Escape single quotes so the name stays inside its SQL literal
            String safeName = moName == null ? null : moName.replace("'", "''");
            List vmList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwVMProps join VwENTITYMOMAPPING on VwVMProps.VM_ID=VwENTITYMOMAPPING.ENTITY_ID INNER JOIN VwVCENTERPROPS on VwENTITYMOMAPPING.VCENTER_ID=VwVCENTERPROPS.VCENTER_ID JOIN ManagedObject ON VwVCENTERPROPS.MOID=ManagedObject.MOID where ManagedObject.NAME='" + safeName + "'");
            Map map = (HashMap) vmList.get(0);
            Map vmMap = new HashMap();
            vmMap.put("name", "Total VMs");
            vmMap.put("value", map.get("count"));
            vmMap.put("url", "VirtualMachine");

            //Fetching the hosts count
            List hostList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwHOSTPROPS where VCENTER_ID=(select VCENTER_ID from VwVCENTERPROPS INNER JOIN ManagedObject on VwVCENTERPROPS.MOID=ManagedObject.MOID where ManagedObject.NAME='" + safeName + "')");
            map = (HashMap) hostList.get(0);
            Map hostMap = new HashMap();
            hostMap.put("name", "Total Hosts");
            hostMap.put("value", map.get("count"));
            hostMap.put("url", "Host");

            //Fetching the datastore count
            List dsList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwDATASTOREPROPS where VCENTER_ID=(select VCENTER_ID from VwVCENTERPROPS INNER JOIN ManagedObject on VwVCENTERPROPS.MOID=ManagedObject.MOID where ManagedObject.NAME='" + safeName + "')");
            map = (HashMap) dsList.get(0);
            Map dsMap = new HashMap();
            dsMap.put("name", "Total Datastores");
            dsMap.put("value", map.get("count"));
            dsMap.put("url", "DataStores");

            //Fetching no of Datacenter.
            List dcList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwENTITYMOMAPPING INNER JOIN VwDATACENTERPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwDATACENTERPROPS.DATACENTER_ID where VwENTITYMOMAPPING.VCENTER_ID=(select VCENTER_ID from VwVCENTERPROPS INNER JOIN ManagedObject on VwVCENTERPROPS.MOID=ManagedObject.MOID where ManagedObject.NAME='" + safeName + "')");
            map = (HashMap) dcList.get(0);
            Map dcMap = new HashMap();
            dcMap.put("name", "Total Datacenters");
            dcMap.put("value", map.get("count"));
            dcMap.put("url", "Datacenter");

            vcenterPropsList.add(dcMap);
            vcenterPropsList.add(vmMap);
            vcenterPropsList.add(hostMap);
            vcenterPropsList.add(dsMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vcenterPropsList;
    }
    
    /**
     * Collects the display properties of a host looked up by MO name. Any failure, including a
     * null DataObject or a null numeric column hitting an unboxing cast, leaves hostMap only
     * partly filled.
     */
    public static Map getHostDetails(String moName) {
        Map hostMap = new HashMap();
        try {
            DataObject hostDO = VMwareDBUtil.getHostSystemMODO(moName);
            if (!hostDO.isEmpty()) {
                Row entityRow = hostDO.getRow("VwENTITYMOMAPPING");
                Row hostRow = hostDO.getRow("VwHOSTPROPS", entityRow);
                if (hostRow != null) {
                    long hostID = (long) hostRow.get("VHOST_ID");
                    hostMap.put("UUID", hostRow.get("UUID"));
                    hostMap.put("VENDOR_NAME", hostRow.get("VENDOR_NAME"));
                    hostMap.put("BUILD_INFO", hostRow.get("BUILD_INFO"));
                    hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
                    hostMap.put("HARDWARE_VENDOR", hostRow.get("HARDWARE_VENDOR"));
                    
                    String cpuModel = hostRow.get("CPU_MODEL").toString();
                    hostMap.put("CPU_MODEL", cpuModel);
                    // Takes the text after the last '@'. For example, "Xeon @ 2.40GHz" with 8
                    // cores becomes "8 x  2.40GHz". With no '@', lastIndexOf gives -1, so the
                    // whole model string is used.
                    int len = cpuModel.lastIndexOf("@");
                    hostMap.put("CPU_CORES",(int)hostRow.get("CPU_CORES")+" x "+cpuModel.substring(len+1));
                    hostMap.put("HARDWARE_MODEL", hostRow.get("HARDWARE_MODEL"));
                    hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
                    hostMap.put("CPU_PACKAGES", hostRow.get("CPU_PACKAGES"));
                    hostMap.put("CPU_THREADS", hostRow.get("CPU_THREADS"));
                    long memCapacity = (long) hostRow.get("MEM_CAPACITY_MB");
                    // Integer division truncates: 1536 MB gives "1 GB ", with a trailing space.
                    // Values up to 1023 stay in MB.
                    hostMap.put("MEM_CAPACITY_MB", (memCapacity > 1023 ? ((memCapacity/1024)+" GB ") : memCapacity +" MB")); 
                    hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
                    hostMap.put("NUM_HBA", hostRow.get("NUM_HBA"));
                    hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
                    hostMap.put("LASTUPDATEDTIME", hostRow.get("LASTUPDATEDTIME"));
                    hostMap.put("ENTITYNAME",entityRow.get("ENTITY_NAME"));
                    
                    // Known vSphere power states are shortened for display. Any other value passes
                    // through unchanged.
                    String powerState = hostRow.get("POWER_STATE").toString();
                    if(powerState.equalsIgnoreCase("poweredOn")){
                        powerState = "On";}
                    else if(powerState.equalsIgnoreCase("poweredOff")){
                        powerState = "Off";}
                    else if(powerState.equalsIgnoreCase("standBy")){
                        powerState = "StandBy";}
                    else if(powerState.equalsIgnoreCase("unknown")){
                        powerState = "Unknown";}
                    hostMap.put("POWER_STATE", powerState);
                    hostMap.put("MAINTENANCE_MODE", hostRow.get("MAINTENANCE_MODE"));
                    hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));
                            
                    //Fetching no of VMs
                    List vmList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwVMProps where VHOST_ID=" + hostID);
                    Map map = (HashMap) vmList.get(0);
                    hostMap.put("TotalVms", map.get("count"));

                    //Fetching the Datastore count
                    List nicList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwHostDatastoreMap where VHOST_ID=" + hostID);
                    map = (HashMap) nicList.get(0);
                    hostMap.put("TotalDataStores", map.get("count"));
                    
                    long vcenterID = (long)hostRow.get("VCENTER_ID");
                    DataObject vcenterDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vcenterID);
                    if(!vcenterDO.isEmpty()){
                        Row vcenterRow = vcenterDO.getRow("VwVCENTERPROPS");
                        // Assumes the vCenter props row has a matching ManagedObject row. If it
                        // does not, moRow.get throws and the vCenter name is left out.
                        Row moRow = vcenterDO.getRow("ManagedObject",vcenterRow);
                        hostMap.put("VCENTERNAME", moRow.get("NAME"));
                        hostMap.put("VCENTERDISPLAYNAME", moRow.get("DISPLAYNAME"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostMap;
    }
    
    
}
