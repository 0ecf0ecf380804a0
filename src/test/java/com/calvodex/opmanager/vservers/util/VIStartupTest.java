/*
 * Checks that virtualization start-up schedules the VMware event monitor once a vCenter and its
 * ESX host are stored. The helper adds a device to the topology and returns it so its moID can be
 * used in the rows. The test stores vCenter 217001 for the vCenter device and host 217002 mapped
 * to the ESX device under that vCenter. It checks that "VI_Event_Scheduler" is absent before
 * initializeOnServerStart and present after.
 */
package com.calvodex.opmanager.vservers.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The virtualization start-up over a stored vCenter and its ESX host schedules their VMware event monitors. */
class VIStartupTest
{
    /**
     * The DNS name is set to the name; the moID is read from the returned object only after
     * addObject.
     */
    private static OpManagerObject device(String name, String ip, String type) throws Exception
    {
        OpManagerObject mo = new OpManagerObject();
        mo.setName(name);
        mo.setIpAddress(ip);
        mo.setDnsName(name);
        mo.setType(type);
        mo.setCategory("Server");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
        return mo;
    }

    @Test
    void startUpOverStoredHostsSchedulesTheEventMonitor() throws Exception
    {
        TestServer.start();
        OpManagerObject vc = device("vc-17.test", "127.217.0.1", "vCenter");
        OpManagerObject esx = device("esx-17.test", "127.217.0.2", "ESXServer");
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO VCenterProps (VCENTER_ID, MOID, VCENTER_VERSION) VALUES (217001, " + vc.getMoID() + ", '6.7.0')");
            st.executeUpdate("INSERT INTO VIEntity (ENTITY_ID, ENTITY_TYPE) VALUES (217002, 'HostSystem')");
            // Maps the ESX device's moID to entity 217002, the HostSystem whose props follow.
            st.executeUpdate("INSERT INTO VIEntityMOMap (MO_ID, ENTITY_ID, ENTITY_NAME) VALUES (" + esx.getMoID() + ", 217002, 'esx-17.test')");
            st.executeUpdate("INSERT INTO VHostProps (VCENTER_ID, VHOST_ID, VHOST_NAME, VHOST_DNS_NAME, VENDOR_NAME, MONITORED_FROM_MGMT_SERVER)"
                    + " VALUES (217001, 217002, 'esx-17.test', 'esx-17.test', 'VMware, Inc.', FALSE)");
        }
        // Requires that nothing earlier in the same JVM created the scheduler; otherwise the check
        // after start-up would prove nothing.
        assertNull(Scheduler.getScheduler("VI_Event_Scheduler"));

        VIEntityUtil.initializeOnServerStart();
        assertNotNull(Scheduler.getScheduler("VI_Event_Scheduler"), "no VMware event monitor scheduled");
    }
}
