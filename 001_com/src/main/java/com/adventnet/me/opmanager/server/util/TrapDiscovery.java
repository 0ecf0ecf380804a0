/*
 * Finds or re-addresses the device behind a trap, with the work running on the trap discovery
 * scheduler. initiateTrapBasedDiscovery queues a job, and that job calls initiateDiscovery. That
 * method resolves the address and a device name. If the name matches a stored device, it only
 * brings that device's IP up to date (and NCM when NCM is visible) and stops. Otherwise it waits a
 * set delay, scans the single address, adds the device, then sets its managed state and hands it
 * to other modules. The shared tempThreadList holds addresses in that window so a repeat trap from
 * the same address is skipped.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nms.eventdb.TrapInput;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoDB;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.vlan.util.VlanUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrapDiscovery {

    /**
     * Set once in the constructor; it stays null if the scheduler's getInstance throws, and any
     * later call then ends in initiateTrapBasedDiscovery's catch.
     */
    TrapDiscoveryScheduler trapDiscoveryScheduler = null;
    private static TrapDiscovery trapDiscovery = null;
    // Addresses whose trap-based discovery is currently in progress
    public static List tempThreadList = Collections.synchronizedList(new ArrayList());

    private TrapDiscovery() {
        try {
            trapDiscoveryScheduler = TrapDiscoveryScheduler.getInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static TrapDiscovery getInstance() {
        if (trapDiscovery == null) {
            trapDiscovery = new TrapDiscovery();
        }
        return trapDiscovery;
    }

    /**
     * Returns at once, and the discovery runs later on the scheduler's thread. When scheduleNow
     * returns false the job is not queued, and only a log line records that this trap triggered
     * nothing.
     */
    public void initiateTrapBasedDiscovery(final String ipAddress) {
        try {
            if (!trapDiscoveryScheduler.scheduleNow(new Runnable() {
                @Override
                public void run() {
                    initiateDiscovery(ipAddress);
                }
            })) {
                OpManagerLogger.printLog(1, "Trap Discovery.. Trap Discovery Scheduler is busy with some other jobs ");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * isRemove starts true, so the finally block removes the address from tempThreadList on every
     * exit path, even the IP-update branch that never added it. It is set false only when another
     * job already holds the address, so that job's entry is left in place.
     */
    public void initiateDiscovery(String ipAddress) {
        boolean isRemove = true;
        try {
            DiscoveryAPI.println(1, "Trap Discovery ::");
            if (tempThreadList.contains(ipAddress)) {
                DiscoveryAPI.println(1, "Trap Discovery :: Device :: " + ipAddress + " exists in OpManager --> Skipping the discovery call..");
                isRemove = false;
                return;
            }
            String dnsName = ipAddress;
            // An unresolvable name throws here and ends the method through the catch below.
            String ip = InetAddress.getByName(ipAddress).getHostAddress();
            Discovery discovery = new Discovery();
            // The name Discovery reports for the IP replaces the raw input; the comparison below
            // ignores case anyway.
            dnsName = discovery.getDeviceName(ip).toLowerCase();
            Map deviceDBList = DiscoveryUtil.getInstance().getDeviceNameFromIP(ip, dnsName);
            // A stored device with the same DNS name is taken as this device. This branch only
            // reconciles its IP and returns without a discovery, whether or not the IP changed.
            if (dnsName.equalsIgnoreCase((String) deviceDBList.get("DNSNAME"))) {
                DiscoveryAPI.println(1, "Trap Discovery :: Device :: " + dnsName + " exists in DB in OpManager New Ipaddress :: " + ip);
                String oldIP = ((String) deviceDBList.get("IpAddress")).trim();
                // The stored IP is trimmed first so trailing spaces do not make an unchanged
                // address look new; only a real change leads to writes.
                if (!ip.equalsIgnoreCase(oldIP)) {
                    String name = (String) deviceDBList.get("Name");
                    OpManagerObject opmObj = OpManagerDBUtil.getInstance().getMO(name);
                    // The object is changed in memory and then persisted through TopoDB. If either
                    // lookup returns null, the topology is left as it was.
                    if (opmObj != null) {
                        opmObj.setIpAddress(ip);
                        TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                        if (tApi != null) {
                            DiscoveryAPI.println(1, "Trap Discovery :: Device :: " + name + " exists in DB in OpManager --> Updating the Node");
                            ((TopoDB) tApi).updateObject(opmObj);
                        }
                    }
                    // The NCM update runs only when the super admin's visible-module map marks NCM
                    // visible. A failure here is printed and the branch still returns normally.
                    try {
                        Map userVisibleMap = UserUtil.getInstance().getUserVisibleModuleMap(ITOMAAAUtil.getSuperAdminUserId());
                        if(userVisibleMap != null && !userVisibleMap.isEmpty()) {
                            String isNCMEnabled = userVisibleMap.get("isNCMVisible").toString();
                            if(isNCMEnabled != null && isNCMEnabled.equalsIgnoreCase("true"))
                            {
                                RESTApiQueryUtil.getInstance().dynamicIpUpdate(opmObj);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            // Marked before the wait, so traps that arrive during the sleep are skipped by the
            // check above.
            tempThreadList.add(ipAddress);
            Discovery disc = new Discovery();
            DiscoveryAPI.println(1, "Trap Discovery :: Device :: " + ipAddress + " not exists in OpManager --> Triggering the discovery call..");
            DiscoveryAPI.println(4, "Trap Discovery will initiate in " + DiscoveryUtil.getInstance().trapDiscoveryWaitTime + " seconds");
            // The wait time is in seconds; for example 60 gives a 60000 ms pause on the scheduler
            // thread before the scan.
            Thread.sleep(DiscoveryUtil.trapDiscoveryWaitTime * 1000L);
            DiscoveryAPI.println(4, "Trap Discovery is being triggered");
            String[] credentialDetails = new FillCredentialDetails().getAllCredentials();
            HashMap masterMap = disc.performNmapDiscoveryForADevice(ipAddress, "255.255.255.0", credentialDetails);
            if (masterMap != null && !masterMap.isEmpty()) {
                long rangeID = disc.getNetworkID();
                Properties resProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, ipAddress, credentialDetails, rangeID);
                DiscoveryAPI.println(4, "The Discovery resprop is :: " + resProp);
                if (!resProp.isEmpty()) {
                    // A missing result property counts as empty text, so it never matches
                    // "successfully".
                    String result = resProp.getProperty("result") != null ? resProp.getProperty("result") : "";
                    if (result.contains("successfully")) {
                        String moName = VlanUtil.getInstance().getMOName(ipAddress);
                        ManagedObject mObj = OpManagerDBUtil.getInstance().getMO(moName);
                        // The value is true unless the parameter equals "false" in any case; a
                        // null parameter also gives true, because equalsIgnoreCase(null) is false.
                        boolean trapDiscManagedState = !"false".equalsIgnoreCase(NmsUtil.getParameter("trapDiscoveryManagedState"));
                        if (mObj != null) {
                            // setManaged is called only when the new device's state differs from
                            // the wanted one. The device then goes to NCM and IPAM handling,
                            // driven by the DiscoveryUtil flags.
                            if (mObj.getManaged() != trapDiscManagedState) {
                                APIUtil.getInstance().setManaged("", mObj.getName(), "Device", trapDiscManagedState);
                            }
                            OPMCommonTopoListener.getInstance().addDevicesToOtherModules(mObj, String.valueOf(DiscoveryUtil.addToNCM), String.valueOf(DiscoveryUtil.addToIPAM));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including an interrupted sleep, is logged under the TrapInput logger,
            // and the finally block still runs.
            Logger.getLogger(TrapInput.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (isRemove) {
                tempThreadList.remove(ipAddress);
            }
        }
    }
}
