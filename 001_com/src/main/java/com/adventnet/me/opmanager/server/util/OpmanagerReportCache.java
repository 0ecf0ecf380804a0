/*
 * Caches rendered widget responses in the Ehcache cache named "widgets", keyed by widget
 * association id. It also keeps an in-memory index from database table names to the ids stored
 * with them, so that a change to a table can evict the responses that depend on it. A single
 * instance is built lazily through getInstance, and its constructor takes the shared CacheManager
 * from OpManagerCache. Callers read with getObject, store with addIdToCache, and evict with
 * deleteCacheForTable or deleteWidgeIdFromCache. Three further methods store, read and remove any
 * key in any cache the manager knows by name. Every public method except getInstance returns at
 * once, with null or true where a value is due, when NmsUtil.leeEnabled is false.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.HashMap;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public class OpmanagerReportCache
{
    /**
     * Index from table name to the widget association ids whose responses were cached with that
     * table. It is filled only by addIdToCache and emptied table by table in deleteCacheForTable.
     */
    public HashMap<String, ArrayList<Long>> tableNameVsID = new HashMap<String, ArrayList<Long>>();
	private CacheManager cacheManager;
    private Ehcache widgetCache;
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static OpmanagerReportCache instance = null;
	/**
	 * Set only by the constructor, and only when the "widgets" cache was found. getObject and
	 * addIdToCache do nothing while it is false.
	 */
	public boolean isCacheInitialized = false;

	/**
	 * If the cache manager lookup throws, the stack trace is printed and widgetCache stays null,
	 * so isCacheInitialized remains false for the life of the singleton.
	 */
	private OpmanagerReportCache()
	{
	    try
        {
            cacheManager = OpManagerCache.getInstance().getCacheManager();
            if (widgetCache == null)
            {
                widgetCache = cacheManager.getEhcache("widgets");
                OpManagerLogger.OpManagerOutLogger.log("[OpmanagerReportCache] : initialized the widget Cache ",
                1);
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
		if (widgetCache!=null){
			isCacheInitialized=true;
		}
	}
	
	/**
	 * Returns the cached response for the id, or null when the feature is off, the cache never
	 * initialized, or the id has no entry. Callers cannot tell these three null cases apart.
	 */
	public Object getObject(Long widgetAssociationID)
	{
        if (!NmsUtil.leeEnabled){
            return null;
        }
		if(isCacheInitialized)
		{
			Object obj = widgetCache.get(widgetAssociationID);
            if (obj!=null){
                OpManagerLogger.OpManagerOutLogger.log("[OpmanagerReportCache] : Widget Response got from the cache for id ==>"+ widgetAssociationID,1);
                // Ehcache.get hands back an Element wrapper, and the caller receives only its
                // stored value.
                Element element = (Element) obj;
                return element.getObjectValue();
            }
            else {
                OpManagerLogger.OpManagerOutLogger.log("[OpmanagerReportCache] : No Widget Response Present in  the cache for id ==>"+ widgetAssociationID,1);
                return null;
            }
		}
		else
		{
			return null;
		}
	}

	public void addIdToCache(Long widgetAssociationID, Object reportData,ArrayList<String> tableNames)
	{
        if (!NmsUtil.leeEnabled){
            return;
        }
		// An entry that is already cached is kept as it is and not overwritten. The table index
		// below is still updated whether or not the put happened.
		if (isCacheInitialized){
            //checking if the object that we are trying to add is not present in the cache
			if(getObject(widgetAssociationID)==null)
			{
                try {
                    Element element = new Element(widgetAssociationID,reportData);
                    widgetCache.put(element);
                    OpManagerLogger.OpManagerOutLogger.log("[OpmanagerReportCache] : Successfully inserted WidgetResponse in the cache for id ==>"+ widgetAssociationID,1);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            /*
             * Tablename as key , WidgetID's as associated objects 
             */
			for (String table : tableNames) {
				// Each table in tableNames gets the id recorded under its name, so that
				// deleteCacheForTable on any of those tables evicts this response.
				ArrayList<Long> widgetIdList = tableNameVsID.get(table);
				if((widgetIdList != null) &&
                    (!widgetIdList.contains(widgetAssociationID))){
                    widgetIdList.add(widgetAssociationID);
                    OpManagerLogger.OpManagerOutLogger.log("[OpmanagerReportCache] : Update the WidgetID for the tableName==>"+table+" in the List "+widgetIdList,1);
                }
                else{
                    widgetIdList = new ArrayList<Long>();
                    widgetIdList.add(widgetAssociationID);
                    tableNameVsID.put(table, widgetIdList);
                    OpManagerLogger.OpManagerOutLogger.log("[OpmanagerReportCache] : Added the WidgetID for the tableName==>"+table+" in the List "+widgetIdList,1);
                }
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance and look up the cache
	 * once.
	 */
	public static synchronized OpmanagerReportCache getInstance()
	{
		if(instance == null)
			instance = new OpmanagerReportCache();
		return instance;
	}
    
	/*
     * Clears the cached widgets associated with the given table,
     * including the combined SUM:RATE table entries
     */
    
    public void deleteCacheForTable(String tableName) throws Exception{
        // Removes the table's id list from the index and evicts each listed response. The combined
        // "SUM:RATE" key built below is then cleared the same way.
        if (!NmsUtil.leeEnabled){
            return;
        }
        ArrayList<Long> widgetList = tableNameVsID.remove(tableName);
        if (widgetList != null){
            //delete the widget from the cache
                for(Long widgetId:widgetList){
                    OpManagerLogger.OpManagerOutLogger.log("[OpmanagerReportCache] : Successfully deleted WidgetResponse from the cache for id ==>"+ widgetId+" associated with the table :"+tableName,1);
                    widgetCache.remove(widgetId);
                }
        }
                
        // A name containing "SUM" is tested first, so a name holding both "SUM" and "RATE" takes
        // this branch.
        if (tableName.contains("SUM")){
            // The last three characters are dropped and "RATE" appended. For "CpuSUM" the key is
            // "CpuSUM:CpuRATE".
            String bothName = tableName+":"+tableName.substring(0,tableName.length()-3)+"RATE"; //removing SUM and adding RATE string
            ArrayList<Long> bothwidgetList = tableNameVsID.remove(bothName);
            if (bothwidgetList != null){
                for(Long widgetId:bothwidgetList){
                    OpManagerLogger.OpManagerOutLogger.log("[OpmanagerReportCache] : Successfully deleted WidgetResponse from the cache for id ==>"+ widgetId+" associated with the table :"+bothName,1);
                    widgetCache.remove(widgetId);
                }
            }
        }
        else if(tableName.contains("RATE")){
            // The last four characters are dropped and "SUM:" is put before the full name. For
            // "CpuRATE" the key is "CpuSUM:CpuRATE", the same key the SUM branch builds.
            String bothName = tableName.substring(0,tableName.length()-4)+"SUM:"+tableName; //removing RATE and adding SUM string
            ArrayList<Long> bothwidgetList = tableNameVsID.remove(bothName);
            if (bothwidgetList != null){
                for(Long widgetId:bothwidgetList){
                    OpManagerLogger.OpManagerOutLogger.log("[OpmanagerReportCache] : Successfully deleted WidgetResponse from the cache for id ==>"+ widgetId+" associated with the table :"+bothName,1);
                    widgetCache.remove(widgetId);
                }
        }
        }
    }
    
    /*
     * Clears the cache for the specific widgetId
     */
    
    public void deleteWidgeIdFromCache(Long widgetId) throws Exception{
        // Evicts one response without touching tableNameVsID, so the id may still be listed under
        // its tables.
        if (!NmsUtil.leeEnabled){
            return;
        }
        if (widgetCache !=null){
            boolean result = widgetCache.remove(widgetId);
            if (result){
                OpManagerLogger.OpManagerOutLogger.log("[OpmanagerReportCache] : Successfully deleted WidgetResponse from the cache for id ==>"+ widgetId,1);
            }
            else{
                OpManagerLogger.OpManagerOutLogger.log("z",1);
            }
        }
    }
   
    /**
     * Stores a key in whichever cache the manager holds under cacheName. A missing cache and any
     * put failure both reach the caller as a checked Exception wrapping the cause.
     */
    public void addDataToCache(Object key, Object value, String cacheName) throws Exception{
        try {
            if (! NmsUtil.leeEnabled){
                return;
            }
                    Ehcache cache = cacheManager.getEhcache(cacheName);
                    if (cache == null){
                        // Thrown inside the try, so the catch below rewraps it like any other
                        // failure.
                        throw  new  NullPointerException("No cache is defined with the name :"+cacheName);  
                    }
                    Element element = new Element(key, value);
                    cache.put(element);
                    OpManagerLogger.OpManagerOutLogger.log("[OpmanagerRemoteCache] successfully added the key "+key+"  in the cache "+cacheName+"  with values "+value,4);
        }
        catch (Exception exception){
            throw  new Exception("Unable to add to " + key + " to the cache :" + cacheName, exception);  
        }
    }
    
    /**
     * Returns null both when the feature is off and when the key is absent from the named cache.
     */
    public Object getDataFromCache(String cacheName , Object key) throws Exception
    {
        try {
            if (! NmsUtil.leeEnabled){
                return null;
            }       
            Ehcache cache = cacheManager.getEhcache(cacheName);
            Object value = null;
            if (cache == null){
                throw  new  NullPointerException("No cache is defined with the name :"+cacheName);  
            }
            Element element = cache.get(key);
            if (element !=null){
                value = element.getObjectValue();
            }
            OpManagerLogger.OpManagerOutLogger.log("[OpmanagerRemoteCache] Value returned for  the key "+key+"  in the cache "+cacheName+"  is "+value,4);
            return  value;
        }
        catch (Exception exception){
        throw  new Exception("Unable to add to " + key + " to the cache :" + cacheName, exception);  
        }
    }
        
    /**
     * Returns what Ehcache reports for the removal. When the feature is off it returns true
     * without touching any cache.
     */
    public boolean deleteDataFromCache(String cacheName,Object key ) throws Exception
    {
        try {
            if (! NmsUtil.leeEnabled){
                return true;
            }
            Ehcache cache = cacheManager.getEhcache(cacheName);
            if (cache == null){
                            throw  new  NullPointerException("No cache is defined with the name :"+cacheName);  
            }
            boolean result = cache.remove(key);
            OpManagerLogger.OpManagerOutLogger.log("[OpmanagerRemoteCache] removed the key "+key+"  in the cache "+cacheName + " ::"+result,4);
            return result;
        }
        catch (Exception exception){
            throw  new Exception("Unable to add to " + key + " to the cache :" + cacheName, exception);  
        }
    }
}
