package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class VMwareDBUtil
{

	static Map auditOperations = OpManagerServerUtil.auditOperations;

	/**
	 * Lists the datastores, networks, DV port groups and VMs tied to one host, each with its
	 * managed-object name where one exists. The LEFT JOIN keeps entities that have no
	 * ManagedObject row.
	 */
	private List getHostSubMapDetails(Long vhostId) {
		// vhostId is concatenated straight into the SQL text. A null id yields "VHOST_ID = null",
		// which matches no rows.
		String unionAll = " UNION ALL ";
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

		// The four selects must keep the same five columns in the same order for UNION ALL to
		// accept them. UNION ALL keeps duplicates, so an entity reached through two maps appears
		// twice.
		String totalQuery = datastoreQry+unionAll+networkQry+unionAll+dvpQry+unionAll+vmQry;
		return MODBUtil.getInstance().executeQuery(totalQuery);
	}

	public void deletevCenterInfo(Long moid) throws Exception
	{
		DataAccess.delete(new Criteria(new Column("VwVCENTERPROPS", "MOID"), moid, 0));
		// The local row is always deleted. Only when the server role is 2 is the same criteria
		// also sent on through MonitorNotifier.
		if(NmsUtil.getServerRole() == 2)
		{
			MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("VwVCENTERPROPS", "MOID"), moid, 0),378);
		}
	}

	public DataObject getVmHostListDO() throws Exception
	{
		return getVmHostListDO(null);
	}

	/**
	 * Join type 2 requires a matching row, while type 1 keeps the host even without a
	 * ManagedObject or TopoObject. So a host lacking an entity mapping or vCenter row is left out.
	 */
	public DataObject getVmHostListDO(HttpServletRequest request) throws Exception
	{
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
		// Customer filtering applies only on an MSP central server with a selCustomerID other than
		// "-1". Otherwise all hosts are returned, and a null request always takes this path.
		if(NmsUtil.isMSPCentral && request!=null && request.getParameter("selCustomerID")!=null && !request.getParameter("selCustomerID").equals("-1"))
		{
			selQ.addSelectColumn(new Column("CustomerInfo","*"));
			selQ.addJoin(new Join("ManagedObject","CustomerInfo",new String[]{"SITEID"},new String[]{"CUSTOMERID"},2));
			Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"),request.getParameter("selCustomerID"), 0);
			// setCriteria replaces any earlier criteria on the query. Here it is the only filter.
			selQ.setCriteria(crit1);
		}
		return DataAccess.get(selQ);
	}

	public DataObject getVCenterListDO() throws Exception
	{
		return getVCenterListDO(null);
	}

	public DataObject getVCenterListDO(HttpServletRequest request) throws Exception
	{
		SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
		selQ.addSelectColumn(new Column("VwVCENTERPROPS","*"));
		selQ.addSelectColumn(new Column("ManagedObject","*"));
		selQ.addSelectColumn(new Column("TopoObject","*"));
		// Unlike the host and datastore lists, both joins here require a match. A vCenter without
		// a ManagedObject or TopoObject row is left out.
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
		return getVmListDO(null);
	}

	public DataObject getVmListDO(HttpServletRequest request) throws Exception
	{
		SelectQuery selQ = new SelectQueryImpl(new Table("VwVMProps"));
		selQ.addSelectColumn(new Column("VwVMProps","*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING","*"));
		selQ.addSelectColumn(new Column("ManagedObject","*"));
		selQ.addSelectColumn(new Column("Node","*"));
		selQ.addSelectColumn(new Column("TopoObject","*"));

		// Every join here requires a match, so a VM missing its Node or TopoObject row never shows
		// up in this list.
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

		// Same joins as getVmListDO, but always limited to VMs whose IS_ORPHANED is false, with no
		// customer filter.
		Criteria cri = new Criteria(new Column("VwVMProps", "IS_ORPHANED"), Boolean.FALSE, 0);
		selQ.setCriteria(cri);

		return DataAccess.get(selQ);
	}

	public DataObject getvCenterEntitiesParentMapping(Long vCenterId) throws Exception
	{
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

	/**
	 * The vCenterId argument is never used in the query. Folders of type "DEFAULT" are returned
	 * from every vCenter.
	 */
	public List<Long> getvCenterdefFolderIdList(Long vCenterId)throws Exception
	{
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
			// An empty result returns the shared immutable empty list, so callers must not add to
			// it. A non-empty result returns a new modifiable list.
			return Collections.EMPTY_LIST;
		}
	}

	public DataObject getEntityvCenterDO(Long entityId) throws Exception
	{
		SelectQuery selQ = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING","*"));
		selQ.addSelectColumn(new Column("VwVCENTERPROPS","*"));
		selQ.addSelectColumn(new Column("ManagedObject","*"));
		Criteria selC = new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),entityId, 0);
		selQ.setCriteria(selC);
		// The criteria filters on the entity's id, and the joins then pull in the owning vCenter
		// and that vCenter's ManagedObject.
		selQ.addJoin(new Join("VwVCENTERPROPS","VwENTITYMOMAPPING",new String[]{"VCENTER_ID"},new String[]{"VCENTER_ID"},2));
		selQ.addJoin(new Join("VwVCENTERPROPS","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},2));
		return DataAccess.get(selQ);
	}

	public DataObject getDataStoreDOForHost(long hostID) throws Exception
	{
		SelectQuery selQ = new SelectQueryImpl(new Table("VwDATASTOREPROPS"));
		selQ.addSelectColumn(new Column("VwDATASTOREPROPS","*"));
		selQ.addSelectColumn(new Column("VwHostDatastoreMap","*"));
		selQ.addSelectColumn(new Column("VwENTITYMOMAPPING","*"));
		selQ.addSelectColumn(new Column("ManagedObject","*"));
		// Only datastores mapped to this host are returned. The ManagedObject join is optional, so
		// a datastore with no managed object still appears.
		Criteria selC = new Criteria(new Column("VwHostDatastoreMap","VHOST_ID"),Long.valueOf(hostID), 0);
		selQ.setCriteria(selC);
		selQ.addJoin(new Join("VwDATASTOREPROPS","VwHostDatastoreMap",new String[]{"VDATASTORE_ID"},new String[]{"VDATASTORE_ID"},2));
		selQ.addJoin(new Join("VwDATASTOREPROPS","VwENTITYMOMAPPING",new String[]{"VDATASTORE_ID"},new String[]{"ENTITY_ID"},2));
		selQ.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},1));
		return DataAccess.get(selQ);
	}

	public DataObject getDataStoreDOForVM(long vmID) throws Exception
	{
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
		String prevSev = "";
		// The previous severity is read only for the audit check. A failure here is printed and
		// swallowed, so the update below still runs.
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("VwEventTemplate"));
			sq.addSelectColumn(new Column("VwEventTemplate","*"));
			sq.setCriteria(eveCrit);
			DataObject dobj = DataAccess.get(sq);
			if(!dobj.isEmpty()){
				Row row = dobj.getRow("VwEventTemplate");
				// Only the first matching row is read. This assumes EVENT_NAME picks out at most
				// one template.
				prevSev = row.get("SEVERITY").toString();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		// The update runs after the read, so prevSev holds the value from before this change.
		// Swapping the two steps would make every call look unchanged.
		DataAccess.update(updateQry);

		// Auditing happens only when the stored severity differs from the new one. If the read
		// failed or found no row, prevSev stays "", so any non-empty new severity is audited.
		if(!prevSev.equals(severity)){
			String desc = eventName + " - " + NmsUtil.GetString("webclient.audit.event.edit.success");
			AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.editvmeventtemplate"), desc,  3, "-1");
		}
	}

	/**
	 * All names are OR-ed into a single delete. An empty list deletes nothing and returns false,
	 * while a non-empty one returns true even if no row matched.
	 */
	public boolean deleteTemplateEvents(List<String> eventsList) throws Exception
	{
		Criteria delCriteria = null;
		// A null list throws here before anything is deleted.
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

	/**
	 * Removes the named events' mappings for one vCenter only. The event templates themselves stay
	 * in place.
	 */
	public boolean dissociateEventsFromDevice(List<String> eventsList,Long vCenterId) throws Exception
	{
		DataObject eventsDO = getSelectedEventsDefDO(eventsList);//List of events need to	be removed from Device
		if(eventsDO!=null && !eventsDO.isEmpty())
		{
			Criteria delCriteria = null;
			for(String eveName:eventsList)
			{
				Criteria eTempCri = new Criteria(new Column("VwEventTemplate", "EVENT_NAME"), eveName, 0);
				Iterator<Row> eventsIter = eventsDO.getRows("VwEventTemplate",eTempCri);
				// Names with no template row are skipped. If none match, false is returned and
				// nothing is deleted.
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
				Criteria vcCrit = new Criteria(new Column("VwEventMapping", "VCENTER_ID"), vCenterId, 0);
				// The vCenter condition is AND-ed onto the whole OR chain, so mappings of the same
				// events on other vCenters are left alone.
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
			return Boolean.FALSE;
		}
	}


}
