/*
 * Shared constants and a few mutable, process-wide caches for agent handling: request-type and
 * status keywords, validation result codes, installer file names with the paths built from them,
 * and a list of file extensions. Static fields initialize in textual order, so the path constants
 * already hold values when the last static block canonicalizes them into AGENT_WHITELISTED_PATHS.
 * The maps, the queue and the volatile fields are static and shared by every caller in the JVM;
 * their concurrent types keep access from several threads consistent.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Only static members are declared here. Non-final fields such as the poll interval, the notify
 * flag and the dynamic IP flag can be reassigned at runtime by any code, and each change affects
 * every reader.
 */
public class AgentConstants {
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	public static final String ZERO = "0";

	/**
	 * ConcurrentHashMap rejects null keys and null values, so a put with either one throws
	 * NullPointerException.
	 */
	public static ConcurrentHashMap<String, String> agentKeyVsSessionId = new ConcurrentHashMap<>();
	/**
	 * Raw-typed, so no key or value type is enforced; writers and readers must agree on the stored
	 * types and cast on read.
	 */
	public static ConcurrentHashMap fileMonitorCache = new ConcurrentHashMap<>();
	public static final String FILENAME = "fileName";
	public static final String CHECKSUM = "Checksum";
	public static final String RESPONSE_NEEDED = "RESPONSE_NEEDED";
	
	public static final String DISCOVER_INTERFACES = "DISCOVER_INTERFACES";

	/**
	 * Thread states
	 */
	public static final int THREAD_RUNNABLE = 0;
	public static final int THREAD_WAITING = 1;
	public static final int THREAD_TIMED_WAITING = 2;

	/** Request validation codes */
	public static final String ERR_UNAUTHORIZED_REQ = "UnAuthorised User";
	/**
	 * VALIDATION_SUCCESS holds the same text as ZERO. The failure codes run "1" through "11" as
	 * strings, so compare them with equals, not as numbers.
	 */
	public static final String VALIDATION_SUCCESS = "0";
	public static final String AGENT_ID_IS_NULL = "1";
	public static final String CUSTOMER_NAME_IS_NULL = "2";
	public static final String IPADDRESS_IS_NULL = "3";
	public static final String OS_NAME_IS_NULL = "4";
	public static final String TIME_STAMP_IS_NULL = "5";
	public static final String AGENT_KEY_IS_NULL = "6";
	public static final String DC_RESOURCEID_IS_NULL = "7";
	public static final String CUSTOMER_NAME_INVALID = "8";
	public static final String DC_RESOURCEID_INVALID = "9";
	public static final String UNKNOWN = "10";
	public static final String AGENT_INVALID = "11";
	public static final String AGENT_UPGRADE = "AGENT_UPGRADE";
	public static final String REQUEST_ID = "REQUEST_ID";
	public static final String REQUEST_TYPE = "REQUEST_TYPE";

	/*
	 * REQUEST TYPE STATIC VALUES
	 */
	public static final String TEST_MONITOR = "TEST_MONITOR";
	public static final String SNMP_TEST_MONITOR = "SNMP_TEST_MONITOR";
	public static final String REAL_TIME_MONITOR = "REAL_TIME_MONITOR";

	public static final String GET_INSTANCE_DATA = "GET_INSTANCE_DATA";
	public static final String DISCOVER_SERVICES = "DISCOVER_SERVICES";
	public static final String DISCOVER_DC_PROPS = "DISCOVER_DC_PROPS";

	public static final String DOWNLOAD_QUERYCONF = "DOWNLOAD_QUERYCONF";
	public static final String UNINSTALL = "UNINSTALL";
	public static final String REINSTALLED = "REINSTALLED";

	public static final String DOWNLOAD_URL = "DOWNLOAD_URL";
	public static final String WMIQUERY = "WMIQUERY";
	public static final String AGENT_DOWN = "AGENT_DOWN";
	public static final String AGENT_UP = "AGENT_UP";
	public static final String AGENT_CRASH = "AGENT_CRASH";
	public static final String DEVICE_DOWN = "DEVICE_DOWN";
	public static final String DEVICE_UP = "DEVICE_UP";
	public static final String AGENT_COMMUNICATED = "AGENT_COMMUNICATED";
	public static final String AGENT_NOT_COMMUNICATED = "AGENT_NOT_COMMUNICATED";
	public static final String AGENT_REMOVAL_PENDING = "AGENT_REMOVAL_PENDING";
	public static final String START_SERVICE = "START_SERVICE";
	public static final String STOP_SERVICE = "STOP_SERVICE";
	public static final String RESTART_SERVICE = "RESTART_SERVICE";
	public static final String DISCOVER_SNMP_DEVICES = "DISCOVER_SNMP_DEVICES";
	public static final String DISCOVER_WMI_DEVICE = "DISCOVER_WMI_DEVICE";
	public static final String DELETE_DEVICE = "DELETE_DEVICE";
	public static final String DELETE_REQUEST = "DELETE_REQUEST";
	public static final String DISCOVER_PROCESS = "DISCOVER_PROCESS";
	public static final String INSTNOTIFY = "INSTNOTIFY";
	public static final String ZM_REMOTE_CONTROL = "ZM_REMOTE_CONTROL";
	public static final String AGENT_REQUEST_DUPLICATED = "AGENT_REQUEST_DUPLICATED";
	public static final String DELETE_CRASH_REQUEST = "DELETE_CRASH_REQUEST";
	public static final String SEC_SERVER_INFO = "SEC_SERVER_INFO";
	public static final String AGENT_AUTH_KEY = "AGENT_AUTH_KEY";
	public static final String PROPERTY_UPDATE = "PROPERTY_UPDATE";
	public static final String EXECUTE_SCRIPT = "EXECUTE_SCRIPT";
	public static final String FILEMONITOR = "FILEMONITOR";
	/**
	 * The stored text ("SERVERS_MONITORINGAGENT") differs from the constant name, and
	 * NTWKPATH_MONITOR below carries "NTWKPATH_DC". Matching uses these values, so renaming a
	 * constant is harmless but changing its text is not.
	 */
	public static final String SERVER_MONITORINGAGENT_LIST = "SERVERS_MONITORINGAGENT";
	public static final String NTWKPATH_MONITOR = "NTWKPATH_DC";
        /**
         * Lower case, unlike most keywords here, so a case-sensitive comparison needs this exact
         * text.
         */
        public static final String PING = "ping";

	/**
	 * A MessageFormat pattern: {0} sits after the '#' and is filled by MessageFormat.format.
	 * Double quotes pass through unchanged, but an added single quote would open a quoted section
	 * and stop the placeholder from being replaced.
	 */
	public static final String AGENT_DEPLOY_FAILUREDOC = "<a href=\"https://docs.example/network-monitoring/kb/agent-installation-errors.html#{0}\" target=\"_blank\" class=\"blueLink\">Learn more.</a>";
	
	public static final String DEPLOY_AGENT_FAILURE_ACCESS = "access_denied";
	public static final String DEPLOY_AGENT_FAILURE_NETWORKPATH = "network_path_not_found";
	public static final String DEPLOY_AGENT_FAILURE_CREDENTIAL = "login_failure";
	public static final String DEPLOY_AGENT_FAILURE_NTWKPROVIDER = "network_path_not_accepted";
	public static final String DEPLOY_AGENT_FAILURE_STORAGE = "not_enough_server_storage";

	/* Agent Task Constants */

	public static final String AT_MON_AGENT = "MON-AGENT";
	public static final String AT_LOGFILE_AGENT = "LOGFILE-AGENT";

	/**
	 * ALL_AGENTS is 0, distinct from the specific task kinds 1 to 3.
	 */
	public static final int IDLE_AGENT = 1;
	public static final int LOGFILE_AGENT = 2;
	public static final int MON_AGENT = 3;
	public static final int ALL_AGENTS = 0;

	/* Agent status codes */

	public static final int STATUS_AGENT_UNINSTALL = 1;
	public static final int STATUS_DEVICE_DOWN = 2;
	public static final int STATUS_AGENT_DOWN = 3;
	public static final int STATUS_AGENT_NOT_COMMUNICATE = 4;
	public static final int STATUS_AGENT_UP = 5;
	public static final int STATUS_AGENT_CRASH = 6;

	public static final long AGENT_MO_NOTMAPPED = -1;
	public static final long AGENT_MO_UNKNOWN = -4;
	public static final long AGENT_MO_DELETED = -5;
	/**
	 * Agent Instance Poll Interval
	 */
	public static int wsm_INST_POLLINTERVAL = 1;
	/****
	 * Whether notification for agent instances is enabled.
	 */
	public static boolean wsm_INST_NotifyFlag = true;

	/**
	 * For network path monitor data collection
	 */
	public static ConcurrentLinkedQueue agent_NPMonitorAddSyncCache = new ConcurrentLinkedQueue();
	
	public static final int AGENTUPGRADE_REQUIRED = 1;
	public static final int AGENTUPGRADE_NOTREQUIRED = 2;
	public static final int AGENTUPGRADE_RESTRICTED = 3;

    public static final String REDISCOVER_DEVICE = "REDISCOVER_DEVICE";
	public static final String UNMANAGE_DEVICE = "UNMANAGE_DEVICE";
	public static final String MANAGE_DEVICE = "MANAGE_DEVICE";
	public static final String MAPPING_DEVICE = "MAPPING_DEVICE";
	/**
	 * Mutable, default true. Without volatile, a change made on one thread is not guaranteed to be
	 * seen promptly by readers on other threads.
	 */
	public static boolean isDynamicIPUpdateAllowed = true;
	
	public static final String SIFFILE_AGENT = "SIFFILE_AGENT";
	public static final String RESTART_AGENT = "RESTART_AGENT";
	public static final String REINSTALL_AGENT = "REINSTALL_AGENT";
	public static final String FILETRANSFER_AGENT ="FILETRANSFER_AGENT";
	public static final String MONITOR_NAME = "MONITOR_NAME";
   	public static final String ACTION_TO_CALL = "actionToCall";
   	public static final String REQACTION_TYPE_DISCOVER = "discover";
   	public static final String REQACTION_TYPE_UPDATE = "update";
   	public static final String NAMESPACE = "NAMESPACE";
        public static final String DEVICE_DOWNTIME = "DEVICE_DOWNTIME";
        public static final String DEVICE_INVENTORY_UPDATE="DEVICE_INVENTORY_UPDATE";
        public static final String WEBPORT_UPDATE="WEBPORT_UPDATE";
        public static final String SERVER_CONFIG_UPDATE="SERVER_CONFIG_UPDATE";
        public static final String SERVER_VIP_UPDATE="SERVER_VIP_UPDATE";
        public static final String SECURE_PROTOCOL_UPDATE = "SECURE_PROTOCOL_UPDATE";
        public static final String DOWNLOAD_FILE = "DOWNLOAD_FILE";
        public static final String EVTLOG_DISABLE = "EVTLOG_DISABLE";
        public static final String EVTLOG_CUSTOM_RULE = "EVTLOG_CUSTOM_RULE";

         public static final String URL_PARAMS_TROUBLESHOOT = "TroubleShoot";
    public static final String URL_PARAMS_AGENTSTATUS = "agentStatus";
     
	/* Other Constants */

	public static final String DC_INVENTY_UPDATE = "DCObject_Properties";
	public static final String SESSION_KEY = "AGENTCOMKEY";
	public static final String DEF_AGENTKEY = "OPMAGENT";
	/**
	 * The Java escape leaves a single backslash, so the runtime value is ROOT\CIMV2, the usual WMI
	 * namespace form.
	 */
	public static final String DEF_NAMESPACE = "ROOT\\CIMV2";
        public static final String AGENT_MODULE = "AgentMonitoring"; 
	
	/*
	 * TABULAR VIEW 
	 */
	public static final String COLUMN_TYPE = "TYPE";
	public static final String COLUMN_STATUS = "STATUS";
	public static final String COLUMN_TIMEDIFF ="TIMEDIFF";

	/*
	 * AGENT FILE DOWNLOAD 
	 */

	public static final String AGENT_MSI = "OpManagerAgent.msi"; 
	public static final String AGENT_JSON = "OPMAgentServerInfo.json";
	public static final String AGENT_DOWNLOAD_DEFAULT = "OpManagerAgent.zip";
	/**
	 * volatile, so a package name written by one thread is visible to other threads. It starts as
	 * AGENT_DOWNLOAD_DEFAULT.
	 */
	public static volatile String agent_DOWNLOAD = AgentConstants.AGENT_DOWNLOAD_DEFAULT;
	public static final String AGENT_INSTALLER = "OPMAgentInstaller.exe"; 
	public static final String AGENT_INSTALLER_SVC = "OPMAgentInstallerSvc.exe";      
	public static final String AGENT_UPGRADER = "OpManagerAgentUpgrade.exe";
	public static final String AGENT_QUERYCONF = "queryconf.zip";
	public static final String AGENT_UPGRADER_SHA256 = "OpManagerAgentUpgrade_SHA256";
	public static final String AGENT_TRACETCP = "tracetcp.exe";
	
	/**
	 * These paths are fixed at class initialization from the values PureUtils.rootDir and
	 * FileConstants.BIN_DIR hold at that moment; later changes to those do not reach these
	 * constants.
	 */
	public static final String AGENT_MSI_PATH = PureUtils.rootDir+File.separator+AGENT_MSI;
	/**
	 * BIN_DIR is joined with no separator, unlike rootDir above, so the result is a proper path
	 * only if BIN_DIR already ends with one.
	 */
	public static final String AGENT_INSTALLER_PATH = FileConstants.BIN_DIR+AGENT_INSTALLER;
	public static final String AGENT_INSTALLER_SVC_PATH = FileConstants.BIN_DIR+AGENT_INSTALLER_SVC;
	public static final String AGENT_DLD_DIR = PureUtils.rootDir+File.separator+"agent"+File.separator+"download";
	public static final String AGENT_JSON_PATH = AGENT_DLD_DIR + File.separator + AGENT_JSON;
	/**
	 * Built once from agent_DOWNLOAD at class initialization. By default it is AGENT_DLD_DIR, a
	 * separator, then the default zip name. Assigning agent_DOWNLOAD later does not update this
	 * field, so code that switches the package must set both fields.
	 */
	public static volatile String agent_DOWNLOAD_PATH = AGENT_DLD_DIR + File.separator + AgentConstants.agent_DOWNLOAD;
	public static final String AGENT_UPGRADER_PATH = PureUtils.rootDir+File.separator+AGENT_UPGRADER;
	public static final String AGENT_ZIPDUMP_PATH = PureUtils.rootDir + "Patch" + File.separator + "AgentDCLeftOverFiles";
	public static final String AGENT_UPGRADER_OLDSIGN = "OpManagerAgentUpgrade_125583.exe";
	public static final String AGENT_UPGRADER_OLDSIGN_PATH = PureUtils.rootDir+File.separator+AGENT_UPGRADER_OLDSIGN;
	public static final String AGENT_UPGRADER_OLDSIGN_MD5 = "e0d3831ece39cf5d50796a38d8e2e5e2";
	public static final long AGENT_BASICZIP_ALLOWEDVERSION = 9186;
	public static final long AGENT_NEWSIGN_ALLOWEDVERSION = 91262;
	public static final String AGENT_FILEOPM_SHA256 = "6e29de56308b88cd08e71c3415608cd7dcf0ebfdd7b5da2e856a203793cf1e4944f63871f423752db553dd13f888eed8758e75edc2723118c7b11c9f9a0acd6b932ce94ccb192c63800f851e03071b8b";
	public static final String AGENTZIPPASSWORD = "AgentZipPassword";
 
	/**
	 * final fixes only the reference; the ArrayList itself can be modified by any caller. The
	 * static block below adds 21 entries, each lower case and starting with a dot. A contains
	 * check on this list is exact and case-sensitive, so ".EXE" does not match.
	 */
	public static final List<String> EXTENSION_LIST = new ArrayList<String>();
	static {
		EXTENSION_LIST.add(".bin");
		EXTENSION_LIST.add(".iso");
		EXTENSION_LIST.add(".exe");
		EXTENSION_LIST.add(".sh");
		EXTENSION_LIST.add(".bat");
		EXTENSION_LIST.add(".dll");
		EXTENSION_LIST.add(".jar");
		EXTENSION_LIST.add(".exec");
		EXTENSION_LIST.add(".pl");
		EXTENSION_LIST.add(".vbs");
		EXTENSION_LIST.add(".as");
		EXTENSION_LIST.add(".mx");
		EXTENSION_LIST.add(".asm");
		EXTENSION_LIST.add(".bash");
		EXTENSION_LIST.add(".bsh");
		EXTENSION_LIST.add(".csh");
		EXTENSION_LIST.add(".cmd");
		EXTENSION_LIST.add(".nt");
		EXTENSION_LIST.add(".win");
		EXTENSION_LIST.add(".ini");
		EXTENSION_LIST.add(".ps1");
	}
	/**
	 * Blank final, so it must be assigned exactly once in the static block below. That is why the
	 * list is created before the try rather than inside it.
	 */
	public static final List<String> AGENT_WHITELISTED_PATHS ;
	
	
	/**
	 * Raw-typed shared map; every writer and reader must use the same key type.
	 */
	public static ConcurrentHashMap agentKeyVsVersion = new ConcurrentHashMap();
	
	static {
		AGENT_WHITELISTED_PATHS = new ArrayList<String>();
		// getCanonicalPath resolves relative parts and symbolic links, so these entries match
		// other canonical paths. Entries are added in order, and an exception skips all the ones
		// after it, leaving only those added before.
		try {
			AGENT_WHITELISTED_PATHS.add(new File(AgentConstants.AGENT_MSI_PATH).getCanonicalPath());
			AGENT_WHITELISTED_PATHS.add(new File(AgentConstants.AGENT_INSTALLER_PATH).getCanonicalPath());
			AGENT_WHITELISTED_PATHS.add(new File(AgentConstants.AGENT_INSTALLER_SVC_PATH).getCanonicalPath());
			AGENT_WHITELISTED_PATHS.add(new File(AgentConstants.AGENT_JSON_PATH).getCanonicalPath());
			AGENT_WHITELISTED_PATHS.add(new File(AgentConstants.AGENT_DLD_DIR).getCanonicalPath());
			AGENT_WHITELISTED_PATHS.add(new File(AgentConstants.AGENT_UPGRADER_PATH).getCanonicalPath());
			AGENT_WHITELISTED_PATHS.add(new File(AgentConstants.AGENT_UPGRADER_OLDSIGN_PATH).getCanonicalPath());
			// If the server.home property is unset, string concatenation inserts "null", and the
			// path then resolves against the working directory. File drops the trailing separator.
			AGENT_WHITELISTED_PATHS.add(new File(System.getProperty("server.home")+File.separator+"agent"+File.separator + "conf"+File.separator).getCanonicalPath());
		}
		catch(Exception e) {
			// The failure is only printed, so class initialization still succeeds, possibly with a
			// partial list.
			e.printStackTrace();
		}
	}
	
	
	
}
