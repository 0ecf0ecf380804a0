/*
 * Defines shared constants for the agent module: string result and validation codes, request and
 * event type names, int thread-state and agent-type codes, and fixed file paths. It also holds
 * mutable static state that any class can read or replace: three concurrent maps and the settable
 * fileName, checkSum and installer digest fields. The paths are built once, when the class loads,
 * from PureUtils.rootDir and FileConstants.BIN_DIR.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class AgentConstants {

	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";

	/**
	 * Has the same text as VALIDATION_SUCCESS, so an equals check against either constant also
	 * matches the other's value.
	 */
	public static final String ZERO = "0";

	public static final int THREAD_RUNNABLE = 0;
	public static final int THREAD_WAITING = 1;
	public static final int THREAD_TIMED_WAITING = 2;

	public static final String ERR_UNAUTHORIZED_REQ = "UnAuthorised User";

	/**
	 * Validation results are numeric strings, not ints, so callers must compare them with equals.
	 * "10" and "11" have two characters, so a check on the first character alone would confuse
	 * them with "1".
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

	/**
	 * AgentDataHandler also uses this as an HTTP response header name, with the upgrade version as
	 * the header's value.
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
	public static final String DISCOVER_DC_PROPS= "DISCOVER_DC_PROPS";
	public static final String DOWNLOAD_QUERYCONF = "DOWNLOAD_QUERYCONF";

	public static final String UNINSTALL = "UNINSTALL";
	public static final String REINSTALLED = "REINSTALLED";
	public static final String RESPONSE_NEEDED = "RESPONSE_NEEDED";
	public static final String DOWNLOAD_URL = "DOWNLOAD_URL";
	public static final String WMIQUERY ="WMIQUERY";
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
	public static final String DELETE_DEVICE="DELETE_DEVICE";
	public static final String DELETE_REQUEST="DELETE_REQUEST";
	public static final String DISCOVER_PROCESS="DISCOVER_PROCESS";
	public static final String ZM_REMOTE_CONTROL = "ZM_REMOTE_CONTROL";
	public static final String AGENT_REQUEST_DUPLICATED="AGENT_REQUEST_DUPLICATED";
	public static final String DELETE_CRASH_REQUEST = "DELETE_CRASH_REQUEST";
	public static final String SEC_SERVER_INFO = "SEC_SERVER_INFO";
	public static final String AGENT_AUTH_KEY = "AGENT_AUTH_KEY";
	public static final String PROPERTY_UPDATE = "PROPERTY_UPDATE";
	public static final String EXECUTE_SCRIPT = "EXECUTE_SCRIPT";
	public static final String FILEMONITOR = "FILEMONITOR";


	/**
	 * The agent type exists in two forms, these strings and the int codes below, and this class
	 * holds no mapping between them.
	 */
	public static final String AT_MON_AGENT = "MON-AGENT";
	public static final String AT_LOGFILE_AGENT = "LOGFILE-AGENT";
	public static final int IDLE_AGENT = 1;
	public static final int LOGFILE_AGENT = 2;
	public static final int MON_AGENT = 3;

	/**
	 * ConcurrentHashMap throws NullPointerException on null keys or values, so callers must check
	 * before put. This map and fileMonitorCache are raw-typed, so their entries are unchecked
	 * Objects.
	 */
	public static ConcurrentHashMap devVsProps = new ConcurrentHashMap();
	public static ConcurrentHashMap<String ,String>agentKeyVsSessionId = new ConcurrentHashMap<String ,String>();
	public static ConcurrentHashMap fileMonitorCache = new ConcurrentHashMap();

	public static final String REDISCOVER_DEVICE ="REDISCOVER_DEVICE";
	public static final String UNMANAGE_DEVICE ="UNMANAGE_DEVICE";
	public static final String MANAGE_DEVICE ="MANAGE_DEVICE";
	public static final String MAPPING_DEVICE ="MAPPING_DEVICE";
	public static final String SIFFILE_AGENT = "SIFFILE_AGENT";
	public static final String RESTART_AGENT ="RESTART_AGENT";
	public static final String REINSTALL_AGENT ="REINSTALL_AGENT";
	public static final String FILETRANSFER_AGENT ="FILETRANSFER_AGENT";
	/**
	 * These are not final and start as null: any class may overwrite them, and readers must handle
	 * null until the first assignment.
	 */
	public static String fileName =null;
	public static String checkSum =null;

	public static final String MONITOR_NAME = "MONITOR_NAME";
	public static final String ACTION_TO_CALL="actionToCall";

	public static final String REQACTION_TYPE_DISCOVER = "discover";
	public static final String REQACTION_TYPE_UPDATE = "update";
	public static final String NAMESPACE = "NAMESPACE";
	public static final String DEVICE_DOWNTIME ="DEVICE_DOWNTIME";
	public static final String DEVICE_INVENTORY_UPDATE ="DEVICE_INVENTORY_UPDATE";
	public static final String WEBPORT_UPDATE ="WEBPORT_UPDATE";
	public static final String SERVER_CONFIG_UPDATE ="SERVER_CONFIG_UPDATE";
	public static final String SERVER_VIP_UPDATE ="SERVER_VIP_UPDATE";
	public static final String URL_PARAMS_TROUBLESHOOT ="TroubleShoot";
	public static final String URL_PARAMS_AGENTSTATUS ="agentStatus";
	/**
	 * Unlike most request names here, the value differs from the constant's name, so matching on
	 * the name text would fail.
	 */
	public static final String DC_INVENTY_UPDATE ="DCObject_Properties";
	public static final String SESSION_KEY="AGENTCOMKEY";
	public static final String DEF_AGENTKEY="OPMAGENT";
	/**
	 * The Java escape yields a single backslash, so the runtime value is ROOT\CIMV2, the default
	 * WMI namespace.
	 */
	public static final String DEF_NAMESPACE="ROOT\\CIMV2";
	/**
	 * This is evaluated once, at class load, so if PureUtils.rootDir is set later the path keeps
	 * the earlier value. With rootDir "base", the result is base, then the platform separator,
	 * then OpManagerAgent.msi.
	 */
	public static final String OPMANAGERAGENT_MSI_PATH = PureUtils.rootDir + File.separator + "OpManagerAgent.msi";
    /**
     * Starts empty and is not final, so it holds a digest only after some code assigns one.
     */
    public static String opManagerAgent_MSI_MD5 = "";

    /**
     * No separator is inserted, so BIN_DIR must already end with one, or the file name is joined
     * onto the last folder name.
     */
    public static final String REMCOM_EXE_PATH =  FileConstants.BIN_DIR + "RemCom.exe" ;
    public static final String REMCOM_EXE_MD5 ="aae9addd0d3c1e0e5aa3e92d8b0f6950";

}
