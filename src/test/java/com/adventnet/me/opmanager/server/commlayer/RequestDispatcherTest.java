package com.adventnet.me.opmanager.server.commlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The requests the program hands RequestDispatcher, answered from what it stores. */
class RequestDispatcherTest
{
    @BeforeAll
    static void start() throws Exception
    {
        TestServer.start();
        OpManagerObject device = new OpManagerObject();
        device.setName("reqtest-hpux");
        device.setIpAddress("127.0.0.65");
        device.setType("HP-UX");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device);
    }

    /** 105: an HP-UX process's memory (KB) as a share of the device's stored RAM size. */
    @Test
    void processMemoryShareUsesTheStoredRamSize() throws Exception
    {
        ProcessMonitorUtil.getInstance().setRamSizeinDB(2097152, "reqtest-hpux");
        assertEquals("50", ProcessUtil.getInstance().getMemUtilizationOfAHPUXProcessInPercentage("reqtest-hpux", "1048576"));
    }

    /** 116: a scheduled custom graph of the response time reads the instances the device's status poll collected. */
    @Test
    void responseTimeGraphReadsTheCollectedInstances() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO STATSDATA (POLLID, TTIME, VAL, INSTANCE) SELECT ID, 1, 2, 'Device' FROM PolledData WHERE NAME='stat' AND AGENT='reqtest-hpux'");
        }
        Vector instances = (Vector) ScheduleReportUtil.getInstance().getInterfaceDataForGraph("reqtest-hpux", "stat").get("Vector");
        assertEquals(1, instances.size());
        assertEquals("Device", ((Properties) instances.get(0)).getProperty("instance"));
    }
}
