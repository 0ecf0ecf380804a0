package com.adventnet.me.opmanager.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class ServiceResponseTime { //No I18N

	/**
	 * Milliseconds in one minute, the look-back applied before the last poll time.
	 */
	private static final long ONEMINUTE=60*1000;

	/**
	 * Returns an empty Properties when the agent has no polled data, and null if the lookup
	 * throws. Otherwise it returns a DEVICE entry plus one entry per key of prop, with "" for any
	 * service that has no row; only the keys of prop are read.
	 */
	public static Properties getResponseTimes(String agentName,Properties prop,String statsTableName)//NO I18N
	{
		Properties responseTimes=new Properties();
		try
		{
			PollAPI pollAPI= (PollAPI)NmsUtil.getAPI("PollAPI"); //NO I18N
			String key="stat"+"\t"+agentName.trim()+"\t"+"2.2.1.16"; //NO I18N
			PolledData pollData= pollAPI.getPolledData(key);
			if(pollData != null)
			{
				long time = pollData.getLastTimeValue()-ONEMINUTE;
				CollectedData data=null;
				String serviceName = null;
				Object resptime = null;
				String responsetime = null;
				Hashtable resphash = new Hashtable();
				ResultSet rs = null;
				try{
					rs = ServiceResponseTime.getResponse(pollData,statsTableName);
					if (rs != null)
					{
						while(rs.next())
						{
							// The double is truncated, not rounded, so 12.9 becomes "12"; if an
							// instance appears in several rows, the last row read wins.
							String val = ""+ (long) rs.getDouble(1);
							String instance = rs.getString(2);
							resphash.put(instance,val);
						}
					}
				}
				catch(Exception e)
				{
					OpManagerLogger.printErr(2, "Exception while getting poll data ",e);//NO I18N
				}
				finally{	
					// The result set is closed here because getResponse hands it back still open.
					if(rs != null){
						try{
							rs.close();
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				if(!resphash.isEmpty())
				{
					// Removing "Device" keeps it only under DEVICE, so a service literally named
					// "Device" in prop gets "".
					Object devicerestime = resphash.remove("Device");
					String deviceresponsetime = null;
					if(devicerestime != null){
						deviceresponsetime = devicerestime.toString();
					}else{
						deviceresponsetime = ("");
					}
					responseTimes.setProperty("DEVICE",deviceresponsetime);//NO I18N
					if(!prop.isEmpty())
					{
						Enumeration keys = prop.keys();
						while (keys.hasMoreElements())
						{
							serviceName = (String)keys.nextElement();
							resptime = resphash.get(serviceName);
							if(resptime != null){
								responsetime = resptime.toString();
							}else{
								responsetime = ("");
							}
							responseTimes.setProperty(serviceName,responsetime);
						}
					}
				}
				else{
					// With no rows at all, callers still get a DEVICE key, set to "".
					responseTimes.setProperty("DEVICE","");//NO I18N					
				}
			}
			return responseTimes;
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(2, "Error while getting poll data ",e);//NO I18N
		}

		return null;
	}

    private static void closeStatement(Statement stmt){
        if(stmt != null){
            try{
                stmt.close();
            }
            catch(Exception e){}
        }
    }

	/**
	 * Returns the live ResultSet, which the caller must close; returns null if the statement
	 * cannot be created or the query throws.
	 */
	public static ResultSet getResponse(PolledData pd,String statTableName)
	{
		ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
        } catch (Exception e) {
			e.printStackTrace();
			closeStatement(stmt);
            return null;
        }
		long time = pd.getLastTimeValue()-ONEMINUTE;
		if(NmsUtil.isMSPCentral)
		{
			// On an MSP central server the window instead starts one hour and one minute before
			// now, whatever the last poll time was.
			time = System.currentTimeMillis()-ONEMINUTE-3600000L;
		}
		// Selects the rows with this poll id whose ttime lies between the start time and the
		// current time.
		String query = "select val,instance from "+statTableName+" where (pollid='"+pd.getId()+"' and ttime between "+time+" and "+(new Date().getTime())+")";
		try
		{
			rs = stmt.executeQuery(query);
			if (rs == null)
			{
				return null;
			}
			else
			{
				return rs;
			}
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the last of the values collected for "Device" at the last poll time minus one
	 * minute, or -1. An empty value array throws, and that is also reported as -1.
	 */
	public static long getDeviceResponseTime(String agentName)
	{
		try
		{
			PollAPI pollAPI= (PollAPI)NmsUtil.getAPI("PollAPI"); //NO I18N
			String key="stat"+"\t"+agentName.trim()+"\t"+"2.2.1.16"; //NO I18N
			PolledData pollData= pollAPI.getPolledData(key);
			if(pollData == null)
			{
				return -1;
			}
			long time = pollData.getLastTimeValue()-ONEMINUTE;
			CollectedData respTimeData = pollAPI.getCollectedData("Device",key,time);
			if(respTimeData == null)
			{
				return -1;
			}
			Double[] drpValues = (Double[])respTimeData.getValues();
			long drpTime = (long)drpValues[drpValues.length-1].longValue();
			return drpTime;
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(2, "Error while getting poll data ",e);//NO I18N
		}
		return -1;
	}
	public static long getURLResponseTime(String agentName)
	{
		try
		{
			PollAPI pollAPI= (PollAPI)NmsUtil.getAPI("PollAPI"); //NO I18N
			// Unlike the device lookup, the agent name is lowercased before the key is built.
			String key="stat"+"\t"+agentName.toLowerCase().trim()+"\t"+"2.2.1.16"; //NO I18N		
			PolledData pollData= pollAPI.getPolledData(key);
			if(pollData == null)
			{
				return -1;
			}
			long time = pollData.getLastTimeValue()-ONEMINUTE;
			
			if(NmsUtil.getServerRole() == 1)
			{
				// For server role 1 the time becomes the top of the previous hour: at 14:37 it is
				// 13:00.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.MINUTE,0);
				cal.set(Calendar.SECOND,0);
				cal.set(Calendar.MILLISECOND,0);
				time = cal.getTimeInMillis() - 3600000L;
			}	
			// today is local midnight with its hours, minutes and seconds set to zero. Subtracting
			// the cleanup interval for type 1 gives the oldest time still kept, and a request
			// older than that returns -1 without a query.
			long clearInterval = DataMgmtHandler.getInstance().getCleanupInterval(1);
			Date today=new Date();
			today.setHours(0);
			today.setMinutes(0);
			today.setSeconds(0);
			long currentDayTime=today.getTime();
			long latestDataAvailableTime=currentDayTime-clearInterval;
			if(time<latestDataAvailableTime)
			{
				return -1;
			}		
			CollectedData respTimeData = pollAPI.getCollectedData("Url",key,time);
			if(respTimeData == null)
			{
				return -1;
			}
			Double[] drpValues = (Double[])respTimeData.getValues();
			long drpTime = (long)drpValues[drpValues.length-1].longValue();
			return drpTime;
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(2, "Error while getting poll data ",e);//NO I18N
		}
		return -1;
	}
}
