/*
 * Keeps logical-group data in the Ehcache region "logicalgroups" with two kinds of entries. A Long
 * group id maps to the group's Properties: groupType, member ids under the groupType key, member
 * names under groupType+"_Names", "selectedMembers", status, state and child-group lists. A String
 * MO name maps to Properties whose "groupsList" and "statusList" hold the ids of groups naming it.
 * A lazily built singleton loads group entries from LogicalGroupUtil and then derives the name
 * entries from them. Changes read a cached Properties, edit its lists and put a new Element under
 * the same key.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public class OpmanagerLogicalGroupCache 
{
	
	/**
	 * Shared CacheManager from OpManagerCache; getAll and loadMoNamesVsGroupIdsFromTable fetch the
	 * region from it again.
	 */
	private CacheManager cacheManager;
	/**
	 * One region holds both group-id entries and MO-name entries; a Long key never equals a String
	 * key, so the two kinds do not collide.
	 */
	private Ehcache groupCache = null;
	private static OpmanagerLogicalGroupCache instance = null;
	/**
	 * Set true only when the constructor obtained the region; while false, both getObject
	 * overloads return null, so every method that finds entries through them changes nothing.
	 */
	private boolean isCacheInitialized = false;


	
	/**
	 * Any exception while fetching the region or loading rows is printed and swallowed; the flag
	 * then depends only on whether the region was obtained, so a partly failed load still leaves
	 * the cache in use.
	 */
	private OpmanagerLogicalGroupCache()
	{
		try
		{
			cacheManager = OpManagerCache.getInstance().getCacheManager();
			if (groupCache == null )
			{
				groupCache = cacheManager.getEhcache("logicalgroups");
				OpManagerLogger.OpManagerOutLogger.log("[OpmanagerLogicalGroupCache] : initialized the group Cache ", 1);
		        loadGroupPropsFromTable();
			}
		
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
		if (groupCache != null ) {
			isCacheInitialized = true;
		}
		
	}
	
	/**
	 * Double-checked creation: the outer test skips the lock once built, and the inner test under
	 * the class lock keeps two threads that both saw null from building two instances; the first
	 * caller pays for the whole table load.
	 */
	public static OpmanagerLogicalGroupCache getInstance(){
		if (instance == null){
			synchronized (OpmanagerLogicalGroupCache.class){
				instance =   ( (instance == null)? new OpmanagerLogicalGroupCache() : instance );
			}
		}
		return instance;
	}
	/**
	 * Looks up a group entry by Long id and unwraps the Element's value; a missing key is logged
	 * at level 4 and gives null, as does an uninitialised cache.
	 */
	public Object getObject(Long groupId) {
		if (isCacheInitialized) {
			Object obj = groupCache.get(groupId);
			if (obj != null) {
				Element element = (Element) obj;
				return (Object) element.getObjectValue();
			}
			else {
				OpManagerLogger.printLog(4,"[OpmanagerLogicalGroupCache] : No LogicalGroup Present in  the cache for id ==>"+groupId);
				return null;
			}
		}
		return null;
	}
	   /**
	    * Same lookup for String keys, that is MO-name entries, including the group names that
	    * updateChildGroupsInParentGroup looks up as member names.
	    */
	   public Object getObject(String name) {
			if (isCacheInitialized) {
				Object obj = groupCache.get(name);
				if (obj != null) {
					Element element = (Element) obj;
					return (Object) element.getObjectValue();
				}
				else {
					OpManagerLogger.printLog(4,"[OpmanagerLogicalGroupCache] : No LogicalGroup Present in  the cache for id ==>"+name);
					return null;
				}
			}
			return null;
		}
		
		/*
		 * Updates the Newly Added monames to moNm/Id vs groupid/status Cache.
		 */
	public void addMoToGroupPropsCache(long moid, String moName, long groupId) {
		if (!isCacheInitialized) {
			return;
		}
		// Appends the new member to the group entry: moid goes to the id list under the groupType
		// key, and moName goes to the "_Names" list and to "selectedMembers", which is created if
		// absent. No check is made for an existing entry. A group without an id or name list
		// throws, and the catch prints the exception.
		Properties groupProp = (Properties) getObject(groupId);
		if (groupProp != null) {
			try {
				String groupType = (String) groupProp.get("groupType");
				ArrayList groupMemberMOList = (ArrayList) groupProp.get(groupType);
				ArrayList selectedMembers = (ArrayList) groupProp.get("selectedMembers");
						groupMemberMOList.add(moid);
						if(selectedMembers==null) {
							selectedMembers= new ArrayList<>();
						}
						selectedMembers.add(moName);
						ArrayList groupMemberMONameList = (ArrayList) groupProp.get(groupType+"_Names");
						groupMemberMONameList.add(moName);
						groupProp.put(groupType,groupMemberMOList);
						groupProp.put("selectedMembers",selectedMembers);
						Element element = new Element(groupId, groupProp);
						groupCache.put(element);
					
				
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		
	}
	/**
	 * Stores a group's Properties only when no entry exists for that id; an existing entry is
	 * kept, not replaced.
	 */
	public void addGroupPropsCache(Long groupId, Properties groupProp) 
	{
		if (!isCacheInitialized) {
			return;
		
		}
		
		if (getObject(groupId) == null)
		{
			try
			{
				Element element = new Element(groupId, groupProp);
				groupCache.put(element);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
		
	}
	/**
	 * Records that moName belongs to groupId. A first-time MO gets a new entry whose groupsList
	 * and statusList both hold the id. An existing entry gets the id appended to each list unless
	 * it is already there, and missing lists are created. Example: "r1" in [5] joining 7 gives
	 * groupsList [5,7] and statusList [5,7]; joining 5 again changes nothing.
	 */
	public void addMOvsGroupIDCache(String moName, long groupId) 
	{
		if(!isCacheInitialized)
		{
			return;
		}
		List groupIDList = new ArrayList();
		List statusList = new ArrayList();
		if (getObject(moName) == null)
		{
			groupIDList.add(groupId);
			statusList.add(groupId);
			Properties prop = new Properties();
			prop.put("groupsList", groupIDList);
			prop.put("statusList", statusList);
			Element element = new Element(moName, prop);
			groupCache.put(element);
		}
		else
		{
			Properties prop =  (Properties)getObject(moName);
			if (prop != null)
			{
				groupIDList = (ArrayList)prop.get("groupsList");
				statusList = (ArrayList)prop.get("statusList");
				if( groupIDList == null){
					groupIDList = new ArrayList();
				}
				if(!groupIDList.contains(groupId)){
					groupIDList.add(groupId);
				}
				if(statusList == null){
					statusList = new ArrayList();
				}
				if(!statusList.contains(groupId)){
					statusList.add(groupId);
				}
				
				prop.put("groupsList", groupIDList);
				prop.put("statusList", statusList);
				Element element = new Element(moName, prop);
				groupCache.put(element);
			}
		}
		
	}
	
	/**
	 * Adds groupId to the statusList of an MO that already has an entry; an MO without an entry is
	 * ignored, so addMOvsGroupIDCache must run first for new members.
	 */
	public void addStatusNotificationMOvsGroupIDCache(String moName, long groupId)
	{
		if(!isCacheInitialized)
		{
			return;
		}
		if(getObject(moName) != null )
		{
			Properties prop =  (Properties)getObject(moName);
			ArrayList statusNotificationGroupsList = (ArrayList)prop.get("statusList");
			if(statusNotificationGroupsList!=null){
				if(!statusNotificationGroupsList.contains(groupId)){
					statusNotificationGroupsList.add(groupId);
				}
			}
			else{
				statusNotificationGroupsList=new ArrayList();
				statusNotificationGroupsList.add(groupId);
			}
			prop.put("statusList",statusNotificationGroupsList);
			Element element = new Element(moName, prop);
			groupCache.put(element);
		}
	}
	
	/*
	 * Updates the  moNm/Id vs groupid Cache if any MO Member List is changed while editing a Device Group.
	 */
	public void updateGroupInMOvsGroupIDCache(ArrayList groupMembersMONames,ArrayList statusNotificationMOListForCache,Properties groupProp,Object groupObject)
	{	
		// The (long) cast unboxes, so groupProp must carry groupID as a Long. The cached
		// Properties is compared with groupObject: when the group is not cached or the two are
		// equal, nothing is done, not even the re-add at the end.
		long groupID = (long)groupProp.get("groupID");
		Properties groupOldProps = (Properties)getObject(groupID);
		if(groupOldProps != null && !groupOldProps.equals(groupObject))
		{
			//Updation in members
			ArrayList oldMembersMONamesList = (ArrayList) groupOldProps.get(groupOldProps.get("groupType")+"_Names");
			if(oldMembersMONamesList!= null ){
				for(int i=0;i<oldMembersMONamesList.size();i++)
				{					
					if(!groupMembersMONames.contains(oldMembersMONamesList.get(i)))
					{
						Properties groupmemberMOProp = (Properties)getObject((String) oldMembersMONamesList.get(i));
						if(groupmemberMOProp != null && !groupmemberMOProp.equals(groupObject))
						{
							ArrayList groupsInMOMemberList = (ArrayList)groupmemberMOProp.get("groupsList");
							ArrayList groupsInstatusNotificationList = (ArrayList)groupmemberMOProp.get("statusList");
							if(groupsInstatusNotificationList!= null && groupsInstatusNotificationList.contains(groupID)){
								// A long argument cannot narrow to the int index overload, so
								// remove boxes it to Long and deletes by value.
								groupsInstatusNotificationList.remove(groupID);
							}
							
							if(groupsInMOMemberList!= null && groupsInMOMemberList.contains(groupID)){
									groupsInMOMemberList.remove(groupID);
							}
							// Missing lists are written back as empty lists so later readers find
							// a list rather than null.
							if(groupsInMOMemberList==null){
								groupsInMOMemberList=new ArrayList();
							}
							groupmemberMOProp.put("groupsList", groupsInMOMemberList);
							if(groupsInstatusNotificationList==null){
								groupsInstatusNotificationList=new ArrayList();
							}
							groupmemberMOProp.put("statusList",groupsInstatusNotificationList);
							Element element = new Element((String) oldMembersMONamesList.get(i), groupmemberMOProp);
							groupCache.put(element);
						}
					}
				}
			}
			//Updation in statusNotifications
			ArrayList oldStatusNotificationMOList=(ArrayList)groupOldProps.get("selectedMembers");
			if(oldStatusNotificationMOList!=null)
			{
				for(int i=0;i<oldStatusNotificationMOList.size();i++)
				{
					if(!statusNotificationMOListForCache.contains(oldStatusNotificationMOList.get(i)))
					{
						Properties groupmemberMOProp = (Properties)getObject((String) oldStatusNotificationMOList.get(i));
						if(groupmemberMOProp != null)
						{
							ArrayList groupsInstatusNotificationList = (ArrayList)groupmemberMOProp.get("statusList");
							if(groupsInstatusNotificationList!= null && groupsInstatusNotificationList.contains(groupID)){
								groupsInstatusNotificationList.remove(groupID);
							}
							if(groupsInstatusNotificationList==null){
								groupsInstatusNotificationList=new ArrayList();
							}
							groupmemberMOProp.put("statusList",groupsInstatusNotificationList);
							Element element = new Element((String) oldStatusNotificationMOList.get(i), groupmemberMOProp);
							groupCache.put(element);
						}
					}
				}
			}
			// Re-adds the group to every current member and status MO; both add methods skip ids
			// that are already present.
			addMONamesvsGroupIDCache(groupMembersMONames,statusNotificationMOListForCache,groupProp,groupObject);
		}
		
	}
	/*
	 * Updates the MO names corresponding to the device groups
	 * 
	 */
	public void addMONamesvsGroupIDCache(ArrayList moList,ArrayList statusList,Properties groupProp,Object groupObject)
	{
		// Member entries are added before status entries because
		// addStatusNotificationMOvsGroupIDCache only touches names that already have an entry.
		for(int i=0;i<moList.size();i++)
		{	
			String name=(String) moList.get(i);
			long groupId=(long) groupProp.get("groupID");		
			addMOvsGroupIDCache(name,groupId);
		}
		for(int i=0;i<statusList.size();i++)
		{
			String name=(String) statusList.get(i);
			long groupId=(long) groupProp.get("groupID");	
			addStatusNotificationMOvsGroupIDCache(name,groupId);
		}
		
	}
	/*
	 * Deletes the MONames from Cache while deleting a Device Group.
	 */
	public void deleteGroupFromMONamesvsGroupIDCache(long groupId)
	{
		// Uses the group entry's member names to strip groupId from each member's groupsList and
		// statusList. The group entry itself stays, so this must run before deletegroupIDFromCache
		// or the members cannot be found.
		Properties groupProp=(Properties)getObject(groupId);
		if (groupProp != null)
		{
			try
			{
				String groupType = (String) groupProp.get("groupType");
				ArrayList groupMamberMoNameList = (ArrayList) groupProp.get(groupType+"_Names");
				// All members are handled inside one try, so an exception on one member is printed
				// and ends the loop for the members after it.
				for(int i=0;i<groupMamberMoNameList.size();i++)
				{
					Properties groupMemberProp=(Properties)getObject((String) groupMamberMoNameList.get(i));
					ArrayList groupIDList=(ArrayList)groupMemberProp.get("groupsList");
					ArrayList statusNotificationList=(ArrayList)groupMemberProp.get("statusList");
					if(statusNotificationList != null && statusNotificationList.contains(groupId)){
						statusNotificationList.remove(groupId);
					}
					if( groupIDList != null && groupIDList.contains(groupId)){
						groupIDList.remove(groupId);
					}
					if(statusNotificationList==null){
						statusNotificationList=new ArrayList();
					}
					if(groupIDList==null){
						groupIDList=new ArrayList();
					}
					groupMemberProp.put("groupsList", groupIDList);
					groupMemberProp.put("statusList",statusNotificationList);
					Element element = new Element((String)groupMamberMoNameList.get(i), groupMemberProp);
					groupCache.put(element);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/*
	 * Removes the MO from the member and status notification lists of every group it belongs to.
	 */
	public void deleteMOFromGroupPropsCache(String moName,Long moid)
	{
		// Walks the group ids in the MO's groupsList and removes the MO from each group: moid from
		// the id list, and moName from the "_Names" and "selectedMembers" lists. The MO-name entry
		// itself is kept for deleteMoNameFromCache to remove.
		Properties groupMemberMOProp=(Properties)getObject(moName);	
		if(groupMemberMOProp!=null)
		{
			try
			{
				ArrayList groupsIDList=(ArrayList) groupMemberMOProp.get("groupsList");
				for(int i=0;i<groupsIDList.size();i++)
				{
					// The unboxing cast needs each groupsList value to be a Long, as stored by
					// addMOvsGroupIDCache and by the startup load, which adds the Long cache key.
					long groupID=(long) groupsIDList.get(i);	
					Properties groupProp=(Properties)getObject(groupID);
					String groupType=(String) groupProp.get("groupType");	
					ArrayList memberMOIDList=(ArrayList) groupProp.get(groupType);
					if(memberMOIDList!=null && memberMOIDList.contains(moid)){
					// moid is a Long, so this is remove(Object) and deletes by value.
					memberMOIDList.remove(moid);
					}
					ArrayList memberMONameList=(ArrayList) groupProp.get(groupType+"_Names");
					if(memberMONameList!=null && memberMONameList.contains(moName)){
						memberMONameList.remove(moName);
					}
					ArrayList statusNotificationMOList=(ArrayList) groupProp.get("selectedMembers");
					if(statusNotificationMOList!=null && statusNotificationMOList.contains(moName)){
						statusNotificationMOList.remove(moName);
					}
					groupProp.put(groupType, memberMOIDList);
					groupProp.put("selectedMembers",statusNotificationMOList);
					groupProp.put(groupType+"_Names", memberMONameList);
					Element element = new Element(groupID, groupProp);
					groupCache.put(element);	
					
				}
				
			}
			catch(Exception e )
			{
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Removes the group-id entry outright and logs whether a matching key existed; it needs only
	 * the region, not the initialised flag.
	 */
	public void deletegroupIDFromCache(Long groupID) throws Exception 
	{
		if(groupCache !=null)
		{
			boolean result = groupCache.remove(groupID);
			if(result) 
			{
				OpManagerLogger.OpManagerOutLogger.log("[OpmanagerLogicalGroupCache] : Successfully deleted GroupData from the cache for id ==>"+(groupID), 1);
			} 
			else 
			{
				OpManagerLogger.OpManagerOutLogger.log("[OpmanagerLogicalGroupCache] : Cannot Delete GROUP", 1);
			}
		

	  }
	}
	/**
	 * Same outright removal for an MO-name entry; it leaves any group lists that still name the
	 * MO.
	 */
	public void deleteMoNameFromCache(String name) throws Exception 
	{
		if(groupCache !=null)
		{
            boolean result = groupCache.remove(name);
			if(result) 
			{
				OpManagerLogger.OpManagerOutLogger.log("[OpmanagerLogicalGroupCache] : Successfully deleted GroupData from the cache for id ==>"+(name), 1);
			} 
			else {
				OpManagerLogger.OpManagerOutLogger.log("[OpmanagerLogicalGroupCache] : Cannot Delete MO", 1);
	        }
		}
	}
	/*
	 * Loads list of Group Properties from table into Cache while onboot.
	 */
	 
	private void loadGroupPropsFromTable() {
		// Each row from LogicalGroupUtil is a Properties whose groupID is a String. It is parsed
		// into the Long key that getObject(Long) expects. A row that fails to parse or store is
		// printed and skipped without stopping the others.
		ArrayList allGroupList = LogicalGroupUtil.getInstance().getAllLogicalGroupsForCache();
		for (int i=0;i<allGroupList.size();i++) {
			Properties groupProp = new Properties();
			groupProp=(Properties)allGroupList.get(i);
			try {
				long groupId= Long.parseLong((String)groupProp.get("groupID"));
				Element element = new Element(groupId, groupProp);
				groupCache.put(element);
					OpManagerLogger.printLog(4, "Group Properties while loading from startup----> "+groupId +" values ::: "+groupProp);
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		// Name entries are derived only after every group entry is stored, since the derivation
		// scans the region's keys.
		loadMoNamesVsGroupIdsFromTable();
	}
	
	
	/**
	 * Returns every entry in the region, group ids and MO names alike, under the keys they are
	 * stored with; null keys are skipped. It also rebinds groupCache to the region returned by
	 * getCache.
	 */
	public Properties getAll()
	{
		Properties prop=new Properties();
		groupCache=cacheManager.getCache("logicalgroups");
		for (Object key: groupCache.getKeys()){
			if(key!=null){
				Element element1=groupCache.get(key);
				Properties groupprop=(Properties)element1.getObjectValue();
				prop.put(key,groupprop);
				}
		}
		return prop;
	}
	/*
	 * Loads  MO Names vs GroupId Properties corresponding to the List of groups from Cache while onboot.
	 */
	public void loadMoNamesVsGroupIdsFromTable()
	{
		try
		{
		// Rebinds groupCache to the same named region, then builds, for each group entry, the
		// reverse links from its member names.
		groupCache=cacheManager.getCache("logicalgroups");
		for (Object key: groupCache.getKeys()){
			if(key!=null){
				Element element=groupCache.get(key);
				Properties groupprop=(Properties)element.getObjectValue();
				// The member-name list sits under the group's own groupType plus "_Names", while
				// "selectedMembers" marks which members also take status notifications.
				ArrayList groupMemberMoNameList = (ArrayList) groupprop.get(groupprop.get("groupType")+"_Names");
				OpManagerLogger.printLog(4, "Group Properties loaded from cache----> "+groupprop);
				ArrayList statusNotificationMOList=(ArrayList)groupprop.get("selectedMembers");
				for(int i=0;i<groupMemberMoNameList.size();i++)
				{
					String moName =(String) groupMemberMoNameList.get(i);
					// A name not yet cached gets a new entry listing this group, plus a statusList
					// only if it is a selected member. A cached name has the group appended
					// without a duplicate check. Example: group 5 with names [a,b] and selected
					// [a] gives a → groupsList [5], statusList [5], and b → groupsList [5] only.
					if(getObject(moName) == null)
					{
						Properties groupmemberMOProp = new Properties();
						ArrayList groupIDList = new ArrayList();
						// The cache key object itself is added, a Long for group entries, so it
						// matches the Long ids later tested with contains.
						groupIDList.add(key);
						groupmemberMOProp.put("groupsList",groupIDList);
						if(statusNotificationMOList.contains(moName)){
							ArrayList statusNotificationGroupList=new ArrayList();
							statusNotificationGroupList.add(key);
							groupmemberMOProp.put("statusList",statusNotificationGroupList);
						}
						Element element1 = new Element(moName,groupmemberMOProp);
						groupCache.put(element1);
						OpManagerLogger.printLog(4, "Group MO Properties while loading from startup----> "+moName+" values ::: "+groupmemberMOProp);
					}
					else
					{
						Properties groupmemberMOProp = (Properties)(Properties)getObject(moName);
						ArrayList groupIDList = (ArrayList)groupmemberMOProp.get("groupsList");
						groupIDList.add(key);
						groupmemberMOProp.put("groupsList",groupIDList);
						if(statusNotificationMOList.contains(moName)){
							ArrayList statusNotificationGroupList = (ArrayList)groupmemberMOProp.get("statusList");
							if(statusNotificationGroupList!=null){
								statusNotificationGroupList.add(key);
							}
							else{
								statusNotificationGroupList=new ArrayList();
								statusNotificationGroupList.add(key);
							}
							groupmemberMOProp.put("statusList",statusNotificationGroupList);
						}
						Element element1 = new Element(moName,groupmemberMOProp);
						groupCache.put(element1);
						OpManagerLogger.printLog(4, "Group MO Properties while loading from startup----> "+moName+" values ::: "+groupmemberMOProp);
					}
				
							
				}
		    }
		}
	}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Re-stores the group only when the status differs; the (int) cast needs "status" to be held
	 * as an Integer, and an uncached group is ignored.
	 */
	public void updateStatusInCache(long groupID,int groupStatus){
		
		Properties groupProps = (Properties)getObject(groupID);
		if(groupProps!=null){
		
		int groupOldStatus =(int) groupProps.get("status");
		if(groupStatus != groupOldStatus){
		groupProps.put("status", groupStatus);
		Element element = new Element(groupID, groupProps);
		groupCache.put(element);
		}
		}
	}
	/**
	 * Same as updateStatusInCache, applied to the "state" value.
	 */
	public void updateStateInCache(long groupID,int groupState) 
	{
		Properties groupProps = (Properties)getObject(groupID);
		if(groupProps!=null){
		int groupOldState =(int) groupProps.get("state");
		if(groupState != groupOldState){
		groupProps.put("state", groupState);
		Element element = new Element(groupID, groupProps);
		groupCache.put(element);
		}
		}
	}
	
	/**
	 * Merges a group's device and interface child-group ids into each group that lists it as a
	 * member. groupName is looked up as a name key to find those parents in its groupsList.
	 * groupID gives the group's own child lists, which stay empty when the group is not cached.
	 * groupMemberMOIDList is only passed along.
	 */
	public void updateChildGroupsInParentGroup(List  groupMemberMOIDList ,List removeList,long groupID,String groupName, int count)
	{
		Properties moProps = (Properties)getObject(groupName);
		Properties groups = (Properties)getObject(groupID);
		List deviceChildGroupList_new = new ArrayList ();
		List interfaceChildGroupList_new = new ArrayList ();
		if(groups !=null && !groups.isEmpty()){
			deviceChildGroupList_new = (List) groups.get("deviceChildGroupList");
			interfaceChildGroupList_new = (List) groups.get("interfaceChildGroupList");
		}
		if(moProps != null && !moProps.isEmpty()){
		List groupsList = (List)moProps.get("groupsList");
		for(int i=0;i<groupsList.size();i++){
		long parentGroupId = (Long)groupsList.get(i);
		
		Properties groupProps = (Properties)getObject(parentGroupId);
		
		List deviceChildGroupList = (List) groupProps.get("deviceChildGroupList");
		deviceChildGroupList= deviceChildGroupList!=null?deviceChildGroupList:new ArrayList();
		// Ids are appended only if absent. Example: a child list [11,12] merged into a parent
		// holding [12] gives [12,11].
		if(deviceChildGroupList_new!=null && !deviceChildGroupList_new.isEmpty()){
			for(int j=0;j<deviceChildGroupList_new.size();j++){
				long groupid = (Long)deviceChildGroupList_new.get(j);
				
				if(!deviceChildGroupList.contains(groupid)){
					deviceChildGroupList.add(groupid);
				}
				
				}
		}
		
		List interfaceChildGroupList = (List) groupProps.get("interfaceChildGroupList");
		interfaceChildGroupList= interfaceChildGroupList!=null?interfaceChildGroupList:new ArrayList();
		if(interfaceChildGroupList_new!=null && !interfaceChildGroupList_new.isEmpty()){
		for(int j=0;j<interfaceChildGroupList_new.size();j++){
		long groupid = (Long)interfaceChildGroupList_new.get(j);
		
		if(!interfaceChildGroupList.contains(groupid)){
			interfaceChildGroupList.add(groupid);
		}
		
		}
		}
		groupProps.put("deviceChildGroupList", deviceChildGroupList);
		groupProps.put("interfaceChildGroupList", interfaceChildGroupList);
		// The parent is stored before removeList reads it back by id, so removeList sees the
		// merged lists.
		Element element = new Element(parentGroupId, groupProps);
		groupCache.put(element);
		removeList(parentGroupId,removeList);
		// Recurses into the parent only while count is at most 5, passing the parent's groupName
		// so that the parent's own parents are merged next.
		if(count<=5){
		updateChildGroupsInParentGroup(groupMemberMOIDList, removeList, parentGroupId, groupProps.getProperty("groupName"), count);
		}
		}
		count++;
	
			}
	}
	
	/**
	 * Deletes each id in removeGroupList from the parent's device and interface child lists unless
	 * a parent member still accounts for it. A member of type "group" counts if its device and
	 * interface child lists both contain the id; any other member counts if its id equals it.
	 * Example: members S1 ("group", both lists [9]) and 4, with removeGroupList [9,4,3], keep 9
	 * and 4 and remove 3.
	 */
	public void removeList(long parentGroupId,List  removeGroupList)
	{
		Properties parentgroupsProps = (Properties)getObject(parentGroupId);
		if(parentgroupsProps !=null && !parentgroupsProps.isEmpty()){
		String groupType = parentgroupsProps.getProperty("groupType");
		// Member ids come from the list stored under the parent's groupType key.
		List childGroupsList = (List) parentgroupsProps.get(groupType);
		List parentdeviceChildGroupList = (List) parentgroupsProps.get("deviceChildGroupList");
		List parentinterfaceChildGroupList = (List) parentgroupsProps.get("interfaceChildGroupList");
		for(int i=0;i<removeGroupList.size();i++){
			long removeGroupID = (Long)removeGroupList.get(i);
			boolean remove = true;
			 for(int j=0;j<childGroupsList.size();j++){
				 long subGroupId = (Long)childGroupsList.get(j);
				 Properties subGroupProps = (Properties)getObject(subGroupId);
				 // A member with no cached entry matches neither case, so it never keeps an id.
				 if(subGroupProps !=null && !subGroupProps.isEmpty()){
				 String subgroupType = subGroupProps.getProperty("groupType");
				 if(subgroupType.equals("group")){
						List deviceChildGroupList= (List) subGroupProps.get("deviceChildGroupList");  
						List interfaceChildGroupList= (List) subGroupProps.get("interfaceChildGroupList");
						if(deviceChildGroupList.contains(removeGroupID) && interfaceChildGroupList.contains(removeGroupID)){
						remove = false;
						break;
						}
					}
				 else{
					 if(subGroupId == removeGroupID){
						 remove =false;
						 break;
					 }
					
				 }
			
			
		}
	}
	
			if(remove){
	 // removeGroupID is a long, so remove boxes it and deletes by value rather than by index.
	 if(parentdeviceChildGroupList!= null && !parentdeviceChildGroupList.isEmpty() && parentdeviceChildGroupList.contains(removeGroupID)){
		parentdeviceChildGroupList.remove(removeGroupID);
		}
		
		
		if(parentinterfaceChildGroupList!= null && !parentinterfaceChildGroupList.isEmpty() && parentinterfaceChildGroupList.contains(removeGroupID)){
		parentinterfaceChildGroupList.remove(removeGroupID);
		}
			}
	
		}
		// Writes the pruned lists back and re-stores the parent under its id.
		parentgroupsProps.put("deviceChildGroupList", parentdeviceChildGroupList);
		parentgroupsProps.put("interfaceChildGroupList", parentinterfaceChildGroupList);
		Element element = new Element(parentGroupId, parentgroupsProps);
		groupCache.put(element);	
	}

}
	
}
