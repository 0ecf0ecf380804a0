/*
 * Seeds four devices straight into the database, each with one active polled protocol, then runs a
 * single credential test pass and checks what it records in FailedCredentials. A JDK HTTP server
 * on a free port answers /redfish/v1/Systems with 200 only for the Basic header of admin:right,
 * and 401 otherwise. The IPMI and ACI REST credentials point at that port. Setup runs once in
 * @BeforeAll, and the server is stopped in @AfterAll.
 */
package com.adventnet.me.opmanager.server.credential;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * J31: the daily credential test (started by the watchdog scheduler the start schedules) on devices the test made:
 * IPMI (Redfish) credentials signed in against a local web server (right password passes and is not stored, wrong
 * one stored as failed), a REST API (ACI) credential with no connector fails, a polled SNMP device with no
 * credential is stored as having none.
 */
class OpManagerCredentialTesterTest
{
    /**
     * Static so the server started in devices() can be stopped in stop().
     */
    static HttpServer redfish;

    @BeforeAll
    static void devices() throws Exception
    {
        TestServer.start();
        redfish = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Expected header is "Basic " plus the Base64 of admin:right, compared exactly, so another
        // user, another password or no header gets 401.
        String right = "Basic " + Base64.getEncoder().encodeToString("admin:right".getBytes(StandardCharsets.UTF_8));
        redfish.createContext("/redfish/v1/Systems", ex -> {
            ex.sendResponseHeaders(right.equals(ex.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, -1);
            ex.close();
        });
        redfish.start();
        int port = redfish.getAddress().getPort();
        // The MOIDs tie devices to credentials through RESTAPICredentialMap; upkeep2-cred-none
        // (1550203) gets no map row and no credential.
        sql("INSERT INTO ManagedObject (MOID, NAME, TYPE) VALUES (1550201, 'upkeep2-cred-ok', 'Server'), (1550202, 'upkeep2-cred-bad', 'Server'), (1550203, 'upkeep2-cred-none', 'Router'), (1550204, 'upkeep2-cred-aci', 'Cisco ACI')");
        sql("INSERT INTO TopoObject (NAME, IPADDRESS) VALUES ('upkeep2-cred-ok', '127.0.0.1'), ('upkeep2-cred-bad', '127.0.0.1'), ('upkeep2-cred-none', '127.0.0.1'), ('upkeep2-cred-aci', '127.0.0.1')");
        // The protocol of each polled row decides which credential the device is tested with; the
        // expected rows read IPMI, ACI (the credential MODEL) and SNMP.
        sql("INSERT INTO PolledData (ID, NAME, AGENT, PROTOCOL, ACTIVE) VALUES (1550201, 'Fan', 'upkeep2-cred-ok', 'IPMI', true), (1550202, 'Fan', 'upkeep2-cred-bad', 'IPMI', true), (1550203, 'CPU', 'upkeep2-cred-none', 'SNMP', true), (1550204, 'Health', 'upkeep2-cred-aci', 'RESTAPI', true)");
        sql("INSERT INTO CredentialManager (CREDENTIALID, CREDENTIALNAME, TYPE) VALUES (1550201, 'upkeep2-ipmi-ok', 'RESTAPI'), (1550202, 'upkeep2-ipmi-bad', 'RESTAPI'), (1550204, 'upkeep2-aci', 'RESTAPI')");
        sql("INSERT INTO RESTAPICredential (CREDENTIALID, MODEL, PROTOCOL, PORT, AUTHTYPE, USERNAME, PASSWORD, TIMEOUT) VALUES (1550201, 'IPMI', 'http', " + port + ", 'RESTAPIUserAuth', 'admin', 'right', 5), (1550202, 'IPMI', 'http', " + port + ", 'RESTAPIUserAuth', 'admin', 'wrong', 5), (1550204, 'ACI', 'http', " + port + ", 'RESTAPIUserAuth', 'admin', 'right', 5)");
        sql("INSERT INTO RESTAPICredentialMap (MOID, CREDENTIALID) VALUES (1550201, 1550201), (1550202, 1550202), (1550204, 1550204)");
    }

    @AfterAll
    static void stop()
    {
        redfish.stop(0);
    }

    /**
     * Runs one update on its own connection, closed when it returns.
     */
    static void sql(String sql) throws Exception
    {
        try (Connection c = TestServer.db()) {
            c.createStatement().executeUpdate(sql);
        }
    }

    /**
     * Returns "PROTOCOL RESULT NOCREDENTIAL" from the device's row, e.g. "IPMI Failed false", or
     * null when no row exists, which is how a passing credential shows.
     */
    static String stored(String device) throws Exception
    {
        try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery("SELECT PROTOCOL, RESULT, NOCREDENTIAL FROM FailedCredentials WHERE DEVICENAME='" + device + "'")) {
            return rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getBoolean(3) : null;
        }
    }

    @Test
    void dailyTestStoresTheFailures() throws Exception
    {
        // Runs the pass directly rather than through the scheduler, so the completion flag and
        // rows can be read right after.
        new OpManagerCredentialTester().invokeCredentialTest();
        assertTrue(OpManagerCredentialTester.isTestCredCompleted());
        // The right password passes the sign-in, so this device has no row.
        assertNull(stored("upkeep2-cred-ok"));
        assertEquals("IPMI Failed false", stored("upkeep2-cred-bad"));
        assertEquals("ACI Failed false", stored("upkeep2-cred-aci"));
        // NOCREDENTIAL true marks a device that has no credential at all, as opposed to the wrong
        // ones above, which store false.
        assertEquals("SNMP Failed true", stored("upkeep2-cred-none"));
    }
}
