package com.calvodex.opmanager.virtual.xen.util;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.xen.XenConnection;
import com.calvodex.opmanager.virtual.xen.XenSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;

import java.util.List;

import java.util.Properties;

/**
 * Tests XenServer (Citrix) credentials by logging in to the server with them.
 */
public class XenCredentialUtil {

    private static XenCredentialUtil xenCredentialUtil = null;

    private XenCredentialUtil() {
    }

    public static synchronized XenCredentialUtil getInstance() {
        if (xenCredentialUtil == null) {
            xenCredentialUtil = new XenCredentialUtil();
        }
        return xenCredentialUtil;
    }

    /**
     * The stored Citrix credential of that name, or null.
     */
    public XenCredInfo getXenCredInfo(String credName) {
        // Citrix credentials are kept with the VMware ones (user name, password, port)
        List<VMwareCredInfo> credList = VMwareCredentialUtil.getVMwareCredList(new String[]{credName});
        if (credList.isEmpty()) {
            return null;
        }
        VMwareCredInfo cred = credList.get(0);
        return new XenCredInfo(credName, cred.getUserName(), cred.getPassword(), cred.getPort());
    }

    /**
     * Logs in to the server with the credential. The result holds "success" ("true"/"false") and,
     * on failure, "message".
     */
    public Properties testCredential(String deviceName, String credName) {
        Properties result = new Properties();
        result.setProperty("success", "false");
        XenCredInfo credInfo = getXenCredInfo(credName);
        if (credInfo == null) {
            result.setProperty("message", NmsUtil.GetString("webclient.xen.credential.notfound"));
            return result;
        }
        XenConnection connInfo = null;
        try {
            connInfo = XenSessionHandler.createXenSession(deviceName, credInfo);
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Xen credential test failed for " + deviceName, ex);
        }
        if (connInfo == null) {
            result.setProperty("message", NmsUtil.GetString("webclient.xen.credential.test.failed"));
            return result;
        }
        XenSessionHandler.clearXenSessionConnectionInfo(connInfo);
        result.setProperty("success", "true");
        return result;
    }
}
