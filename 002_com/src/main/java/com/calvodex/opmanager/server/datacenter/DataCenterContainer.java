/*
 * Holds the work the floor and rack handlers share. The constructor derives every table, column
 * and key name from the type and child strings, so a subclass must supply only writeRow and, if it
 * needs to, setMapColumns. Adding or updating puts the object into the topology first, then writes
 * its own row with the MOID the topology holds. The association methods read JSON arrays of
 * children from the properties, turn child names into MOIDs through getMONameVSIDMap, edit the
 * mapping rows and then notify the central server.
 */
package com.calvodex.opmanager.server.datacenter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A data center object of a type (Floor, Rack): a topology object of that type with its own row,
 * holding the objects of its child type (Rack, Device) listed in TypeToChildMap (TYPEMOID,
 * CHILDMOID). The part the floor and rack handlers share.
 */
public abstract class DataCenterContainer extends AbstractDataCenter{

	private final String type;
	private final String child;
	private final String mapTable;
	private final String parentColumn;
	private final String childColumn;
	private final String childKey;
	private final int associateNotification;
	private final int updateNotification;

	/**
	 * For ("Floor", "Rack") this gives mapTable FloorToRackMap, parentColumn FLOORMOID,
	 * childColumn RACKMOID and childKey rackName, and the association properties are read as
	 * addedRacks and deletedRacks.
	 */
	DataCenterContainer(String type, String child, int associateNotification, int updateNotification){
		this.type = type;
		this.child = child;
		this.mapTable = type+"To"+child+"Map";
		this.parentColumn = type.toUpperCase()+"MOID";
		this.childColumn = child.toUpperCase()+"MOID";
		this.childKey = child.toLowerCase()+"Name";
		this.associateNotification = associateNotification;
		this.updateNotification = updateNotification;
	}

	/** Writes (adds or updates) the object's own row. */
	abstract void writeRow(Properties props, Long moID) throws Exception;

	/** Sets the mapping row's columns besides the two ids from the child's JSON (none by default). */
	void setMapColumns(Row row, JSONObject obj){
	}

	/**
	 * A name without "_" plus the type gets the suffix added before the super call, so "F1"
	 * becomes "F1_Floor". indexOf matches anywhere in the name, so "F1_Floor2" is also returned
	 * without the super call.
	 */
	@Override
	public String getFullName(String name) {
		// A name that already has the suffix is returned as it is.
		if(name.indexOf("_"+type)!=-1){
			return name;
		}
		return super.getFullName(name+"_"+type);
	}

	@Override
	public boolean addManagedObject(Properties props){
		try{
			ManagedObject mo = new ManagedObject();
			mo.setName(props.getProperty("name"));
			mo.setDisplayName(props.getProperty("displayName"));
			mo.setType(type);
			mo.setProperties(props);
			topoAPI.addObject(mo);
			// The object is read back by name to learn its MOID; if it is not found, the row is
			// written with a null MOID.
			ManagedObject added = topoAPI.getByName(props.getProperty("name"));
			writeRow(props, added == null ? null : added.getMoID());
			return true;
		}catch(Exception ex){
			OpManagerLogger.printErr(1, getClass().getSimpleName()+": Error Occurred while adding "+type.toLowerCase()+" : ", ex);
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
			writeRow(props, mo.getMoID());
			return true;
		}catch(Exception ex){
			OpManagerLogger.printErr(1, getClass().getSimpleName()+": Error Occurred while updating ManagedObject : "+props, ex);
		}finally{
			// Runs even when checkOut or writeRow throws, so the checked-out object is released;
			// mo is still null if checkOut itself failed.
			unlockTopo(mo);
		}
		return false;
	}

	/**
	 * Trims before parsing, so " 40 " gives 40; null or text such as "4.5" gives null rather than
	 * an exception.
	 */
	static Integer toInt(String value){
		try{
			return value == null ? null : Integer.valueOf(value.trim());
		}catch(NumberFormatException e){
			return null;
		}
	}

	@Override
	public int associateObjects(Properties props){
		props = updateProperties(props);
		String added=props.getProperty("added"+child+"s");
		// Parsed outside the try, so a missing or non-numeric moID throws out of the method
		// instead of returning an error code.
		Long id=Long.parseLong(props.getProperty("moID"));
		String name = props.getProperty("name");
		if(added!=null && !added.isEmpty()){
			try{
				addChildren(id, new JSONArray(added));
				sendToCentralServer("update",props,associateNotification);
			}
			catch(Exception ex){
				// roll back the newly added object when its children cannot be mapped
				deleteObject(name);
				OpManagerLogger.printErr(1, getClass().getSimpleName()+": Error Occurred while associating "+child.toLowerCase()+"s with "+type.toLowerCase()+" : "+name, ex);
				return 5268;
			}
		}
		// Also reached when no children were given, so an absent or empty list counts as success
		// and sends no notification.
		return 0;
	}

	@Override
	public int updateAssociation(Properties props){
		props = updateProperties(props);
		try{
			Long id=Long.parseLong(props.getProperty("moID"));
			String deleted=props.getProperty("deleted"+child+"s");
			if(deleted!=null){
				JSONArray array=new JSONArray(deleted);
				Map<String, Long> childMap = getMONameVSIDMap(array);
				for(int i=0;i<array.length();i++){
					// Deletes only the mapping between this child and this parent, leaving any
					// other mapping of the child alone.
					Long childId=childMap.get(array.getJSONObject(i).getString(childKey));
					DataAccess.delete(new Criteria(new Column(mapTable,childColumn),childId,QueryConstants.EQUAL)
							.and(new Criteria(new Column(mapTable,parentColumn),id,QueryConstants.EQUAL)));
				}
			}
			String added=props.getProperty("added"+child+"s");
			if(added!=null){
				JSONArray array=new JSONArray(added);
				Map<String, Long> childMap = getMONameVSIDMap(array);
				for(int i=0;i<array.length();i++){
					Long childId=childMap.get(array.getJSONObject(i).getString(childKey));
					// a child stands in one object at a time: its old mapping goes first
					DataAccess.delete(new Criteria(new Column(mapTable,childColumn),childId,QueryConstants.EQUAL));
				}
				// With the old mappings gone, moving rack R1 from floor A to floor B leaves a
				// single row for B and R1 rather than two.
				addChildren(id, array);
			}
			sendToCentralServer("update",props,updateNotification);
			return 0;
		}
		catch (Exception ex) {
			OpManagerLogger.printErr(1, getClass().getSimpleName()+": Error Occurred while updating "+child.toLowerCase()+"s of "+type.toLowerCase()+" : ", ex);
		}
		// Any failure in either step ends here, and no notification is sent.
		return 5270;
	}

	/**
	 * All rows go into one DataObject and are added in a single call, and an empty array adds
	 * nothing. A name the lookup map lacks gives a null child MOID.
	 */
	private void addChildren(Long id, JSONArray array) throws Exception{
		Map<String, Long> childMap = getMONameVSIDMap(array);
		DataObject dObj=new WritableDataObject();
		for(int i=0;i<array.length();i++){
			JSONObject obj=array.getJSONObject(i);
			Row row=new Row(mapTable);
			row.set(parentColumn,id);
			row.set(childColumn,childMap.get(obj.getString(childKey)));
			setMapColumns(row, obj);
			dObj.addRow(row);
		}
		if(!dObj.isEmpty()){
			DataAccess.add(dObj);
		}
	}
}
