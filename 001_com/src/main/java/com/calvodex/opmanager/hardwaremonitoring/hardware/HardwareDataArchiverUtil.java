package com.calvodex.opmanager.hardwaremonitoring.hardware;

/**
 * The tables the hardware statistics are written to.
 */
public class HardwareDataArchiverUtil {

	/** The table the statistics of that name are stored in now (one table, not archived by period). */
	public static String getCurrentTable(String tableName) {
		return tableName;
	}
}
