package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.etypes.VwClusterObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDatacenterObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwFolderObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VMwareStoreData
{

  private Object vCenterIdObj = null; 
  private String targetDev = null;
  private boolean discServerESX = Boolean.FALSE;
  private Map<String, Object> entityMORVsIdMap = new HashMap<>(50);
  private Map<String, String> entityMORVsParentMap = new HashMap<>(50);
  private List<String> vCenterDefFolders = new ArrayList<>(10);

  // Pairs of UPDATE operation query lists and DELETE operation query lists
  private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;  
  /**
   * Both lists start as the shared immutable empty list and become mutable LinkedLists only when
   * an existing vCenter row is found; until then any add to them throws
   * UnsupportedOperationException, so the per-entity update paths rely on that row existing.
   */
  private List<Criteria> deleteQueryList = Collections.EMPTY_LIST;

  // Rows of newly found entities
  DataObject vmwareDO = new WritableDataObject();
  
  private Timestamp lstUpdtTime;
  private Boolean displayNameAsEntityName = Boolean.FALSE;
  private boolean raiseEntityAlerts = Boolean.FALSE;

  
  /**
  * Updates vCenter/VCHost Server Properties
  *
  * @param serverAboutInfo Map
  * @exception Exception
  */
  private void updateVCenterDetails(Map serverAboutInfo) throws Exception
  {
    // Taking moid as FID of vcenter
    Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID((String) serverAboutInfo.get("dnsName"));
    String instUuid = (String) serverAboutInfo.get("instanceUuid");

    Long vcId = null;

    DataObject vcDO = VMwareDBUtil.getInstance().getVCenterPropsDO(serverMoid);
    if (vcDO != null && !vcDO.isEmpty()) {
      Iterator vcDOIter = vcDO.getRows("VwVCENTERPROPS");
      if(vcDOIter.hasNext()) {
        Row vCenterRow = (Row)vcDOIter.next();
        vcId = (Long) vCenterRow.get("VCENTER_ID");
      }
    }

    String discServerType =  VMDiscoveryStatus.getInstance().getDiscoveryServerType(targetDev);
    // if discovery server is vCenter
    if(discServerType.equals("vCenter")) {
      discServerESX = Boolean.FALSE;
    }
    // if discovery server is ESX Host
    else if(discServerType.equals("HostSystem")) {
      discServerESX = Boolean.TRUE;
      // For an ESX host discovery, the parent MO name replaces the instanceUuid from the about
      // info, so both the insert and the update store it as INSTANCE_UUID.
      instUuid = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
    }

    // No stored row for this server MOID means a first discovery: insert a new row. Otherwise the
    // stored row is updated by VCENTER_ID.
    if (vcId == null) {
      Row vCenterProps = new Row("VwVCENTERPROPS");
      vCenterProps.set("INSTANCE_UUID", instUuid);
      vCenterProps.set("MOID", serverMoid);
      vCenterProps.set("VCENTER_OS", (String)serverAboutInfo.get("osType"));
      vCenterProps.set("VCENTER_BUILD_NUMBER", (String)serverAboutInfo.get("build"));
      vCenterProps.set("VCENTER_VERSION", (String)serverAboutInfo.get("version"));
      vCenterProps.set("VCENTER_VENDOR", (String)serverAboutInfo.get("vendor"));
      vCenterProps.set("VCENTER_APITYPE", (String)serverAboutInfo.get("apiType"));
      vCenterProps.set("VCENTER_APIVERSION", (String)serverAboutInfo.get("apiVersion"));
      vCenterProps.set("PRODUCT_TYPE", (String)serverAboutInfo.get("productLineId"));
      vCenterProps.set("SCAN_INTERVAL", VMDiscoveryStatus.getInstance().getInventoryUpdtInterval(targetDev));
      vCenterProps.set("LAST_UPDATED_TIME",lstUpdtTime);//To store the time at which Inventory ran
      // display name as entity name
      displayNameAsEntityName = VMDiscoveryStatus.getInstance().getDisplayNameAsEntityName(targetDev);
      vCenterProps.set("DISPLAYNAME_AS_ENTITYNAME", displayNameAsEntityName);
      // raise entity alerts
      raiseEntityAlerts = VMDiscoveryStatus.getInstance().getRaiseEntityAlerts(targetDev);
      vCenterProps.set("RAISE_ENTITY_ALERTS", Boolean.valueOf(raiseEntityAlerts));
      DataObject vCenterDO = new WritableDataObject();
	  vCenterDO.addRow(vCenterProps);
      MickeyLiteUtil.getPersistence().add(vCenterDO);

      // Only when the server role is 2 is the new vCenter row also forwarded through
      // MonitorNotifier.
      if (NmsUtil.getServerRole() == 2) {
        MonitorNotifier.sendData(vCenterDO, 318);
      }
      // Read back after the add so the persistence layer can assign the generated VCENTER_ID; if
      // it is still a unique-value generator, the entity methods skip their lookups of existing
      // rows.
      vCenterIdObj = vCenterProps.get("VCENTER_ID");
    }
    else {
      UpdateQueryImpl updateQry = new UpdateQueryImpl("VwVCENTERPROPS");
      Criteria serverCrit = new Criteria(new Column("VwVCENTERPROPS", "VCENTER_ID"), vcId, 0);
      updateQry.setCriteria(serverCrit);

      updateQry.setUpdateColumn("INSTANCE_UUID", instUuid);
      updateQry.setUpdateColumn("VCENTER_OS", (String)serverAboutInfo.get("osType"));
      updateQry.setUpdateColumn("VCENTER_BUILD_NUMBER", (String)serverAboutInfo.get("build"));
      updateQry.setUpdateColumn("VCENTER_VERSION", (String)serverAboutInfo.get("version"));
      updateQry.setUpdateColumn("VCENTER_VENDOR", (String)serverAboutInfo.get("vendor"));
      updateQry.setUpdateColumn("VCENTER_APITYPE", (String)serverAboutInfo.get("apiType"));
      updateQry.setUpdateColumn("VCENTER_APIVERSION", (String)serverAboutInfo.get("apiVersion"));
      updateQry.setUpdateColumn("PRODUCT_TYPE", (String)serverAboutInfo.get("productLineId"));
      updateQry.setUpdateColumn("SCAN_INTERVAL", VMDiscoveryStatus.getInstance().getInventoryUpdtInterval(targetDev));
      updateQry.setUpdateColumn("LAST_UPDATED_TIME", lstUpdtTime);
      // display name as entity name
      displayNameAsEntityName = VMDiscoveryStatus.getInstance().getDisplayNameAsEntityName(targetDev);
      updateQry.setUpdateColumn("DISPLAYNAME_AS_ENTITYNAME", displayNameAsEntityName);
      // raise entity alerts
      raiseEntityAlerts = VMDiscoveryStatus.getInstance().getRaiseEntityAlerts(targetDev);
      updateQry.setUpdateColumn("RAISE_ENTITY_ALERTS", raiseEntityAlerts);
      // Reusing the stored id marks this as a known vCenter, so the entity methods below load its
      // existing datacenters, folders and clusters and queue updates rather than inserts.
      vCenterIdObj = vcId;

      updateQueriesList = new LinkedList<>();
      deleteQueryList = new LinkedList<>();
      updateQueriesList.add(updateQry);
    }
  }


  /**
  * Stores Datacenter Object details to DB
  *
  * @param dcObjects Map
  * @exception Exception
  */
  private void updateDatacenterEntities(Map<String, VwEntityObject> dcObjects) throws Exception
  {
    DataObject datacenterDO = null;
    // Stays the immutable empty list when there is no real vCenter id yet; removals on it are
    // harmless because it never holds the id being removed.
    List<Long> existDCList = Collections.EMPTY_LIST;
    // if vCenter Id value does not generate proper unique value, skip its query.
    if(!isUniqueValueGenerator(vCenterIdObj)){
      datacenterDO = VMwareDBUtil.getInstance().getVCenterDatacenterPropsDO((Long)vCenterIdObj);
      existDCList = new ArrayList<>(5);
      if (datacenterDO != null && !datacenterDO.isEmpty()) {
        Iterator it = datacenterDO.getRows("VwDATACENTERPROPS");
        while(it.hasNext()) {
          Object id = ((Row)it.next()).get("DATACENTER_ID");
          existDCList.add((Long)id);
        }
      }
    }
    
    Iterator dcObjIterator = dcObjects.keySet().iterator();
    while (dcObjIterator.hasNext()) {

      String morId = (String) dcObjIterator.next();

      VwDatacenterObject dcObject = (VwDatacenterObject) dcObjects.get(morId);

      String dcStatus = dcObject.getEntityStatus();
      Object dcIdObj = null;
      String dcName = null;
      // When several mapping rows match the same MOR id, the last one read wins.
      if (datacenterDO != null && !datacenterDO.isEmpty()) {
        Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"),morId,0);
        Iterator dcIter = datacenterDO.getRows("VwENTITYMOMAPPING",morCrit);
        while(dcIter.hasNext()) {
          Row entRow = (Row)dcIter.next();
          dcIdObj = entRow.get("ENTITY_ID");
          dcName = (String) entRow.get("ENTITY_NAME");
        }
      }

      int noOfNets = 0;
      int noOfDatastores = 0;

      if (!dcObject.getNetworkMORList().isEmpty()) {
        noOfNets = dcObject.getNetworkMORList().size();
      }
      if (!dcObject.getDatastoreMORList().isEmpty()) {
        noOfDatastores = dcObject.getDatastoreMORList().size();
      }

      // A new datacenter gets a mapping row and a props row in vmwareDO; if the mapping could not
      // be created, the entity is skipped.
      if (dcIdObj == null) {
        dcIdObj = updateEntityMOMappingTable(morId, dcObject);
        if (dcIdObj == null) {
          continue;
        }

        Row dcProps = new Row("VwDATACENTERPROPS");

        dcProps.set("DATACENTER_ID", dcIdObj);
        dcProps.set("NO_OF_NETWORKS", noOfNets);
        dcProps.set("NO_OF_DATASTORES", noOfDatastores);
        dcProps.set("STATUS", dcStatus);

        vmwareDO.addRow(dcProps);

      }
      else {
        // To remove dcid
        existDCList.remove((Long)dcIdObj);
        if (dcName == null || !dcName.equals(dcObject.getEntityName()) ) {
          UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");

          Criteria dcCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)dcIdObj,0);
          entUpdt.setCriteria(dcCrit);

          entUpdt.setUpdateColumn("ENTITY_NAME",dcObject.getEntityName());
          updateQueriesList.add(entUpdt);
        }

        UpdateQueryImpl dcUpdt = new UpdateQueryImpl("VwDATACENTERPROPS");

        Criteria dcCrit = new Criteria(new Column("VwDATACENTERPROPS", "DATACENTER_ID"), (Long)dcIdObj,0);
        dcUpdt.setCriteria(dcCrit);

        dcUpdt.setUpdateColumn("NO_OF_NETWORKS", noOfNets);
        dcUpdt.setUpdateColumn("NO_OF_DATASTORES", noOfDatastores);
        dcUpdt.setUpdateColumn("STATUS", dcStatus);

        updateQueriesList.add(dcUpdt);

        // Parent and id maps are filled only for datacenters that already exist; new ones are left
        // to updateEntityMOMappingTable.
        entityMORVsParentMap.put(morId, dcObject.getParentMORId());
        entityMORVsIdMap.put(morId, dcIdObj);
      }

      // Default Folder List
      List<String> defaultFolders = dcObject.getDefaultFolderMORList();
      // Collected for every datacenter, new or existing. updateFolderEntities reads this list to
      // tell default folders from user-created ones, so datacenters must be processed first.
      vCenterDefFolders.addAll(defaultFolders);
    }

    // Removing unwanted dc from entity mo mapping
    addToDeleteQueryList(existDCList, "VwENTITYMOMAPPING", "ENTITY_ID");
  }


  /**
  * Stores Folder Object details to DB
  *
  * @param folderObjects Map
  * @exception Exception
  */
  private void updateFolderEntities(Map<String, VwEntityObject> folderObjects) throws Exception
  {
    DataObject folderDO = null;
    List<Long> existFolderList = Collections.EMPTY_LIST;
    // if vCenter Id value does not generate proper unique value, skip its query.
    if(!isUniqueValueGenerator(vCenterIdObj)){
      folderDO = VMwareDBUtil.getInstance().getVCenterFolderPropsDO((Long)vCenterIdObj);
      existFolderList = new ArrayList<>(10);
      if (folderDO != null && !folderDO.isEmpty()) {
        Iterator it = folderDO.getRows("VwFOLDERPROPS");
        while(it.hasNext()) {
          Object id = ((Row)it.next()).get("FOLDER_ID");
          existFolderList.add((Long)id);
        }
      }
    }
    
    Iterator folderObjIter = folderObjects.keySet().iterator();
    while (folderObjIter.hasNext()) {

      String morId = (String) folderObjIter.next();

      VwFolderObject folderObject = (VwFolderObject) folderObjects.get(morId);

      String folderStatus = folderObject.getEntityStatus();
      Object folderIdObj = null;
      String folderName = null;
      if (folderObject != null && folderObject.getEntityName() == null) {
        // The id looked up here is always still null at this point, so this check removes nothing;
        // a folder with no name is skipped before its stored id is read, and if it is already
        // stored it stays in existFolderList and is queued for deletion below.
        if (existFolderList.contains((Long)folderIdObj)) {
          existFolderList.remove((Long)folderIdObj);
        }
        VirtualLogger.printLog(1,"Folder Name is null for " + morId + " under " + targetDev + ".... so skipping this entry");
        continue;
      }

      if (folderDO != null && !folderDO.isEmpty()) {
        Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"),morId,0);
        Iterator dcIter = folderDO.getRows("VwENTITYMOMAPPING",morCrit);
       // Unlike the datacenter and cluster paths, only the first matching mapping row is used.
       if(dcIter.hasNext()) {
          Row entRow = (Row)dcIter.next();
          folderIdObj = entRow.get("ENTITY_ID");
          folderName = (String) entRow.get("ENTITY_NAME");
        }
      }
      if (folderIdObj == null) {
        folderIdObj = updateEntityMOMappingTable(morId, folderObject);
        if (folderIdObj == null) {
          continue;
        }

        Row folderProps = new Row("VwFOLDERPROPS");

        folderProps.set("FOLDER_ID", folderIdObj);
        // Check for default folders
        if (!vCenterDefFolders.contains(morId)
          && folderObject.getParentMORId() != null) {
          folderProps.set("FOLDER_TYPE", "USER_CREATED");
        }
        else{
          folderProps.set("FOLDER_TYPE", "DEFAULT");
        }
        folderProps.set("STATUS", folderStatus);

        vmwareDO.addRow(folderProps);
      }
      else {
        // To remove folderid
        existFolderList.remove((Long)folderIdObj);
        if (folderName == null || !folderName.equals(folderObject.getEntityName()) ) {
          UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");

          Criteria fCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)folderIdObj,0);
          entUpdt.setCriteria(fCrit);

          entUpdt.setUpdateColumn("ENTITY_NAME",folderObject.getEntityName());
          updateQueriesList.add(entUpdt);
        }

        if (folderObject.getParentMORId() != null) {
          entityMORVsParentMap.put(morId, folderObject.getParentMORId());
        }
        else {
          // A folder with no parent is recorded as its own parent, so walking up the hierarchy
          // ends at this folder.
          entityMORVsParentMap.put(morId, morId); // to maintain hierarchy (for vm folder entity) without root folder
        }

        entityMORVsIdMap.put(morId, folderIdObj);
      }
    }

    // Removing unwanted folders from entity mo mapping
    addToDeleteQueryList(existFolderList, "VwENTITYMOMAPPING", "ENTITY_ID");
  }


  /**
  * Stores Cluster Object details to DB
  *
  * @param clusterObjects Map
  * @exception Exception
  */
  private void updateClusterEntities(Map<String, VwEntityObject> clusterObjects) throws Exception
  {
    DataObject clusterDO = null;
    List<Long> existClusterList = Collections.EMPTY_LIST;
    // if vCenter Id value does not generate proper unique value, skip its query.
    if(!isUniqueValueGenerator(vCenterIdObj)){
      clusterDO = VMwareDBUtil.getInstance().getVCenterClusterPropsDO((Long)vCenterIdObj);
      existClusterList = new ArrayList<>(10);
      if(clusterDO != null && !clusterDO.isEmpty()) {
        Iterator it = clusterDO.getRows("VwCLUSTERPROPS");
        while(it.hasNext()) {
          Long id = (Long)((Row)it.next()).get("CLUSTER_ID");
          existClusterList.add(id);
        }
      }
    }

    Iterator clusterObjIter = clusterObjects.keySet().iterator();
    while (clusterObjIter.hasNext()) {

      String morId = (String) clusterObjIter.next();
      VwClusterObject clusterObj = (VwClusterObject) clusterObjects.get(morId);

      // The return value is ignored; the status is read again where the row is built.
      clusterObj.getEntityStatus();
      Object clusterIdObj = null;
      String clusterName = null;
      if (clusterDO != null && !clusterDO.isEmpty()) {
        Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"),morId,0);
        Iterator dcIter = clusterDO.getRows("VwENTITYMOMAPPING",morCrit);
        while(dcIter.hasNext()) {
          Row entRow = (Row)dcIter.next();
          clusterIdObj = entRow.get("ENTITY_ID");
          clusterName = (String) entRow.get("ENTITY_NAME");
        }
      }

      int noOfNets = 0;
      int noOfDatastores = 0;
      int noOfHosts = 0;

      if (!clusterObj.getNetworkMORList().isEmpty()) {
        noOfNets = clusterObj.getNetworkMORList().size();
      }
      if (!clusterObj.getDatastoreMORList().isEmpty()) {
        noOfDatastores = clusterObj.getDatastoreMORList().size();
      }
      if (!clusterObj.getHostSystemMORList().isEmpty()) {
        noOfHosts = clusterObj.getHostSystemMORList().size();
      }

      // The casts below require totalCpu and effectiveCpu as Integer and totalMemory and
      // effectiveMemory as Long; any other type throws ClassCastException.
      Map props = clusterObj.getMObjectProperties();
      
      if (clusterIdObj == null) {
        clusterIdObj = updateEntityMOMappingTable(morId, clusterObj);
        if (clusterIdObj == null) {
          continue;
        }

        Row clusterProps = new Row("VwCLUSTERPROPS");

        clusterProps.set("CLUSTER_ID", clusterIdObj);

        clusterProps.set("NO_OF_NETWORKS", noOfNets);
        clusterProps.set("NO_OF_DATASTORES", noOfDatastores);
        clusterProps.set("NO_OF_HOSTS", noOfHosts);

        clusterProps.set("TOTAL_CPU_GHZ", (Integer)props.get("totalCpu"));
        clusterProps.set("TOTAL_MEMORY_GB", (Long)props.get("totalMemory"));
        clusterProps.set("EFFECTIVE_CPU", (Integer)props.get("effectiveCpu"));
        clusterProps.set("EFFECTIVE_MEMORY", (Long)props.get("effectiveMemory"));
        clusterProps.set("DRS_ENABLED", (Boolean)props.get("drsEnabled"));
        clusterProps.set("DAS_ENABLED", (Boolean)props.get("dasEnabled"));
        clusterProps.set("STATUS", clusterObj.getEntityStatus());

        vmwareDO.addRow(clusterProps);
      }
      else {
        // The name is rewritten only when it changed or was missing, to avoid an update per scan.
        if (clusterName == null || !clusterName.equals(clusterObj.getEntityName()) ) {
          UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");

          Criteria dcCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)clusterIdObj,0);
          entUpdt.setCriteria(dcCrit);

          entUpdt.setUpdateColumn("ENTITY_NAME",clusterObj.getEntityName());
          updateQueriesList.add(entUpdt);
        }

        // To remove clusterid
        existClusterList.remove((Long)clusterIdObj);
        UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwCLUSTERPROPS");

        Criteria entCrit = new Criteria(new Column("VwCLUSTERPROPS", "CLUSTER_ID"), (Long)clusterIdObj,0);
        entUpdt.setCriteria(entCrit);

        entUpdt.setUpdateColumn("NO_OF_NETWORKS", noOfNets);
        entUpdt.setUpdateColumn("NO_OF_DATASTORES", noOfDatastores);
        entUpdt.setUpdateColumn("NO_OF_HOSTS", noOfHosts);

        entUpdt.setUpdateColumn("TOTAL_CPU_GHZ", (Integer)props.get("totalCpu"));
        entUpdt.setUpdateColumn("TOTAL_MEMORY_GB", (Long)props.get("totalMemory"));
        entUpdt.setUpdateColumn("EFFECTIVE_CPU", (Integer)props.get("effectiveCpu"));
        entUpdt.setUpdateColumn("EFFECTIVE_MEMORY", (Long)props.get("effectiveMemory"));
        entUpdt.setUpdateColumn("DRS_ENABLED", (Boolean)props.get("drsEnabled"));
        entUpdt.setUpdateColumn("DAS_ENABLED", (Boolean)props.get("dasEnabled"));
        entUpdt.setUpdateColumn("STATUS", clusterObj.getEntityStatus());

        updateQueriesList.add(entUpdt);

        entityMORVsParentMap.put(morId, clusterObj.getParentMORId());
        entityMORVsIdMap.put(morId, clusterIdObj);
      }
    }

    // Removing unwanted clusters from entity mo mapping
    addToDeleteQueryList(existClusterList, "VwENTITYMOMAPPING", "ENTITY_ID");
  }

  
}
