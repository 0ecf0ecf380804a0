/*
 * Checks what follows when objects are deleted: a URL monitor's alarm goes, a device leaves
 * DeviceCacheHandler under both its name and its MOID, and a device deleted with DeleteObject
 * loses its IpAddress row. Objects are first added through the same APIs. Each check reads the
 * state right after the call, so these effects are expected to be complete when the delete
 * returns.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** A topology change through the host's TopoAPI reaches the registered OpManagerTopoListener (alarms, device cache). */
class OpManagerTopoListenerTest
{
    @Test
    void deletedUrlMonitorTakesItsAlarmAlong() throws Exception
    {
        TestServer.start();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        UrlObject url = new UrlObject();
        url.setName("notif-url");
        url.setType("URL");
        url.setMoID(1400041L);
        topo.addObject(url);
        Event event = new Event();
        event.setSource("notif-url");
        event.setEntity("notif-url_Poll");
        event.setCategory("URL");
        event.setSeverity(1);
        event.setText("URL is down");
        ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(event);
        // Adding the event raises an alarm keyed by the entity notif-url_Poll.
        assertNotNull(alerts.getAlert("notif-url_Poll"));

        topo.deleteObject(url);
        assertNull(alerts.getAlert("notif-url_Poll"), "the URL monitor's alarm goes with it");
    }

    @Test
    void deletedDeviceLeavesTheDeviceCache() throws Exception
    {
        TestServer.start();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject device = new OpManagerObject();
        device.setName("cache-dev-1400051");
        device.setIpAddress("127.192.2.51");
        device.setMoID(1400051L);
        topo.addObject(device);
        // Adding the device through TopoAPI puts it in the cache, found here by name.
        assertNotNull(DeviceCacheHandler.getInstance().getDevice("cache-dev-1400051"));
        topo.deleteObject(device);
        assertNull(DeviceCacheHandler.getInstance().getDevice("cache-dev-1400051"));
        // Deletion removes both the name lookup and the MOID lookup.
        assertNull(DeviceCacheHandler.getInstance().getDevice(1400051L));
    }

    /** A device deleted as the delete-device worker deletes it takes the default interface that discovery wrote along. */
    @Test
    void deletedDeviceTakesItsDefaultInterfaceAlong() throws Exception
    {
        TestServer.start();
        OpManagerObject device = new OpManagerObject();
        device.setName("ifdev-1400071");
        device.setIpAddress("127.0.0.71");
        // Stored through MODBUtil, which returns the MOID that DeleteObject then takes as a
        // String.
        Long moID = MODBUtil.getInstance().addMODetails(device);
        // Writes the default IpAddress row with PARENTNODE set to the device name; this is the row
        // checked below.
        OpManagerDBUtil.getInstance().addDefaultInterface("ifdev-1400071", "127.0.0.71", "255.0.0.0");
        new DeleteObject("ifdev-1400071", String.valueOf(moID)).deleteObjects();
        try (Connection c = TestServer.db()) {
            assertFalse(c.createStatement().executeQuery("SELECT 1 FROM IpAddress WHERE PARENTNODE='ifdev-1400071'").next(), "the interface row went with the device");
        }
    }
}
