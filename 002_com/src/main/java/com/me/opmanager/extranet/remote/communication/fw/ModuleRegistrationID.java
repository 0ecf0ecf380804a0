package com.me.opmanager.extranet.remote.communication.fw;

/**
 * The module IDs of the server's own configuration data exchanged between the Central server and its probes,
 * handled by the admin module listener of each side (GetModuleListener registers it for these IDs: the Central
 * server for the IDs above 300, a probe for the IDs from 201 to 499). The 2xx IDs go from the Central server to
 * its probes only; the others either way. Modules with listeners of their own (their IDs kept by those listeners)
 * are not listed here.
 */
public class ModuleRegistrationID
{
	// From the Central server to its probes
	public static final int DEVICE_TEMPLATE_FROM_CENTRAL = 219;
	public static final int SYSLOG_RULE_SELECTION = 220;
	public static final int EVENTLOG_RULE_UPDATE = 221;
	public static final int TRAP_PARSER_FROM_CENTRAL = 222;
	public static final int CATEGORY_ADD = 223;
	public static final int CATEGORY_DELETE = 224;
	public static final int STANDBY_SERVER = 225;
	public static final int SCRIPT_TEMPLATE_DELETE = 228;
	public static final int SCRIPT_TEMPLATE_UPDATE = 229;
	public static final int PPM_DOWNLOAD = 230;

	// Either way
	public static final int DATA_SYNC = 318;
	public static final int DEVICE_TEMPLATE = 319;
	public static final int GRAPH_INFO = 320;
	public static final int CUSTOM_FIELD_COLUMN = 321;
	public static final int SYSLOG_RULE = 322;
	public static final int EVENTLOG_ADD = 323;
	public static final int EVENTLOG_QUERY = 324;
	public static final int TRAP_PARSER = 325;
	public static final int TRAP_PARSER_SETTINGS = 326;
	public static final int TRAP_DESCRIPTION = 327;
	public static final int TCP_SERVICE = 328;
	public static final int WINDOWS_SERVICE = 329;
	public static final int PROCESS_TEMPLATE = 330;
	public static final int SHARED_CONFIGURATION = 331;
	public static final int EXCHANGE_DATA = 336;
	public static final int VSERVER_DATA = 339;
	public static final int VMWARE_MONITOR_TEMPLATE = 340;
	public static final int SCRIPT_TEMPLATE_ADD = 341;
	public static final int RACK_ASSOCIATION = 343;
	public static final int RACK_ASSOCIATION_UPDATE = 344;
	public static final int FLOOR_ASSOCIATION = 346;
	public static final int FLOOR_ASSOCIATION_UPDATE = 347;
	public static final int ARCHIVE_RERUN = 349;
	public static final int DATACENTER_ASSOCIATION = 351;
	public static final int DATACENTER_ASSOCIATION_UPDATE = 352;
	public static final int QUERY_EVENT = 355;
	public static final int COMMUNICATION_KEY = 356;
	public static final int ADD_OR_UPDATE_QUERY = 358;
	public static final int INTERFACE_TEMPLATE = 359;
	public static final int EVENTLOG_DETAILS = 362;
	public static final int EVENTLOG_DELETE = 363;
	public static final int WIRELESS_DATA = 373;
	public static final int VMWARE_DATA = 378;
	public static final int AGENT_DATA = 385;

	// User management, from the Central server to its probes
	public static final int USER = 400;
	public static final int USER_CONTACT = 401;
	public static final int DOMAIN = 402;
	public static final int RADIUS_SERVER = 403;
	public static final int USER_PASSWORD = 404;
	public static final int EXTERNAL_KEYS = 405;
	public static final int TRUSTED_CERTIFICATES = 406;
	public static final int ROLE = 407;
	public static final int PROBE_DETAILS = 450;
}
