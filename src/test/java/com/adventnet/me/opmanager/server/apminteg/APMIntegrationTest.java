/*
 * Starts a local HTTP server on a free port to act as the APM endpoint, stores its address as an
 * integration login, sets the _apm_integrated UI property and then adds two devices to the
 * topology. The listener queues every posted request body. The test waits up to 20 seconds for the
 * first body and expects it to describe the Server-category device with its open alarm, not the
 * Unknown device added just before. The finally block clears the property, stops the server and
 * deletes the login and alarm rows, so the integration does not reach later tests.
 */
package com.adventnet.me.opmanager.server.apminteg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** APM integration (registered by the start): a device added to the topology is posted to the APM plug-in once integrated. */
class APMIntegrationTest
{
    @Test
    void addedDeviceIsSentToApm() throws Exception
    {
        TestServer.start();
        BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort() for the login row.
        HttpServer apm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request body is queued and then answered 200 with no body (-1). The queue holds 10
        // bodies, and add throws once it is full.
        apm.createContext("/servlet/OPMDevicesHandlerServlet", ex -> {
            received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        apm.start();
        try (Connection c = TestServer.db()) {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO FEED_LOGIN_PARAMS (LOGIN_ID, PRODUCT_NAME, PROTOCOL, HOST, PORT) VALUES (1700001, 'AppManager', 'http', '127.0.0.1', ?)")) {
                ps.setInt(1, apm.getAddress().getPort());
                ps.executeUpdate();
            }
            // an open alarm nobody has picked up (WHO null) on the device
            c.createStatement().executeUpdate("INSERT INTO Alert (ENTITY, SOURCE, MMESSAGE, SEVERITY, MODTIME) VALUES ('apmdev.s002.test_CPU', 'apmdev.s002.test', 'CPU high', 1, 1)");
            // The property is set only after the login and alarm rows exist and before either
            // device is added.
            OpManagerUtil.getInstance().getUIProps().setProperty("_apm_integrated", "true");
            // A device still in the Unknown category is never sent.
            OpManagerObject unknown = new OpManagerObject();
            unknown.setName("apmunknown.s002.test");
            unknown.setDisplayName("apmunknown.s002.test");
            unknown.setIpAddress("127.170.0.2");
            unknown.setType("Unknown");
            unknown.setCategory("Unknown");
            ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(unknown);
            OpManagerObject device = new OpManagerObject();
            device.setName("apmdev.s002.test");
            device.setDisplayName("apmdev.s002.test");
            device.setIpAddress("127.170.0.1");
            device.setType("Linux");
            device.setCategory("Server");
            ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device);
            // poll returns null if nothing arrives within 20 seconds, and the next assertion
            // reports that.
            String xml = received.poll(20, TimeUnit.SECONDS);
            assertTrue(xml != null && xml.contains("apmdev.s002.test") && xml.contains("DEVICE_ADDED"), "APM got " + xml);
            // Only the first body is read, so this checks that the Unknown device was not posted
            // ahead of the Server device.
            assertTrue(!xml.contains("apmunknown"), "the Unknown-category device was sent first");
            assertTrue(xml.contains("entity=apmdev.s002.test_CPU"), "no alarm in " + xml);
        } finally {
            OpManagerUtil.getInstance().getUIProps().remove("_apm_integrated");
            apm.stop(0);
            try (Connection c = TestServer.db(); PreparedStatement ps = c.prepareStatement("DELETE FROM FEED_LOGIN_PARAMS WHERE LOGIN_ID = 1700001")) {
                ps.executeUpdate();
                c.createStatement().executeUpdate("DELETE FROM Alert WHERE SOURCE = 'apmdev.s002.test'");
            }
        }
    }
}
