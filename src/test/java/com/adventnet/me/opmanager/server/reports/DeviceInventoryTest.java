/*
 * Checks that the device inventory report lists only the devices added inside the report period
 * that are of the requested category. Three devices are seeded across ManagedObject,
 * OpManagerObject, TopoObject and OpmDeviceDetails, and report 62001 is given an inventory
 * definition of the added-time type. The data source is found by its class name and run over the
 * last seven days for category Firewall. Each expected row holds the display name, name, IP
 * address and formatted added time.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.report.ReportUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The inventory report of devices added in a period, picked by the report's inventory definition. */
public class DeviceInventoryTest {

    @BeforeAll
    static void start() throws Exception {
        // Starts the shared test server once, before any test asks TestServer.db for a connection.
        TestServer.start();
    }

    @Test
    void devicesAddedInThePeriodOfOneCategory() throws Exception {
        long now = System.currentTimeMillis();
        // One day in milliseconds: 24 × 3,600,000 = 86,400,000; the L keeps the multiplication in
        // long.
        long day = 24 * 3600000L;
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (61001, 'fw-1', 'Branch firewall', 'Firewall'), (61002, 'fw-2', 'HQ firewall', 'Firewall'), (61003, 'db-1', 'Billing DB', 'Linux')");
            st.executeUpdate("insert into OpManagerObject (NAME, CATEGORY) values ('fw-1', 'Firewall'), ('fw-2', 'Firewall'), ('db-1', 'Server')");
            st.executeUpdate("insert into TopoObject (NAME, IPADDRESS) values ('fw-1', '127.1.0.1'), ('fw-2', '127.2.0.1'), ('db-1', '127.3.0.9')");
            // The devices were added 2 days ago (fw-1), 40 days ago (fw-2) and 1 day ago (db-1),
            // so only fw-1 and db-1 fall inside a seven-day window.
            st.executeUpdate("insert into OpmDeviceDetails (MOID, ADDED_TIME) values (61001, " + (now - 2 * day) + "), (61002, " + (now - 40 * day) + "), (61003, " + (now - day) + ")");
            // Ties report 62001 to the added-time inventory type; the reportID set on the params
            // further down must be this same id.
            st.executeUpdate("insert into DeviceInventoryDefinition (REPORTID, TYPE) values (62001, " + DeviceInventory.DEVICES_ADDED_TIME + ")");
            // The data source id is read from the ReportDataSource row whose CLASSNAME is the
            // DeviceInventory class name, and rs.next() expects that row to exist.
            ResultSet rs = st.executeQuery("select ID from ReportDataSource where CLASSNAME='" + DeviceInventory.class.getName() + "'");
            rs.next();
            ReportDataSource ds = DataSourceHandler.getInstance().getDataSource(rs.getLong(1));

            ReportParams params = new ReportParams();
            params.reportID = 62001L;
            params.parameterMap = new HashMap();
            params.category = "Firewall";
            // Creates params.time before its start and end fields are assigned on the next lines.
            params.initializeTimeObject();
            params.time.endTime = now;
            // The window runs from seven days before now up to now.
            params.time.startTime = now - 7 * day;
            List rows = (List) ds.generateReport(params).reportData;
            // fw-2 was added before the week, db-1 is of another category
            assertEquals(List.of(List.of("Branch firewall", "fw-1", "127.1.0.1", ReportUtil.getInstance().formatDefaultTime(now - 2 * day))), rows);
        }
    }
}
