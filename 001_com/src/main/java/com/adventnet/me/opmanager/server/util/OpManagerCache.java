/*
 * Wraps an Ehcache CacheManager, built once from ehcache.xml under the product root's
 * classes/cachelib folder, behind a lazily created singleton. Overloads that name a cache but no
 * flag take it from NmsUtil.leeEnabled. When it is false, writes are skipped, get returns null,
 * and remove and replace report true. put(key, value) and get(key) always use GeneralCache with
 * the flag true. Widget responses live in the widgets cache as per-user maps keyed by widget ID.
 * tableNameVsID records which widgets read each normalized table, so archiving a table can evict
 * them.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public class OpManagerCache
{
    private static OpManagerCache opmCache;
    private CacheManager cacheManager;
    /**
     * Loaded in the constructor only when leeEnabled is set; otherwise it stays null until
     * setNotMonitoredDeviceList runs, and the three methods that use it need it loaded.
     */
    private List notMonitoredDevicesList;
    /**
     * Maps a normalized table name, or a combined SUM:RATE name, to the widget IDs whose cached
     * responses depend on it; cacheWidgetResponse adds entries and deleteCacheForTable removes
     * them.
     */
    public HashMap<String, ArrayList<Long>> tableNameVsID ;
    public final static String GENERAL_CACHE = "GeneralCache"; //No I18N

    private OpManagerCache() {
        final char fs = File.separatorChar;
        this.cacheManager = CacheManager.create(PureUtils.rootDir + fs + "classes" + fs + "cachelib" + fs+"ehcache.xml");
        OpManagerLogger.OpManagerOutLogger.log("OpManager Ehcache is initialized.", 1);
        
        if(NmsUtil.leeEnabled){
        	this.notMonitoredDevicesList = OpManagerDBUtil.getInstance().getNotMonitoredDevices();
    	}
        tableNameVsID = new HashMap<String, ArrayList<Long>>();
    }
    
    /**
     * Synchronized so concurrent first calls create one instance, and with it one CacheManager and
     * one database load.
     */
    public static synchronized OpManagerCache getInstance(){
        if ( opmCache == null){
        	opmCache = new OpManagerCache();
        }
        return opmCache;
    }
    
	public CacheManager getCacheManager(){
		return this.cacheManager;
	}
	
	public void addToNRCache(long moid){
	    this.notMonitoredDevicesList.add(moid);
	}
	
	public void setNotMonitoredDeviceList(){
		this.notMonitoredDevicesList = OpManagerDBUtil.getInstance().getNotMonitoredDevices();
	}
	
	/**
	 * The long is boxed to a Long, so only Long elements can match.
	 */
	public boolean isInNotMonitoredState(long moid){
	    return this.notMonitoredDevicesList.contains(moid);
	}
	
	/**
	 * A long cannot narrow to the int index overload, so this boxes the ID and calls
	 * remove(Object), deleting the first equal element rather than the element at a position.
	 */
	public void removeNRCache(long moid){
	    this.notMonitoredDevicesList.remove(moid);
	}
	
	public void put(final String cacheName, final Object key, final Object value){
    	put(cacheName, key, value, NmsUtil.leeEnabled);
    }
	
	public void put(final String cacheName, final Object key, final Object value, final boolean cacheEnabled){
    	if(!cacheEnabled){
    		return;
    	}
        Ehcache ehcache = getEhcache(cacheName);
        ehcache.put(new Element(key, value));
    }
	
	public Object get(final String cacheName, final Object key){
    	return get(cacheName, key, NmsUtil.leeEnabled);
    }
    
    public Object get(final String cacheName, final Object key, final boolean cacheEnabled){
    	if(!cacheEnabled){
    		return null;
    	}
        Ehcache ehcache = getEhcache(cacheName);
        final Element ele = ehcache.get(key);
        return (ele != null)?ele.getObjectValue():null;
    }
    
    public boolean remove(final String cacheName, final Object key){
    	return remove(cacheName, key, NmsUtil.leeEnabled);
    }
    
    public boolean remove(final String cacheName, final Object key, final boolean cacheEnabled){
    	if(!cacheEnabled){
    		return true;
    	}
        Ehcache ehcache = getEhcache(cacheName);
        return ehcache.remove(key);
    }
    
    public void removeAll(final String cacheName, final Collection keys){
    	removeAll(cacheName, keys, NmsUtil.leeEnabled);
    }
    
    public void removeAll(final String cacheName, final Collection keys, final boolean cacheEnabled){
    	if(!cacheEnabled){
    		return;
    	}
        final Ehcache ehcache = getEhcache(cacheName);
        ehcache.removeAll(keys);
    }
    
    public Ehcache getEhcache(final String cacheName){
        return this.cacheManager.getEhcache(cacheName);
    }
    
    public boolean replace(final String cacheName, final Object key, final Object value){
    	return replace(cacheName, key, value, NmsUtil.leeEnabled);
    }

    /**
     * Only an existing entry is replaced: an absent key returns false with the cache unchanged,
     * otherwise the fetched element is swapped for a new one with the same key.
     */
    public boolean replace(final String cacheName, final Object key, final Object value, final boolean cacheEnabled){
    	if(!cacheEnabled){
    		return true;
    	}
        Ehcache ehcache = getEhcache(cacheName);
        Element ele = ehcache.get(key);
        if ( ele == null){
            return false;
        }
        ehcache.replace(ele, new Element(key, value));
        return true;
    }
    
    public Hashtable<String, Long> getMemorySizeForAllCaches() {
        final Hashtable<String, Long> cacheSize = new Hashtable<String, Long>();
        for (final String name : this.cacheManager.getCacheNames()) {
            final Ehcache cache = this.cacheManager.getEhcache(name);
            cacheSize.put(name, cache.calculateInMemorySize());
        }
        return cacheSize;
    }

    public Hashtable<String, Integer> getElementSizeForAllCaches() {
        final Hashtable<String, Integer> cacheSize = new Hashtable<String, Integer>();
        for (final String name : this.cacheManager.getCacheNames()) {
            final Ehcache cache = this.cacheManager.getEhcache(name);
            cacheSize.put(name, cache.getSize());
        }
        return cacheSize;
    }

    public int getElementSize(final String cacheName) {
        return this.cacheManager.getEhcache(cacheName).getSize();
    }
    
    public long calculateOffHeapSize(final String cacheName) {
        return this.cacheManager.getEhcache(cacheName).calculateOffHeapSize();
    }
    
    public long getOffHeapStoreSize(final String cacheName) {
        return this.cacheManager.getEhcache(cacheName).getOffHeapStoreSize();
    }
    
    /**
     * Returns null when leeEnabled is off, when no user ID can be resolved, when the widget has no
     * WidgetCache, or when that cache holds nothing for this user.
     */
    public WidgetResponse getWidgetDataFromCache(final Long widgetID, final HttpServletRequest request){
    	
    	if(!NmsUtil.leeEnabled){
    		return null;
    	}
    	
    	final String userID = getUserID(request);
    	if (userID == null) {
            return null;
        }
    	
    	WidgetResponse widgetResponse = null;
        WidgetCache widgetCache = (WidgetCache) get("widgets", widgetID);
        if (widgetCache != null) {
            widgetResponse = widgetCache.get(userID);
        }
        if(widgetResponse != null){
    		OpManagerLogger.printLog(1,"OpManagerCache: Widget response has been retrieved from the cache for Widget ID " + widgetID + " for userID " + userID); //No I18N	
    	}
        return widgetResponse;
    }
    
    
    /**
     * Files the response under the resolved user and indexes the widget under each normalized
     * table name. Names checkTableName cannot map are dropped. The rest are bucketed by containing
     * SUM (checked first), RATE, or neither, without duplicates. Example: ASUM2024_a_b_c and
     * ARATE_a_b_c_d normalize to ASUM and ARATE, giving the key ASUM:ARATE.
     */
    public void addWidgetResponseToCache(final HttpServletRequest request, final Long widgetId, final WidgetResponse widgetResponse, final List<String> tableNames){
    	if(!NmsUtil.leeEnabled || tableNames == null || tableNames.isEmpty()){
    		return;
    	}
    	final String userID = getUserID(request);
    	if (userID == null) {
            return;
        }
    	
    	ArrayList<String> sumTableNames = new ArrayList<String>();
    	ArrayList<String> rateTableNames = new ArrayList<String>();
    	ArrayList<String> otherTableNames = new ArrayList<String>();
    	boolean isSum = false;
    	boolean isRate = false;
    	for(int i = 0 ; i < tableNames.size() ; i++){
    		final String tableName =  tableNames.get(i);
    		final String finalName  = checkTableName(tableName);				
    		if(finalName != null){
    			if(finalName.contains("SUM")){
    				isSum = true;
    				if(!sumTableNames.contains(finalName)){
    					sumTableNames.add(finalName);	
    				}
    			}else if(finalName.contains("RATE")){
    				isRate = true;
    				if(!rateTableNames.contains(finalName)){
    					rateTableNames.add(finalName);
    				}
    			}else{
    				if(!otherTableNames.contains(finalName)){
    					otherTableNames.add(finalName);
    				}
    			}
    		}

    	}
    	
    	// A widget using both SUM and RATE tables is keyed by the combined "SUM:RATE" name
    	if(isSum && isRate){
    		// Only the first SUM and first RATE names form the combined key; further names in
    		// those buckets are not indexed.
    		String tName = sumTableNames.get(0);
    		ArrayList<String> cachedTable = new ArrayList<>();
    		cachedTable.add(tName + ":" + rateTableNames.get(0));
    		cacheWidgetResponse(userID, widgetId, widgetResponse, cachedTable );
    	}else if(isSum){
    		cacheWidgetResponse(userID, widgetId, widgetResponse, sumTableNames);
    	}else if(isRate){
    		cacheWidgetResponse(userID, widgetId, widgetResponse, rateTableNames);
    	}
    	
    	// Names with neither marker are indexed as well, so one widget can sit under a SUM/RATE
    	// key and under plain names.
    	if(!otherTableNames.isEmpty()){
    		cacheWidgetResponse(userID, widgetId, widgetResponse, otherTableNames);
    	}
    }


	/**
	 * Drops the widget's whole WidgetCache, so every user's response goes at once.
	 */
	public void removeWidgetCache(final Long widgetID){
			remove("widgets", widgetID);
			OpManagerLogger.printLog(1,"OpManagerCache: Successfully deleted Widget response from the cache for widget id " + widgetID); //No I18N
	}
	
	/**
	 * Evicts the widgets tied to a table being archived. The normalized name is cleared only when
	 * the index has entries. A combined key is then built from the raw name, keeping the text
	 * before SUM or RATE and adding the other marker: ASUM and ARATE both give ASUM:ARATE. Any
	 * exception is logged with the archive name instead of propagating.
	 */
	public void removeWidgetCacheForArchiveTable(final String tableName,final String archiveName){
		try{
			if(!NmsUtil.leeEnabled){
			
				return;
			}
				
			OpManagerLogger.printLog(1,"OpManagerCache: removeWidgetCacheForArchiveTable method invoked for table: " + tableName + ", archiveName : " + archiveName); //No I18N
			if (!tableNameVsID.isEmpty()){
				final String trimmedTableName = checkTableName(tableName);
				deleteCacheForTable(trimmedTableName);
			}
			if(tableName.contains("SUM")){
				String rateName = tableName.substring(0,tableName.indexOf("SUM")) + "RATE"; //No I18N
				deleteCacheForTable(tableName +":"+ rateName);
			}else if(tableName.contains("RATE")){
				String sumName = tableName.substring(0,tableName.indexOf("RATE")) + "SUM"; //No I18N
				deleteCacheForTable(sumName +":"+ tableName);
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1,archiveName+":: Could not delete the Widget Cached Response for the Widget ID associated with the table  "+tableName+" ::"+ex.getMessage(),ex); //No I18N
		}
	}
	
	/**
	 * Resolves the user's cache key and stores it in the session attribute userID so later
	 * requests skip the lookups. Without an isCustomer attribute, the flag is computed from
	 * userName and domainName. A customer maps to their ID in the user-password table, and -1
	 * there yields null. Every non-customer shares the single NON_BV_USER key and so the same
	 * cached responses. getSession creates a session when none exists.
	 */
	private String getUserID(final HttpServletRequest request){
    	if (request == null) {
            return null;
        }
    	
    	final HttpSession session = request.getSession();
        String userID = (String) session.getAttribute("userID"); //No I18N
        if(userID != null){
            return userID;
        }

        String isCustomerLogin = (String) session.getAttribute("isCustomer"); //No I18N
        final String userName = (String) session.getAttribute("userName"); //No I18N
        final String domainName = (String) session.getAttribute("domainName"); //No I18N
        if(isCustomerLogin == null && userName!=null){
        	isCustomerLogin = Boolean.toString(APIUtil.getInstance().isCustomerLogin(userName, domainName));
			}

        OpManagerLogger.printLog(1,"OpManagerCache: getUserID:: isCustomerLogin : " + isCustomerLogin); //No I18N
        if(isCustomerLogin == null){
            return null;
        }
        if(isCustomerLogin.equals("true")){ //No I18N
			if(userName != null){
			       final long id = OpManagerDBUtil.getUserIdIfExistsInUserPasswordTable(userName, domainName);
			       if(id != -1){
			    	   userID = Long.toString(id);
			       }
			}
		 }else{
		       userID = "NON_BV_USER"; //No I18N
		 }
		 if(userID != null){
		       session.setAttribute("userID", userID); //No I18N
		 }
		         
		         return userID;
    }

    /**
     * Removes the index entry and evicts each listed widget, then does the same for the combined
     * key. That key is built by cutting the last three or four characters, so SUM or RATE is
     * assumed to end the name: ASUM and ARATE both give ASUM:ARATE.
     */
    private void deleteCacheForTable(final String tableName){

    	ArrayList<Long> widgetList = tableNameVsID.remove(tableName);
    	if(widgetList != null){
    		for (final Long widgetId : widgetList) {
    			remove("widgets", widgetId);
    			OpManagerLogger.printLog(1,"OpManagerCache: Successfully deleted Widget response from the cache for widget id " + widgetId + " associated with the table " + tableName); //No I18N
    		}
    	}
    	String tbleName = null;
    	ArrayList<Long> bothwidgetList = null;
    	if(tableName.contains("SUM")){
    		tbleName = tableName +":"+tableName.substring(0, tableName.length()-3) + "RATE"; //No I18N
    		bothwidgetList = tableNameVsID.remove(tbleName);

    	}else if(tableName.contains("RATE")){
    		tbleName = tableName.substring(0, tableName.length()-4) + "SUM:"+tableName; //No I18N
    		bothwidgetList = tableNameVsID.remove(tbleName);
    	}
    	if(bothwidgetList == null){
    		return;
    	}
    	for(final Long widgetId : bothwidgetList){
    		OpManagerLogger.printLog(1,"OpManagerCache: Successfully deleted Widget response from the cache for widget id " + widgetId + " associated with the table " + tbleName); //No I18N
    		remove("widgets", widgetId);
    	}
        
    }

    /**
     * Gets or creates the widget's WidgetCache and stores this user's response in it. Then the
     * widget ID is added to each table's list in tableNameVsID unless already present.
     */
    private void cacheWidgetResponse(final String userID, final Long widgetID, final WidgetResponse data, final List<String> tableNames){
    	WidgetCache widgetCache = (WidgetCache) get("widgets", widgetID);
    	if (widgetCache == null) {
    		widgetCache = new WidgetCache();
    		put("widgets", widgetID, widgetCache);
    	}
    	widgetCache.put(widgetID, userID, data);
    	OpManagerLogger.printLog(1,"OpManagerCache: Widget response has been cached successfully for widget ID " + widgetID + " for user ID " + userID); //No I18N
    	for (final String table : tableNames) {
    		ArrayList<Long> widgetIdList = tableNameVsID.get(table);
    		if(widgetIdList == null){
    			widgetIdList = new ArrayList<Long>();
    			widgetIdList.add(widgetID);
    			tableNameVsID.put(table, widgetIdList);
    		}else if(!widgetIdList.contains(widgetID)){
    			widgetIdList.add(widgetID);
    		}
    	}
    }
    
    /**
     * Normalizes a name by its underscore-separated part count. One part returns the name
     * unchanged, and four give the first part without a trailing year. Five give the first part,
     * six give the first two joined by an underscore, and other counts give null, which
     * addWidgetResponseToCache skips. Example: A_B_c_d_e_f gives A_B.
     */
    private String checkTableName(final String fullName){
    	final String[] splitStr = fullName.split("_"); //No I18N
    	switch (splitStr.length) {
    	case 1:
    		return fullName;
    	case 4:
    		return trimyearFromName(splitStr[0]);
    	case 5:
    		return splitStr[0];
    	case 6:
    		return splitStr[0] + '_' + splitStr[1];
    	default:
    		return null;
    	}
    }
    
    // Strips a trailing four-digit year from the name, if present
    private String trimyearFromName(final String trimmedName){
    	// The name needs at least four characters, since this substring runs outside the try. Last
    	// four characters that Integer.valueOf accepts, such as 2024, are cut; otherwise the name
    	// is kept after printing the stack trace.
    	final int strlength = trimmedName.length();
    	final String checknumberString = trimmedName.substring(strlength - 4, strlength);
    	try{
    		Integer.valueOf(checknumberString);
    		return trimmedName.substring(0, strlength - 4);
    	}catch(Exception ex){
    		ex.printStackTrace();
    		return trimmedName;
    	}

    }
    
    /**
     * Per-widget map from user ID to response, stored as the value of one widgets cache entry;
     * being a ConcurrentHashMap, it needs non-null keys and values.
     */
    private class WidgetCache {

        Map<String,WidgetResponse> widgetDataVsUserMap; 

        public WidgetCache(){
            widgetDataVsUserMap = new ConcurrentHashMap<String,WidgetResponse>();
        }

        private void put(final Long widgetID, final String userID, final WidgetResponse data){
            widgetDataVsUserMap.put(userID, data);
            OpManagerLogger.printLog(1,"OpManagerCache: User ID cache for widget ID " + widgetID + " is " + widgetDataVsUserMap.keySet()); //No I18N
        }

        private WidgetResponse get(final String userID){
            return this.widgetDataVsUserMap.get(userID);
        }
    }
    
    /**
     * Forces the flag true, so this pair works whether or not leeEnabled is set.
     */
    public void put(final String key, final Object value){
    	put(GENERAL_CACHE, key, value, true);
    }
    
    public Object get(final String key){
    	return get(GENERAL_CACHE, key, true);
    }
    
}
