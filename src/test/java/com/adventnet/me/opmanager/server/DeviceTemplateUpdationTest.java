package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J31: the device-template update task the start schedules, run once on packages the test drops in devicepack/ under the server root. */
class DeviceTemplateUpdationTest
{
    @BeforeAll
    static void server() throws Exception
    {
        TestServer.start();
    }

    private static String one(String sql, String value) throws Exception
    {
        try (Connection c = TestServer.db(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, value);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void droppedPackagesAreImported() throws Exception
    {
        File dir = new File(PureUtils.rootDir, "devicepack");
        dir.mkdirs();
        File odp = new File(dir, "upkeep.odp");
        Files.writeString(odp.toPath(), "<DevicePackage DEVICETYPE=\"UpkeepTemplate1\" ICONNAME=\"router.png\" PINGINTERVAL=\"10\"/>");
        File csv = new File(dir, "upkeep.csv");
        Files.writeString(csv.toPath(), "DEVICETYPE,SYSOID,VENDOR,CATEGORY,ICONNAME,INTERVAL\nUpkeepTemplate2,.1.3.6.1.4.1.1500000.1,UpkeepVendor,UpkeepCategory,switch.png,5\n");
        new DeviceTemplateUpdation().run();
        assertEquals("router.png", one("SELECT ICONNAME FROM DevicePackage WHERE DEVICETYPE=?", "UpkeepTemplate1"));
        assertFalse(odp.exists());
        // A CSV row of a new vendor adds the vendor; its template waits for a later run (the code's order).
        assertTrue(one("SELECT VENDORID FROM VENDORDETAILS WHERE NAME=?", "UpkeepVendor") != null);
        assertTrue(csv.exists());
        csv.delete();
    }
}
