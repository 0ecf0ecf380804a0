/*
 * Turns discovered device properties into add-monitor requests, posts them as form parameters to a
 * remote HTTP service, and reports success from the XML reply. addNodeInfo and categoryChangeInfo
 * build a Properties set (host, display name, mode, credentials, os) from caller input plus
 * database lookups and credential probes, then pass it to sendDevices. sendDevices checks the
 * configured protocol, host and port, maps the properties onto fifteen name-value pairs, posts
 * them and reads the response code. The static nonSnmpMap and snmpVector are shared by every
 * instance; sendDevices reads them only when neither instance flag is set. Both entry methods set
 * those flags and no shown code clears them, so an instance used for one stays on the
 * explicit-property path.
 */
package com.adventnet.me.opmanager.server.discovery;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.URI;

import com.adventnet.cli.CLISession;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.apminteg.CustomThreadLocal;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.hostresource.CLITelnetHandler;
import com.adventnet.me.opmanager.server.util.ConcurrentHttpClient;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.security.authorization.Coding;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class APMDeviceDetails {

    /**
     * Static and shared by every instance. Each value is a HashMap from an IP address string to
     * Properties holding "userName" and "password". sendDevices reads it on its bulk path. The
     * outer keys are only iterated and never looked up.
     */
    public static HashMap nonSnmpMap = new HashMap();
    /**
     * Static and shared. It holds only the keys of the Hashtable last passed to setSnmpMap.
     * sendDevices uses it as a membership test for hosts that should get SNMP or CLI details.
     */
    public static Vector snmpVector = new Vector();
    /**
     * Sent as the "version" parameter for the "Tomcat Server" application type. It keeps "5" until
     * serviceCheck on the same instance overwrites it, and it keeps the last value serviceCheck
     * set.
     */
    String serverVersion = "5";
    /**
     * Set by addNodeInfo and categoryChangeInfo. When either this or isAddNode is true,
     * sendDevices reads credentials from the passed properties instead of the static maps.
     */
    boolean isCategoryChanged = false;
    boolean isAddNode = false;

    /**
     * Returns a shallow HashMap clone. Adding or removing outer keys on the result leaves the
     * shared map alone, but the inner maps are the same objects.
     */
    public HashMap getnonSnmpMap() {
        return (HashMap) this.nonSnmpMap.clone();
    }

    /**
     * Stores the caller's map reference directly in the static field. Later changes the caller
     * makes to that map are seen by every instance.
     */
    public void setnonSnmpMap(HashMap objnonSnmpMap) {
        APMDeviceDetails.nonSnmpMap = objnonSnmpMap;
    }

    /**
     * Only the keys are kept and the values are dropped. The old shared vector is emptied in place
     * before the static field is pointed at a copy of the new keys, so anyone still holding the
     * old vector sees it become empty.
     */
    public void setSnmpMap(Hashtable objSnmpMap) {
        Vector tempVector = new Vector();
        Set set = objSnmpMap.entrySet();
        set.iterator();
        for (Object objkey : objSnmpMap.keySet()) {
            tempVector.add(objkey);
        }
        this.snmpVector.clear();
        this.snmpVector = (Vector) tempVector.clone();
    }

    /**
     * Returns a copy, so callers cannot add or remove hosts in the shared vector.
     */
    public Vector getSnmpVector() {
        return (Vector) this.snmpVector.clone();
    }

    /**
     * Both flags are set before any work, so the later sendDevices call always takes its
     * explicit-property branch. Any exception, such as a missing "type" or "isSNMP" property or an
     * unparsable moID, is caught and the method returns false. Otherwise it returns what
     * sendDevices returns.
     */
    public boolean addNodeInfo(Properties addNodeProps) {
        this.isAddNode = true;
        DiscoveryAPI.println("Enter into addNodeInfo ");
        this.isCategoryChanged = true;
        boolean toReturn = false;
        try {
            // A type containing "vmware" in any case, or containing "Hyper-V Server" exactly, is
            // forwarded unchanged. In that case sendDevices reads username, password, port or
            // isAutoDiscovery straight from the caller's properties, and no host or credential
            // mapping is done here.
            if (addNodeProps.getProperty("type").toLowerCase().indexOf("vmware") != -1) {
                toReturn = this.sendDevices(addNodeProps);
                return toReturn;
            }
            if (addNodeProps.getProperty("type").indexOf("Hyper-V Server") != -1) {
                toReturn = this.sendDevices(addNodeProps);
                return toReturn;
            }
            Properties addNodeDetails = new Properties();
            addNodeDetails.setProperty("host", addNodeProps.getProperty("ipAddress"));//No I18N
            addNodeDetails.setProperty("displayname", addNodeProps.getProperty("name"));//No I18N
            // Any value other than the exact string "true", including "TRUE", takes the
            // credential-probing path.
            if (!addNodeProps.getProperty("isSNMP").equals("true")) {
                String[] credentialDetails = null;
                // The type is checked case-insensitively for "windows". A match probes the named
                // credential over WMI. Every other non-SNMP type probes it through a CLI session,
                // which also fills in prompt, protocol and port.
                if (addNodeProps.getProperty("type").toLowerCase().indexOf("windows") != -1) { //No I18N
                    credentialDetails = this.getWMIDetails(addNodeProps.getProperty("ipAddress"), addNodeProps.getProperty("selectedCred"));//No I18N
                } else {
                    credentialDetails = this.getCLIDetails(addNodeProps.getProperty("ipAddress"), addNodeProps.getProperty("selectedCred"));//No I18N
                }
                if (credentialDetails == null) {
                    DiscoveryAPI.println("Unable to get the Credential Details ");
                    return false;
                }
                // Index 3 is filled only by getCLIDetails after a session opens, so the WMI path
                // always ends up with mode "WMI". If no credential row works, the array keeps its
                // defaults. The trace is then username "public", password "161" and mode "WMI".
                String mode = credentialDetails[3] != null ? credentialDetails[3] : "WMI";
                addNodeDetails.setProperty("mode", mode.toUpperCase());
                addNodeDetails.setProperty("username", credentialDetails[0]);//No I18N
                addNodeDetails.setProperty("password", credentialDetails[1]);//No I18N
                // Index 4 holds the CLI port string. It stays null on the WMI path, so no
                // snmptelnetport is sent there.
                if (credentialDetails[4] != null) {
                    addNodeDetails.setProperty("snmptelnetport", credentialDetails[4]);
                }
            } else {
                String version = addNodeProps.getProperty("version");
                // Long.parseLong throws on a missing or non-numeric moID. The outer catch turns
                // that into a false return.
                long moID = Long.parseLong(addNodeProps.getProperty("moID"));
                // A version of exactly "v3" pulls user-based credentials stored for moID. Any
                // other version sends the community string and port given by the caller.
                if (version.equals("v3")) {
                    Properties tempProps = getSnmpV3Props(moID);
                    addNodeDetails.putAll(tempProps);
                } else {
                    addNodeDetails.setProperty("snmptelnetport", addNodeProps.getProperty("snmpport"));
                    addNodeDetails.setProperty("snmpCommunityString", addNodeProps.getProperty("community"));
                }
                addNodeDetails.setProperty("mode", "SNMP");
            }
            // The original type moves to "os", and "type" becomes "Servers". In sendDevices,
            // "Servers" contains neither checked type string, so the request is built from "mode".
            addNodeDetails.setProperty("os", addNodeProps.getProperty("type"));
            addNodeDetails.setProperty("type", "Servers");//No I18N
            toReturn = this.sendDevices(addNodeDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return toReturn;
    }

    /**
     * Reads the first SNMPV3CREDENTIALDETAILS row for moID. With no row, the defaults are
     * returned: empty strings, level "AUTHPRIV" and an empty port. snmpVersion is always "v3", so
     * sendDevices always takes its v3 branch for this result. Only DataAccessException is caught
     * here. A null column makes toString throw a NullPointerException, which reaches the caller's
     * catch.
     */
    private Properties getSnmpV3Props(Long moID) {
        Properties snmpProps = new Properties();
        String snmpUserName = "";//No I18N
        String snmpContextName = "";//No I18N
        String snmpSecurityLevel = "AUTHPRIV";//No I18N
        String snmpAuthProtocol = "";//No I18N
        String snmpAuthPassword = "";//No I18N
        String snmpPrivPassword = "";//No I18N
        String port = "";

        try {
            DataObject snmpCredentialDO = CredentialsUtil.getInstance().getSnmpCredDetailsDO(moID);
            if (!snmpCredentialDO.isEmpty()) {
                java.util.Iterator ite = snmpCredentialDO.getRows("SNMPV3CREDENTIALDETAILS");//No I18N
                if (ite.hasNext()) {
                    Row credRow = (Row) ite.next();
                    snmpUserName = credRow.getOriginalValue("USERNAME").toString();//No I18N
                    snmpContextName = credRow.getOriginalValue("CONTEXTNAME").toString();//No I18N
                    snmpAuthProtocol = credRow.getOriginalValue("AUTHPROTOCOL").toString();//No I18N
                    snmpAuthPassword = credRow.getOriginalValue("AUTHPASSWORD").toString();//No I18N
                    snmpPrivPassword = credRow.getOriginalValue("PRIVPASSWORD").toString();//No I18N
                    // String.valueOf turns a null PORT into the text "null" rather than throwing.
                    port = String.valueOf(credRow.getOriginalValue("PORT"));//No I18N
                    // The Integer is auto-unboxed to int for getSecurityLevelName, so a null
                    // SECURITYLEVEL throws here.
                    snmpSecurityLevel = getSecurityLevelName((Integer) credRow.getOriginalValue("SECURITYLEVEL"));//No I18N
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        snmpProps.setProperty("snmptelnetport", port);
        snmpProps.setProperty("snmpUserName", snmpUserName);//No I18N
        snmpProps.setProperty("snmpContextName", snmpContextName);//No I18N
        snmpProps.setProperty("snmpSecurityLevel",snmpSecurityLevel );//No I18N
        snmpProps.setProperty("snmpAuthProtocol",snmpAuthProtocol);//No I18N
        snmpProps.setProperty("snmpAuthPassword", snmpAuthPassword);//No I18N
        snmpProps.setProperty("snmpPrivPassword", snmpPrivPassword);//No I18N
        snmpProps.setProperty("snmpVersion", "v3");//No I18N
        return snmpProps;
    }

    /**
     * Only 1 and 3 have names of their own. Example: 1 gives "AUTHNOPRIV" and 3 gives "AUTHPRIV".
     * 0, 2 or any other value gives "NOAUTHNOPRIV".
     */
    private String getSecurityLevelName(int value) {//No I18N
        String name;
        switch (value) {
            case 1:
                name = "AUTHNOPRIV";//No I18N
                break;
            case 3:
                name = "AUTHPRIV";//No I18N
                break;
            default:
                name = "NOAUTHNOPRIV";//No I18N
                break;
        }
        return name;
    }

    /**
     * Works like addNodeInfo but sets only isCategoryChanged and adds "category". It reads stored
     * credentials by display name without probing them. When category is "Application",
     * sendDevices ignores mode and credentials and sends fixed per-type application parameters.
     * Any exception gives false.
     */
    public boolean categoryChangeInfo(Properties newProps) {
        DiscoveryAPI.println("Enter into categoryChangeInfo ");
        boolean toReturn = false;
        try {
            this.isCategoryChanged = true;
            Properties apmDetails = new Properties();
            apmDetails.setProperty("host", newProps.getProperty("ipAddress")); //No I18N
            apmDetails.setProperty("displayname", newProps.getProperty("name"));//No I18N
            if (!newProps.getProperty("isSNMP").equals("true")) {
                // The display name is used as the agent name in the stored-details lookup. With no
                // matching row, the defaults "public" and "161" go out as username and password,
                // and mode falls back to "WMI" because index 3 is null.
                String[] credentialDetails = this.getCredentialDetails(newProps.getProperty("name"));
                String mode = credentialDetails[3] != null ? credentialDetails[3] : "WMI";
                apmDetails.setProperty("mode", mode.toUpperCase());
                apmDetails.setProperty("username", credentialDetails[0]);//No I18N
                apmDetails.setProperty("password", credentialDetails[1]);//No I18N
                if (credentialDetails[4] != null) {
                    apmDetails.setProperty("snmptelnetport", credentialDetails[4]);
                }
            } else {
                String version = newProps.getProperty("version");
                long moID = Long.parseLong(newProps.getProperty("moID"));
                if (version.equals("v3")) {
                    Properties tempProps = getSnmpV3Props(moID);
                    apmDetails.putAll(tempProps);
                } else {
                    apmDetails.setProperty("snmptelnetport", newProps.getProperty("snmpport"));
                    apmDetails.setProperty("snmpCommunityString", newProps.getProperty("community"));
                }
                apmDetails.setProperty("mode", "SNMP");
            }
            apmDetails.setProperty("os", newProps.getProperty("type"));
            apmDetails.setProperty("type", "Servers");//No I18N
            apmDetails.setProperty("category", newProps.getProperty("category"));

            toReturn = this.sendDevices(apmDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Returns {username, password, null, null, null}. Each row matching the credential name is
     * decoded and tried against the agent with a live WMI type query. The first row whose probe
     * yields a non-null TYPE wins. If none succeeds, the defaults "public" and "161" remain.
     * Indices 2 to 4 are never set here.
     */
    private String[] getWMIDetails(String agentname, String selCred) {
        String[] credentialDetails = {"public", "161", null, null, null};//no i18n
        String userName = null;
        String password = null;
        String sql = "select co.USERNAME,co.PASSWORD from commoncredential co join credentialmanager  cmgr on co.CREDENTIALID=cmgr. CREDENTIALID where CREDENTIALNAME in ('" + quoteLiteral(selCred) + "')";
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query(sql.toString());
            while (rs.next()) {
                userName = rs.getString(1);
                Coding encode = new Coding();
                // Stored passwords are encoded and must be decoded with Coding before they can be
                // used in a probe or sent.
                password = encode.convertFromBase(rs.getString(2));
                Properties props = new Properties();
                props.put("password", password);//No I18N
                props.put("userName", userName);//No I18N
                // This is a network probe for every candidate row, so the call time grows with the
                // number of matching rows.
                Properties prop = OSFinder.getInstance().getTypeUsingWMI(agentname, props);
                String type = prop.getProperty("TYPE");
                if (type != null) {
                    // Both entries are written together just before the break. The result
                    // therefore holds either a working pair or the untouched defaults, even if a
                    // later row throws.
                    credentialDetails[0] = userName;
                    credentialDetails[1] = password;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the result set on every path, including after an exception part-way through
            // the rows.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return credentialDetails;
    }

    /**
     * Returns {username, password, prompt, protocol, port}. It joins prompt settings to each
     * credential of the given name and tries to open a CLI session with them. The first row that
     * yields a non-null session fills all five entries and stops the loop. With no success, the
     * array keeps {"public", "161", null, null, null}.
     */
    private String[] getCLIDetails(String ipAddress, String selCred) {
        String[] credentialDetails = {"public", "161", null, null, null};//no i18n
        String userName = null;
        String password = null;
        String sql = "select co.USERNAME,co.PASSWORD,lpd.PROMPT,lpd.LOGINPROMPT,lpd.PASSWORDPROMPT,lpd.PROTOCOL,lpd.PORTNUMBER from commoncredential co join credentialmanager  cmgr on co.CREDENTIALID=cmgr. CREDENTIALID join LinuxPromptDetails lpd on co.CREDENTIALID=lpd.CREDENTIALID where CREDENTIALNAME in ('" + quoteLiteral(selCred) + "')";
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query(sql.toString());
            while (rs.next()) {
                userName = rs.getString("USERNAME");//No I18N
                Coding encode = new Coding();
                password = encode.convertFromBase(rs.getString("PASSWORD"));//No I18N
                String prompt = rs.getString("PROMPT");//No I18N
                String loginPrompt = rs.getString("LOGINPROMPT");//No I18N
                String pwPrompt = rs.getString("PASSWORDPROMPT");//No I18N
                String protocol = rs.getString("PROTOCOL");//No I18N
                // getInt returns 0 for a SQL NULL, so a missing port becomes "0".
                String port = Integer.toString(rs.getInt("PORTNUMBER"));//No I18N
                Properties hostProp = new Properties();
                hostProp.setProperty("agentName", ipAddress); //No I18N
                hostProp.setProperty("userName", userName);//No I18N
                hostProp.setProperty("passWord", password);//No I18N
                hostProp.setProperty("port", port);//No I18N
                hostProp.setProperty("prompt", prompt);//No I18N
                hostProp.setProperty("loginPrompt", loginPrompt);//No I18N
                hostProp.setProperty("passwordPrompt", pwPrompt);//No I18N
                hostProp.setProperty("protocol", port);//No I18N
                try {
                    CLISession cliSession = CLITelnetHandler.getInstance().getSession(hostProp);
                    if (cliSession != null) {
                        credentialDetails[0] = userName;
                        credentialDetails[1] = password;
                        credentialDetails[2] = prompt;
                        credentialDetails[3] = protocol;
                        credentialDetails[4] = port;
                        break;
                    } else {
                        cliSession.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            // An exception from the query or from advancing the result set ends the whole search
            // and returns whatever the array holds.
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return credentialDetails;
    }

    // quotes are doubled so the value stays inside the SQL literal
    private static String quoteLiteral(String value) {
        // Example: a'b becomes a''b. A null input stays null, and the caller's string
        // concatenation then puts the text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns {username, password, prompt, protocol, port} from stored host-resource details,
     * left-joined to CLI details on the same agent name. No credential is probed. Each row
     * overwrites the previous one, so the last row returned wins. With no row, the defaults
     * "public" and "161" come back with three nulls. Without a CLI row, the prompt, protocol and
     * port entries stay null.
     */
    private String[] getCredentialDetails(String agentname) {
        String[] credentialDetails = {"public", "161", null, null, null};  //no i18n
        StringBuffer sql = new StringBuffer("select hr.USERNAME,hr.PASSWORD, cli.PROMPT,cli.PROTOCOL,cli.PORTNUMBER from HRDetails hr left  join CLIDetails cli on hr.agentname=cli.agentname where hr.AGENTNAME ='");
        // quotes are doubled so the name stays inside the SQL literal
        sql.append(agentname == null ? null : agentname.replace("'", "''")).append("'");
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query(sql.toString());
            while (rs.next()) {
                Coding encode = new Coding();
                credentialDetails[0] = rs.getString(1);
                // The password column is stored encoded and is decoded here, in the same way as in
                // the other lookups.
                credentialDetails[1] = encode.convertFromBase(rs.getString(2));
                credentialDetails[2] = rs.getString("PROMPT");
                credentialDetails[3] = rs.getString("PROTOCOL");
                credentialDetails[4] = rs.getString("PORTNUMBER");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return credentialDetails;
    }

    /**
     * Returns true only when the remote XML reply carries an accepted response code. It returns
     * false on missing configuration, invalid protocol, host or port, any exception, or any other
     * code. The request carries fifteen name-value pairs in fixed order. Which names and values
     * they get depends on category, the two instance flags and the device type or mode.
     */
    public boolean sendDevices(Properties prop) {
        PostMethod method = null;
        try {
            Properties apmInfo = OpManagerUtil.getInstance().getAPMInfo();
            // With no remote service configured, the method stops before building anything or
            // touching the network.
            if (apmInfo == null || apmInfo.isEmpty()) {
                return false;
            }
            String protocol = apmInfo.getProperty("protocol"); //No I18N
            String hostName = apmInfo.getProperty("host"); //No I18N
            String port = apmInfo.getProperty("port"); //No I18N

            // Each of the three checks runs only when its value is present, so a missing value
            // passes and is appended as the text null. Example: "ftp" is rejected and "https"
            // passes. A port of "0" or "70000" is rejected. The host may hold letters, digits and
            // - . _ : [ ] , up to 1024 characters.
            if ((protocol != null) && !(Pattern.compile("^https?$").matcher(protocol).matches())) {
                OpManagerLogger.printLog(1, "Error while sending device detail to APM!! APM Protocol :: " + protocol + " is invalid!");
                return false;
            }
            if ((hostName != null) && !(Pattern.compile("^[\\p{L}\\p{N}\\-\\.\\_\\:\\[\\]\\,]{1,1024}$").matcher(hostName).matches())) {
                OpManagerLogger.printLog(1, "Error while sending device detail to APM!! APM Hostname :: " + hostName + " is invalid!");
                return false;
            }
            if ((port != null) && (!APIUtil.getInstance().isNumber(port) || Integer.parseInt(port) > 65535 || Integer.parseInt(port) < 1)) {
                OpManagerLogger.printLog(1, "Error while sending device detail to APM!! APM Port :: " + port + " is invalid!");
                return false;
            }

            StringBuffer apmUrl = new StringBuffer(apmInfo.getProperty("protocol"));
            apmUrl.append("://").append(apmInfo.getProperty("host")).append(":").append(apmInfo.getProperty("port"));
            apmUrl.append("/AppManager/xml/ApmAdminServices/AddMonitor");//No I18N
            // The clone is used only for the log line, so the password, community string and SNMP
            // secrets stay out of the log. The request itself is still built from the unmodified
            // prop.
            Properties tempProp = (Properties) prop.clone();
            if (tempProp.containsKey("password")) {
                tempProp.remove("password");
            }
            if (tempProp.containsKey("snmpCommunityString")) {
                tempProp.remove("snmpCommunityString");
            }
            tempProp.remove("snmpAuthPassword");
            tempProp.remove("snmpPrivPassword");
            DiscoveryAPI.println("Apm device properties " + tempProp);

            method = new PostMethod(apmUrl.toString());
            DiscoveryAPI.println("URL ====> " + apmUrl);
            String host = prop.getProperty("host");
            String haid = "-";
            String addToGroup = "";
            // Group selection. A "siteID" property sets groupID to that value and addToGroup to
            // "true". In the SP edition, the thread's customer name is split on "_" and the site
            // ID is looked up. Example: "c1_s1" gives customer "c1" and site "s1". A name without
            // "_" throws, and the method returns false. Otherwise groupID is "-" and addToGroup is
            // empty.
            if (prop.getProperty("siteID") != null) {
                haid = prop.getProperty("siteID");
                addToGroup = "true";
            } else {
                if (IT360Util.isSPEdition) {
                    String cname = CustomThreadLocal.custname.get().toString();
                    StringTokenizer strToken = new StringTokenizer(cname, "_");//No I18N
                    String customer = strToken.nextToken();
                    String site = strToken.nextToken();
                    String SiteIDQuery = "SELECT si.SITEID from SITEINFO si INNER JOIN CUSTOMERINFO ci on si.CUSTOMERID=ci.CUSTOMERID where ci.CUSTOMERNAME='" + customer.replace("'", "''") + "' and si.SITENAME='" + site.replace("'", "''") + "'";
                    haid = CustomerSiteHandler.getSingleStringValueFromAPMDB(SiteIDQuery);
                    addToGroup = "true";
                }
            }
            // param1, param2, param9 and param10 are named at creation. The others start unnamed
            // and get names only in the branches below, so which fields are sent depends on the
            // path taken.
            NameValuePair param1 = new NameValuePair("type", prop.getProperty("type"));//No I18N
            NameValuePair param2 = new NameValuePair("host", host);//No I18N
            NameValuePair param3 = new NameValuePair();
            NameValuePair param4 = new NameValuePair();
            NameValuePair param5 = new NameValuePair();
            NameValuePair param6 = new NameValuePair();
            NameValuePair param8 = new NameValuePair();
            NameValuePair param9 = new NameValuePair("addToGroup", addToGroup);//No I18N
            NameValuePair param10 = new NameValuePair("groupID", haid);//No I18N
	    NameValuePair param11 = new NameValuePair();
	    NameValuePair param12 = new NameValuePair();
	    NameValuePair param13 = new NameValuePair();
	    NameValuePair param14 = new NameValuePair();
	    NameValuePair param15 = new NameValuePair();
            // The application category sends fixed default credentials ("test"/"test"), the
            // caller's port and type-specific extras. A type not listed below, for example
            // "Oracle", is sent with only the defaults and the port.
            if (prop.getProperty("category") != null && prop.getProperty("category").equals("Application")) { //No I18N
                param3.setName("username");//No I18N
                param3.setValue("test");//No I18N
                param4.setName("password");//No I18N
                param4.setValue("test");//No I18N
                param5.setName("port");//No I18N
                DiscoveryAPI.println("Type going to add in APM " + prop.getProperty("type"));
                String type = prop.getProperty("type");
                // DB2 keeps the default credentials and only adds instance "SQL".
                if (type.equals("DB2")) {
                    param8.setName("instance");//No I18N
                    param8.setValue("SQL");//No I18N
                }
                if (type.equals("MySQL")) {
                    param6.setName("authentication");//No I18N
                    param8.setName("instance");//No I18N
                    param3.setValue("root");//No I18N
                    param4.setValue(" ");//No I18N
                    param6.setValue("SQL");//No I18N
                    param8.setValue("SQL");//No I18N
                }
                param5.setValue(prop.getProperty("port"));//No I18N
                if (type.equals("MS SQL")) {
                    param6.setName("authentication");//No I18N
                    param8.setName("instance");//No I18N
                    param3.setValue("sa");//No I18N
                    param4.setValue(" ");//No I18N
                    param6.setValue("SQL");//No I18N
                    param8.setValue("SQL");//No I18N
                }

                // Four web-server types share one set of extras: admin/admin credentials, with
                // both the auth flag and the status URL set to "false".
                if (type.equals("Apache Server") || type.equals("PHP") || type.equals("IIS Server") || type.equals("Web Server")) {
                    param6.setName("apacheauth");//No I18N
                    param8.setName("serverstatusurl");//No I18N
                    param3.setValue("admin");//No I18N
                    param4.setValue("admin");//No I18N
                    param6.setValue("false");//No I18N
                    param8.setValue("false");//No I18N
                }

                // The version comes from serverVersion, which is "5" unless serviceCheck on this
                // instance detected a different header.
                if (prop.getProperty("type").equals("Tomcat Server")) {
                    param6.setName("version");//No I18N
                    param8.setName("serverstatusurl");//No I18N
                    param3.setValue("admin");//No I18N
                    param4.setValue("admin");//No I18N
                    param6.setValue(serverVersion);//No I18N
                    param8.setValue("false");//No I18N
                }
            } else {
                // Bulk path, taken only when neither flag is set. Credentials come from the static
                // nonSnmpMap and snmpVector rather than from prop. A host found in any inner WMI
                // map gets mode WMI with the stored user and password. If several outer entries
                // contain the host, the last one iterated wins, and HashMap iteration order is
                // unspecified.
                if (!isCategoryChanged && !isAddNode) {
                    HashMap tempMap = getnonSnmpMap();
                    OpManagerLogger.printLog(4, "Sizeeee " + tempMap.size()); //No I18N
                    Object wmi;
                    HashMap wmiDevices;
                    boolean wmiDevice = false;
                    for (Object key : tempMap.keySet()) {
                        wmi = key;
                        wmiDevices = (HashMap) tempMap.get(wmi);
                        if (wmiDevices.containsKey(host)) {
                            DiscoveryAPI.println(" going to add WMI DEVICES ");
                            for (Object ipAddress : wmiDevices.keySet()) {
                                if (host.equals((String) ipAddress)) {
                                    Properties wmiProps = (Properties) wmiDevices.get(ipAddress);
                                    wmiDevice = true;
                                    param3.setName("mode");//No I18N
                                    param4.setName("username");//No I18N
                                    param5.setName("password");//No I18N
                                    param3.setValue("WMI");//No I18N
                                    param4.setValue(wmiProps.getProperty("userName"));//No I18N
                                    param5.setValue(wmiProps.getProperty("password"));//No I18N
                                }
                            }
                        }
                    }
                    // Only a host not found in the WMI maps is looked up in snmpVector. A host in
                    // neither one is sent with no mode or credential fields, only os, type, host,
                    // display name and group.
                    if (!wmiDevice) {
                        if (getSnmpVector().contains(host)) {//No I18N
                            DiscoveryAPI.println("Going to add SNMP Devices  " + host);
                            param3.setName("mode");//No I18N
                            param4.setName("snmptelnetport");//No I18N
                            String[] credentialDetails = this.getCredentialDetails(prop.getProperty("displayname"));
                            // A non-null prompt means a CLI row was joined for the display name.
                            // Its protocol, upper-cased, becomes the mode, and its port, username
                            // and password follow. Without a prompt, the device is sent as SNMP
                            // using details found by IP address.
                            if (credentialDetails != null && credentialDetails[2] != null) {
                                param3.setValue(credentialDetails[3].toUpperCase());
                                param4.setValue(credentialDetails[4]);
                                param5.setName("username");//No I18N
                                param5.setValue(credentialDetails[0]);
                                param8.setName("password");//No I18N
                                param8.setValue(credentialDetails[1]);
                            } else {
                                param3.setValue("SNMP");//No I18N
                                param4.setName("snmptelnetport");//No I18N

                                // getSnmpDetails reports "v3" only when the stored context name is
                                // non-empty. Every other case, including an empty result after an
                                // error, takes the community-string branch below.
                                Properties snmpDetails = this.getSnmpDetails(host);
                                if (snmpDetails != null) {
                                    if (snmpDetails.getProperty("snmpVersion") != null && snmpDetails.getProperty("snmpVersion").equals("v3")) {
                                        param4.setValue(snmpDetails.getProperty("snmptelnetport"));//No I18N
                                        param5.setName("snmpVersionValue");//No I18N
                                        param5.setValue(snmpDetails.getProperty("snmpVersion"));//No I18N
                                        param8.setName("snmpUserName");//No I18N
                                        param8.setValue(snmpDetails.getProperty("snmpUserName"));//No I18N
                                        param11.setName("snmpSecurityLevel");//No I18N
                                        param11.setValue(snmpDetails.getProperty("snmpSecurityLevel"));//No I18N
                                        param12.setName("snmpAuthProtocol");//No I18N
                                        param12.setValue(snmpDetails.getProperty("snmpAuthProtocol"));//No I18N
                                        param13.setName("snmpAuthPassword");//No I18N
                                        param13.setValue(snmpDetails.getProperty("snmpAuthPassword"));//No I18N
                                        param14.setName("snmpPrivPassword");//No I18N
                                        param14.setValue(snmpDetails.getProperty("snmpPrivPassword"));//No I18N
                                        param15.setName("snmpContextName");//No I18N
                                        param15.setValue(snmpDetails.getProperty("snmpContextName"));//No I18N
                                    } else {
                                        param5.setName("snmpCommunityString");//No I18N
                                        param5.setValue(snmpDetails.getProperty("snmpCommunityString"));//No I18N
                                        param4.setValue(snmpDetails.getProperty("snmptelnetport"));//No I18N
                                    }
                                }
                            }
                        }

                    }
                    // os is set on the bulk path whichever credential branch ran. The value goes
                    // through the typemappings file.
                    param6.setName("os");//No I18N
                    param6.setValue(getType(prop.getProperty("os")));//No I18N
                } else {
                    // Explicit path. The fields mirror what addNodeInfo or categoryChangeInfo put
                    // into prop. The two type matches here are the same as in addNodeInfo, and
                    // those props arrive unchanged from its caller, so their own username,
                    // password and port or isAutoDiscovery keys are read.
                    if (prop.getProperty("type").toLowerCase().indexOf("vmware") != -1) {
                        param4.setName("username");//No I18N
                        param5.setName("password");//No I18N
                        param4.setValue(prop.getProperty("username"));//No I18N
                        param5.setValue(prop.getProperty("password"));//No I18N
                        param8.setName("port");//No I18N
                        param8.setValue(prop.getProperty("port"));//No I18N

                    } else if (prop.getProperty("type").indexOf("Hyper-V Server") != -1) {
                        param4.setName("username");//No I18N
                        param5.setName("password");//No I18N
                        param4.setValue(prop.getProperty("username"));//No I18N
                        param5.setValue(prop.getProperty("password"));//No I18N
                        param11.setName("addvms");//No I18N
                        param11.setValue(prop.getProperty("isAutoDiscovery"));

                    } else {
                        // The mode chooses the fields. "WMI" sends the user and password. Any
                        // other non-SNMP mode, such as a CLI protocol, adds the port. "SNMP" sends
                        // v3 or community details. A null mode throws on equals, and the method
                        // returns false.
                        param3.setName("mode");//No I18N
                        param3.setValue(prop.getProperty("mode"));
                        if (prop.getProperty("mode").equals("WMI")) {
                            param4.setName("username");//No I18N
                            param5.setName("password");//No I18N
                            param4.setValue(prop.getProperty("username"));
                            param5.setValue(prop.getProperty("password"));
                        } else if (!(prop.getProperty("mode").equals("SNMP"))) {
                            param4.setName("username");//No I18N
                            param5.setName("password");//No I18N
                            param4.setValue(prop.getProperty("username"));
                            param5.setValue(prop.getProperty("password"));
                            param8.setName("snmptelnetport");//No I18N
                            param8.setValue(prop.getProperty("snmptelnetport"));
                        } else {
                            // getSnmpV3Props always sets snmpVersion "v3", so props built from it
                            // always take this branch. Caller-supplied community settings have no
                            // snmpVersion and go to the else branch.
                            if (prop.getProperty("snmpVersion") != null && prop.getProperty("snmpVersion").equals("v3")) {
                                param4.setName("snmptelnetport");//No I18N
                                param4.setValue(prop.getProperty("snmptelnetport"));//No I18N
                                param5.setName("snmpVersionValue");//No I18N
                                param5.setValue(prop.getProperty("snmpVersion"));//No I18N
                                param8.setName("snmpUserName");//No I18N
                                param8.setValue(prop.getProperty("snmpUserName"));//No I18N
                                param11.setName("snmpSecurityLevel");//No I18N
                                param11.setValue(prop.getProperty("snmpSecurityLevel"));//No I18N
                                param12.setName("snmpAuthProtocol");//No I18N
                                param12.setValue(prop.getProperty("snmpAuthProtocol"));//No I18N
                                param13.setName("snmpAuthPassword");//No I18N
                                param13.setValue(prop.getProperty("snmpAuthPassword"));//No I18N
                                param14.setName("snmpPrivPassword");//No I18N
                                param14.setValue(prop.getProperty("snmpPrivPassword"));//No I18N
                                param15.setName("snmpContextName");//No I18N
                                param15.setValue(prop.getProperty("snmpContextName"));//No I18N
                            } else {
                                param4.setName("snmptelnetport");//No I18N
                                param5.setName("snmpCommunityString");//No I18N
                                param4.setValue(prop.getProperty("snmptelnetport"));
                                param5.setValue(prop.getProperty("snmpCommunityString"));
                            }
                        }
                        String os_type = getType(prop.getProperty("os"));
                        param6.setName("os");//No I18N
                        param6.setValue(os_type);
                    }
                }
            }
            // The array order fixes the order of the form parameters. The display name is always
            // sent, whatever branch ran.
            NameValuePair param7 = new NameValuePair("displayname", prop.getProperty("displayname"));//No I18N
            NameValuePair[] params = {param1, param2, param3, param4, param5,
                param6, param7, param8, param9, param10,param11,param12,param13,param14,param15
            };
            method.addParameters(params);
            // The HTTP status is only logged. Success is decided from the XML body alone, so a
            // non-200 reply with a parsable body can still return true.
            int respCode = ConcurrentHttpClient.getHttpClient().executeMethod(method);
            DiscoveryAPI.println("RESPONSE CODE " + respCode);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // the response comes from a remote server, so external entities are not resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Parse errors from a non-XML body are thrown here and become a false return through
            // the outer catch.
            Document doc = db.parse(method.getResponseBodyAsStream());
            Element root = doc.getDocumentElement();
            String msg = null;
            String apmResponsecCode = "";//No I18N
            String apmResourceid = "";//No I18N
            if (root == null) {
                return false;
            } else {
                // Only the first response element is read, taking its response-code and resourceid
                // attributes. The message comes from the first Message element's message
                // attribute, or else from the text of the first message child. A reply with no
                // response element makes item(0) null, which throws and gives false.
                NodeList nList = doc.getElementsByTagName("response");//No I18N
                Node nNode = nList.item(0);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    apmResponsecCode = eElement.getAttribute("response-code");//No I18N
                    apmResourceid = eElement.getAttribute("resourceid");//No I18N
                    NodeList nList1 = eElement.getElementsByTagName("Message");//No I18N
                    Node nNode1 = nList1.item(0);
                    if (nNode1 != null) {
                        Element eElement1 = (Element) nNode1;
                        msg = eElement1.getAttribute("message");//No I18N
                    } else {
                        msg = eElement.getElementsByTagName("message").item(0).getFirstChild().getNodeValue();
                    }
                }
                DiscoveryAPI.println("MESSAGE " + msg + " APM RESPONSE CODE " + apmResponsecCode + " RESOURCEID  " + apmResourceid + " Display name " + prop.getProperty("displayname"));
                // Only the exact codes "4000" and "4509" are accepted. A missing attribute yields
                // an empty string and therefore false.
                if (apmResponsecCode.equals("4000") || apmResponsecCode.equals("4509")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path once the method object exists, so the pooled connection of the
            // shared client is always released. The early returns above happen before it is
            // created.
            if (method != null) {
                method.releaseConnection();
            }
        }

    }

    /**
     * Reloads the typemappings properties file from the configuration directory on every call. It
     * returns the mapped value when the key exists and the input unchanged otherwise. If the file
     * cannot be read, the input is returned. A null type throws inside the try, is caught, and
     * null is returned.
     */
    public String getType(String type) {
        try {
            String fileLocation = FileConstants.CONF_DIR + "typemappings.properties";
            File typeMappingFile = new File(fileLocation);
            Properties ResouretypeProps = new Properties();
            ResouretypeProps.load(new FileInputStream(typeMappingFile));
            if (ResouretypeProps.containsKey(type)) {
                type = ResouretypeProps.getProperty(type);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * Looks up stored SNMP credentials for a discovered device by IP address. The device row is
     * joined to its SNMP device row by DEVICEID, then to community and v3 credential rows by
     * CREDENTIALID. Defaults are port "161", community "public", empty v3 fields and level
     * "AUTHPRIV". An exception before the properties are filled returns an empty Properties
     * object.
     */
    private Properties getSnmpDetails(String deviceName) {
        Properties snmpProps = new Properties();
        try {
            String snmpUserName = "";//No I18N
            String snmpContextName = "";//No I18N
            String snmpSecurityLevel = "AUTHPRIV";//No I18N
            String snmpAuthProtocol = "";//No I18N
            String snmpAuthPassword = "";//No I18N
            String snmpPrivPassword = "";//No I18N
            String port = "161";//No I18N
            String communityString = "public";
            Table SCD = new Table("SnmpCredentialDetails");
            Table SDD = new Table("SnmpDeviceDetails");
            Table DDD = new Table("DiscoveryDeviceDetails");
            Table V3 = new Table("SNMPV3CREDENTIALDETAILS");//No I18N

            String[] col1 = new String[]{"CREDENTIALID"};//No I18N
            String[] col2 = new String[]{"DEVICEID"};//No I18N

            // The joins chain from the discovery table through the per-device SNMP table. Both
            // credential tables hang off that table, so one query returns either kind of
            // credential row.
            Join jn1 = new Join(DDD, SDD, col2, col2, 2);
            Join jn2 = new Join(SDD, SCD, col1, col1, 1);
            Join jn3 = new Join(SDD, V3, col1, col1, 1);
            SelectQueryImpl categoryQuery = new SelectQueryImpl(DDD);
            categoryQuery.addSelectColumn(new Column("SnmpCredentialDetails", "*"));//No i18N
            categoryQuery.addSelectColumn(new Column("SNMPV3CREDENTIALDETAILS", "*"));//No I18N
            categoryQuery.addJoin(jn1);
            categoryQuery.addJoin(jn2);
            categoryQuery.addJoin(jn3);

            Criteria crt = new Criteria(new Column("DiscoveryDeviceDetails", "IPADDRESS"), deviceName, 0, false);//no i18n
            categoryQuery.setCriteria(crt);
            DataObject DO = DataAccess.get(categoryQuery);
            if (!DO.isEmpty()) {
                java.util.Iterator itv2 = DO.getRows("SnmpCredentialDetails");
                // The first community row supplies port and community. A v3 row read next
                // overwrites the port, so a device with both kinds reports the v3 port.
                if (itv2.hasNext()) {
                    Row credV2Row = (Row) itv2.next();
                    port = String.valueOf(credV2Row.getOriginalValue("PORT"));//No I18N
                    communityString = credV2Row.getOriginalValue("READCOMMUNITY").toString();//No I18N
                }
                java.util.Iterator ite = DO.getRows("SNMPV3CREDENTIALDETAILS");//No I18N
                if (ite.hasNext()) {
                    Row credRow = (Row) ite.next();
                    snmpUserName = credRow.getOriginalValue("USERNAME").toString();//No I18N
                    snmpContextName = credRow.getOriginalValue("CONTEXTNAME").toString();//No I18N
                    snmpAuthProtocol = credRow.getOriginalValue("AUTHPROTOCOL").toString();//No I18N
                    snmpAuthPassword = credRow.getOriginalValue("AUTHPASSWORD").toString();//No I18N
                    snmpPrivPassword = credRow.getOriginalValue("PRIVPASSWORD").toString();//No I18N
                    port = String.valueOf(credRow.getOriginalValue("PORT"));//No I18N
                    snmpSecurityLevel = getSecurityLevelName((Integer) credRow.getOriginalValue("SECURITYLEVEL"));//No I18N
                }
            }

            snmpProps.setProperty("snmpCommunityString", communityString);
            snmpProps.setProperty("snmptelnetport", port);
            snmpProps.setProperty("snmpUserName", snmpUserName);//No I18N
            snmpProps.setProperty("snmpContextName", snmpContextName);//No I18N
            snmpProps.setProperty("snmpSecurityLevel",snmpSecurityLevel );//No I18N
            snmpProps.setProperty("snmpAuthProtocol",snmpAuthProtocol);//No I18N
            snmpProps.setProperty("snmpAuthPassword", snmpAuthPassword);//No I18N
            snmpProps.setProperty("snmpPrivPassword", snmpPrivPassword);//No I18N
            // The version is decided by the context name alone. Example: a v3 row with an empty
            // context name is reported without snmpVersion, so sendDevices sends it with the
            // community string.
            if (!snmpContextName.equals("")) {
                snmpProps.setProperty("snmpVersion", "v3");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return snmpProps;
    }

    public String serviceCheck(String host, int portNo) {
        try {
            String server = null;
            boolean check = true;
            URI uri = new URI("http://" + host + ":" + portNo + "");
            HTTPConnection conn = new HTTPConnection(uri);
            HTTPResponse rsp = conn.Get(uri.getPathAndQuery());
            server = rsp.getHeader("Server");//No i18n
            // The order of checks matters. The Tomcat-style headers also contain "Apache", so they
            // must be tested before the plain "Apache" check. A header containing both "PHP" and
            // "Apache" returns "PHP".
            if (server.indexOf("Apache-Coyote") >= 0) {
                serverVersion = "5";
                return "Tomcat Server";
            } else if (server.indexOf("Apache Coyote") >= 0) {
                serverVersion = "4";
                return "Tomcat Server";
            } else if (server.indexOf("Apache Tomcat") >= 0) {
                serverVersion = "4";
                return "Tomcat Server";
            } else if (server.indexOf("Tomcat Web Server") >= 0) {
                serverVersion = "3";
                return "Tomcat Server";
            } else if (server.indexOf("PHP") >= 0) {
                return "PHP";
            } else if (server.indexOf("Apache") >= 0) {
                return "Apache Server";
            } else if (server.indexOf("IIS") == -1) {
                return "Web Server";
            } else {
                return "IIS Server";
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "Web Server";
        }

    }

    /**
     * Maps a detected type name to a resource type through a table rebuilt on each call. Keys must
     * match exactly, including case. Example: "MS SQL" becomes "MSSQL-DB-server", while "Apache
     * Server" does not match the key "Apache server" and comes back unchanged. A null type makes
     * containsKey throw a NullPointerException, which is not caught here.
     */
    public static String getActualResourceType(String type) {
        String toReturn = type;
        Properties typeProps = new Properties();
        typeProps.setProperty("Apache server", "Apache-server");//No i18n
        typeProps.setProperty("MySQL", "MYSQL-DB-server");
        typeProps.setProperty("MS SQL", "MSSQL-DB-server");
        typeProps.setProperty("Oracle", "ORACLE-DB-server");
        typeProps.setProperty("DB2", "DB2-server");
        typeProps.setProperty("WebSphereServer", "WebSphere-server");
        typeProps.setProperty("WebLogicServer", "WEBLOGIC-server");
        typeProps.setProperty("Tomcat Server", "Tomcat-server");
        typeProps.setProperty("Telnet", "TELNET");
        typeProps.setProperty("Web Server", "WEB-server");
        typeProps.setProperty("IIS Server", "IIS-server");
        if (typeProps.containsKey(type)) {
            toReturn = typeProps.getProperty(type);
        }
        return toReturn;
    }

}
