/*
 * Names each Hyper-V table once, so queries build table names from the constants, not from
 * literals.
 */
package com.calvodex.opmanager.virtual.hyperv.util;

/**
 * The tables that hold the discovered Hyper-V hosts and virtual machines.
 */
public enum HyperVTables {

    HYPERVENTITYMOMAP("HyperVEntityMOMap"),
    HYPERVHOSTPROPS("HyperVHostProps"),
    HYPERVHOSTCPUINSTANCE("HyperVHostCPUInstance"),
    HYPERVHOSTDISKPROPS("HyperVHostDiskProps"),
    HYPERVHOSTNICPROPS("HyperVHostNICProps"),
    HYPERVVMPROPS("HyperVVMProps"),
    HYPERVVMCPUINSTANCE("HyperVVMCPUInstance"),
    HYPERVVMDISKSHARE("HyperVVMDiskShare"),
    HYPERVVMNICPROPS("HyperVVMNICProps"),
    HYPERVVMRESSHARING("HyperVVMResSharing");

    private final String tableName;

    HyperVTables(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Returns the mixed-case table name, for example "HyperVHostProps", whereas the enum's own
     * name() would give "HYPERVHOSTPROPS".
     */
    public String NAME() {
        return tableName;
    }
}
