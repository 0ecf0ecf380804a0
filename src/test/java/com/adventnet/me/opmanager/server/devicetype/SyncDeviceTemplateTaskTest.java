/*
 * Runs a sync-now of shared device templates against a local HTTP service, then checks the new and
 * modified counts, the stored rows and the saved last record ID. It repeats the sync with a key
 * the service refuses. The service answers /dt with PAGE only when the query has key= with the
 * current key and a recordID; otherwise it returns 403 with "refused". The test points
 * DT_SYNC_SERVER_URL at the service by appending to serverparameters.conf and rereading the server
 * params, and it seeds the auth key and one existing template. Everything is restored in finally.
 */
package com.adventnet.me.opmanager.server.devicetype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.nms.util.NmsUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * Sync now of the shared device templates against a local stand-in of the template service: new templates are
 * added, known ones updated, the last record kept; a refused key ends the sync with its error message.
 */
class SyncDeviceTemplateTaskTest
{
    /**
     * A single page with hasMore false. "S002B Router Y" is already stored with PINGINTERVAL 100,
     * so it counts as modified; "S002B Switch X" is new. lastRecordID is the value expected in
     * DeviceTemplateSync.
     */
    private static final String PAGE = "<DeviceTemplates lastRecordID=\"1750052\" hasMore=\"false\">"
            + "<DevicePackage DEVICETYPE=\"S002B Switch X\" ICONNAME=\"switch.png\" PINGINTERVAL=\"300\"/>"
            + "<DevicePackage DEVICETYPE=\"S002B Router Y\" ICONNAME=\"router.png\" PINGINTERVAL=\"600\"/></DeviceTemplates>";

    @Test
    void syncNowTakesTheServiceTemplates() throws Exception
    {
        TestServer.start();
        // A one-element array, so the handler lambda keeps a fixed reference yet sees the key
        // changed later.
        String[] key = {"s002b-key"};
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/dt", ex -> {
            boolean ok = ex.getRequestURI().getQuery().contains("key=" + key[0]) && ex.getRequestURI().getQuery().contains("recordID=");
            byte[] out = (ok ? PAGE : "refused").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ok ? 200 : 403, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        service.start();
        Path params = Path.of(System.getProperty("server.dir"), "conf", "serverparameters.conf");
        String before = Files.readString(params);
        // The leading newline keeps the entry off the file's last line. readServerParams must
        // follow so the server picks up the URL.
        Files.writeString(params, "\nDT_SYNC_SERVER_URL=http://127.0.0.1:" + service.getAddress().getPort() + "/dt\n", StandardOpenOption.APPEND);
        NmsUtil.readServerParams();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO ExternalAuthKey VALUES ('opm', 'sharedDT', 's002b-key')");
            st.executeUpdate("INSERT INTO DevicePackage (DEVICETYPEID, DEVICETYPE, ICONNAME, PINGINTERVAL) VALUES (1750051, 'S002B Router Y', 'router.png', 100)");
            try {
                // t keys this run's counts in dataFetchInfoMap; the refused run uses t + 1, so its
                // entry stays separate.
                long t = System.currentTimeMillis();
                assertNotNull(SyncDeviceTemplateTask.getInstance().syncAndUpdateDeviceTemplates(SyncDeviceTemplateTask.DT_SYNC_NOW, t));
                // Entry 1 holds the count of new templates and entry 2 the count of modified ones;
                // here one of each.
                assertEquals(Integer.valueOf(1), SyncDeviceTemplateUtil.dataFetchInfoMap.get(t).get(1), "one new template");
                assertEquals(Integer.valueOf(1), SyncDeviceTemplateUtil.dataFetchInfoMap.get(t).get(2), "one modified template");
                // Ordered by DEVICETYPE, "S002B Router Y" comes before "S002B Switch X", so the
                // first row shows PINGINTERVAL changed from 100 to 600.
                ResultSet rs = st.executeQuery("SELECT DEVICETYPE, PINGINTERVAL FROM DevicePackage WHERE DEVICETYPE LIKE 'S002B %' ORDER BY DEVICETYPE");
                rs.next();
                assertEquals(600, rs.getLong(2));
                rs.next();
                assertEquals("S002B Switch X", rs.getString(1));
                rs = st.executeQuery("SELECT RECORDID FROM DeviceTemplateSync");
                rs.next();
                assertEquals(1750052L, rs.getLong(1));

                // The handler now expects another-key while the stored key is still s002b-key, so
                // the next request gets 403.
                key[0] = "another-key";
                assertNull(SyncDeviceTemplateTask.getInstance().syncAndUpdateDeviceTemplates(SyncDeviceTemplateTask.DT_SYNC_NOW, t + 1));
                // A refused key returns null and leaves this message key as the sync-now error.
                assertEquals("webclient.opmdtsync.upload.key.failure", SyncDeviceTemplateTask.getInstance().getErrorResponseMsg(SyncDeviceTemplateTask.DT_SYNC_NOW));
            } finally {
                st.executeUpdate("DELETE FROM DevicePackage WHERE DEVICETYPE LIKE 'S002B %'");
                st.executeUpdate("DELETE FROM ExternalAuthKey WHERE PRODUCT = 'opm' AND KEYNAME = 'sharedDT'");
                st.executeUpdate("DELETE FROM DeviceTemplateSync WHERE RECORDID = 1750052");
                // Writes back the original file text and rereads it, so later tests no longer see
                // the sync URL.
                Files.writeString(params, before);
                NmsUtil.readServerParams();
                service.stop(0);
            }
        }
    }
}
