/*
 * Builds select, update and delete queries over the VMware inventory tables (vCenters, hosts, VMs,
 * datastores, networks, event templates and credential maps) joined to the ManagedObject, Node and
 * TopoObject tables. It either returns the raw DataObject or reduces it to strings, ids, maps,
 * lists and counts. Most lookups go through DataAccess with SelectQueryImpl; a few use prepared
 * SQL from ConnectionPool, RelationalAPI DataSets, or SQL text run by MODBUtil. The snapshot-map
 * methods chain together: an entity id is resolved to its vCenter, its linked entities become a
 * child list, getUpdatedParentMapDetails wraps that list up the parent chain, and a vCenter-level
 * map goes on top. Several writes also forward the same query or rows to MonitorNotifier with code
 * 378 when NmsUtil.getServerRole() returns 2. Helpers that reduce results mostly catch and print
 * exceptions and return an empty value, while the DataObject getters declare throws Exception.
 */
package com.calvodex.opmanager.virtual.vmware.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import java.sql.Connection;

/**
 * Queries the VMware inventory and OpManager database tables: lookups of virtual
 * machines, hosts and devices by name, ID or UUID, plus helpers for custom field
 * IDs and the OPM-DEVICE list.
 */
public class VMwareDBUtil {

    /**
     * Shared reference to OpManagerServerUtil's audit operation map. updateEventSeverity reads the
     * id of its audit operation from it, so the key used there must be present in this map.
     */
    static Map auditOperations = OpManagerServerUtil.auditOperations;

	/**
	 * Lazily created shared instance handed out by getInstance. Only the non-static methods need
	 * an instance; the static ones are called on the class directly.
	 */
	private static VMwareDBUtil dbUtil = null;
	
	/**
	 * Checks for an instance without locking, then checks again inside a lock on the class. A
	 * thread that waited while another thread created the instance then keeps that one instead of
	 * building a second.
	 */
	public static VMwareDBUtil getInstance() {
		if(dbUtil==null) {
			synchronized (VMwareDBUtil.class) {
				dbUtil = (dbUtil==null) ? new VMwareDBUtil() : dbUtil;
			}
		}
		return dbUtil;
	}
	
        /* Returns the DNS name of the node behind the vCenter managed object serverMO */
	public static String getServerDNSName(final String serverMO) {
		String ipAddress = null;
		try {
			//VwVcenterProps
			final SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
			selQ.addSelectColumn(new Column("Node", "NAME"));
			selQ.addSelectColumn(new Column("Node", "OWNERNAME"));
			selQ.addSelectColumn(new Column("Node", "DNSNAME"));
			final Criteria moCrit = new Criteria(new Column("ManagedObject", "NAME"), serverMO, 0);
			selQ.setCriteria(moCrit);
			selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 2));
			selQ.addJoin(new Join("ManagedObject", "Node", new String[] {"NAME"}, new String[] {"NAME"}, 2));
			
			final DataObject outputDO = DataAccess.get(selQ);
			// An empty result and a missing Node row both give null. A failed query below gives
			// null too, so callers cannot tell a missing vCenter from a database error.
			if(outputDO.isEmpty()){
				return null;
			}
			final Iterator outputIter = outputDO.getRows("Node");
			if(!outputIter.hasNext()){
				return null;
			}
			// Only the first Node row is read; any further rows are ignored.
			ipAddress = (String)((Row)outputIter.next()).get("DNSNAME");
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
		return ipAddress;
	}
	
	/* Retrieves the MO name of the node with the given DNS name */
	public static String getMONamefromDNS(String hostDNS){
		// Starts as the empty string. Callers get this value when no Node has this DNS name or
		// when the query throws.
		String moName = "";
		try {
			final SelectQuery selQ = new SelectQueryImpl(new Table("Node"));
			selQ.addSelectColumn(new Column("Node", "NAME"));
			selQ.addSelectColumn(new Column("Node", "OWNERNAME"));
			final Criteria crit = new Criteria(new Column("Node", "DNSNAME"), hostDNS, 0);
			selQ.setCriteria(crit);
			final DataObject dObj = DataAccess.get(selQ);
			if(dObj != null && !dObj.isEmpty()){
				// getRow returns the first Node row of the DataObject, so when several nodes share
				// the DNS name only one name comes back.
				final Row row = dObj.getRow("Node");
				moName = (String) row.get("NAME");
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return moName;
	}
	
	/* gets the entity name for the given reference id */
        /* looks into VwENTITYMOMAPPING table to obtain the entity name */
	public static String getEntityNameFromRefId(final String refId){
		// Returns the empty string when no mapping row has this ENTITY_REFID or when the query
		// throws.
		String entityName = "";
		try {
		final SelectQuery sel = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
		sel.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_ID"));
		sel.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_NAME"));
		// The refid is the only filter, with no vCenter restriction. If the same refid is stored
		// under more than one vCenter, getRow below returns just the first matching row.
		final Criteria crit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), refId, 0);
		sel.setCriteria(crit);
		
		
		final DataObject entityDO = DataAccess.get(sel);
		
		
		if(entityDO != null){
			final Row nameRow = entityDO.getRow("VwENTITYMOMAPPING");
			if(nameRow != null){
				entityName = (String) nameRow.get("ENTITY_NAME");
			}
		}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return entityName;
	}
	
        /* returns the vmware virtual machine details in VWVMPROPS table */
	public DataObject getVirtualMachineDO(final Long vmId) throws Exception{
		// Looks up one VM entity by ENTITY_ID in VwENTITYMOMAPPING. It pulls every column of the
		// VM properties row (ENTITY_ID joined to VM_ID), of its ManagedObject (by MOID), and of
		// that object's Node and TopoObject rows (by NAME). The VwVMProps join uses join type 2
		// and the other three use type 1, the pattern the next two methods repeat. DataAccess
		// exceptions reach the caller.
		final SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
		selQ.addSelectColumn(new Column("VwVMProps", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
		selQ.addSelectColumn(new Column("ManagedObject", "*"));
		selQ.addSelectColumn(new Column("Node", "*"));
		selQ.addSelectColumn(new Column("TopoObject", "*"));
		
		final Criteria vmCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), vmId, 0);
		selQ.setCriteria(vmCrit);
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVMProps", new String[] {"ENTITY_ID"}, new String[] {"VM_ID"}, 2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 1));
		selQ.addJoin(new Join("ManagedObject", "Node", new String[] {"NAME"}, new String[] {"NAME"}, 1));
		selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[] {"NAME"}, new String[] {"NAME"}, 1));
		
		return DataAccess.get(selQ);
	}

	public static DataObject getVHostMappedVirtualMachineDO(final Long vhId) throws Exception{
		// Same query shape as getVirtualMachineDO, but the filter is on VwVMProps.VHOST_ID. The
		// result holds one VM properties row per VM recorded on that host, each with its mapping,
		// ManagedObject, Node and TopoObject rows, and is empty for a host with no VMs.
		final SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
		selQ.addSelectColumn(new Column("VwVMProps", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
		selQ.addSelectColumn(new Column("ManagedObject", "*"));
		selQ.addSelectColumn(new Column("Node", "*"));
		selQ.addSelectColumn(new Column("TopoObject", "*"));
		
		final Criteria vmCrit = new Criteria(new Column("VwVMProps", "VHOST_ID"), vhId, 0);
		selQ.setCriteria(vmCrit);
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVMProps", new String[] {"ENTITY_ID"}, new String[] {"VM_ID"}, 2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 1));
		selQ.addJoin(new Join("ManagedObject", "Node", new String[] {"NAME"}, new String[] {"NAME"}, 1));
		selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[] {"NAME"}, new String[] {"NAME"}, 1));
		
		return DataAccess.get(selQ);
	}
	
	public static DataObject getVCenterMappedVirtualMachineDO(final Long vcId) throws Exception{
		// Same shape again, filtered on VwVMProps.VCENTER_ID, so it returns every VM recorded
		// under one vCenter with the same related rows.
		final SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
		selQ.addSelectColumn(new Column("VwVMProps", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
		selQ.addSelectColumn(new Column("ManagedObject", "*"));
		selQ.addSelectColumn(new Column("Node", "*"));
		selQ.addSelectColumn(new Column("TopoObject", "*"));
		
		final Criteria vmCrit = new Criteria(new Column("VwVMProps", "VCENTER_ID"), vcId, 0);
		selQ.setCriteria(vmCrit);
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVMProps", new String[] {"ENTITY_ID"}, new String[] {"VM_ID"}, 2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 1));
		selQ.addJoin(new Join("ManagedObject", "Node", new String[] {"NAME"}, new String[] {"NAME"}, 1));
		selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[] {"NAME"}, new String[] {"NAME"}, 1));
		
		return DataAccess.get(selQ);
	}
	
	public static DataObject getHostSystemDO(final Long vhId) throws Exception{
		// Host counterpart of getVirtualMachineDO. VwHOSTPROPS is joined to the mapping on
		// ENTITY_ID = VHOST_ID, and the VHOST_ID filter picks one host with its ManagedObject,
		// Node and TopoObject rows.
		final SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
		selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
		selQ.addSelectColumn(new Column("ManagedObject", "*"));
		selQ.addSelectColumn(new Column("Node", "*"));
		selQ.addSelectColumn(new Column("TopoObject", "*"));
		
		final Criteria vmCrit = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), vhId, 0);
		selQ.setCriteria(vmCrit);
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwHOSTPROPS", new String[] {"ENTITY_ID"}, new String[] {"VHOST_ID"}, 2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 1));
		selQ.addJoin(new Join("ManagedObject", "Node", new String[] {"NAME"}, new String[] {"NAME"}, 1));
		selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[] {"NAME"}, new String[] {"NAME"}, 1));
		
		return DataAccess.get(selQ);
	}
	
	public static DataObject getVCenterMappedVHostDO(final Long vcId) throws Exception{
		// Same host query filtered on VwHOSTPROPS.VCENTER_ID instead, returning every host
		// recorded under one vCenter.
		final SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
		selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
		selQ.addSelectColumn(new Column("ManagedObject", "*"));
		selQ.addSelectColumn(new Column("Node", "*"));
		selQ.addSelectColumn(new Column("TopoObject", "*"));
		
		final Criteria vmCrit = new Criteria(new Column("VwHOSTPROPS", "VCENTER_ID"), vcId, 0);
		selQ.setCriteria(vmCrit);
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwHOSTPROPS", new String[] {"ENTITY_ID"}, new String[] {"VHOST_ID"}, 2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 1));
		selQ.addJoin(new Join("ManagedObject", "Node", new String[] {"NAME"}, new String[] {"NAME"}, 1));
		selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[] {"NAME"}, new String[] {"NAME"}, 1));
		
		return DataAccess.get(selQ);
	}
	
	public static DataObject getVirtualDeviceMODO(final Long moid) throws Exception{
		// Starts from ManagedObject and joins both VwENTITYMOMAPPING and VwVCENTERPROPS on MOID.
		// One MOID can therefore come back as a mapped child entity, as a vCenter row, or with
		// neither, and callers tell which by checking which of those tables has rows in the
		// result.
		final SelectQuery selQ = new SelectQueryImpl(new Table("ManagedObject"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
		selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
		selQ.addSelectColumn(new Column("ManagedObject", "*"));
		selQ.addSelectColumn(new Column("Node", "*"));
		selQ.addSelectColumn(new Column("TopoObject", "*"));
		
		
		final Criteria vdevCrit = new Criteria(new Column("ManagedObject", "MOID"), moid, 0);
		selQ.setCriteria(vdevCrit);
		selQ.addJoin(new Join("ManagedObject", "VwENTITYMOMAPPING", new String[] {"MOID"}, new String[] {"MOID"}, 1));
		selQ.addJoin(new Join("ManagedObject", "VwVCENTERPROPS", new String[] {"MOID"}, new String[] {"MOID"}, 1));
		selQ.addJoin(new Join("ManagedObject", "Node", new String[] {"NAME"}, new String[] {"NAME"}, 2));
		selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[] {"NAME"}, new String[] {"NAME"}, 2));
		return DataAccess.get(selQ);
	}
	
	public static DataObject getVirtualMachineMODO(final String moName) throws Exception{
		// Looks up a VM by the name of its ManagedObject. Unlike getVirtualMachineDO, every join
		// here uses join type 2.
		final SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
		selQ.addSelectColumn(new Column("VwVMProps", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
		selQ.addSelectColumn(new Column("ManagedObject", "*"));
		selQ.addSelectColumn(new Column("Node", "*"));
		selQ.addSelectColumn(new Column("TopoObject", "*"));
		
		final Criteria vmCrit = new Criteria(new Column("ManagedObject", "NAME"), moName, 0);
		selQ.setCriteria(vmCrit);
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVMProps", new String[] {"ENTITY_ID"}, new String[] {"VM_ID"}, 2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 2));
		selQ.addJoin(new Join("ManagedObject", "Node", new String[] {"NAME"}, new String[] {"NAME"}, 2));
		selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[] {"NAME"}, new String[] {"NAME"}, 2));
		
		return DataAccess.get(selQ);
	}

	public static Map getVMwareVMUniqueProps(final String moName) {
		// Reduces getVirtualMachineMODO to at most four keys: ENTITY_NAME, UUID, INSTANCE_UUID and
		// MANAGED. Each value comes from the first row of its own table.
		try {
			final DataObject vmDO = getVirtualMachineMODO(moName);
			if(vmDO.isEmpty()) {
				// Collections.EMPTY_MAP is the shared immutable empty map, so callers must not put
				// into a result that came back empty.
				return Collections.EMPTY_MAP;
			}
			Map toRet = Collections.EMPTY_MAP;
			// If the DataObject has rows but none in VwENTITYMOMAPPING, toRet stays EMPTY_MAP. The
			// UUID and MANAGED lookups below run only after a mapping row is found.
			final Iterator iter = vmDO.getRows("VwENTITYMOMAPPING");
			if(iter.hasNext()) {
				toRet = new HashMap(4);
				final Row r = (Row)iter.next();
				toRet.put("ENTITY_NAME", (String)r.get("ENTITY_NAME"));
				
				final Iterator iter1 = vmDO.getRows("VwVMProps");
				if(iter1.hasNext()) {
					final Row r1 = (Row)iter1.next();
					// When there is no VwVMProps row, the two UUID keys are left out rather than
					// set to null.
					toRet.put("UUID", (String)r1.get("UUID"));
					toRet.put("INSTANCE_UUID", (String)r1.get("INSTANCE_UUID"));
				}
				
				final Iterator iter2 = vmDO.getRows("ManagedObject");
				if(iter2.hasNext()) {
					final Row r2 = (Row)iter2.next();
					toRet.put("MANAGED", (String)r2.get("MANAGED"));
				}
			}
			return toRet;
		}
		catch(final Exception e) {
			e.printStackTrace();
			return Collections.EMPTY_MAP;
		}
	}
	
	/* Returns the map of mo-name vs refid from the VwEntityMoMapping table for the given refids and vcenterid */
	public static Map getmoNameVsRefid(final List inCondition, final Long vCenterID){
		final Map<String,String> moNameVsRefid = new HashMap<String,String>();
		try {
			// One query covers the whole refid list. VCENTER_ID must match vCenterID, ENTITY_REFID
			// is matched against the array built from inCondition, and ManagedObject is joined by
			// MOID to supply the name.
			final SelectQuery sel = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
			sel.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_ID"));
			sel.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"));
			sel.addSelectColumn(new Column("VwENTITYMOMAPPING", "MOID"));
			sel.addSelectColumn(new Column("ManagedObject", "NAME"));
			sel.addSelectColumn(new Column("ManagedObject", "MOID"));
			sel.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
			sel.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 2));
			final Criteria crit1 = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterID, 0);
			final Criteria crit2 = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), inCondition.toArray(), 8);
			sel.setCriteria(crit1.and(crit2));
			
			
			final DataObject entityDO = DataAccess.get(sel);
			if(entityDO != null){
				final Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
				while(entityIter.hasNext()){
					final Row vwMoMap = entityIter.next();
					// getRow with the mapping row as its second argument returns the ManagedObject
					// row linked to that mapping row. Mapping rows without one are skipped.
					final Row moRow = entityDO.getRow("ManagedObject", vwMoMap);
					if(moRow != null){
						// Keyed by ManagedObject name, so if two refids share one name only the
						// later one is kept. Example: refids vm-12 and vm-15 mapped to objects A
						// and B give {A=vm-12, B=vm-15}.
						moNameVsRefid.put((String) moRow.get("NAME"), (String)vwMoMap.get("ENTITY_REFID"));
					}
				}
			}
			
			
		} catch (final Exception e) {
			// A failure prints the stack trace and returns whatever was put in the map before it,
			// which may be nothing.
			e.printStackTrace();
		}
		
		return moNameVsRefid;
	}
	
	public static int getUfId(final String customFieldTagCreated){
		// Returns -1 when no field has this FIELDNAME, when the field has no RelationshipTable
		// row, or when the query or the Integer cast throws.
		int ufId = -1;
		try {
			final SelectQuery selQ = new SelectQueryImpl(new Table("CustomFieldsDefinition"));
			selQ.addSelectColumn(new Column("RelationshipTable", "CUSTOMFIELDID"));
			selQ.addSelectColumn(new Column("RelationshipTable", "ID"));
			// The definition is joined to RelationshipTable on CUSTOMFIELDID. The value returned
			// is RelationshipTable.ID of the first joined row, not the custom field id, which
			// getCustomFieldId returns instead.
			selQ.addJoin(new Join("CustomFieldsDefinition", "RelationshipTable", new String[] {"CUSTOMFIELDID"}, new String[] {"CUSTOMFIELDID"}, 2));
			final Criteria critQ = new Criteria(new Column("CustomFieldsDefinition", "FIELDNAME"), customFieldTagCreated, 0);
			selQ.setCriteria(critQ);
			final DataObject entDo = DataAccess.get(selQ);
			if(entDo != null){
				final Row ufIDRow = entDo.getRow("RelationshipTable");
				if(ufIDRow != null){
					ufId = (Integer) ufIDRow.get("ID");
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return ufId;
	}
	
	public static int getCustomFieldId(final String customFieldTagCreated){
		// Reads CUSTOMFIELDID directly from CustomFieldsDefinition for the first row matching the
		// field name. No match or any exception gives -1.
		int customFieldId = -1;
		try {
			final SelectQuery selQ = new SelectQueryImpl(new Table("CustomFieldsDefinition"));
			selQ.addSelectColumn(new Column("CustomFieldsDefinition", "CUSTOMFIELDID"));
			final Criteria critQ = new Criteria(new Column("CustomFieldsDefinition", "FIELDNAME"), customFieldTagCreated, 0);
			selQ.setCriteria(critQ);
			
			final DataObject entDo = DataAccess.get(selQ);
			if(entDo != null){
				final Row customFieldIdRow = entDo.getRow("CustomFieldsDefinition");
				if(customFieldIdRow != null){
					customFieldId = (Integer) customFieldIdRow.get("CUSTOMFIELDID");
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return customFieldId;
	}
	
	public List getOPMDEVICEList(){
		// Collects the NAME of every OpManagerObject row whose VIRTUALTYPE is "OPM-DEVICE", in
		// result-set order, through a prepared statement from the shared ConnectionPool.
		final List<String> opmdeviceList = new ArrayList<String>();
		ResultSet rs = null;
		try{
			final String query = "SELECT NAME FROM OpManagerObject WHERE VIRTUALTYPE=?";
			final PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
			ps.setString(1, "OPM-DEVICE");
			rs = ps.executeQuery();
			
			while(rs.next()){
				opmdeviceList.add(rs.getString("NAME"));
			}
			
		}catch(final Exception ex){
			// A query failure is logged through VirtualLogger and the names read so far are
			// returned, so an empty list can mean either no rows or an error.
			VirtualLogger.printErr(1,"Exception while retrieving opm-device list details from opmanagerobject" ,ex);
		}finally{
			// Only the ResultSet is closed here. A failure while closing is logged separately and
			// does not change the returned list.
			try{
				if (rs!= null ){
					rs.close();
				}
			}catch (Exception ex){
				VirtualLogger.printErr(1,"Exception while closing resultset from retrieving opm-device list details from opmanagerobject" ,ex);
			}
		}
		return opmdeviceList;
	}

	public static DataObject getVirtualMachineMODO(final Long vcId, final String uuid, final String iUuid) throws Exception{
		// Finds a VM inside one vCenter by both of its identifiers: VCENTER_ID, UUID and
		// INSTANCE_UUID must all match, so a VM with the same UUID but another INSTANCE_UUID is
		// not returned. No TopoObject columns are selected here, unlike the name-based overload.
		final SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
		selQ.addSelectColumn(new Column("VwVMProps", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
		selQ.addSelectColumn(new Column("ManagedObject", "*"));
		selQ.addSelectColumn(new Column("Node", "*"));

		final Criteria uuidCrit = new Criteria(new Column("VwVMProps", "UUID"), uuid, 0);
		final Criteria iUuidCrit = new Criteria(new Column("VwVMProps", "INSTANCE_UUID"), iUuid, 0);
		final Criteria vcCrit = new Criteria(new Column("VwVMProps", "VCENTER_ID"), vcId, 0);
		selQ.setCriteria(vcCrit.and(uuidCrit.and(iUuidCrit)));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVMProps", new String[] {"ENTITY_ID"}, new String[] {"VM_ID"}, 2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 2));
		selQ.addJoin(new Join("ManagedObject", "Node", new String[] {"NAME"}, new String[] {"NAME"}, 2));
		
		return DataAccess.get(selQ);
	}


    public static DataObject getHostSystemMODO(Long vcId, String uuid) throws Exception {
        // Host counterpart of the UUID lookup. VCENTER_ID and the host's single UUID must both
        // match.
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

    public static DataObject getHostSystemMODO(String moName) throws Exception {
        // Host lookup by ManagedObject name that also includes TopoObject.
        // getVMwareHostUniqueProps reduces its result.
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

    public static Map getVMwareHostUniqueProps(String moName) {
        // Works like getVMwareVMUniqueProps but yields at most three keys, ENTITY_NAME, UUID and
        // MANAGED, because hosts carry no INSTANCE_UUID column.
        try {
            DataObject hostDO = getHostSystemMODO(moName);
            if (hostDO.isEmpty()) {
                return Collections.EMPTY_MAP;
            }
            Map toRet = Collections.EMPTY_MAP;
            Iterator iter = hostDO.getRows("VwENTITYMOMAPPING");
            if (iter.hasNext()) {
                toRet = new HashMap<String, String>(4);
                Row r = (Row) iter.next();
                toRet.put("ENTITY_NAME", (String) r.get("ENTITY_NAME"));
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
        // Datastores are joined on ENTITY_ID = VDATASTORE_ID and looked up by ManagedObject name.
        // No Node or TopoObject tables are involved.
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

    public static Map getVMwareDatastoreUniqueProps(String moName) {
        // Returns ENTITY_NAME, ENTITY_REFID, UUID and MANAGED for the first datastore mapping row.
        // The UUID key is filled from the DATASTORE_UUID column.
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

                // getRow with the mapping row r fetches the properties and ManagedObject rows
                // linked to that same mapping row, rather than the first row of each table.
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
    

    public void updateEntityMOID(Long entityId, Long moid) throws Exception {
        // Points one entity's mapping row at a new MOID. The local update runs first. Only when
        // NmsUtil.getServerRole() returns 2 is the same query also handed to MonitorNotifier with
        // code 378, and a local update that throws stops the method before anything is sent.
        UpdateQueryImpl updateQry = new UpdateQueryImpl("VwENTITYMOMAPPING");
        Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), entityId, 0);
        updateQry.setCriteria(entCrit);
        updateQry.setUpdateColumn("MOID", moid);
        DataAccess.update(updateQry);
        if (NmsUtil.getServerRole() == 2) {
            MonitorNotifier.sendUpdateQuery(updateQry, 378);
        }
    }

    public void updateEntityName(Long entityId, String entName) throws Exception {
        // Same local-then-forward pattern as updateEntityMOID, setting ENTITY_NAME instead. The
        // forwarded query is the same object that was run locally.
        UpdateQueryImpl updateQry = new UpdateQueryImpl("VwENTITYMOMAPPING");
        Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), entityId, 0);
        updateQry.setCriteria(entCrit);
        updateQry.setUpdateColumn("ENTITY_NAME", entName);
        DataAccess.update(updateQry);
        if (NmsUtil.getServerRole() == 2) {
            MonitorNotifier.sendUpdateQuery(updateQry, 378);
        }
    }

    public void updateEntityProperties(Long entityId, String entityType, Map newProps) throws Exception {
        // A null or empty map is a no-op: no update is issued and nothing is forwarded.
        if (newProps == null || newProps.isEmpty()) {
            return;
        }
        // VMwareUtil supplies the target table and its key column for this entity type. If either
        // is null, the method returns without writing.
        String entPropTable = VMwareUtil.getInstance().getEntityPropTable(entityType);
        String entPKCol = VMwareUtil.getInstance().getEntityPropsPKCol(entityType);
        if (entPropTable == null || entPKCol == null) {
            return;
        }
        UpdateQueryImpl updateQry = new UpdateQueryImpl(entPropTable);
        Criteria entCrit = new Criteria(new Column(entPropTable, entPKCol), entityId, 0);
        updateQry.setCriteria(entCrit);
        // Every key becomes a column of one UPDATE on the row whose key column matches entityId.
        // Example: {NAME=a, STATE=on} sets both columns in a single statement. Keys must be column
        // names of that table.
        Iterator propsIter = newProps.keySet().iterator();
        while (propsIter.hasNext()) {
            String colName = (String) propsIter.next();
            updateQry.setUpdateColumn(colName, newProps.get(colName));
        }
        DataAccess.update(updateQry);
        if (NmsUtil.getServerRole() == 2) {
            MonitorNotifier.sendUpdateQuery(updateQry, 378);
        }
    }

    public DataObject getDefaultEventsDO() throws Exception {
        // Returns every event template row whose USER_BASED flag is false. No vCenter filter
        // applies.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwEventTemplate"));
        selQ.addSelectColumn(new Column("VwEventTemplate", "*"));
        Criteria selC = new Criteria(new Column("VwEventTemplate", "USER_BASED"), Boolean.FALSE, 0);
        selQ.setCriteria(selC);
        return DataAccess.get(selQ);
    }

    public DataObject getvCenterDesiredEventsDO(Long vcId) throws Exception {
        // Starts from one vCenter's properties row and joins its VwEventMapping rows, then,
        // through EVENT_ID, the templates those mappings point at.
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
        // Starts from the templates and joins VwEventMapping by EVENT_ID with join type 1,
        // filtering on the mapping's VCENTER_ID. The rows describe the templates tied to that
        // vCenter together with their mapping rows.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwEventTemplate"));
        selQ.addSelectColumn(new Column("VwEventTemplate", "*"));
        selQ.addSelectColumn(new Column("VwEventMapping", "*"));
        Criteria selC = new Criteria(new Column("VwEventMapping", "VCENTER_ID"), vcId, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwEventTemplate", "VwEventMapping", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, 1));
        DataObject retDO = DataAccess.get(selQ);
        return retDO;
    }

    public DataObject getAllMonitoredVCentersProps() throws Exception {
        // Has no criteria, so it returns every vCenter properties row with its ManagedObject and
        // Node rows.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("Node", "*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 2));
        return DataAccess.get(selQ);
    }

    public DataObject getVCenterMOPropsDO(Long vcId) throws Exception {
        // Looks up one vCenter by VCENTER_ID. Both snapshot-map builders read the vCenter's NAME
        // and DISPLAYNAME from the ManagedObject row in this result.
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

    public DataObject getVCenterPropsDO(Long vcMoid) throws Exception {
        // Same vCenter query keyed by the vCenter's MOID. updateVCenterDetails uses it to find an
        // existing VCENTER_ID before deciding whether to insert or update.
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
        // Same vCenter query keyed by ManagedObject name.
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

    public DataObject getVCenterHostFullPropsDO(Long vCenterId) throws Exception {
        // One wide query for every host of a vCenter. The mapping's VCENTER_ID selects the hosts.
        // Each host pulls in its CPU, physical NIC, switch, port group, bus adapter and LUN
        // mapping rows by VHOST_ID, and SCSI targets and LUN paths through the adapters'
        // VHOSTHBA_ID.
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
        // VwLUNProps is joined on VCENTER_ID rather than VHOST_ID, so every LUN of the vCenter is
        // attached to each host. Which host sees which LUN comes from VwHostLunMapping.
        selQ.addJoin(new Join("VwHOSTPROPS", "VwLUNProps", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 1));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostLunMapping", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 1));
        selQ.addJoin(new Join("VwHostBusAdapters", "VwSCSITargetProps", new String[]{"VHOSTHBA_ID"}, new String[]{"VHOSTHBA_ID"}, 1));
        selQ.addJoin(new Join("VwHostBusAdapters", "VwLUNMultiPath", new String[]{"VHOSTHBA_ID"}, new String[]{"VHOSTHBA_ID"}, 1));
        return DataAccess.get(selQ);
    }

    public DataObject getHostSystemNetworkDO(Long vhostId) throws Exception {
        // One host with its mapping row and its physical NICs, virtual switches and port groups,
        // each joined by VHOST_ID.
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

    public DataObject getHostSystemStorageDeviceDO(Long vhostId) throws Exception {
        // Storage view of one host. The host-to-LUN mapping uses join type 2 here, LUN details are
        // joined by LUN_ID, and the adapters bring their SCSI targets and LUN paths by
        // VHOSTHBA_ID.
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
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostLunMapping", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 2));
        selQ.addJoin(new Join("VwHostLunMapping", "VwLUNProps", new String[]{"LUN_ID"}, new String[]{"LUN_ID"}, 1));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostBusAdapters", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 1));
        selQ.addJoin(new Join("VwHostBusAdapters", "VwSCSITargetProps", new String[]{"VHOSTHBA_ID"}, new String[]{"VHOSTHBA_ID"}, 1));
        selQ.addJoin(new Join("VwHostBusAdapters", "VwLUNMultiPath", new String[]{"VHOSTHBA_ID"}, new String[]{"VHOSTHBA_ID"}, 1));
        return DataAccess.get(selQ);
    }


    public DataObject getHostSystemHBAdaptersDO(Long vhostId) throws Exception {
        // One host with its bus adapter rows only.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));   //NO I18N          
        selQ.addSelectColumn(new Column("VwHostBusAdapters", "*"));   //NO I18N  
        Criteria selC = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), vhostId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostBusAdapters", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 2));  //NO I18N

        return DataAccess.get(selQ);
    }

    public DataObject getHostSystemLunsDO(Long vhostId) throws Exception {
        // Starts from VwLUNProps and reaches the host through VwHostLunMapping, so the VHOST_ID
        // filter on VwHOSTPROPS selects the LUNs mapped to that host.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwLUNProps"));    //NO I18N
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));   //NO I18N               
        selQ.addSelectColumn(new Column("VwHostLunMapping", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwLUNProps", "*"));   //NO I18N

        Criteria selC = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), vhostId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwLUNProps", "VwHostLunMapping", new String[]{"LUN_ID"}, new String[]{"LUN_ID"}, 1));  //NO I18N
        selQ.addJoin(new Join("VwHostLunMapping", "VwHOSTPROPS", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 2));  //NO I18N

        return DataAccess.get(selQ);
    }

    public DataObject getHostSystemHBASCSITargetDO(Long vhostId) throws Exception {
        // One host with its bus adapters and each adapter's SCSI targets, joined by VHOSTHBA_ID.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwSCSITargetProps", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwHostBusAdapters", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), vhostId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostBusAdapters", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwHostBusAdapters", "VwSCSITargetProps", new String[]{"VHOSTHBA_ID"}, new String[]{"VHOSTHBA_ID"}, 1));  //NO I18N

        return DataAccess.get(selQ);
    }

    public DataObject getHostSystemHBALunPathsDO(Long vhostId) throws Exception {
        // One host with its bus adapters and the LUN paths of each adapter, joined by VHOSTHBA_ID.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwLUNMultiPath", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwHostBusAdapters", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), vhostId, 0);  //NO I18N        
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostBusAdapters", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwHostBusAdapters", "VwLUNMultiPath", new String[]{"VHOSTHBA_ID"}, new String[]{"VHOSTHBA_ID"}, 1));  //NO I18N

        return DataAccess.get(selQ);
    }

    public DataObject getHostSystemCPUDO(Long vhostId) throws Exception {
        // One host with its mapping row and its CPU properties rows.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwHostCPUProps", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), vhostId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwHOSTPROPS", "VwENTITYMOMAPPING", new String[]{"VHOST_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostCPUProps", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 2));

        return DataAccess.get(selQ);
    }

    public DataObject getVCenterHostPropsDO(Long vCenterId) throws Exception {
        // Every host of a vCenter with mapping, vCenter, ManagedObject and Node rows, without the
        // hardware tables that getVCenterHostFullPropsDO adds.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        selQ.addSelectColumn(new Column("ManagedObject", "*")); //NO I18N
        selQ.addSelectColumn(new Column("Node", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwHOSTPROPS", "VwENTITYMOMAPPING", new String[]{"VHOST_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));  //NO I18N
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 1));  //NO I18N

        return DataAccess.get(selQ);
    }

    public DataObject getvCenterLunPropsDO(Long vCenterId) throws Exception {
        // One vCenter row together with the LUN rows recorded under its VCENTER_ID.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwLUNProps", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwVCENTERPROPS", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwVCENTERPROPS", "VwLUNProps", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 1));  //NO I18N

        return DataAccess.get(selQ);
    }

    public DataObject getVCenterVMPropsDO(Long vCenterId) throws Exception {
        // Every VM of a vCenter, filtered on the mapping's VCENTER_ID. Each VM comes with its host
        // properties row (by VHOST_ID), its NIC rows (by VM_ID), and its ManagedObject and
        // TopoObject rows.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVMProps"));    //NO I18N
        selQ.addSelectColumn(new Column("VwVMProps", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        selQ.addSelectColumn(new Column("ManagedObject", "*")); //NO I18N
        selQ.addSelectColumn(new Column("TopoObject", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwVMNicProps", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwVMProps", "VwENTITYMOMAPPING", new String[]{"VM_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));  //NO I18N
        selQ.addJoin(new Join("VwVMProps", "VwHOSTPROPS", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 1));  //NO I18N
        selQ.addJoin(new Join("VwVMProps", "VwVMNicProps", new String[]{"VM_ID"}, new String[]{"VM_ID"}, 1));  //NO I18N
        selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 1));  //NO I18N
        return DataAccess.get(selQ);
    }

    /**
     * Get the count of entities in the given v center
     */
    public Map getEntitiesCountOfvCenter(String moName) throws Exception {
        // Nested subselects turn the vCenter's ManagedObject name into its MOID, then its
        // VCENTER_ID, and count the mapped entities of the three listed types, grouped by type.
        // Counts are stored as strings, and a type with no entities has no row and therefore no
        // key. Example: 3 hosts, 40 VMs and 5 datastores give {HostSystem=3, VirtualMachine=40,
        // Datastore=5}.
        Map<String, String> toRet = new HashMap<String, String>();
        ResultSet rs = null;
        try {
            String query = "select ENTITY_TYPE,count(ENTITY_ID) from VwENTITYMOMAPPING where VCENTER_ID=(select VCENTER_ID from VwVCENTERPROPS where MOID = (select MOID from ManagedObject where NAME= ? )) and ENTITY_TYPE in ('HostSystem','VirtualMachine','Datastore') group by ENTITY_TYPE";
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, moName);
            rs = ps.executeQuery();
            while (rs.next()) {
                toRet.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception ex) {
            // Errors are logged with the vCenter name, and the map built so far is returned
            // instead of rethrowing.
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
        List toRet = new ArrayList();
        ResultSet rs = null;
        try {
            int i = 0;
            // The two counts are all VMs of the vCenter and those whose MOID is above 0. They are
            // combined with UNION and sorted descending, so the first element is the total and the
            // second is the count with a positive MOID. UNION drops duplicate rows, so when the
            // two counts are equal the list has one element. Example: 50 VMs with 42 positive
            // MOIDs give [50, 42]; 50 and 50 give [50].
            String query = "select count(*) as count from "
                    + "VwENTITYMOMAPPING a where a.ENTITY_TYPE='VirtualMachine' "
                    + "and a.VCENTER_ID=(select VCENTER_ID from VwVCENTERPROPS where MOID=?) "
                    + "union select count(*) from VwENTITYMOMAPPING b where b.ENTITY_TYPE='VirtualMachine' "
                    + "and b.VCENTER_ID=(select VCENTER_ID from VwVCENTERPROPS where MOID=?) and b.MOID>0 "
                    + "ORDER by count DESC";
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
            // The same vCenter MOID is bound to both subselects.
            ps.setLong(1, moID);
            ps.setLong(2, moID);
            rs = ps.executeQuery();
            while (rs.next()) {
                // Each count is boxed as a Long from getLong and stored at consecutive indexes
                // starting at 0.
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
        Map<String, String> toRet = new HashMap<String, String>();
        ResultSet rs = null;
        try {
            // Resolves the host's ManagedObject name to its mapping ENTITY_ID. It then collects
            // the datastore ids from VwHostDatastoreMap and the VM ids from VwVMProps for that
            // host, and counts the mapped entities among those ids by ENTITY_TYPE. Example: a host
            // with 2 datastores and 7 VMs gives {Datastore=2, VirtualMachine=7}, with the counts
            // as strings.
            String query = "select ENTITY_TYPE,count(ENTITY_ID) from VwENTITYMOMAPPING where ENTITY_ID in "
                    + "( select VDATASTORE_ID from VwHostDatastoreMap where VHOST_ID = (select ENTITY_ID from VwENTITYMOMAPPING where "
                    + "MOID = (select MOID from ManagedObject where NAME= ?)) "
                    + "UNION select VM_ID from VwVMProps where VHOST_ID = (select ENTITY_ID from VwENTITYMOMAPPING where "
                    + "MOID = (select MOID from ManagedObject where NAME= ?))) group by ENTITY_TYPE";
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
            // Both placeholders take the same name, one for each branch of the UNION.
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
        // Datacenters of one vCenter with their mapping and vCenter rows, plus their parent
        // mapping rows joined with type 1.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwDATACENTERPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwDATACENTERPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYPARENTMAPPING", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwDATACENTERPROPS", "VwENTITYMOMAPPING", new String[]{"DATACENTER_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwDATACENTERPROPS", "VwENTITYPARENTMAPPING", new String[]{"DATACENTER_ID"}, new String[]{"ENTITY_ID"}, 1));  //NO I18N
        return DataAccess.get(selQ);
    }

    public DataObject getVCenterFolderPropsDO(Long vCenterId) throws Exception {
        // Folders of one vCenter with their mapping and vCenter rows. The FOLDER_TYPE column here
        // is the one the DEFAULT-folder checks elsewhere in this class read.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwFOLDERPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwFOLDERPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwFOLDERPROPS", "VwENTITYMOMAPPING", new String[]{"FOLDER_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));  //NO I18N
        return DataAccess.get(selQ);
    }

    public DataObject getVCenterClusterPropsDO(Long vCenterId) throws Exception {
        // Clusters of one vCenter, joined to the mapping on CLUSTER_ID = ENTITY_ID and filtered on
        // the mapping's VCENTER_ID.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwCLUSTERPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwCLUSTERPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwCLUSTERPROPS", "VwENTITYMOMAPPING", new String[]{"CLUSTER_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));  //NO I18N
        return DataAccess.get(selQ);
    }

    public DataObject getVCenterPoolPropsDO(Long vCenterId) throws Exception {
        // Resource pools of one vCenter, joined to the mapping on POOL_ID = ENTITY_ID.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwRESOURCEPOOLPROPS"));    //NO I18N
        selQ.addSelectColumn(new Column("VwRESOURCEPOOLPROPS", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwRESOURCEPOOLPROPS", "VwENTITYMOMAPPING", new String[]{"POOL_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));  //NO I18N
        return DataAccess.get(selQ);
    }

    public DataObject getVCenterVAppPropsDO(Long vCenterId) throws Exception {
        // vApps of one vCenter, joined to the mapping on VAPP_ID = ENTITY_ID.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVirtualAppProps"));    //NO I18N
        selQ.addSelectColumn(new Column("VwVirtualAppProps", "*"));   //NO I18N        
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*")); //NO I18N
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //NO I18N
        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);  //NO I18N   
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwVirtualAppProps", "VwENTITYMOMAPPING", new String[]{"VAPP_ID"}, new String[]{"ENTITY_ID"}, 2));  //NO I18N
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));  //NO I18N
        return DataAccess.get(selQ);
    }

	public DataObject getVCenterDatastorePropsDO(Long vCenterId) throws Exception
	{
		// Datastores of one vCenter. The mapping and vCenter joins are inner, so only datastores
		// mapped under that vCenter appear. The parent, host map, VM map and extent joins are left
		// joins, so any of those rows may be absent for a datastore.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwDATASTOREPROPS"));

		selQ.addSelectColumn(new Column("VwDATASTOREPROPS", "*"));
		selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
		selQ.addSelectColumn(new Column("VwENTITYPARENTMAPPING", "*"));

		selQ.addSelectColumn(new Column("VwHostDatastoreMap", "*"));
		selQ.addSelectColumn(new Column("VwVMDatastoreMap", "*"));

		selQ.addSelectColumn(new Column("VwDatastoreExtents", "*"));

		selQ.addSelectColumn(new Column("ManagedObject", "*"));

		Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, QueryConstants.EQUAL);
		selQ.setCriteria(selC);

		selQ.addJoin(new Join("VwDATASTOREPROPS", "VwENTITYMOMAPPING", new String[] { "VDATASTORE_ID" }, new String[] { "ENTITY_ID" }, Join.INNER_JOIN));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[] { "VCENTER_ID" }, new String[] { "VCENTER_ID" }, Join.INNER_JOIN));

		selQ.addJoin(new Join("VwDATASTOREPROPS", "VwENTITYPARENTMAPPING", new String[] { "VDATASTORE_ID" }, new String[] { "ENTITY_ID" }, Join.LEFT_JOIN));

		selQ.addJoin(new Join("VwDATASTOREPROPS", "VwHostDatastoreMap", new String[] { "VDATASTORE_ID" }, new String[] { "VDATASTORE_ID" }, Join.LEFT_JOIN));
		selQ.addJoin(new Join("VwDATASTOREPROPS", "VwVMDatastoreMap", new String[] { "VDATASTORE_ID" }, new String[] { "VDATASTORE_ID" }, Join.LEFT_JOIN));
		selQ.addJoin(new Join("VwDATASTOREPROPS", "VwDatastoreExtents", new String[] { "VDATASTORE_ID" }, new String[] { "VDATASTORE_ID" }, Join.LEFT_JOIN));

		// The ManagedObject join is also a left join, so a datastore without an object still comes
		// back, just without a ManagedObject row.
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[] { "MOID" }, new String[] { "MOID" }, Join.LEFT_JOIN));

		return DataAccess.get(selQ);
	}

	public DataObject getVCenterNetworkPropsDO(Long vCenterId) throws Exception
	{
		// Networks of one vCenter. The host and VM network maps are left joins, so a network that
		// no host or VM uses is still listed.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwNETWORKPROPS"));

		selQ.addSelectColumn(new Column("VwNETWORKPROPS", "*"));
		selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));

		selQ.addSelectColumn(new Column("VwHostNetworkMap", "*"));
		selQ.addSelectColumn(new Column("VwVMNetworkMap", "*"));

		Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, QueryConstants.EQUAL);
		selQ.setCriteria(selC);

		selQ.addJoin(new Join("VwNETWORKPROPS", "VwENTITYMOMAPPING", new String[] { "NETWORK_ID" }, new String[] { "ENTITY_ID" }, Join.INNER_JOIN));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[] { "VCENTER_ID" }, new String[] { "VCENTER_ID" }, Join.INNER_JOIN));
		selQ.addJoin(new Join("VwNETWORKPROPS", "VwHostNetworkMap", new String[] { "NETWORK_ID" }, new String[] { "NETWORK_ID" }, Join.LEFT_JOIN));
		selQ.addJoin(new Join("VwNETWORKPROPS", "VwVMNetworkMap", new String[] { "NETWORK_ID" }, new String[] { "NETWORK_ID" }, Join.LEFT_JOIN));

		return DataAccess.get(selQ);
	}

	public DataObject getVCenterDVSwitchPropsDO(Long vCenterId) throws Exception
	{
		// Distributed switches of one vCenter, with inner joins to the mapping and vCenter rows
		// only.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwDVSWITCHPROPS"));

		selQ.addSelectColumn(new Column("VwDVSWITCHPROPS", "*"));
		selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));

		Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, QueryConstants.EQUAL);
		selQ.setCriteria(selC);

		selQ.addJoin(new Join("VwDVSWITCHPROPS", "VwENTITYMOMAPPING", new String[] { "DVSWITCH_ID" }, new String[] { "ENTITY_ID" }, Join.INNER_JOIN));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[] { "VCENTER_ID" }, new String[] { "VCENTER_ID" }, Join.INNER_JOIN));

		return DataAccess.get(selQ);
	}

	public DataObject getVCenterDVPortGroupPropsDO(Long vCenterId) throws Exception
	{
		// Distributed port groups of one vCenter. The host and VM port-group maps are left joins,
		// so unused port groups still appear.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwDVPORTGROUPPROPS"));

		selQ.addSelectColumn(new Column("VwDVPORTGROUPPROPS", "*"));
		selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));

		selQ.addSelectColumn(new Column("VwHostDVPortGroupMap", "*"));
		selQ.addSelectColumn(new Column("VwVMDVPortGroupMap", "*"));

		Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, QueryConstants.EQUAL);
		selQ.setCriteria(selC);

		selQ.addJoin(new Join("VwDVPORTGROUPPROPS", "VwENTITYMOMAPPING", new String[] { "DVPORTGROUP_ID" }, new String[] { "ENTITY_ID" }, Join.INNER_JOIN));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[] { "VCENTER_ID" }, new String[] { "VCENTER_ID" }, Join.INNER_JOIN));

		selQ.addJoin(new Join("VwDVPORTGROUPPROPS", "VwHostDVPortGroupMap", new String[] { "DVPORTGROUP_ID" }, new String[] { "DVPORTGROUP_ID" }, Join.LEFT_JOIN));
		selQ.addJoin(new Join("VwDVPORTGROUPPROPS", "VwVMDVPortGroupMap", new String[] { "DVPORTGROUP_ID" }, new String[] { "DVPORTGROUP_ID" }, Join.LEFT_JOIN));

		return DataAccess.get(selQ);
	}

	public DataObject getEntityVsParentDO(Long vCenterId) throws Exception
	{
		// The inner join to VwENTITYPARENTMAPPING keeps only the vCenter's entities that have a
		// parent row. That parent data is what getEntityPropsForMap walks one entity at a time.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));

		selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
		selQ.addSelectColumn(new Column("VwENTITYPARENTMAPPING", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));

		Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, QueryConstants.EQUAL);
		selQ.setCriteria(selC);

		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwENTITYPARENTMAPPING", new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, Join.INNER_JOIN));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[] { "VCENTER_ID" }, new String[] { "VCENTER_ID" }, Join.INNER_JOIN));

		return DataAccess.get(selQ);
	}

	public DataObject getVCenterMappedEntityOpmDO(Long vcMoid) throws Exception
	{
		// Filters on the vCenter's MOID rather than its VCENTER_ID. The inner ManagedObject join
		// drops entities that have no ManagedObject row.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));

		selQ.addSelectColumn(new Column("ManagedObject", "*"));
		selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));

		Criteria selC = new Criteria(new Column("VwVCENTERPROPS", "MOID"), vcMoid, QueryConstants.EQUAL);
		selQ.setCriteria(selC);

		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[] { "VCENTER_ID" }, new String[] { "VCENTER_ID" }, Join.INNER_JOIN));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[] { "MOID" }, new String[] { "MOID" }, Join.INNER_JOIN));

		return DataAccess.get(selQ);
	}

	public static Map<Long, String> getVCenterMONamesInfo()
	{
		// Stays the immutable EMPTY_MAP when no vCenter is found or the query throws, so callers
		// must not add to the result.
		Map<Long, String> toRet = Collections.EMPTY_MAP;

		try
		{
			SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));

			selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
			selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
			selQ.addSelectColumn(new Column("ManagedObject", "MOID"));

			selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject", new String[] { "MOID" }, new String[] { "MOID" }, Join.INNER_JOIN));
			selQ.addJoin(new Join("ManagedObject", "Node", new String[] { "NAME" }, new String[] { "NAME" }, Join.INNER_JOIN));

			DataObject outputDO = DataAccess.get(selQ);

			if (!outputDO.isEmpty())
			{
				toRet = new HashMap<Long, String>();

				Iterator outputIter = outputDO.getRows("ManagedObject");
				while (outputIter.hasNext())
				{
					Row r = (Row) outputIter.next();

					Long moId = (Long) r.get("MOID");
					String moName = (String) r.get("NAME");

					toRet.put(moId, moName);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return toRet;
	}

	private Long getEntityvCenterId(Long entityId)
	{
		String qry = "SELECT VCENTER_ID FROM VwENTITYMOMAPPING WHERE ENTITY_ID = "
				+ entityId;
		// MODBUtil.executeQuery returns one HashMap per row keyed by column name. The first row's
		// VCENTER_ID is the result, and null means the entity has no mapping row.
		List qryResult = MODBUtil.getInstance().executeQuery(qry);
		if (qryResult.size() != 0)
		{
			HashMap map = (HashMap) qryResult.get(0);
			return (Long) map.get("VCENTER_ID");
		}
		return null;
	}

	public Map getHostSnapshotMapDetails(Long vhostId) throws Exception
	{
		Map toRet = new HashMap(1);
		Long vcId = getEntityvCenterId(vhostId);
		if(vcId == null)
		{
			return toRet;
		}
		return getHostSnapshotMapDetails(vhostId, vcId);
	}

	public Map getHostSnapshotMapDetails(Long vhostId, Long vCenterId) throws Exception
	{
		// Stays empty when the vCenter is not found, because CHILD_LIST is only put once the
		// vCenter row exists. The else branch returns this empty map.
		HashMap tempMap = new HashMap(1);

		DataObject vcDO = getVCenterMOPropsDO(vCenterId);
		if (vcDO != null && !(vcDO.isEmpty()))
		{
			Iterator moIter = vcDO.getRows("ManagedObject");
			// vcName and vcDisp stay null if the vCenter has no ManagedObject row, and those nulls
			// go into the result as they are.
			String vcName = null, vcDisp = null;
			if (moIter.hasNext())
			{
				Row moR = (Row) moIter.next();
				vcName = (String) moR.get("NAME");
				vcDisp = (String) moR.get("DISPLAYNAME");
			}

			// The sub-map list must be stored under CHILD_LIST before the call, because
			// getUpdatedParentMapDetails reads that key as the innermost child list.
			tempMap.put("CHILD_LIST", getHostSubMapDetails(vhostId));
			Map updtMap = getUpdatedParentMapDetails(vhostId, tempMap);
			Map toRet = new HashMap(6);

			toRet.put("NAME", vcName);
			// ENTITY_NAME and DISPLAYNAME both carry the vCenter's DISPLAYNAME, while NAME carries
			// its ManagedObject name.
			toRet.put("ENTITY_NAME", vcDisp);
			toRet.put("ENTITY_TYPE", "vCenter");
			toRet.put("DISPLAYNAME", vcDisp);
			toRet.put("VCENTER_ID", vCenterId);

			List childLists = new ArrayList(1);
			// The vCenter's CHILD_LIST always has exactly one element: the topmost ancestor map
			// returned above.
			childLists.add(updtMap);
			toRet.put("CHILD_LIST", childLists);

			return toRet;
		}
		else
		{
			return tempMap;
		}
	}

	public Map getVMSnapshotMapDetails(Long vmId) throws Exception
	{
		Map toRet = new HashMap(1);
		try
		{

			Long vcId = getEntityvCenterId(vmId);
			if(vcId == null)
			{
				return toRet;
			}
			return getVMSnapshotMapDetails(vmId, vcId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return toRet;
	}

	public Map getVMSnapshotMapDetails(Long vmId, Long vCenterId) throws Exception
	{
		HashMap tempMap = new HashMap(1);

		DataObject vcDO = getVCenterMOPropsDO(vCenterId);
		if (vcDO != null && !(vcDO.isEmpty()))
		{
			Iterator moIter = vcDO.getRows("ManagedObject");
			String vcName = null, vcDisp = null;
			if (moIter.hasNext())
			{
				Row moR = (Row) moIter.next();
				vcName = (String) moR.get("NAME");
				vcDisp = (String) moR.get("DISPLAYNAME");
			}

			// Must be in place before getUpdatedParentMapDetails reads the CHILD_LIST key from
			// tempMap.
			tempMap.put("CHILD_LIST", getVMSubMapDetails(vmId));
			Map updtMap = getUpdatedParentMapDetails(vmId, tempMap);
			Map toRet = new HashMap(6);

			toRet.put("NAME", vcName);
			toRet.put("ENTITY_NAME", vcDisp);
			toRet.put("ENTITY_TYPE", "vCenter");
			toRet.put("DISPLAYNAME", vcDisp);
			toRet.put("VCENTER_ID", vCenterId);

			List childLists = new ArrayList(1);
			childLists.add(updtMap);
			toRet.put("CHILD_LIST", childLists);

			return toRet;
		}
		else
		{
			return tempMap;
		}
	}

	private List getVMSubMapDetails(Long vmId)
	{
		String unionAll = " UNION ALL ";

		// Four selects with the same five columns (ENTITY_NAME, ENTITY_TYPE, NAME, DISPLAYNAME and
		// VCENTER_ID) are needed so UNION ALL can combine them. Each select lists one kind of
		// entity linked to the VM through its map table.
		String datastoreQry = "SELECT ENTITY_NAME, ENTITY_TYPE, NAME, DISPLAYNAME,vwh.VCENTER_ID  FROM VwVMDatastoreMap vwhdm JOIN VwVMProps vwh ON vwhdm.VM_ID=vwh.VM_ID JOIN  VwDATASTOREPROPS vwdp ON vwdp.VDATASTORE_ID=vwhdm.VDATASTORE_ID JOIN VwENTITYMOMAPPING vwe  ON vwdp.VDATASTORE_ID=vwe.ENTITY_ID LEFT JOIN ManagedObject mo ON  mo.MOID=vwe.MOID WHERE vwh.VM_ID = "
				+ vmId;
		String networkQry = "SELECT ENTITY_NAME, ENTITY_TYPE, NAME, DISPLAYNAME,vwh.VCENTER_ID  FROM VwVMNetworkMap vwhnm JOIN VwVMProps vwh ON vwhnm.VM_ID=vwh.VM_ID JOIN  VwNETWORKPROPS vwnp ON vwnp.NETWORK_ID=vwhnm.NETWORK_ID JOIN VwENTITYMOMAPPING vwe  ON vwnp.NETWORK_ID=vwe.ENTITY_ID LEFT JOIN ManagedObject mo ON  mo.MOID=vwe.MOID WHERE vwh.VM_ID = "
				+ vmId;
		String dvpQry = "SELECT ENTITY_NAME, ENTITY_TYPE, NAME, DISPLAYNAME,vwh.VCENTER_ID  FROM VwVMDVPortGroupMap vwhdvpm JOIN VwVMProps vwh ON vwhdvpm.VM_ID=vwh.VM_ID JOIN  VwDVPORTGROUPPROPS vwdvp ON vwdvp.DVPORTGROUP_ID=vwhdvpm.DVPORTGROUP_ID JOIN VwENTITYMOMAPPING vwe  ON vwdvp.DVPORTGROUP_ID=vwe.ENTITY_ID LEFT JOIN ManagedObject mo ON  mo.MOID=vwe.MOID WHERE vwh.VM_ID = "
				+ vmId;
		// The host branch starts from VwHOSTPROPS, so here vwh is the host, and the VM row is used
		// only to find that host through VHOST_ID.
		String hostQry = "SELECT ENTITY_NAME, ENTITY_TYPE, NAME, DISPLAYNAME,vwh.VCENTER_ID  FROM VwHOSTPROPS vwh JOIN VwVMProps vwVM ON vwVM.VHOST_ID=vwh.VHOST_ID JOIN  VwENTITYMOMAPPING vwe ON vwh.VHOST_ID=vwe.ENTITY_ID LEFT JOIN  ManagedObject mo ON mo.MOID=vwe.MOID WHERE vwVM.VM_ID = "
				+ vmId;

		// UNION ALL keeps duplicate rows. Every branch left-joins ManagedObject, so linked
		// entities without an object come back with null NAME and DISPLAYNAME. Each row becomes
		// one map in the returned list.
		String totalQuery = datastoreQry + unionAll + networkQry + unionAll
				+ dvpQry + unionAll + hostQry;
		return MODBUtil.getInstance().executeQuery(totalQuery);
	}

	private Map getEntityPropsForMap(Long entId)
	{

		// The inner join to VwENTITYPARENTMAPPING means an entity without a parent row gives no
		// result. Folder and ManagedObject tables are left-joined, so FOLDER_TYPE, NAME and
		// DISPLAYNAME may be null. FOLDER_TYPE is aliased in quotes so its key in the row map is
		// exactly FOLDER_TYPE.
		String qry = "SELECT vwe.ENTITY_ID, ENTITY_NAME, ENTITY_TYPE, PARENT_ID, FOLDER_TYPE AS \"FOLDER_TYPE\", NAME, DISPLAYNAME, vwe.VCENTER_ID  FROM VwENTITYMOMAPPING  vwe JOIN VwENTITYPARENTMAPPING vwep  ON vwe.ENTITY_ID=vwep.ENTITY_ID LEFT JOIN VwFOLDERPROPS vwf ON vwe.ENTITY_ID=vwf.FOLDER_ID  LEFT JOIN ManagedObject mo ON mo.MOID=vwe.MOID WHERE vwep.ENTITY_ID="
				+ entId;

		List resultList = MODBUtil.getInstance().executeQuery(qry);
		Map toRet = new HashMap();
		// No row gives an empty map with no PARENT_ID key.
		if (resultList.isEmpty())
		{
			return toRet;
		}

		HashMap qryOutput = (HashMap) resultList.get(0);
		toRet.put("ENTITY_TYPE", (String)qryOutput.get("ENTITY_TYPE"));
		toRet.put("ENTITY_NAME", (String)qryOutput.get("ENTITY_NAME"));

		// NAME and DISPLAYNAME are added only when the entity has a ManagedObject, and FOLDER_TYPE
		// only when the entity is a folder.
		if (qryOutput.get("NAME") != null)
		{
			toRet.put("NAME", (String)qryOutput.get("NAME"));
			toRet.put("DISPLAYNAME", (String)qryOutput.get("displayName"));
		}

		if (qryOutput.get("FOLDER_TYPE") != null)
		{
			toRet.put("FOLDER_TYPE", (String)qryOutput.get("FOLDER_TYPE"));
		}

		toRet.put("PARENT_ID", (Long)qryOutput.get("PARENT_ID"));

		return toRet;
	}

	// Walks up the parent chain until an entity is its own parent, wrapping the
	// child list in one map per level; default folders are skipped.
	private Map getUpdatedParentMapDetails(Long childId, HashMap childMaps)
	{
		// toRet holds the most recent map built. It ends as the highest ancestor that is neither a
		// DEFAULT folder nor the self-parented top entity, and stays an empty map if the starting
		// entity is itself the top.
		Map toRet = new HashMap();
		Long entId = childId;
		boolean checkNext = Boolean.TRUE;
		// The innermost list comes from the caller's CHILD_LIST entry and is carried upward one
		// level per pass.
		List oldChildList = (List) childMaps.get("CHILD_LIST");
		int maxCnt = 1;

		do
		{
			boolean isDefFolder = Boolean.FALSE;
			List newChildList = new ArrayList(1);
			// Runs one query per level, starting with the entity itself.
			Map output = getEntityPropsForMap(entId);
			Long parentId = (Long)output.get("PARENT_ID");

			String folderType = null;

			if (output.get("FOLDER_TYPE") != null)
			{
				folderType = (String)output.get("FOLDER_TYPE");
			}

			// A DEFAULT folder gets no map and leaves oldChildList unchanged. Its children
			// therefore pass straight to the next ancestor as if the folder were not there.
			if (folderType != null && folderType.equals("DEFAULT"))
			{
				isDefFolder = Boolean.TRUE;
			}
			else if(!parentId.equals(entId))
			{
				// Each level that is neither a DEFAULT folder nor the top wraps the current child
				// list in a new map. That map, in a one-element list, becomes the child list for
				// the next level up.
				Map childMap = new HashMap(6);
				childMap.put("ENTITY_NAME", (String)output.get("ENTITY_NAME"));
				childMap.put("ENTITY_TYPE", (String)output.get("ENTITY_TYPE"));

				if (output.get("NAME") != null)
				{
					childMap.put("NAME", (String)output.get("NAME"));
					childMap.put("DISPLAYNAME", (String)output.get("displayName"));
				}
				childMap.put("VCENTER_ID", (Long)output.get("VCENTER_ID"));

				childMap.put("CHILD_LIST", oldChildList);
				newChildList.add(childMap);
				toRet = childMap;
			}

			if (!isDefFolder)
			{
				oldChildList = newChildList;
			}

			// An entity whose PARENT_ID equals its own id is the top: it gets no map and ends the
			// loop. Example: 40 has parent 30, 30 has parent 20 (a DEFAULT folder), 20 has parent
			// 10, and 10 has parent 10. The passes build maps for 40 and 30, skip 20, stop at 10,
			// and return the map for 30, whose CHILD_LIST is [map for 40].
			if (parentId.equals(entId))
			{
				checkNext = Boolean.FALSE;
			}

			// Moves up one level, so the next pass looks up the parent.
			entId = parentId;
		}
		while (checkNext);

		return toRet;
	}


	private List getHostSubMapDetails(Long vhostId) {
		String unionAll = " UNION ALL ";
		// Same union as getVMSubMapDetails, built from the host's side. It lists the host's
		// datastores, networks and distributed port groups through their map tables, and the VMs
		// whose VHOST_ID is this host, all with a left-joined ManagedObject.
		String datastoreQry = "SELECT ENTITY_NAME, ENTITY_TYPE, NAME, DISPLAYNAME,vwh.VCENTER_ID  FROM VwHostDatastoreMap vwhdm " +
				"JOIN VwHOSTPROPS vwh ON vwhdm.VHOST_ID=vwh.VHOST_ID JOIN  VwDATASTOREPROPS vwdp ON vwdp.VDATASTORE_ID=vwhdm.VDATASTORE_ID " +
				"JOIN VwENTITYMOMAPPING vwe  ON vwdp.VDATASTORE_ID=vwe.ENTITY_ID " +
				"LEFT JOIN ManagedObject mo ON  mo.MOID=vwe.MOID " +
				"WHERE vwh.VHOST_ID = " + vhostId;

		String networkQry = "SELECT ENTITY_NAME, ENTITY_TYPE, NAME, DISPLAYNAME,vwh.VCENTER_ID  FROM VwHostNetworkMap vwhnm " +
				"JOIN VwHOSTPROPS vwh ON vwhnm.VHOST_ID=vwh.VHOST_ID JOIN  VwNETWORKPROPS vwnp ON vwnp.NETWORK_ID=vwhnm.NETWORK_ID " +
				"JOIN VwENTITYMOMAPPING vwe  ON vwnp.NETWORK_ID=vwe.ENTITY_ID " +
				"LEFT JOIN ManagedObject mo ON  mo.MOID=vwe.MOID " +
				"WHERE vwh.VHOST_ID = " + vhostId;

		String dvpQry = "SELECT ENTITY_NAME, ENTITY_TYPE, NAME, DISPLAYNAME,vwh.VCENTER_ID  FROM VwHostDVPortGroupMap vwhdvpm " +
				"JOIN VwHOSTPROPS vwh ON vwhdvpm.VHOST_ID=vwh.VHOST_ID JOIN  VwDVPORTGROUPPROPS vwdvp ON vwdvp.DVPORTGROUP_ID=vwhdvpm.DVPORTGROUP_ID " +
				"JOIN VwENTITYMOMAPPING vwe  ON vwdvp.DVPORTGROUP_ID=vwe.ENTITY_ID " +
				"LEFT JOIN ManagedObject mo ON  mo.MOID=vwe.MOID " +
				"WHERE vwh.VHOST_ID = " + vhostId;

		String vmQry = "SELECT ENTITY_NAME, ENTITY_TYPE, NAME, DISPLAYNAME,vwh.VCENTER_ID  FROM VwVMProps vwVM " +
				"JOIN VwHOSTPROPS vwh ON vwVM.VHOST_ID=vwh.VHOST_ID " +
				"JOIN  VwENTITYMOMAPPING vwe ON vwVM.VM_ID=vwe.ENTITY_ID " +
				"LEFT JOIN  ManagedObject mo ON mo.MOID=vwe.MOID WHERE vwh.VHOST_ID = " + vhostId;

		String totalQuery = datastoreQry+unionAll+networkQry+unionAll+dvpQry+unionAll+vmQry;
		return MODBUtil.getInstance().executeQuery(totalQuery);
	}

	public void deletevCenterInfo(Long moid) throws Exception
	{
		// Deletes the vCenter properties rows with this MOID. When the server role is 2 and the
		// local delete succeeded, an equal criteria is forwarded to MonitorNotifier with code 378.
		DataAccess.delete(new Criteria(new Column("VwVCENTERPROPS", "MOID"), moid, 0));
		if(NmsUtil.getServerRole() == 2)
		{
			MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("VwVCENTERPROPS", "MOID"), moid, 0),378);
		}
	}

	public DataObject getVmHostListDO() throws Exception
	{
		// Passing null skips the customer filter, so every host is returned.
		return getVmHostListDO(null);
	}

	public DataObject getVmHostListDO(HttpServletRequest request) throws Exception
	{
		// Lists every host with its mapping, ManagedObject, vCenter and TopoObject rows.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));
		selQ.addSelectColumn(new Column("VwHOSTPROPS","*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING","*"));
		selQ.addSelectColumn(new Column("ManagedObject","*"));
		selQ.addSelectColumn(new Column("VwVCENTERPROPS","*"));
		selQ.addSelectColumn(new Column("TopoObject","*"));
		selQ.addJoin(new Join("VwHOSTPROPS","VwENTITYMOMAPPING",new String[]{"VHOST_ID"},new String[]{"ENTITY_ID"},2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},1));
		selQ.addJoin(new Join("VwHOSTPROPS","VwVCENTERPROPS",new String[]{"VCENTER_ID"},new String[]{"VCENTER_ID"},2));
		selQ.addJoin(new Join("ManagedObject","TopoObject",new String[]{"NAME"},new String[]{"NAME"},1));
		// A customer filter is added only when NmsUtil.isMSPCentral is set, a request is given,
		// and its selCustomerID parameter is present and not "-1". The filter joins CustomerInfo
		// on ManagedObject.SITEID = CUSTOMERID and matches CUSTOMERID against that parameter;
		// otherwise the query has no criteria.
		if(NmsUtil.isMSPCentral && request!=null && request.getParameter("selCustomerID")!=null && !request.getParameter("selCustomerID").equals("-1"))
		{
			selQ.addSelectColumn(new Column("CustomerInfo","*"));
			selQ.addJoin(new Join("ManagedObject","CustomerInfo",new String[]{"SITEID"},new String[]{"CUSTOMERID"},2));
			Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"),request.getParameter("selCustomerID"), 0);
			selQ.setCriteria(crit1);
		}
		return DataAccess.get(selQ);
	}

	public DataObject getVCenterListDO() throws Exception
	{
		// A null request means no customer filter, so every vCenter is returned.
		return getVCenterListDO(null);
	}

	public DataObject getVCenterListDO(HttpServletRequest request) throws Exception
	{
		// Every vCenter with its ManagedObject and TopoObject rows, with the same optional
		// customer filter as getVmHostListDO.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
		selQ.addSelectColumn(new Column("VwVCENTERPROPS","*"));
		selQ.addSelectColumn(new Column("ManagedObject","*"));
		selQ.addSelectColumn(new Column("TopoObject","*"));
		selQ.addJoin(new Join("VwVCENTERPROPS","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},2));
		selQ.addJoin(new Join("ManagedObject","TopoObject",new String[]{"NAME"},new String[]{"NAME"},2));
		if(NmsUtil.isMSPCentral && request!=null && request.getParameter("selCustomerID")!=null && !request.getParameter("selCustomerID").equals("-1"))
		{
			selQ.addSelectColumn(new Column("CustomerInfo","*"));
			selQ.addJoin(new Join("ManagedObject","CustomerInfo",new String[]{"SITEID"},new String[]{"CUSTOMERID"},2));
			Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"),request.getParameter("selCustomerID"), 0);
			selQ.setCriteria(crit1);
		}
		return DataAccess.get(selQ);
	}

	public DataObject getDataStoreListDO(HttpServletRequest request) throws Exception
	{
		// Every datastore with its mapping and ManagedObject rows. There is no no-argument
		// overload, so callers pass null to skip the customer filter.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwDATASTOREPROPS"));
		selQ.addSelectColumn(new Column("VwDATASTOREPROPS","*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING","*"));
		selQ.addSelectColumn(new Column("ManagedObject","*"));
		selQ.addJoin(new Join("VwDATASTOREPROPS","VwENTITYMOMAPPING",new String[]{"VDATASTORE_ID"},new String[]{"ENTITY_ID"},2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},1));
		if(NmsUtil.isMSPCentral && request!=null && request.getParameter("selCustomerID")!=null && !request.getParameter("selCustomerID").equals("-1"))
		{
			selQ.addSelectColumn(new Column("CustomerInfo","*"));
			selQ.addJoin(new Join("ManagedObject","CustomerInfo",new String[]{"SITEID"},new String[]{"CUSTOMERID"},2));
			Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"),request.getParameter("selCustomerID"), 0);
			selQ.setCriteria(crit1);
		}
		return DataAccess.get(selQ);
	}

	public DataObject getVmListDO() throws Exception
	{
		// A null request means no customer filter, so every VM is returned.
		return getVmListDO(null);
	}

	public DataObject getVmListDO(HttpServletRequest request) throws Exception
	{
		// Every VM with its mapping, ManagedObject, Node and TopoObject rows, with the same
		// optional customer filter.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwVMProps"));
		selQ.addSelectColumn(new Column("VwVMProps","*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING","*"));
		selQ.addSelectColumn(new Column("ManagedObject","*"));
		selQ.addSelectColumn(new Column("Node","*"));
		selQ.addSelectColumn(new Column("TopoObject","*"));

		selQ.addJoin(new Join("VwVMProps","VwENTITYMOMAPPING",new String[]{"VM_ID"},new String[]{"ENTITY_ID"},2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},2));
		selQ.addJoin(new Join("ManagedObject","Node",new String[]{"NAME"},new String[]{"NAME"},2));
		selQ.addJoin(new Join("ManagedObject","TopoObject",new String[]{"NAME"},new String[]{"NAME"},2));
		if(NmsUtil.isMSPCentral && request!=null && request.getParameter("selCustomerID")!=null && !request.getParameter("selCustomerID").equals("-1"))
		{
			selQ.addSelectColumn(new Column("CustomerInfo","*"));
			selQ.addJoin(new Join("ManagedObject","CustomerInfo",new String[]{"SITEID"},new String[]{"CUSTOMERID"},2));
			Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"),request.getParameter("selCustomerID"), 0);
			selQ.setCriteria(crit1);
		}
		return DataAccess.get(selQ);
	}

	public DataObject getNonOrphanedVmListDO() throws Exception
	{
		// Same VM listing without the customer filter, limited to rows whose IS_ORPHANED flag is
		// false.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwVMProps"));
		selQ.addSelectColumn(new Column("VwVMProps","*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING","*"));
		selQ.addSelectColumn(new Column("ManagedObject","*"));
		selQ.addSelectColumn(new Column("Node","*"));
		selQ.addSelectColumn(new Column("TopoObject","*"));

		selQ.addJoin(new Join("VwVMProps","VwENTITYMOMAPPING",new String[]{"VM_ID"},new String[]{"ENTITY_ID"},2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},2));
		selQ.addJoin(new Join("ManagedObject","Node",new String[]{"NAME"},new String[]{"NAME"},2));
		selQ.addJoin(new Join("ManagedObject","TopoObject",new String[]{"NAME"},new String[]{"NAME"},2));

		Criteria cri = new Criteria(new Column("VwVMProps", "IS_ORPHANED"), Boolean.FALSE, 0);
		selQ.setCriteria(cri);

		return DataAccess.get(selQ);
	}

	public DataObject getvCenterEntitiesParentMapping(Long vCenterId) throws Exception
	{
		// Every entity of one vCenter that has a parent row, with its vCenter and ManagedObject
		// rows.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
		selQ.addSelectColumn(new Column("VwENTITYPARENTMAPPING","*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING","*"));
		selQ.addSelectColumn(new Column("VwVCENTERPROPS","*"));
		selQ.addSelectColumn(new Column("ManagedObject","*"));
		Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING","VCENTER_ID"),vCenterId, 0);
		selQ.setCriteria(selC);
		selQ.addJoin(new Join("VwENTITYMOMAPPING","VwENTITYPARENTMAPPING",new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"},2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING","VwVCENTERPROPS",new String[]{"VCENTER_ID"},new String[]{"VCENTER_ID"},2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},1));
		return DataAccess.get(selQ);
	}

	public List<Long> getvCenterdefFolderIdList(Long vCenterId)throws Exception
	{
		// The only criteria is FOLDER_TYPE equal to "DEFAULT". Folders are joined to the mapping
		// on FOLDER_ID, and the ids of all matching folders are returned.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwFOLDERPROPS"));
		selQ.addSelectColumn(new Column("VwFOLDERPROPS","*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING","*"));

		Criteria selC = new Criteria(new Column("VwFOLDERPROPS","FOLDER_TYPE"),"DEFAULT", 0);

		selQ.setCriteria(selC);
		selQ.addJoin(new Join("VwFOLDERPROPS","VwENTITYMOMAPPING",new String[]{"FOLDER_ID"},new String[]{"ENTITY_ID"},2));
		DataObject dObj = DataAccess.get(selQ);
		if(!dObj.isEmpty())
		{
			List<Long> toRet=new ArrayList<Long>();
			Iterator<Row> doIter =  dObj.getRows("VwFOLDERPROPS");
			Row r = null;
			while(doIter.hasNext())
			{
				r=doIter.next();
				toRet.add((Long)r.get("FOLDER_ID"));
			}
			return toRet;
		}
		else
		{
			// No match gives the immutable Collections.EMPTY_LIST, while a match gives a new
			// ArrayList.
			return Collections.EMPTY_LIST;
		}
	}

	public DataObject getEntityvCenterDO(Long entityId) throws Exception
	{
		// Given an entity id, returns that entity's mapping row and its vCenter properties row.
		// ManagedObject is joined on VwVCENTERPROPS.MOID, so the object returned is the vCenter's
		// own, not the entity's.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING","*"));
		selQ.addSelectColumn(new Column("VwVCENTERPROPS","*"));
		selQ.addSelectColumn(new Column("ManagedObject","*"));
		Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),entityId, 0);
		selQ.setCriteria(selC);
		selQ.addJoin(new Join("VwVCENTERPROPS","VwENTITYMOMAPPING",new String[]{"VCENTER_ID"},new String[]{"VCENTER_ID"},2));
		selQ.addJoin(new Join("VwVCENTERPROPS","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},2));
		return DataAccess.get(selQ);
	}

	public DataObject getDataStoreDOForHost(long hostID) throws Exception
	{
		// Datastores attached to one host through VwHostDatastoreMap. The primitive id is boxed
		// with Long.valueOf for the criteria.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwDATASTOREPROPS"));
		selQ.addSelectColumn(new Column("VwDATASTOREPROPS","*"));
		selQ.addSelectColumn(new Column("VwHostDatastoreMap","*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING","*"));
		selQ.addSelectColumn(new Column("ManagedObject","*"));
		Criteria selC = new Criteria(new Column("VwHostDatastoreMap","VHOST_ID"),Long.valueOf(hostID), 0);
		selQ.setCriteria(selC);
		selQ.addJoin(new Join("VwDATASTOREPROPS","VwHostDatastoreMap",new String[]{"VDATASTORE_ID"},new String[]{"VDATASTORE_ID"},2));
		selQ.addJoin(new Join("VwDATASTOREPROPS","VwENTITYMOMAPPING",new String[]{"VDATASTORE_ID"},new String[]{"ENTITY_ID"},2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},1));
		return DataAccess.get(selQ);
	}

	public DataObject getDataStoreDOForVM(long vmID) throws Exception
	{
		// Datastores used by one VM through VwVMDatastoreMap, with their mapping and ManagedObject
		// rows.
		SelectQuery selQ = new SelectQueryImpl(new Table("VwDATASTOREPROPS"));
		selQ.addSelectColumn(new Column("VwDATASTOREPROPS","*"));
		selQ.addSelectColumn(new Column("VwVMDatastoreMap","*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING","*"));
		selQ.addSelectColumn(new Column("ManagedObject","*"));
		Criteria selC = new Criteria(new Column("VwVMDatastoreMap","VM_ID"),Long.valueOf(vmID), 0);
		selQ.setCriteria(selC);
		selQ.addJoin(new Join("VwDATASTOREPROPS","VwVMDatastoreMap",new String[]{"VDATASTORE_ID"},new String[]{"VDATASTORE_ID"},2));
		selQ.addJoin(new Join("VwDATASTOREPROPS","VwENTITYMOMAPPING",new String[]{"VDATASTORE_ID"},new String[]{"ENTITY_ID"},2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},1));
		return DataAccess.get(selQ);
	}

	public void updateEventSeverity(String eventName, String severity)  throws Exception
	{
		UpdateQueryImpl updateQry = new UpdateQueryImpl("VwEventTemplate");
		Criteria eveCrit = new Criteria(new Column("VwEventTemplate", "EVENT_NAME"), eventName, 0);
		updateQry.setCriteria(eveCrit);
		updateQry.setUpdateColumn("SEVERITY", severity);
		// The old value is read before the update so it can be compared with the new one. The same
		// criteria object serves both the select and the update.
		String prevSev = "";
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("VwEventTemplate"));
			sq.addSelectColumn(new Column("VwEventTemplate","*"));
			sq.setCriteria(eveCrit);
			DataObject dobj = DataAccess.get(sq);
			if(!dobj.isEmpty()){
				Row row = dobj.getRow("VwEventTemplate");
				prevSev = row.get("SEVERITY").toString();
			}
		}
		catch(Exception e){
			// A failed lookup, including a null SEVERITY whose toString throws, leaves prevSev as
			// "". The change is then audited for any non-empty new severity.
			e.printStackTrace();
		}

		DataAccess.update(updateQry);

		// Example: moving a template from one severity to another audits "eventName - <localized
		// success text>", while setting the severity it already has writes no audit. The operation
		// id comes from auditOperations under the editvmeventtemplate key; 3 and "-1" are passed
		// as given.
		if(!prevSev.equals(severity)){
			String desc = eventName + " - " + NmsUtil.GetString("webclient.audit.event.edit.success");
			AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.editvmeventtemplate"), desc,  3, "-1");
		}
	}

	public boolean deleteTemplateEvents(List<String> eventsList) throws Exception
	{
		Criteria delCriteria = null;
		for(String eveName:eventsList)
		{
			Criteria c = new Criteria(new Column("VwEventTemplate", "EVENT_NAME"), eveName, 0);
			if(delCriteria == null)
			{
				delCriteria = c;
			}
			else
			{
				delCriteria = delCriteria.or(c);
			}
		}
		// An empty list builds no criteria and returns false without deleting. Otherwise true is
		// returned once the delete runs, whether or not any row matched.
		if(delCriteria!=null)
		{
			DataAccess.delete(delCriteria);
			return Boolean.TRUE;
		}
		else
		{
			return Boolean.FALSE;
		}
	}

	public boolean dissociateEventsFromDevice(List<String> eventsList,Long vCenterId) throws Exception
	{
		DataObject eventsDO = getSelectedEventsDefDO(eventsList);//List of events need to	be removed from Device
		if(eventsDO!=null && !eventsDO.isEmpty())
		{
			Criteria delCriteria = null;
			for(String eveName:eventsList)
			{
				Criteria eTempCri = new Criteria(new Column("VwEventTemplate", "EVENT_NAME"), eveName, 0);
				// The template DataObject is filtered in memory per name with getRows and a
				// criteria. Names without a template are skipped, and only EVENT_IDs that were
				// found go into the delete.
				Iterator<Row> eventsIter = eventsDO.getRows("VwEventTemplate",eTempCri);
				if(eventsIter.hasNext())
				{
					Row eventRow = eventsIter.next();
					Criteria c = new Criteria(new Column("VwEventMapping", "EVENT_ID"), (Long)eventRow.get("EVENT_ID"), 0);
					if(delCriteria == null)
					{
						delCriteria = c;
					}
					else
					{
						delCriteria = delCriteria.or(c);
					}
				}
			}
			if(delCriteria!=null)
			{
				// The EVENT_ID alternatives are combined with the VCENTER_ID criteria, so the same
				// events' mappings under other vCenters are kept.
				Criteria vcCrit = new Criteria(new Column("VwEventMapping", "VCENTER_ID"), vCenterId, 0);
				DataAccess.delete(delCriteria.and(vcCrit));
				return Boolean.TRUE;

			}
			else
			{
				return Boolean.FALSE;
			}
		}
		else
		{
			// No template matched any of the names, so nothing is deleted.
			return Boolean.FALSE;
		}
	}


    public void updateDeviceEventSeverity(Long vCenterId, String eventName, String severity) throws Exception {
        // Changes severity only in the VwEventMapping row for this event and vCenter. The
        // template's own SEVERITY is left as it is, and no audit entry is written, unlike
        // updateEventSeverity.
        List<String> lst = new ArrayList<String>();
        lst.add(eventName);
        DataObject eventDO = getSelectedEventsDefDO(lst);
        // An unknown event name makes the method do nothing.
        if (eventDO != null && !eventDO.isEmpty()) {
            // getFirstRow picks the first template with that name, and its EVENT_ID drives the
            // update.
            Row eventRow = eventDO.getFirstRow("VwEventTemplate");
            UpdateQueryImpl updateQry = new UpdateQueryImpl("VwEventMapping");
            Criteria eveCrit = new Criteria(new Column("VwEventMapping", "EVENT_ID"), (Long) eventRow.get("EVENT_ID"), 0);
            Criteria vcCrit = new Criteria(new Column("VwEventMapping", "VCENTER_ID"), vCenterId, 0);
            updateQry.setCriteria(eveCrit.and(vcCrit));
            updateQry.setUpdateColumn("SEVERITY", severity);
            DataAccess.update(updateQry);
        }
    }


    public DataObject getSelectedEventsDefDO(List<String> eveNames) throws Exception {
        // Builds an OR of EVENT_NAME criteria over the list. An empty list leaves the criteria
        // null.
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
        selQ.setCriteria(selC);
        return DataAccess.get(selQ);
    }

    public DataObject getvCenterHostRelationsDO(Long vCenterId) throws Exception {
        // Every host of a vCenter with its datastore, network and distributed port-group map rows
        // and the VMs on it, all joined by VHOST_ID with join type 1.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));

        selQ.addSelectColumn(new Column("VwHostDatastoreMap", "*"));
        selQ.addSelectColumn(new Column("VwHostNetworkMap", "*"));
        selQ.addSelectColumn(new Column("VwHostDVPortGroupMap", "*"));
        selQ.addSelectColumn(new Column("VwVMProps", "*"));

        Criteria selC =  new Criteria(new Column("VwHOSTPROPS", "VCENTER_ID"),vCenterId,0);
        selQ.setCriteria(selC);

        selQ.addJoin(new Join("VwHOSTPROPS","VwHostDatastoreMap",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},1));
        selQ.addJoin(new Join("VwHOSTPROPS","VwHostNetworkMap",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},1));
        selQ.addJoin(new Join("VwHOSTPROPS","VwHostDVPortGroupMap",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},1));

        selQ.addJoin(new Join("VwHOSTPROPS","VwVMProps",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},1));

        return DataAccess.get(selQ);
    }


    public DataObject getvCenterVMRelationsDO(Long vCenterId) throws Exception {
        // VM counterpart: every VM of a vCenter with its datastore, network and port-group map
        // rows, joined by VM_ID.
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

    public DataObject getvCenterMappedEntities(Long vCenterId,List<String> entityTypeList) throws Exception {
        // Returns the entities of one vCenter, optionally limited by type. Example: ["HostSystem",
        // "Datastore"] keeps rows whose VCENTER_ID matches and whose ENTITY_TYPE is either of
        // those two. An empty list leaves only the vCenter filter, so every type is returned.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));

        Criteria entCriteria=null;
        Criteria selC =  new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"),vCenterId,0);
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
        selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},1));

        return DataAccess.get(selQ);
    }

    public DataObject getHostRelationsDO(Long hostId) throws Exception {
        // Relations of a single host, using the same tables and joins as
        // getvCenterHostRelationsDO.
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


    public DataObject getVMRelationsDO(Long vmId) throws Exception {
        // Relations of a single VM, using the same tables and joins as getvCenterVMRelationsDO.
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


    public DataObject getVirtualDeviceMODO(String moName) throws Exception {
        // Instance overload of getVirtualDeviceMODO keyed by ManagedObject name. The joins are the
        // same, so the result may hold a mapping row, a vCenter row, or neither.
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

    public static DataObject getHostSystemDetails(long moID) throws Exception {
        // Keyed on the mapping's MOID rather than on ManagedObject, and returns only the mapping
        // and host properties rows.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        Criteria vmCrit = new Criteria(new Column("VwENTITYMOMAPPING", "MOID"), moID, 0);
        selQ.setCriteria(vmCrit);
        selQ.addJoin(new Join("VwENTITYMOMAPPING","VwHOSTPROPS",new String[]{"ENTITY_ID"},new String[]{"VHOST_ID"},2));
        return DataAccess.get(selQ);
    }

    public static DataObject getVirtualMachineMODO(long moID) throws Exception {
        // VM lookup by MOID. The filter is on ManagedObject.MOID, and Node and TopoObject are
        // included.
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

    public static DataObject getClusterDO(long moID) throws Exception {
        // The filter is on VwVCENTERPROPS.MOID, so moID must be a vCenter's MOID, and the result
        // holds every cluster mapped under that vCenter.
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

    public static DataObject getDataCenterDO(long moID) throws Exception {
        // Works like getClusterDO but for datacenters; moID is again the vCenter's MOID.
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


    public DataObject getVMNicPropsDO(String  moName) throws Exception {
        // NICs of the VM whose ManagedObject has this name, reached through VwVMProps and the
        // mapping.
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

    public DataObject getHostNicDO(String moName) throws Exception {
        // Physical NICs of the host whose ManagedObject has this name, reached through VwHOSTPROPS
        // and the mapping.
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

    public static DataObject getVMwareMOEntityDO(Long entId) throws Exception{
        // One entity's mapping row with its ManagedObject row.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        Criteria cri = new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID") , entId, 0);
        selQ.setCriteria(cri);
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        return DataAccess.get(selQ);
    }
    public static void updateEntityMoid(Long vmId,Long moid){
        // Static form of updateEntityMOID that catches and prints any exception instead of
        // throwing. When the local update throws, the forward to MonitorNotifier is skipped as
        // well.
        try {
            UpdateQueryImpl entUpdt=new UpdateQueryImpl("VwENTITYMOMAPPING");
            Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), vmId, 0);
            entUpdt.setCriteria(entCrit);
            entUpdt.setUpdateColumn("MOID", moid);
            DataAccess.update(entUpdt);
            if (NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendUpdateQuery(entUpdt, 378);
            }
        }catch (Exception e){e.printStackTrace();}
    }


    public DataObject getEntityMOvCenterDO(Long eMoid) throws Exception {
        // Reverse of getEntityvCenterDO. Starting from an entity's own MOID, it finds the entity's
        // mapping row, the vCenter it belongs to, and that vCenter's ManagedObject.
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


    public DataObject getAllvCenterEntitiesDO() throws Exception {
        // A null request means no customer filter, so every vCenter is returned.
        return getAllvCenterEntitiesDO(null);
    }

    public DataObject getAllvCenterEntitiesDO(HttpServletRequest request) throws Exception {
        // Every vCenter with its ManagedObject, plus the same optional customer filter used by the
        // list methods above.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        if(NmsUtil.isMSPCentral && request!=null && request.getParameter("selCustomerID")!=null && !request.getParameter("selCustomerID").equals("-1")) {
            selQ.addSelectColumn(new Column("CustomerInfo", "*"));
            selQ.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, 2));
            Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), request.getParameter("selCustomerID"), 0);
            selQ.setCriteria(crit1);
        }
        return DataAccess.get(selQ);
    }

    public DataObject getAllVMwareMOEntitiesDO() throws Exception {
        // A null request means no customer filter, so every mapped entity is returned.
        return getAllVMwareMOEntitiesDO(null);
    }

    public DataObject getAllVMwareMOEntitiesDO(HttpServletRequest request) throws Exception {
        // Every mapped entity with its ManagedObject, plus the same optional customer filter.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},2));
        if(NmsUtil.isMSPCentral && request!=null && request.getParameter("selCustomerID")!=null && !request.getParameter("selCustomerID").equals("-1")) {
            selQ.addSelectColumn(new Column("CustomerInfo", "*"));
            selQ.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, 2));
            Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), request.getParameter("selCustomerID"), 0);
            selQ.setCriteria(crit1);
        }
        return DataAccess.get(selQ);
    }


    public DataObject getAllVMwareNonMOEntitiesDO() throws Exception {
        return getAllVMwareNonMOEntitiesDO(null);
    }

    public DataObject getAllVMwareNonMOEntitiesDO(HttpServletRequest request) throws Exception {
        // Every branch below restricts the result to ENTITY_TYPE "Datastore", and the customer
        // branch adds the CUSTOMERID match on top. Datastore properties and ManagedObject are
        // joined with type 1.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("VwDATASTOREPROPS", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));

        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwDATASTOREPROPS", new String[]{"ENTITY_ID"}, new String[]{"VDATASTORE_ID"}, 1));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));

        // On MSP central, restrict to the customer selected in the request
        if(request != null){
            if(NmsUtil.isMSPCentral) {
                if(request.getParameter("selCustomerID") != null && !request.getParameter("selCustomerID").equals("-1")) {
                    selQ.addSelectColumn(new Column("CustomerInfo", "*"));
                    selQ.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, 2));
                    Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), request.getParameter("selCustomerID"), 0);
                    Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), "Datastore", 0);
                    selQ.setCriteria(selC.and(crit1));
                } else {
                    // Without a selected customer, the criteria is the datastore type alone; the
                    // two branches below set the same criteria.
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
        // Works like getvCenterMappedEntities, with the same type filter rules, and also pulls
        // each entity's Node and TopoObject rows.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("Node", "*"));
        selQ.addSelectColumn(new Column("TopoObject", "*"));

        Criteria entCriteria = null;

        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, 0);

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

        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 1));
        selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 1));

        return DataAccess.get(selQ);
    }

    public boolean updateVCenterDetails(Map serverAboutInfo, Long serverMoid, String discServerType, String moName, int discType) throws Exception {
        // Creates or refreshes the vCenter properties row for the server with this MOID from the
        // about-info map. It reads the keys instanceUuid, osType, build, version, vendor, apiType,
        // apiVersion and productLineId.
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
        // With discType 1, an existing row is left untouched and false is returned. Every other
        // path writes and returns true.
        if(discType == 1 && vcId != null) {
            return Boolean.FALSE;
        }
        else if(discServerType.equals("HostSystem"))
        {
            // For a server of type HostSystem, moName is stored as INSTANCE_UUID instead of the
            // instanceUuid value.
            instUuid = moName;
        }
        if(vcId == null){
            // With no existing row, a new row is added with every about-info field and VCENTER_ID
            // is not set here. When the server role is 2, the added rows are forwarded with
            // MonitorNotifier.sendData and code 378.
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
            if(NmsUtil.getServerRole() == 2){
                MonitorNotifier.sendData(doObj,378);
            }
        }
        else{
            // With an existing row, one update on its VCENTER_ID overwrites the same fields while
            // MOID stays as it is. The update is forwarded when the server role is 2.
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
        // Every datastore entity with its VM map rows, joined on VDATASTORE_ID with type 2.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwDATASTOREPROPS"));
        selQ.addSelectColumn(new Column("VwDATASTOREPROPS", "*"));
        selQ.addSelectColumn(new Column("VwVMDatastoreMap", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));

        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), "Datastore", 0);
        selQ.setCriteria(selC);

        selQ.addJoin(new Join("VwDATASTOREPROPS", "VwENTITYMOMAPPING", new String[]{"VDATASTORE_ID"}, new String[]{"ENTITY_ID"}, 2));
        selQ.addJoin(new Join("VwDATASTOREPROPS", "VwVMDatastoreMap", new String[]{"VDATASTORE_ID"}, new String[]{"VDATASTORE_ID"}, 2));

        return DataAccess.get(selQ);
    }

    public DataObject getAllDatastoreHostMapping() throws DataAccessException {
        // Every datastore entity with its host map rows, joined on VDATASTORE_ID with type 2.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwDATASTOREPROPS"));
        selQ.addSelectColumn(new Column("VwDATASTOREPROPS", "*"));
        selQ.addSelectColumn(new Column("VwHostDatastoreMap", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));

        Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), "Datastore", 0);
        selQ.setCriteria(selC);

        selQ.addJoin(new Join("VwDATASTOREPROPS", "VwENTITYMOMAPPING", new String[]{"VDATASTORE_ID"}, new String[]{"ENTITY_ID"}, 2));
        selQ.addJoin(new Join("VwDATASTOREPROPS", "VwHostDatastoreMap", new String[]{"VDATASTORE_ID"}, new String[]{"VDATASTORE_ID"}, 2));

        return DataAccess.get(selQ);
    }

    public static DataObject getEntityDetailsMODO(Long eMoid) throws Exception {
        // Mapping and ManagedObject rows for an entity given by its MOID. The next overload takes
        // the ManagedObject name instead.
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
        // Graph definitions and poll data templates for one vendor subcategory name, both joined
        // on GRAPHID.
        SelectQuery selQ = new SelectQueryImpl(new Table("VENDORSUBCATEGORYDETAILS"));
        selQ.addSelectColumn(new Column("GRAPHDETAILS", "*"));
        selQ.addSelectColumn(new Column("VENDORSUBCATEGORYDETAILS", "*"));
        selQ.addSelectColumn(new Column("POLLDATATEMPLATE", "*"));

        Criteria selC = new Criteria(new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"), eSubCategName, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VENDORSUBCATEGORYDETAILS", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));
        selQ.addJoin(new Join("VENDORSUBCATEGORYDETAILS", "POLLDATATEMPLATE", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));

        return DataAccess.get(selQ);
    }

    public DataObject getDatastoreMappedVirtualMachineDO(Long vdId) throws Exception {
        // VMs placed on one datastore. Mapping rows are joined to VwVMDatastoreMap and VwVMProps
        // on ENTITY_ID = VM_ID, then filtered on the map's VDATASTORE_ID.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwVMDatastoreMap", "*"));
        selQ.addSelectColumn(new Column("VwVMProps", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("Node", "*"));
        selQ.addSelectColumn(new Column("TopoObject", "*"));

        Criteria vmCrit = new Criteria(new Column("VwVMDatastoreMap", "VDATASTORE_ID"), vdId, 0);
        selQ.setCriteria(vmCrit);

        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVMDatastoreMap", new String[]{"ENTITY_ID"}, new String[]{"VM_ID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVMProps", new String[]{"ENTITY_ID"}, new String[]{"VM_ID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));
        selQ.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 1));
        selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 1));

        return DataAccess.get(selQ);
    }

    public DataObject getDataStoreHostPropsDO(Long vdID) throws Exception {
        // Hosts attached to one datastore, with their mapping and ManagedObject rows.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
        selQ.addSelectColumn(new Column("VwHostDatastoreMap", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));

        Criteria selC = new Criteria(new Column("VwHostDatastoreMap", "VDATASTORE_ID"), vdID, 0);
        selQ.setCriteria(selC);

        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostDatastoreMap", new String[]{"VHOST_ID"}, new String[]{"VHOST_ID"}, 2));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwENTITYMOMAPPING", new String[]{"VHOST_ID"}, new String[]{"ENTITY_ID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));

        return DataAccess.get(selQ);
    }

    public static Map getDataStoreDials(Long vdID) throws Exception {
        Map dataStoreDials =new HashMap();
        // One SQL statement returns, for the datastore, the number of host map rows, the number of
        // VM map rows, and its FREESPACE_MB and CAPACITY_MB. The quoted aliases keep those keys
        // exactly as written in the row map.
        String qry=new StringBuilder().append("SELECT (SELECT COUNT(*) FROM VwHostDatastoreMap WHERE ").append("VDATASTORE_ID").append(" = ").append(vdID).append(" ) as HOST_COUNT").append(",").append("(SELECT COUNT(*) FROM VwVMDatastoreMap WHERE ").append("VDATASTORE_ID").append(" = ").append(vdID).append(" ) as VM_COUNT").append(",").append("FREESPACE_MB").append(" AS \"").append("FREESPACE_MB").append("\"").append(",").append("CAPACITY_MB").append(" AS \"").append("CAPACITY_MB").append("\"").append(" From VwDATASTOREPROPS WHERE ").append("VDATASTORE_ID").append(" = ").append(vdID).toString();
        List qryResult =MODBUtil.getInstance().executeQuery(qry);
        // A datastore without a VwDATASTOREPROPS row returns no row and therefore an empty map.
        if(qryResult.size()!=0){
            HashMap map=(HashMap)qryResult.get(0);
            // The keys of the returned map are localized labels from NmsUtil.GetString, so callers
            // must look values up with the same resource keys.
            dataStoreDials.put(NmsUtil.GetString("webclient.device.vcenter.totalhosts"),map.get("HOST_COUNT"));
            dataStoreDials.put(NmsUtil.GetString("webclient.device.vcenter.totalvms"),map.get("VM_COUNT"));
            Long freeSpace = Long.parseLong(map.get("FREESPACE_MB").toString());
            Long capacity = Long.parseLong(map.get("CAPACITY_MB").toString());
            // Megabytes become whole gigabytes: divide by 1024.0, then round to nearest with
            // halves rounded up. Example: 51712 MB is 50.5 GB and is stored as 51; 102400 MB is
            // stored as 100.
            dataStoreDials.put(NmsUtil.GetString("webclient.datastore.freespacegb"), (Math.round(freeSpace/1024.0)));
            dataStoreDials.put(NmsUtil.GetString("webclient.datastore.capacitygb"), (Math.round(capacity/1024.0)));
        }
        return dataStoreDials;
    }

   public static DataObject getDataStoreSummaryDO(Long vdID) throws DataAccessException {
        // One datastore's properties with its mapping row and ManagedObject.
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
        // The full ManagedObject row for one MOID.
        SelectQuery selQ = new SelectQueryImpl(new Table("ManagedObject"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        Criteria selC = new Criteria(new Column("ManagedObject", "MOID"), moid, 0);
        selQ.setCriteria(selC);
        dObj = DataAccess.get(selQ);
        return dObj;
    }

    public static DataObject getEntityIdsDOForUUIDs(List uuids,List instance_uuids,Long vcenterID) throws Exception {
        DataObject dObj = null;
        // Finds VMs by their UUIDs, together with their mapping rows. Each list is matched on its
        // own, so a row qualifies when its UUID is anywhere in uuids and its INSTANCE_UUID is
        // anywhere in instance_uuids.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwVMProps"));
        selQ.addSelectColumn(new Column("VwVMProps", "*"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        Criteria vcenterCrit = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vcenterID,1);
        Criteria uuidCri=new Criteria(new Column("VwVMProps", "UUID"), uuids.toArray(),8);
        Criteria instance_uuidCri=new Criteria(new Column("VwVMProps", "INSTANCE_UUID"), instance_uuids.toArray(),8);
        // Entities whose MOID marks them as monitoring disabled, unknown or unmapped
        Criteria moidMonitorDisableCrit = new Criteria(new Column("VwENTITYMOMAPPING", "MOID"), Long.valueOf(-3L),0);
        Criteria moidUnknownCrit = new Criteria(new Column("VwENTITYMOMAPPING", "MOID"), Long.valueOf(-4L),0);
        Criteria moidUnMapCrit = new Criteria(new Column("VwENTITYMOMAPPING", "MOID"), Long.valueOf(-5L),0);
        // These MOID alternatives are combined with the UUID and vCenter criteria, so only VMs
        // whose mapping holds one of the three MOIDs come back.
        Criteria moidCriteria = moidMonitorDisableCrit.or(moidUnknownCrit).or(moidUnMapCrit);
        selQ.setCriteria(uuidCri.and(instance_uuidCri).and(vcenterCrit).and(moidCriteria));
        selQ.addJoin(new Join("VwVMProps", "VwENTITYMOMAPPING", new String[]{"VM_ID"}, new String[]{"ENTITY_ID"}, 2));
        dObj = DataAccess.get(selQ);
        return dObj;
    }

    public Long getMoidIFDatastore(String moName) {
        // Returns the MOID of a ManagedObject with TYPE 'VMware-Datastore' and this name, or null
        // when there is none. If several match, the loop keeps the last one.
        Long dsMoid = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuilder moidQuery = new StringBuilder("select MOID from ManagedObject where TYPE='VMware-Datastore' and NAME=?");
            ps = ConnectionPool.getInstance().getPreparedStatement(moidQuery.toString());
            ps.setString(1, moName);
            rs = ps.executeQuery();
            while (rs.next()) {
                // For a SQL NULL MOID, getLong returns 0, so the result is 0 rather than null.
                dsMoid =  rs.getLong(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the ResultSet and statement through OpManagerDBUtil, whether or not the query
            // succeeded.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return dsMoid;
    }

    public boolean isDataStore(String name) {
        // True only when the named ManagedObject has a mapping row of type Datastore. Any
        // exception is printed and gives false.
        boolean isDataStore = false;
        DataObject dObj = null;
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("ManagedObject"));
            selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
            Criteria moCrit = new Criteria(new Column("ManagedObject", "NAME"), name, 0);
            Criteria dataStoreCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), "Datastore", 0);
            selQ.setCriteria(moCrit.and(dataStoreCrit));
            selQ.addJoin(new Join("ManagedObject", "VwENTITYMOMAPPING", new String[] {"MOID"}, new String[] {"MOID"}, 2));
            dObj = DataAccess.get(selQ);
            isDataStore = !dObj.isEmpty();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return isDataStore;
    }

    public List<Long> getvCenterChildCredentials(Long vCenterID) {
        // Reads every CREDENTIAL_ID mapped to one vCenter through a RelationalAPI connection and
        // DataSet. On error, it logs and returns the ids read so far.
        DataSet dataset = null;
        Connection con = null;
        List<Long> childCredentials = new ArrayList<Long>();
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("VwVCenterToChildCredentialMap"));
            selQ.addSelectColumn(new Column("VwVCenterToChildCredentialMap", "CREDENTIAL_ID"));
            Criteria vcenterCrit = new Criteria(new Column("VwVCenterToChildCredentialMap", "VCENTER_ID"), vCenterID, 0);
            selQ.setCriteria(vcenterCrit);
            // The connection is opened here and closed in the finally block together with the
            // DataSet.
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selQ, con);
            if (dataset != null) {
                while (dataset.next()) {
                    childCredentials.add((Long)dataset.getValue("CREDENTIAL_ID"));
                }
            }
        }
        catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while retrieving child credentials DataSet from DB", ex);
        }
        finally {
            try {
                if (dataset != null) {
                    dataset.close();
                }
                if (con != null) {
                    con.close();
                }
            }
            catch (Exception ex) {
                VirtualLogger.printErr(1, "exception while closing dataset and connection object while fetching child credentials", ex);
            }
        }
        return childCredentials;
    }

    public void populatechildCredentialsCache() {
        // Fills the static VMwareConstants.childCredentialsMap with vCenter id to credential
        // names, joining the map table to CredentialManager on the credential id.
        DataSet dataset = null;
        Connection con = null;
        HashMap cdMap = new HashMap();
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("VwVCenterToChildCredentialMap"));
            selQ.addSelectColumn(new Column("VwVCenterToChildCredentialMap", "VCENTER_ID"));
            selQ.addSelectColumn(new Column("CredentialManager", "CREDENTIALNAME"));
            selQ.addJoin(new Join("VwVCenterToChildCredentialMap", "CredentialManager", new String[] {"CREDENTIAL_ID"}, new String[] {"CREDENTIALID"}, 2));
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selQ, con);
            if (dataset != null) {
                while (dataset.next()) {
                    Long vcenter_ID = (Long)dataset.getValue("VCENTER_ID");
                    String credName = (String)dataset.getValue("CREDENTIALNAME");
                    // The map is not cleared first. Each name is appended to the list already held
                    // for that vCenter, or a new list is started for it.
                    if (VMwareConstants.childCredentialsMap.containsKey(vcenter_ID)) {
                        List<String> temp = VMwareConstants.childCredentialsMap.get(vcenter_ID);
                        temp.add(credName);
                        VMwareConstants.childCredentialsMap.put(vcenter_ID, temp);
                        continue;
                    }
                    List<String> newList = new ArrayList<String>();
                    newList.add(credName);
                    VMwareConstants.childCredentialsMap.put(vcenter_ID, newList);
                }
            }
        }
        catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while caching child credentials DataSet from DB", ex);
        }
        finally {
            try {
                if (dataset != null) {
                    dataset.close();
                }
                if (con != null) {
                    con.close();
                }
            }
            catch (Exception ex) {
                VirtualLogger.printErr(1, "exception while closing dataset and connection object while caching child credentials", ex);
            }
        }
    }

    public Map getCredentialIDsForCredNames(List credNames) {
        // Returns two parallel lists under credentialIDs and credentialNames. They are filled row
        // by row, so index i of one matches index i of the other.
        HashMap<String, List> toRet = new HashMap<String, List>();
        String[] credentialTypes = new String[]{"SNMP v1/v2", "SNMP v3", "Windows", "Linux"};
        DataSet dataset = null;
        Connection con = null;
        List<Long> childCredentialsID = new ArrayList<Long>();
        List<String> childCredentialNames = new ArrayList<String>();
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("CredentialManager"));
            selQ.addSelectColumn(new Column("CredentialManager", "CREDENTIALID"));
            selQ.addSelectColumn(new Column("CredentialManager", "CREDENTIALNAME"));
            Criteria credCriteria = new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credNames.toArray(), 8);
            // Only credentials whose TYPE is one of the four listed types are returned, even when
            // their name is in credNames.
            Criteria typeCriteria = new Criteria(new Column("CredentialManager", "TYPE"), credentialTypes, 8);
            Criteria crit = credCriteria.and(typeCriteria);
            selQ.setCriteria(crit);
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selQ, con);
            if (dataset != null) {
                while (dataset.next()) {
                    childCredentialsID.add((Long)dataset.getValue("CREDENTIALID"));
                    childCredentialNames.add((String)dataset.getValue("CREDENTIALNAME"));
                }
            }
        }
        catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while retrieving child credentialsID DataSet from DB", ex);
        }
        finally {
            try {
                if (dataset != null) {
                    dataset.close();
                }
                if (con != null) {
                    con.close();
                }
            }
            catch (Exception ex) {
                VirtualLogger.printErr(1, "exception while closing dataset and connection object while fetching child credentialsID", ex);
            }
        }
        // Both lists are put even after an error, so callers always get both keys, possibly with
        // partial or empty lists.
        toRet.put("credentialIDs", childCredentialsID);
        toRet.put("credentialNames", childCredentialNames);
        return toRet;
    }

    public void addvCenterChildCredentials(Long vCenterID, List<Long> childCredentialsID) {
        // Builds one mapping row per credential id and adds them all with a single DataAccess.add.
        // A failure is logged and nothing is rethrown.
        DataObject doObj = new WritableDataObject();
        try {
            for (Long credID : childCredentialsID) {
                Row row = new Row("VwVCenterToChildCredentialMap");
                row.set("VCENTER_ID", vCenterID);
                row.set("CREDENTIAL_ID", credID);
                doObj.addRow(row);
            }
            DataAccess.add(doObj);
        }
        catch (Exception ex) {
            VirtualLogger.printErr(1, "exception while adding the new credentials in VwVCenterToChildCredentialMap table", ex);
        }
    }

    public void removevCenterChildCredentials(Long vCenterID, List childCredentialsID) {
        try {
            // Deletes, in one call, this vCenter's rows whose CREDENTIAL_ID is in the list. Errors
            // are only logged.
            Criteria vcenter_crit = new Criteria(new Column("VwVCenterToChildCredentialMap", "VCENTER_ID"), vCenterID, 0);
            Criteria credential_crit = new Criteria(new Column("VwVCenterToChildCredentialMap", "CREDENTIAL_ID"), childCredentialsID.toArray(), 8);
            Criteria deleteCrit = vcenter_crit.and(credential_crit);
            DataAccess.delete(deleteCrit);
        }
        catch (Exception ex) {
            VirtualLogger.printErr(1, "exception while adding the removing the credentials in VwVCenterToChildCredentialMap table", ex);
        }
    }

    public static DataObject getMOEntitiesForTreeHierarchy(List entTypes) throws Exception {
        // Entities of the given types with their ManagedObject rows. For VMs, only VM_ID, VHOST_ID
        // and IS_ORPHANED of VwVMProps are selected, joined by ENTITY_ID with type 1.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("VwVMProps", "VM_ID"));
        selQ.addSelectColumn(new Column("VwVMProps", "VHOST_ID"));
        selQ.addSelectColumn(new Column("VwVMProps", "IS_ORPHANED"));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 2));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVMProps", new String[] {"ENTITY_ID"}, new String[] {"VM_ID"}, 1));
        Criteria crit1 = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), entTypes.toArray(), 8);
        selQ.setCriteria(crit1);
        return DataAccess.get(selQ);
    }

    public DataObject getvCenterNICDO(Long vCenterMOId) throws Exception {
        // Physical NICs of every host in the vCenter whose MOID is given, reached through the
        // host's VCENTER_ID.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwPhysicalNicProps"));
        selQ.addSelectColumn(new Column("VwPhysicalNicProps", "*"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        Criteria selC = new Criteria(new Column("VwVCENTERPROPS", "MOID"), vCenterMOId, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwPhysicalNicProps", "VwHOSTPROPS", new String[] {"VHOST_ID"}, new String[] {"VHOST_ID"}, 2));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwVCENTERPROPS", new String[] {"VCENTER_ID"}, new String[] {"VCENTER_ID"}, 2));
        return DataAccess.get(selQ);
    }

    public DataObject getvCenterHBADO(Long vCenterMOId) throws Exception {
        // Bus adapters of every host in the vCenter whose MOID is given.
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        selQ.addSelectColumn(new Column("VwHostBusAdapters", "*"));
        Criteria selC = new Criteria(new Column("VwVCENTERPROPS", "MOID"), vCenterMOId, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwHOSTPROPS", "VwVCENTERPROPS", new String[] {"VCENTER_ID"}, new String[] {"VCENTER_ID"}, 2));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostBusAdapters", new String[] {"VHOST_ID"}, new String[] {"VHOST_ID"}, 2));
        return DataAccess.get(selQ);
    }

    public Map<String, String> getEntityNameVsParentNameForVM(String moName) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap<String, String> toRet = new HashMap<String, String>(2);
        // ManagedObject is joined twice: mo is the entity's own object, and vcmo is the object of
        // the vCenter it belongs to. The query has no ENTITY_TYPE filter.
        String query = "select vw.ENTITY_NAME,vcmo.NAME from VwENTITYMOMAPPING vw inner join ManagedObject mo on vw.MOID=mo.MOID inner join VwVCENTERPROPS vc on vc.VCENTER_ID=vw.VCENTER_ID inner join ManagedObject vcmo on vcmo.MOID=vc.MOID where mo.NAME=?";
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, moName);
            rs = stmt.executeQuery();
            // Only the first row is read, under the keys entityName and parentName; no match gives
            // an empty map.
            if (rs.next()) {
                toRet.put("entityName", rs.getString(1));
                toRet.put("parentName", rs.getString(2));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return toRet;
    }

    public Map getDiskDetailsFromDBForParent(String parentMOName) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map toRet = new HashMap();
        // Selects active PolledData rows of policy VMware-vmPartitionDetails whose REPORTSERVER is
        // the parent name. They are joined through the agent's ManagedObject and mapping to the
        // VM's UUIDs, with deleted graph names left-joined by MOID.
        String query = "select vm.UUID,vm.INSTANCE_UUID,pd.NAME as pdname,pd.AGENT,pd.OID,dmng.NAME as deleteddisk,vw.ENTITY_NAME from PolledData pd inner join ManagedObject mo on pd.AGENT=mo.NAME inner join VwENTITYMOMAPPING vw on mo.MOID=vw.MOID inner join VwVMProps vm on vw.ENTITY_ID=vm.VM_ID left join DeletedMultipleNodeGraphs dmng on mo.MOID=dmng.MOID where pd.ACTIVE='true' and pd.POLICYNAME=? and pd.REPORTSERVER=?";
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, "VMware-vmPartitionDetails");
            stmt.setString(2, parentMOName);
            rs = stmt.executeQuery();
            Map<String, List<String>> uuidVsDiskDetails = new HashMap<String, List<String>>();
            Map<String, String> uuidVsPDKeys = new HashMap<String, String>();
            Map<String, String> uuidVsEntityName = new HashMap<String, String>();
            Map<String, String> uuidVsMOName = new HashMap<String, String>();
            while (rs.next()) {
                // A VM is keyed by its UUID and INSTANCE_UUID concatenated with no separator.
                String vmKey = rs.getString(1) + rs.getString(2);
                String pdName = rs.getString(3);
                String agent = rs.getString(4);
                String oid = rs.getString(5);
                String deletedDisk = rs.getString(6);
                String vmEntityName = rs.getString(7);
                // The key is the tab-separated name, agent and OID; only the first one seen for a
                // given VM and disk is kept.
                String pdKey = pdName + "\t" + agent + "\t" + oid;
                List<String> disks = uuidVsDiskDetails.get(vmKey);
                if (disks == null) {
                    disks = new ArrayList<String>();
                    disks.add(pdName);
                    uuidVsDiskDetails.put(vmKey, disks);
                } else if (disks != null && !disks.contains(pdName)) {
                    disks.add(pdName);
                }
                // Deleted disk names from DeletedMultipleNodeGraphs join the same per-VM list,
                // without duplicates and skipping empty names.
                if (deletedDisk != null && !deletedDisk.equals("") && !disks.contains(deletedDisk)) {
                    disks.add(deletedDisk);
                }
                if (uuidVsPDKeys.get(vmKey + pdName) == null) {
                    uuidVsPDKeys.put(vmKey + pdName, pdKey);
                }
                if (uuidVsEntityName.get(vmKey) == null) {
                    uuidVsEntityName.put(vmKey, vmEntityName);
                }
                if (uuidVsMOName.get(vmKey) == null) {
                    uuidVsMOName.put(vmKey, agent);
                }
            }
            // Example: rows for VM key u1i1 with disks C: and D: and a deleted disk E: give
            // diskDetails {u1i1=[C:, D:, E:]} and vmToPDKeys {u1i1C:=C:\tagent\toid, ...}.
            // uuidVsEntityName and uuidVsMOName hold the first entity name and agent seen for
            // u1i1. The four maps are put only after the loop ends, so an error returns an empty
            // map.
            toRet.put("diskDetails", uuidVsDiskDetails);
            toRet.put("vmToPDKeys", uuidVsPDKeys);
            toRet.put("uuidVsEntityName", uuidVsEntityName);
            toRet.put("uuidVsMOName", uuidVsMOName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return toRet;
    }

    public DataObject getCredentialDOForCredentialID(Long id) throws Exception {
        // Maps a credential id to the ManagedObjects that use it. VICredential is joined to
        // VICredentialMap on CRED_ID = CREDENTIALID, then to ManagedObject by MOID.
        SelectQuery selQ = new SelectQueryImpl(new Table("VICredential"));
        selQ.addSelectColumn(new Column("VICredential", "CRED_ID"));
        selQ.addSelectColumn(new Column("VICredentialMap", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "MOID"));
        selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
        selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
        Criteria criteria = new Criteria(new Column("VICredential", "CRED_ID"), id, 0);
        selQ.addJoin(new Join("VICredential", "VICredentialMap", new String[] {"CRED_ID"}, new String[] {"CREDENTIALID"}, 2));
        selQ.addJoin(new Join("VICredentialMap", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 2));
        selQ.setCriteria(criteria);
        return DataAccess.get(selQ);
    }

    public boolean isParent(String moName) throws Exception {
        // True when the named ManagedObject has a VwVCENTERPROPS row with the same MOID. Unlike
        // isDataStore, database errors propagate to the caller.
        SelectQuery selQ = new SelectQueryImpl(new Table("ManagedObject"));
        selQ.addSelectColumn(new Column("ManagedObject", "MOID"));
        selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
        selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "VCENTER_ID"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "MOID"));
        Criteria selC = new Criteria(new Column("ManagedObject", "NAME"), moName, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("ManagedObject", "VwVCENTERPROPS", new String[] {"MOID"}, new String[] {"MOID"}, 2));
        DataObject parentDO = DataAccess.get(selQ);
        return parentDO != null && !parentDO.isEmpty();
    }
}
