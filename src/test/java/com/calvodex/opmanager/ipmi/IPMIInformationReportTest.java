/*
 * Inserts two IPMI chassis directly into the database, only one of which has managed servers. The
 * test then runs the report data source with id 10 and expects exactly one row, the chassis that
 * has servers.
 */
package com.calvodex.opmanager.ipmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.reports.DataSourceHandler;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J25 (IPMI): the IPMI information report, found through its ReportDataSource row, lists IPMI devices with their managed-server count. */
class IPMIInformationReportTest
{
    @Test
    void listsIpmiDevicesWithManagedServersOnly() throws Exception
    {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) VALUES (970001, 'ipmi-a', 'Chassis A', 'Dell PowerEdge'), (970002, 'ipmi-b', 'Chassis B', 'HP ProLiant')");
            // The IP address column comes from TopoObject, matched on the device name.
            st.executeUpdate("INSERT INTO TopoObject (NAME, IPADDRESS) VALUES ('ipmi-a', '127.9.0.1'), ('ipmi-b', '127.9.0.2')");
            st.executeUpdate("INSERT INTO HardwareInformation (MOID, HW_MANUFACTURER, HW_SERVICETAG, HW_SERIALNUMBER, HW_UUID) VALUES "
                    + "(970001, 'Dell', 'TAG1', 'SN1', 'U1'), (970002, 'HP', 'TAG2', 'SN2', 'U2')");
            // Each chassis maps its own IPMI_ID to its MoID, and IPMIManagedServers rows hang off
            // that IPMI_ID.
            st.executeUpdate("INSERT INTO IPMIToMOMapping (IPMI_ID, IPMI_MOID) VALUES (970101, 970001), (970102, 970002)");
            // only the first chassis has managed servers
            st.executeUpdate("INSERT INTO IPMIManagedServers (IPMI_ID, HOSTNAME, ISMONITORED) VALUES (970101, 'blade1', false), (970101, 'blade2', false)");
        }
        // Empty ReportParams means the report runs with no filters.
        ReportResponse resp = DataSourceHandler.getInstance().getDataSource(10L).generateReport(new ReportParams());
        List rows = (List) resp.reportData;
        assertEquals(1, rows.size());
        // The last value is the count of managed servers as a string: two blades mapped to IPMI_ID
        // 970101 give "2".
        assertEquals(List.of("Chassis A", "ipmi-a", "127.9.0.1", "Dell", "Dell PowerEdge", "TAG1", "SN1", "U1", "2"), rows.get(0));
        assertEquals(8, ((List) resp.headers).size());
    }
}
