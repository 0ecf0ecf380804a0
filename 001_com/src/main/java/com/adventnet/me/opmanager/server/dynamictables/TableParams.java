package com.adventnet.me.opmanager.server.dynamictables;

/**
 * Describes a table that is archived into dated tables: the lookup (base) name, its type (1 raw,
 * 2 hourly, 3 daily, the type that picks the clean-up interval), how often it swaps to a new table
 * and the monitor it belongs to.
 */
public class TableParams {

    public String lookupTable;
    public int tableType = 1;
    public int swapTime = 1;
    public int monitorID = -1;

    /** The table that receives the current data: the lookup table itself (archives are kept apart). */
    public String currentTable;

    public TableParams(String lookupTable) {
        this.lookupTable = lookupTable;
        this.currentTable = lookupTable;
    }
}
