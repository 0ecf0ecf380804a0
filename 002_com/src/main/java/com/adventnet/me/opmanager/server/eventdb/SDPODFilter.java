/*
 * Raises a ticket from an alert through SDPODTPIHandler as a notification-profile action.
 * setProperties stores the ticket category, priority, technician, site, subject, message and
 * product name. getProperties returns the ticket fields as Properties, which runAction extends
 * with the alert's entity, time, source and the variable-filled subject and message. The request
 * is sent only when the product name is exactly "OnDemand". Errors are written to the notification
 * log, the alert notes and addErrorLog rather than thrown.
 */
package com.adventnet.me.opmanager.server.eventdb;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPODTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODRequest;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.me.opmanager.server.FilterAction;
import com.me.opmanager.server.util.OpmVariables;

import java.util.Enumeration;
import java.util.Properties;

public class SDPODFilter
        extends FilterAction {
	
  /**
   * Each setting stays an empty string until setProperties sees its key. This keeps getProperties
   * from putting a null value, which Properties rejects.
   */
  private String ticketCategory ="",ticketPriority = "",ticketTechnician = "",ticketSubCategory ="";
  private String ticketItem = "",ticketGroup = "",ticketUrgency ="",ticketImpact = "";
  private String siteName = "", message = "", subject = "",productName ="";

    public void actionTrigger(Alert alert,String profileID) throws Exception
    {
	this.profileID = profileID;
	runAction(alert);
    }

    /**
     * Most keys match exactly, but ticketSubCategory and productName match case-insensitively, and
     * unknown keys are ignored. Any failure, including a non-String value, is rethrown as a
     * RuntimeException.
     */
    public void setProperties(Properties p){
        try{
            Enumeration e = p.propertyNames();

            while (e.hasMoreElements()) {
                String nam = (String) e.nextElement();
                String val = (String) p.get(nam);

                if (nam.equals("ticketCategory")) {
                    ticketCategory = val;
                }
                else if (nam.equals("ticketPriority")) {
                    ticketPriority = val;
                }
                else if (nam.equals("ticketTechnician")) { // No I18N
                    ticketTechnician = val;
                }
                else if (nam.equalsIgnoreCase("ticketSubCategory")) { // No I18N
                    ticketSubCategory = val;
                }
                else if(nam.equals("ticketItem")){ // No I18N
                    ticketItem = val;
                }
                else if(nam.equals("ticketGroup")){ // No I18N
                    ticketGroup = val;
                }
                else if(nam.equals("ticketUrgency")){ // No I18N
                    ticketUrgency = val;
                }
                else if(nam.equals("ticketImpact")){ // No I18N
                    ticketImpact = val;
                }
                else if(nam.equals("ticketSite")){ // No I18N
                    siteName = val;
                }            
                else if(nam.equals("subject")){ // No I18N                  
                    subject = val;
                }
                else if(nam.equals("message")){ // No I18N                      
                    message = val;
                }
                else if(nam.equals("ticketCloseNotes")){ // No I18N                      
                    message = val;
                }
                else if(nam.equalsIgnoreCase("productName")){
                    productName = val;
                }
            }            
        }
        catch(Exception ex){
            ex.printStackTrace();
            throw new RuntimeException("Exception occured while trying to set Properties in Log a Ticket Class",ex);
        }
    }
    /**
     * The site is emitted under "siteName", although it is read from "ticketSite". Subject and
     * message are left out here, because runAction adds them only after variable substitution.
     */
    public Properties getProperties(){
	
	Properties p = new Properties();
        try{
            p.put("ticketCategory",ticketCategory); // No I18N
            p.put("ticketPriority",ticketPriority); // No I18N
            p.put("ticketSubCategory",ticketSubCategory); // No I18N
            p.put("ticketItem",ticketItem); // No I18N
            p.put("ticketGroup",ticketGroup); // No I18N
            p.put("ticketTechnician",ticketTechnician); // No I18N
	        p.put("productName",productName); // No I18N
            p.put("ticketUrgency",ticketUrgency); // No I18N
            p.put("ticketImpact",ticketImpact); // No I18N
            p.put("siteName",siteName); // No I18N
	        p.put("productName",productName); // No I18N
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
	    return p;
    }


    public Alert runAction(Alert alert)
    {   
     LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
        try {
            Properties prop = alert.getProperties();
            OpmVariables opmVar = new OpmVariables(prop);
                        String subj = opmVar.replaceOpmVariables(subject);
                        String msg = opmVar.replaceOpmVariables(message);
			String sev = prop.getProperty("stringseverity");
			Properties postProps = getProperties();
			// Properties rejects null values, so a missing entity, createTime or source makes the
			// put throw. The generic catch below then records the failure.
			String entity = prop.getProperty("entity");
			postProps.put("entity", entity);
			String time = prop.getProperty("createTime");
                        String source = prop.getProperty("source");
			postProps.put("createTime", time);
			postProps.put("title", subj);
                        postProps.put("ticketDescription",msg);
        		postProps.put("source", source);
        		// The match is case-sensitive. For any other product name nothing is sent and
        		// nothing is logged.
        		if(productName.equals("OnDemand")){
				// An existing request ID is looked up from the entity and creation time. It is
				// passed to sendRequest together with the severity text and the assembled fields.
				String woID = SDPODTPIHandler.getInstance().getWOID(entity, time);
				SDPODRequest request = SDPODTPIHandler.getInstance().sendRequest(sev, postProps, woID, false);
				notificationLogs.log("SDPOnDemand action executed successfully :: Entity " +entity+ " Request ID "+request.getId(), 3);
			}
        }
		catch(TPIException ex){
				String errorMsg = "Exception occurred while executing SDPOD Action :: Error Message "+ex.getMessage()+ " : Error Code : "+ex.getErrorCode();
               	notificationLogs.log(errorMsg,3);
                alert.setNotes(errorMsg);
				ex.printStackTrace();
                addErrorLog(alert,errorMsg);
		}
        catch (Exception e) {
            String errorMsg = "Exception occurred while executing SDPOD Action :: Error Message "+e.getMessage();
			e.printStackTrace();
            notificationLogs.log(errorMsg,3);
            alert.setNotes(errorMsg);
            addErrorLog(alert,errorMsg);
        }
	    // Returns the same alert, with its notes set when sending failed.
	    return alert;
    }
}
