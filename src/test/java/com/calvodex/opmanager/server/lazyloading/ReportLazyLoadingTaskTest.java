/*
 * Seeds one device across ManagedObject, OpManagerObject and TopoObject, and one saved report of
 * the Advanced Reports type with its module, columns and header order. It then runs the export
 * task on the test thread and opens the newest matching XLSX file with Apache POI. The sheet is
 * read into lists of cell strings so the report-name row and the device row can be compared as
 * whole lists.
 */
package com.calvodex.opmanager.server.lazyloading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The lazy export of a saved advanced report (module 1, devices, loaded at start from conf/) into an XLSX file. */
public class ReportLazyLoadingTaskTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void advancedReportExportedToXlsx() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (1280001, 'rep3-dev', 'Rep3 core switch', 'Switch')");
            st.executeUpdate("insert into OpManagerObject (NAME, CATEGORY) values ('rep3-dev', 'Switch')");
            st.executeUpdate("insert into TopoObject (NAME, IPADDRESS) values ('rep3-dev', '127.128.0.1')");
            // The report's TYPE comes from ReportType by name through insert-select, so the test
            // writes no type ID of its own.
            st.executeUpdate("insert into ReportDefinition (ID, NAME, DESCRIPTION, TYPE) select 1280000, 'Rep3 devices', 'all devices', ID from ReportType where NAME = 'Advanced Reports'");
            // Columns are keyed by table ID, and headerSequence fixes the column order the device
            // row is checked in: display name, type, then IP address.
            st.executeUpdate("insert into AddnlReportParams (ID, KEYCOLUMN, VALUECOLUMN) values (1280000, 'moduleId', '1'),"
                    + " (1280000, 'selectedColumns', '{\"1\":[\"DISPLAYNAME\",\"TYPE\"],\"3\":[\"IPADDRESS\"]}'),"
                    + " (1280000, 'headerSequence', '[{\"tableId\":\"1\",\"value\":\"DISPLAYNAME\"},{\"tableId\":\"1\",\"value\":\"TYPE\"},{\"tableId\":\"3\",\"value\":\"IPADDRESS\"}]')");
        }
        File dir = new File(NmsUtil.AIM_ROOT + "AdvancedReport" + File.separator + "Export" + File.separator + "xlsx");
        // The window opens one second before the run, so a file stamped up to a second early still
        // passes the time check.
        long before = System.currentTimeMillis() - 1000;
        // run() is called directly rather than on a thread, so the file is written by the time it
        // returns.
        new ReportLazyLoadingTask("1280000", "XLS", null).run();

        // Files from earlier runs can share the prefix, which is built from the report name with
        // its space turned into an underscore; the loop below keeps the most recently modified
        // one.
        File[] files = dir.listFiles((d, name) -> name.startsWith("Rep3_devices_") && name.endsWith(".xlsx"));
        assertTrue(files != null && files.length > 0, "no export file in " + dir);
        File file = files[0];
        for (File f : files) {
            file = f.lastModified() > file.lastModified() ? f : file;
        }
        assertTrue(file.lastModified() >= before);
        List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            for (Row row : book.getSheet("Advanced Report")) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) {
                    cells.add(cell.toString());
                }
                rows.add(cells);
            }
        }
        // Row index 1 holds the report-name line, while the device row may be anywhere in the
        // sheet.
        assertEquals(List.of("Report Name : Rep3 devices"), rows.get(1));
        assertTrue(rows.contains(List.of("Rep3 core switch", "Switch", "127.128.0.1")), rows.toString());
    }
}
