/*
 * Runs as a scheduled Runnable, one instance per policy name. Each run first counts CLI, SNMP and
 * WMI polls whose threshold flag is 'true'. If there are none and the shared run counter has not
 * passed ten, it reads this poll's raw values in time order and derives a threshold from their
 * truncated mean and a BasicStatistics value. It then pushes that threshold as a banner payload to
 * every open PNSProvider session. Otherwise it cancels every future held in
 * OpManagerServerUtil.thConfigSchedules.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.server.pns.PNSProvider;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.zlabs.ml.statistics.BasicStatistics;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

public class ThresholdConfigAlert implements Runnable{

	/**
	 * Keyed only by policy name. A later call with the same policy but a different poll gets the
	 * cached instance, which keeps its first pollName.
	 */
	private static HashMap<String, ThresholdConfigAlert> thConfigMap = new HashMap<String, ThresholdConfigAlert>();
	
	private String policyName;
	private String pollName;
	/**
	 * Static, so every instance adds to the same count; ten qualifying runs in total, across all
	 * policies, use up the limit.
	 */
	private static int counter = 1;
	
	private ThresholdConfigAlert(String policyName, String pollName) 
	{
		this.policyName = policyName;
		this.pollName = pollName;
	}

	public static synchronized ThresholdConfigAlert getInstance(String policyName, String pollName){
		
		ThresholdConfigAlert thConfigAlertHandle;
		if(thConfigMap.containsKey(policyName))
		{
			thConfigAlertHandle = thConfigMap.get(policyName);			
		}
		
		else
		{
			thConfigAlertHandle = new ThresholdConfigAlert(policyName, pollName);
			thConfigMap.put(policyName, thConfigAlertHandle);
		}

		return thConfigAlertHandle;
	}

	/**
	 * Cancels every future in the shared list, not only the ones tied to this instance.
	 * cancel(false) lets a run already in progress finish. A false return, such as for a task
	 * already done or cancelled, is only logged.
	 */
	public void stopSchedulers(){
		
		for(int i=0;i<OpManagerServerUtil.thConfigSchedules.size();i++){
			ScheduledFuture task=OpManagerServerUtil.thConfigSchedules.get(i);
			boolean taskRemovalStatus=task.cancel(false);
			if(!taskRemovalStatus){
				OpManagerLogger.printLog(1,"Unable to remove the ScheduledFuture task of ThresholdConfigAlert");
			}
			else{
				OpManagerLogger.printLog(1,"Successfully removed the ScheduledFuture task of ThresholdConfigAlert");
			}
		}
	}
	
	@Override
	public void run()
	{
		int thCount = 0;
		ResultSet rs = null, thresholdRS = null;
		String thresholdQuery = "Select Count(ID) from polleddata where protocol in ('CLI','SNMP','WMI') and threshold = 'true'";
		try 
		{
			thresholdRS = NmsUtil.relapi.query(thresholdQuery);
			if (thresholdRS.next()) 
			{		
				// If the count query fails, thCount stays 0 and the run carries on as though no
				// threshold were set.
				thCount = Integer.parseInt(thresholdRS.getString(1));
			}
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}
		finally
		{
			try 
			{
				if (thresholdRS!= null) 
				{
					thresholdRS.close();
				}
			} 
			catch (Exception e) 
			{				
			}
		}

		// "counter <= 10" limits this to 10 iterations; "thCount <= 0"
		// runs it only while no poll has its threshold set to true.
		// Otherwise the schedulers are stopped.

		if (counter <= 10 && thCount <= 0)
		{
			counter++;
			String tableName = ReportUtil.getInstance().getRawTableName("statsdata");
			// Single quotes in the poll name are doubled so the SQL string literal stays intact.
			String qry = "Select val from " + tableName + " where pollid = (select ID from polleddata where Name='" + String.valueOf(this.pollName).replace("'", "''") + "') order by ttime";	// Select the raw data of this poll.

			int i = 0;
			// Fixed room for 1000 values. Slots past the rows read stay 0.0 and are part of the
			// array BasicStatistics receives.
			double series[] = new double[1000];
			double sum = 0.0;
			int avgVal;

			try 
			{
				rs = NmsUtil.relapi.query(qry);
				while (rs.next()) 
				{
					series[i] = Double.parseDouble(rs.getString(1));
					sum += series[i];
					i++;
				}

				// The cast truncates the mean; a sum of 251.0 over 3 rows gives 83.
				avgVal = (int) (sum / i);

				BasicStatistics statistics = new BasicStatistics(series);
				int mlThreshold = (int) statistics.getThreshold(6);
				
				OpManagerLogger.printLog(1, "Threshold for "+this.policyName+" is :: ");
				OpManagerLogger.printLog(1, "Average value is "+ avgVal);
				OpManagerLogger.printLog(1, "ML based Threshold is "+ mlThreshold);
				
				// The average acts as a floor and 100 as a ceiling. With an average of 70, a
				// statistic of 60 becomes 80. With an average of 95, a statistic of 90 becomes
				// 105, and the next check lowers it to 90.
				if (mlThreshold<avgVal)
					mlThreshold = avgVal+10;
				
				if (mlThreshold>100)
					mlThreshold = 90;
					
				OpManagerLogger.printLog(1, "ML based Threshold is "+ mlThreshold);
				
				// Falls back to the raw device name when the cache has no entry.
				String displayName = NmsUtil.localhostDeviceName;
				DeviceCache moCache = DeviceCacheHandler.getInstance().getDevice(NmsUtil.localhostDeviceName);
				if(moCache != null){
					displayName = moCache.getDisplayName();
				}

				Properties obj = null;			
				// A fresh payload is built for each session, and each gets the same values.
				for(Object session:PNSProvider.getAllSessions().values())
				{
					final HttpSession httpSession = (HttpSession) (((Session) session).getUserProperties().get("httpSession"));
					Properties prop = new Properties();
					prop.put("name", policyName);
					prop.put("threshold", mlThreshold);
					prop.put("avgVal", avgVal);
					prop.put("deviceName", NmsUtil.localhostDeviceName);
					prop.put("displayName", displayName);
					obj = new Properties();
					obj.put("showBannerForThresholdConfig", prop);
					// The JSON sent has the shape {"showBannerForThresholdConfig": {name,
					// threshold, avgVal, deviceName, displayName}}.
					JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(obj);
					PNSProvider.sendToSession((Session) session,dataObj.toString());
				}
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			finally
			{
				try 
				{
					if (rs != null) 
					{
						rs.close();
					}
				} 
				catch (Exception e)
				{
				}
			}
		}
		else 
		{
			// Reached once ten runs have passed or some poll already has a threshold set.
			stopSchedulers();
		}
	}
}
