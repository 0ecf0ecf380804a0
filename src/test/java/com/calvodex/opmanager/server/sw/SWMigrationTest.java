/*
 * Points connectSWDatabase at port 1 on the local host, where no database is expected, and checks
 * that the driver's SQLException comes through with a network error in its message.
 */
package com.calvodex.opmanager.server.sw;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J36: the other tool's (MSSQL) database cannot be reached here: connecting answers the driver's error. */
class SWMigrationTest
{
    @BeforeAll
    static void server() throws Exception
    {
        TestServer.start();
    }

    @Test
    void unreachableSourceDatabaseIsReported() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("dbServerName", "127.0.0.1");
        props.setProperty("dbPort", "1");
        props.setProperty("dbName", "upkeep");
        props.setProperty("dbUserName", "sa");
        props.setProperty("dbPassword", "x");
        SQLException e = assertThrows(SQLException.class, () -> SWMigration.connectSWDatabase(props));
        // The message is passed to the assertion so an unexpected driver text shows in the
        // failure.
        assertTrue(e.getMessage().contains("Network error"), e.getMessage());
    }
}
