/*
 * Prunes SDPOD CI mappings once a day, starting 1 s after scheduling, and only while a server URL
 * is configured. For each stored mapping it finds the device name from the MOID, turns the
 * device's category into the one sent to SDPOD, and asks the handler whether that CI still exists.
 * If it does not, the mapping is deleted.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPODTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPODDao;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPODAssetSyncScheduler {
	public static void startUpdateScheduler() {
		TimerTask repeatedTask = new TimerTask() {

	           @Override
		    public void run() {
	        	   TPISettings model = SDPODTPIHandler.getInstance().getService().getTpiSettings();
		        		if(model != null && model.getServerURL() != null && !model.getServerURL().isEmpty()) {
							performTask();
						}
				      
				    }
		    };
		    Timer timer = new Timer("Timer");
		    long delay = 1000L;
		    // 1000*60*60*24 = 86,400,000 ms, one day.
		    long period = 1000 * 60 * 60 * 24L;		
		    timer.scheduleAtFixedRate(repeatedTask, delay, period);
	}
	private static void performTask() {
		List ciList = SDPODDao.getInstance().getAllCI();
			try {
				// With no stored mappings the run ends at once.
				if(ciList.size() == 0){
					return;
				}
				for (int i=0;i<ciList.size();i++) {
					Map ciMap = (Map)ciList.get(i);
					Long moid =  (Long) ciMap.get("MOID");
					Properties prop = AgentDetailsUtil.getInstance().getDevicePropsFromMoid(moid);
					String deviceName =(String) prop.get("deviceName");
					OpManagerObject opmObj = APIUtil.getInstance().getMO(deviceName);
					String category = opmObj.getCategory();
					// A "Server" with a non-empty virtual type is checked under that virtual type,
					// and with an empty one it stays "Server". A "Desktop" is checked as
					// "Workstation". Any other category passes through unchanged.
					if("Server".equalsIgnoreCase(category)){						
					if (!opmObj.getVirtualType().isEmpty()) {
						category = opmObj.getVirtualType();
					}
				    }
					else if("Desktop".equalsIgnoreCase(category)){
					category = "Workstation";
					}
					boolean devicePresent = SDPODTPIHandler.getInstance().isCIPresent(deviceName,category);
					if (!devicePresent) {
						SDPODDao.deleteCIMapping(moid);
					}
				}
			}
				catch(TPIException ex) {
					Logger.getLogger("com.adventnet.opmanager.tpilogout").log(Level.INFO, ex.getMessage());	
				}
				catch(Exception e){
					  e.printStackTrace();
				}
				}
}
