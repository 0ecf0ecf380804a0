/*
 * Exercises the poller registered for the UPS category against a UPS object the test adds to the
 * topology with ID 1400061 and link status "On Battery". A poll with no UPS answering must leave
 * that status and raise no alarm on the entity "notif-ups_LINESTATUS". Clearing an alert on that
 * entity whose ALARMCODE is "UPS-DOWN_Line Status" must set the status to "On Line". Each check
 * reads the object back from the topology by name instead of using the local instance.
 */
package com.adventnet.me.opmanager.server.lan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.poll.CategoryPoller;
import com.adventnet.me.opmanager.topodb.UPSObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The UPS category's registered poller: a poll with no UPS answering, and a cleared UPS-DOWN alarm. */
class UPSPollerTest
{
    @Test
    void unansweredPollKeepsTheStateAndAClearedLineAlarmPutsTheUpsBackOnLine() throws Exception
    {
        TestServer.start();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        UPSObject ups = new UPSObject();
        ups.setName("notif-ups");
        ups.setType("APC UPS");
        ups.setCategory("UPS");
        ups.setMoID(1400061L);
        ups.setLinkStatus("On Battery");
        topo.addObject(ups);
        // Takes the first poller listed for "UPS" and relies on it being a CategoryPoller.
        CategoryPoller poller = (CategoryPoller) CategoryHandler.getInstance().getPollers("UPS").get(0);

        // Only the UPS is passed; the other three arguments are null.
        poller.poll(ups, null, null, null);
        assertEquals("On Battery", ((UPSObject) topo.getByName("notif-ups")).getLinkStatus(), "no answer: nothing read");
        assertNull(((AlertAPI) NmsUtil.getAPI("AlertAPI")).getAlert("notif-ups_LINESTATUS"), "no answer: no alarm");

        Alert alert = new Alert();
        alert.setEntity("notif-ups_LINESTATUS");
        Properties p = new Properties();
        p.setProperty("ALARMCODE", "UPS-DOWN_Line Status");
        alert.setProperties(p);
        // The entity name and the ALARMCODE property are the only fields set on the alert.
        poller.handleAlarmClearOrDelete(ups, alert, null);
        assertEquals("On Line", ((UPSObject) topo.getByName("notif-ups")).getLinkStatus());
    }
}
