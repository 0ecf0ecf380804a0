package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VMwareDBUtil {

    /**
     * Finds a host by vCenter id and UUID, matched by equality. All joins are inner joins, so a
     * host lacking a mapping row, a ManagedObject or a Node row is not returned.
     */
    public static DataObject getHostSystemMODO(Long vcId, String uuid) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("Node", "*"));
        Criteria uuidCrit = new Criteria(new Column("VwHOSTPROPS", "UUID"), uuid, 0);
        Criteria vcCrit = new Criteria(new Column("VwHOSTPROPS", "VCENTER_ID"), vcId, 0);
        selQ.setCriteria(vcCrit.and(uuidCrit));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwHOSTPROPS", new String[]{"ENTITY_ID"}, new String[]{"VHOST_ID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 2));
        return DataAccess.get(selQ);
    }

    /**
     * Looks up a host by its ManagedObject name. It is like the vCenter/UUID lookup but also pulls
     * the TopoObject row. Because of the inner join, a host with no TopoObject entry yields an
     * empty result.
     */
    public static DataObject getHostSystemMODO(String moName) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("Node", "*"));
        selQ.addSelectColumn(new Column("TopoObject", "*"));
        Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), moName, 0);
        selQ.setCriteria(crit);
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwHOSTPROPS", new String[]{"ENTITY_ID"}, new String[]{"VHOST_ID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 2));
        selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));
        return DataAccess.get(selQ);
    }

    /**
     * Returns ENTITY_NAME, UUID and MANAGED for the host with this name. On no match or any
     * exception it returns Collections.EMPTY_MAP, which is immutable, so callers must not add to
     * the result. The DataObject is not null-checked here, unlike the datastore variant.
     */
    public static Map getVMwareHostUniqueProps(String moName) {
        try {
            DataObject hostDO = getHostSystemMODO(moName);
            if (hostDO.isEmpty()) {
                return Collections.EMPTY_MAP;
            }
            Map toRet = Collections.EMPTY_MAP;
            Iterator iter = hostDO.getRows("VwENTITYMOMAPPING");
            // Only the first row of each table is read. If the name matched several rows, the rest
            // are ignored.
            if (iter.hasNext()) {
                toRet = new HashMap<String, String>(4);
                Row r = (Row) iter.next();
                toRet.put("ENTITY_NAME", (String) r.get("ENTITY_NAME"));
                // UUID and MANAGED are added only when their tables have rows. The map can then
                // hold just ENTITY_NAME.
                Iterator iter1 = hostDO.getRows("VwHOSTPROPS");
                if (iter1.hasNext()) {
                    Row r1 = (Row) iter1.next();
                    toRet.put("UUID", (String) r1.get("UUID"));
                }
                Iterator iter2 = hostDO.getRows("ManagedObject");
                if (iter2.hasNext()) {
                    Row r2 = (Row) iter2.next();
                    toRet.put("MANAGED", (String) r2.get("MANAGED"));
                }

            }
            return toRet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Collections.EMPTY_MAP;

    }

    public static DataObject getDatastoreMOPropsDO(String moName) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwDATASTOREPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), moName, 0);
        selQ.setCriteria(crit);
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwDATASTOREPROPS", new String[]{"ENTITY_ID"}, new String[]{"VDATASTORE_ID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        return DataAccess.get(selQ);
    }

    /**
     * Returns ENTITY_NAME, ENTITY_REFID, UUID (read from DATASTORE_UUID) and MANAGED for the
     * datastore with this name. Every failure path returns the immutable empty map.
     */
    public static Map getVMwareDatastoreUniqueProps(String moName) {
        try {
            DataObject dsDObj = getDatastoreMOPropsDO(moName);
            if (dsDObj == null || dsDObj.isEmpty()) {
                return Collections.EMPTY_MAP;
            }
            Map toRet = Collections.EMPTY_MAP;
            Iterator iter = dsDObj.getRows("VwENTITYMOMAPPING");
            if (iter.hasNext()) {
                toRet = new HashMap<String, String>(3);
                Row r = (Row) iter.next();
                toRet.put("ENTITY_NAME", (String) r.get("ENTITY_NAME"));
                toRet.put("ENTITY_REFID", (String) r.get("ENTITY_REFID"));

                // getRow finds the rows linked to r through the join. If a lookup finds no row,
                // the get on it throws. The catch below then discards the entries already
                // collected and returns the empty map.
                Row r1 = dsDObj.getRow("VwDATASTOREPROPS", r);
                toRet.put("UUID", (String) r1.get("DATASTORE_UUID"));

                Row r2 = dsDObj.getRow("ManagedObject", r);
                toRet.put("MANAGED", (String) r2.get("MANAGED"));

            }
            return toRet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Collections.EMPTY_MAP;

    }
    

    /**
     * Rewrites MOID for all mapping rows with this ENTITY_ID. A non-matching id updates nothing
     * and raises no error.
     */
    public void updateEntityMOID(Long entityId, Long moid) throws Exception {
        UpdateQueryImpl updateQry = new UpdateQueryImpl("VwENTITYMOMAPPING");
        Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), entityId, 0);
        updateQry.setCriteria(entCrit);
        updateQry.setUpdateColumn("MOID", moid);
        DataAccess.update(updateQry);
        // The same update query is forwarded to MonitorNotifier only when the server role is 2. On
        // other roles the change stays local.
        if (NmsUtil.getServerRole() == 2) {
            MonitorNotifier.sendUpdateQuery(updateQry, 378);
        }
    }

    /**
     * Rewrites ENTITY_NAME for all mapping rows with this ENTITY_ID. The same update is forwarded
     * under the same condition as updateEntityMOID.
     */
    public void updateEntityName(Long entityId, String entName) throws Exception {
        UpdateQueryImpl updateQry = new UpdateQueryImpl("VwENTITYMOMAPPING");
        Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), entityId, 0);
        updateQry.setCriteria(entCrit);
        updateQry.setUpdateColumn("ENTITY_NAME", entName);
        DataAccess.update(updateQry);
        if (NmsUtil.getServerRole() == 2) {
            MonitorNotifier.sendUpdateQuery(updateQry, 378);
        }
    }

    /**
     * Writes any number of columns in one UPDATE. Each key in newProps is used as a column name of
     * the per-type property table, so keys must match that table's columns. A null or empty map,
     * or an entity type with no known table or key column, returns without writing anything or
     * notifying.
     */
    public void updateEntityProperties(Long entityId, String entityType, Map newProps) throws Exception {
        if (newProps == null || newProps.isEmpty()) {
            return;
        }
        String entPropTable = VMwareUtil.getInstance().getEntityPropTable(entityType);
        String entPKCol = VMwareUtil.getInstance().getEntityPropsPKCol(entityType);
        if (entPropTable == null || entPKCol == null) {
            return;
        }
        UpdateQueryImpl updateQry = new UpdateQueryImpl(entPropTable);
        Criteria entCrit = new Criteria(new Column(entPropTable, entPKCol), entityId, 0);
        updateQry.setCriteria(entCrit);
        Iterator propsIter = newProps.keySet().iterator();
        while (propsIter.hasNext()) {
            String colName = (String) propsIter.next();
            updateQry.setUpdateColumn(colName, newProps.get(colName));
        }
        DataAccess.update(updateQry);
        // The forwarding happens after the local update has succeeded. If DataAccess.update
        // throws, nothing is forwarded.
        if (NmsUtil.getServerRole() == 2) {
            MonitorNotifier.sendUpdateQuery(updateQry, 378);
        }
    }

    /**
     * Returns only the templates whose USER_BASED flag is false.
     */
    public DataObject getDefaultEventsDO() throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwEventTemplate"));
        selQ.addSelectColumn(new Column("VwEventTemplate", "*"));
        Criteria selC = new Criteria(new Column("VwEventTemplate", "USER_BASED"), Boolean.FALSE, 0);
        selQ.setCriteria(selC);
        return DataAccess.get(selQ);
    }

    /**
     * Both joins are inner joins. A vCenter with no event mappings returns an empty DataObject,
     * including no VwVCENTERPROPS row.
     */
    public DataObject getvCenterDesiredEventsDO(Long vcId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        selQ.addSelectColumn(new Column("VwEventTemplate", "*"));
        selQ.addSelectColumn(new Column("VwEventMapping", "*"));
        Criteria selC = new Criteria(new Column("VwVCENTERPROPS", "VCENTER_ID"), vcId, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwVCENTERPROPS", "VwEventMapping", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));
        selQ.addJoin(new Join("VwEventMapping", "VwEventTemplate", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, 2));
        DataObject retDO = DataAccess.get(selQ);
        return retDO;
    }

    public DataObject getEventsvCenterMappings(Long vcId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwEventTemplate"));
        selQ.addSelectColumn(new Column("VwEventTemplate", "*"));
        selQ.addSelectColumn(new Column("VwEventMapping", "*"));
        // The criterion is on the left-joined VwEventMapping table. A template with no mapping has
        // a null VCENTER_ID, so it fails the equality and is dropped. Only templates mapped to
        // this vCenter come back.
        Criteria selC = new Criteria(new Column("VwEventMapping", "VCENTER_ID"), vcId, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwEventTemplate", "VwEventMapping", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, 1));
        DataObject retDO = DataAccess.get(selQ);
        return retDO;
    }

    /**
     * No criteria, so this returns every vCenter that has a ManagedObject and a Node row. A
     * vCenter missing either is left out.
     */
    public DataObject getAllMonitoredVCentersProps() throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("Node", "*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 2));
        return DataAccess.get(selQ);
    }

    public DataObject getVCenterMOPropsDO(Long vcId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("Node", "*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        Criteria selC = new Criteria(new Column("VwVCENTERPROPS", "VCENTER_ID"), vcId, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 2));
        return DataAccess.get(selQ);
    }

    /**
     * Matches on VwVCENTERPROPS.MOID. The overload below matches on the ManagedObject name
     * instead.
     */
    public DataObject getVCenterPropsDO(Long vcMoid) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("Node", "*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        Criteria selC = new Criteria(new Column("VwVCENTERPROPS", "MOID"), vcMoid, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 2));
        return DataAccess.get(selQ);
    }

    public DataObject getVCenterPropsDO(String vcMOName) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("Node", "*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        Criteria selC = new Criteria(new Column("ManagedObject", "NAME"), vcMOName, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 2));
        return DataAccess.get(selQ);
    }

    /**
     * Filters on the mapping table's VCENTER_ID. Hosts without a ManagedObject are still returned
     * because that join is a left join.
     */
    public DataObject getVCenterHostFullPropsDO(Long vCenterId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("VwHostCPUProps", "*"));
        selQ.addSelectColumn(new Column("VwPhysicalNicProps", "*"));
        selQ.addSelectColumn(new Column("VwHostSwitchProps", "*"));
        selQ.addSelectColumn(new Column("VwHostPortGroup", "*"));
        selQ.addSelectColumn(new Column("VwHostBusAdapters", "*"));
        selQ.addSelectColumn(new Column("VwLUNProps", "*"));
        selQ.addSelectColumn(new Column("VwHostLunMapping", "*"));
        selQ.addSelectColumn(new Column("VwSCSITargetProps", "*"));
        selQ.addSelectColumn(new Column("VwLUNMultiPath", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwHOSTPROPS", "VwENTITYMOMAPPING", new String[]{"VHOST_ID"}, new String[]{"ENTITY_ID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostCPUProps", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 1));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwPhysicalNicProps", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 1));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostSwitchProps", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 1));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostPortGroup", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 1));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostBusAdapters", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 1));
        // VwLUNProps is joined on VCENTER_ID, not VHOST_ID, so every LUN of the vCenter attaches
        // to each host. With the other left joins the row count multiplies: for example, 2 NICs, 3
        // port groups and 4 LUNs give 24 rows per host before the HBA joins add more.
        selQ.addJoin(new Join("VwHOSTPROPS", "VwLUNProps", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 1));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostLunMapping", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 1));
        selQ.addJoin(new Join("VwHostBusAdapters", "VwSCSITargetProps", new String[]{"VHOSTHBA_ID"}, new String[]{"VHOSTHBA_ID"}, 1));
        selQ.addJoin(new Join("VwHostBusAdapters", "VwLUNMultiPath", new String[]{"VHOSTHBA_ID"}, new String[]{"VHOSTHBA_ID"}, 1));
        return DataAccess.get(selQ);
    }

    /**
     * Network details for one host. NICs, switches and port groups are left-joined, so a host with
     * none of them still returns its host and mapping rows.
     */
    public DataObject getHostSystemNetworkDO(Long vhostId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("VwPhysicalNicProps", "*"));
        selQ.addSelectColumn(new Column("VwHostSwitchProps", "*"));
        selQ.addSelectColumn(new Column("VwHostPortGroup", "*"));
        Criteria selC = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), vhostId, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwHOSTPROPS", "VwENTITYMOMAPPING", new String[]{"VHOST_ID"}, new String[]{"ENTITY_ID"}, 2));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwPhysicalNicProps", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 1));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostSwitchProps", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 1));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostPortGroup", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 1));
        return DataAccess.get(selQ);
    }

    /**
     * Storage details for one host. LUN properties come through the host's LUN mappings, and SCSI
     * targets and multipaths come through its HBAs.
     */
    public DataObject getHostSystemStorageDeviceDO(Long vhostId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("VwHostBusAdapters", "*"));
        selQ.addSelectColumn(new Column("VwLUNProps", "*"));
        selQ.addSelectColumn(new Column("VwHostLunMapping", "*"));
        selQ.addSelectColumn(new Column("VwSCSITargetProps", "*"));
        selQ.addSelectColumn(new Column("VwLUNMultiPath", "*"));
        Criteria selC = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), vhostId, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwHOSTPROPS", "VwENTITYMOMAPPING", new String[]{"VHOST_ID"}, new String[]{"ENTITY_ID"}, 2));
        // Inner join, so a host with no VwHostLunMapping row yields an empty DataObject, even
        // though the HBA joins below are left joins.
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostLunMapping", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 2));
        selQ.addJoin(new Join("VwHostLunMapping", "VwLUNProps", new String[]{"LUN_ID"}, new String[]{"LUN_ID"}, 1));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostBusAdapters", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 1));
        selQ.addJoin(new Join("VwHostBusAdapters", "VwSCSITargetProps", new String[]{"VHOSTHBA_ID"}, new String[]{"VHOSTHBA_ID"}, 1));
        selQ.addJoin(new Join("VwHostBusAdapters", "VwLUNMultiPath", new String[]{"VHOSTHBA_ID"}, new String[]{"VHOSTHBA_ID"}, 1));
        return DataAccess.get(selQ);
    }

}
