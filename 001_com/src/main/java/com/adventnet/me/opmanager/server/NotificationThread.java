/*
 * Receives alarm changes as an AlertListener, queues each one with its alarm code and associated
 * profiles, and works through the queue on its own thread. listenAlert drops deletions and alarms
 * without an ALARMCODE, starts the thread on the first accepted alarm, and appends a
 * NotificationObject through sendNotification. run takes the head of the queue every 50 ms or so
 * and passes each profile's Properties to checkAndNotify. checkAndNotify decides from the
 * criteria's severities, the down-alert log, the alarm code and the time window whether to hand
 * the alarm to NotificationHandler.checkAndNotify. The fields ac, profile and alert hold the item
 * being processed, so checkAndNotify relies on run having set them first.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.opmanager.server.eventdb.SendSysLog;
import com.adventnet.me.opmanager.server.eventdb.SendTrap;
import com.adventnet.me.opmanager.server.eventdb.SendTweet;
import com.adventnet.me.opmanager.server.eventdb.servicedesk.LogaTicket;
import com.adventnet.me.opmanager.server.util.CriteriaDBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.NotificationSentLogs;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertActionInformer;
import com.adventnet.nms.alertdb.AlertFilterAPI;
import com.adventnet.nms.alertdb.AlertListener;
import com.adventnet.nms.eventdb.SendSMS;
import com.adventnet.nms.server.FilterObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * This class gets associate profile names that are related to
 * the criteria being processed and calls the profile for 
 * performing the associated actions
 * 
 * Example profiles could be Send SMS, Send Email, Run Command etc
 */
public class NotificationThread extends ITOMThread implements AlertListener { 

	/**
	 * Queue of NotificationObject items, appended on the caller's thread by sendNotification and
	 * drained from the front by run.
	 */
	Vector profiles = new Vector();
    /**
     * Static, so the fetched API is shared by every instance; getAlertFilterAPI fills it on first
     * use.
     */
    private static AlertFilterAPI alertFilterAPI = null;
    private FilterObject[] fo=null;
    private static TopoAPI topoAPI = null;
    /**
     * Alarm code, profile list and alarm of the item run is processing; checkAndNotify reads ac
     * and alert from here.
     */
    String ac= null;
    Vector profile=null;
    Alert alert=null;
    /**
     * Of these codes, ONE_POLL, THREE_POLL and DEVICE_DOWN make checkAndNotify notify whatever the
     * alarm's severity.
     */
    private String ONE_POLL="ONE POLL";
    private String ONE_POLL_CLEAR="ONE-POLL-CLEAR";
    private String THREE_POLL="THREE POLL";
    private String THREE_POLL_CLEAR="THREE-POLL-CLEAR";
    private String DEVICE_DOWN="DEVICE DOWN";
    private String DEVICE_DOWN_CLEAR="DEVICE-DOWN-CLEAR";
    
    private LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
    private CriteriaDBUtil dbUtil;
    private NotificationHandler handler;

    public NotificationThread(){ 
    	topoAPI = getTopoAPI();
    	alertFilterAPI = getAlertFilterAPI();
    	dbUtil = CriteriaDBUtil.getInstance();
    	handler = NotificationHandler.getInstance();
        addApplicableProduct(Integer.valueOf(1),Integer.valueOf(6));
        // Called only to obtain the shared NotificationSentLogs instance; the result is discarded.
        NotificationSentLogs.getInstance();
    }

    /**
     * An alarm change told by the host's AlertAPI: the profiles associated with the alarm's source
     * are queued with the alarm's code. The thread starts with the first alarm it is told of.
     */
    public synchronized void listenAlert(AlertActionInformer actionInformer) {
        Alert alt = actionInformer.getAlert();
        String alarmCode = alt.getProperties().getProperty("ALARMCODE");
        if (alarmCode == null || actionInformer.getOperation() == AlertActionInformer.DELETED) {
            return;
        }
        // listenAlert is synchronized, so two callers cannot both pass this check; calling start
        // on a thread that is no longer NEW would throw IllegalThreadStateException.
        if (getState() == Thread.State.NEW) {
            start();
        }
        // The Vector's elements are later read in run as Properties carrying criteriaId, profileId
        // and profileName.
        sendNotification(handler.getAssociatedProfile(alt), alarmCode, alt);
    }

    public void update(XMLNode node) {
    }

    /**
     * This method gets the profile name(s) and adds them to the vector
     * for processing
     * @param profileNameVec
     */
    public void sendNotification(Vector profileNameVec, String alarmCode, Alert alert) {
    	// The profile Vector reference is stored as given, not copied.
    	NotificationObject obj= new NotificationObject();
    	obj.setAlert(alert);
    	obj.setAlarmCode(alarmCode);
    	obj.setProfileName(profileNameVec);
    	profiles.addElement(obj);
    }
    
   class NotificationObject {
    	
    	Vector profileName=null;
    	String ac=null;
    	Alert alert=null;
    	
    	public void setAlert(Alert alert){
    		this.alert=alert;
    	}
    	
    	public void setAlarmCode(String alarmCode){
    	this.ac=alarmCode;	
    	}
    	
    	public void setProfileName(Vector profileName){
    		this.profileName=profileName;
    	}
    	public Alert getAlert(){
    		return this.alert;
    	}	
    	
    	public String getAlarmCode(){
    		return this.ac;
    	}	
    	
    	public Vector getProfileName(){
    		return this.profileName;
    	}	
    }

    public void run() {

        while(true){
    		try{
    		
	    		if(!profiles.isEmpty()){
	    			
	    			// Read and removal are separate calls; the head stays put between them because
	    			// run is the only code that removes items.
	    			NotificationObject obj= (NotificationObject) profiles.elementAt(0);
	    			ac=obj.getAlarmCode();
	    			profile=obj.getProfileName();
	    			alert=obj.getAlert();
	    			profiles.remove(0);
	    			// A null or empty profile list consumes the item without any action.
	    			if(profile !=null)
	                {
	                if (!profile.isEmpty()) {
	                    Enumeration enProf = profile.elements();
	                    while (enProf.hasMoreElements()) {
	                    	Properties prop;
	                    	prop = (Properties) enProf.nextElement();
	                        // Each profile is checked on its own; checkAndNotify catches its own
	                        // exceptions, so one failing profile does not stop the rest.
	                        checkAndNotify(prop);
                            
	                    }
	                }
	            }
	    		}
	    		else{
	    			 try{ 
	                   Thread.sleep(50);
	                	}
	    				catch(Exception e){}
	    			}
    		
    	}catch(Exception ex){
    		// Any exception is printed and the loop carries on, so the thread never leaves run.
    		ex.printStackTrace();
    	}
          
        }
    }
    
    private void checkAndNotify(Properties prop){

            try
            {
            	// A criteriaId that is missing or not numeric throws here, and the catch below
            	// skips this profile only.
            	Long criteriaID = Long.valueOf(prop.getProperty("criteriaId"));
            	String profileID  = prop.getProperty("profileId");
                DataObject dataObj = dbUtil.getCriteriaDataObject(criteriaID, alert.getSource());
                boolean canNotify = false;
                int rowCount = dataObj.size("NotificationSeverity");
		        if (rowCount == 0 || rowCount == -1) { // no severities configured: notify for any severity
		        	canNotify = true;
		        }
                boolean isDownAlertSentAlready=false;
                // The sent log is consulted only for severity 5; when it reports a down alert
                // already sent, the alarm passes regardless of the severity list.
                if(alert.getSeverity()==5)
                {
                    isDownAlertSentAlready= NotificationSentLogs.getInstance().isDownAlertSentAlready(profileID,dataObj,alert.getEntity(),ac, prop.getProperty("profileName"));
                }
                if(isDownAlertSentAlready){
                    canNotify = true;
                }
		        		
		        // ac cannot be null here because listenAlert drops alarms without an alarm code.
		        if (ac.equals(ONE_POLL) || ac.equals(THREE_POLL) || ac.equals(DEVICE_DOWN)) {
		        	canNotify = true;
		        }
		        if (!canNotify) {
		        	// SEVERITY is stored as a string. Example: the criteria list severities 1 and
		        	// 2 and the code is neither poll nor down; an alarm of severity 2 matches and
		        	// notifies, while severity 3 sends nothing.
		        	Iterator<Row> ite = dataObj.getRows("NotificationSeverity");
		        	while (ite.hasNext()) {
		        		if (Integer.parseInt((String)ite.next().get("SEVERITY")) == alert.getSeverity()) {
		        			canNotify = true;
		        			break;
		        		}
		        	} 
		        }
		        // Only the first time-window row is checked, and only once something above has
		        // allowed the notification; it can veto it but never grant it.
		        if (canNotify && dataObj.size("NotificationTimeWindow") > 0) {
		        		canNotify = handler.doesTimeWindowAllowAction(dataObj.getRow("NotificationTimeWindow"));
		        } 
		        if (canNotify) {
		        		handler.checkAndNotify(alert, ac, profileID, criteriaID, dataObj);
		        }

            } catch(Exception ex) {
            	ex.printStackTrace();
            }
        	
    }

    /**
     * Runs one action directly and returns its result; the first matching type wins, and an action
     * of no listed type returns null. LogaTicket is tested only when the action is also a
     * SendEmail; other SendEmail actions go to NotificationHandler.handleSendEmailAction.
     */
    public Alert testNotify(Alert alt,com.adventnet.me.opmanager.server.FilterAction action ) {
        Alert alert=null;
        if (action instanceof com.adventnet.me.opmanager.server.SendEmail) 
        {
        	if (action instanceof LogaTicket) {
            	LogaTicket logAction = (LogaTicket)action;
            	alert = logAction.runAction(alt);
            }
            else
            {
        	alert = NotificationHandler.getInstance().handleSendEmailAction((com.adventnet.me.opmanager.server.SendEmail)action, alt);
            }
        } 

        else if (action instanceof SendSMS) {
            SendSMS smsAction = (SendSMS)action;
            alert = smsAction.runAction(alt); 
        }
        else if (action instanceof SendTweet) {
            SendTweet tweetAction = (SendTweet)action;
            alert = tweetAction.runAction(alt); 
        }

        else if (action instanceof com.adventnet.me.opmanager.server.FilterCommand) {
            com.adventnet.me.opmanager.server.FilterCommand runCmd = ( com.adventnet.me.opmanager.server.FilterCommand)action;
            alert = runCmd.runAction(alt);
        }
        
        else if (action instanceof SendSysLog) {
            SendSysLog syslog = (SendSysLog)action;
            alert = syslog.runAction(alt);
        }
        
        else if (action instanceof SendTrap ) {
            SendTrap trap = (SendTrap)action;
            alert = trap.runAction(alt);
        }
        return alert;
    }
    
    
    /**
     * Fetched lazily and kept in a static field, so every instance shares the first API obtained.
     */
    public TopoAPI getTopoAPI() {
    	if (topoAPI == null) {
    		topoAPI = (TopoAPI) NmsWrapperUtil.getAPI("TopoAPI");
    	}
    	return topoAPI;
    	
    }
    public AlertFilterAPI getAlertFilterAPI() {
    	if (alertFilterAPI == null) {
    		alertFilterAPI = (AlertFilterAPI) NmsWrapperUtil.getAPI("AlertFilterAPI");
    	}
    	return alertFilterAPI;
    	
    }
}
