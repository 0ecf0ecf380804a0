// Stand-in for the host framework's server start: it does the host's part and no more. It reads conf/,
// connects the database through the program's DBParamsParser, applies conf/schema.sql, runs the persistence
// pre-processor and the start-up hooks (the licence check stays in force), loads the stored mail servers, registers the host APIs and the program's listeners
// from conf/registrations.conf, runs each process of conf/processes.conf through callMain, starts the
// scheduled tasks and serves conf/web.xml on embedded Tomcat (over TLS when HTTPS_ENABLED is true); when the server
// stops, it stops each process it ran (shutDown).
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.opm.util.DBParamsParser;
import com.zoho.mickey.startup.ServerStartupHooks;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.websocket.server.ServerContainer;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.apache.tomcat.websocket.server.WsSci;

public class Starter
{
    private static final Logger LOG = Logger.getLogger("Starter");
    private static Tomcat tomcat;
    // The database was created by this start (a new install): a process argument FRESH is then true, else false.
    private static boolean freshDatabase;

    public static void main(String[] args) throws Exception
    {
        // When the server stops, the host stops each process it ran.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Object process : NmsUtil.runProcessModules) {
                try {
                    ((RunProcessInterface) process).shutDown();
                } catch (Throwable e) {
                    LOG.log(Level.WARNING, "Process " + process.getClass().getName() + " did not stop", e);
                }
            }
        }));
        start();
        tomcat.getServer().await();
    }

    public static synchronized int start() throws Exception
    {
        NmsUtil.webNMSModulesStarted = false;
        NmsUtil.readServerParams();
        loadSystemProperties();
        connectDatabase();
        applySchema(new File(PureUtils.confDir, "schema.sql"));
        List<String[]> registrations = read("registrations.conf");
        for (String[] entry : registrations) {
            if (entry[0].equals("preprocessor")) {
                preprocess(entry[1]);
            }
        }
        ServerStartupHooks hooks = (ServerStartupHooks) instance("com.me.opmanager.server.license.ITOMServerStartupHooks");
        hooks.preStartServer();
        NmsUtil.schemaLoaded = true;
        NmsUtil.loadMailServerSettings();
        List<String[]> websockets = new ArrayList<>();
        List<String[]> calls = new ArrayList<>();
        for (String[] entry : registrations) {
            if (entry[0].equals("api")) {
                register(entry);
            }
        }
        // The host's own modules (the APIs above) are up: the program's listeners and processes may now wait on them.
        NmsUtil.webNMSModulesStarted = true;
        for (String[] entry : registrations) {
            if (entry[0].equals("websocket")) {
                websockets.add(entry);
            } else if (entry[0].equals("call")) {
                calls.add(entry);
            } else if (!entry[0].equals("preprocessor") && !entry[0].equals("api")) {
                register(entry);
            }
        }
        for (String[] entry : read("processes.conf")) {
            runProcess(entry);
        }
        for (String[] entry : calls) {
            register(entry);
        }
        int port = startWebServer(websockets);
        hooks.postStartServer();
        LOG.info("Server started on port " + port);
        return port;
    }

    // The host's system properties (conf/system_properties.conf) and server.home, for tools run outside the server.
    public static void loadSystemProperties() throws Exception
    {
        File file = new File(FileConstants.SYSTEM_PROPERTIES);
        if (file.exists()) {
            java.util.Properties props = new java.util.Properties();
            try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                props.load(in);
            }
            for (String name : props.stringPropertyNames()) {
                System.setProperty(name, props.getProperty(name));
            }
        }
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", PureUtils.rootDir);
        }
        // The host's install keeps its cache settings in classes/cachelib under the root: conf/ehcache.xml goes there when none is.
        File cacheSettings = new File(PureUtils.rootDir, "classes" + File.separator + "cachelib" + File.separator + "ehcache.xml");
        if (!cacheSettings.exists() && new File(PureUtils.confDir, "ehcache.xml").exists()) {
            cacheSettings.getParentFile().mkdirs();
            Files.copy(new File(PureUtils.confDir, "ehcache.xml").toPath(), cacheSettings.toPath());
        }
        // The install's folder of the users' pictures (a folder a user).
        new File(PureUtils.rootDir, "users").mkdirs();
        // The export browser is an outside program: its stand-in and settings (stubs/Export, from the working directory) go
        // where the reports look for them, under Export/ of the root, where not there yet.
        java.nio.file.Path standIns = new File("stubs", "Export").toPath();
        if (Files.isDirectory(standIns)) {
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(standIns)) {
                for (java.nio.file.Path from : (Iterable<java.nio.file.Path>) files.filter(Files::isRegularFile)::iterator) {
                    File to = new File(PureUtils.rootDir, "Export" + File.separator + standIns.relativize(from));
                    if (!to.exists()) {
                        to.getParentFile().mkdirs();
                        Files.copy(from, to.toPath());
                        to.setExecutable(Files.isExecutable(from));
                    }
                }
            }
        }
    }

    static void connectDatabase() throws Exception
    {
        DBParamsParser params = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
        String url = params.getURL();
        String db = params.getDBName();
        String admin = url.substring(0, url.lastIndexOf('/') + 1) + "postgres";
        try (Connection c = DriverManager.getConnection(admin, params.getUserName(), params.getPassword());
             Statement st = c.createStatement()) {
            if (!st.executeQuery("SELECT 1 FROM pg_database WHERE datname = '" + db.replace("'", "''") + "'").next()) {
                st.executeUpdate("CREATE DATABASE " + db);
                freshDatabase = true;
            }
        }
        RelationalAPI.configure(url, params.getUserName(), params.getPassword());
        LOG.info("Database " + url + " connected");
    }

    static void applySchema(File schema) throws Exception
    {
        String sql = new String(Files.readAllBytes(schema.toPath()), "UTF-8").replaceAll("(?m)^--.*$", "");
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            for (String stmt : sql.split(";\\s*\\n")) {
                if (!stmt.trim().isEmpty()) {
                    st.execute(stmt);
                }
            }
        }
    }

    private static List<String[]> read(String name) throws Exception
    {
        List<String[]> entries = new ArrayList<>();
        File file = new File(PureUtils.confDir, name);
        for (String line : Files.readAllLines(file.toPath())) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                entries.add(line.split("\\s+"));
            }
        }
        return entries;
    }

    static Object instance(String className) throws Exception
    {
        Class<?> cls = Class.forName(className);
        try {
            return cls.getMethod("getInstance").invoke(null);
        } catch (NoSuchMethodException e) {
            return cls.getDeclaredConstructor().newInstance();
        }
    }

    // "api NAME CLASS" makes a host API; "NAME METHOD CLASS" hands an instance of CLASS to that API's METHOD;
    // "task CLASS DELAY_SECONDS PERIOD_SECONDS" runs a Runnable on the host scheduler; "call CLASS METHOD" runs a
    // no-argument start-up method of the program (static, or on CLASS's getInstance()/new instance), after the processes.
    private static void register(String[] entry)
    {
        try {
            if (entry[0].equals("api")) {
                NmsUtil.setAPI(entry[1], instance(entry[2]));
            } else if (entry[0].equals("scheduler")) {
                // "scheduler NAME THREADS": a named host scheduler the program hands tasks to
                Scheduler.createScheduler(entry[1], Integer.parseInt(entry[2])).start();
            } else if (entry[0].equals("new")) {
                // "new CLASS": a program class whose constructor registers its own listeners
                instance(entry[1]);
            } else if (entry[0].equals("thread")) {
                // "thread CLASS": a Runnable of the program that loops for the server's life, on its own thread
                Thread t = new Thread((Runnable) instance(entry[1]), entry[1]);
                t.setDaemon(true);
                t.start();
            } else if (entry[0].equals("task")) {
                schedule((Runnable) instance(entry[1]), Long.parseLong(entry[2]) * 1000, Long.parseLong(entry[3]) * 1000);
            } else if (entry[0].equals("call")) {
                // "call CLASS METHOD": a start-up method of the program, static or on CLASS's instance
                Method m = Class.forName(entry[1]).getMethod(entry[2]);
                m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : instance(entry[1]));
            } else {
                Object api = NmsUtil.getAPI(entry[0]);
                Object impl = instance(entry[2]);
                for (Method m : api.getClass().getMethods()) {
                    if (m.getName().equals(entry[1]) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(impl)) {
                        m.invoke(api, impl);
                        LOG.info("Registered " + entry[2] + " with " + entry[0] + "." + entry[1]);
                        return;
                    }
                }
                throw new NoSuchMethodException(entry[0] + "." + entry[1]);
            }
        } catch (Throwable e) {
            LOG.log(Level.WARNING, "Cannot register " + String.join(" ", entry), e);
        }
    }

    // "preprocessor CLASS": the program's persistence pre-processor, run once the database is connected.
    private static void preprocess(String className)
    {
        try {
            ((com.adventnet.persistence.PersistencePreprocessor) instance(className)).initialize();
            LOG.info("Ran the persistence pre-processor " + className);
        } catch (Throwable e) {
            LOG.log(Level.WARNING, "Cannot run the persistence pre-processor " + className, e);
        }
    }

    private static void schedule(Runnable task, long delay, long period)
    {
        Scheduler sch = Scheduler.createScheduler("ServerTasks", 2);
        sch.scheduleTask(new Runnable() {
            public void run()
            {
                try {
                    task.run();
                } finally {
                    if (period > 0) {
                        sch.scheduleTask(this, System.currentTimeMillis() + period);
                    }
                }
            }
        }, System.currentTimeMillis() + delay);
        sch.start();
    }

    private static void runProcess(String[] entry)
    {
        String[] args = new String[entry.length - 1];
        System.arraycopy(entry, 1, args, 0, args.length);
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].equals("FRESH") ? String.valueOf(freshDatabase) : args[i];
        }
        try {
            RunProcessInterface process = (RunProcessInterface) Class.forName(entry[0]).getDeclaredConstructor().newInstance();
            process.callMain(args);
            NmsUtil.runProcessModules.add(process);
            LOG.info("Process " + entry[0] + " ran, initialized=" + process.isInitialized());
        } catch (Throwable e) {
            LOG.log(Level.WARNING, "Process " + entry[0] + " failed", e);
        }
    }

    private static int startWebServer(List<String[]> websockets) throws Exception
    {
        tomcat = new Tomcat();
        File base = Files.createTempDirectory("opm-tomcat").toFile();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(Integer.parseInt(System.getProperty("opm.web.port", NmsUtil.getWebServerPort())));
        if (NmsUtil.isHttpsEnabled()) {
            serveTls(tomcat.getConnector());
        }
        tomcat.getConnector();
        // The program's error report valve answers the security layer's refusals on the host.
        ((org.apache.catalina.core.StandardHost) tomcat.getHost()).setErrorReportValveClass("com.adventnet.me.opmanager.server.util.CustomErrorReportValve");
        tomcat.setAddDefaultWebXmlToWebapp(false);
        File docBase = new File(PureUtils.rootDir, "webclient");
        docBase.mkdirs();
        Context ctx = tomcat.addWebapp("", docBase.getAbsolutePath());
        ctx.setAltDDName(new File(PureUtils.confDir, "web.xml").getAbsolutePath());
        ctx.setParentClassLoader(Starter.class.getClassLoader());
        ((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
        // One websocket container: the class path's own WsSci would replace the one the endpoints are added to.
        ctx.setContainerSciFilter(WsSci.class.getName());
        ctx.addServletContainerInitializer(new WsSci(), null);
        ctx.addServletContainerInitializer((classes, sc) -> {
            ServerContainer container = (ServerContainer) sc.getAttribute(ServerContainer.class.getName());
            // Tomcat's websocket filter runs only on a request some servlet is mapped to: the host's default servlet.
            sc.addServlet("default", org.apache.catalina.servlets.DefaultServlet.class).addMapping("/");
            for (String[] ws : websockets) {
                try {
                    container.addEndpoint(Class.forName(ws[1]));
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Cannot deploy websocket " + ws[1], e);
                }
            }
        }, null);
        tomcat.start();
        return tomcat.getConnector().getLocalPort();
    }

    // HTTPS_ENABLED=true: the web port is served over TLS with the server's keystore (conf/OpManager/keystore), which the
    // program makes self-signed when there is none.
    private static void serveTls(org.apache.catalina.connector.Connector connector) throws Exception
    {
        com.adventnet.me.opmanager.certificate.OPMCertificateManager.getInstance().enableSSLWithSelfSignedCerts(false);
        SSLHostConfig ssl = new SSLHostConfig();
        SSLHostConfigCertificate cert = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.RSA);
        cert.setCertificateKeystoreFile(new File(PureUtils.confDir, "OpManager" + File.separator + "keystore").getAbsolutePath());
        cert.setCertificateKeystorePassword(com.adventnet.me.itom.framework.ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("OPM_KEYSTORE"));
        cert.setCertificateKeystoreType("PKCS12");
        ssl.addCertificate(cert);
        connector.addSslHostConfig(ssl);
        connector.setProperty("SSLEnabled", "true");
        connector.setScheme("https");
        connector.setSecure(true);
    }

    public static synchronized void stop() throws Exception
    {
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
            tomcat = null;
        }
    }
}
