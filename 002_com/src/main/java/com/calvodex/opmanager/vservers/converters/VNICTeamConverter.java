/*
 * Turns a host NIC order policy into rows for a NIC team and its uplinks, with ids taken from two
 * id providers. The caller passes the team's lookup criteria to the constructor and must call
 * setDataObject before getValues. getValues finds or allocates the team id, then calls
 * updateNicTeamState once for the active NIC names and once for the standby ones. Finally,
 * deleteUplinkIds removes uplinks the provider still holds for this team that were not reused.
 * When there is no policy object, an existing team is deleted instead and nothing is written.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VNICTeamUplinkIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VSwitchNICTeamIdProvider;
import com.calvodex.opmanager.vservers.util.VMMonitorUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.vmware.vim25.HostNicOrderPolicy;
import com.vmware.vim25.HostNicTeamingPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class maps vNIC team Physical NIC data from Api data model to DB model format.
 */

public  class VNICTeamConverter extends AbstractDataProvider {

	HostNicTeamingPolicy nicTeamPolicy = null;
	public static final String NIC_ACTIVE_STATUS = "active";
	public static final String NIC_STANDBY_STATUS = "standby";
	/**
	 * Null means there is no NIC order; an existing team is then deleted in getValues.
	 */
	public HostNicOrderPolicy dataObject = null;
	protected DefaultIdProvider nicTeamIdProvider = null;

	protected Map nicTeamIdcriteriaMap = new HashMap();

	/**
	 * Instantiates a new vNIC TEAM details converter.
	 *
	 * @param templateKey the template key
	 * @param deviceRawProp the device raw prop
	 * @param deviceParsedProp the device parsed prop
	 */

	public VNICTeamConverter(String templateKey,Map deviceRawProp,Map deviceParsedProp,Map deviceDBProp,Map criteriaMap)
	{
		initDataMap(templateKey,deviceRawProp,deviceParsedProp,deviceDBProp);
		this.nicTeamIdcriteriaMap = criteriaMap;
		nicTeamIdProvider = VSwitchNICTeamIdProvider.getInstance();
	}

	public void setDataObject(Object obj)
	{
		// Only a HostNicOrderPolicy is accepted; any other type throws ClassCastException.
		dataObject = (HostNicOrderPolicy)obj;
	}
	/**
	 * Prefix added to every team column key that is written or deleted; it is empty here, so keys
	 * are used as they are.
	 */
	public String getNICTeamKeyPrefix()
	{
		return "";
	}

	public Map getValues(String propKey)
	{
		// -1 means the provider has no team for these criteria. A new id is allocated only when a
		// policy is present; without one, or if allocation fails, an empty map is returned.
		long nicTeamId = nicTeamIdProvider.getIdIfExist(nicTeamIdcriteriaMap);
		if(nicTeamId == -1 && dataObject != null)
		{
			try
			{
				nicTeamId = nicTeamIdProvider.getNewId(nicTeamIdcriteriaMap);
			}
			catch(Exception e)
			{
				OpManagerLogger.printErr(1,"[vimonitor.exception] could not create new nicteam id : prop : "+nicTeamIdcriteriaMap, e);
				return Collections.EMPTY_MAP;
			}
		}
		else if(nicTeamId == -1)
		{
			return Collections.EMPTY_MAP;
		}

		Long nicTeamIdL = new Long(nicTeamId);


		HostNicOrderPolicy nicOrder = dataObject;
		if(nicOrder == null){
			deleteVNICTeam(nicTeamId);
			return Collections.EMPTY_MAP;
		}
		String[] activeNicArr = nicOrder.getActiveNic();
		String[] standbyNicArr  = nicOrder.getStandbyNic();

		DefaultIdProvider nicTeamUplinkIdProvider = VNICTeamUplinkIdProvider.getInstance();
		// The provider's index map is keyed by the team id as a string, and its values are the
		// uplink ids last known for this team. The old list stays empty when the team has no
		// entry.
		Map oldUplinkIdMap  = (Map)nicTeamUplinkIdProvider.getIndexMap().get(nicTeamId+"");
		oldUplinkIdMap = VMMonitorUtil.cloneMap(oldUplinkIdMap);
		Collection oldUplinkIdList = new ArrayList(1);
		if(oldUplinkIdMap != null)
		{
			oldUplinkIdList = oldUplinkIdMap.values();
		}

		List curUplinkIdList = new ArrayList(3);

		// Active NICs are handled before standby ones, and each call numbers its NICs from 1.
		List activeUplinkIds = updateNicTeamState(nicTeamIdL, activeNicArr, NIC_ACTIVE_STATUS);
		List standbyUplinkIds = updateNicTeamState(nicTeamIdL, standbyNicArr, NIC_STANDBY_STATUS);

		curUplinkIdList.addAll(activeUplinkIds);
		curUplinkIdList.addAll(standbyUplinkIds);

		deleteUplinkIds(nicTeamIdL, oldUplinkIdList, curUplinkIdList);

		return dataMap;
	}

	private List updateNicTeamState(Long nicTeamId,String[] nicArr,String nicState)
	{

		Long hostId = (Long)getDeviceProp("VHOST_ID");
		// A missing VHOST_ID is taken from the DB props found through the HostSystem unique key
		// and written back into the raw prop map.
		if(hostId == null)
		{
			Map hostRawProp = getDeviceProp();
			String hostKey = VMWareAPIUtil.getEntityUniqueKey("HostSystem", hostRawProp);
			Map hostDBProp = getDeviceDBPropMap(hostKey);
			if(hostId == null && hostDBProp.containsKey("VHOST_ID")){
				hostId = (Long)hostDBProp.get("VHOST_ID");
				hostRawProp.put("VHOST_ID", hostId);
			}
			if(hostId == null)
			{
				OpManagerLogger.printErr(1,"[vimonitor.exception] VNICTeamConverter.updateNicTeamState() invalid hostId for "+hostDBProp + " : hostKey : "+hostKey, null);
				return Collections.EMPTY_LIST;
			}
		}
		String colKeyPrefix = getNICTeamKeyPrefix();

		// One criteria map is reused for every NIC, with only uplink_name changing per iteration.
		// The team id goes in as a string and the host id as a Long.
		Map criteriaMap = new HashMap(4);
		criteriaMap.put("vnicteam_id", nicTeamId+"");
		criteriaMap.put("vhost_id", hostId);


		DefaultIdProvider nicTeamUplinkIdProvider = VNICTeamUplinkIdProvider.getInstance();
		List curUplinkIdList = new ArrayList(3);
		if(nicArr == null) return curUplinkIdList;
		int nicOrder = 1;
		for(String pnicName : nicArr)
		{
			criteriaMap.put("uplink_name", pnicName);
			long uplinkId = nicTeamUplinkIdProvider.getIdIfExist(criteriaMap);
			boolean alreadyExist = true;
			// If getNewId throws, uplinkId stays -1 and the NIC is skipped. Only ids that already
			// existed are returned, and alreadyExist is false for every newly allocated one.
			if(uplinkId == -1)
			{
				try
				{
					uplinkId = nicTeamUplinkIdProvider.getNewId(criteriaMap);
				}
				catch(Exception e)
				{
					OpManagerLogger.printErr(1,"[vimonitor.exception] could not create nicteam uplink id : prop : "+criteriaMap, e);
				}
				alreadyExist = false;
			}
			else
			{
				curUplinkIdList.add(new Long(uplinkId));
			}

			// nicOrder advances only for NICs that got an id. With NICs a, b and c where b fails,
			// a gets index 1 and c gets index 2.
			if(uplinkId != -1)
			{
				updateValMap("nicTeamIdRef", nicTeamId);
				updateValMap(colKeyPrefix+"nicTeamId", nicTeamId, alreadyExist);
				updateValMap(colKeyPrefix+"nicTeamUplinkId", new Long(uplinkId), alreadyExist);
				updateValMap(colKeyPrefix+"nicTeamUplinkState", nicState, alreadyExist);
				updateValMap(colKeyPrefix+"nicTeamUplinkIndex", new Integer(nicOrder), alreadyExist);
				nicOrder++;
			}
		}
		return curUplinkIdList;
	}

	/**
	 * For each old uplink id (any Number, widened to Long for the contains check) that is not in
	 * the current list, deletes by the team id and by that uplink id.
	 */
	private void deleteUplinkIds(Long nicTeamId,Collection oldUplinkIdList,List currentUplinkIdList)
	{

		String colKeyPrefix = getNICTeamKeyPrefix();
		Long oldUplinkEntry = null;

		for(Iterator iterator = oldUplinkIdList.iterator(); iterator.hasNext();)
		{
			Number oldUplinkEntryObj = (Number)iterator.next();
			oldUplinkEntry = new Long(oldUplinkEntryObj.longValue());
			if(!currentUplinkIdList.contains(oldUplinkEntry))
			{
				deleteValMap(colKeyPrefix+"nicTeamId",nicTeamId);
				deleteValMap(colKeyPrefix+"nicTeamUplinkId",oldUplinkEntry);
			}

		}
	}

	private  void deleteVNICTeam(long nicTeamId)
	{
		String colKeyPrefix = getNICTeamKeyPrefix();
		deleteValMap(colKeyPrefix+"nicTeamId",nicTeamId);
	}
	/**
	 * Gets the supported prop keys.
	 *
	 * @return the supported prop keys
	 */

	public String[] getSupportedPropKeys()
	{
		String[] vNICTeamProp =  {"nicTeamId","uplinkId","nicTeamUplinkState",
								"nicTeamUplinkIndex"};

		return vNICTeamProp;
	}
}
