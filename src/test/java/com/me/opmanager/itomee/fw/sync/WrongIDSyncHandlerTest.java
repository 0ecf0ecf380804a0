/*
 * Exercises the ID sync handler against the started server and on a bare workbook. The first test
 * plants a device whose probe and site columns disagree with the site-to-probe mapping and
 * refreshes the cache. It checks that getData lists the device for correction in the Central,
 * sends an equivalent request to performAction, and reads the corrected columns back. The second
 * test feeds the report writer names for each side and checks where they land in the sheet.
 */
package com.me.opmanager.itomee.fw.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

// The Central/probe "ID Issues" sync handler on the started server: it finds the devices whose probe or site ID is wrong,
// corrects them on a sync request built here, and writes the sync report.
public class WrongIDSyncHandlerTest
{
    /**
     * Large probe ID; the device's MOID is derived from it below, and site 7 is mapped to it.
     */
    private static final long PROBE_ID = 20000000000L;

    /**
     * Started once for the whole class.
     */
    @BeforeAll
    static void startServer() throws Exception
    {
        TestServer.start();
    }

    private static void addDevice(String name) throws Exception
    {
        ManagedObject mo = new ManagedObject();
        mo.setName(name);
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
    }

    @Test
    void devicesWithWrongIdsAreFoundAndCorrected() throws Exception
    {
        addDevice("wrongid-dev1");
        try (Connection c = TestServer.db(); Statement st = c.createStatement())
        {
            // ON CONFLICT DO NOTHING keeps these inserts repeatable across runs against the same
            // database.
            st.executeUpdate("INSERT INTO CustomerInfo (CUSTOMERID, CUSTOMERNAME) VALUES (7, 'site7') ON CONFLICT DO NOTHING");
            st.executeUpdate("INSERT INTO CustomerToRegionalServerMap (CUSTOMERID, REGIONALSERVERID) VALUES (7, " + PROBE_ID + ") ON CONFLICT DO NOTHING");
            // MOID sits at PROBE_ID + 5, while PROBEID 42 and SITEID 99 match neither the probe
            // nor site 7; getData is expected to flag this device.
            st.executeUpdate("UPDATE ManagedObject SET MOID=" + (PROBE_ID + 5) + ", PROBEID=42, SITEID=99 WHERE NAME='wrongid-dev1'");
        }
        // Reloads cached mappings so the handler sees site 7 mapped to PROBE_ID.
        OpmeeHandler.getInstance().reInitializeCache();
        WrongIDSyncHandler handler = new WrongIDSyncHandler();
        Map data = handler.getData(PROBE_ID);
        assertEquals(Arrays.asList("wrongid-dev1"), data.get(WrongIDSyncHandler.UPDATE_IN_CENTRAL));
        assertEquals(Arrays.asList(String.valueOf(PROBE_ID)), data.get(WrongIDSyncHandler.PROBE_ID));

        Map<Integer, List> request = new HashMap<>();
        // Same shape as getData's result: device names to fix in the Central, plus the probe ID as
        // a string.
        request.put(WrongIDSyncHandler.UPDATE_IN_CENTRAL, new ArrayList<>(Arrays.asList("wrongid-dev1")));
        request.put(WrongIDSyncHandler.PROBE_ID, new ArrayList<>(Arrays.asList(String.valueOf(PROBE_ID))));
        assertTrue(handler.performAction(request));
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT PROBEID, SITEID FROM ManagedObject WHERE NAME='wrongid-dev1'"))
        {
            assertTrue(rs.next());
            // After the action, the device carries PROBE_ID and the site mapped to it, 7.
            assertEquals(PROBE_ID, rs.getLong(1));
            assertEquals(7L, rs.getLong(2));
        }
    }

    @Test
    void reportListsWrongIdsPerSide() throws Exception
    {
        Map<Integer, List> data = new HashMap<>();
        data.put(WrongIDSyncHandler.UPDATE_IN_CENTRAL, new ArrayList<>(Arrays.asList("a", "b")));
        data.put(WrongIDSyncHandler.UPDATE_IN_PROBE, new ArrayList<>(Arrays.asList("c")));
        data.put(WrongIDSyncHandler.PROBE_ID, new ArrayList<>(Arrays.asList("5")));
        XSSFWorkbook book = new XSSFWorkbook();
        XSSFSheet sheet = book.createSheet("ID Issues");
        new WrongIDSyncHandler().addDataInReport(book, sheet, data);
        // Row 0 is the header. Central names go down column 0 from row 1 and probe names down
        // column 1, so b lands at row 2, column 0 and c at row 1, column 1.
        assertEquals("Wrong IDs in Central", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("b", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals("c", sheet.getRow(1).getCell(1).getStringCellValue());
        // One header row plus two data rows for the longer list, a and b; the shorter list shares
        // those rows rather than adding any.
        assertEquals(3, sheet.getPhysicalNumberOfRows());
    }
}
