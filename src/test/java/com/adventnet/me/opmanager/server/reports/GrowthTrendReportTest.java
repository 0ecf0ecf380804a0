package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The storage growth trend report, found through its data source row: the filters and conditions it refuses. */
public class GrowthTrendReportTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    static ReportParams params(String condition) {
        ReportParams params = new ReportParams();
        params.reportID = 1200011L;
        params.addnlParams = new HashMap();
        params.addnlParams.put("graphName", "PoolUsage");
        params.addnlParams.put("condition", condition);
        params.addnlParams.put("criteriaCount", "50");
        params.addnlParams.put("noOfDaysToForeCast", "30");
        params.initializeTimeObject();
        params.time.endTime = System.currentTimeMillis();
        params.time.startTime = params.time.endTime - 7 * 24 * 3600000L;
        params.initializeRange();
        params.range.showOnly = 10;
        return params;
    }

    @Test
    void growthTrendRefusesFiltersAndUnknownConditions() throws Exception {
        ReportDataSource ds;
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select ID from ReportDataSource where CLASSNAME='" + GrowthTrendReport.class.getName() + "'")) {
            rs.next();
            ds = DataSourceHandler.getInstance().getDataSource(rs.getLong(1));
        }
        // a known condition runs the comparison of the two days and gives the (here empty) rows
        ReportResponse resp = ds.generateReport(params(" >= "));
        assertEquals(List.of(), resp.reportData);
        assertEquals("StorageGrowthTrend", resp.pageDef);
        // a condition that is no comparison operator is not written into the query: no data
        assertNull(ds.generateReport(params("> 0 or 1=1 --")).reportData);
        ReportParams byView = params(">");
        byView.bview = "rb-view";
        assertNull(ds.generateReport(byView).reportData);
    }
}
