/*
 * Groups polled data by managed object name for one polling batch. Each added entity records its
 * display name and unique key only the first time its MO name appears, and its polled data is
 * appended to a per-MO list. The getters hand back the internal collections themselves, so callers
 * see and share the same state.
 */
package com.calvodex.opmanager.virtual.vmware.poll;

import com.adventnet.nms.poll.PolledData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VIPollEntityInfo {
	
	List<String> entityMONameList = new ArrayList<String>();
	Map<String, String> entityMONameVsName = new HashMap<String, String>();
	Map<String, String> entityMONameVsUKey = new HashMap<String, String>();
	Map<String, List<PolledData>> entityVsPData = new HashMap<String, List<PolledData>>();

	/**
	 * The first block runs only for a new MO name; the second runs on every call. A repeated MO
	 * name therefore keeps its first name and key and gains one more polled data entry.
	 */
	public void addEntity(VIPollEntity entity) {
		String moName = entity.getEntityMOName();
		entity.getEntityName();
		if (!entityMONameList.contains(moName)) {
			entityMONameList.add(moName);
			entityMONameVsName.put(moName, entity.getEntityName());
			entityMONameVsUKey.put(moName, entity.getEntityUniqueKey());
		}
		if (entityMONameList.contains(moName)) {
			List<PolledData> pdList = entityVsPData.get(moName);
			if (pdList == null) {
				// A new list is created for the first entry of an MO name and then stored by the
				// put below.
				pdList = new ArrayList<PolledData>();
			}
			pdList.add(entity.getPollData());
			entityVsPData.put(moName, pdList);
		}
	}

	public List<String> getAllEntityMONames() {
		return entityMONameList;
	}

	public Map<String, String> getEntityNameInfo() {
		return entityMONameVsName;
	}
	
	public Map<String, String> getEntityMONameUKey() {
		return entityMONameVsUKey;
	}
	
	public String getMOUnikeyKey(String parentObj) {
		return entityMONameVsUKey.get(parentObj);
	}

	public Map<String, List<PolledData>> getEntityPDataList() {
		return entityVsPData;
	}

	public List<PolledData> getEntityPDList(String parentObj) {
		return entityVsPData.get(parentObj);
	}
	
	/**
	 * The entity type is read from the community of the first polled data stored for that MO name.
	 * It returns null when nothing was added under that name.
	 */
	public String getEntityType(String parentObj) {
		List<PolledData> pdList = entityVsPData.get(parentObj);
		if(pdList != null)
		return pdList.get(0).getCommunity();
		return null;
	}

	public String toString() {
		String str = "entityNameList --> " + entityMONameList
				+ "::: entityNames To Qry -->" + entityMONameVsName;
		return str;
	}

}
