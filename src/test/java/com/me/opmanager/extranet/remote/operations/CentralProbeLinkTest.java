package com.me.opmanager.extranet.remote.operations;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.GetModuleListener;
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
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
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
    private static final String PROBE = "link-probe-1";

    /** One end: the start, then commands on its input ("tcp NAME", "category NAME ID PROBE", "ws JSON"). */
    public static class End
    {
        public static void main(String[] args) throws Exception
        {
            Starter.start();
            System.out.println("STARTED");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null;) {
                String[] w = line.split(" ");
                try {
                    if (w[0].equals("tcp")) {
                        Element root = XmlParseUtil.createNewDocument().createElement("TCPServiceEvent");
                        root.setAttribute("probeID", "1");
                        root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
                        root.setAttribute("Operation", "add");
                        Element service = root.getOwnerDocument().createElement("Element");
                        service.setAttribute("serviceName", w[1]);
                        service.setAttribute("port", "19751");
                        service.setAttribute("timeOut", "5");
                        service.setAttribute("failureThreshold", "1");
                        service.setAttribute("autoDisc", "false");
                        root.appendChild(service);
                        GetModuleListener.getInstance().sendData("add", DataObjectUtil.getDataObject(root), 328, null);
                    } else if (w[0].equals("category")) {
                        DataObject data = DataObjectUtil.getDataObject(new Properties());
                        data.getUserProperties().setProperty("category", w[1]);
                        data.getUserProperties().setProperty("parentCategory", "Server");
                        data.getUserProperties().setProperty("categoryID", w[2]);
                        GetModuleListener.getInstance().sendData("add", data, 223, w[3]);
                    } else if (w[0].equals("ws")) {
                        NSProvider.getInstance().sendMessage(line.substring(3));
                    }
                } catch (Exception e) {
                    System.out.println("FAILED " + line + ": " + e);
                }
            }
            System.exit(0);
        }
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static Path conf(Path root, String db, int port, String role) throws Exception
    {
        Path conf = Files.createDirectories(root.resolve("conf"));
        for (File f : new File("conf").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), conf.resolve(f.getName()));
            }
        }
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

    private static void edit(Path file, String from, String to) throws Exception
    {
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    private static Process start(Path root) throws Exception
    {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dserver.dir=" + root, "-Dns.timeout=1", End.class.getName())
                .redirectErrorStream(true).redirectOutput(root.resolve("out.log").toFile()).start();
    }

    private static void await(String what, BooleanSupplier done) throws Exception
    {
        for (int i = 0; i < 120; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(500);
        }
        assertTrue(done.getAsBoolean(), what);
    }

    private static boolean logged(Path root, String text)
    {
        try {
            return Files.readString(root.resolve("out.log")).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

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

    @Test
    void probeAndCentralExchangeDataAndMessages() throws Exception
    {
        String centralDB = TestServer.DB + "_linkc", probeDB = TestServer.DB + "_linkp";
        int centralPort = freePort(), probePort = freePort();
        Path central = Files.createTempDirectory("opm-central"), probe = Files.createTempDirectory("opm-probe");
        edit(conf(central, centralDB, centralPort, "server.noc.InitializeCentral").resolve("serverparameters.conf"), "HTTPS_ENABLED=false", "HTTPS_ENABLED=true");
        Files.writeString(conf(probe, probeDB, probePort, "probe.InitializeProbe").resolve("nocserverdetails.xml"), "<NOCServerDetails><Details DMSID=\"" + PROBE
                + "\" NOCServerName=\"localhost\" NOCServerPort=\"" + centralPort + "\" NOCProtocol=\"https\" ProbeID=\"1\"/><CustomerDetails startID=\"1\"/></NOCServerDetails>");
        List<Process> ends = new ArrayList<>();
        try {
            ends.add(start(central));
            await("the Central started", () -> logged(central, "STARTED"));
            ends.add(start(probe));
            await("the probe started", () -> logged(probe, "STARTED"));
            sql(centralDB, "INSERT INTO ProbeAuthKey (PROBENAME, AUTHKEY) VALUES ('" + PROBE + "', 'link-key-1')");
            sql(probeDB, "INSERT INTO ExternalAuthKey (PRODUCT, KEYNAME, AUTHKEY) VALUES ('opmee', 'authKey', 'link-key-1')");
            PrintWriter toCentral = new PrintWriter(ends.get(0).getOutputStream(), true), toProbe = new PrintWriter(ends.get(1).getOutputStream(), true);

            toProbe.println("tcp tcp-link-1");
            await("the probe's TCP service on the Central", () -> has(centralDB, "select 1 from ServicesDefinition where SERVICENAME = 'tcp-link-1'"));
            toCentral.println("category cat-link-1 1975101 " + PROBE);
            await("the Central's category on the probe", () -> has(probeDB, "select 1 from CategoryDefinition where CATEGORYID = 1975101 and CATEGORYNAME = 'cat-link-1'"));

            await("both notification sessions open", () -> logged(central, "Notification session of " + PROBE + " opened") && logged(central, "NSDataProcessor onOpen"));
            toCentral.println("ws {\"clientID\":\"" + PROBE + "\",\"requestID\":\"link-1\",\"method\":\"GET\",\"uri\":\"/servlet/MobileNativeLogin\",\"params\":{\"operationName\":\"getDomainList\"}}");
            await("the probe's answer on the Central", () -> logged(central, "\"requestID\":\"link-1\"") && logged(central, "\"clientID\":\"" + PROBE + "\""));
        } finally {
            for (Process p : ends) {
                p.destroyForcibly().waitFor();
            }
        }
    }
}
