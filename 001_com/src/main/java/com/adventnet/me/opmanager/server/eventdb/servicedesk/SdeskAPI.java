/*
 * Sends requests to a ServiceDesk server as HTTP form posts. Each public method gets a PostMethod
 * from SDPTPIHandler for a given operation and servlet path, adds form parameters and runs it
 * through executePostMethod on the shared ConcurrentHttpClient. Ticket posts (add or reopen,
 * close, test) also get every entry of the static customParams map. Asset and site posts do not.
 * The test method writes SdeskConstants.isreqFail and errormsg, which other code reads. Most
 * failures are caught and logged, so callers receive an empty string or a partly filled result
 * instead of an exception.
 */
package com.adventnet.me.opmanager.server.eventdb.servicedesk;

import com.adventnet.me.opmanager.server.util.ConcurrentHttpClient;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetFirewall;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetPrinter;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetRouter;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetServer;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetSwitch;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetUPS;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetUnknown;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetWorkstation;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.servicedesk.SdeskConstants;

import java.io.File;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.methods.PostMethod;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SdeskAPI {
	
	/**
	 * Shared by every ticket post: each entry is appended as an extra form parameter, and an empty
	 * map adds nothing.
	 */
	private static Map customParams = new HashMap();

	static{
		// Runs once at class load, before any public method can read the map.
		setCustomParamsMap();
	}
	
	/**
	 * The returned map always holds Model, woID, bvName and reopenFlag. The flag and response
	 * entries are added only when the post completes without an exception. A null model fails
	 * before the try block and throws to the caller.
	 */
	public static Map<Object,Object> doPostAsTicket( SDPRequest model, String reopenFlag, Long woID ) {
		Map returnMap = new HashMap();
		returnMap.put("Model", model);
		returnMap.put("woID", woID);
		returnMap.put("bvName", model.getBvName());
		returnMap.put("reopenFlag", reopenFlag);
		String response = "";
		try {

			PostMethod method = SDPTPIHandler.getInstance().getCustomPostMethod( "AddRequest", "/servlets/RequestServlet" );

			String entity = null;

			if ( model.getEntity( ) != null ) 
				entity = model.getEntity( );

			// Returned as "flag": true means a new request was added, false means an existing one
			// was reopened.
			boolean flag = true;

			// Reopen an existing work order instead of adding a new one
			if ( woID != null && Boolean.valueOf( reopenFlag ) ) 
			{
				// setParameter replaces the AddRequest operation rather than adding a second
				// operation value. Boolean.valueOf gives true only for "true" in any case, so a
				// null or "yes" flag adds a new request.
				method.setParameter("operation", "UpdateRequest");
				method.setParameter("workOrderID", woID.toString());
				method.setParameter("status", "Open"); 
				flag = false;
			}
			
			// The request title takes the model subject, while both the subject and description
			// parameters take the model description.
			method.addParameter("title", model.getSubject());
			method.addParameter("subject", model.getDescription());
			method.addParameter("category", model.getCategory());
			method.addParameter("subcategory", model.getSubcategory());
			method.addParameter("item", model.getItem());
			method.addParameter("technician", model.getTechnician());
			method.addParameter("group", model.getGroup());
			method.addParameter("priority", model.getPriority());
			method.addParameter("description", model.getDescription());
			addCustomParamsTOPostURL(method);
			if(model.getSource() != null){
				// The asset is named by the DNS name looked up for the source, not by the raw
				// source value.
				method.addParameter("asset", OpManagerDBUtil.getInstance().getDNSName(model.getSource()));
			}
			if(model.getBvName() != null){
				method.addParameter("BusinessService", model.getBvName());
			}

			// If this throws, the catch below leaves flag and response out of the returned map.
			response = executePostMethod(method);
			returnMap.put("flag", flag);
			returnMap.put("response", response);
		} catch ( Exception e ) {
			e.printStackTrace( );
		}
		return returnMap;
	}
	
	public static void setCustomParamsMap(){
		
		// Any error is logged rather than thrown, so a failure here cannot abort class loading.
		try {
			File file = null;
			String xmlFilePath = FileConstants.CONF_DIR + "SDPMSPConfig.xml";
			file = new File(xmlFilePath);

			if(file.exists())
			{
				return;
			}
		}
		catch(Exception ex)
		{
			OpManagerLogger.printErr(1,"SDP API:: Error occured on parsing xml file - customParams", ex);
		}
	}
	
	/**
	 * Adds each entry as key.toString() and value.toString(). HashMap order is unspecified. A null
	 * value throws inside the loop; the catch logs it, and only the entries added before it stay
	 * on the method.
	 */
	public static void addCustomParamsTOPostURL(PostMethod method) {
		try{
			if(!customParams.isEmpty()){
				for(Iterator<Map.Entry> it = customParams.entrySet().iterator(); it.hasNext();){
					Map.Entry entry = it.next();
					method.addParameter(entry.getKey().toString(),entry.getValue().toString());
				}
			}
		}catch(Exception e){
			OpManagerLogger.printErr(1, "SDP API:: Error occured on adding customParams", e);
		}
	}
	
	/**
	 * Returns the raw response body, or "" if anything throws, for example a null woID.
	 */
	public static String closeTicket( SDPRequest model, Long woID ) {
		String response = "";
		try {
			
			PostMethod method = SDPTPIHandler.getInstance().getCustomPostMethod( "CloseRequest", "/servlets/RequestServlet" );

			method.addParameter( "workOrderID", woID.toString( ) );
			method.addParameter( "closeComment", model.getDescription( ) );
			addCustomParamsTOPostURL(method);
			response = executePostMethod(method);

		} catch ( Exception e ) {
			e.printStackTrace( );
		}
		return response;
	}	

	/**
	 * Posts a trial AddRequest, parses the XML reply and returns a Properties holding either
	 * "success" (the server message) or "failure" (error text). It also sets the global
	 * SdeskConstants flags. A null prop sends only the custom parameters.
	 */
	public static Properties getTestActionResut( Properties prop , Boolean isCheckConnection )
	{
		Properties result = new Properties();

		try{

			PostMethod method = SDPTPIHandler.getInstance().getCustomPostMethod( "AddRequest", "/servlets/RequestServlet" );

			if ( prop != null )
			{
				method.addParameter( "subject", prop.getProperty( "title" ) );
				method.addParameter( "category", prop.getProperty( "ticketCategory" ) );
				method.addParameter( "subcategory",prop.getProperty( "ticketSubcategory" ) );
				method.addParameter( "item", prop.getProperty( "ticketItem" ) );
				method.addParameter( "technician", prop.getProperty( "ticketTechnician" ) );
				method.addParameter( "group", prop.getProperty( "ticketGroup" ) );
				method.addParameter( "priority", prop.getProperty( "ticketPriority" ) );
				method.addParameter( "description", prop.getProperty( "message" ) );
			}
			addCustomParamsTOPostURL(method);
			String response = executePostMethod(method);

			SAXReader reader = new SAXReader( );
			Document doc = reader.read( new StringReader( response ) );
			Element rootNode = doc.getRootElement( );

			// Status matching is exact and case-sensitive; "success" in lower case falls through
			// to the no-server branch.
			if ( rootNode.element( "operationstatus" ) != null && rootNode.element( "operationstatus" ).getStringValue( ).equals( "Success" ) ) {
				try {
					// With no workorderid the result stays empty, yet the status below is still
					// cleared as a success.
					if ( rootNode.element( "workorderid" ) != null ) 
					{
						result.setProperty( "success", rootNode.element( "message" ).getStringValue( ) );

						// A connection check removes the test request again
						if ( isCheckConnection )
						{
							// Deletes the request just created, using the workorderid from the
							// reply, so a connection check leaves no ticket behind. A null
							// isCheckConnection fails on unboxing and is logged by the inner
							// catch.
							PostMethod delmethod = SDPTPIHandler.getInstance().getCustomPostMethod( "DeleteRequest", "/servlets/RequestServlet" );

							delmethod.addParameter( "workOrderID", rootNode.element( "workorderid" ).getStringValue( ) );
							addCustomParamsTOPostURL(delmethod);
							executePostMethod(delmethod);
						}
					}
				} catch ( Exception e ) {
					OpManagerLogger.printErr(1,"SDP API:: Error occured on delete in test connection", e);
				}
				// Reached even when the inner block logged an error, because Success was already
				// confirmed.
				SdeskConstants.isreqFail = false;
				SdeskConstants.errormsg = null;

				return result;
			} else if ( rootNode.element( "operationstatus" ) != null && rootNode.element( "operationstatus" ).getStringValue( ).equals( "Failure" ) ) {
				SdeskConstants.isreqFail = true;
				// The server's message text is passed as the argument to the localized pattern.
				SdeskConstants.errormsg = MessageFormat.format( NmsUtil.GetString( "Weblient.server.sdp.unabletocon" ), rootNode.element( "message" ).getStringValue( ) );
				result.setProperty( "failure", SdeskConstants.errormsg );

				return result;
			}
			// Covers a reply with no operationstatus or any other status value.
			SdeskConstants.isreqFail = true;
			SdeskConstants.errormsg = NmsUtil.GetString( "webclient.admin.rss.noserver" );
			result.setProperty( "failure", SdeskConstants.errormsg );

			return result;

		}catch(Exception e)
		{
			OpManagerLogger.printErr(1, "SDP API:: Error occured while test connection", e);
			SdeskConstants.isreqFail = true;
			// errormsg is not updated here, so the failure text is whatever an earlier call left
			// in it.
			result.setProperty( "failure", SdeskConstants.errormsg );

			return result;	
		}
	}
	
	/**
	 * Runs the method against its own host configuration on the shared client and returns the body
	 * as a string. Exceptions propagate to the caller, each of which catches them.
	 */
	private static String executePostMethod(PostMethod method) throws Exception {
		String response = new String( );

		HostConfiguration hostConfig = (HostConfiguration)method.getHostConfiguration();

		ConcurrentHttpClient.getHttpClient().executeMethod(hostConfig, method);

		response = method.getResponseBodyAsString();

		return response;
	}

	/**
	 * Deletes by the DNS name resolved from moName. No custom parameters are added, and "" is
	 * returned on error.
	 */
	public static String deleteAssetDetails(String moName, String moid) {
		
		String response = "";
		try
		{
			PostMethod method = SDPTPIHandler.getInstance().getCustomPostMethod( "DeleteAsset", "servlets/AssetServlet" );
						
			String dnsName = OpManagerDBUtil.getInstance().getDNSName(moName);
			method.addParameter( "assetName", dnsName);
			response = executePostMethod(method);
			
		}catch(Exception e){
			
			OpManagerLogger.printErr(1, "SDP API:: Error occured on delete asset details", e);
		}
		return response;
	}
	
	/**
	 * Although it declares Exception, every error is caught and printed here, and the response is
	 * discarded.
	 */
	public static void addSite(String probeName) throws Exception
    {
		try
		{
			PostMethod method = SDPTPIHandler.getInstance().getCustomPostMethod( "AddSite", "/servlets/SiteServlet" );
			method.addParameter( "siteName", probeName);

			executePostMethod(method);
		}catch(Exception e){
			e.printStackTrace( );
		}
	}
	
	 /**
	  * Divides by 1024 and rounds half up: "3072" gives 3 and "1536" gives 2. Null, zero or
	  * non-numeric input gives 0.
	  */
	 private static long getRaminGB( String ram )
	    {
	        double ramsize = 0;
	        try {
	            if ( ram != null )
	            {
	                double tempRam = Double.parseDouble(ram);

	                if ( tempRam != 0.0 )
	                {
	                    ramsize = Double.parseDouble(ram);
	                    ramsize = ramsize / 1024.0;
	                }
	            }
	            }catch ( Exception e )
	            {
	            	e.printStackTrace( );
	            }

	        return (long) Math.round( ramsize );
	    }
	 
	 /**
	  * The first matching subtype supplies the properties. Any other record type returns null,
	  * which makes setAssetDetails fail on its first getProperty and return "".
	  */
	 private static Properties getAssetProperties( SDPAssetRecord assetRecord )
	    {
		 	Properties prop = null;
		 	
	        if ( assetRecord instanceof SDPAssetServer)
	        {
	        	prop = ((SDPAssetServer)assetRecord).getAllDetailsasProperties();
	            
	        }
	        
	        else if ( assetRecord instanceof SDPAssetFirewall )
	        {
	        	prop = ((SDPAssetFirewall)assetRecord).getAllDetailsasProperties();
	        	
	        }
	        else if ( assetRecord instanceof SDPAssetPrinter )
	        {
	        	prop = ((SDPAssetPrinter)assetRecord).getAllDetailsasProperties();
	        	
	        }
	        else if ( assetRecord instanceof SDPAssetRouter )
	        {
	        	prop = ((SDPAssetRouter)assetRecord).getAllDetailsasProperties();
	        	
	        }
	        
	        else if ( assetRecord instanceof SDPAssetSwitch )
	        {
	        	prop = ((SDPAssetSwitch)assetRecord).getAllDetailsasProperties();
	        	
	        }
	        else if ( assetRecord instanceof SDPAssetUnknown )
	        {
	        	prop = ((SDPAssetUnknown)assetRecord).getAllDetailsasProperties();
	        	
	        }
	        else if ( assetRecord instanceof SDPAssetUPS )
	        {
	        	prop = ((SDPAssetUPS)assetRecord).getAllDetailsasProperties();
	        	
	        }
	        else if ( assetRecord instanceof SDPAssetWorkstation )
	        {
	        	prop = ((SDPAssetWorkstation)assetRecord).getAllDetailsasProperties();
	        	
	        }
	        return prop;

	    }
	 
	 /**
	  * operation is the servlet operation name (AddAsset, UpdateAsset and SaveAsset are handled
	  * specially for vendor). Returns the response body, or "" on any error.
	  */
	 public static String setAssetDetails(SDPAssetRecord asset, String operation, Map<String, String> additionalProp )
	 {
		 String response = "";
		 
		 try
		 {
			 Properties prop = getAssetProperties(asset);
			 
			 String ciName = prop.getProperty( "name" );
			 String assetType = prop.getProperty( "type" );
			 String ipAddress = prop.getProperty( "ipAddress" );
			 String ramSize = prop.getProperty( "ram" );
			 
			 PostMethod method = SDPTPIHandler.getInstance().getCustomPostMethod( operation, "servlets/AssetServlet" );
			 
			 
			 // Each of these four fields is sent only when the record provides it.
			 if ( ciName != null )  
				 method.addParameter( "assetName", ciName );
				 if ( assetType != null )  
				 method.addParameter( "assetType", assetType );
				 if ( ipAddress != null )  
				 method.addParameter( "ipAddress", ipAddress );
				 if ( ramSize != null ) 
				 method.addParameter( "ramSize", ramSize );
				 
				 
			 
			 // The vendor source differs by operation. UpdateAsset sends the manufacturer when
			 // present. AddAsset always sends productName. SaveAsset sends productName, but only
			 // when a manufacturer exists, so SaveAsset without a manufacturer sends no vendor.
			 if ( operation.equals("UpdateAsset") && prop.getProperty("manufacturer") != null )
			 {
				 method.addParameter("vendor", prop.getProperty( "manufacturer" ));
			 }else if ( operation.equals("AddAsset") ||  ( operation.equals("SaveAsset") &&  prop.getProperty( "manufacturer" ) != null ) )
			 {
				 method.addParameter("vendor", prop.getProperty( "productName" ));
			 }
			 
			if( additionalProp != null &&  additionalProp.get("probeID") != null )
			{
				// Doubles each single quote so the ID fits inside the SQL string literal: a'b
				// becomes a''b.
				String probeID = additionalProp.get("probeID").replace("'", "''");
				String probeName =  OpManagerDBUtil.getInstance().executeQuery( "SELECT NAME FROM RegionalServerInfo WHERE STARTID='"+probeID+"'");
				
				// siteName is added only when the server role is 1 and the query found a probe
				// name.
				if ( NmsUtil.getServerRole( ) == 1 && probeName != null)  
					 {
					 method.addParameter( "siteName", probeName );
					 }
			}
			
			response = executePostMethod(method);

		} catch ( Exception e ) {
			e.printStackTrace( );
		}
		
		return response;
	 }
}
