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

    public TableParams(String lookupTable) {
        this.lookupTable = lookupTable;
    }
}
