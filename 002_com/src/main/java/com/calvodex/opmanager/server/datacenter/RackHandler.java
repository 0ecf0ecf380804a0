package com.calvodex.opmanager.server.datacenter;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Properties;

/**
 * The Racks of the data center view: a Rack is a topology object (type "Rack") with its
 * RackObject row, and holds the devices listed in RackToDeviceMap.
 */
public class RackHandler extends DataCenterContainer{

	public RackHandler(){
		super("Rack", "Device", 343, 344);
	}

	@Override
	void writeRow(Properties props, Long moID) throws Exception{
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
