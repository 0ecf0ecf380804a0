/*
 * Builds XML reports of monitored devices, their interfaces and their current alarms from the
 * relational store and the topology API, and can post such a report to a remote servlet over HTTP.
 * Query helpers (getAllMOs, getAllMONames, the two interface queries, getAlarmMessage) fill one
 * java.util.Properties per device or interface under fixed keys such as name, healthStatus,
 * message and Link. The detail methods then add alarm links, addresses, an intfHash of interface
 * Properties keyed by ifIndex and an attrInfo table. generateDeviceXMLOutput and
 * getXMLFileforAllDevices turn those Properties into a Devices root with Device, Link, Alarm,
 * Interface and Attr children, and saveDocument serializes the result. Most failures are printed
 * and swallowed, so callers get empty, partial or null results rather than exceptions, and the
 * class keeps no instance state, so its methods can be called in any order.
 */
package com.adventnet.me.opmanager.server.apminteg;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.util.ConcurrentHttpClient;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerPasswordDecoder;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.utils.server.SAXErrorHandler;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureServerUtilsFE;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is used to get the data about the particular device and its interface from opManager database.
 */
public class OpManagerDeviceDetails {

    /**
     * Type value, compared case-insensitively, that marks probe-based objects. Such objects are
     * fetched from the topology API without the OpManagerObject cast, are described from probe
     * properties instead of device columns, and get no interface data in the all-devices report.
     */
    private static final String IPSLAMONITOR = "IPSLAMonitor";

    /**
     * Creates an empty, non-validating DOM whose root element is named rootName. On any parser or
     * configuration failure the stack trace is printed and null is returned, so callers receive
     * null instead of an exception.
     */
    private Document createDocument(String rootName) {
        Document doc = null;
        try {
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            dbfactory.setValidating(false);
            DocumentBuilder builder = dbfactory.newDocumentBuilder();
            builder.setErrorHandler(new SAXErrorHandler());
            DOMImplementation impl = builder.getDOMImplementation();
            doc = impl.createDocument(null, rootName, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return doc;
    }

    /**
     * Serializes the tree under the document element to out, indented, with ISO-8859-1 declared as
     * the output encoding. Errors are printed, and the stream may then hold partial output. The
     * stream is neither flushed nor closed here, so the caller keeps ownership of it and must
     * close it.
     */
    private void saveDocument(Document doc, OutputStream out) {
        try {
            doc.getDoctype();
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            DOMSource domSource = new DOMSource(doc.getDocumentElement());
            StreamResult result = new StreamResult(out);
            trans.transform(domSource, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a one-element document, an Error element whose only child is the message text,
     * through saveDocument so the error output uses the same indentation and encoding as the
     * normal reports. Exceptions are printed and logged, and out may then be left empty.
     */
    public void sendErrorResponse(String errorMsg, OutputStream out) {
        try {
            DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
            builder.setErrorHandler(new SAXErrorHandler());
            Document doc = null;
            doc = builder.newDocument();
            Element rootElement = doc.createElement("Error");
            Node node = doc.createTextNode(errorMsg);
            rootElement.appendChild(node);
            doc.appendChild(rootElement);
            if (doc != null) {
                saveDocument(doc, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            OpManagerLogger.printLog(4,"Inside OpManagerDeviceDetails - sendErrorResponse - Error occured :: " + e.getMessage()); 
        }
    }

    /**
     * The timeVal argument is only logged, because getDeviceDetails ignores its argument and reads
     * every object. When no objects exist, getDeviceDetails returns null, generateDeviceXMLOutput
     * then returns null, and nothing at all is written to out.
     */
    public void generateXMLFile(OutputStream out, String timeVal) {
        OpManagerLogger.printLog(4,"IT360DEBUG **** generateXMLFile  * timeVal : "+timeVal);
        Vector vec = getDeviceDetails(timeVal);
        Document doc = generateDeviceXMLOutput(vec);
        if (doc != null) {
            saveDocument(doc, out);
        }
    }

    /**
     * category limits which devices get interface rows: All, a single category, or a
     * comma-separated list. timeVal is All or a number of minutes, as handled in
     * getDeviceAndIntfDetails. A non-numeric timeVal fails there and yields an empty vector, so an
     * empty Devices element is written.
     */
    public void generateXMLFileWithIntf(OutputStream out, String category, String timeVal) {
        OpManagerLogger.printLog(4,"IT360DEBUG **** generateXMLFileWithIntf * category : "+category+" * timeVal : "+timeVal);
        try {

            Vector vec = getDeviceAndIntfDetails(category, timeVal);
            Document doc = generateDeviceXMLOutput(vec);
            if (doc != null) {
                saveDocument(doc, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the full report in one pass. getAllMOs supplies one Properties per object name,
     * getAllInterfaceDataForConsole supplies every device's interfaces keyed by parent device
     * name, and getDeviceDetailsProps turns each row into output keys. userName drives the
     * customer filtering in both queries, and hasAlarmPerm decides whether Alarm children and
     * interface alarm links are written. If no objects come back, nothing at all is written to
     * out, not even an empty Devices element.
     */
    public void getXMLFileforAllDevices(OutputStream out, String category, String timeVal, String userName, Boolean hasAlarmPerm) {
        
        OpManagerLogger.printLog(4,"Inside OpManagerDeviceDetails - Going to generate xml file for user :: "+userName);
        Hashtable moHash = null;
        try {
            // getAllMOs only supports the category All and returns an empty table for any other
            // value, which makes this method return without output.
            moHash = getAllMOs(null, category, userName);
            if (moHash == null || moHash.isEmpty()) {
                return;
            }
            // Fetched once for all devices, so the loop below needs no query per device. The map's
            // keys are parent node names, which are matched against each object's name.
            HashMap deviceVsInterfaceMap = getAllInterfaceDataForConsole(userName);
            DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
            builder.setErrorHandler(new SAXErrorHandler());
            Document doc = null;
            doc = builder.newDocument();
            Element rootElement = doc.createElement("Devices");
            Enumeration en = moHash.keys();
            while (en.hasMoreElements()) {
                String managedObjectName = (String) en.nextElement();
                Properties props = (Properties) moHash.get(managedObjectName);
                // getDeviceDetailsProps returns null only for probe objects. The type check below
                // keeps the put from running on such a null, and the later null test then skips
                // the object.
                Properties deviceProps = getDeviceDetailsProps(props);
                String moType = props.getProperty("type");
                String name = props.getProperty("name");
                // Only non-probe objects get interfaces. An object with no entry in the interface
                // map keeps no intfHash key and produces no Interface children.
                if (!moType.equalsIgnoreCase(IPSLAMONITOR) && deviceVsInterfaceMap.get(name) != null) {
                    deviceProps.put("intfHash", deviceVsInterfaceMap.get(name));
                }
                if (deviceProps != null) {
                    Element e = doc.createElement("Device");
                    // ipAddress is written before the key loop. The loop writes it again from the
                    // same key, so the attribute value does not change.
                    if (deviceProps.getProperty("ipAddress") != null) {
                        e.setAttribute("ipAddress", deviceProps.getProperty("ipAddress"));
                    }
                    Enumeration en1 = deviceProps.keys();
                    while (en1.hasMoreElements()) {
                        String attrib = (String) en1.nextElement();
                        // Link becomes a child element with text content rather than an attribute.
                        // The keys excluded in the else branch are either written inside the Alarm
                        // element below or hold Hashtables, for which getProperty returns null.
                        if (attrib.equals("Link")) {
                            Element e1 = doc.createElement("Link");
                            Node n = doc.createTextNode((String) deviceProps.getProperty("Link"));
                            e1.appendChild(n);
                            e.appendChild(e1);
                        } else if (!attrib.equals("alarmLink") && !attrib.equals("assignedTo") && !attrib.equals("sourceIntf") && !attrib.equals("intfHash") && !attrib.equals("attrInfo")) {
                            
                            // Every remaining key becomes an attribute of the same name, so any
                            // string property added upstream appears in the output without changes
                            // here.
                            e.setAttribute(attrib, deviceProps.getProperty(attrib));
                        }
                    }
                    // An Alarm child is written only when an alarm link was set upstream and the
                    // caller may see alarms. The assignee and source interface are optional
                    // attributes on it.
                    if (deviceProps.getProperty("alarmLink") != null && hasAlarmPerm) {
                        Element e2 = doc.createElement("Alarm");
                        e2.setAttribute("link", deviceProps.getProperty("alarmLink"));
                        String assignedTo = deviceProps.getProperty("assignedTo");
                        if (assignedTo != null) {
                            e2.setAttribute("assignedto", assignedTo);
                        }
                        String sourceIntf = deviceProps.getProperty("sourceIntf");
                        if (sourceIntf != null) {
                            e2.setAttribute("sourceIntf", sourceIntf);
                        }
                        e.appendChild(e2);
                    }
                    Hashtable intfHash = (Hashtable) deviceProps.get("intfHash");
                    // Interface elements follow the Hashtable's iteration order, not ifIndex
                    // order, even though the query sorted its rows by IFINDEX.
                    if (intfHash != null && !intfHash.isEmpty()) {
                        Enumeration en11 = intfHash.elements();
                        while (en11.hasMoreElements()) {
                            Element e3 = doc.createElement("Interface");
                            Properties intfProps = (Properties) en11.nextElement();
                            e3.setAttribute("name", intfProps.getProperty("name"));
                            e3.setAttribute("displayName", intfProps.getProperty("displayName"));
                            e3.setAttribute("ifDesc", intfProps.getProperty("ifDesc"));
                            e3.setAttribute("ifIndex", intfProps.getProperty("ifIndex"));
                            e3.setAttribute("inSpeed", intfProps.getProperty("inSpeed"));
                            e3.setAttribute("outSpeed", intfProps.getProperty("outSpeed"));
                            e3.setAttribute("availabilityStatus", intfProps.getProperty("state"));
                            e3.setAttribute("healthStatus", intfProps.getProperty("status"));
                            e3.setAttribute("message", intfProps.getProperty("message"));
                            // The interface page link is built from the raw interface name, with
                            // no URL encoding.
                            e3.setAttribute("link", "devices/intfdata.do?interfacename=" + intfProps.getProperty("name"));

                            String entity = intfProps.getProperty("Entity");
                           
                            // Entity is present only when the interface query joined an alert row.
                            // An empty string is treated as absent, and the link also requires
                            // alarm permission.
                            if (entity != null && !entity.equals("") && hasAlarmPerm) {
                                String intfAlarmLink = "fault/AlarmActions.do?methodCall=alarmProperties&entity=" + entity;
                                e3.setAttribute("IntfAlarmLink", intfAlarmLink);
                            }
                            e.appendChild(e3);
                        }
                    }
                    // attrInfo maps attribute names to Properties holding unit and displayName.
                    // Each entry becomes an Attr child in the table's iteration order.
                    Hashtable attrDetails = (Hashtable) deviceProps.get("attrInfo");
                    if (attrDetails != null && !attrDetails.isEmpty()) {
                        Enumeration en2 = attrDetails.keys();
                        while (en2.hasMoreElements()) {
                            Element e4 = doc.createElement("Attr");
                            String attrName = (String) en2.nextElement();
                            Properties attrProps = (Properties) attrDetails.get(attrName);
                            String unit = attrProps.getProperty("unit");
                            String displayName = attrProps.getProperty("displayName");
                            e4.setAttribute("name", attrName);
                            e4.setAttribute("unit", unit);
                            e4.setAttribute("displayName", displayName);
                            e.appendChild(e4);
                        }
                    }
                    rootElement.appendChild(e);
                }
            }
            // The root is attached only after every Device child has been built. An exception in
            // the loop is caught below before saveDocument runs, so a failure leaves out with no
            // output at all.
            doc.appendChild(rootElement);
            if (doc != null) {
                saveDocument(doc, out);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(4,"Exception while getting device and interface details:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Probe objects are fetched through the topology API as a plain ManagedObject. Every other
     * type goes through getMO, which casts to OpManagerObject and returns null on any failure.
     * props must hold a type entry, otherwise the comparison throws a NullPointerException.
     */
    public ManagedObject getManagedObject(String managedObjectName, Properties props) {
        String type = props.getProperty("type");
        ManagedObject obj = null;
        if (type.equalsIgnoreCase(IPSLAMONITOR)) {
            TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            try {
                obj = api.getByName(managedObjectName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            obj = getMO(managedObjectName);
        }
        return obj;
    }

    /**
     * Converts one row from getAllMOs into the key set the report uses. A probe object's category,
     * type and link come from its monitor name, and its ipAddress stays empty. Any other object
     * keeps its own category, type and address and links to its snapshot page. Returns null when a
     * probe has no stored properties or no source name.
     */
    public Properties getDeviceDetailsProps(Properties props) {
        APMIntegTopoObserver topo = APMIntegTopoObserver.getInstance();
        // A fresh instance is passed to the observer's alarm handling. The class holds no state,
        // so any instance behaves the same there.
        OpManagerDeviceDetails opmDev = new OpManagerDeviceDetails();
        Properties deviceProps = new Properties();
        String name = props.getProperty("name");
        String displayName = props.getProperty("displayName");
        String moType = props.getProperty("type");
        String moCategory = props.getProperty("category");
        String moIpaddress = props.getProperty("ipaddress");
        String state = props.getProperty("availabilityStatus");
        String status = props.getProperty("healthStatus");
        String dependent = props.getProperty("dependent");
        String category = "";
        String type = "";
        String ipAddress = "";
        String link = "";
        deviceProps.setProperty("name", name);
        deviceProps.setProperty("displayName", displayName);
        if (moType.equalsIgnoreCase(IPSLAMONITOR)) {
            String moName = name;
            // The probe id is the part of the name after the first underscore. For example,
            // Probe_42 gives 42. A name without an underscore is parsed whole, and a non-numeric
            // id throws NumberFormatException out of this method.
            long probeId = Long.parseLong(moName.substring(moName.indexOf("_") + 1));
            Properties ipSLAProps = topo.getIPSLAProps(probeId);
            if (ipSLAProps == null || ipSLAProps.isEmpty()) {
                OpManagerLogger.printLog(4,"ipslaprops is empty for the ipsla " + moName + " Probable Reason : It might be of type echo path (or) some exception");
                return null;
            }
            String sourceName = ipSLAProps.getProperty("SOURCENAME");
            if (sourceName == null) {
                OpManagerLogger.printLog(4,"SOURCENAME is null for the ipsla " + moName);
                return null;
            } else {
                deviceProps.setProperty("sourceName", sourceName);
            }
            // When the monitor name is unknown, category, type and link stay empty strings rather
            // than null.
            String ipslaMonName = topo.getIPSLAMonitorName(probeId);
            if (ipslaMonName != null) {
                category = ipslaMonName;
                type = ipslaMonName;
                link = "devices/ipslaProbeDetails.do?operation=snapshot&probeId=" + probeId;
            }
        } else {
            category = moCategory;
            type = moType;
            ipAddress = moIpaddress;
            link = "devices/objectdetails.do?name=" + name + "&requestid=SNAPSHOT";
        }
        deviceProps.setProperty("type", type);
        deviceProps.setProperty("category", category);
        deviceProps.setProperty("availabilityStatus", state);
        deviceProps.setProperty("healthStatus", status);
        String message = props.getProperty("message");
        deviceProps.setProperty("message", message);
        deviceProps.setProperty("ipAddress", ipAddress);
        deviceProps.setProperty("Link", link);
        Hashtable devTypeAttr = null;
        // Probe objects take their threshold attributes from the probe threshold table. Other
        // objects take them from the device package, keyed by the type worked out above.
        if (props.getProperty("type").equalsIgnoreCase(IPSLAMONITOR)) {
            devTypeAttr = getIPSLAAttributeDetails();
        } else {
            devTypeAttr = DevicePackageHandler.getInstance().getDevTypeVsAttrDetails(type);
        }
        OpManagerLogger.printLog(4,"[OPM-ALARM] Collected AttrDetailss " + devTypeAttr);
        // Stored with put because the value is a Hashtable. The XML builders read it back with get
        // and leave it out of the string attributes.
        deviceProps.put("attrInfo", devTypeAttr);
        String[] moDetails = {name, displayName, moType, moCategory, dependent};
        // handleAlarmDetails receives the raw row values in this fixed order (name, displayName,
        // type, category, dependent) together with deviceProps, after every other key has been
        // set.
        topo.handleAlarmDetails(opmDev, moDetails, deviceProps);
        return deviceProps;
    }

    /**
     * Reads every row of the probe threshold table into a map from threshold variable name to a
     * Properties holding its unit and display text. A repeated variable name overwrites the
     * earlier entry. Because Properties rejects null values, a null UNIT or DISPLAYTEXT throws and
     * ends the read, and the rows gathered so far are returned.
     */
    public Hashtable getIPSLAAttributeDetails() {
        Hashtable toReturn = new Hashtable();
        String attrQuery = "select * from IpslaThresholdVariables";
        ResultSet attrResultSet = null;
        Statement stmt = null;
        try {
            stmt = NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
            attrResultSet = stmt.executeQuery(attrQuery);
            while (attrResultSet.next()) {
                Properties attrDetails = new Properties();
                attrDetails.setProperty("unit", attrResultSet.getString("UNIT"));
                attrDetails.setProperty("displayName", attrResultSet.getString("DISPLAYTEXT"));
                toReturn.put(attrResultSet.getString("THRESHOLDVAR"), attrDetails);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(4,"Exception while getting IPSLA attributes: " + e);
            e.printStackTrace();
        } finally {
            try {
                if (attrResultSet != null) {
                    attrResultSet.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
            }
        }
        return toReturn;
    }

    /**
     * The val argument is not used, and every object from getAllMONames is reported. Returns null
     * when there are no objects. When an exception stops the loop, it returns the devices
     * collected so far. Each device's own Properties from the query is changed in place and added
     * to the vector.
     */
    public Vector getDeviceDetails(String val) {
        Vector deviceVec = new Vector();
        Hashtable moHash = null;
        try {
            moHash = getAllMONames(null, "All");
            if (moHash == null || moHash.isEmpty()) {
                return null;
            }
            Enumeration en = moHash.keys();
            while (en.hasMoreElements()) {
                String nameOfTheMO = (String) en.nextElement();
                OpManagerObject obj = getMO(nameOfTheMO);
                Properties devProps = (Properties) moHash.get(nameOfTheMO);
                String lastAlarmMsg = devProps.getProperty("message");
                // The code treats healthStatus 5 as clear health. A missing or non-numeric status
                // throws here and ends the loop.
                int status = Integer.parseInt(devProps.getProperty("healthStatus"));
                String alarmLink = "";
                // getAllMONames sets message only when an alert row joined, so a null message here
                // means the device has no alert.
                if (lastAlarmMsg != null && status != 5) {
                    String entity = devProps.getProperty("entity");
                    // The entity is replaced by the attribute name that getAttrName derives from
                    // it, after the alarm link has been built from the raw entity.
                    String attrName = IT360Util.getAttrName(entity);
                    if (entity != null) {
                        alarmLink = "fault/AlarmActions.do?methodCall=alarmProperties&entity=" + entity;
                        devProps.setProperty("severity", devProps.getProperty("severity"));
                        devProps.setProperty("entity", attrName);
                    }
                    if (alarmLink != null && !alarmLink.equals("")) {
                        devProps.setProperty("alarmLink", alarmLink);
                    }
                } else {
                    lastAlarmMsg = "Health is Clear";
                }
                devProps.setProperty("message", lastAlarmMsg);
                // getMO returns null when the name is not in the topology, or when the object is
                // not an OpManagerObject. getIpAddress then throws, which ends the loop with the
                // devices gathered so far.
                String ipAddress = obj.getIpAddress();
                devProps.setProperty("ipAddress", ipAddress);
                String link = "devices/objectdetails.do?name=" + nameOfTheMO + "&requestid=SNAPSHOT";
                devProps.setProperty("Link", link);
                // When the isSPEdition flag is set, each device also gets the site id looked up by
                // its name. The key is left out when no site is found.
                if (IT360Util.isSPEdition) {
                    String siteID = null;
                    String sourceName = devProps.getProperty("name");
                    siteID = IT360Util.getSiteID(sourceName);
                    if (siteID != null) {
                        devProps.setProperty("siteID", siteID);
                    }
                }
                deviceVec.addElement(devProps);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(4,"Exception while getting device details:" + e);
            e.printStackTrace();
        }
        return deviceVec;
    }

    /**
     * Unlike getDeviceDetails, copies selected keys into a fresh Properties per device and
     * attaches interface data for devices in the requested category. val is All or a number of
     * minutes. For example, 15 at a current time of 1,000,000,000 ms gives a cutoff of
     * 1,000,000,000 − 15 × 60,000 = 999,100,000, passed as a string. getAllMONames does not use
     * that cutoff, so both branches read every object. Returns null when there are no objects.
     */
    public Vector getDeviceAndIntfDetails(String category, String val) {
        Vector deviceVec = new Vector();
        Hashtable moHash = null;
        try {
            if (val.equals("All")) {
                moHash = getAllMONames(null, category);
            } else {
                int min = (Integer.parseInt(val));
                long currTime = System.currentTimeMillis();
                // Multiplying by a long literal does the arithmetic in long, so large minute
                // counts cannot overflow int.
                long modTime = currTime - (min * 60000L);
                moHash = getAllMONames(modTime + "", category);
            }
            if (moHash == null || moHash.isEmpty()) {
                return null;
            }
            Enumeration en = moHash.keys();
            while (en.hasMoreElements()) {
                String nameOfTheMO = (String) en.nextElement();
                OpManagerObject obj = getMO(nameOfTheMO);
                Properties devHash = new Properties();
                Properties devProps = (Properties) moHash.get(nameOfTheMO);
                String type = devProps.getProperty("type");
                String lastAlarmMsg = devProps.getProperty("message");
                // The code treats a status of 5 as clear, as in getDeviceDetails. The alert fields
                // are copied only for other statuses that have an alert message.
                int status = Integer.parseInt(devProps.getProperty("healthStatus"));
                String alarmLink = "";
                if (lastAlarmMsg != null && status != 5) {
                    String entity = devProps.getProperty("entity");
                    if (entity != null) {
                        String attrName = IT360Util.getAttrName(entity);                                        
                        alarmLink = "fault/AlarmActions.do?methodCall=alarmProperties&entity=" + entity;
                        devHash.setProperty("severity", devProps.getProperty("severity"));
                        devHash.setProperty("entity", attrName);
                    }
                    if (alarmLink != null && !(alarmLink.equals(""))) {
                        devHash.setProperty("alarmLink", alarmLink);
                    }
                } else {
                    lastAlarmMsg = "Health is Clear";
                }
                devHash.setProperty("message", lastAlarmMsg);
                devHash.setProperty("name", devProps.getProperty("name"));
                devHash.setProperty("displayName", devProps.getProperty("displayName"));
                devHash.setProperty("type", type);
                devHash.setProperty("category", devProps.getProperty("category"));
                devHash.setProperty("availabilityStatus", devProps.getProperty("availabilityStatus"));
                devHash.setProperty("healthStatus", devProps.getProperty("healthStatus"));
                devHash.setProperty("ipAddress", obj.getIpAddress());
                String link = "devices/objectdetails.do?name=" + nameOfTheMO + "&requestid=SNAPSHOT&printerFriendly=true";
                devHash.put("Link", link);
                // With a comma-separated list, interfaces are fetched only when the device's
                // category equals one entry exactly. There is no trimming or case folding, so the
                // list A, B with a space does not match category B.
                if (category.indexOf(",") != -1) {
                    String[] catArr = category.split(",");
                    if (checkStrInArray(catArr, devProps.getProperty("category")) != -1) {
                        Hashtable ifData = getInterfaceDataForConsole(obj);
                        devHash.put("intfHash", ifData);
                    }
                } else if (category.equals("All") || (devProps.getProperty("category")).equals(category)) {
                    OpManagerLogger.printLog(4,"getting device and interface details:");
                    if (obj != null) {
                        Hashtable ifData = getInterfaceDataForConsole(obj);
                        devHash.put("intfHash", ifData);
                    }
                }
                if (IT360Util.isSPEdition) {
                    String siteID = null;
                    String sourceName = devProps.getProperty("name");
                    siteID = IT360Util.getSiteID(sourceName);
                    if (siteID != null) {
                        devHash.setProperty("siteID", siteID);
                    }
                }
                deviceVec.addElement(devHash);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(4,"Exception while getting device and interface details:" + e);
            e.printStackTrace();
        }
        return deviceVec;
    }

    /**
     * modTime is not used, and any category other than All returns an empty table. The UNION joins
     * ordinary devices with their alerts in one half and probe objects in the other, where TYPE is
     * reused as category and dependent is an empty string. Rows are sorted by severity ascending
     * and then alert time descending, so for a device with several alerts the first row is the
     * lowest-severity-value, newest alert.
     */
    private Hashtable getAllMOs(String modTime, String category, String userName) {
        Hashtable devHash = new Hashtable();
        ResultSet resultSet = null;
        PreparedStatement stmt = null;
        if (!category.equalsIgnoreCase("All")) {
            OpManagerLogger.printLog(1, "OpManagerDeviceDetails : Unsupported category passed");
            return devHash;
        }
        try {
            String queryToGetManagedObjects = "";
            String bvQuery1 = "";
            String bvQuery2 = "";
            boolean flag = false;
            // For customer logins, a filter string is inserted into each half of the UNION. The
            // code binds two parameters when the flag is set, so each filter must contribute
            // exactly one placeholder, in query order.
            if (userName != null && UserUtil.getInstance().isCustomerLogin(userName)) {
                bvQuery1 = APIDBUtil.getInstance().getQueryFilterIfBVUser("opm.NAME");
                bvQuery2 = APIDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME");
                flag = true;
            }
            queryToGetManagedObjects = "(select opm.NAME, mo.DISPLAYNAME, TYPE,opm.CATEGORY,STATE,STATUS, Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO, Alert.MODTIME, mo.MOID,"
                    + " opm.DEPENDENT as DEPENDENT, topo.IPADDRESS from ManagedObject mo, TopoObject topo, OpManagerObject opm left join"
                    + " Alert on Alert.SOURCE=opm.NAME" + bvQuery1 + " WHERE opm.name=mo.NAME and topo.NAME=mo.NAME ) Union (select mo.NAME, mo.DISPLAYNAME, TYPE,TYPE as"
                    + " CATEGORY,STATE,STATUS, Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO, Alert.MODTIME, mo.MOID, '' as DEPENDENT, topo.IPADDRESS from TopoObject topo, ManagedObject mo"
                    + " left join Alert on Alert.SOURCE=mo.NAME" + bvQuery2 + " WHERE mo.TYPE = 'IpSlaMonitor' and topo.NAME=mo.NAME) order by severity asc, MODTIME desc";
            stmt = ConnectionPool.getInstance().getPreparedStatement(queryToGetManagedObjects);
            if (flag) {
                stmt.setString(1, userName);
                stmt.setString(2, userName);
            }
            OpManagerLogger.printLog(4, "OpManagerDeviceDetails - getAllMOs - Query :: "+stmt.toString());
            resultSet = stmt.executeQuery();    
            while (resultSet.next()) {
                Properties devProps  = new Properties();
                String name         = resultSet.getString(1);
                devProps.setProperty("name", name);
                devProps.setProperty("displayName", resultSet.getString(2));
                devProps.setProperty("type", resultSet.getString(3));
                devProps.setProperty("category", resultSet.getString(4));
                devProps.setProperty("availabilityStatus", resultSet.getString(5));
                String status       = resultSet.getString(6);
                devProps.setProperty("healthStatus", status);
                String alarmMsg     = resultSet.getString(7);
                // A status of 5 gives a clear message whatever alert exists. With no alert row,
                // statuses 1 and 3 produce a message naming the display name, for example "Health
                // of core-sw is Critical", and every other status is reported as clear. With an
                // alert row, its severity, entity and WHO assignee are recorded and the alert text
                // becomes the message.
                if (Integer.parseInt(status) == 5) {
                    alarmMsg = "Health is clear";
                } else {
                    if (alarmMsg == null) {
                       if (Integer.parseInt(status) == 5) {
                            alarmMsg = "Health is clear";
                        } else if (Integer.parseInt(status) == 1) {
                            alarmMsg = "Health of " + resultSet.getString(2) + " is Critical";
                        } else if (Integer.parseInt(status) == 3) {
                            alarmMsg = "Health of " + resultSet.getString(2) + " is Critical";
                        } else {
                            alarmMsg = "Health is clear";
                        }
                    } else {
                        // JDBC getInt returns 0 for a null column, so a missing severity is stored
                        // as 0.
                        int severity = resultSet.getInt(8);
                        devProps.setProperty("severity", severity + "");
                        String entity = resultSet.getString(9);
                        if (entity != null) {
                            devProps.setProperty("entity", entity);
                        }
                        String assignedTo = (resultSet.getString(10));
                        if (assignedTo != null) {
                            devProps.setProperty("assignedTo", assignedTo);
                        }
                    }
                }
                devProps.setProperty("message", alarmMsg);
                devProps.setProperty("moid", resultSet.getString(12));
                // For probe rows the query selects an empty string as dependent. The dependent,
                // moid and ipaddress columns must be non-null, because Properties.setProperty
                // throws on a null value and that ends the whole read.
                devProps.setProperty("dependent", resultSet.getString(13));
                devProps.setProperty("ipaddress", resultSet.getString(14));
                // Duplicate names come from one device joined to several alerts. A later row
                // replaces the stored one only when its healthStatus differs, so when the status
                // is the same the first sorted row is kept.
                if (devHash.containsKey(name)) {
                    String prevSev = ((Properties) devHash.get(name)).getProperty("healthStatus");
                    String currSev = devProps.getProperty("healthStatus");
                    if (!prevSev.equalsIgnoreCase(currSev)) {
                        devHash.put(name, devProps);
                    }
                } else {
                    devHash.put(name, devProps);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
             } 
        }
        return devHash;
    }

    /**
     * Runs the same UNION as getAllMOs but with no user filter, address, moid or ordering, and
     * both parameters are ignored. Unlike getAllMOs, message is set only when an alert row exists,
     * which is how getDeviceDetails and getDeviceAndIntfDetails tell alerted devices apart. With
     * no ordering, the alert row kept for a device depends on the database's row order.
     */
    private Hashtable getAllMONames(String modTime, String category) {
        Hashtable devHash = new Hashtable();
        String qry = "(select opm.NAME, mo.DISPLAYNAME, TYPE,opm.CATEGORY,STATE,STATUS, Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO from ManagedObject mo, OpManagerObject opm left join Alert on Alert.SOURCE=opm.NAME WHERE opm.name=mo.NAME ) Union (select mo.NAME, mo.DISPLAYNAME, TYPE,TYPE as CATEGORY,STATE,STATUS, Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO from ManagedObject mo left join Alert on Alert.SOURCE=mo.NAME WHERE mo.TYPE = 'IpSlaMonitor')";
        ResultSet rs        = null;
        Statement stmt      = null;
        Properties devProps = null;
        try {
            stmt = NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                devProps = new Properties();
                String name = rs.getString(1);
                devProps.setProperty("name", name);
                devProps.setProperty("displayName", rs.getString(2));
                devProps.setProperty("type", rs.getString(3));
                devProps.setProperty("category", rs.getString(4));
                devProps.setProperty("availabilityStatus", rs.getString(5));
                String status = rs.getString(6);
                devProps.setProperty("healthStatus", status);
                String alarmMsg = rs.getString(7);
                if (alarmMsg == null) {
                    alarmMsg = "Health is clear";
                } else {
                    devProps.setProperty("message", alarmMsg);
                    int severity = rs.getInt(8);
                    devProps.setProperty("severity", severity + "");
                    String entity = rs.getString(9);
                    if (entity != null) {
                        devProps.setProperty("entity", entity);
                    }
                    String assignedTo = (rs.getString(10));
                    if (assignedTo != null) {
                        devProps.setProperty("assignedTo", assignedTo);
                    }
                }
                // Applies the same duplicate rule as getAllMOs: a later row replaces the stored
                // one only when its healthStatus string differs.
                if (devHash.containsKey(name)) {
                    String prevSev = ((Properties) devHash.get(name)).getProperty("healthStatus");
                    String currSev = devProps.getProperty("healthStatus");
                    if (!prevSev.equalsIgnoreCase(currSev)) {
                        devHash.put(name, devProps);
                    }
                } else {
                    devHash.put(name, devProps);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
            }
        }
        return devHash;
    }

    /**
     * Looks the name up through the topology API and casts the result to OpManagerObject. Returns
     * null when the API is unavailable, when the name is unknown, or when the lookup or the cast
     * throws, because the catch covers ClassCastException too.
     */
    private OpManagerObject getMO(String objName) {
        OpManagerObject obj = null;
        TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        try {
            if (tApi != null) {
                if ((obj = (OpManagerObject) tApi.getByName(objName)) == null) {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    /**
     * Returns the index of the first element equal to s, or -1 when arr is null or nothing
     * matches. A null s matches nothing, and a null element throws.
     */
    public int checkStrInArray(String[] arr, String s) {
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].equals(s)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Fetches every interface of the device, because a null name leaves out the interface-name
     * condition.
     */
    public Hashtable getInterfaceDataForConsole(OpManagerObject opmObj) {
        return getInterfaceDataForConsole(opmObj, null);
    }

    /**
     * Builds one query that joins each SNMP interface to its managed object, its address row with
     * the parent node, the device's interface alerts, the IntfStats polled data and the raw
     * collection table. Only samples collected at or after the poll's last time value are joined.
     * The results are keyed by ifIndex. Rows are ordered by IFINDEX and then alert time, so a
     * later row replaces an earlier one and the newest alert for an index is the one kept.
     */
    public Hashtable getInterfaceDataForConsole(OpManagerObject opmObj, String infName) {
        String table = null;
        String pdName = "IntfStats";
        Hashtable toRetHash = new Hashtable();

        ResultSet rs = null;
        PreparedStatement stmt = null;
        opmObj.getMoID();

        table = IntfDataTableHandler.getInstance().getIfHCRaw();

        String dbType = PureServerUtils.getDatabaseName();
        String timeClause = "";
        String joinClause = "";
        String infNameCondn = "";

        // The extra condition becomes a second placeholder, which is bound only when a time clause
        // was built.
        if(infName!=null) {
            infNameCondn = " AND si.NAME=?";
        }

        if(dbType.equals("MYSQL")) {
            joinClause = " LEFT JOIN Alert on (Alert.SOURCE=ipa.PARENTNODE AND (Alert.ALARMCODE = concat('IF-DOWN_',IFINDEX) OR Alert.ALARMCODE = concat('IF_UTIL_DOWN_',MOID) OR Alert.ALARMCODE= concat('IF_ERROR_DOWN_',MOID) OR Alert.ALARMCODE = concat('IF_DISCARD_DOWN_',MOID)))";
            // Each time clause closes the parenthesis opened by the ON clause of the
            // collection-table join, so that closing bracket must stay at its front. Poll times
            // are epoch milliseconds, divided by 1000 to get seconds. For example, 90,000 ms
            // becomes 90 s.
            timeClause = " and comm.COLLECTIONTIME >= from_unixtime(pd.LASTTIMEVALUE/1000)) where ipa.PARENTNODE=?"+infNameCondn+" order by IFINDEX, Alert.MODTIME";
        } else if(dbType.equals("MSSQL")) {
            joinClause = " LEFT JOIN Alert on (Alert.SOURCE=ipa.PARENTNODE AND (Alert.ALARMCODE = 'IF-DOWN_'+cast(IFINDEX as varchar) OR Alert.ALARMCODE = 'IF_UTIL_DOWN_'+cast(MOID as varchar) OR Alert.ALARMCODE= 'IF_ERROR_DOWN_'+cast(MOID as varchar) OR Alert.ALARMCODE = 'IF_DISCARD_DOWN_'+cast(MOID as varchar)))";
            // Adds the seconds to the epoch start and then shifts the result by the gap between
            // local and UTC time, so the bound is compared in local time.
            timeClause = " and comm.COLLECTIONTIME >= DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,((pd.LASTTIMEVALUE)/1000),'1970-01-01'))) where ipa.PARENTNODE=?"+infNameCondn+" order by IFINDEX, Alert.MODTIME";
        } else if(dbType.equals("POSTGRESQL")) {
            joinClause = " LEFT JOIN Alert on (Alert.SOURCE=ipa.PARENTNODE AND (Alert.ALARMCODE = concat('IF-DOWN_',IFINDEX) OR Alert.ALARMCODE = concat('IF_UTIL_DOWN_',MOID) OR Alert.ALARMCODE= concat('IF_ERROR_DOWN_',MOID) OR Alert.ALARMCODE = concat('IF_DISCARD_DOWN_',MOID)))";
            // Same millisecond-to-second conversion as the MySQL form, through to_timestamp.
            timeClause = " and comm.COLLECTIONTIME >= to_timestamp(pd.LASTTIMEVALUE/1000)) where ipa.PARENTNODE=?"+infNameCondn+" order by IFINDEX, Alert.MODTIME";
        }

        // The polled-data name is fixed to IntfStats. The raw table name from IntfDataTableHandler
        // is joined into the text as is. The collection join is a left join, so interfaces with a
        // LASTTIMEVALUE of 0 still appear, with no sample columns.
        String query = "select IFINDEX, IFDESCR, IFSPEEDIN, IFSPEEDOUT, si.NAME, mo.DISPLAYNAME,STATUS, Alert.MMESSAGE, Alert.ENTITY, STATE from SnmpInterface si "
                        + "INNER JOIN ManagedObject mo ON si.NAME=mo.NAME INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME "+joinClause+" LEFT JOIN"
                        + " PolledData pd ON si.NAME=pd.PARENTOBJ and pd.NAME='"+pdName+"' LEFT JOIN "+table+" comm ON (comm.ID=mo.MOID and "
                        + "pd.LASTTIMEVALUE!=0"+timeClause;

        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            // the device and interface name parameters are only part of the query when a time clause was built
            if (!timeClause.equals("")) {
                stmt.setString(1, opmObj.getName());
                if (infName != null) {
                    stmt.setString(2, infName);
                }
            }
            rs = stmt.executeQuery();
            while(rs.next()) {
                Properties rowData = new Properties();
                String ifIndex = rs.getString(1); //No I18N
                rowData.setProperty("ifIndex", ifIndex); //No I18N
                String ifDesc = rs.getString(2);
                rowData.setProperty("ifDesc", ifDesc);
                // Keeps the full description and also a shortened copy produced by trimName with a
                // length of 12.
                rowData.setProperty("ifDescTrim", OpManagerDBUtil.getInstance().trimName(ifDesc, 12));
                long inSpeed = rs.getLong(3);
                long outSpeed= rs.getLong(4);
                rowData.setProperty("inSpeed", OpManagerUtil.getInstance().formatIfSpeed((double)inSpeed));
                rowData.setProperty("outSpeed",OpManagerUtil.getInstance().formatIfSpeed((double)outSpeed));
                rowData.setProperty("name", rs.getString(5));
                String displayName = rs.getString(6);
                rowData.setProperty("displayName", displayName);
                int status = rs.getInt(7);
                rowData.setProperty("status", status + "");
                String alarmMsg = rs.getString(8);
                String intfDisplayName = OpManagerDBUtil.getInstance().getDisplayName(displayName);
                // The dependent comes from the device's own properties and is used only in the
                // message for interface state 3.
                String dependent = opmObj.getProperties().getProperty("dependent");
                String depName = OpManagerDBUtil.getInstance().getDisplayName(dependent);
                // With no joined alert, the interface state picks the message. State 6 names the
                // parent device as down, state 3 names the dependent device as unavailable, and
                // any other state is clear. For example, state 6 on interface eth0 of device
                // core-sw gives "eth0 - Parent device core-sw is down", with display names taken
                // from getDisplayName.
                if (alarmMsg == null) {
                    if (rs.getInt(10) == 6) {
                        alarmMsg = intfDisplayName + " - Parent device "+OpManagerDBUtil.getInstance().getDisplayName(opmObj.getName())+" is down";
                    } else if (rs.getInt(10) == 3) {
                        alarmMsg = intfDisplayName + " - Dependent device " + depName + " is unavailable";
                    } else {
                        alarmMsg = "Health is clear";
                    }
                } 
                rowData.setProperty("message", alarmMsg);
                String entity = rs.getString(9);
                if (entity != null) {
                    rowData.setProperty("Entity", entity);
                }
                rowData.setProperty("state", rs.getInt(10) + "");                                        
                // Keyed by ifIndex, so rows repeated for the same interface collapse into one
                // entry, and the last row read wins.
                toRetHash.put(ifIndex, rowData);
            }
        }catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Closes both the result set and the statement, whether the query succeeded or failed.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return toRetHash;
    }
    
    /**
     * Runs the interface query for all devices at once, with the parent's display name and
     * dependent joined in and the customer filter applied to the parent node. Rows are grouped
     * into a map from parent device name to a Hashtable of interface Properties keyed by ifIndex.
     * Only MSSQL and PostgreSQL get a time clause and an alert clause here.
     */
    private HashMap getAllInterfaceDataForConsole(String userName) {
        HashMap devInfMap = new HashMap();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String pdName = "IntfStats";
        String table = IntfDataTableHandler.getInstance().getIfHCRaw();
        String dbType = PureServerUtils.getDatabaseName();
        String bvQuery = "";
        boolean flag = false;
        try {
            if (userName != null && UserUtil.getInstance().isCustomerLogin(userName)){
                bvQuery = APIDBUtil.getInstance().getQueryFilterIfBVUser("ipa.PARENTNODE");
                flag = true;
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }

        String timeClause = "";
        String joinClause = "";
        if (dbType.equals("MSSQL")) {
            joinClause = " LEFT JOIN Alert on (Alert.SOURCE=ipa.PARENTNODE AND (Alert.ALARMCODE = 'IF-DOWN_'+cast(IFINDEX as varchar) OR Alert.ALARMCODE = 'IF_UTIL_DOWN_'+cast(mo.MOID as varchar) OR Alert.ALARMCODE= 'IF_ERROR_DOWN_'+cast(mo.MOID as varchar) OR Alert.ALARMCODE = 'IF_DISCARD_DOWN_'+cast(mo.MOID as varchar)))";
            // The customer filter sits between the closing of the collection join and the WHERE
            // clause. Its single placeholder is bound to userName below.
            timeClause = " and comm.COLLECTIONTIME >= DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,((pd.LASTTIMEVALUE)/1000),'1970-01-01')))" + bvQuery + " where ipa.NAME = si.NAME order by IFINDEX, Alert.MODTIME";
        } else if (dbType.equals("POSTGRESQL")) {
            joinClause = " LEFT JOIN Alert on (Alert.SOURCE=ipa.PARENTNODE AND (Alert.ALARMCODE = concat('IF-DOWN_',IFINDEX) OR Alert.ALARMCODE = concat('IF_UTIL_DOWN_',mo.MOID) OR Alert.ALARMCODE= concat('IF_ERROR_DOWN_',mo.MOID) OR Alert.ALARMCODE = concat('IF_DISCARD_DOWN_',mo.MOID)))";
           // Uses the same millisecond-to-second conversion as in getInterfaceDataForConsole. The
           // WHERE clause ties each address row to its own interface.
           timeClause = " and comm.COLLECTIONTIME >= to_timestamp(pd.LASTTIMEVALUE/1000))" + bvQuery + " where ipa.NAME = si.NAME order by IFINDEX, Alert.MODTIME";
        }
        
        // Returns 13 columns. Column 13 is the interface state, which is read twice below, and
        // columns 8 to 10 describe the parent device.
        String query = "select IFINDEX, IFDESCR, IFSPEEDIN, IFSPEEDOUT, si.NAME, mo.DISPLAYNAME, mo.STATUS, ipa.PARENTNODE, mop.DISPLAYNAME AS" 
                + " PARENTDISPLAYNAME, oo.DEPENDENT AS PARENTSDEPENDENT, Alert.MMESSAGE, Alert.ENTITY, mo.STATE from SnmpInterface si INNER JOIN" 
                + " ManagedObject mo ON si.NAME=mo.NAME INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME INNER JOIN ManagedObject mop ON" 
                + " ipa.PARENTNODE=mop.NAME INNER JOIN OpManagerObject oo ON ipa.PARENTNODE=oo.NAME "+joinClause+" LEFT JOIN"
                + " PolledData pd ON si.NAME=pd.PARENTOBJ and pd.NAME='"+pdName+"' LEFT JOIN "+table+" comm ON (comm.ID=mo.MOID and "
                + "pd.LASTTIMEVALUE!=0"+timeClause;
        
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            if (flag) {
                stmt.setString(1, userName);
            }
            OpManagerLogger.printLog(4,"OpManagerDeviceDetails - getAllInterfaceDataForConsole - Query  :: "+stmt.toString());
            rs = stmt.executeQuery();
            while(rs.next()) {
                // A new Hashtable is made for every row but is replaced by the stored one when the
                // parent already has interfaces. Each parent therefore ends with one table holding
                // all its interfaces, and a repeated ifIndex overwrites the earlier entry.
                Hashtable toRetHash = new Hashtable();
                Properties rowData = new Properties();
                String ifIndex = rs.getString(1);
                rowData.setProperty("ifIndex", ifIndex);
                String ifDesc = rs.getString(2);
                rowData.setProperty("ifDesc", ifDesc);
                rowData.setProperty("ifDescTrim", OpManagerDBUtil.getInstance().trimName(ifDesc, 12));
                long inSpeed = rs.getLong(3);
                long outSpeed= rs.getLong(4);
                rowData.setProperty("inSpeed", OpManagerUtil.getInstance().formatIfSpeed((double)inSpeed));
                rowData.setProperty("outSpeed",OpManagerUtil.getInstance().formatIfSpeed((double)outSpeed));
                rowData.setProperty("name", rs.getString(5));
                String displayName = rs.getString(6);
                rowData.setProperty("displayName", displayName);
                int status = rs.getInt(7);
                rowData.setProperty("status", status + "");
                String parentName = rs.getString(8);
                String parentDisplayName = rs.getString(9);
                String dependent = rs.getString(10);
                String alarmMsg = rs.getString(11);
                if (alarmMsg == null) {
                    // As in getInterfaceDataForConsole, state 6 blames the parent device and state
                    // 3 the dependent device. Here the parent name comes from the query, and the
                    // dependent's display name comes from the device cache.
                    if (rs.getInt(13) == 6) {
                        alarmMsg = displayName+" - Parent device " + parentDisplayName + " is down";                                                
                    } else if (rs.getInt(13) == 3) {
                        String depName=null;
                        DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(dependent);
                        if( devCache != null)
                        {
                        depName = devCache.getDisplayName();
                        }

                        alarmMsg = displayName + " - Dependent device " + depName + " is unavailable";
                    } else {
                        alarmMsg = "Health is clear";
                    }
                } 
                rowData.setProperty("message", alarmMsg);
                String entity = rs.getString(12);
                if (entity != null) {
                    rowData.setProperty("Entity", entity);
                }
                rowData.setProperty("state", rs.getInt(13) + "");
                // Groups rows by parent node name, so devInfMap ends with one entry per device
                // that has interfaces.
                if (devInfMap.get(parentName) != null) {
                    toRetHash = (Hashtable) devInfMap.get(parentName);
                }
                toRetHash.put(ifIndex, rowData);
                devInfMap.put(parentName, toRetHash);                                        
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return devInfMap;
    }

    /**
     * Wraps a single device's Properties in a one-element vector, so one device gets the same
     * Devices layout as a list.
     */
    public Document generateDeviceXMLOutput(Properties deviceProps) {
        Vector vec = new Vector();
        vec.addElement(deviceProps);
        return generateDeviceXMLOutput(vec);
    }

    /**
     * Uses the same Device element layout as getXMLFileforAllDevices, except that Alarm children
     * and interface alarm links are always written. Returns null for a null vector or when no
     * document can be created. An exception partway through leaves the Devices already appended in
     * the returned document.
     */
    public Document generateDeviceXMLOutput(Vector deviceVec) {    	
        Document doc = null;
        Element root = null;
        String rootNode = "Devices";
        // The document is created before the null check, so the null-vector case builds a document
        // and then drops it.
        doc = createDocument(rootNode);
        try {
            root = doc.getDocumentElement();
            Properties deviceProps  = null;
            if (deviceVec == null) {
                return null;
            }
            for (Enumeration enm = deviceVec.elements(); enm.hasMoreElements();) {
                deviceProps = (Properties) enm.nextElement();
                Element e = doc.createElement("Device");
                if (deviceProps.getProperty("ipAddress") != null) {
                    e.setAttribute("ipAddress", deviceProps.getProperty("ipAddress"));
                }
                for (Enumeration en = deviceProps.keys(); en.hasMoreElements();) {
                    String attrib = (String) en.nextElement();
                    if (attrib.equals("Link")) {
                        Element e1 = doc.createElement("Link");
                        Node n = doc.createTextNode((String) deviceProps.getProperty("Link"));
                        e1.appendChild(n);
                        e.appendChild(e1);
                    } else if (!attrib.equals("alarmLink") && !attrib.equals("assignedTo") && !attrib.equals("sourceIntf") && !attrib.equals("intfHash") && !attrib.equals("attrInfo")) {
                        
                        e.setAttribute(attrib, deviceProps.getProperty(attrib));
                    }
                }
                // Writes an Alarm child whenever an alarm link exists, with no permission check.
                // The assignee and source interface are optional attributes on it.
                if (deviceProps.getProperty("alarmLink") != null) {
                    Element e2 = doc.createElement("Alarm");
                    e2.setAttribute("link", deviceProps.getProperty("alarmLink"));
                    String assignedTo = deviceProps.getProperty("assignedTo");
                    if (assignedTo != null) {
                        e2.setAttribute("assignedto", assignedTo);
                    }
                    String sourceIntf = deviceProps.getProperty("sourceIntf");
                    if (sourceIntf != null) {
                        e2.setAttribute("sourceIntf", sourceIntf);
                    }
                    e.appendChild(e2);
                }
                // Interface elements carry the same attributes and links as in the all-devices
                // report. Their order follows the Hashtable's iteration order.
                Hashtable intfHash = (Hashtable) deviceProps.get("intfHash");
                if (intfHash != null && !intfHash.isEmpty()) {
                    for (Enumeration en1 = intfHash.elements(); en1.hasMoreElements();) {
                        Element e3 = doc.createElement("Interface");
                        Properties intfProps = (Properties) en1.nextElement();
                        String intfName = intfProps.getProperty("name");
                        e3.setAttribute("name", intfName);
                        e3.setAttribute("displayName", intfProps.getProperty("displayName"));
                        e3.setAttribute("ifDesc", intfProps.getProperty("ifDesc"));
                        e3.setAttribute("ifIndex", intfProps.getProperty("ifIndex"));
                        e3.setAttribute("inSpeed", intfProps.getProperty("inSpeed"));
                        e3.setAttribute("outSpeed", intfProps.getProperty("outSpeed"));
                        e3.setAttribute("availabilityStatus", intfProps.getProperty("state"));
                        e3.setAttribute("healthStatus", intfProps.getProperty("status"));
                        e3.setAttribute("message", intfProps.getProperty("message"));
                        e3.setAttribute("link", "devices/intfdata.do?interfacename=" + intfProps.getProperty("name"));
                        String entity = intfProps.getProperty("Entity");
                        if (entity != null && !entity.equals("")) {
                            String intfAlarmLink =  "fault/AlarmActions.do?methodCall=alarmProperties&entity=" + entity;                                            
                            e3.setAttribute("IntfAlarmLink", intfAlarmLink);
                        }
                        e.appendChild(e3);
                    }
                }
                Hashtable attrDetails = (Hashtable) deviceProps.get("attrInfo");
                if (attrDetails != null && !attrDetails.isEmpty()) {
                    for (Enumeration en2 = attrDetails.keys(); en2.hasMoreElements();) {
                        Element e4 = doc.createElement("Attr");
                        String attrName = (String) en2.nextElement();
                        Properties attrProps = (Properties) attrDetails.get(attrName);
                        String unit = attrProps.getProperty("unit");
                        String displayName = attrProps.getProperty("displayName");
                        e4.setAttribute("name", attrName);
                        e4.setAttribute("unit", unit);
                        e4.setAttribute("displayName", displayName);
                        e.appendChild(e4);
                    }
                }
                root.appendChild(e);
            }
            OpManagerLogger.printLog(4, "IT360DEBUG **** generateDeviceXMLOutput  * doc.toString : "+doc.toString());
        } catch (Exception e) {
            OpManagerLogger.printLog(4,"Exception while generating xml doc:" + e);
            e.printStackTrace();
        }
        OpManagerLogger.printLog(4,"[DISCOVERY-DEBUG-OpManagerDeviceDetails-generateDeviceXMLOutput] doc : " + doc);
        return doc;
    }

    /**
     * Writes one device as a Device root element. Its string properties become attributes and its
     * Link becomes a child element, while alarmLink and assignedTo are left out. No exception is
     * caught here, so a failure propagates to the caller.
     */
    public Document generateAlertXMLOutput(Properties deviceProps) {        
        Document doc = null;
        Element root = null;
        String rootNode = "Device";
        doc = createDocument(rootNode);
        root = doc.getDocumentElement();        
        for (Enumeration en = deviceProps.keys(); en.hasMoreElements();) {
            String attrib = (String) en.nextElement();
            if (attrib.equals("Link")) {
                Element e1 = doc.createElement("Link");
                Node n = doc.createTextNode((String) deviceProps.getProperty("Link"));
                e1.appendChild(n);
                root.appendChild(e1);
            } else if (!attrib.equals("alarmLink") && !attrib.equals("assignedTo")) {
                root.setAttribute(attrib, deviceProps.getProperty(attrib));
            }
        }
        return doc;
    }

    /**
     * Posts the document to a fixed servlet path on the host held in the integration settings from
     * getAPMInfo. Protocol, host and port are checked only when present, and any failed check logs
     * and returns without sending. The tree under the document element is serialized into memory
     * and sent as a text/xml body through the shared HTTP client. The response is not read, and
     * the connection is released in every case.
     */
    public void sendDeviceXMLDoc(Document doc) {
        PostMethod method = null;
        try {            
            Properties apmInfo = OpManagerUtil.getInstance().getAPMInfo();
            OpManagerLogger.printLog(4,"[DISCOVERY-DEBUG-OpManagerDeviceDetails-sendDeviceXMLDoc] apmInfo : "+apmInfo);
            // Missing or empty settings mean nothing is sent, with only the debug log line above.
            if (apmInfo != null && !apmInfo.isEmpty()) {
                String protocol = apmInfo.getProperty("protocol");
                String host = apmInfo.getProperty("host");
                String port = apmInfo.getProperty("port");
                
                if(protocol != null){
                    // Only http or https is accepted as the scheme
                    Pattern pat = Pattern.compile("^https?$");
                    Matcher m = pat.matcher(protocol);
                    if(!m.matches()){
                        OpManagerLogger.printLog(1, "Error while sending device update detail to APM!! APM Protocol :: "+protocol+" is invalid!");
                        return;
                    }
                }
                if(host != null){
                    // Host may only contain letters, digits and -._:[], and must be 1-1024 characters long
                    Pattern pat = Pattern.compile("^[\\p{L}\\p{N}\\-\\.\\_\\:\\[\\]\\,]{1,1024}$");
                    Matcher m = pat.matcher(host);
                    if(!m.matches()){
                        OpManagerLogger.printLog(1, "Error while sending device update detail to APM!! APM Hostname :: "+host+" is invalid!");
                        return;
                    }
                }
                if(port != null){
                    // The port must be numeric and between 1 and 65535. For example, 8443 passes,
                    // while 0 and 70000 are rejected.
                    if(APIUtil.getInstance().isNumber(port) && Integer.parseInt(port) <= 65535 && Integer.parseInt(port) >=1){
                    }else{
                        OpManagerLogger.printLog(1, "Error while sending device update detail to APM!! APM Port :: "+port+" is invalid!");
                        return;
                    }
                }
                StringBuffer apmUrl = new StringBuffer(apmInfo.getProperty("protocol"));
                apmUrl.append("://");
                apmUrl.append(apmInfo.getProperty("host"));
                apmUrl.append(":");
                apmUrl.append(apmInfo.getProperty("port"));
                apmUrl.append("/servlet/OPMDevicesHandlerServlet");                
                DOMSource domSource = new DOMSource(doc.getDocumentElement());
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                outStream.flush();
                StreamResult result = new StreamResult(outStream);
                TransformerFactory tf1 = TransformerFactory.newInstance();
                Transformer transformer1 = tf1.newTransformer();
                transformer1.transform(domSource, result);
                // The serialized bytes are wrapped in a stream, because the request entity reads
                // its body from an InputStream.
                InputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
                method = new PostMethod(apmUrl.toString());
                // No encoding is set on this transformer, so it uses the XML default of UTF-8,
                // which matches the charset declared in this header.
                method.setRequestHeader("Content-type", "text/xml;charset=UTF-8");
                method.setRequestEntity(new InputStreamRequestEntity(inStream, "text/xml"));
                OpManagerLogger.printLog(4,"IT360DEBUG **** apmUrl : "+apmUrl.toString());
                ConcurrentHttpClient.getHttpClient().executeMethod(method);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(4,"Exception while sending device update detail to APM:" + e);
            e.printStackTrace();
        } finally {
            if (method != null) {
                method.releaseConnection();
            }
        }
    }

    /**
     * Returns the single most significant active alert for the device: severity 5 is excluded and
     * the lowest severity value comes first. Returns null when that alert's message is null or
     * empty. Returns an empty Properties when no alert row comes back, or when the database is not
     * one of the three known ones, because the empty query then fails to prepare.
     */
    public Properties getAlarmMessage(String deviceName) {
        Properties devProps             = new Properties();
        ResultSet rs                    = null;
        PreparedStatement stmt = null;
        String qry                      = "";
        String dbType                   = PureServerUtils.getDatabaseName();
        // The Alert conditions in the WHERE clause drop devices that have no alert row, so the
        // left join yields no row in that case instead of a row of nulls.
        if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
            qry = "select Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO from OpManagerObject opm left join Alert on Alert.SOURCE=opm.NAME where opm.name=? and Alert.SEVERITY <> 5 order by Alert.SEVERITY asc, MODTIME desc limit 1";
        } else if(dbType.equals("MSSQL")) {
            qry = "select Top 1 Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO from OpManagerObject opm left join Alert on Alert.SOURCE=opm.NAME where opm.name=? and Alert.SEVERITY <> 5 order by Alert.SEVERITY asc, MODTIME";
        }
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            stmt.setString(1, deviceName);
            rs = stmt.executeQuery();    
            OpManagerLogger.printLog(4,"Inside OpManagerDeviceDetails.java -> getAlarmMessage(String)..");
            while (rs.next()) {
                String msg = rs.getString(1);
                if (msg == null || msg.equals("")) {
                    return null;
                }
                devProps.setProperty("message", msg);
                devProps.setProperty("severity", rs.getString(2));
                // Properties rejects null values, so a null entity throws here, and the caught
                // exception leaves only message and severity in the result.
                devProps.setProperty("entity", rs.getString(3));
                if (rs.getString(4) != null) {
                    devProps.setProperty("assignedTo", rs.getString(4));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(4,"Exception while getting alarm details for device:" + e);
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return devProps;
    }

    /**
     * userName and passwd arrive encrypted and are decrypted before the check. domainName is
     * passed as given, and remoteHost is passed as the hostname property. Any exception, including
     * a decryption failure, makes the result false.
     */
    public boolean checkUserNameAndPassword(String userName, String domainName, String passwd, String remoteHost) {
        boolean allow = false;
        try {
            OpManagerPasswordDecoder opmPass = new OpManagerPasswordDecoder();
            String decUserName = opmPass.decrypt(userName);
            String decPasswd = opmPass.decrypt(passwd);
            Properties userProps = new Properties();
            userProps.setProperty("hostname", remoteHost);
            allow = PureServerUtilsFE.isPasswordCorrect(decUserName, domainName, decPasswd, userProps);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allow;
    }
}
