/*
 * Asks a VMware host to rescan each datastore listed for a managed object, choosing the refresh
 * call by the agent's version. The object name is resolved to its agent DNS name, which selects
 * both the vim25 service connection and the version string. A failure on one datastore is logged
 * and the loop moves on. A failure outside that inner try is logged and rethrown as
 * VirtualDeviceException with code -1.
 */
package com.calvodex.opmanager.vservers.vmware;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.exception.VirtualDeviceException;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareRequestServer;
import com.calvodex.opmanager.vservers.util.VICredentialUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorUtil;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VimPortType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VICommonTask {

    /**
     * Each map in datastore is read for its MOR_ID and DATASTORE_NAME keys, and entries without
     * MOR_ID are skipped with no log line.
     */
    public void refreshDatastores(String moName, List<java.util.Map> datastore) throws Exception {
        Map dsCache = new HashMap();
        try {
            // An empty list returns early, before any connection to the host is made.
            if(datastore.isEmpty()) {
                OpManagerLogger.printLog(1, "[vimonitor.info] Task refreshDatastore : Datastores not associated for the host : "+moName);
                return;
            }
            String deviceName = VICredentialUtil.getAgentDNSNameForVirtualDevice(moName);
            VimPortType service = VMWareAPIUtil.getVimService(deviceName);
            for(java.util.Map dsDetails : datastore) {
                String dsMorId = (String) dsDetails.get("MOR_ID");
                String dsName = (String) dsDetails.get("DATASTORE_NAME");
                if(dsMorId != null) {
                    ManagedObjectReference moRef = new ManagedObjectReference();
                    moRef.setType(VIConstants.DATASTORE_ENTITY_TYPE);
                    moRef.setVal(dsMorId);
                    // The version is looked up inside the loop, once per datastore that has a MOR
                    // id.
                    String version = VMWareRequestServer.getAgentVersion(deviceName);
                    try {
                        // The test is strictly less-than, so a version whose long form equals
                        // ESX_VERSION_4_LONG uses refreshDatastoreStorageInfo; only lower versions
                        // use refreshDatastore.
                        if(VMMonitorUtil.getHostVersionAsLong(version) < VIConstants.ESX_VERSION_4_LONG) {
                            service.refreshDatastore(moRef);
                        }
                        else {
                            service.refreshDatastoreStorageInfo(moRef);
                        }
                        OpManagerLogger.printLog(1, "[vimonitor.info] Task refreshDatastore : Refreshed for the datastore: "+dsName+" : mor id : "+dsMorId);
                    }
                    catch(Exception exp) {
                        OpManagerLogger.printErr(1, "[vimonitor.info] Task refreshDatastore : Failed Refresh datastore task for : "+dsName+" : mor id : "+dsMorId, exp);
                    }
                }
            }
        }
        catch(Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error on refreshing datastores of the host : "+moName, ex);
            // Callers receive only the localized message and -1; the original exception appears
            // only in the log above.
            throw new VirtualDeviceException(NmsUtil.GetString("webclient.vimonitor.task.refreshdatastore.error"), -1);
        }
    }
}
