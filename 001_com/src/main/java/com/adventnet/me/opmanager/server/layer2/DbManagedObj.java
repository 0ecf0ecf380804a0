/*
 * Plain mutable holder for one polled device's identity (name, MOID, category, DNS name) and its
 * SNMP access settings; the setters store values as given, with no checks, and nothing here
 * contacts the device.
 */
package com.adventnet.me.opmanager.server.layer2;

/**
 * A switch or router polled for layer 2 data: its name, MOID, category and the SNMP settings used
 * to reach it.
 */
public class DbManagedObj {

    private String name = null;
    /**
     * Stays -1 until setMOID is called.
     */
    private long moid = -1;
    private String category = null;
    private String dnsName = null;
    private String version = null;
    /**
     * Defaults to 161, the standard SNMP agent port, until setPort changes it.
     */
    private int port = 161;
    private String community = null;
    /**
     * This and the other string settings stay null until set, so callers reading them must handle
     * null.
     */
    private String userName = null;
    private String contextName = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getMOID() {
        return moid;
    }

    public void setMOID(long moid) {
        this.moid = moid;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDNSName() {
        return dnsName;
    }

    public void setDNSName(String dnsName) {
        this.dnsName = dnsName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }
}
