/*
 * Holds a credential name, user name, password and port, fixed at construction since there are no
 * setters. The no-argument form leaves the strings null and the port at 443, the default HTTPS
 * port.
 */
package com.calvodex.opmanager.virtual.xen.util;

/**
 * The XenServer credential a connection logs in with.
 */
public class XenCredInfo {

    private String credentialName = null;
    private String userName = null;
    private String password = null;
    private int port = 443;

    public XenCredInfo() {
    }

    public XenCredInfo(String credentialName, String userName, String password, int port) {
        this.credentialName = credentialName;
        this.userName = userName;
        this.password = password;
        this.port = port;
    }

    public String getCredentialName() {
        return credentialName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }
}
