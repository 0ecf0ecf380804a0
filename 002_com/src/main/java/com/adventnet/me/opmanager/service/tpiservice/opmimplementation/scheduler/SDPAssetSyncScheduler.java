/*
 * Keeps stored SDP asset mappings in step with the SDP server. At start-up, outside MSP Central,
 * it runs at most one of two stored-flag-guarded renaming passes over the mapped assets. When
 * asked, it schedules a daily task that drops mappings whose device SDP no longer reports and
 * refreshes the stored SDP version properties. A separate daily task checks the SDP MSP version
 * when the two SDPConstants flags allow it. Every timer body catches its own exceptions, because
 * an exception escaping a TimerTask ends the Timer's thread and cancels all later runs.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler;

import com.adventnet.me.opmanager.service.tpiservice.constants.SDPConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPDao;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.SDPAssetUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPAssetSyncScheduler {
	
	public static void startUpdateScheduler(boolean startTask) {
		
		if(!NmsUtil.isMSPCentral) {
		TPIProps props=SDPTPIHandler.getInstance().getService().getTpiSettings().getTPIPropWithKey("isMoNameUpdated");
		TPIProps tpiProps=SDPTPIHandler.getInstance().getService().getTpiSettings().getTPIPropWithKey("isMoNameUpdatedAsDisplayName");
		// The first pass runs when isMoNameUpdated is missing or exactly "false". The second pass
		// runs only otherwise. For example, isMoNameUpdated="true" with
		// isMoNameUpdatedAsDisplayName missing runs only updateMoNameasDisplayName.
		if(props==null ||(props.getValue()!=null && (props.getValue()).equals("false")))
		{

		    // The CI type and fields are added before the assets are renamed.
		    SDPTPIHandler.getInstance().addCITypeandFields();
			updateDnsNameasMoName();

		}
		else if(tpiProps==null || (tpiProps.getValue()!=null && (tpiProps.getValue()).equals("false")))
		{
			  updateMoNameasDisplayName();
		}
		}
		if(startTask) {
			TimerTask repeatedTask = new TimerTask() {
				
		           @Override
			    public void run() {
		        	   TPISettings model = SDPTPIHandler.getInstance().getService().getTpiSettings();
		        		// Without a configured server URL the day's run does nothing.
		        		if(model != null && model.getServerURL() != null && !model.getServerURL().isEmpty()) {
							performTask();
							try {
								// The version refresh is tried for SDPRESTAPI when the stored REST
								// API version is empty or not v3, or the stored SDP version is
								// empty or below 11000. For example, "v3" with "10500" qualifies.
								// A non-numeric version makes parseLong throw, and that exception
								// is logged below.
								if(model.getProductName().equals("SDPRESTAPI") && (model.getTPIPropValueWithKey("SDPRestApiVersion").equals("") || !model.getTPIPropValueWithKey("SDPRestApiVersion").equalsIgnoreCase("v3") ||
										model.getTPIPropValueWithKey("SDPVersion").equals("") || (Long.parseLong(model.getTPIPropValueWithKey("SDPVersion")) < 11000L) )) {
								
								checkAndUpdateSDPVersionDetails(model);
								}
							}
							catch (Exception e) {
								e.printStackTrace();
								Logger.getLogger("com.adventnet.opmanager.tpilogerr").log(Level.INFO," SDP Scheduler :: Failed to Update SDP Version Details in DB : "+e.getMessage());
							}
						}
					      
					    }
			    };
			    Timer timer = new Timer("Timer");
			    long delay = 1000L;
			    // 24*60*60*1000 = 86,400,000 ms, one day; the first run comes 1 s after
			    // scheduling.
			    long period = 24 * 60 * 60 * 1000L;		
			    timer.scheduleAtFixedRate(repeatedTask, delay, period);
		}
	}
	/**
	 * Renames each mapped asset by its MO name through the handler.
	 */
	private static void updateMoNameasDisplayName() {
		boolean isUpdated=true;
		try{
			Map<Long, String> map = SDPDao.getAllAssetsMappings();
		     Iterator iter = map.entrySet().iterator();
		     while(iter.hasNext()) {
		         Map.Entry pair = (Map.Entry)iter.next();
		         SDPTPIHandler.getInstance().updateMoNameasDisplayName((String)pair.getValue());
		     }
			}
		    catch(Exception e){
			  isUpdated=false;
			  e.printStackTrace();
		}
		finally {
			// The outcome is stored even on failure, so a stored "false" makes the next start-up
			// run this pass again.
			SDPTPIHandler.getInstance().addNewPropsValue("isMoNameUpdatedAsDisplayName",String.valueOf(isUpdated));
		}
		
	}
	/**
	 * Iterates every mapping value, the MO name, and has the handler apply the DNS-name update for
	 * it.
	 */
	private static void updateDnsNameasMoName() {
		boolean isUpdated=true;
		try{
		Map<Long, String> map = SDPDao.getAllAssetsMappings();
	     Iterator iter = map.entrySet().iterator();
	     while(iter.hasNext()) {
	         Map.Entry pair = (Map.Entry)iter.next();
	         SDPTPIHandler.getInstance().updateDnsNameasMoName((String)pair.getValue());
	     }
		}
	    catch(Exception e){
			  isUpdated=false;
			  e.printStackTrace();
		}
		  finally {
			    // Both flags get the same outcome, so after a success neither pass runs at the
			    // next start-up. After a failure, the next start-up repeats this first pass rather
			    // than the display-name pass.
			    SDPTPIHandler.getInstance().addNewPropsValue("isMoNameUpdated",String.valueOf(isUpdated));
			    SDPTPIHandler.getInstance().addNewPropsValue("isMoNameUpdatedAsDisplayName",String.valueOf(isUpdated));
		  }
	}
	/**
	 * Mapping keys are the ids removed from the map table, and values are MO names. An MO missing
	 * from the topology is skipped, not removed.
	 */
	private static void performTask() {
		SDPTPIHandler.getInstance().callbackFlag=true;
		try {
			Map<Long, String> map = SDPDao.getAllAssetsMappings();
		    Iterator iter = map.entrySet().iterator();
		    while (iter.hasNext()) {
		        Map.Entry pair = (Map.Entry)iter.next();
		        ManagedObject object=SDPTPIHandler.getManagedObject((String) pair.getValue());
				 if(object==null){
					continue;
				 }
		        boolean devicePresent;
				// Under MSP Central with SDPMSPRESTAPI, presence is checked with an asset record
				// built from the MO. Otherwise it is checked by the MO's displayName.
				if(NmsUtil.isMSPCentral && SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPMSPRESTAPI")) {
					SDPAssetRecord asset=null;
					asset=SDPAssetUtil.getAssetModelFrommoobj(object);
					 devicePresent = SDPTPIHandler.getInstance().isDevicePresentInMSP(asset);
				}
				else {
					Properties moProps = object.getProperties();
			        String deviceName = moProps.getProperty("displayName");
		        	  devicePresent = SDPTPIHandler.getInstance().isDevicePresent(deviceName);
				}
		        if(!devicePresent){           		    
		               SDPDao.removeEntryfrommaptable((Long) pair.getKey());	 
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
	/**
	 * Nothing is scheduled when startTask is false.
	 */
	public static void runTimeConfigCheckSDPMSP(boolean startTask) {
		if(startTask) {
			runTimeConfigCheckTask();
		}
		
	}
	private static void runTimeConfigCheckTask() {
		TimerTask repeatedTask = new TimerTask() {
	           @Override
		    public void run() {
	        	   performConfigCheck();
				      
				    }
		    };
		    Timer timer = new Timer("ConfigCheck");
		    long period = 24 * 60 * 60 * 1000L;	
		    // A delay of 0 runs the first check at once, then every 86,400,000 ms.
		    timer.scheduleAtFixedRate(repeatedTask, 0, period);	
	}
	
	private static void performConfigCheck() {
		if(SDPConstants.isLatestSDPMSP && SDPConstants.showSDPMSPConfigAlert) {
		try {
			if(SDPTPIHandler.getInstance().getService().getTpiSettings() != null) {
				TPISettings localSettings = SDPTPIHandler.getInstance().getService().getTpiSettings();
				if(localSettings.getProductName() != null && localSettings.getProductName().equals("SDPMSPRESTAPI")) {
					SDPTPIHandler.getInstance().getSDPMSPVersion(localSettings.getServerURL(),localSettings.getApikey());
					SDPTPIHandler.getInstance().validateSDPMSPVersion(localSettings.getServerURL(),localSettings.getApikey());
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			Logger.getLogger("com.adventnet.opmanager.tpilogout").log(Level.INFO,"Error while performing SDP MSP run time configuration check - "+e.getMessage());	
		}
		}
	}
	/**
	 * Re-tests the same version condition, then checks the connection, then compares the stored
	 * properties with SDPTPIHandler's static sdpRestAPIVersion and sdpVersion. Nothing is written
	 * if the connection check returns false.
	 */
	private static void checkAndUpdateSDPVersionDetails(TPISettings model) {
		try {
			String sdpVersionProp = model.getTPIPropValueWithKey("SDPVersion");
			String sdpRestApiVersionProp = model.getTPIPropValueWithKey("SDPRestApiVersion");
			if(sdpRestApiVersionProp.equals("")
					|| sdpVersionProp.equals("")
					|| !sdpRestApiVersionProp.equalsIgnoreCase("v3")
					|| (Long.parseLong(sdpVersionProp) < 11000L)) {
				boolean isConnectedToSDP = SDPTPIHandler.getInstance().canConnectSDPfromOPM(model.getServerURL(), model.getApikey(), model.getProductName(), "", "");
				if(isConnectedToSDP) {
					// An empty stored value is added as a new property, while a non-empty value
					// that differs is updated in place.
					if (sdpRestApiVersionProp.equals("") ) {
						SDPTPIHandler.getInstance().addNewPropsValue("SDPRestApiVersion", SDPTPIHandler.sdpRestAPIVersion);
					} else if(!sdpRestApiVersionProp.equalsIgnoreCase("v3")) {
						SDPTPIHandler.getInstance().updatePropValue("SDPRestApiVersion", SDPTPIHandler.sdpRestAPIVersion);	
					}
					// The handler's version is added only when it is non-empty. If both values are
					// empty, equalsIgnoreCase matches and nothing is written. Stored "10500"
					// against a handler value of "11200" takes the update branch.
					if (sdpVersionProp.equals("") && !SDPTPIHandler.sdpVersion.equals("") ) {
						SDPTPIHandler.getInstance().addNewPropsValue("SDPVersion", SDPTPIHandler.sdpVersion);
					} else if(!sdpVersionProp.equalsIgnoreCase(SDPTPIHandler.sdpVersion)) {
						SDPTPIHandler.getInstance().updatePropValue("SDPVersion", SDPTPIHandler.sdpVersion);
					}
				}
			}
			// Reads the values again from the model. An empty SDPVersion here makes parseLong
			// throw, and that is logged as a failure.
			if(model.getTPIPropValueWithKey("SDPRestApiVersion").equalsIgnoreCase("v3")
					&& (Long.parseLong(model.getTPIPropValueWithKey("SDPVersion")) >= 11000L)) {
				Logger.getLogger("com.adventnet.opmanager.tpilogout").log(Level.INFO, " SDP Scheduler:: SDP Version is in Latest in DB");
			}
		} catch (Exception e) {
			Logger.getLogger("com.adventnet.opmanager.tpilogerr").log(Level.INFO," SDP Scheduler:: Failed to Update SDP Version Details in checkAndUpdateSDPVersionDetails: "+e.getMessage());	
			e.printStackTrace();
		}
	}
	}
