/*
 * Switches the server role through GetModuleListener and checks which entry point takes admin
 * data: SPPNOCHandler under role 1, NOCServerCommAPI under role 2. Each test sends one
 * notification and checks its effect in ServicesUtil or CategoryHandler. In a finally block it
 * then returns to role 0, undoes the listener registrations and deletes the row it created, so
 * later tests see the server as before.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.ModuleRegistrationID;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import testsupport.TestServer;

/**
 * GetModuleListener (the start's call line) registers the admin listener of the server's role: on a Central the
 * NocModuleListener takes the probes' admin changes through SPPNOCHandler, on a probe the RegionalModuleListener takes
 * the Central's through NOCServerCommAPI; a standalone server registers neither.
 */
class ModuleListenersTest
{
    /**
     * Shuts down the listener set and builds it again, so that registration runs once more for the
     * role just set.
     */
    private static void startAs(int role)
    {
        NmsUtil.setServerRole(role);
        GetModuleListener.getInstance().shutDown();
        GetModuleListener.getInstance();
    }

    @Test
    void centralTakesTheProbesTcpService() throws Exception
    {
        TestServer.start();
        SPPNOCHandler handler = (SPPNOCHandler) NmsUtil.getAPI("SPPNOCHandler");
        // Records the listeners of ids 301 to 499 so the finally block can put them back.
        Map<Integer, ModuleListener> before = new HashMap<>();
        for (int id = 301; id < 500; id++) {
            before.put(id, handler.getListener(id));
        }
        Element root = XmlParseUtil.createNewDocument().createElement("TCPServiceEvent");
        root.setAttribute("probeID", "1975001");
        root.setAttribute("regionID", "probe-1975001");
        root.setAttribute("Operation", "add");
        Element service = root.getOwnerDocument().createElement("Element");
        service.setAttribute("serviceName", "tcp1975001");
        service.setAttribute("port", "19750");
        service.setAttribute("timeOut", "5");
        service.setAttribute("failureThreshold", "1");
        service.setAttribute("autoDisc", "false");
        root.appendChild(service);
        // The XML describes one TCP service to add for probe 1975001; the DataObject carries it
        // with the TCP_SERVICE type and the probe's region id.
        DataObject data = DataObjectUtil.getDataObject(root);
        data.setNotificationType(ModuleRegistrationID.TCP_SERVICE);
        data.setRegionID("probe-1975001");
        try {
            // Before any role switch the handler refuses the data, since the server starts
            // standalone.
            assertFalse(handler.notifyListener(data), "a standalone server takes no probe's admin data");
            // Role 1 registers the handler's listener, so the same data is now taken and the
            // service appears.
            startAs(1);
            assertTrue(handler.notifyListener(data));
            assertTrue(ServicesUtil.getInstance().getServiceDetails().containsKey("tcp1975001"));
        } finally {
            // The role goes back to 0 first, then each recorded id is restored. Ids that had no
            // listener are deregistered, and the others get their old listener again.
            startAs(0);
            before.forEach((id, l) -> {
                if (l == null) {
                    handler.deRegister(id);
                } else {
                    handler.registerForNotification(id, l);
                }
            });
            try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
                st.executeUpdate("delete from ServicesDefinition where SERVICENAME = 'tcp1975001'");
            }
        }
    }

    @Test
    void probeTakesTheCentralsCategory() throws Exception
    {
        TestServer.start();
        // A category add is built only from user properties: the name, parent Server and id
        // 1975001.
        DataObject data = DataObjectUtil.getDataObject(new Properties());
        data.getUserProperties().setProperty("Operation", "add");
        data.getUserProperties().setProperty("category", "cat1975001");
        data.getUserProperties().setProperty("parentCategory", "Server");
        data.getUserProperties().setProperty("categoryID", "1975001");
        data.setNotificationType(ModuleRegistrationID.CATEGORY_ADD);
        try {
            // Role 2 registers the listener that NOCServerCommAPI needs for CATEGORY_ADD.
            startAs(2);
            assertTrue(NOCServerCommAPI.getInstance().notifyListener(data));
            assertTrue(CategoryHandler.getInstance().isCategoryPresent("cat1975001"));
        } finally {
            startAs(0);
            // Ids 201 to 499 are deregistered outright, since no listeners were recorded before
            // this test.
            for (int id = 201; id < 500; id++) {
                NOCServerCommAPI.getInstance().deRegister(id);
            }
            try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
                st.executeUpdate("delete from CategoryDefinition where CATEGORYID = 1975001");
            }
        }
    }
}
