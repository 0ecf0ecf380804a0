/*
 * Runs a periodic check on one Hyper-V host for virtual machines that were added or removed, and
 * triggers a rediscovery of the host when any are found. getInstance caches one monitor per host
 * name and builds its WMI connection properties once: blank credentials when the host resolves to
 * this server's own IP, stored host-resource credentials otherwise. Each run first checks the
 * host's managed-object status, then queries WMI for VM names and compares them with the VMs
 * stored in the database. Every run, even a skipped or failed one, schedules the next run five
 * minutes later.
 */
package com.calvodex.opmanager.vservers.events;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherFS;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.discovery.HyperVDiscoveryUtil;
import com.calvodex.opmanager.vservers.util.HyperVLogger;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class HyperVEventMonitor implements Runnable {

    /**
     * One monitor per host name; an existing entry is returned as is, so its moName and
     * credentials are never refreshed by later getInstance calls.
     */
    private static HashMap<String, HyperVEventMonitor> eventMonitorHandleMap = new HashMap<String, HyperVEventMonitor>();
    private String hostName;
    private String moName;
    private Properties credentialProps;
    private static TopoAPI tApi = null;

    private HyperVEventMonitor(String hostName, String moName, Properties credentialProps) {
        this.hostName = hostName;
        this.moName = moName;
        this.credentialProps = credentialProps;
    }

    /**
     * Synchronized on the class so concurrent callers for the same host share one instance; if the
     * lookup below throws, the error is logged and the monitor is still created and cached, with
     * only the properties set before the failure.
     */
    public static synchronized HyperVEventMonitor getInstance(String hostName, String moName) {
        HyperVEventMonitor eventMonitorHandle = null;

        if (eventMonitorHandleMap.containsKey(hostName)) {
            eventMonitorHandle = eventMonitorHandleMap.get(hostName);
        } else {
            Properties p = new Properties();
            p.setProperty("REMOTE_MACHINE_NAME", hostName);
            try {
                String dnsName = null;
                tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                ManagedObject mo = tApi.getByName(moName);
                dnsName = ((OpManagerObject) mo).getDnsName();
                String hostIpAddress = InetAddress.getByName(dnsName).getHostAddress();
                String localIPAddress = InetAddress.getLocalHost().getHostAddress();
                // Equal addresses mean the monitored host is this server itself, so empty
                // credentials are used instead of stored ones.
                if (hostIpAddress.equals(localIPAddress)) {
                    p.setProperty("USERNAME", "");
                    p.setProperty("PASSWORD", "");
                } else {
                    // Only non-null user name and password fields from the host-resource details
                    // are copied; a missing record leaves both unset.
                    HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(moName);
                    if (hrd != null && hrd.getUserName() != null) {
                        p.setProperty("USER_NAME", hrd.getUserName());
                    }
                    if (hrd != null && hrd.getPassWord() != null) {
                        p.setProperty("PASSWORD", hrd.getPassWord());
                    }
                }
            } catch (Exception e) {
                HyperVLogger.printErr(1, "HyperVEventMonitor : Error occured to fetch dnsname and credentials for event monitoring : " + moName, e);
            }

            eventMonitorHandle = new HyperVEventMonitor(hostName, moName, p);
            eventMonitorHandleMap.put(hostName, eventMonitorHandle);
        }
        return eventMonitorHandle;
    }

    public void run() {

        try {
            TopoAPI tapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            OpManagerObject mo = (OpManagerObject) tapi.getByName(moName);
            // Since && binds tighter than ||, this reads as unknown OR (not clear AND debounce
            // count > 0); for example, a status that is not clear with a debounce count of 0 still
            // goes on to the event checkout.
            if ((mo.getStatus() == SeverityInfo.getInstance().getUnknown())
                    || (mo.getStatus() != SeverityInfo.getInstance().getClear()) && (mo.getDebounceCount() > 0)) {
                HyperVLogger.printLog(4, "HyperVEventMonitor : Hyper host " + moName + " may be down/unmanaged. So events monitors has been scheduled again.");
            } else {
                String hostIP = null;
                hostIP = mo.getDnsName();
                checkoutLatestEvents(hostIP);
            }
        } catch (Exception exp) {
            HyperVLogger.printErr(1, "HyperVEventMonitor : Error occured on hyperV event monitoring : " + moName, exp);
        }
        // Runs after the try block, so the five-minute (300000 ms) reschedule happens whether the
        // check was skipped, succeeded or threw.
        VIEventUtil.scheduleVIEventMonitorTask(this, System.currentTimeMillis() + 300000L);
    }

    /**
     * The hostName parameter is the managed object's DNS name and shadows the field; the WMI query
     * and database lookup use the parameter, while the first log line prints the field.
     */
    private void checkoutLatestEvents(String hostName) {
        try {

            HyperVLogger.printLog(4, "HyperV EVENTS :: checkoutLatestEvents :: Host Name :: " + this.hostName);

            Properties p = new Properties();
            // Works on a copy so the per-call query settings never leak into the shared
            // credentialProps.
            p.putAll(credentialProps);
            p.setProperty("REMOTE_MACHINE_NAME", hostName);
            p.setProperty("TABLE_NAME", "Msvm_ComputerSystem");

            //To set the namespace based on the Server version
            String ipAddress = VIEntityUtil.getIPAddressFromName(hostName);
            // The V2 WMI namespace is used only when the host-type map has the value HYPERV_V2 for
            // this host's IP; an empty map or any other value falls back to the older namespace.
            if (VIEntityUtil.hyperVHostType.size() > 0 && "HYPERV_V2".equals(VIEntityUtil.hyperVHostType.get(ipAddress))) {
                p.setProperty("NAME_SPACE", "root\\virtualization\\V2");
            } else {
                p.setProperty("NAME_SPACE", "root\\virtualization");
            }

            ArrayList<String> columns = new ArrayList<String>();
            columns.add("ElementName ");

            // put is needed instead of setProperty because the value is a list, not a string.
            p.put("COLUMNS", columns);
            WMIDataFetcherFS dfs = new WMIDataFetcherFS();
            DefaultTableModel dataTable = dfs.getWMIDataAsTableModel(p);
            Vector resultVector = dataTable.getDataVector();
            HyperVLogger.printLog(4, "Script Output : Result Vector = " + resultVector);
            Vector vmsList = new Vector();
            int RowCnt = dataTable.getRowCount();
            String vmName = null;
            for (int i = 1; i < RowCnt; i++) {  //the first row is skipped
                // Column 1 of each row holds the ElementName value requested above.
                vmName = (String) dataTable.getValueAt(i, 1);
                vmsList.add(vmName);
                HyperVLogger.printLog(4, "Vms List = " + vmsList);
            }
            List VMsListInDB = VIEntityUtil.getAllVMs(hostName);
            HyperVLogger.printLog(4, "Vms List in DB = " + VMsListInDB);
            // Diff: each database VM also found in the WMI list is removed from vmsList, otherwise
            // it goes to removedList; afterwards vmsList holds only new VMs. Example: WMI [a, b,
            // c] and database [b, d] leave vmsList [a, c] and removedList [d], so rediscovery
            // runs.
            if (!vmsList.isEmpty()) {
                Vector addsList = new Vector();
                Vector removedList = new Vector();
                for (int i = 0; i < VMsListInDB.size(); i++) {
                    if (vmsList.contains(VMsListInDB.get(i))) {
                        vmsList.remove(VMsListInDB.get(i));
                    } else {
                        removedList.add(VMsListInDB.get(i));
                    }
                }
                if (!(vmsList.isEmpty()) || !(removedList.isEmpty())) {
                    HyperVLogger.printLog(4, "Vms added  - " + vmsList);
                    HyperVLogger.printLog(4, "Vms removed  - " + removedList);
                    HyperVDiscoveryUtil.getInstance().reDiscoverHostProps(hostName, moName);
                }
            } else if (!(VMsListInDB.isEmpty())) {
                HyperVDiscoveryUtil.getInstance().reDiscoverHostProps(hostName, moName);
            }
        } catch (WMIDataException wde) {
            // WMI query failures are logged apart from other errors; neither is rethrown, so run
            // still reschedules.
            HyperVLogger.printErr(1, "Hyper-V Event Monitoring Problem - HostName : " + hostName + " moName :" + moName, wde);
        } catch (Exception e) {
            HyperVLogger.printErr(1, "HyperVEventMonitor : Error occured on hyperV event monitoring : " + moName, e);
        }
    }
}
