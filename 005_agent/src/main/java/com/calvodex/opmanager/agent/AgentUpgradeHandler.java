/*
 * Tracks which agents still need an upgrade and admits them in bounded batches. One shared handler
 * loads the pending agent keys when it is built and reads the batch limit from a server parameter.
 * checkForUpgrade moves a pending key into the in-progress batch only when the MSI flag is set and
 * the batch has room. removeUpgradeEntry drops a key from both lists once it is in the batch,
 * which frees a slot. All state is static, so shutDown clears it and the next getInstance builds
 * and reloads a fresh handler.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.util.Vector;

public class AgentUpgradeHandler {
    private LogUser agentUpgradeLogger = LogMgr.getLogUser("AGENTUPGRADE");

    private static AgentUpgradeHandler handler = null;
    public static Vector upgradeVec = null;
    /**
     * Keys admitted into the current batch; entries are added only if they are also in upgradeVec.
     */
    public static Vector tempVec = null;
    public static String batchSize = null;
    /**
     * checkForUpgrade refuses every agent until another thread sets this flag; volatile makes that
     * write visible here.
     */
    public static volatile boolean isMsiUpdated = false;

    public void initialize() {
        upgradeVec = AgentDetailsUtil.getNotUpgradeAgents();
        AgentLogger.printLog(3, "[AgentUpgradeHandler.java]::init upgradeVec:" + upgradeVec);
        tempVec = new Vector<>();
        batchSize = NmsUtil.getParameter("AGENT_UPGRADE_BATCH_SIZE");
        // A missing or empty parameter falls back to a batch of 50.
        if(batchSize == null || batchSize.equals("")){
            batchSize = "50";
        }
        AgentLogger.printLog(3, "[AgentUpgradeHandler.java]::batchSize:" + batchSize);
    }

    synchronized public static AgentUpgradeHandler getInstance() {
        if (handler == null) {
            handler = new AgentUpgradeHandler();
        }
        return handler;
    }

    private AgentUpgradeHandler() {
        initialize();
    }

    synchronized public void removeUpgradeEntry(String key) {
        try {
            // A key is removed only when it is both pending and admitted, so a pending key that
            // was never admitted stays queued.
            if (upgradeVec != null && upgradeVec.contains(key)) {
                if (tempVec != null && tempVec.contains(key)) {
                    agentUpgradeLogger.log("[ AgentUpgradeHandler ] :: Going to Remove the Upgrade Request of Agent: " + key, 1);
                    upgradeVec.remove(key);
                    tempVec.remove(key);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    synchronized public Vector getUpgradeAgentVector() {
        try {
            if (upgradeVec == null) {
                return null;
            }
            return upgradeVec;
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    synchronized public boolean checkForUpgrade(String agentKey) {
        try {
            if (!isMsiUpdated) {
                agentUpgradeLogger.log("[ AgentUpgradeHandler ] :: OpManagerAgent Msi is not Updated with server details, hence Skipping upgrade compatability now...", 1);
                return false;
            }
            // Only admit a pending agent while the current batch has room
            if (tempVec != null && tempVec.size() < Integer.parseInt(batchSize)) {
                // With batchSize 50 and 49 keys admitted, a new pending key is added and true is
                // returned; at 50 it waits until removeUpgradeEntry frees a slot.
                if (!tempVec.contains(agentKey)) {
                    if (upgradeVec != null && upgradeVec.contains(agentKey)) {
                        agentUpgradeLogger.log("[ AgentUpgradeHandler ] :: Going to Add the Upgrade Request of Agent: " + agentKey + " Vector Size: " + tempVec.size(), 1);
                        tempVec.add(agentKey);
                        return true;
                    }
                }
            }

            // Reached when the batch is full, the key is already admitted, or the key is not
            // pending; only the last case is logged.
            if (!upgradeVec.contains(agentKey)){
                agentUpgradeLogger.log("[ AgentUpgradeHandler ] :: Version matches for Agent: " + agentKey, 4);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public void shutDown(){
        try{
            if(upgradeVec != null){
                upgradeVec=null;
            }
            if(tempVec != null){
                tempVec=null;
            }
            if(handler != null){
                handler=null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
