package com.me.opmanager.server.poll;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.applnfw.services.server.ApplnLogManager;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.cache.InterfaceCache;

/**
 * Schedules the polling of the cached devices' interfaces: each interface gets its own poller,
 * run every INTF_POLL_INTERVAL seconds (server parameter, 300 by default) on the "DevicePoll"
 * scheduler.
 */
public class DevicePollScheduler {

        private static DevicePollScheduler pollScheduler = null;
        private static final int DEFAULT_INTERVAL = 300;
        private Scheduler scheduler = null;

        private DevicePollScheduler() {
                scheduler = Scheduler.createScheduler("DevicePoll", 4);
                scheduler.start();
        }

        public static synchronized DevicePollScheduler getInstance() {
                if (pollScheduler == null) {
                        pollScheduler = new DevicePollScheduler();
                }
                return pollScheduler;
        }

        long getIntfPollInterval() {
                try {
                        String interval = NmsUtil.getParameter("INTF_POLL_INTERVAL");
                        return (interval == null ? DEFAULT_INTERVAL : Integer.parseInt(interval.trim())) * 1000L;
                } catch (NumberFormatException e) {
                        return DEFAULT_INTERVAL * 1000L;
                }
        }

        /**
         * The interface's poller runs first right away, then at each interval until it is aborted.
         */
        public void scheduleIntfPolling(InterfaceCache intf) {
                IntfDataPoller poller = new IntfDataPoller(intf, this);
                intf.setPoller(poller);
                scheduleTask(poller, System.currentTimeMillis());
                ApplnLogManager.APPLNOUT.log("DevicePollScheduler: Interface polling scheduled - " + intf.getName(), 3);
        }

        void scheduleTask(IntfDataPoller poller, long time) {
                scheduler.scheduleTask(poller, time);
        }

        void removeTask(IntfDataPoller poller) {
                scheduler.removeTask(poller);
        }
}
