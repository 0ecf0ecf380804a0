/*
 * Runs the probe health checker on a started server and captures the mail it sends through an
 * in-process SMTP server. Mail settings point at that server's allocated port. Two users with
 * contact addresses are inserted, and three probes are added, last updated now, two days and a
 * minute ago, and eight days and a minute ago. The Central flag is set only for the run; finally
 * restores it and stops the SMTP server. The test waits for two probe mails, then checks
 * recipients and subjects.
 */
package com.me.opmanager.itomee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.ApiCall;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

import testsupport.TestServer;

// The Central's probe health check: a probe out of contact for 2 days gets the attention mail, one for 8 days the
// critical (shut down) mail, one seen just now none; the mails go to the administrators.
class ProbeHealthCheckerTest
{
    /**
     * Builds a probe whose display name is its name plus "-display", which is what the subject
     * assertions look for; the ID and last update time travel as string properties, and the add
     * must succeed.
     */
    private static void addProbe(TopoAPI topo, long id, String name, long lastUpdateTime) throws Exception
    {
        RegionalServerInfo probe = new RegionalServerInfo();
        probe.setName(name);
        probe.setDisplayName(name + "-display");
        Properties p = new Properties();
        p.setProperty("startID", String.valueOf(id));
        p.setProperty("lastUpdateTime", String.valueOf(lastUpdateTime));
        probe.setProperties(p);
        assertTrue(topo.addObject(probe));
    }

    @Test
    void probesOutOfContactAreMailedByTheirDays() throws Exception
    {
        TestServer.start();
        // Thread-safe list, because the SMTP server's delivery thread appends while the test
        // thread streams over it.
        List<String> mails = new CopyOnWriteArrayList<String>();
        // Port 0 lets the OS pick a free port, read back later through getPortAllocated; binding
        // to loopback keeps the listener local, and every recipient is accepted.
        SMTPServer smtp = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()).simpleMessageListener(new SimpleMessageListener() {
            public boolean accept(String from, String to) { return true; }
            public void deliver(String from, String to, InputStream data) throws java.io.IOException
            {
                // Stores recipient then body, undoing quoted-printable soft line breaks and folded
                // header lines so a subject or phrase split across lines still matches contains().
                mails.add(to + "\n" + new String(data.readAllBytes(), StandardCharsets.UTF_8).replace("=\r\n", "").replace("\r\n ", " "));
            }
        }).build();
        smtp.start();
        ApiCall.runMultipart("POST", "/v2", "/admin", "ConfigureMailServerSettings", "mailservername", "127.0.0.1", "mailserverport", String.valueOf(smtp.getPortAllocated()),
                "emailid", "admin@example.com", "fromemailid", "opm@example.com", "timeout", "10", "mailpassword", "");
        boolean wasCentral = NmsUtil.isCentral;
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The two users differ only in ROLE_ID and address; the assertion below expects mail
            // only at the first one's address.
            st.executeUpdate("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1850001, 'rest8admin'), (1850002, 'rest8oper')");
            st.executeUpdate("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1850001, 1850001, 'rest8admin'), (1850002, 1850002, 'rest8oper')");
            st.executeUpdate("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_ID) VALUES (1850001, 1850001, 1), (1850002, 1850002, 1)");
            st.executeUpdate("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1850001, 2), (1850002, 3)");
            st.executeUpdate("INSERT INTO ContactDetails (USERID, EMAILID) VALUES (1850001, 'rest8-admin@example.com'), (1850002, 'rest8-oper@example.com')");
            // Milliseconds in a day, 86,400,000; each stale probe is backdated a further 60,000 ms
            // so its age lies past the whole-day mark rather than on it.
            long day = 24L * 3600 * 1000;
            TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            addProbe(topo, 1850001, "rest8-probe-ok", System.currentTimeMillis());
            addProbe(topo, 1850002, "rest8-probe-2d", System.currentTimeMillis() - 2 * day - 60000);
            addProbe(topo, 1850003, "rest8-probe-8d", System.currentTimeMillis() - 8 * day - 60000);
            // Reloads cached data so the checker sees the probes just added.
            OpmeeHandler.getInstance().reInitializeCache();
            NmsUtil.isCentral = true;

            new ProbeHealthChecker().startProbeHealthCheckerThread();
            // Waits at most 100 × 100 ms = 10 s for two mails naming a test probe; the filter
            // ignores mail about anything else.
            for (int i = 0; i < 100 && mails.stream().filter(m -> m.contains("rest8-probe")).count() < 2; i++) {
                Thread.sleep(100);
            }
            // An extra half second, so that any third mail, such as one for the probe seen just
            // now, would arrive and fail the count of two.
            Thread.sleep(500);
            List<String> ours = mails.stream().filter(m -> m.contains("rest8-probe")).collect(Collectors.toList());
            assertEquals(2, ours.size(), ours.toString());
            assertTrue(ours.stream().allMatch(m -> m.startsWith("rest8-admin@example.com")), "administrators only");
            String attention = ours.stream().filter(m -> m.contains("rest8-probe-2d")).findFirst().orElse("");
            assertTrue(attention.contains("Subject: Attention: probe rest8-probe-2d-display") && attention.contains("(2 days)") && attention.contains("another 5 days"), attention);
            String critical = ours.stream().filter(m -> m.contains("rest8-probe-8d")).findFirst().orElse("");
            assertTrue(critical.contains("Subject: Critical: probe rest8-probe-8d-display shut down"), critical);
        } finally {
            NmsUtil.isCentral = wasCentral;
            smtp.stop();
        }
    }
}
