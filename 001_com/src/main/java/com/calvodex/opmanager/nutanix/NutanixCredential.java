/*
 * Immutable holder of one stored cluster credential. The constructor replaces unset values with
 * defaults, so the getters never return a null protocol or a zero port or timeout.
 */
package com.calvodex.opmanager.nutanix;

/**
 * A Nutanix credential (NXCREDENTIALS with its CredentialManager row): the Prism user, password, protocol, port
 * and time-out (seconds) it signs in with.
 */
public class NutanixCredential {

    private final long credentialID;
    private final String credentialName;
    private final String userName;
    private final String password;
    private final String protocol;
    private final int port;
    private final int timeout;

    public NutanixCredential(long credentialID, String credentialName, String userName, String password, String protocol, int port, int timeout) {
        this.credentialID = credentialID;
        this.credentialName = credentialName;
        this.userName = userName;
        this.password = password;
        // Defaults: a null protocol becomes "https", a port of 0 becomes 9440, and a timeout of 0
        // becomes 30 seconds. Negative values are kept as given, and callers multiply the timeout
        // by 1000 to get milliseconds.
        this.protocol = protocol == null ? "https" : protocol;
        this.port = port == 0 ? 9440 : port;
        this.timeout = timeout == 0 ? 30 : timeout;
    }

    public long getCredentialID() { return credentialID; }

    public String getCredentialName() { return credentialName; }

    public String getUserName() { return userName; }

    public String getPassword() { return password; }

    public String getProtocol() { return protocol; }

    public int getPort() { return port; }

    public int getTimeout() { return timeout; }
}
