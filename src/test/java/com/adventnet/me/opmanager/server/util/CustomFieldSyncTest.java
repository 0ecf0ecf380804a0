/*
 * Checks that a table definition arriving as a type-19 notification makes the probe add the
 * columns an existing table lacks. The test creates CFSync with two columns and builds a
 * definition with two more. It hands that definition to NOCServerCommAPI.notifyListener, with the
 * table name in the user properties, and then reads the column types from information_schema. A
 * notification type that has no listener is expected to return false.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The custom-field module (19) of a probe: a table definition sent by the Central server adds its new columns. */
class CustomFieldSyncTest
{
    /**
     * Looks up the database type of one CFSync column, or returns null when the column does not
     * exist. The table name is given in lower case ('cfsync') because PostgreSQL stores unquoted
     * identifiers folded that way, so the column must be passed in lower case too.
     */
    private static String columnType(Statement st, String column) throws Exception
    {
        try (ResultSet rs = st.executeQuery("SELECT data_type FROM information_schema.columns WHERE table_name='cfsync' AND column_name='" + column + "'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void centralTableDefinitionAddsTheMissingColumns() throws Exception
    {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE CFSync (ID BIGINT PRIMARY KEY, NAME VARCHAR(50))");
        }
        // Created before the request so that type 19 has a listener, as the assertTrue below
        // expects.
        CustomFieldUpdation.getInstance();

        TableDefinition central = new TableDefinition("CFSync");
        central.addColumnDefinition(new ColumnDefinition("ID", "BIGINT", 0, false, false, null));
        // ID and NAME already exist in the table; only CF_LOCATION and CF_COST are new.
        central.addColumnDefinition(new ColumnDefinition("NAME", "CHAR", 50, true, false, null));
        central.addColumnDefinition(new ColumnDefinition("CF_LOCATION", "CHAR", 100, true, false, "Location"));
        central.addColumnDefinition(new ColumnDefinition("CF_COST", "DOUBLE", 0, true, false, "Cost"));
        DataObject request = new DataObject();
        request.setNotificationType(19);
        request.setObjectData(central);
        Properties props = new Properties();
        props.setProperty("tableName", "CFSync");
        request.setUserProperties(props);

        assertTrue(NOCServerCommAPI.getInstance().notifyListener(request), "module 19 is registered");
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // CHAR of length 100 is expected to become a type starting with char, and DOUBLE to
            // become double precision.
            assertTrue(columnType(st, "cf_location").startsWith("char"), columnType(st, "cf_location"));
            assertEquals("double precision", columnType(st, "cf_cost"));
        }

        DataObject unknown = new DataObject();
        unknown.setNotificationType(-19);
        assertFalse(NOCServerCommAPI.getInstance().notifyListener(unknown));
    }
}
