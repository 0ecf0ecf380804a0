/*
 * Keeps one shared registry of dynamic tables keyed by name, and registers each raw table, plus
 * its hourly and daily archive tables when asked, with DynamicTableHandler once per name.
 * registerForArchiving builds TableParams through the three factory methods and records them in
 * the shared map. Insertions into that map are guarded by archiveLock. getCurrentTable turns a
 * name into the currentTable of its registered parameters and registers unknown names on demand.
 * getArchivetableList exposes every TableParams registered so far.
 */
package com.calvodex.opmanager.vservers.dataarchiver;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.templates.DatastoreTemplate;
import com.calvodex.opmanager.vservers.templates.HostSystemTemplate;
import com.calvodex.opmanager.vservers.templates.VMTemplate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class VMMonitorDataArchiverUtil
{
    /**
     * Integer codes for data granularity: the four averaging periods, then NOT_SUPPORTED and
     * RAW_DATA outside them.
     */
    public static final int HOURLY_AVERAGE = 0;
    public static final int DAILY_AVERAGE  = 1;
    public static final int WEEKLY_AVERAGE = 2;
    public static final int MONTHLY_AVERAGE= 3;
    public static final int NOT_SUPPORTED  = 4; 
    public static final int RAW_DATA       = 5; 
    
    /**
     * Guards insertions into tableNameVsParams; the containsKey and get reads elsewhere run
     * without it.
     */
    private static Object  archiveLock = new Object();
    public static final String HOURLY_TABLE_PREFIX="Hourly";
    public static final String DAILY_TABLE_PREFIX="Daily";
    /**
     * Maps raw, hourly and daily table names to their TableParams; a derived key is the raw name
     * with Hourly or Daily appended.
     */
    private static Map<String,TableParams> tableNameVsParams = new HashMap<String,TableParams>();
    
    /**
     * Registers the raw table together with both its hourly and daily archive tables.
     */
    public static void registerForArchiving(String tableName)
    {
    	registerForArchiving(tableName, true, true);
    }
    public static void registerForArchiving(String rawTblName, boolean doHourlyArchiving, boolean doDailyArchiving)
    {
        // Fast path without locking for names already registered; the check is repeated under the
        // lock, so two threads racing past here still register a table only once.
        if(tableNameVsParams.containsKey(rawTblName))
        {
            return;
        }
        
        synchronized(archiveLock)
        {
            if(!tableNameVsParams.containsKey(rawTblName))
            {
                // For a raw table CpuData this gives CpuDataHourly and CpuDataDaily, which carry
                // the same markers that getCurrentTable searches for.
                String hourlyTblName = rawTblName+"Hourly";
                String dailyTblName  = rawTblName+"Daily";

                // The raw table is registered and stored even when both flags are false; the flags
                // only add the derived tables.
                TableParams rawTblParams = getRawTableParams(rawTblName);
                DynamicTableHandler.getInstance().register(rawTblParams);
                tableNameVsParams.put(rawTblName, rawTblParams);
                
                if(doHourlyArchiving)
                {
                	TableParams hourlyTblParams = getHourlyTableParams(hourlyTblName);
                	DynamicTableHandler.getInstance().register(hourlyTblParams);
                    tableNameVsParams.put(hourlyTblName, hourlyTblParams);
                }
                if(doDailyArchiving)
                {
                	TableParams dailyTblParams = getDailyTableParams(dailyTblName);
                	DynamicTableHandler.getInstance().register(dailyTblParams);
                    tableNameVsParams.put(dailyTblName, dailyTblParams);
                }
            }
        }
    }
    
    /**
     * Raw tables get tableType 1 and swapTime 2, hourly tables 2 and 3, and daily tables 3 and 4.
     */
    public static TableParams getRawTableParams(String tableName)
    {
        TableParams tableParams = new TableParams(tableName);
        tableParams.tableType = 1;
        tableParams.swapTime  = 2;
        return tableParams;
    }
    public static TableParams getHourlyTableParams(String tableName)
    {
        TableParams tableParams = new TableParams(tableName);
        tableParams.tableType = 2;
        tableParams.swapTime  = 3;
        return tableParams;
    }
    public static TableParams getDailyTableParams(String tableName)
    {
        TableParams tableParams = new TableParams(tableName);
        tableParams.tableType = 3;
        tableParams.swapTime  = 4;
        return tableParams;
    }
    /**
     * When getServerRole returns 1, a name containing neither Hourly nor Daily anywhere gets
     * Hourly appended, so CpuData resolves to CpuDataHourly while CpuDataDaily is left as is. A
     * resolved name not yet known is registered as a raw-type table with no archive tables before
     * its currentTable is read.
     */
    public static String getCurrentTable(String name){
    	TableParams tableParams = null;
    	String currentTable = null;
    	if(NmsUtil.getServerRole() == 1){
    		if(name.indexOf(HOURLY_TABLE_PREFIX) == -1 && name.indexOf(DAILY_TABLE_PREFIX) == -1){
    			name = name+HOURLY_TABLE_PREFIX;
    		}
    	}
    	if(!tableNameVsParams.containsKey(name)){
    		registerForArchiving(name, false, false);
    	}
    	tableParams = tableNameVsParams.get(name);
    	currentTable = tableParams.currentTable;
    	return currentTable;
    }
	/**
	 * Returns the map's live values view rather than a copy, so tables registered later also
	 * appear in it.
	 */
	public static Collection getArchivetableList() {
		return tableNameVsParams.values();
	}
	
	public static void registerVMwareTables(){
		
		// instantiated only for the side effects of their constructors
		new VMTemplate();
		new HostSystemTemplate();
		new DatastoreTemplate();
		
	}
}
