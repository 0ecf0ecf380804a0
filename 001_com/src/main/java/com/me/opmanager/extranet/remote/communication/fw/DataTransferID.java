package com.me.opmanager.extranet.remote.communication.fw;

/**
 * The IDs of the modules whose data passes between the Central server and its probes, as their
 * listeners register for it; the diagnostics name each module's data by its field name.
 */
public class DataTransferID
{
    public static final int DOWNLOAD_DO_MODULE = 310;
    public static final int DATA_SYNC_MODULE = 318;
    public static final int PROBE_FAILOVER_STATUS_MODULE = 1005;
    public static final int NCMEE_STARTUP_DOWNLOAD_MODULE = 2611;
    public static final int USER_DO_MODULE = 3010;
}
