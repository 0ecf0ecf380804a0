/*
 * Sets up APM integration on construction by creating the topology observer and node deletion
 * listener singletons, then registering a new alert observer with the alert API. Each step logs
 * its own exceptions, so one failure does not stop the others.
 */
package com.adventnet.me.opmanager.server.apminteg;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.util.NmsUtil;

public class APMIntegration {
	
	private AlertAPI alertAPI = null;
	
	public APMIntegration()
	{
		this.init();
	}
	
	public void init()
	{
		
		this.registerAPMTopoOberver();
		this.registerAPMNodeDletionListener();
		// Calling init again registers another alert observer, while the two getInstance
		// singletons are reused.
		this.registerAPMAlertListener();
	}
	
	private void registerAPMAlertListener()
	{
		this.getAlertAPI();
		
		APMIntegAlertObserver apmAlertListener = new APMIntegAlertObserver();
		try
		{
			if(alertAPI.addAlertListener(apmAlertListener))
			{
				OpManagerLogger.printLog(2, "apm alert Listener successfully added");
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(2, "Exception while registering APM Alert Listener:", e);
		}
	}
	
	private void registerAPMTopoOberver()
	{
		try
		{
			APMIntegTopoObserver.getInstance();
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(2, "Exception while registering APM Topo Observer:", e);
		}
	}
	
	private void registerAPMNodeDletionListener()
	{
		try
		{
			APMIntegNodeDeletionListener.getInstance();
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(2, "Exception while registering APM node deletion listener:", e);
		}
	}
	
	
	
	// Waits until the alert API handle becomes available
	private void getAlertAPI()
	{
		
		// Retries every 100 ms until getAPI returns non-null, so construction blocks until the
		// alert API exists.
		do {
			try
			{
				Thread.sleep(100);
				alertAPI = (AlertAPI)NmsUtil.getAPI("AlertAPI");
			}
			catch(Exception e)
			{
				OpManagerLogger.printErr(2, "Exception while getting alert api handle "+alertAPI,e);
			}
		}while(alertAPI==null);
		
	}
	
	

}
