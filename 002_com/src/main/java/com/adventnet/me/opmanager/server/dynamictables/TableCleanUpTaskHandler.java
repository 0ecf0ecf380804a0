/*
 * Drops dynamic archive tables once they are older than a cleanup interval set for each table
 * type, and deletes their MetaTable records. Callers register TableParams through addTable on the
 * single shared instance. Each timer run walks that list, asks DataMgmtHandler for the interval of
 * the entry's table type, fetches the MetaTable rows older than the cutoff from
 * DynamicTableHandler, and passes them to cleanUp. The registration list is static and the
 * constructor replaces it, so a getInstance call after cleanUpTimerTask starts again from an empty
 * list.
 */
package com.adventnet.me.opmanager.server.dynamictables;

import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableNames;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimerTask;

public class TableCleanUpTaskHandler extends TimerTask {

    /**
     * Synchronized on the list itself, so addTable blocks while a run is walking it.
     */
    protected static  ArrayList tableParamObjects = null;
    private static TableCleanUpTaskHandler handle = null;
    private static Object syncObj = new Object();
    DataMgmtHandler dataMgmthandlerInstance = null;

    /**
     * The second null check inside the lock stops two racing callers from both constructing an
     * instance, and so from both replacing the static registration list.
     */
    public static TableCleanUpTaskHandler getInstance() {
        if (handle == null) {
            synchronized (syncObj) {
                if (handle == null) {
                   handle = new TableCleanUpTaskHandler();
                }
            }
        }
        return handle;
    }

    private TableCleanUpTaskHandler() {
    	tableParamObjects =	new ArrayList();
        dataMgmthandlerInstance = DataMgmtHandler.getInstance();
    }

    public void addTable(TableParams tableParamsObj) {
        NmsLogMgr.CONFIG.log("So Inside TableCleanUpTaskHandler its getting registered:"+tableParamsObj.lookupTable+" with tableType::"+tableParamsObj.tableType,4);
        synchronized(tableParamObjects) {
            tableParamObjects.add(tableParamsObj);
        }
    }

    public void run() {
    	 int tableType = 0;
    	synchronized(tableParamObjects) {
                if(!tableParamObjects.isEmpty()){
                    for(int i=0; i<tableParamObjects.size(); i++){
                        TableParams tableParamsObj = ((TableParams)tableParamObjects.get(i));
                         tableType = tableParamsObj.tableType;
                        // The cutoff is the current time minus this interval, so the interval is
                        // in milliseconds. For example, an interval of 86400000 at time T selects
                        // tables older than T-86400000.
                        long cleanupInterval = dataMgmthandlerInstance.getCleanupInterval(tableType);
                        long currentTime = System.currentTimeMillis();

                        DataObject tablesToDelete = DynamicTableHandler.getInstance().getOldTables(tableParamsObj.lookupTable, (currentTime-cleanupInterval));
                        cleanUp(tablesToDelete,tableParamsObj.monitorID);
                    }
                }
             }
    }

    /**
     * Each MetaTable row names an archive table and its lookup table, and the lookup table decides
     * which physical tables are dropped. The row is removed only after its drops succeed.
     */
    private void cleanUp(DataObject tablesToDelete,int monitorID) {
    	String tableName = "";
    	try {
        	Iterator it = tablesToDelete.getRows("MetaTable");
    		while(it.hasNext()){
    			Row metaTableRow = (Row)it.next();
    			tableName = (String)metaTableRow.get("ARCHIVETABLENAME");
                        NmsLogMgr.CONFIG.log("Inside TableCleanUpTaskHandler tables to delete:"+tableName,4);
                        String lookupTableName = (String)metaTableRow.get("LOOKUPTABLENAME");
                        int index = 0;
    			// Each row has its own try, so a failed drop, or a null lookup name failing at
    			// trim, leaves that row in MetaTable. The loop then goes on to the next row.
    			try{
    				// This branch applies only when the lookup is Event and the archive name is
    				// not Event itself. It drops the archive table directly.
    				if(lookupTableName.trim().equals("Event") && !tableName.equals("Event")){
    					try{
    						NmsLogMgr.CONFIG.log("EventTableCleanupTaskHandler called for table :"+tableName,3);
    						DataAccess.dropTable(tableName);
    						NmsLogMgr.CONFIG.log("EventTableCleanupTaskHandler :: deleted the table using Mickey : "+tableName,3);
    					}catch(Exception ex){
    						NmsLogMgr.CONFIG.log("EventTableCleanupTaskHandler Exception occurred while deleting event dynamic table from Mickey.. Hence going to delete using RelationalAPI Execute method : "+tableName,3);
    						ex.printStackTrace();
    						// If the persistence-layer drop throws, a raw SQL DROP is tried
    						// instead. An exception here falls to the per-row catch, and the
    						// MetaTable row is kept.
    						NmsUtil.relapi.execute("drop table "+tableName);
    						NmsLogMgr.CONFIG.log("EventTableCleanupTaskHandler : Table deleted using NmsUtil RelationalAPI Execute method : "+tableName,3);
    					}
                    }
                    else if( (OpManagerUtil.getInstance().checkStrInArray(AvailabilityReportConstants.TO_BE_CLEANEDUP_TABLES,lookupTableName)) != -1){
                        DataAccess.dropTable(lookupTableName+tableName);
                    }
                    else if((index=OpManagerUtil.getInstance().checkStrInArray(IntfDataTableNames.IF_LOOKUPTABLES,lookupTableName))!= -1){
                        // The position found in IF_LOOKUPTABLES picks the matching row of
                        // prefixes. For a prefix P and an archive name N, the table P+N is
                        // dropped.
                        String [] ifTables = IntfDataTableNames.TO_BE_CLEANEDUP_TABLES[index];
                        for(int i=0; i<ifTables.length;i++){
                            // Each prefixed table has its own try, so one failed drop neither
                            // stops the rest nor keeps the MetaTable row.
                            try{
                                DataAccess.dropTable(ifTables[i]+tableName);
                                NmsLogMgr.CONFIG.log("Inside TableCleanUpTaskHandler If array of tables"+ ifTables[i]+tableName,4);
                            }catch(Exception en){en.printStackTrace();}
                        }
                    }
					else{
						DataAccess.dropTable(tableName);
					}
					// Reached only when the branch above did not throw.
					DataAccess.delete("MetaTable",metaTableRow);
				}
				catch(Exception ex){
					ex.printStackTrace();
					NmsLogMgr.CONFIG.log("EventTableCleanupTaskHandler Exception occurred while updating meta table :"+tableName+" "+ex,3);
				}
    		}
    	} catch (Exception e) {
    		System.err.println("Error while dropping table::"+tableName);
			e.printStackTrace();
		}
    }
    public void cleanUpTimerTask(){
       // After this, the next getInstance builds a fresh instance. That fresh instance empties the
       // registration list and looks DataMgmtHandler up again.
       handle = null;
       dataMgmthandlerInstance = null;
    }
}
