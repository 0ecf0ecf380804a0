/*
 * Keeps admin data in step across probes: sendData pushes a DataObject to one named probe or to
 * every probe OpmeeHandler knows. setRequest applies a DataObject received from a probe to the
 * local database and then relays it to the other probes. setRequest branches first on the data
 * type (0 is an object payload, anything else an XML Element payload) and then on the notification
 * type, which picks the handler or persistence call. The two relay helpers drop the sender from
 * the probe list, join the rest with commas and hand that list to GetModuleListener.sendData.
 * Several branches return before writing or relaying when the item already exists locally, so an
 * item already present is neither applied again nor forwarded.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.syslog.SysLogDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.datacenter.DataCenterFactory;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Listener registered under module ID 0; it holds no fields, so every method works only from its
 * arguments and the singletons it calls.
 */
public class NocModuleListener extends AbstractAdminModuleListener {
	
    public int getModuleID() {
        return 0;
    }
    
    /**
     * Sends dataObj to each probe named in probe, a comma-separated list, or to every known probe
     * when probe is null. The Operation user property is set and the notification type is
     * overwritten with moduleID before sending, so the receiving side can branch on both.
     */
    @Override
    public void sendData(String operation, DataObject dataObj, int moduleID, String probe, int priority) {
        String probeStr = "";
        if(probe == null) {
            Vector probeVec = OpmeeHandler.getInstance().getAllProbeNames();
            // Example: probes [A, B] become "A,B"; an empty vector gives "", and the loop below
            // then sends nothing.
            probeStr = (probeVec.isEmpty()) ? "" : tokenizeVector(probeVec);
        } 
        else {
            probeStr = probe;
        }
        Properties p = dataObj.getUserProperties();
        // A missing property set is replaced so the Operation key can always be stored on the
        // outgoing object.
        if(p == null) {
            p = new Properties();
        }
        p.setProperty("Operation", operation);
        dataObj.setUserProperties(p);
        dataObj.setNotificationType(moduleID);
        // The catch sits outside the loop, so an exception while sending to one probe also skips
        // every probe after it in the list.
        try {
            StringTokenizer strTok = new StringTokenizer(probeStr, ",");
            while (strTok.hasMoreTokens()) {
                String probeName =  (String) strTok.nextToken();
                SPPNOCHandler.getInstance().sendDataToPeer(probeName, dataObj, moduleID, true);
            }
        } 
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sets the Notifications into DB
     * @param dataObject : Notification Object
     */
    public void setRequest(DataObject dataObject) {
        // Every exception below is printed by the outer catch, so a malformed message is dropped
        // without being relayed unless the failure happens after the relay call.
        try {
            // Data type 0 carries an object payload and is fully handled in this block; any other
            // data type carries an XML Element handled by the switch further down.
            if(dataObject.getDataType() == 0) {
                // incomingDO is what the operation switch writes; the graph, syslog and 358
                // branches may replace it, and a null from them ends processing without a write or
                // relay.
                Object incomingDO = dataObject.getObjectData();
                Properties p = dataObject.getUserProperties();
                String probeName = dataObject.getRegionID();
                // Category type: the categoryID is parsed before the existence check, so a missing
                // or non-numeric ID throws and nothing is added. An existing category name returns
                // without relay; otherwise the category is added with the sent parent and ID and
                // then relayed.
                if(dataObject.getNotificationType() == 223) {
                    String operation = p.getProperty("Operation");
                    String category = p.getProperty("category");
                    String parentCategory = p.getProperty("parentCategory");
                    Long categoryId = Long.parseLong(p.getProperty("categoryID"));
                    if(CategoryHandler.getInstance().isCategoryPresent(category)) {
                        return;
                    }
                    CategoryHandler.getInstance().addCategory(category, parentCategory, categoryId);
                    checkAndSendDataToRemainingProbes(dataObject);
                    return;
                }
                else if(dataObject.getNotificationType() == 341) {
                    // The payload is a map whose GRAPHDETAILS entry names the graph; the template
                    // is imported only when no graph of that name exists, and relayed only outside
                    // the MSP edition.
                    Map templateMap = (HashMap)dataObject.getObjectData();
                    Properties graphDetails = (Properties)templateMap.get("GRAPHDETAILS");
                    String graphName = graphDetails.getProperty("GRAPHNAME");
                    if(!GraphInfoDBUtil.getInstance().doesGraphExist(graphName)){
                        ScriptUtil.getInstance().addTemplateFromRemote(templateMap);
                        if(!NmsUtil.isMSPEdition){
                            checkAndSendDataToRemainingProbes(dataObject);
                        }
                    }
                    return;
                }
                else if(dataObject.getNotificationType() == 343) {
                    Properties props = (Properties)dataObject.getObjectData();
                    (DataCenterFactory.getRackHandler()).associateObjects(props);
                    return;
                }
                else if(dataObject.getNotificationType() == 346) {
                    Properties props = (Properties) dataObject.getObjectData();
                    (DataCenterFactory.getFloorHandler()).associateObjects(props);
                    return;
                }
                else if(dataObject.getNotificationType() == 351) {
                    Properties props = (Properties) dataObject.getObjectData();
                    (DataCenterFactory.getDataCenterHandler()).associateObjects(props);
                    return;
                }
                else if(dataObject.getNotificationType() == 344) {
                    Properties props = (Properties) dataObject.getObjectData();
                    (DataCenterFactory.getRackHandler()).updateAssociation(props);
                    return;
                }
                else if(dataObject.getNotificationType() == 347) {
                    Properties props = (Properties) dataObject.getObjectData();
                    (DataCenterFactory.getFloorHandler()).updateAssociation(props);
                    return;
                }
                else if(dataObject.getNotificationType() == 352) {
                    Properties props = (Properties) dataObject.getObjectData();
                    (DataCenterFactory.getDataCenterHandler()).updateAssociation(props);
                    return;
                }
                else if(dataObject.getNotificationType() == 320) {
                    String operation = p.getProperty("Operation");
                    incomingDO = performGraphOperation(operation, dataObject);
                    if(incomingDO == null) {
                        return;
                    }
                }
                else if(dataObject.getNotificationType() == 322){
                    String operation = p.getProperty("Operation");
                    if(operation.equals("add")) {
                        incomingDO = checkSyslogAvailability(operation, dataObject);
                        if(incomingDO == null) {
                            return;
                        }
                    }
                }
                else if(dataObject.getNotificationType() == 358){
                	
                	// setAddOrUpdateDO makes the message an update (operation type 2) when
                	// matching rows exist, or an add of one new row (type 0) when none do, so the
                	// switch below picks the right call.
                	dataObject = setAddOrUpdateDO(dataObject);
                	incomingDO = dataObject.getObjectData();
                	
                    if(incomingDO == null) {
                        return;
                    }
                    
                }
                // Operation type picks the persistence call: 0 adds a persistence DataObject, 1
                // updates one, 2 runs an UpdateQuery, 3 and 4 delete by Criteria; any other value
                // writes nothing but still relays.
                switch(dataObject.getOperationType()) {
                    case 0:
                        com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) incomingDO;
                        DataAccess.add(dObj);
                        break;
                    case 1:
                        dObj = (com.adventnet.persistence.DataObject) incomingDO;
                        // The clone is stored as the payload before the update runs, so the
                        // relayed message carries the clone rather than the object passed to
                        // DataAccess.update.
                        com.adventnet.persistence.DataObject cloneDO = (com.adventnet.persistence.DataObject) dObj.clone();
                        dataObject.setObjectData(cloneDO);
                        DataAccess.update(dObj);
                        break;
                    case 2 : 
                    	UpdateQuery dObjQ = (UpdateQuery) incomingDO;
                        DataAccess.update(dObjQ);
                        break;
                    case 3:
                    case 4:
                        Criteria dObjq = (Criteria) incomingDO;
                        DataAccess.delete(dObjq);
                        break;
                }
                // This relays every object-payload type that reaches it, but
                // checkAndSendDataToRemainingProbes forwards only the notification types it lists.
                checkAndSendDataToRemainingProbes(dataObject);
                return;
            }
            // Element payloads: the notification type decides which attributes of the XML root and
            // its first child are read.
            switch(dataObject.getNotificationType()) {
                // Types 221 and 324 run the SQL held in the first child's Query attribute; a
                // failed statement is printed and the message is still relayed, though the relay
                // helper forwards only 324 of the two.
                case 221 :
                case 324 :
                    Element root = (Element)dataObject.getElementData();
                    String probeID = root.getAttribute("regionID");
                    String attrib = root.getAttribute("Attribute");
                    String value = root.getAttribute("Value");
                    String operation = root.getAttribute("Operation");
                    Element elem = XmlParseUtil.getFirstChild(root);
                    String sql = elem.getAttribute("Query");
                    try {
                        PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(sql);
                        ps.executeUpdate();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    checkAndSendElementDataToRemainingProbes(operation, probeID, dataObject);
                    return;
                // Only RemoveStandby does anything: it deletes the STANDBY FailOverDetails row
                // whose ID is the parsed BatchID. A non-numeric BatchID throws before the delete,
                // and this type is never relayed.
                case 225 :
                    root = (Element)dataObject.getElementData();
                    operation = root.getAttribute("Operation");
                    String batchId = root.getAttribute("BatchID");
                    String probeName = dataObject.getRegionID();
                    if(operation.equals("RemoveStandby")) {
                        NmsUtil.relapi.execute("Delete from FailOverDetails where ID = " + Long.parseLong(batchId) + " and SERVERMODE = 'STANDBY'");
                    }
                    return;
                // Imports the device template from the XML root and relays it as an add, using the
                // message's region ID as the sender to skip.
                case 319 :
                     root = (Element)dataObject.getElementData();
                     probeName = dataObject.getRegionID();
                     DevicePackageHandler.getInstance().importDeviceTemplate(root);
                     checkAndSendElementDataToRemainingProbes("add", probeName, dataObject);
                     return;
                // Adds a log file (Attribute File) or an event rule (Attribute Rule) named by
                // Value, returning without relay when that file or rule already exists. Add
                // failures are printed and the message is still relayed.
                case 323 :
                    root = (Element)dataObject.getElementData();
                    probeID = root.getAttribute("regionID");
                    attrib = root.getAttribute("Attribute");
                    value = root.getAttribute("Value");
                    elem = XmlParseUtil.getFirstChild(root);
                    sql = elem.getAttribute("Query");
                    if((attrib.equals("File") && EventLogDBUtil.getInstance().isLogFileExists(value)) || (attrib.equals("Rule") && EventLogDBUtil.getInstance().isEventRulePresent(value))) {
                        return;
                    }
                    try {
                        if(attrib.equals("File")) {
                            EventLogDBUtil.getInstance().addLogFileInDE(value);
                        }
                        else if(attrib.equals("Rule")) {
                            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(sql);
                            EventLogDBUtil.getInstance().addRuleInDE(ps);
                        }
                    }
                    catch (NmsStorageException nmsex) {
                        nmsex.printStackTrace();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    checkAndSendElementDataToRemainingProbes("add", probeID, dataObject);
                    return;
                // Runs the child's Query; for an add its first parameter is bound to the TRAPDESC
                // user property. The finally block relays even when the statement fails.
                case 327:
                	root = (Element) dataObject.getElementData();
                probeID = root.getAttribute("regionID");
                attrib = root.getAttribute("Attribute");
                value = root.getAttribute("Value");
                elem = XmlParseUtil.getFirstChild(root);
                sql = elem.getAttribute("Query");
                operation = root.getAttribute("Operation");
                Properties p = dataObject.getUserProperties();
                try {
                    PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(sql);
                    if(operation.equals("add")) {
                        ps.setString(1, p.getProperty("TRAPDESC"));
                    }
                    ps.executeUpdate();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    checkAndSendElementDataToRemainingProbes(operation, probeID, dataObject);
                }
                return;
                // Adds a service from the child's attributes unless one of that name exists. port,
                // timeOut and failureThreshold must parse as integers or the outer catch drops the
                // message. The service is then registered with NotificationHandler as
                // serviceName_port, e.g. http and 80 give http_80, and rules are refreshed before
                // relaying.
                case 328 :
                    root = (Element)dataObject.getElementData();
                    // Here the sender passed to the relay is the probeID attribute, while types
                    // 221, 324, 323 and 327 use the regionID attribute.
                    probeID = root.getAttribute("probeID");
                    probeName = root.getAttribute("regionID");
                    operation = root.getAttribute("Operation");
                    elem = (Element) XmlParseUtil.getFirstChild(root);
                    String serviceName = elem.getAttribute("serviceName");
                    int port = Integer.parseInt(elem.getAttribute("port"));
                    int timeOut = Integer.parseInt(elem.getAttribute("timeOut"));
                    int failureThreshold = Integer.parseInt(elem.getAttribute("failureThreshold"));
                    boolean autoDisc = Boolean.parseBoolean(elem.getAttribute("autoDisc"));
                    Map services = ServicesUtil.getInstance().getServiceDetails();
                    if(services.containsKey(serviceName)) {
                        return;
                    }
                    ServicesUtil.getInstance().addService(serviceName, port, timeOut, failureThreshold, autoDisc);
                    Properties addServProp = new Properties();
                    addServProp.setProperty(serviceName, serviceName+"_"+port);
                    NotificationHandler.getInstance().insertServicesList(addServProp);
                    CriteriaUtil.getInstance().updateRules();
                    checkAndSendElementDataToRemainingProbes(operation, probeID, dataObject);
                    return;
                // Adds a service entry by ID, name and serviceName unless that name pair exists,
                // registers the ID with NotificationHandler, refreshes rules and relays.
                case 329 :
                   root = (Element)dataObject.getElementData();
                   probeID = root.getAttribute("probeID");
                   probeName = root.getAttribute("regionID");
                   operation = root.getAttribute("Operation");
                   elem = (Element) XmlParseUtil.getFirstChild(root);
                   String id = elem.getAttribute("ID");
                   String name = elem.getAttribute("name");
                   serviceName = elem.getAttribute("serviceName");
                   if(NTServicesDBUtil.getInstance().isServicePresent(name, serviceName)) {
                       return;
                   }
                   NTServicesDBUtil.getInstance().addService(id, name, serviceName, 0);
                   Vector v = new Vector();
                   v.addElement(id);
                   NotificationHandler.getInstance().insertNTServicesList(v);
                   CriteriaUtil.getInstance().updateRules();
                   checkAndSendElementDataToRemainingProbes(operation, probeID, dataObject);
                   return;
                // Any other type is handled by the root element name; none of these branches
                // relays, and an unrecognised name does nothing.
                default :
                    root = (Element)dataObject.getElementData();
                    probeID = root.getAttribute("probeID");
                    if(root.getNodeName().equals("QueryEvent")) {
                        elem = XmlParseUtil.getFirstChild(root);
                        sql = elem.getAttribute("Query");
                        try {
                            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(sql);
                            ps.executeUpdate();
                        }
                        catch (NmsStorageException nmsex) {
                            nmsex.printStackTrace();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if(root.getNodeName().equals("IPSLAViewCreationEvent")) {
                        elem = XmlParseUtil.getFirstChild(root);
                        String mapName = elem.getAttribute("mapName");
                        String sourceDevice = elem.getAttribute("sourceDevice");
                        String type = elem.getAttribute("type");
                        String targetDeviceList = elem.getAttribute("targetDeviceList");
                        String customerID = elem.getAttribute("customerID");
                        // The comma-separated targetDeviceList becomes a list before the view is
                        // created, e.g. "r1,r2" gives [r1, r2].
                        List tempList = convertStringToList(targetDeviceList);
                        IPSLAUtil.getInstance().createBusinessView(mapName,sourceDevice,tempList,type,customerID);
                    }
                    else if(root.getNodeName().equals("IPSLAViewDeleteEvent")) {
                        MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
                        elem = XmlParseUtil.getFirstChild(root);
                        String mapName = elem.getAttribute("mapName");
                        String symbol = elem.getAttribute("symbol");
                        // Because && binds tighter than ||, this reads (symbol not blank) or
                        // (mapName null). A non-blank symbol deletes only that symbol from the
                        // map, a blank symbol with a map name deletes the whole map, and a null
                        // map name deletes nothing.
                        if(symbol != null && !symbol.trim().equals("") || mapName == null) {
                            if(mapName != null) {
                                try {
                                    mapAPI.deleteSymbol(mapName ,symbol);
                                }
                                catch (Exception ee) {
                                    System.err.println("Unable to Delete a Symbol in the IPSLA Map : " + ee.getMessage());
                                }
                            }
                        }
                        else {
                            try {
                                mapAPI.deleteMap(mapName);
                            }
                            catch (Exception e) {
                                System.err.println("Unable To Delete the IPSLA MAP : " + e.getMessage());
                            }
                        }
                    }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shutDown() {
    }


    
    /**
     * Returns the payload when no graph named by its GRAPHDETAILS row exists and null when one
     * does; a read failure, such as a missing row, also returns the payload, so the caller still
     * writes it.
     */
    public static com.adventnet.persistence.DataObject performGraphOperation(String operation, DataObject dataObj) {
        com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) dataObj.getObjectData();
        try {
            Row graphRow = dObj.getRow("GRAPHDETAILS");
            String graphName = (String) graphRow.get("GRAPHNAME");
            boolean flag = GraphInfoDBUtil.getInstance().doesGraphExist(graphName);
            if(!flag) {
                return dObj;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return dObj;
        }
        return null;
    }
    
    /**
     * Returns the payload when no syslog rule with its RULENAME exists and null otherwise; any
     * exception also returns the payload, so the caller goes on to write it.
     */
    public static com.adventnet.persistence.DataObject checkSyslogAvailability(String operation, DataObject dataObj) {
        com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) dataObj.getObjectData();
        try {
            Row syslogRow = dObj.getRow("SYSLOGRULESLIST");
            String syslogRule = (String) syslogRow.get("RULENAME");
            com.adventnet.persistence.DataObject ruledo = SysLogDBUtil.getInstance().CheckForRuleNames(syslogRule);
            if(ruledo.isEmpty()) {
                return dObj;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return dObj;
        }
        return null;
    }
    /*
     * If the table contains entries then update could be performed. 
     * else add DO needs to be performed. So converting the DO.  
     */
    private DataObject setAddOrUpdateDO(DataObject dataObj){
    	// The payload must be an UpdateQuery; this cast sits outside the try, so any other type
    	// throws to setRequest's catch and the message is dropped.
    	UpdateQuery updQ = (UpdateQuery) dataObj.getObjectData();
    	    try {
    	    	String tableName  = updQ.getTableName();
    	    	// Selects all columns of the target table under the update's own criteria to learn
    	    	// whether the update would match any row.
    	    	SelectQuery selectQ = new SelectQueryImpl(Table.getTable(tableName));
    		      selectQ.addSelectColumn(new Column(tableName,"*"));
    		      selectQ.setCriteria(updQ.getCriteria());
    		    com.adventnet.persistence.DataObject dobj = DataAccess.get(selectQ);
    		    Iterator iter = dobj.getRows(tableName);
    		    if((iter).hasNext()){
    		    	dataObj.setOperationType(2);
    		    }else{
    		    	// Builds one new row holding only the updated columns: an update setting
    		    	// STATUS=1 where ID=5 with no match becomes an add of a row with STATUS 1, and
    		    	// criteria values such as ID are not carried over.
    		    	com.adventnet.persistence.DataObject dObject = DataAccess.constructDataObject();
    		    	Row rw = new Row(tableName);
    		    	Iterator it = updQ.getUpdateColumns().keySet().iterator();
    		    	while(it.hasNext()){
    		    		Column clmName = (Column)it.next();
    		    		rw.set(clmName.getColumnName(),updQ.getUpdateColumns().get(clmName));
    		    	}
    		    	dObject.addRow(rw);
    		    	dataObj.setObjectData(dObject);
    		    	dataObj.setOperationType(0);
    		    }
    	    } catch (Exception e) {
    	    	e.printStackTrace();
    	    }
    	    return dataObj;
    }
    
    /**
     * Forwards an object-payload message to every probe except its sender, the region ID, using
     * the Operation user property; notification types not listed here are not forwarded.
     */
    private static void checkAndSendDataToRemainingProbes(DataObject dataObject) {
        switch(dataObject.getNotificationType()) {
            // Cases fall through: type 325 reloads the trap parsers three times, 326 twice and 222
            // once, and each then forwards like 223.
            case 325 :
                EventMgr.emgr.getTrapInput().setTrapParsers(EventMgr.emgr.getTrapInput().cti.loadParsers());
            case 326 :
                EventMgr.emgr.getTrapInput().setTrapParsers(EventMgr.emgr.getTrapInput().cti.loadParsers());
            case 222 :
                EventMgr.emgr.getTrapInput().setTrapParsers(EventMgr.emgr.getTrapInput().cti.loadParsers());
            case 223 :
            case 320 :
            case 322 :
            case 331 :
            case 341 : 
                String probeName = dataObject.getRegionID();
                Vector v = OpmeeHandler.getInstance().getAllProbeNames();
                // The sender is removed by equality; if it is not in the list nothing is removed
                // and it is sent the message too.
                v.remove(probeName);
                Properties p = dataObject.getUserProperties();
                String operation = p.getProperty("Operation");
                String probeStr = (v.isEmpty()) ? "" : tokenizeVector(v);
                // The full message is forwarded with its notification type unchanged; when the
                // sender was the only probe the list passed is "".
                GetModuleListener.getInstance().sendData(operation, dataObject, dataObject.getNotificationType(), probeStr);
                break;
            case 330 :
                try {
                    probeName = dataObject.getRegionID();
                    p = dataObject.getUserProperties();
                    operation = p.getProperty("Operation");
                    v = OpmeeHandler.getInstance().getAllProbeNames();
                    v.remove(probeName);
                    // For an update, the first ProcessTemplateAssociation row is removed once per
                    // row counted, emptying that table from the payload, and a new wrapper built
                    // by DataObjectUtil is sent; other operations forward the message as it is.
                    if(operation.equalsIgnoreCase("update")) {
                        com.adventnet.persistence.DataObject incomingDO = (com.adventnet.persistence.DataObject)dataObject.getObjectData();
                        int size = incomingDO.size("ProcessTemplateAssociation");
                        for (int i = 0; i < size ; i++) {
                            incomingDO.deleteRow(incomingDO.getRow("ProcessTemplateAssociation"));
                        }
                        probeStr = (v.isEmpty()) ? "" : tokenizeVector(v);
                        GetModuleListener.getInstance().sendData(operation, DataObjectUtil.getDataObject(incomingDO), dataObject.getNotificationType(), probeStr);
                    }
                    else {
                        probeStr = (v.isEmpty()) ? "" : tokenizeVector(v);
                        GetModuleListener.getInstance().sendData(operation, dataObject, dataObject.getNotificationType(), probeStr);
                    }
                }
                catch(Exception exc) {
                    exc.printStackTrace();
                }
                break;
        }
    }

    /**
     * Forwards an XML-payload message to every probe except the given sender; both case groups do
     * the same, and other types are not forwarded.
     */
    private static void checkAndSendElementDataToRemainingProbes(String operation, String probe, DataObject dataObject) {
        switch(dataObject.getNotificationType()) {
            case 323 :
            case 324 :
            case 327 :
            case 328 :
            case 329 :
                Vector v = OpmeeHandler.getInstance().getAllProbeNames();
                v.remove(probe);
                String probeStr = (v.isEmpty()) ? "" : tokenizeVector(v);
                GetModuleListener.getInstance().sendData(operation, dataObject, dataObject.getNotificationType(), probeStr);
                break;
            case 319 :
                v = OpmeeHandler.getInstance().getAllProbeNames();
                v.remove(probe);
                probeStr = (v.isEmpty()) ? "" : tokenizeVector(v);
                GetModuleListener.getInstance().sendData(operation, dataObject, dataObject.getNotificationType(), probeStr);
                break;
        }
    }

    /**
     * Appends a comma after each element and cuts the last one: [A, B, C] gives "A,B,C" and an
     * empty vector gives "". Elements are turned into text by string concatenation, so a null
     * element becomes "null".
     */
    private static String tokenizeVector(Vector vec) {
        String probeStr = "";
        Enumeration e = vec.elements();
        while(e.hasMoreElements()) {
            probeStr += e.nextElement() + ",";
        }
        probeStr = (probeStr.equals("")) ? "" : probeStr.substring(0, (probeStr.length() - 1));
        return probeStr;
    }
    
    /**
     * StringTokenizer skips empty tokens, so "r1,,r2" gives [r1, r2] and "" gives an empty list.
     */
    private List convertStringToList(String devicesString){
        StringTokenizer strTok = new StringTokenizer(devicesString,",");
        List l = new ArrayList(10);
        while(strTok.hasMoreTokens()){
            l.add(strTok.nextElement());
        }
        return l;
    }
}
