package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VMwareDBUtil
{
	/**
	 * Loads every datastore of one vCenter. It also fetches the related hosts, VMs, extents,
	 * parents and managed objects in a single DataObject.
	 */
	public DataObject getVCenterDatastorePropsDO(Long vCenterId) throws Exception
	{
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

		// The inner joins keep only datastores mapped to the given vCenter. The criterion filters
		// on the mapping table's VCENTER_ID.
		selQ.addJoin(new Join("VwDATASTOREPROPS", "VwENTITYMOMAPPING", new String[] { "VDATASTORE_ID" }, new String[] { "ENTITY_ID" }, Join.INNER_JOIN));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[] { "VCENTER_ID" }, new String[] { "VCENTER_ID" }, Join.INNER_JOIN));

		// The left joins keep datastores that have no parent, host, VM, extent or managed object
		// yet.
		selQ.addJoin(new Join("VwDATASTOREPROPS", "VwENTITYPARENTMAPPING", new String[] { "VDATASTORE_ID" }, new String[] { "ENTITY_ID" }, Join.LEFT_JOIN));

		selQ.addJoin(new Join("VwDATASTOREPROPS", "VwHostDatastoreMap", new String[] { "VDATASTORE_ID" }, new String[] { "VDATASTORE_ID" }, Join.LEFT_JOIN));
		selQ.addJoin(new Join("VwDATASTOREPROPS", "VwVMDatastoreMap", new String[] { "VDATASTORE_ID" }, new String[] { "VDATASTORE_ID" }, Join.LEFT_JOIN));
		selQ.addJoin(new Join("VwDATASTOREPROPS", "VwDatastoreExtents", new String[] { "VDATASTORE_ID" }, new String[] { "VDATASTORE_ID" }, Join.LEFT_JOIN));

		selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[] { "MOID" }, new String[] { "MOID" }, Join.LEFT_JOIN));

		return DataAccess.get(selQ);
	}

	public DataObject getVCenterNetworkPropsDO(Long vCenterId) throws Exception
	{
		SelectQuery selQ = new SelectQueryImpl(new Table("VwNETWORKPROPS"));

		selQ.addSelectColumn(new Column("VwNETWORKPROPS", "*"));
		selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));

		selQ.addSelectColumn(new Column("VwHostNetworkMap", "*"));
		selQ.addSelectColumn(new Column("VwVMNetworkMap", "*"));

		Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, QueryConstants.EQUAL);
		selQ.setCriteria(selC);

		// The inner join restricts results to networks mapped to this vCenter. The left joins keep
		// networks with no host or VM attached.
		selQ.addJoin(new Join("VwNETWORKPROPS", "VwENTITYMOMAPPING", new String[] { "NETWORK_ID" }, new String[] { "ENTITY_ID" }, Join.INNER_JOIN));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[] { "VCENTER_ID" }, new String[] { "VCENTER_ID" }, Join.INNER_JOIN));
		selQ.addJoin(new Join("VwNETWORKPROPS", "VwHostNetworkMap", new String[] { "NETWORK_ID" }, new String[] { "NETWORK_ID" }, Join.LEFT_JOIN));
		selQ.addJoin(new Join("VwNETWORKPROPS", "VwVMNetworkMap", new String[] { "NETWORK_ID" }, new String[] { "NETWORK_ID" }, Join.LEFT_JOIN));

		return DataAccess.get(selQ);
	}

	public DataObject getVCenterDVSwitchPropsDO(Long vCenterId) throws Exception
	{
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
		SelectQuery selQ = new SelectQueryImpl(new Table("VwDVPORTGROUPPROPS"));

		selQ.addSelectColumn(new Column("VwDVPORTGROUPPROPS", "*"));
		selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));

		selQ.addSelectColumn(new Column("VwHostDVPortGroupMap", "*"));
		selQ.addSelectColumn(new Column("VwVMDVPortGroupMap", "*"));

		Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING", "VCENTER_ID"), vCenterId, QueryConstants.EQUAL);
		selQ.setCriteria(selC);

		// DV port groups without host or VM mappings are still returned because of the left joins.
		selQ.addJoin(new Join("VwDVPORTGROUPPROPS", "VwENTITYMOMAPPING", new String[] { "DVPORTGROUP_ID" }, new String[] { "ENTITY_ID" }, Join.INNER_JOIN));
		selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVCENTERPROPS", new String[] { "VCENTER_ID" }, new String[] { "VCENTER_ID" }, Join.INNER_JOIN));

		selQ.addJoin(new Join("VwDVPORTGROUPPROPS", "VwHostDVPortGroupMap", new String[] { "DVPORTGROUP_ID" }, new String[] { "DVPORTGROUP_ID" }, Join.LEFT_JOIN));
		selQ.addJoin(new Join("VwDVPORTGROUPPROPS", "VwVMDVPortGroupMap", new String[] { "DVPORTGROUP_ID" }, new String[] { "DVPORTGROUP_ID" }, Join.LEFT_JOIN));

		return DataAccess.get(selQ);
	}

	/**
	 * Only entities that have a parent mapping row are returned, because that join is inner.
	 */
	public DataObject getEntityVsParentDO(Long vCenterId) throws Exception
	{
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

	/**
	 * The filter is on the vCenter's MOID, not its id. Entities without a managed object are
	 * excluded by the inner join.
	 */
	public DataObject getVCenterMappedEntityOpmDO(Long vcMoid) throws Exception
	{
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

	/**
	 * Maps vCenter MOID to its managed object name. On no rows or any failure the immutable
	 * Collections.EMPTY_MAP is returned, so callers must not add to the result.
	 */
	public static Map<Long, String> getVCenterMONamesInfo()
	{
		Map<Long, String> toRet = Collections.EMPTY_MAP;

		try
		{
			SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));

			selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
			selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
			selQ.addSelectColumn(new Column("ManagedObject", "MOID"));

			selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject", new String[] { "MOID" }, new String[] { "MOID" }, Join.INNER_JOIN));
			// The inner join to Node by NAME drops vCenters that have no Node row with the same
			// name.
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

	/**
	 * Returns the vCenter of the first mapping row for the entity, or null if the entity is not
	 * mapped.
	 */
	private Long getEntityvCenterId(Long entityId)
	{
		String qry = "SELECT VCENTER_ID FROM VwENTITYMOMAPPING WHERE ENTITY_ID = "
				+ entityId;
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

	/**
	 * Same shape as the VM snapshot map, but rooted at a host. The host's own sub-details come
	 * from getHostSubMapDetails.
	 */
	public Map getHostSnapshotMapDetails(Long vhostId, Long vCenterId) throws Exception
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

			tempMap.put("CHILD_LIST", getHostSubMapDetails(vhostId));
			Map updtMap = getUpdatedParentMapDetails(vhostId, tempMap);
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

	/**
	 * Unlike the host variant, failures here are printed and an empty map is returned instead of
	 * being thrown.
	 */
	public Map getVMSnapshotMapDetails(Long vmId) throws Exception
	{
		Map toRet = new HashMap(1);
		try
		{

			// No vCenter mapping for the VM means an empty map, not an exception.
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

	/**
	 * Wraps the VM's ancestor chain in a top-level vCenter node. If the vCenter has no stored
	 * properties, only the raw sub-details under CHILD_LIST are returned, without any vCenter or
	 * ancestor levels.
	 */
	public Map getVMSnapshotMapDetails(Long vmId, Long vCenterId) throws Exception
	{
		HashMap tempMap = new HashMap(1);

		DataObject vcDO = getVCenterMOPropsDO(vCenterId);
		if (vcDO != null && !(vcDO.isEmpty()))
		{
			// Only the first ManagedObject row supplies the vCenter name and display name. Both
			// stay null if there is none.
			Iterator moIter = vcDO.getRows("ManagedObject");
			String vcName = null, vcDisp = null;
			if (moIter.hasNext())
			{
				Row moR = (Row) moIter.next();
				vcName = (String) moR.get("NAME");
				vcDisp = (String) moR.get("DISPLAYNAME");
			}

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

	/**
	 * Collects everything the VM touches (datastores, networks, DV port groups and its host) as
	 * one flat list of row maps. These rows become the innermost CHILD_LIST.
	 */
	private List getVMSubMapDetails(Long vmId)
	{
		String unionAll = " UNION ALL ";

		String datastoreQry = "SELECT ENTITY_NAME, ENTITY_TYPE, NAME, DISPLAYNAME,vwh.VCENTER_ID  FROM VwVMDatastoreMap vwhdm JOIN VwVMProps vwh ON vwhdm.VM_ID=vwh.VM_ID JOIN  VwDATASTOREPROPS vwdp ON vwdp.VDATASTORE_ID=vwhdm.VDATASTORE_ID JOIN VwENTITYMOMAPPING vwe  ON vwdp.VDATASTORE_ID=vwe.ENTITY_ID LEFT JOIN ManagedObject mo ON  mo.MOID=vwe.MOID WHERE vwh.VM_ID = "
				+ vmId;
		String networkQry = "SELECT ENTITY_NAME, ENTITY_TYPE, NAME, DISPLAYNAME,vwh.VCENTER_ID  FROM VwVMNetworkMap vwhnm JOIN VwVMProps vwh ON vwhnm.VM_ID=vwh.VM_ID JOIN  VwNETWORKPROPS vwnp ON vwnp.NETWORK_ID=vwhnm.NETWORK_ID JOIN VwENTITYMOMAPPING vwe  ON vwnp.NETWORK_ID=vwe.ENTITY_ID LEFT JOIN ManagedObject mo ON  mo.MOID=vwe.MOID WHERE vwh.VM_ID = "
				+ vmId;
		String dvpQry = "SELECT ENTITY_NAME, ENTITY_TYPE, NAME, DISPLAYNAME,vwh.VCENTER_ID  FROM VwVMDVPortGroupMap vwhdvpm JOIN VwVMProps vwh ON vwhdvpm.VM_ID=vwh.VM_ID JOIN  VwDVPORTGROUPPROPS vwdvp ON vwdvp.DVPORTGROUP_ID=vwhdvpm.DVPORTGROUP_ID JOIN VwENTITYMOMAPPING vwe  ON vwdvp.DVPORTGROUP_ID=vwe.ENTITY_ID LEFT JOIN ManagedObject mo ON  mo.MOID=vwe.MOID WHERE vwh.VM_ID = "
				+ vmId;
		String hostQry = "SELECT ENTITY_NAME, ENTITY_TYPE, NAME, DISPLAYNAME,vwh.VCENTER_ID  FROM VwHOSTPROPS vwh JOIN VwVMProps vwVM ON vwVM.VHOST_ID=vwh.VHOST_ID JOIN  VwENTITYMOMAPPING vwe ON vwh.VHOST_ID=vwe.ENTITY_ID LEFT JOIN  ManagedObject mo ON mo.MOID=vwe.MOID WHERE vwVM.VM_ID = "
				+ vmId;

		// UNION ALL needs the four selects to return the same columns in the same order. Keep
		// ENTITY_NAME, ENTITY_TYPE, NAME, DISPLAYNAME, VCENTER_ID aligned in all of them when
		// editing one. Duplicates are kept.
		String totalQuery = datastoreQry + unionAll + networkQry + unionAll
				+ dvpQry + unionAll + hostQry;
		return MODBUtil.getInstance().executeQuery(totalQuery);
	}

	private Map getEntityPropsForMap(Long entId)
	{

		// Reads one entity's own row plus its parent id. The LEFT joins keep entities that are not
		// folders or have no managed object, leaving FOLDER_TYPE or NAME null.
		String qry = "SELECT vwe.ENTITY_ID, ENTITY_NAME, ENTITY_TYPE, PARENT_ID, FOLDER_TYPE AS \"FOLDER_TYPE\", NAME, DISPLAYNAME, vwe.VCENTER_ID  FROM VwENTITYMOMAPPING  vwe JOIN VwENTITYPARENTMAPPING vwep  ON vwe.ENTITY_ID=vwep.ENTITY_ID LEFT JOIN VwFOLDERPROPS vwf ON vwe.ENTITY_ID=vwf.FOLDER_ID  LEFT JOIN ManagedObject mo ON mo.MOID=vwe.MOID WHERE vwep.ENTITY_ID="
				+ entId;

		List resultList = MODBUtil.getInstance().executeQuery(qry);
		Map toRet = new HashMap();
		// An unknown id yields an empty map, so the caller gets no PARENT_ID.
		if (resultList.isEmpty())
		{
			return toRet;
		}

		// Only the first matching row is used if the parent mapping has several.
		HashMap qryOutput = (HashMap) resultList.get(0);
		toRet.put("ENTITY_TYPE", (String)qryOutput.get("ENTITY_TYPE"));
		toRet.put("ENTITY_NAME", (String)qryOutput.get("ENTITY_NAME"));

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
		Map toRet = new HashMap();
		Long entId = childId;
		boolean checkNext = Boolean.TRUE;
		List oldChildList = (List) childMaps.get("CHILD_LIST");
		int maxCnt = 1;

		// Ends only when an entity reports itself as its parent. Entity ids should therefore
		// resolve to a chain that reaches such a root.
		do
		{
			boolean isDefFolder = Boolean.FALSE;
			List newChildList = new ArrayList(1);
			Map output = getEntityPropsForMap(entId);
			Long parentId = (Long)output.get("PARENT_ID");

			String folderType = null;

			if (output.get("FOLDER_TYPE") != null)
			{
				folderType = (String)output.get("FOLDER_TYPE");
			}

			// A DEFAULT folder adds no level. Its children carry over to the next real ancestor
			// because oldChildList is left unchanged below.
			if (folderType != null && folderType.equals("DEFAULT"))
			{
				isDefFolder = Boolean.TRUE;
			}
			else if(!parentId.equals(entId))
			{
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
				// Only non-skipped, non-root levels update toRet. It always holds the highest
				// level built so far.
				toRet = childMap;
			}

			// Skipping this reassignment for default folders is what lets their contents attach to
			// the folder's parent.
			if (!isDefFolder)
			{
				oldChildList = newChildList;
			}

			if (parentId.equals(entId))
			{
				checkNext = Boolean.FALSE;
			}

			// Steps one level up. Nothing tracks visited ids, so only the self-parent check ends
			// the walk.
			entId = parentId;
		}
		while (checkNext);

		return toRet;
	}

}
