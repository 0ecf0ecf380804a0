package com.adventnet.me.opmanager.server.intfmonitoring;

/**
 * The interface data tables kept in dated archives: the lookup tables (as in MetaTable) and, at the
 * same index, the name prefixes their archive tables take (the archive suffix follows the prefix).
 */
public class IntfDataTableNames {

    public static final String[] IF_LOOKUPTABLES = {IntfDataTableHandler.RAW, IntfDataTableHandler.HOURLY, IntfDataTableHandler.DAILY};

    public static final String[][] TO_BE_CLEANEDUP_TABLES = {{"IFHCRAW_"}, {"IFHCHOURLY_"}, {"IFHCDAILY_"}};
}
