/*
 * Defines nine notification action names as string constants, each set to exactly its own name,
 * e.g. NP_DELETE is "NP_DELETE".
 */
package com.adventnet.me.opmanager.server.util;

public interface NotificationConstants {
	String NP_ADD = "NP_ADD";
	String NP_UPDATE = "NP_UPDATE";
	String NP_DELETE = "NP_DELETE";
	String NP_BULKDELETE = "NP_BULKDELETE";
	String NP_ASSOCIATE = "NP_ASSOCIATE";
	String NP_DEASSOCIATE = "NP_DEASSOCIATE";
	String NP_QCWASSOCIATE = "NP_QCWASSOCIATE";
	String NP_QCWDEASSOCIATE = "NP_QCWDEASSOCIATE";
	String NP_STATUSUPDATE = "NP_STATUSUPDATE";
}
