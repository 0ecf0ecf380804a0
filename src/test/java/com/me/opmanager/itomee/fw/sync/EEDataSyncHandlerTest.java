/*
 * Builds a sync reply as a probe would send it, naming one device the probe no longer has, and
 * passes it to the Central's sync handler with both Central flags set. The test then polls for up
 * to 15 s until the region's diagnostics row exists and the device is gone from the topology. It
 * restores the flags before asserting both outcomes.
 */
package com.me.opmanager.itomee.fw.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

// On the Central, a probe's sync reply naming a device the probe no longer has deletes it there, and the reply is
// recorded for the probe's diagnostics report.
class EEDataSyncHandlerTest
{
    /**
     * Returns null while the region has no diagnostics row yet; the poll below treats that as not
     * done.
     */
    private static String status() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select Status from EEDiagnosticsReport where RegionID = 'probe-1800018'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void probeReplyDeletesDeviceOnCentral() throws Exception
    {
        TestServer.start();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject device = new OpManagerObject();
        device.setName("prbdev1800018.test");
        device.setIpAddress("127.192.2.118");
        device.setCategory("Server");
        topo.addObject(device);
        List<String> missingOnProbe = new ArrayList<>();
        missingOnProbe.add("prbdev1800018.test");
        // The reply nests two levels: the handler class name maps to an operation code, which maps
        // to the device names.
        Map<Integer, List> deviceSync = new HashMap<>();
        deviceSync.put(DeviceSyncHandler.DELETE_DEVICE_IN_CENTRAL, missingOnProbe);
        Map<String, Map> reply = new HashMap<>();
        reply.put(DeviceSyncHandler.class.getName(), deviceSync);
        DataObject request = DataObjectUtil.getDataObject(reply);
        request.setRegionID("probe-1800018");
        boolean central = NmsUtil.isCentral, opmCentral = NmsUtil.isOPMCentral;
        NmsUtil.isCentral = NmsUtil.isOPMCentral = true;
        try {
            EEDataSyncHandler.getInstance().handleSync(request);
            // 15 s deadline; the loop ends once the row is written and the device removed, or when
            // time runs out, leaving the asserts to report which part failed.
            long end = System.currentTimeMillis() + 15000;
            while ((status() == null || topo.getByName("prbdev1800018.test") != null) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
        } finally {
            NmsUtil.isCentral = central;
            NmsUtil.isOPMCentral = opmCentral;
        }
        // Exact match, including the trailing space.
        assertEquals("Data received from Probe ", status());
        assertNull(topo.getByName("prbdev1800018.test"));
    }
}
