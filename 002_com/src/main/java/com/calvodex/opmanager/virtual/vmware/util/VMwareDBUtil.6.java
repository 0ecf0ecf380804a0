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
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Database helpers that build and run queries for vCenter, host, virtual machine,
 * cluster, datacenter and NIC entities, and that update event severities and entity MOIDs.
 */
public class VMwareDBUtil {

    /**
     * Sets the severity of one named event for one vCenter by looking up the template's EVENT_ID
     * and updating the matching VwEventMapping rows.
     */
    public void updateDeviceEventSeverity(Long vCenterId, String eventName, String severity) throws Exception {
        List<String> lst = new ArrayList<String>();
        lst.add(eventName);
        DataObject eventDO = getSelectedEventsDefDO(lst);
        // A missing template leaves the mapping untouched without error; with duplicate names only
        // the first VwEventTemplate row's EVENT_ID is used.
        if (eventDO != null && !eventDO.isEmpty()) {
            Row eventRow = eventDO.getFirstRow("VwEventTemplate");
            UpdateQueryImpl updateQry = new UpdateQueryImpl("VwEventMapping");
            Criteria eveCrit = new Criteria(new Column("VwEventMapping", "EVENT_ID"), (Long) eventRow.get("EVENT_ID"), 0);
            Criteria vcCrit = new Criteria(new Column("VwEventMapping", "VCENTER_ID"), vCenterId, 0);
            // Both criteria are required so that only this vCenter's mapping for the event changes
            // and other vCenters keep their own severity.
            updateQry.setCriteria(eveCrit.and(vcCrit));
            updateQry.setUpdateColumn("SEVERITY", severity);
            DataAccess.update(updateQry);
        }
    }


    /**
     * Loads VwEventTemplate rows whose EVENT_NAME equals any of the given names, combined with OR.
     */
    public DataObject getSelectedEventsDefDO(List<String> eveNames) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwEventTemplate"));
        selQ.addSelectColumn(new Column("VwEventTemplate", "*"));
        Criteria selC = null;
        for (String eveName : eveNames) {
            Criteria cri = new Criteria(new Column("VwEventTemplate", "EVENT_NAME"), eveName, 0);
            if (selC == null) {
                selC = cri;
            }
            else {
                selC = selC.or(cri);
            }
        }
        // With an empty list selC stays null, so the query runs with no criteria at all.
        selQ.setCriteria(selC);
        return DataAccess.get(selQ);
    }

    /**
     * Loads every host of a vCenter together with its datastore, network, DV port group and VM
     * rows; a host is kept even when one of these has no rows.
     */
    public DataObject getvCenterHostRelationsDO(Long vCenterId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));

        selQ.addSelectColumn(new Column("VwHostDatastoreMap", "*"));
        selQ.addSelectColumn(new Column("VwHostNetworkMap", "*"));
        selQ.addSelectColumn(new Column("VwHostDVPortGroupMap", "*"));
        selQ.addSelectColumn(new Column("VwVMProps", "*"));

        Criteria selC =  new Criteria(new Column("VwHOSTPROPS", "VCENTER_ID"),vCenterId,0);
        selQ.setCriteria(selC);

        // Each map table is joined on VHOST_ID from VwHOSTPROPS, so one host with several maps
        // yields a row per combination in the result.
        selQ.addJoin(new Join("VwHOSTPROPS","VwHostDatastoreMap",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},1));
        selQ.addJoin(new Join("VwHOSTPROPS","VwHostNetworkMap",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},1));
        selQ.addJoin(new Join("VwHOSTPROPS","VwHostDVPortGroupMap",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},1));

        selQ.addJoin(new Join("VwHOSTPROPS","VwVMProps",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},1));

        return DataAccess.get(selQ);
    }


    /**
     * Loads every VM of a vCenter with its datastore, network and DV port group rows, joined on
     * VM_ID with join type 1.
     */
    public DataObject getvCenterVMRelationsDO(Long vCenterId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVMProps"));
        selQ.addSelectColumn(new Column("VwVMProps", "*"));

        selQ.addSelectColumn(new Column("VwVMDatastoreMap", "*"));
        selQ.addSelectColumn(new Column("VwVMNetworkMap", "*"));
        selQ.addSelectColumn(new Column("VwVMDVPortGroupMap", "*"));

        Criteria selC =  new Criteria(new Column("VwVMProps", "VCENTER_ID"),vCenterId,0);
        selQ.setCriteria(selC);

        selQ.addJoin(new Join("VwVMProps","VwVMDatastoreMap",new String[]{"VM_ID"},new String[]{"VM_ID"},1));
        selQ.addJoin(new Join("VwVMProps","VwVMNetworkMap",new String[]{"VM_ID"},new String[]{"VM_ID"},1));
        selQ.addJoin(new Join("VwVMProps","VwVMDVPortGroupMap",new String[]{"VM_ID"},new String[]{"VM_ID"},1));


        return DataAccess.get(selQ);
    }

    /**
     * Returns the vCenter's entity-to-MO mappings, optionally limited to the listed entity types,
     * along with the vCenter and ManagedObject rows.
     */
    public DataObject getvCenterMappedEntities(Long vCenterId,List<String> entityTypeList) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));

        Criteria entCriteria=null;
        Criteria selC =  new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"),vCenterId,0);
        // An empty type list adds no ENTITY_TYPE filter, so every mapping of the vCenter is
        // returned rather than none.
        if(!entityTypeList.isEmpty()) {
            for (String entType : entityTypeList) {
                Criteria c = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), entType, 0);
                if (entCriteria == null) {
                    entCriteria = c;
                }
                else {
                    entCriteria=entCriteria.or(c);
                }
            }
        }
        if(entCriteria!=null){
            selQ.setCriteria(selC.and(entCriteria));
        }
        else{selQ.setCriteria(selC);}

        selQ.addJoin(new Join("VwENTITYMOMAPPING","VwVCENTERPROPS",new String[]{"VCENTER_ID"},new String[]{"VCENTER_ID"},2));
        // Join type 1 here differs from the type 2 joins elsewhere, so mappings are kept even when
        // no ManagedObject row matches their MOID.
        selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},1));

        return DataAccess.get(selQ);
    }

    /**
     * Same joins as getvCenterHostRelationsDO, but filtered to the single host hostId.
     */
    public DataObject getHostRelationsDO(Long hostId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));

        selQ.addSelectColumn(new Column("VwHostDatastoreMap", "*"));
        selQ.addSelectColumn(new Column("VwHostNetworkMap", "*"));
        selQ.addSelectColumn(new Column("VwHostDVPortGroupMap", "*"));
        selQ.addSelectColumn(new Column("VwVMProps", "*"));

        Criteria selC =  new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"),hostId,0);
        selQ.setCriteria(selC);

        selQ.addJoin(new Join("VwHOSTPROPS","VwHostDatastoreMap",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},1));
        selQ.addJoin(new Join("VwHOSTPROPS","VwHostNetworkMap",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},1));
        selQ.addJoin(new Join("VwHOSTPROPS","VwHostDVPortGroupMap",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},1));

        selQ.addJoin(new Join("VwHOSTPROPS","VwVMProps",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},1));

        return DataAccess.get(selQ);
    }


    /**
     * Same joins as getvCenterVMRelationsDO, but filtered to the single VM vmId.
     */
    public DataObject getVMRelationsDO(Long vmId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVMProps"));
        selQ.addSelectColumn(new Column("VwVMProps", "*"));

        selQ.addSelectColumn(new Column("VwVMDatastoreMap", "*"));
        selQ.addSelectColumn(new Column("VwVMNetworkMap", "*"));
        selQ.addSelectColumn(new Column("VwVMDVPortGroupMap", "*"));

        Criteria selC =  new Criteria(new Column("VwVMProps", "VM_ID"),vmId,0);
        selQ.setCriteria(selC);

        selQ.addJoin(new Join("VwVMProps","VwVMDatastoreMap",new String[]{"VM_ID"},new String[]{"VM_ID"},1));
        selQ.addJoin(new Join("VwVMProps","VwVMNetworkMap",new String[]{"VM_ID"},new String[]{"VM_ID"},1));
        selQ.addJoin(new Join("VwVMProps","VwVMDVPortGroupMap",new String[]{"VM_ID"},new String[]{"VM_ID"},1));


        return DataAccess.get(selQ);
    }


    /**
     * Finds a managed object by NAME; entity mapping and vCenter rows are optional, while Node and
     * TopoObject use join type 2 on NAME.
     */
    public DataObject getVirtualDeviceMODO(String moName) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("ManagedObject"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("Node", "*"));
        selQ.addSelectColumn(new Column("TopoObject", "*"));

        Criteria vdevCrit = new Criteria(new Column("ManagedObject", "NAME"), moName, 0);
        selQ.setCriteria(vdevCrit);


        selQ.addJoin(new Join("ManagedObject", "VwENTITYMOMAPPING", new String[]{"MOID"}, new String[]{"MOID"}, 1));
        selQ.addJoin(new Join("ManagedObject", "VwVCENTERPROPS", new String[]{"MOID"}, new String[]{"MOID"}, 1));
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 2));
        selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));

        return DataAccess.get(selQ);
    }

    /**
     * Filters by the mapping's MOID and joins ENTITY_ID to VHOST_ID, so only mappings whose entity
     * is a host contribute VwHOSTPROPS rows.
     */
    public static DataObject getHostSystemDetails(long moID) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        Criteria vmCrit = new Criteria(new Column("VwENTITYMOMAPPING", "MOID"), moID, 0);
        selQ.setCriteria(vmCrit);
        selQ.addJoin(new Join("VwENTITYMOMAPPING","VwHOSTPROPS",new String[]{"ENTITY_ID"},new String[]{"VHOST_ID"},2));
        return DataAccess.get(selQ);
    }

    /**
     * Filters on ManagedObject.MOID and joins ENTITY_ID to VM_ID, so the result holds this VM's
     * props, mapping, ManagedObject, Node and TopoObject.
     */
    public static DataObject getVirtualMachineMODO(long moID) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwVMProps", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("Node", "*"));
        selQ.addSelectColumn(new Column("TopoObject", "*"));

        Criteria vmCrit = new Criteria(new Column("ManagedObject", "MOID"), moID, 0);
        selQ.setCriteria(vmCrit);

        selQ.addJoin(new Join("VwENTITYMOMAPPING","VwVMProps",new String[]{"ENTITY_ID"},new String[]{"VM_ID"},2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},2));
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 2));
        selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));

        return DataAccess.get(selQ);
    }

    /**
     * The moID is matched against the vCenter's MOID, so the result holds every cluster mapped
     * under that vCenter rather than one cluster.
     */
    public static DataObject getClusterDO(long moID) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwCLUSTERPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        Criteria vmCrit = new Criteria(new Column("VwVCENTERPROPS", "MOID"), moID, 0);
        selQ.setCriteria(vmCrit);
        selQ.addJoin(new Join("VwENTITYMOMAPPING","VwCLUSTERPROPS",new String[]{"ENTITY_ID"},new String[]{"CLUSTER_ID"},2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING","VwVCENTERPROPS",new String[]{"VCENTER_ID"},new String[]{"VCENTER_ID"},2));
        return DataAccess.get(selQ);
    }

    /**
     * Like getClusterDO: the moID selects a vCenter and the result holds all datacenters mapped
     * under it.
     */
    public static DataObject getDataCenterDO(long moID) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwDATACENTERPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        Criteria vmCrit = new Criteria(new Column("VwVCENTERPROPS", "MOID"), moID, 0);
        selQ.setCriteria(vmCrit);
        selQ.addJoin(new Join("VwENTITYMOMAPPING","VwDATACENTERPROPS",new String[]{"ENTITY_ID"},new String[]{"DATACENTER_ID"},2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING","VwVCENTERPROPS",new String[]{"VCENTER_ID"},new String[]{"VCENTER_ID"},2));
        return DataAccess.get(selQ);
    }


    /**
     * Reaches the NICs of the VM named moName through VwVMProps, the entity mapping and
     * ManagedObject, all with join type 2.
     */
    public DataObject getVMNicPropsDO(String  moName) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVMNicProps"));
        selQ.addSelectColumn(new Column("VwVMNicProps", "*"));
        selQ.addSelectColumn(new Column("VwVMProps", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));

        Criteria selC = new Criteria(new Column("ManagedObject", "NAME"), moName, 0);
        selQ.setCriteria(selC);

        selQ.addJoin(new Join("VwVMNicProps","VwVMProps",new String[]{"VM_ID"},new String[]{"VM_ID"},2));
        selQ.addJoin(new Join("VwVMProps","VwENTITYMOMAPPING",new String[]{"VM_ID"},new String[]{"ENTITY_ID"},2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},2));

        return DataAccess.get(selQ);
    }

    /**
     * Host NICs are reached the same way through VwHOSTPROPS, but the first and last joins use
     * join type 1.
     */
    public DataObject getHostNicDO(String moName) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwPhysicalNicProps"));
        selQ.addSelectColumn(new Column("VwPhysicalNicProps", "*"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));

        Criteria selC = new Criteria(new Column("ManagedObject", "NAME"), moName, 0);
        selQ.setCriteria(selC);

        selQ.addJoin(new Join("VwPhysicalNicProps","VwHOSTPROPS",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},1));
        selQ.addJoin(new Join("VwHOSTPROPS","VwENTITYMOMAPPING",new String[]{"VHOST_ID"},new String[]{"ENTITY_ID"},2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},1));

        return DataAccess.get(selQ);
    }

    /**
     * Looks up the mapping and ManagedObject rows for one ENTITY_ID.
     */
    public static DataObject getVMwareMOEntityDO(Long entId) throws Exception{
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        Criteria cri = new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID") , entId, 0);
        selQ.setCriteria(cri);
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        return DataAccess.get(selQ);
    }
    /**
     * Rewrites the MOID of every VwENTITYMOMAPPING row whose ENTITY_ID equals vmId; if no row
     * matches, nothing changes and no error is raised.
     */
    public static void updateEntityMoid(Long vmId,Long moid){
        try {
            UpdateQueryImpl entUpdt=new UpdateQueryImpl("VwENTITYMOMAPPING");
            Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), vmId, 0);
            entUpdt.setCriteria(entCrit);
            entUpdt.setUpdateColumn("MOID", moid);
            DataAccess.update(entUpdt);
            // Only when the server role is 2 is the same update query forwarded through
            // MonitorNotifier under code 378, so other roles apply the change locally only.
            if (NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendUpdateQuery(entUpdt, 378);
            }
        }catch (Exception e){e.printStackTrace();}
    }


    /**
     * Finds the vCenter that owns the mapped entity with this MOID; the ManagedObject row returned
     * is the vCenter's, joined on the vCenter's MOID.
     */
    public DataObject getEntityMOvCenterDO(Long eMoid) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        Criteria selC =  new Criteria(new Column("VwENTITYMOMAPPING", "MOID"),eMoid,0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwVCENTERPROPS","VwENTITYMOMAPPING",new String[]{"VCENTER_ID"},new String[]{"VCENTER_ID"},2));
        selQ.addJoin(new Join("VwVCENTERPROPS","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},2));
        return DataAccess.get(selQ);
    }


    /**
     * Calls the request-based overload with null, so no customer filter is ever applied.
     */
    public DataObject getAllvCenterEntitiesDO() throws Exception {
        return getAllvCenterEntitiesDO(null);
    }

    public DataObject getAllvCenterEntitiesDO(HttpServletRequest request) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        // The customer filter applies only on MSP central with a selCustomerID that is present and
        // not "-1"; otherwise every vCenter is returned.
        if(NmsUtil.isMSPCentral && request!=null && request.getParameter("selCustomerID")!=null && !request.getParameter("selCustomerID").equals("-1")) {
            selQ.addSelectColumn(new Column("CustomerInfo", "*"));
            selQ.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, 2));
            // The parameter value is compared as the raw string taken from the request.
            Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), request.getParameter("selCustomerID"), 0);
            selQ.setCriteria(crit1);
        }
        return DataAccess.get(selQ);
    }

    /**
     * Calls the request-based overload with null, so no customer filter is applied.
     */
    public DataObject getAllVMwareMOEntitiesDO() throws Exception {
        return getAllVMwareMOEntitiesDO(null);
    }

    public DataObject getAllVMwareMOEntitiesDO(HttpServletRequest request) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},2));
        // Same customer filter rule as getAllvCenterEntitiesDO: MSP central only, and "-1" or an
        // absent parameter means all customers.
        if(NmsUtil.isMSPCentral && request!=null && request.getParameter("selCustomerID")!=null && !request.getParameter("selCustomerID").equals("-1")) {
            selQ.addSelectColumn(new Column("CustomerInfo", "*"));
            selQ.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, 2));
            Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), request.getParameter("selCustomerID"), 0);
            selQ.setCriteria(crit1);
        }
        return DataAccess.get(selQ);
    }
}
