/*
 * Filter action that turns an event or alert into text and sends it as Twitter direct messages to
 * every account linked to one configured user. The event runAction expands the message template
 * and sends it. The alert runAction also fills in device custom fields and, for interface alarms,
 * appends details of each matching interface. Both hand off to sendTweetNotify, which resolves the
 * user's recipient ids, cuts the text into 140-character pieces and passes each piece for each
 * recipient to SendDirectMessage. getProperties and setProperties carry the name, template and
 * user between the stored configuration and the instance.
 */
package com.adventnet.me.opmanager.server.eventdb;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.ReadDirectMessageThread;
import com.adventnet.me.opmanager.server.util.OpManagerTwitterUtil;
import com.adventnet.me.opmanager.urlmonitor.UrlDataHandler;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.me.opmanager.server.FilterAction;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class SendTweet extends FilterAction {
	/**
	 * Message template, set through setProperties under the key message; parseStr expands its
	 * tokens against the event or alert.
	 */
	private String message = "";
	/**
	 * Target user, set under the key user; it may take the form name\domain, which sendTweetNotify
	 * splits at the last backslash.
	 */
	private String opmUser = "";
	/**
	 * Fetched again on every alert runAction, before any interface lookups.
	 */
	private TopoAPI topoAPI = null;
	 private LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
	 Vector varbinds=new Vector();

	public Event runAction(Event evt) {
		try {
			String to = this.opmUser;
			String text = this.parseStr(this.message, evt, true);
			sendTweetNotify(to,text);
		} catch (Exception ex) {
			notificationLogs.log(NmsUtil
					.GetString("Exception occured while executing Send Email action. Please verify the settings for the same:")
					+ ex, 1);
			ex.printStackTrace();
		}
		return evt;
	}
	 /**
	  * Resolves the user id, then the recipients, then sends the text. For a name with a
	  * backslash, the part before the last backslash is looked up with the part after it as
	  * domain. If there is no backslash, or that lookup gives -1, the whole string is looked up
	  * with the domain "NULL".
	  */
	 private void sendTweetNotify(String user,String message) throws Exception{
		 

			UserConfigAPI userConfigAPI =(UserConfigAPI) NmsUtil.getAPI("UserConfigAPI");
		   long userId=-1;
		   int atSymb=user.lastIndexOf("\\"); 
		   if(atSymb !=-1)
		   {
		   String uName=user.substring(0, atSymb)+"";
		   String domainName= user.substring(atSymb+1, user.length())+""; 
		   userId=userConfigAPI.getUserIdForUserName(uName,domainName);
		   }
		   if(userId==-1)
		   {
			   userId=userConfigAPI.getUserIdForUserName(user, "NULL");
		   }
		   String recipientString = com.adventnet.me.opmanager.server.util.OpManagerTwitterUtil.getInstance().getTwitterIdsForUserName(userId);
		   // Recipient ids come back comma separated; a string with no comma gives a single
		   // recipient.
		   String[] recipients = recipientString.split(",");

		   // Long text is sent in chunks of 140 characters
		   int length = message.length();
	
			// Example: 300 characters send 0–139, then 140–279, leaving 20 for the final loop, so
			// each recipient gets three pieces. With exactly 280 the loop consumes everything and
			// the final loop sends an empty string.
			while (length >= 140) {
				for (int i = 0; i < recipients.length; i++) {
					SendDirectMessage(recipients[i],
							message.substring(0, 140));
				}
				message = message.substring(140, length);
				length = message.length();
			}

		for (int i = 0; i < recipients.length; i++) {
			SendDirectMessage(recipients[i], message.substring(0, length));
		}

	}
		 /**
		  * Sends one piece to one recipient through UrlDataHandler, with method code "P", the text
		  * and recipient in the query string, a timeout of 30, and the account credentials held in
		  * static fields of ReadDirectMessageThread. Exceptions are printed and not rethrown, so a
		  * failure for one recipient does not stop the rest.
		  */
		 private void SendDirectMessage(String recipient, String message) {
		     
		     
		     try
		     {
	        Properties tweetProps=new Properties();
		     tweetProps.setProperty("url","https://twitter.com/direct_messages/new.xml");
		     tweetProps.setProperty("method","P");
		     tweetProps.setProperty("queryString","text="+message+"&user="+recipient);
		     tweetProps.setProperty("timeout","30");
		     tweetProps.setProperty("userName",ReadDirectMessageThread.twitterUserName);
		     tweetProps.setProperty("password", ReadDirectMessageThread.twitterPassword);
		     UrlDataHandler.getInstance().checkUrlData(tweetProps);
		      }
			catch(Exception e)
			{
			    System.err.println("Unable to Send the Twitter Direct Message Notification :"+e.getMessage());
			    e.printStackTrace();
			}
		 }
	/**
	 * Uses the same keys that setProperties reads, so the two round-trip; name is the inherited
	 * field.
	 */
	public Properties getProperties() {
		Properties p = new Properties();
		p.put("name", this.name);
		p.put("message", this.message);
		p.put("user", this.opmUser);
		return p;
	}

	/**
	 * Unknown keys are ignored, and a key that is absent leaves the current value in place.
	 */
	public void setProperties(Properties p) {
		Enumeration e = p.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = (String) p.get(key);
			try {
				if (key.equals("name")) {
					this.name = value;
				} else if (key.equals("message")) {
					this.message = value;
				} else if (key.equals("user")) {
					this.opmUser = value;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	   /**
	    * For the alarm code testCode the raw template is sent unexpanded. Otherwise device custom
	    * fields replace $CustomField(...) tokens before parseStr runs. For codes starting with
	    * IF-, each SNMP interface of the source whose ifIndex matches a token gets its details
	    * appended. The alert id is then prefixed and the text sent.
	    */
	   public Alert runAction(Alert alt)
	    {
		   try{
			   String text = new String();
			   Properties alertProps = alt.getProperties();
		        NmsLogMgr.NOTIFICATION.log("alertProps "+alertProps, 4);
			   String alarmCode = (String) alertProps.get("ALARMCODE");
			   String deviceName = alertProps.getProperty("source");
		        NmsLogMgr.NOTIFICATION.log("alertProps "+alertProps, 4);
		     topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		      Vector interfaceNames = new Vector();
		    	  // A null alarm code becomes empty, so the string tests below cannot throw.
		    	  if(alarmCode == null) alarmCode = "";
			  Properties cfProps = null;
		    	  if(alarmCode.equalsIgnoreCase("testCode")){
		    		  text = message;
		    	  } else {
		    		  // Device custom fields, looked up by source name with type 1; a null result
		    		  // skips token replacement.
		    		  cfProps = customFieldReplacement(deviceName , new Integer(1),"CustomFieldsForDevices");  
		    		  NmsLogMgr.NOTIFICATION.log("cfProps "+cfProps, 4);
		    		  if(message.indexOf("$CustomField(")>=0 && cfProps!=null){
		    			  NmsLogMgr.NOTIFICATION.log("Inside SendSMS-runAction CF is there in mail-content",4);
		    			  text = replaceCustomFieldTokens(message,cfProps);
		    			  text = parseStr(text, alt);    			
		    		  }
		    		  else{
		    			  text = parseStr(message, alt);
		    		  }
		    		  NmsLogMgr.NOTIFICATION.log("s = "+text,4);
		    	  if(alarmCode == null) alarmCode = "";
		    	  NmsLogMgr.NOTIFICATION.log("Alarmcode = "+alarmCode,4);
		    	  if(alarmCode.startsWith("IF-")){
		    		  ArrayList interfacesDown = new ArrayList();
		     		// The code is split on underscores; each token is later compared as an exact
		     		// string with the decimal ifIndex.
		     		StringTokenizer ifIndexTokens=new StringTokenizer(alarmCode, "_");
		     		NmsLogMgr.NOTIFICATION.log("ifIndexTokens = "+ifIndexTokens,4);
		     		while(ifIndexTokens.hasMoreElements()){
		     			interfacesDown.add(ifIndexTokens.nextToken());
		    		  }
		     		interfaceNames = topoAPI.getInterfacesOfNode(deviceName);
		     		for(Enumeration enu = interfaceNames.elements();enu.hasMoreElements();) {
			    		  String interfaceName = (String)enu.nextElement();
			    		  NmsLogMgr.NOTIFICATION.log("InterfaceName "+interfaceName,4);
			    		  ManagedObject mobj = topoAPI.getByName(interfaceName);
			    		  // Objects that are not SNMP interfaces have no ifIndex and are skipped.
			    		  if (!(mobj instanceof SnmpInterface))  continue;
			    		  SnmpInterface snmpInf = (SnmpInterface)mobj;
					  String ifIndex = snmpInf.getIfIndex()+"";
		   		  if (interfacesDown.contains(ifIndex)) {
					     String displayName = mobj.getDisplayName();
		   				  // Interface custom fields use type 2; each matching interface with
		   				  // fields appends its own block to the text.
		   				  cfProps = customFieldReplacement(interfaceName , new Integer(2),"CustomFieldsForInterfaces");
		   				  if (cfProps != null) {
		   				      String interfaceDesc = snmpInf.getIfDescr();
		   				      text = appendCFs(text, cfProps, displayName, interfaceDesc, "Interface");
		   					  NmsLogMgr.NOTIFICATION.log("s = "+text,4);
		   				  }	
					  }
			    	  }
		    	  	}
		     	  }
		    	  NmsLogMgr.NOTIFICATION.log("Inside Twitter Send Direct Message-runAction the FINAL message is>>"+text,4);
		    	  // The recipient setting may itself contain tokens, which are expanded against
		    	  // the alert.
		    	  String to = parseStr(this.opmUser, alt);
			  // The id is prefixed after all expansion, so it counts toward the 140-character
			  // chunking.
			  text="AlertId :"+alt.getId()+" "+text;
			  sendTweetNotify(to,text);
			  notificationLogs.log(NmsUtil.GetString("Twitter Direct Message Sent successfully"), 3);   
		    } 
		    catch (IOException ie) {
		    	notificationLogs.log(NmsUtil.GetString("IOException occured while Sending Twitter notification:")+ ie, 3);
		    	ie.printStackTrace();
		    	Properties alertProps = alt.getProperties();
				String alarmCode = (String) alertProps.get("ALARMCODE");
				if("testCode".equalsIgnoreCase(alarmCode)) {
					String note = "IOException occured while Sending Twitter Notification";
					alt.setNotes(note);
				} 		
	    } 		    
		    catch (Exception ex) {
		        notificationLogs.log(NmsUtil.GetString("Exception occured while executing Send Email action. Please verify the settings for the same:")+ex, 1);
		        ex.printStackTrace();
		        Properties alertProps = alt.getProperties();
		        String alarmCode = (String) alertProps.get("ALARMCODE");
		        if("testCode".equalsIgnoreCase(alarmCode)) 
		        	alt.setNotes(NmsUtil.GetString("webclient.admin.profiledetails.twitter.testAction.failed"));		     
		    }
		    return alt;
	}
	   /**
	    * Replaces each $CustomField(name) with the property for name, or removes the token when
	    * the property is missing. Example: "Rack $CustomField(Loc) ok" with Loc=B2 becomes "Rack
	    * B2 ok". Null or blank input returns an empty string. A token with no closing parenthesis
	    * returns the message as it stands at that point.
	    */
	   private String replaceCustomFieldTokens(String cmessage,Properties p) {
		   
		   if(cmessage == null || cmessage.trim().equals("")) return "";
		   else{
			   NmsLogMgr.NOTIFICATION.log("Inside Send Tweet-replaceCustomFieldTokens message before processing is>>"+cmessage+
		    			   " Props are>>"+p, 4);
			   int cf1 = 0;
			   while((cf1 = cmessage.indexOf("$CustomField("))>=0)
			   {
				   StringBuffer sb = new StringBuffer(cmessage);
				   int cf4 = cmessage.indexOf("$CustomField("); 
				   // The search starts just after the dollar sign, so cf2 finds the parenthesis
				   // inside the token itself.
				   int cf2 = cmessage.indexOf("(", cf4+1);
				   int cf3 = cmessage.indexOf(")", cf2+1);
				   if(cf2 < 0 || cf3 < 0) { 
					   return cmessage;
				   } 
				   String fieldName = cmessage.substring(cf2+1, cf3);
				   String fieldValue = new String();
				   if(fieldName.trim() != null && fieldName.trim() != " ") 
				   {
					   fieldValue = (String) p.getProperty(fieldName);
					   if(fieldValue != null) 		    
						   sb.replace(cf4, cf3+1, fieldValue); 	    	
					   else
						   sb.replace(cf4, cf3+1, "");
				   } 	
				   // Each pass rescans from the start, so a field value that itself contains a
				   // token is expanded on a later pass.
				   cmessage = sb.toString();		    	    
			   }
		   
			   NmsLogMgr.NOTIFICATION.log("Inside Send Tweet-replaceCustomFieldTokens FINAL message after processing is>>"+cmessage, 4);
			   return cmessage;
		   }
	   }
	/**
	 * Adds a blank line, then, for Interface or Port, a localized description line and name line.
	 * Then one fieldName:value line is added per custom field, in the Properties key order, which
	 * the Hashtable underneath does not fix. Any other type value adds only the field lines.
	 */
	private String appendCFs(String msg, Properties cfProps, String displayName, String description, String type) {
		NmsLogMgr.NOTIFICATION.log("Inside appendcfs",4);
		msg = msg+"\n\n";
		NmsLogMgr.NOTIFICATION.log("Message in appendcfs is "+msg,4);
                StringBuffer newMessage = new StringBuffer(msg);
                if (type.equals("Interface")) {
     				newMessage.append(NmsUtil.GetString("webclient.devices.customfields.interfacedescription")).append(description).append("\n");
    			        newMessage.append(NmsUtil.GetString("webclient.devices.customfields.interfacename")).append(displayName).append("\n");
                } else if (type.equals("Port")) {
     				newMessage.append(NmsUtil.GetString("webclient.devices.customfields.portdescription")).append(description).append("\n");
    			        newMessage.append(NmsUtil.GetString("webclient.devices.customfields.portname")).append(displayName).append("\n");
                }
                for (Enumeration e = cfProps.keys(); e.hasMoreElements();) {
                	String fieldName = ((String) e.nextElement());
                	String fieldValue = (String) cfProps.getProperty(fieldName);
                	newMessage.append(fieldName).append(":").append(fieldValue).append("\n");
                }
        	return newMessage.toString(); 
	}
}
