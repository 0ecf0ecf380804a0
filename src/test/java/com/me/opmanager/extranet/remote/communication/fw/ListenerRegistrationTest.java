/*
 * Publishes, through the SPPNOCHandler API, a batch that wraps one piece built from an
 * operation-type and resource map. It then polls CentralUtil's regional properties under the
 * batch's region ID until the piece's value appears.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opmeenfa.service.central.CentralUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.nfa.noc.OPMEENFADeviceDetailsListener;

import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

// A batch of a probe's data published to the Central's handler reaches, on the communication scheduler, the module
// registered for each piece (module 3101: the probe's flow store version is kept); nothing is published with no data.
class ListenerRegistrationTest
{
    @Test
    void publishedBatchReachesItsModule() throws Exception
    {
        TestServer.start();
        SPPNOCHandler handler = (SPPNOCHandler) NmsUtil.getAPI("SPPNOCHandler");
        // A null batch is rejected with false rather than an exception.
        assertFalse(handler.publish(null));

        HashMap<String, Object> notifyMap = new HashMap<>();
        notifyMap.put(OPMEENFADeviceDetailsListener.OPERATION_TYPE_STRING, OPMEENFADeviceDetailsListener.OPERATION_HIGHPERF_CSTORE_VERSION);
        notifyMap.put(OPMEENFADeviceDetailsListener.RESOURCE_OBJECT_STRING, "9.1");
        DataObject piece = DataObjectUtil.getDataObject(notifyMap);
        // The piece and the batch carry the same region ID, under which the stored version is
        // later looked up.
        piece.setNotificationType(3101);
        piece.setRegionID("rest8-batch-probe");
        Vector<DataObject> pieces = new Vector<>();
        pieces.add(piece);
        DataObject batch = DataObjectUtil.getDataObject(pieces);
        batch.setRegionID("rest8-batch-probe");
        assertTrue(handler.publish(batch));
        // Delivery is asynchronous, so the property is polled up to 100 times at 100 ms, about 10
        // s.
        String version = null;
        for (int i = 0; i < 100 && version == null; i++) {
            Thread.sleep(100);
            version = CentralUtil.getInstance().getRegionalProperty("rest8-batch-probe", "PROBE_HIGHPERF_CSTORE_VERSION");
        }
        assertEquals("9.1", version);
    }
}
