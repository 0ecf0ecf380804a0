package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerPasswordDecoder;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.VimPortType;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The VMware (vCenter/ESX) credentials: reading them from the stored credentials and checking
 * them by logging in to the server's web service.
 */
public class VMwareCredentialUtil {

    private static VMwareCredentialUtil credentialUtil = null;

    private static final String CRED_QUERY = "SELECT CredentialManager.CREDENTIALID, CREDENTIALNAME, USERNAME, PASSWORD, PROTOCOL, PORT, TIMEOUT, RETRIES, VM_DISCOVERY FROM CredentialManager JOIN VICredential ON CredentialManager.CREDENTIALID=VICredential.CRED_ID";

    private VMwareCredentialUtil() {
    }

    public static synchronized VMwareCredentialUtil getInstance() {
        if (credentialUtil == null) {
            credentialUtil = new VMwareCredentialUtil();
        }
        return credentialUtil;
    }

    /**
     * The stored VMware credentials of the given names, in the order the database returns them.
     */
    public static List<VMwareCredInfo> getVMwareCredList(String[] credNames) {
        List<VMwareCredInfo> credList = new ArrayList<VMwareCredInfo>();
        if (credNames == null || credNames.length == 0) {
            return credList;
        }
        StringBuilder qry = new StringBuilder(CRED_QUERY).append(" WHERE CREDENTIALNAME IN (");
        for (int i = 0; i < credNames.length; i++) {
            qry.append(i == 0 ? "?" : ",?");
        }
        qry.append(")");
        return getCredentials(qry.toString(), (Object[]) credNames);
    }

    /**
     * The credential mapped to the vCenter/ESX server whose managed object is deviceName, or null.
     */
    public VMwareCredInfo getVMwareServerMOCredential(String deviceName) {
        String qry = CRED_QUERY + " JOIN VICredentialMap ON VICredentialMap.CREDENTIALID=CredentialManager.CREDENTIALID JOIN ManagedObject ON ManagedObject.MOID=VICredentialMap.MOID WHERE ManagedObject.NAME=?";
        List<VMwareCredInfo> credList = getCredentials(qry, deviceName);
        if (credList.isEmpty()) {
            return null;
        }
        VMwareCredInfo credInfo = credList.get(0);
        credInfo.setDeviceName(deviceName);
        return credInfo;
    }

    private static List<VMwareCredInfo> getCredentials(String qry, Object... params) {
        List<VMwareCredInfo> credList = new ArrayList<VMwareCredInfo>();
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                VMwareCredInfo credInfo = new VMwareCredInfo();
                credInfo.setCredentialID(rs.getLong("CREDENTIALID"));
                credInfo.setCredentialName(rs.getString("CREDENTIALNAME"));
                credInfo.setUserName(rs.getString("USERNAME"));
                credInfo.setPassword(decryptPassword(rs.getString("PASSWORD")));
                credInfo.setProtocol(rs.getString("PROTOCOL"));
                credInfo.setPort(rs.getInt("PORT"));
                credInfo.setTimeOut(rs.getInt("TIMEOUT"));
                credInfo.setRetries(rs.getInt("RETRIES"));
                credInfo.setAutoVMDiscovery(rs.getBoolean("VM_DISCOVERY"));
                credList.add(credInfo);
            }
            rs.close();
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while reading the VMware credentials : " + qry, ex);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                VirtualLogger.printErr(1, "Unable to close the statement", ex);
            }
        }
        return credList;
    }

    /**
     * Logs in to the server with the credential. Returns "SUCCESS" or a code: VM-100 wrong user
     * name or password, VM-101 the server could not be reached, VM-102 any other failure. A new
     * credential that is not to be kept logs out again; otherwise the session is cached.
     */
    public static String checkWebService(String devName, VMwareCredInfo credInfo, boolean toUpdate, boolean newCred) {
        String result = "SUCCESS";
        try {
            VimPortType service = null;
            VMwareSessionHandler sessionHandler = VMwareSessionHandler.getInstance();
            if (!newCred) {
                service = sessionHandler.getVimServiceIfExists(devName);
                if (service == null) {
                    service = sessionHandler.getVimService(devName, credInfo, Boolean.TRUE);
                }
            } else {
                service = sessionHandler.getVimService(devName, credInfo, toUpdate);
            }
            if (service == null) {
                result = "VM-102";
            }
        } catch (InvalidLogin ilEX) {
            VirtualLogger.printErr(1, "Invalid login while checking the web service of " + devName, ilEX);
            result = "VM-100";
        } catch (RemoteException rEX) {
            VirtualLogger.printErr(1, "Communication failure while checking the web service of " + devName, rEX);
            result = "VM-101";
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while checking the web service of " + devName, ex);
            result = "VM-102";
        }
        return result;
    }

    /**
     * Checks the named credential against the server and returns the message to show.
     */
    public String testCredential(String deviceName, String credName, boolean toUpdate, boolean newCred) {
        List<VMwareCredInfo> credList = getVMwareCredList(new String[]{credName});
        if (credList.isEmpty()) {
            return NmsUtil.GetString("webclient.vimonitor.editinfo.unknownerr");
        }
        String testResult = checkWebService(deviceName, credList.get(0), toUpdate, newCred);
        return getErrorMessage(testResult);
    }

    /**
     * The message shown for a checkWebService result; other codes give an empty text.
     */
    public String getErrorMessage(String result) {
        if ("SUCCESS".equals(result)) {
            return NmsUtil.GetString("webclient.vimonitor.editinfo.test.success");
        } else if ("VM-100".equals(result)) {
            return NmsUtil.GetString("webclient.vimonitor.editinfo.invalid");
        } else if ("VM-101".equals(result)) {
            return NmsUtil.GetString("webclient.vimonitor.editinfo.remoteerr");
        } else if ("VM-102".equals(result)) {
            return NmsUtil.GetString("webclient.vimonitor.editinfo.unknownerr");
        }
        return "";
    }

    /**
     * The stored password decrypted; a value that does not decrypt is taken as it is.
     */
    private static String decryptPassword(String password) {
        try {
            return new OpManagerPasswordDecoder().decrypt(password);
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to decrypt the stored password", ex);
            return password;
        }
    }
}
