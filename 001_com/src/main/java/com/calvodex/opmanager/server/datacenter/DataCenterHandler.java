/*
 * Manages data-center records: it creates and updates the data-center topology object, links and
 * unlinks floors through DataCenterToFloorMap rows, and reads data centers back as nested property
 * maps. The write paths take a Properties bag whose "addedFloors" and "deletedFloors" entries are
 * JSON arrays of objects carrying "floorName". Those names are turned into floor IDs by
 * getMONameVSIDMap, and rows keyed by DCMOID and FLOORMOID are then added or deleted. The read
 * paths run one joined query and walk its rows in memory; getDataCenterDetails nests racks inside
 * floors inside the data center. Most methods log failures and return an empty result, false or a
 * nonzero code instead of throwing.
 */
package com.calvodex.opmanager.server.datacenter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on members inherited from AbstractDataCenter (topoAPI, unlockTopo, updateProperties,
 * getMONameVSIDMap, sendToCentralServer, deleteObject) for topology access, name lookup and
 * notifications.
 */
public class DataCenterHandler extends AbstractDataCenter{

	@Override
	public String getFullName(String dcName) {
		// The suffix test matches "_DataCenter" anywhere in the name, and such names are returned
		// without calling super. For example, "Main" goes to super as "Main_DataCenter", while
		// "Main_DataCenter" comes back as it is.
		if(dcName.indexOf("_DataCenter")!=-1){
			return dcName;
		}
		dcName = dcName+"_DataCenter";
		return super.getFullName(dcName);
	}
	
	@Override
	public boolean addManagedObject(java.util.Properties dcProps){
		try{
			// Builds a new topology object from the properties. The same "name" value serves as
			// both the object name and the data-center name.
			DataCenterObject dcObject = new DataCenterObject();
			String name = dcProps.getProperty("name");
			dcObject.setName(name);
			dcObject.setDisplayName(dcProps.getProperty("displayName"));
			dcObject.setType("DataCenter");
			dcObject.setTester("userTest");
			dcObject.setDataCenterName(name);
			dcObject.setProperties(dcProps);
			topoAPI.addObject(dcObject);
			// Returns true only when topoAPI.addObject completes without throwing.
			return true;
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "DataCenterHandler: Error Occurred while adding datacenter : ", ex);
		}
		return false;
	}
	
	@Override
	public int associateObjects(Properties dcProps){
		// The bag is replaced by whatever updateProperties returns before "moID" is read. The
		// parse on the next line sits outside the try, so a missing or non-numeric moID reaches
		// the caller as an exception rather than as 5268.
		dcProps = updateProperties(dcProps);
		String addedFloors=dcProps.getProperty("addedFloors");
		Long dcId=Long.parseLong(dcProps.getProperty("moID"));
		Long floorId[] = null;
		String dcName = dcProps.getProperty("name");
		// A null or empty "addedFloors" writes nothing and sends no central-server update; the
		// method still returns 0.
		if(addedFloors!=null && !addedFloors.isEmpty()){
			try{				
				JSONArray array=new JSONArray(addedFloors);
				int len = array.length();
				// Floor names are resolved in one batch. A name with no entry in the map puts a
				// null FLOORMOID into that floor's row.
				Map<String, Long> floorMap = getMONameVSIDMap(array);
				// An array such as "[]" has length 0, so no rows are written and no update is
				// sent.
				if(len > 0){
					floorId = new Long[len];
					for(int i=0;i<len;i++){
						JSONObject obj=array.getJSONObject(i);
						floorId[i]=floorMap.get(obj.getString("floorName"));
					}
					DataObject dObj=new WritableDataObject();
					for(int i=0;i<floorId.length;i++){
						Row row=new Row("DataCenterToFloorMap");
						row.set("DCMOID",dcId);
						row.set("FLOORMOID",floorId[i]);
						dObj.addRow(row);
					}
					if(!dObj.isEmpty()){
						DataAccess.add(dObj);
					}
					// The notification with code 351 goes out only after the mapping rows have
					// been added.
					sendToCentralServer("update",dcProps,351);    	               
				}
        	}
        	catch(Exception ex){
        		// roll back the newly added data center when its floors cannot be mapped
        		deleteObject(dcName);
        		OpManagerLogger.printErr(1, "DataCenterHandler: Error Occurred while associating floors with Datacenter : "+dcName, ex);
        		// Callers read 5268 as a failed floor association; by this point the data center
        		// itself has already been deleted.
        		return 5268;
        	}
		}
		// 0 covers both a successful association and the case where there were no floors to
		// associate.
		return 0;
	}
	
	@Override
	public boolean updateManagedObject(Properties dcProps){
		DataCenterObject dcObject = null;
		try{
			// The object is fetched by name with checkOut(…, 5). The finally block runs unlockTopo
			// whether or not the update succeeded, and dcObject may still be null there if
			// checkOut threw.
			dcObject = (DataCenterObject) topoAPI.checkOut(dcProps.getProperty("name"), 5);
			dcObject.setProperties(dcProps);
			topoAPI.updateObject(dcObject,true,false);
			return true;
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "DataCenterHandler: Error Occurred while updating ManagedObject : "+dcProps, ex);
		}finally{
			unlockTopo(dcObject);
		}
		return false;
	}
	
	@Override
	public int updateAssociation(Properties dcProps){
		// Deletions run before additions, so a floor named in both lists ends up mapped to this
		// data center.
		dcProps = updateProperties(dcProps);
		try{
			String deletedFloors=dcProps.getProperty("deletedFloors");
			Long dcId=Long.parseLong(dcProps.getProperty("moID"));
			// A null "deletedFloors" skips the removal step entirely.
			if(deletedFloors!=null){
				Long floorId[] = null;
				JSONArray array=new JSONArray(deletedFloors);
				int len = array.length();
				if(len > 0){
					floorId = new Long[len];
				}
				Map<String, Long> floorMap = getMONameVSIDMap(array);
				for(int i=0;i<array.length();i++){
					JSONObject obj=array.getJSONObject(i);
					floorId[i]=floorMap.get(obj.getString("floorName"));
				}
				for(int i=0;i<floorId.length;i++){
				// The criteria match both the floor and this data center, so any mapping of the
				// same floor to another data center is left in place.
				Criteria criteria=new Criteria(new Column("DataCenterToFloorMap","FLOORMOID"),floorId[i],QueryConstants.EQUAL)
               					.and(new Criteria(new Column("DataCenterToFloorMap","DCMOID"),dcId,QueryConstants.EQUAL));
				DataAccess.delete(criteria);
				}
       	    	}
			// A null "addedFloors" skips the insertion step, but the code-352 update is still sent
			// below.
			String addedFloors=dcProps.getProperty("addedFloors");
			if(addedFloors!=null){
				Long floorId[] = null;
				JSONArray array=new JSONArray(addedFloors);
				int len = array.length();
				if(len > 0){
					floorId = new Long[len];
				}
				Map<String, Long> floorMap = getMONameVSIDMap(array);
				for(int i=0;i<len;i++){
					JSONObject obj=array.getJSONObject(i);
					floorId[i]=floorMap.get(obj.getString("floorName"));
				}
				DataObject dObj=new WritableDataObject();
				for(int i=0;i<floorId.length;i++){
					// This lookup checks whether the floor is mapped to any data center, not just
					// this one.
					DataObject mappingDO=DataAccess.get("DataCenterToFloorMap",new Criteria(new Column("DataCenterToFloorMap","FLOORMOID"),floorId[i],QueryConstants.EQUAL));
					// A floor that is not mapped anywhere gets a new row. All new rows are
					// collected in dObj and added in one call after the loop.
					if(mappingDO.isEmpty()){
						Row row=new Row("DataCenterToFloorMap");
						row.set("DCMOID",dcId);
						row.set("FLOORMOID",floorId[i]);
						dObj.addRow(row);
					}
					else{
						// The floor is already mapped somewhere, so the code looks for this exact
						// data-center and floor pair. If the floor belongs to a different data
						// center, the query finds nothing and no row is added.
						SelectQuery sq=new SelectQueryImpl(new Table("DataCenterToFloorMap"));
						sq.addSelectColumn(new Column("DataCenterToFloorMap","*"));
						Criteria crit=new Criteria(new Column("DataCenterToFloorMap","DCMOID"),dcId,QueryConstants.EQUAL).
								and(new Column("DataCenterToFloorMap","FLOORMOID"),floorId[i],QueryConstants.EQUAL);
						sq.setCriteria(crit);
						DataObject updateDo=DataAccess.get(sq);
						if(!updateDo.isEmpty()){
							// The existing row is passed to updateRow with its values unchanged,
							// then written back through DataAccess.update.
							Row row=updateDo.getRow("DataCenterToFloorMap");
							updateDo.updateRow(row);
							DataAccess.update(updateDo);
						}
					}
				}
				if(!dObj.isEmpty()){
					DataAccess.add(dObj);
				}
			}
			// Code 352 is sent for every successful call, even when neither list was present.
			sendToCentralServer("update",dcProps,352);
			return 0;
		}
        catch (Exception ex) {
        	OpManagerLogger.printErr(1, "DataCenterHandler: Error Occurred while updating floors with Datacenter : ", ex);
        }
        // Any exception raised during deletion or insertion leads to 5270. Changes committed
        // before the failure are not undone here.
        return 5270;
	}
	
	/**
	 * Returns one map per data center holding its "name" and "displayName". The inner join leaves
	 * out data centers that have no ManagedObject row.
	 */
	public List<Map<String, String>> getAllDatCenters(){
		List<Map<String, String>> dcList = new ArrayList<>();
		Map<String, String> dcMap = null;
		try {
			SelectQuery sq=new SelectQueryImpl(new Table("DataCenterObject"));
			sq.addSelectColumn(new Column("DataCenterObject","*"));
			sq.addSelectColumn(new Column("ManagedObject","*"));
			sq.addJoin(new Join("DataCenterObject","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN));
			DataObject dObj=DataAccess.get(sq);
			if(dObj.isEmpty()){
				return dcList;
			}
			// The loop iterates the joined ManagedObject rows rather than the DataCenterObject
			// rows, because that is where NAME and DISPLAYNAME are read from.
			for(Iterator itr=dObj.getRows("ManagedObject");itr.hasNext();){				
				Row dcRow=(Row)itr.next();
				dcMap = new HashMap<>(1);
				dcMap.put("name",(String)dcRow.get("NAME"));
				dcMap.put("displayName",(String)dcRow.get("DISPLAYNAME"));
				dcList.add(dcMap);
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "DataCenterHandler: Error Occurred while getting all Datacenter : ", e);
		}
		return dcList;
	}
	
	/**
	 * Returns one Properties per data center, ordered by name; on error it returns whatever rows
	 * were collected before the failure.
	 */
	public List<Properties> getAllDataCenterProps()
    {
        ResultSet rs = null;
        Statement stmt = null;
        List<Properties> rackPropsList = new ArrayList<>();
        try
        {
        	Properties dcProps = null;
            // This plain SQL joins on NAME, unlike the query-builder methods, which join on MOID.
            String query = "select DataCenterObject.NAME,ManagedObject.DISPLAYNAME,DataCenterObject.POWERCAPACITY, DataCenterObject.TEMPERATURECAPACITY, DataCenterObject.UNMANAGEEQPOWER FROM  DataCenterObject INNER JOIN ManagedObject ON ManagedObject.NAME=DataCenterObject.NAME order by DataCenterObject.NAME";
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()){
            	dcProps = new Properties();
            	dcProps.setProperty("name",rs.getString(1));
            	dcProps.setProperty("displayName", rs.getString(2));
            	// ResultSet.getLong returns 0 for SQL NULL, so a missing power or temperature
            	// capacity shows as "0". Column 5 is read with getObject, so a NULL there becomes
            	// the string "null".
            	dcProps.setProperty("capacityPower", rs.getLong(3)+"");
            	dcProps.setProperty("capacityTemperature", rs.getLong(4)+"");
            	dcProps.setProperty("unManageEqPower", rs.getObject(5)+"");
            	rackPropsList.add(dcProps);
            }
        } 
        catch (Exception ex)
        {
        	OpManagerLogger.printErr(1, "DataCenterHandler: Error Occurred while getting all Datacenter props: ", ex);
        }
        finally{
        	// The result set and statement are closed in finally, on both the success and the
        	// error path.
        	OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return rackPropsList;
    }
	
	/**
	 * Takes a comma-separated list of names and returns true if at least one of them exists. For
	 * example, "A,B_DataCenter" queries NAME IN (full name of "A", "B_DataCenter").
	 */
	public boolean isExists(String datacenterName){
		String fullNames[]=null;
		try{
			String dataCenters[] = datacenterName.split(",");
			int len=dataCenters.length;
			fullNames = new String[len];
        	for(int i=0;i<len;i++){ 
            	fullNames[i]=getFullName(dataCenters[i]);
        	}
        	SelectQuery sq=new SelectQueryImpl(new Table("DataCenterObject"));
			sq.addSelectColumn(new Column("DataCenterObject","*"));
			Criteria criteria= new Criteria(new Column("DataCenterObject","NAME"),fullNames,QueryConstants.IN); 
			sq.setCriteria(criteria);
	        DataObject dObj=DataAccess.get(sq);
	        if(!dObj.isEmpty()){
	        	return true;
	        }
	        else{
	        	return false;
	        }
        }
        catch(Exception ex){
        	// Any failure, including a null argument, is reported as not existing.
        	ex.printStackTrace();
            return false;
        }
	}
	
	/**
	 * Expects the full data-center name, because no getFullName expansion happens here. Query
	 * failures are thrown to the caller.
	 */
	public DataObject getDataCenterDO (String datacenterName) throws Exception{
		
		SelectQuery sq=new SelectQueryImpl(new Table("DataCenterObject"));
		sq.addSelectColumn(new Column("DataCenterObject","*"));
		sq.addSelectColumn(new Column("DataCenterToFloorMap","*"));
		sq.addSelectColumn(new Column("FloorObject","*"));
		sq.addSelectColumn(new Column("FloorToRackMap","*"));
		sq.addSelectColumn(new Column("RackObject","*"));
		sq.addSelectColumn(new Column("RackToDeviceMap","*"));
		// ManagedObject appears under three aliases so display names stay separate per level (data
		// center, floor, rack). The unaliased table holds the device rows reached through
		// RackToDeviceMap.
		sq.addSelectColumn(new Column("ManagedObject","*"));
		sq.addSelectColumn(new Column("FloorManagedObject","*"));
		sq.addSelectColumn(new Column("RackManagedObject","*"));
		sq.addSelectColumn(new Column("DataCenterManagedObject","*"));
		Criteria criteria= new Criteria(new Column("DataCenterObject","NAME"),datacenterName,QueryConstants.EQUAL); 
		// Every join is a LEFT JOIN, so a data center with no floors, or a floor with no racks,
		// still returns its own rows.
		sq.addJoin(new Join(new Table("DataCenterObject"),new Table("ManagedObject","DataCenterManagedObject"),new String[]{"MOID"},new String[]{"MOID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("DataCenterObject","DataCenterToFloorMap",new String[]{"MOID"},new String[]{"DCMOID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("DataCenterToFloorMap","FloorObject",new String[]{"FLOORMOID"},new String[]{"MOID"},Join.LEFT_JOIN));
		sq.addJoin(new Join(new Table("FloorObject"),new Table("ManagedObject","FloorManagedObject"),new String[]{"MOID"},new String[]{"MOID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("FloorObject","FloorToRackMap",new String[]{"MOID"},new String[]{"FLOORMOID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("FloorToRackMap","RackObject",new String[]{"RACKMOID"},new String[]{"MOID"},Join.LEFT_JOIN));
		sq.addJoin(new Join(new Table("RackObject"),new Table("ManagedObject","RackManagedObject"),new String[]{"MOID"},new String[]{"MOID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("RackObject","RackToDeviceMap",new String[]{"MOID"},new String[]{"RACKMOID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("RackToDeviceMap","ManagedObject",new String[]{"DEVICEMOID"},new String[]{"MOID"},Join.LEFT_JOIN));
		sq.setCriteria(criteria);
		DataObject dObj=DataAccess.get(sq);

		return dObj;
	}
	
	public Properties getDataCenterDetails(String dataCenter) {
		// Short names are expanded first, so both "X" and "X_DataCenter" are accepted.
		String dataCenterName = getFullName(dataCenter);
		Properties dataCenterResponse = new Properties();
		Properties dataCenterMap = new Properties();
		try{
			Properties dcProps=new Properties();
			DataObject dObj = getDataCenterDO(dataCenterName);
			if(dObj.isEmpty()){
				// An unknown data center returns Properties with no "DataCenter" key. After an
				// exception, the response instead holds "DataCenter" mapped to a map that may be
				// empty.
				return dataCenterResponse;
			}
			Row dcRow=dObj.getRow("DataCenterObject");
			String name=(String)dcRow.get("NAME");
			dcProps.setProperty("name",name);
			// getRow fetches the data center's display name through its own ManagedObject alias;
			// if that row were absent, the failure would be handled by the catch below.
			String dcDisplayName=(String)dObj.getRow("DataCenterManagedObject").get("DISPLAYNAME");
			Long powerCapacity=(Long)dcRow.get("POWERCAPACITY");
			Long unManageEqPower=(Long)dcRow.get("UNMANAGEEQPOWER");
			dcProps.setProperty("powercapacity",powerCapacity+"");
			dcProps.setProperty("temperatureCapacity",(Long)dcRow.get("TEMPERATURECAPACITY")+"");
			dcProps.setProperty("unManageEqPower",unManageEqPower+"");
			dcProps.setProperty("displayName", dcDisplayName);
			Properties floorProps=null;
			Properties floorMap =new Properties();
	    	Iterator mapItr = dObj.getRows("DataCenterToFloorMap");
			Row floorRow=null;
			Row dcToFloorRow=null;
			String floorName=null;
			Long floorMOId=null;
			Iterator floorItr=null;
			Map rackList=null;
			String fDisplayName=null;
			int rackCount=0;
			while(mapItr.hasNext()){
				floorProps=new Properties();
				dcToFloorRow=(Row)mapItr.next();
				floorMOId=(Long)dcToFloorRow.get("FLOORMOID");
				floorProps.setProperty("floorMOId", floorMOId+"");
				// The floor MOID string is used as a fallback key when no FloorObject row matches
				// the mapping row.
				floorName=floorMOId+"";
				Criteria floorCriteria=new Criteria(new Column("FloorObject","MOID"),floorMOId,QueryConstants.EQUAL);
				floorItr=dObj.getRows("FloorObject",floorCriteria);
				while(floorItr.hasNext()){
					floorRow=(Row)floorItr.next();
					floorName=(String)floorRow.get("NAME");
					floorProps.setProperty("name",floorName);
					// getRows with floorRow follows the join from that floor to its
					// FloorManagedObject row; next() assumes at least one such row exists.
					fDisplayName=(String)((Row)dObj.getRows("FloorManagedObject",floorRow).next()).get("DISPLAYNAME");
					floorProps.setProperty("displayName", fDisplayName);
					floorProps.setProperty("floorLength", "" + (Integer)floorRow.get("FLOORLENGTH"));
					floorProps.setProperty("floorWidth", "" + (Integer)floorRow.get("FLOORWIDTH"));
					floorProps.setProperty("floorColor", (String)floorRow.get("COLOR"));
					floorProps.setProperty("tileColor", (String)floorRow.get("TILECOLOR"));
					floorProps.setProperty("tileLength", "" + (Integer)floorRow.get("TILELENGTH"));
					floorProps.setProperty("tileWidth", "" + (Integer)floorRow.get("TILEWIDTH"));
					rackList=getRacksInFloor(dObj,floorMOId);
					// rackCount adds up racks across all floors, so "numberOfRacks" is a total for
					// the whole data center.
					rackCount += rackList.size();
					floorProps.put("racks", rackList);
				}
				floorMap.put(floorName,floorProps);
			}
			dcProps.put("floors", floorMap);
			// These counts are stored as Integer values, not strings, so callers must not read
			// them with getProperty.
			dcProps.put("numberOfFloors", floorMap.size());
			dcProps.put("numberOfRacks", rackCount);
			dataCenterMap.put(name,dcProps);
       	}catch(Exception ex){
       		OpManagerLogger.printErr(1, "DataCenterHandler: Error Occurred while getting Datacenter details : ", ex);
       	}
		dataCenterResponse.put("DataCenter",dataCenterMap);
       	return dataCenterResponse;
	}
	
	/**
	 * Leaves out the "floorName" property on each rack by passing a null floor name.
	 */
	private Map getRacksInFloor(DataObject dObj, Long floorMOId) throws Exception{
		return getRacksInFloor(dObj, floorMOId, null);
	}
	
	/**
	 * Returns rack name mapped to rack Properties for one floor. All lookups filter the
	 * already-loaded DataObject, so no extra queries run.
	 */
	private Map getRacksInFloor(DataObject dObj, Long floorMOId, String floorName) throws Exception{
		Iterator mapItr;		
		Iterator rackItr;
		Row rackRow;
    	Map rackMap=new HashMap();
    	mapItr = dObj.getRows("FloorToRackMap",new Criteria(new Column("FloorToRackMap","FLOORMOID"),floorMOId,QueryConstants.EQUAL));
    	Row floorToRackRow;
    	Long rackMOId;
    	Integer xPos;
    	Integer zPos;
    	Properties rackProps;
    	String rackName;
    	Criteria rackCriteria;
    	String rDisplayName;
    	while(mapItr.hasNext()){
    		rackProps= new Properties();
    		floorToRackRow=(Row)mapItr.next();
    		rackMOId=(Long)floorToRackRow.get("RACKMOID");
    		// Rack X and Z positions are read from the floor-to-rack mapping row, not from
    		// RackObject, because placement depends on the floor.
    		xPos=(Integer)floorToRackRow.get("RACKPOSITIONX");
    		zPos=(Integer)floorToRackRow.get("RACKPOSITIONZ");
    		rackProps.setProperty("rackMOId", rackMOId+"");
    		rackProps.setProperty("rackPositionX", xPos+"");
    		rackProps.setProperty("rackPositionZ", zPos+"");
    		// The rack MOID string serves as the map key when no RackObject row matches.
    		rackName=rackMOId+"";
    		rackCriteria=new Criteria(new Column("RackObject","MOID"),rackMOId,QueryConstants.EQUAL);
    		rackItr=dObj.getRows("RackObject",rackCriteria);
    		while(rackItr.hasNext()){
    			rackRow=(Row)rackItr.next();
    			rackName=(String)rackRow.get("NAME");
    			rackProps.setProperty("name", rackName);
        		// The display name comes from the RackManagedObject alias reached from this rack
        		// row.
        		rDisplayName=(String)((Row)dObj.getRows("RackManagedObject",rackRow).next()).get("DISPLAYNAME");
        		rackProps.setProperty("displayName",rDisplayName);
        		rackProps.setProperty("rackLength", ""+(Integer)rackRow.get("RACKLENGTH"));
        		rackProps.setProperty("rackNumbering", (String)rackRow.get("RACKNUMBERING"));
        		rackProps.setProperty("rackOrientaion", (String)rackRow.get("RACKORIENTATION"));
        		rackProps.setProperty("powerCapacity", (Long)rackRow.get("POWERCAPACITY") +"");
        		if(floorName != null){
        			rackProps.setProperty("floorName", floorName);
        		}
        		rackProps.setProperty("temperatureCapacity", (Long)rackRow.get("TEMPERATURECAPACITY")+"");
    		}
    		rackMap.put(rackName,rackProps);
    	}
    	return rackMap;
	}
	
	/**
	 * Returns "remainingDevices" (unmapped floors, name to display name) and "availableDevices"
	 * (floors already mapped to the given data center). If no unmapped floors exist, the returned
	 * map has neither key.
	 */
	public Map<String,Properties> getFloorsForDataCenterMapping(String datacenterName) {
		Map<String,Properties> floorList=new HashMap<String,Properties>();
		try {
			SelectQuery sq=new SelectQueryImpl(new Table("FloorObject"));
			sq.addSelectColumn(new Column("FloorObject","*"));
			sq.addSelectColumn(new Column("DataCenterToFloorMap","*"));
			sq.addSelectColumn(new Column("ManagedObject","*"));
			sq.addJoin(new Join("FloorObject","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN));
			sq.addJoin(new Join("FloorObject","DataCenterToFloorMap",new String[]{"MOID"},new String[]{"FLOORMOID"},Join.LEFT_JOIN));
			// floors that are not mapped to any data center yet
			sq.setCriteria(new Criteria(new Column("DataCenterToFloorMap","FLOORMOID"),null,QueryConstants.EQUAL));
			DataObject dObj=DataAccess.get(sq);
			if(dObj.isEmpty()){
				return floorList;
			}
			Properties dcToFloorMap=new Properties();
			Iterator<Row> floorItr=dObj.getRows("FloorObject");
			Row moRow;
			while(floorItr.hasNext()){
				Row floorRow=floorItr.next();
				String name = (String)floorRow.get("NAME");
				// The display name is found by matching ManagedObject.NAME to the floor name
				// within the loaded rows.
				Criteria criteria = new Criteria(new Column("ManagedObject","NAME"),name,QueryConstants.EQUAL);
				 moRow = (Row) dObj.getRows("ManagedObject",criteria).next();
				String displayName = (String) moRow.get("DISPLAYNAME");
	       		dcToFloorMap.setProperty(name,displayName);
			}
			floorList.put("remainingDevices",dcToFloorMap);
			Properties availableDevices=new Properties();
			// A null data-center name gives an empty "availableDevices" set.
			if(datacenterName != null){
				availableDevices=getAssociatedFloorsForMapping(datacenterName);
			}
			floorList.put("availableDevices", availableDevices);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "DataCenterHandler: Error Occurred while getting floors for Datacenter mapping: ", e);
		}
		return floorList;
	}
	
	/**
	 * Uses the name exactly as given, without expanding it, and keys each floor's Properties by
	 * floor name under the property "floorName".
	 */
	public Properties getAssociatedFloorsForMapping(String datacenterName){
		Properties associatedFloors=new Properties();
		try{
			SelectQuery sq=new SelectQueryImpl(new Table("DataCenterObject"));
			sq.addSelectColumn(new Column("DataCenterObject","*"));
			sq.addSelectColumn(new Column("FloorObject","*"));
			sq.addSelectColumn(new Column("DataCenterToFloorMap","*"));
			sq.addSelectColumn(new Column("ManagedObject","*"));
			sq.addJoin(new Join("DataCenterObject","DataCenterToFloorMap",new String[]{"MOID"},new String[]{"DCMOID"},Join.INNER_JOIN));
			sq.addJoin(new Join("DataCenterToFloorMap","FloorObject",new String[]{"FLOORMOID"},new String[]{"MOID"},Join.INNER_JOIN));
			sq.addJoin(new Join("FloorObject","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN));
			sq.setCriteria(new Criteria(new Column("DataCenterObject","NAME"),datacenterName,QueryConstants.EQUAL));
			// The inner joins keep only floors that are mapped to this data center and have a
			// ManagedObject row; if none match, the result is empty.
			DataObject dObj=DataAccess.get(sq);
			Iterator<Row> floorItr=dObj.getRows("FloorObject");
			Properties floorProps;
			while(floorItr.hasNext()){
				floorProps = new Properties();
				Row floorRow=floorItr.next();
				String name = (String)floorRow.get("NAME");
				String displayName=(String)((Row)dObj.getRows("ManagedObject",floorRow).next()).get("DISPLAYNAME");
				floorProps.setProperty("floorName",name);
				floorProps.setProperty("displayName", displayName);
				floorProps.setProperty("floorLength", "" + (Integer)floorRow.get("FLOORLENGTH"));
				floorProps.setProperty("floorWidth", "" + (Integer)floorRow.get("FLOORWIDTH"));
				floorProps.setProperty("floorColor", (String)floorRow.get("COLOR"));
				floorProps.setProperty("tileColor", (String)floorRow.get("TILECOLOR"));
				floorProps.setProperty("tileLength", "" + (Integer)floorRow.get("TILELENGTH"));
				floorProps.setProperty("tileWidth", "" + (Integer)floorRow.get("TILEWIDTH"));
				associatedFloors.put(name,floorProps);
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "DataCenterHandler: Error Occurred while getting associated floors for Datacenter mapping: ", ex);
		}
		return associatedFloors;
	}
	
	/**
	 * Does the same as getAssociatedFloorsForMapping, but expands the name first and returns a
	 * list whose entries use the key "name" instead of "floorName".
	 */
	public List getAssociatedFloors(String datacenterName){
		List associatedFloors=new ArrayList();
		datacenterName = getFullName(datacenterName);
		try{
			SelectQuery sq=new SelectQueryImpl(new Table("DataCenterObject"));
			sq.addSelectColumn(new Column("DataCenterObject","*"));
			sq.addSelectColumn(new Column("FloorObject","*"));
			sq.addSelectColumn(new Column("DataCenterToFloorMap","*"));
			sq.addSelectColumn(new Column("ManagedObject","*"));
			sq.addJoin(new Join("DataCenterObject","DataCenterToFloorMap",new String[]{"MOID"},new String[]{"DCMOID"},Join.INNER_JOIN));
			sq.addJoin(new Join("DataCenterToFloorMap","FloorObject",new String[]{"FLOORMOID"},new String[]{"MOID"},Join.INNER_JOIN));
			sq.addJoin(new Join("FloorObject","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN));
			sq.setCriteria(new Criteria(new Column("DataCenterObject","NAME"),datacenterName,QueryConstants.EQUAL));
			DataObject dObj=DataAccess.get(sq);
			Iterator<Row> floorItr=dObj.getRows("FloorObject");
			Properties floorProps;
			while(floorItr.hasNext()){
				floorProps = new Properties();
				Row floorRow=floorItr.next();
				String name = (String)floorRow.get("NAME");
				// getRows with floorRow follows the join to that floor's ManagedObject row to read
				// its display name.
				String fDisplayName=(String)((Row)dObj.getRows("ManagedObject",floorRow).next()).get("DISPLAYNAME");
				floorProps.setProperty("name",name);
				floorProps.setProperty("displayName", fDisplayName);
				floorProps.setProperty("floorLength", "" + (Integer)floorRow.get("FLOORLENGTH"));
				floorProps.setProperty("floorWidth", "" + (Integer)floorRow.get("FLOORWIDTH"));
				floorProps.setProperty("floorColor", (String)floorRow.get("COLOR"));
				floorProps.setProperty("tileColor", (String)floorRow.get("TILECOLOR"));
				floorProps.setProperty("tileLength", "" + (Integer)floorRow.get("TILELENGTH"));
				floorProps.setProperty("tileWidth", "" + (Integer)floorRow.get("TILEWIDTH"));
				associatedFloors.add(floorProps);
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "DataCenterHandler: Error Occurred while getting associated floors : ", ex);
		}
		return associatedFloors;
	}
}
