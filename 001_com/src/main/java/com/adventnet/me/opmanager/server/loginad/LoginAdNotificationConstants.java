/*
 * String constants in four groups: two value-type names, comparison keywords for ordered values,
 * match keywords for text values, and license state words with the property keys they go with.
 * Values are compared as exact strings, so a change to any spelling changes what a stored or sent
 * value must read.
 */
package com.adventnet.me.opmanager.server.loginad;

public class LoginAdNotificationConstants {

	/**
	 * Type names, paired with the comparison words below: the relational set suits Long values,
	 * the match set String values.
	 */
	public static final String STRINGDATATYPE = "String";
	public static final String LONGDATATYPE = "Long";
	public static final String EQUAL = "equal";
	public static final String GREATER_THAN="greaterthan";
	public static final String GREATER_THAN_EQUAL="greaterthanequal";
	public static final String LESS_THAN="lessthan";
	public static final String LESS_THAN_EQUAL="lessthanequal";
	public static final String NOT_EQUAL="notequal";
	
	/**
	 * Text-match keywords; "equals" and "notequals" are separate strings from "equal" and
	 * "notequal" above.
	 */
	public static final String EQUALS = "equals";
	public  static final String STARTS_WITH="startswith";
	public static final String ENDS_WITH="endswith";
	public static final String CONTAINS="contains";
	public static final String NOT_EQUALS = "notequals";
	
	/**
	 * State words, then keys for license and product-count properties.
	 */
	public static final String EXPIRED="expired";
	public static final String ENABLED="enabled";
	public static final String DISABLED="disabled"; 
	public static final String LICENSE_TYPE = "LicenseType";
	public static final String BUILD_NUMBER = "BuildNumber";
	public static final String EVAL_REMAINING_DAYS = "EvaluationRemainingDays";
	public static final String TYPE = "Type";
	public static final String AMS_EXPIRY = "AMS";
	public static final String ASF_EXPIRY = "ASF";
	public static final String ADDON = "AddOn";
	public static final String LANGUAGE = "Language";
	public static final String EE_SERVER_ROLE = "EEServerRole";
	public static final String OPM_DEVICES_COUNT = "OPMDevicesCount";
	public static final String OPM_INTERFACES_COUNT = "OPMInterfacesCount";
	public static final String NETFLOW_INTERFACES_COUNT = "NetflowInterfacesCount";
	public static final String NCM_DEVICES_COUNT = "NCMDevicesCount";
	public static final String OPU_SUBNETS_COUNT = "OpUtilsSubnetsCount";
	public static final String OPU_DEVICES_COUNT = "OpUtilsDevicesCount";
	public static final String FWA_DEVICES_COUNT = "FirewallDevicesCount";
	

}
