/*
 * Runs host and datastore tasks against a VMware endpoint. Each public task resolves the managing
 * vCenter's name for the entity, gets a VimPortType service for it, and throws a
 * VICommonTaskException with a localised message when no service is available. refreshDatastores
 * calls a different refresh operation depending on the agent version. connectHost and
 * disConnectHost first read the host's runtime.connectionState through getHostProperties, then
 * start the reconnect or disconnect task only when the state calls for it. Failures are logged
 * through VirtualLogger and surfaced as VICommonTaskException carrying a resource-bundle message.
 */
package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VICommonTask {

    /**
     * Each map in the list describes one datastore, with its managed object id under ENTITY_REFID
     * and a display name under ENTITY_NAME. A failure on one datastore does not stop the rest or
     * fail the call.
     */
    public void refreshDatastores(String moName, List<Map> datastore) throws VICommonTaskException, Exception {
        Map<String, Object> taskDetails = new HashMap<>();
        try {
            // A null list makes isEmpty throw; the outer catch logs it and rethrows it as the
            // refresh-datastore error.
            if (datastore.isEmpty()) {
                VirtualLogger.printLog(1, "[vimonitor.info] Task refreshDatastore : Datastores not associated for the device : " + moName);
                return;
            }

            String targetMOName = VMwareUtil.getVcenterMONameForEntity(moName);
            VimPortType service = VMwareAPIUtil.getVimServicePortType(targetMOName);
            // This exception is raised inside the try, so the outer catch replaces its credential
            // message with the refresh-datastore message.
            if (service == null) {
                throw new VICommonTaskException(NmsUtil.GetString("webclient.vimonitor.credential.remoteerr"));
            }
            // Read once before the loop because every datastore is on the same endpoint.
            String version = VMwareAPIUtil.getAgentVersion(targetMOName);

            for (Map dsDetails : datastore) {
                String dsMorId = (String) dsDetails.get("ENTITY_REFID");
                String dsName = (String) dsDetails.get("ENTITY_NAME");
                // Entries without a managed object id are skipped without any log line.
                if (dsMorId != null) {
                    ManagedObjectReference entityRef = new ManagedObjectReference();
                    entityRef.setType("Datastore");
                    entityRef.setVal(dsMorId);

                    try {
                        // agents below version 4 use refreshDatastore
                        if (VMwareUtil.getVersionAsLong(version) < 4000000000L) {
                            service.refreshDatastore(entityRef);
                        } else {
                            service.refreshDatastoreStorageInfo(entityRef);
                        }

                        VirtualLogger.printLog(1, "[vimonitor.info] Task refreshDatastore : Refreshed for the datastore: " + dsName + " : mor id : " + dsMorId);
                    } catch (Exception exp) {
                        VirtualLogger.printErr(1, "[vimonitor.info] Task refreshDatastore : Failed Refresh datastore task for : " + dsName + " : mor id : " + dsMorId, exp);
                    }
                }
            }
            return;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "[vimonitor.exception] Error on refreshing datastores of the host : " + moName, ex);
            throw new VICommonTaskException(NmsUtil.GetString("webclient.vimonitor.task.refreshdatastore.error"));
        }
    }

    /**
     * Fetches the named properties of a single managed object in one retrieveProperties call,
     * using a filter spec with one PropertySpec of the object's type and one ObjectSpec. The
     * result array is aligned with the properties argument: slot p holds the value of
     * properties[p]. A property the server does not return stays null.
     */
    public Object[] getHostProperties(VimPortType service, ServiceContent sContent, ManagedObjectReference moRef, String[] properties) throws RuntimeFault, RemoteException {
        PropertySpec pSpec = new PropertySpec();
        pSpec.setType(moRef.getType());
        pSpec.setPathSet(properties);

        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);

        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.setPropSet(new PropertySpec[]{pSpec});
        pfSpec.setObjectSet(new ObjectSpec[]{oSpec});
        ObjectContent[] ocs = service.retrieveProperties(sContent.getPropertyCollector(), new PropertyFilterSpec[]{pfSpec});
        Object[] ret = new Object[properties.length];
        if (ocs != null) {
            for (int i = 0; i < ocs.length; i++) {
                ObjectContent oc = ocs[i];
                DynamicProperty[] dps = oc.getPropSet();
                if (dps != null) {
                    for (int j = 0; j < dps.length; j++) {
                        DynamicProperty dp = dps[j];
                        // The value is placed by name rather than by position, so the order in
                        // which the server returns properties does not matter. If a name appears
                        // twice in properties, both slots receive the value.
                        for (int p = 0; p < ret.length; p++) {
                            if (properties[p].equals(dp.getName())) {
                                ret[p] = dp.getVal();
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * The operation argument is not read. If the entity has no managed object id the call returns
     * quietly and does nothing.
     */
    public void connectHost(String moName, int operation) throws Exception {
        String targetMOName = VMwareUtil.getVcenterMONameForEntity(moName);
        VimPortType service = VMwareAPIUtil.getVimServicePortType(targetMOName);
        if (service == null) {
            throw new VICommonTaskException(NmsUtil.GetString("webclient.vimonitor.credential.remoteerr"));
        }
        ServiceContent sContent = VMwareSessionHandler.getInstance().getServiceContent(targetMOName);
        String morId = VMwareUtil.getEntityRefMorId(moName);
        if (morId == null) {
            return;
        }

        ManagedObjectReference moRef = new ManagedObjectReference();
        moRef.setType("HostSystem");
        moRef.setVal(morId);
        String[] properties = new String[]{"runtime.connectionState"};
        // Index 0 holds runtime.connectionState, the only property requested. It is null when the
        // server does not return it. Errors from this lookup are thrown outside the try below, so
        // they reach the caller unwrapped.
        HostSystemConnectionState connectionState = (HostSystemConnectionState) this.getHostProperties(service, sContent, moRef, properties)[0];

        try {
            // Only a disconnected host is reconnected. A connected host, a host in any other
            // state, or a null state makes no call but still logs success.
            if (connectionState == HostSystemConnectionState.disconnected) {
                // The returned task reference is discarded, so the success log means the request
                // was accepted, not that the reconnect finished.
                service.reconnectHost_Task(moRef, null, null);
            }
            VirtualLogger.printLog(1, "[vimonitor.exception] reconnectHost_Task of the host : " + moName + " is successful");
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "[vimonitor.exception] Error on reconnectHost_Task of the host : " + moName, ex);
            throw new VICommonTaskException(NmsUtil.GetString("webclient.hosttask.con.failed"));
        }
    }

    /**
     * Mirrors connectHost: operation is unused, and a missing managed object id returns without
     * action.
     */
    public void disConnectHost(String moName, int operation) throws Exception {

        String targetMOName = VMwareUtil.getVcenterMONameForEntity(moName);
        VimPortType service = VMwareAPIUtil.getVimServicePortType(targetMOName);
        if (service == null) {
            throw new VICommonTaskException(NmsUtil.GetString("webclient.vimonitor.credential.remoteerr"));
        }
        ServiceContent sContent = VMwareSessionHandler.getInstance().getServiceContent(targetMOName);
        String morId = VMwareUtil.getEntityRefMorId(moName);
        if (morId == null) {
            return;
        }

        ManagedObjectReference moRef = new ManagedObjectReference();
        moRef.setType("HostSystem");
        moRef.setVal(morId);
        String[] properties = new String[]{"runtime.connectionState"};
        HostSystemConnectionState connectionState = (HostSystemConnectionState) this.getHostProperties(service, sContent, moRef, properties)[0];

        try {
            // Only a connected host is disconnected; in any other state nothing is called and
            // success is still logged.
            if (connectionState == HostSystemConnectionState.connected) {
                service.disconnectHost_Task(moRef);
            }
            VirtualLogger.printLog(1, "[vimonitor.exception] disconnectHost_Task of the host : " + moName + " is successful");
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "[vimonitor.exception] Error on disconnectHost_Task of the host : " + moName, ex);
            throw new VICommonTaskException(NmsUtil.GetString("webclient.hosttask.discon.failed"));
        }
    }

    /**
     * A non-static inner class, so instances are created only through a VICommonTask instance, as
     * the task methods here do.
     */
    public class VICommonTaskException extends Exception {

        public VICommonTaskException(String message, Throwable cause) {
            super(message, cause);
        }

        public VICommonTaskException(String message) {
            super(message);
        }

        public VICommonTaskException(Throwable cause) {
            super(cause);
        }
    }
}
