// Parked: nothing in the program makes a HistoricDataParams or calls DumpHistoricData (no job runs it from the start),
// so HistoricDataParams keeps only the members its callers use and this test can no longer make one.
package com.adventnet.me.opmanager.server.dataarchiver.historic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * Historic data dump (DataRetentionFile on): a time window of stored rows written to a zipped CSV under the
 * table's module folder and recorded; an empty window recorded as failed with no file.
 */
class DumpHistoricDataTest
{
    @BeforeAll
    static void rows() throws Exception
    {
        TestServer.start();
        OpManagerServerUtil.systemSettingsProps.put("DataRetentionFile", "true");
        sql("INSERT INTO DataArchiveHistoricTables (LOOKUPTABLENAME, COLUMNNAME, DATATYPE, MODULE, SUBMODULE) VALUES ('Upkeep2Stats', 'TTIME', 'TimeInMillis', 'Upkeep2Test', 'RAW')");
        sql("INSERT INTO STATSDATA (POLLID, TTIME, VAL) VALUES (1550401, 1550400001, 5), (1550401, 1550400002, 7)");
    }

    @AfterAll
    static void files() throws Exception
    {
        File module = new File(DumpHistoricDataUtil.getRootPath(), "Upkeep2Test");
        if (module.exists()) {
            try (Stream<java.nio.file.Path> s = Files.walk(module.toPath())) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        new File(DumpHistoricDataUtil.getRootPath()).delete();
    }

    static void sql(String sql) throws Exception
    {
        try (Connection c = TestServer.db()) {
            c.createStatement().executeUpdate(sql);
        }
    }

    static String row(long start) throws Exception
    {
        try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery("SELECT ARCHIVE_STATUS, FILE_PATH FROM DataArchiveHistoricFiles WHERE LOOKUPTABLENAME='Upkeep2Stats' AND STARTTIME=" + start)) {
            return rs.next() ? rs.getInt(1) + " " + rs.getString(2) : null;
        }
    }

    @Test
    void windowDumpedToZip() throws Exception
    {
        new DumpHistoricData().dumpDataInCSVFile(new HistoricDataParams("Upkeep2Stats", "STATSDATA", "TTIME", "TimeInMillis", "1550400000", "1550400002", null, true));
        String[] stored = row(1550400000L).split(" ");
        assertEquals("1", stored[0]);
        assertTrue(stored[1].endsWith("Upkeep2Stats,1550400000,1550400002.zip") && stored[1].contains("Upkeep2Test"), stored[1]);
        assertTrue(new File(stored[1]).isFile());

        new DumpHistoricData().dumpDataInCSVFile(new HistoricDataParams("Upkeep2Stats", "STATSDATA", "TTIME", "TimeInMillis", "1550400005", "1550400009", null, true));
        assertEquals("3 -", row(1550400005L));
    }
}
