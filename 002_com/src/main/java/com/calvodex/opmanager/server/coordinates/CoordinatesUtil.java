/*
 * Places SNMP devices on the "Google_Map.netmap" map from coordinates read off the device itself.
 * The single instance reads the coordinates XML into static maps from device type to a pair of
 * latitude and longitude OIDs. For a given node, those two OIDs are polled, each 4-byte value is
 * read as an IEEE float, and a MapSymbol is added at that position after any existing symbol of
 * the same name is deleted. fetchCoordinatesAddDeviceInGMap runs that work on the
 * CoordinatesScheduler thread. isDeviceExistsinGMap and deleteGMapDevice query and remove the map
 * symbol.
 */
package com.calvodex.opmanager.server.coordinates;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.fe.map.MapFE;
import com.adventnet.nms.fe.map.MapSessionBean;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * This class is used for fetching the device coordinates and convert to latitude/longitude
 * and add the device to GMap. Also it is used for delete the device from GMap
 *
 */
public class CoordinatesUtil {
    
    MibOperations mibops = null;
    
    TopoAPI api = null;

    public APIDBUtil dbUtil = null;
    
    static String apikey = "";
    
    static ArrayList deviceMOIDList = new ArrayList();
    
    static HashMap devicesHashMap = new HashMap();

    public static final String COORDINATES_THREAD_NAME = "CoordinatesLocation";
    
    /**
     * Maps device type to {latitude OID, longitude OID}, filled by readOIDsFromXML. deviceTypeList
     * gets one entry per XML element, so a repeated type appears twice there but only once in the
     * map.
     */
    public static HashMap<String,String[]> oidMap=new HashMap<String, String[]>();
    public static ArrayList<String> deviceTypeList=new ArrayList<String>();
    public static CoordinatesUtil coordinatesUtil;
    CoordinatesScheduler coordinatesScheduler;
    public static final String MIMOMAX_BUILD = "isMiMOMaxBuild";


    /**
     * The OID maps are loaded before the scheduler is obtained. If the scheduler lookup throws,
     * the error is only printed and coordinatesScheduler stays null, so later scheduling calls end
     * in their own catch block.
     */
    private CoordinatesUtil() {
        OpManagerLogger.printLog(4,"Going to fetch device list");
        mibops = PureServerUtils.getSnmpTarget().getMibOperations();
        dbUtil = APIDBUtil.getInstance();
        readOIDsFromXML();
        OpManagerLogger.printLog(4, "Got device list "+devicesHashMap);
        try {
            coordinatesScheduler = CoordinatesScheduler.getInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized CoordinatesUtil getInstance(){
    	if(coordinatesUtil==null){
    		coordinatesUtil =  new CoordinatesUtil();
    	}
    	return coordinatesUtil;
    }

    /**
     * This method used for add device in Google Map 
     * @param mObj - device added by user for which the coordinates need to be fetched
     */
    public void addDeviceInGMap(final ManagedObject mObj){
        // Runs only for SnmpNode objects whose type has OIDs. Both coordinate strings must be
        // non-empty before a symbol is built. Every exception is printed and swallowed.
        try {
        	String moName  = mObj.getName();
        	SnmpNode nd = null;
        	if(mObj instanceof SnmpNode){
        		nd = (SnmpNode) mObj;
        	}
            if(nd == null){
            	OpManagerLogger.printLog(4, "SNMP node is null for the deviceName :: "+moName);
            }
            else{
            	String[] coordinatesOID=null;
            	if(deviceTypeList.contains(nd.getType())){
            		coordinatesOID=oidMap.get(nd.getType());
            	}
            	else{
            		OpManagerLogger.printLog(4, "Device Type :: "+nd.getType()+" is not presented in Coordinates.xml file ");
            	}
            	
                if(coordinatesOID == null){
                	OpManagerLogger.printLog(4, "The Type :: "+nd.getType()+ " not matched for the device :: "+moName);
                }
                else{
                	List coordinatesResultList = fetchCoordinates(nd,coordinatesOID);
                	// The list is empty when SNMP returned nothing, a value was longer than 4
                	// bytes, or the fetch threw.
                	if(coordinatesResultList.isEmpty()){
                		OpManagerLogger.printLog(4, "Coordinate Result List is empty for the device:: "+moName);
                	}
                	else{
                		String latitude = (String) coordinatesResultList.get(0);
                		String longitude = (String) coordinatesResultList.get(1);
                		if(!latitude.equals("") && !longitude.equals("")){
                			OpManagerLogger.printLog(4, "--------------------------------------------------");
                			OpManagerLogger.printLog(4, "The outputList is :: "+coordinatesResultList);
                			OpManagerLogger.printLog(4, "The Device Name is :: "+moName);
                			OpManagerLogger.printLog(4, "The latitude is :: "+latitude);
                			OpManagerLogger.printLog(4, "The longitude is :: "+longitude);
                			OpManagerLogger.printLog(4, "--------------------------------------------------");
                			MapSymbol msymbol = new MapSymbol(moName);
                			msymbol.setLatitude(new Double(latitude));
                			msymbol.setLongitude(new Double(longitude));
                			msymbol.setObjName(moName);
                			msymbol.setLabel(mObj.getDisplayName());
                			msymbol.setStatus(mObj.getStatus());
                			MapSessionBean bean = MapFE.getMapSession();
                			// Any symbol already on the map for this object name is removed first,
                			// so the device ends up with a single symbol at the new position.
                			boolean isExists = getInstance().isDeviceExistsinGMap(mObj.getName());
                			if(isExists){
                				deleteGMapDevice(mObj);
                			}
                			if(bean.addSymbol(null, "Google_Map.netmap", msymbol.getProperties())){
                				OpManagerLogger.printLog(4, "GMap :: Device :: "+moName+" added successfully");
                			}else{
                				OpManagerLogger.printLog(4, "GMap :: Device :: "+moName+" addition failed");
                			}
                		}
                		else{
                			OpManagerLogger.printLog(4, "Either latitude or longitude is null");
                			OpManagerLogger.printLog(4, "The latitude is :: "+latitude +" longitude is :: "+longitude);
                			OpManagerLogger.printLog(4, "----------");
                		}
                	}
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method schedules the addDeviceInGMap method to add the device in GMap
     * @param mObj - device added by user for which the coordinates need to be fetched
     */
    public void fetchCoordinatesAddDeviceInGMap(final ManagedObject mObj){
        try {
        	// The job runs later on the scheduler thread. When scheduleNow returns false the job
        	// is dropped and only a log line records it.
        	if(!coordinatesScheduler.scheduleNow(new Runnable(){
        		public void run(){
        			addDeviceInGMap(mObj);
        		}
        	})){
        		OpManagerLogger.printLog(1, "CoordinatesLocation thread is busy with some other jobs ");
        	}
		} catch (Exception ex) {
	            ex.printStackTrace();
	    }
    }

    /**
     * This method fetches the coordinates(longitude and latitude) of the device
     * with the oids based on its device type
     * 
     * @param nd
     * @param coordinatesOID - MIB OID for latitude and longitude based on the device type
     * @return - latitude and longitude of the device
     */
    private List fetchCoordinates(SnmpNode nd,String[] coordinatesOID) {
        // Returns [latitude, longitude] as strings, or an empty list on any failure.
        ArrayList outputList = new ArrayList();
        try {
            String host = nd.getIpAddress();
            int port = nd.getSnmpport();
            String community = nd.getCommunity();
            String version = nd.getVersion();
            SnmpTarget target = new SnmpTarget();
            target.setTargetHost(host);
            target.setTargetPort(port);
            target.setCommunity(community);
            target.setTimeout(nd.getSnmpTimeout());
            target.setRetries(nd.getSnmpRetries());
            // Maps the node's version to the SNMP library values: "v2" gives 1 (v2c), "v3" gives 3
            // with user and context name, and anything else gives 0 (v1).
            if (version.equalsIgnoreCase("v2")) {
                target.setSnmpVersion(1);
            } else if (version.equalsIgnoreCase("v3")) {
                target.setSnmpVersion(3);
                target.setPrincipal(nd.getUserName());
                target.setContextName(nd.getContextName());
            } else {
                target.setSnmpVersion(0);
            }
            // The OIDs are in order latitude then longitude, so res[0][0] holds the latitude and
            // res[0][1] the longitude.
            target.setObjectIDList(coordinatesOID);
            SnmpVarBind[][] res = target.snmpGetAllVariableBindings();
            target.releaseResources();
            if(res == null){
                return outputList;
            }
            String latitude = "";
            String longitude = "";
            res[0][0].getObjectID();
            res[0][1].getObjectID();
            byte[] latitudeByte = res[0][0].getVariable().toBytes();
            byte[] longitudeByte = res[0][1].getVariable().toBytes();
            // More than 4 bytes cannot form one 32-bit float, so the value is rejected.
            if(latitudeByte.length > 4){
            	OpManagerLogger.printLog(4, "The Latitude value is more than 4 bytes :: Latitude Length is :: "+latitudeByte.length);
                return outputList;
            }
            else if(longitudeByte.length > 4){
            	OpManagerLogger.printLog(4, "The Longitude value is more than 4 bytes :: Latitude Length is :: "+longitudeByte.length);
                return outputList;
            }
            else{
            	// convertToInt reads indices 0 to 3. A value shorter than 4 bytes throws
            	// ArrayIndexOutOfBoundsException, which the catch turns into an empty list.
            	int latitudeInt=convertToInt(latitudeByte);
                int longitudeInt=convertToInt(longitudeByte);
                latitude=convertOctetToHexString(latitudeInt);
                longitude=convertOctetToHexString(longitudeInt);
                OpManagerLogger.printLog(4, "The conversion :: Latitude is :: "+latitude +" longitude is :: "+longitude);
            }
            if(latitude != null && longitude != null){
                outputList.add(NmsUtil.removeUnwantedChars(latitude.trim()));
                outputList.add(NmsUtil.removeUnwantedChars(longitude.trim()));
                
            }
            else{
                OpManagerLogger.printLog(4, "Either Latitude String or Longitude String is null");
            }
            OpManagerLogger.printLog(4, "The trimmed coordinates are :: "+outputList);
            return outputList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return outputList;
        }
    }
    
    /**
     * Looks up TopoAPI each time and caches it in the api field.
     */
    private TopoAPI getTopoAPI(){
    	api = (TopoAPI)NmsUtil.getAPI("TopoAPI");
    	return api;
    }

    /**
     * This method used for checking whether device is already existed in GMap or not
     * @param deviceName
     * @return if the device already exists in GMap returns TRUE otherwise returns FALSE 
     */
    public boolean isDeviceExistsinGMap(String deviceName){
    	// The device name is bound as a STRING parameter. Any count above zero means a symbol with
    	// that object name is on the Google map.
    	ArrayList psStmtValues = new ArrayList();
		ArrayList psStmtValTypes = new ArrayList();
    	String query="Select count(*) from MapSymbol where MAPNAME='Google_Map.netmap' and OBJNAME=?";
    	OpManagerLogger.printLog(4, "the query is :: "+query);
    	psStmtValues.add(deviceName);
    	psStmtValTypes.add(TopoDBUtil.STRING);
    	int count= TopoDBUtil.getInstance().execAndReturnCount(query, psStmtValues, psStmtValTypes);
    	OpManagerLogger.printLog(4, "The gMap query result is :: "+count);
    	if(count==0){
    		return false;
    	}else{
    		return true;
    	}
    }
    
    /**
     * This method used for delete device from GMap 
     * @param mObj
     */
    public void deleteGMapDevice(ManagedObject mObj){
    	// Removes the symbol named after the object from the Google map. A false result or an
    	// exception is only logged.
    	try {
    		MapSessionBean bean = MapFE.getMapSession();
    		String mapName = "Google_Map.netmap";
    		boolean result = bean.deleteSymbol(null, mapName, mObj.getName());
    		if(result){
    			OpManagerLogger.printLog(4, "Device "+ mObj.getName() +" has been deleted successfully from GMap");
    		}else{
    			OpManagerLogger.printLog(4, "Device "+ mObj.getName() +" failed to delete from GMap");
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * This method used for converting the given integer value to the float value
     * @param hexInt
     */
    private String convertOctetToHexString(int hexInt){
    	try{
    		// The int's bits are read as an IEEE 754 single. Example: bytes 42 28 00 00 give
    		// 0x42280000, which becomes 42.0f and then "42.0".
    		float coordinatesValue=Float.intBitsToFloat(hexInt);
    		return String.valueOf(coordinatesValue);
    	}catch (Exception ex) {
    		OpManagerLogger.printLog(4, "Error occured while converting the coordinate : "+hexInt);
    		ex.printStackTrace();
    		return "";
    	}
    	
	}
    
    /**
     * This method converts the bytes array to integer value
     * @param bytes
     */
    private int convertToInt(byte[] bytes) {
        // Big-endian assembly with the first byte as the high byte. bytes[0] needs no mask because
        // shifting left by 24 pushes its sign-extension bits out of the int.
        return ((bytes[0] << 24) | (((bytes[1] & 0xff) << 16) | (((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff))));
    }
    
    /**
     * This method reads the coordinates.xml file and fetch the coordinate values as well as device types 
     * and put the device type and its corresponding oids to Java HashMap(oidMap).
     */
    public HashMap readOIDsFromXML(){
    	// Each Coordinates element gives its deviceTypeName attribute and the text of its first
    	// latitude and longitude children. A missing child throws, which ends the loop while
    	// keeping the types already read. Because every call adds to the static maps, calling it
    	// again duplicates deviceTypeList entries.
    	try{
			File coords= new File(FileConstants.COORDINATES_XML);
			DocumentBuilder docBuilder = XmlUtil.getSafeDocumentBuilder();
			Document document = docBuilder.parse(coords);
			// normalize merges adjacent text nodes so that getTextContent returns each OID as one
			// string.
			document.getDocumentElement().normalize();
		    NodeList nodeList=document.getElementsByTagName("Coordinates");			
		    for(int i=0;i<nodeList.getLength();i++){
		    	Node node= nodeList.item(i);
		    	if(node.getNodeType() == Node.ELEMENT_NODE){
		    		Element element=(Element) node;
		    		String deviceType = element.getAttribute("deviceTypeName");
		    		String latitude = element.getElementsByTagName("latitude").item(0).getTextContent();
		    		String longitude = element.getElementsByTagName("longitude").item(0).getTextContent();
		    		String[] latLong = new String[2];
		    		latLong[0]=latitude;
		    		latLong[1]=longitude;
		    		oidMap.put(deviceType, latLong);
		    		deviceTypeList.add(deviceType);
		    	}
		    }
		    
    	}catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return oidMap;
    }

}
