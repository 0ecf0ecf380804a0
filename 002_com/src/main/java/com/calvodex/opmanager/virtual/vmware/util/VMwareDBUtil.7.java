package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Database lookups and writes for VMware entities (vCenters, hosts, datastores, VMs) and the
 * ManagedObject rows they map to. Queries are built with the persistence SelectQuery API and run
 * through DataAccess.
 */
public class VMwareDBUtil {

    public DataObject getAllVMwareNonMOEntitiesDO() throws Exception {
        return getAllVMwareNonMOEntitiesDO(null);
    }

    /**
     * Returns all datastore entity mappings with their datastore props and ManagedObject rows.
     * Join type 1 keeps a mapping even when either joined row is absent.
     */
    public DataObject getAllVMwareNonMOEntitiesDO(HttpServletRequest request) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("VwDATASTOREPROPS", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));

        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwDATASTOREPROPS", new String[]{"ENTITY_ID"}, new String[]{"VDATASTORE_ID"}, 1));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));

        // On MSP central, restrict to the customer selected in the request
        if(request != null){
            if(NmsUtil.isMSPCentral) {
                // A selCustomerID of "-1" or no parameter means all customers, so the query falls
                // back to the plain datastore filter.
                if(request.getParameter("selCustomerID") != null && !request.getParameter("selCustomerID").equals("-1")) {
                    selQ.addSelectColumn(new Column("CustomerInfo", "*"));
                    // This inner join to CustomerInfo drops datastores whose ManagedObject has no
                    // matching SITEID, including those left without a ManagedObject by the outer
                    // join above.
                    selQ.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, 2));
                    Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), request.getParameter("selCustomerID"), 0);
                    Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), "Datastore", 0);
                    selQ.setCriteria(selC.and(crit1));
                } else {
                    Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), "Datastore", 0);
                    selQ.setCriteria(selC);
                }
            }else{
                  Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), "Datastore", 0);
                  selQ.setCriteria(selC);
            }
        }else{
            Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), "Datastore", 0);
            selQ.setCriteria(selC);
       }

        return DataAccess.get(selQ);
    }

    public DataObject getvCenterMappedEntitiesMODetail(Long vCenterId, List<String> entityTypeList) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("Node", "*"));
        selQ.addSelectColumn(new Column("TopoObject", "*"));

        Criteria entCriteria = null;

        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);

        // Entity types are ORed together and then ANDed with the vCenter filter. An empty list
        // returns every mapped entity of the vCenter regardless of type. The list itself must not
        // be null.
        if(!entityTypeList.isEmpty())
        {
            for(String entType: entityTypeList ) {
                Criteria c = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), entType, 0);
                if(entCriteria == null) {
                    entCriteria = c;
                }
                else {
                    entCriteria = entCriteria.or(c);
                }
            }
        }

        if(entCriteria != null) {
            selQ.setCriteria(selC.and(entCriteria));
        } else {
            selQ.setCriteria(selC);
        }

        // This is an inner join, so entities whose vCenter has no props row are left out, while
        // missing MO, Node or TopoObject rows are kept.
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 1));
        selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 1));

        return DataAccess.get(selQ);
    }

    public boolean updateVCenterDetails(Map serverAboutInfo, Long serverMoid, String discServerType, String moName, int discType) throws Exception {
        // serverAboutInfo must hold String values under these keys, otherwise the casts throw
        // ClassCastException. Missing keys simply store null.
        String instUuid = (String)serverAboutInfo.get("instanceUuid");
        Long vcId = null;
        DataObject vcDO = this.getVCenterPropsDO(serverMoid);
        if(vcDO != null && !vcDO.isEmpty()){
            Iterator vcDOIter = vcDO.getRows("VwVCENTERPROPS");
            if(vcDOIter.hasNext()){
                Row vCenterRow = (Row)vcDOIter.next();
                vcId = (Long)vCenterRow.get("VCENTER_ID");
            }
        }
        // For discType 1, a vCenter row that already exists for this MOID is left untouched and
        // false is returned. Every other path writes a row and returns true.
        if(discType == 1 && vcId != null) {
            return Boolean.FALSE;
        }
        else if(discServerType.equals("HostSystem"))
        {
            // For a directly discovered ESX host the MO name replaces the instanceUuid from the
            // about info as the stored INSTANCE_UUID.
            instUuid = moName;
        }
        // No props row exists for this MOID yet, so one is inserted instead of updated.
        if(vcId == null){
            DataObject doObj = new WritableDataObject();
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
            doObj.addRow(vCenterProps);
            DataAccess.add(doObj);
            // When the server role is 2, the same insert is forwarded with MonitorNotifier under
            // code 378 so the other side stays in step. The update branch below does the same with
            // the update query.
            if(NmsUtil.getServerRole() == 2){
                MonitorNotifier.sendData(doObj,378);
            }
        }
        else{
            // MOID is not among the updated columns, so the row stays bound to the MOID it was
            // first created with.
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
            DataAccess.update(updateQry);
            if(NmsUtil.getServerRole() == 2){
                MonitorNotifier.sendUpdateQuery(updateQry,378);
            }
        }
        return Boolean.TRUE;
    }

    public DataObject getAllDatastoreVMMapping() throws DataAccessException {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwDATASTOREPROPS"));
        selQ.addSelectColumn(new Column("VwDATASTOREPROPS", "*"));
        selQ.addSelectColumn(new Column("VwVMDatastoreMap", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));

        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), "Datastore", 0);
        selQ.setCriteria(selC);

        // Both joins are inner, so only datastores with a Datastore-type mapping and at least one
        // VM mapping are returned, one row per VM link.
        selQ.addJoin(new Join("VwDATASTOREPROPS", "VwENTITYMOMAPPING", new String[]{"VDATASTORE_ID"}, new String[]{"ENTITY_ID"}, 2));
        selQ.addJoin(new Join("VwDATASTOREPROPS", "VwVMDatastoreMap", new String[]{"VDATASTORE_ID"}, new String[]{"VDATASTORE_ID"}, 2));

        return DataAccess.get(selQ);
    }

    public DataObject getAllDatastoreHostMapping() throws DataAccessException {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwDATASTOREPROPS"));
        selQ.addSelectColumn(new Column("VwDATASTOREPROPS", "*"));
        selQ.addSelectColumn(new Column("VwHostDatastoreMap", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));

        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), "Datastore", 0);
        selQ.setCriteria(selC);

        // Same shape as the VM mapping query, here with one row per host link. Datastores with no
        // hosts are excluded.
        selQ.addJoin(new Join("VwDATASTOREPROPS", "VwENTITYMOMAPPING", new String[]{"VDATASTORE_ID"}, new String[]{"ENTITY_ID"}, 2));
        selQ.addJoin(new Join("VwDATASTOREPROPS", "VwHostDatastoreMap", new String[]{"VDATASTORE_ID"}, new String[]{"VDATASTORE_ID"}, 2));

        return DataAccess.get(selQ);
    }

    /**
     * Lookup by MOID. The overload below matches on ManagedObject NAME instead. Both use an inner
     * join, so an entity without a ManagedObject row is never returned.
     */
    public static DataObject getEntityDetailsMODO(Long eMoid) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        Criteria cri = new Criteria(new Column("VwENTITYMOMAPPING", "MOID"), eMoid, 0);
        selQ.setCriteria(cri);
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        return DataAccess.get(selQ);
    }

    public static DataObject getEntityDetailsMODO(String moName) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        Criteria cri = new Criteria(new Column("ManagedObject", "NAME"), moName, 0);
        selQ.setCriteria(cri);
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        return DataAccess.get(selQ);
    }

    public DataObject getVMwareEntityGraphsDO(String eSubCategName) throws DataAccessException {
        SelectQuery selQ = new SelectQueryImpl(new Table("VENDORSUBCATEGORYDETAILS"));
        selQ.addSelectColumn(new Column("GRAPHDETAILS", "*"));
        selQ.addSelectColumn(new Column("VENDORSUBCATEGORYDETAILS", "*"));
        selQ.addSelectColumn(new Column("POLLDATATEMPLATE", "*"));

        Criteria selC = new Criteria(new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"), eSubCategName, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VENDORSUBCATEGORYDETAILS", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));
        // Template rows are matched on GRAPHID alongside GRAPHDETAILS, so a graph appears only if
        // it has both a details row and a poll template.
        selQ.addJoin(new Join("VENDORSUBCATEGORYDETAILS", "POLLDATATEMPLATE", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));

        return DataAccess.get(selQ);
    }

    public DataObject getDatastoreMappedVirtualMachineDO(Long vdId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwVMDatastoreMap", "*"));
        selQ.addSelectColumn(new Column("VwVMProps", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("Node", "*"));
        selQ.addSelectColumn(new Column("TopoObject", "*"));

        Criteria vmCrit = new Criteria(new Column("VwVMDatastoreMap", "VDATASTORE_ID"), vdId, 0);
        selQ.setCriteria(vmCrit);

        // The VM mapping and VM props are inner joined on ENTITY_ID = VM_ID, so only VM entities
        // linked to this datastore come back. MO, Node and TopoObject rows are optional.
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVMDatastoreMap", new String[]{"ENTITY_ID"}, new String[]{"VM_ID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVMProps", new String[]{"ENTITY_ID"}, new String[]{"VM_ID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 1));
        selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 1));

        return DataAccess.get(selQ);
    }

    public DataObject getDataStoreHostPropsDO(Long vdID) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
        selQ.addSelectColumn(new Column("VwHostDatastoreMap", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));

        Criteria selC = new Criteria(new Column("VwHostDatastoreMap", "VDATASTORE_ID"), vdID, 0);
        selQ.setCriteria(selC);

        // Hosts are reached through the host–datastore map. A host with no entity mapping is
        // excluded, while one without a ManagedObject row is kept.
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostDatastoreMap", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 2));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwENTITYMOMAPPING", new String[]{"VHOST_ID"}, new String[]{"ENTITY_ID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));

        return DataAccess.get(selQ);
    }

    public static Map getDataStoreDials(Long vdID) throws Exception {
        Map dataStoreDials =new HashMap();
        // vdID is concatenated straight into the SQL text, so this relies on it being a Long. A
        // null vdID yields "= null", which matches no row and leaves the returned map empty.
        String qry=new StringBuilder().append("SELECT (SELECT COUNT(*) FROM VwHostDatastoreMap WHERE ").append("VDATASTORE_ID").append(" = ").append(vdID).append(" ) as HOST_COUNT").append(",").append("(SELECT COUNT(*) FROM VwVMDatastoreMap WHERE ").append("VDATASTORE_ID").append(" = ").append(vdID).append(" ) as VM_COUNT").append(",").append("FREESPACE_MB").append(" AS \"").append("FREESPACE_MB").append("\"").append(",").append("CAPACITY_MB").append(" AS \"").append("CAPACITY_MB").append("\"").append(" From VwDATASTOREPROPS WHERE ").append("VDATASTORE_ID").append(" = ").append(vdID).toString();
        List qryResult =MODBUtil.getInstance().executeQuery(qry);
        // With no props row for the datastore the map stays empty, so callers must handle a
        // missing key rather than a zero count.
        if(qryResult.size()!=0){
            HashMap map=(HashMap)qryResult.get(0);
            // Keys are localized display strings, so the map's keys change with the server locale.
            dataStoreDials.put(NmsUtil.GetString("webclient.device.vcenter.totalhosts"),map.get("HOST_COUNT"));
            dataStoreDials.put(NmsUtil.GetString("webclient.device.vcenter.totalvms"),map.get("VM_COUNT"));
            // FREESPACE_MB and CAPACITY_MB must be non-null. A null value throws on toString and a
            // non-integer text throws on parseLong, and neither is caught here.
            Long freeSpace = Long.parseLong(map.get("FREESPACE_MB").toString());
            Long capacity = Long.parseLong(map.get("CAPACITY_MB").toString());
            // Converts MB to GB rounded to nearest, for example 1536 MB gives 1.5 and rounds to 2
            // GB, while 511 MB gives 0.
            dataStoreDials.put(NmsUtil.GetString("webclient.datastore.freespacegb"), (Math.round(freeSpace/1024.0)));
            dataStoreDials.put(NmsUtil.GetString("webclient.datastore.capacitygb"), (Math.round(capacity/1024.0)));
        }
        return dataStoreDials;
    }

   public static DataObject getDataStoreSummaryDO(Long vdID) throws DataAccessException {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwDATASTOREPROPS"));
        selQ.addSelectColumn(new Column("VwDATASTOREPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));

        Criteria selC = new Criteria(new Column("VwDATASTOREPROPS", "VDATASTORE_ID"), vdID, 0);
        selQ.setCriteria(selC);

        selQ.addJoin(new Join("VwDATASTOREPROPS", "VwENTITYMOMAPPING", new String[]{"VDATASTORE_ID"}, new String[]{"ENTITY_ID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));

        return DataAccess.get(selQ);
    }

    public static DataObject getMONameDOFromMOID(Long moid) throws Exception {
        DataObject dObj = null;
        SelectQuery selQ = new SelectQueryImpl(new Table("ManagedObject"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        Criteria selC = new Criteria(new Column("ManagedObject", "MOID"), moid, 0);
        selQ.setCriteria(selC);
        dObj = DataAccess.get(selQ);
        return dObj;
    }

    public static DataObject getEntityIdsDOForUUIDs(List uuids,List instance_uuids,Long vcenterID) throws Exception {
        DataObject dObj = null;
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVMProps"));
        selQ.addSelectColumn(new Column("VwVMProps", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        // Comparator 1 excludes rather than matches, so this keeps entities of any vCenter other
        // than vcenterID.
        Criteria vcenterCrit = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vcenterID,1);
        // UUID and INSTANCE_UUID both have to fall inside their lists (comparator 8). An empty
        // list matches nothing, so the result comes back empty.
        Criteria uuidCri=new Criteria(new Column("VwVMProps", "UUID"), uuids.toArray(),8);
        Criteria instance_uuidCri=new Criteria(new Column("VwVMProps", "INSTANCE_UUID"), instance_uuids.toArray(),8);
        // Entities whose MOID marks them as monitoring disabled, unknown or unmapped
        Criteria moidMonitorDisableCrit = new Criteria(new Column("VwENTITYMOMAPPING", "MOID"), Long.valueOf(-3L),0);
        Criteria moidUnknownCrit = new Criteria(new Column("VwENTITYMOMAPPING", "MOID"), Long.valueOf(-4L),0);
        Criteria moidUnMapCrit = new Criteria(new Column("VwENTITYMOMAPPING", "MOID"), Long.valueOf(-5L),0);
        // Only entities whose MOID is one of the placeholder values -3, -4 or -5 are returned.
        // Entities already bound to a real MO are skipped.
        Criteria moidCriteria = moidMonitorDisableCrit.or(moidUnknownCrit).or(moidUnMapCrit);
        selQ.setCriteria(uuidCri.and(instance_uuidCri).and(vcenterCrit).and(moidCriteria));
        selQ.addJoin(new Join("VwVMProps", "VwENTITYMOMAPPING", new String[]{"VM_ID"}, new String[]{"ENTITY_ID"}, 2));
        dObj = DataAccess.get(selQ);
        return dObj;
    }

    public Long getMoidIFDatastore(String moName) {
        Long dsMoid = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuilder moidQuery = new StringBuilder("select MOID from ManagedObject where TYPE='VMware-Datastore' and NAME=?");
            ps = ConnectionPool.getInstance().getPreparedStatement(moidQuery.toString());
            ps.setString(1, moName);
            rs = ps.executeQuery();
            // If several datastore MOs share the name, the last row read wins.
            while (rs.next()) {
                dsMoid =  rs.getLong(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the statement and result set on every path, including after an exception.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return dsMoid;
    }
}
