/*
 * Finds the SSIDs served by one access point and stores their details. pollAndStoreData clears the
 * AP's stored SSID details and resolves the controller from the AP name. It then walks the
 * controller's SSID instance table under the AP's MAC and polls the name OIDs for each instance it
 * keeps. Kept instances pass through filterInstance, and their values go through manipulateVarBind
 * and addDataToSave into dataToSave, which is saved in one call. The SNMP helpers and OID lists
 * are set as fields only after a non-empty walk, so pollAndFillSSIDProperties needs
 * pollAndStoreData to have set them. After a save, the AP's SSID stats poll is moved to one minute
 * ahead.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;
import com.adventnet.me.opmanager.wireless.utils.WLCInstanceDataOID;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDCacheUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDProps;
import com.adventnet.me.opmanager.wireless.utils.WLCSNMPUtils;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WLCAPSSIDDiscovery {
    
    private String apName;
    private String apMacInDecimal;
    private WLCOIDCacheUtils wlcOIDUtils = null;
    private WLCSNMPUtils wlcsnmpUtils = null;
    private ManagedObject wlcManagedObject = null;
    private List<WLCOIDProps> oidProps;
    private WLCInstanceDataOID instanceOID;
    /**
     * Used as a set of instances excluded after a required property came back empty.
     */
    private Map<String,String> removedInstance = new HashMap<>();
    /**
     * SSID values keyed by instance, handed as a whole to saveSSIDDetails.
     */
    protected Map<String, WLCDiscoverdData> dataToSave = new HashMap();

    public WLCAPSSIDDiscovery(String apName, String apMacInDecimal) {
        this.apName = apName;
        this.apMacInDecimal = apMacInDecimal;
    }

    public void pollAndStoreData() {
        try {
            WLCTopoUtil wlcTopoUtil = WLCTopoUtil.getInstance();

            // Runs before anything is polled, so when the walk finds no instances or throws, the
            // AP is left with no stored SSID details.
            wlcTopoUtil.deleteSSIDDetails(apName);

            long startTime = System.currentTimeMillis();
            String wlcMoName = wlcTopoUtil.getWLCMoName(apName);
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            wlcManagedObject = topoAPI.getByName(wlcMoName);
            OpManagerLogger.WIRELESS_OUT.log("SSIDDiscovery.pollAndStoreData : Going to getSSIDInstanceData for Access Point : " + apName, 4);

            WLCInstanceDataOID instanceOIDObj = WLCOIDCacheUtils.getInstance().getAPSSIDInstanceOID(wlcManagedObject.getType());
            List<String> instanceData = getInstanceData(wlcManagedObject, instanceOIDObj, apName, apMacInDecimal);

            OpManagerLogger.WIRELESS_OUT.log("SSIDDiscovery.pollAndStoreData : Time taken to getInstanceData : " + (System.currentTimeMillis() - startTime) + " for instance count : " + instanceData.size(), 4);
            OpManagerLogger.WIRELESS_OUT.log("SSIDDiscovery.pollAndStoreData : Going to discover SSID Data for  WLC " + wlcManagedObject.getName() + " for apName : " + apName + ". Instance List size : " + instanceData.size() + " .", 1);

            // With no instances nothing is saved and the stats poll is not rescheduled.
            if (instanceData.isEmpty()) {
                return;
            }

            wlcOIDUtils = WLCOIDCacheUtils.getInstance();
            wlcsnmpUtils = WLCSNMPUtils.getInstance();

            // Set only here, after the walk, because pollAndFillSSIDProperties reads these fields;
            // instanceOID repeats the lookup already made for instanceOIDObj.
            oidProps = wlcOIDUtils.getAPSSIDNameOID(wlcManagedObject.getType());
            instanceOID = wlcOIDUtils.getAPSSIDInstanceOID(wlcManagedObject.getType());

            startTime = System.currentTimeMillis();
            for (String instance : instanceData) {
                pollAndFillSSIDProperties(instance);
            }
            OpManagerLogger.WIRELESS_OUT.log("SSIDDiscovery.pollAndStoreData : dataToSave: " + dataToSave, 4);
            // All instances are saved together after polling, so excluded instances never reach
            // the store.
            WLCTopoUtil.getInstance().saveSSIDDetails(apName, dataToSave);

            OpManagerLogger.WIRELESS_OUT.log("SSIDDiscovery.pollAndStoreData : Time taken to poll and save SSID Data : " + (System.currentTimeMillis() - startTime) + " for instance count : " + instanceData.size(), 1);

            schedulePollData(apName);
        } catch (Exception ex) {
            // Also catches failures from the walk, including the RuntimeException for a device
            // with no answer and a NumberFormatException from filterInstance.
            OpManagerLogger.WIRELESS_ERR.fail("WLCAPSSIDDiscovery : Exception while poll and store data", ex);
            ex.printStackTrace();
        }
    }

    private void schedulePollData(String apName) {
        PollAPI pollAPI = (PollAPI) OpManagerServerUtil.getAPI("PollAPI");
        // 1 * 60 * 1000 = 60000 ms, so the stats poll is set to run one minute from now.
        long scheduleTime = System.currentTimeMillis() + 1 * 60 * 1000L;
        updatePolledDataTime(apName, "WLCAPSSIDStats", scheduleTime, pollAPI);
    }

    private PolledData updatePolledDataTime(String apName, String pdName, long scheduleTime, PollAPI pollAPI) {
        String key = pdName + "\t" + apName.trim() + "\t2.2.1.16";
        PolledData pd = null;
        try {
            pd = pollAPI.getPolledData(key);
            // A missing poll is ignored and null is returned; lookup or modify errors are printed
            // and do not reach the caller.
            if (pd != null) {
                pd.setTimeVal(scheduleTime);
                pollAPI.modifyPoll(pd, false);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return pd;
    }
    
    /**
     * Walks the instance OID under the AP's MAC with GETBULK and returns the instance suffixes
     * that pass the filter, stopping on leaving the subtree, on the time limit or on errors.
     */
    private List<String> getInstanceData(ManagedObject wlcManagedObject, WLCInstanceDataOID instanceOIDObj, String apName, String macInDecimal) {

        String instanceOid = instanceOIDObj.getOID();
        // The marker means the walk starts at the MAC followed by ".1"; it is stripped so
        // instanceOid is the plain base OID used to cut instances out of row OIDs.
        boolean apMacDotOne = instanceOid.endsWith("APMAC_DOT_ONE");
        if (apMacDotOne) {
            instanceOid = instanceOid.replace(".APMAC_DOT_ONE", "");
        }
        SnmpTarget snmpTarget = WLCSNMPUtils.getInstance().getSnmpTarget((SnmpNode) wlcManagedObject);

        // Subtree checks use this OID without the ".1", so every row under the AP's MAC still
        // counts as inside.
        String ssidInstanceOID = instanceOid + macInDecimal;
        if (apMacDotOne) {
            snmpTarget.setObjectID(ssidInstanceOID + ".1");
        } else {
            snmpTarget.setObjectID(ssidInstanceOID);
        }
        snmpTarget.setMaxRepetitions(WLCConstants.SNMP_MAX_REPETITION_COUNT);
        snmpTarget.setAttemptPartial(true);
        // Shared by the whole walk and never reset: errors with code 22 are retried three times in
        // total, and the fourth such error returns what has been gathered.
        int retryCount = 3;
        List<String> instanceData = new ArrayList<>();
        // Deadline for the whole walk; once past it the loop stops and returns the instances found
        // so far.
        long endTimeMillis = System.currentTimeMillis() + WLCConstants.DISCOVERY_THREAD_TIMEOUT;
        while (true) {
            if (isTimeLimitExceeded(endTimeMillis)) {
                OpManagerLogger.WIRELESS_OUT.log("WLCAPSSIDDiscovery : Time limit exceeded for SSID Discovery", 1);
                break;
            }

            boolean isInSubTree = true;
            SnmpVarBind[][] varBinds = snmpTarget.snmpGetBulkVariableBindings();
            if (varBinds != null && snmpTarget.getErrorCode() == 0) {
                // Only column 0 is read since one OID is walked; the last row shows whether the
                // walk is still inside the AP's subtree.
                SnmpVarBind lastVarBind = varBinds[varBinds.length - 1][0];
                if (lastVarBind.getErrindex() == 0) {
                    SnmpOID lastOID = varBinds[varBinds.length - 1][0].getObjectID();
                    if (SnmpTarget.isInSubTree(new SnmpOID(ssidInstanceOID), lastOID)) {
                        for (int i = 0; i < varBinds.length; i++) {
                            String oidWithIntance = varBinds[i][0].getObjectID().toString();
                            // The instance is everything after the base OID, so it keeps the MAC
                            // digits plus the SSID index; e.g. base B and row OID B.0.26.161.3
                            // give .0.26.161.3.
                            String instance = oidWithIntance.substring(instanceOid.length());
                            filterInstance(instance, varBinds[i][0].getVariable().toString(), instanceData, instanceOIDObj);
                        }

                        // The next request continues from the last OID returned.
                        snmpTarget.setObjectID(lastOID.toString());
                        continue;
                    } else {
                        // The walk has passed the subtree: rows are kept up to the first one
                        // outside it, then the loop ends.
                        for (int i = 0; i < varBinds.length; i++) {
                            if (!SnmpTarget.isInSubTree(new SnmpOID(ssidInstanceOID), varBinds[i][0].getObjectID())) {
                                isInSubTree = false;
                                break;
                            }
                            String oidWithIntance = varBinds[i][0].getObjectID().toString();
                            String instance = oidWithIntance.substring(instanceOid.length());
                            filterInstance(instance, varBinds[i][0].getVariable().toString(), instanceData, instanceOIDObj);
                        }
                    }
                } else {
                    for (int i = 0; i < varBinds.length; i++) {
                        if (!SnmpTarget.isInSubTree(new SnmpOID(ssidInstanceOID), varBinds[i][0].getObjectID())) {
                            isInSubTree = false;
                            break;
                        }
                        String oidWithIntance = varBinds[i][0].getObjectID().toString();
                        String instance = oidWithIntance.substring(instanceOid.length());
                        filterInstance(instance, varBinds[i][0].getVariable().toString(), instanceData, instanceOIDObj);
                    }
                }
            } else {
                OpManagerLogger.printLog(1,"WLCAPSSIDDiscovery : getInstanceData: Return 1. Instance List size : " + instanceData.size() + " .Error : " + snmpTarget.getErrorString() + " for OID : " + instanceOid);
                // Any other error stops the walk at once: with nothing collected it throws, so
                // pollAndStoreData saves nothing; otherwise the partial list is returned.
                if (snmpTarget.getErrorCode() != 22) {
                    if (instanceData.isEmpty()) {
                            throw new RuntimeException("AP SSID Discovery failed, no response from the device " + snmpTarget.getTargetHost() + " for OID : " + instanceOid);
                        }
                    return instanceData;
                } else {
                    if (retryCount == 0) {
                        return instanceData;
                    }
                    // The retry re-sends the same request, since the starting OID is not advanced
                    // on error.
                    retryCount -= 1;
                    OpManagerLogger.printLog(1,"WLCAPSSIDDiscovery : getInstanceData: Retry count : " + retryCount + ".Instance List size : " + instanceData.size() + ". Snmp Node : " + ((SnmpNode) wlcManagedObject).getIpAddress());
                }
            }
            if (!isInSubTree) {
                break;
            }
        }
        snmpTarget.releaseResources();
        return instanceData;
    }

    protected boolean isTimeLimitExceeded(long endTimeMillis) {
        return System.currentTimeMillis() > endTimeMillis;
    }

    /**
     * Keeps a row by the template's filter: an empty filter keeps every row, "=1" keeps rows whose
     * value is 1, "!=1" keeps the rest, and any other filter text keeps none. Under "=1" or "!=1"
     * the value is parsed as an integer, so a non-numeric value throws NumberFormatException.
     */
    protected void filterInstance(String clientInstance, String value, List<String> instanceData, WLCInstanceDataOID instanceOIDObj) {
        boolean addInstanceData = false;
        if (instanceOIDObj.getFilterResult().trim().isEmpty()) {
            addInstanceData = true;
        } else if (instanceOIDObj.getFilterResult().equals("=1")) {
            if (Integer.parseInt(value) == 1) {
                addInstanceData = true;
            } 
        } else if (instanceOIDObj.getFilterResult().equals("!=1")) {
            if (Integer.parseInt(value) != 1) {
                addInstanceData = true;
            } 
	}
        if (addInstanceData) {
            instanceData.add(clientInstance);
        }
    }

    /**
     * Fetches every SSID property of one instance in a single GET, with OIDs built by the cache
     * helper from the instance and the index OIDs.
     */
    private void pollAndFillSSIDProperties(String macInDecimal) {
        if (!oidProps.isEmpty()) {
            SnmpTarget target = wlcsnmpUtils.getSnmpTarget((SnmpNode) wlcManagedObject);
            String[] oids = wlcOIDUtils.getOIDArray(oidProps, macInDecimal, instanceOID.getIndexOIDs());
            target.setObjectIDList(oids);
            SnmpVarBind[] result = target.snmpGetVariableBindings();
            if (result != null) {
                for (int i = 0; i < oids.length; i++) {
                    // Pairs result i with oidProps i, so getOIDArray must return one OID per
                    // property in the same order.
                    manipulateVarBind(result[i], oidProps.get(i), macInDecimal);
                }
            }
            target.releaseResources();
        }
    }

    /**
     * Converts the varbind, passing its own OID string as the instance when a conversion type is
     * set, then stores the value under the given instance.
     */
    protected void manipulateVarBind(SnmpVarBind varbind, WLCOIDProps oidProps, String instance) {
        String convertType = oidProps.getInstanceConvert();
        WLCSNMPUtils wlcsnmpUtils = WLCSNMPUtils.getInstance();
        if (convertType != null) {
            String value = wlcsnmpUtils.convertVarBind(varbind, convertType, varbind.getObjectID().toString());
            addDataToSave(value, oidProps, instance);
        } else {
            String value = wlcsnmpUtils.convertVarBind(varbind, null, null);
            addDataToSave(value, oidProps, instance);
        }
    }

    /**
     * A null or "NULL" value for a property whose nullable flag is "false" discards that
     * instance's data and blocks its later values; a nullable null value is stored as the text
     * "null".
     */
    private void addDataToSave(Object valueToSave, WLCOIDProps oidProps, String instance) {

        if (removedInstance.containsKey(instance)) {
            return;
        }

        if ((valueToSave == null || valueToSave.equals("NULL")) && oidProps.getNullable().equals("false")) {
            removeInsFormDataToSave(instance);
            return;
        }

        WLCDiscoverdData discoveredClientData = dataToSave.get(instance);
        if (discoveredClientData == null) {
            discoveredClientData = new WLCDiscoverdData(instance);
        }
        discoveredClientData.put(oidProps.getPropertyName(), valueToSave + "");
        dataToSave.put(instance, discoveredClientData);
    }

    private void removeInsFormDataToSave(String instance) {
        OpManagerLogger.WIRELESS_OUT.log("DiscoveryThread : removeInsFormDataToSave: instance " + instance, 4);
        dataToSave.remove(instance);
        removedInstance.put(instance, instance);
    }
}
