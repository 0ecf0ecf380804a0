/*
 * Discovers an IPMI controller over a local Redfish HTTP server and checks what is stored in the
 * IPMI, hardware and credential tables. Setup starts the test server, serves the Redfish paths,
 * stores two REST credentials for that port and adds the controller device with MoID 1650201. The
 * tests then run the REST read and addIPMIDetails. Teardown deletes the IPMI rows so that later
 * reports do not list this controller.
 */
package com.calvodex.opmanager.ipmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.sun.net.httpserver.HttpServer;

import testsupport.TestServer;

/** IPMI controller discovery over its Redfish REST API (a local stand-in of the controller's API) into the IPMI tables. */
public class IPMIDiscoveryUtilTest {

    /**
     * This is shared by setup and teardown, which stops it.
     */
    static HttpServer redfish;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Port 0 lets the system choose a free port, which is read back after the server starts.
        redfish = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        redfish.createContext("/redfish/v1/Systems", ex -> {
            // The expected Basic header is built from the same user and password stored for the
            // first credential.
            String auth = "Basic " + Base64.getEncoder().encodeToString("root:calvin".getBytes(StandardCharsets.UTF_8));
            // The collection path returns one member, and any other path under the context returns
            // that member's system fields.
            String body = ex.getRequestURI().getPath().equals("/redfish/v1/Systems")
                    ? "{\"Members\":[{\"@odata.id\":\"/redfish/v1/Systems/System.Embedded.1\"}]}"
                    : "{\"Manufacturer\":\"Dell Inc.\",\"Model\":\"PowerEdge R640\",\"SKU\":\"SVC1650\",\"SerialNumber\":\"CN1650\",\"UUID\":\"uuid-1650\",\"HostName\":\"esx-1650.lab\",\"PowerState\":\"On\"}";
            // Any other Authorization header, or none at all, is answered with 401 and an empty
            // JSON object.
            int status = auth.equals(ex.getRequestHeaders().getFirst("Authorization")) ? 200 : 401;
            byte[] out = (status == 200 ? body : "{}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        redfish.start();
        // The port chosen at runtime goes into both credential rows.
        int port = redfish.getAddress().getPort();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into CredentialManager (CREDENTIALID, CREDENTIALNAME, TYPE) values (1650201, 'ipmi-redfish', 'REST API'), (1650202, 'ipmi-badpass', 'REST API')");
            // The two credentials differ only in their password, so the second one is always
            // refused.
            st.executeUpdate("insert into RESTAPICredential (CREDENTIALID, MODEL, PROTOCOL, PORT, USERNAME, PASSWORD, TIMEOUT) values "
                    + "(1650201, 'IPMI', 'http', " + port + ", 'root', 'calvin', 5), (1650202, 'IPMI', 'http', " + port + ", 'root', 'wrong', 5)");
        }
        OpManagerObject mo = new OpManagerObject();
        mo.setMoID(1650201L);
        mo.setName("ipmi-ctl-1650");
        mo.setIpAddress("127.0.0.1");
        mo.setCategory("Server");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
    }

    @AfterAll
    static void stop() throws Exception {
        redfish.stop(0);
        // the IPMI information report lists every controller: this test's one goes again
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Servers are deleted first, because their subquery still needs the mapping rows
            // deleted next.
            st.executeUpdate("delete from IPMIManagedServers where IPMI_ID in (select IPMI_ID from IPMIToMOMapping where IPMI_MOID=1650201)");
            st.executeUpdate("delete from IPMIToMOMapping where IPMI_MOID=1650201");
        }
    }

    /**
     * These parameters describe the controller's vendor, type and category, plus the credential to
     * link to it.
     */
    static Map<String, String> params(String moName) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("moName", moName);
        paramsMap.put("vendor", "Dell");
        paramsMap.put("type", IPMIConstants.dell_HIGHER_VERSION);
        paramsMap.put("category", IPMIConstants.ipmi_CATEGORY);
        paramsMap.put("ipmiVType", IPMIConstants.dell_HIGHER_VERSION_VTYPE);
        paramsMap.put("uniqueValueType", IPMIConstants.dell_UNIQUE_TYPE);
        paramsMap.put("credentialName", "ipmi-redfish");
        return paramsMap;
    }

    @Test
    void controllerReadOverRedfishIsStoredWithItsManagedServer() throws Exception {
        Map<String, Object> ipmiProps = IPMIDiscoveryHandler.getInstance().getIPMIDetailsusingRESTAPI("127.0.0.1", "ipmi-redfish", "Dell");
        // An empty map returned by addIPMIDetails means no error was reported.
        assertTrue(new IPMIDiscoveryUtil().addIPMIDetails(1650201L, params("ipmi-ctl-1650"), ipmiProps, true, true).isEmpty());

        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The managed server is reached through the mapping from the controller's MoID.
            ResultSet rs = st.executeQuery("select s.HOSTNAME, s.UNIQUEVALUE, s.POWERSTATE, s.ISMONITORED from IPMIManagedServers s join IPMIToMOMapping m on m.IPMI_ID=s.IPMI_ID where m.IPMI_MOID=1650201");
            assertTrue(rs.next());
            assertEquals("esx-1650.lab", rs.getString(1));
            // The unique value is filled from the SKU field of the response.
            assertEquals("SVC1650", rs.getString(2));
            assertEquals("On", rs.getString(3));
            // A newly found managed server is stored as not monitored.
            assertEquals(false, rs.getBoolean(4));
            rs = st.executeQuery("select HW_MODEL, HW_SERVICETAG from HardwareInformation where MOID=1650201");
            assertTrue(rs.next());
            assertEquals("PowerEdge R640", rs.getString(1));
            rs = st.executeQuery("select CREDENTIALID from RESTAPICredentialMap where MOID=1650201");
            assertTrue(rs.next());
            assertEquals(1650201L, rs.getLong(1));
            rs = st.executeQuery("select TYPE from OpManagerObject where NAME='ipmi-ctl-1650'");
            assertTrue(rs.next());
            // Discovery also updates the device's type to the higher-version constant.
            assertEquals(IPMIConstants.dell_HIGHER_VERSION, rs.getString(1));
        }
    }

    @Test
    void refusedLoginAndUnknownControllerAreReported() {
        // The status of the refused login is handed back as the text "401" under the error key.
        assertEquals("401", IPMIDiscoveryHandler.getInstance().getIPMIDetailsusingRESTAPI("127.0.0.1", "ipmi-badpass", "Dell").get("error"));
        // An id of -1 with a name that has no device gives an ErrorMessage entry instead of an
        // empty map.
        assertTrue(new IPMIDiscoveryUtil().addIPMIDetails(-1, params("ipmi-no-such-ctl"), new HashMap<>(), true, true).containsKey("ErrorMessage"));
    }
}
