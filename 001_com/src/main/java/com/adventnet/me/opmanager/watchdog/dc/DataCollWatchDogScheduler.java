package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.me.opmanager.server.credential.OpManagerCredentialTester;
import com.adventnet.nms.util.NmsUtil;

/**
 * Schedules of the data collection watchdog: each run (the start schedules it daily) starts the
 * daily credential test on its own thread, a fresh tester each time. The test runs unless the
 * server parameter DAILY_CREDENTIAL_TEST is "false".
 */
public class DataCollWatchDogScheduler implements Runnable {

    public static boolean isCredentialTestEnabled() {
        return !"false".equalsIgnoreCase(NmsUtil.getParameter("DAILY_CREDENTIAL_TEST"));
    }

    public void run() {
        new OpManagerCredentialTester().start();
    }
}
