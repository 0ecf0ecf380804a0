package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDVPortGroupObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.events.VMwareEventUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareServerObject;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class VMwareStoreData {
    private Object vCenterIdObj = null;
	private Map<String, Object> entityMORVsIdMap = new HashMap<String, Object>(50);
	private Map<String, String> entityMORVsParentMap = new HashMap<String,String>(50);
	private List<String> vCenterDefFolders = new ArrayList<String>(10);
	private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;
	private List<Criteria> deleteQueryList = Collections.EMPTY_LIST;
	DataObject vmwareDO = new WritableDataObject();
	private List<Criteria> dupHostBasedDelete = Collections.EMPTY_LIST;
	private Map<String, List<String>> applyMOTypeList = new HashMap<String, List<String>>(2);
	private Map<Long, String> dupHostVCIdDelList = null;
	private List<String> delDSMOList = null;
	private List<String> unManagedList = new ArrayList<String>();
	private void updateDVPortGroupEntities(Map<String, VwEntityObject> dvPortObjects) throws Exception {
		DataObject dvPortGroupDO = null;
		List<Long> existDVPList = Collections.EMPTY_LIST;
		// A vCenter whose id is still a UniqueValueHolder has not been stored yet, so it has no
		// stored port groups to compare against and every port group is treated as new.
		if(!isUniqueValueGenerator(vCenterIdObj)) {
			dvPortGroupDO = VMwareDBUtil.getInstance().getVCenterDVPortGroupPropsDO((Long)vCenterIdObj);
		
			existDVPList = new ArrayList<Long>(10);
			if(dvPortGroupDO != null && !dvPortGroupDO.isEmpty()) {
				Iterator it = dvPortGroupDO.getRows("VwDVPORTGROUPPROPS");
				while(it.hasNext()) {
					Object id = ((Row) it.next()).get("DVPORTGROUP_ID");
					existDVPList.add((Long)id);
				}
			}
		}
		Iterator dvpIterator = dvPortObjects.keySet().iterator();
		while(dvpIterator.hasNext()) {
			String morId = (String) dvpIterator.next();
			VwDVPortGroupObject dvPortObj = (VwDVPortGroupObject) dvPortObjects.get(morId);
			String dvSwitchMor = dvPortObj.getDVSwitchMorId();
			Object dvsIdObj = entityMORVsIdMap.get(dvSwitchMor);
			// A port group whose switch has no id in entityMORVsIdMap is skipped entirely. If it
			// already existed, its id stays in existDVPList and its mapping row is deleted at the
			// end.
			if(dvsIdObj == null) {
				continue;
			}
			Object dvpIdObj = null;
			String dvpName = null;
			if(dvPortGroupDO != null && !dvPortGroupDO.isEmpty()) {
				Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), morId, 0);
				Iterator dvpIter = dvPortGroupDO.getRows("VwENTITYMOMAPPING", morCrit);
				if(dvpIter.hasNext()) {
					Row entRow = (Row)dvpIter.next();
					dvpIdObj = entRow.get("ENTITY_ID");
					dvpName = (String)entRow.get("ENTITY_NAME");
				}
			}
			boolean newEnt = Boolean.FALSE;
			Map props = dvPortObj.getMObjectProperties();
			List<String> hostMorList = dvPortObj.getHostSystemMORList();
			List<String> vmMorList = dvPortObj.getVirtualMachineMORList();
			if(dvpIdObj == null) {
				newEnt = Boolean.TRUE;
				// A null result means building the mapping row failed. That port group is skipped
				// and gets no props row.
				dvpIdObj = updateEntityMOMappingTable(morId, dvPortObj);
				if(dvpIdObj == null) {
					continue;
				}
				Row dvpRow = new Row("VwDVPORTGROUPPROPS");
				dvpRow.set("DVPORTGROUP_ID", dvpIdObj);
				dvpRow.set("IP_POOL", (String) props.get("ipPoolName"));
				dvpRow.set("ACCESSIBLE", (Boolean) props.get("accessible"));
				dvpRow.set("PORTGROUP_TYPE", (String) props.get("type"));
				dvpRow.set("NO_OF_PORTS", (Integer) props.get("numPorts"));
				if(!isUniqueValueGenerator(dvsIdObj)) {
					dvpRow.set("DVSWITCH_ID", (Long)dvsIdObj);
				}
				else {
					dvpRow.set("DVSWITCH_ID", dvsIdObj);
				}
				vmwareDO.addRow(dvpRow);
			}
			else {
				// The Long cast makes this remove(Object). Ids left in existDVPList after the loop
				// are port groups the inventory no longer reports, and line 226 deletes them.
				existDVPList.remove((Long) dvpIdObj);
				if(dvpName == null || !dvpName.equals(dvPortObj.getEntityName())) {
					UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
					Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) dvpIdObj, 0);
					entUpdt.setCriteria(entCrit);
					entUpdt.setUpdateColumn("ENTITY_NAME", dvPortObj.getEntityName());
					updateQueriesList.add(entUpdt);
				}
				UpdateQueryImpl updateQry = new UpdateQueryImpl("VwDVPORTGROUPPROPS");
				Criteria dvpCrit = new Criteria(new Column("VwDVPORTGROUPPROPS", "DVPORTGROUP_ID"), (Long) dvpIdObj, 0);
				updateQry.setCriteria(dvpCrit);
				updateQry.setUpdateColumn("IP_POOL", (String) props.get("ipPoolName"));
				updateQry.setUpdateColumn("ACCESSIBLE", (Boolean) props.get("accessible"));
				updateQry.setUpdateColumn("PORTGROUP_TYPE", (String) props.get("type"));
				updateQry.setUpdateColumn("NO_OF_PORTS", (Integer) props.get("numPorts"));
				if(!isUniqueValueGenerator(dvsIdObj)) {
					updateQry.setUpdateColumn("DVSWITCH_ID", (Long)dvsIdObj);
				}
				else {
					updateQry.setUpdateColumn("DVSWITCH_ID", dvsIdObj);
				}
				updateQueriesList.add(updateQry);
				// New port groups get these map entries inside updateEntityMOMappingTable.
				// Existing ones are registered here so updateEntityParentMapping can link them.
				entityMORVsParentMap.put(morId, dvPortObj.getParentMORId());
				entityMORVsIdMap.put(morId, dvpIdObj);
			}
			List<Long> existHMorList = Collections.EMPTY_LIST;
			if(!newEnt) {
				existHMorList = new ArrayList<Long>(10);
				Criteria netHostCrit = new Criteria(new Column("VwHostDVPortGroupMap", "DVPORTGROUP_ID"), (Long) dvpIdObj, 0);
				Iterator hostMapIter = dvPortGroupDO.getRows("VwHostDVPortGroupMap", netHostCrit);
				while(hostMapIter.hasNext()) {
					Object hId = ((Row) hostMapIter.next()).get("VHOST_ID");
					existHMorList.add((Long)hId);
				}
			}
			if(!hostMorList.isEmpty()) {
				List<String> updtdHostList = new ArrayList<String>(hostMorList.size());
				Iterator hostIter = hostMorList.iterator();
				while(hostIter.hasNext()) {
					String hostMorId = (String) hostIter.next();
					Object hId = entityMORVsIdMap.get(hostMorId);
					boolean add = Boolean.TRUE;
					if(hId != null && !isUniqueValueGenerator(hId)) {
						Long id = (Long) hId;
						// The Long cast selects List.remove(Object), not remove(int index); a
						// successful remove means the link already exists, and whatever stays in
						// existHMorList is deleted afterwards.
						if(existHMorList.remove(id)) {
							add = Boolean.FALSE;
						}
					}
					// Skips a host MOR listed more than once for this port group, so the same link
					// row is not added twice.
					if(add && updtdHostList.contains(hostMorId)) {
					    add = Boolean.FALSE;
					}
					// Hosts with no known id get no link row, but they are still recorded as seen.
					if(add && hId != null) {
						Row hMap = new Row("VwHostDVPortGroupMap");
						if(isUniqueValueGenerator(hId)) {
							hMap.set("VHOST_ID", hId);
						}
						else {
							hMap.set("VHOST_ID", (Long)hId);
						}
						if(isUniqueValueGenerator(dvpIdObj)) {
							hMap.set("DVPORTGROUP_ID", dvpIdObj);
						}
						else {
							hMap.set("DVPORTGROUP_ID", (Long) dvpIdObj);
						}
						vmwareDO.addRow(hMap);
					}
					updtdHostList.add(hostMorId);
				}
			}
			// Does nothing for a new port group, since its id is a placeholder and there are no
			// stored links to remove.
			addToDeleteQueryList(existHMorList, "VwHostDVPortGroupMap", "VHOST_ID", "DVPORTGROUP_ID", dvpIdObj);
			List<Long> existVMMorList = Collections.EMPTY_LIST;
			if(!newEnt) {
				existVMMorList = new ArrayList<Long>(10);
				Criteria netVMCrit = new Criteria(new Column("VwVMDVPortGroupMap", "DVPORTGROUP_ID"), (Long) dvpIdObj, 0);
				Iterator vmMapIter = dvPortGroupDO.getRows("VwVMDVPortGroupMap", netVMCrit);
				while(vmMapIter.hasNext()) {
					Object vId = ((Row) vmMapIter.next()).get("VM_ID");
					existVMMorList.add((Long)vId);
				}
			}
			if(!vmMorList.isEmpty()) {
				List<String> updtdVMList = new ArrayList<String>(vmMorList.size());
				Iterator vmIter = vmMorList.iterator();
				while(vmIter.hasNext()) {
					String vmMorId = (String) vmIter.next();
					Object vmId = entityMORVsIdMap.get(vmMorId);
					boolean add = Boolean.TRUE;
					if(vmId != null && !isUniqueValueGenerator(vmId)) {
						Long id = (Long) vmId;
						if(existVMMorList.remove(id)) {
							add = Boolean.FALSE;
						}
					}
					if(add && updtdVMList.contains(vmMorId)) {
					    add = Boolean.FALSE;
					}
					if(add && vmId != null) {
						Row vmMap = new Row("VwVMDVPortGroupMap");
						if(isUniqueValueGenerator(vmId)) {
							vmMap.set("VM_ID", vmId);
						}
						else {
							vmMap.set("VM_ID", (Long)vmId);
						}
						if(isUniqueValueGenerator(dvpIdObj)) {
							vmMap.set("DVPORTGROUP_ID", dvpIdObj);
						}
						else {
							vmMap.set("DVPORTGROUP_ID", (Long) dvpIdObj);
						}
						vmwareDO.addRow(vmMap);
					}
					updtdVMList.add(vmMorId);
				}
			}
			addToDeleteQueryList(existVMMorList, "VwVMDVPortGroupMap", "VM_ID", "DVPORTGROUP_ID", dvpIdObj);
		}
		addToDeleteQueryList(existDVPList, "VwENTITYMOMAPPING", "ENTITY_ID");
	}
	private Object updateEntityMOMappingTable(String morId, VwEntityObject entObject) throws Exception {
		try {
			Row entityMapping = new Row("VwENTITYMOMAPPING");
			if(vCenterDefFolders.contains(morId)) {
			    entityMapping.set("ENTITY_TYPE", "DefaultFolder");
			}
			else {
				entityMapping.set("ENTITY_TYPE", entObject.getEntityType());
			}
			entityMapping.set("ENTITY_NAME", entObject.getEntityName());
			entityMapping.set("ENTITY_REFID", morId);
			entityMapping.set("MOID", entObject.getEntityMOID());
			if(!isUniqueValueGenerator(vCenterIdObj)) {
			    entityMapping.set("VCENTER_ID", (Long)vCenterIdObj);
			}
			else {
			    entityMapping.set("VCENTER_ID", vCenterIdObj);
			}
			vmwareDO.addRow(entityMapping);
			// An entity without a parent MOR is recorded as its own parent, so
			// updateEntityParentMapping links it to itself.
			if((entObject.getParentMORId()) == null) {
				entityMORVsParentMap.put(morId, morId);
			}
			else {
				entityMORVsParentMap.put(morId, entObject.getParentMORId());
			}
			// For a new row ENTITY_ID holds a UniqueValueHolder, not a Long, until vmwareDO is
			// persisted. Callers must check isUniqueValueGenerator before casting.
			entityMORVsIdMap.put(morId, entityMapping.get("ENTITY_ID"));
			return entityMapping.get("ENTITY_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Compares each entity's current parent with the stored VwENTITYPARENTMAPPING row. It queues a
	 * delete for a changed link and adds a row for a new or changed one.
	 */
	private void updateEntityParentMapping() throws Exception {
	    DataObject oldDO = null;
	    if(!isUniqueValueGenerator(vCenterIdObj)) {
	        oldDO = VMwareDBUtil.getInstance().getEntityVsParentDO((Long)vCenterIdObj);
	    }
		List chkedList = new ArrayList();
		Iterator entityMorIter = entityMORVsIdMap.keySet().iterator();
		while(entityMorIter.hasNext()) {
			boolean add = Boolean.TRUE;
			String morId = (String) entityMorIter.next();
			String parentMorId = entityMORVsParentMap.get(morId);
			Object entityId = entityMORVsIdMap.get(morId);
			Object parentId = entityMORVsIdMap.get(parentMorId);
			if(entityId == null || parentId == null) {
				add = Boolean.FALSE;
			}
			// Several MOR ids can resolve to the same entity id. Only the first one is processed,
			// and null ids are checked only once.
			if(chkedList.contains(entityId)) {
				continue;
			}
			chkedList.add(entityId);
			Long oldParentId = null;
			if(!isUniqueValueGenerator(entityId)) {
			    Criteria entCrit = new Criteria(new Column("VwENTITYPARENTMAPPING", "ENTITY_ID"), (Long) entityId, 0);
			    // oldDO is only loaded when the vCenter id is already a stored Long, so this
			    // lookup relies on a new vCenter producing only placeholder entity ids.
			    Iterator entIter = oldDO.getRows("VwENTITYPARENTMAPPING", entCrit);
			    if(entIter.hasNext()) {
			        oldParentId = (Long) ((Row) entIter.next()).get("PARENT_ID");
			    }
			}
			// The parent changed, so the old link is deleted and a new one is added. An unchanged
			// parent adds nothing.
			if(oldParentId != null && !isUniqueValueGenerator(parentId)) {
			    Long newParentId = (Long) parentId;
			    if(!oldParentId.equals(newParentId)) {
			        Criteria delC1 = new Criteria(new Column("VwENTITYPARENTMAPPING", "ENTITY_ID"), (Long) entityId, 0);
			        Criteria delC2 = new Criteria(new Column("VwENTITYPARENTMAPPING", "PARENT_ID"), oldParentId, 0);
			        deleteQueryList.add(delC1.and(delC2));
			    }
			    else {
			        add = Boolean.FALSE;
			    }
			}
			else if(oldParentId != null && isUniqueValueGenerator(parentId)) {
			    Criteria cr1 = new Criteria(new Column("VwENTITYPARENTMAPPING", "ENTITY_ID"), (Long) entityId, 0);
			    Criteria cr2 = new Criteria(new Column("VwENTITYPARENTMAPPING", "PARENT_ID"), oldParentId, 0);
			    deleteQueryList.add(cr1.and(cr2));
			}
			if(add) {
				Row parentMapping = new Row("VwENTITYPARENTMAPPING");
				if(!isUniqueValueGenerator(entityId)) {
				    parentMapping.set("ENTITY_ID", (Long)entityId);
				}
				else {
				    parentMapping.set("ENTITY_ID", entityId);
				}
				if(!isUniqueValueGenerator(parentId)) {
				    parentMapping.set("PARENT_ID", (Long)parentId);
				}
				else {
				    parentMapping.set("PARENT_ID", parentId);
				}
				vmwareDO.addRow(parentMapping);
			}
		}
		chkedList.clear();
		chkedList = null;
	}
	private void addToDeleteQueryList(List<Long> idList, String tblName, String columnName) {
		if(!idList.isEmpty() && idList.size() > 0) {
			Iterator delIter = idList.iterator();
			while(delIter.hasNext()) {
				Long delId = (Long) delIter.next();
				deleteQueryList.add(new Criteria(new Column(tblName, columnName), delId, 0));
			}
		}
	}
	/**
	 * Builds delete criteria on the pair (mainCol, columnName), so only the stale links of this
	 * one owner are removed. With a placeholder owner nothing is queued, because no stored rows
	 * can reference it.
	 */
	private void addToDeleteQueryList(List<Long> idList, String tblName, String columnName, String mainCol, Object mainColVal) {
		if(isUniqueValueGenerator(mainColVal)) {
			return;
		}
		Criteria delC1 = new Criteria(new Column(tblName, mainCol), (Long) mainColVal, 0);
		if(!idList.isEmpty() && idList.size() > 0) {
			Iterator delIter = idList.iterator();
			while(delIter.hasNext()) {
				Long delId = (Long) delIter.next();
				Criteria delC2 = new Criteria(new Column(tblName, columnName), delId, 0);
				deleteQueryList.add(delC1.and(delC2));
			}
		}
	}
	/**
	 * True for ids of rows added in this run that the database has not assigned yet; such ids must
	 * not be cast to Long.
	 */
	private boolean isUniqueValueGenerator(Object idObj) {
	    if(idObj instanceof UniqueValueHolder) {
	        return Boolean.TRUE;
	    }
	    return Boolean.FALSE;
	}
	/**
	 * The order matters. Stale rows and parent links are deleted before vmwareDO adds their
	 * replacements, then rows that are duplicates by host are deleted, and update queries run
	 * last. A failed delete or update is logged and the rest continue. A failure while adding
	 * vmwareDO propagates and skips the remaining steps.
	 */
	private synchronized void updateDBData() throws Exception {
		ListIterator<Criteria> delIter = deleteQueryList.listIterator();
		while(delIter.hasNext()) {
			try {
				Criteria delCri = delIter.next();
				MickeyLiteUtil.getPersistence().delete(delCri);
				// Each change is also forwarded through MonitorNotifier, but only when the server
				// role is 2.
				if(NmsUtil.getServerRole() == 2) {
					MonitorNotifier.sendDeleteCriteria(delCri, 318);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(!vmwareDO.isEmpty()) {
			MickeyLiteUtil.getPersistence().add(vmwareDO);
			if(NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendData(vmwareDO, 318);
			}
		}
		if(dupHostBasedDelete != null && !dupHostBasedDelete.isEmpty()) {
			ListIterator<Criteria> dupIter = dupHostBasedDelete.listIterator();
			while(dupIter.hasNext()) {
				try {
					Criteria dCri = dupIter.next();
					MickeyLiteUtil.getPersistence().delete(dCri);
					if(NmsUtil.getServerRole() == 2) {
						MonitorNotifier.sendDeleteCriteria(dCri, 318);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		ListIterator<UpdateQueryImpl> updtIter = updateQueriesList.listIterator();
		while(updtIter.hasNext()) {
			try {
				UpdateQueryImpl impl = updtIter.next();
				DataAccess.update(impl);
				if(NmsUtil.getServerRole() == 2) {
					MonitorNotifier.sendUpdateQuery(impl, 318);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Moves the VIWebService polled data of hosts and VMs to vCenterMO as their reporting server.
     * Datastore objects in delDSMOList are deleted first, and any failure there is ignored.
     */
    private synchronized void applyMOTypes(String vCenterMO) {
        if (this.delDSMOList != null) {
            for (String dsMO : this.delDSMOList) {
                try {
                    VirtualizationUtil.deleteVirtualManagedObject(dsMO);
                }
                catch (Exception ex) {}
            }
        }
        // The log lines and the PollAPI lookup are skipped when there is nothing to apply.
        if (this.applyMOTypeList.isEmpty()) {
            return;
        }
        VirtualLogger.printLog(1, "Going to Adding/Updating/Deleting the VIWebService PolledData for ReportingServer:" + vCenterMO);
        final Properties match = new Properties();
        match.setProperty("protocol", "VIWebService");
        final Iterator typeIter = this.applyMOTypeList.keySet().iterator();
        final PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
        while (typeIter.hasNext()) {
            String moType = null;
            final String eType = (String) typeIter.next();
            if (eType.equals("HostSystem")) {
                moType = "ESXServer";
            }
            else {
                // Only HostSystem and VirtualMachine entries are handled; any other type key is
                // ignored.
                if (!eType.equals("VirtualMachine")) {
                    continue;
                }
                moType = "VMwareVirtualMachine";
            }
            final List<String> moNameList = this.applyMOTypeList.get(eType);
            if (moNameList != null) {
                for (int k = 0; k < moNameList.size(); ++k) {
                    final String moName = moNameList.get(k);
                    if (moName == null) {
                        VirtualLogger.printErr(4, "Debug :: applyMOTypes :: moName found as null:" + eType, null);
                    }
                    else {
                        // match is reused across objects. policyName is set only to remove the
                        // VMMonitor polled data, then removed so the lookup below finds all
                        // remaining VIWebService data for this parent.
                        match.setProperty("policyName", "VMMonitor");
                        match.setProperty("parentObj", moName);
                        VIEntityUtil.removePolledDatas(match);
                        match.remove("policyName");
                        final Vector<PolledData> existPDs = VirtualizationUtil.getVirtualEntityPolledData(match);
                        // With no polled data left, the MO type is applied from scratch. Otherwise
                        // the existing data is repointed.
                        if (existPDs == null || existPDs.size() == 0) {
                            VirtualizationUtil.applyMOType(moName, moType, vCenterMO, "VirtualDevice");
                        }
                        else {
                            // Only the first entry's reporting server is checked; all entries are
                            // assumed to share it.
                            final PolledData testPD = existPDs.get(0);
                            final String checkRServer = testPD.getReportingServer();
                            // Reassign the polled data only when it reports to a different server
                            if (checkRServer == null || "".equals(checkRServer) || !vCenterMO.equals(checkRServer)) {
                                for (final PolledData pd : existPDs) {
                                    // The owner is cleared and the reporting server changed.
                                    // Objects in unManagedList keep their current active flag
                                    // rather than being activated.
                                    pd.setOwnerName(null);
                                    pd.setReportingServer(vCenterMO);
                                    if (!this.unManagedList.contains(moName)) {
                                        pd.setActive(true);
                                    }
                                    try {
                                        pollAPI.modifyPoll(pd);
                                    }
                                    catch (final Exception ex) {
                                        VirtualLogger.printErr(1, "[vimonitor.exception] removeVMwareApiMonitor - couldn't d polleddata for " + pd.getKey() + " : error : ", ex);
                                    }
                                }
                                if (moType.equals("ESXServer")) {
                                    VirtualizationUtil.updateVirtualType(moName, "VMware-Host");
                                }
                                else if (moType.equals("VMwareVirtualMachine")) {
                                    VirtualizationUtil.updateVirtualType(moName, "VMware-VM");
                                }
                            }
                        }
                        // For a host in dupHostVCIdDelList, its rediscovery and event monitor
                        // tasks are removed.
                        if (this.dupHostVCIdDelList != null && this.dupHostVCIdDelList.containsValue(moName) && eType.equals("HostSystem")) {
                            VMwareServerObject.getInstance(moName).deleteServerRediscoveryTask();
                            VMwareEventUtil.deleteEventMonitorTask(moName);
                        }
                    }
                }
            }
        }
        VirtualLogger.printLog(1, "Finished Adding/Updating/Deleting the VIWebService PolledData for ReportingServer:" + vCenterMO);
    }
}
