/*
 * Drives SMS notification for the server: a lazily created singleton starts the SMSManagerRunnable
 * worker thread when first built, chooses the active gateway from the SMS configuration, and
 * routes each recipient either to that worker or, for a serial modem, to a row queued in the
 * SMSServer_OUT table. Modem settings live in the SMSSettings table, and getSMSSettings flattens
 * them into a seven-slot Vector whose order OPMSMSServer relies on. startSMSServer builds an
 * OPMSMSServer from that Vector and keeps it in a static field. The web settings handler saves new
 * settings, stops the running service and starts a fresh one, while the connection checks look up
 * the smslib gateway registered as modem1.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.sms.SMSManagerRunnable;
import com.adventnet.me.opmanager.server.sms.SMSUtility;
import com.adventnet.me.opmanager.server.util.ModemEvent;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.smslib.AGateway;
import org.smslib.IOutboundMessageNotification;
import org.smslib.OutboundMessage;
import org.smslib.Service;
import org.smslib.modem.SerialModemGateway;
import org.smslib.modem.athandler.ATHandler;

/**
 * OPMSMSManager Manages SMS Notifications via Local GSM Modem Device Connected to OpManager Box.
 *
 */
public class OPMSMSManager
{
	/**
	 * Notification log used when serial modem sends are skipped and when the modem status lookup
	 * fails.
	 */
	private LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
	private static OPMSMSManager opmSMS = null;
	/**
	 * Server built by the latest successful startSMSServer call; StopService stops its database
	 * interface and clears it.
	 */
	private static OPMSMSServer smsServer = null;

	/**
	 * Returns the single OPMSMSManager instance, creating it on first use.
	 */
	public static synchronized OPMSMSManager getInstance()
	{
		// Synchronized, so two first callers cannot both construct the manager and start two
		// worker threads.
		if(opmSMS == null)
		{
			opmSMS = new OPMSMSManager();
		}
		return opmSMS;
	}

	private OPMSMSManager()
	{
		// Each construction starts the SMSManagerRunnable worker that sendSMS hands non-modem
		// messages to; the singleton guard keeps this to one start.
		new Thread(SMSManagerRunnable.getInstance()).start();
	}

	/**
	 * Starts the OPMSMSServer with the modem settings stored in the SMSSettings table.
	 */
	public void startSMSServer()
	{
		try
		{
			Properties smsSettings = APIDBUtil.getInstance().getSMSSettings();
			// Missing or empty settings skip this check and fall through; getSMSSettings then
			// returns an empty Vector and nothing starts.
			if(smsSettings != null && !smsSettings.isEmpty())
			{
				String comPort = (String)smsSettings.get("BAUDRATE");
				String modemName = (String)smsSettings.get("MANUFACTURER");
	
				// A null or "0" BAUDRATE or MANUFACTURER counts as unconfigured: a critical
				// OpManager_SMS event is raised and no server is started.
				if(comPort == null || modemName == null || comPort.equals("0") || modemName.equals("0"))
				{
					Integer severity = OpmCommonUtil.Severity.CRITICAL.getSeverity();
					String message = NmsUtil.GetString("webclient.smssettings.misconfigure.message");
					OpManagerServerUtil.generateEvent("OpManager", severity.intValue(), "OpManager_SMS", "SMS", message, "OpManager_SMS", "OpManager_SMS");
					return;
				}
			}
			Vector v = this.getSMSSettings();
			if(!v.isEmpty())
			{
				OPMSMSServer smsserver_new = new OPMSMSServer(v);
				// configStatus is true only when the OPMSMSServer constructor loaded its
				// configuration and started its database interface and the smslib Service; only
				// then is its run started on a new thread and the instance kept for StopService.
				if(smsserver_new.configStatus)
				{
					Thread thread = new Thread(smsserver_new, "OPMSMSServer Configuration Thread");
					thread.start();
					smsServer = smsserver_new;
				}
				else
				{
					smsserver_new = null;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * sendSMS to the Corresponding Recipient Number(s)
	 * 
	 * @param to comma separated recipients
	 * 
	 * @param text
	 * 
	 * @param profileID
	 */
  	public boolean sendSMS(String to, String text, String profileID)  
	{  	
  	    String gateway = getInstance().getDefaultGateway();
  	    // Recipients are split on commas and trimmed, e.g. "123, 456" gives "123" and "456"; an
  	    // empty string yields no tokens, and the method returns true.
  	    StringTokenizer toToken = new StringTokenizer(to, ",");
  	    boolean sent = true;
  	    while (toToken.hasMoreTokens()) {
  	        String recipient = toToken.nextToken().trim();
  	        // Supported built-in gateways, Custom and SMPP get one property set per recipient
  	        // handed to the SMSManagerRunnable worker; a null profileID is sent as an empty
  	        // string.
  	        if(SMSUtility.getInstance().isGatewaySupported(gateway) || "Custom".equalsIgnoreCase(gateway) || "SMPP".equalsIgnoreCase(gateway)) {
  	            Properties smsProps = new Properties();
  	            smsProps.setProperty("recipient", recipient);
  	            smsProps.setProperty("message", text);
  	            smsProps.setProperty("profileId", profileID == null ? "" : profileID);
  	            smsProps.setProperty("gatewayType", gateway);
  	            smsProps.setProperty("isWorkFlowSMS", "false");
  	            smsProps.setProperty("isAlarmEscalationSMS", "false");
  	            // Because of the short-circuit &&, once any recipient fails, sent stays false and
  	            // later recipients are no longer dispatched; any gateway outside these branches
  	            // marks the call as failed.
  	            sent = sent && SMSManagerRunnable.getInstance().notify(smsProps);
  	        } else if("SerialModem".equalsIgnoreCase(gateway)) {
  	            sent = sent && getInstance().sendSMSNotification(recipient,text);
  	        } else {
  	            sent = false;
  	        }
  	    }
		return sent;
	}
	
	/**
	 * Gets the Mobile Number configured in the system settings.
	 * 
	 * @return String   Mobile Number
	 */
    public String getSMSMobileNo()
    {
    	String mobileNo=null;
    	try
    	{
    		// Returns null if the system settings have no MobileNumber entry or the lookup throws.
    		Map iSysMap = OpManagerServerUtil.getSystemSettings();
    		mobileNo=(String) iSysMap.get("MobileNumber");
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
		return mobileNo;
    }
    
    /**
     * Picks one gateway by fixed precedence: the first built-in gateway whose flag is "true", in
     * the order SMSUtility lists them, then OPMApp, SerialModem, Custom and SMPP; with none
     * enabled it returns an empty string. For example, with both a built-in flag and serialmodem
     * set to true, the built-in gateway wins.
     */
    public String getDefaultGateway() {
        try {
        	
        	Properties prop = SMSUtility.getInstance().getSMSSettingsConfigurations();
        	List<String> inBuiltSMSGateways = SMSUtility.getInstance().getInBuiltSMSGateways();
        	for(String inBuiltSMSGateway : inBuiltSMSGateways) {
        		if(prop.getProperty(inBuiltSMSGateway, "false").equalsIgnoreCase("true")) {
        			return  inBuiltSMSGateway;
        		} 
        	}
            // These two keys have no default: if OPMApp is absent, or it is not "true" and
            // serialmodem is absent, equalsIgnoreCase throws and the catch returns an empty
            // string.
            String modem = prop.getProperty("serialmodem");
            String opmapp = prop.getProperty("OPMApp");
            if(opmapp.equalsIgnoreCase("true")) {
                return "OPMApp";
           } else if (modem.equalsIgnoreCase("true")) {
                return "SerialModem";
            } else if (prop.getProperty("custom", "false").equalsIgnoreCase("true")) {
                return "Custom";
            } else if (prop.getProperty("smpp", "false").equalsIgnoreCase("true")){
                return  "SMPP";
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    
    /**
     * Reports whether the AT handler of the modem1 gateway, which OPMSMSServer registers, is
     * alive; false when no such gateway exists or the lookup throws.
     */
    public boolean checkService()
	{
		boolean isAlive = false;
		try
		{
		
			SerialModemGateway modemGW = (SerialModemGateway)Service.getInstance().getGateway("modem1");
			if(modemGW != null)
			{
				ATHandler ah = (ATHandler)modemGW.getATHandler(); 	
				isAlive = ah.isAlive();
			}		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return isAlive;	
	}
    /**
	 * Pass ModemEvent if the Serial Modem Connection is Not Connected.
	 */    
	public void modemConnectivityCheck()
	{
		try
		{
			Vector v = getSMSSettings();
			if(!v.isEmpty())
			{
				String serialport 		= (String)v.get(0);
				SerialModemGateway modemGW = (SerialModemGateway)Service.getInstance().getGateway("modem1");
				if(modemGW != null)
				{
					ATHandler ah = (ATHandler)modemGW.getATHandler(); 	
					// An alert is raised only when the gateway exists, its AT handler is not alive
					// and a non-empty serial port is stored.
					if(!ah.isAlive() && !serialport.equals(""))
					{
				 		String sourceEntity = "OpManager_SMS";
				 		ModemEvent.alert(sourceEntity);
					}
				}
		   	}
	    }
	 	catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Queue the SMS in the SMSServer_OUT table for sending via the Serial Modem.
	 */
	public boolean sendSMSNotification(String recipient, String text)  
	 {  	
		
	 	 try{
	 		// Without stored SMSSettings rows the message is not queued; an exception from this
	 		// check is ignored and queuing goes ahead.
	 		if(getSMSDO().isEmpty())
			{
				notificationLogs.log(NmsUtil.GetString("Skipping SMS notification via Serial Modem. Since No Settings has been configured."),3);
				return false;
			}
	 	}catch(Exception e){}
	    boolean result = true;
	    ArrayList msgList = new ArrayList();
		
		int len = text.length();
		// Text is cut to 255 characters, e.g. a 300-character alert keeps its first 255; text must
		// not be null.
		if(len > 255){
		text = text.substring(0,255);
		len = 255;
		}
		// The list only ever holds this one message, so each call inserts exactly one row.
		msgList.add(text);
	    int i=0;
	    try{
	    	for(;i<msgList.size(); i++)
	    	{
	    		DataObject smsSettingsDO = DataAccess.constructDataObject();
				// Each message becomes a new SMSServer_OUT row with status "U", gateway "*" and
				// the current time as creation date; a failing insert makes the method return
				// false.
				Row smsSettingsRow = new Row("SMSServer_OUT");
				smsSettingsRow.set("TYPE", "O");
				smsSettingsRow.set("RECIPIENT", recipient);
				smsSettingsRow.set("TEXT", (String)msgList.get(i));
				smsSettingsRow.set("WAP_URL", "-");
				smsSettingsRow.set("WAP_EXPIRY_DATE", null);
				smsSettingsRow.set("WAP_SIGNAL",null);
				smsSettingsRow.set("CREATE_DATE", new Timestamp(System.currentTimeMillis()));
				smsSettingsRow.set("ORIGINATOR", "OPM");
				smsSettingsRow.set("ENCODING", "U");
				smsSettingsRow.set("STATUS_REPORT", 0);
				smsSettingsRow.set("FLASH_SMS", 0);
				smsSettingsRow.set("SRC_PORT", -1);
				smsSettingsRow.set("DST_PORT", -1);
				smsSettingsRow.set("SENT_DATE", null);
				smsSettingsRow.set("REF_NO", null);
				smsSettingsRow.set("PRIORITY", 0);
				smsSettingsRow.set("STATUS", "U");
				smsSettingsRow.set("ERRORS", 0);
				smsSettingsRow.set("GATEWAY_ID", "*");
				smsSettingsDO.addRow(smsSettingsRow);
				DataAccess.add(smsSettingsDO);
	    	}
	    }
	    catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Get Modem Details and Set Parameters in Request
	 */
	public String getModemDetails(HttpServletRequest request)
	{
		try 
		{
			String p = null;
			Vector settings = getSMSSettings();
			// First-time setup: with no stored settings, settings are saved only when the form was
			// submitted with OK; model, protocol and PIN are always the fixed values "Portable
			// Router", "PDU" and "0000".
			if (settings.isEmpty() && request.getParameter("OK")!=null) 
			{

				Vector newSettings = new Vector();
				String portno = request.getParameter("portno");
				portno = portno.toUpperCase(); //to ensure that the text is in upper case
				newSettings.add(portno);
				String mobileNo = request.getParameter("mobileno");
				newSettings.add(mobileNo);
				String baudrate = request.getParameter("baudrate");
				newSettings.add(baudrate);
				String manufacturer = request.getParameter("manufacturer");
				newSettings.add(manufacturer);
				String model = "Portable Router";
				newSettings.add(model);
				String protocol = "PDU";
				newSettings.add(protocol);
				String pin = "0000";
				newSettings.add(pin);
	
				// Settings are saved before startSMSServer, which reads them back from the
				// database.
				modifySMSSettings(portno, mobileNo, baudrate, manufacturer , model , protocol, pin);
				request.setAttribute("portno", portno);
				request.setAttribute("mobileno", mobileNo);
				request.setAttribute("baudrate", baudrate);
				request.setAttribute("manufacturer", manufacturer);
				startSMSServer();
				p=getModemStatus(request);
			} 
			else if(!settings.isEmpty())
			{ 
				
				// With stored settings, the request is first filled from the table so the page
				// shows current values; a submitted OK then replaces them.
				String serialport12 = (String)settings.get(0);
				String mobileno12 = (String)settings.get(1);
				// The stored baud rate is parsed as an integer; a non-numeric value throws, and
				// the outer catch skips setting modemStatus.
				int baudrate12 = Integer.valueOf((String)settings.get(2)).intValue();
				String manufacturer12 = (String)settings.get(3);
				String model12 = (String)settings.get(4);
				request.setAttribute("portno",serialport12);
				request.setAttribute("mobileno",mobileno12);
				request.setAttribute("baudrate",baudrate12);
				request.setAttribute("manufacturer",manufacturer12);
		         
				Vector updatedSettings = new Vector();
		        if(request.getParameter("OK")!=null)
				{ 
					String portno = request.getParameter("portno");
					portno = portno.toUpperCase(); //to ensure that the text is in upper case
					updatedSettings.add(portno);
					String mobileNo = request.getParameter("mobileno");
					updatedSettings.add(mobileNo);
					String baudrate = request.getParameter("baudrate");
					updatedSettings.add(baudrate);
					String manufacturer = request.getParameter("manufacturer");
					updatedSettings.add(manufacturer);
					String model = "Portable Router";
					updatedSettings.add(model);
					String protocol = "PDU";
					updatedSettings.add(protocol);
					String pin = "0000";
					updatedSettings.add(pin);
					// The running service and its modem1 gateway are stopped before the new
					// settings are saved and the server restarted, so only the gateway built from
					// the new settings is registered as modem1.
					this.StopService();
				    
					modifySMSSettings(portno, mobileNo, baudrate, manufacturer , model , protocol, pin);
					try
					{
						startSMSServer();
					}
					catch (Exception e2) 
					{
						String msg = e2.getMessage();
					}
					request.setAttribute("portno",portno);
					request.setAttribute("mobileno",mobileNo);
					request.setAttribute("baudrate",baudrate);
					request.setAttribute("manufacturer",manufacturer);
				 }//end of if
				 p=getModemStatus(request);
				
			}
			
	    	// With no stored settings and no OK, p stays null and modemStatus is set to null; the
	    	// view name returned is the same in every case.
	    	request.setAttribute("modemStatus", p);
	    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return "newsmsserver";
	}
	
	/**
	 * Shutdown/Stop the OPMSMSSErver Service.
	 *
	 * @return true if successfully stopped
	 */
	public boolean StopService()
	{
		boolean stopped = false;
		try 
		{
			// Stops the shared smslib Service, then removes modem1 and stops the kept server's
			// database interface; clearing smsServer lets the next startSMSServer store a new one.
			// Any exception leaves stopped false after whatever teardown already ran.
			Service.getInstance().stopService();
			SerialModemGateway smgw = (SerialModemGateway)Service.getInstance().getGateway("modem1");
			if(smgw!=null)
			{
				smgw.stopGateway();
				Service.getInstance().removeGateway(smgw);
			}
			if(smsServer != null){
			    smsServer.dbInterface.stop();
			    smsServer=null;
			}
			stopped = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return stopped;
	}
	/**
	 * Checks whether SMS settings have been configured.
	 *
	 * @return  "true" if the SMSSettings table has rows
	 */
	public String updateProfileSettings()
	{
		// Returns the string "true" or "false", not a boolean; a data access error also yields
		// "false".
		String isUpdated = "false";
		try
		{
			DataObject profileDO = DataAccess.get("SMSSettings",(Criteria)null);	
			if(!profileDO.isEmpty())
			{
				isUpdated = "true";
			}
	    }
		catch(DataAccessException e)
		{
			e.printStackTrace();
		}
		return isUpdated;
	}
	/**
	 * Test corresponding actions in the Notification Profile
	 */
	public String testAction(Properties prop)
	{
	String testResult = null;
		try 
		{
			// With no modem settings stored, returns a localized message naming Serial Modem
			// instead of running the profile test; any exception returns the modem-check message.
			if(getSMSDO().isEmpty()){
				notificationLogs.log(NmsUtil.GetString("Skipping SMS notification via Serial Modem. Since No Settings has been configured."),3);
				testResult = MessageFormat.format(NmsUtil.GetString("webclient.notification.smpp.empty"),"Serial Modem");
			}else{
			testResult = NotificationHandler.getInstance().testProfile(prop);
			}
		}catch(Exception exp)
		{   exp.printStackTrace();
			testResult = NmsUtil.GetString("webclient.testactions.modemproperly");
		}
		return testResult;
	}

	/**
	 * Get the Settings of the modem from the SMSSettings table.
	 *
	 * @return Vector Contains PortNo, Mobile No and BaudRate, if exists.
	 */
	private Vector getSMSSettings()
	{
		ResultSet rs=null;
		Vector vec = new Vector();
		try
		{
			// Each row adds seven entries in fixed order: port, mobile number, baud rate,
			// manufacturer, model, protocol, PIN. OPMSMSServer reads indexes 0 to 6, so with
			// several rows only the first row's values are used.
			String sql = "select *  from SMSSettings";
			rs=NmsUtil.relapi.query(sql);
			while(rs.next())
			{
				String serialport 		= (String)rs.getString("SERIALPORT");
				// A null SERIALPORT makes toUpperCase throw; the catch then returns the entries
				// gathered so far.
				serialport = serialport.toUpperCase(); //to ensure that the serial port is in uppercase letters
				String mobileno 		= (String)rs.getString("MOBILENO");
				String baudrate 		= (String)rs.getString("BAUDRATE");
				String manufacturer 	= (String)rs.getString("MANUFACTURER");
				vec.add(serialport);
				vec.add(mobileno);
				// If either baud rate or manufacturer is null, both slots become "0", keeping the
				// seven-slot layout.
				if(baudrate!=null && manufacturer!=null)
				{
					vec.add(baudrate);
					vec.add(manufacturer);
				}
				else
				{
					vec.add("0");
					vec.add("0");
				}
				// Model, protocol and PIN are fixed values here, whatever the table holds in those
				// columns.
				vec.add("Portable Router");
				vec.add("PDU");
				vec.add("0000");
			}

			}
		 catch(Exception e)
		 {
		 e.printStackTrace();
		} 
		finally
		{
			try
			{
				if(rs!=null)
					rs.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return vec;

	}

	public String getModemStatus(HttpServletRequest request) throws Exception
	{
		// Stays "Not Connected" unless modem1's AT handler is alive; on an exception the message
		// is logged and the Error attribute set, and this status is returned.
		String status = "Not Connected";
		try
		{
			SerialModemGateway modemGW = (SerialModemGateway)Service.getInstance().getGateway("modem1");
			if(modemGW != null)
			{
				ATHandler ah = (ATHandler)modemGW.getATHandler();
	
				if(ah.isAlive()) status = "Connected";
			}
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
			String errorMessage = "webclient.admin.smsserver.errormessage";
			String error = "";
			if(ex.getMessage() != null) error = ex.getMessage();
			notificationLogs.log("" +error,1);
			request.setAttribute("Error", NmsUtil.GetString(errorMessage));
		}

		return status;
	}
	private DataObject getSMSDO() throws DataAccessException
	{
  // All columns of SMSSettings; callers use the result to test whether settings exist and to find
  // the row to replace.
  SelectQueryImpl sqi = new SelectQueryImpl(new Table("SMSSettings"));
		sqi.addSelectColumn(new Column("SMSSettings","*"));
		return DataAccess.get(sqi);
	}

	/**
	 * Modify the SMSSettings.
	 *
	 */
	public void modifySMSSettings(String portno, String mobileNo, String baudrate, String manufacturer , String model , String protocol, String pin) throws DataAccessException
	{
		// Replaces the stored settings: the first existing row is deleted and committed, then the
		// new row is added, so at most one prior row is removed per call.
		DataObject smsDO = getSMSDO();
		DataObject smsSettingsDO = DataAccess.constructDataObject();
		Row smsSettingsRow = new Row("SMSSettings");
		smsSettingsRow.set("SERIALPORT", portno);
		smsSettingsRow.set("MOBILENO", mobileNo);
		smsSettingsRow.set("BAUDRATE", baudrate);
		smsSettingsRow.set("MANUFACTURER", manufacturer);
		smsSettingsRow.set("MODEL", model);
		smsSettingsRow.set("PROTOCOL", protocol);
		smsSettingsRow.set("PIN", pin);
		if(!smsDO.isEmpty())
		{
			Row row = smsDO.getFirstRow("SMSSettings");
			smsDO.deleteRow(row);
			DataAccess.update(smsDO);
		}
		smsSettingsDO.addRow(smsSettingsRow);
		DataAccess.add(smsSettingsDO);

	}

	public class OutboundNotification implements IOutboundMessageNotification
	{
		public void process(AGateway gateway, OutboundMessage msg)
		{

		}
	}

	
}
