package com.adventnet.me.opmanager.server.commlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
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

    /**
     * 401: the category change addDevice sends for a known device (once the licence count allows an
     * add) moves it, router flag and all, in the store; moving it out of Router clears the flag.
     */
    @Test
    void categoryChangeMovesTheDeviceAndItsRouterFlag() throws Exception
    {
        OpManagerObject device = new OpManagerObject();
        device.setName("reqtest-cat");
        device.setIpAddress("127.0.0.66");
        device.setCategory("Desktop");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device);
        DiscoverySettingsApi.getHandle().changeCategory("reqtest-cat", "Router");
        assertEquals("Router true", stored("reqtest-cat"));
        DiscoverySettingsApi.getHandle().changeCategory("reqtest-cat", "Switch");
        assertEquals("Switch false", stored("reqtest-cat"));
    }

    private static String stored(String name) throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT o.CATEGORY, n.ISROUTER FROM OpManagerObject o JOIN Node n ON n.NAME=o.NAME WHERE o.NAME='" + name + "'")) {
            return rs.next() ? rs.getString(1) + " " + rs.getBoolean(2) : null;
        }
    }
}
