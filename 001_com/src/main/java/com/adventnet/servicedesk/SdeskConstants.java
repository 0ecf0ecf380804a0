/*
 * Gathers fixed file locations, default values and mutable static state that the service-desk
 * integration shares. The paths are built once at class load from the product root directory and
 * the configuration directory, most of them under a CMDB folder inside the root. URL_MAP is filled
 * in the static block and maps short view names to relative request paths, each carrying
 * opmanager=true. The remaining non-final statics hold connection settings and status flags that
 * are assigned and read elsewhere.
 */
package com.adventnet.servicedesk;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SdeskConstants {

    /**
     * Returns an empty stream for every external entity, so XML parsed with this resolver gets
     * empty content in place of anything it references.
     */
    static EntityResolver resolver = new EntityResolver() {

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            ByteArrayInputStream bis = new ByteArrayInputStream("".getBytes());
            return new InputSource(bis);
        }
    };
    /**
     * Filled once by the static block below. final only fixes the reference, so the map itself can
     * still be changed.
     */
    public static final HashMap<String, String> URL_MAP = new HashMap<String, String>();
    public static final String FS = File.separator;
    public static final String OPM_HOME = PureUtils.rootDir;
    public static final String SSL_BAT = OPM_HOME + FS + "bin" + FS + "ssl_servicedesk.bat";
    public static final File OPM_KEYSTORE  = new File(FileConstants.CONF_DIR+"sdp.keystore");
    public static final File DB_PARAMS=new File(FileConstants.DBPARAMS_CONF); 
    public static final String CMDB_HOME = OPM_HOME + FS + "CMDB";
    public static final String CMDB_BUILDNO_FILE = CMDB_HOME + FS + "server" + FS + "default" + FS + "conf" + FS + "buildInfo.xml";
    public static final File CMDB_FILE_LOC = new File(CMDB_BUILDNO_FILE);
    public static final String BIN_LOC = CMDB_HOME + FS + "bin";
    public static final String START_FILE = CMDB_HOME + FS + "bin" + FS + "run.bat";
    public static final String STOP_FILE = CMDB_HOME + FS + "bin" + FS + "shutdown.bat";
    public static final String CHANGE_PORT = CMDB_HOME + FS + "bin" + FS + "changeWebServerPort.bat";
    public static final String LOG_LOC = CMDB_HOME + FS + "logs";
    public static final String PLUGIN_START_LOG_FILE = LOG_LOC + FS + "pluginStart.log";
    public static final String PLUGIN_SSL_LOG_FILE = LOG_LOC + FS + "ssl.log";
    public static final String PLUGIN_STOP_LOG_FILE = LOG_LOC + FS + "pluginStop.log";
    public static final String CMDB_DB_FILE_LOC = CMDB_HOME + FS + "server" + FS + "default" + FS + "deploy";
    public static final String CMDB_PORT_FILE_LOC = CMDB_HOME + FS + "server" + FS + "default" + FS + "conf" + FS + "TrayIconInfo.xml";
    public static final File SDP_KEYSTORE_FILE = new File(CMDB_HOME + FS + "server" + FS + "default" + FS + "conf" + FS + "sdp.keystore");
    public static final String SDP_DBCONFIG_FILE = CMDB_HOME + FS + "server" + FS + "default" + FS + "conf" + FS + "datasource-configuration.xml";
    public static final String URL_DBMSSQL_FILE = CMDB_HOME + FS + "server" + FS + "default" + FS + "deploy" + FS + "mssql-ds.xml";
    public static final String DEFAULT_UNAME = "administrator";
    public static final String DEFAULT_PASS = "administrator";
    /**
     * These have no initializer, so they start as false, 0 or null until assigned.
     */
    public static boolean isSDPInstalled;
    public static boolean isSDPPluginPresent;
    public static int port;
    public static String host;
    public static String protocol;
    public static String domainname = null;
    public static String username;
    public static String password;
    public static boolean isDeviceToUpdate;
    public static boolean operationstatus;
    public static String message;
    public static boolean isPortOccupied = false;
    public static boolean isAuthenticated = false;
    public static boolean isServerStarted = false;
    public static boolean isProcessStarted = false;
    public static boolean isadAuth = false;
    public static String errormsg = null;
    /**
     * isreqFail alone starts true; the other status flags start false.
     */
    public static boolean isreqFail = true;
    public static String techKey =null;
    public static Properties sdpProps =null;
    
    static {
        // The values are paths relative to a server base, and their spaces are already
        // percent-encoded as %20.
        URL_MAP.put("ALL_ASSET", "/AssetListView.do?Type=Resources&isFirst=true&AssetType=In%20Store&opmanager=true");
        URL_MAP.put("ALL_CIS", "/CMDBAction.do?mode=listView&allCIs=true&opmanager=true");
        URL_MAP.put("PURCHASE", "/PurchaseOrderList.do?opmanager=true");
        URL_MAP.put("CONTRACTS", "/ContractView.do?opmanager=true");
        URL_MAP.put("ALL_CHANGES", "/Changes.cc?opmanager=true");
        URL_MAP.put("ALL_REPORTS", "/CustomReportHandler.do?opmanager=true");
    }
    

}
