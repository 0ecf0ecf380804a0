package com.adventnet.me.itom.framework.usermgmnt.passthrough;

import com.adventnet.nms.util.NmsUtil;

import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import jespa.security.PasswordCredential;
import jespa.security.RunAs;

/**
 * This class add the test connect functionality to the pass through configuration by using {@link jespa.security.RunAs}.
 */
public class TestSSOConfig implements PrivilegedExceptionAction {

    /**
     * Used as the action passed to RunAs. It only logs the Subject and returns null.
     */
    private static Logger logger = Logger.getLogger(TestSSOConfig.class.getName());

    @Override
    public Object run() {
        AccessControlContext accessControlContext = AccessController.getContext();
        // Reads the Subject that RunAs attached to the current access-control context.
        Subject subject = Subject.getSubject(accessControlContext);
        logger.log(Level.INFO, subject.toString());
        return null;
    }

    public static String isAuthenticationSuccess (Map options) {
        try {
            TestSSOConfig t = new TestSSOConfig();
            // String.valueOf turns a missing option into the text "null", so the credential is
            // still built and the login fails rather than throwing here.
            PasswordCredential credential  = new PasswordCredential(String.valueOf(options.get("jespa.service.acctname")) ,String.valueOf(options.get("jespa.service.password")).toCharArray());
            Object obj =RunAs.runAs(t,credential,"jespa.security.LoginModule",options);  //No I18N
            if(obj==null){
                logger.log(Level.INFO,"Successfully authenticated "+options.get("jespa.service.acctname")+" during check connection"); //No I18N
            }
            // Any run that reaches this point counts as success, whatever obj holds.
            return "Success";  //No I18N
        } catch (Exception ex) {
            ex.printStackTrace();
            return getDetailedResponse(ex);
        }
    }

    /**
     * Maps the innermost cause of a failed test login to a localized message.
     */
    public static String getDetailedResponse (Exception ex) {
        Map<String, String> errorDesc = new HashMap<String, String>();
        // Access is denied.
        errorDesc.put("Access is denied", NmsUtil.GetString("webclient.usermanagement.passthrough.test.authFailed"));
        // Any other error message starts with "Received a JespaAuthenticator error message : Failed to locate authority for name:" - DNS Server address is incorrect
        errorDesc.put("Failed to locate authority for name", NmsUtil.GetString("webclient.usermanagement.passthrough.test.dnsBindFailed"));
        // "Receive timed out" - DNS port is down
        errorDesc.put("Receive timed out", NmsUtil.GetString("webclient.usermanagement.passthrough.test.dnsFailed"));
        // "ICMP Port Unreachable: " - DNS port is down
        errorDesc.put("ICMP Port Unreachable", NmsUtil.GetString("webclient.usermanagement.passthrough.test.dnsFailed"));
        // "The SAM database on the Windows NT Server does not have a computer" - Active Directory Server address is incorrect
        errorDesc.put("The SAM database on the Windows NT Server does not have a computer", NmsUtil.GetString("webclient.usermanagement.passthrough.test.computerFailed"));
        // "DNS service refused"
        errorDesc.put("DNS service refused", NmsUtil.GetString("webclient.usermanagement.passthrough.test.dnsNotReachable"));

        Throwable cause = ex;
        // The chain is walked to its root, because the known messages come from the deepest
        // exception.
        while ((cause.getCause()) != null) {
            cause = cause.getCause();
        }
        // An unresolvable host is reported as a DNS refusal, without looking at the message text.
        if (cause instanceof UnknownHostException) {
            return errorDesc.get("DNS service refused");
        }

        // The HashMap has no order, so if a message contains more than one key, which one matches
        // is not fixed.
        for (Map.Entry<String, String> entry : errorDesc.entrySet()) {
            if (cause.getMessage() != null && cause.getMessage().contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        // Returned when there is no message or no key matches.
        return NmsUtil.GetString("webclient.usermanagement.passthrough.test.failed");
    }
}
