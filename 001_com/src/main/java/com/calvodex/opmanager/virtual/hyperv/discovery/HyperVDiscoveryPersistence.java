/*
 * Stores one discovered Hyper-V host and its VMs in the database through DataAccess, and when
 * NmsUtil.getServerRole() is 2 it also sends each add, update or delete through MonitorNotifier.
 * Each host or VM first gets an entity-map row from updateHyperVEntityMOMap, and that row's
 * ENTITYID becomes the host id or VM id used by every child row. The add path builds all child
 * rows in a new WritableDataObject and writes them with one add call. The update path edits the
 * DataObject loaded from the database, upserts child rows by name and drops rows whose names are
 * no longer reported. The VM pass reads hostObj's host id, which the host pass sets.
 */
package com.calvodex.opmanager.virtual.hyperv.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.hyperv.etypes.HyperVEntityObject;
import com.calvodex.opmanager.virtual.hyperv.etypes.HyperVHostObject;
import com.calvodex.opmanager.virtual.hyperv.etypes.HyperVVMObject;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVTables;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class HyperVDiscoveryPersistence {

    /**
     * Discovered host data. The host add and update paths store the entity id into it with
     * setHostId, and the VM pass then uses getHostId() for its lookups and for the HOSTID column
     * of each VM row.
     */
    protected HyperVHostObject hostObj = new HyperVHostObject();

    /**
     * Discovered VMs keyed by UUID; the key is also used to look up the VM's Properties in vmInfo.
     * An empty map makes HyperVVMObjectToDB return FALSE without touching the database, and
     * handleNetworkDiscovery passes the map on to discoveryAllVMs.
     */
    protected Map<String,HyperVVMObject> vmObjMap = new HashMap<String,HyperVVMObject>();

    /**
     * UUIDs of VMs held back from device discovery; a UUID found here gets a negative MOID instead
     * of a discovered one. handleNetworkDiscovery trims or clears it before the VM loop reads it,
     * and HyperVVMObjectToDB empties it and sets it to null when it finishes.
     */
    protected List notSelectedVMList = new ArrayList();

    /**
     * Chooses add or update by looking up stored host rows by host name: no rows and isUpdate
     * false adds, isUpdate true updates, and stored rows with isUpdate false are logged as a stale
     * entry and give FALSE. Every exception is caught here, so callers only ever see TRUE or
     * FALSE.
     */
    public Boolean updateHyperVHostObjectToDB(boolean isUpdate) {

        Boolean isDiscoverySuccess = Boolean.FALSE;
        try {
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence called for "+(isUpdate ? "update" :"add"));
            VirtualLogger.logHyperVOut(1,"HyperV Host data print ::::"+hostObj.print());
            DataObject hostDO = HyperVUtil.getInstance().getHyperVHostObjectDO(hostObj.getHostName());
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence hostDO ::::"+hostDO);
            if (hostDO.isEmpty() && !isUpdate) {
                isDiscoverySuccess = addHyperVHostObject();
            }
            else if(isUpdate) {
                isDiscoverySuccess = updateHyperVHostObject(hostDO);
            } else {
                VirtualLogger.logHyperVOut(1,"Stale entry exist for this host "+isUpdate + "\t"+hostDO);
                isDiscoverySuccess = Boolean.FALSE;
            }
        } catch(Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception while updateHyperVHostObjectToDB", ex);
            isDiscoverySuccess = Boolean.FALSE;
        }
        return isDiscoverySuccess;
    }

    /**
     * Writes the entity-map row first, as a separate database write, because its ENTITYID is
     * needed as HOSTID in every child row. The props, CPU, disk and NIC rows are then collected in
     * hostDO and written with one DataAccess.add. If anything fails, the entity-map row is deleted
     * by hostId. hostId stays -1 when the failure comes before the id is read, and
     * deleteHostObject skips that value.
     */
    private Boolean addHyperVHostObject() {
        Boolean isDiscoverySuccess = Boolean.FALSE;

        DataObject hostDO = new WritableDataObject();
        Long hostId = -1L;
        try {
            VirtualLogger.logHyperVOut(1,"HyperV discovery addHyperVHostObject hostObj Moid::::"+hostObj.getHostMoid()+"::hostName::"+hostObj.getHostName());
            // The entity-map MOID column takes the host's MOID, so it is copied into the generic
            // MOId field that updateHyperVEntityMOMap reads.
            hostObj.setMOId(hostObj.getHostMoid());
            DataObject dObj = updateHyperVEntityMOMap(hostObj);
            // The DataObject returned by updateHyperVEntityMOMap holds the entity-map row, either
            // fetched or newly added, so ENTITYID can be read from it in either case.
            hostId = (Long) dObj.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME()).get("ENTITYID");
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence host entity added ::::"+hostObj.getHostName());
            hostObj.setHostId(hostId);
            // These four calls only add rows to hostDO in memory; nothing reaches the database
            // until the DataAccess.add below, so their order does not affect what gets written.
            addHyperVHostProps(hostDO, hostObj);
            addHyperVHostCPUInstance(hostDO, hostObj);
            addHyperVHostDiskProps(hostDO, hostObj);
            addHyperVHostNICProps(hostDO, hostObj);
            DataAccess.add(hostDO);
            if(NmsUtil.getServerRole() == 2){
                MonitorNotifier.sendData(hostDO, 318);
            }
            isDiscoverySuccess = Boolean.TRUE;
        } catch(Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception in addHyperVHostObject", ex);
            isDiscoverySuccess = Boolean.FALSE;
            // Rolls back the entity-map row written at the start, so a failed add does not leave
            // an entity row with no host props behind.
            deleteHostObject(hostId);
        }
        return isDiscoverySuccess;
    }

    /**
     * Deletes the entity-map rows whose ENTITYID equals hostId and sends the same criteria to
     * MonitorNotifier when the server role is 2. The value -1 means no id was obtained, and
     * nothing is deleted. Exceptions are only logged, so the caller's FALSE result stands.
     */
    private void deleteHostObject(Long hostId) {
        try {
            if(hostId != -1) {
                DataAccess.delete(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ENTITYID"),hostId, QueryConstants.EQUAL));
                if(NmsUtil.getServerRole() == 2){
                    MonitorNotifier.sendDeleteCriteria(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ENTITYID"),hostId, QueryConstants.EQUAL),318);
                }
            }
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception in deleteHostObject", ex);
        }
    }


    /**
     * Finds the entity-map row for an entity by joining it to the props table on UUID:
     * HOSTPROPS.HOSTID for type "HyperV-Host" and VMPROPS.VMID for "HyperV-VM". With no match it
     * inserts a new row. With a match whose MOID is negative or whose name changed it rewrites
     * that row. Otherwise it returns the fetched DataObject unchanged. A brand-new host or VM has
     * no props row yet, so the inner join finds nothing and a new row is always inserted on the
     * add paths. Only the first matching row is considered.
     */
    protected DataObject updateHyperVEntityMOMap(HyperVEntityObject entityObj) throws Exception {
        String tableToJoin = "";
        String columnName = "";

        if(entityObj.getEntityType().equals("HyperV-Host")) {
            tableToJoin = HyperVTables.HYPERVHOSTPROPS.NAME();
            columnName = "HOSTID";
        } else if(entityObj.getEntityType().equals("HyperV-VM")) {
            tableToJoin = HyperVTables.HYPERVVMPROPS.NAME();
            columnName = "VMID";
        }
        SelectQuery selQ = new SelectQueryImpl(new Table(HyperVTables.HYPERVENTITYMOMAP.NAME()));
        selQ.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        selQ.addSelectColumn(new Column(tableToJoin, "*"));
        Criteria moCrit = new Criteria(new Column(tableToJoin,"UUID"),entityObj.getEntityUUID(),QueryConstants.EQUAL);
        selQ.setCriteria(moCrit);
        selQ.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), tableToJoin, new String[] {"ENTITYID"}, new String[] {columnName}, Join.INNER_JOIN));

        DataObject dObj = DataAccess.get(selQ);
        if(!dObj.isEmpty()) {
            Iterator itr = dObj.getRows(HyperVTables.HYPERVENTITYMOMAP.NAME());
            if(itr.hasNext()) {
                Row entityRow = (Row) itr.next();
                Long moID = (Long) entityRow.get("MOID");
                String existingEntityName = (String) entityRow.get("ENTITYNAME");
                // Example: stored MOID -4 and name "vm1", entity MOID 1200 gives a rewrite because
                // the stored MOID is negative. Stored MOID 1200 and the same name gives no write,
                // and the fetched DataObject is returned.
                if(moID < 0L || ! existingEntityName.equals(entityObj.getEntityName())) {
                    DataObject updateDO = updateHyperVEntityMOMap(entityRow, entityObj, dObj);
                    return updateDO;
                }
            }
        } else {
            // No match: ENTITYID is not set on this row. Callers read it from the DataObject that
            // DataAccess.add returns.
            Row entityRow = new Row(HyperVTables.HYPERVENTITYMOMAP.NAME());
            entityRow.set("ENTITYTYPE", entityObj.getEntityType());
            entityRow.set("ENTITYNAME", entityObj.getEntityName());
            Long moId = entityObj.getMOId();
            entityRow.set("MOID", moId);
            dObj.addRow(entityRow);
            DataObject addedObj = DataAccess.add(dObj);
            if(NmsUtil.getServerRole() == 2){
                MonitorNotifier.sendData(dObj, 318);
            }
            return addedObj;
        }
        return dObj;
    }

    /**
     * Overwrites type, name and MOID on the fetched row and writes it. The clone is taken before
     * DataAccess.update, so MonitorNotifier receives a copy made before the update call rather
     * than the object passed to it.
     */
    private DataObject updateHyperVEntityMOMap(Row entityRow, HyperVEntityObject entityObj, DataObject dObj) throws Exception {
        entityRow.set("ENTITYTYPE", entityObj.getEntityType());
        entityRow.set("ENTITYNAME", entityObj.getEntityName());
        Long moId = entityObj.getMOId();
        entityRow.set("MOID", moId);
        dObj.updateRow(entityRow);
        DataObject dObjClone = (DataObject) dObj.clone();
        DataObject updtObj = DataAccess.update(dObj);
        if(NmsUtil.getServerRole() == 2){
            MonitorNotifier.updateData(dObjClone, 318);
        }
        return updtObj;
    }

    /**
     * Builds the single HOSTPROPS row for a new host. DNSNAME uses hostObj's DNS name when it is
     * non-null and non-empty, and otherwise resolves one from the host name. For example, a null
     * DNS name with host name "hv01" stores the result of getDnsName("hv01").
     */
    private void addHyperVHostProps(DataObject dObj, HyperVHostObject hostObj) throws Exception {

        Row hostRow = new Row(HyperVTables.HYPERVHOSTPROPS.NAME());
        hostRow.set("HOSTID",hostObj.getHostId());
        hostRow.set("HOSTNAME",hostObj.getHostName());
        String dnsName = "";
        if(hostObj.getDnsName() != null && !hostObj.getDnsName().equals("")) {
            dnsName = hostObj.getDnsName();
        } else {
            dnsName = HyperVDiscoveryUtil.getInstance().getDnsName(hostObj.getHostName());
        }
        hostRow.set("DNSNAME",dnsName);
        hostRow.set("UUID",hostObj.getUUID());
        hostRow.set("HOSTTYPE",hostObj.getHostType());
        hostRow.set("VENDORNAME",hostObj.getVendorName());
        hostRow.set("VERSION",hostObj.getVersion());
        hostRow.set("BUILDNUMBER",hostObj.getBuildNumber());
        hostRow.set("HARDWAREVENDOR",hostObj.getHardwareVendor());
        hostRow.set("POWERSTATE",hostObj.getPowerState());
        hostRow.set("CPUMODEL",hostObj.getCPUModel());
        hostRow.set("NUMOFCPUCORES",hostObj.getNumOfCPU());
        hostRow.set("NUMOFLOGICALPROCESSORS",hostObj.getNumOfLogicalProcessors());
        hostRow.set("AVGCPUSPEEDMHZ",hostObj.getCPUSpeed());
        hostRow.set("MEMCAPACITYMB",hostObj.getMemCapacityInMb());
        hostRow.set("NUMOFNICS",hostObj.getNumOfNICs());
        hostRow.set("LASTSYSUPTIME",hostObj.getLastSysUpTime());
        hostRow.set("LASTUPDATEDTIME",hostObj.getLastUpdatedTime());
        hostRow.set("SCAN_INTERVAL",hostObj.getScanInterval());
        hostRow.set("AUTOVM_DISCOVERY",hostObj.isAutoVMDiscEnabled());
        dObj.addRow(hostRow);
    }

    /**
     * Adds one CPU-instance row per reported CPU name; an empty list adds no rows.
     */
    private void addHyperVHostCPUInstance(DataObject dObj, HyperVHostObject hostObj) throws Exception {

        List<String> cpuList = hostObj.getCPUProps();
        for(String cpuName : cpuList) {
            Row cpuRow = new Row(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME());
            cpuRow.set("HOSTID",hostObj.getHostId());
            cpuRow.set("CPUNAME",cpuName);
            dObj.addRow(cpuRow);
        }
    }

    /**
     * Each value of the disk-props map is itself a map read through the keys "diskName",
     * "capacityInMB" and "freeSpaceInMB"; the outer key is not used. A capacity value that is not
     * a Long throws ClassCastException, which ends in the rollback in addHyperVHostObject.
     */
    private void addHyperVHostDiskProps(DataObject dObj, HyperVHostObject hostObj) throws Exception {

        Map<String,Object> diskProps = hostObj.getDiskProps();
        for (Map.Entry<String,Object> diskProp : diskProps.entrySet()) {

            Map<String,Object> disk = (Map<String,Object>)diskProp.getValue();
            Row diskRow = new Row(HyperVTables.HYPERVHOSTDISKPROPS.NAME());
            diskRow.set("HOSTID",hostObj.getHostId());
            diskRow.set("DISKNAME",(String)disk.get("diskName"));
            diskRow.set("CAPACITYINMB",(Long)disk.get("capacityInMB"));
            diskRow.set("FREESPACEINMB",(Long)disk.get("freeSpaceInMB"));
            dObj.addRow(diskRow);
        }
    }

    /**
     * Each value of the NIC-props map is a map. Its "vendorDesc" entry goes to DESCRIPTION, and
     * its name, MAC address and driver name go to the matching columns.
     */
    private void addHyperVHostNICProps(DataObject dObj, HyperVHostObject hostObj) throws Exception {

        Map<String,Object> nicProps = hostObj.getNicProps();
        for (Map.Entry<String,Object> nicProp : nicProps.entrySet()) {

            Map<String,Object> nic = (Map<String,Object>)nicProp.getValue();
            Row nicRow = new Row(HyperVTables.HYPERVHOSTNICPROPS.NAME());
            nicRow.set("HOSTID",hostObj.getHostId());
            nicRow.set("NICNAME",(String)nic.get("nicName"));
            nicRow.set("DESCRIPTION",(String)nic.get("vendorDesc"));
            nicRow.set("MACADDRESS",(String)nic.get("macAddress"));
            nicRow.set("DRIVERNAME",(String)nic.get("driverName"));
            dObj.addRow(nicRow);
        }
    }

    /**
     * Refreshes the entity-map row, edits the rows of hostDO (loaded by host name in
     * updateHyperVHostObjectToDB), and writes all of them with one DataAccess.update. A clone is
     * taken first for MonitorNotifier. A failure is logged and returns FALSE; the entity-map
     * change made at the start is not undone here.
     */
    private Boolean updateHyperVHostObject(DataObject hostDO) {
        Boolean isDiscoverySuccess = Boolean.FALSE;
        try {
            DataObject dObj = updateHyperVEntityMOMap(hostObj);
            Long hostId = (Long) dObj.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME()).get("ENTITYID");
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence entity updated ::::"+hostObj.getHostName());
            hostObj.setHostId(hostId);
            updateHyperVHostProps(hostDO, hostObj);
            updateHyperVHostCPUInstance(hostDO, hostObj);
            updateHyperVHostDiskProps(hostDO, hostObj);
            updateHyperVHostNICProps(hostDO, hostObj);
            DataObject hostDOClone = (DataObject) hostDO.clone();
            DataAccess.update(hostDO);
            if(NmsUtil.getServerRole() == 2){
                MonitorNotifier.updateData(hostDOClone, 318);
            }
            isDiscoverySuccess = Boolean.TRUE;
        } catch(Exception ex) {
            isDiscoverySuccess = Boolean.FALSE;
            VirtualLogger.logHyperVError(1, "Exception in updateHyperVHostObject", ex);
        }
        return isDiscoverySuccess;
    }

    /**
     * Takes the first HOSTPROPS row in hostDO whose UUID matches hostObj and overwrites every
     * column, HOSTID included, using the same DNS fallback as addHyperVHostProps. When no row has
     * that UUID, itr.next() throws NoSuchElementException, which makes updateHyperVHostObject
     * return FALSE.
     */
    private void updateHyperVHostProps(DataObject dObj, HyperVHostObject hostObj) throws Exception {

        Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(),"UUID"), hostObj.getUUID(), QueryConstants.EQUAL);
        Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVHOSTPROPS.NAME(), criteria);
        Row hostRow = itr.next();
        hostRow.set("HOSTID",hostObj.getHostId());
        hostRow.set("HOSTNAME",hostObj.getHostName());
        String dnsName = "";
        if(hostObj.getDnsName() != null && !hostObj.getDnsName().equals("")) {
            dnsName = hostObj.getDnsName();
        } else {
            dnsName = HyperVDiscoveryUtil.getInstance().getDnsName(hostObj.getHostName());
        }
        hostRow.set("DNSNAME",dnsName);
        hostRow.set("UUID",hostObj.getUUID());
        hostRow.set("HOSTTYPE",hostObj.getHostType());
        hostRow.set("VENDORNAME",hostObj.getVendorName());
        hostRow.set("VERSION",hostObj.getVersion());
        hostRow.set("BUILDNUMBER",hostObj.getBuildNumber());
        hostRow.set("HARDWAREVENDOR",hostObj.getHardwareVendor());
        hostRow.set("POWERSTATE",hostObj.getPowerState());
        hostRow.set("CPUMODEL",hostObj.getCPUModel());
        hostRow.set("NUMOFCPUCORES",hostObj.getNumOfCPU());
        hostRow.set("NUMOFLOGICALPROCESSORS",hostObj.getNumOfLogicalProcessors());
        hostRow.set("AVGCPUSPEEDMHZ",hostObj.getCPUSpeed());
        hostRow.set("MEMCAPACITYMB",hostObj.getMemCapacityInMb());
        hostRow.set("NUMOFNICS",hostObj.getNumOfNICs());
        hostRow.set("LASTSYSUPTIME",hostObj.getLastSysUpTime());
        hostRow.set("LASTUPDATEDTIME",hostObj.getLastUpdatedTime());
        hostRow.set("SCAN_INTERVAL",hostObj.getScanInterval());
        hostRow.set("AUTOVM_DISCOVERY",hostObj.isAutoVMDiscEnabled());
        dObj.updateRow(hostRow);
    }

    /**
     * Upserts CPU rows in the loaded DataObject by CPUNAME, then marks for deletion every CPU row
     * whose name is not in the reported list; the deletions reach the database with the
     * DataAccess.update in updateHyperVHostObject. Example: stored cpu0, cpu1, cpu2 and reported
     * cpu0, cpu1 update two rows and delete cpu2. An empty reported list skips the delete, so
     * stored rows are kept.
     */
    private void updateHyperVHostCPUInstance(DataObject dObj, HyperVHostObject hostObj) throws Exception {

        List<String> cpuList = hostObj.getCPUProps();
        for(String cpuName : cpuList) {
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME(),"CPUNAME"), cpuName, QueryConstants.EQUAL);
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME(), criteria);
            if(itr.hasNext()) {
                Row cpuRow = itr.next();
                cpuRow.set("HOSTID",hostObj.getHostId());
                cpuRow.set("CPUNAME",cpuName);
                dObj.updateRow(cpuRow);
            } else {
                Row cpuRow = new Row(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME());
                cpuRow.set("HOSTID",hostObj.getHostId());
                cpuRow.set("CPUNAME",cpuName);
                dObj.addRow(cpuRow);
            }
        }
        if(!cpuList.isEmpty()) {
            // The list logged is the set of names being kept; the deleted rows are the ones not in
            // it.
            VirtualLogger.logHyperVOut(4, "HyperV discovery persistence deleted host CPU ::::"+cpuList);
            String[] cpus = cpuList.toArray(new String[cpuList.size()]);
            Criteria critera = new Criteria(new Column(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME(),"CPUNAME"), cpus, QueryConstants.NOT_IN);
            dObj.deleteRows(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME(), critera);
        }
    }

    /**
     * Follows the same upsert-then-prune pattern as the CPU rows, keyed by each disk map's
     * "diskName". Example: stored disks C: and D: with a report of only C: update the C: row and
     * delete the D: row. A host that reports no disks leaves its stored disk rows in place.
     */
    private void updateHyperVHostDiskProps(DataObject dObj, HyperVHostObject hostObj) throws Exception {
        Map<String,Object> diskProps = hostObj.getDiskProps();
        List<String> diskList = new ArrayList<>();
        for (Map.Entry<String,Object> diskProp : diskProps.entrySet()) {

            Map<String,Object> disk = (Map<String,Object>)diskProp.getValue();
            String diskname = (String)disk.get("diskName");
            diskList.add(diskname);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVHOSTDISKPROPS.NAME(),"DISKNAME"), diskname, QueryConstants.EQUAL);
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVHOSTDISKPROPS.NAME(), criteria);
            if(itr.hasNext()) {
                Row diskRow = itr.next();
                diskRow.set("HOSTID",hostObj.getHostId());
                diskRow.set("DISKNAME",(String)disk.get("diskName"));
                diskRow.set("CAPACITYINMB",(Long)disk.get("capacityInMB"));
                diskRow.set("FREESPACEINMB",(Long)disk.get("freeSpaceInMB"));
                dObj.updateRow(diskRow);
            } else {
                Row diskRow = new Row(HyperVTables.HYPERVHOSTDISKPROPS.NAME());
                diskRow.set("HOSTID",hostObj.getHostId());
                diskRow.set("DISKNAME",(String)disk.get("diskName"));
                diskRow.set("CAPACITYINMB",(Long)disk.get("capacityInMB"));
                diskRow.set("FREESPACEINMB",(Long)disk.get("freeSpaceInMB"));
                dObj.addRow(diskRow);
            }
        }
        if(!diskList.isEmpty()) {
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence deleted host disks ::::"+diskList);
            String[] disks = diskList.toArray(new String[diskList.size()]);
            Criteria critera = new Criteria(new Column(HyperVTables.HYPERVHOSTDISKPROPS.NAME(),"DISKNAME"), disks, QueryConstants.NOT_IN);
            dObj.deleteRows(HyperVTables.HYPERVHOSTDISKPROPS.NAME(), critera);
        }
    }

    /**
     * Follows the same upsert-then-prune pattern keyed by "nicName". Rows for NIC names missing
     * from a non-empty report are deleted, and an empty report keeps every stored NIC row.
     */
    private void updateHyperVHostNICProps(DataObject dObj, HyperVHostObject hostObj) throws Exception {

        Map<String,Object> nicProps = hostObj.getNicProps();
        List<String> nicList = new ArrayList<>();
        for (Map.Entry<String,Object> nicProp : nicProps.entrySet()) {

            Map<String,Object> nic = (Map<String,Object>)nicProp.getValue();
            String nicName = (String)nic.get("nicName");
            nicList.add(nicName);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVHOSTNICPROPS.NAME(),"NICNAME"), nicName, QueryConstants.EQUAL);
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVHOSTNICPROPS.NAME(), criteria);
            if(itr.hasNext()) {
                Row nicRow = itr.next();
                nicRow.set("HOSTID",hostObj.getHostId());
                nicRow.set("NICNAME",(String)nic.get("nicName"));
                nicRow.set("DESCRIPTION",(String)nic.get("vendorDesc"));
                nicRow.set("MACADDRESS",(String)nic.get("macAddress"));
                nicRow.set("DRIVERNAME",(String)nic.get("driverName"));
                dObj.updateRow(nicRow);
            } else {
                Row nicRow = new Row(HyperVTables.HYPERVHOSTNICPROPS.NAME());
                nicRow.set("HOSTID",hostObj.getHostId());
                nicRow.set("NICNAME",(String)nic.get("nicName"));
                nicRow.set("DESCRIPTION",(String)nic.get("vendorDesc"));
                nicRow.set("MACADDRESS",(String)nic.get("macAddress"));
                nicRow.set("DRIVERNAME",(String)nic.get("driverName"));
                dObj.addRow(nicRow);
            }
        }
        if(!nicList.isEmpty()) {
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence deleted host NIC ::::"+nicList);
            String[] nics = nicList.toArray(new String[nicList.size()]);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVHOSTNICPROPS.NAME(),"NICNAME"), nics, QueryConstants.NOT_IN);
            dObj.deleteRows(HyperVTables.HYPERVHOSTNICPROPS.NAME(), criteria);
        }
    }

    /**
     * Delegates with an empty hostDnsName, which is then passed to the credential, discovery-type
     * and migration lookups.
     */
    public Boolean HyperVVMObjectToDB(Map<String,Object> vmInfo, boolean isUpdate) {
        return HyperVVMObjectToDB(vmInfo, isUpdate, "");
    }

    /**
     * Persists every VM in vmObjMap for the current host. It first gathers what is already stored:
     * MOIDs of all VMs, the UUIDs stored for this host, migrated VMs and MOIDs already in use. It
     * then runs network discovery. Next, each VM gets an OS type, a DNS name and a final MOID, and
     * is written. UUIDs stored for the host but not reported in this run are marked for delete at
     * the end. A failure for one VM sets the result to FALSE, and the loop goes on with the rest.
     */
    public Boolean HyperVVMObjectToDB(Map<String,Object> vmInfo, boolean isUpdate, String hostDnsName) {

        Boolean statusOfDiscovery = Boolean.FALSE;
        //If vmObjMap is empty then no need to update anything in DB

        if(vmObjMap.isEmpty()) {
            return statusOfDiscovery;
        }

        statusOfDiscovery = Boolean.TRUE;
        try {
            // Credentials for hostDnsName are used by both the bulk network discovery and the
            // per-VM checkAndDiscoverDevice calls.
            String[] credentialList = VMDiscoveryStatus.getInstance().getCredentialArray(hostDnsName);
            //getting All VM DOs for all HOST to avoid re-visiting.
            DataObject allVMDOs = HyperVUtil.getInstance().getHyperVVMListDO();
            // Maps MOID to UUID for VMs on any host whose MOID is positive. Later code only asks
            // containsValue(uuid), which answers whether this VM already has a positive MOID
            // anywhere.
            Map<Long,String> allVMMoidList = new HashMap<Long,String>();
            if(!allVMDOs.isEmpty()) {
                Iterator vmItr = allVMDOs.getRows("HyperVEntityMOMap");
                while(vmItr.hasNext()) {
                    Row eERow = (Row) vmItr.next();
                    // Fetches the VMPROPS row joined to this entity-map row, to read its UUID.
                    Row vmRow = allVMDOs.getRow("HyperVVMProps", eERow);
                    String uuid = (String)vmRow.get("UUID");
                    Long vmoid = (Long) eERow.get("MOID");
                    String eName = (String) eERow.get("ENTITYNAME");
                    if(vmoid > 0L) {
                        allVMMoidList.put(vmoid,uuid);
                    }
                }
            }
            // List of VMs for current host
            List<String> currHostVMList = new ArrayList<String>();
            // Every reported UUID is removed from this list in the loop below, so whatever remains
            // afterwards is stored for this host but was not reported this time.
            DataObject currHostVMDO = HyperVUtil.getInstance().getVmManagedObjectDO(hostObj.getHostId());
            if(!currHostVMDO.isEmpty()) {
                Iterator<Row> currIter = currHostVMDO.getRows("HyperVVMProps");
                while(currIter.hasNext()) {
                    Row r = currIter.next();
                    currHostVMList.add((String)r.get("UUID"));
                }
            }
            //handle migrated VMs and removal of their stale entries from other hosts
            Map<String,Long> migratedVMs = handleVMotionCases(new ArrayList<String>(vmInfo.keySet()), hostObj.getHostId());
            // Newly discovered MOIDs are appended to this list during the loop, so a second VM
            // that resolves to the same device in the same run is rejected.
            List existingHypervMOID = HyperVUtil.getInstance().getAllHypervMOID();

            Map<String,String> discoverVMMap = new HashMap<String,String>();
            List<String> networkDiscoveryFailedDevices = new ArrayList<String>();
            // UUID to stored MOID for this host's VMs; it supplies previousMOID and the -5 check
            // when the final MOID is chosen.
            Map<String,Long> existingVMsMap = HyperVUtil.getInstance().getAllVMsForHost(hostObj.getHostId());
            // Fills discoverVMMap with the DNS name or IP resolved for each UUID, adjusts
            // notSelectedVMList, and runs the bulk discovery before the per-VM loop reads those
            // values.
            handleNetworkDiscovery(vmInfo,discoverVMMap,credentialList,networkDiscoveryFailedDevices,existingVMsMap,hostDnsName);
            List<String> vms = new ArrayList<>();


            for (Map.Entry<String,HyperVVMObject> vmObjEntry : vmObjMap.entrySet()) {
                try {
                    String uuid = vmObjEntry.getKey();
                    HyperVVMObject vmObj = vmObjEntry.getValue();
                    VirtualLogger.logHyperVOut(1, "HyperV Vm data print ::::"+vmObj.print());
                    String vmName = vmObj.getVmName();
                    // Removing the UUID here is what leaves only unreported VMs in currHostVMList
                    // by the end of the loop.
                    currHostVMList.remove(uuid);
                    // vmProps can be null for a VM missing from vmInfo; then osType stays 0,
                    // osName stays "Unknown" and ipAddress stays null.
                    Properties vmProps = (Properties) vmInfo.get(uuid);
                    int osType = 0;
                    String ipAddress = null;
                    String osName = "Unknown";
                    if (vmProps != null) {
                        osName = vmProps.getProperty("osName");

                        // Windows is tested first. "Microsoft Windows Server" gives 2, "Ubuntu
                        // Linux" gives 3, and any other name gives 0. A null or blank name is then
                        // stored as "Unknown".
                        if( osName != null && osName.indexOf("Windows") != -1 ) {
                            osType = 2;
                        } else if( osName != null && osName.indexOf("Linux") != -1 ) {
                            osType = 3;
                        }
                        if( osName == null || osName.trim().equals("") ) {
                            osName = "Unknown";
                        }
                        ipAddress = vmProps.getProperty("ipAddress");
                    }
                    String vmDnsName = null;
                    // Prefers the name resolved during network discovery and falls back to the
                    // VM's own name.
                    if(discoverVMMap.containsKey(uuid)) {
                        vmDnsName = discoverVMMap.get(uuid);
                    } else {
                        vmDnsName = vmName;
                    }

                    vmObj.setOsType(osType+"");
                    vmObj.setOsName(osName);

                    vms.add(vmDnsName);
                    boolean forceDiscovery = false;
                    Long moId = -4L;
                    String moName = null;
                    VirtualLogger.logHyperVOut(1, "vmDnsName::"+vmDnsName+":ipAddress:"+ipAddress+":vmProps:"+vmProps);
                    // forceDiscovery is passed to checkAndDiscoverDevice below and is true only
                    // when NmsUtil.isVMManagerPlus is false and NmsUtil.leeEnabled is true.
                    if (!NmsUtil.isVMManagerPlus && NmsUtil.leeEnabled) {
                        forceDiscovery = true;
                    }
                    boolean existMOvm = Boolean.FALSE;
                    boolean isRediscovery = Boolean.FALSE;
                    // A VM that already has a positive MOID reuses it: the MOID and managed-object
                    // name come from the stored rows. When a Node row exists, its DNSNAME replaces
                    // vmDnsName and the VM counts as a rediscovery. Setting moName here is what
                    // keeps the discovery step below from running for this VM.
                    if(allVMMoidList.containsValue(uuid) && !allVMDOs.isEmpty()) {
                        Criteria vmNameCri = new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(),"UUID"), uuid, QueryConstants.EQUAL);
                        Iterator<Row> itr = allVMDOs.getRows("HyperVEntityMOMap", vmNameCri);
                        if(itr.hasNext()) {
                            Row vmRow = itr.next();
                            moId = (Long)vmRow.get("MOID");
                            Row moRow = allVMDOs.getRow("ManagedObject",vmRow);
                            Row topoRow = allVMDOs.getRow("TopoObject",moRow);
                            Row nodeRow = allVMDOs.getRow("Node",topoRow);
                            if(nodeRow != null) {
                                vmDnsName = (String)nodeRow.get("DNSNAME");
                                isRediscovery = Boolean.TRUE;
                            }
                            moName = (String)moRow.get("NAME");
                            existMOvm = Boolean.TRUE;
                        }
                    }
                    // -1 when this host has no stored entry for the UUID; a stored value replaces
                    // it and feeds the -3 rule below.
                    Long previousMOID = -1L;
                    if( existingVMsMap.containsKey(uuid) ) {
                        previousMOID = existingVMsMap.get(uuid);
                    }
                    // Snapshot of notSelectedVMList taken before it is trimmed; the migration
                    // check below uses the snapshot.
                    List<Long> tempNotSelectedVMList = new ArrayList();
                    tempNotSelectedVMList.addAll(notSelectedVMList);
                    notSelectedVMList.removeAll(networkDiscoveryFailedDevices);
                    // A discovery type of 2 blocks device discovery below and also forces the
                    // final MOID to -3.
                    int onlyHost = VMDiscoveryStatus.getInstance().getDiscoveryType(hostDnsName);
                    // Device discovery runs only when no existing managed object was found (moName
                    // null and moId still -4), the VM is not held back, and the discovery type is
                    // not 2. The result map supplies "moId" and "moName".
                    if(moName == null && moId.equals(-4L) && !notSelectedVMList.contains(uuid) && onlyHost != 2) {
                        VirtualLogger.logHyperVError(1, "Trying to add VM ::::"+vmName, null);
                        Map<String,Object> discoveryMap = HyperVDiscoveryUtil.getInstance().checkAndDiscoverDevice(vmDnsName, ipAddress, null, credentialList, null, true,forceDiscovery,isRediscovery);
                        moId = (Long)discoveryMap.get("moId");
                        moName = (String)discoveryMap.get("moName");
                        // Example: VM A discovers MOID 2001, which is not yet listed, so 2001 is
                        // added. VM B later resolves to 2001, finds it listed, and is reset to -4
                        // with no name.
                        if(moId > 0L && existingHypervMOID.contains(moId)) {
                            VirtualLogger.logHyperVOut(1, vmName +" "+"Device already exists with MOID "+moId+" for dnsname "+vmDnsName);
                            moId = -4L;
                            moName = null;
                        } else if(moId > 0L && !existingHypervMOID.contains(moId)){
                            existingHypervMOID.add(moId);
                        }
                    }
                    // Final MOID rules: a positive MOID is kept. Otherwise the first matching rule
                    // wins: stored -5 and held back gives -5; held back with previousMOID other
                    // than -4 gives -3; discovery type 2 gives -3. Any other case keeps moId.
                    // Example: a new held-back VM has previousMOID -1, so it gets -3.
                    Long currentMOID = moId;
                    Long newMOID = moId;
                    Boolean isMigratedVM = Boolean.FALSE;
                    if(currentMOID > 0) {
                        newMOID = moId;
                    } else if(currentMOID < 0 && existingVMsMap.containsKey(uuid) && (existingVMsMap.get(uuid) == -5L) && notSelectedVMList.contains(uuid)) {
                        newMOID = -5L;
                    } else if(currentMOID < 0 && notSelectedVMList.contains(uuid) && previousMOID != -4L) {
                        newMOID = -3L;
                    } else if(onlyHost == 2) {
                        newMOID = -3L;
                    }
                    VirtualLogger.logHyperVOut(1, "vMotion has been occured for "+migratedVMs);

                    // A VM counts as migrated when handleVMotionCases recorded a positive MOID for
                    // it and it was not held back in the snapshot; the flag is passed to
                    // updateHyperVVMMO.
                    if(migratedVMs != null && migratedVMs.size() > 0 && migratedVMs.containsKey(uuid) && migratedVMs.get(uuid) > 0 && !tempNotSelectedVMList.contains(uuid)) {
                        Long tempMOID = migratedVMs.get(uuid);
                        if(newMOID > 0 && (newMOID == tempMOID)) {
                            newMOID = migratedVMs.get(uuid);
                        }
                        isMigratedVM = Boolean.TRUE;
                    }
                    // The MOID is set before persisting because updateHyperVEntityMOMap writes it
                    // into the entity-map row and compares it with the stored value.
                    vmObj.setMOId(newMOID);
                    updateHyperVVMObjectToDB(vmObj, vmProps, isUpdate);
                    // Only a positive MOID leads to updating the managed object, which is linked
                    // through moName and the host's MOID.
                    if(newMOID != null && newMOID > 0L) {
                        HyperVDiscoveryUtil.getInstance().updateHyperVVMMO(moName, hostObj.getHostMoid(), isMigratedVM);
                    }
                }
                catch(Exception ex) {
                    // One VM's failure is recorded in the result without stopping the remaining
                    // VMs.
                    statusOfDiscovery = Boolean.FALSE;
                    VirtualLogger.logHyperVError(1, "Exception in HyperVVMObjectToDB vmObjEntry::::"+vmObjEntry.getKey(), ex);
                }
            }
            if(!currHostVMList.isEmpty()) {
                // Marks the unreported VMs for delete and passes their managed-object names to
                // updatePolledDataParamsAndVirtualType.
                HyperVUtil.getInstance().updateMarkForDelete(currHostVMList, hostObj.getHostId().longValue());
                List<String> delVMs = HyperVUtil.getInstance().getVmManagedObjectNames(currHostVMList, hostObj.getHostId());
                HyperVUtil.getInstance().updatePolledDataParamsAndVirtualType(delVMs);

                if(delVMs != null) {
                    delVMs.clear();
                    delVMs = null;
                }
            }
            if(currHostVMList != null) {
                currHostVMList.clear();
                currHostVMList = null;
            }
            if(allVMMoidList != null) {
                allVMMoidList.clear();
                allVMMoidList = null;
            }


            // The field itself is emptied and set to null here, not only the local working lists.
            if(notSelectedVMList != null) {
                notSelectedVMList.clear();
                notSelectedVMList = null;
            }


        } catch(Exception ex) {
            // Covers failures outside the per-VM loop, such as the initial lookups; the result
            // becomes FALSE.
            statusOfDiscovery = Boolean.FALSE;
            VirtualLogger.logHyperVError(1, "Exception in HyperVVMObjectToDB", ex);
        }

        return statusOfDiscovery;
    }

    /**
     * Loads the stored VM rows by UUID. No rows with isUpdate false adds the VM, isUpdate true
     * updates it, and stored rows with isUpdate false do nothing. Errors are only logged, so
     * HyperVVMObjectToDB's result does not change when a VM fails here.
     */
    private void updateHyperVVMObjectToDB(HyperVVMObject vmObj, Properties vmProps, boolean isUpdate) {
        try {
            DataObject vmDO = HyperVUtil.getInstance().getHyperVVMObjectDO(vmObj.getUUID());
            if (vmDO.isEmpty() && !isUpdate) {
                addHyperVVMObject(vmProps, vmObj);
            }
            else if(isUpdate) {
                updateHyperVVMObject(vmDO, vmObj, vmProps);
            }
        } catch(Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception while updateHyperVVMObjectToDB ::::"+vmObj.getVmName() , ex);
        }
    }

    /**
     * Writes the entity-map row first to get the VM id, then collects the props, CPU, disk-share,
     * NIC and resource rows in vmDO for one DataAccess.add. addHyperVVMProps must run before
     * addHyperVVMDiskShare, because it adds the VHD path to the VM's disk props, which the
     * disk-share step then reads.
     */
    private void addHyperVVMObject(Properties vmProps, HyperVVMObject vmObj) {

        DataObject vmDO = new WritableDataObject();
        try {
            DataObject dObj = updateHyperVEntityMOMap(vmObj);
            Long vmId = (Long) dObj.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME()).get("ENTITYID");
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence vm entity added ::::"+vmObj.getVmName());
            vmObj.setVmId(vmId);
            addHyperVVMProps(vmDO, vmProps, vmObj);
            addHyperVVMCPUInstance(vmDO, vmProps, vmObj);
            addHyperVVMDiskShare(vmDO, vmProps, vmObj);
            addHyperVVMNICProps(vmDO, vmProps, vmObj);
            addHyperVVMResSharing(vmDO, vmProps, vmObj);
            DataAccess.add(vmDO);
            if(NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendData(vmDO, 318);
            }
        } catch(Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception while updateHyperVVMObjectToDB ::::"+vmObj.getVmName(), ex);
        }
    }

    /**
     * Builds the VMPROPS row, with HOSTID taken from hostObj. A vmDiskPath value is cut at its
     * first comma, each backslash becomes '-', and the first "--" is removed. Example:
     * \\srv\share\vm1.vhdx,D:\x becomes srv-share-vm1.vhdx, and C:\VMs\a.vhdx becomes
     * C:-VMs-a.vhdx. That converted path is also added to the disk props, and the disk count goes
     * from null to 1 or else rises by one.
     */
    private void addHyperVVMProps(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {

        Row vmRow = new Row(HyperVTables.HYPERVVMPROPS.NAME());
        vmRow.set("VMID",vmObj.getVmId());
        vmRow.set("HOSTID",hostObj.getHostId());
        vmRow.set("VMNAME",vmObj.getVmName());
        vmRow.set("OSTYPE",vmObj.getOsType());
        vmRow.set("OSNAME",vmObj.getOsName());
        vmRow.set("UUID",vmObj.getUUID());
        vmRow.set("POWERSTATE",vmObj.getPowerState());
        vmRow.set("MAXCPUALLOCATIONMHZ",vmObj.getMaxCPUAllocation());
        vmRow.set("MAXMEMALLOCATIONMB",vmObj.getMaxMemAllocation());
        vmRow.set("MEMCAPACITYMB",vmObj.getMemCapacityInMb());
        vmRow.set("NUMOFVCPUS",vmObj.getNumOfCPU());
        Integer numOfDisks = vmObj.getNumOfDisks();
        if(vmProps != null && vmProps.getProperty("vmDiskPath") != null) {

            String vmDiskPath = (String)vmProps.getProperty("vmDiskPath");
            int index = vmDiskPath.indexOf(",");
            if(index != -1) {
                vmDiskPath = vmDiskPath.substring(0,index);
            }
            vmDiskPath = vmDiskPath.replace('\\', '-');
            vmDiskPath = vmDiskPath.replaceFirst("--", "");
            vmObj.setVhdFilePath(vmDiskPath);
            vmObj.addDiskProps(vmDiskPath, vmDiskPath);

            vmRow.set("VHD_FILEPATH",vmDiskPath);

            numOfDisks = numOfDisks == null ? 1 : numOfDisks+1;
        }
        vmRow.set("NUMOFVDISKS",numOfDisks);
        vmRow.set("MARKFORDELETE",false);
        Map<String,Object> nicProps = vmObj.getNicProps();
        // NUMOFNICS is the size of the NIC-props map, not a value reported separately.
        vmRow.set("NUMOFNICS",nicProps.size());
        vmRow.set("LASTSYSUPTIME",vmObj.getLastSysUpTime());
        vmRow.set("LASTUPDATEDTIME",vmObj.getLastUpdatedTime());
        dObj.addRow(vmRow);
    }

    /**
     * Adds one CPU-instance row per CPU name of the VM; none when the list is empty.
     */
    private void addHyperVVMCPUInstance(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {

        List<String> cpuList = vmObj.getCPUProps();
        for(String cpuName : cpuList) {
            Row cpuRow = new Row(HyperVTables.HYPERVVMCPUINSTANCE.NAME());
            cpuRow.set("VMID",vmObj.getVmId());
            cpuRow.set("CPUNAME",cpuName);
            dObj.addRow(cpuRow);
        }
    }

    /**
     * Links each VM disk path to the host disk whose name it contains, using getDiskShare.
     * DISKNAME holds the host disk name and DISKPATH holds the full path. Paths that match no host
     * disk are skipped.
     */
    private void addHyperVVMDiskShare(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {

        Map<String,Object> diskProps = vmObj.getDiskProps();
        for (Map.Entry<String,Object> diskProp : diskProps.entrySet()) {

            String diskPath = diskProp.getKey();
            Row diskRow = new Row(HyperVTables.HYPERVVMDISKSHARE.NAME());
            diskRow.set("VMID",vmObj.getVmId());
            String disk = getDiskShare(diskPath);
            if(disk == null) {
                continue;
            }
            diskRow.set("DISKNAME",disk);
            diskRow.set("DISKPATH",diskPath);
            dObj.addRow(diskRow);
        }
    }

    /**
     * One NIC row per key of the VM's NIC-props map; the map values are not read.
     */
    private void addHyperVVMNICProps(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {

        Map<String,Object> nicProps = vmObj.getNicProps();
        for (Map.Entry<String,Object> nicProp : nicProps.entrySet()) {

            String nic = nicProp.getKey();
            Row nicRow = new Row(HyperVTables.HYPERVVMNICPROPS.NAME());
            nicRow.set("VMID",vmObj.getVmId());
            nicRow.set("NICNAME",nic);
            dObj.addRow(nicRow);
        }
    }

    /**
     * Adds the single resource-sharing row holding the VM's CPU and memory reservation and limit.
     */
    private void addHyperVVMResSharing(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {

        Row vmresRow = new Row(HyperVTables.HYPERVVMRESSHARING.NAME());
        vmresRow.set("VMID",vmObj.getVmId());
        vmresRow.set("CPURESERVATIONMHZ",vmObj.getCPUReservation());
        vmresRow.set("CPULIMITMHZ",vmObj.getCPULimit());
        vmresRow.set("MEMRESERVATIONMB",vmObj.getMemReservation());
        vmresRow.set("MEMLIMITMB",vmObj.getMemLimit());

        dObj.addRow(vmresRow);
    }

    /**
     * Refreshes the entity-map row, then edits vmDO (loaded by UUID) through the five update
     * helpers and writes it with one DataAccess.update, with a clone for MonitorNotifier.
     * updateHyperVVMProps runs before updateHyperVVMDiskShare because it adds the VHD path to the
     * disk props. Failures are logged only.
     */
    private void updateHyperVVMObject(DataObject vmDO, HyperVVMObject vmObj, Properties vmProps) {
        try {
            DataObject dObj = updateHyperVEntityMOMap(vmObj);
            Long vmId = (Long) dObj.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME()).get("ENTITYID");
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence vm entity updated ::::"+vmObj.getVmName());
            vmObj.setVmId(vmId);
            updateHyperVVMProps(vmDO, vmProps, vmObj);
            updateHyperVVMCPUInstance(vmDO, vmProps, vmObj);
            updateHyperVVMDiskShare(vmDO, vmProps, vmObj);
            updateHyperVVMNICProps(vmDO, vmProps, vmObj);
            updateHyperVVMResSharing(vmDO, vmProps, vmObj);
            DataObject vmDOClone = (DataObject) vmDO.clone();
            DataAccess.update(vmDO);
            if(NmsUtil.getServerRole() == 2) {
                MonitorNotifier.updateData(vmDOClone, 318);
            }
        } catch(Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception while updateHyperVVMObject ::::"+vmObj.getVmName(), ex);
        }
    }

    /**
     * Updates the VMPROPS row with this UUID, or adds one when vmDO has none. Here the disk-props
     * key is the path cut at the first comma but before backslash replacement, while VHD_FILEPATH
     * stores the converted form. Example: C:\VMs\a.vhdx is the key, and C:-VMs-a.vhdx is the
     * stored value.
     */
    private void updateHyperVVMProps(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {

        Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(),"UUID"), vmObj.getUUID(), QueryConstants.EQUAL);
        Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVVMPROPS.NAME(), criteria);
        Row vmRow = null;
        boolean isUpdate = false;
        if(itr.hasNext()) {
            vmRow = itr.next();
            isUpdate = true;
        } else {
            vmRow = new Row(HyperVTables.HYPERVVMPROPS.NAME());
        }
        vmRow.set("VMID",vmObj.getVmId());
        vmRow.set("HOSTID",hostObj.getHostId());
        vmRow.set("VMNAME",vmObj.getVmName());
        vmRow.set("OSTYPE",vmObj.getOsType());
        vmRow.set("OSNAME",vmObj.getOsName());
        vmRow.set("UUID",vmObj.getUUID());
        vmRow.set("POWERSTATE",vmObj.getPowerState());
        vmRow.set("MAXCPUALLOCATIONMHZ",vmObj.getMaxCPUAllocation());
        vmRow.set("MAXMEMALLOCATIONMB",vmObj.getMaxMemAllocation());
        vmRow.set("MEMCAPACITYMB",vmObj.getMemCapacityInMb());
        vmRow.set("NUMOFVCPUS",vmObj.getNumOfCPU());
        Integer numOfDisks = vmObj.getNumOfDisks();
        if(vmProps != null && vmProps.getProperty("vmDiskPath") != null) {

            String vmDiskPath = (String)vmProps.getProperty("vmDiskPath");
            int index = vmDiskPath.indexOf(",");
            if(index != -1) {
                vmDiskPath = vmDiskPath.substring(0,index);
            }
            vmObj.setVhdFilePath(vmDiskPath);
            vmObj.addDiskProps(vmDiskPath, vmDiskPath);

            vmDiskPath = vmDiskPath.replace('\\', '-');
            vmDiskPath = vmDiskPath.replaceFirst("--", "");
            vmRow.set("VHD_FILEPATH",vmDiskPath);
            numOfDisks = numOfDisks == null ? 1 : numOfDisks+1;
        }
        vmRow.set("NUMOFVDISKS",numOfDisks);
        vmRow.set("MARKFORDELETE",false);
        Map<String,Object> nicProps = vmObj.getNicProps();
        vmRow.set("NUMOFNICS",nicProps.size());
        vmRow.set("LASTSYSUPTIME",vmObj.getLastSysUpTime());
        vmRow.set("LASTUPDATEDTIME",vmObj.getLastUpdatedTime());
        if(isUpdate) {
            dObj.updateRow(vmRow);
        } else {
            dObj.addRow(vmRow);
        }
    }

    /**
     * Upserts VM CPU rows by CPUNAME and deletes rows with names not in a non-empty reported list;
     * an empty list leaves stored rows untouched.
     */
    private void updateHyperVVMCPUInstance(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {

        List<String> cpuList = vmObj.getCPUProps();
        for(String cpuName : cpuList) {
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMCPUINSTANCE.NAME(),"CPUNAME"), cpuName, QueryConstants.EQUAL);
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVVMCPUINSTANCE.NAME(), criteria);
            if(itr.hasNext()) {
                Row cpuRow = itr.next();
                cpuRow.set("VMID",vmObj.getVmId());
                cpuRow.set("CPUNAME",cpuName);
                dObj.updateRow(cpuRow);
            } else {
                Row cpuRow = new Row(HyperVTables.HYPERVVMCPUINSTANCE.NAME());
                cpuRow.set("VMID",vmObj.getVmId());
                cpuRow.set("CPUNAME",cpuName);
                dObj.addRow(cpuRow);
            }
        }
        if(!cpuList.isEmpty()) {
            VirtualLogger.logHyperVOut(1,"HyperV discovery persistence deleted vm CPU::::"+cpuList);
            String[] cpus = cpuList.toArray(new String[cpuList.size()]);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMCPUINSTANCE.NAME(),"CPUNAME"), cpus, QueryConstants.NOT_IN);
            dObj.deleteRows(HyperVTables.HYPERVVMCPUINSTANCE.NAME(), criteria);
        }
    }

    /**
     * Upserts disk-share rows keyed by host disk name. Two VM paths on the same host disk map to
     * one DISKNAME, so the second path updates the row the first one added and the last path wins.
     * Paths with no host disk match are left out of the kept list, so their stored rows are
     * deleted when the list is non-empty.
     */
    private void updateHyperVVMDiskShare(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {

        Map<String,Object> diskProps = vmObj.getDiskProps();
        List<String> diskList = new ArrayList<>();
        for (Map.Entry<String,Object> diskProp : diskProps.entrySet()) {

            String diskPath = diskProp.getKey();
            String disk = getDiskShare(diskPath);
            if(disk == null) {
                continue;
            }
            diskList.add(disk);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMDISKSHARE.NAME(),"DISKNAME"), disk, QueryConstants.EQUAL);
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVVMDISKSHARE.NAME(), criteria);
            if(itr.hasNext()) {
                Row diskRow = itr.next();
                diskRow.set("VMID",vmObj.getVmId());
                diskRow.set("DISKNAME",disk);
                diskRow.set("DISKPATH",diskPath);
                dObj.updateRow(diskRow);
            } else {
                Row diskRow = new Row(HyperVTables.HYPERVVMDISKSHARE.NAME());
                diskRow.set("VMID",vmObj.getVmId());
                diskRow.set("DISKNAME",disk);
                diskRow.set("DISKPATH",diskPath);
                dObj.addRow(diskRow);
            }
        }
        if(!diskList.isEmpty()) {
            VirtualLogger.logHyperVOut(1,"HyperV discovery persistence deleted vm disk share::::"+diskList);
            String[] disks = diskList.toArray(new String[diskList.size()]);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMDISKSHARE.NAME(),"DISKNAME"), disks, QueryConstants.NOT_IN);
            dObj.deleteRows(HyperVTables.HYPERVVMDISKSHARE.NAME(), criteria);
        }
    }

    /**
     * Upserts VM NIC rows by name and deletes rows for NIC names missing from a non-empty reported
     * set.
     */
    private void updateHyperVVMNICProps(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {

        Map<String,Object> nicProps = vmObj.getNicProps();
        List<String> nicList = new ArrayList<>();
        for (Map.Entry<String,Object> nicProp : nicProps.entrySet()) {

            String nic = nicProp.getKey();
            nicList.add(nic);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMNICPROPS.NAME(),"NICNAME"), nic, QueryConstants.EQUAL);
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVVMNICPROPS.NAME(), criteria);
            if(itr.hasNext()) {
                Row nicRow = itr.next();
                nicRow.set("VMID",vmObj.getVmId());
                nicRow.set("NICNAME",nic);
                dObj.updateRow(nicRow);
            } else {
                Row nicRow = new Row(HyperVTables.HYPERVVMNICPROPS.NAME());
                nicRow.set("VMID",vmObj.getVmId());
                nicRow.set("NICNAME",nic);
                dObj.addRow(nicRow);
            }
        }
        if(!nicList.isEmpty()) {
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence deleted vm NIC ::::"+nicList);
            String[] nics = nicList.toArray(new String[nicList.size()]);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMNICPROPS.NAME(),"NICNAME"), nics, QueryConstants.NOT_IN);
            dObj.deleteRows(HyperVTables.HYPERVVMNICPROPS.NAME(), criteria);
        }
    }

    /**
     * Finds the resource row by VMID rather than by UUID, updates it, or adds one when none is
     * loaded.
     */
    private void updateHyperVVMResSharing(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {

        Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMRESSHARING.NAME(),"VMID"), vmObj.getVmId(), QueryConstants.EQUAL);
        Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVVMRESSHARING.NAME(), criteria);
        Row vmresRow = null;
        boolean isUpdate= false;
        if(itr.hasNext()) {
            vmresRow = itr.next();
            isUpdate = true;
        } else {
            vmresRow = new Row(HyperVTables.HYPERVVMRESSHARING.NAME());
        }
        vmresRow.set("VMID",vmObj.getVmId());
        vmresRow.set("CPURESERVATIONMHZ",vmObj.getCPUReservation());
        vmresRow.set("CPULIMITMHZ",vmObj.getCPULimit());
        vmresRow.set("MEMRESERVATIONMB",vmObj.getMemReservation());
        vmresRow.set("MEMLIMITMB",vmObj.getMemLimit());
        if(isUpdate) {
            dObj.updateRow(vmresRow);
        } else {
            dObj.addRow(vmresRow);
        }
    }

    /**
     * Returns the first host disk name that occurs anywhere in diskPath, or null when none does or
     * the host has no disks. Example: host disks C: and D: with path D:\VMs\a.vhdx give D:. When
     * more than one name matches, the map's iteration order decides.
     */
    private String getDiskShare(String diskPath) {

        Map<String,Object> hostDisk = hostObj.getDiskProps();
        for (Map.Entry<String,Object> hostDiskEntry : hostDisk.entrySet()) {

            Map<String,Object> values = (Map<String,Object>)hostDiskEntry.getValue();
            String disk = (String)values.get("diskName");
            if(diskPath.indexOf(disk) != -1) {
                return disk;
            }
        }
        return null;
    }

    /**
     * Works out which VM UUIDs go to bulk discovery and fills discoverVMMap with resolved names.
     * It starts from the reported UUIDs, removes those already discovered for the host, and
     * removes those held back unless the auto-discovery rule releases them. Discovery type 2
     * empties the list. This method also edits the shared notSelectedVMList that the per-VM loop
     * reads afterwards. Exceptions are logged only, so discoverVMMap may be left partly filled.
     */
    private void handleNetworkDiscovery(Map vmInfo, Map discoverVMMap, String[] credentialList, List networkDiscoveryFailedDevices, Map existingVMsMap, String hostDnsName) {
        try {
            Boolean isMigrateFromOldToNewModel = VMDiscoveryStatus.getInstance().isMigrateToNewModel(hostDnsName);
            // When the migration flag is set for this host DNS name, no VM stays held back.
            if(isMigrateFromOldToNewModel) {
                notSelectedVMList.clear();
            }
            HyperVDiscoveryUtil.getInstance().getResolvedVMsforDiscover(vmInfo,discoverVMMap);
            List unSelectedList = new ArrayList();
            unSelectedList.addAll(notSelectedVMList);
            List discoveredVMs = HyperVUtil.getInstance().getAlreadyDiscoveredVMUUIDForHost(hostObj.getHostId());
            networkDiscoveryFailedDevices = HyperVUtil.getInstance().getNetworkDiscoverFailedDevices(hostObj.getHostId());
            unSelectedList.removeAll(networkDiscoveryFailedDevices);
            List allVMs = new ArrayList(vmInfo.keySet());
            allVMs.remove(0);
            List tempList = new ArrayList();
            tempList.addAll(allVMs);
            allVMs.removeAll(discoveredVMs);

            // For a host that is not a client and has automatic VM discovery, tempList (reported
            // UUIDs) minus the host's stored VMs leaves only newly seen VMs, and those are
            // released from both held-back lists. Example: tempList {a,b,c}, stored {a} and held
            // back {b,c} release b and c for discovery. With no stored VMs nothing is released.
            if(!hostObj.isClient() && hostObj.isAutoVMDiscEnabled()) {
                List existingVMs = new ArrayList(existingVMsMap.keySet());
                if(existingVMs.size() > 0) {
                    existingVMs.removeAll(networkDiscoveryFailedDevices);
                    tempList.removeAll(existingVMs);
                    unSelectedList.removeAll(tempList);
                    notSelectedVMList.removeAll(tempList);
                }
            }
            allVMs.removeAll(unSelectedList);
            int onlyHost = VMDiscoveryStatus.getInstance().getDiscoveryType(hostDnsName);
            if(onlyHost == 2) {
                allVMs.clear();
            }

            VirtualLogger.logHyperVOut(1, "HYPERV VM DISCOVERY - List of VM's DNS/IP Used for Discovery Process::" + discoverVMMap.toString());
            HyperVDiscoveryUtil.getInstance().discoveryAllVMs(hostObj, vmObjMap, discoverVMMap, credentialList, allVMs, hostDnsName);
        } catch(Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception during network discovery......", ex);
        }
    }


    /**
     * Asks checkIfUUIDsAlreadyExist about the reported UUIDs for this host. Only a result with
     * exactly 3 entries is used. Its UUIDs are marked for delete, their managed-object names go to
     * updatePolledDataParamsAndVirtualType, and their entity-map rows are deleted. The returned
     * UUID-to-MOID map is assigned before those steps, so it is returned even when a later step
     * throws; it is empty when there is no usable result.
     */
    private Map handleVMotionCases(List uuid, Long hostID) {
        Map<String,Long> uuidVsMOID = new HashMap<String,Long>();
        List<Long> toDeleteEntityIDs = new ArrayList<Long>();
        List<String> toDeleteUUIDs = new ArrayList<String>();


        try {
            Map result = HyperVUtil.getInstance().checkIfUUIDsAlreadyExist(uuid,hostID);
            if(result != null && result.size() == 3) {
                toDeleteEntityIDs = (List)result.get("toDeleteEntityIDs");
                uuidVsMOID = (Map)result.get("uuidVsMOID");
                toDeleteUUIDs = (List)result.get("toDeleteUUIDs");
            }
            // The cleanup runs only when there are entity ids to delete; polled-data parameters
            // are updated only when managed-object names were found.
            if(toDeleteEntityIDs.size() > 0) {
                HyperVUtil.getInstance().updateMarkForDelete(toDeleteUUIDs, hostID.longValue());
                List<String> delVMs = HyperVUtil.getInstance().getVmManagedObjectNames(toDeleteUUIDs, hostID);
                if(delVMs.size() > 0) {
                    HyperVUtil.getInstance().updatePolledDataParamsAndVirtualType(delVMs);
                }
                HyperVUtil.getInstance().deleteFromEntityMOMap(toDeleteEntityIDs);
            }
        } catch(Exception ex) {
            VirtualLogger.logHyperVError(1, "exception while handling vmotion cases", ex);
        }
        return uuidVsMOID;
    }


}
