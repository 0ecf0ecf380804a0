package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.util.ApiOperation;

/**
 * API access of users restricted to interface groups: they may call only the operations declared
 * with ALLOW_INTF_GROUP_USER in conf/api-operations.conf.
 */
public class InterfaceGroupUserAccess {

	public static boolean checkAccess(ApiOperation operation) {
		return operation.getBooleanProp("ALLOW_INTF_GROUP_USER");
	}
}
