package com.calvodex.opmanager.virtual.xen.util;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.xen.XenConnection;
import com.calvodex.opmanager.virtual.xen.XenSessionHandler;
import com.calvodex.opmanager.vservers.poll.vmware.VMwareHostCredInfo;
import com.calvodex.opmanager.vservers.util.VICredentialUtil;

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
        try {
            VMwareHostCredInfo viCred = VICredentialUtil.getInstance().getVMwareHostCredentialUsingCredName(credName);
            if (viCred == null) {
                return null;
            }
            return new XenCredInfo(credName, viCred.getUserName(), viCred.getPassword(), viCred.getPort());
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to read the credential " + credName, ex);
        }
        return null;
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
