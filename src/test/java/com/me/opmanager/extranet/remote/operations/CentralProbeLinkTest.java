/*
 * Coordinates two child JVMs, each running End, through files, standard input and their databases.
 * The test writes each end's conf directory and drops its database, starts the process, and sends
 * one-line commands through its stdin. It then waits on text in the process's out.log or on rows
 * in its database. Order matters: the Central must be up, holding the probe's key and a first
 * user, before the probe starts. The probe's key row can be inserted only after its schema exists,
 * while its first start is still waiting. The finally block kills every started process, whatever
 * the outcome.
 */
package com.me.opmanager.extranet.remote.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOAtStartup;
import com.adventnet.me.opmanager.server.api.ApiCall;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.mfw.Starter;
import com.calvodex.server.websocket.NSProvider;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import testsupport.TestServer;

/**
 * Two servers started as the start starts them, each in its own JVM on its own database and port: a Central (https)
 * and a probe pointed at it. The probe's TCP service reaches the Central's NocModuleListener, the Central's category
 * reaches the probe's RegionalModuleListener, and over the notification link a request of the Central is run by the
 * probe and its answer comes back to the Central.
 */
class CentralProbeLinkTest
{
    /**
     * The probe's name. It is written as DMSID in the probe's conf, stored with its key on the
     * Central, used as clientID in the notification request, and looked for in the Central's log
     * and probe list.
     */
    private static final String PROBE = "link-probe-1";

    /** One end: the start, then commands on its input ("tcp NAME", "category NAME ID PROBE", "ws JSON", "probes", "user NAME OPT PROBES", "localuser NAME", "userdo", "userupdate NAME"). */
    public static class End
    {
        /**
         * Starts the server, prints STARTED for the test to wait on, then runs one command per
         * input line until stdin closes. An unknown first word does nothing.
         */
        public static void main(String[] args) throws Exception
        {
            Starter.start();
            System.out.println("STARTED");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null;) {
                // Commands are split on single spaces. The ws command instead takes everything
                // after its first three characters, so its JSON may contain spaces.
                String[] w = line.split(" ");
                try {
                    // tcp NAME builds an add TCPServiceEvent for probe 1 with one service element.
                    // Only the service name comes from the command; port, timeout, threshold and
                    // autoDisc are fixed.
                    if (w[0].equals("tcp")) {
                        Element root = XmlParseUtil.createNewDocument().createElement("TCPServiceEvent");
                        root.setAttribute("probeID", "1");
                        // The region id comes from this end's own link settings.
                        root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
                        root.setAttribute("Operation", "add");
                        Element service = root.getOwnerDocument().createElement("Element");
                        service.setAttribute("serviceName", w[1]);
                        service.setAttribute("port", "19751");
                        service.setAttribute("timeOut", "5");
                        service.setAttribute("failureThreshold", "1");
                        service.setAttribute("autoDisc", "false");
                        root.appendChild(service);
                        // The XML element is wrapped as a DataObject and sent with no target
                        // argument.
                        GetModuleListener.getInstance().sendData("add", DataObjectUtil.getDataObject(root), 328, null);
                    } else if (w[0].equals("category")) {
                        DataObject data = DataObjectUtil.getDataObject(new Properties());
                        data.getUserProperties().setProperty("category", w[1]);
                        data.getUserProperties().setProperty("parentCategory", "Server");
                        data.getUserProperties().setProperty("categoryID", w[2]);
                        GetModuleListener.getInstance().sendData("add", data, 223, w[3]);
                    } else if (w[0].equals("ws")) {
                        // Drops the "ws " prefix and sends the rest as the message.
                        NSProvider.getInstance().sendMessage(line.substring(3));
                    } else if (w[0].equals("probes")) {
                        // Prints the probe list behind a PROBES marker, so the test can find it in
                        // out.log.
                        System.out.println("PROBES " + ApiCall.run("GET", null, "/enterprise", "listProbes"));
                    } else if (w[0].equals("user") || w[0].equals("localuser")) {
                        // addUser behind its licence and edition checks: the user made and stored (with its time zone and
                        // modules), then sent to the probes
                        Properties user = new Properties();
                        // Every user gets the same password, which signIn uses, local
                        // authentication and the Operator role.
                        user.setProperty("userName", w[1]);
                        user.setProperty("password", "Link@test12345");
                        user.setProperty("authMeth", "local");
                        user.put("group", AuthUtil.getRoleId("Operator"));
                        com.adventnet.persistence.DataObject obj = MickeyLiteUtil.constructAddUserDO(user);
                        // Adds the module map and a time zone row to the same data object before
                        // the account is created from it, so all of them are stored by one
                        // createUserAccount call.
                        obj.append(UserUtil.getInstance().updateUserModuleMap(obj.getFirstValue("AaaUser", "USER_ID"), UserUtil.getInstance().getModuleMap(null)));
                        com.adventnet.persistence.Row zone = new com.adventnet.persistence.Row("User_TZone");
                        zone.set("USER_ID", obj.getFirstValue("AaaUser", "USER_ID"));
                        obj.addRow(zone);
                        AuthUtil.createUserAccount(obj);
                        // localuser ends after storing. user goes on to send the user to the
                        // probes.
                        if (w[0].equals("localuser")) {
                            continue;
                        }
                        Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("userDO", UserUtil.getInstance().getUserDOForProbes(obj, (Long) obj.getFirstValue("AaaUser", "USER_ID")));
                        Properties userProps = new Properties();
                        // The third word is parsed as an integer login option, and the fourth is
                        // split on commas: "2,1" gives the list [2, 1], and "-" gives ["-"].
                        userProps.put("probeLoginOpt", Integer.parseInt(w[2]));
                        userProps.put("selectedProbes", List.of(w[3].split(",")));
                        dataMap.put("userProps", userProps);
                        // Sends the probe form of the user together with these properties as an
                        // ADD.
                        GetModuleListener.getInstance().sendData("ADD", dataMap, 400, null, 1);
                    } else if (w[0].equals("userdo")) {
                        // a probe's first start in the edition that asks for the Central's users, behind that licence check
                        DownloadUserMgmntDOAtStartup.getInstance().populateDOFromCS();
                        System.out.println("USERDO stored");
                    } else if (w[0].equals("userupdate")) {
                        // updateUserConfiguration behind its checks: the user's new role and contact sent to the probes
                        Map<String, Object> userMap = new HashMap<>(), dataMap = new HashMap<>();
                        userMap.put("userId", MickeyLiteUtil.getUserId(w[1], null));
                        userMap.put("userName", w[1]);
                        userMap.put("group", AuthUtil.getRoleId("Administrator"));
                        Properties contact = new Properties();
                        contact.setProperty("emailId", w[1] + "@example.com");
                        dataMap.put("userMap", userMap);
                        dataMap.put("contactProps", contact);
                        GetModuleListener.getInstance().sendData("UPDATE", dataMap, 400, null, 1);
                    }
                } catch (Exception e) {
                    // A failing command is written to the log and the loop keeps reading. A
                    // failure therefore shows up in the test only as a wait that runs out, with
                    // the cause in out.log.
                    System.out.println("FAILED " + line + ": " + e);
                }
            }
            // Exits explicitly once stdin ends, which ends the JVM even if other threads are still
            // running.
            System.exit(0);
        }
    }

    /**
     * Binds port 0 to learn a free port, then closes the socket so the child server can bind that
     * port.
     */
    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Builds ROOT/conf from the project's conf files. It then rewrites the database name, the web
     * port in serverparameters.conf and server.xml, the SPPComm read interval from 30 to 1, and
     * the server role class in NmsInterfaces.conf. The end's database is dropped so each run
     * starts on a new one.
     */
    private static Path conf(Path root, String db, int port, String role) throws Exception
    {
        Path conf = Files.createDirectories(root.resolve("conf"));
        for (File f : new File("conf").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), conf.resolve(f.getName()));
            }
        }
        // The loop above copies only top-level files, so ncm/startup.properties is copied on its
        // own.
        Files.createDirectories(conf.resolve("ncm"));
        Files.copy(Path.of("conf/ncm/startup.properties"), conf.resolve("ncm/startup.properties"));
        edit(conf.resolve("database_params.conf"), "5432/opmanager", "5432/" + db);
        edit(conf.resolve("serverparameters.conf"), "WEBSERVER_PORT=8060", "WEBSERVER_PORT=" + port);
        edit(conf.resolve("server.xml"), "port=\"8060\"", "port=\"" + port + "\"");
        edit(conf.resolve("SPPComm.xml"), "ReadInterval=\"30\"", "ReadInterval=\"1\"");
        Files.writeString(conf.resolve("NmsInterfaces.conf"), "serverRole=com.me.opmanager.extranet.remote.operations." + role + "\n");
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", null); Statement st = c.createStatement()) {
            st.executeUpdate("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
        }
        return conf;
    }

    /**
     * Replaces every occurrence as plain text. If the pattern is missing, the file is written back
     * unchanged without an error.
     */
    private static void edit(Path file, String from, String to) throws Exception
    {
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    private static Process start(Path root) throws Exception
    {
        // Runs End with this JVM's class path, server.dir set to ROOT and ns.timeout set to 1.
        // Output and errors go to ROOT/out.log, which logged() reads.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dserver.dir=" + root, "-Dns.timeout=1", End.class.getName())
                .redirectErrorStream(true).redirectOutput(root.resolve("out.log").toFile()).start();
    }

    private static void await(String what, BooleanSupplier done) throws Exception
    {
        // Polls up to 120 times at 500 ms, about a minute, then asserts once more so the failure
        // message names the wait.
        for (int i = 0; i < 120; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(500);
        }
        assertTrue(done.getAsBoolean(), what);
    }

    /**
     * Reports false, not an error, while out.log does not exist yet or cannot be read.
     */
    private static boolean logged(Path root, String text)
    {
        try {
            return Files.readString(root.resolve("out.log")).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the query returns at least one row. Errors such as a database or table that does
     * not exist yet count as false, so waits keep polling.
     */
    private static boolean has(String db, String sql)
    {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", null)) {
            return c.createStatement().executeQuery(sql).next();
        } catch (Exception e) {
            return false;
        }
    }

    private static void sql(String db, String sql) throws Exception
    {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", null)) {
            c.createStatement().executeUpdate(sql);
        }
    }

    /** Signs in on the server's form; its answer. */
    private static String signIn(int port, String name, String password) throws Exception
    {
        // Posts the login form to the end's plain HTTP port. A 200 answer returns the page body;
        // any other code returns its number as text, such as "401".
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/j_security_check").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("j_username=" + name + "&j_password=" + password).getBytes());
        return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes()) : String.valueOf(c.getResponseCode());
    }

    @Test
    void probeAndCentralExchangeDataAndMessages() throws Exception
    {
        // Both database names extend the shared test database name, with _linkc for the Central
        // and _linkp for the probe.
        String centralDB = TestServer.DB + "_linkc", probeDB = TestServer.DB + "_linkp";
        int centralPort = freePort(), probePort = freePort();
        Path central = Files.createTempDirectory("opm-central"), probe = Files.createTempDirectory("opm-probe");
        // The Central's conf is switched to HTTPS. The probe's nocserverdetails.xml names https,
        // the Central's port and ProbeID 1, so the probe talks to the Central over HTTPS.
        edit(conf(central, centralDB, centralPort, "server.noc.InitializeCentral").resolve("serverparameters.conf"), "HTTPS_ENABLED=false", "HTTPS_ENABLED=true");
        Files.writeString(conf(probe, probeDB, probePort, "probe.InitializeProbe").resolve("nocserverdetails.xml"), "<NOCServerDetails><Details DMSID=\"" + PROBE
                + "\" NOCServerName=\"localhost\" NOCServerPort=\"" + centralPort + "\" NOCProtocol=\"https\" ProbeID=\"1\"/><CustomerDetails startID=\"1\"/></NOCServerDetails>");
        List<Process> ends = new ArrayList<>();
        try {
            ends.add(start(central));
            // The Central must print STARTED before anything is written to its tables.
            await("the Central started", () -> logged(central, "STARTED"));
            // Stores the key under the probe's name. The probe's ExternalAuthKey row below holds
            // the same value.
            sql(centralDB, "INSERT INTO ProbeAuthKey (PROBENAME, AUTHKEY) VALUES ('" + PROBE + "', 'link-key-1')");
            PrintWriter toCentral = new PrintWriter(ends.get(0).getOutputStream(), true);
            // localuser stores the user only on the Central, before any probe exists.
            toCentral.println("localuser link-user-0");
            await("the Central's first user", () -> has(centralDB, "select 1 from AaaLogin where NAME = 'link-user-0'"));
            // The probe is started only after the Central's first user exists.
            ends.add(start(probe));
            // the probe's first start (its database new) waits for the Central's configuration, so for its key
            await("the probe's schema", () -> has(probeDB, "select 1 from pg_tables where tablename = 'admodulemapping'"));
            // This can be inserted only after the probe's schema exists and before its first start
            // finishes.
            sql(probeDB, "INSERT INTO ExternalAuthKey (PRODUCT, KEYNAME, AUTHKEY) VALUES ('opmee', 'authKey', 'link-key-1')");
            await("the probe started", () -> logged(probe, "STARTED"));
            PrintWriter toProbe = new PrintWriter(ends.get(1).getOutputStream(), true);
            // the Central's users (module 3010) stored on the probe: its own admin kept as it was, the Central's admin (its ids
            // held here by that admin) and user added
            toProbe.println("userdo");
            // The command prints its marker only on success, so the wait passes only if the
            // download ran through.
            await("the Central's users on the probe", () -> logged(probe, "USERDO stored"));
            // All four checks must hold together. The Central's users carry the CENTRAL_USER
            // property, while the probe's own admin, login id 1, keeps its name and has no such
            // property.
            assertTrue(has(probeDB, "select 1 from AaaLogin l join AaaUserProperty p on p.USER_ID = l.USER_ID where l.NAME = 'link-user-0' and p.PROP_NAME = 'CENTRAL_USER'")
                    && has(probeDB, "select 1 from AaaLogin l join AaaUserProperty p on p.USER_ID = l.USER_ID where l.NAME = 'admin_noc' and p.PROP_NAME = 'CENTRAL_USER'")
                    && has(probeDB, "select 1 from AaaLogin where LOGIN_ID = 1 and NAME = 'admin'")
                    && !has(probeDB, "select 1 from AaaUserProperty where USER_ID = 1 and PROP_NAME = 'CENTRAL_USER'"));
            // the Central allowed none of them on the probe: they are expired there and refused
            assertEquals("401", signIn(probePort, "link-user-0", "Link@test12345"));
            // its first start ran to the end of MickeyInit's first-start part (the probe's conf list, absent here)
            assertTrue(logged(probe, "MickeyInit ran, initialized=true") && logged(probe, "conf-files-probe.xml"));
            // the Central took the probe on: its ID, its web server's address and its last contact, stamped at each exchange
            await("the probe on the Central", () -> has(centralDB, "select 1 from RegionalServerInfo rsi join ManagedObject mo on mo.NAME = rsi.NAME where rsi.NAME = '" + PROBE
                    + "' and rsi.STARTID = 1 and rsi.NATPORT = " + probePort + " and mo.TYPE = 'Region'"));
            // Moves every last-contact stamp back three days, 3 × 86,400,000 = 259,200,000 ms. The
            // next wait passes only once a later exchange stamps a time within the last minute.
            sql(centralDB, "UPDATE RegionalServerInfo SET LASTUPDATETIME = LASTUPDATETIME - 3 * 86400000");
            await("the probe's last contact stamped", () -> has(centralDB, "select 1 from RegionalServerInfo where LASTUPDATETIME > " + (System.currentTimeMillis() - 60000)));

            // tcp runs on the probe, and its service must appear in the Central's
            // ServicesDefinition.
            toProbe.println("tcp tcp-link-1");
            await("the probe's TCP service on the Central", () -> has(centralDB, "select 1 from ServicesDefinition where SERVICENAME = 'tcp-link-1'"));
            // category runs on the Central with id 1975101 and the probe as target, and must
            // appear in the probe's CategoryDefinition.
            toCentral.println("category cat-link-1 1975101 " + PROBE);
            await("the Central's category on the probe", () -> has(probeDB, "select 1 from CategoryDefinition where CATEGORYID = 1975101 and CATEGORYNAME = 'cat-link-1'"));

            // Both log lines must appear on the Central before a request is sent over the link.
            await("both notification sessions open", () -> logged(central, "Notification session of " + PROBE + " opened") && logged(central, "NSDataProcessor onOpen"));
            // A GET for the getDomainList operation addressed to the probe by clientID, with
            // requestID link-1. Its answer is recognised in the Central's log by both ids.
            toCentral.println("ws {\"clientID\":\"" + PROBE + "\",\"requestID\":\"link-1\",\"method\":\"GET\",\"uri\":\"/servlet/MobileNativeLogin\",\"params\":{\"operationName\":\"getDomainList\"}}");
            await("the probe's answer on the Central", () -> logged(central, "\"requestID\":\"link-1\"") && logged(central, "\"clientID\":\"" + PROBE + "\""));
            // The probe list is printed as JSON, so the wait looks for the array start and the
            // probe's NAME field.
            toCentral.println("probes");
            await("the probe in the Central's probe list", () -> logged(central, "PROBES [{") && logged(central, "\"NAME\":\"" + PROBE + "\""));
            // Login option -1 and the probe list "-". The wait only needs the login row to appear
            // on the probe.
            toCentral.println("user link-user-1 -1 -");
            await("the Central's user on the probe", () -> has(probeDB, "select 1 from AaaLogin where NAME = 'link-user-1'"));
            // the probe adds a user of its own, then the Central one whose ids that user holds on the probe: who signs in on
            // the Central signs in on the probe
            toProbe.println("localuser link-user-2");
            await("the probe's own user", () -> has(probeDB, "select 1 from AaaLogin where NAME = 'link-user-2'"));
            // link-user-3 has option 1 and probes 2 and 1, and this probe's ProbeID is 1, so it is
            // the user expected to sign in below.
            toCentral.println("user link-user-3 1 2,1");
            // then users the Central allows on other probes only, or on none: expired here and refused
            toCentral.println("user link-user-4 1 2");
            toCentral.println("user link-user-5 0 1");
            // HAVING count(*) = 3 lets the wait pass only when all three users have a
            // LOGIN_ALLOWED row on the probe.
            await("the Central's next users on the probe", () -> has(probeDB, "select 1 from AaaLogin l join AaaUserProperty p on p.USER_ID = l.USER_ID where l.NAME in ('link-user-3', 'link-user-4', 'link-user-5')"
                    + " and p.PROP_NAME = 'LOGIN_ALLOWED' having count(*) = 3"));
            // An allowed user's sign-in answers 200 with the body "signed in".
            assertEquals("signed in", signIn(probePort, "link-user-3", "Link@test12345"));
            assertEquals("401", signIn(probePort, "link-user-4", "Link@test12345"));
            assertEquals("401", signIn(probePort, "link-user-5", "Link@test12345"));
            // Updates link-user-1, who was sent to the probe earlier with option -1.
            toCentral.println("userupdate link-user-1");
            // The join requires both the new e-mail address and the Administrator role for the
            // same user on the probe.
            await("the user's change on the probe", () -> has(probeDB, "select 1 from ContactDetails cd join AaaLogin l on l.USER_ID = cd.USERID join AaaAccount a on a.LOGIN_ID = l.LOGIN_ID"
                    + " join AaaAuthorizedRole ar on ar.ACCOUNT_ID = a.ACCOUNT_ID join AaaRole r on r.ROLE_ID = ar.ROLE_ID where l.NAME = 'link-user-1' and cd.EMAILID = 'link-user-1@example.com' and r.NAME = 'Administrator'"));
        } finally {
            for (Process p : ends) {
                // Kills each started end and waits for it to exit, including when an assert or
                // wait failed.
                p.destroyForcibly().waitFor();
            }
        }
    }
}
