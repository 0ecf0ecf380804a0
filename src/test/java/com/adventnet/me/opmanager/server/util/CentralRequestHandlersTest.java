/*
 * Drives three kinds of request that a probe receives from the Central server against the shared
 * TestServer database, then checks the rows they leave behind. Each test calls TestServer.start(),
 * sets up tables or request objects, makes the call, and reads the result back with one(). The
 * re-run archive call finishes in the background, so its results are read through waitFor().
 * waitFor() polls until the expected text appears or about ten seconds pass.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import testsupport.TestServer;

/** What a probe does with the Central server's requests: re-run of archives, interface templates, MSP module data. */
class CentralRequestHandlersTest
{
    private static final long HOUR = 3600 * 1000L;
    /**
     * Millisecond spans: HOUR is 3,600,000 and DAY is 86,400,000, so any multiple of DAY is also
     * the start of an hour.
     */
    private static final long DAY = 24 * HOUR;

    /**
     * Returns the first column of the first row as text, or null when the query gives no rows;
     * later rows are ignored.
     */
    private static String one(Statement st, String sql) throws Exception
    {
        try (ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static String waitFor(Statement st, String sql, String expected) throws Exception
    {
        String got = null;
        // Runs the query up to 100 times and sleeps 100 ms after each miss, so it waits about ten
        // seconds at most. A null result never equals the expected text, so it keeps waiting. The
        // last value read is returned, so a timeout shows up in the caller's assertEquals as the
        // actual value rather than as a hang.
        for (int i = 0; i < 100 && !expected.equals(got = one(st, sql)); i++) {
            Thread.sleep(100);
        }
        return got;
    }

    @Test
    void reRunArchiveReplacesTheSummariesOfThePeriod() throws Exception
    {
        TestServer.start();
        // 20000 days from the epoch is a day boundary, so the hour and day buckets line up with
        // it.
        long day = 20000 * DAY;
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE RRStats (POLLID BIGINT, TTIME BIGINT, VAL NUMERIC, INSTANCE VARCHAR(300))");
            st.executeUpdate("CREATE TABLE RRStats_HOURLY (POLLID BIGINT, TTIME BIGINT, VAL NUMERIC, MINVALUE NUMERIC, MAXVALUE NUMERIC, INSTANCE VARCHAR(300))");
            st.executeUpdate("CREATE TABLE RRStats_DAILY (POLLID BIGINT, TTIME BIGINT, VAL NUMERIC, MINVALUE NUMERIC, MAXVALUE NUMERIC, INSTANCE VARCHAR(300))");
            // Two raw samples fall in the first hour (10 and 30) and one in the second (4, five ms
            // after that hour starts).
            st.executeUpdate("INSERT INTO RRStats VALUES (7, " + (day + 60000) + ", 10, ''), (7, " + (day + 120000) + ", 30, ''), (7, " + (day + HOUR + 5) + ", 4, '')");
            // a stale summary of the period and one outside it
            st.executeUpdate("INSERT INTO RRStats_HOURLY VALUES (7, " + day + ", 99, 99, 99, ''), (7, " + (day - HOUR) + ", 1, 1, 1, '')");
        }
        // Hourly re-run (false) over day+1000 to day+HOUR+10. The range starts inside the first
        // hour, yet that whole hour is rebuilt: the stale 99 gives way to avg 20, min 10, max 30
        // from the samples 10 and 30.
        OpManagerDBUtil.getInstance().startReRunArchiveFromCentral(Arrays.asList("RRStats"), day + 1000, day + HOUR + 10, false);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            assertEquals("3", waitFor(st, "SELECT count(*) FROM RRStats_HOURLY", "3"));
            assertEquals("20 10 30", one(st, "SELECT round(VAL)||' '||round(MINVALUE)||' '||round(MAXVALUE) FROM RRStats_HOURLY WHERE TTIME=" + day));
            assertEquals("4", one(st, "SELECT round(VAL) FROM RRStats_HOURLY WHERE TTIME=" + (day + HOUR)));
            // The hourly row before the period is left as it was.
            assertEquals("1", one(st, "SELECT round(VAL) FROM RRStats_HOURLY WHERE TTIME=" + (day - HOUR)));
        }

        // Daily re-run (true). The expected 12 is the mean of the two hourly values 20 and 4, not
        // of the raw samples (44/3 ≈ 14.7), so the daily row is built from the hourly table filled
        // above. Min 4 and max 30 follow, and the hour before the day is not counted.
        OpManagerDBUtil.getInstance().startReRunArchiveFromCentral(Arrays.asList("RRStats"), day, day + 5, true);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            assertEquals("1", waitFor(st, "SELECT count(*) FROM RRStats_DAILY", "1"));
            assertEquals("12 4 30", one(st, "SELECT round(VAL)||' '||round(MINVALUE)||' '||round(MAXVALUE) FROM RRStats_DAILY WHERE TTIME=" + day));
        }
    }

    @Test
    void interfaceTemplateFromCentralIsAddedThenUpdated() throws Exception
    {
        TestServer.start();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("InterfaceTemplates");
        Element template = doc.createElement("Template");
        template.setAttribute("TYPEID", "9006");
        template.setAttribute("NAME", "Ethernet");
        template.setAttribute("POLLINTERVAL", "15");
        root.appendChild(template);
        // The first call passes the InterfaceTemplates root holding one Template, with an empty
        // Properties. The second passes the Template element itself, with null properties and the
        // poll interval changed from 15 to 5.
        IntfTemplatesDBUtil.getInstance().applyInterfaceTemplateToProbe(root, new Properties());
        template.setAttribute("POLLINTERVAL", "5");
        IntfTemplatesDBUtil.getInstance().applyInterfaceTemplateToProbe(template, null);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The join expects the template and its default values under TYPEID 9006, carrying the
            // interval from the second call.
            assertEquals("Ethernet 5", one(st, "SELECT it.NAME||' '||dv.POLLINTERVAL FROM InterfaceDefinitionTemplate it JOIN DefaultTemplateValues dv ON dv.TYPEID=it.TYPEID WHERE it.TYPEID=9006"));
        }
    }

    @Test
    void mspModuleListenerAppliesTheOperationOfTheData() throws Exception
    {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The table is created by the test under the same name that the Row below carries.
            st.executeUpdate("CREATE TABLE MSPSync (ID BIGINT PRIMARY KEY, NAME VARCHAR(50))");
        }
        WritableDataObject rows = new WritableDataObject();
        Row row = new Row("MSPSync");
        row.set("ID", 1L);
        row.set("NAME", "acme");
        rows.addRow(row);
        DataObject request = new DataObject();
        request.setObjectData(rows);
        // Operation type 0 with notification type 600; the assertions below expect this request to
        // store the row ID 1, NAME acme.
        request.setOperationType(0);
        request.setNotificationType(600);
        new MSPModuleListener().setRequest(request);

        // A second request carries the same rows but has no operation type set; the final count of
        // 1 shows that it adds no row.
        DataObject unknown = new DataObject();
        unknown.setObjectData(rows);
        unknown.setNotificationType(600);
        new MSPModuleListener().setRequest(unknown);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            assertEquals("acme", one(st, "SELECT NAME FROM MSPSync WHERE ID=1"));
            assertEquals("1", one(st, "SELECT count(*) FROM MSPSync"));
        }
    }
}
