/*
 * Sends an alert as a chat message through SlackTPIHandler as a notification-profile action.
 * setProperties fills in the subject, message, receiver and receiver type from the profile's
 * configuration. actionTrigger records the profile ID and calls runAction, which fills alert
 * variables into the subject and message, picks a colour from the severity, and sends. Failures
 * are not thrown. They go to the notification log, the alert notes and addErrorLog.
 */
package com.adventnet.me.opmanager.server.eventdb;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.SlackTPIHandler;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.me.opmanager.server.FilterAction;
import com.me.opmanager.server.util.OpmVariables;

import java.util.Enumeration;
import java.util.Properties;

public class ChatFilter extends FilterAction {

    private String message = "";
	private String subject="";
    private String channel = "";
    private String receivertype ="";

   public void actionTrigger(Alert alert, String profileID) throws Exception
   {
     this.profileID = profileID;
     runAction(alert);
   }

    /**
     * Keys "type" and "name" match exactly, and the rest match case-insensitively. The receiver ID
     * is stored as the channel, and unknown keys are ignored. Every value is cast to String.
     */
    public void setProperties(Properties p) {
        Enumeration e = p.propertyNames();

        while (e.hasMoreElements()) {

            String nam = (String) e.nextElement();
            String val = (String) p.get(nam);

            if (nam.equals("type")) {
                name = val;
            } else if (nam.equals("name")) {
                profileName = val;
            } else if(nam.equalsIgnoreCase("message")){ // No I18N
                message = val;
            }
			else if(nam.equalsIgnoreCase("subject")){ // No I18N
                subject = val;
            }
            else if(nam.equalsIgnoreCase("receiverid")){ // No I18N
                channel = val;
            } else if(nam.equalsIgnoreCase("receivertype")){
                receivertype = val;
            }
        }
    }

    /**
     * Always returns null. Success or failure is reported only through the logs and, on failure,
     * through the alert.
     */
    public Alert runAction(Alert alert) {
        String entity = "";
        String errMsg="";
        LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
        try {
        isErrorLogged = false;
        String color = "";
        Properties alertProps = alert.getProperties();
        int severity = alert.getSeverity();
        // Severities 1 to 7 each map to a hex colour string, and 6 and 7 share the same one. Any
        // other severity sends an empty colour.
        switch (severity) {
            case 1:
                   color = "#fa5b5a";
                   break;
            case 2:
                   color = "#faad5a";
                   break;
            case 3:
                   color = "#e8de65";
                   break;
            case 4:
                   color = "#ac4cab";
                   break;
            case 5:
                   color = "#46bb7d";
                   break;
            case 6:
                   color = "#7f7f7f";
                   break;
            case 7:
                   color = "#7f7f7f";
                   break;      
            }
        // Placeholders in the configured subject and message are filled from the alert's own
        // properties. The stored templates are left unchanged for later alerts.
        OpmVariables opmVar = new OpmVariables(alertProps);
		String subj = opmVar.replaceOpmVariables(subject);
		String msg = opmVar.replaceOpmVariables(message);
        entity = (String)alertProps.get("entity");
        String responseString = SlackTPIHandler.getInstance().sendSlackMessage(subj, msg, entity, channel, color, receivertype);
        notificationLogs.log("Chat action executed successfully :: Entity " +entity+ " Response " +responseString, 3);
        }
		catch(TPIException te){
			String errorMsg = " Exception occurred while executing chat action :: Error Message : " +te.getMessage()+": ErrorCode= "+te.getErrorCode();
			 // The note reads "...ErrorCode= N" or, when an identifier is present, "...ErrorCode=
			 // N - id".
			 if(te.getErrorIdentifier() != null){
                errorMsg = errorMsg+" - " +te.getErrorIdentifier();
             }
			notificationLogs.log("Exception occurred while executing chat action :: " +te.getErrorCode()+ " Error Message " +te.getMessage()+" Entity " +entity, 1);
            alert.setNotes(errorMsg);
            addErrorLog(alert, errorMsg);
		}
        catch (Exception e) {
            // Any other failure, such as a missing or non-String entity property, is recorded the
            // same way but with only the message and entity.
            errMsg = "Exception occurred while executing chat action :: Error Message " + e.getMessage()+ " Entity :"+entity;
            e.printStackTrace();
            notificationLogs.log(errMsg, 1);
            alert.setNotes(errMsg);
            addErrorLog(alert, errMsg);
        } 
        return null;
    }
}
