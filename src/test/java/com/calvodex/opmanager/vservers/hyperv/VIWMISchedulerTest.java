package com.calvodex.opmanager.vservers.hyperv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** A Hyper-V WMI task queued on the VI WMI scheduler is run by it. */
public class VIWMISchedulerTest {

    @Test
    void queuedTaskRuns() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);

        assertTrue(VIWMIScheduler.getInstance().scheduleNow(ran::countDown));

        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }
}
