package com.adventnet.me.opmanager.server.rba;

/**
 * The workflow (run book) log tables. Each is a dynamic table: lookupTable names it in MetaTable
 * (DynamicTableHandler finds its archives by it) and currentTable is the one written now, which is the
 * lookup table itself.
 */
public enum RBDynamicTables {

    rbook_exec("RBExecution"),
    rbexec_log("RBExecLog"),
    task_log("RBTaskLog"),
    log_details("RBLogDetails");

    public final String lookupTable;
    public final String currentTable;

    RBDynamicTables(String lookupTable) {
        this.lookupTable = lookupTable;
        this.currentTable = lookupTable;
    }
}
