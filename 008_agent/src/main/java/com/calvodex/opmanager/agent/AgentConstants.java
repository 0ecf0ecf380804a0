/*
 * Holds the string and integer codes, file names, derived file-system paths and expected digests
 * that the agent-handling classes share, plus a few process-wide mutable maps and volatile fields.
 * The path constants are built from PureUtils.rootDir and FileConstants.BIN_DIR once, when the
 * class is first initialized. The static block fills EXTENSION_LIST after its declaration.
 * AgentDataHandler compares AgentAvailabilityHandler.currentStatus against the thread-state codes
 * here.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AgentConstants {
	
    /**
     * These are plain result marker strings; ZERO and VALIDATION_SUCCESS hold the same text, so
     * callers must compare them with equals rather than ==.
     */
    public static final String SUCCESS="success";
    public static final String FAILURE="failure";
    public static final String ZERO="0";
    
    /**
     * These integer codes describe a worker thread's state. AgentDataHandler checks
     * AgentAvailabilityHandler.currentStatus against THREAD_WAITING to decide whether to wake that
     * thread with notifyAll.
     */
    public static final int THREAD_RUNNABLE = 0;
    public static final int THREAD_WAITING = 1;
    public static final int THREAD_TIMED_WAITING = 2;
 
    public static final String ERR_UNAUTHORIZED_REQ = "UnAuthorised User";
    
    /**
     * The validation result codes are distinct numeric strings from "0" to "11", with "0" as
     * success; as strings they must be compared with equals.
     */
    public static final String VALIDATION_SUCCESS = "0";
    public static final String AGENT_ID_IS_NULL = "1";
    public static final String CUSTOMER_NAME_IS_NULL = "2";
    public static final String IPADDRESS_IS_NULL = "3";
    public static final String OS_NAME_IS_NULL = "4";
    public static final String TIME_STAMP_IS_NULL = "5";
    public static final String AGENT_KEY_IS_NULL = "6";
    public static final String DC_RESOURCEID_IS_NULL = "7";
    public static final String CUSTOMER_NAME_INVALID="8";
    public static final String DC_RESOURCEID_INVALID="9";
    public static final String UNKNOWN="10"; 
    public static final String AGENT_INVALID = "11";
    
    
    /**
     * For these request and event type keys, each value equals its constant name, so a type string
     * read from a message matches the constant of the same name. AGENT_UPGRADE also serves as a
     * response header name in AgentDataHandler.
     */
    public static final String AGENT_UPGRADE = "AGENT_UPGRADE";
    public static final String REQUEST_ID = "REQUEST_ID";
    public static final String REQUEST_TYPE = "REQUEST_TYPE";
    public static final String TEST_MONITOR = "TEST_MONITOR";
    public static final String SNMP_TEST_MONITOR = "SNMP_TEST_MONITOR";
    public static final String REAL_TIME_MONITOR = "REAL_TIME_MONITOR";
    public static final String GET_INSTANCE_DATA = "GET_INSTANCE_DATA";
    public static final String DISCOVER_INTERFACES = "DISCOVER_INTERFACES";
    public static final String DISCOVER_SERVICES = "DISCOVER_SERVICES";
    public static final String DISCOVER_DC_PROPS = "DISCOVER_DC_PROPS";
    public static final String DOWNLOAD_QUERYCONF = "DOWNLOAD_QUERYCONF";
    public static final String UNINSTALL = "UNINSTALL";
    public static final String REINSTALLED = "REINSTALLED";
    public static final String RESPONSE_NEEDED = "RESPONSE_NEEDED";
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
    public static final String ZM_REMOTE_CONTROL = "ZM_REMOTE_CONTROL";
    public static final String AGENT_REQUEST_DUPLICATED = "AGENT_REQUEST_DUPLICATED";
    public static final String DELETE_CRASH_REQUEST = "DELETE_CRASH_REQUEST";
    public static final String SEC_SERVER_INFO = "SEC_SERVER_INFO";
    public static final String AGENT_AUTH_KEY = "AGENT_AUTH_KEY";
    public static final String PROPERTY_UPDATE = "PROPERTY_UPDATE";
    public static final String EXECUTE_SCRIPT = "EXECUTE_SCRIPT";
    public static final String FILEMONITOR = "FILEMONITOR";
    
    /**
     * These are the agent-type labels as strings; the integer agent-type codes 1 to 3 follow
     * separately.
     */
    public static final String AT_MON_AGENT="MON-AGENT";
    public static final String AT_LOGFILE_AGENT="LOGFILE-AGENT";
    
    public static final int IDLE_AGENT=1;
    public static final int LOGFILE_AGENT=2;
    public static final int MON_AGENT=3;
    
    /**
     * These process-wide maps are shared through static access. ConcurrentHashMap allows
     * concurrent get and put without external locking, but a check-then-put sequence is still not
     * atomic. devVsProps and fileMonitorCache are raw types, so the compiler does not enforce
     * their key and value types.
     */
    public static ConcurrentHashMap devVsProps=new ConcurrentHashMap();
    public static ConcurrentHashMap<String,String> agentKeyVsSessionId=new ConcurrentHashMap<String, String>();
    public static ConcurrentHashMap fileMonitorCache = new ConcurrentHashMap();

    /**
     * Only the reference is final. The list is a mutable, unsynchronized ArrayList, filled by the
     * static block below.
     */
    public static final List<String> EXTENSION_LIST = new ArrayList<String>();
    
    /**
     * For most of these further request and action keys, the value equals the constant name. The
     * exceptions are ACTION_TO_CALL, REQACTION_TYPE_DISCOVER and REQACTION_TYPE_UPDATE, which hold
     * lower-case or camel-case text.
     */
    public static final String REDISCOVER_DEVICE="REDISCOVER_DEVICE";
    public static final String UNMANAGE_DEVICE="UNMANAGE_DEVICE";
    public static final String MANAGE_DEVICE="MANAGE_DEVICE";
    public static final String MAPPING_DEVICE="MAPPING_DEVICE";
    public static final String SIFFILE_AGENT="SIFFILE_AGENT";
    public static final String RESTART_AGENT="RESTART_AGENT";
    public static final String REINSTALL_AGENT="REINSTALL_AGENT";
    public static final String FILETRANSFER_AGENT = "FILETRANSFER_AGENT";
    public static final String MONITOR_NAME="MONITOR_NAME";
    public static final String ACTION_TO_CALL="actionToCall";
    
    public static final String REQACTION_TYPE_DISCOVER="discover";
    public static final String REQACTION_TYPE_UPDATE="update";
    public static final String NAMESPACE = "NAMESPACE";
    public static final String DEVICE_DOWNTIME = "DEVICE_DOWNTIME";
    public static final String DEVICE_INVENTORY_UPDATE = "DEVICE_INVENTORY_UPDATE";
    public static final String WEBPORT_UPDATE = "WEBPORT_UPDATE";
    public static final String SERVER_CONFIG_UPDATE = "SERVER_CONFIG_UPDATE";
    public static final String SERVER_VIP_UPDATE = "SERVER_VIP_UPDATE";
    public static final String SECURE_PROTOCOL_UPDATE = "SECURE_PROTOCOL_UPDATE";
    public static final String DOWNLOAD_FILE = "DOWNLOAD_FILE";
    
    /**
     * In these URL parameter values and the inventory key, the text differs from the constant
     * name; for example, DC_INVENTY_UPDATE holds DCObject_Properties.
     */
    public static final String URL_PARAMS_TROUBLESHOOT = "TroubleShoot";
    public static final String URL_PARAMS_AGENTSTATUS = "agentStatus";
    public static final String DC_INVENTY_UPDATE = "DCObject_Properties";
    
    static{
    	// This adds 21 lower-case extensions with a leading dot. The block must stay after the
    	// EXTENSION_LIST declaration, because a static initializer that uses the field before its
    	// declaration does not compile. Nothing prevents a duplicate entry from being added.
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
     * These are the session key name, the fallback agent key and the default WMI namespace. The
     * doubled backslash in DEF_NAMESPACE is a Java escape, so the runtime value contains a single
     * backslash.
     */
    public static final String SESSION_KEY = "AGENTCOMKEY";
    public static final String DEF_AGENTKEY = "OPMAGENT";
    public static final String DEF_NAMESPACE = "ROOT\\CIMV2";
    public static final String CHECKSUM = "Checksum";
    public static final String FILENAME = "fileName";
    
    /**
     * These are bare file names; the path constants below join some of them to a base directory.
     */
    public static final String AGENT_MSI = "OpManagerAgent.msi";
    public static final String AGENT_JSON = "OPMAgentServerInfo.json";
    public static final String AGENT_DOWNLOAD = "OpManagerAgent.zip";
    public static final String AGENT_INSTALLER = "OPMAgentInstaller.exe";
    public static final String AGENT_INSTALLER_SVC = "OPMAgentInstallerSvc.exe";
    public static final String AGENT_UPGRADER = "OpManagerAgentUpgrade.exe";
    public static final String AGENT_QUERYCONF = "queryconf.zip";
    
    /**
     * The paths are computed once, at class initialization. AGENT_DLD_DIR resolves to
     * rootDir/agent/download with platform separators, so AGENT_JSON_PATH becomes
     * rootDir/agent/download/OPMAgentServerInfo.json. The two installer paths append the file name
     * directly to FileConstants.BIN_DIR, with no separator added.
     */
    public static final String AGENT_MSI_PATH = PureUtils.rootDir + File.separator + AGENT_MSI;
    public static final String AGENT_INSTALLER_PATH = FileConstants.BIN_DIR + AGENT_INSTALLER;
    public static final String AGENT_INSTALLER_SVC_PATH = FileConstants.BIN_DIR + AGENT_INSTALLER_SVC;
    public static final String AGENT_DLD_DIR = PureUtils.rootDir + File.separator + "agent" + File.separator + "download";
    public static final String AGENT_JSON_PATH = AGENT_DLD_DIR + File.separator + AGENT_JSON;
    public static final String AGENT_DOWNLOAD_PATH = AGENT_DLD_DIR + File.separator + AGENT_DOWNLOAD;
    public static final String AGENT_UPGRADER_PATH = PureUtils.rootDir + File.separator + AGENT_UPGRADER;
    
    /**
     * These are hard-coded hex digest strings for bundled agent files, held as text for string
     * comparison.
     */
    public static final String AGENT_MSI_MD5 = "503e8060f3e88cf92258a6f9560247a7";
    public static final String AGENT_UPGRADER_MD5 = "fa406903397ae8a27dc6a0653e1549e8";
    public static final String AGENT_INSTALLER_MD5 = "c80e4af9120c61c15d5d3b504d60e4b8";
    public static final String AGENT_INSTALLER_SVC_MD5 = "95dded5a54be3c3ee429fca300536a07";
    public static final String AGENT_FILEOPM_MD5 = "c677a0658d06d73ba996affc13bcc1b9d02cf5e64f5a1bc1561e12e7ec7509181e4f40b9cecdfe938534712b5e21c37f";
    
    /**
     * These digest fields are mutable and not final. volatile makes a write by one thread visible
     * to later reads on other threads, but a read-modify-write sequence on them is still not
     * atomic.
     */
    public static volatile String agent_JSON_MD5 = "";
    public static volatile String agent_DOWNLOAD_MD5 = "";
    
}
