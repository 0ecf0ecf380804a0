package com.adventnet.me.opmanager.server.dynamictables;

import java.util.List;

/**
 * The audit trail table ("OPMAudit"): registered with the dynamic tables as a daily-archived table,
 * and the table the current entries go into.
 */
public class AuditTableHandler {

    private static AuditTableHandler instance = null;
    public static final String AUDIT_TABLE = "OPMAudit";

    private AuditTableHandler() {
        TableParams params = new TableParams(AUDIT_TABLE);
        params.tableType = 3;
        DynamicTableHandler.getInstance().register(params);
    }

    public static synchronized AuditTableHandler getInstance() {
        if (instance == null) {
            instance = new AuditTableHandler();
        }
        return instance;
    }

    /** The table that holds the audit entries of now. */
    public String getCurrentAuditTable() {
        long now = System.currentTimeMillis();
        List tables = DynamicTableHandler.getInstance().getTables(AUDIT_TABLE, now, now);
        return (String) tables.get(tables.size() - 1);
    }
}
