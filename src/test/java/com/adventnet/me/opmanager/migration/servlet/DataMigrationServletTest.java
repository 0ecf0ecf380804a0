/*
 * Sends probe uploads to the data migration servlet on a server put in Central role. Each request
 * carries the probe name, auth key and mode flags as headers and the payload as the raw body.
 * Before each test, the probe's stored key is set back to key-1, because a successful upload
 * replaces it. After each test the role goes back to 0.
 */
package com.adventnet.me.opmanager.migration.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

class DataMigrationServletTest
{
    // FileConstants is read only once the server (and its folder) is started.
    private static File migrationDir()
    {
        return new File(FileConstants.STATE_DIR + "archivedata" + File.separator + "zip" + File.separator + "Migration");
    }

    /**
     * Each header in the map becomes a request header; the body bytes are written as given.
     */
    private static HttpURLConnection post(Map<String, String> headers, String contentType, byte[] body) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + "/servlet/DataMigrationServlet").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        headers.forEach(c::setRequestProperty);
        c.getOutputStream().write(body);
        return c;
    }

    private static String storedKey(String probe) throws Exception
    {
        try (Connection c = TestServer.db(); PreparedStatement ps = c.prepareStatement("select AUTHKEY from ProbeAuthKey where PROBENAME = ?")) {
            ps.setString(1, probe);
            try (ResultSet rs = ps.executeQuery()) {
                // Null when the probe has no ProbeAuthKey row.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @BeforeEach
    void centralWithProbe() throws Exception
    {
        TestServer.start();
        // Role 1 is the Central role that the servlet needs; the refusal test later shows role 0
        // gets 401.
        NmsUtil.setServerRole(1);
        try (Connection c = TestServer.db()) {
            // The upsert resets key-1 whether or not an earlier test's upload replaced it.
            c.createStatement().executeUpdate("insert into ProbeAuthKey (PROBENAME, AUTHKEY) values ('probe-1', 'key-1') on conflict (PROBENAME) do update set AUTHKEY = 'key-1'");
        }
    }

    @AfterEach
    void standalone()
    {
        NmsUtil.setServerRole(0);
    }

    // A probe with its key uploads a data zip: it is stored under the migration folder, and the probe gets a new key.
    @Test
    void probeUploadsDataZip() throws Exception
    {
        // Starts with the zip local-header signature PK\3\4; the file must be stored byte for byte
        // under its FILENAME.
        byte[] zip = {'P', 'K', 3, 4, 1, 2, 3};
        HttpURLConnection c = post(Map.of("ProbeName", "probe-1", "authKey", "key-1", "isFreshMigration", "true", "FILENAME", "Node.zip"), "application/zip", zip);
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(zip, Files.readAllBytes(new File(migrationDir(), "Node.zip").toPath()));
        // A successful upload replaces the probe's stored key.
        assertNotEquals("key-1", storedKey("probe-1"));
    }

    // A probe's table rows, a persistence DataObject inside the communication DataObject, are stored on the Central.
    @Test
    void probeUploadsTableRows() throws Exception
    {
        WritableDataObject rows = new WritableDataObject();
        Row row = new Row("ServicesDefinition");
        row.set("SERVICEDEFINITIONID", 1975201L);
        row.set("SERVICENAME", "migrated-1975201");
        rows.addRow(row);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(body)) {
            out.writeObject(DataObjectUtil.getDataObject(rows));
        }
        try (Connection c = TestServer.db()) {
            // The body is the Java-serialized communication DataObject; the mickeyDO flag and
            // table name make the servlet write its rows into ServicesDefinition.
            HttpURLConnection post = post(Map.of("ProbeName", "probe-1", "authKey", "key-1", "isFreshMigration", "true", "mickeyDO", "true", "mickeyTableName", "ServicesDefinition"), "application/octet-stream", body.toByteArray());
            assertEquals(200, post.getResponseCode());
            assertTrue(c.createStatement().executeQuery("select 1 from ServicesDefinition where SERVICEDEFINITIONID = 1975201 and SERVICENAME = 'migrated-1975201'").next());
        } finally {
            try (Connection c = TestServer.db()) {
                c.createStatement().executeUpdate("delete from ServicesDefinition where SERVICEDEFINITIONID = 1975201");
            }
        }
    }

    @Test
    void centralDatabaseNameForDBMigration() throws Exception
    {
        HttpURLConnection c = post(Map.of("ProbeName", "probe-1", "authKey", "key-1", "isDBMigration", "true"), "application/octet-stream", new byte[0]);
        assertEquals(200, c.getResponseCode());
        // The reply body is a serialized Properties object whose dbName names the Central's
        // database.
        try (ObjectInputStream in = new ObjectInputStream(c.getInputStream())) {
            assertEquals("POSTGRESQL", ((Properties) in.readObject()).getProperty("dbName"));
        }
    }

    @Test
    void wrongKeyOrPathOrRoleIsRefused() throws Exception
    {
        assertEquals(401, post(Map.of("ProbeName", "probe-1", "authKey", "other", "isFreshMigration", "true"), "application/zip", new byte[1]).getResponseCode());
        // A blank key gives 403 rather than the 401 of a wrong key.
        assertEquals(403, post(Map.of("ProbeName", "probe-1", "isFreshMigration", "true", "authKey", " "), "application/zip", new byte[1]).getResponseCode());
        // The response code is read only to send the request; the check is that nothing named
        // escape.zip appears one level above the migration folder.
        post(Map.of("ProbeName", "probe-1", "authKey", "key-1", "isFreshMigration", "true", "FILENAME", "../escape.zip"), "application/zip", new byte[1]).getResponseCode();
        assertFalse(new File(migrationDir().getParentFile(), "escape.zip").exists());
        NmsUtil.setServerRole(0);
        // Outside Central role even the valid key gets 401.
        assertEquals(401, post(Map.of("ProbeName", "probe-1", "authKey", "key-1"), "application/zip", new byte[1]).getResponseCode());
    }
}
