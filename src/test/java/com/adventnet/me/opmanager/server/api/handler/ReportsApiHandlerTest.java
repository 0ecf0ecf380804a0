/*
 * Runs the reports operations end to end against a started TestServer: operations go through
 * ApiCall, and schedules are forced due and run once so their files can be opened. The BeforeAll
 * inserts two switches with their polls, samples, a report definition and collection failures,
 * which all tests share. interfaceWithTraffic adds a third switch and its interface on first use,
 * and the AfterAll removes rep-sw-2's response time poll. A scheduled run follows one order:
 * scheduleReport stores the schedule, ScheduleTime is set to 1000 to make it due,
 * ScheduleReports.run writes a folder named after the schedule under AIM_ROOT/OPMReports, and its
 * xlsx or pdf is read with POI or PDFBox. Expected figures are worked from the seeded samples, so
 * changing a sample changes the assertions resting on it.
 */
package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.api.ApiCall;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J4 reports API and J28 report exports and schedules, run as the API servlet runs an operation once its key is accepted. */
class ReportsApiHandlerTest
{
    /**
     * Sample times are offsets from the Java clock so they fall inside the reports' recent
     * periods. 1200000 ms is 20 minutes back and 600000 ms is 10 minutes back.
     */
    @BeforeAll
    static void start() throws Exception
    {
        TestServer.start();
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // MOIDs 1250001 and 1250002 carry the display names the report rows are checked
            // against: Core switch for rep-sw-1 and Edge switch for rep-sw-2.
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (1250001, 'rep-sw-1', 'Core switch', 'Switch'), (1250002, 'rep-sw-2', 'Edge switch', 'Switch')");
            // the switch's CPU monitor, as the poller holds it (not polled here)
            com.adventnet.nms.poll.PolledData cpu = new com.adventnet.nms.poll.PolledData();
            // Poll id 1250001 matches the CPU samples inserted below. It is also the POLLID the
            // due-schedule test expects in ScheduledPDIds.
            cpu.setId(1250001);
            cpu.setName("CPUUtilization");
            cpu.setAgent("rep-sw-1");
            cpu.setParentObj("rep-sw-1");
            cpu.setPolicyName("CPUUtilization");
            cpu.setOid("1.3.6.1.4.1.9.2.1.57.0");
            cpu.setProtocol("SNMP");
            cpu.setActive(false);
            ((com.adventnet.nms.poll.PollAPI) com.adventnet.nms.util.NmsUtil.getAPI("PollAPI")).addPoll(cpu);
            // Memory on rep-sw-1 is SNMP, and CPU on rep-sw-2 is WMI. With the SNMP CPU poll
            // above, rep-sw-1 has two SNMP monitors and rep-sw-2 none, which the health report
            // test relies on.
            st.executeUpdate("insert into PolledData (ID, NAME, AGENT, PARENTOBJ, POLICYNAME, INSTANCE, PROTOCOL, OID) values"
                    + " (1250002, 'MemoryUtilization', 'rep-sw-1', 'rep-sw-1', 'MemoryUtilization', '', 'SNMP', '1.3.6.1.4.1.9.9.48'),"
                    + " (1250003, 'CPUUtilization', 'rep-sw-2', 'rep-sw-2', 'CPUUtilization', '', 'WMI', 'wmi')");
            // Response time poll 1250004 belongs to rep-sw-2 with instance Device. It is inserted
            // without a protocol, and the AfterAll deletes it along with its samples.
            st.executeUpdate("insert into PolledData (ID, NAME, AGENT, PARENTOBJ, POLICYNAME, INSTANCE) values (1250004, 'ResponseTime', 'rep-sw-2', 'rep-sw-2', 'ResponseTime', 'Device')");
            // CPU poll 1250001 gets 10 and 30, and response time poll 1250004 gets 20 and 36. For
            // the response time this means minimum 20, maximum 36 and average (20+36)/2 = 28, the
            // figures later tests expect.
            st.executeUpdate("insert into STATSDATA (POLLID, TTIME, VAL, INSTANCE) values (1250001, " + (now - 1200000) + ", 10, ''), (1250001, " + (now - 600000) + ", 30, ''),"
                    + " (1250004, " + (now - 900000) + ", 20, ''), (1250004, " + (now - 300000) + ", 36, '')");
            // The PDF written for this definition has a file name starting with Switch response
            // time.
            st.executeUpdate("insert into ReportDefinition (ID, NAME, DESCRIPTION, DATASOURCE, TIMEBASED) values (1250001, 'Switch response time', 'test', 26, true)");
            // now() and interval are worked out by the database, so these failure times follow the
            // database clock rather than the Java time used above.
            st.executeUpdate("insert into DataCollectionLog (POLLID, POLLTIME, ERRORCODE, FAILUREREASON) values (1250001, now() - interval '20 minutes', 1, 'timed out'),"
                    + " (1250002, now() - interval '10 minutes', 1, 'no such object'), (1250003, now() - interval '5 minutes', 1, 'access denied'), (1250002, now() - interval '3 days', 1, 'old')");
        }
    }

    /** The response times are taken out again: the response time reports of other tests rank every device. */
    @org.junit.jupiter.api.AfterAll
    static void removeResponseTimes() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("delete from STATSDATA where POLLID=1250004");
            st.executeUpdate("delete from PolledData where ID=1250004");
            // The hourly row of poll 1250004 is inserted by
            // customReportMinimumAndMaximumOverADayAndAWeek, two days back.
            st.executeUpdate("delete from STATSDATA_HOURLY where POLLID=1250004");
        }
    }

    @Test
    void devicesHealthOfAProtocolFromItsCollectionFailures() throws Exception
    {
        // The report echoes consecutiveTime back as the string 60, and the failure expectations
        // below are worked against this window.
        ApiCall.run("POST", null, "/reports", "updateConsecutiveTime", "consecutiveTime", "60");
        // searchText rep-sw keeps to this class's devices, and protocol SNMP is expected to leave
        // out the WMI poll 1250003.
        JSONObject answer = new JSONObject(ApiCall.run("GET", null, "/reports", "getServerHealthReport", "protocol", "SNMP", "searchText", "rep-sw"));
        assertEquals("60", answer.getString("consecutiveTime"));
        org.json.JSONArray rows = answer.getJSONArray("reportData");
        assertEquals(1, rows.length(), answer.toString());
        JSONObject row = rows.getJSONObject(0);
        assertEquals("Core switch", row.getString("displayName"));
        // Poll 1250001 failed 20 minutes ago and 1250002 failed 10 minutes ago, which gives 2. The
        // 3-day-old failure of 1250002 is not expected to count. The newer of the two reasons, no
        // such object, is the one expected.
        assertEquals(2, row.getInt("failedMonitors"));
        assertEquals("no such object", row.getString("failureReason"));
    }

    /** A scheduled custom graph of a device's monitor reads the instances the monitor collected. */
    @Test
    void customGraphOfAMonitorReadsItsCollectedInstances() throws Exception
    {
        // The instances sit under the map's Vector key. Only poll 1250001 is named CPUUtilization
        // on rep-sw-1, so one entry is expected.
        java.util.Vector instances = (java.util.Vector) com.adventnet.me.opmanager.server.util.ScheduleReportUtil.getInstance().getInterfaceDataForGraph("rep-sw-1", "CPUUtilization").get("Vector");
        assertEquals(1, instances.size());
        assertEquals("CPUUtilization", ((java.util.Properties) instances.get(0)).getProperty("name"));
    }

    @Test
    void scheduleIsStoredAndRunByTheScheduler() throws Exception
    {
        // Type 5 names a device and a graph. The stored schedule is expected to resolve rep-sw-1
        // to MOID 1250001 and Hours 6 with Minutes 30 to the next 06:30.
        String answer = ApiCall.run("POST", null, "/reports", "scheduleReport", "scheduleName", "rep-sched-1", "schFreq", "Daily", "Hours", "6", "Minutes", "30",
                "Sendtype", "PUBLISH", "Publishto", "ops", "scheduleRepType", "5", "name", "rep-sw-1", "graphName", "ResponseTime");
        // Either word passes, because the stored rows are what the query below checks.
        assertTrue(answer.contains("success") || answer.contains("schedule"), answer);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The inner joins return no row unless settings, a device and a time row were all
            // written for the schedule.
            ResultSet rs = st.executeQuery("select sr.TYPEID, ss.SENDTYPE, sm.MOID, t.TIME from ScheduleReports sr join ScheduleSettings ss on ss.SCHEDULEID=sr.SCHEDULEID"
                    + " join ScheduledMOIDs sm on sm.SCHEDULEID=sr.SCHEDULEID join ScheduleTime t on t.SCHEDULEID=sr.SCHEDULEID where sr.SCHEDULENAME='rep-sched-1'");
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
            assertEquals("PUBLISH", rs.getString(2));
            assertEquals(1250001L, rs.getLong(3));
            // TIME is epoch milliseconds, and it is read in the local time zone. It must fall at
            // 06:30 and lie after now, so a 06:30 already past is never stored.
            java.util.Calendar next = java.util.Calendar.getInstance();
            next.setTimeInMillis(rs.getLong(4));
            assertEquals(6, next.get(java.util.Calendar.HOUR_OF_DAY));
            assertEquals(30, next.get(java.util.Calendar.MINUTE));
            assertTrue(rs.getLong(4) > System.currentTimeMillis());
        }
        // the same name again is refused
        answer = ApiCall.run("POST", null, "/reports", "scheduleReport", "scheduleName", "rep-sched-1", "schFreq", "Daily", "Hours", "6", "Minutes", "30");
        assertTrue(answer.contains("error"), answer);
    }

    @Test
    void dueGraphScheduleWritesItsXlsAndMovesToItsNextTime() throws Exception
    {
        ApiCall.run("POST", null, "/reports", "scheduleReport", "scheduleName", "rep-due", "scheduleRepType", "5", "name", "rep-sw-1", "graphName", "CPUUtilization",
                "domainRange", "twohours", "schFreq", "Daily", "Hours", "1", "Minutes", "0", "Sendtype", "PUBLISH", "Publishto", "ops", "ReportFormatType", "XLS");
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // TIME 1000, one second after the epoch, makes the schedule due. Requiring exactly one
            // updated row makes a mistyped name fail here rather than in the run.
            assertEquals(1, st.executeUpdate("update ScheduleTime set TIME=1000 where SCHEDULEID=(select SCHEDULEID from ScheduleReports where SCHEDULENAME='rep-due')"));
            // run() is called directly on this thread, so the files it writes exist when it
            // returns.
            new ScheduleReports().run();
            // After the run, the schedule's time must again lie in the future, and ScheduledPDIds
            // must hold the graph's poll 1250001.
            ResultSet rs = st.executeQuery("select t.TIME, p.POLLID from ScheduleTime t join ScheduledPDIds p on p.SCHEDULEID=t.SCHEDULEID join ScheduleReports sr on sr.SCHEDULEID=t.SCHEDULEID where sr.SCHEDULENAME='rep-due'");
            assertTrue(rs.next());
            assertTrue(rs.getLong(1) > System.currentTimeMillis());
            assertEquals(1250001L, rs.getLong(2));
        }
        // Each run writes a folder whose name starts with the schedule name and a dash, and the
        // first folder found is read.
        java.io.File[] runs = new java.io.File(com.adventnet.nms.util.NmsUtil.AIM_ROOT + "OPMReports").listFiles((d, n) -> n.startsWith("rep-due-"));
        assertTrue(runs != null && runs.length > 0);
        // The file name joins the display name and the graph name with an underscore.
        java.io.File xlsx = new java.io.File(runs[0], "Core switch_CPUUtilization.xlsx");
        java.util.List<String> cells = new java.util.ArrayList<String>();
        try (XSSFWorkbook book = new XSSFWorkbook(new java.io.FileInputStream(xlsx))) {
            for (org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0)) {
                for (org.apache.poi.ss.usermodel.Cell cell : row) {
                    cells.add(cell.toString());
                }
            }
        }
        // POI renders the CPU samples 10 and 30 as 10.0 and 30.0. No cell may name a .png file or
        // the schedule itself.
        assertTrue(cells.contains("10.0") && cells.contains("30.0") && cells.stream().noneMatch(cell -> cell.endsWith(".png") || cell.equals("rep-due")), cells.toString());
    }

    /** A scheduled custom graph (type 10) of the switch's CPU writes a PDF holding the graph of its values. */
    @Test
    void customGraphScheduleWritesThePdfWithTheGraph() throws Exception
    {
        // A list holding a single 400x300 entry means the PDF carries exactly one image.
        assertEquals(java.util.Arrays.asList("400x300"), scheduledPdfImages("rep-cgraph", "10", "rep-sw-1", "graphName", "CPUUtilization"));
    }

    /** A scheduled response time graph (type 8) of the switch writes a PDF holding the graph of its values. */
    @Test
    void responseTimeScheduleWritesThePdfWithTheGraph() throws Exception
    {
        // Instance Device picks poll 1250004 of rep-sw-2, whose samples are 20 and 36.
        assertEquals(java.util.Arrays.asList("400x300"), scheduledPdfImages("rep-rtgraph", "8", "rep-sw-2", "graphName", "ResponseTime", "Instance", "Device"));
    }

    /** At-a-glance schedules (type 7) of a device and of its interface write PDFs holding the graphs of their values. */
    @Test
    void atAGlanceSchedulesWriteThePdfsWithTheGraphs() throws Exception
    {
        // The interface's setup runs at most once whatever order the tests run in, so each test
        // that needs it calls it.
        interfaceWithTraffic();
        // CPU and response time (then the status poll's values, once the device has been polled)
        java.util.List<String> device = scheduledPdfImages("rep-glance-rep-sw-3", "7", "rep-sw-3");
        assertEquals(java.util.Arrays.asList("400x300", "400x300"), device.subList(0, Math.min(2, device.size())));
        // The interface's at-a-glance PDF is expected to hold exactly four 600x250 images.
        assertEquals(java.util.Collections.nCopies(4, "600x250"), scheduledPdfImages("rep-glance-IF-rep-sw-3-1", "7", "IF-rep-sw-3-1"));
    }

    /** A bandwidth schedule (type 9) of the interface writes a PDF holding the traffic graph. */
    @Test
    void bandwidthScheduleWritesThePdfWithTheGraph() throws Exception
    {
        interfaceWithTraffic();
        assertEquals(java.util.Arrays.asList("600x250"), scheduledPdfImages("rep-bw", "9", "IF-rep-sw-3-1"));
    }

    /** An interface graph schedule (type 6) of the interface's traffic writes a PDF holding the graph. */
    @Test
    void interfaceGraphScheduleWritesThePdfWithTheGraph() throws Exception
    {
        interfaceWithTraffic();
        assertEquals(java.util.Arrays.asList("600x250"), scheduledPdfImages("rep-intf", "6", "IF-rep-sw-3-1", "graphName", "Interface", "snapshot", "Traffic"));
    }

    /** An interface graph schedule (type 6) in XLS holds the header details, then the graph's rows under its headers alone. */
    @Test
    void interfaceGraphScheduleWritesItsRowsAsXls() throws Exception
    {
        interfaceWithTraffic();
        ApiCall.run("POST", null, "/reports", "scheduleReport", "scheduleName", "rep-intf-xls", "scheduleRepType", "6", "name", "IF-rep-sw-3-1", "graphName", "Interface", "snapshot", "Traffic",
                "domainRange", "twohours", "schFreq", "Daily", "Hours", "1", "Minutes", "0", "Sendtype", "PUBLISH", "Publishto", "ops", "ReportFormatType", "XLS");
        // runFile makes the schedule due, runs it and returns its only xlsx. Eight rows are
        // expected: header details in rows 0 to 4, the column headers in row 5, and one row per
        // traffic sample.
        java.util.List<String> rows = rows(runFile("rep-intf-xls", ".xlsx"));
        assertEquals(8, rows.size(), rows.toString());
        assertEquals("Time|Rx Traffic|Tx Traffic|Total", rows.get(5));
        // The expected rates equal octets × 8 / 60 s of DELTATIME. The first sample gives
        // 3750000×8/60 = 500000 in and 1500000×8/60 = 200000 out, total 700000. The second gives
        // 1000000 and 100000, total 1100000.
        assertTrue(rows.get(6).endsWith("|500000.0|200000.0|700000.0") && rows.get(7).endsWith("|1000000.0|100000.0|1100000.0"), rows.toString());
    }

    /** A switch (rep-sw-3) with its CPU and response time values, and its interface (IF-rep-sw-3-1) with traffic samples, once. */
    private static synchronized void interfaceWithTraffic() throws Exception
    {
        // The interface's presence in the topology marks that this setup already ran. synchronized
        // keeps two callers from both adding it.
        com.adventnet.nms.topodb.TopoAPI topo = (com.adventnet.nms.topodb.TopoAPI) com.adventnet.nms.util.NmsUtil.getAPI("TopoAPI");
        if (topo.getByName("IF-rep-sw-3-1") != null) {
            return;
        }
        com.adventnet.me.opmanager.topodb.OpManagerObject node = new com.adventnet.me.opmanager.topodb.OpManagerObject();
        node.setName("rep-sw-3");
        node.setType("Switch");
        node.setCategory("Switch");
        node.setDisplayName("Access switch");
        node.setIpAddress("127.125.0.3");
        // The node goes in first, because the interface names it as its parent node.
        topo.addObject(node);
        com.adventnet.nms.topodb.SnmpInterface intf = new com.adventnet.nms.topodb.SnmpInterface();
        intf.setName("IF-rep-sw-3-1");
        intf.setDisplayName("Gi0/1");
        intf.setType("Interface");
        intf.setParentNode("rep-sw-3");
        intf.setIfIndex(1);
        intf.setIfSpeedIn(1000000);
        intf.setIfSpeedOut(1000000);
        topo.addObject(intf);
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into PolledData (ID, NAME, AGENT, PARENTOBJ, POLICYNAME, INSTANCE) values (1250011, 'CPUUtilization', 'rep-sw-3', 'rep-sw-3', 'CPUUtilization', ''),"
                    + " (1250012, 'ResponseTime', 'rep-sw-3', 'rep-sw-3', 'ResponseTime', 'Device')");
            // CPU poll 1250011 gets 15 and 45, and response time poll 1250012 gets 5 and 9, at 20
            // and 10 minutes back.
            st.executeUpdate("insert into STATSDATA (POLLID, TTIME, VAL, INSTANCE) values (1250011, " + (now - 1200000) + ", 15, ''), (1250011, " + (now - 600000) + ", 45, ''),"
                    + " (1250012, " + (now - 1200000) + ", 5, ''), (1250012, " + (now - 600000) + ", 9, '')");
            // IfHCRaw rows are keyed by the interface's MOID, read after topo.addObject. Each row
            // covers 60000 ms.
            st.executeUpdate("insert into IfHCRaw (ID, COLLECTIONTIME, DELTATIME, INOCTETS, OUTOCTETS, INERRORS, OUTERRORS, INDISCARDS, OUTDISCARDS) values"
                    + " (" + intf.getMoID() + ", '" + new java.sql.Timestamp(now - 1200000) + "', 60000, 3750000, 1500000, 0, 1, 2, 0), (" + intf.getMoID() + ", '" + new java.sql.Timestamp(now - 600000) + "', 60000, 7500000, 750000, 3, 0, 0, 1)");
        }
    }

    /** Schedules the PDF report of the type (scheduleRepType) of the object named over the last two hours, with the parameters given, runs it
     *  and gives the width and height of each image of its PDF, page by page; the PDF prints no line of the graph's own properties. */
    private static java.util.List<String> scheduledPdfImages(String scheduleName, String type, String object, String... params) throws Exception
    {
        // The fixed arguments make a daily 01:00 PDF over the last two hours, published to ops.
        // The caller's name-value params are appended after them.
        java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList("scheduleName", scheduleName, "scheduleRepType", type, "name", object,
                "domainRange", "twohours", "schFreq", "Daily", "Hours", "1", "Minutes", "0", "Sendtype", "PUBLISH", "Publishto", "ops", "ReportFormatType", "PDF"));
        args.addAll(java.util.Arrays.asList(params));
        // toArray turns the list into ApiCall's name-value varargs.
        ApiCall.run("POST", null, "/reports", "scheduleReport", args.toArray(new String[0]));
        java.util.List<String> images = new java.util.ArrayList<String>();
        // runFile forces the schedule due and runs it before the PDF is opened.
        try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.pdmodel.PDDocument.load(runFile(scheduleName, ".pdf"))) {
            String text = new org.apache.pdfbox.text.PDFTextStripper().getText(pdf);
            // The text is split on any line break. A line that is imageFileName, FileStr or data,
            // alone or followed by " : " and a value, fails the test.
            assertTrue(java.util.Arrays.stream(text.split("\\R")).noneMatch(line -> line.matches("(imageFileName|FileStr|data)( : .*)?")), text);
            for (org.apache.pdfbox.pdmodel.PDPage page : pdf.getPages()) {
                for (org.apache.pdfbox.cos.COSName name : page.getResources().getXObjectNames()) {
                    // Only image XObjects are counted, so form XObjects on a page are left out.
                    if (page.getResources().getXObject(name) instanceof org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject) {
                        org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject image = (org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject) page.getResources().getXObject(name);
                        images.add(image.getWidth() + "x" + image.getHeight());
                    }
                }
            }
        }
        return images;
    }

    @Test
    void scheduledReportDefinitionIsWrittenAsPdf() throws Exception
    {
        // reportID 1250001 schedules the seeded report definition, and no scheduleRepType is sent.
        ApiCall.run("POST", null, "/reports", "scheduleReport", "scheduleName", "rep-sched-pdf", "reportID", "1250001", "domainRange", "twohours",
                "schFreq", "Daily", "Hours", "2", "Minutes", "0", "Sendtype", "PUBLISH", "Publishto", "ops", "ReportFormatType", "PDF");
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Like runFile, this must touch exactly one row to make the schedule due.
            assertEquals(1, st.executeUpdate("update ScheduleTime set TIME=1000 where SCHEDULEID=(select SCHEDULEID from ScheduleReports where SCHEDULENAME='rep-sched-pdf')"));
        }
        new ScheduleReports().run();
        java.io.File[] runs = new java.io.File(com.adventnet.nms.util.NmsUtil.AIM_ROOT + "OPMReports").listFiles((d, n) -> n.startsWith("rep-sched-pdf-"));
        assertTrue(runs != null && runs.length > 0);
        // The PDF's name starts with the definition's name and an underscore.
        java.io.File[] pdfs = runs[0].listFiles((d, n) -> n.startsWith("Switch response time_") && n.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.pdmodel.PDDocument.load(pdfs[0])) {
            // rep-sw-2's response samples 20 and 36 give minimum 20, maximum 36 and average 28.
            // contains only checks that each figure appears somewhere in the text.
            String text = new org.apache.pdfbox.text.PDFTextStripper().getText(pdf);
            // the report's row of the switch: minimum, maximum and average response time
            assertTrue(text.contains("Edge switch") && text.contains("20") && text.contains("36") && text.contains("28"), text);
        }
    }

    /** The cells of each row of the first sheet of the .xlsx file. */
    private static java.util.List<String> rows(java.io.File xlsx) throws Exception
    {
        java.util.List<String> rows = new java.util.ArrayList<String>();
        try (XSSFWorkbook book = new XSSFWorkbook(new java.io.FileInputStream(xlsx))) {
            for (org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0)) {
                StringBuilder cells = new StringBuilder();
                for (org.apache.poi.ss.usermodel.Cell cell : row) {
                    // Cells are joined by | with no leading separator. POI's row iterator visits
                    // only cells that exist, so a never-created cell adds no empty field.
                    cells.append(cells.length() > 0 ? "|" : "").append(cell);
                }
                rows.add(cells.toString());
            }
        }
        return rows;
    }

    /** The one file of the schedule's last run whose name ends so. */
    private static java.io.File runFile(String scheduleName, String end) throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The schedule name is placed into the SQL as it is. Exactly one row must be updated.
            assertEquals(1, st.executeUpdate("update ScheduleTime set TIME=1000 where SCHEDULEID=(select SCHEDULEID from ScheduleReports where SCHEDULENAME='" + scheduleName + "')"));
        }
        new ScheduleReports().run();
        java.io.File[] runs = new java.io.File(com.adventnet.nms.util.NmsUtil.AIM_ROOT + "OPMReports").listFiles((d, n) -> n.startsWith(scheduleName + "-"));
        // Exactly one run folder may match, so calling runFile twice for one schedule name fails
        // here.
        assertTrue(runs != null && runs.length == 1);
        java.io.File[] files = runs[0].listFiles((d, n) -> n.endsWith(end));
        assertEquals(1, files.length);
        return files[0];
    }

    /** As admin: a custom report is created, answers its rows, exports to XLS and PDF, and its schedule writes them to a file. */
    @Test
    void customReportAnswersExportsAndRunsOnItsSchedule() throws Exception
    {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into PolledData (ID, NAME, AGENT, PARENTOBJ, POLICYNAME, INSTANCE, PROTOCOL, OID) values (1250005, 'MemoryUtilization', 'rep-sw-2', 'rep-sw-2', 'MemoryUtilization', '', 'SNMP', '1.3.6.1.4.1.9.9.48')");
            // Hourly rows a day back give min/avg/max 40/41/42 for poll 1250002 (memory of
            // rep-sw-1) and 70/77/80 for the new poll 1250005 (memory of rep-sw-2).
            st.executeUpdate("insert into STATSDATA_HOURLY (POLLID, TTIME, VAL, MINVALUE, MAXVALUE, INSTANCE) values (1250002, " + (now - 86400000) + ", 41, 40, 42, ''), (1250005, " + (now - 86400000) + ", 77, 70, 80, '')");
        }
        JSONObject created = new JSONObject(ApiCall.run("POST", null, "/reports", "createCustomReport", "repName", "Switch memory", "type", "Device", "deviceList", "rep-sw-1,rep-sw-2",
                "monitorList", "MemoryUtilization", "timePeriod", "Last_7_Days", "timeWindow", "0-24", "view", "table", "tabletype", "top"));
        // ID is read with get and toString so it can be passed on as a parameter string.
        String id = created.getJSONObject("result").get("ID").toString();
        String data = new JSONObject(ApiCall.run("GET", null, "/reports", "getCustomReportData", "reportID", id)).getJSONObject("GraphDetails").toString();
        // Over Last_7_Days the averages are expected from the hourly rows: 41 and 77.
        assertTrue(data.contains("\"avg\":\"41\"") && data.contains("\"avg\":\"77\"") && data.contains("Edge switch"), data);
        // An xlsx is a zip archive, so its bytes start with PK. A PDF starts with %PDF.
        assertTrue(ApiCall.run("GET", null, "/reports", "getExportData", "reportID", id, "exportType", "xls").startsWith("PK"));
        assertTrue(ApiCall.run("GET", null, "/reports", "getExportData", "reportID", id, "exportType", "pdf").startsWith("%PDF"));

        // Type 12 schedules the custom report by its reportID and writes XLS.
        ApiCall.run("POST", null, "/reports", "scheduleReport", "scheduleName", "rep-custom", "reportID", id, "scheduleRepType", "12",
                "schFreq", "Daily", "Hours", "1", "Minutes", "0", "Sendtype", "PUBLISH", "Publishto", "ops", "ReportFormatType", "XLS");
        java.util.List<String> rows = rows(runFile("rep-custom", ".xlsx"));
        // Each expected row reads min|avg|max|device|display name, as built by rows.
        assertTrue(rows.contains("40|41|42|rep-sw-1|Core switch") && rows.contains("70|77|80|rep-sw-2|Edge switch"), rows.toString());
    }

    /** A custom report over the last 24 hours reads today's samples (CPU too); over 7 days, the hourly rows' minimum and maximum. */
    @Test
    void customReportMinimumAndMaximumOverADayAndAWeek() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // This row of poll 1250004 is two days back with min 10, avg 20 and max 30. It falls
            // inside Last_7_Days but outside the last 24 hours.
            st.executeUpdate("insert into STATSDATA_HOURLY (POLLID, TTIME, VAL, MINVALUE, MAXVALUE, INSTANCE) values (1250004, " + (System.currentTimeMillis() - 2 * 86400000L) + ", 20, 10, 30, '')");
        }
        java.util.Map<String, JSONObject> sections = new java.util.HashMap<String, JSONObject>();
        // Each period gets its own report, and the name Span plus the period keeps the two apart.
        for (String period : new String[]{"twfourhours", "Last_7_Days"}) {
            String id = new JSONObject(ApiCall.run("POST", null, "/reports", "createCustomReport", "repName", "Span " + period, "type", "Device", "deviceList", "rep-sw-1,rep-sw-2",
                    "monitorList", "CPUUtilization,ResponseTime", "timePeriod", period, "timeWindow", "0-24", "view", "table", "tabletype", "top")).getJSONObject("result").get("ID").toString();
            sections.put(period, new JSONObject(ApiCall.run("GET", null, "/reports", "getCustomReportData", "reportID", id)).getJSONObject("GraphDetails"));
        }
        // Formats the first row of a section as device min/avg/max.
        java.util.function.BiFunction<String, String, String> row = (period, section) -> {
            JSONObject r = sections.get(period).getJSONArray(section).getJSONObject(0);
            return r.get("deviceName") + " " + r.get("min") + "/" + r.get("avg") + "/" + r.get("max");
        };
        // Over 24 hours, rep-sw-1's CPU samples 10 and 30 give minimum 10, maximum 30 and average
        // 20.
        assertEquals("rep-sw-1 10/20/30", row.apply("twfourhours", "CPU Utilization (SNMP) - Percentage"));
        // Over 24 hours, rep-sw-2's raw response samples 20 and 36 give average 28.
        assertEquals("rep-sw-2 20/28/36", row.apply("twfourhours", "ResponseTime"));
        // Over 7 days, the hourly row's 10/20/30 is expected in place of the raw samples.
        assertEquals("rep-sw-2 10/20/30", row.apply("Last_7_Days", "ResponseTime"));
    }

    /** An advanced report is created and exported, to XLSX and to PDF, as its header and rows. */
    @Test
    void advancedReportExportsItsHeaderAndRows() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // rep-sw-1 gets rows in OpManagerObject and TopoObject, including the IP address the
            // exports are checked for.
            st.executeUpdate("insert into OpManagerObject (NAME, CATEGORY) values ('rep-sw-1', 'Switch')");
            st.executeUpdate("insert into TopoObject (NAME, IPADDRESS) values ('rep-sw-1', '127.125.0.1')");
        }
        // selectedColumns maps a table id to its columns. headerSequence fixes the column order:
        // DISPLAYNAME, TYPE, then IPADDRESS.
        JSONObject created = new JSONObject(ApiCall.run("POST", null, "/reports", "createAdvancedReport", "repName", "Rep devices", "description", "all devices", "moduleId", "1",
                "selectedColumns", "{\"1\":[\"DISPLAYNAME\",\"TYPE\"],\"3\":[\"IPADDRESS\"]}",
                "headerSequence", "[{\"tableId\":\"1\",\"value\":\"DISPLAYNAME\"},{\"tableId\":\"1\",\"value\":\"TYPE\"},{\"tableId\":\"3\",\"value\":\"IPADDRESS\"}]"));
        String id = created.getJSONObject("result").get("ID").toString();
        assertTrue(ApiCall.run("GET", null, "/reports", "exportAdvancedReport", "reportID", id, "viewAs", "XLS").startsWith("PK"));
        assertTrue(ApiCall.run("GET", null, "/reports", "exportAdvancedReport", "reportID", id, "viewAs", "PDF").startsWith("%PDF"));
        // Type 13 is scheduled once per format, and each schedule is run later through runFile.
        for (String format : new String[]{"XLS", "PDF"}) {
            ApiCall.run("POST", null, "/reports", "scheduleReport", "scheduleName", "rep-adv-" + format, "reportID", id, "scheduleRepType", "13",
                    "schFreq", "Daily", "Hours", "1", "Minutes", "0", "Sendtype", "PUBLISH", "Publishto", "ops", "ReportFormatType", format);
        }
        java.util.List<String> rows = rows(runFile("rep-adv-XLS", ".xlsx"));
        // The headers come out as labels rather than column names, followed by rep-sw-1's row.
        assertTrue(rows.contains("Display Name|Device Type|IP Address") && rows.contains("Core switch|Switch|127.125.0.1"), rows.toString());
        try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.pdmodel.PDDocument.load(runFile("rep-adv-PDF", ".pdf"))) {
            String text = new org.apache.pdfbox.text.PDFTextStripper().getText(pdf);
            // The PDF text joins cells with spaces, and the key moName must not appear in it.
            assertTrue(text.contains("Display Name Device Type IP Address") && text.contains("Core switch Switch 127.125.0.1") && !text.contains("moName"), text);
        }
    }

    @Test
    void missingParameterGivesTheApiError() throws Exception
    {
        // the message of a missing parameter (5003) is sent as it is
        String missing = com.adventnet.nms.util.NmsUtil.GetString("webclient.api.parametermissing");
        // MessageFormat puts the parameter's name into the localized message. The answer is
        // compared after trim.
        assertEquals(java.text.MessageFormat.format(missing, "scheduleName"), ApiCall.run("POST", null, "/reports", "scheduleReport", "schFreq", "Daily").trim());
        assertEquals(java.text.MessageFormat.format(missing, "protocol"), ApiCall.run("GET", null, "/reports", "getServerHealthReport").trim());
    }

    /** An advanced report is stored as a custom report; a custom report's hours window is read back for its data. */
    @Test
    void customReportsAreStoredAndReadBack() throws Exception
    {
        JSONObject adv = new JSONObject(ApiCall.run("POST", null, "/reports", "createAdvancedReport", "repName", "i12 advanced", "description", "d", "moduleId", "1",
                "selectedColumns", "{\"1\":[\"DISPLAYNAME\"]}", "headerSequence", "[{\"tableId\":\"1\",\"value\":\"DISPLAYNAME\"}]"));
        // The advanced report's ID is then looked for in the CustomReport table.
        long advId = adv.getJSONObject("result").getLong("ID");
        // a custom report's definition and hours window, written as createCustomReport writes them (it needs the renderer, not here)
        com.adventnet.persistence.WritableDataObject custom = new com.adventnet.persistence.WritableDataObject();
        Row def = new Row("ReportDefinition");
        def.set("ID", 1250010L);
        def.set("NAME", "i12 custom");
        // TYPE is taken from CustomReportUtil.reportType so the definition is read as a custom
        // report.
        def.set("TYPE", CustomReportUtil.reportType);
        custom.addRow(def);
        // The same id as the definition's row, used for the window row and for the read below.
        long customId = 1250010L;
        Row window = new Row("ReportDefaultTimePeriod");
        window.set("REPORTID", customId);
        window.set("TIMEPERIOD", "Today");
        // The 8-18 window is expected to come back as start hour 8 and end hour 18.
        window.set("TIMEWINDOW", "8-18");
        custom.addRow(window);
        // DataAccess.add writes both rows in one call.
        com.adventnet.persistence.DataAccess.add(custom);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("select count(*) from CustomReport where ID = " + advId);
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
        // getCustomReportDetails loads the stored rows for id 1250010. getcustomReportParams fills
        // a new CustomReportParams from them, and getReportParams turns that into the ReportParams
        // whose time carries the hours.
        CustomReportParams read = CustomReportUtil.getInstance().getcustomReportParams(new CustomReportParams(), CustomReportUtil.getInstance().getCustomReportDetails(customId));
        ReportParams params = CustomReportUtil.getInstance().getReportParams(read);
        assertEquals(8, params.time.startHour);
        assertEquals(18, params.time.endHour);
    }
}
