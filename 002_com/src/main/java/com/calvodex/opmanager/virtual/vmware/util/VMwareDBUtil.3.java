package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Builds and runs database queries for VMware host systems, vCenter entities and their related
// views, and returns the results as DataObjects or as entity count maps and lists.
public class VMwareDBUtil {

    public DataObject getHostSystemHBAdaptersDO(Long vhostId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));   //NO I18N          
        selQ.addSelectColumn(new Column("VwHostBusAdapters", "*"));   //NO I18N  
        // The filter is on the host id, so the result holds at most one host row plus its adapter
        // rows.
        Criteria selC = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), vhostId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostBusAdapters", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 2));  //NO I18N

        return DataAccess.get(selQ);
    }

    public DataObject getHostSystemLunsDO(Long vhostId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwLUNProps"));    //NO I18N
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));   //NO I18N               
        selQ.addSelectColumn(new Column("VwHostLunMapping", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwLUNProps", "*"));   //NO I18N

        Criteria selC = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), vhostId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        // The query starts from the LUN table but filters on a host column, so only LUNs mapped to
        // the given host through VwHostLunMapping are returned.
        selQ.addJoin(new Join("VwLUNProps", "VwHostLunMapping", new String[]{"LUN_ID"}, new String[]{"LUN_ID"}, 1));  //NO I18N
        selQ.addJoin(new Join("VwHostLunMapping", "VwHOSTPROPS", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 2));  //NO I18N

        return DataAccess.get(selQ);
    }

    public DataObject getHostSystemHBASCSITargetDO(Long vhostId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwSCSITargetProps", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwHostBusAdapters", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), vhostId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostBusAdapters", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 2));  //NO I18N
        // SCSI targets hang off the adapters by VHOSTHBA_ID, so the adapter join must be added
        // first to link them back to the host.
        selQ.addJoin(new Join("VwHostBusAdapters", "VwSCSITargetProps", new String[]{"VHOSTHBA_ID"}, new String[]{"VHOSTHBA_ID"}, 1));  //NO I18N

        return DataAccess.get(selQ);
    }

    public DataObject getHostSystemHBALunPathsDO(Long vhostId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwLUNMultiPath", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwHostBusAdapters", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), vhostId, 0);  //NO I18N        
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostBusAdapters", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 2));  //NO I18N
        // Multipath rows link to adapters by VHOSTHBA_ID, so they reach the host only through the
        // adapter join above.
        selQ.addJoin(new Join("VwHostBusAdapters", "VwLUNMultiPath", new String[]{"VHOSTHBA_ID"}, new String[]{"VHOSTHBA_ID"}, 1));  //NO I18N

        return DataAccess.get(selQ);
    }

    public DataObject getHostSystemCPUDO(Long vhostId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwHostCPUProps", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), vhostId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        // The host id is matched against ENTITY_ID in the mapping table. Host ids and entity ids
        // share one key space here.
        selQ.addJoin(new Join("VwHOSTPROPS", "VwENTITYMOMAPPING", new String[]{"VHOST_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostCPUProps", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 2));

        return DataAccess.get(selQ);
    }

    public DataObject getVCenterHostPropsDO(Long vCenterId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        selQ.addSelectColumn(new Column("ManagedObject", "*")); //NO I18N
        selQ.addSelectColumn(new Column("Node", "*")); //NO I18N
        // The filter is on the mapping table's VCENTER_ID, not on the host table, so hosts are
        // selected by the vCenter they are mapped under.
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwHOSTPROPS", "VwENTITYMOMAPPING", new String[]{"VHOST_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));  //NO I18N
        // Node rows are matched to managed objects by NAME, not by id.
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 1));  //NO I18N

        return DataAccess.get(selQ);
    }

    public DataObject getvCenterLunPropsDO(Long vCenterId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwLUNProps", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwVCENTERPROPS", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        // LUNs are linked to the vCenter directly by VCENTER_ID, not through the entity mapping
        // table as the other vCenter queries are.
        selQ.addJoin(new Join("VwVCENTERPROPS", "VwLUNProps", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 1));  //NO I18N

        return DataAccess.get(selQ);
    }

    public DataObject getVCenterVMPropsDO(Long vCenterId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVMProps"));    //NO I18N
        selQ.addSelectColumn(new Column("VwVMProps", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        selQ.addSelectColumn(new Column("ManagedObject", "*")); //NO I18N
        selQ.addSelectColumn(new Column("TopoObject", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwVMNicProps", "*")); //NO I18N
        // VMs are selected through the mapping table's VCENTER_ID. Host, NIC and topology rows are
        // attached to each VM through separate joins.
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwVMProps", "VwENTITYMOMAPPING", new String[]{"VM_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));  //NO I18N
        // A VM that has several NICs yields one row per NIC in the joined result.
        selQ.addJoin(new Join("VwVMProps", "VwHOSTPROPS", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 1));  //NO I18N
        selQ.addJoin(new Join("VwVMProps", "VwVMNicProps", new String[]{"VM_ID"}, new String[]{"VM_ID"}, 1));  //NO I18N
        // TopoObject is matched to ManagedObject by NAME, so it depends on the ManagedObject join
        // above.
        selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 1));  //NO I18N
        return DataAccess.get(selQ);
    }

    /**
     * Get the count of entities in the given v center
     */
    public Map getEntitiesCountOfvCenter(String moName) throws Exception {
        // On any failure the error is logged rather than thrown, so callers get an empty or partly
        // filled map and cannot tell it apart from a vCenter with no entities.
        Map<String, String> toRet = new HashMap<String, String>();
        ResultSet rs = null;
        try {
            // Counts come back as strings keyed by ENTITY_TYPE. Only the three listed types can
            // appear, and a type with no entities is absent from the map rather than mapped to
            // "0". Each "=" subquery must yield a single row. If the name matches several managed
            // objects, the query fails, the error is logged and an empty map is returned.
            String query = "select ENTITY_TYPE,count(ENTITY_ID) from VwENTITYMOMAPPING where VCENTER_ID=(select VCENTER_ID from VwVCENTERPROPS where MOID = (select MOID from ManagedObject where NAME= ? )) and ENTITY_TYPE in ('HostSystem','VirtualMachine','Datastore') group by ENTITY_TYPE";
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, moName);
            rs = ps.executeQuery();
            while (rs.next()) {
                toRet.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception in getting entities count for vCenter " + moName, ex); //NO I18N
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toRet;
    }

    /**
     * Get the total VMs count and the count of VMs with an MOID for a vCenter
     */
    public List getEntitiesCountOfVM(long moID) throws Exception {
        long totalVMs = 0;
        // Elements are Long values from getLong. On failure the error is logged and the list may
        // be empty, so callers must check its size before reading index 0 or 1.
        List toRet = new ArrayList();
        ResultSet rs = null;
        try {
            int i = 0;
            // The two counts are joined with UNION and sorted descending, so the total always
            // comes first and the count with MOID>0 second. For example, 10 VMs of which 7 have an
            // MOID give [10, 7]. UNION drops duplicate rows, so when every VM has an MOID (10 and
            // 10) the list holds a single element.
            String query = "select count(*) as count from "
                    + "VwENTITYMOMAPPING a where a.ENTITY_TYPE='VirtualMachine' "
                    + "and a.VCENTER_ID=(select VCENTER_ID from VwVCENTERPROPS where MOID=?) "
                    + "union select count(*) from VwENTITYMOMAPPING b where b.ENTITY_TYPE='VirtualMachine' "
                    + "and b.VCENTER_ID=(select VCENTER_ID from VwVCENTERPROPS where MOID=?) and b.MOID>0 "
                    + "ORDER by count DESC";
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
            // The same id fills both placeholders because each half of the UNION looks up the
            // vCenter separately.
            ps.setLong(1, moID);
            ps.setLong(2, moID);
            rs = ps.executeQuery();
            while (rs.next()) {
                toRet.add(i++, rs.getLong(1));
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception in getting vm count for vCenter " + moID, ex); //NO I18N
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toRet;
    }

    /**
     * Get the count of entities in the given ESX
     */
    public Map getEntitiesCountOfEsxHost(String moName) {
        // Types with no matching entities are absent from the result, and counts are strings, as
        // in getEntitiesCountOfvCenter.
        Map<String, String> toRet = new HashMap<String, String>();
        ResultSet rs = null;
        try {
            // The host is found through its managed object name, and then its datastore ids and VM
            // ids are combined with UNION before grouping by type. An id present in both sets is
            // counted once. Each "=" subquery must return one row, otherwise the error is logged
            // and an empty map is returned.
            String query = "select ENTITY_TYPE,count(ENTITY_ID) from VwENTITYMOMAPPING where ENTITY_ID in "
                    + "( select VDATASTORE_ID from VwHostDatastoreMap where VHOST_ID = (select ENTITY_ID from VwENTITYMOMAPPING where "
                    + "MOID = (select MOID from ManagedObject where NAME= ?)) "
                    + "UNION select VM_ID from VwVMProps where VHOST_ID = (select ENTITY_ID from VwENTITYMOMAPPING where "
                    + "MOID = (select MOID from ManagedObject where NAME= ?))) group by ENTITY_TYPE";
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
            // Both placeholders take the same name, one for the datastore branch and one for the
            // VM branch.
            ps.setString(1, moName);
            ps.setString(2, moName);
            rs = ps.executeQuery();
            while (rs.next()) {
                toRet.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception in getting entities count for ESX " + moName, ex); //NO I18N
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toRet;
    }

    public DataObject getVCenterDatacenterPropsDO(Long vCenterId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwDATACENTERPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwDATACENTERPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYPARENTMAPPING", "*")); //NO I18N
        // Datacenters are selected through the mapping table, and parent mapping rows are joined
        // by DATACENTER_ID against ENTITY_ID.
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwDATACENTERPROPS", "VwENTITYMOMAPPING", new String[]{"DATACENTER_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwDATACENTERPROPS", "VwENTITYPARENTMAPPING", new String[]{"DATACENTER_ID"}, new String[]{"ENTITY_ID"}, 1));  //NO I18N
        return DataAccess.get(selQ);
    }

    public DataObject getVCenterFolderPropsDO(Long vCenterId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwFOLDERPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwFOLDERPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        // Folder ids are matched against mapping ENTITY_ID, and the vCenter filter applies to the
        // mapping row.
        selQ.addJoin(new Join("VwFOLDERPROPS", "VwENTITYMOMAPPING", new String[]{"FOLDER_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));  //NO I18N
        return DataAccess.get(selQ);
    }

    public DataObject getVCenterClusterPropsDO(Long vCenterId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwCLUSTERPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwCLUSTERPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        // Cluster ids are matched against mapping ENTITY_ID, and the vCenter filter applies to the
        // mapping row.
        selQ.addJoin(new Join("VwCLUSTERPROPS", "VwENTITYMOMAPPING", new String[]{"CLUSTER_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));  //NO I18N
        return DataAccess.get(selQ);
    }

    public DataObject getVCenterPoolPropsDO(Long vCenterId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwRESOURCEPOOLPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwRESOURCEPOOLPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        // Pool ids are matched against mapping ENTITY_ID, and the vCenter filter applies to the
        // mapping row.
        selQ.addJoin(new Join("VwRESOURCEPOOLPROPS", "VwENTITYMOMAPPING", new String[]{"POOL_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));  //NO I18N
        return DataAccess.get(selQ);
    }

    public DataObject getVCenterVAppPropsDO(Long vCenterId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVirtualAppProps"));    //NO I18N
        selQ.addSelectColumn(new Column("VwVirtualAppProps", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        // vApp ids are matched against mapping ENTITY_ID, and the vCenter filter applies to the
        // mapping row.
        selQ.addJoin(new Join("VwVirtualAppProps", "VwENTITYMOMAPPING", new String[]{"VAPP_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));  //NO I18N
        return DataAccess.get(selQ);
    }
}
