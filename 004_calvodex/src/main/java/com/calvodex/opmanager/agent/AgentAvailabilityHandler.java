/*
 * Batches agent last-contact times into the AgentObject table from one background runnable.
 * Entries in agentVsTimeMap map an agent key to a time, both as decimal strings. run writes all of
 * them with one batched UPDATE each minute and waits on waitForUpdate while the map is empty.
 * currentStatus records which of these two waits the loop is in, using the AgentConstants thread
 * codes. shutdown stops the loop, wakes a waiting thread, drops pending entries and clears the
 * singleton, so the next getInstance builds a new one.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class AgentAvailabilityHandler implements Runnable{
    private static AgentAvailabilityHandler handler = null;
    public static ConcurrentHashMap agentVsTimeMap = new ConcurrentHashMap();
    private static String updateLastUpdatedTimeSql = "UPDATE AgentObject SET LASTUPDATEDTIME=? WHERE AGENTKEY=?";
    /**
     * Statement id registered once with the connection pool in the static block; each batch
     * fetches its statement by this id.
     */
    private static int psIDForUpdateLastUpdatedTimeSql = -1;
    public static Object waitForUpdate = new Object();
    public static int currentStatus = 0;
    private static boolean isRunnable=true;

    static{
        psIDForUpdateLastUpdatedTimeSql = ConnectionPool.getInstance().getPreparedStatementID(updateLastUpdatedTimeSql);
    }

    public static synchronized AgentAvailabilityHandler getInstance(){
        if(handler == null){
            handler = new AgentAvailabilityHandler();
        }
        return handler;
    }

    private AgentAvailabilityHandler(){
        isRunnable=true;
        AgentLogger.printLog(3,"AgentAvailabilityHandler started....................");
    }


    public void run(){
        while(true){
            // Checked once per pass, so after shutdown the loop ends only when it returns here,
            // after the current sleep or wait.
            if(!isRunnable){
                break;
            }
            if(!agentVsTimeMap.isEmpty()){
                updateLastUpdatedTime();
                try{
                    AgentLogger.printLog(4,"Going to THREAD_TIMED_WAITING for agentVsTimeMap update - Thread ID -"+Thread.currentThread().getId());
                    currentStatus = AgentConstants.THREAD_TIMED_WAITING;
                    // 60000 ms: entries that arrive during this minute are collected and written
                    // together on the next pass.
                    Thread.sleep(60 * 1000);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            else{
                try{
                    synchronized(waitForUpdate){
                        currentStatus = AgentConstants.THREAD_WAITING;
                        // Only a notify on waitForUpdate ends this wait; shutdown sends one after
                        // clearing isRunnable, so the loop then exits.
                        waitForUpdate.wait();
                    }
                }
                catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateLastUpdatedTime(){
        ConnectionPool cp = ConnectionPool.getInstance();
        PreparedStatementWrapper wrapper = null;
        try{
            wrapper = cp.fetchPreparedStatement(psIDForUpdateLastUpdatedTimeSql);
            PreparedStatement preparedStmt = wrapper.getPreparedStatement();
            String agentName = null;
            String time = null;
            Iterator it = agentVsTimeMap.keySet().iterator();
            while(it.hasNext()){
                agentName = (String)it.next();
                // Each key is removed as it is read, which empties the map, so a later put for the
                // same agent goes into the next batch; both key and value must parse as longs.
                time = (String) agentVsTimeMap.remove(agentName);
                preparedStmt.setLong(1,Long.parseLong(time));
                preparedStmt.setLong(2,Long.parseLong(agentName));
                preparedStmt.addBatch();
            }
			
			cp.executeBatch(preparedStmt) ;
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Runs after a failure too, so the pooled statement always goes back to the pool.
            cp.returnPreparedStatement(wrapper);
        }
    }

    public void shutdown(){
        try{
            AgentLogger.printLog(3, "AgentAvailabilityHandler shutdown");
            if(isRunnable){
                isRunnable=false;
            }
            synchronized(waitForUpdate){
                waitForUpdate.notifyAll();
            }
            if(!agentVsTimeMap.isEmpty()){
                agentVsTimeMap.clear();
            }
            if(handler!=null){
                handler=null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
