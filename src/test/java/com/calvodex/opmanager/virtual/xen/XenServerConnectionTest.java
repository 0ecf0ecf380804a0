/*
 * Three independent checks over XenServer support on the started test server. A session to a free,
 * closed port must give no connection and cache nothing for the host. A server stored through
 * managed object, node, entity map and props rows must be found by its name, and an unknown name
 * must give an empty map. Testing a credential name with no stored credential must report failure
 * with the not-found message.
 */
package com.calvodex.opmanager.virtual.xen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.opmanager.virtual.xen.util.XenCredInfo;
import com.calvodex.opmanager.virtual.xen.util.XenCredentialUtil;
import com.calvodex.opmanager.virtual.xen.util.XenDBUtil;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** XenServer sessions and stored servers. */
public class XenServerConnectionTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void serverThatDoesNotAnswerGivesNoSession() throws Exception {
        int port;
        // Port 0 gives a free port, which is closed again before the session attempt.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Credential "xen-cred" for user "root" on the closed port.
        XenConnection conn = XenSessionHandler.createXenSession("127.0.0.1", new XenCredInfo("xen-cred", "root", "pw", port));
        assertNull(conn);
        // The failed attempt must leave no connection info cached for the host.
        assertNull(XenSessionHandler.getXenConnectionInfoIfExists("127.0.0.1"));
    }

    @Test
    void storedServerIsFoundByItsManagedObject() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The chain: managed object 83001 with its name, a Node with the same DNS name, entity
            // 84001 mapped to MOID 83001, and server props for 84001 as its own master.
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (83001, 'xen1.example.com', 'xen1', 'XenServer')");
            st.executeUpdate("insert into Node (NAME, DNSNAME) values ('xen1.example.com', 'xen1.example.com')");
            st.executeUpdate("insert into XenEntityMOMap (ENTITY_ID, ENTITY_NAME, MOID) values (84001, 'xen1', 83001)");
            st.executeUpdate("insert into XenServerProps (XENSERVER_ID, MASTER_ID, UUID, PRODUCT_VERSION, IS_MASTER) values (84001, 84001, 'u-1', '8.2', true)");
        }
        Map props = XenDBUtil.getInstance().getXenServerProps("xen1.example.com");
        // Read through Number so the check holds whatever integer type the column is read as.
        assertEquals(84001L, ((Number) props.get("XENSERVER_ID")).longValue());
        assertEquals("xen1.example.com", props.get("DNSNAME"));
        assertEquals("8.2", props.get("PRODUCT_VERSION"));
        // An unknown server gives an empty map, not null.
        assertEquals(0, XenDBUtil.getInstance().getXenServerProps("unknown-xen").size());
    }

    @Test
    void credentialTestOfAnUnknownCredentialFails() {
        Properties status = XenCredentialUtil.getInstance().testCredential("127.0.0.1", "no-such-citrix-cred");
        assertEquals("false", status.getProperty("success"));
        // The message is the localized text of the not-found key, not a fixed string.
        assertEquals(com.adventnet.nms.util.NmsUtil.GetString("webclient.xen.credential.notfound"), status.getProperty("message"));
    }
}
