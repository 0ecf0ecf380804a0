/*
 * Routes ServiceDesk ticket and lookup operations to the right backend, chosen by comparing the
 * configured product name with "SDPSERVLETAPI", "SDPRESTAPI" or "SDPMSPRESTAPI". Request actions
 * (delete, close, add) call SDPAPIHandler, SDPMSPAPIHandler, SDPServletService or the
 * SDPTPIHandler singleton's service. The list lookups build an SDPInputObject and convert the
 * model the service returns into a JSONArray. The MSP lookups all send the "mspAccountName" and
 * "mspSiteName" properties as "accountname" and "sitename". Failures other than TPIException are
 * printed, and the caller gets an empty string or array.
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
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPDao;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.service.SDPServletService;
import com.adventnet.me.opmanager.service.tpiservice.service.SDPService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPAPIUtil{
	
	/**
	 * proName is supplied by the caller, not read from settings. Any other value, including
	 * "SDPSERVLETAPI", deletes nothing, and a null proName throws inside the try and is only
	 * printed.
	 */
	public static void deleteSDPRequest(SDPService service, Long woID,String serverUrl, String key, String proName)
	  {
	    try
	    {
	      if(proName.equals("SDPRESTAPI")){
	    	  SDPAPIHandler.deleteRequest(service.getHttpClient(),woID, serverUrl,  key);
	      }
	      else if(proName.equals("SDPMSPRESTAPI")){
	    	  SDPMSPAPIHandler.deleteMSPRequest(service.getHttpClient(),woID,serverUrl, key);
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	  }
	
  /**
   * Returns "" when the product name matches no branch or when any step throws, so callers cannot
   * tell a failed close from an empty reply.
   */
  public static String docloseRequest(SDPRequest reqModel, Long woID, String reopenFlag)
  {
    String responseString = "";
    try
    {
      String productName = SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName();
      // Only the servlet path uses reopenFlag, and only the v3 REST path uses woID.
      if (productName.equals("SDPSERVLETAPI"))
      {
    	  responseString = SDPServletService.closeRequest(reqModel, reopenFlag);
      }
      else if (productName.equals("SDPRESTAPI"))
      {
        // The version string must equal "v1/v2" (case ignored) to use the model-based close. Any
        // other value falls through to the v3 close by woID.
        if (SDPTPIHandler.getInstance().getSdpRestAPIVersion().equalsIgnoreCase("v1/v2"))
        {
          responseString = SDPTPIHandler.getInstance().getService().closeRequest(reqModel);
        }
        else
        {
          responseString = SDPTPIHandler.getInstance().getService().closeV3Request(woID);
        }
      }
      else if (productName.equals("SDPMSPRESTAPI"))
      {
    	  responseString = SDPTPIHandler.getInstance().getService().closeMSPRequest(reqModel);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return responseString;
  }
  
  /**
   * Only "SDPSERVLETAPI" adds a ticket here, and every other product returns "". The product
   * lookup sits outside the try, so a failure there reaches the caller instead of being printed.
   */
  public static String processTicket(SDPRequest reqModel)
  {
    String responseString = "";
    String productName = SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName();
    try
    {
      if (productName.equals("SDPSERVLETAPI"))
      {
        String reopenFlag = SDPDao.getValueForProps("ReopenTicket");
        // The same request time is passed as both arguments of getWID.
        Long woID = LogaTicket.getInstance().getWID(reqModel.getTime(), reqModel.getTime());
        responseString = SDPServletService.addRequest(reqModel, reopenFlag, woID);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return responseString;
  }
	
	
	/**
	 * The backend is chosen from the singleton's settings, not from the passed service, but the
	 * passed service makes the call. Any product name other than "SDPRESTAPI" takes the MSP path.
	 */
	public static JSONArray getCategoryList(final SDPService service) throws TPIException{
		JSONArray responseArray = new JSONArray();
		try {
			if(SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPRESTAPI")){
				responseArray =  service.getCategoryList().toJSONArray();
			}else{
				// The MSP lookup is scoped by account and site, taken from the TPI properties.
				SDPInputObject obj = new SDPInputObject();
				final JSONObject toPut = new JSONObject();
				toPut.put("accountname", SDPTPIHandler.getInstance().getTpiProp ("mspAccountName"));
				toPut.put("sitename", SDPTPIHandler.getInstance().getTpiProp ("mspSiteName"));
				obj.setInput_data(toPut);
				responseArray = service.getMSPCategory(obj).toJSONArray();
			}
		} catch (TPIException ex) {
			// TPIException is rethrown so callers see backend errors. Other exceptions, such as a
			// JSONException from put, leave the empty array to be returned.
			throw ex;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return responseArray;
	}
	
	/**
	 * Uses the same REST-or-MSP split and error handling as getCategoryList.
	 */
	public static JSONArray getPriorityList(final SDPService service) throws TPIException{
		JSONArray responseArray = new JSONArray();
		try {
			if(SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPRESTAPI"))
			{
				responseArray = service.getPriorityList().toJSONArray();
			}
			else
			{
				SDPInputObject obj = new SDPInputObject();
				final JSONObject toPut = new JSONObject();
				toPut.put("accountname", SDPTPIHandler.getInstance().getTpiProp ("mspAccountName"));
				toPut.put("sitename", SDPTPIHandler.getInstance().getTpiProp ("mspSiteName"));
				obj.setInput_data(toPut);
				responseArray = service.getMSPPriority(obj).toJSONArray();
			}
		} catch (TPIException ex) {
			throw ex;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return responseArray;
	}
	
	/**
	 * The REST branch sends an empty SDPInputObject, so only the MSP branch carries account and
	 * site data.
	 */
	public static JSONArray getgrpTechList(final SDPService service) throws TPIException{
		JSONArray responseArray = new JSONArray();
		try {
			// Created before the branch because both paths pass this object.
			SDPInputObject obj = new SDPInputObject();
			if(SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPRESTAPI"))
			{
				responseArray = service.getgrpTechList(obj).toJSONArray();
			}
			else
			{
				final JSONObject toPut = new JSONObject();
				toPut.put("accountname", SDPTPIHandler.getInstance().getTpiProp ("mspAccountName"));
				toPut.put("sitename", SDPTPIHandler.getInstance().getTpiProp ("mspSiteName"));
				obj.setInput_data(toPut);
				responseArray = service.getMSPGroups(obj).toJSONArray();	
			}
		} catch (TPIException ex) {
			throw ex;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return responseArray;
	}
	
	/**
	 * categoryID is wrapped in an SDPCategory for REST and sent as "categoryid" for MSP.
	 */
	public static JSONArray getSubCategory(final SDPService service,final String categoryID) throws TPIException{
		JSONArray responseArray = new JSONArray();
		try {
			if(SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPRESTAPI"))
			{
				final SDPCategory catObj = new SDPCategory(categoryID);
				responseArray = service.getSubCategory(catObj).toJSONArray();
			}
			else
			{
				SDPInputObject obj = new SDPInputObject();
				final JSONObject toPut = new JSONObject();
				toPut.put("accountname", SDPTPIHandler.getInstance().getTpiProp ("mspAccountName"));
				toPut.put("sitename", SDPTPIHandler.getInstance().getTpiProp ("mspSiteName"));
				toPut.put("categoryid", categoryID);
				obj.setInput_data(toPut);
				responseArray = service.getMSPSubCategory(obj).toJSONArray();
			}	
		} catch (TPIException ex) {
			throw ex;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return responseArray;
	}
	
	/**
	 * subCategoryID is set on an SDPSubCategory for REST and sent as "subcategoryid" for MSP.
	 */
	public static JSONArray getItem(final SDPService service,final String subCategoryID) throws TPIException{
		JSONArray responseArray = new JSONArray();
		try {
			if(SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPRESTAPI"))
			{
				final SDPSubCategory sdpSubCategory = new SDPSubCategory();
				sdpSubCategory.setId(subCategoryID);
				responseArray = service.getItem(sdpSubCategory).toJSONArray();
			}
			else
			{
				SDPInputObject inputObject = new SDPInputObject();
				final JSONObject toPut = new JSONObject();
				toPut.put("accountname", SDPTPIHandler.getInstance().getTpiProp ("mspAccountName"));
				toPut.put("sitename", SDPTPIHandler.getInstance().getTpiProp ("mspSiteName"));
				toPut.put("subcategoryid", subCategoryID);
				inputObject.setInput_data(toPut);
				responseArray = service.getMSPItem(inputObject).toJSONArray();
			}
		} catch (TPIException ex) {
			throw ex;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return responseArray;
	}
	
	/**
	 * Only JSONException is caught here, so runtime exceptions from the service calls reach the
	 * caller along with TPIException.
	 */
	public static JSONArray getTechnician(final SDPService service,final String groupid) throws TPIException{
		JSONArray responseArray = new JSONArray();
		try {
			if(SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPRESTAPI"))
			{
				SDPInputObject inputObject = new SDPInputObject();
				final JSONObject toPut = new JSONObject();
				// The REST input uses the upper-case key "GROUPID", while the MSP input below uses
				// "groupid".
				toPut.put("GROUPID", groupid);
				inputObject.setInput_data(toPut);
				responseArray = service.getTechnician(inputObject).toJSONArray();
			}
			else
			{
				SDPInputObject inputObject = new SDPInputObject();
				final JSONObject toPut = new JSONObject();
				toPut.put("accountname", SDPTPIHandler.getInstance().getTpiProp ("mspAccountName"));
				toPut.put("sitename", SDPTPIHandler.getInstance().getTpiProp ("mspSiteName"));
				toPut.put("groupid", groupid);
				inputObject.setInput_data(toPut);
				responseArray = service.getMSPTechnician(inputObject).toJSONArray();
			}
		} catch (TPIException ex) {
			throw ex;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return responseArray;
	}
}
