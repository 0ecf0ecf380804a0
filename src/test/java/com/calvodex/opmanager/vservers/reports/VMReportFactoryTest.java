/*
 * Checks a VM CPU report built by VMReportFactory from samples the test writes. Setup stores VM
 * 1600001, its CPU "cpu0" with id 1600101, and three samples of 100, 200 and 600 MHz taken 50, 30
 * and 10 minutes ago. The test asks for "vmCPUUsage" over the last hour and expects a VMCPUReport
 * on AVG_CPUUSAGE_MHZ whose aggregate dataset has one row for cpu0 with minimum, maximum and
 * average.
 */
package com.calvodex.opmanager.vservers.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.calvodex.opmanager.vservers.reports.client.VMCPUReport;

import testsupport.TestServer;

/** A VM CPU report built through VMReportFactory, over CPU samples the test wrote. */
public class VMReportFactoryTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into VMProperties (VM_ID, VHOST_ID, VM_NAME) values (1600001, 1600000, 'vm-report-a')");
            st.executeUpdate("insert into VMCPUInstance (VM_ID, CPU_NAME, CPU_ID) values (1600001, 'cpu0', 1600101)");
            // The times come from the database's now(), while the window below uses the JVM's
            // clock, so the two clocks must roughly agree for all three samples to fall inside.
            st.executeUpdate("insert into VMCPUStats (CPU_ID, COLLECTIONTIME, AVG_CPUUSAGE_MHZ) values "
                    + "(1600101, now() - interval '50 minutes', 100), (1600101, now() - interval '30 minutes', 200), (1600101, now() - interval '10 minutes', 600)");
        }
    }

    @Test
    void cpuUsageReportAggregatesTheVMsSamples() {
        TimeObject time = new TimeObject();
        // From one hour ago to one minute ahead, which covers samples 10 to 50 minutes old.
        time.startTime = new Timestamp(System.currentTimeMillis() - 3600000L);
        time.endTime = new Timestamp(System.currentTimeMillis() + 60000L);

        // The VM is named by its id as a string.
        VMReportObject report = VMReportFactory.getVMReportObjectForRepType("vmCPUUsage", time, "1600001");
        assertTrue(report instanceof VMCPUReport);
        assertEquals("AVG_CPUUSAGE_MHZ", report.colName);

        // One row is expected, as the VM has a single CPU instance.
        List rows = (List) report.getAggregateTableData().get("dataset");
        assertEquals(1, rows.size());
        Map row = (Map) rows.get(0);
        assertEquals("cpu0", row.get("CPU_NAME"));
        // BigDecimal.equals compares scale too, so the values must come back with two decimals;
        // 100 would not equal 100.00.
        assertEquals(new BigDecimal("100.00"), row.get("MIN_CPUUSAGE_MHZ"));
        assertEquals(new BigDecimal("600.00"), row.get("MAX_CPUUSAGE_MHZ"));
        // (100 + 200 + 600) / 3 = 300.
        assertEquals(new BigDecimal("300.00"), row.get("AVG_CPUUSAGE_MHZ"));
    }
}
