/*
 * Raises a modem-disconnection alarm and emails the configured recipients, but only when no alert
 * exists for the given entity or the existing one is cleared. alert() looks the alert up through
 * AlertAPI, then calls generateEvent() to post an "Attention" event and sendEmail() to mail the
 * message. The EventAPI handle is cached in a static field after its first lookup, while the
 * AlertAPI handle is fetched again on every alert() call. The event is always posted before the
 * mail, so a failure while posting it also suppresses the email.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.smtp.SmtpMailer;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;
import java.util.StringTokenizer;

public class ModemEvent{

    /**
     * Looked up lazily by generateEvent on first use and reused by later calls; alertHandle, by
     * contrast, is reassigned on each alert call.
     */
    private static EventAPI eApi = null;
    private static AlertAPI alertHandle = null;

    /**
     * The entity argument is used only for the alert lookup; the generated event always uses
     * "OpManager_SMS" as its source, entity and display name.
     */
    public static void alert(String entity){
        Alert alert = null;
        try{
            alertHandle = (AlertAPI) NmsUtil.getAPI("AlertAPI");
            alert = alertHandle.getAlert( entity );
            
            // No alert yet for the entity: raise a fresh alarm and mail it, then return so the
            // severity check below never runs on a null alert.
            if( alert == null ){
                generateEvent( "OpManager_SMS", 
                        SeverityInfo.getInstance().getValue( "Attention" ),  
                        "OpManager_SMS", 
			"OpManager", 	
                        NmsUtil.GetString("webclient.admin.modemdisconnection.alarm"),
                        "OpManager_SMS" );
                // Mail server settings with id 1; a null result means no server is configured, and
                // the email is skipped while the event stands.
                Properties mailServerProps = RelationalMailServer.getInstance().getMailServerSettings( 1 );
                if(mailServerProps != null) sendEmail( mailServerProps,  NmsUtil.GetString("webclient.admin.modemdisconnected") );
		return;
	    }

	    int afrSevrity = alert.getSeverity();
	    // An existing alert is re-raised only once it has been cleared; at any other severity the
	    // alarm is still active, so nothing is posted or mailed again.
	    if( afrSevrity == SeverityInfo.getInstance().getClear() ){
                generateEvent( "OpManager_SMS", 
                        SeverityInfo.getInstance().getValue( "Attention" ),  
                        "OpManager_SMS", 
			"OpManager", 	
                        NmsUtil.GetString("webclient.admin.modemdisconnection.alarm"),
                        "OpManager_SMS" );
                Properties mailServerProps = RelationalMailServer.getInstance().getMailServerSettings( 1 );
                if(mailServerProps != null) sendEmail( mailServerProps,  NmsUtil.GetString("webclient.admin.modemdisconnected") );
            }

        }catch(Exception e){
            // Lookup, event and mail failures all end here and are only printed, so callers never
            // see them.
            System.err.println("Exception"+e);
            e.printStackTrace();
        }

    }

    /**
     * Builds an InputEvent stamped with the current time. ALARMCODE and EVENTTYPE are fixed
     * modem-disconnection values whatever the arguments are, and only displayName varies. It then
     * hands the event to EventAPI.
     */
    public static void generateEvent( String source, 
                                      int severity, 
                                      String entity,
                                      String category, 
                                      String message,
                                      String displayName ) throws Exception{

        String mailMessage = null;

        OpManagerLogger.printLog(4,"Generating Event for "+entity+"  with message "+message);

        if (eApi == null) {
            eApi = (EventAPI) NmsUtil.getAPI("EventAPI");
        }

        InputEvent ievt = new InputEvent();
        ievt.setCategory(category);
        ievt.setEntity(entity );

        Properties p = new Properties();
        p.put( "ALARMCODE", "Modem_Disconnected" );
        p.put( "EVENTTYPE", "Modem Disconnected" );
        p.put("displayName",displayName);
        ievt.setProperties(p);
        ievt.setSeverity( severity );
        ievt.setSource( source );
        ievt.setText( message );
        ievt.setTime(System.currentTimeMillis() );

        try{
            OpManagerLogger.printLog( 4, "eApi "+eApi+" ievt "+ievt );
            eApi.addEvent(ievt);
        }catch(Exception k){
            System.out.println("Exception while adding event object");
            k.printStackTrace();
            // Rethrown after logging so that alert() skips the email when the event could not be
            // stored.
            throw k;
        }

    }

   /**
    * Builds an SmtpMailer from the mail server properties and sends the message as the body, with
    * the subject taken from a resource key.
    */
   private static void sendEmail(Properties p, String message) throws Exception {

        String ToEmail = (String) p.getProperty("emailid");
      Properties rebrandProps = RebrandingUtil.getInstance().getRebrandProps();
        // Splits only on commas and does not trim, so "a@x,b@y" gives two recipients and "a@x,
        // b@y" keeps a leading space on the second.
        StringTokenizer toEmailIds = new StringTokenizer(ToEmail, ",");
        int numberOfToIds = toEmailIds.countTokens();
        String[] toIds = new String[numberOfToIds];

        for (int i = 0; i < numberOfToIds; i++) {
            toIds[i] = toEmailIds.nextToken();
        }

        String muser = (String) p.getProperty("mailusername");
        String mauth = (String) p.getProperty("requiresauth");
        String mpass = (String) p.getProperty("mailpassword");
        String mport = (String) p.getProperty("mailserverport");
        String fromid = (String) p.getProperty("fromemailid");
        // fall back to the rebranded notification address when no sender is configured
        if(fromid == null || fromid.trim().equals("")){
            fromid = rebrandProps.getProperty("notificationMailId");
        }

        String sname = (String) p.getProperty("mailservername");
        boolean isSecureMode = false;
        String secureMode = (String) p.getProperty("securemode");
        // Boolean.valueOf yields true only for "true" in any case; null or any other text gives
        // false.
        isSecureMode = Boolean.valueOf(secureMode).booleanValue();

        SmtpMailer mailer = null;

        try {
            // Credentials are passed only when a non-empty user name is set; otherwise user and
            // password go in as null and the mail is sent without login.
            if (muser != null && !muser.equals("")) {
                mailer = new SmtpMailer(
                        sname,
                        fromid,
                        toIds,
                        NmsUtil.GetString("webclient.admin.modemconnection"),
                        null,
                        muser,
                        mpass,
                        mport,
                        isSecureMode);

            } else {
                mailer = new SmtpMailer(
                        sname,
                        fromid,
                        toIds,
                        NmsUtil.GetString("webclient.admin.modemconnection"),
                        null,
                        null,
                        null,
                        mport,
                        isSecureMode);
            }
           mailer.sendMessage(message);
        } catch (Exception exp1) {
            exp1.printStackTrace();
            // Rethrown so that alert() reports the mail failure through its own catch.
            throw exp1;
        }
    }

}
