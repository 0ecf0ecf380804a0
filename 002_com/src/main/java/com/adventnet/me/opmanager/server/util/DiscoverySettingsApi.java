/*
 * Wraps the topology API behind a lazily created singleton to change discovery settings, add and
 * remove networks, IP ranges and devices, and rediscover devices. Callers get the instance through
 * getHandle, whose private constructor stores the shared static topoAPI that nearly every instance
 * method uses; a few methods fetch it again. Device additions run in a fixed order: a
 * license-count check, then duplicate detection by IP and DNS name, then either an immediate
 * topology add or a deep discovery that is polled until it completes. Bulk deletion resolves names
 * to ids with one SQL query and hands each device to a thread pool. Rediscovery refreshes an
 * object and then rebuilds its business-view symbols, inventory, polls and serial number.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.discovery.InventoryCollection;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.businessview.BusinessViewRuntime;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.discovery.APMDeviceDetails;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.NmapObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.fe.common.ModuleNotInitializedException;
import com.adventnet.nms.fe.topo.TopoFE;
import com.adventnet.nms.fe.topo.TopoSessionBean;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.AnalyzeUser;
import com.adventnet.nms.topodb.DeepDiscovery;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Network;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoDB;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.WatchUtil;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class DiscoverySettingsApi {
    /**
     * The single instance, created on first use inside the synchronized getHandle.
     */
    private static DiscoverySettingsApi discoveryApi = null;
    /**
     * Shared by every instance method. The constructor sets it once, and addDevice with a device
     * type and checkLicenseCnt overwrite it with a fresh lookup, which affects all later callers.
     */
    private static TopoAPI topoAPI = null;
    /**
     * Cached session bean, filled on the first successful getTopoSession call and reused after
     * that.
     */
    private static TopoSessionBean topoSession = null;
    /**
     * Limit in milliseconds for the deep-discovery wait in the user-properties addDevice. It
     * starts at 90000 and getHandle lowers it to 60000 when IT360Util.isIT360 is set at first
     * creation.
     */
    private static Long timeOutVal = Long.valueOf(90000);

    /**
     * Status codes for the static deleteObject. It returns BEING_PROCESSED once workers are
     * queued, and FAILURE, UNAUTHORIZED or INSUFFICIENT_INPUT otherwise.
     */
    public static final int SUCCESS = 1;
    public static final int BEING_PROCESSED = 2;
    public static final int UNAUTHORIZED = 3;
    public static final int NOT_INITIALIZED = 4;
    public static final int INSUFFICIENT_INPUT = 5;
    public static final int FAILURE = 6;

    /**
     * The private constructor means an instance exists only through getHandle, so topoAPI is set
     * before any instance method can run.
     */
    private DiscoverySettingsApi() {
        if (topoAPI == null) {
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The timeout is
     * adjusted only on that first creation, so later changes to the IT360 flag are not seen.
     */
    public synchronized static DiscoverySettingsApi getHandle() {
        if (discoveryApi == null) {
            discoveryApi = new DiscoverySettingsApi();
            if (IT360Util.isIT360) {
                timeOutVal = Long.valueOf(60 * 1000);
            }
        }
        return discoveryApi;
    }

    /**
     * Passes the properties straight to setDiscoveryParameters and returns its boolean. Any
     * failure is rethrown unchecked, with the properties in the message.
     */
    public boolean setRediscovery(Properties rediscProps) {
        try {
            boolean result = topoAPI.setDiscoveryParameters(rediscProps);
            return result;
        } catch (Exception e) {
            throw new RuntimeException("Exception occured while trying to set Rediscovery value :::" + rediscProps, e);
        }
    }

    /**
     * Each element must be a Properties with the keys netmask, startIp and endIp; note these
     * spellings differ from the ones addIPrange reads. A null vector is a no-op that returns true.
     */
    public boolean deleteIPRange(Vector ipRange) {
        try {
            Properties prop;
            if (ipRange != null) {
                for (int i = 0; i < ipRange.size(); i++) {
                    prop = (Properties) ipRange.elementAt(i);
                    String netmask = (String) prop.get("netmask");
                    String startIp = (String) prop.get("startIp");
                    String endIp = (String) prop.get("endIp");
                    // The range removal and the deletion both need the parent network key, so it
                    // is derived from the start address and mask before either call.
                    String parentNet = WatchUtil.getNetAddr(startIp, netmask);
                    topoAPI.removeAddressRangeToDiscover(startIp, endIp, parentNet, netmask);
                    // The range is deregistered first and only then is the network object deleted
                    // together with its sub-elements.
                    topoAPI.deleteObjectAndSubElements(parentNet);
                }
            }
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Exception occured while trying to delete ipranges  :::" + ipRange, e);
        }
    }

    /**
     * Keys are network IDs and values are Properties read with the capitalised keys Netmask,
     * StartIP and EndIP. A null table returns true without registering anything.
     */
    public boolean addIPrange(Hashtable networkRange) {
        try {
            if (networkRange != null) {
                Enumeration keys = networkRange.keys();

                while (keys.hasMoreElements()) {
                    String networkID = (String) keys.nextElement();
                    Properties nwProps = (Properties) networkRange.get(networkID);
                    String netMask = nwProps.getProperty("Netmask");
                    String startIP = nwProps.getProperty("StartIP");
                    String endIP = nwProps.getProperty("EndIP");
                    topoAPI.setAddressRangeToDiscover(startIP, endIP, networkID, netMask);
                }
            }
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Exception occured while trying to add new iprange :::" + networkRange, e);
        }
    }

    /**
     * Names not found by getByName are skipped silently. Deletion uses the object's key, which
     * getByName supplies and which may differ from the name passed in.
     */
    public boolean deleteNetworks(Vector del_networks) {
        try {
            if (del_networks != null) {
                Enumeration dnw = del_networks.elements();

                while (dnw.hasMoreElements()) {
                    String nwKey = (String) dnw.nextElement();
                    ManagedObject nwObj = topoAPI.getByName(nwKey);

                    if (nwObj != null) {
                        String networkKey = nwObj.getKey();
                        topoAPI.deleteObjectAndSubElements(networkKey);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Exception occured while trying to delete networks ::::" + del_networks, e);
        }
    }

    /**
     * Keys are network addresses and values are their masks. Networks already present are skipped,
     * so repeating a call is harmless, and each new one is flagged for discovery before it is
     * added.
     */
    public boolean addNetworks(Properties networks) {
        try {
            if (networks != null) {
                Enumeration nw = networks.keys();

                while (nw.hasMoreElements()) {
                    String nwKey = (String) nw.nextElement();
                    String mask = (String) networks.getProperty(nwKey);

                    if (!topoAPI.isManagedObjectPresent(nwKey)) {
                        Network netObject = new Network(nwKey, mask);
                        netObject.setDiscover(true);
                        topoAPI.addObject(netObject, true);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Exception occured while trying to add networks ::::" + networks, e);
        }
    }

    /**
     * Same call as setRediscovery, but null input is skipped and the boolean result is ignored, so
     * the method returns true unless an exception occurs.
     */
    public boolean setSnmpConfiguration(Properties sdProps) {
        try {
            if (sdProps != null) {
                topoAPI.setDiscoveryParameters(sdProps);
            }
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Unable to set SNMP configuration", e);
        }
    }

    /**
     * Expects MO_PROPS, a Properties whose name is a host name or IP, and DISC_PARENTNET, a
     * boolean string. It returns Properties whose result holds either the addNode message or a
     * localized duplicate diagnosis, plus parentNode when an interface already owns the IP.
     */
    public Properties addDevice(Properties reqProps) {
        Properties resProps = new Properties();

        try {
            Properties moProps = (Properties) reqProps.get("MO_PROPS");
            String discParentNet = reqProps.getProperty("DISC_PARENTNET");
            String moName = moProps.getProperty("name");
            // The license check runs before any topology change. When the limit is reached, the
            // error Properties from getLicenseExceedErrorMsg is returned as is.
            if (!checkLicenseCnt()) {
                return getLicenseExceedErrorMsg();
            }
            OpManagerLogger.printLog(4, " MO : " + moName + " disc PN " + discParentNet);
            if (moProps != null) {
                Node mo = new Node();

                try {
                    String netmask = (String) moProps.getProperty("netmask");
                    // Resolves the name to a dotted address, and that address replaces any
                    // ipAddress in the properties. An unresolvable name reaches the
                    // UnknownHostException handler and yields Cannot find device.
                    String deviceIP = InetAddress.getByName(moName).getHostAddress();
                    moProps.setProperty("ipAddress", deviceIP);
                    mo.setProperties(moProps);
                    // Boolean.valueOf gives true only for the string true, ignoring case; null or
                    // any other text gives false.
                    String added = topoAPI.addNode(mo, false, false, Boolean.valueOf(discParentNet));
                    String msg = "Successfully Added to Database";

                    // The seed file is changed only when addNode returns exactly this message, and
                    // the address is added before the file is written out.
                    if (added.equals(msg)) {
                        OpManagerServerUtil.addIpAddressToSeedFile(deviceIP, netmask);
                        OpManagerServerUtil.writeSeedFile();
                    }
                    // For this exact duplicate message the code looks up which stored record
                    // already holds the IP so it can return a more specific message.
                    if (added.equals("Node already exists in the database")) {
                        Properties criteria = new Properties();
                        criteria.put("ipAddress", deviceIP);
                        Vector devicesInDB = topoAPI.getObjectNamesWithProps(criteria);
                        int size = devicesInDB.size();
                        String returnString = "";

                        // With exactly one record holding the IP: if it is an interface whose
                        // parent is an OpManagerObject, the interface-exists message and the
                        // parent key are returned; a non-OpManagerObject parent or no parent
                        // counts as stray entries. A single record that is not an IpAddress falls
                        // through to the plain duplicate message.
                        if (size == 1) {
                            String objectName = (String) devicesInDB.elementAt(0);
                            ManagedObject mobjName = topoAPI.getByName(objectName);

                            if (mobjName instanceof IpAddress) {
                                String parent = ((IpAddress) mobjName).getParentNode();
                                ManagedObject parentNode = topoAPI.getByName(parent);

                                if (parentNode != null) {
                                    if (parentNode instanceof OpManagerObject) {
                                        returnString = NmsUtil.GetString("webclient.topo.addnode.failure.interfaceexists");
                                        resProps.setProperty("result", returnString);
                                        resProps.setProperty("parentNode", parentNode.getKey());
                                        return resProps;
                                    } else {
                                        returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                                        resProps.setProperty("result", returnString);
                                        return resProps;
                                    }
                                } else {
                                    returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                                    resProps.setProperty("result", returnString);
                                    return resProps;
                                }
                            }

                        } else {
                            // With zero or several records, a missing node name for the IP means
                            // stray entries. Otherwise control falls through and the duplicate
                            // message from addNode is returned.
                            String deviceName = topoAPI.getNodeNameByIP(deviceIP);
                            if (deviceName == null) {
                                returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                                resProps.setProperty("result", returnString);
                                return resProps;
                            }
                        }
                    }
                    OpManagerLogger.printLog(4, "Node added successfully ");
                    // Reached on success, on any other addNode message, and on duplicates not
                    // classified above.
                    resProps.setProperty("result", added);
                    return resProps;
                } catch (UnknownHostException xp) {
                    resProps.setProperty("result", "Cannot find device");
                    return resProps;
                }
            } else {
                resProps.setProperty("result", "Unable to add device");
                return resProps;
            }
        } catch (Exception x) {
            x.printStackTrace();
            // Any other exception returns the Properties built so far, which may hold no result
            // key at all.
            return resProps;
        }
    }

    /**
     * Returns false when no such node exists. An existing node counts as present unless its
     * classname property is RegionalServerInfo. Any exception returns true, so callers treat a
     * failed check as present.
     */
    public boolean isMOPresent(String deviceName) {
        try {
            boolean flag = ((TopoDB) topoAPI).isNodePresent(deviceName);
            if (!flag) {
                return false;
            }
            Properties p = topoAPI.getPropertiesOfObject(deviceName);
            // A missing classname defaults to the empty string, so the node counts as present.
            String className = p.getProperty("classname", "");

            if (!className.equals("RegionalServerInfo")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Returns a numeric code: 5051 when the device is not found, 8112 by default when it is, and
     * 8101, 8102 or 8103 for the specific cases below. On an exception the code set so far is
     * returned, which is 5051 before the presence check and 8112 after it.
     */
    public int deployAgentPreCheck(String dnsName, String ipAddress, String displayName) {

        int resultCode = 5051;

        try {

            DiscoveryUtil.getInstance().isDeviceStrayEntriesFound(dnsName, ipAddress);
            // When unique system names are enforced and the IP already has a display name, the
            // method returns 8112 at once, before any topology lookup.
            if (DiscoveryUtil.uniqueSysName && DiscoveryUtil.getInstance().isDisplayNamePresent(ipAddress)) {
                return 8112;
            }
            // The || means isItDNSName runs only when isMOPresent is false. It can also rewrite
            // the stored IP of a device polled by DNS name.
            if (isMOPresent(dnsName) || isItDNSName(dnsName)) {
                resultCode = 8112;
                Properties criteria = new Properties();
                criteria.put("ipAddress", ipAddress);
                Vector devicesInDB = topoAPI.getObjectNamesWithProps(criteria);
                ManagedObject mobjName = null;

                // With exactly one record holding the IP, an interface under an OpManagerObject
                // gives 8101, and any other interface gives 8102. A single record that is not an
                // interface is kept for the virtual-type check.
                if (devicesInDB.size() == 1) {
                    String objectName = (String) devicesInDB.elementAt(0);
                    mobjName = topoAPI.getByName(objectName);
                    if (mobjName instanceof IpAddress) {
                        String parent = ((IpAddress) mobjName).getParentNode();
                        ManagedObject parentNode = topoAPI.getByName(parent);
                        if (parentNode != null && parentNode instanceof OpManagerObject) {
                            OpManagerLogger.printLog(1, "[DeployAgentPreCheck::] An interface already exists for Node:-" + parentNode.getKey());
                            return 8101;
                        } else {
                            return 8102;
                        }
                    }
                } else {
                    // With zero or several records, a missing node name gives 8102; otherwise the
                    // node itself is used for the virtual-type check.
                    String devicename = topoAPI.getNodeNameByIP(ipAddress);
                    if (devicename == null) {
                        return 8102;
                    } else {
                        mobjName = topoAPI.getByName(devicename);
                    }
                }

                // An OpManagerObject whose virtual type equals either of the two host type values
                // turns the 8112 result into 8103.
                if (mobjName instanceof OpManagerObject) {
                    if (((OpManagerObject) mobjName).getVirtualType().equals("HyperV-Host") || ((OpManagerObject) mobjName).getVirtualType().equals(NutanixConstants.nutanix_HOST)) {
                        resultCode = 8103;
                    }
                }
            }
            return resultCode;
        } catch (Exception ex) {
            OpManagerLogger.printLog(1, "[DeployAgentPreCheck::] Exception Occured while checking for device presents, Err:" + ex.getMessage());
        }

        return resultCode;
    }

    public Properties addDevice(HashMap masterMap, String deviceName, String[] credArray, long rangeID) {
        // Same as the five-argument form, with empty user properties, so isAddDevice defaults to
        // false.
        return addDevice(masterMap, deviceName, credArray, rangeID, new Properties());

    }

    /**
     * The values of masterMap are NmapObjects, and the loop keeps only the last one in HashMap
     * order; an empty map leaves nmap null, and the later call on it ends in the catch, returning
     * null. The outcome is Properties with result, and where known moname, parentNode or
     * isTimeOut_AddDev.
     */
    public Properties addDevice(HashMap masterMap, String deviceName, String[] credArray, long rangeID, Properties userProps) {
        DeepDiscovery deepdisc = null;
        boolean isTimeOut = false;
        try {
            deepdisc = new DeepDiscovery();
            Properties props = new Properties();
            NmapObject nmap = null;
            Iterator ite = masterMap.entrySet().iterator();
            while (ite.hasNext()) {
                java.util.Map.Entry entry = (java.util.Map.Entry) ite.next();
                nmap = (NmapObject) entry.getValue();
            }
            if (!checkLicenseCnt()) {
                return getLicenseExceedErrorMsg();
            }
            // With unique system names enforced, an IP that already has a display name returns the
            // duplicate message at once, plus the stored object name when getMOName finds one.
            if (DiscoveryUtil.uniqueSysName && DiscoveryUtil.getInstance().isDisplayNamePresent(nmap.getipAddress())) {
                String name = nmap.getDeviceName();
                String returnString = NmsUtil.GetString("Node already exists in the database");
                props.setProperty("result", returnString);
                String moname = DiscoveryUtil.getMOName(name);
                if (moname != null) {
                    props.setProperty("moname", moname);
                }
                return props;
            }

            String ipAddress = nmap.getipAddress();
            // The stray-entry check runs only when both values are non-null and at least one of
            // them is non-empty.
            if (deviceName != null && ipAddress != null && (!deviceName.equals("") || !ipAddress.equals(""))) {
                DiscoveryUtil.getInstance().isDeviceStrayEntriesFound(deviceName, ipAddress);
            }
            boolean isAddDevice = Boolean.parseBoolean(userProps.getProperty("isAddDevice", "false"));
            // The isAddDevice flag forces deep discovery even for a known device. Because of
            // short-circuiting, isItDNSName and its IP-sync side effect are then skipped.
            if (isAddDevice || !isItDNSName(deviceName)) {
                long startTime = System.currentTimeMillis();

                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("ipaddress", nmap.getipAddress());
                System.out.println("in add Device:" + hashMap);
                deepdisc.deepDiscovery(hashMap, credArray, rangeID, userProps);
                try {
                    // Polls every 100 ms. isTimeOut is computed before each sleep, so with 90000
                    // ms the loop ends at most about 100 ms after the limit, or as soon as
                    // discovery reports completion.
                    while (!deepdisc.getIsCompleted() && !isTimeOut) {
                        isTimeOut = System.currentTimeMillis() - startTime > timeOutVal;
                        Thread.sleep(100);

                    }
                    // Besides this flag, a timeout makes the finally block skip
                    // cleanupNetworkTables for this range.
                    if (isTimeOut) {
                        props.setProperty("isTimeOut_AddDev", "true");
                        DiscoveryAPI.println(1, "Timeout occured for the device ::: " + deviceName);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Only when the UI property _send_serv_to_apm is exactly true does the result
                // depend on finding each server or desktop in the external database; otherwise
                // success is reported at once.
                String sendServersToAPM = OpManagerUtil.getInstance().getUIProps().getProperty("_send_serv_to_apm"); //No I18N
                if (sendServersToAPM != null && sendServersToAPM.equals("true")) {//No I18N
                    String categ = "";
                    APMDeviceDetails aomobj = new APMDeviceDetails();
                    // Every entry in masterMap is checked, and each one with a non-empty OS
                    // overwrites result, so the last such entry decides. If no entry has an OS,
                    // props carries no result key.
                    for (Object obj : masterMap.keySet()) {
                        String key = (String) obj;
                        NmapObject nmapObj = (NmapObject) masterMap.get(key);
                        String os = nmapObj.getOS();
                        if (os != null && !os.trim().equals("")) {
                            categ = OIDDataUtil.getInstance().getCategoryName(os);
                            if (categ.equalsIgnoreCase("server") || categ.equalsIgnoreCase("Desktop")) {//No I18N
                                String devCanonicalName = "";
                                String result = "";
                                try {
                                    // If the name does not resolve, devCanonicalName stays empty
                                    // and the query below searches for an empty display name.
                                    devCanonicalName = InetAddress.getByName(deviceName).getCanonicalHostName();
                                } catch (UnknownHostException uhe) {
                                    uhe.printStackTrace();
                                }
                                // Waits one second before each lookup, once per server or desktop
                                // entry.
                                Thread.sleep(1000);
                                // Single quotes in the host name are doubled before the name is
                                // placed inside the SQL string literal. The type comes from
                                // APMDeviceDetails for the detected OS.
                                String SiteIDQuery = "SELECT DISPLAYNAME from AM_MANAGEDOBJECT where DISPLAYNAME ='" + devCanonicalName.replace("'", "''") + "' and TYPE ='" + aomobj.getType(os) + "'";//No I18N
                                result = CustomerSiteHandler.getSingleStringValueFromAPMDB(SiteIDQuery);
                                if (result != null && !result.equals("")) {
                                    props.setProperty("result", "Device added successfully.");
                                } else {
                                    props.setProperty("result", "Unable to add a deivce in server module.");
                                }
                            } else {
                                props.setProperty("result", "Device added successfully.");
                            }
                        }
                    }
                } else {
                    props.setProperty("result", "Device added successfully.");
                }
                return props;
            } else {

                // The plain duplicate message is the default result; the checks below overwrite it
                // for interface or stray cases.
                props.setProperty("result", "Node already exists in the database");


                Properties criteria = new Properties();
                criteria.put("ipAddress", nmap.getipAddress());
                Vector devicesInDB = topoAPI.getObjectNamesWithProps(criteria);
                int size = devicesInDB.size();
                String returnString = "";

                // With exactly one record, moname starts as that record's name. For an interface
                // it is replaced by the parent's name and key, or removed when the parent is
                // missing or is not an OpManagerObject.
                if (size == 1) {
                    String objectName = (String) devicesInDB.elementAt(0);
                    ManagedObject mobjName = topoAPI.getByName(objectName);
                    props.setProperty("moname", mobjName.getName());
                    if (mobjName instanceof IpAddress) {
                        String parent = ((IpAddress) mobjName).getParentNode();
                        ManagedObject parentNode = topoAPI.getByName(parent);

                        if (parentNode != null) {
                            if (parentNode instanceof OpManagerObject) {
                                returnString = NmsUtil.GetString("webclient.topo.addnode.failure.interfaceexists");
                                props.setProperty("result", returnString);
                                props.setProperty("parentNode", parentNode.getKey());
                                props.setProperty("moname", parentNode.getName());
                                return props;
                            } else {
                                props.remove("moname");
                                returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                                props.setProperty("result", returnString);
                                return props;
                            }
                        } else {
                            props.remove("moname");
                            returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                            props.setProperty("result", returnString);
                            return props;
                        }
                    }
                } else {
                    // Otherwise, a missing node name for the IP means stray entries. With two or
                    // more records, moname is looked up from the IP through DiscoveryUtil.
                    String devicename = topoAPI.getNodeNameByIP(nmap.getipAddress());
                    if (devicename == null) {
                        returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                        props.setProperty("result", returnString);
                        return props;
                    } else if (size > 0) {
                        devicename = DiscoveryUtil.getMOName(ipAddress);
                        if (devicename != null) {
                            props.setProperty("moname", devicename);
                        }
                    }
                }
                return props;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs after a normal return and after an exception, and is skipped only after a
            // timeout.
            if (deepdisc != null && !isTimeOut) {
                deepdisc.cleanupNetworkTables(rangeID);
            }
        }

        // Reached only when an exception was caught, so callers receive null in that case.
        return null;
    }

    /**
     * Category variant: it has none of the unique-name, stray-entry or timeout logic. For an
     * existing device it may move it to the requested category instead.
     */
    public Properties addDevice(HashMap masterMap, String deviceName, String[] credArray, long rangeID, String category) {
        try {
            DeepDiscovery deepdisc = new DeepDiscovery();
            Properties props = new Properties();
            NmapObject nmap = null;
            Iterator ite = masterMap.entrySet().iterator();
            while (ite.hasNext()) {
                java.util.Map.Entry entry = (java.util.Map.Entry) ite.next();
                nmap = (NmapObject) entry.getValue();
            }
            if (!checkLicenseCnt()) {
                return getLicenseExceedErrorMsg();
            }
            if (!isItDNSName(deviceName)) {
                long startTime = System.currentTimeMillis();

                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("ipaddress", nmap.getipAddress());
                System.out.println("in add Device:" + hashMap);
                deepdisc.deepDiscovery(hashMap, credArray, rangeID, category);
                try {
                    // Continues while discovery is incomplete or fewer than 20000 ms have passed,
                    // so it exits only once both conditions are met. For example, finishing at 5 s
                    // still waits until about 20 s, while finishing at 30 s exits at about 30 s.
                    while (!deepdisc.getIsCompleted() || System.currentTimeMillis() - startTime < 20000) {
                        Thread.sleep(100);

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The success text is set whatever the discovery found.
                props.setProperty("result", "Device added successfully.");
                return props;
            } else {
                props.setProperty("result", "Node already exists in the database");


                Properties criteria = new Properties();
                criteria.put("ipAddress", nmap.getipAddress());
                Vector devicesInDB = topoAPI.getObjectNamesWithProps(criteria);
                int size = devicesInDB.size();
                String returnString = "";

                if (size == 1) {
                    String objectName = (String) devicesInDB.elementAt(0);
                    ManagedObject mobjName = topoAPI.getByName(objectName);

                    if (mobjName instanceof IpAddress) {
                        String parent = ((IpAddress) mobjName).getParentNode();
                        ManagedObject parentNode = topoAPI.getByName(parent);

                        if (parentNode != null) {
                            if (parentNode instanceof OpManagerObject) {
                                returnString = NmsUtil.GetString("webclient.topo.addnode.failure.interfaceexists");
                                props.setProperty("result", returnString);
                                props.setProperty("parentNode", parentNode.getKey());
                                return props;
                            } else {
                                returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                                props.setProperty("result", returnString);
                                return props;
                            }
                        } else {
                            returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                            props.setProperty("result", returnString);
                            return props;
                        }
                    }
                } else {
                    // With zero or several records, a node found by IP is moved to the requested
                    // category when VIEntityUtil reports no restriction and the category differs.
                    // That is reported under res, while result keeps the duplicate message.
                    String devicename = topoAPI.getNodeNameByIP(nmap.getipAddress());
                    if (devicename != null) {
                        ManagedObject mobjName = topoAPI.getByName(devicename);

                        if (mobjName instanceof OpManagerObject) {
                            OpManagerObject opmObj = (OpManagerObject) mobjName;
                            System.out.println("categ:" + category);
                            String oldcat = opmObj.getCategory();
                            Long opmObjID = opmObj.getMoID();
                            boolean viRestriction = VIEntityUtil.isAnyVIRelatedCategoryChangeRestriction(opmObjID, oldcat, category);
                            if (!viRestriction && !(category.equals(oldcat))) {
                                changeCategory(devicename, category);

                                props.setProperty("res", "Device moved from " + oldcat + " to " + category);
                                return props;
                            }
                        }

                    } else {
                        // No node name for the IP means stray entries.
                        returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                        props.setProperty("result", returnString);
                        return props;
                    }
                }
                return props;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;

    }

    /**
     * Returns null for a device that isItDNSName already knows. Otherwise it waits at least 20000
     * ms and until discovery completes, then reports the first node name stored for the IP.
     */
    public Properties addDevice(String deviceName, String ipAddress, String[] credArray, long rangeID, String deviceType, String category) {
        try {
            DeepDiscovery deepdisc = new DeepDiscovery();
            Properties props = new Properties();

            // Replaces the shared static reference for every caller, not just this call.
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            if (isItDNSName(deviceName)) {
                return null;
            } else {
                long startTime = System.currentTimeMillis();
                deepdisc.deepDiscovery(ipAddress, credArray, rangeID, deviceType, category);
                try {
                    while (!deepdisc.getIsCompleted() || System.currentTimeMillis() - startTime < 20000) {
                        Thread.sleep(100);

                    }
                    Properties criteria = new Properties();
                    criteria.put("ipAddress", ipAddress);
                    // Restricting to rows marked as nodes keeps interface records with the same IP
                    // out of the lookup.
                    criteria.put("isNode", "true");

                    Vector devicesInDB = topoAPI.getObjectNamesWithProps(criteria);
                    // If no node was stored, get(0) throws, the inner catch swallows it, and
                    // success is still returned without a name key.
                    props.setProperty("name", (String) devicesInDB.get(0));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                props.setProperty("result", "Device added successfully.");
                return props;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Deletes the passed MOs from DB.
     *
     * @param userNameProp
     * @param domainNameProp
     * @param names
     * @throws ModuleNotInitializedException
     */
    public static int deleteObject(String userNameProp, String domainNameProp, String names) throws ModuleNotInitializedException {
        // The method returns BEING_PROCESSED as soon as workers are queued, before any deletion
        // finishes. The user name must be non-blank and not the literal text null, and one of the
        // two permissions must hold; the permission check receives only the permission name.
        int operationStatus = DiscoverySettingsApi.BEING_PROCESSED;
        if (names != null) {
            String keys = names;
            String userName = userNameProp;
            String domainName = domainNameProp;
            NmsLogMgr.MISCUSER.log("User " + userName + " trying to delete the following objects : " + keys, 1);
            if (userName != null && !userName.trim().equals("") && !userName.equals("null") && (ITOMAAAUtil.checkUserPermission("discoveryWrite") || ITOMAAAUtil.checkUserPermission("bvRestricted"))) {
                try {
                    int noOfThreads = Scheduler.getNoOfThreadsSpecified("DELETE_OBJECT_THREADS");
                    // The pool size comes from the DELETE_OBJECT_THREADS setting, and a value of
                    // zero or less falls back to 3 threads.
                    int threadCount = noOfThreads > 0 ? noOfThreads : 3;
                    ExecutorService executor = Executors.newFixedThreadPool(threadCount);
                    // Names are split on commas without trimming, so surrounding spaces become
                    // part of the name. Splitting always yields at least one element, so the IN
                    // clause below gets at least one placeholder.
                    List deviceList = new ArrayList(Arrays.asList(keys.split(",")));
                    // Only names found in both tables get a worker; unknown names are dropped
                    // without any report.
                    Map<String, String> deviceMoidMap = getMOVsMoidMapping(deviceList);
                    for (Map.Entry<String, String> me : deviceMoidMap.entrySet()) {
                        Runnable worker = new DeleteObject(me.getKey(), me.getValue());
                        executor.execute(worker);
                    }
                    // shutdown lets the queued deletions run to completion but accepts no new
                    // tasks, and this method does not wait for them.
                    executor.shutdown();
                } catch (Exception rme) {
                    NmsLogMgr.TOPOERR.fail(NmsUtil.GetString("webclient.topo.actions.deleteobject.exception"), rme);
                    operationStatus = DiscoverySettingsApi.FAILURE;
                }
            } else {
                operationStatus = DiscoverySettingsApi.UNAUTHORIZED;
            }
        } else {
            NmsLogMgr.TOPOERR.fail(NmsUtil.GetString("webclient.topo.actions.deleteobject.insufficient"), null);
            // Null input is logged and reported as INSUFFICIENT_INPUT without any permission
            // check.
            operationStatus = DiscoverySettingsApi.INSUFFICIENT_INPUT;
        }
        return operationStatus;
    }

    /**
     * Deletes the passed MOs from DB.
     *
     * @param userId
     * @param names
     */
    public static int deleteObject(String userId, String names) throws ModuleNotInitializedException {
        // Resolves the user id to USERNAME and DOMAINNAME for the main overload. Any exception,
        // including one from that overload, is rethrown as ModuleNotInitializedException carrying
        // only the message.
        try {
            Properties userProp = UserUtil.getInstance().getUserDetailsForUserId(userId);
            return deleteObject(userProp.getProperty("USERNAME"), userProp.getProperty("DOMAINNAME"), names);
        } catch (Exception e) {
            throw new ModuleNotInitializedException(e.getMessage());
        }
    }

    /**
     * Builds one placeholder per name; for three names, "?,?,?," is trimmed to "?,?,?" and then
     * closed. It returns a map from object name to moid, both as strings, and any failure is
     * printed and yields the rows read so far.
     */
    private static Map getMOVsMoidMapping(List deviceList) {
        String moName = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        Connection connection = null;
        Map selectMOVsMoidMap = new HashMap();
        StringBuffer sb = null;
        try {
            int size = deviceList.size();
            sb = new StringBuffer("select oo.name, moid from ManagedObject mo INNER JOIN OpManagerObject oo ON mo.NAME=oo.NAME where oo.NAME IN (");
            for (int i = 0; i < size; i++) {
                sb.append("?,");
            }
            sb.setLength(sb.length() - 1);
            sb.append(")");
            NmsUtil.relapi.getConnectionPool();
            // The statement comes from the connection pool's REST API connection. The local
            // connection variable stays null, so the finally block closes only the result set and
            // statement.
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            for (int i = 0; i < size; i++) {
                ps.setString(i + 1, (String) deviceList.get(i));
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                // A name returned in more than one row keeps the moid from the last row.
                selectMOVsMoidMap.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception dex) {
            dex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return selectMOVsMoidMap;
    }

    /**
     * Serializes the license-count lookup in getNumberOfDevices across all threads, since it is
     * static.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Returns the allowed device count, or -1 when the license says unlimited or the text is not a
     * number. In the RMM edition a null answer is fetched once more outside the lock.
     */
    public int getNumberOfDevices() {
        String strNumDevices = null;
        try {
            lock.lock();
            strNumDevices = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(1);
        } finally {
            lock.unlock();
        }

        if (NmsUtil.isRMMEdition && strNumDevices == null) {
            strNumDevices = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(1);
        }

        // -1 is the sentinel that checkLicenseCnt reads as no limit.
        if (strNumDevices.equalsIgnoreCase("unlimited")) //No I18N
        {
            return -1;
        }

        try {
            int numDevices = Integer.parseInt(strNumDevices);
            return numDevices;
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * The RMM edition and licensing that is not device-based always allow additions. Otherwise an
     * unlimited maximum allows them, and a count below the maximum calls updateLicense and allows
     * them. For example, with a limit of 100, a count of 99 passes and 100 fails. Any exception
     * also returns true.
     */
    public boolean checkLicenseCnt() {
        if (NmsUtil.isRMMEdition) {
            return true;
        }
        Properties criteria = new Properties();
        topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        try {
            AnalyzeUser au = ((TopoDB) topoAPI).au;
            int addedDeviceCount = 0;
            int maxDevices = getHandle().getNumberOfDevices();
            if (au.isDeviceBased()) {
                if (maxDevices == -1) {
                    return true;
                }
                addedDeviceCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(1);
                if (addedDeviceCount < maxDevices) {
                    au.updateLicense();
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    public Properties getLicenseExceedErrorMsg() {
        Properties props = new Properties();
        Object[] args = new Object[]{String.valueOf(getHandle().getNumberOfDevices())};
        // Server role 0 picks one message key and every other role picks another. Both format the
        // current limit into the text, so an unlimited license would show -1.
        if(NmsUtil.getServerRole()==0){
            // Callers detect the limit by this exact result string, so its spelling must be kept.
            props.setProperty("result", "LicenseCountExecceed");
            props.setProperty("resultMsg", MessageFormat.format(NmsUtil.GetString("webclient.admin.addnode.error.devicelimitadddevice"), args));
        }
        else{
        props.setProperty("result", "LicenseCountExecceed");
        props.setProperty("resultMsg", MessageFormat.format(NmsUtil.GetString("webclient.admin.addnode.error.de.devicelimitadddevice"), args));
        }
        return props;
    }

    public boolean isItDNSName(String deviceName) throws UnknownHostException {
        String ipAddr = deviceName;
        String dnsName = deviceName;
        try {
            try {
                InetAddress inetAddr = InetAddress.getByName(deviceName);
                ipAddr = inetAddr.getHostAddress();
                dnsName = inetAddr.getCanonicalHostName();
                // The trailing dot is dropped and the name is lower-cased so it can match the
                // stored DNS name.
                if (dnsName.endsWith(".")) {
                    dnsName = dnsName.substring(0, dnsName.length() - 1);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            dnsName = dnsName.toLowerCase();
            HashMap deviceDBList = DiscoveryUtil.getInstance().getDeviceNameFromIP(ipAddr, dnsName);            // look up a device matching the IP address or DNS name
            if (deviceDBList == null || deviceDBList.isEmpty()) {
                return false;
            } else {
                // A stored record without an ipaddress entry throws here; the outer catch then
                // returns false.
                String oldIP = ((String) deviceDBList.get("ipaddress")).trim();
                String moName = (String) deviceDBList.get("moname");

                // A DNS-name match returns true even when the IP changed. If the device is polled
                // by name, meaning pollUsingIPAddress is false, the stored IP is first updated to
                // the new address.
                if (dnsName.equalsIgnoreCase((String) deviceDBList.get("dnsname"))) {                // dns name check
                    if(!ipAddr.equalsIgnoreCase(oldIP)){
                    OpManagerObject opmObj = OpManagerDBUtil.getInstance().getMO(moName);           // object fetching
                    if (opmObj != null) {
                        String pollWithIP = opmObj.getPollUsingIPAddress();
                        if ("false".equalsIgnoreCase(pollWithIP)) {                                  // polled by DNS name, so keep the stored IP in sync
                            TopoObject mo = (TopoObject) opmObj;
                            mo.setIpAddress(ipAddr);
                            if (topoAPI != null) {
                                ((TopoDB) topoAPI).lockAndUpdateObjectProp(opmObj, true);           // change the ip address
                            }
                        }
                    }
                    }
                    return true;
                } else if (ipAddr.equals(oldIP)) {                                  //if initial condition is not the dns name it will check for ip address
                    return true;
                } else {
                    return false;
                }

            }
        } catch (Exception ex) {
            // Any failure returns false, so the device is treated as new.
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The address is used as a LIKE pattern, so wildcards passed in are honoured and plain input
     * matches exactly. Returns true when any node row matches, false when none does, and true
     * after an exception.
     */
    public boolean checkIP(String ipAddr) {
        String query = "Select ipaddress from TopoObject where ipaddress like ? and isnode='true'";
        PreparedStatement ps = null;
        ResultSet rs = null;
        String hostName = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1, ipAddr);
            rs = NmsUtil.relapi.executeQuery(ps);

            if (rs.next()) {
                hostName = rs.getString(1);
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Returns the node name only when exactly one node row has this IP. Two or more rows, or none,
     * give null; after an exception, the name read so far is returned unless more than one row was
     * seen.
     */
    public String getMONameFromIpAddress(String ipAddr) {
        String query = "SELECT NAME FROM TopoObject WHERE IPADDRESS = ? and ISNODE = 'true'"; //No I18N
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String deviceName = null;
        int ipCount = 0;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, ipAddr);
            rs = stmt.executeQuery();
            while (rs.next()) {
                deviceName = rs.getString(1);
                ipCount++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception e) {
            }
        }
        if (ipCount > 1) {
            return null;
        }
        return deviceName;
    }

    /**
     * Sends a request carrying name mapped to the object and the object name mapped to the new
     * category. It goes to RequestDispatcher under request id 401, and the returned Properties is
     * discarded.
     */
    public void changeCategory(String objName, String category) throws Exception {
        Properties reqProps = new Properties();
        int requestid;
        RequestDispatcher req;

        requestid = 401;
        req = RequestDispatcher.getInstance();

        reqProps.setProperty("name", objName);
        reqProps.put(objName, category);

        reqProps = req.getResultForRequest(reqProps, requestid, 1);
    }

    /**
     * An inner class, so it can only be created through an instance of the enclosing class. Status
     * and message start as clear severity and success; rediscoverNow and doPostRefresh change them
     * on failure and set newObj.
     */
    public class RediscoverResult {

        public OpManagerObject oldObj;
        public OpManagerObject newObj;
        public int status;
        public String message;

        RediscoverResult(OpManagerObject oldObj) {
            this.status = OpManagerUtil.getInstance().getClearSeverity();
            this.message = NmsUtil.GetString("webclient.general.rediscoversucc");
            this.oldObj = oldObj;
        }
    }

    /**
     * Group names are read from the old object before the refresh and passed on for the
     * business-view update. A false result or an exception from refreshObject sets critical
     * severity and a failure message and skips the post-refresh steps.
     */
    public RediscoverResult rediscoverNow(OpManagerObject oldObj) {
        RediscoverResult toRet = new RediscoverResult(oldObj);

        String groups[] = oldObj.getGroupNames();
        try {
            if (!topoAPI.refreshObject(oldObj)) {
                toRet.status = OpManagerUtil.getInstance().getCriticalSeverity();
                toRet.message = NmsUtil.GetString("webclient.general.rediscoverfailed");
                return toRet;
            }
        } catch (Exception e) {
            e.printStackTrace();
            toRet.status = OpManagerUtil.getInstance().getCriticalSeverity();
            toRet.message = NmsUtil.GetString("webclient.general.rediscoverfailed") + " : "
                    + e.getMessage();
            return toRet;
        }
        doPostRefresh(oldObj, groups, toRet);
        return toRet;
    }

    /**
     * Waits up to about 2000 ms, in 100 ms steps, for the refreshed object to appear under the
     * same name. If it never appears the result becomes critical; an exception during the wait
     * returns while leaving the result marked as a success.
     */
    private void doPostRefresh(OpManagerObject obj, String[] groups, RediscoverResult result) {
        Properties moProps = obj.getProperties();
        long startTime = System.currentTimeMillis();
        String objName = obj.getName();
        OpManagerObject opmObj = null;
        try {
            opmObj = (OpManagerObject) topoAPI.getByName(objName);
            while (opmObj == null && (System.currentTimeMillis() - startTime) < 2000) {
                try {
                    Thread.sleep(100);
                } catch (Exception et) {
                    et.printStackTrace();
                }
                opmObj = (OpManagerObject) topoAPI.getByName(objName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (opmObj == null) {
            result.status = OpManagerUtil.getInstance().getCriticalSeverity();
            result.message = NmsUtil.GetString("webclient.general.rediscoverfailed") + " : "
                    + NmsUtil.GetString("Unable to fetch new Object");
            return;
        }
        // newObj is set before the remaining steps; failures after this point are only logged and
        // do not change the status.
        result.newObj = opmObj;

        String newCategory = opmObj.getCategory();

        //Refresh the business view symbols of the device's groups
        BusinessViewRuntime.getInstance().addBusinessViewSymbolsToCache(objName, groups,
                newCategory);


        moProps = opmObj.getProperties();

        String deviceName = opmObj.getName();

        // WMI inventory takes precedence over SNMP. A device with neither gets no inventory
        // collection.
        boolean isWMIPassedDevice = CredentialsUtil.getInstance().isWMIPassedDevice(deviceName);

        if (isWMIPassedDevice) {
            InventoryCollection.getInstance().performInventoryCollectionUsingWMI(deviceName, opmObj.getRamSize(), opmObj.getHardDiskSize());
        } else if (opmObj.getIsSNMP()) {
            InventoryCollection.getInstance().performInventoryCollection(opmObj);
        }

        //Add poll
        PollAPI pApi = (PollAPI) NmsUtil.getAPI("PollAPI");
        // Without PollAPI the method returns early, which also skips the serial-number update
        // below.
        if (pApi == null) {
            return;
        }

        try {
            Vector pds = pApi.getPollsForAgent(objName);
            // Only a device with exactly one poll, whose name starts with stat and ends with that
            // suffix, has it removed and its polls rebuilt through addPolledDataForMO.
            if (pds.size() == 1)
            {
                String pdName = (String) pds.elementAt(0);

                if (pdName.startsWith("stat") && pdName.endsWith("2.2.1.16")) {
                    pApi.removePoll(pApi.getPolledData(pdName), false);
                    pApi.addPolledDataForMO(opmObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            HashMap fieldAliasNames = OpManagerServerUtil.fieldAlaisNames;
            ArrayList virtualType = VirtualizationUtil.getExcludedVTypetoFetchSerialNumber();

            // The serial number is fetched over WMI only for WMI devices whose custom field check
            // allows it and whose virtual type is not excluded. The field alias map supplies the
            // column name for SerialNumber.
            boolean isItUpdateSerialNumber = CustomFieldsDBUtil.getInstance().isItUpdateSerialNumber(objName, "customfieldsfordevices", (String) fieldAliasNames.get("SerialNumber"));
            if (opmObj != null && isWMIPassedDevice && isItUpdateSerialNumber && !virtualType.contains(opmObj.getVirtualType())) {
                APIUtil.getInstance().updateSerialNumberusingWMI(opmObj, objName, fieldAliasNames);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(4, "Exception occured while getting serialNumber for WMI protocol for the device " + objName, ex);
        }
    }

    /**
     * A failed lookup is logged and rethrown and leaves the cache null, so the next call tries
     * again.
     */
    public TopoSessionBean getTopoSession() throws ModuleNotInitializedException {
        if (DiscoverySettingsApi.topoSession == null) {
            try {
                DiscoverySettingsApi.topoSession = TopoFE.getTopoSession();
            } catch (ModuleNotInitializedException mne) {
                NmsLogMgr.TOPOERR.fail(NmsUtil.GetString("Exception while getting the reference to TopoSessionBean in TopoOperations"), mne);
                throw mne;
            }
        }
        return DiscoverySettingsApi.topoSession;
    }

}
