package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Tests a stored credential against a device: SNMP credentials by reading the device's system OID (or a given OID)
 * with them, REST API credentials of IPMI (Redfish) controllers by signing in to the controller's systems list.
 */
public class CredentialTest {

    private static final String SYS_OID = ".1.3.6.1.2.1.1.2.0";

    public CredentialTest() {
    }

    /** A request to the device with the SNMP credential's settings, or null when there is no such SNMP credential. */
    private SnmpTarget getSnmpTarget(String deviceName, String credentialName, int retries) throws DataAccessException {
        DataObject credDO = CredentialsUtil.getInstance().getSnmpCredentialDO(credentialName);
        Row row = credDO.getRow("SnmpCredentialDetails");
        Row v3Row = credDO.getRow("SNMPV3CREDENTIALDETAILS");
        if (row == null && v3Row == null) {
            return null;
        }
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(deviceName);
        if (v3Row != null) {
            target.setSnmpVersion(3);
            target.setPrincipal((String) v3Row.get("USERNAME"));
            target.setContextName((String) v3Row.get("CONTEXTNAME"));
            row = v3Row;
        } else {
            target.setCommunity((String) row.get("READCOMMUNITY"));
            target.setSnmpVersion("v1".equalsIgnoreCase(String.valueOf(row.get("VERSION"))) ? 0 : 1);
        }
        if (row.get("PORT") != null) {
            target.setTargetPort(((Number) row.get("PORT")).intValue());
        }
        if (row.get("TIMEOUT") != null) {
            target.setTimeout(((Number) row.get("TIMEOUT")).intValue());
        }
        target.setRetries(retries >= 0 ? retries : (row.get("RETRIES") != null ? ((Number) row.get("RETRIES")).intValue() : 0));
        return target;
    }

    /** Reads the OID from the device with the SNMP credential: result "true" with VALUE, else "false" with ERROR (CREDENTIAL_NOT_EXIST, EXCEPTION or the SNMP error). */
    private Properties snmpGet(String deviceName, String credentialName, String oid, int retries) {
        Properties result = new Properties();
        result.setProperty("result", "false");
        try {
            SnmpTarget target = getSnmpTarget(deviceName, credentialName, retries);
            if (target == null) {
                result.setProperty("ERROR", "CREDENTIAL_NOT_EXIST");
                return result;
            }
            target.setObjectID(oid);
            String value = target.snmpGet();
            target.releaseResources();
            if (value == null) {
                result.setProperty("ERROR", target.getErrorCode() == SnmpTarget.TIMED_OUT ? "TIMED_OUT" : "SNMP_FAILED");
                result.setProperty("errorMsg", String.valueOf(target.getErrorString()));
                return result;
            }
            result.setProperty("result", "true");
            result.setProperty("VALUE", value);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "CredentialTest: SNMP test of " + credentialName + " on " + deviceName + " failed", e);
            result.setProperty("ERROR", "EXCEPTION");
            result.setProperty("errorMsg", String.valueOf(e.getMessage()));
        }
        return result;
    }

    /** The device's system OID read with the SNMP credential (SYS_OID), or the ERROR of the read. */
    public Properties checkWLCModel(String deviceName, String credentialName) {
        Properties result = snmpGet(deviceName, credentialName, SYS_OID, -1);
        if ("true".equals(result.getProperty("result"))) {
            result.setProperty("SYS_OID", result.getProperty("VALUE"));
        }
        return result;
    }

    /** "true" when the device answers the SNMP credential (one try), else "false". */
    public String checkSnmp(String deviceName, String credentialName) {
        return snmpGet(deviceName, credentialName, SYS_OID, 0).getProperty("result");
    }

    /** As checkSnmp, with the credential's own retries; result "true" or "false". */
    public Properties checkSnmpWithRetries(String deviceName, String credentialName) {
        return snmpGet(deviceName, credentialName, SYS_OID, -1);
    }

    /** Reads the OID with the SNMP credential: result "true", or "false" with errorMsg; null when there is no such SNMP credential. */
    public Properties checkSnmpWithErrorMsg(String deviceName, String credentialName, String oid) {
        Properties result = snmpGet(deviceName, credentialName, oid, -1);
        return "CREDENTIAL_NOT_EXIST".equals(result.getProperty("ERROR")) ? null : result;
    }

    /** As checkSnmpWithErrorMsg on the system OID. */
    public Properties checkSnmpWithErrorMsg(String deviceName, String credentialName) {
        return checkSnmpWithErrorMsg(deviceName, credentialName, SYS_OID);
    }

    /**
     * Signs in to the IPMI controller's REST (Redfish) service with the REST API credential (RESTAPICredential):
     * "success", or why not.
     */
    public String testIPMIAPICredential(String deviceName, String credentialName, String vendorName) {
        HttpURLConnection conn = null;
        try {
            DataObject credDO = CredentialsUtil.getInstance().getCredentialManagerDO(credentialName);
            Row credRow = credDO.getRow("CredentialManager");
            if (credRow == null) {
                return "Credential " + credentialName + " does not exist";
            }
            DataObject restDO = com.adventnet.persistence.DataAccess.get("RESTAPICredential", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("RESTAPICredential", "CREDENTIALID"), credRow.get("CREDENTIALID"), 0));
            Row row = restDO.getRow("RESTAPICredential");
            if (row == null) {
                return "Credential " + credentialName + " is no REST API credential";
            }
            String protocol = row.get("PROTOCOL") != null ? row.get("PROTOCOL").toString() : "https";
            int port = row.get("PORT") != null ? ((Number) row.get("PORT")).intValue() : 443;
            int timeout = row.get("TIMEOUT") != null ? ((Number) row.get("TIMEOUT")).intValue() : 10;
            conn = (HttpURLConnection) new URL(protocol.toLowerCase(), deviceName, port, "/redfish/v1/Systems").openConnection();
            conn.setConnectTimeout(timeout * 1000);
            conn.setReadTimeout(timeout * 1000);
            String auth = row.get("USERNAME") + ":" + row.get("PASSWORD");
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                return "success";
            }
            return code == HttpURLConnection.HTTP_UNAUTHORIZED ? "Invalid credentials" : "The " + vendorName + " controller answered " + code;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "CredentialTest: REST API test of " + credentialName + " on " + deviceName + " failed", e);
            return "Unable to connect: " + e.getMessage();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** WMI logins are made by the Windows WMI service, which this server does not have: result "false" with errMsg. */
    public Properties checkWMIWithErrorMsg(Properties credProps) {
        Properties result = new Properties();
        result.setProperty("result", "false");
        result.setProperty("errMsg", "WMI is not available on this server to test " + credProps.getProperty("devicename"));
        return result;
    }

    /**
     * Logs in to the device's command line (Telnet: login prompt, user name, password prompt, password, then the
     * command prompt) with the credential's settings: result "true", or "false" with errMsg. SSH logins need an SSH
     * client, which this server does not have.
     */
    public Properties checkCLIWithErrorMsg(Properties credProps) {
        Properties result = new Properties();
        result.setProperty("result", "false");
        String host = credProps.getProperty("devicename");
        if (!"telnet".equalsIgnoreCase(credProps.getProperty("protocol"))) {
            result.setProperty("errMsg", "No SSH client to test " + host);
            return result;
        }
        int timeout = credProps.getProperty("cliTimeout") != null ? Integer.parseInt(credProps.getProperty("cliTimeout")) : 10;
        try (java.net.Socket socket = new java.net.Socket()) {
            socket.connect(new java.net.InetSocketAddress(host, Integer.parseInt(credProps.getProperty("port", "23"))), timeout * 1000);
            socket.setSoTimeout(timeout * 1000);
            java.io.InputStream in = socket.getInputStream();
            java.io.OutputStream out = socket.getOutputStream();
            readUntil(in, credProps.getProperty("loginprompt", "login:"));
            out.write((credProps.getProperty("username") + "\r\n").getBytes(StandardCharsets.UTF_8));
            readUntil(in, credProps.getProperty("passwordprompt", "Password:"));
            out.write((credProps.getProperty("password") + "\r\n").getBytes(StandardCharsets.UTF_8));
            readUntil(in, credProps.getProperty("prompt", "#"));
            result.setProperty("result", "true");
        } catch (Exception e) {
            result.setProperty("errMsg", String.valueOf(e.getMessage()));
        }
        return result;
    }

    /** Reads the device's output (leaving out Telnet option bytes) until the text is seen. */
    private void readUntil(java.io.InputStream in, String text) throws java.io.IOException {
        StringBuilder seen = new StringBuilder();
        while (seen.indexOf(text) < 0) {
            int b = in.read();
            if (b < 0) {
                throw new java.io.IOException("Connection closed before \"" + text + "\"");
            }
            if (b == 255) {
                in.read();
                in.read();
                continue;
            }
            seen.append((char) b);
        }
    }

    /** The WMI credential named credName: its CredentialManager and CommonCredential rows; null when there is none. */
    public DataObject getWmiCredentialDetails(String credName) throws DataAccessException {
        DataObject credDO = CredentialsUtil.getInstance().getCommonCredentialDO(credName);
        return credDO.getRow("CommonCredential") == null ? null : credDO;
    }
}
