/*
 * Collects managed devices, their SNMP interfaces and alarm details from the topology database and
 * turns them into a "Devices" XML document, which is either written to a caller's stream or posted
 * over HTTP. The query helpers getAllMOs and getAllMONames read joined ManagedObject,
 * OpManagerObject and Alert rows into a Hashtable keyed by object name, with one Properties per
 * device. The public entry points turn each entry into device Properties, optionally adding an
 * "intfHash" table of interface rows from getInterfaceDataForConsole and an "attrInfo" table of
 * attributes. They hand the collected Vector to generateDeviceXMLOutput, after which saveDocument
 * serializes the DOM or sendDeviceXMLDoc posts it. Apart from one constant, instances keep no
 * state, so separate instances behave the same.
 */
package com.adventnet.me.opmanager.server.apminteg;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.util.ConcurrentHttpClient;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerPasswordDecoder;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.utils.server.SAXErrorHandler;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureServerUtilsFE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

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
 * Stateless helper: every method works only on its arguments and on database and topology lookups.
 */
public class OpManagerDeviceDetails{
    
    /**
     * Type value that marks IPSLA monitor objects; every comparison against it uses
     * equalsIgnoreCase, so differences in letter case do not matter.
     */
    private static final String IPSLAMONITOR="IPSLAMonitor";
    
    /**
     * Uses a non-validating builder only for its DOMImplementation, creating an empty document
     * with no namespace and no doctype whose root element is rootName; returns null if parser
     * setup fails, after printing the stack trace.
     */
    private Document createDocument(String rootName){
        
        Document doc = null;
        try{
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            dbfactory.setValidating(false);
            DocumentBuilder builder = dbfactory.newDocumentBuilder();
            builder.setErrorHandler(new SAXErrorHandler());
            DOMImplementation impl = builder.getDOMImplementation();
            doc = impl.createDocument(null, rootName, null);
        }catch(Exception ex){ex.printStackTrace();}
        return doc;
    }
    
    /**
     * Serializes from the root element with indentation and an ISO-8859-1 encoding declaration;
     * errors are printed rather than thrown, so out may receive partial or no output, and the
     * stream is neither flushed nor closed here.
     */
    private void saveDocument(Document doc,OutputStream out){
        
        try{
            doc.getDoctype();
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
	    trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            DOMSource domSource = new DOMSource(doc.getDocumentElement());
            StreamResult result = new StreamResult(out);
            trans.transform(domSource,result);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * The device list comes from getDeviceDetails, whose rows carry no interface data; when that
     * returns null because no rows were found, the document is null and nothing is written to out.
     */
    public void generateXMLFile(OutputStream out,String timeVal)
    {
        OpManagerLogger.printLog(4,"IT360DEBUG **** generateXMLFile  * timeVal : "+timeVal);
        Vector vec = getDeviceDetails(timeVal);
        Document doc = generateDeviceXMLOutput(vec);
        if (doc!=null)saveDocument(doc,out);
    }
    
    /**
     * timeVal is either "All" or a whole number of minutes; a non-numeric value makes
     * getDeviceAndIntfDetails catch the parse failure and return an empty Vector, which still
     * yields an empty Devices root element, while a null Vector (no rows at all) yields no output.
     */
    public void generateXMLFileWithIntf(OutputStream out,String category, String timeVal){
        OpManagerLogger.printLog(4,"IT360DEBUG **** generateXMLFileWithIntf * category : "+category+" * timeVal : "+timeVal);
        try{
            Vector vec = getDeviceAndIntfDetails(category,timeVal);
            Document doc = generateDeviceXMLOutput(vec);
            if (doc!=null)saveDocument(doc,out);
        }catch(Exception e){e.printStackTrace();
        }
    }
    
    /**
     * Builds the document through getAllMOs, which accepts only the category "All"; any other
     * category gives an empty table and the method returns without writing anything. Each row is
     * resolved to a topology object and enriched by getDeviceDetailsProps, and rows for which that
     * returns null are left out.
     */
    public void getXMLFileforAllDevices(OutputStream out,String category,String timeVal)
    {
        Vector deviceVec = new Vector();
        Hashtable moHash = null;
        try{
            moHash = getAllMOs(null,category);
            if(moHash == null || moHash.isEmpty()){
                return;
            }
            Enumeration en = moHash.keys();
            
            while(en.hasMoreElements()){
                String managedObjectName=(String)en.nextElement();
                Properties props = (Properties)moHash.get(managedObjectName);
                // If the lookup yields null, getDeviceDetailsProps throws on it and the catch
                // below ends the whole request without writing a document.
                ManagedObject obj =getManagedObject(managedObjectName,props);
                Properties deviceProps = getDeviceDetailsProps(obj,props);
                if(deviceProps!=null){
                    deviceVec.add(deviceProps);
                }
            }
            Document doc = generateDeviceXMLOutput(deviceVec);
            if (doc!=null)saveDocument(doc,out);
        }catch(Exception e){
            OpManagerLogger.printLog(4,"Exception while getting device and interface details:"+e);
            e.printStackTrace();
        }
    }
    
    /**
     * Objects whose row type is the IPSLA monitor type are fetched straight from TopoAPI as plain
     * ManagedObjects; all others go through getMO, which casts to OpManagerObject and yields null
     * on failure. A row without a "type" property throws NullPointerException here.
     */
    public ManagedObject getManagedObject(String managedObjectName,Properties props){
        String type=props.getProperty("type");
        ManagedObject obj= null; 
        if(type.equalsIgnoreCase(OpManagerDeviceDetails.IPSLAMONITOR)){   
            // Get an instance of TopoAPI
            TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            try{                 
                obj =api.getByName(managedObjectName); 
            } catch (Exception e){
                e.printStackTrace();
            } 
        }else{
            obj =getMO(managedObjectName);
        }     
        return obj;        
    }
    
    /**
     * Builds the full Properties for one device: identity, type, category, state, status, message,
     * address, a snapshot link, an "attrInfo" Hashtable, optional siteID, alarm details added by
     * handleAlarmDetails and, for non-IPSLA objects, an "intfHash" of interfaces. Returns null for
     * an IPSLA monitor whose probe properties or source name are missing.
     */
    public Properties getDeviceDetailsProps(ManagedObject mo,Properties props){
        
        APMIntegTopoObserver topo=APMIntegTopoObserver.getInstance(); 
        // A fresh instance is passed to handleAlarmDetails; since this class holds no state it is
        // equivalent to this one.
        OpManagerDeviceDetails opmDev = new OpManagerDeviceDetails();
	Properties deviceProps = new Properties();
        String category="";
        String type ="";
        String ipAddress ="";
        String link="";
        
        deviceProps.setProperty("name",mo.getName());
        deviceProps.setProperty("displayName",mo.getDisplayName());
        
        if(mo.getType().equalsIgnoreCase(OpManagerDeviceDetails.IPSLAMONITOR)){
            String moName = mo.getName();
            // The probe ID is the text after the first underscore in the name, so "Probe_17" gives
            // indexOf 5, substring(6) and probeId 17. A name with no underscore or with more than
            // one, such as "a_b_3", does not parse, and the NumberFormatException leaves this
            // method.
            long probeId = Long.parseLong(moName.substring(moName.indexOf("_")+1));
            Properties ipSLAProps = topo.getIPSLAProps(probeId);
            if(ipSLAProps == null || ipSLAProps.isEmpty()){
                OpManagerLogger.printLog(4,"ipslaprops is empty for the ipsla "+moName+" Probable Reason : It might be of type echo path (or) some exception");
                return null;
            }
            String sourceName = ipSLAProps.getProperty("SOURCENAME");
            if(sourceName == null){
                OpManagerLogger.printLog(4,"SOURCENAME is null for the ipsla "+moName);
                return null;
            }
            deviceProps.setProperty("sourceName", sourceName);
            
            // When no monitor name is found, category, type and link stay empty strings; ipAddress
            // is left empty for every IPSLA monitor.
            String ipslaMonName = topo.getIPSLAMonitorName(probeId);
            if(ipslaMonName != null){
                category = ipslaMonName;
                type = ipslaMonName;
                link = "devices/ipslaProbeDetails.do?operation=snapshot&probeId="+probeId;
            }
        }else{
            category=((OpManagerObject) mo).getCategory(); 
            type = mo.getType();
            ipAddress = ((OpManagerObject) mo).getIpAddress();
            link = "devices/objectdetails.do?name="+mo.getName()+"&requestid=SNAPSHOT";
        } 
        deviceProps.setProperty("type",type);
        deviceProps.setProperty("category",category);
        deviceProps.setProperty("availabilityStatus", mo.getState()+"");
        int status = mo.getStatus();
        deviceProps.setProperty("healthStatus", status+"");
        // The message comes from the query row; setProperty throws NullPointerException on a null
        // value, and rows from getAllMOs set "message" in every branch.
        String message = props.getProperty("message");
        deviceProps.setProperty("message",message); 
        deviceProps.setProperty("ipAddress", ipAddress);
        deviceProps.setProperty("Link", link);

        Hashtable devTypeAttr = null;
        // IPSLA monitors take their attribute list from the IpslaThresholdVariables table; other
        // devices take it from the device package definition for their type.
        if (props.getProperty("type").equalsIgnoreCase(OpManagerDeviceDetails.IPSLAMONITOR)) {
            devTypeAttr = getIPSLAAttributeDetails();
        } else {
            devTypeAttr = DevicePackageHandler.getInstance().getDevTypeVsAttrDetails(type);
        }
        OpManagerLogger.printLog(4,"[OPM-ALARM] Collected AttrDetailss "+ devTypeAttr);
        // Stored with put because the value is a Hashtable; getProperty returns null for
        // non-String values, so generateDeviceXMLOutput reads this key with get and renders it as
        // Attr child elements.
        deviceProps.put("attrInfo", devTypeAttr);

        
        String objName = mo.getName();
        // The site is looked up by the source device's name for IPSLA monitors and by the object's
        // own name otherwise; a blank source name or a null result leaves siteID unset.
        if(IT360Util.isSPEdition){
            String siteID = null;
            if (mo.getType().equalsIgnoreCase(OpManagerDeviceDetails.IPSLAMONITOR)) {
                String sourceName = deviceProps.getProperty("sourceName");
                if (sourceName != null && !sourceName.trim().equals("")) {
                    siteID = IT360Util.getSiteID(sourceName);
                }
            } else {
                siteID = IT360Util.getSiteID(objName);
            }
            if (siteID != null) {
                deviceProps.setProperty("siteID", siteID);
            }
        } 
        topo.handleAlarmDetails(opmDev,mo, deviceProps);
	// Interface data is gathered only for non-IPSLA objects because that call needs an
	// OpManagerObject.
	if (!mo.getType().equalsIgnoreCase(OpManagerDeviceDetails.IPSLAMONITOR)) {
        	Hashtable ifData = getInterfaceDataForConsole((OpManagerObject)mo);
        	deviceProps.put("intfHash", ifData);
	}
	OpManagerLogger.printLog(4,"deviceProps: "+deviceProps); 
	return deviceProps;
    }

    /**
     * Maps each THRESHOLDVAR value to Properties holding its UNIT as "unit" and DISPLAYTEXT as
     * "displayName". Returns an empty table if the query fails; a null UNIT or DISPLAYTEXT makes
     * setProperty throw, so rows after it are skipped and the part built so far is returned.
     */
    public Hashtable getIPSLAAttributeDetails() {
	Hashtable toReturn = new Hashtable();
 	String attrQuery = "select * from IpslaThresholdVariables";
	ResultSet attrResultSet = null;
	java.sql.Statement stmt  = null;
	try {
		stmt = NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
		attrResultSet = stmt.executeQuery(attrQuery);
		while (attrResultSet.next()) {
			Properties attrDetails = new Properties();
			attrDetails.setProperty("unit",attrResultSet.getString("UNIT"));
			attrDetails.setProperty("displayName",attrResultSet.getString("DISPLAYTEXT"));
			toReturn.put(attrResultSet.getString("THRESHOLDVAR"),attrDetails);
		}
	}catch(Exception e) {
		OpManagerLogger.printLog(4,"Exception while getting IPSLA attributes: "+ e);
		e.printStackTrace();
	}finally{
            try{
                if(attrResultSet != null){
                    attrResultSet.close();
                }
                if(stmt != null){
                    stmt.close();
                }                    
            }catch(Exception e){}
        }
	return toReturn;	
    }
    

    /**
     * Returns null when getAllMONames finds no rows; otherwise it updates each row's Properties in
     * place, adding message, alarmLink, ipAddress, Link and optional siteID. An exception part way
     * through returns the devices handled up to that point.
     */
    public Vector getDeviceDetails(String val){
        Vector deviceVec = new Vector();
	Hashtable moHash = null;
        try{
            moHash = getAllMONames(null,"All");
            if(moHash == null || moHash.isEmpty()){
                return null;
            }
            Enumeration en = moHash.keys();
            while(en.hasMoreElements()){
                String nameOfTheMO=(String)en.nextElement();
                OpManagerObject obj =getMO(nameOfTheMO);
                Properties devProps = (Properties)moHash.get(nameOfTheMO);
                String lastAlarmMsg = devProps.getProperty("message");
                // A missing or non-numeric healthStatus throws here and ends the loop through the
                // catch below.
                int status = Integer.parseInt(devProps.getProperty("healthStatus"));
                String alarmLink = "";
                
                // Rows without a joined alert carry no "message", and status 5 counts as clear
                // whatever its alert, so both get "Health is Clear". For example, status 2 with
                // entity "e1" gives alarmLink
                // "fault/AlarmActions.do?methodCall=alarmProperties&entity=e1" and then "entity"
                // becomes getAttrName("e1").
                if(lastAlarmMsg != null && status != 5){
                    String entity = devProps.getProperty("entity");
                    String attrName = IT360Util.getAttrName(entity);
                    if(entity != null){
                     alarmLink = "fault/AlarmActions.do?methodCall=alarmProperties&entity="+entity;
                	 devProps.setProperty("severity", devProps.getProperty("severity"));
                	 // The link was already built from the raw entity, so replacing the property
                	 // with the attribute name changes only the displayed value.
                	 devProps.setProperty("entity", attrName);
                    }
                }else{
                    lastAlarmMsg = "Health is Clear";
                }
                if(alarmLink != null && !alarmLink.equals("")){
                    devProps.setProperty("alarmLink", alarmLink);
                }
                devProps.setProperty("message",lastAlarmMsg);
                // A null object from getMO throws here, and the catch returns only the devices
                // already added.
                String ipAddress=obj.getIpAddress();
                devProps.setProperty("ipAddress", ipAddress);
                String link = "devices/objectdetails.do?name="+nameOfTheMO+"&requestid=SNAPSHOT";
                devProps.setProperty("Link", link);
                if(IT360Util.isSPEdition){
                    String siteID = null;
                    String sourceName = devProps.getProperty("name");
                    siteID = IT360Util.getSiteID(sourceName);
                    if(siteID != null){
                        devProps.setProperty("siteID", siteID);
                    }
                }
                deviceVec.addElement(devProps);
            }
        }catch(Exception e){
            OpManagerLogger.printLog(4,"Exception while getting device details:"+e);
            e.printStackTrace();
        }
        return deviceVec;
    }
    
    /**
     * val is "All" or a count of minutes; for example "15" at current time T gives modTime T -
     * 15*60000 = T - 900000 ms, passed to getAllMONames as a decimal string.
     */
    public Vector getDeviceAndIntfDetails(String category, String val){
        Vector deviceVec = new Vector();
	Hashtable moHash = null;
        try{
            if(val.equals("All")){
                moHash = getAllMONames(null,category);
            }else{
                int min = Integer.parseInt(val);
                long currTime = System.currentTimeMillis();
                long modTime = currTime - (min*60000L);
                moHash = getAllMONames(modTime+"",category);
            }
            if(moHash == null || moHash.isEmpty()){
                return null;
            }
            Enumeration en = moHash.keys();
            while(en.hasMoreElements()){
                String nameOfTheMO=(String)en.nextElement();
                OpManagerObject obj =getMO(nameOfTheMO);
                // A new Properties is filled with chosen keys instead of reusing the row, so
                // row-only keys such as assignedTo never reach the XML.
                Properties devHash = new Properties();
                Properties devProps = (Properties)moHash.get(nameOfTheMO);
                String type = devProps.getProperty("type");
                
                String lastAlarmMsg = devProps.getProperty("message");
                int status = Integer.parseInt(devProps.getProperty("healthStatus"));
                String alarmLink = "";
                // Same message rule as getDeviceDetails, except that severity and the attribute
                // name are copied only when the alert has an entity.
                if(lastAlarmMsg != null && status != 5){
                    String entity = devProps.getProperty("entity");
                    if(entity != null){
                        String attrName = IT360Util.getAttrName(entity);
                        alarmLink = "fault/AlarmActions.do?methodCall=alarmProperties&entity="+entity;
                        devHash.setProperty("severity",devProps.getProperty("severity"));
                        devHash.setProperty("entity",attrName);
                    }
                }else{
                    lastAlarmMsg = "Health is Clear";
                }
                if(alarmLink != null && !alarmLink.equals("")){
                    devHash.setProperty("alarmLink", alarmLink);
                }
                devHash.setProperty("message",lastAlarmMsg);
                devHash.setProperty("name", devProps.getProperty("name"));
                devHash.setProperty("displayName",devProps.getProperty("displayName"));
                devHash.setProperty("type",type);
                devHash.setProperty("category",devProps.getProperty("category"));
                devHash.setProperty("availabilityStatus",devProps.getProperty("availabilityStatus"));
                devHash.setProperty("healthStatus",devProps.getProperty("healthStatus"));
                devHash.setProperty("ipAddress",obj.getIpAddress());
                String link = "devices/objectdetails.do?name="+nameOfTheMO+"&requestid=SNAPSHOT&printerFriendly=true";
                // Stored with put but still a String, so getProperty and generateDeviceXMLOutput
                // treat it like any other text value.
                devHash.put("Link",link);
                // Every row is emitted, and category only decides which devices carry interface
                // data. A comma-separated list is split without trimming and matched exactly and
                // case-sensitively: "Router,Switch" matches category "Switch" at index 1 but not "
                // Switch". Otherwise "All" or one exact category name selects devices, and a null
                // object is skipped.
                if(category.indexOf(",") != -1){
                    String catArr[] = category.split(",");
                    if(checkStrInArray(catArr,devProps.getProperty("category")) != -1){
                        Hashtable ifData = getInterfaceDataForConsole(obj);
                        devHash.put("intfHash",ifData);
                    }
                }else if(category.equals("All") || devProps.getProperty("category").equals(category)){
                    OpManagerLogger.printLog(4,"getting device and interface details:");
                    if (obj != null) {
                        Hashtable ifData = getInterfaceDataForConsole(obj);
                        devHash.put("intfHash", ifData);
                    }
                }
                if(IT360Util.isSPEdition){
                    String siteID = null;
                    String sourceName = devProps.getProperty("name");
                    siteID = IT360Util.getSiteID(sourceName);
                    if(siteID != null){
                        devHash.setProperty("siteID", siteID);
                    }
                }
                deviceVec.addElement(devHash);
            }
        }catch(Exception e){
            OpManagerLogger.printLog(4,"Exception while getting device and interface details:"+e);
            e.printStackTrace();
        }
        return deviceVec;
    }
    
    /**
     * Returns name-to-Properties for every OpManagerObject with its alerts plus IPSLA monitor
     * objects, whose category is set to their type. Only the category "All" is handled; anything
     * else is logged and returns an empty table.
     */
    private Hashtable getAllMOs(String modTime,String category){
        Hashtable devHash = new Hashtable();
        ResultSet resultSet = null;
        java.sql.Statement stmt  = null;
        if(!category.equalsIgnoreCase("All")){
            OpManagerLogger.printLog(1,"OpManagerDeviceDetails : Unsupported category passed");
            return devHash;
        }
        
	// Rows are sorted by ascending severity and then newest MODTIME, so for each device the first
	// row read is its lowest-numbered, most recent alert, and that row stays unless a later row's
	// health status differs.
	String queryToGetManagedObjects = "(select opm.NAME, mo.DISPLAYNAME, TYPE,opm.CATEGORY,STATE,STATUS, Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO, Alert.MODTIME from ManagedObject mo, OpManagerObject opm left join Alert on Alert.SOURCE=opm.NAME WHERE opm.name=mo.NAME ) Union (select mo.NAME, mo.DISPLAYNAME, TYPE,TYPE as CATEGORY,STATE,STATUS, Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO, Alert.MODTIME from ManagedObject mo left join Alert on Alert.SOURCE=mo.NAME WHERE mo.TYPE = 'IpSlaMonitor') order by severity asc, MODTIME desc";
        OpManagerLogger.printLog(4,"#--# Query to fetch all MOs: "+queryToGetManagedObjects);
        try{
            stmt= NmsUtil.relapi.getConnectionPool().getConnection().createStatement(); 
            resultSet = stmt.executeQuery(queryToGetManagedObjects);
            while(resultSet.next()){
                Properties devProps = new Properties();
                String name = resultSet.getString(1);
                devProps.setProperty("name", name);
                devProps.setProperty("displayName",resultSet.getString(2));
                devProps.setProperty("type",resultSet.getString(3));
                devProps.setProperty("category",resultSet.getString(4));
                devProps.setProperty("availabilityStatus",resultSet.getString(5));
                String status = resultSet.getString(6);
                devProps.setProperty("healthStatus",status);
                String alarmMsg = resultSet.getString(7);
                // Status 5 yields the clear message and records no alert details. With no alert,
                // status 1 or 3 yields "Health of <display name> is Critical" (status 3 and
                // display name "core-sw" give "Health of core-sw is Critical"), and other statuses
                // yield the clear message. Otherwise the alert's severity, entity and assignee are
                // recorded.
                if(Integer.parseInt(status) == 5){
                    alarmMsg = "Health is clear";
                }
                else if(alarmMsg == null){
                    if(Integer.parseInt(status) == 5){
                        alarmMsg = "Health is clear";
                    }else if(Integer.parseInt(status) == 1){
                        alarmMsg = "Health of "+resultSet.getString(2)+" is Critical";
                    }else if(Integer.parseInt(status) == 3){
                        alarmMsg = "Health of "+resultSet.getString(2)+" is Critical";
                    }else{
                        alarmMsg = "Health is clear";
                    }
                }
		else {
		  int severity = resultSet.getInt(8);
		  devProps.setProperty("severity",severity+"");
		  String entity = resultSet.getString(9);
		  if(entity != null){
		    devProps.setProperty("entity",entity);
		  }
		  String assignedTo = resultSet.getString(10);
		  if(assignedTo != null){
		    devProps.setProperty("assignedTo",assignedTo);
		  }
		}
                devProps.setProperty("message",alarmMsg);
                
                // a device may appear once per alert; a later row replaces it only when its health status differs
                if(devHash.containsKey(name))
                {
                    String prevSev = ((Properties)devHash.get(name)).getProperty("healthStatus");
                    String currSev = devProps.getProperty("healthStatus");
                    if(!prevSev.equalsIgnoreCase(currSev))
                    {
                        devHash.put(name,devProps);
                    }
                }
                else{
                    devHash.put(name,devProps);
                }
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(resultSet != null){
                    resultSet.close();
                }
                if(stmt != null){
                    stmt.close();
                }                    
            }catch(Exception e){}
        }
        return devHash;
    }
    
    /**
     * Same union as getAllMOs but without MODTIME and without ordering, so when a device has
     * several alert rows, which one is kept depends on the order the database returns them. Rows
     * with no alert get no "message" key, and callers read that as clear health.
     */
    private Hashtable getAllMONames(String modTime,String category){
        Hashtable devHash = new Hashtable();
        String qry = "(select opm.NAME, mo.DISPLAYNAME, TYPE,opm.CATEGORY,STATE,STATUS, Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO from ManagedObject mo, OpManagerObject opm left join Alert on Alert.SOURCE=opm.NAME WHERE opm.name=mo.NAME ) Union (select mo.NAME, mo.DISPLAYNAME, TYPE,TYPE as CATEGORY,STATE,STATUS, Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO from ManagedObject mo left join Alert on Alert.SOURCE=mo.NAME WHERE mo.TYPE = 'IpSlaMonitor')";
        
        Statement stmt = null;
        ResultSet rs = null;
        
        try{
            stmt = NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
            rs = stmt.executeQuery(qry);
	    while(rs.next()){
                Properties devProps = new Properties();
                String name = rs.getString(1);
                devProps.setProperty("name", name);
                devProps.setProperty("displayName",rs.getString(2));
                devProps.setProperty("type",rs.getString(3));
                devProps.setProperty("category",rs.getString(4));
                devProps.setProperty("availabilityStatus",rs.getString(5));
                String status = rs.getString(6);
                devProps.setProperty("healthStatus",status);
                String alarmMsg=rs.getString(7);
                // Severity, entity and assignee are stored only when an alert row was joined, and
                // entity and assignee only when not null.
                if(alarmMsg == null){
                    alarmMsg = "Health is clear";
                } else{
                    devProps.setProperty("message",alarmMsg);
                    int severity = rs.getInt(8);
                    devProps.setProperty("severity",severity+"");
                    String entity = rs.getString(9);
                    if(entity != null){
                        devProps.setProperty("entity",entity);
                    }
                    String assignedTo = rs.getString(10);
                    if(assignedTo != null){
                        devProps.setProperty("assignedTo",assignedTo);
                    }
                }
                if(devHash.containsKey(name))
                {
                    String prevSev = ((Properties)devHash.get(name)).getProperty("healthStatus");
                    String currSev = devProps.getProperty("healthStatus");
                    if(!prevSev.equalsIgnoreCase(currSev))
                    {
                        devHash.put(name,devProps);
                    }
                }
                else{
                    devHash.put(name,devProps);
                }
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }
                if(stmt != null){
                    stmt.close();
                }                    
            }catch(Exception e){}
        }
        return devHash;
    }
    
    /**
     * Returns null when TopoAPI is unavailable or the name is unknown; a found object that is not
     * an OpManagerObject fails the cast inside the try, so it also gives null after the stack
     * trace is printed.
     */
    private OpManagerObject getMO(String objName){
        OpManagerObject obj = null;
        TopoAPI tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        try{
            if(tApi != null){
                if((obj = (OpManagerObject)tApi.getByName(objName)) == null){
                    return null;
                }
            }else{
                return null;
            }
                
        }catch(Exception e){ e.printStackTrace();}
        return obj;
    }
    
    /**
     * Returns the index of the first element equal to s (case-sensitive), or -1 when arr is null
     * or nothing matches; for example ["A","B"] with "B" returns 1, and a null element throws
     * NullPointerException.
     */
    public int checkStrInArray(String[] arr, String s){
        if(arr != null){
            for(int i=0;i<arr.length;i++){
                if(arr[i].equals(s))
                    return i;
            }
        }
        return -1;
    }
    
    /**
     * Returns every interface of the device, as no interface-name filter is applied.
     */
    public Hashtable getInterfaceDataForConsole(OpManagerObject opmObj){
        return getInterfaceDataForConsole(opmObj,null);
    }
    
    /**
     * Returns ifIndex-to-Properties for the interfaces whose IpAddress parent node is the given
     * device, optionally restricted to one interface name. The query joins each interface's
     * alerts, its "IntfStats" polled data and raw statistics from the table that
     * IntfDataTableHandler names, keeping only statistics collected at or after the last poll
     * time. Each row yields a Properties of description, speeds, status, state, message and
     * optional alert entity.
     */
    public Hashtable getInterfaceDataForConsole(OpManagerObject opmObj,String infName){
        
        String table=null;
        String pdName="IntfStats";
        Hashtable toRetHash = new Hashtable();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        opmObj.getMoID();
        table=IntfDataTableHandler.getInstance().getIfHCRaw();
        String dbType = PureServerUtils.getDatabaseName();
	String timeClause = "";
	String joinClause = "";
        String infNameCondn = "";
        if(infName != null){
            infNameCondn = " AND si.NAME=?";
        }
	if(dbType.equals("MYSQL")){
		// Alerts are matched by alarm codes built from the interface's index or object ID: IFINDEX
		// 3 gives 'IF-DOWN_3', and MOID 120 gives 'IF_UTIL_DOWN_120', 'IF_ERROR_DOWN_120' and
		// 'IF_DISCARD_DOWN_120'.
		joinClause=" LEFT JOIN Alert on (Alert.SOURCE=ipa.PARENTNODE AND (Alert.ALARMCODE = concat('IF-DOWN_',IFINDEX) OR Alert.ALARMCODE = concat('IF_UTIL_DOWN_',MOID) OR Alert.ALARMCODE= concat('IF_ERROR_DOWN_',MOID) OR Alert.ALARMCODE = concat('IF_DISCARD_DOWN_',MOID)))";
		// Closes the parenthesis opened in the statistics join and turns LASTTIMEVALUE, in
		// milliseconds since the epoch, into a timestamp: 1000000 ms becomes from_unixtime(1000).
		timeClause =" and comm.COLLECTIONTIME >= from_unixtime(pd.LASTTIMEVALUE/1000)) where ipa.PARENTNODE=?" + infNameCondn + " order by IFINDEX, Alert.MODTIME";
	} else if (dbType.equals("MSSQL")) {
		// Same alarm codes as above, built with '+' and casts to varchar because this is the
		// concatenation syntax MSSQL accepts.
		joinClause=" LEFT JOIN Alert on (Alert.SOURCE=ipa.PARENTNODE AND (Alert.ALARMCODE = 'IF-DOWN_'+cast(IFINDEX as varchar) OR Alert.ALARMCODE = 'IF_UTIL_DOWN_'+cast(MOID as varchar) OR Alert.ALARMCODE= 'IF_ERROR_DOWN_'+cast(MOID as varchar) OR Alert.ALARMCODE = 'IF_DISCARD_DOWN_'+cast(MOID as varchar)))" ;
		// Adds the seconds to the 1970 epoch and then shifts the result by the gap between the
		// server's local time and UTC, so it compares against locally stamped collection times.
		timeClause =" and comm.COLLECTIONTIME >= DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,((pd.LASTTIMEVALUE)/1000),'1970-01-01'))) where ipa.PARENTNODE=?"+ infNameCondn +" order by IFINDEX, Alert.MODTIME";
	}else if(dbType.equals("POSTGRESQL")){
        // Same alarm-code matching as the MySQL branch, since PostgreSQL also provides concat.
        joinClause=" LEFT JOIN Alert on (Alert.SOURCE=ipa.PARENTNODE AND (Alert.ALARMCODE = concat('IF-DOWN_',IFINDEX) OR Alert.ALARMCODE = concat('IF_UTIL_DOWN_',MOID) OR Alert.ALARMCODE= concat('IF_ERROR_DOWN_',MOID) OR Alert.ALARMCODE = concat('IF_DISCARD_DOWN_',MOID)))";
		// to_timestamp takes seconds, so the millisecond value is divided by 1000 first.
		timeClause =" and comm.COLLECTIONTIME >= to_timestamp(pd.LASTTIMEVALUE/1000)) where ipa.PARENTNODE=?"+ infNameCondn +" order by IFINDEX, Alert.MODTIME";
	}
        String query = "select IFINDEX, IFDESCR, IFSPEEDIN, IFSPEEDOUT, si.NAME, mo.DISPLAYNAME,STATUS, Alert.MMESSAGE, Alert.ENTITY, STATE from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME "+
        joinClause+
        " LEFT JOIN PolledData pd ON si.NAME=pd.PARENTOBJ and pd.NAME='"+pdName+"' LEFT JOIN "+ table +" comm ON (comm.ID=mo.MOID and pd.LASTTIMEVALUE!=0" +	timeClause;
	try{
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            // the node and interface placeholders exist only when a database-specific clause was added
            if(!timeClause.equals("")){
                stmt.setString(1, opmObj.getName());
                if(infName != null){
                    stmt.setString(2, infName);
                }
            }
            rs = stmt.executeQuery();
            while(rs.next())
            {
                // A null column value passed to setProperty throws NullPointerException, and the
                // catch then returns the interfaces read so far.
                Properties rowData = new Properties();
                String ifIndex = rs.getString(1);
                rowData.setProperty("ifIndex",ifIndex);
                String ifDesc = rs.getString(2);
                rowData.setProperty("ifDesc",ifDesc);
                // Keeps the full description and also a shortened form made by trimName with a
                // limit of 12.
                rowData.setProperty("ifDescTrim", OpManagerDBUtil.getInstance().trimName(ifDesc,12));
                long inSpeed = rs.getLong(3);
                long outSpeed = rs.getLong(4);
                // Only the speeds formatted by formatIfSpeed are stored, not the raw numbers.
                rowData.setProperty("inSpeed",OpManagerUtil.getInstance().formatIfSpeed(inSpeed) );
                rowData.setProperty("outSpeed",OpManagerUtil.getInstance().formatIfSpeed(outSpeed));
                rowData.setProperty("name",rs.getString(5));
                String displayName = rs.getString(6);
                rowData.setProperty("displayName",displayName);
                int status = rs.getInt(7);
                rowData.setProperty("status",status + "");
                String alarmMsg = rs.getString(8);

		String intfDisplayName = OpManagerDBUtil.getInstance().getDisplayName(displayName);
		String dependent = opmObj.getProperties().getProperty("dependent");
		String depName = OpManagerDBUtil.getInstance().getDisplayName(dependent);
                // With no matching alert, state 6 gives "<interface> - Parent device <device> is
                // down" (for example "Gi0/1 - Parent device core-sw is down"), state 3 names the
                // device's "dependent" property as unavailable, and any other state gives "Health
                // is clear".
                if(alarmMsg == null){
			if(rs.getInt(10) == 6) {
				alarmMsg = intfDisplayName  + " - Parent device "+ OpManagerDBUtil.getInstance().getDisplayName(opmObj.getName()) + " is down";
			} else if(rs.getInt(10) == 3) {
				alarmMsg = intfDisplayName + " - Dependent device "+ depName+ " is unavailable";
			} else {
				alarmMsg = "Health is clear";
			}
                }
                rowData.setProperty("message",alarmMsg);
                String entity = rs.getString(9);
                if(entity != null){
                    rowData.setProperty("Entity", entity);
                }
                rowData.setProperty("state",rs.getInt(10)+"");
                // Several rows can share an ifIndex when an interface has several alerts or
                // statistics rows; because rows come ordered by IFINDEX and then Alert.MODTIME,
                // the last one read replaces the earlier ones.
                toRetHash.put(ifIndex, rowData);
            }   
        }catch(Exception e){
        	e.printStackTrace();
	}finally{
            // Closes the result set and statement even when the query or row handling failed.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return toRetHash;
    }
    
    /**
     * Wraps a single device so it goes through the same XML builder as a list.
     */
    public Document generateDeviceXMLOutput(Properties deviceProps){
        Vector vec = new Vector();
        vec.addElement(deviceProps);
        return generateDeviceXMLOutput(vec);
    }
    
    /**
     * Creates one Device element under a "Devices" root for each Properties. Link becomes a text
     * child, alarmLink becomes an Alarm child carrying assignedto and sourceIntf, intfHash entries
     * become Interface children and attrInfo entries become Attr children. All other keys become
     * attributes, in Hashtable enumeration order. A null Vector returns null, so callers write
     * nothing.
     */
    public Document generateDeviceXMLOutput(Vector deviceVec){
        
        Document doc = createDocument("Devices");
        try{
            Element root = doc.getDocumentElement();
            if(deviceVec==null)return null;
            Enumeration enm = deviceVec.elements();
            while(enm.hasMoreElements())
            {
                Properties deviceProps = (Properties)enm.nextElement();
                Element e = doc.createElement("Device");
                if(deviceProps.getProperty("ipAddress") != null){
                    e.setAttribute("ipAddress",deviceProps.getProperty("ipAddress"));
                }
                Enumeration en = deviceProps.keys();
                
                while(en.hasMoreElements())
                {
                    String attrib = (String)en.nextElement();
                    if(attrib.equals("Link")){
                        Element e1 = doc.createElement("Link");
                        Node n = doc.createTextNode(deviceProps.getProperty("Link"));
                        e1.appendChild(n);
                        e.appendChild(e1);
                    }else if(!attrib.equals("alarmLink") && !attrib.equals("assignedTo") && !attrib.equals("sourceIntf") && !attrib.equals("intfHash") && !attrib.equals("attrInfo")){
                        // intfHash and attrInfo hold Hashtables that getProperty cannot return,
                        // and the alarm keys belong on the Alarm element, so all of these are
                        // excluded from the device's attributes.
                        e.setAttribute(attrib,deviceProps.getProperty(attrib));
                    }
                }
                if(deviceProps.getProperty("alarmLink") != null){              
                    Element e2 = doc.createElement("Alarm");
                    e2.setAttribute("link",deviceProps.getProperty("alarmLink"));
                    String assignedTo = deviceProps.getProperty("assignedTo");
                    if(assignedTo != null){
                    	e2.setAttribute("assignedto",assignedTo);
                    }
                    String sourceIntf = deviceProps.getProperty("sourceIntf");
                    if(sourceIntf != null){
                    	e2.setAttribute("sourceIntf",sourceIntf);
                    }
                    e.appendChild(e2);
                }
                Hashtable intfHash = (Hashtable)deviceProps.get("intfHash");
                if(intfHash !=null && !intfHash.isEmpty()){
                    Enumeration en1 = intfHash.elements();
                    while(en1.hasMoreElements()){
                        Element e3 = doc.createElement("Interface");
                        Properties intfProps = (Properties)en1.nextElement();
                        String intfName = intfProps.getProperty("name");
			TopoAPI tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			tApi.getByName(intfName);
                        e3.setAttribute("name",intfName);
                        e3.setAttribute("displayName",intfProps.getProperty("displayName"));
                        e3.setAttribute("ifDesc",intfProps.getProperty("ifDesc"));
                        e3.setAttribute("ifIndex",intfProps.getProperty("ifIndex"));
                        e3.setAttribute("inSpeed",intfProps.getProperty("inSpeed"));
                        e3.setAttribute("outSpeed",intfProps.getProperty("outSpeed"));
                        // The interface's state becomes availabilityStatus and its status becomes
                        // healthStatus, matching the attribute names used for devices.
                        e3.setAttribute("availabilityStatus",intfProps.getProperty("state"));
                        e3.setAttribute("healthStatus",intfProps.getProperty("status"));
                        e3.setAttribute("message",intfProps.getProperty("message"));
                        // The link uses the raw interface name, for example
                        // "devices/intfdata.do?interfacename=IF-x".
                        e3.setAttribute("link","devices/intfdata.do?interfacename="+intfProps.getProperty("name"));
                        String entity = intfProps.getProperty("Entity");
                        // An interface alarm link is added only when the interface row found an
                        // alert entity.
                        if(entity != null && !entity.equals("")){
                            String intfAlarmLink = "fault/AlarmActions.do?methodCall=alarmProperties&entity="+entity;
                            e3.setAttribute("IntfAlarmLink",intfAlarmLink);
                        }
                        e.appendChild(e3);
                    }
                }
                // Each Attr element takes the attribute key as its name along with the unit and
                // display name from its Properties.
                Hashtable attrDetails = (Hashtable)deviceProps.get("attrInfo");
                if(attrDetails !=null && !attrDetails.isEmpty()){
                    Enumeration en2 = attrDetails.keys();
                    while(en2.hasMoreElements()){
                        Element e4 = doc.createElement("Attr");
                        String attrName = (String)en2.nextElement();
                        Properties attrProps = (Properties)attrDetails.get(attrName);
                        String unit = attrProps.getProperty("unit");
                        String displayName = attrProps.getProperty("displayName");
                        e4.setAttribute("name",attrName);
                        e4.setAttribute("unit",unit);
                        e4.setAttribute("displayName",displayName);
                        e.appendChild(e4);
                    }
                }
                root.appendChild(e);
            }
            OpManagerLogger.printLog(4,"IT360DEBUG **** generateDeviceXMLOutput  * doc.toString : "+doc.toString());
        }catch(Exception e){
            OpManagerLogger.printLog(4,"Exception while generating xml doc:"+e);
            e.printStackTrace();
        }
        OpManagerLogger.printLog(4,"[DISCOVERY-DEBUG-OpManagerDeviceDetails-generateDeviceXMLOutput] doc : "+doc);
        return doc;
    }
    
    /**
     * Builds a single "Device" root whose attributes are all keys except Link, which becomes a
     * text child, and alarmLink and assignedTo, which are dropped.
     */
    public Document generateAlertXMLOutput(Properties deviceProps){
        
        Document doc = createDocument("Device");
        Element root = doc.getDocumentElement();
        
        Enumeration en = deviceProps.keys();
        while(en.hasMoreElements())
        {
            String attrib = (String)en.nextElement();
            if(attrib.equals("Link")){
                Element e1 = doc.createElement("Link");
                Node n = doc.createTextNode(deviceProps.getProperty("Link"));
                e1.appendChild(n);
                root.appendChild(e1);
            }else if(!attrib.equals("alarmLink") && !attrib.equals("assignedTo")){
                root.setAttribute(attrib,deviceProps.getProperty(attrib));
            }
        }
        return doc;
    }
    
    public void sendDeviceXMLDoc(Document doc){
        PostMethod method=null; 
        try {
            
            Properties apmInfo = OpManagerUtil.getInstance().getAPMInfo();
            OpManagerLogger.printLog(4,"[DISCOVERY-DEBUG-OpManagerDeviceDetails-sendDeviceXMLDoc] apmInfo : "+apmInfo);
            if(apmInfo != null && !apmInfo.isEmpty()){
                StringBuffer apmUrl = new StringBuffer(apmInfo.getProperty("protocol"));
                    apmUrl.append("://").append(apmInfo.getProperty("host")).append(":").append(apmInfo.getProperty("port"));
                apmUrl.append("/servlet/OPMDevicesHandlerServlet");
                DOMSource domSource = new DOMSource(doc.getDocumentElement());
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                // The document is serialized into memory with default transformer settings, which
                // emit UTF-8 without indentation, matching the charset in the request header
                // below.
                outStream.flush();
                StreamResult result1 = new StreamResult(outStream);
                TransformerFactory tf1 = TransformerFactory.newInstance();
                Transformer transformer1 = tf1.newTransformer();
                transformer1.transform(domSource, result1);
                InputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
                method = new PostMethod(apmUrl.toString());
                method.setRequestHeader("Content-type","text/xml;charset=UTF-8");
                method.setRequestEntity(new InputStreamRequestEntity(inStream,"text/xml"));
                OpManagerLogger.printLog(4,"IT360DEBUG **** apmUrl : "+apmUrl.toString());
                ConcurrentHttpClient.getHttpClient().executeMethod(method);
            }
                
        } catch (Exception e) {
            OpManagerLogger.printLog(4,"Exception while sending device update detail to APM:"+e);
            e.printStackTrace();
        }finally{
            if(method != null ){
                method.releaseConnection();
            }
        }
    }
    
   
    
    /**
     * Returns the device's alert with the lowest severity number other than 5, as message,
     * severity, entity and assignedTo. On MySQL and PostgreSQL ties are broken by newest MODTIME,
     * while MSSQL's TOP 1 uses ascending MODTIME. The SEVERITY filter drops the null row the left
     * join produces for a device with no alerts, so such a device gets empty Properties.
     */
    public Properties getAlarmMessage(String deviceName){
        Properties devProps = new Properties();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String qry="";
	String dbType = PureServerUtils.getDatabaseName();
	// Any other database name leaves the query empty; the prepare then fails in the try below and
	// empty Properties are returned.
	if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")){
		qry = "select Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO from OpManagerObject opm left join Alert on Alert.SOURCE=opm.NAME where opm.name=? and Alert.SEVERITY <> 5 order by Alert.SEVERITY asc, MODTIME desc limit 1";
	} else if(dbType.equals("MSSQL")) {
		qry = "select Top 1 Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO from OpManagerObject opm left join Alert on Alert.SOURCE=opm.NAME where opm.name=? and Alert.SEVERITY <> 5 order by Alert.SEVERITY asc, MODTIME";
	}
        try{
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
            stmt.setString(1, deviceName);
            rs = stmt.executeQuery();
            // At most one row comes back because of the limit; a null or empty message returns
            // null, and a null ENTITY or WHO makes setProperty throw, so the catch returns the
            // partly filled Properties.
            while(rs.next()){
                String msg=rs.getString(1);
                if(msg != null && !msg.equals("")){
                    devProps.setProperty("message",msg);
		    devProps.setProperty("severity",rs.getString(2));
		    devProps.setProperty("entity",rs.getString(3));
		    devProps.setProperty("assignedTo",rs.getString(4));
                }else{
                    return null;
                }
            }
        }catch(Exception e){	
            OpManagerLogger.printLog(4,"Exception while getting alarm details for device:"+e);
            e.printStackTrace();
        }
        return devProps;
    }
    
    /**
     * Decrypts both the user name and the password with OpManagerPasswordDecoder, then checks them
     * against the domain, passing the remote host under "hostname". Any exception, such as a
     * failed decryption, leaves the result false.
     */
    public boolean checkUserNameAndPassword(String userName,String domainName,String passwd,String remoteHost){
	boolean allow = false;
	try{
		OpManagerPasswordDecoder opmPass = new OpManagerPasswordDecoder();
		String decUserName =opmPass.decrypt(userName);
		String decPasswd =opmPass.decrypt(passwd);
		Properties userProps = new Properties();
		userProps.setProperty("hostname",remoteHost);
     	        allow = PureServerUtilsFE.isPasswordCorrect(decUserName,domainName,decPasswd,userProps);
	}catch(Exception e){
		e.printStackTrace();
	}
	return allow;
    }
	
}
