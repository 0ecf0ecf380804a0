/*
 * Sends one probe's flow-analysis sync through the notification handler the server registered, and
 * checks that the reported store version is stored against that probe's region.
 */
package com.me.opmanager.itomee.nfa.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opmeenfa.service.central.CentralUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

// A probe's flow-analysis sync (module 3101) reaches the listener the start registered: the store version it reports is
// kept for that probe.
class OPMEENFADeviceDetailsListenerTest
{
    @Test
    void probeStoreVersionIsKept() throws Exception
    {
        TestServer.start();
        SPPNOCHandler handler = (SPPNOCHandler) NmsUtil.getAPI("SPPNOCHandler");
        HashMap<String, Object> notifyMap = new HashMap<>();
        // The operation type selects the store-version case, and the resource object carries the
        // version string.
        notifyMap.put(OPMEENFADeviceDetailsListener.OPERATION_TYPE_STRING, OPMEENFADeviceDetailsListener.OPERATION_HIGHPERF_CSTORE_VERSION);
        notifyMap.put(OPMEENFADeviceDetailsListener.RESOURCE_OBJECT_STRING, "7.2");
        DataObject request = DataObjectUtil.getDataObject(notifyMap);
        // Type 3101 routes the request to the listener registered for it; the region ID is the key
        // the version is read back by.
        request.setNotificationType(3101);
        request.setRegionID("probe-18");
        assertTrue(handler.notifyListener(request));
        assertEquals("7.2", CentralUtil.getInstance().getRegionalProperty("probe-18", "PROBE_HIGHPERF_CSTORE_VERSION"));
    }
}
