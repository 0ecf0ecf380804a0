/*
 * Holds the XenAPI connection to a XenServer host together with the pool facts found at login, as
 * a plain bean with no logic. Each field starts null or false until its setter fills it, and the
 * getters return the fields as set.
 */
package com.calvodex.opmanager.virtual.xen;

import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Host;

/**
 * An open connection to a XenServer host and what was learnt while logging in: whether the
 * host is a pool master (or the master's address when it is a slave) and the pool it belongs to.
 */
public class XenConnection {

    /**
     * The live XenAPI connection that calls are made on; it stays null until set.
     */
    private Connection serverConnection = null;
    private String connectedDevice = null;
    private boolean isPoolMaster = false;
    /**
     * Pool mode and pool master are kept as separate flags, each set on its own.
     */
    private boolean isPoolMode = false;
    private String poolName = null;
    private String poolUuid = null;
    private Host poolMaster = null;
    private String slaveMasterIP = null;

    public XenConnection() {
    }

    public Connection getServerConnection() {
        return serverConnection;
    }

    public void setServerConnection(Connection serverConnection) {
        this.serverConnection = serverConnection;
    }

    public String getConnectedDevice() {
        return connectedDevice;
    }

    public void setConnectedDevice(String connectedDevice) {
        this.connectedDevice = connectedDevice;
    }

    public boolean isPoolMaster() {
        return isPoolMaster;
    }

    public void setIsPoolMaster(boolean isPoolMaster) {
        this.isPoolMaster = isPoolMaster;
    }

    public boolean isPoolMode() {
        return isPoolMode;
    }

    public void setIsPoolMode(boolean isPoolMode) {
        this.isPoolMode = isPoolMode;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getPoolUuid() {
        return poolUuid;
    }

    public void setPoolUuid(String poolUuid) {
        this.poolUuid = poolUuid;
    }

    public Host getPoolMaster() {
        return poolMaster;
    }

    public void setPoolMaster(Host poolMaster) {
        this.poolMaster = poolMaster;
    }

    public String getSlaveMasterIP() {
        return slaveMasterIP;
    }

    public void setSlaveMasterIP(String slaveMasterIP) {
        this.slaveMasterIP = slaveMasterIP;
    }
}
