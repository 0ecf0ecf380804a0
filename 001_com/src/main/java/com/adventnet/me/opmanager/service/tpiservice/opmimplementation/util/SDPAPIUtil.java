/*
 * Static helpers that route ticket actions and lookup lists to the right SDP API according to the
 * configured product name: "SDPSERVLETAPI", "SDPRESTAPI" or "SDPMSPRESTAPI". For the list lookups,
 * "SDPRESTAPI" calls the plain service method. Every other product name builds an SDPInputObject
 * carrying accountname and sitename from the TPI props and calls the MSP variant. Lookups rethrow
 * TPIException, while most other exceptions are printed and an empty JSONArray is returned. String
 * results default to "".
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util;

import com.adventnet.me.opmanager.server.eventdb.servicedesk.LogaTicket;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPAPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPMSPAPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPInputObject;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPSubCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPV3Technician;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPDao;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.service.SDPServletService;
import com.adventnet.me.opmanager.service.tpiservice.service.SDPService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPAPIUtil {
	
	/**
	 * Dispatches on the proName argument rather than the stored settings; any other name does
	 * nothing. A null proName throws inside the try and is only printed.
	 */
	public static void deleteSDPRequest(SDPService service,Long woID,String serverUrl,String key,String proName){
		try{
			if(proName.equals("SDPRESTAPI"))
			   SDPAPIHandler.deleteRequest(service.getHttpClient(),woID,serverUrl,key);
			else if(proName.equals("SDPMSPRESTAPI"))
			   SDPMSPAPIHandler.deleteMSPRequest(service.getHttpClient(),woID,serverUrl,key);
		}catch(Exception e){
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Returns "" for an unknown product or on failure. reopenFlag is used only by the servlet
	 * path, and woID only by the v3 REST path.
	 */
	public static String docloseRequest(SDPRequest reqModel,Long woID,String reopenFlag){
		String responseString = "";
		try{
			String productName = SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName();
			if(productName.equals("SDPSERVLETAPI")){
				responseString = SDPServletService.closeRequest(reqModel,reopenFlag);
			}
			else if(productName.equals("SDPRESTAPI")){
				// The version string "v1/v2" is compared ignoring case; any other value closes
				// through the v3 call by woID.
				if(SDPTPIHandler.getInstance().getSdpRestAPIVersion().equalsIgnoreCase("v1/v2"))
				   responseString = SDPTPIHandler.getInstance().getService().closeRequest(reqModel);
				else
				   responseString = SDPTPIHandler.getInstance().getService().closeV3Request(woID);
			}
			else if(productName.equals("SDPMSPRESTAPI")){
				responseString = SDPTPIHandler.getInstance().getService().closeMSPRequest(reqModel);
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		return responseString;
	}
	
	/**
	 * Only the servlet product is handled; every other product returns "".
	 */
	public static String processTicket(SDPRequest reqModel){
		
		String responseString = "";
		// Read outside the try, so a failure while reading the product name propagates to the
		// caller.
		String productName = SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName();
		try{
			
			if(productName.equals("SDPSERVLETAPI")){
				String reopenFlag = SDPDao.getValueForProps("ReopenTicket");
				Long woID = LogaTicket.getInstance().getWID(reqModel.getTime(),reqModel.getTime());
				
				// The reopen setting and the work order id found for the request time go with the
				// request.
				responseString = SDPServletService.addRequest(reqModel,reopenFlag,woID);
				
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return responseString;
	}
	
	/**
	 * The branch is chosen from the handler's service settings, but the call itself goes to the
	 * service parameter.
	 */
	public static JSONArray getCategoryList(SDPService service) throws TPIException{
		JSONArray responseArray = new JSONArray();
		try{
			if(SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPRESTAPI"))
			   responseArray = service.getCategoryList().toJSONArray();
			else{
				// Every product other than "SDPRESTAPI", including the servlet one, takes the MSP
				// path.
				SDPInputObject obj = new SDPInputObject();
				JSONObject toPut = new JSONObject();
				toPut.put("accountname", SDPTPIHandler.getInstance().getTpiProp("mspAccountName"));
				toPut.put("sitename",SDPTPIHandler.getInstance().getTpiProp("mspSiteName"));
				obj.setInput_data(toPut);
				responseArray = service.getMSPCategory(obj).toJSONArray();
			}
		}catch(TPIException ex){
			throw ex;
		}
		catch(Exception e){
			// Here the method falls through and returns the empty array created above.
			e.printStackTrace();
		}
		
		return responseArray;
	}
	
	public static JSONArray getPriorityList(SDPService service) throws TPIException{
		JSONArray responseArray = new JSONArray();
		try{
			if(SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPRESTAPI"))
			   responseArray = service.getPriorityList().toJSONArray();
			else{
				SDPInputObject obj = new SDPInputObject();
				JSONObject toPut = new JSONObject();
				toPut.put("accountname", SDPTPIHandler.getInstance().getTpiProp("mspAccountName"));
				toPut.put("sitename",SDPTPIHandler.getInstance().getTpiProp("mspSiteName"));
				obj.setInput_data(toPut);
				responseArray = service.getMSPPriority(obj).toJSONArray();
			}
		}catch(TPIException ex){
			throw ex;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return responseArray;
	}
	
	public static JSONArray getgrpTechList(SDPService service) throws TPIException {
		JSONArray responseArray = new JSONArray();
		try{
			// Created before the branch, so the REST call receives an object with no input data
			// set.
			SDPInputObject obj = new SDPInputObject();
			if(SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPRESTAPI"))
               responseArray = service.getgrpTechList(obj).toJSONArray();
			else{
				JSONObject toPut = new JSONObject();
				toPut.put("accountname", SDPTPIHandler.getInstance().getTpiProp("mspAccountName"));
				toPut.put("sitename",SDPTPIHandler.getInstance().getTpiProp("mspSiteName"));
				obj.setInput_data(toPut);				
				responseArray = service.getMSPGroups(obj).toJSONArray();
				
			}
		}catch(TPIException ex){
			throw ex;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return responseArray;
	}
	
	public static JSONArray getSubCategory(SDPService service,String categoryID) throws TPIException{
		JSONArray responseArray = new JSONArray();
		try{
			if(SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPRESTAPI")){
				// The REST path passes the id inside an SDPCategory, while the MSP path sends it
				// as "categoryid" in the input data.
				SDPCategory catObj = new SDPCategory(categoryID);
			    responseArray = service.getSubCategory(catObj).toJSONArray();
			}
			else{
				SDPInputObject obj = new SDPInputObject();
				JSONObject toPut = new JSONObject();
				toPut.put("accountname", SDPTPIHandler.getInstance().getTpiProp("mspAccountName"));
				toPut.put("sitename",SDPTPIHandler.getInstance().getTpiProp("mspSiteName"));
				toPut.put("categoryid", categoryID);
				obj.setInput_data(toPut);
				responseArray = service.getMSPSubCategory(obj).toJSONArray();
			}
			
		}catch(TPIException ex){
			throw ex;
		}catch(Exception e){
			e.printStackTrace();
		}
		return responseArray;
	}
	
	public static JSONArray getItem(SDPService service,String subCategoryID)throws TPIException{
		JSONArray responseArray = new JSONArray();
		try{
			if(SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPRESTAPI")){
				// The REST path passes the id inside an SDPSubCategory, while the MSP path sends
				// it as "subcategoryid".
				SDPSubCategory sdpSubCategory = new SDPSubCategory();
			    sdpSubCategory.setId(subCategoryID);
				responseArray = service.getItem(sdpSubCategory).toJSONArray();
			}
			else{
				SDPInputObject inputObject = new SDPInputObject();
				JSONObject toPut = new JSONObject();
				toPut.put("accountname", SDPTPIHandler.getInstance().getTpiProp("mspAccountName"));
				toPut.put("sitename",SDPTPIHandler.getInstance().getTpiProp("mspSiteName"));
				toPut.put("subcategoryid", subCategoryID);
				inputObject.setInput_data(toPut);
				responseArray = service.getMSPItem(inputObject).toJSONArray();
			}
			
		}catch(TPIException ex){
			throw ex;
		}catch(Exception e){
			e.printStackTrace();
		}
		return responseArray;
	}
	public static JSONArray getTechnician(SDPService service,String groupid) throws TPIException{
		JSONArray responseArray = new JSONArray();
		try{
			if(SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPRESTAPI")){
				SDPInputObject inputObject = new SDPInputObject();
				JSONObject toPut = new JSONObject();
				// The REST key is upper-case "GROUPID", while the MSP branch uses lower-case
				// "groupid".
				toPut.put("GROUPID", groupid);
			    inputObject.setInput_data(toPut);
			    responseArray = service.getTechnician(inputObject).toJSONArray();
			}
			else{
				SDPInputObject inputObject = new SDPInputObject();
				JSONObject toPut = new JSONObject();
				toPut.put("accountname", SDPTPIHandler.getInstance().getTpiProp("mspAccountName"));
				toPut.put("sitename",SDPTPIHandler.getInstance().getTpiProp("mspSiteName"));
				toPut.put("groupid", groupid);
				inputObject.setInput_data(toPut);
				responseArray = service.getMSPTechnician(inputObject).toJSONArray();
			}
		}catch(TPIException ex){
			throw ex;
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return responseArray;
	}
	/**
	 * Makes no product check and always calls the v3 technician lookup. No other exception is
	 * caught, so anything besides TPIException also propagates.
	 */
	public static JSONArray getV3Technician(SDPService service,String groupid) throws TPIException{
		JSONArray responseArray = new JSONArray();
		try{
				SDPV3Technician tech = new SDPV3Technician();
				tech.setGroupId(groupid);
				responseArray = service.getV3Technician(tech).toJSONArray();
			
		}catch(TPIException ex){
			throw ex;
		}
		return responseArray;
	}
	
}
