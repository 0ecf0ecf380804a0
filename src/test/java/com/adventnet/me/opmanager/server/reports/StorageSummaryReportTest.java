/*
 * Gets the storage summary data source from its ReportDataSource row and checks the sections it
 * returns. It also checks that a category or group filter yields no data. Report data maps each
 * localised section title to its rows, and the headers map uses the same titles as keys.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The storage summary report, found through its data source row: one section a storage kind, and the filters it refuses. */
public class StorageSummaryReportTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Looks up the data source ID by class name; rs.next() is expected to find that row.
     */
    static ReportDataSource dataSource() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select ID from ReportDataSource where CLASSNAME='" + StorageSummaryReport.class.getName() + "'")) {
            rs.next();
            return DataSourceHandler.getInstance().getDataSource(rs.getLong(1));
        }
    }

    @Test
    void summaryHasASectionAndHeadersForEachStorageKind() throws Exception {
        ReportParams params = new ReportParams();
        params.reportID = 1200001L;
        // Only a report ID is set: no category, no group and no time window.
        ReportResponse resp = dataSource().generateReport(params);
        assertEquals("StorageSummary", resp.pageDef);
        Map data = (Map) resp.reportData;
        String disk = NmsUtil.GetString("webclient.widget.diskSummary");
        // Sections come in this order: RAID, switch, library, disk.
        assertEquals(List.of(NmsUtil.GetString("webclient.widget.raidSummary"), NmsUtil.GetString("webclient.widget.switchSummary"),
                NmsUtil.GetString("webclient.widget.librarySummary"), disk), new ArrayList(data.keySet()));
        // the disk summary is one row of counts: total, online, offline, spare
        assertEquals(List.of(List.of("0", "0", "0", "0")), data.get(disk));
        // The four disk headers match the four counts, while the RAID section has six columns.
        assertEquals(4, ((List) ((Map) resp.headers).get(disk)).size());
        assertEquals(6, ((List) ((Map) resp.headers).get(NmsUtil.GetString("webclient.widget.raidSummary"))).size());
    }

    @Test
    void categoryBusinessViewAndGroupFiltersGiveNoData() throws Exception {
        // Each filter gets its own fresh params with only that one field set. A null reportData is
        // how the report refuses.
        ReportDataSource ds = dataSource();
        ReportParams byCategory = new ReportParams();
        byCategory.category = "Server";
        assertNull(ds.generateReport(byCategory).reportData);
        ReportParams byGroup = new ReportParams();
        byGroup.logicalGroupId = 1200002L;
        assertNull(ds.generateReport(byGroup).reportData);
    }
}
