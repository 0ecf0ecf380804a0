/*
 * Gathers server-side helpers in one static class. They load and edit the seed and device-OID XML
 * files, read discovered services and polling objects, raise events, acknowledge, clear and delete
 * alarms, and read and write the SystemSettings table. The static initializer waits for the
 * database module, parses the XML files, resolves the topology, poll and event APIs, and fills
 * shared static state such as systemSettingsProps, auditOperations and the IPMI OID maps; later
 * methods read that state and lazily re-resolve an API handle when it is null. Seed-file edits
 * stay in memory until writeSeedFile saves them. Alarm operations check an alert out, change it
 * through the fault manager, forward a notification by server role, write an audit entry and
 * unlock the alert in a finally block.
 */
package com.adventnet.me.opmanager.server.util;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.Log;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LoggingXMLReader;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.ServiceResponseTime;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorThresholdUtil;
import com.adventnet.me.opmanager.server.hostresource.CLITelnetHandler;
import com.adventnet.me.opmanager.server.hostresource.WMIProvider;
import com.adventnet.me.opmanager.server.poll.OpManagerDataCollector;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.realtime.RealTimeHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.sm.SMEventNotifier;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIServicesPoller;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.alertdb.AlertAnnotation;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.map.common.MapIconDataReader;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityNode;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.CommonModuleAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.ipmi.IPMIDBUtil;
import com.calvodex.opmanager.ipmi.IPMIUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opmanager.server.recurring.RecurringDBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;
import javax.swing.ImageIcon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpManagerServerUtil
{
    /**
     * In-memory parse of the seed file. The discovery and network methods read and edit it, and
     * only writeSeedFile writes it back, so edits are lost unless that call follows them.
     */
    private static Document seedDocument = null;
    /**
     * Parse of the OID-type file, set at class load and replaced each time getDeviceOIDs runs.
     */
    private static Document oidTypeDocument = null;
    private static Vector deviceTypes = null;
    /**
     * Cached handles of the event, topology, fault, alert and poll APIs. They start null, the
     * static initializer fills the topology, poll and event handles, and releaseResources clears
     * them all; most users resolve a handle again when they find it null.
     */
    private static EventAPI  eApi = null;
    private static TopoAPI topoAPI = null;
    private static FaultMgr fmgr = null;
    private static AlertAPI alertHandle = null;
    private static PollAPI pollAPI = null;
    private static final String OIDTYPEXML = FileConstants.OIDTYPE_DATA;
    /**
     * Custom device file. getDeviceOIDs reads it to mark custom OIDs, and setDeviceOIDs appends
     * DATA elements to it and saves it.
     */
    private static final String CUSTOMDEVICEXML = FileConstants.CONF_DIR+"Custom_DeviceInfo.conf";
    private static final String SEED_HEADER = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n <!DOCTYPE SEED SYSTEM \"seed.file.dtd\">";
    private static final String SEED_FILE = FileConstants.SEED_FILE;

    private static final String MAPICONDATA = FileConstants.MAPICON_DATA;
    private static final String LISTICONDATA = FileConstants.LISTICON_DATA;
    private static Wield wield = null;
    private static OpManagerLogger logger = null;
    /**
     * Last OID-to-Properties table built by getDeviceOIDs, keyed by the OID attribute.
     */
    private static Hashtable deviceOIDs = null;

    private static String map_icon_data = "MAP_ICON_DATA";
    private static String list_icon_data = "LIST_ICON_DATA";
    /**
     * Cache of device type to icon name. getIconNameFromType loads it from OIDDataUtil, or
     * getDeviceOIDs creates it empty. setDeviceOIDs writes to it without a null check, and
     * setTypeVsIconMap does nothing until it exists.
     */
    private static Hashtable typeVsIconMap = null;
    /**
     * Severity value that counts a service as up in the service status tables; read once from
     * SeverityInfo at class load.
     */
    private static int clearSeverity;
    /**
     * Public monitor name lists for WMI, CLI and SNMP collection, filled by the static
     * initializer.
     */
    public static List wmi_MONITORS = new ArrayList();
    public static List cli_MONITORS = new ArrayList();
    public static List snmp_MONITORS = new ArrayList();
    /**
     * Operation name to numeric operation ID, loaded from the Operation table. Audit entries store
     * the ID as text under OPERATIONID, so a name missing here is stored as the text "null".
     */
    public static HashMap auditOperations = new HashMap();
    /**
     * Cached copy of SystemSettings PROPNAME to PROPVAL, plus DebugLoggingSettings LOG_NAME to
     * STATUS. updateSystemSettings, addToSystemSettings and checkIfAPMAppSearchAllowed keep it in
     * step with their database writes.
     */
    public static HashMap systemSettingsProps = new HashMap();
    public static HashMap apiclientSessionDetails = new HashMap();
    /**
     * Entries of the FIREWALLIPS configuration value, split on commas at class load.
     */
    public static List fwIPs = new ArrayList();
    /**
     * Each of these three flags is true only when its setting equals "true", ignoring case, at
     * class load; updateSystemSettings does not recompute them when those settings change.
     */
    public static boolean snmpV3ErrorHandling = Boolean.FALSE;
    public static boolean updateV3TablesOnPoll = Boolean.FALSE;
    public static boolean distributed_Console = Boolean.FALSE;
    /**
     * Set true by updateSystemSettings only when showRemoteDesktop turns from false to true, and
     * reset to false when the setting is saved as false; other saves leave it unchanged.
     */
    public static boolean isRDPChanged = false;
    /**
     * Custom field alias names, loaded for the SerialNumber field at class load.
     */
    public static HashMap<String,String> fieldAlaisNames = new HashMap<String,String>();
    public static List<ScheduledFuture> thConfigSchedules = new ArrayList<ScheduledFuture>();
    public static List<String> calledGraphs = new ArrayList<String>();
    /**
     * Hardware info and sensor OID maps, filled by loadIPMIDetails when IPMI loading runs on this
     * server.
     */
    public static Map<String, HashMap> ipmiHWInfoOIDs = new HashMap<String, HashMap>();
    public static Map<String, HashMap> ipmiHWSensorOIDs = new HashMap<String, HashMap>();
    public static Map<String, HashMap> ipmiSeverityMap = new HashMap<String,HashMap>();
    /**
     * Shared IPMI helpers used by loadIPMIDetails.
     */
    private static IPMIDBUtil ipmiDBUtil = IPMIDBUtil.getInstance();
    private static IPMIUtil ipmiUtil = IPMIUtil.getInstance();
    /**
     * Runs once at class load and holds up the first caller of any member until the database
     * module is ready. Every step below sits in one try block.
     */
    static
    {
        try
        {
            // The OID-type file is parsed before the database wait; everything from the seed file
            // onward runs only after the database module reports it is initialized.
            oidTypeDocument = XmlUtil.createDocument(OIDTYPEXML);
            // Blocks class loading until the database module is up, because the later steps query
            // the Operation, SystemSettings, SystemConfigurations and custom field tables.
            waitTillDBServerStarted();
            seedDocument = XmlUtil.createDocument(SEED_FILE);
            // Resolves the shared API handles once; methods that later find a handle null try
            // again on their own.
            if(topoAPI == null) {
                topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            }
            if(pollAPI == null) {
                pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
            }
            if(eApi == null) {
                eApi = (EventAPI)NmsUtil.getAPI("EventAPI");
            }
            // Read once here; getDeviceServiceStatus and getDiscoveredServiceStatus compare each
            // service status with this value.
            clearSeverity = SeverityInfo.getInstance().getClear();
            // Position by position the three lists pair up: index 0 names a CPU monitor, 1 memory,
            // 2 disk, 3 partitions and 4 a CPU monitor again, for each collection method.
            wmi_MONITORS.add("WMI-CPUUtilization");
            wmi_MONITORS.add("WMI-MemoryUtilization");
            wmi_MONITORS.add("WMI-DiskUtilization");
            wmi_MONITORS.add("WMI-PartitionDetails");
            wmi_MONITORS.add("WMI-CPUUtilization");
            cli_MONITORS.add("Telnet-CPUUtilization");
            cli_MONITORS.add("Telnet-MemoryUtilization");
            cli_MONITORS.add("Telnet-DiskUtilization");
            cli_MONITORS.add("CLI-PartitionDetails");
            cli_MONITORS.add("Telnet-CPUUtilization");
            snmp_MONITORS.add("Lin-CPUUtilization");
            snmp_MONITORS.add("Win-MemoryUtilization");
            snmp_MONITORS.add("DiskUtilization");
            snmp_MONITORS.add("PartitionWiseDiskDetails");
            snmp_MONITORS.add("Win-CPUUtilization");
            // auditOperations and systemSettingsProps are loaded before
            // updateDebugLoggingToLoggers runs, because that method reads its switches from
            // systemSettingsProps.
            auditOperations = getAllAuditOperations();
            systemSettingsProps = getSystemSettings();
            updateDebugLoggingToLoggers();
            fwIPs= getFirewallIPs();
            // These flags compare case-insensitively, while updateDebugLoggingToLoggers compares
            // its switches case-sensitively.
            snmpV3ErrorHandling = "true".equalsIgnoreCase((String)systemSettingsProps.get("SNMPV3ErrorHandling")) ? Boolean.TRUE:Boolean.FALSE;
            updateV3TablesOnPoll = "true".equalsIgnoreCase((String)systemSettingsProps.get("UpdateV3TablesOnPollIfAnyError")) ? Boolean.TRUE:Boolean.FALSE;
            distributed_Console = "true".equalsIgnoreCase((String)systemSettingsProps.get("DISTRIBUTED_CONSOLE")) ? Boolean.TRUE:Boolean.FALSE;
            // Image rendering is turned on only when renderingMode is "IMAGE" in any letter case.
            RealTimeHandler.isImageRenderingMode = "IMAGE".equalsIgnoreCase((String)systemSettingsProps.get("renderingMode"));
            String[] fieldNames = {"SerialNumber"};
            fieldAlaisNames = CustomFieldsDBUtil.getInstance().getCustomFieldAliasNames(fieldNames);
            // IPMI loading comes last, so a failure in any earlier step leaves the IPMI maps
            // unloaded.
            loadIPMIDetails();
        }
        catch (Exception xmlExp)
        {
            // Because all steps share one try, a failure in any step, for example an unreadable
            // seed file, skips every step after it. The failure is only logged, and fields set by
            // the skipped steps keep their initial values.
            printLog("ServerUtil", 4,"Exception while initializing elements ",xmlExp);
        }
    }
    
    
   /**
    * Pushes the logging switches in systemSettingsProps to each logger. A switch is on only for
    * the exact lower-case string "true", and MONSTATS is passed on only when that key exists. Any
    * exception is printed, and the switches after it are not applied.
    */
   public static  void updateDebugLoggingToLoggers()
    {
        try
        {
            WMIProvider.setWMIDebug("true".equals(systemSettingsProps.get("WMILOG"))?Boolean.TRUE:Boolean.FALSE);
            CLITelnetHandler.getInstance().setCLIDebug("true".equals(systemSettingsProps.get("CLILOG"))?Boolean.TRUE:Boolean.FALSE);
            // Both branches call enableDebugPrints, which rewrites the logging conf files each
            // time this method runs.
            if("true".equals(systemSettingsProps.get("DEBUGPRINTS"))){
                OpManagerServerUtil.enableDebugPrints("enable");
            }else{
                OpManagerServerUtil.enableDebugPrints("disable");
            }
            if("true".equals(systemSettingsProps.get("HTTPClientLOG")))
            {
                Log.setLogging(-1, true);
            }
            else
            {
                Log.setLogging(-1, false);
            }
            if(systemSettingsProps.get("MONSTATS") != null) {
                PollDataCollAudit.getInstance().setMonitorLog("MONSTATS", (String) systemSettingsProps.get("MONSTATS"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Returns false only when the license user type is "F"; every other type allows adding a
     * network.
     */
    public static boolean canNetworkBeAddedForFreeVersion()
    {
       boolean result = true;
        Wield wield = Wield.getInstance();
       String usrLicType = wield.getUserType();
       System.out.println("License User Type =========" + usrLicType);

       if(usrLicType.equals("F"))
       {
         result = false;
       }

       return result;
    }
    /**
     * Re-resolves all three API handles unconditionally, for example after releaseResources. A
     * lookup error is swallowed, so the handles not yet reached keep their old values.
     */
    public static void setAPIvalues()
    {
        try
        {
            topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
            eApi = (EventAPI)NmsUtil.getAPI("EventAPI");
        }
        catch(Exception e)
        {
        }
    }
    /**
     * First sleeps in 50 ms steps until the web modules flag is set. It then finds the first
     * DBServer among the run-process modules and waits the same way until that server reports it
     * is initialized. With no DBServer in the list it returns once the flag is set. There is no
     * timeout.
     */
    private static void waitTillDBServerStarted()
    {
        while (NmsUtil.webNMSModulesStarted == false) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
        Enumeration e = NmsUtil.runProcessModules.elements();
        while (e.hasMoreElements())
        {
            RunProcessInterface rpi = (RunProcessInterface)e.nextElement();
            if (rpi instanceof DBServer)
            {
                while (rpi.isInitialized() == false)
                {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e1) {
                    }
                }
                break;
            }
        }
    }
    /**
     * Polls NmsUtil every 100 ms until the named API is registered. It returns null only if the
     * sleep is interrupted or the lookup throws; otherwise it keeps waiting while the API is
     * missing.
     */
    public static CommonModuleAPI getAPI(String apiName)
    {
        CommonModuleAPI api = null;
        try
        {
            while(api == null)
            {
                api = (CommonModuleAPI) NmsUtil.getAPI(apiName);
                if(api == null)
                {
                    Thread.sleep(100);
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return api;
    }
    /**
     * Sends the message to the logger at level 4, while printErr and printException write straight
     * to standard error.
     */
    public static void printOut( String debugMessage ) {
        OpManagerLogger.printLog(4, "OpManager ::: " + debugMessage );
    }

    public static void printErr( String debugMessage ) {
        System.err.println( "OpManager ::: " + debugMessage );
    }

    /**
     * Prints the message and then each stack frame in the same "\tat" layout printStackTrace uses,
     * but without the exception class name or any cause.
     */
    public static void printException(Exception exc ) {
        System.err.println( exc.getMessage() );
        StackTraceElement[] exElems = exc.getStackTrace();
        for ( int i = 0; i < exElems.length; i++ ) {
            System.err.println( "\tat " + exElems[ i ].toString() );
        }
    }



    /*
     * This method will return the customized images
     * @param None
     * @return Hashtable with key as first part of name eg. vpnconcetrator from
     * vpnconcentrator.jpg*/

    public static Hashtable getCustomImages()
    {
        // The key is the file name up to its last dot, so "router.png" becomes "router" and
        // "my.icon.png" becomes "my.icon". When two files share a base name, the one listed later
        // replaces the earlier one.
        Hashtable customImages = new Hashtable();
        String path = NmsUtil.AIM_ROOT + File.separator + "images" + File.separator +"deviceicons";
        File file = new File(path);
        String [] fileList = file.list();
        for(int i=0; i<fileList.length; i++)
        {
            String fileName = fileList[i];
            int lastIndex = fileName.lastIndexOf('.');
            String imageName = fileName.substring(0,lastIndex);
            customImages.put(imageName, fileName);
        }
        return customImages;
    }

    /**
     * Loads the type-to-icon map once from OIDDataUtil and then answers from the cache. An unknown
     * type gives null.
     */
    public static String getIconNameFromType(String type)
    {
        if(typeVsIconMap == null)
        {
            typeVsIconMap = OIDDataUtil.getInstance().getDeviceTypeVsIconMap();
        }
        String imageIcon = (String)typeVsIconMap.get(type);
        return imageIcon;
    }

    /**
     * Re-parses both the OID-type file and the custom device file on every call, and rebuilds
     * deviceOIDs from the OID-type file. Each entry gets iconName from the map icon data for its
     * type when such data exists. Entries whose OID also appears in the custom file are marked
     * custom "true", and their icon is also stored in typeVsIconMap under the OID.
     */
    public static Hashtable getDeviceOIDs()
    {
        // The icon cache may not have been loaded by getIconNameFromType yet, so an empty one is
        // created to receive the custom entries below.
        if(typeVsIconMap == null) typeVsIconMap = new java.util.Hashtable();
        Document customDocument = null;
        Hashtable customOIDs = new Hashtable();
        try
        {
            oidTypeDocument =  XmlUtil.createDocument(OIDTYPEXML);
            customDocument = XmlUtil.createDocument(CUSTOMDEVICEXML);
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(2,"Exception while getting oidTypeDocument",e);
        }
        Element root = oidTypeDocument.getDocumentElement();
        deviceOIDs = getOIDs(root);
        root = customDocument.getDocumentElement();
        customOIDs = getOIDs(root);
        MapIconDataReader mapIconDataReader = new MapIconDataReader(MAPICONDATA);
        Enumeration enun = deviceOIDs.keys();
        while(enun.hasMoreElements())
        {
            String key = (String)enun.nextElement();
            Properties p = (Properties)deviceOIDs.get(key);
            // Icon data is looked up by the entry's device type, not by its OID.
            Properties nodeProperty = mapIconDataReader.getPropertiesForType((String)p.get("type"));
            //if custom
            if(customOIDs.containsKey(key))
            {
                p.put("custom", "true");
                if(nodeProperty != null)
                {
                    p.put("iconName", (String)nodeProperty.get("iconName"));
                    typeVsIconMap.put(key,(String)nodeProperty.get("iconName"));
                }
                deviceOIDs.put(key, p);
            }
            else
            {
                if(nodeProperty != null)
                {
                    p.put("iconName", (String)nodeProperty.get("iconName"));
                    deviceOIDs.put(key, p);
                }
            }
        }
        return deviceOIDs;
    }

    /*
     * This method parses the Xml document and return the nodes as Hashtable.
     * Here the OID is the key the attributes of the nodes are the values to the corresponding key.
     *
     */
    private static Hashtable getOIDs(Element root)
    {
        Hashtable devOIDs = new Hashtable();
        NodeList list = root.getChildNodes();
        int length = list.getLength();
        for(int i=0; i<length; i++)
        {
            Node nextNode = list.item(i);
            if(nextNode.getNodeType() == Node.ELEMENT_NODE)
            {
                Element resourceTypeNode = (Element)nextNode;
                Properties deviceOID = new Properties();
                String deviceType = resourceTypeNode.getAttribute("TYPE");
                // Elements whose TYPE is "Unknown" are left out. custom is "true" whenever a
                // CUSTOM attribute is present, whatever its value. A repeated OID keeps the
                // properties of the last element.
                if(!deviceType.equals("Unknown"))
                {
                    deviceOID.put("type", deviceType);
                    if(resourceTypeNode.hasAttribute("CUSTOM"))
                    {
                        deviceOID.put("custom", "true");
                    }
                    else
                    {
                        deviceOID.put("custom", "false");
                    }
                    devOIDs.put(resourceTypeNode.getAttribute("OID"),deviceOID);
                }
            }
        }
        return devOIDs;
    }

    /**
     * This method takes the Hashtable as an argument, adds new device type OIDs to the Xml file
     * and updates the type vs icon map in memory.
     *
     **/
    public static void setDeviceOIDs(Hashtable devOIDs)
    {
        Document customDocument = null;
        try
        {
            customDocument = XmlUtil.createDocument(CUSTOMDEVICEXML);
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(2,"Exception while getting customDeviceDocument",e);
        }
        // Outer keys are "ADD" or "DEL", each mapping an OID to Properties holding type, iconName
        // and custom; other keys are ignored. iconName and custom are removed from each
        // Properties, so the caller's maps are changed by this call.
        Enumeration e = devOIDs.keys();
        while(e.hasMoreElements()){
            String opr = (String)e.nextElement();
            Hashtable hash = (Hashtable)devOIDs.get(opr);
            if(opr.equals("ADD"))
            {
                Enumeration e1=hash.keys();
                while(e1.hasMoreElements()){
                    String oid = (String)e1.nextElement();
                    Properties p = (Properties)hash.get(oid);
                    String image = (String)p.get("iconName");
                    OpManagerLogger.printLog(4,"new device props(add) = "+p);

                    p.remove("iconName");
                    String custom = (String)p.get("custom");
                    p.remove("custom");

                    //The following code will check if the node is already in the file or not
                    if(!isNodeAlreadyExist(customDocument,oid))
                    {
                        Element newDeviceElement = customDocument.createElement("DATA");
                        newDeviceElement.setAttribute("OID",oid);
                        newDeviceElement.setAttribute("TYPE",(String)p.get("type"));
                        newDeviceElement.setAttribute("CUSTOM",custom);
                        customDocument.getDocumentElement().appendChild(newDeviceElement);
                        try
                        {
                            // The file is saved after each appended element, so three new OIDs
                            // write it three times. An OID already present is neither appended nor
                            // saved, but its icon mapping below is still updated.
                            XmlUtil.saveDocument(customDocument,CUSTOMDEVICEXML);
                        }
                        catch (Exception eX)
                        {
                            OpManagerLogger.printErr(2,"Exception while writing to the XML file",eX);
                        }
                    }
                    // typeVsIconMap must already exist here, so call getIconNameFromType or
                    // getDeviceOIDs before adding types.
                    typeVsIconMap.put(p.get("type"),image);
                }
            }
            else if(opr.equals("DEL")){
                Enumeration e1=hash.keys();
                while(e1.hasMoreElements()){

                    String oid = (String)e1.nextElement();
                    Properties p = (Properties)hash.get(oid);
                    String image = (String)p.get("iconName");

                    p.remove("iconName");
                    String custom = (String)p.get("custom");
                    p.remove("custom");

                    String type = (String)p.get("type");
                    p.put("type","Unknown");
                    if(type != null) {
                        typeVsIconMap.remove(type);
                    }

                }
            }
        }
    }

    /**
     * Checks whether the custom device document already has an element with the given OID.
     */
    public static boolean isNodeAlreadyExist(Document customDocument,String oid)
    {
        try
        {
           Element root = customDocument.getDocumentElement();
           NodeList list = root.getChildNodes();
           int length = list.getLength();
           for(int i=0; i<length; i++)
           {
               Node nextNode = list.item(i);
               if(nextNode.getNodeType() == Node.ELEMENT_NODE)
               {
                   Element resourceTypeNode = (Element)nextNode;
                   String deviceOID = resourceTypeNode.getAttribute("OID");
                   // Only direct child elements of the root are compared, by exact OID string, and
                   // the first match ends the search.
                   if(deviceOID.equals(oid)) return true;
               }
           }
           return false;
       }
       catch (Exception e)
       {   OpManagerLogger.printErr(2,"Exception while getting oidTypeDocument",e);
           // A failure while reading the document counts as "not present", so setDeviceOIDs goes
           // on to append the OID.
           return false;
       }
   }

    /**
     * Builds a two-level tree: a root named rootNodeName holding a single child named nodeName,
     * whose attributes come from the given table.
     */
    public static XMLNode constructNode(String nodeName, Hashtable hash, String rootNodeName)
    {
        XMLNode rootNode = new XMLNode();
        rootNode.setNodeType(Node.ELEMENT_NODE);
        rootNode.setNodeName(rootNodeName);
        XMLNode xmlNode = new XMLNode();
        xmlNode.setNodeType(Node.ELEMENT_NODE);
        xmlNode.setNodeName(nodeName);
        xmlNode.setAttributeList(hash);
        rootNode.addChildNode(xmlNode);
        return rootNode;
    }

    public static Vector getDeviceTypes()
    {
        return DevicePackageHandler.getInstance().getAllDeviceTemplates();
    }

    /**
     * Maps service type to port as text. Services with no type or with port 0 are skipped, and
     * when two services share a type the later port wins; for example HTTP on 80 and then on 8080
     * gives HTTP=8080. objectName is not read in this overload.
     */
    public static Properties getDiscoveredServices(String objectName, Vector serviceObjects)
    {
        Properties discoveredServices = new Properties();
        for(int i=0; i<serviceObjects.size();i++)
        {
            String service = ((InetService)serviceObjects.elementAt(i)).getType();
            int port = ((InetService)serviceObjects.elementAt(i)).getPortNo();
            if(service == null || port == 0) continue;
            discoveredServices.setProperty(service,""+port);
        }
        return discoveredServices;
    }

    public static Properties getDiscoveredServices(String objectName)
    {
        Properties discoveredServices = new Properties();
        Vector serviceObjects = getDiscoveredServiceObjects(objectName);
        for(int i=0; i<serviceObjects.size();i++)
        {
            String service = ((InetService)serviceObjects.elementAt(i)).getType();
            int port = ((InetService)serviceObjects.elementAt(i)).getPortNo();
            if(service == null || port == 0) continue;
            discoveredServices.setProperty(service,""+port);
        }
        return discoveredServices;
    }
    /**
     * Discovered services are stored under the name device_service_port, for example
     * "host1_HTTP_80". Returns null when the topology API cannot be resolved, when no object has
     * that name, or when the lookup fails.
     */
    public static InetService getServiceObject(String objectName, String serviceName, String port)
    {
        try
        {
            if(topoAPI == null)
            {
                topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            }
        }
        catch (Exception xmlExp)
        {
            printLog("ServerUtil", 4,"Exception while initializing elements ",xmlExp);
            return null;
        }
        try
        {
            ManagedObject mo = topoAPI.getByName(objectName+"_"+serviceName+"_"+port);
            if(mo == null) return null;
            return (InetService)mo;
        }
        catch (Exception xxp)
        {
            printLog("ServerUtil", 4,"Exception while fetching discovered services ",xxp);
            return null;
        }
    }
    /**
     * Builds one Properties per service, keyed by its type, holding name, status, port and, when
     * respTimes has one, responseTime. Two summary keys are added to the same table. A service
     * counts as up only when its status equals clearSeverity; any other status counts as down.
     */
    public static Hashtable getDeviceServiceStatus(Vector servObjects,Properties respTimes)
    {


        Hashtable servHash = new Hashtable();
        // A null service list gives an empty table with neither summary key.
        if(servObjects != null)
        {
            int total = 0;
            int clrService=0;
            int downService=0;
            Enumeration enns = servObjects.elements();
            while(enns.hasMoreElements())
            {
                InetService inetServ = (InetService)enns.nextElement();

                Properties servProps = new Properties();
                String name = inetServ.getType();
                servProps.setProperty("name",name);
                servProps.setProperty("status",""+inetServ.getStatus());
                if(inetServ.getStatus() == clearSeverity)
                {
                    clrService++;
                }
                else
                {
                    downService++;
                }
                servProps.setProperty("portNo",""+inetServ.getPortNo());
                // respTimes must not be null whenever at least one service is present.
                if(respTimes.containsKey(name)){
                    servProps.setProperty("responseTime",respTimes.getProperty(name));
                }
                servHash.put(name,servProps);
            }

            total = downService+clrService;
            // A single down service is enough to select the down icon.
            if(downService>0)
            {
                servHash.put("serviceStatusIcon","/webclient/devices/images/servicestatus4.gif");
            }
            else
            {
                servHash.put("serviceStatusIcon","/webclient/devices/images/servicestatus5.gif");
            }
            // With 1 of 3 services down the message is "1/3 " followed by the localized down text.
            // With no services the no-association text is used instead.
            if(total >0)
            {
                servHash.put("serviceStatusMsg",downService +"/"+total+" "+NmsUtil.GetString("webclient.devices.monitor.down"));
            }
            else
            {
                servHash.put("serviceStatusMsg",NmsUtil.GetString("webclient.devices.monitor.noasso"));
            }

        }
        return servHash;
    }
    /**
     * Builds the same table as getDeviceServiceStatus, but looks up the device's services itself
     * and takes response times from today's raw statistics table through ServiceResponseTime.
     */
    public static Hashtable getDiscoveredServiceStatus(String objectName)
    {
        Vector servObjects = getDiscoveredServiceObjects(objectName);
        String statsTableName = ReportUtil.getInstance().getTodayRawTableName(objectName);
        Properties respTimes = ServiceResponseTime.getResponseTimes(objectName,getDiscoveredServices(objectName),statsTableName);

        Hashtable servHash = new Hashtable();
        if(servObjects != null)
        {
            int total = 0;
            int clrService=0;
            int downService=0;
            Enumeration enns = servObjects.elements();
            while(enns.hasMoreElements())
            {
                InetService inetServ = (InetService)enns.nextElement();

                Properties servProps = new Properties();
                String name = inetServ.getType();
                servProps.setProperty("name",name);
                servProps.setProperty("status",""+inetServ.getStatus());
                if(inetServ.getStatus() == clearSeverity){
                    clrService++;
                }
                else
                {
                    downService++;
                }
                servProps.setProperty("portNo",""+inetServ.getPortNo());
                if(respTimes.containsKey(name)){
                    servProps.setProperty("responseTime",respTimes.getProperty(name));
                }
                servHash.put(name,servProps);
            }

            total = downService+clrService;
            if(downService>0){
                servHash.put("serviceStatusIcon","/webclient/devices/images/servicestatus4.gif");
            }else{
                servHash.put("serviceStatusIcon","/webclient/devices/images/servicestatus5.gif");
            }
            if(total >0){
                servHash.put("serviceStatusMsg",downService +"/"+total+" "+NmsUtil.GetString("webclient.devices.monitor.down"));
            }else{
                servHash.put("serviceStatusMsg",NmsUtil.GetString("webclient.devices.monitor.noasso"));
            }

        }
        return servHash;
    }
    /**
     * Asks the topology API for the InetService objects whose interfaceName equals the device
     * name. Returns null if the API cannot be resolved or the query fails, so callers must handle
     * null.
     */
    public static Vector getDiscoveredServiceObjects(String objectName)
    {
        try
        {
            if(topoAPI == null)
            {
                topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            }
        }
        catch (Exception xmlExp)
        {
            printLog("ServerUtil", 4,"Exception while initializing elements ",xmlExp);
            return null;
        }
        try
        {
            Properties criteria = new Properties();
            criteria.setProperty("interfaceName", objectName);
            // only InetService objects are considered
            criteria.setProperty("classname", "InetService");
            return topoAPI.getObjects("InetService", criteria);
        }
        catch (Exception xxp)
        {
            printLog("ServerUtil", 4,"Exception while fetching discovered services ",xxp);
            return null;
        }
    }

    /**
     * Expects p to hold a Vector of alarm Properties under "alarms" and runs updateAlertDB on
     * each. Returns true if at least one update succeeded. An exception inside the loop stops it,
     * and the result gathered so far is returned.
     */
    public static boolean updateAlertsDB(Properties p)
    {
        boolean result = false;
        Vector v = (Vector)p.get("alarms");
        try
        {
            Enumeration e = v.elements();

            while(e.hasMoreElements())
            {
                p = (Properties)e.nextElement();
                if(updateAlertDB(p))
                {
                    result = true;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Toggles the acknowledgement of the alert named by p's "entity". The alert counts as
     * unacknowledged when its who field is "Unacknowledge": then Acknowledge "true" sets who to
     * p's "who", saves the alert and notifies operation 39. Otherwise Acknowledge "false" puts
     * "Unacknowledge" back, saves and notifies operation 40. A request that would not change the
     * state returns false and is audited at level 1.
     */
    public static boolean updateAlertDB(Properties p)
    {
        boolean result = true;
        Properties auditProps = new Properties();
        Properties alertProps = null;
        Alert alert = null;
        try
        {

            if(fmgr == null)
            {
                fmgr = EventMgr.getFaultMgr();
            }
            if(alertHandle == null)
            {
                alertHandle = (AlertAPI)NmsUtil.getAPI("AlertAPI");
            }

            String entity = (String)p.get("entity");
            // The alert is checked out here, and the finally block unlocks it. If no alert comes
            // back, the result stays true and no audit entry is written.
            alert = alertHandle.checkOut(entity,5);
            if(alert != null)
            {
                auditProps.put("TIME",System.currentTimeMillis()+"");
                alertProps = alert.getProperties();
                String who = alert.getWho();
                // MOID is recorded as -1 when the entity has no managed object.
                Long MoId = OpManagerDBUtil.getInstance().getMoIDForEntity(entity);
                if(MoId != null) {
                    auditProps.put("MOID",MoId+"");
                } else {
                    auditProps.put("MOID",-1);
                }
                if(who.trim().equalsIgnoreCase("Unacknowledge"))
                {
                    auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.acknowledge")+"");
                    // p must carry Acknowledge. A missing value throws, and the catch below
                    // records the failure text.
                    if(((String)p.get("Acknowledge")).equalsIgnoreCase("true"))
                    {
                        alert.setWho(p.getProperty("who"));
                        result = fmgr.updateAlert(alert,p.getProperty("who"),true,false);
                        sendNotification(entity,39,alert.getWho(),"rmiuser",null);
                        auditProps.put("DESCRIPTION",alertProps.get("message")+"-"+NmsUtil.GetString("webclient.fault.alarm.acknowledge.status.success"));
                        auditProps.put("LEVEL",3);
                    }
                    else
                    {
                        result = false;
                        auditProps.put("DESCRIPTION",alertProps.get("message")+" - "+NmsUtil.GetString("webclient.audit.alarm.acknowledge.status.failure"));
                        auditProps.put("LEVEL",1);
                    }

                }
                else
                {
                    auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.unacknowledge")+"");
                    if(((String)p.get("Acknowledge")).equalsIgnoreCase("false"))
                    {
                        who = "Unacknowledge";
                        alert.setWho(who);
                        result = fmgr.updateAlert(alert,p.getProperty("who"),true,false);
                        sendNotification(entity,40,who,"rmiuser",null);
                        auditProps.put("DESCRIPTION",alertProps.get("message")+"-"+NmsUtil.GetString("webclient.fault.alarm.unacknowledge.status.success"));
                        auditProps.put("LEVEL",3);
                    }
                    else
                    {
                        result =  false;
                        auditProps.put("DESCRIPTION",alertProps.get("message")+"-"+NmsUtil.GetString("webclient.audit.alarm.unacknowledge.status.failure"));
                        auditProps.put("LEVEL",1);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // On an exception the description starts with the alarm message if it was already
            // read, or with nothing otherwise. The finally block writes the entry only when an
            // alert was checked out.
            String alertMsg = alertProps != null ? (String)alertProps.get("message") : "";
            auditProps.put("DESCRIPTION",alertMsg+"-"+NmsUtil.GetString("webclient.fault.alarm.acknowledge.status.failure"));
            auditProps.put("LEVEL",3);
            e.printStackTrace();
            OpManagerLogger.printErr(2,"Exception while updating alertDB: ",e);
        }
        finally
        {
            try
            {
                if(alertHandle != null) {
                    alertHandle.unlock(alert);
                }
                if(alert != null){
                    AuditUtil.getInstance().auditEntry(auditProps);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static void updateVmStatus(String entityStr){
        PreparedStatement vmStatePS = null;
            try{
                String id[] = entityStr.split("_");
                vmStatePS = NmsUtil.relapi.getPreparedStatement("UPDATE VMACHINE set VmState = 'poweredOn' WHERE ID=?");
                vmStatePS.setString(1, id[0]);
                System.out.println("vmStatePS ::"+vmStatePS);
                NmsUtil.relapi.executeUpdate(vmStatePS);
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                try{
                    if(vmStatePS != null){
                        vmStatePS.close();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
    }

    private static String getPolledDataKey(Long moId, String threshKey) {
        Properties pollProps = new Properties();
        if(threshKey.equals("UTIL")) {
            pollProps.setProperty("name", "ifInUnknownProtos");
        } else if(threshKey.equals("ERROR")) {
            pollProps.setProperty("name", "ifInErrors");
        } else if(threshKey.equals("DISCARD")) {
            pollProps.setProperty("name", "ifInDiscards");
        }
        String moName = MODBUtil.getInstance().getMONameForId(moId);
        if(moName != null) {
            pollProps.setProperty("parentObj", moName);
        }
        String key = "";
        try {
            PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
            Vector pollVect = pollAPI.getObjectNamesWithProps(pollProps);
            if(pollVect != null && !pollVect.isEmpty()) {
                key = (String)pollVect.firstElement();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    private static void updatePolledDataStats(String key) {
        PolledData toEditPd = null;
        PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
        try{
            toEditPd = pollAPI.checkOutIfAvailable(key);
            if(toEditPd != null) {
                toEditPd.setPreviousSeverity(SeverityInfo.getInstance().getClear());
                toEditPd.setFailureCount(0);
                pollAPI.modifyPoll(toEditPd, true);
            }
        } catch(Exception e) {
            System.out.println("Exception while updating PolledData after clearing alert:" + e);
            e.printStackTrace();
        }
    }

    public static void appendTo(Vector first, Vector second)
    {
        if (second != null)
        {
            if (first == null)
            {
                first = new Vector();
            }
            Enumeration enn = second.elements();
            while (enn.hasMoreElements())
            {
                Object obj = enn.nextElement();
                if (!first.contains(obj)) first.addElement(obj);
            }
        }
    }
    /**
     * Parses the text as a double first, so non-numeric text throws NumberFormatException to the
     * caller.
     */
    public static double roundOff(String dblStr, boolean byteVal)
    {
        double dblValue = new Double(dblStr).doubleValue();
        return roundOff(dblValue, byteVal);
    }
    /**
     * Formats to two decimals with English symbols, so the text always uses a dot that parseDouble
     * can read; for example 3.14159 becomes 3.14. Rounding follows DecimalFormat's default mode.
     */
    public static double roundOff(double dblValue) {
        NumberFormat formatter = new DecimalFormat("0.00",new DecimalFormatSymbols(Locale.ENGLISH));
        return Double.parseDouble(formatter.format(dblValue));
    }
    /**
     * Scales the value, adds 0.5 and truncates. For example, 2.71828 with 2 decimals gives 271.828
     * + 0.5 = 272.328, truncated to 272, which is 2.72. Truncation goes toward zero, so -1.234
     * gives -122.9, then -122, then -1.22. The int cast limits the scaled value to the int range;
     * roundOffLong runs the same steps through a long for larger values.
     */
    public static double roundOff(double dblValue,double decimals)
    {
        int temp = (int) (dblValue * Math.pow(10, decimals) + 0.5);
        double den = Math.pow(10,decimals);
        double result = (double) temp / den;
        return result;
    }
    public static double roundOffLong(double dblValue,double decimals)
    {
        long temp = (long) (dblValue * Math.pow(10, decimals) + 0.5);
        double den = Math.pow(10,decimals);
        double result = (double) temp / den;
        return result;
    }
    /**
     * With byteVal set, the value is first divided by 1024 twice to turn bytes into megabytes; for
     * example 1572864 gives 1.5. Either way it is then rounded to two decimals by adding 0.5 after
     * scaling by 100 and truncating.
     */
    public static double roundOff(double dblValue, boolean byteVal)
    {
        double val = dblValue;
        if( byteVal )
            val = dblValue / 1024 / 1024;
        int temp = (int) (val * 100 + 0.5);
        double result = (double) temp / 100;
        return result;
    }
    /**
     * Divides by 1000 twice rather than by 1024. For example, 12345678 becomes 12.345678; then
     * 1234.5678 + 0.5 truncates to 1235, which gives 12.35.
     */
    public static double roundOffToMbps(String dblStr)
    {
        double dblValue = new Double(dblStr).doubleValue();
        double val = dblValue;
        val = dblValue / 1000 / 1000;
        int temp = (int) (val * 100 + 0.5);
        double result = (double) temp / 100;
        return result;
    }
    /**
     * Loads the severity's IMAGE attribute from the images folder relative to the working
     * directory. Returns null when the severity or its image is unknown.
     */
    public static ImageIcon getSeverityIcon(int severity) {
        SeverityNode sevNode = SeverityInfo.getInstance().getSeverityNode(severity);
        if(sevNode != null) {
            String imgName = (String)sevNode.getAttribute("IMAGE");
            if(imgName != null) {
                ImageIcon sevIcon = new ImageIcon("./images/"+imgName.trim());
                return sevIcon;
            }
        }
        return null;
    }
    /**
     * Returns null for a null name, for an unknown polling object, or on any lookup error.
     */
    public static Properties getPollingObjectProperties(String pollingObjectName)
    {
        if(pollingObjectName == null) return null;
        try
        {
            if(pollAPI == null) {
                pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            }
            PollingObject pollingObj = pollAPI.getPollingObject(pollingObjectName);
            if(pollingObj == null) {
                return null;
            }
            return pollingObj.getProperties();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true for a null name, for a polling object without properties or without
     * collectionCriteria, and on any error, including an unknown name. Otherwise it returns true
     * only when Active is "true" ignoring case, so a missing Active value gives false.
     */
    public static boolean getPollingStatus(String pollingObjectName)
    {

        if(pollingObjectName != null)
        {
            try
            {
                if(pollAPI == null)
                {
                    pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                }

                PollingObject pollingObj = pollAPI.getPollingObject(pollingObjectName);
                Properties pObjectProps = pollingObj.getProperties();
                OpManagerLogger.printLog(4," PollingObject Properties : "+pObjectProps);
                if(pObjectProps == null) return true;

                Properties collCrit = (Properties)pObjectProps.get("collectionCriteria");
                if(collCrit == null) return true;
                String pollEn = collCrit.getProperty("Active");
                try
                {
                    return new Boolean(pollEn).booleanValue();
                }
                catch(Exception xx)
                {
                    xx.printStackTrace();
                    return true;
                }
            }
            catch(Exception polEx)
            {
                OpManagerLogger.printErr(2," Exception while updating poll interval for :" + pollingObjectName,polEx);
                return true;
            }
        }
        return true;
    }
    /**
     * Returns pollingPeriod from CommonCriteria as an int, for example "300" gives 300. A null
     * name, missing properties or criteria, a non-numeric period such as "5m", or any error gives
     * -1.
     */
    public static int getPollingInterval(String pollingObjectName)
    {

        if(pollingObjectName != null)
        {
            try
            {
                if(pollAPI == null)
                {
                    pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                }

                PollingObject pollingObj = pollAPI.getPollingObject(pollingObjectName);
                Properties pObjectProps = pollingObj.getProperties();
                OpManagerLogger.printLog(4," PollingObject Properties : "+pObjectProps);
                if(pObjectProps == null) return -1;

                Properties commCrit = (Properties)pObjectProps.get("CommonCriteria");
                if(commCrit == null) return -1;
                String pint = commCrit.getProperty("pollingPeriod");
                try
                {
                    int pinterval = Integer.parseInt(pint);
                    return pinterval;
                }
                catch(Exception xx)
                {
                    return -1;
                }
            }
            catch(Exception polEx)
            {
                OpManagerLogger.printErr(2," Exception while updating poll interval for : " + pollingObjectName,polEx);
                return -1;
            }
        }
        return -1;
    }
    /**
     * Sets the period and the Active flag through setPollProperty and then saves with
     * modifyPollingObject. An unknown name is skipped, though the success line is still logged.
     */
    public static void setPollInterval(String pollingObjectName,int interval,String enableStr)
    {
        try
        {
            if(pollAPI == null)
            {
                pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            }
            PollingObject pollingObj = pollAPI.getPollingObject(pollingObjectName);
            OpManagerLogger.printLog(4," Polling Object got : "+pollingObj);
            if(pollingObj != null)
            {
                setPollProperty(pollingObj,interval,enableStr);
                pollAPI.modifyPollingObject(pollingObj,true);
            }
            OpManagerLogger.printLog(4,"Polling object updated successfully.. ");
        }
        catch(Exception polEx)
        {
            OpManagerLogger.printErr(2," Exception while setting poll interval : "+polEx.getMessage(),polEx);
        }
    }
    /**
     * Sets pollingPeriod on CommonCriteria and Active on every entry of the CollectionCriteria
     * vector, skipping either part when it is absent. The change takes effect once the caller
     * saves the polling object.
     */
    private static void setPollProperty(PollingObject pObject,int interval,String enableStr) throws Exception
    {
        if(pObject != null)
        {
            Properties pObjectProps = pObject.getProperties();
            OpManagerLogger.printLog(4," PollingObject Properties : "+pObjectProps);
            if(pObjectProps != null)
            {
                Properties commCrit = (Properties)pObjectProps.get("CommonCriteria");
                if(commCrit != null)
                {
                    commCrit.setProperty("pollingPeriod",""+interval);
                }
                Vector collCriteria = (Vector)pObjectProps.get("CollectionCriteria");
                if(collCriteria != null)
                {
                    OpManagerLogger.printLog(4," Size of collection criteria : "+collCriteria.size());
                    Enumeration enums = collCriteria.elements();
                    while(enums.hasMoreElements())
                    {
                        Properties props = (Properties)enums.nextElement();
                        OpManagerLogger.printLog(4," Polling COLLECTION CRITERIA : "+props);
                        props.setProperty("Active",enableStr);
                    }
                }
                OpManagerLogger.printLog(4," PollingObject Properties  after Update : "+pObjectProps);
            }
        }
    }

    /**
     * moduleName and logLevel are ignored; every message is logged at level 4.
     */
    public static void printLog(String moduleName ,int logLevel,Object message)
    {
        OpManagerLogger.printLog(4,message.toString());
    }
    /**
     * Logs the message at level 4, ignoring the module and level arguments, and prints the
     * exception's trace to standard error.
     */
    public static void printLog(String moduleName ,int logLevel,Object message,Throwable exception)
    {
        OpManagerLogger.printLog(4,message.toString());
        exception.printStackTrace();
    }
    /**
     * Reads only the first DISCOVERY element of the loaded seed document. Absent attributes come
     * back from the DOM as empty strings. With no seed document or no DISCOVERY element the result
     * is empty.
     */
    public static Properties getDiscoveryParameters(){
        Properties discProps = new Properties();
        if(seedDocument != null)
        {
            Element seedRootElement = seedDocument.getDocumentElement();
            NodeList nlist = seedRootElement.getElementsByTagName("DISCOVERY");
            if(nlist.item(0) != null) {
                Element discNode = (Element)nlist.item(0);
                if(discNode != null) {
                    String snmpPorts = discNode.getAttribute("SNMP_PORTS");
                    String commStrings = discNode.getAttribute("READ_COMMUNITY");
                    String snmpRetries = discNode.getAttribute("SNMP_RETRIES");
                    String snmpTimeout = discNode.getAttribute("SNMP_TIMEOUT");
                    discProps.setProperty("SNMP_PORTS",snmpPorts);
                    discProps.setProperty("SNMP_RETRIES",snmpRetries);
                    discProps.setProperty("SNMP_TIMEOUT",snmpTimeout);
                    discProps.setProperty("READ_COMMUNITY",commStrings);

                }
            }
        }
        return discProps;
    }
    /**
     * Changes the first DISCOVERY element in memory, writing an empty string for any key missing
     * from discProps. Call writeSeedFile afterwards to keep the change.
     */
    public static void updateDiscoveryParameters(Properties discProps){
        if(seedDocument != null && discProps != null)
        {
            Element seedRootElement = seedDocument.getDocumentElement();
            NodeList nlist = seedRootElement.getElementsByTagName("DISCOVERY");
            if(nlist.item(0) != null) {
                Element discNode = (Element)nlist.item(0);
                if(discNode != null) {
                    String snmpPorts = discProps.getProperty("SNMP_PORTS","");
                    String commStrings = discProps.getProperty("READ_COMMUNITY","");
                    String snmpRetries = discProps.getProperty("SNMP_RETRIES","");
                    String snmpTimeout = discProps.getProperty("SNMP_TIMEOUT","");
                    discNode.setAttribute("SNMP_PORTS",snmpPorts);
                    discNode.setAttribute("SNMP_RETRIES",snmpRetries);
                    discNode.setAttribute("SNMP_TIMEOUT",snmpTimeout);
                    discNode.setAttribute("READ_COMMUNITY",commStrings);
                }
            }
        }
    }
    /**
     * Each entry is a row of network, netmask and DHCP flag taken from the TO_DISCOVER sections.
     */
    public static Vector getNetworks()
    {
        return getNetworksFromSeedFile("TO_DISCOVER");
    }
    
    /**
     * Collects the NETWORK_ID of every net element under each TO_DISCOVER element, parsing the
     * seed file first if it is not loaded. Duplicates are kept.
     */
    public static List getNetworkNames()
    {
        ArrayList nets = new ArrayList();
        if(seedDocument == null){
            try {
                seedDocument = XmlUtil.createDocument(SEED_FILE);
            } catch(Exception e){
                OpManagerLogger.printErr(2,"Exception while parsing Seed file",e);
            }
        }
        Element seedRootElement = seedDocument.getDocumentElement();
        NodeList nlist = seedRootElement.getElementsByTagName("TO_DISCOVER");
        if(nlist != null){
            int netLength = nlist.getLength();
            for(int k=0; k<netLength; k++){
                Element netNode= (Element)nlist.item(k);
                if(netNode.getNodeType() == Node.ELEMENT_NODE){
                    NodeList netlist = netNode.getElementsByTagName("net");
                    if(netlist != null) {
                        int numNodes = netlist.getLength();
                        
                        for (int m = 0; m < numNodes; m++) {
                            Element netElm = (Element) netlist.item(m);
                            String network = netElm.getAttribute("NETWORK_ID");
                            nets.add(network);
                        }
                    }
                }
            }
        }
        return nets;
    }

    /**
     * Each row is a three-element Vector of NETWORK_ID, NETMASK and DHCP. getElementsByTagName
     * also finds nested elements, not only direct children.
     */
    public static Vector getNetworksFromSeedFile(String strNode)
    {
        Vector nets = new Vector();
        if(seedDocument == null){
            try {
                seedDocument = XmlUtil.createDocument(SEED_FILE);
            } catch(Exception e){
                OpManagerLogger.printErr(2,"Exception while parsing Seed file",e);
            }
        }
        Element seedRootElement = seedDocument.getDocumentElement();
        NodeList nlist = seedRootElement.getElementsByTagName(strNode);
        if(nlist != null){
            int netLength = nlist.getLength();
            for(int k=0; k<netLength; k++){
                Element netNode= (Element)nlist.item(k);
                if(netNode.getNodeType() == Node.ELEMENT_NODE) {

                    NodeList netlist = netNode.getElementsByTagName("net");
                    if(netlist != null) {
                        int numNodes = netlist.getLength();
                        Vector row = new Vector();
                        for (int m = 0; m < numNodes; m++) {
                            Element netElm = (Element) netlist.item(m);
                            row = new Vector();
                            String network = netElm.getAttribute("NETWORK_ID");
                            row.addElement(network);
                            String netmask = netElm.getAttribute("NETMASK");
                            row.addElement(netmask);
                            // A DHCP attribute is taken as written; its absence is reported as
                            // "false".
                            if(netElm.hasAttribute("DHCP")) {
                                String dhcp = netElm.getAttribute("DHCP");
                                row.addElement(dhcp);
                            } else {
                                row.addElement("false");
                            }
                            nets.addElement(row);
                        }
                    }
                }
            }
        }
        return nets;
    }

    /**
     * Persists the in-memory seed document, including changes from updateDiscoveryParameters and
     * the network add and remove methods. Write errors are only logged.
     */
    public static void writeSeedFile()
    {
        try {
            XmlUtil.saveDocument(seedDocument,SEED_FILE);
        } catch(Exception any){
            OpManagerLogger.printErr(2,"Exception while writing seed file ",any);
        }
    }

    /**
     * Removes, in memory only, net elements whose NETWORK_ID and NETMASK both equal the arguments
     * as exact strings. The seed file is parsed first if it is not loaded.
     */
    public static void removeNetworkFromSeedFile(String network, String netmask)
    {
        if(seedDocument == null){
            try {
                seedDocument = XmlUtil.createDocument(SEED_FILE);
            } catch(Exception e){
                OpManagerLogger.printErr(2,"Exception while parsing Seed file",e);
            }
        }
        Element seedRootElement = seedDocument.getDocumentElement();
        NodeList nlist = seedRootElement.getElementsByTagName("TO_DISCOVER");
        if(nlist != null){
            int netLength = nlist.getLength();
            for(int k=0; k<netLength; k++)
            {
                Element toDiscNode= (Element)nlist.item(k);

                if(toDiscNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    NodeList netlist = toDiscNode.getElementsByTagName("net");
                    if(netlist != null)
                    {
                        int nLen = netlist.getLength();
                        for(int m=0; m<nLen ;m++)
                        {
                            Element netNode = (Element)netlist.item(m);
                            if(netNode != null && netNode.getNodeType() == Node.ELEMENT_NODE)
                            {
                                String net = netNode.getAttribute("NETWORK_ID");
                                String mask = netNode.getAttribute("NETMASK");

                                if(net != null && net.equals(network) && mask != null && mask.equals(netmask))
                                {
                                    toDiscNode.removeChild(netNode);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Appends a net element to the first TO_DISCOVER element, creating one under the root if none
     * exists. Nothing happens while no seed document is loaded.
     */
    public static void addNetworkToSeedFile(String network,String netmask,boolean isDHCP)
    {
        if(seedDocument != null)
        {
            Element seedRootElement = seedDocument.getDocumentElement();
            NodeList nlist = seedRootElement.getElementsByTagName("TO_DISCOVER");
            if(nlist.item(0) != null)
            {
                Element toDiscNode = (Element)nlist.item(0);
                OpManagerLogger.printLog(4," TO DIS NODE : "+toDiscNode);
                Element netElm = seedDocument.createElement("net");
                netElm.setAttribute("NETWORK_ID", network);
                netElm.setAttribute("NETMASK", netmask);
                // Only DHCP networks get the DHCP flag and the START_IP and END_IP range;
                // getNetworksFromSeedFile reports the missing flag of the others as "false".
                if(isDHCP) {
                    String startIP = getFirstNetworkIP(network,netmask);
                    String endIP = getLastNetworkIP(network,netmask);
                    netElm.setAttribute("DHCP", new Boolean(isDHCP).toString());
                    netElm.setAttribute("START_IP",startIP);
                    netElm.setAttribute("END_IP",endIP);
                }
                toDiscNode.appendChild(netElm);
            } else {
                Element toDiscElm = seedDocument.createElement("TO_DISCOVER");
                Element netElm = seedDocument.createElement("net");
                netElm.setAttribute("NETWORK_ID", network);
                netElm.setAttribute("NETMASK", netmask);
                if(isDHCP) {
                    String startIP = getFirstNetworkIP(network,netmask);
                    String endIP = getLastNetworkIP(network,netmask);
                    netElm.setAttribute("DHCP", new Boolean(isDHCP).toString());
                    netElm.setAttribute("START_IP",startIP);
                    netElm.setAttribute("END_IP",endIP);
                }
                toDiscElm.appendChild(netElm);
                seedRootElement.appendChild(toDiscElm);
            }
        }
    }

    /**
     * Same pattern for single devices: an ip element holding NODE_ID and NETMASK under the first
     * TO_DISCOVERIP element, which is created if missing. The first argument is stored as NODE_ID.
     */
    public static void addIpAddressToSeedFile(String network,String netmask)
    {
        if(seedDocument != null)
        {
            Element seedRootElement = seedDocument.getDocumentElement();
            NodeList nlist = seedRootElement.getElementsByTagName("TO_DISCOVERIP");
            if(nlist.item(0) != null)
            {
                Element toDiscNode = (Element)nlist.item(0);
                OpManagerLogger.printLog(4," TO DIS NODE : "+toDiscNode);
                Element netElm = seedDocument.createElement("ip");
                netElm.setAttribute("NODE_ID", network);
                netElm.setAttribute("NETMASK", netmask);

                toDiscNode.appendChild(netElm);
            } else {
                Element toDiscElm = seedDocument.createElement("TO_DISCOVERIP");
                Element netElm = seedDocument.createElement("ip");
                netElm.setAttribute("NODE_ID", network);
                netElm.setAttribute("NETMASK", netmask);

                toDiscElm.appendChild(netElm);
                seedRootElement.appendChild(toDiscElm);
            }
        }
    }
    /**
     * Adds one to the network address, so a network ending in .0 gives the address ending in .1.
     * The getNumIPs result is not used here.
     */
    public static String getFirstNetworkIP(String network,String netmask)
    {
        WatchUtil.getNumIPs(network, netmask);
        long networkLong = WatchUtil.getAddrLong(network);
        String startIp = WatchUtil.convertAddr(networkLong + 1);
        return startIp;
    }
    /**
     * Adds the address count minus one to the network address. If getNumIPs returns N, the end is
     * network + N - 1; for example N = 256 from a .0 network gives the address ending in .255.
     */
    public static String getLastNetworkIP(String network,String netmask) {
        long numberOfIps = WatchUtil.getNumIPs(network, netmask);
        long networkLong = WatchUtil.getAddrLong(network);
        String endIp = WatchUtil.convertAddr(networkLong + (numberOfIps - 1));
        return endIp;
    }

    /**
     * Wraps the alarm code and display name into event properties and raises the event with the
     * current time. Neither value may be null, since Properties rejects null values.
     */
    public static void generateEvent(String source,int severity,String entity,String category,String message,String alarmCode,String displayName)
    {
        Properties evtProp = new Properties();
        evtProp.setProperty("ALARMCODE",alarmCode);
        evtProp.setProperty("displayName",displayName);
        generateEvent(source,severity,entity,category,message,evtProp);
    }
    
    /**
     * Also stores the poll ID under pollid and, when given, the EVENTTYPE. alarmCode, displayName
     * and entityID must not be null, because Properties rejects null values.
     */
    public static void generateEvent(String source,int severity,String entity,String category,String message,String alarmCode,String displayName,String eventType,String entityID){
        Properties evtProp = new Properties();
        evtProp.setProperty("ALARMCODE",alarmCode);
        evtProp.setProperty("displayName",displayName);
        evtProp.setProperty("pollid",entityID);
        if(eventType != null) {
            evtProp.setProperty("EVENTTYPE",eventType);
        }
        generateEvent(source,severity,entity,category,message,evtProp);

    }
    
    /**
     * Passes the current time as the event time.
     */
    public static void generateEvent(String source,int severity,String entity,String category,String message,String alarmCode,String displayName,String eventType){
        generateEvent(source,severity,entity,category,message,alarmCode,displayName,eventType,System.currentTimeMillis());
    }
    
    /**
     * An eventTime of -1 stands for the current time; any other value is kept as given.
     */
    public static void generateEvent(String source,int severity,String entity,String category,String message,String alarmCode,String displayName,String eventType, long eventTime){
        Properties evtProp = new Properties();
        evtProp.setProperty("ALARMCODE",alarmCode);
        evtProp.setProperty("displayName",displayName);
        if(eventType != null) {
            evtProp.setProperty("EVENTTYPE",eventType);
        }
        eventTime = (eventTime == -1) ? System.currentTimeMillis() : eventTime;
        generateEvent(source,severity,entity,category,message,evtProp,eventTime);
        
    }

    public static void generateEvent(String source,int severity,String entity,String category,String message,Properties evtProp)
    {
        generateEvent(source,severity,entity,category,message,evtProp,System.currentTimeMillis());
    }
    /**
     * Every overload ends here. It fills an InputEvent and hands it to the event API, resolving
     * that API first if needed. A failure to add the event is printed, not thrown.
     */
    public static void generateEvent(String source,int severity,String entity,String category,String message,Properties evtProp, long eventTime)
    {
        OpManagerLogger.printLog(4,"Generating Event for "+entity +"  with message " + message);
        if(eApi == null)
        {
            eApi = (EventAPI)NmsUtil.getAPI("EventAPI");
        }
        InputEvent ievt = new InputEvent();
        ievt.setCategory(category);
        ievt.setEntity(entity);
        ievt.setProperties(evtProp);
        ievt.setSeverity(severity);
        ievt.setSource(source);
        ievt.setText(message);
        ievt.setTime(eventTime);
        try
        {   OpManagerLogger.printLog(4,"eApi "+eApi+" ievt "+ievt );
            eApi.addEvent(ievt);
        }
        catch(Exception e)
        {
            System.err.println("Exception while adding event object");
            e.printStackTrace();
        }
    }
    /**
     * For each IP of the device whose interface is an SnmpInterface, reads ifDescr
     * (.1.3.6.1.2.1.2.2.1.2 plus the ifIndex) over SNMP and stores it on the interface. The
     * version string maps "v3" to 3 with user and context, "v2" to 1, and anything else to 0; a
     * null version keeps the target's default. An error stops the loop and is printed.
     */
    public static void updateSysDescr(OpManagerObject empObj)
    {
        try
        {
            if(topoAPI == null)
            {
                topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            }
            SnmpTarget target= new SnmpTarget();
            target.setTargetHost(empObj.getIpAddress());
            target.setCommunity(empObj.getCommunity());
            target.setTargetPort(empObj.getSnmpport());
            // SNMP_TIMEOUT is multiplied by 1000 because the target takes milliseconds.
            target.setTimeoutInMilliSec(NmsUtil.SNMP_TIMEOUT * 1000);
            String snmpVersion = empObj.getVersion();
            if(snmpVersion != null) {
                if(snmpVersion.equals("v3")) {
                    target.setSnmpVersion(3);
                    target.setPrincipal(empObj.getUserName());
                    target.setContextName(empObj.getContextName());
                } else if (snmpVersion.equals("v2")) {
                    target.setSnmpVersion(1);
                } else {
                    target.setSnmpVersion(0);
                }
            }
            Vector ipAddrList = empObj.getIpaddrs();
            for(int i=0; i<ipAddrList.size(); i++)
            {
                String ipAddr = (String)ipAddrList.elementAt(i);
                IpAddress ia = (com.adventnet.nms.topodb.IpAddress)topoAPI.getInterface(ipAddr);
                if(ia instanceof SnmpInterface)
                {
                    SnmpInterface si = (SnmpInterface) ia;
                    String ifIndex = String.valueOf(si.getIfIndex());
                    SnmpVar snmpvar = target.snmpGet(new SnmpOID(".1.3.6.1.2.1.2.2.1.2."+ifIndex));
                    // A null response, or one whose text is "NULL", leaves the interface
                    // description unchanged.
                    if(snmpvar != null && !snmpvar.toString().trim().equalsIgnoreCase("NULL"))
                    {
                        try{
                            // Decodes the raw bytes with the device's encoding, and falls back to
                            // the server's CHAR_ENCODING parameter when that encoding is
                            // unsupported.
                            si.setIfDescr(new String(snmpvar.toBytes(), empObj.getEncoding()));
                        }catch(UnsupportedEncodingException uee){
                            si.setIfDescr(new String(snmpvar.toBytes(), NmsUtil.getParameter("CHAR_ENCODING") ));
                        }
                        topoAPI.updateObject(si,false,false);
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Validates the license first, then returns the property from the module's license properties.
     * Returns null when the module is not licensed or has no such property.
     */
    public static String getLicenseProperty(String module, String property)
    {
        Properties moduleProp = null;
        wield = Wield.getInstance();
        wield.validateInvoke("AdventNet CalvoDex OpManager",PureUtils.rootDir,false,"lib",true);
        if(wield == null) {
            printLog("ServerUtil", 4,"License API not Initialized");
            return null;
        }
        if(!wield.isModulePresent(module))
        {
            printLog("ServerUtil", 4,module + " Module not present in the license file.");
            return null;
        }
        moduleProp = wield.getModuleProperties(module);
        if(moduleProp != null)
        {
            String strValue = moduleProp.getProperty(property);
            return strValue;
        }
        return null;
    }

    /**
     * Gets the VALUE of the InstanceData row for the given poll id and instance.
     * @param id poll id
     * @param instance instance name
     * @return the stored value, or null if it could not be read
     */
    public static String getInstanceData(String id, String instance)
    {
        String value = null;
        Row row = new Row("InstanceData");
        // id must be a decimal number. Long.valueOf runs outside the try, so bad input throws
        // NumberFormatException to the caller instead of returning null.
        row.set("POLLID", Long.valueOf(id));
        row.set("INSTANCE", instance);
        DataObject data;
        try {
            data = DataAccess.get("InstanceData", row);
            row = data.getFirstRow("InstanceData");
            value = (String)row.get("VALUE");
        }
        catch(Exception e)
        {
            OpManagerLogger.printLog(4, "Exception while fetching InstanceData with pollid " +id+ " " + e);
        }
        return value;
    }

    /**
     * Sorts a copy by natural ordering, so all elements must be mutually Comparable. The input
     * Vector is left unchanged, and null gives null.
     */
    public static Vector sortItemsInVector(Vector data)
    {
        if (data != null)
        {
            Vector vec = new Vector();
            Object[] dataArr = data.toArray();
            java.util.Arrays.sort(dataArr);
            int size = dataArr.length;
            for (int i = 0; i < size; i++)
                vec.addElement(dataArr[i]);
            return vec;
            }
            return null;
    }
    /**
     * find is compiled as a regular expression, and replacement follows Matcher rules, where "$"
     * and "\" are special. escapeRegexSpecialChars escapes brackets, parentheses and braces in
     * such a pattern.
     */
    public static String findAndReplaceAll(String source, String find, String replacement) {
            return Pattern.compile(find).matcher(source).replaceAll(replacement);
    }
    /**
     * Does nothing until typeVsIconMap has been loaded or created.
     */
    public static void setTypeVsIconMap(String deviceType,String iconFromClient){
        if(typeVsIconMap != null){
            typeVsIconMap.put(deviceType,iconFromClient);
        }
    }

    /**
     * Drops the cached API handles; methods that check for null resolve them again on their next
     * use.
     */
    public static void releaseResources()
    {
        topoAPI = null;
        pollAPI = null;
        eApi = null;
        fmgr = null;
        alertHandle = null;
    }
    /**
     * Clears or deletes the alert named by entity for userName, according to operationType "Clear"
     * or "Delete"; other values only run the collector hook and the log cleanup. Before the change
     * it rewrites the alert's ALARMCODE to an up or clear form. It then notifies, audits, resets
     * the module state matching the original code and removes the entity from the
     * notification-sent log and recurring runnables. Returns false only when an exception reaches
     * the outer catch.
     */
    public boolean actionForClearOrDeleteAlarm(String source,String entity,String operationType,String userName){
        boolean status = true;
        AlertAPI alertAPI = (AlertAPI)NmsUtil.getAPI("AlertAPI");
        TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        Alert alert=null;

             // Runs on every call, before the alert lookup and even when no alert exists for the
             // entity.
             OpManagerDataCollector.getInstance().handleAlarmClearDelete(entity);

        try{
            if(fmgr == null)
            {
                fmgr = EventMgr.getFaultMgr();
            }
            // When no alert is returned, nothing after this point happens.
            alert = alertAPI.checkOutIfAvailable(entity);
            if(alert != null){
                Properties alertProps = alert.getProperties();
                String message = (String)alertProps.getProperty("message");
                String alarmCode = (String)alertProps.getProperty("ALARMCODE");
                String entityStr = (String)alertProps.getProperty("entity");
                Properties auditProps = new Properties();

                Long MoId = OpManagerDBUtil.getInstance().getMoIDForEntity(entity);
                String agentKey = null;

                boolean updatePD=false;boolean updateIntfPD=false;
                if(MoId != null) {
                    auditProps.put("MOID",MoId+"");
                } else {
                    auditProps.put("MOID",-1);
                }
                // Clear path: records the audit operation and time, rewrites the alarm code, then
                // clears the alert through the fault manager.
                if(operationType != null && operationType.equals("Clear")){
                    auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.clearalert")+"");
                    auditProps.put("TIME",System.currentTimeMillis()+"");
                    if(alarmCode != null) {
                        int tdInd = alarmCode.indexOf("THRESHOLD-DOWN");
                        if(tdInd == -1) {
                            tdInd = alarmCode.indexOf("THRESHOLD_DOWN");
                        }
                        // Threshold codes come in the "=down", hyphen and underscore spellings.
                        // Any of them is rewritten and marks the polled data for
                        // updatePolledDataStatus.
                        if(alarmCode.equals("Threshold=down") || tdInd != -1) {
                            if(alarmCode.equals("Threshold=down")) {
                                alertProps.setProperty("ALARMCODE", "Threshold=up");
                            } else if(tdInd != -1) {
                                // Keeps the 10 characters "THRESHOLD-" or "THRESHOLD_", replaces
                                // the 4 characters "DOWN" with "UP" and keeps the rest; for
                                // example "THRESHOLD-DOWN_CPU" becomes "THRESHOLD-UP_CPU".
                                String upAlarmCode = alarmCode.substring(0,tdInd+10)+"UP"+alarmCode.substring(tdInd+14,alarmCode.length());
                                System.out.println("upAlarmCode "+upAlarmCode);
                                alertProps.setProperty("ALARMCODE", upAlarmCode);
                            }
                            alert.setProperties(alertProps);
                            updatePD=true;
                        }
                        int intfAlCode = alarmCode.indexOf("IF_");
                        int intfDownCode = alarmCode.indexOf("_DOWN_");
                        if(intfAlCode != -1 && intfDownCode != -1) {
                            // Codes containing both "IF_" and "_DOWN_" get "_UP_" in place of the
                            // first "_DOWN_"; for example "IF_ERROR_DOWN_7" becomes
                            // "IF_ERROR_UP_7". This also marks the interface severity for reset.
                            // The rewrite starts from the original code, so it replaces any
                            // threshold rewrite above.
                            String upAlarmCode = alarmCode.substring(0,intfDownCode)+"_UP_"+alarmCode.substring(intfDownCode+6,alarmCode.length());
                            alertProps.setProperty("ALARMCODE", upAlarmCode);
                            updateIntfPD=true;
                        }
                        // VM power-off and suspend codes become VM_poweredOn.
                        if(alarmCode.equals("VM_poweredOff") || alarmCode.equals("VM_suspended")) {
                            alertProps.setProperty("ALARMCODE", "VM_poweredOn");
                        }
                        // An agent code becomes AGENT_UP only when the source device has an agent
                        // ID; that ID is later used to reset the agent status.
                        if(alarmCode.indexOf("AGENT_DOWN") != -1){
                            agentKey = AgentDetailsUtil.getAgentIDForDeviceName(source);
                            if(agentKey != null) {
                                alertProps.setProperty("ALARMCODE","AGENT_UP");
                                alert.setProperties(alertProps);
                            }
                        } else if(alarmCode.startsWith("SM_THRESHOLD_DOWN_")){
                            // "SM_THRESHOLD_DOWN_42" becomes "SM_THRESHOLD_CLEAR_42". Such codes
                            // also matched the threshold test above, so updatePD is decided again
                            // here: false when the code contains "BCP" or "VW", true otherwise.
                            String upAlarmCode = "SM_THRESHOLD_CLEAR_"+alarmCode.substring("SM_THRESHOLD_DOWN_".length());
                            alertProps.setProperty("ALARMCODE", upAlarmCode);
                            alert.setProperties(alertProps);
                            updatePD =false;
                            if(!(alarmCode.contains("BCP")||alarmCode.contains("VW"))){
                            	updatePD = true;
                            }
                        }        
                    }
                    
                    try{
                        // The audit entry is written in the finally block whether or not the clear
                        // succeeds. A failed clear is logged at level 1 without the alarm message.
                        fmgr.clearAlert(alert,true,userName);
                        // Operation 37 marks a clear, and the alert's properties go with the
                        // notification.
                        sendNotification(entity,37,null,"rmiuser",null,alert.getProperties());
                        auditProps.put("DESCRIPTION",message+"-"+NmsUtil.GetString("webclient.fault.alarm.clear.status.success"));
                        auditProps.put("LEVEL",3);
                    }catch(Exception e){
                    	e.printStackTrace();
                        auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.alarm.clear.status.failure"));
                        auditProps.put("LEVEL",1);
                    }finally{
                        AuditUtil.getInstance().auditEntry(auditProps);
                    }
                }
                else if(operationType != null && operationType.equals("Delete")){

                    // The delete path runs the same rewrites as the clear path. The differences
                    // are that the VM and SM checks share one else-if chain here and the agent
                    // check comes after them.
                    auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.deletealert")+"");
                    auditProps.put("TIME",System.currentTimeMillis()+"");
                    if(alarmCode != null) {
                        int tdInd = alarmCode.indexOf("THRESHOLD-DOWN");
                        if(tdInd == -1) {
                            tdInd = alarmCode.indexOf("THRESHOLD_DOWN");
                        }
                        if(alarmCode.equals("Threshold=down") || tdInd != -1) {
                            if(alarmCode.equals("Threshold=down")) {
                                alertProps.setProperty("ALARMCODE", "Threshold=up");
                            } else if(tdInd != -1) {
                                String upAlarmCode = alarmCode.substring(0,tdInd+10)+"UP"+alarmCode.substring(tdInd+14,alarmCode.length());
                                alertProps.setProperty("ALARMCODE", upAlarmCode);
                            }
                            alert.setProperties(alertProps);
                            updatePD=true;
                        }
                        int intfAlCode = alarmCode.indexOf("IF_");
                        int intfDownCode = alarmCode.indexOf("_DOWN_");
                        if(intfAlCode != -1 && intfDownCode != -1) {
                            String upAlarmCode = alarmCode.substring(0,intfDownCode)+"_UP_"+alarmCode.substring(intfDownCode+6,alarmCode.length());
                            alertProps.setProperty("ALARMCODE", upAlarmCode);
                            updateIntfPD=true;
                        }
                        if(alarmCode.equals("VM_poweredOff") || alarmCode.equals("VM_suspended")) {
                            alertProps.setProperty("ALARMCODE", "VM_poweredOn");
                        }
                        else if(alarmCode.startsWith("SM_THRESHOLD_DOWN_")){
                            String upAlarmCode = "SM_THRESHOLD_CLEAR_"+alarmCode.substring("SM_THRESHOLD_DOWN_".length());
                            alertProps.setProperty("ALARMCODE", upAlarmCode);
                            alert.setProperties(alertProps);
                            updatePD =false;
                            if(!(alarmCode.contains("BCP")||alarmCode.contains("VW"))){
                            	updatePD = true;
                            }
                        }

                        if(alarmCode.indexOf("AGENT_DOWN") != -1){
                            agentKey = AgentDetailsUtil.getAgentIDForDeviceName(source);
                            if(agentKey != null) {
                                alertProps.setProperty("ALARMCODE","AGENT_UP");
                                alert.setProperties(alertProps);
                            }
                        }
                    }
                    try{
                        // Operation 38 marks a delete; the audit entry is written in the finally
                        // block either way.
                        fmgr.deleteAlert(alert,userName,true);
                        sendNotification(entity,38,null,"rmiuser",null,alert.getProperties());
                        auditProps.put("DESCRIPTION",message+"-"+NmsUtil.GetString("webclient.fault.alarm.delete.status.success"));
                        auditProps.put("LEVEL",3);
                    }catch(Exception e){
                        auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.alarm.delete.status.failure"));
                        auditProps.put("LEVEL",1);
                        e.printStackTrace();
                    }finally{
                        AuditUtil.getInstance().auditEntry(auditProps);
                    }
                }
                // Module state is reset from the original alarm code, not the rewritten one. Only
                // the first matching branch in this chain runs.
                if(operationType != null && (operationType.equals("Delete") || operationType.equals("Clear"))) {
                    // Service-down codes go to ServicesUtil with the topology API, Windows service
                    // codes go to NTServicesDBUtil, and SQL, AD and Exchange service codes go to
                    // WMIServicesPoller, each keyed by the alert entity.
                    if(alarmCode.startsWith("SERVICE-DOWN")) {
                        ServicesUtil.getInstance().manualClear(topoAPI,entityStr);
                    } else if(alarmCode.startsWith("WINNT-SERVICE-DOWN")) {
                        NTServicesDBUtil.getInstance().manualClear(entityStr);
                    } else if(alarmCode.startsWith("MSSQL_SERVICE_DOWN") || alarmCode.startsWith("AD_SERVICE_DOWN") || alarmCode.startsWith("Exchange_SERVICE_DOWN")) {
                        WMIServicesPoller.manualClear(entityStr);
                    } else if(alarmCode.indexOf("ProcessMonitor") != -1 ) {
                        ProcessMonitorDBUtil.getInstance().updateProcessStatus(entityStr);
                    } else if(alarmCode.startsWith("SCRIPT_")) {
                        // The poll ID is the text after the last underscore; for example
                        // "SCRIPT_DOWN_55" gives "55".
                        String pollID = alarmCode.substring((alarmCode.lastIndexOf('_')+1));
                        if(alarmCode.startsWith("SCRIPT_THRESHOLD_DOWN_")){
                            ScriptUtil.getInstance().updatePreviousSeverity(pollID,entityStr);
                        } else if(alarmCode.startsWith("SCRIPT_DOWN_")){
                            ScriptUtil.getInstance().updatePreviousSeverity(pollID);
                        }
                    } else if(alarmCode.startsWith("URL-DOWN_") || alarmCode.startsWith("THRESHOLD-DOWN_Url")) {
                        ManagedObject mo = null;
                        // The device name is the part of the entity before "_Poll". For threshold
                        // URL alarms that part starts with a poll ID, and the device is instead
                        // the PolledData parent object of that ID.
                        String deviceName = entityStr.split("_Poll")[0];
                        String elementID = "";
                        if(alarmCode.startsWith("URL-DOWN_")){
                            elementID = String.valueOf(MODBUtil.getInstance().getMoID(deviceName));
                        } else {
                            String pollId = deviceName.split("_Url")[0];
                            deviceName = getAgentNameWithPollId(pollId);
                            elementID = String.valueOf(MODBUtil.getInstance().getMoID(deviceName));
                        }
                        if(topoAPI != null) mo = topoAPI.checkOut(deviceName,DBServer.topodb.getLockTimeout());
                        if(mo != null)
                        {
                            // A device in state 2 is moved to state 1, and its status and failure
                            // count are reset to the clear values before it is saved.
                            if(mo.getState() == 2) mo.setState(1);
                            mo.setStatus(OpManagerUtil.getInstance().getClearSeverity());
                            mo.setFailureCount(0);
                            topoAPI.updateObject(mo,false,true);
                        }
                    }else if(alarmCode.indexOf("FileMonitor")!=-1)
                    {
                    	FileMonitorDBUtil.getInstance().clearOrDeleteAlarm(entityStr);
                        if(entityStr.indexOf("FileModified")!=-1)
                        {
                        	FileMonitorThresholdUtil.getInstance().updateFileModifiedThresh(entityStr);
                        }
                    }else if(alarmCode.indexOf("FolderMonitor")!=-1)
                    {
                    	FileMonitorDBUtil.getInstance().clearOrDeleteAlarm(entityStr);
                    }
                    //hardware monitoring alarm
                    else if(alarmCode.startsWith("Hardware"))
                    {
                    	HardwareSensorUtil.actionForClearOrDeleteAlarm(entityStr);
                    }else if(alarmCode.startsWith("SM_THRESHOLD_DOWN_") || alarmCode.startsWith("FOS_SM_THRESHOLD_DOWN_")) {
                        SMEventNotifier.getInstance().notify(alert);
                    }
                    //HA pair alarm
                    else if(alarmCode.startsWith("HAPair"))
                    {
                    	// HA pair codes are handed back to the data collector with the alert.
                    	OpManagerDataCollector.getInstance().handleAlarmClearDeleteForHADevices(alert);
                    }

                    // At most one follow-up runs: threshold polled data first, then interface
                    // severity, then the agent status, which is set to 5.
                    if(updatePD) {
                        updatePolledDataStatus(entityStr);
                    } else if(updateIntfPD) {
                        updatePolledDataSeverity(entityStr);
                    } else if(agentKey != null) {
                        AgentDetailsUtil.updateAgentObjectStatus(agentKey,5);
                    }

                }
                // These cleanups run for any operation type once an alert was found.
                NotificationSentLogs.getInstance().removeFromNotificationSentLog(alert.getEntity());
                RecurringDBUtil.getInstance().removeFromRunnable(alert.getEntity());

            }
        }catch(Exception e){
        	status=false;
            System.out.println("Exception while getting alert when clearing alarm "+e);
            e.printStackTrace();
        }finally{
            try {
                if(null!=alert){
                    // The checked-out alert is unlocked here even after a failure; unlock errors
                    // are ignored.
                    alertAPI.unlock(alert);
                }
            } catch (Exception e) {
            }
        }
        return status;
    }
    
    /**
     * Returns the PARENTOBJ of the PolledData row with that ID, or null when no row matches or the
     * lookup fails. The pooled statement is returned in the finally block.
     */
    private String getAgentNameWithPollId(String pollId){
        String agentName = null;
        int prepareStmtToGetAgentObj = NmsUtil.relapi.getPreparedStatementID(new String("select PARENTOBJ from PolledData where ID=?"));
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetAgentObj);
        ResultSet rs = null;
        try{
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setLong(1, Long.parseLong(pollId));
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            if(rs.next()){
                agentName = rs.getString(1);
            }
        }catch(Exception e){
            e.printStackTrace();
            return agentName;
        }finally{
            if(rs != null) {
                try{
                    rs.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return agentName;
    }
    
    /**
     * The entity's first underscore-separated part is the poll ID, and getPolledDataValues turns
     * it into the poll key used for checkout. The entry is unlocked in the finally block.
     */
    public void updatePolledDataStatus(String entityStr) {
        String ent[] = entityStr.split("_");
        String pollId = ent[0];
        String key = getPolledDataValues(pollId);
        PolledData toEditPd = null;
        PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
        try{
            toEditPd = pollAPI.checkOutIfAvailable(key);
            // A multiple polled data entry is reset through MultiplePolledData, using the second
            // part of the entity. A single entry gets clear as its previous severity and no owner
            // name, and is then saved.
            if(toEditPd.getIsMultiplePolledData()) {
                MultiplePolledData mul = new MultiplePolledData();
                mul.handleAlarmClearAndDelete(toEditPd.getId(),ent[1]);
            } else {
                toEditPd.setPreviousSeverity(SeverityInfo.getInstance().getClear());
                toEditPd.setOwnerName(null);
                pollAPI.modifyPoll(toEditPd, true);
            }
        }catch(Exception e) {
            System.out.println("Exception while updating PolledData after clearing alert:" + e);
            e.printStackTrace();
        }finally{
            try {
                if(toEditPd != null) {
                    pollAPI.unlock(toEditPd);
                }
            } catch (Exception e) {
            }
        }
    }
    /**
     * Builds the poll key name, agent and oid joined by tabs from the PolledData row. With several
     * rows the last one wins, and with none the three parts stay empty.
     */
    public String getPolledDataValues(String pollId) {
        String qry = "select NAME, AGENT, OID from PolledData where ID=?";
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        String isMult = "";
        String pdName = "";
        String agent = "";
        String oid = "";
        try {
            ps = NmsUtil.relapi.fetchPreparedStatement(NmsUtil.relapi.getPreparedStatementID(qry));
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setLong(1, Long.parseLong(pollId));
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while(rs.next()) {
                pdName = rs.getString(1);
                agent = rs.getString(2);
                oid = rs.getString(3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try {
                if(rs != null) rs.close();
            } catch (Exception e) {
            }
            if(ps != null) NmsUtil.relapi.returnPreparedStatement(ps);
        }
       String key = pdName+"\t"+agent+"\t"+oid;
       return key;
    }
    /**
     * Returns the NAME of the PolledData row with that ID, the last one if several match, or an
     * empty string when none is found.
     */
    public static String getAttrName(int pollId) {
        String qry = "select NAME from PolledData where ID="+pollId;
        ResultSet rs = null;
        String attrName = "";
        try {
            rs = NmsUtil.relapi.query(qry);
            while(rs.next()) {
                attrName = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try {
                if(rs != null) rs.close();
            } catch (Exception e) {
            }
        }
        return attrName;
    }
    /**
     * The entity is split on underscores: the second part is UTIL, ERROR or DISCARD and the third
     * is the row ID. For example "x_UTIL_15" resets the utilization columns of row 15.
     */
    private void updatePolledDataSeverity(String entityStr){
        String threshKey[] = entityStr.split("_");
        UpdateIntfThresholdSeverity(new Long(threshKey[2]),threshKey[1]);
    }
    /**
     * intfthresholdseverity table is used to store the threshold severity of the interface utilization, error, discard
     * @param moId
     * @param threshKey
     */
    private void UpdateIntfThresholdSeverity(Long moId, String threshKey) {
	UpdateQuery updateQry = new UpdateQueryImpl("IntfThresholdSeverity");
	updateQry.setCriteria(new Criteria( new Column("IntfThresholdSeverity","ID"), moId ,0 ));
	// Each key resets its own severity column to clear and its failure count to 0. Any other key
	// adds no update columns.
	if(threshKey.equals("UTIL")) {
	    updateQry.setUpdateColumn("UTILTHSEVERITY", SeverityInfo.getInstance().getClear());
	    updateQry.setUpdateColumn("UTILFAILURECOUNT", new Integer(0));
	} else if(threshKey.equals("ERROR")) {
	    updateQry.setUpdateColumn("ERRTHSEVERITY", SeverityInfo.getInstance().getClear());
	    updateQry.setUpdateColumn("ERRFAILURECOUNT", new Integer(0));
	} else if(threshKey.equals("DISCARD")) {
	    updateQry.setUpdateColumn("DISCTHSEVERITY", SeverityInfo.getInstance().getClear());
	    updateQry.setUpdateColumn("DISCFAILURECOUNT", new Integer(0));
	}
        
        try {
            DataAccess.update(updateQry);
        } catch (DataAccessException dex) {
            dex.printStackTrace();
        }
    }
    /**
     * Returns an empty Properties, never null, when RSSfeed.properties cannot be read.
     */
    public Properties loadRSSPropertiesFile()
    {
        Properties rssFeedProp = null;
        FileInputStream fis = null;
        try
        {
            rssFeedProp = new Properties();
        fis = new FileInputStream(FileConstants.CONF_DIR+"RSSfeed.properties");
        rssFeedProp.load(fis);
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            try {
                if(fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rssFeedProp;
    }
    public String getRSSServerURL(String host)
    {
        try
        {
            if(host == null || host.trim().length() == 0)
            {
                host = InetAddress.getLocalHost().getHostName();
            }
        }
        catch(Exception e)
        {
            System.err.println("Error in forming the url for RSS");
            e.printStackTrace();
        }
        return NmsUtil.getProtocolName()+"://"+host+":"+System.getProperty("webserver.port");
    }
    /**
     * Public entry point that sends no alert properties, so only the notification fields are
     * included.
     */
    public static void sendNotification(String entity,int operation,String who,String userName,String notes){
        sendNotification(entity,operation,who,userName,notes,null);
    }
    /**
     * What is sent depends on the server role. Role 2 forwards every operation; role 1 forwards
     * only operations 39, 40 and 42; other roles send nothing. The properties become an
     * AlarmOperation XML element wrapped in a transport data object.
     */
    private static void sendNotification(String entity,int operation,String who,String userName,String notes,Properties alertProps){
        Properties prop = alertProps == null ? new Properties() : alertProps;
        // modTime is set on every call, even when nothing is sent.
        prop.setProperty("modTime",String.valueOf(System.currentTimeMillis()));
        //every alarm operation is forwarded through NOCServerCommAPI
        if(NmsUtil.getServerRole() == 2){
            prop.setProperty("entity",entity);
            prop.setProperty("operation",String.valueOf(operation));
            prop.setProperty("userName",userName);
            prop.setProperty("region", NOCServerCommAPI.getInstance().getRegionID());
            if(who != null) prop.setProperty("who",who);
            if(notes != null) prop.setProperty("notes",notes);
            Element elt = XmlParseUtil.createNodeFromProperties(prop,"AlarmOperation");
            Element element = XmlParseUtil.createDocElement(elt);
            com.me.opmanager.extranet.remote.communication.fw.DataObject dataObj = DataObjectUtil.getDataObject(element);
            // sendEventsImmediate chooses the last argument of sendData: 1 when set, 2 otherwise.
            if(DistributedProbeUtil.sendEventsImmediate) {
                NOCServerCommAPI.getInstance().sendData(dataObj, 2, 1);
            } else {
                NOCServerCommAPI.getInstance().sendData(dataObj, 2, 2);
            }
        //Ack, Unack and Annotation are sent to the probe that owns the alert
        }else if(NmsUtil.getServerRole() == 1 && (operation == 39 || operation == 40 || operation == 42)){
            prop.setProperty("entity",entity);
            prop.setProperty("operation",String.valueOf(operation));
            prop.setProperty("userName",userName);
            if(who != null) prop.setProperty("who",who);
            if(notes != null) prop.setProperty("notes",notes);
            Element elt = XmlParseUtil.createNodeFromProperties(prop,"AlarmOperation");
            Element element = XmlParseUtil.createDocElement(elt);
            com.me.opmanager.extranet.remote.communication.fw.DataObject dataObj = DataObjectUtil.getDataObject(element);
            // The peer session is looked up by getProbeID, which returns the customer name of the
            // site that owns the alert's source device.
            SPPNOCHandler.getInstance().getSession(getProbeID(entity)).sendDataToPeer(dataObj, 2);
        }
    }
    /**
     * Fetches a small remote file over HTTP with a timeout of 2000 and returns its body as the
     * build text. A status of 300 or more, or any exception, gives null.
     */
    public String readBuildNumberFromRemote()
    {
        try
        {
            String buildNo = null;
            HTTPConnection con = new HTTPConnection("updates.example");
            con.setTimeout(2000);
            HTTPResponse rsp = con.Get("/network-monitoring/js/OPMDetails.js");

            if(rsp.getStatusCode() >= 300)
            {
                return buildNo;
            }
            buildNo = new String(rsp.getData());
            OpManagerLogger.printLog(4,"Latest Build No form Remote File is : " + buildNo);
            return buildNo;
        }
        catch(Exception exp)
        {
            return null;
        }
    }
     /**
      * Returns true when the table has no rows, and also when the query fails.
      */
     public static boolean isNTServicesDefnTableEmpty()
    {
        boolean toRet = true;
        ResultSet rs = null;
        Statement stmt = null;
        String query = "select name from NTServicesDefinition";
        try
        {
             stmt = ConnectionPool.getInstance().getConnection().createStatement();
             rs = stmt.executeQuery(query);
             if(rs.next())
             {
                 toRet = false;
             }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(rs != null)
                {
                    rs.close();
                }
            }
            catch(Exception e){}
            try
            {
                if(stmt != null)
                {
                    stmt.close();
                }
            }
            catch(Exception e){}
        }
        return toRet;
    }

    /**
     * Returns the topology node's DNS name. When there is no such node, or the lookup throws, for
     * example while topoAPI is null, it returns deviceName itself.
     */
    public static String getDnsName(String deviceName)
    {
        com.adventnet.nms.topodb.Node n = null;
        try
        {
            n = (com.adventnet.nms.topodb.Node)topoAPI.getByName(deviceName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        String dnsName = (n != null ? n.getDnsName() : deviceName);
        return dnsName;
    }
    /**
     * Joins the alert to its source managed object and that object's site in CustomerInfo, with
     * column names resolved through RelationalUtil aliases, and returns the customer name. Returns
     * null when nothing matches or the query fails.
     */
    public static String getProbeID(String entity)
    {
		ResultSet rs = null;
		PreparedStatement stmt = null;
        String query = "select CustomerInfo."+RelationalUtil.getAlias("customerName")+" from Alert inner join ManagedObject on "+RelationalUtil.getAlias("source")+" = "+RelationalUtil.getAlias("name")+" inner join CustomerInfo on ManagedObject."+RelationalUtil.getAlias("siteID")+" = CustomerInfo."+RelationalUtil.getAlias("customerID")+" where "+RelationalUtil.getAlias("entity")+" = ?";
        try
        {
             stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
             stmt.setString(1, entity);
             rs = stmt.executeQuery();
             if(rs.next())
             {
                 return rs.getString(1);
             }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(rs != null)
                {
                    rs.close();
                }
            }
            catch(Exception e){}
            try
            {
                if(stmt != null)
                {
                    stmt.close();
                }
            }
            catch(Exception e){}
        }
        return null;
    }
    /**
     * Adds a note to the alert through the fault manager, forwards it as operation 42 and audits
     * it. Always returns true, so success or failure shows only in the audit level.
     */
    public static boolean updateNotes(String userName, String entity, String notes){
        Properties auditProps = new Properties();
        AlertAPI alertAPI = (AlertAPI)NmsUtil.getAPI("AlertAPI");
        Alert alert=null;
        Long MoId = null;
        FaultMgr faultMgr = null;
        try{
            AlertAnnotation alertAnno = new AlertAnnotation();
            alertAnno.setEntity(entity);
            alertAnno.setNotes(notes);
            alertAnno.setWho(userName);
            alert = alertAPI.checkOutIfAvailable(entity);
            if(alert != null){
                auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.addnotes")+"");
                auditProps.put("TIME",System.currentTimeMillis()+"");
                MoId = OpManagerDBUtil.getInstance().getMoIDForEntity(entity);
                if(MoId != null) {
                    auditProps.put("MOID",MoId+"");
                } else {
                    auditProps.put("MOID",-1);
                }
                Properties alertProps = alert.getProperties();
                faultMgr = EventMgr.getFaultMgr();
                faultMgr.addAnnotation(alertAnno, userName, false);
                sendNotification(entity,42,null,userName,notes);
                auditProps.put("DESCRIPTION",alertProps.get("message")+"-"+MessageFormat.format(NmsUtil.GetString("webclient.audit.alarm.notes.success"),notes));
                auditProps.put("LEVEL",3);
            }
        }catch(Exception e){
            e.printStackTrace();
            auditProps.put("DESCRIPTION",entity+"-"+NmsUtil.GetString("webclient.audit.alarm.notes.failure"));
            auditProps.put("LEVEL",1);
        }finally{
            try{
                if(alert != null) alertAPI.unlock(alert);
                AuditUtil.getInstance().auditEntry( auditProps );
            }catch(Exception exc){exc.printStackTrace();}
        }
        return true;
    }
    /**
     * Adds each OPERATIONNAME to OPERATIONID pair to the shared auditOperations map and returns
     * that same map. Existing entries stay, and repeated names are overwritten.
     */
    public static HashMap getAllAuditOperations(){
         Statement stmt = null;
         ResultSet rs = null;
         try {
             stmt = ConnectionPool.getInstance().getConnection().createStatement();
             rs = stmt.executeQuery("SELECT OPERATIONNAME,OPERATIONID FROM Operation");
             while(rs.next()){
                 long operationId = rs.getLong("OPERATIONID");
                 String operationname = rs.getString("OPERATIONNAME");
                 auditOperations.put(operationname,operationId);
             }
         }catch (Exception ex) {
             ex.printStackTrace();
         }finally{
             try{
                 if(rs != null) rs.close();
                 if(stmt != null) stmt.close();
             }catch(Exception exc){exc.printStackTrace();}
         }
         return auditOperations;
    }
    
    /**
     * Fills the shared systemSettingsProps map from SystemSettings and then from
     * DebugLoggingSettings, and returns that map; entries are added or overwritten, never removed.
     * enableDPIModule is forced to "false" when neither the DPI nor the DPIEngine license module
     * is present.
     */
    public static HashMap getSystemSettings(){
    	SelectQuery sq = new SelectQueryImpl(new Table("SystemSettings"));
		sq.addSelectColumn(new Column("SystemSettings", "*"));
		try {
			DataObject dObj = DataAccess.get(sq);
			Iterator itr = dObj.getRows("SystemSettings");
			while(itr.hasNext()) {
				Row row = (Row)itr.next();
				if(((String)row.get("PROPNAME")).equalsIgnoreCase("enableDPIModule")&&
						!LicenseFrameWorkAPI.getInstance().isModulePresent("DPI")&&!LicenseFrameWorkAPI.getInstance().isModulePresent("DPIEngine")){
					systemSettingsProps.put("enableDPIModule", "false");
				}else{
					// The RMM edition adds three names to the central list.
					ArrayList<String> centralSettingList = new ArrayList<String>(Arrays.asList("isWidgetActions","renderingMode","addDeviceToIPAM"));
					ArrayList<String> probeSettingList = new ArrayList<String>(Arrays.asList("isWidgetActions","SHOW_QUICKLINKS","SHOW_LOGIN_ADS","Product_Help_Band","operatorDashboardCreation","showLiveChat","renderingMode","addDeviceToIPAM"));
					if(NmsUtil.isRMMEdition){
						centralSettingList.add("SHOW_LOGIN_ADS");
						centralSettingList.add("showLiveChat");
						centralSettingList.add("operatorDashboardCreation");
					}
					// On an MSP central server the names in the central list are forced to
					// "false", and on an MSP probe the names in the probe list are, whatever value
					// is stored.
					if(NmsUtil.isMSPCentral && centralSettingList.contains((String)row.get("PROPNAME"))) {
						systemSettingsProps.put((String)row.get("PROPNAME"),"false");
					} else if(NmsUtil.isMSPProbe && probeSettingList.contains((String)row.get("PROPNAME"))) {
						systemSettingsProps.put((String)row.get("PROPNAME"),"false");
					} else {
						systemSettingsProps.put((String)row.get("PROPNAME"),(String)row.get("PROPVAL"));
					}
				}
			}
                        sq = new SelectQueryImpl(new Table("DebugLoggingSettings"));
                        sq.addSelectColumn(new Column("DebugLoggingSettings", "*"));
                        dObj = DataAccess.get(sq);
			itr = dObj.getRows("DebugLoggingSettings");
			while(itr.hasNext()) {
				Row row = (Row)itr.next();
                                // Debug logging rows share the map with the settings, so a
                                // LOG_NAME equal to a PROPNAME replaces that setting's value.
                                systemSettingsProps.put((String)row.get("LOG_NAME"),(String)row.get("STATUS"));
                        }
		} catch(Exception ex) {
			ex.printStackTrace();
		}
    	return systemSettingsProps;
    }
    /**
     * Audited update; the two-argument form does the work.
     */
    public void updateSystemSettings(Properties dbProps){
        this.updateSystemSettings(dbProps,true);
    }
    
    public void addMSSQLVersion(String version) {
    	try {
    		if(version == null) {
    			return;
    		}
    		addToSystemSettings("SQL_VERSION", version);
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Reads the stored showRemoteDesktop value from the database, not the cache. A missing row or
     * any error gives false.
     */
    public boolean rdpState() {
    	try {
    		SelectQuery selectQuery = new SelectQueryImpl(new Table("SYSTEMSETTINGS"));
    		selectQuery.addSelectColumn(new Column("SYSTEMSETTINGS", "PROPNAME"));
    		selectQuery.addSelectColumn(new Column("SYSTEMSETTINGS", "PROPVAL"));
    		selectQuery.setCriteria(new Criteria(new Column("SYSTEMSETTINGS", "PROPNAME"), "showRemoteDesktop", 0));
    		DataObject d = DataAccess.get(selectQuery);
    		Iterator iterator = d.getRows("SYSTEMSETTINGS");
    		if (!iterator.hasNext()) {
    			return false;
    		}
    		Row row = (Row) iterator.next();
    		return Boolean.parseBoolean(row.get("PROPVAL").toString());
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    
    /**
     * Writes each entry of dbProps as PROPVAL for its PROPNAME, one UPDATE per key, and mirrors it
     * into systemSettingsProps. auditDesc and apiKey are removed from dbProps first, so the
     * caller's object changes and those keys are never written. A key with no row updates no
     * database rows but is still put into the cache.
     */
    public void updateSystemSettings(Properties dbProps,boolean isAuditNeeded){
        PreparedStatement preparedStmt = null;
        PreparedStatementWrapper ps = null;
        Properties auditProps = new Properties();
        if(isAuditNeeded){
            auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.updatesyssettings")+"");
            auditProps.put("TIME",System.currentTimeMillis()+"");
            auditProps.put("MOID",-1);
        }
        try{
            // The current settings and the stored remote desktop state are read before any update,
            // so the new values can be compared with the old ones.
            HashMap settingMap=getSystemSettings();
        	boolean rdpState = rdpState();
            ps = NmsUtil.relapi.fetchPreparedStatement(NmsUtil.relapi.getPreparedStatementID(new String("UPDATE SystemSettings SET PROPVAL=? "+ " where PROPNAME=?")));
            preparedStmt = ps.getPreparedStatement();
            String auditDesc = (String) dbProps.remove("auditDesc");
            dbProps.remove("apiKey");
            Set propskey = dbProps.keySet();
            Iterator propsItr = propskey.iterator();
            String propValue = null, propName = null;
            // For example, stored false with new "true" sets isRDPChanged; a new "false" clears
            // it; stored true with new "true" leaves it as it was.
            if(dbProps.getProperty("showRemoteDesktop") != null && rdpState != Boolean.parseBoolean(dbProps.getProperty("showRemoteDesktop")) && Boolean.parseBoolean(dbProps.getProperty("showRemoteDesktop"))) {
            	OpManagerServerUtil.isRDPChanged = true;
            } else if (dbProps.getProperty("showRemoteDesktop") != null && !Boolean.parseBoolean(dbProps.getProperty("showRemoteDesktop"))) {
            	OpManagerServerUtil.isRDPChanged = false;
            }
            while(propsItr.hasNext()){
	            propName = (String)propsItr.next();
	            // Keys ending in "Alarms" are written back with their current stored value, so the
	            // value sent for them has no effect.
	            if(propName.endsWith("Alarms")) {
	            	propValue=(String)settingMap.get(propName);
	            } else{
	            	propValue = (String)dbProps.getProperty(propName);
	            }
                preparedStmt.setString(1, propValue);
                preparedStmt.setString(2,propName);
                NmsUtil.relapi.executeUpdate(preparedStmt);
                systemSettingsProps.put(propName,propValue);
            }
            if(isAuditNeeded){
                // A description such as "Daily" appears as "(Daily)" in the audit text; without
                // one nothing is added.
                auditDesc = auditDesc == null ? "" : "("+auditDesc+")";
                auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.systemsettings")+auditDesc+" "+NmsUtil.GetString("UpdatedSuccessFully"));
                auditProps.put("LEVEL",3);
            }
        }catch(Exception e){
            e.printStackTrace();
            if(isAuditNeeded){
                auditProps.put("DESCRIPTION","Exception while changing system settings");
                auditProps.put("LEVEL",1);
            }
        }finally{
            NmsUtil.relapi.returnPreparedStatement(ps);
            if(isAuditNeeded){
                AuditUtil.getInstance().auditEntry( auditProps );
            }
        }
    }

    /**
     * Inserts is_ColdStart_Success=true unless a row with exactly that name and value already
     * exists. If the row holds another value, the insert is still attempted.
     */
    public void updateProductColdStart(){
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("SystemSettings"));
            sq.addSelectColumn(new Column("SystemSettings", "*"));
            sq.setCriteria(new Criteria(new Column("SystemSettings", "PROPNAME"), "is_ColdStart_Success", 0).and(new Criteria(new Column("SystemSettings", "PROPVAL"), "true", 0)));
            DataObject dObject = DataAccess.get(sq);
            if (dObject.isEmpty()) {
                addToSystemSettings("is_ColdStart_Success", "true");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Records the time only once: nothing is written while the cache already holds
     * License_Registration_Time.
     */
    public void updateLicenseSubscriptionTime(long time) {
        String licenseSubscriptionTime = (String)systemSettingsProps.get("License_Registration_Time");
        if(licenseSubscriptionTime == null)
        {
            addToSystemSettings("License_Registration_Time",time+"");
        }
    }

    /**
     * Inserts a new row and updates the cache only after the insert succeeds. An insert error is
     * printed, and the cache is left unchanged.
     */
    public static void addToSystemSettings(String propKey, String propVal){
        try{
            DataObject dObj = new WritableDataObject();
            Row row = new Row("SystemSettings");
            row.set("PROPNAME",propKey);
            row.set("PROPVAL",propVal);
            dObj.addRow(row);
            DataAccess.add(dObj);
            systemSettingsProps.put(propKey,propVal);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
	
	/**
	 * Returns the stored value when the name exists, leaving it unchanged; otherwise it inserts
	 * propVal and returns it. If the lookup itself fails, propVal is returned without being saved.
	 */
	public static String checkAndSaveProp(String propKey, String propVal){
        try{
			SelectQuery sq = new SelectQueryImpl(new Table("SystemSettings"));
			Criteria crit = new Criteria(new Column("SystemSettings","PROPNAME" ),propKey,0);
			sq.setCriteria(crit);
			sq.addSelectColumn(new Column("SystemSettings", "*"));
			DataObject dObj = DataAccess.get(sq);
			if(!dObj.isEmpty()){
				Row rw = dObj.getRow("SystemSettings");
				return (String)rw.get("PROPVAL");
			}
            addToSystemSettings(propKey,propVal);
        }catch(Exception e){
            e.printStackTrace();
        }
		return propVal;
	}
	
	/**
	 * Puts a backslash before every bracket, parenthesis and brace so they match literally in a
	 * regular expression; for example "a(b)" becomes "a\(b\)". Other metacharacters, such as ".",
	 * are left as they are.
	 */
	public static String escapeRegexSpecialChars(String sourceStr){
		try{
			char regexEscapeChar[] = {'[',']','(',')','{','}'};
			for (int i = 0; i < regexEscapeChar.length; i++)	{
			    sourceStr = sourceStr.replaceAll("\\" + regexEscapeChar[i], "\\\\" + regexEscapeChar[i]);		    
			}
		}catch(Exception e){
            e.printStackTrace();
        }
		return sourceStr;
	}
    
    /**
     * Lists the names of regional servers whose fail-over row has STATUS UpgradeFailed, as one
     * comma-separated string. Returns null when there are none or when the query fails.
     */
    public static String getUpgradeStatusOfAllProbes() {
        List<String> probeNames = new ArrayList<String>();
        ResultSet rs = null;
        Statement stmt = null;
        String probeQry = "select r.NAME from RegionalServerInfo r, FailOverDetails p where p.ID=r.STARTID and p.STATUS='UpgradeFailed'";
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(probeQry);
            while(rs.next()){
                probeNames.add(rs.getString("NAME"));
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if(rs != null) {
                    rs.close();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            try {
                if(stmt != null){
                    stmt.close();                         
                }
            } catch (Exception e){
                e.printStackTrace();
            }         
        }
        if(probeNames.isEmpty()) return null; 
        probeNames.toString();
        // Drops the first and last character of the list's text, so "[east, west]" becomes "east,
        // west".
        return String.copyValueOf(probeNames.toString().toCharArray(),1, probeNames.toString().length()-2);
    }

    /**
     * "enable" in any case selects level 4; anything else selects level 3. The two interface debug
     * loggers go to full or default level, and every log user named in the two logging conf files
     * is set to the chosen level. Each file is then rewritten with its LogLevel attributes set to
     * that level. Errors in one file are printed, and the other file is still processed.
     */
    public static void enableDebugPrints(String debugPrints){
     FileInputStream fis = null;
     BufferedReader fileBuf = null;
     try{
         int logLevel = debugPrints.equalsIgnoreCase("enable")?4:3;
         if(logLevel == 4){
             DefaultLogger.INTF_DEBUG.setLevel(Level.ALL);
             DefaultLogger.REDISCOVERYINTF_DEBUG.setLevel(Level.ALL);
         }else {
             DefaultLogger.INTF_DEBUG.setDefaultLevel();
             DefaultLogger.REDISCOVERYINTF_DEBUG.setDefaultLevel();
         }
         List<String> loggingFileList = new ArrayList<String>();
         loggingFileList.add(FileConstants.LOGGING_PARAMETERS_CONF);
         loggingFileList.add(FileConstants.CONF_DIR + File.separator + "clilogging_parameters.conf");
         for(String logFile : loggingFileList){
             try{
                 File logParamConf =new File(logFile);
                 fis=new FileInputStream(logParamConf);
                 LoggingXMLReader  reader = new LoggingXMLReader(fis);
                 Properties logUserProp = reader.getLogUserProperties();
                 for (Enumeration en = logUserProp.keys(); en.hasMoreElements(); ) {
                     // Each key lists log user names at positions 0, 4, 8 and so on. For example
                     // the nine tokens "A b c d B f g h C" set A, B and C. With exactly four
                     // tokens, only the first name is set.
                     String[] strTokens = en.nextElement().toString().split(" ");
                     LogMgr.getLogUser(strTokens[0]).setLevel(logLevel);
                     int tokenCounts = strTokens.length;
                     if ( tokenCounts >= 4) {
                         for (int i = 4;i < tokenCounts;i=i+4 ) {
                             try {
                                 LogMgr.getLogUser(strTokens[i]).setLevel(logLevel);
                             } catch (Exception e) {}
                         }
                     }
                 }
                 fis.close();
                 fileBuf = new BufferedReader(new FileReader(logParamConf));
                 List toWrite =new  ArrayList();
                 String line;
                 // Matches a single quoted digit, such as LogLevel="3", and replaces it with the
                 // new level.
                 Pattern logLevelPattern = Pattern.compile("LogLevel=\\\"\\d\\\"");
                 String logLevelString = "LogLevel=\""+logLevel+"\"";
                 while((line=fileBuf.readLine())!=null){
                     line = logLevelPattern.matcher(line).replaceAll(logLevelString);
                     toWrite.add(line);
                 }
                 // The file is rewritten in full as UTF-8 from the lines read above.
                 PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logParamConf), "UTF-8"));
                 for(int l=0;l<toWrite.size();l++){
                     out.println((String)toWrite.get(l));
                 }
                 out.flush();
                 out.close();
             } catch (Exception e){
                e.printStackTrace();
             }
         }
     }catch(Exception e){
        e.printStackTrace();
     } finally {
         try{ if(fis!=null){ fis.close(); } }catch(Exception ce){ ce.printStackTrace();}
         try{ if(fileBuf !=null){fileBuf.close(); } }catch(Exception ce){ ce.printStackTrace();}
     }
 }

    public static String trimAlarmMessage(String message){
        return message;
        } 
    /**
     * Joins graph details with their protocol and graph type and returns each GRAPHNAME found. A
     * query failure is printed, and the names gathered so far are returned.
     */
    public static List getDefaultWMIBasedMultipleNodeGraphs()
    {
        List<String> graphsList = new ArrayList<String>();
        SelectQuery sqi = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sqi.addSelectColumn(new Column("GRAPHDETAILS", "*"));
        sqi.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
        sqi.addSelectColumn(new Column("GRAPHTYPE", "*"));
        sqi.addJoin(new Join("GRAPHDETAILS", "PROTOCOLDETAILS", new String[] {"PROTOCOLID"}, new String[] {"PROTOCOLID"}, 2));
        sqi.addJoin(new Join("GRAPHDETAILS", "GRAPHTYPE", new String[] {"GRAPHTYPEID"}, new String[] {"GRAPHTYPEID"}, 2));
        sqi.setCriteria(new Criteria(new Column("PROTOCOLDETAILS", "PROTOCOLNAME"), "WMI", 0));
        sqi.setCriteria(new Criteria(new Column("GRAPHTYPE", "GRAPHTYPENAME"), "multiplenode", 0));
        try
        {
            DataObject dObj = DataAccess.get(sqi);
            Iterator<Row> itr = dObj.getRows("GRAPHDETAILS");
            while(itr.hasNext()) {
                graphsList.add((String) itr.next().get("GRAPHNAME"));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return graphsList;

    }

    /**
     * Runs only when NmsUtil.leeEnabled is set. It sets the IntfStats poll period for every device
     * in the given category. The interval is written into the SQL text, while the category is
     * bound as a parameter.
     */
    public static void setIntfPollProps(String categoryName, int interval)
    {
        if(!NmsUtil.leeEnabled) {
	    return;
	}
	String query = "update PolledData set period='"+interval+"' where name='IntfStats' and agent in(select name from OpManagerObject where category=?)";

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(NmsUtil.relapi.getPreparedStatementID(query));
        try{
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, categoryName);
            NmsUtil.relapi.executeUpdate(preparedStmt);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }

    /**
     * Splits the first FIREWALLIPS value on commas without trimming, so "a,b" gives two entries
     * and "a, b" keeps the space before b. With no row the list is empty.
     */
    public static List getFirewallIPs(){
        List<String> fwIPList = new ArrayList<String>();
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("SystemConfigurations"));
        sqi.addSelectColumn(new Column("SystemConfigurations", "*"));
        sqi.setCriteria(new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "FIREWALLIPS", 0));
        try {
            DataObject dobj = DataAccess.get(sqi);
            Iterator<Row> itr = dobj.getRows("SystemConfigurations");
            if (itr.hasNext()) {
                Row row = itr.next();
                String fwIPS = (String)row.get("CONF_VALUE");
                String[] fwIPArr = fwIPS.split(",");
                for(int i=0;i<fwIPArr.length;i++){
                    fwIPList.add(fwIPArr[i]);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return fwIPList;
    }

    /**
     * Copies the current user's module flags from the API cache into the session as "true" or
     * "false" strings. The user module map is copied first and the visible module map second, so
     * its values win for shared names. The cache must hold an entry for the user.
     */
    public static void updateModuleActivation(HttpSession session)
    {
        Map<String, Boolean> moduleMap = null;
        long userId = APIUtil.getInstance().getUserId();
        OpManagerAPICache apicache = (OpManagerAPICache)ITOMCacheUtil.getInstance().get("userIdcache", userId);
        moduleMap = apicache.getUserModuleMap();
        if(!moduleMap.isEmpty()){
            for(String moduleName : moduleMap.keySet()){
                session.setAttribute(moduleName, (moduleMap.get(moduleName)).toString());
            }
        }
        Map<String, Boolean> visibleModules = apicache.getVisibleModuleMap();
        if(!visibleModules.isEmpty()){
            for(String moduleName : visibleModules.keySet()){
                session.setAttribute(moduleName, (visibleModules.get(moduleName)).toString());
            }
        }
        session.setAttribute("isAllModulesEnabled",apicache.isAllModulesEnabled());
        session.setAttribute("isAllCoreModulesEnabled",apicache.isAllCoreModulesEnabled());
    }
    
    /**
     * Takes the user ID from the current API context.
     */
    public static Set<Integer> getEnabledModuleIds(){
        long userId = APIUtil.getInstance().getUserId();
        return getEnabledModuleIds(userId);
    }
    
    /**
     * Maps each enabled module flag to a fixed ID: enableOPMModule 1, enableNFAModule 2,
     * enableFWAModule 3, enableNCMModule 4 and enableIPAMModule 5. All five keys must be present
     * in the user's module map, because a missing one makes toString throw.
     */
    public static Set<Integer> getEnabledModuleIds(long userId){
        Map moduleMap = null;
        OpManagerAPICache apicache = (OpManagerAPICache)ITOMCacheUtil.getInstance().get("userIdcache", userId);
        moduleMap = apicache.getUserModuleMap();
        Set<Integer> modules = new HashSet<Integer>();
        if(Boolean.valueOf(moduleMap.get("enableOPMModule").toString())){
            modules.add(1);
        }
        if(Boolean.valueOf(moduleMap.get("enableNFAModule").toString())){
            modules.add(2);
        }
        if(Boolean.valueOf(moduleMap.get("enableNCMModule").toString())){
            modules.add(4);
        }
        if(Boolean.valueOf(moduleMap.get("enableFWAModule").toString())){
            modules.add(3);
        }
        if(Boolean.valueOf(moduleMap.get("enableIPAMModule").toString())){
            modules.add(5);
        }
        return modules;
    }
    
     /** To check if user is eligible to search for apps supported by APM.
   */
    public static boolean checkIfAPMAppSearchAllowed()
    {
        long diff = 0;
        boolean isAPMAppSearchAllowed = false;
        boolean isSubscriptionUser = LicenseUtil.getInstance().isSubscriptionUser();
        try {
            String isFirstTimeRegisteredUser = (String) (systemSettingsProps.get("FirstTime_Registered_User"));
            if (isSubscriptionUser) {
                if(isFirstTimeRegisteredUser == null){

                    isFirstTimeRegisteredUser = "true";
                    addToSystemSettings("FirstTime_Registered_User", isFirstTimeRegisteredUser);
                }
                else if("false".equals(isFirstTimeRegisteredUser))
                {
                    return false;
                }
                String registeredTime = (String) (systemSettingsProps.get("License_Registration_Time"));
                if (registeredTime != null)
                {
                    long currentTime = System.currentTimeMillis();
                    long timeDiff = currentTime - Long.parseLong(registeredTime);
                    // Counts whole days, truncated, so 10 days and 23 hours counts as 10 and is
                    // still allowed.
                    diff = TimeUnit.MILLISECONDS.toDays(timeDiff);
                }

            }

            // Being a new evaluation user is enough on its own, whatever the flag or the day
            // count.
            if(LicenseUtil.getInstance().isEvaluationUserNew() || (isSubscriptionUser  && "true".equals(isFirstTimeRegisteredUser) && diff<=10))
            {
                isAPMAppSearchAllowed = true;

            }
            else if(isSubscriptionUser && ("true".equals(isFirstTimeRegisteredUser)) && diff>10)
            {
                // Once more than 10 days have passed, the flag is set to "false" in the database
                // and the cache, so later calls stop at the early return above.
                UpdateQuery updateQuery = new UpdateQueryImpl("SystemSettings");
                updateQuery.setUpdateColumn("PROPVAL", "false");

                Criteria criteria = new Criteria(new Column("SystemSettings", "PROPNAME"), "FirstTime_Registered_User", 0);
                updateQuery.setCriteria(criteria);
                DataAccess.update(updateQuery);
                systemSettingsProps.put("FirstTime_Registered_User","false");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAPMAppSearchAllowed;
    }
    /**
     * Runs only when the server role is not 1 and isOPM or isOPMPLUS is set. It starts the IPMI
     * schedule, loads the hardware info and sensor OID maps, and reads status details from XML.
     * Errors are logged and stop the remaining steps.
     */
    public static void loadIPMIDetails() {
        try {
            if(NmsUtil.getServerRole() != 1 && (NmsUtil.isOPM || NmsUtil.isOPMPLUS)){
            ipmiUtil.startSchedule();
            ipmiHWInfoOIDs = ipmiDBUtil.getHardwareInfoOIDs();
            ipmiHWSensorOIDs = ipmiDBUtil.getSensorOIDs();
            ipmiUtil.getStatusDetailsfromXML();
            }
            } catch (Exception ex) {
            OpManagerLogger.printErr(2, "Exception while getting IPMIDetails", ex);
        }
    }
}
