package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDVSwitchObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwNetworkObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VMwareStoreData {
	 private Object vCenterIdObj = null;
	 private Map<String, Object> entityMORVsIdMap = new HashMap<>(50);
	 private Map<String, String> entityMORVsParentMap = new HashMap<>(50);
	 private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;
	 DataObject vmwareDO = new WritableDataObject();
	 
	private void updateNetworkEntities(Map<String, VwEntityObject> netObjects) throws Exception {
		DataObject networkDO = null;
		List<Long> existNetworkList = Collections.EMPTY_LIST;
		// A vCenter id that is still a unique value generator belongs to a vCenter not yet stored,
		// so there are no saved networks to load and every network is handled as new.
		if(!isUniqueValueGenerator(vCenterIdObj)) {
			networkDO = VMwareDBUtil.getInstance().getVCenterNetworkPropsDO((Long) vCenterIdObj);
			existNetworkList = new ArrayList<>(10);
			if(networkDO != null && !networkDO.isEmpty()) {
				Iterator it = networkDO.getRows("VwNETWORKPROPS");
				while(it.hasNext()) {
					Object id = ((Row) it.next()).get("NETWORK_ID");
					existNetworkList.add((Long)id);
				}
			}
		}
		// Existing networks are matched by their MOR id through ENTITY_REFID in the mapping table,
		// not by name.
		Iterator netObjectIter = netObjects.keySet().iterator();
		while(netObjectIter.hasNext()) {
			String morId = (String) netObjectIter.next();
			VwNetworkObject netObject = (VwNetworkObject) netObjects.get(morId);
			Object netIdObj = null;
			String netName = null;
			if(networkDO != null && !networkDO.isEmpty()) {
				Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"),morId,0);
				Iterator netIter = networkDO.getRows("VwENTITYMOMAPPING", morCrit);
				if(netIter.hasNext()) {
					Row entRow = (Row) netIter.next();
					netIdObj = entRow.get("ENTITY_ID");
					netName = (String) entRow.get("ENTITY_NAME");
				}
			}
			boolean newEnt = Boolean.FALSE;
			Map props = netObject.getMObjectProperties();
			List<String> hostMorList = netObject.getHostSystemMORList();
			List<String> vmMorList = netObject.getVirtualMachineMORList();
			if(netIdObj == null) {
				newEnt = Boolean.TRUE;
				netIdObj = updateEntityMOMappingTable(morId, netObject);
				// When no mapping row could be made, the network is skipped entirely, along with
				// its host and VM links.
				if(netIdObj == null) {
					continue;
				}
				Row netRow = new Row("VwNETWORKPROPS");
				netRow.set("NETWORK_ID", netIdObj);
				netRow.set("IP_POOL", (String)props.get("ipPoolName"));
				netRow.set("ACCESSIBLE", (Boolean)props.get("accessible"));
				vmwareDO.addRow(netRow);
			}
			else {
				// Cast to Long so List.remove(Object) runs rather than remove(int index); an id
				// left in existNetworkList after the loop is queued for delete at the end.
				existNetworkList.remove((Long) netIdObj);
				 // The name is only rewritten when it differs from the stored one, or when none is
				 // stored.
				 if(netName == null || !netName.equals(netObject.getEntityName())){
					  UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
					  Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)netIdObj, 0);
					  entUpdt.setCriteria(entCrit);
					  entUpdt.setUpdateColumn("ENTITY_NAME", netObject.getEntityName());
					  updateQueriesList.add(entUpdt);
				  }
				
				UpdateQueryImpl updateQry = new UpdateQueryImpl("VwNETWORKPROPS");
				Criteria netCrit = new Criteria(new Column("VwNETWORKPROPS", "NETWORK_ID"),(Long)netIdObj,0);
				updateQry.setCriteria(netCrit);
				updateQry.setUpdateColumn("IP_POOL", (String)props.get("ipPoolName"));
				updateQry.setUpdateColumn("ACCESSIBLE", (Boolean)props.get("accessible"));
				updateQueriesList.add(updateQry);
				entityMORVsParentMap.put(morId, netObject.getParentMORId());
				entityMORVsIdMap.put(morId, netIdObj);
			}
			
			// A new network has no stored links, so the list stays empty and nothing is deleted
			// for it.
			List<Long> existHMorList = Collections.EMPTY_LIST;
			if(!newEnt) {
				existHMorList = new ArrayList<>(10);
				Criteria netHostCrit = new Criteria(new Column("VwHostNetworkMap", "NETWORK_ID"), (Long) netIdObj,0);
				Iterator hostMapIter = networkDO.getRows("VwHostNetworkMap", netHostCrit);
				while(hostMapIter.hasNext()) {
					Object hId = ((Row) hostMapIter.next()).get("VHOST_ID");
					existHMorList.add((Long) hId);
				}
			}
			if(!hostMorList.isEmpty()) {
				for(String hostMorId : hostMorList) {
					// Hosts are resolved through ids gathered so far in this run; a host with no
					// id gets no link row.
					Object hId = entityMORVsIdMap.get(hostMorId);
					boolean add = Boolean.TRUE;
					// A generator id is a host that is not stored yet, so it cannot already be
					// linked and always gets a new row.
					if(hId != null && !isUniqueValueGenerator(hId)) {
						Long id = (Long) hId;
						// A link that already exists is taken off the list so it is kept; links
						// still listed afterward are deleted below.
						if(existHMorList.remove(id)) {
							add = Boolean.FALSE;
						}
					}
					if(add && hId != null) {
						Row hMap = new Row("VwHostNetworkMap");
						// Generator ids are set as they are so the link resolves when the rows are
						// added together; stored ids go in as Long.
						if(isUniqueValueGenerator(hId)) {
							hMap.set("VHOST_ID", hId);
						}
						else {
							hMap.set("VHOST_ID", (Long) hId);
						}
						if(isUniqueValueGenerator(netIdObj)) {
							hMap.set("NETWORK_ID", netIdObj);
						}
						else {
							hMap.set("NETWORK_ID", (Long) netIdObj);
						}
						vmwareDO.addRow(hMap);
					}
				}
			}
			// Removes host links to this network that the current data no longer reports.
			addToDeleteQueryList(existHMorList, "VwHostNetworkMap", "VHOST_ID", "NETWORK_ID", netIdObj);
			List<Long> existVMMorList = Collections.EMPTY_LIST;
			if(!newEnt) {
				existVMMorList = new ArrayList<>(10);
				Criteria netVMCrit = new Criteria(new Column("VwVMNetworkMap", "NETWORK_ID"), (Long) netIdObj,0);
				Iterator vmMapIter = networkDO.getRows("VwVMNetworkMap", netVMCrit);
				while(vmMapIter.hasNext()) {
					Object vId = ((Row) vmMapIter.next()).get("VM_ID");
					existVMMorList.add((Long) vId);
				}
			}
			if(!vmMorList.isEmpty()) {
				for(String vmMorId : vmMorList) {
					// Same rule as for hosts: VMs with no known id are skipped, and stored links
					// still reported are kept.
					Object vmId = entityMORVsIdMap.get(vmMorId);
					boolean add = Boolean.TRUE;
					if(vmId != null && !isUniqueValueGenerator(vmId)) {
						Long id = (Long) vmId;
						if(existVMMorList.remove(id)) {
							add = Boolean.FALSE;
						}
					}
					if(add && vmId != null) {
						Row vmMap = new Row("VwVMNetworkMap");
						if(isUniqueValueGenerator(vmId)) {
							vmMap.set("VM_ID", vmId);
						}
						else {
							vmMap.set("VM_ID", (Long) vmId);
						}
						if(isUniqueValueGenerator(netIdObj)) {
							vmMap.set("NETWORK_ID", netIdObj);
						}
						else {
							vmMap.set("NETWORK_ID", (Long) netIdObj);
						}
						vmwareDO.addRow(vmMap);
					}
				}
			}
			// Removes VM links to this network that the current data no longer reports.
			addToDeleteQueryList(existVMMorList, "VwVMNetworkMap", "VM_ID", "NETWORK_ID", netIdObj);
		}
		// Networks left in the list were not seen in this run, so their mapping rows are deleted.
		addToDeleteQueryList(existNetworkList, "VwENTITYMOMAPPING", "ENTITY_ID");
	}
	
	private void updateDVSwitchEntities(Map<String, VwEntityObject> dvSwitchObjects) throws Exception {
		DataObject dvSwitchDO = null;
		List<Long> existDVSList = Collections.EMPTY_LIST;
		// Same as for networks: an unsaved vCenter has no stored switches to compare against.
		if(!isUniqueValueGenerator(vCenterIdObj)) {
			dvSwitchDO = VMwareDBUtil.getInstance().getVCenterDVSwitchPropsDO((Long) vCenterIdObj);
			existDVSList = new ArrayList<>(10);
			if(dvSwitchDO != null && !dvSwitchDO.isEmpty()) {
				Iterator it = dvSwitchDO.getRows("VwDVSWITCHPROPS");
				while(it.hasNext()) {
					Object id = ((Row) it.next()).get("DVSWITCH_ID");
					existDVSList.add((Long)id);
				}
			}
		}
		Iterator dvsObjIter = dvSwitchObjects.keySet().iterator();
		while(dvsObjIter.hasNext()) {
			String morId = (String) dvsObjIter.next();
			VwDVSwitchObject dvsObject = (VwDVSwitchObject) dvSwitchObjects.get(morId);
			Map props = dvsObject.getMObjectProperties();
			String dvsUuid = (String) props.get("uuid");
			Object dvsIdObj = null;
			String dvsName = null;
			if(dvSwitchDO != null && !dvSwitchDO.isEmpty()) {
				Long dvId = null;
				// Switches are matched by UUID within this vCenter instead of by MOR id; they
				// count as existing only when a mapping row for that id is found too.
				Criteria uuidCrit = new Criteria(new Column("VwDVSWITCHPROPS", "UUID"),dvsUuid,0);
				Criteria vcCrit = new Criteria(new Column("VwDVSWITCHPROPS", "VCENTER_ID"),(Long) vCenterIdObj,0);
				Iterator it = dvSwitchDO.getRows("VwDVSWITCHPROPS", uuidCrit.and(vcCrit));
				if(it.hasNext()) {
					dvId = (Long) ((Row) it.next()).get("DVSWITCH_ID");
				}
				if(dvId != null) {
					Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), dvId,0);
					it = dvSwitchDO.getRows("VwENTITYMOMAPPING",entCrit);
					if(it.hasNext()) {
						dvsIdObj = dvId;
						dvsName = (String) ((Row) it.next()).get("ENTITY_NAME");
					}
				}
			}
			// A new switch takes the vCenter id as it is when that id is still a generator, so
			// both rows link up on insert.
			if(dvsIdObj == null) {
				dvsIdObj = updateEntityMOMappingTable(morId, dvsObject);
				if(dvsIdObj == null) {
					continue;
				}
				Row dvsRow = new Row("VwDVSWITCHPROPS");
				dvsRow.set("DVSWITCH_ID", dvsIdObj);
				if(!isUniqueValueGenerator(vCenterIdObj)) {
					dvsRow.set("VCENTER_ID", (Long) vCenterIdObj);
				}
				else {
					dvsRow.set("VCENTER_ID", vCenterIdObj);
				}
				dvsRow.set("VENDOR_NAME", (String) props.get("vendor"));
				dvsRow.set("UUID", (String) props.get("uuid"));
				dvsRow.set("NO_OF_PORTS", (Integer) props.get("numPorts"));
				dvsRow.set("IPADDRESS", (String) props.get("switchIpAddress"));
				dvsRow.set("MAX_PORTS", (Integer) props.get("maxPorts"));
				vmwareDO.addRow(dvsRow);
			}
			else {
				// Cast to Long so List.remove(Object) runs rather than remove(int index); an id
				// still in existDVSList after the loop counts as gone from the vCenter and is
				// queued for delete.
				existDVSList.remove((Long) dvsIdObj);
				if(dvsName == null || !dvsName.equals(dvsObject.getEntityName())){
					  UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
					  Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)dvsIdObj, 0);
					  entUpdt.setCriteria(entCrit);
					  entUpdt.setUpdateColumn("ENTITY_NAME", dvsObject.getEntityName());
					  updateQueriesList.add(entUpdt);
				  }
				// UUID is left out of the update since it is the key the switch was matched on.
				UpdateQueryImpl updateQry = new UpdateQueryImpl("VwDVSWITCHPROPS");
				Criteria dvsCrit = new Criteria(new Column("VwDVSWITCHPROPS", "DVSWITCH_ID"),(Long)dvsIdObj,0);
				updateQry.setCriteria(dvsCrit);
				updateQry.setUpdateColumn("VENDOR_NAME", (String) props.get("vendor"));
				updateQry.setUpdateColumn("NO_OF_PORTS",(Integer) props.get("numPorts"));
				updateQry.setUpdateColumn("IPADDRESS",(String) props.get("switchIpAddress"));
				updateQry.setUpdateColumn("MAX_PORTS",(Integer) props.get("maxPorts"));
				updateQueriesList.add(updateQry);
				entityMORVsParentMap.put(morId, dvsObject.getParentMORId());
				entityMORVsIdMap.put(morId, dvsIdObj);
			}
		}
		// Switches not seen in this run have their mapping rows deleted.
		addToDeleteQueryList(existDVSList, "VwENTITYMOMAPPING", "ENTITY_ID");
	}
}
