/*
 * Shared constants for the historic data export: status codes, the on/off switch read from system
 * settings, folder and file name pieces, the delimiter for incoming archive names, and the table
 * and column names of DataArchiveHistoricFiles and DataArchiveHistoricTables.
 */
package com.adventnet.me.opmanager.server.dataarchiver.historic;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;

public class HistoricDataConstants {
	/**
	 * Stored in ARCHIVE_STATUS; both writers start at DUMP_FAILED and switch to DUMP_SUCCESS only
	 * after a zip is produced.
	 */
	public static final int DUMP_SUCCESS = 1;
	public static final int DUMP_DISABLED = 2;
	public static final int DUMP_FAILED = 3;

	/**
	 * Read once when the class loads, so a later change to the setting is not seen by the running
	 * process. Boolean.valueOf gives true only for 'true' in any letter case; a missing key yields
	 * false and disables local dumps.
	 */
	public static final boolean DUMP_HISTORIC_DATA = Boolean.valueOf((String) OpManagerServerUtil.systemSettingsProps.get("DataRetentionFile"));

	public static final String ARCHIVE = "DataRetention";
	public static final String RAW = "RAW";
	public static final String HOURLY = "HY";
	public static final String DAILY = "DY";

	public static final String AVAILABILITY_ARCHIVE = "Availability";
	public static final String STATS_ARCHIVE = "Stats";
	public static final String INTF_ARCHIVE = "Intf";
	public static final String STATSUM_ARCHIVE = "Statsum";
	public static final String PROCESS_ARCHIVE = "Process";
	public static final String STORAGE_ARCHIVE = "Storage";

	public static final String HPMSAP2000 = "HPMSAP2000";
	public static final String PILLAR_AXIOM_600 = "PILAXI600";
	public static final String HPTHREEPAR = "HP3PAR";
	public static final String PURESTORAGE = "PSTORAGE";
	public static final String IBMSVC = "IBMSVC";
	public static final String HDS = "HDS";
	public static final String EMCSYMMETRIC = "EMCSYM";
	public static final String EMCVNXE = "EMCVNXE";
	public static final String SMIS = "SMIS";
	public static final String EMC_ISILON = "EMCISI";

	/**
	 * Folder under the root path where addZipToQueue moves incoming probe archives, one sub-folder
	 * per probe ID.
	 */
	public static final String UNPROCESSED = "UnProcessed";

	/**
	 * Splits incoming archive names into lookup table, start time and end time.
	 */
	public static final String DELIM_STR = ",";
	public static final String NEWLINE_STR = "\n";
	/**
	 * Written to FILE_PATH whenever no zip path is recorded.
	 */
	public static final String NULL_STR = "-";

	/**
	 * Status table that both dump writers add one row to per attempt.
	 */
	public static final String HISTORIC_TABLE = "DataArchiveHistoricFiles";
	public static final String TIME_COLUMN = "ARCHIVE_TIME";
	public static final String PATH_COLUMN = "FILE_PATH";
	public static final String STATUS_COLUMN = "ARCHIVE_STATUS";
	public static final String STARTTIME_COLUMN = "STARTTIME";
	public static final String ENDTIME_COLUMN = "ENDTIME";
	public static final String PROBEID_COLUMN = "PROBEID";

	public static final String HISTORIC_LOOKUP = "DataArchiveHistoricTables";
	public static final String LOOKUP_COLUMN = "LOOKUPTABLENAME";
	public static final String NAME_COLUMN = "COLUMNNAME";
	public static final String TYPE_COLUMN = "DATATYPE";
	public static final String INTERVAL_COLUMN = "INTERVAL";
	public static final String MODULE_COLUMN = "MODULE";
	public static final String SUBMODULE_COLUMN = "SUBMODULE";

	/**
	 * Compared case-insensitively in getQuery: Timestamp values are quoted in the SQL,
	 * TimeInMillis values are not.
	 */
	public static final String TIMESTAMP = "Timestamp";
	public static final String TIMEINMILLIS = "TimeInMillis";
}
