/*
 * Checks that vCenter events become alarms only when that vCenter has them configured. Setup adds
 * a device named as the vCenter, stores vCenter 1920001 for that device, creates templates for the
 * powered-off and powered-on events, and maps only the powered-off one at Critical. The desired
 * events are then loaded for the vCenter name. Two events for the same VM are converted, and the
 * alert store is polled for the powered-off alarm; its severity and message are checked, and no
 * powered-on alarm must exist.
 */
package com.calvodex.opmanager.virtual.vmware.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.vmware.vim25.Event;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VmEventArgument;
import com.vmware.vim25.VmPoweredOffEvent;
import com.vmware.vim25.VmPoweredOnEvent;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** vCenter events the event monitor fetched, turned into alarms by the events configured for that vCenter. */
class VMwareEventAlarmTest
{
    @Test
    void configuredEventRaisesAnAlarmOnTheVCenterAndAnUnconfiguredOneNone() throws Exception
    {
        TestServer.start();
        String vc = "vc-1920001.test";
        OpManagerObject device = new OpManagerObject();
        device.setName(vc);
        device.setIpAddress("127.192.0.1");
        device.setCategory("Server");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The device's moID is read only after addObject; the test sets none itself.
            st.executeUpdate("INSERT INTO VwVCENTERPROPS (VCENTER_ID, MOID, SCAN_INTERVAL, RAISE_ENTITY_ALERTS) VALUES (1920001, " + device.getMoID() + ", 60, TRUE)");
            st.executeUpdate("INSERT INTO VwEventTemplate (EVENT_ID, EVENT_NAME, USER_BASED) VALUES (1920001, 'VmPoweredOffEvent', FALSE), (1920002, 'VmPoweredOnEvent', FALSE)");
            // Only event 1920001, the powered-off one, is mapped, so powered-on is the
            // unconfigured event.
            st.executeUpdate("INSERT INTO VwEventMapping (VCENTER_ID, EVENT_ID, SEVERITY) VALUES (1920001, 1920001, 'Critical')");
        }
        // Must come before the conversion, which looks up the desired events by vCenter name.
        VMwareEventUtil.setDesiredEventsForvCenter(vc, VMwareUtil.getvCenterDesiredEvents(1920001L));

        ManagedObjectReference vmMor = new ManagedObjectReference();
        vmMor.setType("VirtualMachine");
        vmMor.setVal("vm-1920001");
        VmEventArgument vmArg = new VmEventArgument();
        vmArg.setVm(vmMor);
        vmArg.setName("web01");
        VmPoweredOffEvent off = new VmPoweredOffEvent();
        off.setVm(vmArg);
        off.setFullFormattedMessage("web01 on esx1 is powered off");
        VmPoweredOnEvent on = new VmPoweredOnEvent();
        on.setVm(vmArg);
        on.setFullFormattedMessage("web01 on esx1 is powered on");
        ArrayList<Event> events = new ArrayList<Event>();
        events.add(off);
        events.add(on);

        VMwareEventUtil.convertVIEventsToOpManager(events, vc, vc);

        AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        Alert alert = null;
        // Waits at most 50 × 100 ms = 5 s. The key is the event type, "_VMware_" and the vCenter
        // name, here "VmPoweredOffEvent_VMware_vc-1920001.test".
        for (int i = 0; i < 50 && alert == null; i++) {
            Thread.sleep(100);
            alert = alerts.getAlert("VmPoweredOffEvent_VMware_" + vc);
        }
        assertNotNull(alert, "no alarm for the configured event");
        // The mapping's 'Critical' is expected as the server's critical severity value.
        assertEquals(OpManagerUtil.getInstance().getCriticalSeverity(), alert.getSeverity());
        assertTrue(alert.getMessage().contains("web01 on esx1 is powered off"), alert.getMessage());
        // Looked up once, after the wait for the powered-off alarm has ended.
        assertNull(alerts.getAlert("VmPoweredOnEvent_VMware_" + vc), "an event the vCenter has not configured raises nothing");
    }
}
