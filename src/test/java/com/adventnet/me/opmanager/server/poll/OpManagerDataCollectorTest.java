package com.adventnet.me.opmanager.server.poll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * J24 status polls: devices added as discovery adds them get their status poll; each due one of a managed device is
 * polled; a device that stops answering gets its down alarm (and its status), which clears when it answers again.
 */
class OpManagerDataCollectorTest
{
    // every address of this machine answers a ping, so the silent device is status-polled over SNMP, which nothing here answers
    private static final String SILENT = "127.240.0.1";

    @Test
    void deviceThatStopsAnsweringIsAlarmedUntilItAnswers() throws Exception
    {
        TestServer.start();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        PolledData up = add(topo, polls, "spoll-up.test", "127.0.0.1");
        PolledData down = add(topo, polls, "spoll-down.test", SILENT);

        Alert alarm = poll(polls, up, down, 1);
        assertEquals("DEVICE DOWN", alarm.getUserProperty("ALARMCODE"));
        assertEquals(5, ((OpManagerObject) topo.getByName("spoll-up.test")).getStatus(), "the other due device is polled too");
        assertEquals(1, topo.getByName("spoll-down.test").getStatus(), "the down device's status follows its alarm");

        OpManagerObject mo = (OpManagerObject) topo.checkOut("spoll-down.test");
        mo.setTester("ping");
        topo.updateObject(mo, false, true);
        assertEquals(5, poll(polls, up, down, 5).getSeverity());
        assertEquals(5, topo.getByName("spoll-down.test").getStatus(), "and is clear again when its alarm clears");
    }

    @Test
    void unmanagedDeviceIsNotPolled() throws Exception
    {
        TestServer.start();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        PolledData pd = add(topo, polls, "spoll-unmanaged.test", SILENT);
        topo.setManaged("spoll-unmanaged.test", false);
        for (int i = 0; i < 5; i++) {
            pd.setScheduleTime(0);
            polls.runDuePolls();
        }
        Thread.sleep(1000);
        assertNull(FaultMgr.getAlert("spoll-unmanaged.test_Poll"), "no down alarm for an unmanaged device");
    }

    private static PolledData add(TopoAPI topo, PollAPI polls, String name, String ip)
    {
        OpManagerObject mo = new OpManagerObject();
        mo.setName(name);
        mo.setIpAddress(ip);
        mo.setCategory("Desktop");
        if (ip.equals(SILENT)) {
            mo.setIsSNMP(true);
            mo.setTester("snmp");
            mo.setVersion("v1");
        }
        topo.addObject(mo, false, false);
        PolledData pd = polls.getPolledData("stat\t" + name + "\t2.2.1.16");
        assertNotNull(pd, "status poll of " + name);
        return pd;
    }

    /** Makes both polls due and runs the due polls until the down device's alarm has the severity. */
    private static Alert poll(PollAPI polls, PolledData up, PolledData down, int severity) throws Exception
    {
        Alert alarm = null;
        for (int i = 0; i < 20 && (alarm == null || alarm.getSeverity() != severity); i++) {
            up.setScheduleTime(0);
            down.setScheduleTime(0);
            polls.runDuePolls();
            Thread.sleep(200);
            alarm = FaultMgr.getAlert("spoll-down.test_Poll");
        }
        assertNotNull(alarm, "alarm of the silent device");
        assertEquals(severity, alarm.getSeverity());
        return alarm;
    }
}
