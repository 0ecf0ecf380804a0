/*
 * Handles one business-view request from a servlet. It reads the numeric RequestID and the
 * RequestXML parameter, turns the XML into properties, checks map access for customer logins, and
 * passes the properties to the request dispatcher. The dispatcher's result is stored on the
 * request as the ResponseXMLDocument attribute, either as an XML string or as a DOM document. The
 * finally block reads that attribute back and prints it to the response writer. Per-request
 * settings (client address and time zone) are placed in a thread-local before any work, so
 * downstream code can read them.
 */
package com.calvodex.opmanager.server.bview;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.GenerateTempFileName;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.util.ConvertToAndFromXML;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class BusinessViewFlashImpl
{
	private static BusinessViewFlashImpl bvFlashImpl = null;
	private BusinessViewFlashImpl(){
		
	}

	/**
	 * Builds the single shared instance lazily; the method is synchronized so concurrent first
	 * calls cannot create two instances.
	 */
	public static synchronized BusinessViewFlashImpl getInstance(){
		if(bvFlashImpl == null){
			bvFlashImpl = new BusinessViewFlashImpl();
		}
		return bvFlashImpl;
	}
	
	public void handleBVAction(HttpServletRequest request, HttpServletResponse response)
	{
		Properties prop = new Properties();
		Properties responseProps = new Properties();
		String userName = (String) request.getAttribute("userName");
		prop.setProperty("clientAddress",request.getRemoteHost());
		// The time zone is looked up for the userName request attribute, and a fixed zone ID is
		// used when none is found.
		String userTimeZone=NetFlowUtil.getUserTimeZone(userName);
		if(userTimeZone==null){
			userTimeZone="Asia/Kolkata";
		}
		prop.setProperty("timeZone", userTimeZone);
		// Set before the try so that code reached through the dispatcher sees these properties on
		// this thread.
		APIThreadLocal.set(prop);
		try
		{
			Map                         params         = request.getParameterMap();
			String[]                    requestID      = (String[]) params.get("RequestID");
			// Only all-digit IDs pass, e.g. "119" but not "11a" or "-1". On rejection, error 5009
			// is sent and the method returns, though the finally block still runs.
			if(!requestID[0].matches("^[0-9]+$"))
			{
				APIError.sendResponse(request, response, 5009, "The input specified for the parameter RequestID does not match the required pattern.");
				return;
			}
			// Stored so the finally block can compare it with BVRequestID.
			request.setAttribute("RequestID",requestID[0]);
			String[]                    xmlContent     = (String[]) params.get("RequestXML");
			int reqID = Integer.parseInt(requestID[0]);

			// For these requests, turn escaped numeric character references back into plain ones
			if(reqID == 463 || reqID == 464 || reqID == 461 || reqID == 462 || reqID == 460 || reqID == 459 || reqID == 458 || reqID == 456 || reqID == 457 || reqID == 233 || reqID == 265 || reqID == 119 || reqID == 238) {
				// For example, "&amp;#233;" becomes "&#233;".
				xmlContent[0] = Pattern.compile("&amp;#").matcher(xmlContent[0]).replaceAll("&#");
			}

			Properties                  requestProps   = (Properties)ConvertToAndFromXML.getInstance().convertToMap(xmlContent[0]);
			requestProps.setProperty("isFlash","true");
			String                      mapName        = requestProps.getProperty("mapName");

	        // Authorisation uses the principal's name, not the userName attribute read above.
	        String                      username       = request.getUserPrincipal().getName();
	        // Customer logins must be authorised for the map. The map name first has the pattern
	        // "iew.netmap" stripped from its end, so "BranchView.netmap" is checked as "BranchV".
	        // On refusal an error response is stored and the method returns into the finally
	        // block.
	        if (UserUtil.getInstance().isCustomerLogin(username) && !APIDBUtil.getInstance().isBVAuthorised(mapName.replaceAll("iew.netmap$", ""), username)) {
					 request.setAttribute("ResponseXMLDocument","<Response><Error>"+NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")+"</Error></Response>");
					 return;
	        }

			// The request properties and the parsed ID are passed with a final argument of 0.
			responseProps = RequestDispatcher.getInstance().getResultForRequest(requestProps,Integer.parseInt(requestID[0]),0);

			// A null or empty result is reported as a missing map.
			if((responseProps == null) || (responseProps.isEmpty()))
			{
				request.setAttribute("ResponseXMLDocument","<Response><Error>"+MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), "Map")+"</Error></Response>");
			}
			else
			{
			       // Request 119 keeps its result as an XML string and is marked with the BV request ID.
			       if(reqID == 119){
						request.setAttribute("BVRequestID","119");
						String responseXMLContent = ConvertToAndFromXML.getInstance().convertMapToXMLString(responseProps);
						request.setAttribute("ResponseXMLDocument",responseXMLContent);
			       }
					// Other requests keep their result as an XML document.
					else
					{
						Document responseXMLDocument = ConvertToAndFromXML.getInstance().convertToXMLDocument(responseProps);
						request.setAttribute("ResponseXMLDocument",responseXMLDocument);
					}
			}

			if(request.getAttribute("ResponseXMLDocument") == null && requestID[0].matches("^[0-9]+$")) {
				APIError.sendResponse(request, response, 5009, "The input specified for the parameter ResponseXML does not match the required pattern.");
				return;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			request.setAttribute("ResponseXML","<Response><Error>"+ex.getMessage()+"</Error></Response>");
		}
		finally 
		{
			// The marked BV request is written out as it is; anything else is re-read as an XML document first.
			String bvRequestID = (String)request.getAttribute("BVRequestID");
			String reqID = (String)request.getAttribute("RequestID");
			String xmlContent = "";
			// BVRequestID is only set for request 119, so this branch writes that raw XML string
			// without setting a content type.
			if(bvRequestID != null && reqID.equals(bvRequestID)){
				xmlContent = (String)request.getAttribute("ResponseXMLDocument");
			}else{
				response.setContentType("text/xml");
				Object responseXML = request.getAttribute("ResponseXMLDocument");
				Document xmlDoc = null;
				// String results, such as the error responses built above, are parsed into a
				// document so both forms are written the same way.
				if(responseXML instanceof String){
					xmlDoc = ConvertToAndFromXML.getInstance().convertStringToDoc(String.valueOf(responseXML));
				} else {
					xmlDoc = (Document) responseXML;
				}

				// The document is serialised by saving it to a uniquely named temporary file and
				// reading the text back, and the file is deleted afterwards.
				String tempFileName = GenerateTempFileName.getNextTempFileNameAbsPath(".xml");
				ConvertToAndFromXML.saveDocument(xmlDoc, tempFileName);
				xmlContent = ConvertToAndFromXML.readFileContent(tempFileName);									
				new File(tempFileName).delete();
			}
			try {
				// Write failures are printed and not rethrown.
				response.getWriter().println(xmlContent);
			} catch (Exception e) { e.printStackTrace();}
		}
	}
}
