package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The devices whose alarms are suppressed (AlarmSuppression table): per device a STARTTIME and an
 * ENDTIME in milliseconds, ENDTIME -1 meaning until it is lifted. suppressAlarmMap holds the rule of
 * each device name as read last.
 */
public class SuppressAlarmDBUtil
{
	public static Hashtable suppressAlarmMap = new Hashtable();

	/** Whether the device's alarms are suppressed now; the device's rule is read again each time. */
	public static boolean isDeviceInSuppressionState(String deviceName)
	{
		if(deviceName == null)
		{
			return false;
		}
		String name = deviceName.trim();
		try
		{
			Connection con = RelationalAPI.getInstance().getConnection();
			try
			{
				PreparedStatement ps = con.prepareStatement("SELECT STARTTIME, ENDTIME FROM AlarmSuppression WHERE DEVICENAME=?");	//No I18N
				ps.setString(1, name);
				ResultSet rs = ps.executeQuery();
				if(!rs.next())
				{
					rs.close();
					ps.close();
					suppressAlarmMap.remove(name);
					return false;
				}
				HashMap rule = new HashMap();
				rule.put("STARTTIME", rs.getLong(1));
				rule.put("ENDTIME", rs.getLong(2));
				rs.close();
				ps.close();
				suppressAlarmMap.put(name, rule);
				long now = System.currentTimeMillis();
				long start = (Long) rule.get("STARTTIME");
				long end = (Long) rule.get("ENDTIME");
				return start <= now && (end == -1 || now < end);
			}
			finally
			{
				con.close();
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "SuppressAlarmDBUtil: cannot read the suppression of " + name, e);	//No I18N
			return false;
		}
	}
}
