/*
 * Runs an in-process HTTP server on a free local port that answers the device table and user list
 * paths with fixed JSON, then reads both through PRTGHandler. A second test points the handler at
 * a port that was closed just before the call and expects an empty map.
 */
package com.calvodex.opmanager.server.sw.prtg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** J36: the devices and users read from the other tool's web API (a local stand-in server), and a server that is not there. */
class PRTGHandlerTest
{
    @Test
    void devicesAndUsersAreRead() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answer(server, "/api/table.json", "{\"devices\":[{\"device\":\"Core switch (127.1.2.3)\"},{\"device\":\"Printer\"}]}");
        answer(server, "/api/userlist.json", "{\"userlist\":[{\"isgroup\":\"0\",\"name\":\"alice\"},{\"isgroup\":\"1\",\"name\":\"admins\"}]}");
        server.start();
        try {
            Map<String, List> details = PRTGHandler.getInstance().getDetailsFromPRTG("127.0.0.1", String.valueOf(server.getAddress().getPort()), "u", "p");
            // A device name that carries an address in parentheses yields just the address, and
            // one without parentheses yields the whole name.
            assertEquals(Arrays.asList("127.1.2.3", "Printer"), details.get("DEVICES"));
            // The entry with isgroup 1 is left out of USERS, so only the single user remains.
            assertEquals(Arrays.asList("alice"), details.get("USERS"));
        } finally {
            server.stop(0);
        }
    }

    private static void answer(HttpServer server, String path, String json)
    {
        server.createContext(path, exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The body length is sent as the content length before the body is written, and
            // closing the exchange completes the response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Test
    void serverNotThereGivesNothing() throws Exception
    {
        // Binding port 0 picks a free port, and the socket is closed at once so a connection to it
        // is refused.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertTrue(PRTGHandler.getInstance().getDetailsFromPRTG("127.0.0.1", String.valueOf(port), "u", "p").isEmpty());
    }
}
