// Stand-in for the host framework's scheduler that finishes status polls after their SNMP response
// (com.adventnet.nms.poll.SNMPSPollSaveDataScheduler): runs the handed tasks on its own threads.
package com.adventnet.nms.poll;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SNMPSPollSaveDataScheduler {

    private static SNMPSPollSaveDataScheduler instance = null;

    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "SNMPSPollSaveData");
        t.setDaemon(true);
        return t;
    });

    public static synchronized SNMPSPollSaveDataScheduler getInstance() {
        if (instance == null) {
            instance = new SNMPSPollSaveDataScheduler();
        }
        return instance;
    }

    public void scheduleNow(Runnable task) {
        executor.execute(task);
    }
}
