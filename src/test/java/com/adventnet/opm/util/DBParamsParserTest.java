/*
 * Checks how DBParamsParser reads a database settings file and derives the connection values from
 * it. The parse helper writes the given text to a temporary file and hands that file to
 * refreshDBParams. The tests then read the getters. The edition test sets the static NmsUtil
 * edition flags, which other code shares, and restores them afterwards.
 */
package com.adventnet.opm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.util.NmsUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The database settings file the start connects with. */
class DBParamsParserTest
{
    private static DBParamsParser parse(String text) throws Exception
    {
        // A fresh temporary file for each call keeps the parses independent of each other.
        File f = File.createTempFile("database_params", ".conf");
        Files.writeString(f.toPath(), text);
        DBParamsParser p = new DBParamsParser();
        p.refreshDBParams(f);
        return p;
    }

    @Test
    void readsUrlDatabaseAndEncryptedPassword() throws Exception
    {
        // Host, port and database name all come from the one JDBC URL, and the password is stored
        // encrypted with mode 2 and read back in plain form.
        DBParamsParser p = parse("# comment\nurl jdbc:postgresql://dbhost:5433/opmdb?ssl=false\ndrivername org.postgresql.Driver\n"
                + "username opm\nencryptedpassword " + CryptoUtil.encrypt("pw1", 2) + "\n");
        assertEquals("opmdb", p.getDBName());
        assertEquals("dbhost", p.getDbHost());
        assertEquals(5433, p.getPort());
        assertEquals("opm", p.getUserName());
        assertEquals("pw1", p.getPassword());
    }

    @Test
    void editionsRaiseTheNonTransactionalConnections() throws Exception
    {
        // The flags are static and shared with everything in the JVM, so they are saved here and
        // restored in the finally block.
        boolean lite = NmsUtil.isOPMLiteEdition, lee = NmsUtil.leeEnabled;
        try {
            NmsUtil.leeEnabled = true;
            NmsUtil.isOPMLiteEdition = false;
            // With leeEnabled set, a configured value of 5 is reported as 100.
            assertEquals(100, parse("NON_TRANS_CONNECTIONS 5\n").getNumberOfNonTransactionalConnections());

            // Lite edition: at least the lite_dataPoll thread count (the scheduler default when unset).
            NmsUtil.leeEnabled = false;
            NmsUtil.isOPMLiteEdition = true;
            // In the lite edition a small configured value of 1 is raised to the scheduler's
            // lite_dataPoll thread count.
            assertEquals(Scheduler.getNoOfThreadsSpecified("lite_dataPoll"), parse("NON_TRANS_CONNECTIONS 1\n").getNumberOfNonTransactionalConnections());
            // A configured value of 50 is kept, so the thread count acts only as a floor here.
            assertEquals(50, parse("NON_TRANS_CONNECTIONS 50\n").getNumberOfNonTransactionalConnections());
        } finally {
            NmsUtil.isOPMLiteEdition = lite;
            NmsUtil.leeEnabled = lee;
        }
    }
}
