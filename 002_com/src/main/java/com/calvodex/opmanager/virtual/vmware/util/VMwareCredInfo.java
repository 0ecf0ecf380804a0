/*
 * Holds the settings for one VMware device credential: device and credential names, a numeric
 * credential ID, login user and password, protocol, port, timeout, retry count and an auto VM
 * discovery flag. Fields start with defaults (port 443, timeout 20000, one retry, discovery on),
 * are filled through setters and are never validated here.
 */
package com.calvodex.opmanager.virtual.vmware.util;

public class VMwareCredInfo {
    String deviceName = null;
    String credentialName = null;
    Long credentialID = null;
    String userName = null;
    String password = null;
    String protocol = null;
    int port = 443;
    int timeOut = 20000;
    int retries = 1;
    /**
     * Boolean.TRUE is unboxed into the primitive, so discovery starts as true.
     */
    boolean autoVMDiscovery = Boolean.TRUE;

    public VMwareCredInfo() {
    }

    public void setDeviceName(String devName) {
        this.deviceName = devName;
    }

    public void setCredentialName(String credName) {
        this.credentialName = credName;
    }

    public void setCredentialID(Long credID) {
        this.credentialID = credID;
    }

    public void setUserName(String usrName) {
        this.userName = usrName;
    }

    public void setPassword(String pwd) {
        this.password = pwd;
    }

    public void setProtocol(String proto) {
        this.protocol = proto;
    }

    public void setPort(int prt) {
        this.port = prt;
    }

    public void setTimeOut(int tOut) {
        this.timeOut = tOut;
    }

    public void setRetries(int retr) {
        this.retries = retr;
    }

    public void setAutoVMDiscovery(boolean autoVMDiscovery) {
        this.autoVMDiscovery = autoVMDiscovery;
    }

    public boolean getAutoVMDiscovery() {
        return this.autoVMDiscovery;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getCredentialName() {
        return this.credentialName;
    }

    public Long getCredentialID() {
        return this.credentialID;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public int getPort() {
        return this.port;
    }

    public int getTimeOut() {
        return this.timeOut;
    }

    public int getRetries() {
        return this.retries;
    }

    /**
     * Only credentialName decides emptiness, so an object holding a user name and password but no
     * credential name still counts as empty.
     */
    public boolean isEmpty() {
        if (this.credentialName == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the login pair is reset; the names, ID and connection settings stay, so isEmpty keeps
     * returning false when a credential name is set.
     */
    public void clearCredential() {
        this.userName = null;
        this.password = null;
    }

    /**
     * Only the two names are printed, which keeps the user name and password out of the text.
     */
    @Override
    public String toString() {
        return "device Name : " + this.deviceName + " :: credentialName : " + this.credentialName;
    }

}
