/*
 * Keeps widget report responses in the cache store named by WIDGET_CACHE, keyed by widget
 * association ID, and records in memory which IDs were built from which tables so that a change to
 * a table can evict them. Every public instance method first checks NmsUtil.leeEnabled and does
 * nothing, or returns null or true, when it is off. getObject and addIdToCache also act only while
 * isCacheInitialized is true. deleteCacheForTable is the eviction path: it drops a table's entry
 * from tableNameVsID and removes each recorded ID, plus those recorded under the combined SUM and
 * RATE name. getInstance hands out one shared instance.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import static com.adventnet.me.opmanager.utils.OpManagerLogger.OpManagerOutLogger;

public class OpmanagerReportCache {

    /*Map which holds the table name vs the widget association IDs cached for it*/
    public HashMap<String, ArrayList<Long>> tableNameVsID = new HashMap<String, ArrayList<Long>>();
    private static OpmanagerReportCache instance = null;
    /**
     * Gate for getObject and addIdToCache: while it is false they return null or do nothing, even
     * when leeEnabled is on; the delete and generic methods do not check it.
     */
    public boolean isCacheInitialized = false;
    private ITOMCacheUtil cacheUtil;
    /**
     * Every method here reads and writes this one store name; the cacheName parameters of the
     * generic methods appear only in log and exception text.
     */
    private static final String WIDGET_CACHE = "widgets";

    /**
     * Private, so instances come only from getInstance; the cache utility is fetched once and
     * reused for every call.
     */
    private OpmanagerReportCache(){
        cacheUtil = ITOMCacheUtil.getInstance();
    }

    /**
     * A null result covers a disabled feature, an uninitialized cache and a plain miss alike, so
     * callers cannot tell these apart.
     */
    public Object getObject(Long widgetAssociationID) {
        if (!NmsUtil.leeEnabled) {
            return null;
        }
        if (isCacheInitialized) {
            Object obj = cacheUtil.get(WIDGET_CACHE, widgetAssociationID);
            if (obj != null) {
                OpManagerOutLogger.log("[OpmanagerReportCache] : Widget Response got from the cache for id ==>"
                        + widgetAssociationID, 1);
                return obj;
            } else {
                OpManagerOutLogger.log("[OpmanagerReportCache] : No Widget Response Present in  the cache for id ==>"
                        + widgetAssociationID, 1);
                return null;
            }
        }
        return null;
    }

    /*Caches the report data with WidgetAssociationID as key and records the WidgetAssociationID against each of the given table names*/
    public void addIdToCache(Long widgetAssociationID, Object reportData, ArrayList<String> tableNames) {
        if (!NmsUtil.leeEnabled) {
            return;
        }
        if (isCacheInitialized) {
            // Stores the response only on a miss, so an existing entry for this ID is kept rather
            // than replaced; a failed put is printed and the table bookkeeping below still runs.
            if (getObject(widgetAssociationID) == null) {
                try {
                    cacheUtil.put(WIDGET_CACHE, widgetAssociationID, reportData);
                    OpManagerOutLogger.log("[OpmanagerReportCache] : Successfully inserted WidgetResponse in the cache for id ==>" + widgetAssociationID, 1);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            // Each table keeps at most one copy of an ID: adding ID 7 twice for table T leaves T
            // mapped to [7]. A null tableNames list throws NullPointerException here.
            for (String table : tableNames) {
                ArrayList<Long> widgetIdList = this.tableNameVsID.get(table);
                if (widgetIdList == null) {
                    widgetIdList = new ArrayList<Long>();
                    widgetIdList.add(widgetAssociationID);
                    this.tableNameVsID.put(table, widgetIdList);
                    OpManagerOutLogger.log("[OpmanagerReportCache] : Added the WidgetID for the tableName==>"
                            + table + " in the List " + widgetIdList, 1);
                } else if (!widgetIdList.contains(widgetAssociationID)) {
                    widgetIdList.add(widgetAssociationID);
                    OpManagerOutLogger.log("[OpmanagerReportCache] : Update the WidgetID for the tableName==>"
                            + table + " in the List " + widgetIdList, 1);
                }
            }
        }
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    synchronized public static OpmanagerReportCache getInstance() {
        if (instance == null) {
            instance = new OpmanagerReportCache();
        }
        return instance;
    }

    /**
     * Unlike addIdToCache, this runs whether or not isCacheInitialized is set; a null tableName
     * passes the map removal but throws at the contains check below.
     */
    public void deleteCacheForTable(String tableName) throws Exception {
        if (!NmsUtil.leeEnabled) {
            return;
        }
        // Removing the mapping means a later call for the same table finds nothing until
        // addIdToCache registers IDs for it again.
        ArrayList<Long> widgetList = this.tableNameVsID.remove(tableName);
        Iterator<Long> iteWidget;
        Long value;
        if (widgetList != null) {
            for (iteWidget = widgetList.iterator(); iteWidget.hasNext(); ) {
                value = iteWidget.next();
                OpManagerOutLogger.log("[OpmanagerReportCache] : Successfully deleted WidgetResponse from the cache for id ==>" + value + " associated with the table :" + tableName, 1);

                cacheUtil.remove(WIDGET_CACHE, value);
            }
        }

        // Widgets combining the SUM and RATE tables are registered under "<prefix>SUM:<prefix>RATE"
        if (tableName.contains("SUM")) {
            // The last three characters are cut by length, so for "DiskSUM" this gives
            // "DiskSUM:DiskRATE"; when no list is stored under that name the method returns.
            String bothName = tableName + ":" + tableName.substring(0, tableName.length() - 3) + "RATE";
            ArrayList<Long> bothwidgetList = this.tableNameVsID.remove(bothName);
            if (bothwidgetList == null) {
                return;
            }
            for (iteWidget = bothwidgetList.iterator(); iteWidget.hasNext(); ) {
                value = iteWidget.next();
                OpManagerOutLogger.log("[OpmanagerReportCache] : Successfully deleted WidgetResponse from the cache for id ==>" + value + " associated with the table :" + bothName, 1);

                cacheUtil.remove(WIDGET_CACHE, value);
            }
        } else if (tableName.contains("RATE")) {
            String bothName = tableName.substring(0, tableName.length() - 4) + "SUM:" + tableName;
            ArrayList<Long> bothwidgetList = this.tableNameVsID.remove(bothName);
            if (bothwidgetList == null) {
                return;
            }
            for (iteWidget = bothwidgetList.iterator(); iteWidget.hasNext(); ) {
                value = iteWidget.next();
                OpManagerOutLogger.log("[OpmanagerReportCache] : Successfully deleted WidgetResponse from the cache for id ==>" + value + " associated with the table :" + bothName, 1);

                cacheUtil.remove(WIDGET_CACHE, value);
            }
        }
    }

    public void deleteWidgeIdFromCache(Long widgetId) throws Exception {
        if (!NmsUtil.leeEnabled) {
            return;
        }
        // The boolean from remove only chooses which log line is written; the method itself
        // returns nothing.
        boolean result = cacheUtil.remove(WIDGET_CACHE, widgetId);
        if (result) {
            OpManagerOutLogger.log("[OpmanagerReportCache] : Successfully deleted WidgetResponse from the cache for id ==>" + widgetId, 1);
        } else {
            OpManagerOutLogger.log("z", 1);
        }
    }

    /**
     * Any failure from the put is rethrown as a checked Exception carrying the key, the cacheName
     * and the original cause.
     */
    public void addDataToCache(Object key, Object value, String cacheName) throws Exception {
        try {
            if (!NmsUtil.leeEnabled) {
                return;
            }
            cacheUtil.put(WIDGET_CACHE, key, value);
            OpManagerOutLogger.log("[OpmanagerRemoteCache] successfully added the key " + key + "  in the cache " + cacheName + "  with values " + value, 4);
        } catch (Exception exception) {
            throw new Exception("Unable to add to " + key + " to the cache :" + cacheName, exception);
        }
    }

    /**
     * An absent key yields null, which is logged and returned like any other value.
     */
    public Object getDataFromCache(String cacheName, Object key) throws Exception {
        try {
            if (!NmsUtil.leeEnabled) {
                return null;
            }
            Object value = cacheUtil.get(WIDGET_CACHE, key);
            OpManagerOutLogger.log("[OpmanagerRemoteCache] Value returned for  the key " + key + "  in the cache " + cacheName + "  is " + value, 4);
            return value;
        } catch (Exception exception) {
            throw new Exception("Unable to add to " + key + " to the cache :" + cacheName, exception);
        }
    }

    /**
     * Returns true when the feature is disabled, so callers see success even though nothing was
     * removed.
     */
    public boolean deleteDataFromCache(String cacheName, Object key) throws Exception {
        try {
            if (!NmsUtil.leeEnabled) {
                return true;
            }
            boolean result = cacheUtil.remove(WIDGET_CACHE, key);
            OpManagerOutLogger.log("[OpmanagerRemoteCache] removed the key " + key + "  in the cache " + cacheName + " ::" + result, 4);
            return result;
        } catch (Exception exception) {
            throw new Exception("Unable to add to " + key + " to the cache :" + cacheName, exception);
        }
    }

}
