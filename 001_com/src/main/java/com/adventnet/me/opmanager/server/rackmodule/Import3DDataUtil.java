/*
 * Imports rack and floor layouts from an uploaded CSV into the data-center model. processRequest
 * opens the first uploaded file as a reader, and parseCSVFile turns it into rows. setHeader
 * records the column names by index, and processRackObject copies each row into a ThreeDDataObject
 * by reflection. The add methods then create floors, racks and discovered devices and link devices
 * to racks and racks to floors, computing free rack units and floor coordinates from the existing
 * map tables. Failures are logged and recorded in the shared ThreeDDataConstants.error object
 * rather than thrown to the caller.
 */
package com.adventnet.me.opmanager.server.rackmodule;

import au.com.bytecode.opencsv.CSVReader;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.datacenter.DataCenterFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONArray;
import org.json.JSONObject;

public class Import3DDataUtil {

    /**
     * Lazily created single instance; getInstance is synchronized so concurrent first calls cannot
     * create two.
     */
    private static Import3DDataUtil importdata=null;

    public static synchronized Import3DDataUtil getInstance() {
        if (importdata == null) {
            importdata = new Import3DDataUtil();
        }
        return importdata;
    }

    /**
     * Creates a Rack whose name and label are both the raw CSV rack name, with -1 as temperature
     * capacity.
     */
    public void addRackDetails(ThreeDDataObject obj,JSONObject json) {
    try {
           Properties rackProps = new Properties();
           rackProps.setProperty("name",obj.rackname);
           rackProps.setProperty("label",obj.rackname);
           rackProps.setProperty("rackLength",obj.racklength+"");
           rackProps.setProperty("rackNumbering",obj.racknumbering);
           rackProps.setProperty("rackOrientation",obj.rackorientation);
           rackProps.setProperty("temperatureCapacity", "-1");
           DataCenterFactory.addObject("Rack", rackProps);
        }
        catch (Exception e) {
            try{
            // JSONObject.put returns the same shared error object, so the "Rack" key points at the
            // whole accumulated error map, not just this rack's entry.
            json.put("Rack",ThreeDDataConstants.error.put(obj.rackname, "Unable to add Rack"));
            }
            catch(Exception err){
               OpManagerLogger.printErr(1, "Exception Occured on forming json errror object: ", err);
            }
        OpManagerLogger.printErr(1, "Exception Occured while adding rackdetails: ", e);
        }
    }

    /**
     * Creates a Floor from the row's floor fields; the tile length property is filled from
     * tilewidth, as is tile width.
     */
    public void addFloorDetails(ThreeDDataObject obj,JSONObject json) {
         try{
        Properties floorProps = new Properties();
        floorProps.setProperty("name",obj.floorName);
        floorProps.setProperty("floorLength",obj.floorlength+"");
        floorProps.setProperty("floorWidth",obj.floorwidth+"");
        floorProps.setProperty("color",obj.colour);
        floorProps.setProperty("tileColor",obj.tilecolour);
        floorProps.setProperty("tileLength",obj.tilewidth+"");
        floorProps.setProperty("tileWidth",obj.tilewidth+"");
        DataCenterFactory.addObject("Floor", floorProps);
       }
       catch (Exception e) {
            try{
            json.put("Floor",ThreeDDataConstants.error.put(obj.floorName, "Unable to add Floor"));
            }
            catch(Exception err){
               OpManagerLogger.printErr(1, "Exception Occured on forming json errror object: ", err);
            }
            OpManagerLogger.printErr(1, "Exception Occured while adding floordetails: ", e);
       }
    }

    /**
     * Updates the rack with an addedDevices array holding this one device, placed at the unit
     * returned by getdevicePositionInRack.
     */
    public void addDeviceToRack(ThreeDDataObject obj,JSONObject json) {
          try{
           Properties rackProps = new Properties();
           rackProps.setProperty("name",obj.rackname);
           rackProps.setProperty("rackLength",obj.racklength+"");
           rackProps.setProperty("rackNumbering",obj.racknumbering);
           rackProps.setProperty("rackOrientation",obj.rackorientation);
           rackProps.setProperty("temperatureCapacity", "-1");
           JSONArray arr=new JSONArray();
           JSONObject devobj=new JSONObject();
           DataObject dataObj=APIDBUtil.getInstance().getMoValuesDO(new String[] {obj.deviceName}, null);
           Row moRow = dataObj.getRow("ManagedObject");
           // A device not found as a managed object is skipped silently, with no error entry
           // recorded.
           if (moRow == null) {
               return;
           }
           // The stored managed-object name becomes deviceName, while deviceID and deviceLabel
           // keep the value read from the CSV.
           String deviceName = (String)moRow.get("NAME");
           devobj.put("deviceName",deviceName);
           devobj.put("unitSize",obj.unitsize);
           devobj.put("IMAGENAME",obj.imageName);
           devobj.put("deviceID",obj.deviceName);           
           devobj.put("unitPosition",getdevicePositionInRack(obj));
           devobj.put("deviceLabel",obj.deviceName);           
           arr.put(devobj);
           rackProps.setProperty("addedDevices",arr.toString());
           DataCenterFactory.updateObject("Rack", rackProps);
        }
        catch (Exception e) {
        try{
                 json.put("DeviceToRack",ThreeDDataConstants.error.put(obj.deviceName+"-->"+obj.rackname, "unable to add device to rack "));
            }
        catch(Exception err){
               OpManagerLogger.printErr(1, "Exception Occured on forming json errror object: ", err);
            }
           OpManagerLogger.printErr(1, "Exception Occured while adding device to rack: ", e);
        }
    }

    /**
     * Updates the floor with an addedRacks array holding this one rack, named by appending "_Rack"
     * to the CSV name, at the X/Z position from getRackPosition.
     */
    public void addRackToFloor(ThreeDDataObject obj, JSONObject json) {
        try{
         Properties floorProps = new Properties();
         floorProps.setProperty("name",obj.floorName);
         floorProps.setProperty("floorLength",obj.floorlength+"");
         floorProps.setProperty("floorWidth",obj.floorwidth+"");
         floorProps.setProperty("color",obj.colour);
         floorProps.setProperty("tileColor",obj.tilecolour);
         floorProps.setProperty("tileLength",obj.tilewidth+"");
         floorProps.setProperty("tileWidth",obj.tilewidth+"");
         JSONArray arr=new JSONArray();
         // If getRackPosition failed it returns empty Properties, so both position values are null
         // here.
         Properties prop=getRackPosition(obj);
         JSONObject rackobj=new JSONObject();
         rackobj.put("rackName",obj.rackname+"_Rack");
         rackobj.put("rackPositionx",prop.get("RACKPOSITIONX"));
         rackobj.put("rackPositionz",prop.get("RACKPOSITIONZ"));
         arr.put(rackobj);
         floorProps.setProperty("addedRacks",arr.toString());
         DataCenterFactory.updateObject("Floor", floorProps);
       }
       catch (Exception e) {
        try{
                 json.put("RackToFloor",ThreeDDataConstants.error.put(obj.rackname+"-->"+obj.floorName, "unable to add rack to Floor "));
            }
        catch(Exception err){
               OpManagerLogger.printErr(1, "Exception Occured on forming json errror object: ", err);
            }
           OpManagerLogger.printErr(1, "Exception Occured while adding racktofloor: ", e);
       }
    }

    public boolean isRackExist(String name) {
        try {
         DataAccess.get("RackDetails",new Criteria(new Column("RackDetails", "NAME"),name,0));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception Occured while adding while checking presence of rack: ", e);
        }
        return true;
    }

    /**
     * Returns the RACKID of the first RackDetails row whose NAME matches, or null when there is no
     * match or the query throws.
     */
    public Long getRackID(String rackName) {
        try{
        DataObject dataObject = DataAccess.get("RackDetails",new Criteria(new Column("RackDetails", "NAME"),rackName,0));
        if(dataObject.isEmpty()){
        return null;
        }
        return (Long)dataObject.getFirstValue("RackDetails", "RACKID");
        }
        catch(Exception e){
          OpManagerLogger.printErr(1, "Exception Occured while getting rackid: ", e);
        }
        return null;
    }   

    /**
     * Returns the MOID of the first FloorObject row with this name, or null when there is none or
     * on error.
     */
    public Long getFloorID(String floorName){
    try{
       DataObject dataObject = DataAccess.get("FloorObject",new Criteria(new Column("FloorObject", "NAME"),floorName,0));
       if(dataObject.isEmpty()){
         return null;
         }
         return (Long)dataObject.getFirstValue("FloorObject", "MOID");
         }
         catch(Exception e){
            OpManagerLogger.printErr(1, "Exception Occured while getting floorid: ", e);
         }
        return null;
    }

    /**
     * Runs a single-device nmap discovery using the row's netmask and, only when it yields a
     * result map, adds the device under the discovery's network ID. Both paths return null, and
     * errors are only logged.
     */
    public String addDevice(ThreeDDataObject obj,JSONObject json) {
          try{
              Discovery discovery = new Discovery();
              HashMap resultmap=discovery.performNmapDiscoveryForADevice(obj.deviceName, obj.netmask, null);
              long rangeID = discovery.getNetworkID();
              if(resultmap!=null){
                DiscoverySettingsApi.getHandle().addDevice(resultmap, obj.deviceName, null, rangeID);
               }
            }
            catch(Exception e){
                OpManagerLogger.printErr(1, "Exception Occured while adding device: ", e);
            }
          return null;
    }

     /**
      * Reads the whole CSV into memory and returns an iterator over its String[] rows, or null if
      * reading fails.
      */
     public Iterator parseCSVFile(BufferedReader br){
      CSVReader read;
        try {
           read = new CSVReader(br);
           return read.readAll().iterator();
          }
         catch (Exception ex) {
              OpManagerLogger.printErr(1, "Exception Occured while parsing csv file: ", ex);
            }
          return null;
     }


    /**
     * Computes the next rack slot on this row's floor from the largest RACKPOSITIONX already
     * mapped to that floor and the largest RACKPOSITIONZ over the whole table. An empty floor
     * starts from (0,0). Any exception yields empty Properties.
     */
    public Properties getRackPosition(ThreeDDataObject obj){
          Properties prop=new Properties();
        try {
           SelectQuery maxID = new SelectQueryImpl(new Table("FloorToRackMap"));
           maxID.addSelectColumn(new Column("FloorToRackMap","RACKPOSITIONX"));
           maxID.addSelectColumn(new Column("FloorToRackMap","FLOORMOID"));
           // Sorting descending puts the largest X first, which getFirstValue then picks.
           maxID.addSortColumn(new SortColumn(new Column("FloorToRackMap" ,"RACKPOSITIONX") , false));
           // The floor is found by its stored name, which getFloorName may extend with the probe
           // key.
           Criteria crit=new Criteria(new Column("FloorToRackMap","FLOORMOID"),getFloorID(getFloorName(obj.floorName)), 0);
           maxID.setCriteria(crit);
           DataObject pos=DataAccess.get(maxID);
            if(!pos.isEmpty()){
              return getRackXZPosition(obj,Integer.parseInt(pos.getFirstValue("FloorToRackMap","RACKPOSITIONX").toString()),getRackZpos());
            }
            else
               return getRackXZPosition(obj,0,0);
            }
           catch (Exception e) {
                OpManagerLogger.printErr(1, "Exception Occured while get rackpos: ", e);
            }
           return prop;
    }

    /**
     * Returns the maximum RACKPOSITIONZ across all FloorToRackMap rows, since no floor criteria is
     * applied, or 0 when empty or on error.
     */
    public Integer getRackZpos(){
        try {
          SelectQuery maxID = new SelectQueryImpl(new Table("FloorToRackMap"));
          Column c1 = (new Column("FloorToRackMap", "RACKPOSITIONZ")).maximum();
          maxID.addSelectColumn(c1);
          DataObject pos=DataAccess.get(maxID);
          if(!pos.isEmpty())
           return Integer.parseInt(pos.getFirstValue("FloorToRackMap","RACKPOSITIONZ").toString());
           }
          catch (Exception e) {
             OpManagerLogger.printErr(1, "Exception Occured while get rackzpos: ", e);
          }
         return 0;
    }

    /**
     * Steps X by two tiles until the next step would cross floorwidth minus one tile, then wraps X
     * to 0 and moves Z down by two tile lengths. With tilewidth 30 and floorwidth 360: x=0 gives
     * 60, x=60 gives 120, and x=300 gives 360, which is not below 330, so x becomes 0 and z grows
     * by 60.
     */
    public Properties getRackXZPosition(ThreeDDataObject obj, int x, int z) {
        if(x==0)
            x = obj.tilewidth*2;
        else{
            if(x+obj.tilewidth*2 < obj.floorwidth-obj.tilewidth){
                x += obj.tilewidth*2;
            }
            else{
                x=0;
                z += obj.tilelength*2;
            }
        }        
        Properties prop= new Properties();
        prop.setProperty("RACKPOSITIONX",""+x);
        prop.setProperty("RACKPOSITIONZ",""+z);
        return prop;
    }

    /**
     * Appends "_Rack" unless the name already contains it, and on server role 2 also appends "."
     * plus the probe key. For example, "R1" becomes "R1_Rack".
     */
    public String getRackName(String rackName){
     if(rackName.indexOf("_Rack")!=-1){
       return rackName;
        }
       rackName=rackName+"_Rack";
       if(NmsUtil.getServerRole() == 2) {
            return rackName+"."+NmsUtil.getProbeKey();
        }
      return rackName;
    }
    /**
     * Unlike getRackName, this never adds a suffix; it only appends the probe key on server role 2
     * when the name lacks "_Floor".
     */
    public String getFloorName(String floorName){
     if(floorName.indexOf("_Floor")!=-1){
       return floorName;
        }
       if(NmsUtil.getServerRole() == 2){
         return floorName+"."+NmsUtil.getProbeKey();
        }
      return floorName;
    }

    /**
     * A unitPosition of -1 means the CSV gave no position, so a free slot is found from the units
     * already taken in the named rack. A rack with no devices gives unit 1. Any explicit position
     * is returned unchanged, and null is returned on error.
     */
    public Integer getdevicePositionInRack(ThreeDDataObject obj){
    try {
    if(obj.unitPosition==-1){
        SelectQuery rpos = new SelectQueryImpl(new Table("RackToDeviceMap"));
        rpos.addSelectColumn(new Column("RackToDeviceMap","*"));
        rpos.addSelectColumn(new Column("RackObject","*"));
        // Inner join on MOID so that only map rows belonging to the rack with this stored name are
        // returned.
        rpos.addJoin(new Join("RackToDeviceMap", "RackObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        Criteria crit=new Criteria(new Column("RackObject","NAME"),getRackName(obj.rackname), 0);
        rpos.setCriteria(crit);
        DataObject dobj=DataAccess.get(rpos);
        List devicePos=new ArrayList();
         Iterator<Row> it = dobj.getRows("RackToDeviceMap");
         while(it.hasNext()) {
         Row rToDMap = it.next();
          if(rToDMap!=null){
           updatePosList(devicePos,Integer.parseInt(rToDMap.get("UNITPOSITION").toString()),Integer.parseInt(rToDMap.get("UNITSIZE").toString()));
          }
          }
         if(devicePos.isEmpty())
              return 1;
          return getdevPositionValue(devicePos,obj);
          }
         }
         catch (Exception e) {
              OpManagerLogger.printErr(1, "Exception Occured while get device pos : ", e);
              return null;
         }
    return obj.unitPosition;
   }

    /**
     * Adds every unit a device covers, then re-sorts the whole list. A device at 5 with size 2
     * adds units 5 and 6.
     */
    public void updatePosList(List devicePos,int pos,int size){
        int tlength=pos+size;
        for(;pos<tlength;pos++){
        devicePos.add(pos);
       }
       Collections.sort(devicePos);
    }

     /**
      * Takes the sorted list of occupied units and returns 1 if the new size is below the second
      * occupied unit. Otherwise it returns the unit after the first gap larger than the size.
      * Failing that, it returns the unit after the last occupied one if the device still fits
      * within racklength, and null if not. With {1,2,10,11} and size 2, the test 2<2 fails and
      * 10-2=8>2 gives unit 3. With {1,2,3,4}, 4+2<=42 gives unit 5.
      */
     public Integer getdevPositionValue(List<Integer> devicePos,ThreeDDataObject obj){
        if(obj.unitsize<devicePos.get(1)){
            return 1;
          }
        int i=2;
        for(;i<devicePos.size();i++){
        if((devicePos.get(i)-devicePos.get(i-1))>(obj.unitsize)){
         return (devicePos.get(i-1))+1;
        }
       }
      if(((devicePos.get(i-1))+obj.unitsize)<=obj.racklength){
        return (devicePos.get(i-1))+1;
        }
     return null;
    }

    /**
     * Parses the multipart request and reads only the first item, decoded with the platform
     * default charset. An empty upload makes next() throw NoSuchElementException.
     */
    public BufferedReader processRequest(HttpServletRequest request) throws Exception{
    FileItemFactory factory = new DiskFileItemFactory();
    ServletFileUpload upload = new ServletFileUpload(factory);
    List list = upload.parseRequest(request);
    Iterator iter = list.iterator();
    FileItem item=(FileItem)iter.next();
    return new BufferedReader(new InputStreamReader(item.getInputStream())) ;
    }

    /**
     * For each column, headerMap gives the header at that index and comp maps the header to a
     * public field name on the data object. Columns without a mapping are ignored.
     */
    public void processRackObject(String[] values,HashMap headerMap,ThreeDDataObject rackobj,HashMap comp) throws Exception{
       for (int i = 0; i < values.length; i++) {
          String csvValue=values[i].trim();
          if(comp.get(headerMap.get(i))!=null){
           Field f=rackobj.getClass().getField(""+comp.get(headerMap.get(i)));
           f.setAccessible(true);
           // Int fields accept decimals rounded to nearest, so "2.6" becomes 3; other fields
           // receive the trimmed string.
           if(f.getGenericType().toString().equals("int"))
                f.set(rackobj,Math.round(Float.parseFloat(csvValue)));
           else
                f.set(rackobj, f.getType().cast(csvValue));
          }
                 }
         // The image is always derived from unitsize after the row is applied, so unitsize 2 gives
         // "/images/racks/black_front_2u.swf" and overrides any DeviceColor value.
         rackobj.imageName="/images/racks/black_front_"+rackobj.unitsize+"u.swf" ;
   }

    /**
     * Maps each column index to its trimmed header name, the lookup processRackObject uses for
     * every later row.
     */
    public void setHeader(HashMap headerMap,String[] values){
    for (int i = 0; i < values.length; i++) {
        headerMap.put(i,values[i].trim());
      }
    }
}
