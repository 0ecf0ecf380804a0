package com.me.opmanager.server.discovery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.re.rules.RuleSet;

/**
 * Discovery profiles (DiscoveryProfile: name, type, the discovery settings as JSON) and their reports
 * (DiscoveryProfileReport), the add / ignore / rediscovery rules a profile sets, and the result of the
 * last discovery (devices added and updated).
 *
 * A rule is on when the profile's addRule, ignoreRule or rediscoveryDeviceRule is true. Its criteria
 * (addRuleCriteria, ignoreRuleCriteria, rediscoveryRuleCriteria) are "property:regex" pairs separated
 * by ";" that a device's properties (category, type, displayName, ipAddress, ...) must all match; a
 * rule without criteria matches every device.
 */
public class ScheduleDiscoveryUtil
{
	private static ScheduleDiscoveryUtil schedDiscUtil = null;

	// The settings a profile must have (the discovery request's parameters).
	private static final String[] DISCOVERY_PARAMETERS = {"profileName", "discoveryType", "credentialNames"};
	// Profile settings kept in their own columns, the rest go into PROPS.
	private static final String[] PROFILE_COLUMNS = {"profileName", "profileType", "userName", "clientAddress"};

	private Set addedDevices = Collections.newSetFromMap(new ConcurrentHashMap());
	private Set updatedDevices = Collections.newSetFromMap(new ConcurrentHashMap());

	private ScheduleDiscoveryUtil()
	{
	}

	public static synchronized ScheduleDiscoveryUtil getInstance()
	{
		if(schedDiscUtil == null)
		{
			schedDiscUtil = new ScheduleDiscoveryUtil();
		}
		return schedDiscUtil;
	}

	public String[] getDiscoveryParameters()
	{
		return DISCOVERY_PARAMETERS.clone();
	}

	/** Stores a new profile; returns its PROFILEID. */
	public long addProfile(Properties profileProps) throws Exception
	{
		List rows = query("insert into DiscoveryProfile (PROFILENAME, PROFILETYPE, USERNAME, CLIENTADDRESS, PROPS, CREATEDTIME) values (?, ?, ?, ?, ?, ?) returning PROFILEID",
				new Object[]{profileProps.getProperty("profileName"), profileProps.getProperty("profileType", "NETWORK"), profileProps.getProperty("userName"), profileProps.getProperty("clientAddress"), getSettings(profileProps), Long.valueOf(System.currentTimeMillis())});
		long profileID = ((Number) ((Map) rows.get(0)).get("PROFILEID")).longValue();
		OpManagerLogger.printLog(1, "ScheduleDiscoveryUtil: discovery profile " + profileProps.getProperty("profileName") + " added with id " + profileID);
		return profileID;
	}

	/** Replaces the settings of the profile profileProps' profileId names. */
	public void editProfile(Properties profileProps) throws Exception
	{
		long profileID = Long.parseLong(profileProps.getProperty("profileId").trim());
		update("update DiscoveryProfile set PROFILENAME = ?, PROFILETYPE = ?, USERNAME = ?, CLIENTADDRESS = ?, PROPS = ? where PROFILEID = ?",
				new Object[]{profileProps.getProperty("profileName"), profileProps.getProperty("profileType", "NETWORK"), profileProps.getProperty("userName"), profileProps.getProperty("clientAddress"), getSettings(profileProps), Long.valueOf(profileID)});
	}

	/** Deletes the profile and its reports. */
	public void deleteProfile(String profileId) throws Exception
	{
		Long profileID = Long.valueOf(Long.parseLong(profileId.trim()));
		update("delete from DiscoveryProfileReport where PROFILEID = ?", new Object[]{profileID});
		update("delete from DiscoveryProfile where PROFILEID = ?", new Object[]{profileID});
	}

	public List getProfiles(Long profileID) throws Exception
	{
		return getProfiles(profileID, null);
	}

	/** The profiles (all, or the one of profileID; of profileType when given), each a map of its settings. */
	public List getProfiles(Long profileID, String profileType) throws Exception
	{
		StringBuilder sql = new StringBuilder("select PROFILEID, PROFILENAME, PROFILETYPE, USERNAME, CLIENTADDRESS, PROPS, CREATEDTIME from DiscoveryProfile where 1 = 1");
		List values = new ArrayList();
		if(profileID != null)
		{
			sql.append(" and PROFILEID = ?");
			values.add(profileID);
		}
		if(profileType != null && !profileType.equals(""))
		{
			sql.append(" and PROFILETYPE = ?");
			values.add(profileType);
		}
		List rows = query(sql.append(" order by PROFILEID").toString(), values.toArray());
		List profiles = new ArrayList();
		for(Iterator itr = rows.iterator(); itr.hasNext();)
		{
			Map row = (Map) itr.next();
			Map profile = new HashMap();
			if(row.get("PROPS") != null)
			{
				profile.putAll(new JSONObject((String) row.get("PROPS")).toMap());
			}
			profile.put("profileId", row.get("PROFILEID"));
			profile.put("profileName", row.get("PROFILENAME"));
			profile.put("profileType", row.get("PROFILETYPE"));
			profile.put("userName", row.get("USERNAME"));
			profile.put("clientAddress", row.get("CLIENTADDRESS"));
			profile.put("createdTime", row.get("CREATEDTIME"));
			profiles.add(profile);
		}
		return profiles;
	}

	/** The report lines of the profile, from the time (ms) on when it is given. */
	public List getReports(String profileId, String time) throws Exception
	{
		StringBuilder sql = new StringBuilder("select DEVICENAME, DISPLAYNAME, IPADDRESS, OPERATION, MESSAGE, REPORTTIME from DiscoveryProfileReport where PROFILEID = ?");
		List values = new ArrayList();
		values.add(Long.valueOf(Long.parseLong(profileId.trim())));
		if(time != null && !time.trim().equals(""))
		{
			sql.append(" and REPORTTIME >= ?");
			values.add(Long.valueOf(Long.parseLong(time.trim())));
		}
		return query(sql.append(" order by REPORTTIME").toString(), values.toArray());
	}

	/** Adds the report line of a device the profile's discovery added or updated. */
	public void logReport(OpManagerObject opmObj, String message, String operation, Properties profileProps)
	{
		String profileId = profileProps == null ? null : profileProps.getProperty("profileId");
		if(profileId == null)
		{
			return;
		}
		try
		{
			update("insert into DiscoveryProfileReport (PROFILEID, DEVICENAME, DISPLAYNAME, IPADDRESS, OPERATION, MESSAGE, REPORTTIME) values (?, ?, ?, ?, ?, ?, ?)",
					new Object[]{Long.valueOf(Long.parseLong(profileId.trim())), opmObj.getName(), opmObj.getDisplayName(), opmObj.getIpAddress(), operation, message, Long.valueOf(System.currentTimeMillis())});
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(2, "ScheduleDiscoveryUtil: cannot log the report of " + opmObj.getName(), e);
		}
	}

	/** Records a device the discovery added (added) or updated. */
	public void addToDiscoveryResult(long moID, boolean added)
	{
		Long id = Long.valueOf(moID);
		if(added)
		{
			addedDevices.add(id);
			updatedDevices.remove(id);
		}
		else if(!addedDevices.contains(id))
		{
			updatedDevices.add(id);
		}
	}

	public int getNewlyAddedDeviceCount()
	{
		return addedDevices.size();
	}

	public int getUpdatedDeviceCount()
	{
		return updatedDevices.size();
	}

	/** Whether a new device may be added: it matches the add rule (when on) and not the ignore rule (when on). */
	public boolean checkRule(OpManagerObject opmObj, Properties profileProps)
	{
		if(isOn(profileProps, "addRule") && !matches(opmObj, profileProps.get("addRuleCriteria")))
		{
			DiscoveryAPI.println(4, "ScheduleDiscoveryUtil: " + opmObj.getName() + " does not match the add rule");
			return false;
		}
		if(isOn(profileProps, "ignoreRule") && matches(opmObj, profileProps.get("ignoreRuleCriteria")))
		{
			DiscoveryAPI.println(4, "ScheduleDiscoveryUtil: " + opmObj.getName() + " is ignored by the ignore rule");
			return false;
		}
		return true;
	}

	/**
	 * Whether the device may be added (oldMO null) or rediscovered: an existing device is rediscovered only
	 * when the rediscovery rule is on and it matches it, and it is not ignored.
	 */
	public boolean checkRule(OpManagerObject opmObj, Properties profileProps, TopoObject oldMO)
	{
		if(oldMO == null)
		{
			return checkRule(opmObj, profileProps);
		}
		if(!isOn(profileProps, "rediscoveryDeviceRule") || !matches(oldMO, profileProps.get("rediscoveryRuleCriteria")))
		{
			DiscoveryAPI.println(4, "ScheduleDiscoveryUtil: " + oldMO.getName() + " is not rediscovered (rediscovery rule)");
			return false;
		}
		return checkIgnoreRule(oldMO, profileProps);
	}

	/** False when the ignore rule is on and the existing device matches it. */
	public boolean checkIgnoreRule(TopoObject oldMO, Properties profileProps)
	{
		if(oldMO != null && isOn(profileProps, "ignoreRule") && matches(oldMO, profileProps.get("ignoreRuleCriteria")))
		{
			DiscoveryAPI.println(4, "ScheduleDiscoveryUtil: " + oldMO.getName() + " is ignored by the ignore rule");
			return false;
		}
		return true;
	}

	/** The rediscovery rule for an existing device that no longer answers: it is marked unreachable (DeviceReachable no). */
	public void checkRediscoveryRule4DownDevice(String ipAddress, Properties profileProps)
	{
		TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		String name = DiscoveryUtil.getInstance().getNameOfTheDevice(ipAddress, ipAddress, null);
		ManagedObject mo = name == null ? null : topoAPI.getByName(name);
		if(!(mo instanceof OpManagerObject) || !matches(mo, profileProps.get("rediscoveryRuleCriteria")))
		{
			return;
		}
		OpManagerObject opmObj = (OpManagerObject) mo;
		if(!"no".equals(opmObj.getUserProperty("DeviceReachable")))
		{
			opmObj.setUserProperty("DeviceReachable", "no");
			topoAPI.updateObject(opmObj, false, false);
			addToDiscoveryResult(opmObj.getMoID().longValue(), false);
			if(isOn(profileProps, "logReport"))
			{
				logReport(opmObj, "Device not reachable", "UPDATE", profileProps);
			}
		}
	}

	/** Sets the display name (when given), the device type (when known) and the category of that type. */
	public void setDeviceNameAndType(String displayName, String deviceType, OpManagerObject opmObj)
	{
		if(displayName != null && !displayName.trim().equals(""))
		{
			opmObj.setDisplayName(displayName.trim());
		}
		if(deviceType != null && !deviceType.trim().equals("") && !"Unknown".equalsIgnoreCase(deviceType))
		{
			opmObj.setType(deviceType);
			String category = OIDDataUtil.getInstance().getCategoryName(deviceType);
			if(category != null && !category.equals(""))
			{
				opmObj.setCategory(category);
			}
		}
	}

	/** Sets the vendor of the device's type (DevicePackageToVendor). */
	public void setVendor(OpManagerObject opmObj)
	{
		try
		{
			List rows = query("select v.VENDORID from DevicePackage p inner join DevicePackageToVendor v on v.DEVICETYPEID = p.DEVICETYPEID where p.DEVICETYPE = ?", new Object[]{opmObj.getType()});
			if(!rows.isEmpty() && ((Map) rows.get(0)).get("VENDORID") != null)
			{
				opmObj.setVendorID(Long.valueOf(((Number) ((Map) rows.get(0)).get("VENDORID")).longValue()));
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(2, "ScheduleDiscoveryUtil: cannot find the vendor of " + opmObj.getType(), e);
		}
	}

	/** Runs the rule sets (DiscoveryUtil.ruleSets when none are given) on the discovered devices, on a thread of its own. */
	public void startRuleEngineThread(final Vector devices, final List ruleSets)
	{
		final List sets = ruleSets != null ? ruleSets : DiscoveryUtil.ruleSets;
		if(devices == null || devices.isEmpty() || sets == null || sets.isEmpty())
		{
			return;
		}
		final List targets = new ArrayList(devices);
		Thread ruleEngineThread = new Thread("DiscoveryRuleEngine")
		{
			public void run()
			{
				for(Iterator devItr = targets.iterator(); devItr.hasNext();)
				{
					Object device = devItr.next();
					for(Iterator setItr = sets.iterator(); setItr.hasNext();)
					{
						RuleSet ruleSet = (RuleSet) setItr.next();
						try
						{
							ruleSet.run(device);
						}
						catch(Exception e)
						{
							OpManagerLogger.printErr(2, "ScheduleDiscoveryUtil: rule set " + ruleSet.getName() + " failed on " + device, e);
						}
					}
				}
			}
		};
		ruleEngineThread.setDaemon(true);
		ruleEngineThread.start();
	}

	private static boolean isOn(Properties profileProps, String key)
	{
		return profileProps != null && Boolean.parseBoolean(String.valueOf(profileProps.get(key)));
	}

	// Whether every "property:regex" pair of the criteria matches the device's property (case-insensitive).
	private static boolean matches(ManagedObject mo, Object criteria)
	{
		if(criteria == null || String.valueOf(criteria).trim().equals(""))
		{
			return true;
		}
		Properties props = mo.getProperties();
		String[] conditions = String.valueOf(criteria).split(";");
		for(int i = 0; i < conditions.length; i++)
		{
			int sep = conditions[i].indexOf(':');
			if(sep <= 0)
			{
				continue;
			}
			String value = props.getProperty(conditions[i].substring(0, sep).trim());
			if(value == null || !Pattern.compile(conditions[i].substring(sep + 1).trim(), Pattern.CASE_INSENSITIVE).matcher(value).find())
			{
				return false;
			}
		}
		return true;
	}

	// The profile's settings other than its own columns, as JSON.
	private static String getSettings(Properties profileProps)
	{
		JSONObject settings = new JSONObject();
		for(Iterator itr = profileProps.keySet().iterator(); itr.hasNext();)
		{
			String key = String.valueOf(itr.next());
			boolean isColumn = key.equals("profileId");
			for(int i = 0; i < PROFILE_COLUMNS.length; i++)
			{
				isColumn = isColumn || PROFILE_COLUMNS[i].equals(key);
			}
			if(!isColumn)
			{
				settings.put(key, profileProps.get(key));
			}
		}
		return settings.toString();
	}

	private static List query(String sql, Object[] values) throws Exception
	{
		List rows = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement(sql);
			for(int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while(rs.next())
			{
				Map row = new HashMap();
				for(int c = 1; c <= md.getColumnCount(); c++)
				{
					row.put(md.getColumnLabel(c).toUpperCase(), rs.getObject(c));
				}
				rows.add(row);
			}
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
		}
		return rows;
	}

	private static int update(String sql, Object[] values) throws Exception
	{
		PreparedStatement ps = null;
		try
		{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement(sql);
			for(int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			return ps.executeUpdate();
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(null, ps);
		}
	}
}
