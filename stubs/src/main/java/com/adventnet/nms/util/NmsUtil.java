// Stand-in for the host framework's NmsUtil: server settings read from conf/, the edition flags,
// the server role and batch start id, and the registry of host APIs (TopoAPI, PollAPI, ...).
package com.adventnet.nms.util;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.store.relational.RelationalAPI;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps server settings as static state. serverparameters.conf is read only by readServerParams,
 * so until then getWebServerPort, getProtocolName and getRegistryPort give their defaults (8060,
 * http, 1099); a missing file also leaves the properties empty. GetString loads the
 * OpManagerResources bundle on first use and returns the key itself when the key or the bundle is
 * missing; a failed load leaves bundle null, so the next call tries again. APIs are kept by name
 * in a concurrent map. setServerRole sets isCentral for role 1 and isProbe for role 2.
 */
public class NmsUtil
{
    public static RelationalAPI relapi = new RelationalAPI();
    public static Scheduler scheduler = Scheduler.createScheduler("NmsMainScheduler", 4);
    public static String AIM_ROOT = PureUtils.rootDir + File.separator;
    public static String language = "en";
    public static String country = "US";
    public static String localHostName = "localhost";
    public static String localhostDeviceName = "localhost";
    public static Hashtable mailServerDetailsHash = new Hashtable();
    public static Vector runProcessModules = new Vector();
    public static int SNMP_TIMEOUT = 5;
    public static boolean isMSPCentral, isMSPProbe, isMSPEdition, isRMMEdition, isRMMCentral, isRMMProbe;
    public static boolean isNetFlow, isNetFlowDE, isNCM, isNCMEE, isFWA, isFWADistributed, isFWAStdEdition, isFWAAddonEnabled;
    public static boolean isOPMStandardEdition, isOPMLiteEdition, isOPMPLUS, isOPMCentral, isOPMProbe, isCentral, isProbe;
    public static boolean isOpUtils, isVMManagerPlus, isTOPOMAPPER, isRackBuilder, isNDP, isCIM, isRemotePoller, isFreeEdition;
    public static boolean isOPM = true, leeEnabled = true, fileDumpSupported, failOver, standByStartupNotify;
    // A command run on its own (no server start) has no modules to wait for; the start sets false until its modules are up.
    public static boolean webNMSModulesStarted = true;
    public static boolean schemaLoaded, isDBConnectionAlive = true;
    public static boolean primaryRole = true;

    private static final Map<String, Object> apis = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> probeWaiting = new ConcurrentHashMap<>();
    private static Properties serverParams = new Properties();
    private static int serverRole = 0;
    private static long batchStartID = 0;
    private static boolean freshStart = false;
    private static ResourceBundle bundle;

    public static String GetString(String key)
    {
        try {
            if (bundle == null) {
                bundle = ResourceBundle.getBundle("conf.OpManagerResources");
            }
            return bundle.containsKey(key) ? bundle.getString(key) : key;
        } catch (Exception e) {
            return key;
        }
    }

    public static Object getAPI(String name) { return apis.get(name); }
    public static void setAPI(String name, Object api) { apis.put(name, api); }

    public static void readServerParams()
    {
        serverParams = load(new File(PureUtils.confDir, "serverparameters.conf"));
    }
    public static String getParameter(String name) { return serverParams.getProperty(name); }

    public static Properties loadInterfacesList() { return load(new File(FileConstants.NMSINTERFACES_CONF)); }

    static Properties load(File file)
    {
        Properties p = new Properties();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (Exception e) {
                NmsLogMgr.MISCERR.fail("Cannot read " + file, e);
            }
        }
        return p;
    }

    public static int getServerRole() { return serverRole; }
    public static void setServerRole(int role)
    {
        serverRole = role;
        isCentral = role == 1;
        isProbe = role == 2;
    }
    public static long getBatch_StartID() { return batchStartID; }
    public static void setBatch_StartID(long id) { batchStartID = id; }
    public static boolean isFreshStart() { return freshStart; }
    public static void setFreshStart(boolean fresh) { freshStart = fresh; }
    public static boolean IsFreeEdition() { return isFreeEdition; }
    public static void setProductType() { isOPM = true; }
    public static void setNetflowID() { }
    public static String getProbeKey() { return String.valueOf(batchStartID); }
    public static String getImageType() { return ".png"; }

    public static String getWebServerPort() { return serverParams.getProperty("WEBSERVER_PORT", "8060"); }
    public static boolean isHttpsEnabled() { return "true".equalsIgnoreCase(serverParams.getProperty("HTTPS_ENABLED")); }
    public static String getProtocolName() { return isHttpsEnabled() ? "https" : "http"; }
    public static int getRegistryPort() { return Integer.parseInt(serverParams.getProperty("RMI_REGISTRY_PORT", "1099")); }
    public static HashMap getWebServerPortDetails()
    {
        HashMap map = new HashMap();
        map.put("PORT", getWebServerPort());
        map.put("PROTOCOL", getProtocolName());
        return map;
    }

    public static boolean getProbeWaitingResponse(String probe) { return Boolean.TRUE.equals(probeWaiting.get(probe)); }
    public static void setProbeWaitingResponse(String probe, boolean waiting) { probeWaiting.put(probe, waiting); }

    // The mail servers as the program stores them (MailServer table, through RelationalMailServer), by settings id.
    public static void loadMailServerSettings()
    {
        mailServerDetailsHash = new Hashtable(com.adventnet.me.opmanager.server.util.RelationalMailServer.loadMailServerSettings());
    }
    public static boolean hasPrimaryMailServerSettings() { return mailServerDetailsHash.get(1) != null; }

    public static boolean isLocalHost(String ip)
    {
        try {
            InetAddress addr = InetAddress.getByName(ip);
            return addr.isLoopbackAddress() || addr.equals(InetAddress.getLocalHost());
        } catch (Exception e) {
            return false;
        }
    }
    public static String removeUnwantedChars(String value) { return value == null ? null : value.replaceAll("[^\\x20-\\x7E]", "").trim(); }
}
