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
 * The Racks of the data center view: a Rack is a topology object (type "Rack") with its
 * RackObject row, and holds the devices listed in RackToDeviceMap.
 */
public class RackHandler extends AbstractDataCenter{

	@Override
	public String getFullName(String name) {
		// A name that already has the suffix is returned as it is.
		if(name.indexOf("_Rack")!=-1){
			return name;
		}
		return super.getFullName(name+"_Rack");
	}

	@Override
	public boolean addManagedObject(Properties props){
		try{
			ManagedObject mo = new ManagedObject();
			mo.setName(props.getProperty("name"));
			mo.setDisplayName(props.getProperty("displayName"));
			mo.setType("Rack");
			mo.setProperties(props);
			topoAPI.addObject(mo);
			ManagedObject added = topoAPI.getByName(props.getProperty("name"));
			writeRackRow(props, added == null ? null : added.getMoID());
			return true;
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "RackHandler: Error Occurred while adding rack : ", ex);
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
			writeRackRow(props, mo.getMoID());
			return true;
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "RackHandler: Error Occurred while updating ManagedObject : "+props, ex);
		}finally{
			unlockTopo(mo);
		}
		return false;
	}

	private void writeRackRow(Properties props, Long moID) throws Exception{
		PreparedStatement ps = null;
		try{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into RackObject (NAME, MOID, RACKLENGTH, RACKNUMBERING, RACKORIENTATION, COLOR) values (?, ?, ?, ?, ?, ?) on conflict (NAME) do update set MOID = excluded.MOID, RACKLENGTH = excluded.RACKLENGTH, RACKNUMBERING = excluded.RACKNUMBERING, RACKORIENTATION = excluded.RACKORIENTATION, COLOR = excluded.COLOR");
			ps.setString(1, props.getProperty("name"));
			ps.setObject(2, moID);
			ps.setObject(3, toInt(props.getProperty("rackLength")));
			ps.setString(4, props.getProperty("rackNumbering"));
			ps.setString(5, props.getProperty("rackOrientation"));
			ps.setString(6, props.getProperty("color"));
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
		String added=props.getProperty("addedDevices");
		Long id=Long.parseLong(props.getProperty("moID"));
		String name = props.getProperty("name");
		if(added!=null && !added.isEmpty()){
			try{
				addChildren(id, new JSONArray(added));
				sendToCentralServer("update",props,343);
			}
			catch(Exception ex){
				// roll back the newly added rack when its devices cannot be mapped
				deleteObject(name);
				OpManagerLogger.printErr(1, "RackHandler: Error Occurred while associating devices with rack : "+name, ex);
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
			String deleted=props.getProperty("deletedDevices");
			if(deleted!=null){
				JSONArray array=new JSONArray(deleted);
				Map<String, Long> childMap = getMONameVSIDMap(array);
				for(int i=0;i<array.length();i++){
					Long childId=childMap.get(array.getJSONObject(i).getString("deviceName"));
					DataAccess.delete(new Criteria(new Column("RackToDeviceMap","DEVICEMOID"),childId,QueryConstants.EQUAL)
							.and(new Criteria(new Column("RackToDeviceMap","RACKMOID"),id,QueryConstants.EQUAL)));
				}
			}
			String added=props.getProperty("addedDevices");
			if(added!=null){
				JSONArray array=new JSONArray(added);
				Map<String, Long> childMap = getMONameVSIDMap(array);
				for(int i=0;i<array.length();i++){
					Long childId=childMap.get(array.getJSONObject(i).getString("deviceName"));
					// a device stands in one rack at a time: its old mapping goes first
					DataAccess.delete(new Criteria(new Column("RackToDeviceMap","DEVICEMOID"),childId,QueryConstants.EQUAL));
				}
				addChildren(id, array);
			}
			sendToCentralServer("update",props,344);
			return 0;
		}
		catch (Exception ex) {
			OpManagerLogger.printErr(1, "RackHandler: Error Occurred while updating devices of rack : ", ex);
		}
		return 5270;
	}

	private void addChildren(Long id, JSONArray array) throws Exception{
		Map<String, Long> childMap = getMONameVSIDMap(array);
		DataObject dObj=new WritableDataObject();
		for(int i=0;i<array.length();i++){
			JSONObject obj=array.getJSONObject(i);
			Row row=new Row("RackToDeviceMap");
			row.set("RACKMOID",id);
			row.set("DEVICEMOID",childMap.get(obj.getString("deviceName")));
			dObj.addRow(row);
		}
		if(!dObj.isEmpty()){
			DataAccess.add(dObj);
		}
	}

	public Properties getRackDetails(String rackName){
		return getRackDetails(rackName, null, false);
	}

	public Properties getRackDetails(String rackName, String userName){
		return getRackDetails(rackName, userName, false);
	}

	/**
	 * The rack (name, displayName, rackLength, rackNumbering, rackOrientation, color) and its
	 * devices ("devices": each one's name, displayName, type and status), those of the user's
	 * business views when a user is given. A widget reached by an auth key (viaAuthKey) has no user
	 * and sees the whole rack. Empty when there is no such rack.
	 */
	public Properties getRackDetails(String rackName, String userName, boolean viaAuthKey){
		Properties rackProps = new Properties();
		java.sql.ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("select r.NAME, mo.DISPLAYNAME, r.RACKLENGTH, r.RACKNUMBERING, r.RACKORIENTATION, r.COLOR, r.MOID from RackObject r left join ManagedObject mo on mo.MOID = r.MOID where r.NAME = ?");
			ps.setString(1, getFullName(rackName));
			rs = ps.executeQuery();
			if(!rs.next()){
				return rackProps;
			}
			rackProps.setProperty("name", rs.getString(1));
			rackProps.setProperty("displayName", rs.getString(2) != null ? rs.getString(2) : rs.getString(1));
			rackProps.setProperty("rackLength", rs.getInt(3) + "");
			rackProps.setProperty("rackNumbering", String.valueOf(rs.getString(4)));
			rackProps.setProperty("rackOrientation", String.valueOf(rs.getString(5)));
			rackProps.setProperty("color", String.valueOf(rs.getString(6)));
			long rackMOID = rs.getLong(7);
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
			String bvFilter = viaAuthKey || userName == null ? "" : OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName);
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("select mo.NAME, mo.DISPLAYNAME, mo.TYPE, mo.STATUS from RackToDeviceMap m inner join ManagedObject mo on mo.MOID = m.DEVICEMOID " + bvFilter + " where m.RACKMOID = ? order by mo.DISPLAYNAME");
			ps.setLong(1, rackMOID);
			rs = ps.executeQuery();
			java.util.List devices = new java.util.ArrayList();
			while(rs.next()){
				Properties device = new Properties();
				device.setProperty("name", rs.getString(1));
				device.setProperty("displayName", String.valueOf(rs.getString(2)));
				device.setProperty("type", String.valueOf(rs.getString(3)));
				device.setProperty("status", rs.getInt(4) + "");
				devices.add(device);
			}
			rackProps.put("devices", devices);
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "RackHandler: Error Occurred while getting rack details : " + rackName, ex);
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return rackProps;
	}

	/** Every rack: its name to its display name, in display name order. */
	public Map<String, String> getAllRacks(){
		Map<String, String> racks = new java.util.LinkedHashMap<String, String>();
		java.sql.ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("select r.NAME, coalesce(mo.DISPLAYNAME, r.NAME) from RackObject r left join ManagedObject mo on mo.MOID = r.MOID order by 2");
			rs = ps.executeQuery();
			while(rs.next()){
				racks.put(rs.getString(1), rs.getString(2));
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "RackHandler: Error Occurred while listing racks : ", ex);
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return racks;
	}

	/** Whether there is a rack of that name. */
	public boolean isExists(String rackName){
		return !getRackDetails(rackName).isEmpty();
	}

	/** The details of every rack (as getRackDetails). */
	public java.util.List getAllRacksProps(){
		return getAllRacksProps(null);
	}

	/** The details of every rack, with the devices of the user's business views (as getRackDetails). */
	public java.util.List getAllRacksProps(String userName){
		java.util.List racks = new java.util.ArrayList();
		for(String rackName : getAllRacks().keySet()){
			racks.add(getRackDetails(rackName, userName));
		}
		return racks;
	}

	/** The devices that no rack holds yet (name, displayName, type), in display name order. */
	public java.util.List getDevicesForRackMapping(){
		java.util.List devices = new java.util.ArrayList();
		java.sql.ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("select mo.NAME, coalesce(mo.DISPLAYNAME, mo.NAME), mo.TYPE from ManagedObject mo inner join OpManagerObject opm on opm.NAME = mo.NAME where mo.MOID not in (select DEVICEMOID from RackToDeviceMap) order by 2");
			rs = ps.executeQuery();
			while(rs.next()){
				Properties device = new Properties();
				device.setProperty("name", rs.getString(1));
				device.setProperty("displayName", rs.getString(2));
				device.setProperty("type", String.valueOf(rs.getString(3)));
				devices.add(device);
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "RackHandler: Error Occurred while listing devices for racks : ", ex);
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return devices;
	}
}
