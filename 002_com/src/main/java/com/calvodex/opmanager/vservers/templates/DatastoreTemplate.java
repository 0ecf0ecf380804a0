/*
 * Defines how a datastore entity becomes table rows. The full constructor registers
 * VDatastoreProps and VDatastoreExtents for insertion, plus VDatastoreStats and a reduced
 * VDatastoreProps for updates. The no-argument and boolean constructors register only the update
 * tables. DefaultTemplateObject's getRows and getUpdateRows then walk these lists in the order the
 * tables were added. Its fixed level of 4 places it after the vCenter template when templates are
 * sorted.
 */
package com.calvodex.opmanager.vservers.templates;

import com.calvodex.opmanager.vservers.relational.Table;

import java.util.Map;

public class DatastoreTemplate extends DefaultTemplateObject {

    /**
     * Returned by getHierarchyLevel; compareTo subtracts levels, so 4 against the vCenter
     * template's 1 gives 3 and datastores sort later.
     */
    private static int hierarchyLevel = 4;

    /**
     * Leaves the inherited key and property maps null, so only the update table list, entity type
     * and level are usable from such an instance.
     */
    public DatastoreTemplate() {
        initUpdateTableList();
    }

    public DatastoreTemplate(String morId, Map<String, Map> morIdVsProp, Map convertorParsedProps) {
        super(morId, morIdVsProp, convertorParsedProps);
        initInsertTableList();
        initUpdateTableList();
    }

    /**
     * Whatever the boolean holds, this overload skips initInsertTableList, so getRows finds an
     * empty insert list and only update rows are produced.
     */
    public DatastoreTemplate(String morId, Map<String, Map> morIdVsProp, Map convertorParsedProps,boolean update) {
        super(morId, morIdVsProp, convertorParsedProps);
        initUpdateTableList();
    }

    @Override
    protected void initInsertTableList() {

        Table datastorePropsTbl = new Table("VDatastoreProps");
        datastorePropsTbl.addColumn("VDATASTORE_ID","vdatastoreId");
        datastorePropsTbl.addColumn("VHOST_ID","vdatastoreParentId");
        datastorePropsTbl.addColumn("LAST_UPDATED_TIME","dsPropsUpdateTime");
        datastorePropsTbl.addColumn("DATASTORE_NAME","vdatastoreName");
        datastorePropsTbl.addColumn("CONNECTION_STATUS","dsConnectStatus");
        datastorePropsTbl.addColumn("FILESYSTEM_TYPE","dsFilesystem");
        datastorePropsTbl.addColumn("CAPACITY_MB","dsCapacityMB");
        datastorePropsTbl.addColumn("FREESPACE_MB","dsFreespaceMB");
        datastorePropsTbl.addColumn("NAS_REMOTE_HOST","dsNASHostName");
        datastorePropsTbl.addColumn("NAS_REMOTE_PATH","dsNASRemotePath");
        datastorePropsTbl.addColumn("MOUNT_LOCATION","dsMountLocation");
        datastorePropsTbl.addColumn("DATASTORE_UUID","dsUUID");
        datastorePropsTbl.addColumn("MOR_ID","dsMorId");

        Table datastoreExtentsTbl = new Table("VDatastoreExtents");
        datastoreExtentsTbl.addColumn("VDATASTORE_ID","extentDatastoreId");
        datastoreExtentsTbl.addColumn("LUN_ID","extentLunId");
        datastoreExtentsTbl.addColumn("PARTITION_INDEX","extentVolumeIndex");

        insertTableList.add(datastorePropsTbl);
        insertTableList.add(datastoreExtentsTbl);
    }

    @Override
    protected void initUpdateTableList() {

        Table datastoreStats = new Table("VDatastoreStats");
        // Only the stats table is marked for archiving; neither props table is.
        datastoreStats.registerForArchiving();//set it to archive table
        datastoreStats.addColumn("VDATASTORE_ID","dsStatsId");
        datastoreStats.addColumn("COLLECTIONTIME","dsStatsCollectiontime");
        datastoreStats.addColumn("DISK_ACCESSIBLE","dsStatsAccessible");
        datastoreStats.addColumn("DISK_CAPACITYGB","dsStatsCapacity");
        datastoreStats.addColumn("DISK_FREEGB","dsStatsFreespace");
        datastoreStats.addColumn("DISK_USAGEGB","dsStatsUsageGB");
        datastoreStats.addColumn("DISK_USAGEPERC","dsStatsUsagePerc");

        Table datastorePropsTbl = new Table("VDatastoreProps",true);
        datastorePropsTbl.addColumn("VDATASTORE_ID","vdatastoreId");
        // Maps CONNECTION_STATUS to dsPropsConnectStatus here, while the insert table uses
        // dsConnectStatus, so the two paths read different names for the same column.
        datastorePropsTbl.addColumn("CONNECTION_STATUS","dsPropsConnectStatus");
        datastorePropsTbl.addColumn("LAST_UPDATED_TIME","dsPropsUpdateTime");
        datastorePropsTbl.addColumn("MOR_ID","dsMorId");

        updateTableList.add(datastoreStats);
        updateTableList.add(datastorePropsTbl);
    }

    /**
     * The base getEntityIDList matches this exact string to collect the HOST_VS_DS values as IDs.
     */
    @Override
    public String getEntityType() {
        return "Datastore";
    }

    @Override
    protected String getEntityNameKey() {
        return "datastore.summary.name";
    }

    @Override
    public int getHierarchyLevel() {
        return hierarchyLevel;
    }

    @Override
    public String getGroupKeyName() {
        return null;
    }
}
