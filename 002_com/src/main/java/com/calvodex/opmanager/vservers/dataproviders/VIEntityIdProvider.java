/*
 * Hands out entity ids from one static counter shared by every caller. On the first getInstance
 * call the counter, which starts at the batch start id, is replaced by the largest ENTITY_ID in
 * VIEntity, and each generateNewId call then returns one more than the last value. No id cache is
 * loaded, since init and fillDataMap are not called.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Generates entity ids sequentially, starting from the current maximum entity id.
 */
public class VIEntityIdProvider extends DefaultIdProvider {

    /**
     * Stays at the batch start id if VIEntity is empty or the max query fails.
     */
    private static long idCount = NmsUtil.getBatch_StartID();

    private static VIEntityIdProvider singletonInstance = null;

    /**
     * -1 means the max query has not been registered yet; once set, the id is reused.
     */
    private static int psQueryId = -1;

    @Override
    public String getQuery () {
        String query = "SELECT MAX(ENTITY_ID) FROM VIEntity";
        return query;
    }
    
    public static synchronized VIEntityIdProvider getInstance () {

        if (singletonInstance == null) {
            singletonInstance = new VIEntityIdProvider();
            singletonInstance.setMaxIdDuringWarmStart();
        }
        return singletonInstance;

    }
    
    public synchronized long generateNewId()
    {
        // Pre-increment yields the next unused value: with a maximum of 1000 the first call gives
        // 1001, the second 1002.
        return ++idCount;
    }
    
    // does not create a map of ids, only stores the max id in the table
    private  void setMaxIdDuringWarmStart()
    {
        String query = getQuery();
        if (query != null) {
            if(psQueryId == -1){
                psQueryId = NmsUtil.relapi.getPreparedStatementID(query);
            }
            setTheMaxId();
        }
    }
    
    // reads the max entity id through the prepared statement
    private static void setTheMaxId ()
    {
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psQueryId);
        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            //result set should have 1 row
            //ResultSet has value
            if (rs.next() && rs.getObject(1) != null) {
                idCount = rs.getLong(1);
            }
        }catch (Exception e) {
            // On failure the counter keeps its previous value, which this message reports.
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on setting max entity id : " + idCount, e);
        }finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                // ignored
                }
            }
            // Runs in finally, so the prepared statement is handed back even when the query fails.
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        OpManagerLogger.printLog(1, "[vimonitor.info] VIEntityIdProvider -> max entity id is : " + idCount);
    }

}
