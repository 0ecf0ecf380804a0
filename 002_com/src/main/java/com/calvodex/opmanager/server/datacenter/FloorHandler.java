/*
 * Builds floors on the shared container logic with type "Floor" and child "Rack", and adds the
 * FloorObject row, rack positions on each mapping row, and the read side. getFloorDetails reads
 * the floor row and its display name, then the racks mapped to it, expanding each rack through the
 * rack handler; isExists and getAllFloorProps are built on it. getRacksForFloorMapping lists the
 * racks that are not yet on any floor. Read errors are logged, and whatever was gathered up to
 * that point is returned.
 */
package com.calvodex.opmanager.server.datacenter;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The Floors of the data center view: a Floor is a topology object (type "Floor") with its
 * FloorObject row, and holds the racks listed in FloorToRackMap.
 */
public class FloorHandler extends DataCenterContainer{

	public FloorHandler(){
		super("Floor", "Rack", 346, 347);
	}

	/**
	 * One statement serves both add and update: it inserts by NAME and, on a conflict, rewrites
	 * every other column, MOID included. A dimension that toInt cannot parse is passed as null.
	 */
	@Override
	void writeRow(Properties props, Long moID) throws Exception{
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

	@Override
	void setMapColumns(Row row, JSONObject obj){
		// has() is checked first because optInt gives 0 for a missing key, so
		// {"rackName":"R1","rackPositionx":3} stores X as 3 and Z as null.
		row.set("RACKPOSITIONX",obj.has("rackPositionx") ? obj.optInt("rackPositionx") : null);
		row.set("RACKPOSITIONZ",obj.has("rackPositionz") ? obj.optInt("rackPositionz") : null);
	}

	public Properties getFloorDetails(String floorName){
		return getFloorDetails(floorName, null, false);
	}

	public Properties getFloorDetails(String floorName, String userName){
		return getFloorDetails(floorName, userName, false);
	}

	/**
	 * The floor (name, displayName, floorLength, floorWidth, tileLength, tileWidth, tileColor,
	 * color) and its racks ("racks": rack name to the rack's details from the rack handler, with
	 * its rackPositionX and rackPositionZ on the floor). Empty when there is no such floor.
	 */
	public Properties getFloorDetails(String floorName, String userName, boolean viaAuthKey){
		Properties floorProps = new Properties();
		java.sql.ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("select f.NAME, mo.DISPLAYNAME, f.FLOORLENGTH, f.FLOORWIDTH, f.TILELENGTH, f.TILEWIDTH, f.TILECOLOR, f.COLOR, f.MOID from FloorObject f left join ManagedObject mo on mo.MOID = f.MOID where f.NAME = ?");
			// getFullName adds "_Floor" unless the name already holds it, so callers may pass the
			// short name.
			ps.setString(1, getFullName(floorName));
			rs = ps.executeQuery();
			if(!rs.next()){
				return floorProps;
			}
			floorProps.setProperty("name", rs.getString(1));
			// The left join keeps floors that have no topology row, and their display name falls
			// back to the stored name.
			floorProps.setProperty("displayName", rs.getString(2) != null ? rs.getString(2) : rs.getString(1));
			// getInt gives 0 for SQL NULL, so an unset dimension reads "0", while a null color
			// reads "null" through String.valueOf.
			floorProps.setProperty("floorLength", rs.getInt(3) + "");
			floorProps.setProperty("floorWidth", rs.getInt(4) + "");
			floorProps.setProperty("tileLength", rs.getInt(5) + "");
			floorProps.setProperty("tileWidth", rs.getInt(6) + "");
			floorProps.setProperty("tileColor", String.valueOf(rs.getString(7)));
			floorProps.setProperty("floorColor", String.valueOf(rs.getString(8)));
			long floorMOID = rs.getLong(9);
			// The first result set and statement are closed before the variables are reused for
			// the rack query; the finally block closes the second pair.
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
			// The inner join drops mapping rows whose rack has no RackObject row.
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("select r.NAME, m.RACKPOSITIONX, m.RACKPOSITIONZ from FloorToRackMap m inner join RackObject r on r.MOID = m.RACKMOID where m.FLOORMOID = ?");
			ps.setLong(1, floorMOID);
			rs = ps.executeQuery();
			Map racks = new java.util.LinkedHashMap();
			while(rs.next()){
				// Each rack runs its own queries in the rack handler, with the user and auth-key
				// flag passed on. A position stored as null by setMapColumns reads back as "0".
				Properties rackProps = DataCenterFactory.getRackHandler().getRackDetails(rs.getString(1), userName, viaAuthKey);
				rackProps.setProperty("rackPositionX", rs.getInt(2) + "");
				rackProps.setProperty("rackPositionZ", rs.getInt(3) + "");
				racks.put(rs.getString(1), rackProps);
			}
			// Set only after every rack is read, so an error partway through returns the floor's
			// own fields without "racks".
			floorProps.put("racks", racks);
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "FloorHandler: Error Occurred while getting floor details : " + floorName, ex);
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return floorProps;
	}

	/** Whether there is a floor of that name. */
	public boolean isExists(String floorName){
		// Runs the full lookup, racks included; a failure in the first query also yields empty
		// properties and therefore false.
		return !getFloorDetails(floorName).isEmpty();
	}

	/** The details of every floor, with what the user's business views hold (as getFloorDetails). */
	public java.util.List getAllFloorProps(String userName){
		java.util.List floors = new java.util.ArrayList();
		java.util.List<String> names = new java.util.ArrayList<String>();
		java.sql.ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("select f.NAME from FloorObject f left join ManagedObject mo on mo.MOID = f.MOID order by coalesce(mo.DISPLAYNAME, f.NAME)");
			rs = ps.executeQuery();
			while(rs.next()){
				names.add(rs.getString(1));
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "FloorHandler: Error Occurred while listing floors : ", ex);
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		// The names are collected and the statement closed before the per-floor lookups, which
		// open statements of their own.
		for(String name : names){
			floors.add(getFloorDetails(name, userName));
		}
		return floors;
	}

	/**
	 * The racks that no floor holds yet (name, displayName), of the customer's probe when both are
	 * given, in display name order.
	 */
	public java.util.List getRacksForFloorMapping(String customerID, String probeID){
		java.util.List racks = new java.util.ArrayList();
		// Both values must be non-blank, so customer "5" with probe " " lists the unmapped racks
		// of every probe.
		boolean ofProbe = customerID != null && !customerID.trim().equals("") && probeID != null && !probeID.trim().equals("");
		java.sql.ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			// With the filter, a rack's object must be on the given probe, and that probe must be
			// one of the customer's regional servers; "order by 2" sorts by display name.
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("select r.NAME, coalesce(mo.DISPLAYNAME, r.NAME) from RackObject r left join ManagedObject mo on mo.MOID = r.MOID where r.MOID not in (select RACKMOID from FloorToRackMap)"
					+ (ofProbe ? " and mo.PROBEID = ? and mo.PROBEID in (select REGIONALSERVERID from CustomerToRegionalServerMap where CUSTOMERID = ?)" : "") + " order by 2");
			if(ofProbe){
				// A non-numeric id throws here; the error is logged and an empty list is returned.
				ps.setLong(1, Long.parseLong(probeID.trim()));
				ps.setLong(2, Long.parseLong(customerID.trim()));
			}
			rs = ps.executeQuery();
			while(rs.next()){
				Properties rack = new Properties();
				rack.setProperty("name", rs.getString(1));
				rack.setProperty("displayName", rs.getString(2));
				racks.add(rack);
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "FloorHandler: Error Occurred while listing racks for floors : ", ex);
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return racks;
	}
}
