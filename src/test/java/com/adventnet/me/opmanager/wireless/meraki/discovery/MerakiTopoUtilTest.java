/*
 * Serves dashboard API answers from an HttpServer on the loopback address and points the server
 * parameters at it. It then stores two encrypted API keys, each with a controller row, and adds
 * the controller object before the tests run. The first test rediscovers the controller and checks
 * the organization name, the discovered device row, the network list and the switch port row. The
 * second checks that a controller whose key the server refuses gets no device details, and that an
 * unknown device name gets false. The server stays up across both tests and stops in @AfterAll.
 */
package com.adventnet.me.opmanager.wireless.meraki.discovery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.wireless.topoobject.MerakiController;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.sun.net.httpserver.HttpServer;

import testsupport.TestServer;

/** Meraki controller rediscovery through the dashboard API (a local stand-in of the API at MERAKI_API_URL). */
public class MerakiTopoUtilTest {

    static HttpServer dashboard;
    static MerakiController ctrl;

    /**
     * Maps each request path to its JSON body; any path not listed gets 404. The lanIp in the
     * devices answer is the name the device row is looked up by later.
     */
    static final Map<String, String> ANSWERS = Map.of(
            "/api/v1/organizations/1650301", "{\"id\":\"1650301\",\"name\":\"Branch Org\",\"url\":\"https://n1.meraki.com/o/x/manage/organization/overview\"}",
            "/api/v1/organizations/1650301/networks", "[{\"id\":\"N_1650\",\"name\":\"Branch LAN\"}]",
            "/api/v1/organizations/1650301/devices", "[{\"serial\":\"Q2XX-1650-0001\",\"model\":\"MS220-8P\",\"name\":\"branch-sw\",\"lanIp\":\"127.165.3.2\",\"networkId\":\"N_1650\",\"lat\":12.97,\"lng\":77.59}]",
            "/api/v1/devices/Q2XX-1650-0001", "{\"serial\":\"Q2XX-1650-0001\",\"model\":\"MS220-8P\",\"lat\":12.97,\"lng\":77.59}",
            "/api/v1/devices/Q2XX-1650-0001/switch/ports", "[{\"portId\":\"1\",\"name\":\"uplink\",\"enabled\":true,\"type\":\"trunk\",\"vlan\":1}]");

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        dashboard = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dashboard.createContext("/api/v1", ex -> {
            String body = ANSWERS.get(ex.getRequestURI().getPath());
            // A wrong or missing key header gives 401 before the path is checked. With the right
            // key, a known path gives 200 and any other path gives 404.
            int status = !"key-1650".equals(ex.getRequestHeaders().getFirst("X-Cisco-Meraki-API-Key")) ? 401 : body == null ? 404 : 200;
            // Every non-200 answer carries the same error body, 404 included.
            byte[] out = (status == 200 ? body : "{\"errors\":[\"Invalid API key\"]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            // Closing the exchange ends the response, since the body stream is written but not
            // closed by itself.
            ex.close();
        });
        dashboard.start();
        Path params = Path.of(System.getProperty("server.dir"), "conf", "serverparameters.conf");
        // The parameter is appended on a new line and readServerParams reads the file again, so
        // the appended MERAKI_API_URL with this server's port takes effect.
        Files.writeString(params, "\nMERAKI_API_URL=http://127.0.0.1:" + dashboard.getAddress().getPort() + "/api/v1\n", StandardOpenOption.APPEND);
        NmsUtil.readServerParams();

        ITOMSecurityUtil security = ITOMSecurityUtil.getInstance();
        // Both keys are stored encrypted with the module key of CREDENTIAL_RESTAPIKEYAUTH. Only
        // credential 1650301 holds the key the handler accepts, so requests made with credential
        // 1650302 get 401.
        String earKey = security.getModuleSpecificEARKey("CREDENTIAL_RESTAPIKEYAUTH");
        try (Connection c = TestServer.db(); PreparedStatement ps = c.prepareStatement("insert into RESTAPIKEYAUTH (CREDENTIALID, APIKEY) values (?, ?)");
             Statement st = c.createStatement()) {
            ps.setLong(1, 1650301);
            ps.setString(2, security.encryptWithKey(earKey, "key-1650"));
            ps.executeUpdate();
            ps.setLong(1, 1650302);
            ps.setString(2, security.encryptWithKey(earKey, "revoked-key"));
            ps.executeUpdate();
            // Both controller rows name organization 1650301 and differ only in credential, so the
            // second test's refusal comes from the key alone.
            st.executeUpdate("insert into MerakiControllerDetails (CONTROLLERMONAME, CONTROLLERORGID, CREDENTIALID) values ('meraki-branch', '1650301', 1650301), ('meraki-revoked', '1650301', 1650302)");
        }
        ctrl = new MerakiController();
        ctrl.setMoID(1650301L);
        ctrl.setName("meraki-branch");
        ctrl.setCategory("MerakiController");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(ctrl);
    }

    @AfterAll
    static void stop() {
        dashboard.stop(0);
    }

    @Test
    void rediscoveredControllerTakesItsOrganizationAndFindsItsNetworksAndDevices() throws Exception {
        assertTrue(MerakiTopoUtil.getInstance().rediscoverMerakiController(ctrl));
        assertEquals("Branch Org", ctrl.getDisplayName());
        assertEquals("1650301", ctrl.getProperties().getProperty("controllerOrgID"));

        String model = null;
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The device row may appear after rediscoverMerakiController returns, so it is polled
            // up to 50 times, 200 ms apart, about 10 seconds in all.
            for (int i = 0; i < 50 && model == null; i++) {
                ResultSet rs = st.executeQuery("select MODEL from MerakiDeviceDetails where DEVICEMONAME='127.165.3.2' and CONTROLLERMONAME='meraki-branch'");
                model = rs.next() ? rs.getString(1) : null;
                if (model == null) {
                    Thread.sleep(200);
                }
            }
        }
        assertEquals("MS220-8P", model);
        // The network entry is the controller name, an underscore, and the network id:
        // meraki-branch_N_1650.
        assertArrayEquals(new String[] {"meraki-branch_N_1650"}, MerakiTopoUtil.getInstance().getMerakiNwAndDevices("meraki-branch"));

        // The serial selects the /devices/{serial}/switch/ports path, whose one port is stored
        // under the device's IP.
        MerakiTopoUtil.getInstance().startPortDiscovery("meraki-branch", "127.165.3.2", "Q2XX-1650-0001");
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select TYPE, VLAN from MerakiMSPortDetails where DEVICEMONAME='127.165.3.2' and PORTID='1'")) {
            assertTrue(rs.next());
            assertEquals("trunk", rs.getString(1));
        }
    }

    @Test
    void revokedKeyAndUnknownDeviceAreRefused() throws Exception {
        // The handler answers credential 1650302's key with 401, and the lookup returns null
        // rather than throwing.
        assertNull(MerakiTopoUtil.getInstance().getMerakiDeviceDetails("meraki-revoked", "Q2XX-1650-0001"));
        assertFalse(MerakiTopoUtil.getInstance().updateDeviceAdvanceMonitoring("meraki-no-such-device", "start", 1L));
    }
}
