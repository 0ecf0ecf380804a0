package com.calvodex.opmanager.server.datacenter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Floors of the data center view: a Floor is a topology object (type "Floor") with its
 * FloorObject row, and holds the racks listed in FloorToRackMap.
 */
public class FloorHandler extends AbstractDataCenter{

	@Override
	public String getFullName(String name) {
		// A name that already has the suffix is returned as it is.
		if(name.indexOf("_Floor")!=-1){
			return name;
		}
		return super.getFullName(name+"_Floor");
	}

	@Override
	public boolean addManagedObject(Properties props){
		try{
			ManagedObject mo = new ManagedObject();
			mo.setName(props.getProperty("name"));
			mo.setDisplayName(props.getProperty("displayName"));
			mo.setType("Floor");
			mo.setProperties(props);
			topoAPI.addObject(mo);
			ManagedObject added = topoAPI.getByName(props.getProperty("name"));
			writeFloorRow(props, added == null ? null : added.getMoID());
			return true;
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "FloorHandler: Error Occurred while adding floor : ", ex);
		}
		return false;
	}

	@Override
	public boolean updateManagedObject(Properties props){
		ManagedObject mo = null;
		try{
			mo = topoAPI.checkOut(props.getProperty("name"), 5);
			mo.setProperties(props);
			topoAPI.updateObject(mo,true,false);
			writeFloorRow(props, mo.getMoID());
			return true;
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "FloorHandler: Error Occurred while updating ManagedObject : "+props, ex);
		}finally{
			unlockTopo(mo);
		}
		return false;
	}

	private void writeFloorRow(Properties props, Long moID) throws Exception{
		PreparedStatement ps = null;
		try{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into FloorObject (NAME, MOID, FLOORLENGTH, FLOORWIDTH, TILELENGTH, TILEWIDTH, TILECOLOR, COLOR) values (?, ?, ?, ?, ?, ?, ?, ?) on conflict (NAME) do update set MOID = excluded.MOID, FLOORLENGTH = excluded.FLOORLENGTH, FLOORWIDTH = excluded.FLOORWIDTH, TILELENGTH = excluded.TILELENGTH, TILEWIDTH = excluded.TILEWIDTH, TILECOLOR = excluded.TILECOLOR, COLOR = excluded.COLOR");
			ps.setString(1, props.getProperty("name"));
			ps.setObject(2, moID);
			ps.setObject(3, toInt(props.getProperty("floorLength")));
			ps.setObject(4, toInt(props.getProperty("floorWidth")));
			ps.setObject(5, toInt(props.getProperty("tileLength")));
			ps.setObject(6, toInt(props.getProperty("tileWidth")));
			ps.setString(7, props.getProperty("tileColor"));
			ps.setString(8, props.getProperty("color"));
			ps.executeUpdate();
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
		}
	}

	private static Integer toInt(String value){
		try{
			return value == null ? null : Integer.valueOf(value.trim());
		}catch(NumberFormatException e){
			return null;
		}
	}

	@Override
	public int associateObjects(Properties props){
		props = updateProperties(props);
		String added=props.getProperty("addedRacks");
		Long id=Long.parseLong(props.getProperty("moID"));
		String name = props.getProperty("name");
		if(added!=null && !added.isEmpty()){
			try{
				addChildren(id, new JSONArray(added));
				sendToCentralServer("update",props,346);
			}
			catch(Exception ex){
				// roll back the newly added floor when its racks cannot be mapped
				deleteObject(name);
				OpManagerLogger.printErr(1, "FloorHandler: Error Occurred while associating racks with floor : "+name, ex);
				return 5268;
			}
		}
		return 0;
	}

	@Override
	public int updateAssociation(Properties props){
		props = updateProperties(props);
		try{
			Long id=Long.parseLong(props.getProperty("moID"));
			String deleted=props.getProperty("deletedRacks");
			if(deleted!=null){
				JSONArray array=new JSONArray(deleted);
				Map<String, Long> childMap = getMONameVSIDMap(array);
				for(int i=0;i<array.length();i++){
					Long childId=childMap.get(array.getJSONObject(i).getString("rackName"));
					DataAccess.delete(new Criteria(new Column("FloorToRackMap","RACKMOID"),childId,QueryConstants.EQUAL)
							.and(new Criteria(new Column("FloorToRackMap","FLOORMOID"),id,QueryConstants.EQUAL)));
				}
			}
			String added=props.getProperty("addedRacks");
			if(added!=null){
				JSONArray array=new JSONArray(added);
				Map<String, Long> childMap = getMONameVSIDMap(array);
				for(int i=0;i<array.length();i++){
					Long childId=childMap.get(array.getJSONObject(i).getString("rackName"));
					// a rack stands in one floor at a time: its old mapping goes first
					DataAccess.delete(new Criteria(new Column("FloorToRackMap","RACKMOID"),childId,QueryConstants.EQUAL));
				}
				addChildren(id, array);
			}
			sendToCentralServer("update",props,347);
			return 0;
		}
		catch (Exception ex) {
			OpManagerLogger.printErr(1, "FloorHandler: Error Occurred while updating racks of floor : ", ex);
		}
		return 5270;
	}

	private void addChildren(Long id, JSONArray array) throws Exception{
		Map<String, Long> childMap = getMONameVSIDMap(array);
		DataObject dObj=new WritableDataObject();
		for(int i=0;i<array.length();i++){
			JSONObject obj=array.getJSONObject(i);
			Row row=new Row("FloorToRackMap");
			row.set("FLOORMOID",id);
			row.set("RACKMOID",childMap.get(obj.getString("rackName")));
			row.set("RACKPOSITIONX",obj.has("rackPositionx") ? obj.optInt("rackPositionx") : null);
			row.set("RACKPOSITIONZ",obj.has("rackPositionz") ? obj.optInt("rackPositionz") : null);
			dObj.addRow(row);
		}
		if(!dObj.isEmpty()){
			DataAccess.add(dObj);
		}
	}
}
