/*
 * Reads one interface's operational status and its in and out octet counters over SNMP, using its
 * device's address and credentials, and hands them to the interface's cache, which works out the
 * rates. Each run polls once and then, unless aborted, schedules its next run one poll interval
 * later on the scheduler that created it. abortTask sets a volatile flag and removes the pending
 * run, so later runs stop both polling and rescheduling.
 */
package com.me.opmanager.server.poll;

import com.adventnet.nms.applnfw.services.server.ApplnLogManager;
import com.adventnet.snmp.beans.SnmpTarget;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.InterfaceCache;

/**
 * Polls one interface over SNMP (its device's address and credentials): reads its operational
 * status and its in/out octet counters (IF-MIB ifOperStatus, ifInOctets, ifOutOctets of its
 * index) into the interface's cache, then schedules itself again until it is aborted.
 */
public class IntfDataPoller implements Runnable {

        private static final String IF_OPER_STATUS = ".1.3.6.1.2.1.2.2.1.8.";
        private static final String IF_IN_OCTETS   = ".1.3.6.1.2.1.2.2.1.10.";
        private static final String IF_OUT_OCTETS  = ".1.3.6.1.2.1.2.2.1.16.";

        private final InterfaceCache intf;
        private final DevicePollScheduler pollScheduler;
        private volatile boolean aborted = false;

        IntfDataPoller(InterfaceCache intf, DevicePollScheduler pollScheduler) {
                this.intf = intf;
                this.pollScheduler = pollScheduler;
        }

        public void run() {
                if (aborted) {
                        return;
                }
                try {
                        poll();
                } catch (Exception e) {
                        ApplnLogManager.APPLNERR.log("IntfDataPoller: Polling failed for the interface " + intf.getName() + ": " + e, 2);
                } finally {
                        // Rescheduling sits in finally so that a failed poll does not end the
                        // cycle; the aborted check keeps a poller from putting itself back after
                        // abortTask removed its run.
                        if (!aborted) {
                                // The interval is read again on every reschedule, so a changed
                                // INTF_POLL_INTERVAL applies from the next run; with the default
                                // 300 the next run comes 300,000 ms later.
                                pollScheduler.scheduleTask(this, System.currentTimeMillis() + pollScheduler.getIntfPollInterval());
                        }
                }
        }

        private void poll() {
                DeviceCache device = intf.getDevice();
                if (device == null || !device.getIsSNMP()) {
                        return;
                }
                SnmpTarget target = new SnmpTarget();
                String address = device.getPollUsingIPAddress() != null ? device.getPollUsingIPAddress() : device.getIpAddress();
                target.setTargetHost(address != null ? address : device.getName());
                target.setTargetPort(device.getSnmpport() != null ? device.getSnmpport() : 161);
                target.setCommunity(device.getCommunity());
                target.setSnmpVersion(getVersion(device.getVersion()));
                // Principal and context are set only when the device has a user name; otherwise
                // only the community is set.
                if (device.getUserName() != null) {
                        target.setPrincipal(device.getUserName());
                        target.setContextName(device.getContextName());
                }
                if (device.getSnmpTimeout() != null) {
                        target.setTimeout(device.getSnmpTimeout());
                }
                if (device.getSnmpRetries() != null) {
                        target.setRetries(device.getSnmpRetries());
                }
                int index = intf.getIfIndex();
                String status = get(target, IF_OPER_STATUS + index);
                String in = get(target, IF_IN_OCTETS + index);
                String out = get(target, IF_OUT_OCTETS + index);
                target.releaseResources();
                // If any of the three reads gives null, the whole poll is skipped and the cache
                // keeps its last counters and rates, so no rate comes from a partial reading.
                if (status == null || in == null || out == null) {
                        ApplnLogManager.APPLNOUT.log("IntfDataPoller: No data for the interface " + intf.getName() + ": " + target.getErrorString(), 3);
                        return;
                }
                // A non-numeric reply throws NumberFormatException, which run logs. With a 300 s
                // gap, 3,750,000 more in-octets give 3,750,000 × 8 / 300 = 100,000 bits per
                // second.
                intf.setCollectedValues(Integer.parseInt(status.trim()), Long.parseLong(in.trim()), Long.parseLong(out.trim()), System.currentTimeMillis());
        }

        private String get(SnmpTarget target, String oid) {
                target.setObjectID(oid);
                return target.snmpGet();
        }

        /** v1, v2c (the default) or v3, as the SNMP library numbers them (0, 1, 3). */
        private int getVersion(String version) {
                if ("v1".equalsIgnoreCase(version)) {
                        return 0;
                }
                if ("v3".equalsIgnoreCase(version)) {
                        return 3;
                }
                return 1;
        }

        /**
         * No further run of this poller: its pending run is taken off the scheduler.
         */
        public void abortTask() {
                // The flag is set before the pending run is removed, so any run that checks it
                // afterwards neither polls nor reschedules.
                aborted = true;
                pollScheduler.removeTask(this);
        }
}
