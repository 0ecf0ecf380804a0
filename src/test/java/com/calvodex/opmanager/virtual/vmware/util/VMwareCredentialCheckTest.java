/*
 * Checks one stored VMware credential, both read back and tested against an address where nothing
 * listens. Setup takes a free port from the OS, closes it again, and stores credential 85001 with
 * an encrypted password and that port. The first test reads credentials by name and expects the
 * password decrypted. The second expects the web service check to fail with "VM-101", leave no
 * session, and make testCredential report the message for that code.
 */
package com.calvodex.opmanager.virtual.vmware.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.me.opmanager.server.util.OpManagerPasswordDecoder;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** A stored vCenter credential checked against a server that does not answer. */
public class VMwareCredentialCheckTest {

    static int port;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Port 0 lets the OS pick a free port; the socket closes at the end of the try, so nothing
        // is expected to listen there.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Only the encrypted form is stored, so reading back "vcpass" shows the list decrypts it.
        String pwd = new OpManagerPasswordDecoder().encrypt("vcpass");
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into CredentialManager (CREDENTIALID, CREDENTIALNAME, TYPE) values (85001, 'vc-cred', 'VMware')");
            st.executeUpdate("insert into VICredential (CRED_ID, USERNAME, PASSWORD, PROTOCOL, PORT, TIMEOUT, RETRIES, VM_DISCOVERY) values (85001, 'administrator', '" + pwd + "', 'https', " + port + ", 10, 1, true)");
        }
    }

    @Test
    void storedCredentialIsReadWithItsPasswordDecrypted() {
        // "no-such-cred" has no row and is left out, so one entry comes back.
        List<VMwareCredInfo> creds = VMwareCredentialUtil.getVMwareCredList(new String[]{"vc-cred", "no-such-cred"});
        assertEquals(1, creds.size());
        assertEquals("administrator", creds.get(0).getUserName());
        assertEquals("vcpass", creds.get(0).getPassword());
        assertEquals(port, creds.get(0).getPort());
    }

    @Test
    void serverThatDoesNotAnswerFailsTheCheckAndLeavesNoSession() {
        VMwareCredInfo cred = VMwareCredentialUtil.getVMwareCredList(new String[]{"vc-cred"}).get(0);

        String result = VMwareCredentialUtil.checkWebService("127.0.0.1", cred, false, true);

        assertEquals("VM-101", result);
        // The failed check must leave no service cached for the host.
        assertNull(com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler.getInstance().getVimServiceIfExists("127.0.0.1"));
        // testCredential, given the credential's name, returns the error message of the code that
        // checkWebService gave.
        assertEquals(VMwareCredentialUtil.getInstance().getErrorMessage("VM-101"),
                VMwareCredentialUtil.getInstance().testCredential("127.0.0.1", "vc-cred", false, true));
    }
}
