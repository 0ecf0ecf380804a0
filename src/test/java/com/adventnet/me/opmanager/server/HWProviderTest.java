/*
 * Covers the hardware poller two ways: a poll of an unreachable device, and direct checks of the
 * static status-mapping helpers. The poll test adds a device and an HWMON polled data, then turns
 * on the failed-collection watchdog by writing into NmsUtil's private server parameters through
 * reflection. It runs the due polls and waits for the DataCollectionLog row. In finally, the
 * watchdog flag and the poll are removed so they do not reach other tests.
 */
package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J24: the hardware poller registered for the HWMON protocol, and its rules for sensor values. */
class HWProviderTest
{
    @Test
    void unansweredHardwarePollIsLoggedAsFailedWithTheSnmpError() throws Exception
    {
        TestServer.start();
        OpManagerObject device = new OpManagerObject();
        device.setName("notif2-hw-dell");
        device.setMoID(1450001L);
        // A loopback address with no SNMP agent answering on port 161, so the poll ends in a
        // timeout.
        device.setIpAddress("127.61.2.1");
        device.setType("Dell PowerEdge R740");
        device.setCategory("Server");
        device.setVersion("v1");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device);
        PolledData pd = new PolledData();
        pd.setId(1450001L);
        pd.setName("HardwareMonitoring_DELL_Device");
        pd.setAgent("notif2-hw-dell");
        pd.setParentObj("notif2-hw-dell");
        pd.setProtocol("HWMON");
        pd.setPeriod(300);
        pd.setActive(true);
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        // the failed-collection watchdog logs a poll whose every OID set went unanswered
        Field f = NmsUtil.class.getDeclaredField("serverParams");
        f.setAccessible(true);
        Properties params = (Properties) f.get(null);
        params.setProperty("FAILED_PD_WATCHDOG", "true");
        try (Connection c = TestServer.db();
             PreparedStatement ps = c.prepareStatement("SELECT ERRORCODE, FAILUREREASON FROM DataCollectionLog WHERE POLLID=1450001")) {
            pollAPI.addPoll(pd);
            pollAPI.runDuePolls();
            ResultSet rs = ps.executeQuery();
            // Re-runs the query every 200 ms, at most 100 times (about 20 seconds), because the
            // log row may appear only after runDuePolls has returned.
            for (int i = 0; i < 100 && !rs.next(); i++) {
                Thread.sleep(200);
                rs = ps.executeQuery();
            }
            assertEquals(31, rs.getInt(1));
            assertEquals("Request timed out to: 127.61.2.1:161", rs.getString(2));
        } finally {
            params.remove("FAILED_PD_WATCHDOG");
            pollAPI.removePoll(pd.getKey());
        }
    }

    @Test
    void statusRulesOfTheVendorsAndTheSupermicroThresholds()
    {
        // vendor status codes to severities (Critical 1, Trouble 2, Attention 3, Clear 5, Unknown 7)
        assertEquals("1", HWProvider.getStatus("5", "Dell", "fan", "dell poweredge"));
        assertEquals("2", HWProvider.getStatus("4", "Dell", "fan", "dell poweredge"));
        // The same code 2 for the same sensor type maps to Attention or Trouble depending on the
        // model string, so the model text takes part in the mapping. An unlisted code such as 99
        // maps to Clear.
        assertEquals("3", HWProvider.getStatus("2", "Cisco", "temperature", "cisco nexus 5548"));
        assertEquals("2", HWProvider.getStatus("2", "Cisco", "temperature", "cisco catalyst"));
        assertEquals("5", HWProvider.getStatus("99", "HP", "fan", "hp proliant"));
        // Supermicro: fan critical at or below its minimum, temperature at or above its maximum
        assertEquals("1", HWProvider.getStatusForSuperMicro("3", "NULL", "600", "fan", "500"));
        assertEquals("5", HWProvider.getStatusForSuperMicro("3", "NULL", "600", "fan", "900"));
        assertEquals("1", HWProvider.getStatusForSuperMicro("3", "80", "80", "temperature", "85"));
        assertEquals("7", HWProvider.getStatusForSuperMicro("0", "80", "80", "temperature", "85"));
    }
}
