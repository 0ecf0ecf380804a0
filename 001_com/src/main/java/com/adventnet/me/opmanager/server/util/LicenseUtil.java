/*
 * Answers license questions for the server from one shared license object obtained through
 * Wield.getInstance(): edition and user type, evaluation and subscription expiry, whether each
 * addon is enabled, and addon counts and display strings. Class initialization runs the static
 * block, which calls getInstance(). The singleton constructor has therefore loaded the license
 * object, set the edition flag and filled the addon component table before any static method body
 * runs. updateLicenseObject() revalidates the license, recomputes the edition flag and clears the
 * addon-enabled cache, which isAddonEnabled() rebuilds on its next call from the keys of the
 * display-name map. getAllAddonModuleProps() walks the same keys to build per-addon Properties
 * with Nodes and Expiry strings, and a few methods read license XML files from the install tree
 * directly.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.npm.NetFlowDetails;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.NCMUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.utils.IfInfo;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.tools.prevalent.Wield;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Static and instance members are mixed, but all of them read the same static license object, so
 * static calls and calls on the getInstance() object see the same license state.
 */
public class LicenseUtil {

    /**
     * Shared by every static and instance method and assigned in the constructor; class
     * initialization builds the first instance through the static block, so it is set before any
     * static method body runs.
     */
    private static Wield licenseObj;
    /**
     * Its explicit null initializer comes before the static block, so it runs first; placed after
     * the block, it would discard the instance that the block's getInstance() call creates.
     */
    private static LicenseUtil licUtil = null;
    /**
     * Lazily filled map from addon name to Boolean, used by isAddonEnabled(); null means not yet
     * computed, and updateLicenseObject() resets it so the next query re-evaluates a revalidated
     * license.
     */
    private static Map isAddonEnabledProps = null;
    /**
     * Only getManagedDeviceIntfCount() assigns the two managed counts; they stay 0 until a
     * successful call and keep their last values when a later call fails.
     */
    private static int managedIntfCount = 0;
    private static int managedDeviceCount = 0;
    /**
     * Recomputed by setLicenseEditionVariable() on each updateLicenseObject() call and read
     * through isNetworkEdition().
     */
    private static boolean NETWORK_EDITION = false;
    /**
     * Maps an addon module name to the license property holding its licensed count or flag; filled
     * once by loadAddOnComponentProps() in the constructor and read by isAddOnComponentPresent()
     * and checkAddonLicense().
     */
    private Properties addonComponentProps=new Properties();
    /**
     * Each name here also needs a key in addonComponentProps, because checkAddonLicense() looks up
     * its component property there.
     */
    private static final String[] ADDON_LICENSEMODULES = {"FWA"}; // As of now FWA addon alone has component capability
    /**
     * Module names as used in the license and as keys of addonModuleDisplayNamesMap.
     */
    public static final String MSEXCHANGE_MONITORING_MODULE = "MSExchangeMonitoring";
    public static final String MSSQL_MONITORING_MODULE = "MSSQLMonitoring";
    public static final String ACTIVEDIRECTORY_MONITORING_MODULE = "ActiveDirectoryMonitoring";
    public static final String SMS_MODULE = "SMSNotification";

    /**
     * Loads the license in a fixed order: fetch the license object, then validate it and set the
     * edition flag through updateLicenseObject(), then fill the component table;
     * updateLicenseObject() dereferences licenseObj, so the assignment must come first.
     */
    public LicenseUtil() {
        licenseObj = Wield.getInstance();
        updateLicenseObject();
        loadAddOnComponentProps();
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one instance; the static
     * block also calls this during class initialization, so the instance normally exists once the
     * class is loaded.
     */
    public static synchronized LicenseUtil getInstance() {
        if (licUtil == null) {
            licUtil = new LicenseUtil();
        }
        return licUtil;
    }

    /**
     * Revalidates through validateInvoke with the install root and its lib folder, then recomputes
     * NETWORK_EDITION and drops the addon-enabled cache; skipping this after a license change
     * leaves isNetworkEdition() and isAddonEnabled() answering from the earlier license.
     */
    public static void updateLicenseObject() {
        licenseObj.validateInvoke("AdventNet CalvoDex OpManager", PureUtils.rootDir, true, "lib", false);
        setLicenseEditionVariable();
        isAddonEnabledProps = null;
    }

    /**
     * True only when the license has a dated evaluation expiry and the user type is not free; a
     * "never" expiry or a free user gives false, and any exception is printed and read as false.
     * getEvaluationExpiryDate() returns null under exactly the opposite test, so the two stay
     * consistent.
     */
    public static boolean isEvaluationUser() {
        try {
            if (licenseObj.getEvaluationExpiryDate().equals("never") || getLicenseType().equals(NmsUtil.GetString("webclient.lic.free"))) {
                return false;
            }
            return true;
        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
    }

    /**
     * Leaves the decision to LicenseFrameWorkAPI with the shared license object, printing failures
     * and returning false; getAllAddonModuleProps, getEndUserCount, isCrackerLicense and
     * getOpUtilsLicensedCount rely on this check rather than isEvaluationUser().
     */
    public static boolean isEvaluationUserNew() {
        try {
            return LicenseFrameWorkAPI.getInstance().isEvaluationUserNew(licenseObj);
        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
    }

    public static String getUserName() {
        getLicenseType();
        return licenseObj.getUserName();
    }

    public static String getCompanyName() {
        return licenseObj.getCompanyName();
    }

    public static String getApplicationName() {
        return licenseObj.getProductName();
    }

    /**
     * Starts from the license object's type string and replaces it only when the
     * isMultiPdtSupported system property is "true". For the product name compared below, it
     * yields "NCM" when the IfInfo product type is 2 or the type string is Device_Expert, else
     * "NETFLOW". A product name containing "Firewall" yields "FIREWALL". getProductName() consumes
     * the result.
     */
    public String getLicenseTypeString() {
        String licTypeStrForOpm12PPM = licenseObj.getLicenseTypeString();
        if ("true".equalsIgnoreCase(System.getProperty("isMultiPdtSupported"))) {
            String prdName = licenseObj.getProductName();
            if ("AdventNet CalvoDex NetFlow Analyzer".equalsIgnoreCase(prdName)) {
                IfInfo.getIfInfoInstance().checkLicense(false);
                if (IfInfo.getIfInfoInstance().getProductType() != 2 && !"Device_Expert".equalsIgnoreCase(licTypeStrForOpm12PPM)) {
                    licTypeStrForOpm12PPM = "NETFLOW";
                } else {
                    licTypeStrForOpm12PPM = "NCM";
                }
            } else if (prdName.indexOf("Firewall") > 0) {
                licTypeStrForOpm12PPM = "FIREWALL";
            } 
        }
        return licTypeStrForOpm12PPM;
    }

    /**
     * Reads the lib license XML under the install root directly rather than through the license
     * object, and returns true only when the first UserInfo element's LicenseType is Evaluation,
     * ignoring case. A missing file gives false; a parse failure or a missing UserInfo element,
     * which then throws when read, is printed and also gives false.
     */
    public static boolean getUserLicenseType() {
        String licensePath = NmsUtil.AIM_ROOT + File.separator + "lib" + File.separator + "AdventNetLicense.xml";
        File file = new File(licensePath);
        if (file.exists()) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // External general and parameter entities and external DTD loading are turned off
                // so parsing stays within the file's own content.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(file);
                doc.getElementsByTagName("AdventNetLicense");
                Element ele = (Element) doc.getElementsByTagName("UserInfo").item(0);
                String licenseType = ele.getAttribute("LicenseType");
                if (!"Evaluation".equalsIgnoreCase(licenseType)) {
                    return false;
                }
                return true;
            } catch (Exception ee) {
                ee.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Same result as getLicenseUserType(): a localized free or professional label.
     */
    public static String getLicenseType() {
        return getLicenseUserType();

    }

    public String getUserType() {
        return licenseObj.getUserType();
    }

    /**
     * "F" in any case gives the free label; any other value, null included, gives the professional
     * label. isEvaluationUser() and getEvaluationExpiryDate() compare against the free label, so
     * the two resource keys have to resolve to different strings.
     */
    public static String getLicenseUserType() {
        if (licenseObj.getUserType() != null && licenseObj.getUserType().equalsIgnoreCase("F")) {
            return NmsUtil.GetString("webclient.lic.free");
        }
        return NmsUtil.GetString("webclient.lic.prof");

    }

    /**
     * Checks in priority order: perpetual, subscription, free edition, then evaluation. A user
     * type "R" with a never expiry and a non-Extended LicenseDetails module passes both of the
     * first two checks and is reported as perpetual.
     */
    public static String getLicUserType(){
           if (isPerpetualUser()){
               return NmsUtil.GetString("webclient.license.edition.perpetual");
           }else if (isSubscriptionUser()){
               return NmsUtil.GetString("webclient.license.edition.subscription");
           }else if(NmsUtil.IsFreeEdition()){
             return NmsUtil.GetString("webclient.license.edition.free");
           }else { 
               return NmsUtil.GetString("webclient.license.edition.evaluation");
           }
    }
    
    /**
     * Formats through ReportUtil's default time format, or returns "Never" when
     * getEvaluationExpiryDate() gives null for a never-expiring or free license.
     */
    public static String getEvaluationExpiryDateString() {
        Date date = getEvaluationExpiryDate();
        if (date != null) {
            String dateStr = ReportUtil.getInstance().formatDefaultTime(date);
            return dateStr;
        } else {
            return "Never";
        }
    }

    /**
     * Parses the license's space-separated year, month and day; StringTokenizer with no delimiter
     * argument splits on whitespace. The loop keeps the last group of three tokens, so a
     * well-formed string runs it once, and fewer than three tokens make nextElement() throw
     * NoSuchElementException to the caller.
     */
    public static Date getEvaluationExpiryDate() {
        String expiry = licenseObj.getEvaluationExpiryDate();
        String userType = licenseObj.getUserType() + "";
        if (expiry.equals("never") || getLicenseType().equals(NmsUtil.GetString("webclient.lic.free"))) {
            return null;
        } else {
            StringTokenizer stk = new StringTokenizer(expiry);
            String year = "";
            String mnth = "";
            String day = "";
            while (stk.hasMoreElements()) {
                year = (String) stk.nextElement();
                mnth = (String) stk.nextElement();
                day = (String) stk.nextElement();
            }
            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, so a month token of 12 becomes index 11, December.
            // Calendar.set leaves the hour, minute and second from Calendar.getInstance() in
            // place, so the returned Date carries the time of day of this call.
            cal.set(Integer.parseInt(year), Integer.parseInt(mnth) - 1, Integer.parseInt(day));
            return cal.getTime();
        }
    }

    /**
     * Refreshes the cached counts from DeviceDetailsUtil. A missing or non-numeric property
     * throws; the message is printed and the fields keep their values. The interface count is
     * assigned first, so a failure on the device count leaves a new interface count beside an old
     * device count.
     */
    public static void getManagedDeviceIntfCount() {
        try {
            Properties p = new Properties();
            p = DeviceDetailsUtil.getDeviceIntfCount();
            managedIntfCount = Integer.parseInt(p.getProperty("intfCount"));
            managedDeviceCount = Integer.parseInt(p.getProperty("deviceCount"));
        } catch (Exception e) {
            System.out.println("Exception while getting Managed Interface and Device Count");
        }
    }

    public static int getManagedIntfCount() {
        return managedIntfCount;
    }

    public static int getManagedDeviceCount() {
        return managedDeviceCount;
    }

    /**
     * Returns the license object's evaluation day count while the evaluation expiry lies ahead,
     * and -1 otherwise, including for any non-evaluation license. isEvaluationUser() being true
     * guarantees a non-null expiry here. The expiry carries the time of day at which it was built
     * and now is taken afterwards, so on the expiry day itself now is after expiry and the result
     * is -1.
     */
    public static long getRemainingEvalDays() {
        if (isEvaluationUser()) {
            Date expiry = getEvaluationExpiryDate();
            Date now = new Date();
            long days = licenseObj.getEvaluationDays();
            if (now.after(expiry)) {
                return -1;
            } else if (now.before(expiry)) {
                return days;
            }
        }
        return -1;
    }
    public static boolean ISDEVICE_COUNT_EXCEEDED = false;
    public static boolean ISINTERFACE_COUNT_EXCEEDED = false;

    public static final String IPSLA_MODULE = "IPSLA";

    public static final String VoIP_MODULE = "VoIP";

    public static final String ATTACK_MODULE = "NBA";

    public static final String VMWARE_MONITORING_MODULE = "VMWAREMonitoring";
    
    public static final String VIRTUAL_DEVICES_MONITORING = "VirtualDevicesMonitoring";

    public static final String FAILOVER = "FailOver";

    public static final String SLA_DASHBOARED = "SLADashboard";

    public static final String REALTIME_GRAPH = "RealTimeGraph";

    public static final String SWITCHPORT_MAPPER = "SwitchPortMapper";

    public static final String NETFLOW_ADDON_MODULE = "NetFlowMonitoring";
    public static final String NETFLOW_BILLING_MODULE = "NetFlowBillingModule";
    public static final String CBQOS_MONITORING_MODULE = "NetFlowCBQoSMonitoring";

    public static final String AGENT_MODULE = "Agents";

    public static final String RACK3D_MODULE = "Rack3DView";

    public static final String WORKFLOW_MODULE = "Workflow";
    
    public static final String ROOTCAUSEANALYSIS = "RootCauseAnalysis";

    public static final String UCS_MODULE="UCS";

    public static final String STORAGE="Storage";

    public static final String WIRELESS_MONITORING="WirelessMonitoring";

    /**
     * Its keys are the addon modules this class reports on. isAddonEnabled() and
     * getAllAddonModuleProps() iterate only these keys, so an addon missing here reads as disabled
     * and is left out of the module properties; the values are display names.
     */
    private static HashMap addonModuleDisplayNamesMap = new HashMap();

    static {
        // The getInstance() calls in this block construct the singleton and load the license, so
        // the license object is ready once class initialization finishes; the keys are fixed at
        // that point.
        addonModuleDisplayNamesMap.put(MSEXCHANGE_MONITORING_MODULE, "MSExchange Monitoring");
        addonModuleDisplayNamesMap.put(MSSQL_MONITORING_MODULE, "MSSQL Monitoring");
        addonModuleDisplayNamesMap.put(ACTIVEDIRECTORY_MONITORING_MODULE, "ActiveDirectory Monitoring");
        addonModuleDisplayNamesMap.put(SMS_MODULE, "SMS notifications via Modem");
        addonModuleDisplayNamesMap.put("IPSLA", "WAN RTT");
        addonModuleDisplayNamesMap.put("VoIP", "VoIP");
        addonModuleDisplayNamesMap.put("SLADashboard", "SLADashboard");
        addonModuleDisplayNamesMap.put("FailOver", "FailOver");
        addonModuleDisplayNamesMap.put("NBA", "NBA");
        addonModuleDisplayNamesMap.put("Agents", "Agents");
        addonModuleDisplayNamesMap.put("UCS", "UCS");
        // At most one virtualization key is added: the virtual devices key when that module has
        // license properties, otherwise VMWARE_MONITORING_MODULE when it has them, otherwise
        // neither.
        if(getInstance().isAddonInstalled(VIRTUAL_DEVICES_MONITORING)){
            addonModuleDisplayNamesMap.put(VIRTUAL_DEVICES_MONITORING, "Virtual Devices Monitoring"); 
        }else if(getInstance().isAddonInstalled(VMWARE_MONITORING_MODULE)){
            addonModuleDisplayNamesMap.put("VMWAREMonitoring", "VMWARE Monitoring");
        }
        addonModuleDisplayNamesMap.put("Rack3DView", "Rack 3D View");
        addonModuleDisplayNamesMap.put("Workflow", "Workflow");
        addonModuleDisplayNamesMap.put(ROOTCAUSEANALYSIS,"Root Cause Analysis");
        // The network addon keys need the isPPM system property not to be "true" and
        // NmsUtil.isMSPCentral to be false; the three NetFlow keys also need NetFlow to be
        // installed when the class loads.
        if (!"true".equals(System.getProperty("isPPM")) && !NmsUtil.isMSPCentral) {
            addonModuleDisplayNamesMap.put("NA", "NA");
            addonModuleDisplayNamesMap.put("NCM", "NCM");
            addonModuleDisplayNamesMap.put("Configuration", "Configuration");
            addonModuleDisplayNamesMap.put("SwitchPortMapper", "SwitchPortMapper");
            addonModuleDisplayNamesMap.put("IPAddressManager", "IPAddressManager");
            addonModuleDisplayNamesMap.put("FWA", "FWA");
            if (NetFlowDetails.getInstance().isNetFlowInstalled()) {
                addonModuleDisplayNamesMap.put(NETFLOW_ADDON_MODULE, "NetFlow Monitoring");
                addonModuleDisplayNamesMap.put(CBQOS_MONITORING_MODULE, "CBQoS Monitoring");
                addonModuleDisplayNamesMap.put(NETFLOW_BILLING_MODULE, "NetFlow Billing");
            }
        }
        addonModuleDisplayNamesMap.put(STORAGE, "Storage");
        addonModuleDisplayNamesMap.put(WIRELESS_MONITORING, "WirelessMonitoring");
    }

    /**
     * @return Map which contains the String objects which mentioned in
     * addonModuleDisplayNamesMap as key and display name as value
     */
    public HashMap getAddonModuleDisplayNamesMap() {
        // Returns the shared static map itself, so a caller that changes it changes what every
        // later caller and isAddonEnabled() see.
        return addonModuleDisplayNamesMap;

    }

    /**
     * IT360Util.isIT360 enables everything without touching the cache. Otherwise, on the first
     * call after each license load, every display-map key is enabled when
     * getRemainingEvalutionDaysForAddon() returns 0 or more. For example, an addon with no license
     * properties gets -1 and is disabled, while one without an Expiry gets Integer.MAX_VALUE and
     * is enabled. Names that are not display-map keys return false.
     */
    public boolean isAddonEnabled(String addonName) {
        if (IT360Util.isIT360) {
            return true;
        }
        if (isAddonEnabledProps == null) {

            isAddonEnabledProps = new HashMap();
            HashMap addonModules = getAddonModuleDisplayNamesMap();
            Iterator moduleIte = addonModules.keySet().iterator();
            while (moduleIte.hasNext()) {
                String currAddonName = (String) moduleIte.next();
                int remainingDays = getRemainingEvalutionDaysForAddon(currAddonName);
                if (remainingDays > -1) {
                    isAddonEnabledProps.put(currAddonName, new Boolean(true));
                } else {
                    isAddonEnabledProps.put(currAddonName, new Boolean(false));
                }
            }
        }
        if (isAddonEnabledProps.get(addonName) != null) {
            return ((Boolean) isAddonEnabledProps.get(addonName)).booleanValue();
        }
        return false;
    }
    
    /**
     * Entries may share a property name, such as NumberOfMonitors for VoIP and IPSLA, because each
     * is read from its own module's properties; the return value is the instance field itself.
     */
    private Properties loadAddOnComponentProps() {
        addonComponentProps.put(AGENT_MODULE, "NumberOfAgents");
        addonComponentProps.put(VoIP_MODULE, "NumberOfMonitors");
        addonComponentProps.put(SLA_DASHBOARED, "Enable");
        addonComponentProps.put(VIRTUAL_DEVICES_MONITORING, "NumberOfVirtualHosts");
        addonComponentProps.put(RACK3D_MODULE,"NumberOfRacks");
        addonComponentProps.put(UCS_MODULE, "NumberOfUCS");
        addonComponentProps.put("NA", "NumberOfInterfaces");
        addonComponentProps.put(ATTACK_MODULE, "NumberOfInterfaces");
        addonComponentProps.put("NCM", "NumberOfDevices");
        addonComponentProps.put("FWA", "NumberOfFirewalls");
        addonComponentProps.put(SWITCHPORT_MAPPER, "NumberOfPorts");
        addonComponentProps.put("IPAddressManager", "NumberOfIPs");
        addonComponentProps.put("LicenseModel", "IsUsed");
        addonComponentProps.put("WLC", "NumberOfAccessPoint");
        addonComponentProps.put(IPSLA_MODULE, "NumberOfMonitors");
        addonComponentProps.put("DPI", "NumberOfAccessPoint");
        addonComponentProps.put("Users", "NumberOfUsers");
        addonComponentProps.put("EndUsers", "NumberOfEndUsers");
        addonComponentProps.put(STORAGE, "NumberOfDisks");
        return addonComponentProps;
    }

    /**
     * Checks whether the particular component present in the addon specified in param  
     * @param addonName
     * @return true/false
     */
    public boolean isAddOnComponentPresent(String addonName) {
        // Present means the license has the module and either the module has no properties or its
        // component value is anything other than the literal "0", so a missing component property
        // counts as present. Any exception is printed and reported as not present.
        boolean isAddOnPresent = false;
        try {
            boolean modulePresent = licenseObj.isModulePresent(addonName);
            if (modulePresent) {
                // Here modulePresent represent for the Adon present in the License File
                Properties addonProps = getModuleProperties(addonName);
                if ((addonProps != null && !addonProps.isEmpty())) {
                    String componentPropName = (String) addonComponentProps.get(addonName);
                    // OpUtils counts the Users addon by its NumberOfClients component
                    if (NmsUtil.isOpUtils && "Users".equals(addonName)) {
                        if(!"0".equals(addonProps.get("NumberOfClients"))){
                            isAddOnPresent = true;    
                        }
                    } else if (!"0".equals(addonProps.get(componentPropName))) {
                        isAddOnPresent = true;
                    }else if(SLA_DASHBOARED.equals(addonName) && "yes".equals(addonProps.get(componentPropName))){
                        isAddOnPresent = true;
                    }
                } else {
                    // Module without component properties is considered present
                    isAddOnPresent = true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAddOnPresent;
    }

    /**
     * Builds one Properties per display-map key: Nodes as "managed / licensed label", and Expiry
     * as a formatted date, "Never", "Not Registered" or "unlimited". Each key falls into one of
     * three cases. The module is in the license; or the user is evaluating and the key is one of
     * four addons shown as unlimited; or the module is absent and gets zero counts and Not
     * Registered. Results are keyed by module name, which may be renamed along the way.
     */
    public HashMap getAllAddonModuleProps() {
        HashMap modulePropsMap = new HashMap();
        HashMap addonModules = getAddonModuleDisplayNamesMap();
        // Read once before the loop so every key is judged against the same evaluation state.
        boolean isEvaluationUser = isEvaluationUserNew();
        Iterator allModulesEnu = addonModules.keySet().iterator();
        while (allModulesEnu.hasNext()) {
            String moduleName = (String) allModulesEnu.next();
            Properties moduleProps = new Properties();
            if (licenseObj.isModulePresent(moduleName)) {
                moduleProps = licenseObj.getModuleProperties(moduleName);
                String nodeValue = "";
                // Under the product name compared below, Configuration is renamed NCM, so the NCM
                // branch formats it and it is stored under the NCM key. Since the display map also
                // has an NCM key, whichever of the two comes later in HashMap iteration order
                // remains.
                if (moduleName.equalsIgnoreCase("Configuration")) {
                    String productName = licenseObj.getProductName();
                    if (productName.equalsIgnoreCase("AdventNet CalvoDex OpManager")) {
                        moduleName = "NCM";
                    }
                }
                // IPSLA and VoIP take their counts from LicenseFrameWorkAPI rather than module
                // properties. For example, 4 active and an allowed string of 10 give "4 / 10 "
                // followed by the monitors label; an empty allowed string leaves Nodes empty.
                if (moduleName.equals(IPSLA_MODULE) || moduleName.equals(VoIP_MODULE)) {
                    nodeValue = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(3);
                    int activeIPSLAMonitorsCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(3);
                    moduleProps.setProperty("activeIPSLAMonitorsCount", activeIPSLAMonitorsCount + "");
                    nodeValue = "".equals(nodeValue) ? "" : activeIPSLAMonitorsCount + " / " + nodeValue + " " + NmsUtil.GetString("webclient.lic.monitors");
                } else if (moduleName.equals(VIRTUAL_DEVICES_MONITORING) || moduleName.equals(VMWARE_MONITORING_MODULE)) {
                    nodeValue = moduleProps.getProperty("NumberOfVirtualHosts", "");
                    nodeValue = "".equals(nodeValue) ? "" : nodeValue + " " + NmsUtil.GetString("webclient.lic.hosts");
                } else if (moduleName.equals(AGENT_MODULE)) {
                    nodeValue = moduleProps.getProperty("NumberOfAgents", "");
                } else if (moduleName.equals(RACK3D_MODULE)) {
                    nodeValue = moduleProps.getProperty("NumberOfRacks", "");
                } else if (moduleName.equals(WORKFLOW_MODULE)) {
                    nodeValue = moduleProps.getProperty("NumberOfWorkflows", "");
                } else if (moduleName.equals(UCS_MODULE)) {
                    nodeValue = moduleProps.getProperty("NumberOfUCS", "");
                }else if(moduleName.equals(STORAGE)){
                    moduleProps.setProperty("licensedDiskCount",LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(15));
                    moduleProps.setProperty("managedDiskCount",LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(15) + "");
                }else if(moduleName.equals(WIRELESS_MONITORING)){
                    // For example, 7 managed access points against an allowed 20 give "7 / 20 "
                    // plus the access-point label, and both numbers are also stored as their own
                    // properties.
                    nodeValue = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(16);
                    moduleProps.setProperty("licensedAccessPoints", nodeValue);
                    int totalAPs = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(16);
                    moduleProps.setProperty("managedAccessPoints",totalAPs+"");
                    nodeValue = "".equals(nodeValue) ? "" : totalAPs + " / " + nodeValue + " " + NmsUtil.GetString("webclient.devices.details.wlc.accessPoints");
                }else if (moduleName.equals("NA")) {
                    String productName = licenseObj.getProductName();
                    if (productName.indexOf("Firewall") > 0) {
                        moduleName = "FWA";
                        nodeValue = moduleProps.getProperty("NumberOfFirewalls", "");
                        int managedFWADeviceCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(12);
                        moduleProps.setProperty("managedFWADeviceCount", managedFWADeviceCount + "");
                        String appendTxt = "";
                        // For an applied FWA add-on trial with an Expiry, zero or fewer remaining
                        // days force the firewall count to "0"; a running trial builds a suffix
                        // with the remaining days between two localized message parts.
                        if (RESTApiQueryUtil.getInstance().isAddOnTrialLicApplied("FWA")) {
                            String expiry = moduleProps.getProperty("Expiry");
                            if (expiry != null) {
                                long noOfDaysToExpire = RESTApiQueryUtil.getInstance().getPromAddOnRemainingDays("FWA");
                                if (noOfDaysToExpire <= 0) {
                                    moduleProps.setProperty("NumberOfFirewalls", "0");
                                    nodeValue = "0";
                                } else {
                                    appendTxt = "(" + I18nUtil.getMsg("Clientheader.trialmsg1") + " " + noOfDaysToExpire + " " + I18nUtil.getMsg("Clientheader.trialmsg2") + ")";
                                }
                            }
                        }
                        // For example, 3 managed firewalls, a licensed 10 and FWAEdition Standard
                        // give "3 / 10  " plus the firewall header and " (Std)"; any other edition
                        // value gives " (Prof)", and a trial suffix takes the place of the edition
                        // tag.
                        nodeValue = "".equals(nodeValue) ? "" : (managedFWADeviceCount + " / " + nodeValue) + "  " + NmsUtil.GetString("webclient.firewall.header");
                        if (appendTxt.equals("")) {
                            nodeValue = nodeValue + ("".equals(nodeValue) ? "" : ("Standard".equals(moduleProps.getProperty("FWAEdition", "")) ? " (Std)" : " (Prof)"));
                        } else {
                            nodeValue = nodeValue + " " + appendTxt;
                        }

                    } else {
                        nodeValue = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(10);
                        String appendTxt = "";
                        if (RESTApiQueryUtil.getInstance().isAddOnTrialLicApplied("NFA")) {
                            String expiry = moduleProps.getProperty("Expiry");
                            if (expiry != null) {
                                long noOfDaysToExpire = RESTApiQueryUtil.getInstance().getPromAddOnRemainingDays("NFA");
                                // An ended NFA add-on trial falls back to the literal "2" in both
                                // the NumberOfInterfaces property and the display.
                                if (noOfDaysToExpire <= 0) {
                                    moduleProps.setProperty("NumberOfInterfaces", "2");
                                    nodeValue = "2";
                                } else {
                                    appendTxt = "(" + I18nUtil.getMsg("Clientheader.trialmsg1") + " " + noOfDaysToExpire + " " + I18nUtil.getMsg("Clientheader.trialmsg2") + ")";
                                }
                            }
                        }
                        // Pairs LicenseQueryUtil's managed NetFlow interface count with the
                        // allowed count; the trial suffix, if any, follows the routing label.
                        nodeValue = "".equals(nodeValue) ? "" : LicenseQueryUtil.getManagedNfaIntfCount() + " / " + nodeValue + "  " + NmsUtil.GetString("NFAWidget.routVia") + " " + appendTxt;
                    }
                } else if (moduleName.equals("NCM")) {
                    nodeValue = moduleProps.getProperty("NumberOfDevices", "");
                    String appendTxt = "";
                    if (RESTApiQueryUtil.getInstance().isAddOnTrialLicApplied("NCM")) {
                        String expiry = moduleProps.getProperty("Expiry");
                        if (expiry != null) {
                            long noOfDaysToExpire = RESTApiQueryUtil.getInstance().getPromAddOnRemainingDays("NCM");
                            if (noOfDaysToExpire <= 0) {
                                if (NmsUtil.isOPM || NmsUtil.isNetFlow) {
                                    nodeValue = "2";
                                }
                            } else {
                                appendTxt = "(" + I18nUtil.getMsg("Clientheader.trialmsg1") + " " + noOfDaysToExpire + " " + I18nUtil.getMsg("Clientheader.trialmsg2") + ")";
                            }
                        }
                    }
                    int mangedDev =LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(11);
                    moduleProps.setProperty("managedNCMDeviceCount", mangedDev + "");
                    // An available count of -1 shows as 0 while managedNCMDeviceCount keeps -1;
                    // for example, -1 managed against 25 gives "0 / 25 " plus the devices label.
                    nodeValue = "".equals(nodeValue) ? "" : ((mangedDev == -1 ? 0 : mangedDev) + " / " + nodeValue) + " " + NmsUtil.GetString("NFAWidget.devices") + " " + appendTxt;
                } else if (moduleName.equals(SWITCHPORT_MAPPER)) {
                    // Unlike the REST-checked trials above, this checks the IPAM add-on remaining
                    // days from OpUtilsLicenseManager whenever Expiry is set. An ended trial
                    // substitutes 50 under the OPM flag and 51 under the NetFlow flags.
                    nodeValue = moduleProps.getProperty("NumberOfPorts", "");
                    String expiry = moduleProps.getProperty("Expiry");
                    String appendTxt = "";
                    if (expiry != null) {
                        long noOfDaysToExpire = OpUtilsLicenseManager.getIPAMAddonRemainingDays();
                        if (noOfDaysToExpire <= 0) {
                            if (NmsUtil.isOPM) {
                                nodeValue = "50";
                            } else if (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
                            {
                                nodeValue = "51";
                            }
                        } else {
                            appendTxt = "(" + I18nUtil.getMsg("Clientheader.trialmsg1") + " " + noOfDaysToExpire + " " + I18nUtil.getMsg("Clientheader.trialmsg2") + ")";
                        }
                    }
                    // A value of exactly "50", from the license or the substitution, is shown as
                    // scanned switches against one switch (only one switch on other products)
                    // instead of ports; "51" skips this and takes the port display. The trial
                    // suffix is not shown on the "50" path.
                    if (nodeValue != null && nodeValue.equalsIgnoreCase("50")) {
                        if(NmsUtil.isOPM || NmsUtil.isOPMPLUS || NmsUtil.isOpUtils) {
                            nodeValue = SPMUtil.getScannedSwitchCount()+" /  1 " + NmsUtil.GetString("Switch");
                        }
                        else {
                            nodeValue = " 1 " + NmsUtil.GetString("Switch");
                        }
                    } else {
                        nodeValue = "".equals(nodeValue) ? "" : (LicenseQueryUtil.getTotalSpmPortCount() + " / " + nodeValue + "  " + NmsUtil.GetString("webclient.switchport.header.ports") + " " + appendTxt);
                    }
                } else if (moduleName.equals("IPAddressManager")) {

                    // Follows the switch port pattern, but the ended-trial "50" is also written
                    // back to NumberOfIPs, and the "50" display counts scanned subnets against one
                    // class C subnet.
                    nodeValue = moduleProps.getProperty("NumberOfIPs", "");
                    String expiry = moduleProps.getProperty("Expiry");
                    String appendTxt = "";
                    if (expiry != null) {
                        long noOfDaysToExpire = OpUtilsLicenseManager.getIPAMAddonRemainingDays();
                        if (noOfDaysToExpire <= 0 && (NmsUtil.isOPM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)) {
                            nodeValue = "50";
                            moduleProps.setProperty("NumberOfIPs", nodeValue);
                        } else {
                            appendTxt = "(" + I18nUtil.getMsg("Clientheader.trialmsg1") + " " + noOfDaysToExpire + " " + I18nUtil.getMsg("Clientheader.trialmsg2") + ")";
                        }
                    }
                    if (nodeValue != null && nodeValue.equalsIgnoreCase("50")) {
                        if(NmsUtil.isOPM || NmsUtil.isOPMPLUS || NmsUtil.isOpUtils) {
                            nodeValue = IPAMAPIUtil.getScannedSubnetCount() +" /  1 " + I18nUtil.getMsg("opu.common.CLASS_X", new Object[]{"C"}) + "  " + I18nUtil.getMsg("opu.views.SUBNET");
                        }
                        else {
                            nodeValue = " 1 " + I18nUtil.getMsg("opu.common.CLASS_X", new Object[]{"C"}) + "  " + I18nUtil.getMsg("opu.views.SUBNET");
                        }
                    } else {
                        nodeValue = "".equals(nodeValue) ? "" : (LicenseQueryUtil.getTotalIpamIPCount() + " / " + nodeValue + "  " + NmsUtil.GetString("webclient.switchport.header.ips") + " " + appendTxt);
                    }
                } else if (moduleName.equals("FWA")) {

                    nodeValue = moduleProps.getProperty("NumberOfFirewalls", "");
                    String appendTxt = "";
                    if (RESTApiQueryUtil.getInstance().isAddOnTrialLicApplied("FWA")) {
                        String expiry = moduleProps.getProperty("Expiry");
                        if (expiry != null) {
                            long noOfDaysToExpire = RESTApiQueryUtil.getInstance().getPromAddOnRemainingDays("FWA");
                            if (noOfDaysToExpire <= 0) {
                                moduleProps.setProperty("NumberOfFirewalls", "0");
                                nodeValue = "0";
                            } else {
                                appendTxt = "(" + I18nUtil.getMsg("Clientheader.trialmsg1") + " " + noOfDaysToExpire + " " + I18nUtil.getMsg("Clientheader.trialmsg2") + ")";
                            }
                        }
                    }
                    int managedFWADeviceCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(12);
                    moduleProps.setProperty("managedFWADeviceCount", managedFWADeviceCount + "");
                    nodeValue = "".equals(nodeValue) ? "" : (managedFWADeviceCount + " / " + nodeValue) + "  " + NmsUtil.GetString("webclient.firewall.header");
                    if (appendTxt.equals("")) {
                        nodeValue = nodeValue + ("".equals(nodeValue) ? "" : ("Standard".equals(moduleProps.getProperty("FWAEdition", "")) ? " (Std)" : " (Prof)"));
                    } else {
                        nodeValue = nodeValue + " " + appendTxt;
                    }
                } else if (moduleName.equals(ATTACK_MODULE)) {
                    nodeValue = moduleProps.getProperty("NumberOfInterfaces", "");
                } 
                // Every present module gets a Nodes property, possibly empty, so its Properties is
                // non-empty at the final put.
                moduleProps.setProperty("Nodes", nodeValue);

                // When NetFlow is installed and active, NetFlow Monitoring takes its Expiry from
                // the NetFlow license file and is added only if that Expiry is non-empty; continue
                // skips the generic put below, so otherwise the module is left out.
                if (NetFlowDetails.getInstance().isNetFlowInstalled() && NetFlowDetails.getInstance().isNetFlowActive() && moduleName != null && moduleName.equalsIgnoreCase(NETFLOW_ADDON_MODULE)) {
                    HashMap netflowMap = getNetFlowInterface();
                    String expDate = (String) netflowMap.get("Expiry");
                    if(expDate!=null && !expDate.equals("")){
                        moduleProps.setProperty("Expiry", expDate);
                        modulePropsMap.put(moduleName, moduleProps);
                    }
                    continue;
                } else {
                    // With no Expiry, a module reads "Never" unless isAddonPresent() finds Enable
                    // set to no, which gives "Not Registered". An ended FWA, NFA or NCM add-on
                    // trial reports "Never". Otherwise the date goes through
                    // getFormattedExpiryString(), which turns a past date into "Not Registered".
                    String expiryDateStr = moduleProps.getProperty("Expiry");
                    if (expiryDateStr == null) {
                        if (!isAddonPresent(moduleName)) {
                            moduleProps.setProperty("Expiry", "Not Registered");
                        } else {
                            moduleProps.setProperty("Expiry", "Never");
                        }
                    } else if (moduleName.equals("FWA") && RESTApiQueryUtil.getInstance().isAddOnTrialLicApplied("FWA")) {
                        long remainingDays = RESTApiQueryUtil.getInstance().getPromAddOnRemainingDays("FWA");
                        if (remainingDays <= 0) {
                            moduleProps.setProperty("Expiry", "Never");
                        } else {
                            moduleProps.setProperty("Expiry", getFormattedExpiryString(expiryDateStr, "-", true));
                        }
                    } else if (moduleName.equals("NA") && RESTApiQueryUtil.getInstance().isAddOnTrialLicApplied("NFA")) {
                        long remainingDays = RESTApiQueryUtil.getInstance().getPromAddOnRemainingDays("NFA");
                        if (remainingDays <= 0) {
                            moduleProps.setProperty("Expiry", "Never");
                        } else {
                            moduleProps.setProperty("Expiry", getFormattedExpiryString(expiryDateStr, "-", true));
                        }
                    } else if (moduleName.equals("NCM") && RESTApiQueryUtil.getInstance().isAddOnTrialLicApplied("NCM")) {
                        long remainingDays = RESTApiQueryUtil.getInstance().getPromAddOnRemainingDays("NCM");
                        if (remainingDays <= 0) {
                            moduleProps.setProperty("Expiry", "Never");
                        } else {
                            moduleProps.setProperty("Expiry", getFormattedExpiryString(expiryDateStr, "-", true));
                        }
                    } else {
                        moduleProps.setProperty("Expiry", getFormattedExpiryString(expiryDateStr, "-", true));
                    }
                }
            } else if (isEvaluationUser && (moduleName.equals(SWITCHPORT_MAPPER) || moduleName.equals("IPAddressManager") || moduleName.equals("FWA") || moduleName.equals(WIRELESS_MONITORING))) {
                String nodeVal = null;
                if (SWITCHPORT_MAPPER.equals(moduleName)) {
                    int totalSpmPortCount = LicenseQueryUtil.getTotalSpmPortCount();
                    moduleProps.setProperty("totalSpmPortCount", totalSpmPortCount + "");
                    nodeVal = totalSpmPortCount + " / unlimited  " + NmsUtil.GetString("webclient.switchport.header.ports");
                } else if ("IPAddressManager".equals(moduleName)) {
                    int totalIpamIPCount = LicenseQueryUtil.getTotalIpamIPCount();
                    moduleProps.setProperty("totalIpamIPCount", totalIpamIPCount + "");
                    nodeVal = totalIpamIPCount + " / unlimited  " + NmsUtil.GetString("webclient.switchport.header.ips");
                } else if ("FWA".equals(moduleName)) {
                    int managedFWADeviceCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(12);
                    moduleProps.setProperty("managedFWADeviceCount", managedFWADeviceCount + "");
                    nodeVal = managedFWADeviceCount + " / unlimited  " + NmsUtil.GetString("webclient.firewall.header");
                }else if (WIRELESS_MONITORING.equals(moduleName)) {
                    int managedAPs=LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(16);
                    moduleProps.setProperty("managedAccessPoints",managedAPs+"");
                    nodeVal = managedAPs+" / unlimited "+NmsUtil.GetString("webclient.devices.details.wlc.accessPoints");
                }else {
                    moduleProps.setProperty("Expiry", "unlimited");
                }
                if (nodeVal != null) {
                    moduleProps.setProperty("Nodes", nodeVal);
                }
            } else if (moduleName.equals("NA")) {
                String productName = licenseObj.getProductName();
                if (productName.indexOf("Firewall") > 0) {
                    moduleProps.setProperty("NumberOfFirewalls", "0");
                } else {
                    moduleProps.setProperty("NumberOfInterfaces", "0");
                }
                moduleProps.setProperty("Expiry", "Not Registered");
            } else if (moduleName.equals(ATTACK_MODULE)) {
                moduleProps.setProperty("NumberOfInterfaces", "0");
                moduleProps.setProperty("Expiry", "Not Registered");
            } else if (moduleName.equals("NCM")) {
                moduleProps.setProperty("NumberOfDevices", "0");
                moduleProps.setProperty("Expiry", "Not Registered");
            } else if (moduleName.equals(SWITCHPORT_MAPPER)) {
                moduleProps.setProperty("NumberOfPorts", "0");
                moduleProps.setProperty("Expiry", "Not Registered");
            } else if (moduleName.equals("IPAddressManager")) {
                moduleProps.setProperty("NumberOfIPs", "0");
                moduleProps.setProperty("Expiry", "Not Registered");
            } else if (moduleName.equals("FWA")) {
                moduleProps.setProperty("NumberOfFirewalls", "0");
                moduleProps.setProperty("Expiry", "Not Registered");
            }else if (moduleName.equals(STORAGE)) {
                // Storage records a licensed count of "0" next to the managed disk count and sets
                // no Expiry.
                moduleProps.setProperty("licensedDiskCount", "0");
                moduleProps.setProperty("managedDiskCount", LicenseQueryUtil.getManagedStorageDiskCount() + "");
            }else if(moduleName.equals(WIRELESS_MONITORING)){
                moduleProps.setProperty("licensedAccessPoints", "0");
                moduleProps.setProperty("Expiry", "Not Registered");
            }else {
                   moduleProps.setProperty("Expiry", "Not Registered");
            }
            // Every branch above sets at least one property, so each key that reaches here is
            // stored under its possibly renamed module name, and a later key with the same name
            // replaces it.
            if (moduleProps != null && !moduleProps.isEmpty()) {
                modulePropsMap.put(moduleName, moduleProps);
            }
        }
        return modulePropsMap;
    }

    /**
     * Function returns the number of remaining evaluation days for addon
     *
     * @param addonName
     * @return Integer.MAX_VALUE if the addon does not expire, -1 if the addon is
     * not in the license, otherwise the remaining days (negative once expired)
     */
    public int getRemainingEvalutionDaysForAddon(String addonName) {
        // A premium license treats every addon other than IPSLA, VoIP and FailOver as never
        // expiring, a null name included; those three still go through the date check.
        if (licenseObj.getLicenseTypeString().equalsIgnoreCase("premium")) {
            if (addonName == null || (!addonName.equals(IPSLA_MODULE) && !addonName.equals(VoIP_MODULE) && !addonName.equals(FAILOVER))) {
                return Integer.MAX_VALUE;
            }
        }
        // Stays -1 when the license has no properties for the addon.
        int remainingDays = -1;
        Properties addonLicenseProps = licenseObj.getModuleProperties(addonName);
        if (addonLicenseProps != null) {
            String expiryDateStr = addonLicenseProps.getProperty("Expiry");
            // No Expiry, or IT360Util.isIT360, means the addon never expires.
            if (expiryDateStr == null || IT360Util.isIT360) {
                remainingDays = Integer.MAX_VALUE;
            } else {
                // Expiry is year-month-day separated by hyphens; a short or non-numeric value
                // throws to the caller.
                StringTokenizer dateToks = new StringTokenizer(expiryDateStr, "-");
                int year = Integer.parseInt(dateToks.nextToken());
                int month = Integer.parseInt(dateToks.nextToken()) - 1;
                int date = Integer.parseInt(dateToks.nextToken());
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, date);
                Date expiryDate = cal.getTime();
                System.out.println("expiryDate " + expiryDate);
                long expiryInMillis = expiryDate.getTime();
                long remainingDaysInMillis = expiryInMillis - System.currentTimeMillis();
                System.out.println("remainingDaysInMillis " + remainingDaysInMillis);
                // The Calendar keeps the current time of day, so the difference is a whole number
                // of days minus the milliseconds elapsed since it was read. Integer division
                // truncates toward zero before the decrement: an expiry three days ahead gives 2
                // and then 1, and an expiry tomorrow ends at -1, which isAddonEnabled() treats as
                // disabled.
                remainingDays = (int) (remainingDaysInMillis / (24 * 60 * 60 * 1000));
                remainingDays--; // Remaining days should not be included in current date
            }
        }
        return remainingDays;
    }

    public Properties getModuleProperties(String moduleName) {
        Properties prop = licenseObj.getModuleProperties(moduleName);
        return prop;
    }

    /**
     * get the workflow number of count in license.
     *
     * @return String
     */
    public String getWorkflowAllowedCnt(){
        // Returns null when the Workflow module or its NumberOfWorkflows property is absent,
        // otherwise the raw license string.
        if(licenseObj.getModuleProperties(this.WORKFLOW_MODULE) != null){
            try{
               return licenseObj.getModuleProperties(this.WORKFLOW_MODULE).getProperty("NumberOfWorkflows");
            }
            catch(Exception e){
                OpManagerLogger.printErr(2,"Exception while getting Workflow count ",e);
            }
        }
        return null;
    }

    public String getMaxInterfacesCountAllowed() {
        // If the license object returns null for the Topo module, this call throws
        // NullPointerException.
        return licenseObj.getModuleProperties("Topo").getProperty("NumberOfInterfaces");
    }
    /**
     * get the number of EndUser count in license.
     * @return String
     */
    public String getEndUserCount() {
        // A NumberOfEndUsers of "unlimited" comes back as "2147483647" and a numeric value
        // unchanged. With no property, evaluation also gives the maximum, and any other license
        // gives the literal "5".
        Properties licenseProps = licenseObj.getModuleProperties("EndUsers");
        if (licenseProps != null && (licenseProps.getProperty("NumberOfEndUsers") != null)) {
            return "unlimited".equals(licenseProps.getProperty("NumberOfEndUsers")) ? Integer.toString(Integer.MAX_VALUE) : licenseProps.getProperty("NumberOfEndUsers");
        } else if (isEvaluationUserNew()) {
            return Integer.toString(Integer.MAX_VALUE);
        }
        return "5";
    }
    /**
     * function returns whether end user add on is enabled or not
     * @return true/false (indicates whether end user is enabled)
     */
    public boolean isEndUserAddOnEnabled(){
        // False only for a non-evaluation license whose end-user count is exactly "0"; an
        // evaluation license is always enabled here.
        if(!isEvaluationUserNew()  && "0".equals(getEndUserCount()))
            return false;
        return true;
    }
    /**
     * function to get the expiry date String formatted for display
     * @param unformattedExpiryDate date as year, month (1 to 12) and day
     * @param delim "-"
     * @param decrementMonth - the month is decremented in either case
     * @return String formattedExpiryDate
     */
    public String getFormattedExpiryString(String unformattedExpiryDate,String delim,boolean decrementMonth) {
        // Input must be non-null; "never" in any case or a blank string gives "Never". Otherwise
        // the tokens are read as year, month and day, and the month is made zero-based. A date not
        // after the current moment reads "Not Registered"; with the current time of day kept by
        // the Calendar, an expiry of today already counts as not after now.
        OpManagerLogger.printLog(2,"unformattedExpiryDate "+unformattedExpiryDate);
        String formattedExpiryDate = "";
        if ((unformattedExpiryDate.equalsIgnoreCase("never")) || (unformattedExpiryDate.trim().equals(""))) {
            formattedExpiryDate = "Never";
        } else {
            StringTokenizer stk = new StringTokenizer(unformattedExpiryDate, delim);
            String year = "";
            String mnth = "";
            String day = "";
            while (stk.hasMoreElements()) {
                year = (String) stk.nextElement();
                mnth = (String) stk.nextElement();
                day = (String) stk.nextElement();
            }
            Calendar cal = Calendar.getInstance();
            if(decrementMonth){
               cal.set(Integer.parseInt(year), Integer.parseInt(mnth) - 1, Integer.parseInt(day)); 
            }else{
               cal.set(Integer.parseInt(year), Integer.parseInt(mnth) - 1, Integer.parseInt(day)); 
            }
            Date expiryDate = cal.getTime();
            Date todaysDate = new Date();
            if (expiryDate.after(todaysDate)) {
                String expiryDateStr = ReportUtil.getInstance().formatDefaultTime(expiryDate);
                formattedExpiryDate = expiryDateStr;
            } else {
                formattedExpiryDate = "Not Registered";
            }
        }
        return formattedExpiryDate;
    }

    /**
     * Parses a count, returning 0 for a null or non-numeric string after printing the trace.
     */
    private Integer getIpslaCount(String count) {
        try {
            return Integer.parseInt(count);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    private static void setLicenseEditionVariable() {
        String licenseTypeString = licenseObj.getLicenseTypeString();
        // Reset before the comparison so a license change away from the two Network edition
        // strings clears the flag; the comparison ignores case.
        NETWORK_EDITION = false;
        if (licenseTypeString.equalsIgnoreCase("Network Edition") || licenseTypeString.equalsIgnoreCase("Network Premium Edition")) {
            NETWORK_EDITION = true;
        }
    }

    public static boolean isNetworkEdition() {
        return NETWORK_EDITION;
    }

    /**
     * Defaults to present: false only when the addon has properties and its Enable value is "no"
     * in any case, so a module missing from the license also counts as present in
     * getAllAddonModuleProps().
     */
    public boolean isAddonPresent(String addonName) {
        boolean enable = true;
        System.out.println(" addonName " + addonName);
        Properties addonLicenseProps = licenseObj.getModuleProperties(addonName);
        if (addonLicenseProps != null) {
            String enabledStr = addonLicenseProps.getProperty("Enable");
            if (enabledStr != null) {
                if (enabledStr.equalsIgnoreCase("no")) {
                    enable = false;
                }
            }
        }
        return enable;
    }

    /**
     *
     * @param addonName --> Name of the addon
     * @return - Boolean.TRUE --> if the addon is installed; Boolean.FALSE --> if the addon is not installed
     */
    public boolean isAddonInstalled(String addonName) {
        // True whenever the license object returns any properties for the name, even an empty set
        // or one with Enable set to no; the static block uses this to choose the virtualization
        // key.
        Properties addonLicenseProps = licenseObj.getModuleProperties(addonName);
        if (addonLicenseProps != null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * This method provides data like noofint and expiry date in the form of
     * hash map for netflow
     *
     * @return hashmap containing no of int and expiry as key value pair
     */
    public HashMap getNetFlowInterface() {
        // NoOfInt is always present and defaults to "Unlimited"; the NetFlow license file under
        // the install root is read only when NetFlow is installed and active, and Expiry is added
        // only after a successful read.
        HashMap netflowDetails = new HashMap();
        netflowDetails.put("NoOfInt", "Unlimited");

        if (NetFlowDetails.getInstance().isNetFlowInstalled() && NetFlowDetails.getInstance().isNetFlowActive()) {
            String nfLicense = NmsUtil.AIM_ROOT + File.separator + "NetFlow" + File.separator + "lib" + File.separator + "AdventNetLicense.xml";
            File file = new File(nfLicense);

            if (file.exists()) {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(file);
                    doc.getElementsByTagName("AdventNetLicense");

                    // DOM getAttribute returns an empty string, not null, for a missing attribute,
                    // so a missing Value replaces the default count with an empty string.
                    Element ele = (Element) doc.getElementsByTagName("Properties").item(0);
                    String noofInt = ele.getAttribute("Value");
                    if (noofInt != null) {
                        netflowDetails.put("NoOfInt", noofInt);
                    }
                    Element ele1 = (Element) doc.getElementsByTagName("UserInfo").item(0);
                    String expiryDate = ele1.getAttribute("ExpiryDate");
                    String licenseType = ele1.getAttribute("LicenseType");
                    // An evaluation NetFlow license reports the main license's evaluation expiry
                    // rather than the file's ExpiryDate. Otherwise the file date is formatted: a
                    // past date gives "Not Registered", and a missing ExpiryDate, read as empty,
                    // gives "Never".
                    if (licenseType.equalsIgnoreCase("Evaluation")) {

                        String expDate = getEvaluationExpiryDateString();
                        netflowDetails.put("Expiry", expDate);

                    } else {
                        if (expiryDate != null) {
                            netflowDetails.put("Expiry", getFormattedExpiryString(expiryDate, "-", true));
                        } else {
                            netflowDetails.put("Expiry", "never");
                        }

                    }

                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return netflowDetails;
    }


    /**
     * This method provides data like number of devices and expiry date in the form of
     * hash map for ncm
     *
     * @return hashmap containing no of devices and expiry as key value pair
     */
    public HashMap getNCMDetails() {
        // Reads the NCM license file the same way getNetFlowInterface() reads its file and stores
        // the count as NoOfDev. The map stays empty when NCM is not installed, the file is
        // missing, or parsing fails before the first put.
        HashMap ncmDetails = new HashMap();

        if (NCMUtil.isNCMInstalled()) {
            String ncmLicense = NmsUtil.AIM_ROOT + File.separator + "ncm" + File.separator + "lib" + File.separator + "AdventNetLicense.xml";
            File file = new File(ncmLicense);

            if (file.exists()) {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(file);
                    doc.getElementsByTagName("AdventNetLicense");

                    Element ele = (Element) doc.getElementsByTagName("Properties").item(0);
                    String noofInt = ele.getAttribute("Value");
                    if (noofInt != null) {
                        ncmDetails.put("NoOfDev", noofInt);
                    }
                    Element ele1 = (Element) doc.getElementsByTagName("UserInfo").item(0);
                    String expiryDate = ele1.getAttribute("ExpiryDate");
                    String licenseType = ele1.getAttribute("LicenseType");
                    if (licenseType.equalsIgnoreCase("Evaluation")) {

                        String expDate = getEvaluationExpiryDateString();
                        ncmDetails.put("Expiry", expDate);

                    } else {
                        if (expiryDate != null) {
                            ncmDetails.put("Expiry", getFormattedExpiryString(expiryDate, "-", true));
                        } else {
                            ncmDetails.put("Expiry", "never");
                        }

                    }

                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return ncmDetails;
    }

    /**
     * This method returns the true or false whether the User is premium user or
     * not
     *
     * @return <code>Boolean<code>
     *
     */
    public static boolean isPremiumLicense() {
        // Compares the raw type string with "premium" ignoring case;
        // getRemainingEvalutionDaysForAddon() applies the same test.
        if (licenseObj.getLicenseTypeString().equalsIgnoreCase("premium")) {
            return true;// for premium edition
        }
        return false;
    }
    
    
    
    public String getAmsExpiry(){
        // Returns the AMS module's raw Expiry, or null without an AMS module or Expiry;
        // getAmsRemainingdays() and isAMSExpired() parse it as yyyy-MM-dd.
        if(licenseObj.getModuleProperties("AMS")!=null){
            SimpleDateFormat s1 = new SimpleDateFormat("yyyy-MM-dd");
            try{
                return licenseObj.getModuleProperties("AMS").getProperty("Expiry");
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }
    
    
  /**
     * @return remaining days if the AMS expiry is available, else returns "false"
     */
    public String getAmsRemainingdays() {
        // The parsed date is local midnight of the expiry day, and long division truncates toward
        // zero. An expiry 1.5 days ahead gives "1", noon of the expiry day gives "0", and the next
        // morning gives "-1"; "false" means no expiry or one that does not parse.
        String amsExpiry =getAmsExpiry();
        String remDays = "false";
        if(amsExpiry!=null){
          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
          try {
                Date dt = dateFormat.parse(amsExpiry);
                long time = (long)(( dt.getTime() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000));
                remDays = String.valueOf(time);
                return remDays;
          }
          catch(Exception e){
              e.printStackTrace();
              return remDays;
          }
        }
        else{
            return remDays;
        }   
    }
    

    
    
    /**
     *
     * @return return string, valid/expired
     */
    public String isAMSExpired(){
        // Returns "No AMS" without an expiry, otherwise "valid" while the truncated day difference
        // is 0 or more. This keeps the whole expiry day valid and starts "expired" at the
        // following midnight; a date that does not parse is printed and read as valid.
        String amsExpiry =getAmsExpiry();
        if(amsExpiry==null){
           return "No AMS";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try{
            Date dt=dateFormat.parse(amsExpiry);
            long remDays =(long)((dt.getTime() - System.currentTimeMillis() )/ (24*60*60*1000));
            if(remDays >= 0) {
                return "valid";
            } else {
                return "expired";
            }
        }
        catch(Exception e){
             e.printStackTrace();
        }
        return "valid";
    }
    
    public String isASFExpired(){
        // An AMS module short-circuits to "Is AMS" before any subscription check.
        if (licenseObj.getModuleProperties("AMS") != null) {
            return "Is AMS";
        } else if (isSubscriptionLicenseExpired()) {
            return "expired";
        } else {
            return "valid";
        }
    }
    
    public boolean isCrackerLicense(){
        // True only for a non-evaluation license whose LicenseDetails module lacks a CustomerID or
        // a LicenseID; no LicenseDetails module gives false.
        Properties licenseProp = licenseObj.getModuleProperties("LicenseDetails");
        if (licenseProp != null && !isEvaluationUserNew()) {
            String customerId = licenseProp.getProperty("CustomerID");
            String licenseId = licenseProp.getProperty("LicenseID");
            if (customerId == null || licenseId == null) {
                return true;
            }
        }
        return false;
    }
    
    
    public String getRackExpiry() {
        // Reads the Rack3DView module's Expiry the same way getWorkflowAllowedCnt() reads its
        // count, returning null when absent.
        if (licenseObj.getModuleProperties(this.RACK3D_MODULE) != null) {
            try {
                return licenseObj.getModuleProperties(this.RACK3D_MODULE).getProperty("Expiry");
            } catch (Exception e) {
                OpManagerLogger.printErr(2, "Exception while getting rack remainingdays ", e);
            }
        }
        return null;
    }
    
    /**
     * @return remaining days long if available else returns "false" if Rack3DView component is not present
     */
    public String getRackRemainingdays() {
        // With IT360Util.isIT360 the fixed string "100" is returned without reading the license;
        // otherwise the day count follows getAmsRemainingdays(), with "false" for a missing or
        // unparsable Rack3DView expiry.
        if (IT360Util.isIT360) {
            return "100";
        }
        String rackExpiry = getRackExpiry();
        String remDays = "false";
        if (rackExpiry != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date dt = dateFormat.parse(rackExpiry);
                long time = (long) ((dt.getTime() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000));
                remDays = String.valueOf(time);
                return remDays;
            } catch (Exception e) {
                OpManagerLogger.printErr(2, "Exception while getting rack remainingdays details ", e);
                return remDays;
            }
        } else {
            return remDays;
        }
    }
    
    public static HashMap getOpUtilsLicensedCount()
    {
        HashMap hm = new HashMap();
        // Both counts start at "0", so a license without either module reports zero.
        hm.put("NumberOfPorts", "0");
        hm.put("NumberOfIPs", "0");
        try{
            // An evaluation license on any listed product flag, or a server role of 2, reports
            // both counts as "Unlimited" and skips the module checks.
            if(isEvaluationUserNew() && (NmsUtil.isOpUtils || NmsUtil.isOPMPLUS || NmsUtil.getServerRole() == 2 || NmsUtil.isOPM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)) { //For evaluation, ports and IPs are unlimited
                hm.put("NumberOfPorts", "Unlimited");
                hm.put("NumberOfIPs", "Unlimited");
                return hm;
            }
            if(licenseObj.isModulePresent(SWITCHPORT_MAPPER))
            {
                // The raw license count is stored even when null, which HashMap accepts. For both
                // modules, an ended IPAM add-on trial, judged by OpUtilsLicenseManager,
                // substitutes the same literal counts as getAllAddonModuleProps().
                hm.put("NumberOfPorts", licenseObj.getModuleProperties(SWITCHPORT_MAPPER).getProperty("NumberOfPorts"));
                String expiry = licenseObj.getModuleProperties(SWITCHPORT_MAPPER).getProperty("Expiry");
                if (expiry != null) {
                    long noOfDaysToExpire = OpUtilsLicenseManager.getIPAMAddonRemainingDays();
                    if (noOfDaysToExpire <= 0) {
                        if (NmsUtil.isOPM) {
                            hm.put("NumberOfPorts", "50");
                        } else if (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
                        {
                            hm.put("NumberOfPorts", "51");
                        }
                    } 
                }

            }
            if(licenseObj.isModulePresent("IPAddressManager"))
            {
                hm.put("NumberOfIPs", licenseObj.getModuleProperties("IPAddressManager").getProperty("NumberOfIPs"));

                String expiry = licenseObj.getModuleProperties("IPAddressManager").getProperty("Expiry");
                if (expiry != null) {
                    long noOfDaysToExpire = OpUtilsLicenseManager.getIPAMAddonRemainingDays();
                    if (noOfDaysToExpire <= 0) {
                        if (NmsUtil.isOPM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) {
                            hm.put("NumberOfIPs", "50");
                        }
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            OpManagerLogger.printErr(2, "Exception occured in getOpUtilsLicensedCount ", ex);
        }
        return hm;
    }
    
    public static HashMap getFireWallLicensedCount()
    {
        HashMap hm = new HashMap();
        hm.put("NumberOfFirewalls", "0");
        try{
            // The FWA module supplies the count when present; under the OPM flag only while
            // getRemainingEvalutionDaysForAddon() returns 0 or more, otherwise it stays "0".
            // Without FWA, a Firewall product name reads NumberOfFirewalls from NA. FailoverStatus
            // is set unless an earlier step threw.
            String productName=licenseObj.getProductName();
            if(licenseObj.isModulePresent("FWA"))
            {
                if (NmsUtil.isOPM) {
                    int remainingDays = getInstance().getRemainingEvalutionDaysForAddon("FWA");
                    if (remainingDays > -1) {
                        hm.put("NumberOfFirewalls", licenseObj.getModuleProperties("FWA").getProperty("NumberOfFirewalls"));
                    }
                } else {
                    hm.put("NumberOfFirewalls", licenseObj.getModuleProperties("FWA").getProperty("NumberOfFirewalls"));
                }
            }
            else if(productName.indexOf("Firewall") > 0 && licenseObj.isModulePresent("NA"))
            {
                String noOfFirewalls=licenseObj.getModuleProperties("NA").getProperty("NumberOfFirewalls");
                hm.put("NumberOfFirewalls", noOfFirewalls);
            }
            String isFailOver=licenseObj.isModulePresent("FailOver")?NmsUtil.GetString("Enabled"):NmsUtil.GetString("Disabled");
            hm.put("FailoverStatus",isFailOver);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            OpManagerLogger.printErr(2, "Exception occured getFireWallLicensedCount ", ex);
        }
        return hm;
    }

    public static HashMap getNetflowLicenseDetails()
    {
        HashMap hm = new HashMap();
        try{
            // Returns ApiDBUtil's map, or an empty map if that call throws.
            hm = new ApiDBUtil().getLicenseInfo();
        } catch (Exception ex){
            ex.printStackTrace();
            OpManagerLogger.printErr(2, "Exception occured getNetflowLicenseDetails ", ex);
        }
        return hm;
    }

    public boolean isModuleExpired(String moduleName) {
        // Only -1 from the license object counts as expired; -2, any other value, an exception or
        // an absent module give false.
        if (licenseObj.isModulePresent(moduleName)) {
            try {
                int noOfDays = licenseObj.getRemainingDaysForModule(moduleName);
                switch (noOfDays) {
                    case -2:
                        return false;
                    case -1:
                          // Module is already expired
                        return true;
                    default:
                        return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    
    
    /**
     * getAddonExpiryDate to return date in string for the purpose of display.
     * @param moduleName
     * @return String dateOfExpiry
     */
    
    public String getAddonExpiryDate(String moduleName){
          try{
        // Returns the raw, unformatted Expiry string, or null for an absent module, missing
        // properties, no Expiry, or any exception.
        if(!licenseObj.isModulePresent(moduleName)){
            return null;
        }
        Properties prop = getModuleProperties(moduleName);
	if(prop==null){
            return null;
        }
        String expiry = prop.getProperty("Expiry", null);
        return expiry; 
        }
        catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }
    // To find the user is the subscription based user
    public static boolean isSubscriptionUser(){
        try{
             // True for user type "R" with a LicenseDetails module whose licenseusertype is not
             // Extended in any case, a missing licenseusertype included; a null user type throws
             // inside the try and yields false.
             Properties licenseProp = licenseObj.getModuleProperties("LicenseDetails");
             if (licenseObj.getUserType().equalsIgnoreCase("R") && licenseProp != null && !"Extended".equalsIgnoreCase(licenseProp.getProperty("licenseusertype"))) {
                  return  true;               
             }           
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }  
    
    //get attribute value from license details xml
    public Properties getLicenseDetails(){
        try{
         // Returns the LicenseDetails module properties, or null if the lookup throws.
         return licenseObj.getModuleProperties("LicenseDetails");           
        }catch(Exception e){
            e.printStackTrace();
        }
         return null;
    }
    
    //To find the subscription user license expired or not
    public static boolean isSubscriptionLicenseExpired(){
        try{
          // Applies only to user type "R" with a dated expiry. getEvaluationExpiryDate() keeps the
          // time of day of its own Calendar and now is created afterwards, so now is at or after
          // the expiry throughout the expiry day, and the license counts as expired on that day.
          if (licenseObj.getUserType().equalsIgnoreCase("R") && !licenseObj.getEvaluationExpiryDate().equals("never")){
              Date expiry = getEvaluationExpiryDate();
              Date now = new Date();
              if(now.equals(expiry) || now.after(expiry)){
                  OpManagerLogger.printLog(2,"LicenseUtil : Subscription License expiry on : "+expiry+" current date :"+now);  
                  return true;
              }  
          }       
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    
     public static boolean isPerpetualUser (){
       try{
               // User type "R" with a "never" evaluation expiry; a null user type throws and gives
               // false.
               return  licenseObj.getUserType().equalsIgnoreCase("R") && licenseObj.getEvaluationExpiryDate().equals("never");                   
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }    

    
    /**
     *
     * @return License validity Date,returns string ""for Free user & perpetual
     * license
     */
    public static String getLicenseExpiryDate() {
        try {
            // Non-evaluation licenses get an empty string; otherwise the space-separated year,
            // month and day are trimmed and each space becomes a hyphen, giving a year-month-day
            // string.
            String dateStr = licenseObj.getEvaluationExpiryDate();
            if (!isEvaluationUser()) {
                return "";
            } else {
                return dateStr.trim().replaceAll(" ", "-");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    
    public boolean isModulePresent(String moduleName) {
        return licenseObj.isModulePresent(moduleName);
    }
    
    /**
     *
     * @return status of the First day of the Trail Lic
     */
    public static boolean isFirstDayOfTrail() {
        try {
            // Requires user type "T", then compares getRemainingEvalDays() with 29; that value is
            // the license object's evaluation day count, or -1 once the evaluation expiry has
            // passed or the license is not an evaluation.
            if (!licenseObj.getUserType().equalsIgnoreCase("T")) {
                return false;// checking trial license or not
            }
            long numDays = getRemainingEvalDays();
            OpManagerLogger.printLog(4, "LicenseUtil : isFirstDayOfTrail : numDays " + numDays);
            if (numDays != 29) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }  
    
    public static String getProductName(){
        // Reduces getLicenseTypeString() to a short product code: NETFLOW to NFA, FIREWALL to FWA,
        // and the four listed editions to OPM; any other string passes through unchanged.
        String edition = getInstance().getLicenseTypeString();
        if(edition.equals("NETFLOW")){
            return "NFA";
        }else if(edition.equals("FIREWALL")){
            return "FWA";
        }else if(edition.equals("Essential") || edition.equals("Professional") || edition.equals("Enterprise") || edition.equals("LEE")){
            return "OPM";
        }
        return edition;
    }
    
    public static String getLicenseTypeDisplayString(String edition){
        // Maps edition codes onto four display tiers and passes unknown codes through unchanged; a
        // null edition makes the String switch throw NullPointerException.
        String licenseType="";
        switch(edition) {
            case "Standard":
            case "FWASTD":
                licenseType = "Standard";
                break;

            case "Essential":
            case "NETFLOW":
            case "NCM":
            case "FIREWALL":
            case "OPUTILS":
                licenseType = "Professional";
                break;

            case "Enterprise":
            case "FWADE":
            case "NFADE":
            case "NCMEE":
                licenseType = "Enterprise";
                break;

            case "Lite":
                licenseType = "Lite";
                break;
            default:
                licenseType = edition;
                break;

        }
        return licenseType;
    }
    
    /**
     * Sets the addon flags from the component counts of the addons in the license
     */
    public void checkAddonLicense(){
        // For each name in ADDON_LICENSEMODULES, currently FWA only, a present module with a
        // component count other than "0" sets NmsUtil.isFWAAddonEnabled to true. When FWAEdition
        // is set, it also sets isFWAStdEdition to whether that edition is Standard. Nothing here
        // sets isFWAAddonEnabled back to false.
        for(String addonName:ADDON_LICENSEMODULES){
            boolean modulePresent = licenseObj.isModulePresent(addonName);
            if (modulePresent) {
                // Here modulePresent represent for the Adon present in the License File
                Properties addonProps = getModuleProperties(addonName);
                if ((addonProps != null && !addonProps.isEmpty())) {
                    String componentPropName = (String) addonComponentProps.get(addonName);
                    // As in isAddOnComponentPresent(), a missing count is not "0" and so enables
                    // the addon.
                    if (!"0".equals(addonProps.get(componentPropName))) {
                        switch (addonName) {
                            case "FWA":
                                String licenseType = addonProps.getProperty("FWAEdition");
                        {
                            NmsUtil.isFWAAddonEnabled = true;
                            if (licenseType != null) {
                                NmsUtil.isFWAStdEdition = licenseType.equalsIgnoreCase("Standard") ? true : false;
                            }
                        }
                                break;

                        }
                    }
                }
            }
        }      
    }
    
    public String getMaxAllowedURLCount(){
        // Defaults to "unlimited". NumberOfURLs from the URL module applies to any non-perpetual
        // license; for a perpetual one, only when BASE_BUILD_VERSION is neither empty nor NA and
        // parses to at least the threshold in the condition. The inner empty-or-NA test cannot
        // hold at that point, so the parse decides, and a non-numeric version throws
        // NumberFormatException to the caller.
        String maxAllowedCount = "unlimited";
        String baseBuildVersion = OpmCommonUtil.getInstance().getBuildDetailsFromDB().getProperty("BASE_BUILD_VERSION");
        boolean isPerpetualUser = LicenseUtil.isPerpetualUser();
        if(licenseObj.getModuleProperties("URL") != null && (!isPerpetualUser || (!"".equals(baseBuildVersion) && !baseBuildVersion.equalsIgnoreCase("NA") && ("".equals(baseBuildVersion) || baseBuildVersion.equalsIgnoreCase("NA") || Long.parseLong(baseBuildVersion) >= 125375)))){
            maxAllowedCount = licenseObj.getModuleProperties("URL").getProperty("NumberOfURLs");
        }
        return maxAllowedCount;
    }
}
