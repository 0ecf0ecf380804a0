/*
 * Turns an alert into a ticket, issue or event in an external service desk chosen by productName,
 * and keeps the small database records that support this. setProperties fills the configuration
 * fields and getProperties exports the ticket fields. runAction reads the alert, substitutes alert
 * variables into the configured subject and message, and builds a request from getProperties plus
 * alert fields. It then hands that request to ServiceNowTPIHandler, JiraTPIHandler or
 * SDPTPIHandler. Failures are caught and recorded on the alert through addErrorLog. The remaining
 * helpers look up, insert and delete rows in ProcessTicket, ServiceNowTicketDetails, AddOnProps
 * and AssetidMoidMap.
 */
package com.adventnet.me.opmanager.server.eventdb.servicedesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.JiraTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowEvents;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowRequest;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.me.opmanager.server.SendEmail;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.CommonUtilCarrier;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.start.opm.StartupUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.server.util.OpmVariables;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * A notification action that reuses the SendEmail property handling and error logging, and
 * replaces sending mail with a service desk call.
 */
public class LogaTicket extends SendEmail
{	
	/**
	 * Ticket fields start as empty strings rather than null because getProperties puts them into a
	 * Properties table, which rejects null values.
	 */
	private String ticketCategory = "";
	private String ticketPriority = "";
	private String ticketTechnician = "";
	private String ticketSubcategory = "";
	private String ticketItem = "";
	private String ticketGroup = "";
	private String ticketCloseNotes = "";
	private String productName = "";
	/**
	 * Extra Jira fields, keyed by property name without the JOP_ prefix; they are passed unchanged
	 * to JiraTPIHandler.processIssue.
	 */
	private HashMap<String,String> dynamicFields = new HashMap<String,String>();
	private String server = "localhost";
	private String userName = "";
	private String password = "";
	private String toAddress = "";
	private String fromAddress = "";
	private String portNumber = "";
	private String subject = "";
	private String message = "";
	private String attachfileName = "";
	private boolean isSecureMode = false;
	
	private TopoAPI topoAPI = null;
	/**
	 * Lazily created shared instance returned by getInstance; the method is synchronized so two
	 * first callers cannot each create one.
	 */
	private static LogaTicket handle = null;
	
	public synchronized static LogaTicket getInstance()
    {
        if(handle == null)
        {
            handle = new LogaTicket();
        }
        return handle;
    }
	
	/**
	 * Lets the superclass read its settings first, then makes two passes over the names: the first
	 * sets connection, message and JOP_ fields, the second sets the ticket fields. Names that
	 * match nothing are ignored. Any failure is rethrown as a RuntimeException, so a bad profile
	 * stops configuration instead of leaving it half set.
	 */
	public void setProperties(Properties p) 
	{
		try
		{
			super.setProperties(p);
			Enumeration e= p.propertyNames();
			String nam,val;
			while(e.hasMoreElements())
			{
				nam = (String) e.nextElement();
				val = (String) p.get(nam);
				if(nam.equals("username")) 
				{
					userName=val;
				}
				else if(nam.equals("password"))
				{
					password=val;
				}
				else if(nam.equals("server"))
				{
					server=val;
				}
				else if(nam.equals("fromAddress"))
				{
					fromAddress=val;
				}
				else if(nam.equals("portNumber"))
				{
					portNumber=val;
				}else if(nam.equals("profileID"))
				{
					// Sets the profileID inherited from SendEmail; runAction later passes it to
					// the Jira and MSP paths and parses it as a long there.
					profileID= (String) val;
				}
				else if(nam.equals("toAddress"))
				{
					toAddress=val;
				}
				else if(nam.equals("subject"))
				{
					subject=val;
				}
				else if(nam.equals("message"))
				{
					message=val;
				}
				else if(nam.equals("attachedfileName"))
				{
					attachfileName=val;
				}
				else if(nam.equals("securemode"))
				{
					// Boolean.valueOf is true only for "true" in any case, so "yes" or "1" leaves
					// secure mode off.
					isSecureMode=Boolean.valueOf(val);
				}
				else if((nam.length()> 4) && (nam.substring(0, 4).equals("JOP_")))
				{
					dynamicFields.put(nam.substring(4), val);
				}
			}
			Enumeration en= p.propertyNames();
            while(en.hasMoreElements()) {
	                nam = (String) en.nextElement();
	                val = (String) p.get(nam);
	    		if(nam.equals("ticketCategory")) 
	    		{
	    			ticketCategory=val;
	    		}
	    		else if(nam.equals("ticketSubCategory")) 
	    		{
	    			ticketSubcategory=val;
	    		}
	    		else if(nam.equals("ticketItem")) 
	    		{
	    			ticketItem=val;
	    		}
	    		else if(nam.equals("ticketGrpTech")) 
	    		{
	    			ticketGroup=val;
	    		}
	    		else if(nam.equals("ticketPriority")) 
	    		{
	    			ticketPriority=val;
	    		}
	    		else if(nam.equals("ticketTechnician")) 
	    		{
	    			ticketTechnician=val;
	    		}
	    		else if(nam.equals("ticketCloseNotes")) 
	    		{
	    			ticketCloseNotes=val;
	    		}
	    		else if(nam.equals("productName")) 
	    		{
	    			productName=val;
	    		}
            }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new RuntimeException("Exception occured while trying to set Properties in Log a Ticket Class", ex);
		}
	}
	
	/**
	 * Starts from the superclass properties and adds the ticket fields; runAction uses the result
	 * as the base of every outgoing request, so the keys written here are the keys the handlers
	 * receive.
	 */
	public Properties getProperties()
	{
		Properties p = super.getProperties();
        p.put("ticketCategory", this.ticketCategory);
        p.put("ticketSubcategory", this.ticketSubcategory);
        p.put("ticketItem", this.ticketItem);
        p.put("ticketGroup", this.ticketGroup);
        p.put("ticketPriority", this.ticketPriority);
        p.put("ticketTechnician", this.ticketTechnician);
		p.put("ticketCloseNotes", this.ticketCloseNotes);
		p.put("productName", this.productName);
        return p;
	}
	
	/**
	 * Always returns the same alert. On failure the alert may carry notes and an error log instead
	 * of an exception.
	 */
	public Alert runAction(Alert alt) 
	{
		LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
		try
		{
			// Cleared on each run so an error logged by an earlier alert does not carry over to
			// this one.
			this.isErrorLogged=false;
			Properties alertProps = alt.getProperties();
			String alarmCode = (String)alertProps.get("ALARMCODE");
			if (alarmCode == null) 
			{
				// Defaulting to "" lets the "testCode" checks below use equalsIgnoreCase without a
				// null check; testCode marks a test run of the action.
				alarmCode = "";
			}
			OpmVariables opmVar = new OpmVariables(alertProps);
			String subj = opmVar.replaceOpmVariables(this.subject);
			String msg  = opmVar.replaceOpmVariables(this.message);
			
			String bvName = null;
			// Business view lookup runs only when the UI property _send_bvinfo is exactly "true"
			// (default "false") and the alert is not a test. Otherwise bvName stays null.
			if(OpManagerUtil.getInstance().getUIProps().getProperty("_send_bvinfo","false").equals("true") && !alarmCode.equalsIgnoreCase("testCode"))
			{
				NmsLogMgr.NOTIFICATION.log("Log a Ticket:::: send bv info:true",4);
				bvName = getBusinessViewsForDevice(alertProps.getProperty("source"));
			}
			String sev = alertProps.getProperty("stringseverity");
			Properties postProps = this.getProperties();
			String entity = alertProps.getProperty("entity");
			postProps.put("entity", entity);
			String time = alertProps.getProperty("createTime");
			String source = alertProps.getProperty("source");
			postProps.put("createTime",time);
			postProps.put("title",subj);
			postProps.put("ticketDescription",msg);
			postProps.put("source", source);
			// instance_eventtype takes the alert instance when present and falls back to
			// EVENTTYPE.
			if(alertProps.getProperty("instance") != null)
			{
				postProps.put("instance_eventtype", alertProps.getProperty("instance"));
			}
			else
			{
				postProps.put("instance_eventtype", alertProps.getProperty("EVENTTYPE"));
			}
			// Guarded because Properties.put throws on a null value.
			if(alertProps.getProperty("severity") != null)
			{
				postProps.put("severity", alertProps.getProperty("severity"));
			}
			postProps.put("ALARMCODE", alertProps.getProperty("ALARMCODE"));
			// Product match is exact for SERVICENOW and case-insensitive for JIRA. Every other
			// value goes to the SDP handler.
			if("SERVICENOW".equals(this.productName))
			{
				// Looks up an existing ticket for the same entity and create time; only the
				// request branch below uses it.
				String ticketSysId = getServiceNowTicketID(entity,time);
				// When events are enabled an event is sent in place of a ticket request.
				if(ServiceNowTPIHandler.getInstance().isEventsEnabled()){
					ServiceNowEvents retEvent = ServiceNowTPIHandler.getInstance().sendServiceNowEvent(postProps);
                    String logTicketMessage = "ServiceNow : Event : Log a ticket action executed successfully :: Entity " +entity + " Event ID " +retEvent.getSysId();
                    notificationLogs.log(logTicketMessage, 1);
    			}
				
				else{
                ServiceNowRequest responseRequest = ServiceNowTPIHandler.getInstance().sendServiceNowRequest(sev, postProps, ticketSysId);
                String logTicketMessage = "ServiceNow : Ticket : Log a ticket action executed successfully :: Entity " +entity +"Request ID " +responseRequest.getSys_id();
                notificationLogs.log(logTicketMessage, 1);
				}
			}

			else if ("JIRA".equalsIgnoreCase(this.productName))
			{
				HashMap<String, String> customProps = new HashMap<String, String>();
				// Inner try so a failure while building the link and probe fields is only logged;
				// the create time and entity are still added and the issue is still processed.
				try
				{
					String domainNameorIP = JiraTPIHandler.getHostNameorIP();
					String probeName = opmVar.replaceOpmVariables("$probeName");
					String baselink = null;

					if (domainNameorIP != null)
					{
						String port = StartupUtil.getServerPort(PureUtils.rootDir);
						String protocol = NmsUtil.getProtocolName();
						baselink = protocol + "://" + domainNameorIP + ":" + port + "/apiclient/ember/index.jsp#" + "/Alarms/Alarm/Details/" + entity;
					}
					if (baselink != null)
					{
						customProps.put("opmHostURL", baselink);
					}
					customProps.put("opmAlarmId", alertProps.getProperty("id"));
					customProps.put("opmProbeId", probeName);
				}
				catch (Exception e)
				{
					notificationLogs.log("Jira Service Desk : Issue :Exception occured while adding Custom Properties", 1);
					e.printStackTrace();
				}
				customProps.put("opmCreateTime", alertProps.getProperty("createTime"));
				customProps.put("opmEntity",alertProps.getProperty("entity"));				
				JiraTPIHandler.processIssue(this.profileID, this.dynamicFields, customProps, subj, msg, alertProps);
				String logTicketMessage = "Jira Service Desk : Issue : Log a ticket action executed successfully :: Entity " + entity;
				notificationLogs.log(logTicketMessage, 1);
			}

			else
			{
				// The MSP path runs only for SDPMSPRESTAPI on an MSP central server. It maps
				// profile to customer, customer to account, and customer plus probe to site before
				// sending.
				if(this.productName.equals("SDPMSPRESTAPI") && NmsUtil.isMSPCentral)
				{
					Properties customerProps = SDPTPIHandler.getInstance().getMappedCustomerForProfile(Long.parseLong(this.profileID));
					// With no customer mapped to the profile, no request is sent.
					if(customerProps!=null && !customerProps.isEmpty())
					{
						long cid = Long.parseLong(customerProps.getProperty("customerId"));
						// A probeId of 0 is used when the customer mapping has none.
						long probeId = 0l;
						if(customerProps.containsKey("probeId"))
						{
							probeId = Long.parseLong(customerProps.getProperty("probeId"));
						}
						Properties accountProps = SDPTPIHandler.getInstance().getMappedAccountForCustomer(cid);
						Properties siteProps = SDPTPIHandler.getInstance().getMappedSiteForProbe(cid,probeId);
						String addMSPReqParam =SDPTPIHandler.getInstance().getRequestSignatureString();
						// The request signature string is appended to the description before the
						// account and site fields are filled in.
						postProps.setProperty("ticketDescription", postProps.getProperty("ticketDescription")+addMSPReqParam);
						postProps.setProperty("accountId", accountProps.getProperty("accountId"));
						postProps.setProperty("siteId", siteProps.getProperty("siteId"));
						postProps.setProperty("accountName",accountProps.getProperty("accountName"));
						postProps.setProperty("siteName", siteProps.getProperty("siteName"));
						postProps.setProperty("openStatusName",customerProps.getProperty("openStatusName"));
						postProps.setProperty("closeStatusName",customerProps.getProperty("closeStatusName"));
						SDPTPIHandler.getInstance().sendMSPRequest(sev, postProps,entity,time, this.profileID,false);
					}
				}
				else
				{
					// Passes the work order ID recorded for this entity and create time (null when
					// none) so the handler can tell an existing ticket from a new one.
					Long woID= this.getWID(entity,time);
					SDPTPIHandler.getInstance().sendRequest(sev, postProps,woID, bvName);
				}
				String logTicketMessage = "SDP : Ticket : Log a ticket action executed successfully :: Entity " + entity;
				notificationLogs.log(logTicketMessage, 1);
			}
		}
		catch(TPIException tex)
		{
			Properties alertProps = alt.getProperties();
			String errorMsg = "Exception occurred while exeuting log a ticket action :: Entity "+alertProps.get("entity") + " Exception Message "+tex.getMessage();
			CommonUtilCarrier.getInstance().err(CommonUtilCarrier.getInstance().GetString("Exception occured while executing Log A Ticket action. Please verify the settings for the same:") + tex);
			alt.setNotes(errorMsg);
			this.addErrorLog(alt, errorMsg);	
		}
		catch(IOException ie)
		{
			CommonUtilCarrier.getInstance().err(CommonUtilCarrier.getInstance().GetString("IOException occured while executing Log A Ticket action:")+ ie);
			ie.printStackTrace();
			Properties alertProps = alt.getProperties();
			String alarmCode = (String)alertProps.get("ALARMCODE");
			if (alarmCode == null) 
			{
				alarmCode = "";
			}
			if(alarmCode.equalsIgnoreCase("testCode"))
			{
				String note="IOException occured while executing log a ticket action";
				alt.setNotes(note);
				
			}
			this.addErrorLog(alt, ie);
			return alt; 
		}
		catch(Exception ex)
		{
			CommonUtilCarrier.getInstance().err(CommonUtilCarrier.getInstance().GetString("Exception occured while executing Log A Ticket action. Please verify the settings for the same:")+ ex);
			ex.printStackTrace();
			Properties alertProps = alt.getProperties();
			String alarmCode = (String)alertProps.get("ALARMCODE");
			if (alarmCode == null) 
			{
				alarmCode = "";
			}
			if(alarmCode.equalsIgnoreCase("testCode"))
			{
				String note="Exception occured while executing Log A Ticket action. Please verify the settings for the same";
				alt.setNotes(note);
			}
			this.addErrorLog(alt, ex);
			return alt; 
		}
		return alt;
	}
	
	/**
	 * Joins the DISPLAYNAME of every group the device is a member of with commas. For example,
	 * rows A and B build "A,B," and the trailing comma is cut to give "A,B". No rows, or an error
	 * before any row, gives "".
	 */
	private String getBusinessViewsForDevice(String deviceName)
	{
		String bvName = "";
		String query = "select DISPLAYNAME from ManagedObject mo, GroupTable gt where MEMBERNAME=? and mo.NAME=gt.NAME";
		ResultSet rs = null;
		try
		{
			PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
			ps.setString(1, deviceName);
			rs = NmsUtil.relapi.executeQuery(ps);
			while(rs.next())
			{
				bvName+= rs.getString(1)+",";
			}
			// Only trims when at least one name was added; on an empty string lastIndexOf would
			// return -1 and substring would throw.
			if(bvName.indexOf(",") != -1)
			{
				bvName = bvName.substring(0, bvName.lastIndexOf(","));
			}
		}
		catch(Exception exp)
		{
			System.out.println("Exception while getting business views for device:"+deviceName);
			exp.printStackTrace();
		}
		finally{
			try{
				if(rs != null)
				{
					rs.close();
				}
			}
			catch(Exception ex)
			{
					
			}
		}
		return bvName;
	}
	
	/**
	 * Returns the work order ID stored in ProcessTicket for this entity and time, or null when the
	 * entity is null, no row exists or the query fails. Rows are ordered by ID and each one
	 * overwrites wID, so the highest ID wins: IDs 5 and 9 give 9.
	 */
	public Long getWID(String entity,String time){
		ConnectionPool pool=NmsWrapperUtil.getConnectionPool();
		String query = null;
		ResultSet rs=null;
		Long wID= null;
		if(entity!=null){
		// quotes are doubled so the values stay inside their SQL string literals
		query="SELECT ID FROM ProcessTicket WHERE " +
				"Entity='"+entity.replace("'", "''")+"' AND " +
				"Time='"+String.valueOf(time).replace("'", "''")+"' ORDER BY ID";
		try{
			// If the query throws, rs stays null and the close below fails inside its own empty
			// catch.
			rs=pool.executeQueryStmt(query);
			while(rs.next())
			{
				wID=rs.getLong("ID");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}finally{
			try{
				rs.close();
			}catch(Exception ex)
			{

			}
		}}
		
		return wID;
		
	}
	
	/**
	 * Returns the ID of a ServiceNowTicketDetails row matching entity and time, or null when none
	 * matches or the lookup fails. Each row overwrites the previous one, so with several matches
	 * the last row returned is used.
	 */
	public String getServiceNowTicketID(String entity,String time){
		
			String ticketSysId = null;
			try{
			SelectQuery sq = new SelectQueryImpl(new Table("ServiceNowTicketDetails"));
			sq.addSelectColumn(new Column("ServiceNowTicketDetails", "ID"));
			
			Criteria crit = new Criteria(new Column("ServiceNowTicketDetails", "Entity"), entity, QueryConstants.EQUAL)
			.and(new Column("ServiceNowTicketDetails","Time"),time,QueryConstants.EQUAL);
			sq.setCriteria(crit);
		
			DataObject obj = DataAccess.get(sq);
			Iterator rows = obj.getRows("ServiceNowTicketDetails");
			while(rows.hasNext()) {
				Row row = (Row) rows.next();
				if(row != null)
				{		
									
				ticketSysId = (String)row.get("ID");
				}
			}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return ticketSysId;
			
			
			
	}

	/**
	 * Stores the work order ID parsed from an XML response against the request's entity and time.
	 * getWID later uses this row to find the ticket. For example, "<workorderid>42</workorderid>"
	 * stores 42. A response without both tags makes substring or Long.valueOf throw to the caller.
	 */
	public void addTicketsToDB(String response,SDPRequest model){
		
		String opTag="<workorderid>";
		Long workOrderID=Long.valueOf(response.substring( response.indexOf(opTag) + opTag.length() , response.indexOf("</workorderid>") ));
		String entity=model.getEntity();
		// Parsing the time as a long makes a non-numeric time throw before anything is inserted.
		Long time=Long.valueOf(model.getTime()).longValue();
		String query="INSERT INTO ProcessTicket VALUES(?,?,?)";
		// Values are bound in table column order: ID, entity, time.
		executeQuery(query, String.valueOf(workOrderID), entity, String.valueOf(time));
		
	}

	/**
	 * Returns true only when the response reports a non-Success status with the message "WorkOrder
	 * not found for ID: " plus woID. In that case the stale ProcessTicket row is removed, so the
	 * ticket is no longer treated as existing. For woID 42 the expected message is "WorkOrder not
	 * found for ID: 42". A Success status, or any other message, returns false.
	 */
	public boolean isWorkOrderPresentError(Long woID,String response)
	{
		String opTag="<operationstatus>";
		String result=response.substring( response.indexOf(opTag) + opTag.length() , response.indexOf("</operationstatus>") );
		
		if(!result.equals("Success"))
		{
		 String msg="<message>";
		 String msgout=response.substring( response.indexOf(msg) + msg.length() , response.indexOf("</message>"));
		 OpManagerLogger.printLog(3,"Close operation result==>"+result+"     Reason for Failure is ==>"+msgout);
		 if(msgout.equals("WorkOrder not found for ID: "+woID))
		 {
			 String query="DELETE FROM ProcessTicket WHERE ID=?";
			 executeQuery(query, String.valueOf(woID));
			 return true;
			 
		 }
		}
		
		return false;
	}
	
	/**
	 * Binds each parameter as a string at positions 1, 2, 3 in order and runs the statement as an
	 * update. Errors are only printed, so callers cannot tell whether the row changed.
	 */
	private void executeQuery(String query, String... params){
		PreparedStatement ps = null;
		try
		{
			NmsUtil.relapi.getConnectionPool();
			Connection con = ConnectionPool.getInstance().getConnection();
			ps = con.prepareStatement(query);
			for(int i = 0; i < params.length; i++)
			{
				ps.setString(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if(ps != null)
				{
					ps.close();
				}
			}
			catch(Exception ex)
			{
					
			}
		}
	}
	/**
	 * Returns the VALUE of the AddOnProps row whose PROPERTY equals prop; any failure is printed
	 * and gives null.
	 */
	public String getAddonPropValue(String prop){
		try{
		SelectQuery softToolQuery = new SelectQueryImpl(new Table("AddOnProps"));
		softToolQuery.addSelectColumn(new Column("AddOnProps","*"));
		Criteria selCrit = new Criteria(new Column("AddOnProps", "PROPERTY"),prop, QueryConstants.EQUAL);
		softToolQuery.setCriteria(selCrit);
		DataObject dobj = DataAccess.get(softToolQuery);
		Row dtRow = dobj.getRow("AddOnProps");
		return dtRow.get("VALUE").toString();
		}catch(Exception ee){
			ee.printStackTrace();
		}
		return null;
	}
	/**
	 * Overwrites VALUE in the existing AddOnProps row for atr by reading the row, changing it and
	 * writing it back. No row is inserted when none exists; the failure is only printed.
	 */
	public void upateTicketTypeInDB(String value,String atr)
	{
		try
		{
		SelectQuery softToolQuery = new SelectQueryImpl(new Table("AddOnProps"));
		softToolQuery.addSelectColumn(new Column("AddOnProps","*"));
		Criteria selCrit = new Criteria(new Column("AddOnProps", "PROPERTY"),atr, QueryConstants.EQUAL);
		softToolQuery.setCriteria(selCrit);
		DataObject dobj = DataAccess.get(softToolQuery);
		Row dtRow = dobj.getRow("AddOnProps");
		dtRow.set("VALUE", value);
		dobj.updateRow(dtRow);
		DataAccess.update(dobj);
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}
	/**
	 * True when a row in AssetidMoidMap maps this moid; false when none does or the lookup fails.
	 */
	public Boolean isDeviceToUpdate(String moid){
		try
		{
		SelectQuery softToolQuery = new SelectQueryImpl(new Table("AssetidMoidMap"));
		softToolQuery.addSelectColumn(new Column("AssetidMoidMap","*"));
		Criteria selCrit = new Criteria(new Column("AssetidMoidMap", "MOID"),moid, QueryConstants.EQUAL);
		softToolQuery.setCriteria(selCrit);
		DataObject dobj = DataAccess.get(softToolQuery);
		if(dobj.isEmpty())
		{
			return false;
		}
		else
		{
			return true;
		}
		}catch(Exception ee){
			OpManagerLogger.printErr(1,"CMDB:: Error occured while updating device moid maping",ee);
			return false;
		 }
	}
	/**
	 * Adds one moid to asset mapping row. Both values must parse as longs; a parse or insert
	 * failure is logged and no row is added.
	 */
	public static void addAssetMoidinDB(String moid,String assetid){
		try{
			DataObject dobj = new WritableDataObject();
			Row dtRow = new Row("AssetidMoidMap");
			dtRow.set("MOID",Long.parseLong(moid));
			dtRow.set("ASSETID",Long.parseLong(assetid));
			dobj.addRow(dtRow);
			DataAccess.update(dobj);	
			
		}catch(Exception ee){
			OpManagerLogger.printErr(1,"CMDB:: Error occured while adding moid in db",ee);
		}
		
	}
	/**
	 * Deletes every AssetidMoidMap row with this moid; failures are logged, not thrown.
	 */
	public static void deleteAssetMoidinDB(String moid)
	{
		try
		{
		Criteria updCrit = new Criteria(new Column("AssetidMoidMap", "MOID"),moid, QueryConstants.EQUAL);
		DataAccess.delete("AssetidMoidMap",updCrit);
		}catch(Exception ee){
			OpManagerLogger.printErr(1,"CMDB:: Error occured while deleting moid in db",ee);
		}
	}
}
