package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwHostSystemObject;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VMwareStoreData {
  private Object vCenterIdObj = null; // Long
  private String targetDev = null;
  private boolean discServerESX = false;

  // key - MORefId, value - Long
  private Map<String, Object> entityMORVsIdMap = new HashMap<String, Object>(50);
  // key - MORefId, value - parent MORefId
  private Map<String, String> entityMORVsParentMap = new HashMap<String, String>(50);
  // <key: (String) lunCanonicalName, value: (Long) lunId>
  private Map<String, Object> updtLunNameIdMap = new HashMap<String, Object>(20);
  /**
   * Starts as the immutable empty list. Calling add on it throws UnsupportedOperationException, so
   * it must be replaced with a mutable list before anything is queued.
   */
  private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;
  // List of compound criteria to delete entity id.
  private List<Criteria> deleteQueryList = Collections.EMPTY_LIST;

  DataObject vmwareDO = new WritableDataObject();

  /**
   * Starts as the immutable empty list and is swapped for a LinkedList on the first duplicate
   * host. It holds one Criteria on VwVCENTERPROPS.MOID and one on VICredentialMap.MOID for each
   * such host.
   */
  private List<Criteria> dupHostBasedDelete = Collections.EMPTY_LIST;
  private Map<String, List<String>> applyMOTypeList = new HashMap<String, List<String>>(2);
  private HashMap<Long, HashMap<String, Object>> allHardwareInfoMap = new HashMap<Long, HashMap<String, Object>>();
  private List<PolledData> hostHardwarePDs = new ArrayList<PolledData>();
  private Timestamp lstUpdtTime;
  private Boolean displayNameAsEntityName = false;

  /**
   * Created lazily on the first duplicate host, so it stays null when no duplicate is found.
   * Callers must check for null before using it.
   */
  private Map<Long, String> dupHostVCIdDelList = null; // used to remove duplicate host found under running vcenter collection
  private List<String> delDSMOList = null; // to remove datastore of duplicate host discovered
  private List<String> unManagedList = new ArrayList<String>(); // MO names of unmanaged hosts


  /*
   * Syncs VMware host system entities with the database: matches hosts to existing mappings,
   * queues inserts and updates for hardware, CPU, NIC, switch, port group, bus adapter, LUN
   * and path records, then removes stale entries.
   */
  private void updateHostSystemEntities(final Map<String, VwEntityObject> hostObjects) throws Exception {
    DataObject hostDO = null;
    List<Long> existHostList = Collections.EMPTY_LIST;

    // 1_1. Get MOIDs of all hosts already mapped
    DataObject allVwHostsDO = VMwareDBUtil.getInstance().getVmHostListDO();
    List<Long> allVwHostLists = new ArrayList<Long>();
    if (allVwHostsDO != null && !allVwHostsDO.isEmpty()) {
      Iterator<Row> allRows = allVwHostsDO.getRows("VwENTITYMOMAPPING");
      while (allRows.hasNext()) {
        Row r = allRows.next();
        Long rMoid = (Long) r.get("MOID");
        if (rMoid > 0) {
          allVwHostLists.add(rMoid);
        }
      }
    }

    // 1_2. Get mappings of existing HostSystems on current vCenter/server
    Map<Object, Long> idVsMOMap = new HashMap<Object, Long>(5);
    // Existing hosts can only be looked up when vCenterIdObj is a real Long id. A
    // not-yet-persisted generated id means nothing for this vCenter is stored yet, so hostDO stays
    // null and existHostList stays empty.
    if (!isUniqueValueGenerator(vCenterIdObj)) {
      hostDO = VMwareDBUtil.getInstance().getVCenterHostPropsDO((Long) vCenterIdObj);
      existHostList = new ArrayList<Long>(10);
      if (hostDO != null && !hostDO.isEmpty()) {
        Iterator it = hostDO.getRows("VwENTITYMOMAPPING");
        while (it.hasNext()) {
          Row r = (Row) it.next();
          Long id = (Long) r.get("ENTITY_ID");
          Long moid = (Long) r.get("MOID");
          idVsMOMap.put(id, moid);
          existHostList.add(id);
        }
      }
    }
    Map<Long, String> dupHostCheckMap = null;
    DataObject existingAllvcDO = null;
    // Duplicate-host detection only runs when discovering through a vCenter. When the discovered
    // server is itself an ESX host, dupHostCheckMap stays null and no duplicate deletes are
    // queued.
    if (!discServerESX) {
      existingAllvcDO = VMwareDBUtil.getInstance().getVCenterListDO();
      Long currentTMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
      if (existingAllvcDO != null && !existingAllvcDO.isEmpty()) {
        // other vCenters, used to detect duplicate hosts already inserted
        dupHostCheckMap = new HashMap<Long, String>();
        Iterator<Row> allVCRows = existingAllvcDO.getRows("VwVCENTERPROPS");
        while (allVCRows.hasNext()) {
          Row vcR = allVCRows.next();
          Long vcRmoid = (Long) vcR.get("MOID");
          // The vCenter being discovered is skipped, so a host already mapped under it is never
          // treated as a duplicate. Each remaining vCenter is keyed by its MOID, with its
          // INSTANCE_UUID as the value. currentTMoid must not be null here, or equals throws.
          if (!currentTMoid.equals(vcRmoid)) {
            dupHostCheckMap.put((Long) vcR.get("MOID"), (String) vcR.get("INSTANCE_UUID"));
          }
        }
      }
    }

    // 2. Cache common device properties
    Map updateProps = new HashMap();
    updateProps.put("devCategory", "Server");
    updateProps.put("virtualType", "VMware-Host");
    // Mode 1 marks bulk discovery. Only in that mode is the device list passed along to
    // discoverDevice.
    boolean isBulkDisc = (VMDiscoveryStatus.getInstance().getDiscoveryMode(targetDev) == 1);
    updateProps.put("isVIDiscovery", isBulkDisc);
    if (isBulkDisc) {
      updateProps.put("devicesToDiscover", VMDiscoveryStatus.getInstance().getDiscoveredDevicesList(targetDev));
    }

    // LUNS/Disks Props
    Map<String, Object> updtLunDisksKey = new HashMap<String, Object>(20);  // <key: (String) diskKey, value: (Long) lunId>
    Map<String, Object> uKeyUpdtMap = new HashMap<String, Object>();
    List<Long> existLunIds = Collections.EMPTY_LIST;
    DataObject vcLunsDO = null;
    if (!isUniqueValueGenerator(vCenterIdObj)) {
      vcLunsDO = VMwareDBUtil.getInstance().getvCenterLunPropsDO((Long) vCenterIdObj);
      if (vcLunsDO != null && !vcLunsDO.isEmpty()) {
        Iterator lunIter = vcLunsDO.getRows("VwLUNProps");
        // existLunIds is the shared immutable empty list at this point, so it is replaced before
        // ids are added. Ids that are still left at the end of the host loop are deleted as stale
        // LUNs.
        if (existLunIds.isEmpty()) {
          existLunIds = new ArrayList<Long>(20);
        }
        while (lunIter.hasNext()) {
          Long id = (Long) ((Row) lunIter.next()).get("LUN_ID");
          if (!existLunIds.contains(id)) {
            existLunIds.add(id);
          }
        }
      }
    }
    String vCenterMO = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
    Iterator hostObjIter = hostObjects.keySet().iterator();
    List<String> hostMOAddedList = Collections.EMPTY_LIST;
    while (hostObjIter.hasNext()) {
      String morId = (String) hostObjIter.next();
      VwHostSystemObject hostObj = (VwHostSystemObject) hostObjects.get(morId);
      // check if already exist using uuid
      Object hostIdObj = null;
      String existMoName = null;
      String existDnsName = null;
      Map props = hostObj.getMObjectProperties();
      String uuid = (String) props.get("uuid");
      // A host is matched to its stored row by UUID alone. The DNS name and MO name are only read
      // when the mapping has a positive MOID, meaning a discovered device exists for it.
      if (hostDO != null && !hostDO.isEmpty()) {
        // Selection is based on only uuid
        Criteria uuidCrit = new Criteria(new Column("VwHOSTPROPS", "UUID"), uuid, 0);
        Iterator hostIter = hostDO.getRows("VwHOSTPROPS", uuidCrit);
        if (hostIter.hasNext()) {
          Row vwHP = (Row) hostIter.next();
          Row vwEMP = hostDO.getRow("VwENTITYMOMAPPING", vwHP);
          if ((Long) vwEMP.get("MOID") > 0) {
            Row mObj = hostDO.getRow("ManagedObject", vwEMP);
            existMoName = (String) mObj.get("NAME");
            existDnsName = (String) (hostDO.getRow("Node", mObj)).get("DNSNAME");
          }
          hostIdObj = vwHP.get("VHOST_ID");
        }
      }
      if (existDnsName == null) {
        existDnsName = hostObj.getDNSName();
      }

      // -4 is the sentinel for "no managed object yet". It is replaced by the mapped MOID, by the
      // discovered server's MOID, or by the discovery result.
      Long hostMoid = -4l;
      String moName = null;
      String hostDNS = null;
      if (hostIdObj != null) {
        hostMoid = idVsMOMap.get(hostIdObj);
      }
      // Discovery runs only when no usable MOID is mapped. That covers new hosts, and existing
      // hosts whose mapping is still -4. idVsMOMap.get may also return null here; the comparison
      // with -4l then unboxes that null and throws.
      if (hostMoid == -4l) {
        // 3. Update(Discover) Devices
        updateProps.put("displayName", hostObj.getEntityName());
        updateProps.put("osType", "ESXServer");
        if (discServerESX) {
          hostMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
          moName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
          hostDNS = targetDev;
        } else {
          Map discoveryResult = VirtualizationUtil.discoverDevice(hostObj.getDNSName(), null, VMDiscoveryStatus.getInstance().getCredentialArray(targetDev), "255.255.255.0", updateProps);
          hostMoid = (Long) discoveryResult.get("moID");
          moName = (String) discoveryResult.get("name");
          hostDNS = (String) discoveryResult.get("dnsname");
          // add unmanaged server to exception list (moname)
          if (discoveryResult.get("isManaged") != null && !(Boolean) discoveryResult.get("isManaged")) {
            unManagedList.add(moName);
          }
        }
      }
      // Failed discovery is only logged. The host is still mapped below, with MOID -4 or null, so
      // its entity data keeps being tracked.
      if (hostMoid == null || hostMoid == -4l) {
        VirtualLogger.printLog(1, "HostSystem " + hostObj.getEntityName() + " not discovered with dnsName:" + hostObj.getDNSName() + ". Verify if hostsystem dnsName is set properly in MOB/vSphere");
      }
      boolean newEnt = false;
      boolean alreadyMappedMO = true;
      if (hostIdObj == null) {
        newEnt = true;
        boolean deleteDupHost = false;
        // A host counts as a duplicate when its discovered MOID belongs to another stored vCenter
        // and that vCenter's INSTANCE_UUID equals this host's MO name, ignoring case. In that case
        // the old vCenter entry is removed instead of leaving the host unmapped.
        if (hostMoid > 0 && dupHostCheckMap != null && dupHostCheckMap.containsKey(hostMoid) && dupHostCheckMap.get(hostMoid).equalsIgnoreCase(moName)) {
          deleteDupHost = true;
        }
        // The MOID is attached to the entity only when no other host in this vCenter already uses
        // it. It must also not be mapped anywhere else, unless it is the duplicate vCenter being
        // replaced. Otherwise alreadyMappedMO stays true and no hardware poll is added.
        if (hostMoid > 0 && !idVsMOMap.containsValue(hostMoid) && (!allVwHostLists.contains(hostMoid) || deleteDupHost)) {
          hostObj.setEntityMOID(hostMoid);
          if (hostMOAddedList.isEmpty()) {
            hostMOAddedList = new ArrayList<String>(5);
          }
          alreadyMappedMO = false;
          hostMOAddedList.add(moName);
          if (deleteDupHost) {
            if (dupHostBasedDelete.isEmpty()) {
              dupHostBasedDelete = new LinkedList<Criteria>();
            }
            Criteria delVCCrit = new Criteria(new Column("VwVCENTERPROPS", "MOID"), hostMoid, 0);
            // existingAllvcDO cannot be null here. deleteDupHost is only set when dupHostCheckMap
            // exists, and that map is only built from a non-empty existingAllvcDO.
            Iterator<Row> allVCRows = existingAllvcDO.getRows("VwVCENTERPROPS", delVCCrit);
            if (allVCRows.hasNext()) {
              Row delVCCRow = allVCRows.next();
              if (dupHostVCIdDelList == null) {
                dupHostVCIdDelList = new HashMap<Long, String>();
              }
              Row delVCMRow = existingAllvcDO.getRow("ManagedObject", delVCCRow);
              dupHostVCIdDelList.put((Long) delVCCRow.get("VCENTER_ID"), (String) delVCMRow.get("NAME"));
              // The datastore MO names of the vCenter being removed are collected, so their
              // datastores can be deleted along with it.
              DataObject moDSEntityDO = VMwareDBUtil.getInstance().getvCenterMappedEntitiesMODetail((Long) delVCCRow.get("VCENTER_ID"), new ArrayList<String>(Arrays.asList(new String[]{"Datastore"})));
              if (moDSEntityDO != null && !moDSEntityDO.isEmpty()) {
                Iterator<Row> alldelRowsIter = moDSEntityDO.getRows("VwENTITYMOMAPPING");
                while (alldelRowsIter.hasNext()) {
                  Row delERow = alldelRowsIter.next();
                  Row delMRow = moDSEntityDO.getRow("ManagedObject", delERow);
                  if (delMRow != null) {
                    if (delDSMOList == null) {
                      delDSMOList = new ArrayList<String>();
                    }
                    delDSMOList.add((String) delMRow.get("NAME"));
                  }
                }
              }
            }
            dupHostBasedDelete.add(new Criteria(new Column("VwVCENTERPROPS", "MOID"), hostMoid, 0));
            dupHostBasedDelete.add(new Criteria(new Column("VICredentialMap", "MOID"), hostMoid, 0));
            // Open sessions to the duplicate server are dropped by MO name before its records are
            // removed.
            if (moName != null) {
              VMwareSessionHandler.getInstance().clearServerSessions(moName);
            }
            deleteEntityAlertForDupHost(hostMoid);
          } // if duplicate host
        }
        // New entities are mapped even when discovery failed. idVsMOMap then records the -4 or
        // null MOID against the new id.
        hostIdObj = updateEntityMOMappingTable(morId, hostObj);
        idVsMOMap.put(hostIdObj, hostMoid);
      }
      // skip hosts that got no entity id
      if (hostIdObj == null) {
        continue;
      }
      // 3.1. get hardware polling
      if (hostMoid > 0) {
        // save hardware info
        HashMap<String, Object> hardwareInfoMap = new HashMap<String, Object>(9);
        hardwareInfoMap.put("MOID", hostMoid);
        hardwareInfoMap.put("HW_MANUFACTURER", (String) props.get("hwVendor"));
        hardwareInfoMap.put("HW_MODEL", (String) props.get("hwModel"));
        hardwareInfoMap.put("HW_ARCHITECTURE", (String) props.get("cpuModel"));
        hardwareInfoMap.put("HW_UUID", (String) props.get("uuid"));
        hardwareInfoMap.put("HW_OS", (String) props.get("osType"));
        hardwareInfoMap.put("HW_OSVERSION", (String) props.get("productVersion"));
        hardwareInfoMap.put("LAST_UPDATED_TIME", lstUpdtTime);
        hardwareInfoMap.put("ENTITY_NAME", hostObj.getEntityName());
        allHardwareInfoMap.put(hostMoid, hardwareInfoMap);
        // A hardware poll is only created for an MO this pass newly attached. Hosts that were
        // already mapped only get checked for an existing poll, in the branch below.
        if (!alreadyMappedMO) {
          hostHardwarePDs.add(VMwareUtil.getInstance().getHardwarePoll(moName, hostDNS, vCenterMO));
        }
      }
      if (newEnt) {
        Row hostProps = new Row("VwHOSTPROPS");
        hostProps.set("VHOST_ID", hostIdObj);
        hostProps.set("UUID", (String) props.get("uuid"));
        // vCenterIdObj is either a persisted Long or a generated id for a vCenter row that is
        // inserted in the same DataObject. Generated ids are passed through uncast so the insert
        // can resolve them. The same pattern repeats for hostIdObj, lunId, hbaId and scsiId below.
        if (!isUniqueValueGenerator(vCenterIdObj)) {
          hostProps.set("VCENTER_ID", (Long) vCenterIdObj);
        } else {
          hostProps.set("VCENTER_ID", vCenterIdObj);
        }
        hostProps.set("HARDWARE_MODEL", (String) props.get("hwModel"));
        hostProps.set("CPU_MODEL", (String) props.get("cpuModel"));
        hostProps.set("CPU_SPEED_MHZ", (Integer) props.get("cpuMhz"));
        hostProps.set("CPU_PACKAGES", (Integer) props.get("numCpuPkgs"));
        hostProps.set("CPU_THREADS", (Integer) props.get("cpuThreads"));
        hostProps.set("CPU_CORES", (Integer) props.get("cpuCores"));
        hostProps.set("NUM_PNIC", (Integer) props.get("numNics"));
        hostProps.set("NUM_HBA", (Integer) props.get("numHBAs"));
        hostProps.set("MEM_CAPACITY_MB", (Long) props.get("memorySize"));
        hostProps.set("BUILD_INFO", (String) props.get("buildInfo"));
        hostProps.set("OS_TYPE", (String) props.get("osType"));
        hostProps.set("VENDOR_NAME", (String) props.get("vendor"));
        hostProps.set("HARDWARE_VENDOR", (String) props.get("hwVendor"));
        hostProps.set("SYSUPTIME", (Timestamp) props.get("bootTime"));
        hostProps.set("POWER_STATE", (String) props.get("powerState"));
        hostProps.set("CONNECTION_STATUS", (String) props.get("connectionState"));
        hostProps.set("MAINTENANCE_MODE", (Boolean) props.get("maintenanceMode"));
        hostProps.set("LASTUPDATEDTIME", lstUpdtTime);
        vmwareDO.addRow(hostProps);
        // On a newly mapped host moName is set. The existMoName fallback covers the ESX case,
        // where discovery was skipped.
        if (displayNameAsEntityName && hostMoid > 0) {
          this.checkAndUpdateDisplaynameAsEntityName((moName == null ? existMoName : moName), hostObj.getEntityName());
        }
      } else {
        boolean updateMO = false;
        if (idVsMOMap.containsKey(hostIdObj) && hostMoid > 0) {
          Long mappedMoid = idVsMOMap.get(hostIdObj);
          // This only fires when the stored MOID is -4 and a real MOID has now been found. The
          // MOID column in the mapping is then rewritten through the update query below.
          if (mappedMoid == -4l && !mappedMoid.equals(hostMoid)) {
            updateMO = true;
            if (hostMOAddedList.isEmpty()) {
              hostMOAddedList = new ArrayList<String>(5);
            }
            hostMOAddedList.add(moName);
          } // mapped device found
        }

        // Whatever remains in existHostList after the loop is treated as removed from the
        // inventory. Its mappings and alerts are cleared, and its entity rows are deleted.
        existHostList.remove((Long) hostIdObj);
        if (existMoName != null && hostMoid > 0) {
          // check hardware polling configured
          VMwareUtil.getInstance().checkAndAddHardwarePolldata(existMoName, existDnsName, vCenterMO);
        }
        // update ENTITY_NAME and ENTITY_REFID if changed
        Criteria crit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) hostIdObj, 0);
        Iterator iter = hostDO.getRows("VwENTITYMOMAPPING", crit);
        if (iter.hasNext()) {
          Row r = (Row) iter.next();
          String entName = (String) r.get("ENTITY_NAME");
          String entRefId = (String) r.get("ENTITY_REFID");
          // ENTITY_NAME and ENTITY_REFID are assumed non-null in the stored row. A null value
          // there throws a NullPointerException.
          if (!entName.equals(hostObj.getEntityName()) || !entRefId.equals(morId) || updateMO) {
            UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
            Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) hostIdObj, 0);
            entUpdt.setCriteria(entCrit);
            entUpdt.setUpdateColumn("ENTITY_NAME", hostObj.getEntityName());
            entUpdt.setUpdateColumn("ENTITY_REFID", morId);
            if (updateMO) {
              entUpdt.setUpdateColumn("MOID", hostMoid);
            } // update mappedmo for already discovered mo properly
            updateQueriesList.add(entUpdt);
          }
          if (displayNameAsEntityName && hostMoid > 0) {
            this.checkAndUpdateDisplaynameAsEntityName((moName == null ? existMoName : moName), hostObj.getEntityName());
          }
        }
        // update HostProps
        UpdateQueryImpl updateQry = new UpdateQueryImpl("VwHOSTPROPS");
        Criteria hostCrit = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), (Long) hostIdObj, 0);
        updateQry.setCriteria(hostCrit);
        updateQry.setUpdateColumn("HARDWARE_MODEL", (String) props.get("hwModel"));
        updateQry.setUpdateColumn("CPU_MODEL", (String) props.get("cpuModel"));
        updateQry.setUpdateColumn("CPU_SPEED_MHZ", (Integer) props.get("cpuMhz"));
        updateQry.setUpdateColumn("CPU_PACKAGES", (Integer) props.get("numCpuPkgs"));
        updateQry.setUpdateColumn("CPU_THREADS", (Integer) props.get("cpuThreads"));
        updateQry.setUpdateColumn("CPU_CORES", (Integer) props.get("cpuCores"));
        updateQry.setUpdateColumn("NUM_PNIC", (Integer) props.get("numNics"));
        updateQry.setUpdateColumn("NUM_HBA", (Integer) props.get("numHBAs"));
        updateQry.setUpdateColumn("MEM_CAPACITY_MB", (Long) props.get("memorySize"));
        updateQry.setUpdateColumn("BUILD_INFO", (String) props.get("buildInfo"));
        updateQry.setUpdateColumn("OS_TYPE", (String) props.get("osType"));
        updateQry.setUpdateColumn("VENDOR_NAME", (String) props.get("vendor"));
        updateQry.setUpdateColumn("HARDWARE_VENDOR", (String) props.get("hwVendor"));
        updateQry.setUpdateColumn("SYSUPTIME", (Timestamp) props.get("bootTime"));
        updateQry.setUpdateColumn("POWER_STATE", (String) props.get("powerState"));
        updateQry.setUpdateColumn("CONNECTION_STATUS", (String) props.get("connectionState"));
        updateQry.setUpdateColumn("MAINTENANCE_MODE", (Boolean) props.get("maintenanceMode"));
        updateQry.setUpdateColumn("LASTUPDATEDTIME", lstUpdtTime);
        updateQueriesList.add(updateQry);
        entityMORVsParentMap.put(morId, hostObj.getParentMORId());
        entityMORVsIdMap.put(morId, hostIdObj);
      }
      // HostCPU Package Processing
      DataObject hostCPUDO = null;
      // New hosts have no stored child rows, so every CPU package, NIC, switch, port group and HBA
      // of a new host is inserted.
      if (!newEnt) {
        hostCPUDO = VMwareDBUtil.getInstance().getHostSystemCPUDO((Long) hostIdObj);
      }
      List<Long> existCPUList = Collections.EMPTY_LIST;
      if (hostCPUDO != null && !hostCPUDO.isEmpty()) {
        existCPUList = new ArrayList<Long>(5);
        Iterator cpuIter = hostCPUDO.getRows("VwHostCPUProps");
        while (cpuIter.hasNext()) {
          Row r = (Row) cpuIter.next();
          existCPUList.add((Long) r.get("PACKAGE_ID"));
        }
      }
      List cpuPkgDataList = hostObj.getCPUPackageData();
      if (!cpuPkgDataList.isEmpty()) {
        for (int k = 0; k < cpuPkgDataList.size(); k++) {
          Map pkgData = (Map) cpuPkgDataList.get(k);
          Integer pkgIndex = (Integer) pkgData.get("index");
          Long pkgId = null;

          // CPU packages are matched by index within this host. Package ids not seen this pass
          // stay in existCPUList and are queued for deletion.
          if (hostCPUDO != null && !hostCPUDO.isEmpty()) {
            Criteria chkCrit = new Criteria(new Column("VwHostCPUProps", "CPU_PKG_INDEX"), pkgIndex, 0);
            Iterator it = hostCPUDO.getRows("VwHostCPUProps", chkCrit);
            if (it.hasNext()) {
              pkgId = (Long) ((Row) it.next()).get("PACKAGE_ID");
              existCPUList.remove(pkgId);
            }
          }
          if (pkgId != null) {
            existCPUList.remove(pkgId);
            UpdateQueryImpl updateQry = new UpdateQueryImpl("VwHostCPUProps");
            Criteria nicCrit = new Criteria(new Column("VwHostCPUProps", "PACKAGE_ID"), pkgId, 0);
            updateQry.setCriteria(nicCrit);
            updateQry.setUpdateColumn("THREAD_COUNT", (Integer) pkgData.get("noOfThreads"));
            updateQry.setUpdateColumn("VENDOR", (String) pkgData.get("vendor"));
            updateQry.setUpdateColumn("DESCRIPTION", (String) pkgData.get("description"));
            updateQry.setUpdateColumn("SPEED", (Long) pkgData.get("cpuSpeed"));
            updateQry.setUpdateColumn("BUS_SPEED", (Long) pkgData.get("busSpeed"));
            updateQueriesList.add(updateQry);
          } else {
            Row cpuRow = new Row("VwHostCPUProps");
            if (!isUniqueValueGenerator(hostIdObj)) {
              cpuRow.set("VHOST_ID", (Long) hostIdObj);
            } else {
              cpuRow.set("VHOST_ID", hostIdObj);
            }
            cpuRow.set("CPU_PKG_INDEX", pkgIndex);
            cpuRow.set("THREAD_COUNT", (Integer) pkgData.get("noOfThreads"));
            cpuRow.set("VENDOR", (String) pkgData.get("vendor"));
            cpuRow.set("DESCRIPTION", (String) pkgData.get("description"));
            cpuRow.set("SPEED", (Long) pkgData.get("cpuSpeed"));
            cpuRow.set("BUS_SPEED", (Long) pkgData.get("busSpeed"));
            vmwareDO.addRow(cpuRow);
          }
        }
      }
      addToDeleteQueryList(existCPUList, "VwHostCPUProps", "PACKAGE_ID");
      // HostPhysicalNics Processing
      DataObject hostNetDO = null;
      if (!newEnt) {
        hostNetDO = VMwareDBUtil.getInstance().getHostSystemNetworkDO((Long) hostIdObj);
      }
      List<Long> existPnicList = Collections.EMPTY_LIST;
      if (hostNetDO != null && !hostNetDO.isEmpty()) {
        existPnicList = new ArrayList<Long>(5);
        Iterator pnicIter = hostNetDO.getRows("VwPhysicalNicProps");
        while (pnicIter.hasNext()) {
          Row r = (Row) pnicIter.next();
          existPnicList.add((Long) r.get("UPLINK_ID"));
        }
      }
      Map pnicsData = hostObj.getPNicsInfo();
      if (!pnicsData.isEmpty()) {
        Iterator pnicsIter = pnicsData.keySet().iterator();
        while (pnicsIter.hasNext()) {
          String nicName = (String) pnicsIter.next();
          Map nicData = (Map) pnicsData.get(nicName);
          String nicMac = (String) nicData.get("mac");
          Long uplinkId = null;

          if (hostNetDO != null && !hostNetDO.isEmpty()) {
            // A physical NIC only matches when both its MAC and its uplink name are the same. If
            // either changes, the old row is deleted, a new one is inserted, and alerts for the
            // old uplink id are removed.
            Criteria chkCrit1 = new Criteria(new Column("VwPhysicalNicProps", "MAC_ADDRESS"), nicMac, 0);
            Criteria chkCrit2 = new Criteria(new Column("VwPhysicalNicProps", "UPLINK_NAME"), nicName, 0);
            Iterator it = hostNetDO.getRows("VwPhysicalNicProps", chkCrit1.and(chkCrit2));
            if (it.hasNext()) {
              uplinkId = (Long) ((Row) it.next()).get("UPLINK_ID");
            }
          }
          if (uplinkId != null) {
            existPnicList.remove(uplinkId);
            UpdateQueryImpl updateQry = new UpdateQueryImpl("VwPhysicalNicProps");
            Criteria pnicCrit = new Criteria(new Column("VwPhysicalNicProps", "UPLINK_ID"), uplinkId, 0);
            updateQry.setCriteria(pnicCrit);
            updateQry.setUpdateColumn("UPLINK_DRIVER", (String) nicData.get("driver"));
            updateQry.setUpdateColumn("NIC_IPADDRESS", (String) nicData.get("ipAddress"));
            updateQry.setUpdateColumn("NIC_SUBNET", (String) nicData.get("subnetMask"));
            updateQry.setUpdateColumn("FULL_DUPLEX", (Boolean) nicData.get("linkDuplex"));
            updateQry.setUpdateColumn("CONNECT_STATUS", (Boolean) nicData.get("connectStatus"));
            updateQry.setUpdateColumn("LINK_SPEED", (Integer) nicData.get("linkSpeed"));
            updateQueriesList.add(updateQry);
          } else {
            Row nicRow = new Row("VwPhysicalNicProps");
            if (!isUniqueValueGenerator(hostIdObj)) {
              nicRow.set("VHOST_ID", (Long) hostIdObj);
            } else {
              nicRow.set("VHOST_ID", hostIdObj);
            }
            nicRow.set("UPLINK_NAME", nicName);
            nicRow.set("MAC_ADDRESS", nicMac);
            nicRow.set("UPLINK_DRIVER", (String) nicData.get("driver"));
            nicRow.set("NIC_IPADDRESS", (String) nicData.get("ipAddress"));
            nicRow.set("NIC_SUBNET", (String) nicData.get("subnetMask"));
            nicRow.set("FULL_DUPLEX", (Boolean) nicData.get("linkDuplex"));
            nicRow.set("CONNECT_STATUS", (Boolean) nicData.get("connectStatus"));
            nicRow.set("LINK_SPEED", (Integer) nicData.get("linkSpeed"));

            vmwareDO.addRow(nicRow);
          }
        }
      }
      if (existPnicList != null && !existPnicList.isEmpty()) {
        deleteEntityAlert(existPnicList, "PhysicalNic");
      }
      addToDeleteQueryList(existPnicList, "VwPhysicalNicProps", "UPLINK_ID");
      // HostSwitch Processing
      List<Long> existVSwitch = Collections.EMPTY_LIST;
      if (hostNetDO != null && !hostNetDO.isEmpty()) {
        existVSwitch = new ArrayList<Long>(5);
        Iterator swIter = hostNetDO.getRows("VwHostSwitchProps");
        while (swIter.hasNext()) {
          Row r = (Row) swIter.next();
          existVSwitch.add((Long) r.get("VSWITCH_ID"));
        }
      }
      Map switchesData = hostObj.getVSwitchInfo();
      if (!switchesData.isEmpty()) {
        Iterator switchIter = switchesData.keySet().iterator();
        while (switchIter.hasNext()) {
          String switchName = (String) switchIter.next();
          Map sData = (Map) switchesData.get(switchName);
          Long swId = null;

          if (hostNetDO != null && !hostNetDO.isEmpty()) {
            // Switches and port groups are matched by name only. A renamed switch or port group is
            // deleted and then re-inserted under a new id.
            Criteria chkCrit = new Criteria(new Column("VwHostSwitchProps", "VSWITCH_NAME"), switchName, 0);
            Iterator it = hostNetDO.getRows("VwHostSwitchProps", chkCrit);
            if (it.hasNext()) {
              swId = (Long) ((Row) it.next()).get("VSWITCH_ID");
            }
          }
          if (swId != null) {
            existVSwitch.remove(swId);
            UpdateQueryImpl updateQry = new UpdateQueryImpl("VwHostSwitchProps");
            Criteria swCrit = new Criteria(new Column("VwHostSwitchProps", "VSWITCH_ID"), swId, 0);
            updateQry.setCriteria(swCrit);
            updateQry.setUpdateColumn("VSWITCH_MTU", (Integer) sData.get("mtu"));
            updateQry.setUpdateColumn("PHYSICAL_NICS", (Integer) sData.get("totalPNics"));
            updateQry.setUpdateColumn("PORTGROUPS", (Integer) sData.get("totalPortGroups"));
            updateQry.setUpdateColumn("NO_OF_PORTS", (Integer) sData.get("numPorts"));
            updateQry.setUpdateColumn("AVAILABLE_PORTS", (Integer) sData.get("numPortsAvailable"));
            updateQueriesList.add(updateQry);
          } else {
            Row sRow = new Row("VwHostSwitchProps");
            sRow.set("VSWITCH_NAME", switchName);
            sRow.set("VSWITCH_MTU", (Integer) sData.get("mtu"));
            if (!isUniqueValueGenerator(hostIdObj)) {
              sRow.set("VHOST_ID", (Long) hostIdObj);
            } else {
              sRow.set("VHOST_ID", hostIdObj);
            }
            sRow.set("PHYSICAL_NICS", (Integer) sData.get("totalPNics"));
            sRow.set("PORTGROUPS", (Integer) sData.get("totalPortGroups"));
            sRow.set("NO_OF_PORTS", (Integer) sData.get("numPorts"));
            sRow.set("AVAILABLE_PORTS", (Integer) sData.get("numPortsAvailable"));
            vmwareDO.addRow(sRow);
          }
        }
      }
      addToDeleteQueryList(existVSwitch, "VwHostSwitchProps", "VSWITCH_ID");
      // HostPortGroup Processing
      List<Long> existPGroup = Collections.EMPTY_LIST;
      if (hostNetDO != null && !hostNetDO.isEmpty()) {
        existPGroup = new ArrayList<Long>(5);
        Iterator pgIter = hostNetDO.getRows("VwHostPortGroup");
        while (pgIter.hasNext()) {
          Row r = (Row) pgIter.next();
          existPGroup.add((Long) r.get("VPORTGROUP_ID"));
        }
      }
      Map portGroupsData = hostObj.getPortGroupsInfo();
      if (!portGroupsData.isEmpty()) {
        Iterator pgIterator = portGroupsData.keySet().iterator();
        while (pgIterator.hasNext()) {
          String pgName = (String) pgIterator.next();
          Map pgData = (Map) portGroupsData.get(pgName);
          String vswitchName = (String) pgData.get("vswitchName");
          Long pId = null;

          if (hostNetDO != null && !hostNetDO.isEmpty()) {
            Criteria chkCrit = new Criteria(new Column("VwHostPortGroup", "VPORTGROUP_NAME"), pgName, 0);
            Iterator it = hostNetDO.getRows("VwHostPortGroup", chkCrit);
            if (it.hasNext()) {
              Row eR = (Row) it.next();
              pId = (Long) eR.get("VPORTGROUP_ID");
            }
          }
          if (pId != null) {
            existPGroup.remove(pId);
            UpdateQueryImpl updateQry = new UpdateQueryImpl("VwHostPortGroup");
            Criteria pCrit = new Criteria(new Column("VwHostPortGroup", "VPORTGROUP_ID"), pId, 0);
            updateQry.setCriteria(pCrit);
            updateQry.setUpdateColumn("VLAN_ID", (Integer) pgData.get("vlanId"));
            updateQry.setUpdateColumn("NO_OF_PORTS", (Integer) pgData.get("noOfPorts"));
            updateQry.setUpdateColumn("VSWITCH_NAME", vswitchName);
            updateQueriesList.add(updateQry);
          } else {
            Row pgRow = new Row("VwHostPortGroup");
            pgRow.set("VPORTGROUP_NAME", pgName);
            pgRow.set("VLAN_ID", (Integer) pgData.get("vlanId"));
            if (!isUniqueValueGenerator(hostIdObj)) {
              pgRow.set("VHOST_ID", (Long) hostIdObj);
            } else {
              pgRow.set("VHOST_ID", hostIdObj);
            }
            pgRow.set("NO_OF_PORTS", (Integer) pgData.get("noOfPorts"));
            pgRow.set("VSWITCH_NAME", vswitchName);

            vmwareDO.addRow(pgRow);
          }
        }
      }
      addToDeleteQueryList(existPGroup, "VwHostPortGroup", "VPORTGROUP_ID");
      // HostBusAdapters Processing
      List<Long> existHBAs = Collections.EMPTY_LIST;
      DataObject hbaDObj = null;
      if (!newEnt) {
        existHBAs = new ArrayList<Long>(5);
        // For an existing host this also loads the SCSI target rows. Target matching below depends
        // on them, so hbaDObj is non-null whenever a persisted HBA id appears.
        hbaDObj = VMwareDBUtil.getInstance().getHostSystemHBASCSITargetDO((Long) hostIdObj);
        Iterator hbaIt = hbaDObj.getRows("VwHostBusAdapters");
        while (hbaIt.hasNext()) {
          existHBAs.add((Long) ((Row) hbaIt.next()).get("VHOSTHBA_ID"));
        }
      }
      //Output - Map of HostBusAdapter key Vs Id to use while inserting scsi targets and multipaths
      Map adapterKeyVsIdMap = Collections.EMPTY_MAP;
      Map busAdaptersData = hostObj.getHostBusAdapterInfo();
      if (!busAdaptersData.isEmpty()) {
        adapterKeyVsIdMap = new HashMap<String, Long>(busAdaptersData.size());
        Iterator hbaIterator = busAdaptersData.keySet().iterator();
        while (hbaIterator.hasNext()) {
          String hbaKey = (String) hbaIterator.next();
          Map hbaData = (Map) busAdaptersData.get(hbaKey);
          String hbaDevice = (String) hbaData.get("device");
          Long hbaid = null;
          if (hbaDObj != null && !hbaDObj.isEmpty()) {
            // HBAs are matched by device name. adapterKeyVsIdMap maps the inventory key to the
            // stored id or the generated id, so targets and paths can refer to it.
            Criteria chkCrit = new Criteria(new Column("VwHostBusAdapters", "HBA_DEVICE"), hbaDevice, 0);
            Iterator it = hbaDObj.getRows("VwHostBusAdapters", chkCrit);
            if (it.hasNext()) {
              hbaid = (Long) ((Row) it.next()).get("VHOSTHBA_ID");
            }
          }
          if (hbaid != null) {
            existHBAs.remove(hbaid);
            adapterKeyVsIdMap.put(hbaKey, hbaid);
            UpdateQueryImpl updateQry = new UpdateQueryImpl("VwHostBusAdapters");
            Criteria cri = new Criteria(new Column("VwHostBusAdapters", "VHOSTHBA_ID"), hbaid, 0);
            updateQry.setCriteria(cri);
            updateQry.setUpdateColumn("HBA_MODEL", (String) hbaData.get("model"));
            updateQry.setUpdateColumn("HBA_DRIVER", (String) hbaData.get("driver"));
            updateQry.setUpdateColumn("HBA_STATUS", (String) hbaData.get("status"));
            updateQry.setUpdateColumn("BUS_NUMBER", (Integer) hbaData.get("bus"));
            updateQry.setUpdateColumn("HBA_TYPE", (String) hbaData.get("type"));
            updateQueriesList.add(updateQry);
          } else {
            Row hbaRow = new Row("VwHostBusAdapters");
            hbaRow.set("HBA_DEVICE", (String) hbaData.get("device"));
            hbaRow.set("HBA_MODEL", (String) hbaData.get("model"));
            if (!isUniqueValueGenerator(hostIdObj)) {
              hbaRow.set("VHOST_ID", (Long) hostIdObj);
            } else {
              hbaRow.set("VHOST_ID", hostIdObj);
            }
            hbaRow.set("HBA_DRIVER", (String) hbaData.get("driver"));
            hbaRow.set("HBA_STATUS", (String) hbaData.get("status"));
            hbaRow.set("BUS_NUMBER", (Integer) hbaData.get("bus"));
            hbaRow.set("HBA_TYPE", (String) hbaData.get("type"));
            vmwareDO.addRow(hbaRow);
            // map cache for scsi targets
            adapterKeyVsIdMap.put(hbaKey, hbaRow.get("VHOSTHBA_ID"));
          }
        }
      }
      if (existHBAs != null && !existHBAs.isEmpty()) {
        deleteEntityAlert(existHBAs, "HostBusAdapter");
      }
      addToDeleteQueryList(existHBAs, "VwHostBusAdapters", "VHOSTHBA_ID");
      // ScsiLun/LunDisks Processing
      DataObject hostLunDObj = null;
      if (!newEnt) {
        existHBAs = new ArrayList<Long>(5);
        hostLunDObj = VMwareDBUtil.getInstance().getHostSystemLunsDO((Long) hostIdObj);
      }
      Map scsiLunData = hostObj.getScsiLunInfo();
      List<Long> existHostLuns = Collections.EMPTY_LIST;
      if (hostLunDObj != null && !hostLunDObj.isEmpty()) {
        existHostLuns = new ArrayList<Long>(15);
        Criteria hLunCrit = new Criteria(new Column("VwHostLunMapping", "VHOST_ID"), (Long) hostIdObj, 0);
        Iterator hLunIter = hostLunDObj.getRows("VwHostLunMapping", hLunCrit);
        while (hLunIter.hasNext()) {
          Row r = (Row) hLunIter.next();
          existHostLuns.add((Long) r.get("LUN_ID"));
        }
      }
      if (!scsiLunData.isEmpty()) {
        Iterator scsiLunIter = scsiLunData.keySet().iterator();
        while (scsiLunIter.hasNext()) {
          String lunKey = (String) scsiLunIter.next();
          Map lunData = (Map) scsiLunData.get(lunKey);
          String canname = (String) lunData.get("canonicalName");
          // canonical names of 100 or more characters are truncated
          canname = canname.length() >= 100 ? (canname.substring(0, 97) + "--") : canname;
          // updtLunDisksKey spans all hosts in this pass. A LUN shared by several hosts is
          // therefore looked up or inserted only once, and later hosts only add their own mapping.
          if (!updtLunDisksKey.containsKey(lunKey)) {
            Long lunId = null;
            Long oldCapacity = null;
            String lunUuid = (String) lunData.get("uuid");
            String uKey = lunUuid + "::" + canname;
            if (vcLunsDO != null && !vcLunsDO.isEmpty()) {
              Criteria chkCrit = new Criteria(new Column("VwLUNProps", "CANONICAL_NAME"), canname, 0);
              Criteria uuidCrit = new Criteria(new Column("VwLUNProps", "LUN_UUID"), lunUuid, 0);
              Iterator it = vcLunsDO.getRows("VwLUNProps", chkCrit.and(uuidCrit));
              if (it.hasNext()) {
                Row eR = (Row) it.next();
                lunId = (Long) eR.get("LUN_ID");
                oldCapacity = (Long) eR.get("CAPACITY_MB");
              }
            }
            // same uuid and canonical name already processed for another key
            if (uKeyUpdtMap != null && uKeyUpdtMap.containsKey(uKey)) {
              updtLunDisksKey.put(lunKey, uKeyUpdtMap.get(uKey));
              updtLunNameIdMap.put(canname, uKeyUpdtMap.get(uKey));
            } // existing
            else if (lunId != null) {
              existLunIds.remove(lunId);
              updtLunDisksKey.put(lunKey, lunId);
              updtLunNameIdMap.put(canname, lunId);
              uKeyUpdtMap.put(uKey, lunId);
              // don't update capacity if null
              if (lunData.get("capacityMB") != null) {
                Long capacity = (Long) lunData.get("capacityMB");
                // The display name and capacity are only rewritten when the reported capacity
                // differs from the stored one. A change to the display name alone is therefore not
                // saved.
                if (oldCapacity == null || !capacity.equals(oldCapacity)) {
                  UpdateQueryImpl updateQry = new UpdateQueryImpl("VwLUNProps");
                  Criteria cri = new Criteria(new Column("VwLUNProps", "LUN_ID"), lunId, 0);
                  updateQry.setCriteria(cri);
                  updateQry.setUpdateColumn("LUN_DISPLAYNAME", (String) lunData.get("displayName"));
                  updateQry.setUpdateColumn("CAPACITY_MB", (Long) lunData.get("capacityMB"));
                  updateQueriesList.add(updateQry);
                }
              }
            } // new
            else {
              Row lunRow = new Row("VwLUNProps");
              if (!isUniqueValueGenerator(vCenterIdObj)) {
                lunRow.set("VCENTER_ID", (Long) vCenterIdObj);
              } else {
                lunRow.set("VCENTER_ID", vCenterIdObj);
              }
              lunRow.set("LUN_UUID", (String) lunData.get("uuid"));
              lunRow.set("LUN_VENDOR", (String) lunData.get("vendor"));
              lunRow.set("LUN_MODEL", (String) lunData.get("model"));
              lunRow.set("CANONICAL_NAME", canname);
              lunRow.set("LUN_SERIAL", (String) lunData.get("serialNumber"));
              lunRow.set("LUN_DISPLAYNAME", (String) lunData.get("displayName"));
              lunRow.set("LUN_TYPE", (String) lunData.get("lunType"));
              if (lunData.get("capacityMB") != null) {
                lunRow.set("CAPACITY_MB", (Long) lunData.get("capacityMB"));
              }
              vmwareDO.addRow(lunRow);
              // cache lun id for lookup by key and by canonical name
              updtLunDisksKey.put(lunKey, lunRow.get("LUN_ID"));
              updtLunNameIdMap.put(canname, lunRow.get("LUN_ID"));
            }
          }
          Object lunId = updtLunDisksKey.get(lunKey);
          // Keep existing host's lun mapping or add a new one
          if (!isUniqueValueGenerator(lunId) && existHostLuns.contains((Long) lunId)) {
            existHostLuns.remove((Long) lunId);
          } else {
            Row hostLun = new Row("VwHostLunMapping");
            if (isUniqueValueGenerator(lunId)) {
              hostLun.set("LUN_ID", lunId);
            } else {
              hostLun.set("LUN_ID", (Long) lunId);
            }
            if (isUniqueValueGenerator(hostIdObj)) {
              hostLun.set("VHOST_ID", hostIdObj);
            } else {
              hostLun.set("VHOST_ID", (Long) hostIdObj);
            }
            vmwareDO.addRow(hostLun);
          }
        }
      }
      // Only this host's stale LUN mappings are deleted, because the delete is filtered by
      // VHOST_ID. The LUN rows themselves are only dropped at the end, once no host in the pass
      // reported them.
      addToDeleteQueryList(existHostLuns, "VwHostLunMapping", "LUN_ID", "VHOST_ID", hostIdObj);
      // ScsiTargets Processing
      Map hbaVsIndexVsIdMap = Collections.EMPTY_MAP;
      List<Long> existTargets = Collections.EMPTY_LIST;
      if (hbaDObj != null && !hbaDObj.isEmpty()) {
        existTargets = new ArrayList<Long>(15);
        Iterator tIter = hbaDObj.getRows("VwSCSITargetProps");
        while (tIter.hasNext()) {
          Row r = (Row) tIter.next();
          existTargets.add((Long) r.get("SCSI_TARGETID"));
        }
      }

      List scsiTargetInfo = hostObj.getScsiTargetInfo();
      if (!scsiTargetInfo.isEmpty()) {
        hbaVsIndexVsIdMap = new HashMap<Object, Map>(10);
        for (int k = 0; k < scsiTargetInfo.size(); k++) {
          Map targetData = (Map) scsiTargetInfo.get(k);
          String hbaKey = (String) targetData.get("hbaKey");
          Object hbaId = adapterKeyVsIdMap.get(hbaKey);
          // Targets whose HBA key is not among this host's adapters are skipped. Their paths then
          // find no scsiId and are skipped as well.
          if (hbaId != null) {
            Integer tIndex = (Integer) targetData.get("targetIndex");
            boolean add = true;
            Map indexVsIdMap = Collections.EMPTY_MAP;
            if (hbaVsIndexVsIdMap.containsKey(hbaId)) {
              indexVsIdMap = (Map) hbaVsIndexVsIdMap.get(hbaId);
            } else {
              indexVsIdMap = new HashMap<Integer, Object>(5);
            }
            if (!isUniqueValueGenerator(hbaId)) {
              Criteria chkCrit1 = new Criteria(new Column("VwSCSITargetProps", "VHOSTHBA_ID"), (Long) hbaId, 0);
              Criteria chkCrit2 = new Criteria(new Column("VwSCSITargetProps", "TARGET_INDEX"), tIndex, 0);
              Iterator it = hbaDObj.getRows("VwSCSITargetProps", chkCrit1.and(chkCrit2));
              if (it.hasNext()) {
                Object scsiTId = ((Row) it.next()).get("SCSI_TARGETID");
                add = false;
                existTargets.remove((Long) scsiTId);
                indexVsIdMap.put(tIndex, scsiTId);
              }
            }
            // Repeated target indexes under the same HBA in this pass reuse the first id instead
            // of inserting a second row.
            if (indexVsIdMap.containsKey(tIndex)) {
              add = false;
            }
            if (add) {
              Row scsiRow = new Row("VwSCSITargetProps");
              if (isUniqueValueGenerator(hbaId)) {
                scsiRow.set("VHOSTHBA_ID", hbaId);
              } else {
                scsiRow.set("VHOSTHBA_ID", (Long) hbaId);
              }
              scsiRow.set("TARGET_INDEX", tIndex);
              scsiRow.set("TARGET_TYPE", (String) targetData.get("targetType"));
              scsiRow.set("ISCSI_NAME", (String) targetData.get("iScsiName"));
              scsiRow.set("TARGET_IDENTIFIER", (String) targetData.get("targetIdentifier"));
              scsiRow.set("TARGET_NWWN", (Long) targetData.get("targetNWWN"));
              scsiRow.set("TARGET_PWWN", (Long) targetData.get("targetPWWN"));
              vmwareDO.addRow(scsiRow);
              indexVsIdMap.put(tIndex, scsiRow.get("SCSI_TARGETID"));
            }
            hbaVsIndexVsIdMap.put(hbaId, indexVsIdMap);
          }
        }
      }
      addToDeleteQueryList(existTargets, "VwSCSITargetProps", "SCSI_TARGETID");
      // LunMultiPaths Processing
      Map<String, Map<String, Long>> existPaths = Collections.EMPTY_MAP;
      ArrayList<String> existPathIds = new ArrayList<String>(1);
      DataObject hostPathsDObj = null;
      if (!newEnt) {
        hostPathsDObj = VMwareDBUtil.getInstance().getHostSystemHBALunPathsDO((Long) hostIdObj);
        if (hostPathsDObj != null && !hostPathsDObj.isEmpty()) {
          existPaths = new HashMap<String, Map<String, Long>>(50);
          existPathIds = new ArrayList<String>(50);
          Iterator pathIter = hostPathsDObj.getRows("VwLUNMultiPath");
          while (pathIter.hasNext()) {
            Row r = (Row) pathIter.next();
            Map<String, Long> detail = new HashMap<String, Long>(3);
            detail.put("HBA", (Long) r.get("VHOSTHBA_ID"));
            detail.put("LUN", (Long) r.get("LUN_ID"));
            detail.put("TARGET", (Long) r.get("SCSI_TARGETID"));
            // A stored path is identified as LUN id plus "_" plus target id. For example, LUN 12
            // with target 7 gives "12_7". New paths are compared against this format.
            existPathIds.add(r.get("LUN_ID") + "_" + r.get("SCSI_TARGETID"));
            // Stale paths are tracked by canonical name. If two stored paths share a name, only
            // the last one read is kept for deletion.
            existPaths.put((String) r.get("CANONICAL_NAME"), detail);
          }
        }
      }
      List multiPathsInfo = hostObj.getMultiPathInfo(); 
      if (!multiPathsInfo.isEmpty()) {
        List<String> updtPaths = new ArrayList<String>(multiPathsInfo.size());
        for (int k = 0; k < multiPathsInfo.size(); k++) {
          Map pathData = (Map) multiPathsInfo.get(k);
          String hbaKey = (String) pathData.get("adapterKey");
          Object hbaId = adapterKeyVsIdMap.get(hbaKey);
          String lunKey = (String) pathData.get("lunKey");
          Object lunId = updtLunDisksKey.get(lunKey);
          Integer tIndex = (Integer) pathData.get("targetIndex");
          Object scsiId = null;
          if (hbaVsIndexVsIdMap.containsKey(hbaId)) {
            Map indVsIdMap = (Map) hbaVsIndexVsIdMap.get(hbaId);
            scsiId = indVsIdMap.get(tIndex);
          }
          String pathName = (String) pathData.get("pathCanName");
          if (hbaId != null && lunId != null && scsiId != null) {
            String pathID = lunId + "_" + scsiId;
            // Each LUN/target pair is handled once per pass. A stored pair is updated in place,
            // matched by path name and target, and a pair seen a second time is ignored.
            if (existPathIds.contains(pathID) && !updtPaths.contains(pathID) && !isUniqueValueGenerator(scsiId)) {
              existPathIds.remove(pathID);
              existPaths.remove(pathName);
              UpdateQueryImpl updateQry = new UpdateQueryImpl("VwLUNMultiPath");
              Criteria cri1 = new Criteria(new Column("VwLUNMultiPath", "CANONICAL_NAME"), pathName, 0);
              Criteria cri2 = new Criteria(new Column("VwLUNMultiPath", "SCSI_TARGETID"), (Long) scsiId, 0);
              updateQry.setCriteria(cri1.and(cri2));
              updateQry.setUpdateColumn("PATH_STATE", (String) pathData.get("pathState"));
              updateQry.setUpdateColumn("IS_WORKING_PATH", (Boolean) pathData.get("isWorkingPath"));
              updateQry.setUpdateColumn("CANONICAL_NAME", (String) pathData.get("pathCanName"));
              updateQueriesList.add(updateQry);
            } else if (!updtPaths.contains(pathID)) {
              Row pathRow = new Row("VwLUNMultiPath");
              if (isUniqueValueGenerator(lunId)) {
                pathRow.set("LUN_ID", lunId);
              } else {
                pathRow.set("LUN_ID", (Long) lunId);
              }
              if (isUniqueValueGenerator(hbaId)) {
                pathRow.set("VHOSTHBA_ID", hbaId);
              } else {
                pathRow.set("VHOSTHBA_ID", (Long) hbaId);
              }
              if (isUniqueValueGenerator(scsiId)) {
                pathRow.set("SCSI_TARGETID", scsiId);
              } else {
                pathRow.set("SCSI_TARGETID", (Long) scsiId);
              }
              pathRow.set("CANONICAL_NAME", pathName);
              pathRow.set("PATH_STATE", (String) pathData.get("pathState"));
              pathRow.set("IS_WORKING_PATH", (Boolean) pathData.get("isWorkingPath"));
              vmwareDO.addRow(pathRow);
            }
            updtPaths.add(pathID);
          } //paths validation
        }
      }
      // Stored paths whose name was not matched this pass are deleted by their exact LUN, HBA and
      // target ids.
      if (!existPaths.isEmpty()) {
        Iterator existPathIter = existPaths.keySet().iterator();
        while (existPathIter.hasNext()) {
          String pName = (String) existPathIter.next();
          Map<String, Long> pathDetail = (Map<String, Long>) existPaths.get(pName);
          Criteria delC1 = new Criteria(new Column("VwLUNMultiPath", "LUN_ID"), pathDetail.get("LUN"), 0);
          Criteria delC2 = new Criteria(new Column("VwLUNMultiPath", "VHOSTHBA_ID"), pathDetail.get("HBA"), 0);
          Criteria delC3 = new Criteria(new Column("VwLUNMultiPath", "SCSI_TARGETID"), pathDetail.get("TARGET"), 0);
          deleteQueryList.add(delC1.and(delC2.and(delC3)));
        }
      }
    } // host iterator
    // The list of MO names added or re-mapped is stored for the HostSystem type. It stays the
    // immutable empty list when there were none.
    applyMOTypeList.put("HostSystem", hostMOAddedList);
    // Add list of stale entity ids to be deleted
    addToDeleteQueryList(existLunIds, "VwLUNProps", "LUN_ID");
    for (Long delId : existHostList) {
      Long delMoid = idVsMOMap.get(delId);
      // Managed-object mappings are only cleared for MOIDs that are actually mapped as VMware
      // hosts. Alerts are always removed.
      if (allVwHostLists.contains(delMoid)) {
        VMwareUtil.clearMOMappings(delId, false, true);
      }
      deleteEntityAlertForRemovedHost(delId);
    }
    addToDeleteQueryList(existHostList, "VwENTITYMOMAPPING", "ENTITY_ID");
  }
}
