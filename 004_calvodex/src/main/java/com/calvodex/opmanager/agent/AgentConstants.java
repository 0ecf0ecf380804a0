/*
 * Shared string and int constants for the agent package: thread-state codes, agent validation
 * result codes, and the request and status names that components pass to each other as keys and
 * values.
 */
package com.calvodex.opmanager.agent;

public class AgentConstants {

  public static final String SUCCESS           = "success";
  public static final String FAILURE           = "failure";
  public static final String ZERO              = "0";
  /**
   * Values stored in AgentAvailabilityHandler.currentStatus: THREAD_WAITING means its loop is
   * waiting on an empty map, and THREAD_TIMED_WAITING means it is in its one-minute sleep.
   */
  public static final int THREAD_RUNNABLE = 0;
  public static final int THREAD_WAITING = 1;
  public static final int THREAD_TIMED_WAITING = 2;

  // Agent validation result codes
  public static final String VALIDATION_SUCCESS    = "0";
  /**
   * Validation codes are numeric strings from "0" to "11", so they are compared with equals and
   * not as numbers; VALIDATION_SUCCESS has the same value "0" as ZERO.
   */
  public static final String AGENT_ID_IS_NULL      = "1";
  public static final String CUSTOMER_NAME_IS_NULL = "2";
  public static final String IPADDRESS_IS_NULL     = "3";
  public static final String OS_NAME_IS_NULL       = "4";
  public static final String TIME_STAMP_IS_NULL    = "5";
  public static final String AGENT_KEY_IS_NULL     = "6";
  public static final String DC_RESOURCEID_IS_NULL = "7";

  public static final String CUSTOMER_NAME_INVALID = "8";
  public static final String DC_RESOURCEID_INVALID = "9";
  public static final String UNKNOWN               = "10";
  public static final String AGENT_INVALID = "11";
  
  /**
   * Request field names and request type names; each string is the same as its constant name.
   */
  public static final String AGENT_UPGRADE="AGENT_UPGRADE";
  public static final String REQUEST_ID="REQUEST_ID";
  public static final String REQUEST_TYPE="REQUEST_TYPE";
  public static final String TEST_MONITOR = "TEST_MONITOR";
  public static final String SNMP_TEST_MONITOR = "SNMP_TEST_MONITOR";
  public static final String GET_INSTANCE_DATA = "GET_INSTANCE_DATA";
  public static final String DISCOVER_INTERFACES = "DISCOVER_INTERFACES";
  public static final String DISCOVER_SERVICES = "DISCOVER_SERVICES";
  public static final String DISCOVER_DC_PROPS = "DISCOVER_DC_PROPS";
  public static final String DOWNLOAD_QUERYCONF = "DOWNLOAD_QUERYCONF";
  /**
   * UNINSTALL and REINSTALLED are also statuses that AgentStatusHandler.updateAgentStatus maps to
   * agent states 1 and 5.
   */
  public static final String UNINSTALL = "UNINSTALL";
  public static final String REINSTALLED = "REINSTALLED";

  public static final String RESPONSE_NEEDED = "RESPONSE_NEEDED";
  public static final String DOWNLOAD_URL = "DOWNLOAD_URL";
  public static final String WMIQUERY = "WMIQUERY";
  /**
   * AGENT_DOWN and AGENT_UP are also the alarm code and event type that AgentStatusHandler sets on
   * every agent status event; it accepts the DEVICE_ and AGENT_ up and down names here as
   * statuses.
   */
  public static final String AGENT_DOWN = "AGENT_DOWN";
  public static final String AGENT_UP = "AGENT_UP";
  public static final String DEVICE_DOWN = "DEVICE_DOWN";
  public static final String DEVICE_UP = "DEVICE_UP";
  /**
   * The two statuses that the AgentStatusHandler poll loop picks between, based on an agent's last
   * contact time.
   */
  public static final String AGENT_COMMUNICATED = "AGENT_COMMUNICATED";
  public static final String AGENT_NOT_COMMUNICATED = "AGENT_NOT_COMMUNICATED";
  public static final String START_SERVICE = "START_SERVICE";
  public static final String STOP_SERVICE = "STOP_SERVICE";
  public static final String DISCOVER_SNMP_DEVICES = "DISCOVER_SNMP_DEVICES";
  public static final String DISCOVER_WMI_DEVICE = "DISCOVER_WMI_DEVICE";
  public static final String DELETE_DEVICE = "DELETE_DEVICE";
  public static final String DELETE_REQUEST = "DELETE_REQUEST";
  public static final String DISCOVER_PROCESS = "DISCOVER_PROCESS";
  public static final String ZM_REMOTE_CONTROL = "ZM_REMOTE_CONTROL";
  public static final String AGENT_REQUEST_DUPLICATED = "AGENT_REQUEST_DUPLICATED";
  public static final String DELETE_CRASH_REQUEST = "DELETE_CRASH_REQUEST";
  public static final String SEC_SERVER_INFO= "SEC_SERVER_INFO";
  
  
}
