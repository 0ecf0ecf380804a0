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

/**
 * Queries the VMware inventory and OpManager database tables: lookups of virtual
 * machines, hosts and devices by name, ID or UUID, plus helpers for custom field
 * IDs and the OPM-DEVICE list.
 */
public class VMwareDBUtil {

    static Map auditOperations = OpManagerServerUtil.auditOperations;

	private static VMwareDBUtil dbUtil = null;
	
	/**
	 * Creates the shared instance on first use. The class holds no per-instance state, so the
	 * instance only gives access to the non-static lookups.
	 */
	public static VMwareDBUtil getInstance() {
		if(dbUtil==null) {
			synchronized (VMwareDBUtil.class) {
				// The null check is repeated inside the lock so that two threads passing the outer
				// check together still share the one instance made by whichever enters first.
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
			// The join chain goes from vCenter properties to the managed object by MOID, then to
			// the node by NAME. The criteria on the managed object name only narrows results once
			// both joins are in place.
			selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 2));
			selQ.addJoin(new Join("ManagedObject", "Node", new String[] {"NAME"}, new String[] {"NAME"}, 2));
			
			final DataObject outputDO = DataAccess.get(selQ);
			if(outputDO.isEmpty()){
				return null;
			}
			final Iterator outputIter = outputDO.getRows("Node");
			if(!outputIter.hasNext()){
				return null;
			}
			// Only the first Node row is read. If several managed objects share serverMO, which
			// DNS name comes back depends on row order.
			ipAddress = (String)((Row)outputIter.next()).get("DNSNAME");
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
		return ipAddress;
	}
	
	/* Retrieves the MO name of the node with the given DNS name */
	public static String getMONamefromDNS(String hostDNS){
		String moName = "";
		try {
			final SelectQuery selQ = new SelectQueryImpl(new Table("Node"));
			selQ.addSelectColumn(new Column("Node", "NAME"));
			selQ.addSelectColumn(new Column("Node", "OWNERNAME"));
			final Criteria crit = new Criteria(new Column("Node", "DNSNAME"), hostDNS, 0);
			selQ.setCriteria(crit);
			final DataObject dObj = DataAccess.get(selQ);
			if(dObj != null && !dObj.isEmpty()){
				// getRow returns the first Node row, so duplicate DNS names resolve to just one MO
				// name.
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
		String entityName = "";
		try {
		final SelectQuery sel = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
		sel.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_ID"));
		sel.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_NAME"));
		final Criteria crit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), refId, 0);
		sel.setCriteria(crit);
		
		
		final DataObject entityDO = DataAccess.get(sel);
		
		
		// A non-null DataObject can still hold no rows. In that case nameRow is null and the empty
		// default is kept.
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

	/**
	 * Returns every VM mapped to the host vhId, with the same join layout as getVirtualMachineDO.
	 * The filter is on VwVMProps.VHOST_ID, not on the mapping entity.
	 */
	public static DataObject getVHostMappedVirtualMachineDO(final Long vhId) throws Exception{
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
	
	/**
	 * Same as the host variant, but filters VMs on VwVMProps.VCENTER_ID, so one call returns all
	 * VMs of that vCenter.
	 */
	public static DataObject getVCenterMappedVirtualMachineDO(final Long vcId) throws Exception{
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
	
	/**
	 * Here ENTITY_ID is matched to VHOST_ID in VwHOSTPROPS, so host and VM entities share the
	 * mapping table and differ only in the props table joined.
	 */
	public static DataObject getHostSystemDO(final Long vhId) throws Exception{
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
	
	/**
	 * Returns every host of the vCenter vcId, with the same joins as getHostSystemDO.
	 */
	public static DataObject getVCenterMappedVHostDO(final Long vcId) throws Exception{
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
	
	/**
	 * This query starts from ManagedObject, so the device is found by MOID. The mapping and
	 * vCenter rows are joined with a different join type from Node and TopoObject, so they may be
	 * missing for a device that is not a vCenter entity.
	 */
	public static DataObject getVirtualDeviceMODO(final Long moid) throws Exception{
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
	
	/**
	 * All four joins use the same type here, unlike the ID-based lookup. A VM missing its Node or
	 * TopoObject row is therefore not returned by name.
	 */
	public static DataObject getVirtualMachineMODO(final String moName) throws Exception{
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

	/**
	 * Never throws. Returns Collections.EMPTY_MAP, which is immutable, when nothing matches or on
	 * error. Otherwise it returns a mutable map with up to four keys: ENTITY_NAME, UUID,
	 * INSTANCE_UUID and MANAGED.
	 */
	public static Map getVMwareVMUniqueProps(final String moName) {
		try {
			final DataObject vmDO = getVirtualMachineMODO(moName);
			if(vmDO.isEmpty()) {
				return Collections.EMPTY_MAP;
			}
			Map toRet = Collections.EMPTY_MAP;
			final Iterator iter = vmDO.getRows("VwENTITYMOMAPPING");
			if(iter.hasNext()) {
				// Only the first mapping row is used. The UUID and MANAGED keys are added only
				// when their rows are present in the DataObject.
				toRet = new HashMap(4);
				final Row r = (Row)iter.next();
				toRet.put("ENTITY_NAME", (String)r.get("ENTITY_NAME"));
				
				final Iterator iter1 = vmDO.getRows("VwVMProps");
				if(iter1.hasNext()) {
					final Row r1 = (Row)iter1.next();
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
			final SelectQuery sel = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
			sel.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_ID"));
			sel.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"));
			sel.addSelectColumn(new Column("VwENTITYMOMAPPING", "MOID"));
			sel.addSelectColumn(new Column("ManagedObject", "NAME"));
			sel.addSelectColumn(new Column("ManagedObject", "MOID"));
			sel.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
			sel.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 2));
			final Criteria crit1 = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterID, 0);
			// The whole list is passed as an array for a single criterion. inCondition must not be
			// null, or the NullPointerException is caught and an empty map is returned.
			final Criteria crit2 = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), inCondition.toArray(), 8);
			sel.setCriteria(crit1.and(crit2));
			
			
			final DataObject entityDO = DataAccess.get(sel);
			if(entityDO != null){
				final Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
				while(entityIter.hasNext()){
					final Row vwMoMap = entityIter.next();
					// Fetches the ManagedObject row joined to this mapping row. Mapping rows
					// without one are skipped.
					final Row moRow = entityDO.getRow("ManagedObject", vwMoMap);
					if(moRow != null){
						moNameVsRefid.put((String) moRow.get("NAME"), (String)vwMoMap.get("ENTITY_REFID"));
					}
				}
			}
			
			
		} catch (final Exception e) {
			e.printStackTrace();
		}
		
		return moNameVsRefid;
	}
	
	/**
	 * Returns the ID from RelationshipTable for the custom field named customFieldTagCreated, or
	 * -1 when it is unknown or the query fails. With several relationship rows, only the first is
	 * used.
	 */
	public static int getUfId(final String customFieldTagCreated){
		int ufId = -1;
		try {
			final SelectQuery selQ = new SelectQueryImpl(new Table("CustomFieldsDefinition"));
			selQ.addSelectColumn(new Column("RelationshipTable", "CUSTOMFIELDID"));
			selQ.addSelectColumn(new Column("RelationshipTable", "ID"));
			selQ.addJoin(new Join("CustomFieldsDefinition", "RelationshipTable", new String[] {"CUSTOMFIELDID"}, new String[] {"CUSTOMFIELDID"}, 2));
			final Criteria critQ = new Criteria(new Column("CustomFieldsDefinition", "FIELDNAME"), customFieldTagCreated, 0);
			selQ.setCriteria(critQ);
			final DataObject entDo = DataAccess.get(selQ);
			if(entDo != null){
				final Row ufIDRow = entDo.getRow("RelationshipTable");
				if(ufIDRow != null){
					// The cast assumes ID is stored as an Integer. Any other type throws
					// ClassCastException, which is caught, and -1 is returned.
					ufId = (Integer) ufIDRow.get("ID");
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return ufId;
	}
	
	/**
	 * Returns the CUSTOMFIELDID for the field name, or -1 when it is not found or on error. This
	 * is separate from getUfId, which returns the relationship ID instead.
	 */
	public static int getCustomFieldId(final String customFieldTagCreated){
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
	
	/**
	 * Reads NAME for every OpManagerObject whose VIRTUALTYPE is OPM-DEVICE, using a bound
	 * parameter. On a query error, the names read so far are still returned.
	 */
	public List getOPMDEVICEList(){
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
			VirtualLogger.printErr(1,"Exception while retrieving opm-device list details from opmanagerobject" ,ex);
		}finally{
			// Only the ResultSet is closed here. The PreparedStatement comes from ConnectionPool
			// and is left as the pool handed it out.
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

	/**
	 * Matches a VM only when vCenter, UUID and instance UUID all agree, so a clone with a
	 * different instance UUID is not confused with its source. No TopoObject columns are selected.
	 */
	public static DataObject getVirtualMachineMODO(final Long vcId, final String uuid, final String iUuid) throws Exception{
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
	
}
