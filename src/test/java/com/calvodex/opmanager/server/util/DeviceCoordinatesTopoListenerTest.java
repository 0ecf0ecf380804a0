/*
 * Adds devices through TopoAPI and looks for a thread named
 * CoordinatesUtil.COORDINATES_THREAD_NAME to tell whether the listener asked a device for
 * coordinates. A device of an untracked type starts no such thread. Once a coordinates file naming
 * the type Radio1975 is written and read again, a device of that type does start the thread, and
 * because the device gives no answer, no map symbol is stored. Finally a temporary listener
 * captures the Deleted event of a removal, which is then handed to the coordinates listener
 * directly.
 */
package com.calvodex.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.coordinates.CoordinatesUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * Devices added through the host's TopoAPI reach the DeviceCoordinatesTopoListener (its call line): a device of a type
 * the coordinates file tracks is asked for its coordinates on the coordinates thread; one that does not answer gets no
 * Google map symbol.
 */
class DeviceCoordinatesTopoListenerTest
{
    /**
     * Every device shares one address and the same SNMP settings, so only the type decides whether
     * coordinates are fetched.
     */
    private static OpManagerObject device(String name, String type)
    {
        OpManagerObject mo = new OpManagerObject();
        mo.setName(name);
        mo.setType(type);
        mo.setIpAddress("127.192.2.75");
        mo.setVersion("v1");
        mo.setCommunity("public");
        mo.setSnmpport(161);
        return mo;
    }

    private static boolean coordinatesThreadRuns()
    {
        // Threads are matched by name among the live threads only, so a thread that has already
        // ended is not seen.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(CoordinatesUtil.COORDINATES_THREAD_NAME));
    }

    @Test
    void trackedDeviceIsAskedForItsCoordinates() throws Exception
    {
        TestServer.start();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject plain = device("coordplain1975.test", "Unknown1975");
        topo.addObject(plain);
        assertNotNull(CoordinatesUtil.coordinatesUtil, "the added device reached the listener");
        assertFalse(coordinatesThreadRuns(), "an untracked type is not asked");

        // The file maps a device type to the OIDs read for latitude and longitude, and
        // readOIDsFromXML must run after the write for the new type to count.
        Files.writeString(Path.of(FileConstants.COORDINATES_XML), "<CoordinatesList><Coordinates deviceTypeName=\"Radio1975\">"
            + "<latitude>.1.3.6.1.4.1.19750.1</latitude><longitude>.1.3.6.1.4.1.19750.2</longitude></Coordinates></CoordinatesList>");
        CoordinatesUtil.getInstance().readOIDsFromXML();
        OpManagerObject radio = device("coordradio1975.test", "Radio1975");
        topo.addObject(radio);
        // Polls every 100 ms up to 50 times, about 5 seconds, because the fetch starts on another
        // thread.
        for (int i = 0; i < 50 && !coordinatesThreadRuns(); i++) {
            Thread.sleep(100);
        }
        assertTrue(coordinatesThreadRuns(), "the tracked device's coordinates are fetched");
        // The extra half second gives the fetch time to finish before MapSymbol is checked.
        Thread.sleep(500);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            assertFalse(st.executeQuery("select 1 from MapSymbol where MAPNAME = 'Google_Map.netmap' and OBJNAME = 'coordradio1975.test'").next(),
                "a silent device has no coordinates");
        }
        topo.deleteObject(radio);

        // a delete notice hands the listener the deleted device, as the host does
        TopoNotificationEvent[] deleted = new TopoNotificationEvent[1];
        // Keeps the latest event whose update type is Deleted and leaves the captured event
        // unchanged for other update types.
        TopoActionListener notices = event -> deleted[0] = "Deleted".equals(event.getUpdateType()) ? event : deleted[0];
        topo.addTopoActionListener(notices);
        topo.deleteObject(plain);
        topo.removeTopoActionListener(notices);
        DeviceCoordinatesTopoListener listener = DeviceCoordinatesTopoListener.getInstance();
        // The coordinates listener is detached from TopoAPI and then handed the captured delete
        // event directly; the test checks only that this call does not throw.
        topo.removeTopoActionListener(listener);
        assertNotNull(deleted[0]);
        assertDoesNotThrow(() -> listener.update(deleted[0]));
    }
}
