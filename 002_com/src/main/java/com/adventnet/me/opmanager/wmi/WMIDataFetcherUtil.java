/*
 * Builds the Properties that describe one WMI query (target machine, domain, user, password,
 * namespace, class, columns and optional criteria) and returns the fetcher that consumes them. The
 * credential comes either from an HRDetails or from a Properties holding "userName" and
 * "password". Every builder path ends in build, which splits the domain out of the user name
 * through getDomainUsernPwd. The Cust variants then add POLICY_NAME, and the HRDetails Cust
 * variant also sets CHECK_LOCALHOST. A separate helper turns a WMI/DCOM error code string into a
 * localized message.
 */
package com.adventnet.me.opmanager.wmi;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Builds the data fetcher props of a WMI query from a device's credential and hands out the
 * fetcher that runs them.
 */
public class WMIDataFetcherUtil {

    /**
     * Used only by the four-argument Properties overload; build itself falls back to ROOT\CIMV2
     * when nameSpace is null, so the default namespace depends on which overload is called.
     */
    private static final String DEFAULT_NAME_SPACE = "ROOT\\VIRTUALIZATION\\V2";

    /**
     * A new instance is created on every call; nothing is cached or shared between callers.
     */
    public static WMIDataFetcherInterface getWMIDataFetcherInterface() {
        return new WMIDataFetcherFS();
    }

    public static Properties getDataFetcherProps(String machineName, HRDetails hrd, String nameSpace, String className, List columns, String criteria) {
        // Passes false, so CHECK_LOCALHOST is left out of the props rather than set to "false".
        return getDataFetcherProps(machineName, hrd, nameSpace, className, columns, criteria, false);
    }

    /**
     * With checkLocalHost set, a query to this server itself is run without the credential.
     */
    public static Properties getDataFetcherProps(String machineName, HRDetails hrd, String nameSpace, String className, List columns, String criteria, boolean checkLocalHost) {
        // hrd is dereferenced at once, so a null hrd throws NullPointerException.
        Properties props = build(machineName, hrd.getUserName(), hrd.getPassWord(), nameSpace, className, columns, criteria);
        if (checkLocalHost) {
            // Set only when requested, so a reader sees the key absent, not "false", when the
            // check is off.
            props.setProperty("CHECK_LOCALHOST", "true");
        }
        return props;
    }

    public static Properties getDataFetcherPropsCust(String machineName, HRDetails hrd, String nameSpace, String className, List columns, String criteria, String policyName) {
        // Always passes true, unlike the Properties-based Cust overload, which has no local-host
        // flag.
        Properties props = getDataFetcherProps(machineName, hrd, nameSpace, className, columns, criteria, true);
        // Properties rejects null values, so a null policyName throws NullPointerException here.
        props.setProperty("POLICY_NAME", policyName);
        return props;
    }

    /**
     * credentialProps hold the credential as "userName" and "password".
     */
    public static Properties getDataFetcherProps(String machineName, Properties credentialProps, String nameSpace, String className, List columns, String criteria) {
        // Missing keys give null user and password; getDomainUsernPwd turns both into empty
        // strings.
        return build(machineName, credentialProps.getProperty("userName"), credentialProps.getProperty("password"), nameSpace, className, columns, criteria);
    }

    public static Properties getDataFetcherProps(String machineName, Properties credentialProps, String className, List columns) {
        // Uses DEFAULT_NAME_SPACE and no criteria, so CRITERIA is left out.
        return getDataFetcherProps(machineName, credentialProps, DEFAULT_NAME_SPACE, className, columns, null);
    }

    public static Properties getDataFetcherPropsCust(String machineName, Properties credentialProps, String nameSpace, String className, List columns, String criteria, String policyName) {
        Properties props = getDataFetcherProps(machineName, credentialProps, nameSpace, className, columns, criteria);
        props.setProperty("POLICY_NAME", policyName);
        return props;
    }

    private static Properties build(String machineName, String userName, String password, String nameSpace, String className, List columns, String criteria) {
        String[] domainUserPwd = getDomainUsernPwd(userName, password);
        Properties props = new Properties();
        // Properties rejects nulls, so a null machineName or className throws
        // NullPointerException.
        props.setProperty("REMOTE_MACHINE_NAME", machineName);
        props.setProperty("DOMAIN_NAME", domainUserPwd[0]);
        props.setProperty("USER_NAME", domainUserPwd[1]);
        props.setProperty("PASSWORD", domainUserPwd[2]);
        props.setProperty("NAME_SPACE", nameSpace != null ? nameSpace : "ROOT\\CIMV2");
        props.setProperty("TABLE_NAME", className);
        // Stored with put as a List, not a String, so getProperty("COLUMNS") returns null and
        // readers must use get; a null columns argument becomes an empty list.
        props.put("COLUMNS", columns != null ? columns : new ArrayList());
        if (criteria != null) {
            props.setProperty("CRITERIA", criteria);
        }
        return props;
    }

    /**
     * Splits "DOMAIN\\user" into {domain, user, password}; a user name without a domain gets
     * the domain "." (the machine itself).
     */
    public static String[] getDomainUsernPwd(String userName, String password) {
        String domain = ".";
        String user = userName != null ? userName : "";
        // Only the first backslash splits: "CORP\admin" gives {"CORP", "admin", password}, "A\B\c"
        // gives domain "A" and user "B\c", and plain "admin" gives {".", "admin", password}.
        int sep = user.indexOf('\\');
        if (sep != -1) {
            domain = user.substring(0, sep);
            user = user.substring(sep + 1);
        }
        // A null password becomes "", so the array never holds null and build's setProperty calls
        // cannot fail on it.
        return new String[]{domain, user, password != null ? password : ""};
    }

    /**
     * The text shown for a WMI/DCOM error code, or null for a code that has none.
     */
    public static String getErrorMsgForErrorCode(String errCode) {
        // Trimmed and lower-cased so that " 0X80070005 " matches the same code; a null errCode
        // throws NullPointerException.
        String code = errCode.trim().toLowerCase();
        if (code.equals("0x80070005") || code.equals("0x80041003")) {
            return NmsUtil.GetString("webclient.wmi.error.accessdenied");
        } else if (code.equals("0x800706ba")) {
            return NmsUtil.GetString("webclient.wmi.error.rpcunavailable");
        } else if (code.equals("0x8004100e")) {
            return NmsUtil.GetString("webclient.wmi.error.invalidnamespace");
        } else if (code.equals("0x80041010")) {
            return NmsUtil.GetString("webclient.wmi.error.invalidclass");
        } else if (code.equals("0x80041017")) {
            return NmsUtil.GetString("webclient.wmi.error.invalidquery");
        }
        // Codes not listed fall through to null, so callers need their own fallback text.
        return null;
    }
}
