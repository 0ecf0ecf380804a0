/*
 * Registers the SDPSERVLETAPI service through TPIDao with a chosen server URL and calls
 * SDPServletService against it. One test serves a reply from an HttpServer on a free loopback
 * port. It checks that the posted body names the AddRequest operation and that the returned work
 * order id lands in ProcessTicket under the request's entity and time. The other test points the
 * URL at port 1 and expects a TPIException with code 5404. Each test removes the service in
 * finally, so the next settings call starts from none.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The help desk's servlet API: a request raised for an alarm is remembered for that alarm. */
public class SDPServletServiceTest {

    /**
     * Removes any earlier SDPSERVLETAPI entry before adding, so a second call replaces the first
     * rather than adding to it. It returns whatever addTPIService hands back.
     */
    private static TPISettings settings(String url) throws Exception {
        TPIDao.getInstance().removeTPIService("SDPSERVLETAPI");
        TPISettings settings = new TPISettings();
        settings.setProductName("SDPSERVLETAPI");
        settings.setServerURL(url);
        settings.setUserName("admin");
        settings.setPassword("secret");
        return TPIDao.getInstance().addTPIService(settings);
    }

    @Test
    public void raisedRequestIsMappedToTheAlarm() throws Exception {
        TestServer.start();
        StringBuilder received = new StringBuilder();
        // Port 0 lets the system pick a free port, which getAddress reads back when the URL is
        // built.
        HttpServer desk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        desk.createContext("/servlets/RequestServlet", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The posted body is collected so the test can check which operation the service
                // sent.
                received.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // The workorderid in this reply, 4711, is the ID the test later expects to find in
            // ProcessTicket.
            byte[] reply = "<operation><result><statuscode>200</statuscode><workorderid>4711</workorderid></result></operation>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        desk.start();
        try {
            settings("http://127.0.0.1:" + desk.getAddress().getPort());
            SDPRequest request = new SDPRequest(null, "Router down", null, null, null, null, null, null, "Router down", "admin", "sdptest_router_1", "1700000000000", null, null);
            SDPServletService.addRequest(request, "false", null);
            assertTrue(received.toString().contains("operation=AddRequest"));
            try (Connection con = TestServer.db(); Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT ID FROM ProcessTicket WHERE Entity = 'sdptest_router_1' AND Time = 1700000000000")) {
                assertTrue(rs.next());
                assertEquals(4711L, rs.getLong(1));
            }
        } finally {
            desk.stop(0);
            TPIDao.getInstance().removeTPIService("SDPSERVLETAPI");
        }
    }

    @Test
    public void unreachableHelpDeskIsAConnectionError() throws Exception {
        TestServer.start();
        try {
            settings("http://127.0.0.1:1");
            TPIException ex = assertThrows(TPIException.class, () -> SDPServletService.deleteAsset("router1", "1"));
            assertEquals(5404, ex.getErrorCode().intValue());
        } finally {
            TPIDao.getInstance().removeTPIService("SDPSERVLETAPI");
        }
    }
}
