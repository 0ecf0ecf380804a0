/*
 * Serves the map-related API calls. These cover uploading the map pages, placing and listing
 * devices on the Google map, managing the racks and floors of the data-centre view, and reading or
 * changing Layer 2 map layouts. Each public method checks its request parameters in turn. At the
 * first failure it puts the argument its message needs into params.resp.prop and writes a reply
 * through getResponseData, which turns a numeric code into a localized message. Successful changes
 * go to the data-center factory, map or Layer 2 utilities, and are then usually recorded through
 * AuditUtil with an operation ID from OpManagerServerUtil.auditOperations. The rack methods also
 * keep the shared static RackViewUtil.rackCache, a map from rack name to device names, in step
 * with what they add, update and delete.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.ITOMSecurityRequestWrapper;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.CSVParser;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MapsDBUtil;
import com.adventnet.me.opmanager.server.util.MapsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.RackViewUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.server.widgets.CCTVUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.fe.map.MapFE;
import com.adventnet.nms.fe.map.MapSessionBean;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.server.datacenter.DataCenterFactory;
import com.calvodex.opmanager.server.datacenter.FloorHandler;
import com.calvodex.opmanager.server.datacenter.RackHandler;
import com.calvodex.opmanager.server.layer2.Layer2Util;
import com.calvodex.opmanager.server.privacy.consent.ConsentAPI;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every handler receives the shared APIRequestParams. Its resp object both collects message
 * arguments in its prop map and writes the reply, so a method must put the key its response code
 * expects before calling getResponseData. The util and dbUtil helpers used throughout are
 * inherited from DefaultAPIHandler.
 */
public class MapsApiHandler extends DefaultAPIHandler {
    
        /**
         * Replaces the Google map page with an uploaded copy. It first checks that the API key is
         * authorized, that the request is multipart, that mapKey passes MapsUtil's check, and that
         * the file's checksum equals the stored gMapKey value. Consent is recorded and an audit
         * entry written only when the copy succeeds.
         */
        @Override
	public void extractGMap(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
        {
                // Authorization is checked before anything else, so an unauthorized caller gets
                // code 5050 (no privilege) before the multipart body is parsed.
                String apiKey = request.getParameter("apiKey");
		boolean isAuthorized = UserUtil.getInstance().isUserAuthorized(apiKey);
		if (!isAuthorized) {
			params.resp.sendResponse(response,getResponseData(params.resp,5050));
			return;
		}           
                
                boolean isMultipart = ServletFileUpload.isMultipartContent(request);
                List<String> errList = new ArrayList<String>();
                // Only a non-multipart body fails here. errList then holds just mapFile, which
                // becomes the parameter name in the 5003 missing-parameter message.
                if (!isMultipart) {
                    errList.add("mapFile");
                }
                if (!errList.isEmpty()) {
                        params.resp.prop.put("params", util.getListAsString(errList));
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                // The two wrappers give access both to the ordinary form fields and to the
                // uploaded file item of the multipart body.
                SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
                ITOMSecurityRequestWrapper wrapper = new ITOMSecurityRequestWrapper(securityRequest);
                Properties mapDetails = new Properties();
                // All form fields are copied into a Properties object so the consent flag and
                // mapKey can be looked up by name below.
                Enumeration<String> paramsList =  securityRequest.getParameterNames();
                while (paramsList.hasMoreElements()) {
                    String paramName = paramsList.nextElement();
                    mapDetails.setProperty(paramName, securityRequest.getParameter(paramName));
                }
                // Any consentStatus other than true, in any case, counts as denied: TRUE gives
                // accepted and a missing field gives denied. Here a denial does not stop the
                // upload; it is only stored with the consent record after a successful copy.
                String consentStatus = "true".equalsIgnoreCase(mapDetails.getProperty("consentStatus"))?"accepted":"denied";
                String mapKey = mapDetails.getProperty("mapKey");
                // A mapKey rejected by MapsUtil gets 5007, whose message lists the disallowed
                // characters from param1 and names the field from param2.
                if (!MapsUtil.getInstance().isValidMapKey(mapKey)) {                    
                        params.resp.prop.put("param1", "&lt;/&gt;&quot;&apos; and executable scripts");
                        params.resp.prop.put("param2", "mapKey");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5007));
                        return;
                }
                // With no mapFile item the upload block is skipped, result stays false and the
                // failure reply is sent.
                UploadedFileItem uploadedFileItem =  wrapper.getMultipartParameter("mapFile");
                boolean result = false;
                String key = APIUtil.getInstance().getGoogleMapKey();
                if(uploadedFileItem != null){
			File uploadedFile = uploadedFileItem.getUploadedFile();	
			// The uploaded file must hash to exactly the value stored under the gMapKey external
			// auth key. If no value is stored, or the hash differs, the file is refused as
			// modified and nothing is copied.
			String md5Val = MapsUtil.getInstance().getFileChecksum(uploadedFile );
                        String gMapKey = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm","gMapKey");
                        if (gMapKey == null || !md5Val.equals(gMapKey)) {
                            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.map.upload.filemodified")));
                            return;
                        }
			File mapFile = new File(FileConstants.MAP_HTML_FILE);
                        // The map key is substituted into the page only after copyFile reports
                        // success, and result turns true only on that path.
                        if(MapsUtil.getInstance().copyFile(uploadedFile, mapFile)){
                            MapsUtil.getInstance().replaceContentInExistingFile(FileConstants.MAP_HTML_FILE,mapKey);
                            result = true;
                        }
		}
		// This substitution runs on whatever file is at MAP_HTML_FILE whenever the configured key
		// is non-empty, even if no file was uploaded above. The key is appended after a literal
		// marker, so a key value K turns sensor=false&language=en into sensor=false&language=en&K.
		if(!key.equals("")){
			String contentToWrite = "sensor=false&language=en&"+key;
			APIUtil.getInstance().replaceContentInExistingFile(FileConstants.MAP_HTML_FILE,"sensor=false&language=en",contentToWrite);	
		}
                // Consent is stored and the audit written only on success. A failed upload is
                // answered with code 5000 and leaves no audit entry, unlike extractRegionMap.
                if(result){
                    Properties auditProps = new Properties();                    
                    ConsentAPI.getInstance().addNewConsent("MapConsent", consentStatus, 1, apiKey);
                    Map auditOperations = OpManagerServerUtil.auditOperations;                            
                    auditProps.put("OPERATIONID", auditOperations.get ("webclient.map.upload.success")+"");
                    auditProps.put("TIME", System.currentTimeMillis()+"");
                    auditProps.put("MOID", -1);
                    auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.map.upload.success"));
                    auditProps.put("LEVEL", 3);                    
                    AuditUtil.getInstance().auditEntry(auditProps);
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.support.upload.sucess")));
                    // After a successful upload the message tied to ADD_GMAP_ZMAP_ACTION is
                    // hidden; extractRegionMap hides the same one.
                    MessageProvider.getInstance().hideMessageForAction("ADD_GMAP_ZMAP_ACTION");
                }else{
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.support.upload.failure")));
                }
        }
        
        /**
         * Uses the same upload flow as extractGMap, for the region map page, with three
         * differences. Declined consent stops the request, the checksum is compared with a fixed
         * value in code, and a failed upload also writes an audit entry, at level 2 instead of 3.
         */
        @Override
        public void extractRegionMap(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
        {
                String apiKey = request.getParameter("apiKey");
                boolean isAuthorized = UserUtil.getInstance().isUserAuthorized(apiKey);
                if (!isAuthorized) {
                        params.resp.sendResponse(response,getResponseData(params.resp,5050));
                        return;
                }           

                boolean isMultipart = ServletFileUpload.isMultipartContent(request);
                List<String> errList = new ArrayList<String>();
                if (!isMultipart) {
                    errList.add("mapFile");
                }
                if (!errList.isEmpty()) {
                        params.resp.prop.put("params", util.getListAsString(errList));
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                // Unlike extractGMap, the file item is read straight from the
                // SecurityRequestWrapper, without an ITOMSecurityRequestWrapper.
                SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
                Properties mapDetails = new Properties();
                Enumeration<String> paramsList =  securityRequest.getParameterNames();
                while (paramsList.hasMoreElements()) {
                    String paramName = paramsList.nextElement();
                    mapDetails.put(paramName, securityRequest.getParameter(paramName));
                }
                String consentStatus = "true".equalsIgnoreCase(mapDetails.getProperty("consentStatus"))?"accepted":"denied";                
                // Consent is required here: anything other than consentStatus=true ends the
                // request with code 5000 before the key or the file is looked at.
                if(consentStatus.equals("denied")){
                    params.resp.sendResponse(response,params.resp.getErrorResponse(5000, "Should accept consent message to proceed"));
                    return;
                }
                String mapKey = mapDetails.getProperty("mapKey");
                if (!MapsUtil.getInstance().isValidMapKey(mapKey)) {                    
                        params.resp.prop.put("param1", "&lt;/&gt;&quot;&apos; and executable scripts");
                        params.resp.prop.put("param2", "mapKey");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5007));
                        return;
                }
                UploadedFileItem uploadedFileItem =  securityRequest.getMultipartParameter("mapFile");
                boolean result = false;
                if(uploadedFileItem != null){
                        File uploadedFile = uploadedFileItem.getUploadedFile();	
                        String md5Val = MapsUtil.getInstance().getFileChecksum(uploadedFile );
                        // The uploaded file must hash to the fixed checksum given here; any other
                        // content is refused as modified before the copy.
                        if(!md5Val.equals("57bf5fed49298efd1b1f27b5264bd61f")){
                            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.map.upload.filemodified")));
                            return;
                        }
                        File mapFile = new File(FileConstants.REGION_MAP_HTML_FILE);                        
                        if(MapsUtil.getInstance().copyFile(uploadedFile, mapFile)){
                            // The key goes into the page by rewriting the v=2.0 marker, so a
                            // mapKey of abc turns v=2.0 into v=2.0&key=abc.
                            APIUtil.getInstance().replaceContentInExistingFile(FileConstants.REGION_MAP_HTML_FILE,"v=2.0","v=2.0&key="+mapKey);
                            result = true;
                        }
                }
               // The audit fields shared by both outcomes are filled first; each branch below adds
               // its own description and level.
               Properties auditProps = new Properties();
               Map auditOperations = OpManagerServerUtil.auditOperations;                  
               auditProps.put("OPERATIONID", auditOperations.get ("webclient.map.upload.success")+"");
               auditProps.put("TIME", System.currentTimeMillis()+"");
               auditProps.put("MOID", -1);
               if(result){
                    ConsentAPI.getInstance().addNewConsent("MapConsent", consentStatus, 1, apiKey);
                    auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.map.upload.success"));
                    auditProps.put("LEVEL", 3);                    
                    AuditUtil.getInstance().auditEntry(auditProps);
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.support.upload.sucess")));                    
                    MessageProvider.getInstance().hideMessageForAction("ADD_GMAP_ZMAP_ACTION");
               }else{
                    // Failure covers a missing file item as well as a failed copy, and is audited
                    // at level 2.
                    auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.map.upload.failure"));
                    auditProps.put("LEVEL", 2);
                    AuditUtil.getInstance().auditEntry(auditProps);
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.support.upload.failure")));
               }
        }        

	/**
	 * Removes one symbol from the Google_Map.netmap map, acting for the user who owns the API key.
	 * The name may be a managed object or a probe. When it is a managed object, the audit entry
	 * uses that object's display name and ID.
	 */
	@Override
	public void removeDeviceFromGMap(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The map session bean performs the delete. The user name comes from the user details
		// stored for the API key.
		MapSessionBean bean = MapFE.getMapSession();
		String userName = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");			
		String deviceName = request.getParameter("deviceName");
		if(deviceName == null){
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}		
		// A name is accepted when it resolves to a managed object or appears in the probe name
		// list; otherwise code 5009 reports deviceName as invalid.
		OpManagerObject mo = util.getMO(deviceName);
                Vector probes = OpmeeHandler.getInstance().getAllProbeNames();
		if (mo == null && !probes.contains(deviceName)) {
			params.resp.prop.put("param", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		} 
		String  mapName = "Google_Map.netmap";
		boolean result = bean.deleteSymbol(userName,mapName, deviceName);
		if(result){
                    // For a probe there is no managed object, so the audit keeps the raw device
                    // name and MOID -1.
                    String displayName = deviceName;
                    long moid = -1;
                    if(mo != null) {
                        displayName = mo.getDisplayName();
                        moid = mo.getMoID();
                    }
               		Properties auditProps = new Properties();                    
                        Map auditOperations = OpManagerServerUtil.auditOperations;                            
                        auditProps.put("OPERATIONID", auditOperations.get("webclient.map.device.delete.success")+"");
                        auditProps.put("TIME", System.currentTimeMillis()+"");
                        auditProps.put("MOID", String.valueOf(moid));
                        auditProps.put("DESCRIPTION", displayName + " " + NmsUtil.GetString("webclient.map.device.delete.success"));
                        auditProps.put("LEVEL", 3);                        
                        AuditUtil.getInstance().auditEntry(auditProps);
                        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.map.gmap.removedevice.success")));
		} else {
			// A false from deleteSymbol maps to 5198, the remove-device failure message.
			params.resp.sendResponse(response, getResponseData(params.resp, 5198));
		}
	}
	
	/**
	 * Stores the map centre and zoom, optionally for a widget. Latitude, longitude and zoom must
	 * be present and must parse as floats.
	 */
	@Override
	public void saveGMapLocation(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String widgetID = request.getParameter("widgetid");
		// widgetid is optional. When it is sent, it must be numeric and name a widget that dbUtil
		// reports as available, else 5009.
		if (widgetID != null) {
			if (!util.isNumber(widgetID) || !dbUtil.isWidgetAvailable(Long.valueOf(widgetID))) {
				params.resp.prop.put("param", "widgetid");
				params.resp.sendResponse(response, getResponseData(params.resp, 5009));
				return;
			} 
		}

		String[] parameters = {"latitude","longitude", "zoom"};
		// All missing names are reported together in one 5003 message, joined by getListAsString.
		List errList = util.getMissingParams(request, parameters);
		if (!errList.isEmpty()) {
			params.resp.prop.put("params", util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}

		// errList is known to be empty here and is reused to collect the values Float.valueOf
		// rejects. For latitude 12.5, longitude east and zoom 4, only longitude is listed.
		// Float.valueOf also accepts forms such as NaN, Infinity or 4f, so those pass this check.
		for (int i = 0; i < parameters.length; i++) {
			try {
				Float.valueOf(request.getParameter(parameters[i]));
			} catch (NumberFormatException e) {
				errList.add(parameters[i]);
			}
		}

		if (!errList.isEmpty()) {
			params.resp.prop.put("param", util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}		
		
		// All request parameters, not only the three checked above, are passed to saveGMapLocation
		// as a Properties object. A false result maps to 5197.
		boolean status = dbUtil.saveGMapLocation(AgentUtil.getRequestParameters(request));
		if (status) {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.map.gmap.savelocation.success")));
		} else {
			params.resp.sendResponse(response, getResponseData(params.resp, 5197));
		}
		
	}

	/**
	 * Lists the devices or probes not yet placed on the Google map, as chosen by instance=device
	 * or instance=probe. Any other value leaves the map null, and that null is passed to
	 * JSONObject as it is.
	 */
	@Override
	public void listNonGMapDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String selectOption = request.getParameter("instance");
		if(selectOption == null){
			params.resp.prop.put("params", "instance");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		Map devicesList = null;
		if(selectOption.equals("device")){
			devicesList = OpManagerDBUtil.getInstance().getNonGMapMObjects();
		} else if(selectOption.equals("probe")){
			devicesList = OpManagerDBUtil.getInstance().getNonGMapProbeObjects();
		}
		params.resp.sendResponse(response, new JSONObject(devicesList).toString());
	}
        
        /**
         * Customer logins see only the racks for their user name, while other users see all racks.
         * The list is put under racksList, and listRacksResponse writes the reply from it.
         */
        @Override
        public void listRacks(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
            Properties userDetails = util.getUserDetailsForKey(request.getParameter("apiKey"));
            // USERID must be present in the key's user details, since Long.valueOf throws
            // NumberFormatException on a null string.
            Long userID = Long.valueOf(userDetails.getProperty("USERID"));
            List rackDetailsList;
            if (UserUtil.getInstance().isCustomerLogin(userID)) {
                    String userName = userDetails.getProperty("USERNAME");
                    rackDetailsList = DataCenterFactory.getRackHandler().getAllRacksProps(userName);
            } else {
                    rackDetailsList = DataCenterFactory.getRackHandler().getAllRacksProps();
            }             
            params.resp.prop.put("racksList",rackDetailsList);
            params.resp.listRacksResponse(params,request,response);
              
        }
        
        /**
         * Returns one rack's properties as JSON. A valid widget auth key or CCTV auth key skips
         * the per-user lookup. Otherwise, customer logins are limited to their user name and other
         * users get the plain lookup.
         */
        @Override
        public void getRackDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                String rackName = request.getParameter("rackName");
                if(rackName == null){
                        params.resp.prop.put("params", "rackName");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                } 
                // A rack that does not exist gets 5264, whose message names the rack through the
                // name key.
                boolean isExists = DataCenterFactory.getRackHandler().isExists(rackName);
                if(!isExists) {
                        params.resp.prop.put("name", rackName);
                        params.resp.sendResponse(response, getResponseData(params.resp, 5264));
                        return;
                }
                try{
                        // These three values are read from params.request, while rackName came
                        // from the request argument.
                        String authKey = params.request.getParameter("authKey");
                        String widgetID = params.request.getParameter("widgetID");
                        String cctvID = params.request.getParameter("cctvID");
                        Properties rackProps;			

                        // A widgetID holding the text null is treated like a missing one, so the
                        // request moves on to the CCTV and user checks.
                        if(widgetID != null && !widgetID.equalsIgnoreCase("null") && (authKey != null && WidgetUtil.isValidAuth(widgetID, authKey))) {
                                // Both key-based paths call the three-argument getRackDetails with
                                // a null user name and true.
                                rackProps = DataCenterFactory.getRackHandler().getRackDetails(rackName,null,true);
                        } else if(cctvID != null && (authKey != null && CCTVUtil.isValidAuth(cctvID, authKey))) {
                                rackProps = DataCenterFactory.getRackHandler().getRackDetails(rackName,null,true);
                        } else {
                                    Long userID = APIUtil.getInstance().getUserId();
                                if (UserUtil.getInstance().isCustomerLogin(userID)) {
                                        String userName = util.getUserName();
                                        rackProps = DataCenterFactory.getRackHandler().getRackDetails(rackName,userName);
                                } else {
                                        rackProps = DataCenterFactory.getRackHandler().getRackDetails(rackName);
                                }
                        }

                        // Because existence was checked above, an empty or null result is reported
                        // as lack of authorization, not as a missing rack.
                        if(rackProps != null && !rackProps.isEmpty()){
                                        params.resp.sendResponse(response, util.propertiesToJson(rackProps));
                        } else {
                                        params.resp.prop.put("param", "rackName");
                                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                        }
                }catch(Exception ex){
                        ex.printStackTrace();
                }
        }
        
        /**
         * Validates each rack field in a fixed order and records the rack's device list in
         * RackViewUtil.rackCache. It then checks MSP customer ownership of those devices and saves
         * the rack through DataCenterFactory.addObject. Code 0 means success; any other code goes
         * straight to getResponseData.
         */
        @Override
        public void addRack(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
			// The thread-local user properties must carry both Boolean flags, since unboxing a
			// missing one throws.
			Properties userProps = (Properties) APIThreadLocal.get();
			boolean isUserAuthorized = (Boolean) userProps.get("isUserAuthorized"); 
			boolean isCustomer = (Boolean) userProps.get("isCustomer");
                        String rackName = request.getParameter("rackName");
                        if(rackName == null){
                                params.resp.prop.put("params", "rackName");
                                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                                return;
                        }                
                        // Existence is checked before the character rules, so a duplicate name
                        // gets 5265 even if it also contains refused characters.
                        boolean isExists = DataCenterFactory.getRackHandler().isExists(rackName);
                        if(isExists) {
                                params.resp.prop.put("name", NmsUtil.GetString("widget.name.rackdetails"));
                                params.resp.sendResponse(response, getResponseData(params.resp, 5265));
                                return;
                        }
                        // The name must be one or more characters, none of them from the listed
                        // set, and must contain no HTML or script events. Underscores are allowed
                        // here but not in the label. Because commas are refused, deleteRack can
                        // split a comma list of names created here.
                        if(!rackName.matches("[^#^@*&+%(){}=\\\\<>'$\\[\\]:,;|\\?.\\-/]+") || util.isHTMLContentPresent(rackName) || util.isJSEventExist(rackName)){
                                params.resp.prop.put("param1", "^#^@*&+%(){}=\\\\<>'$\\[\\]:,;|\\?.\\-/' and executable scripts");
                                params.resp.prop.put("param2", "rackName");
                                params.resp.sendResponse(response, getResponseData(params.resp, 5007));
                                return;
                        }
                        String rackLabel = request.getParameter("rackLabel");
                        if(rackLabel == null){
                                params.resp.prop.put("params", "rackLabel");
                                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                                return;
                        }
                        // The label must not already be the display name of another Rack. This
                        // check runs before the label's character rules.
                        boolean isDispNameExist = dbUtil.isDisplayNameExists(rackName, rackLabel, "Rack");
                        if(isDispNameExist){
                                params.resp.prop.put("name", rackLabel);
                                params.resp.sendResponse(response, getResponseData(params.resp, 5265));
                                return;
                        }
                        // This is the name's set plus underscore, so rack_a is a valid name but
                        // not a valid label.
                        if(!rackLabel.matches("[^#^@*&+%(){}=\\\\<>'$\\[\\]:,;|\\?_.\\-/]+") || util.isHTMLContentPresent(rackLabel) || util.isJSEventExist(rackLabel)){
                                params.resp.prop.put("param1", "^#^@*&+%(){}=\\\\<>'$\\[\\]:,;|\\?_.\\-/' and executable scripts");
                                params.resp.prop.put("param2", "rackLabel");
                                params.resp.sendResponse(response, getResponseData(params.resp, 5007));
                                return;
                        }
                        // A missing rackLength reaches parseInt as null, which throws
                        // NumberFormatException. It is therefore reported as invalid (5009) rather
                        // than missing, unlike in updateRack.
                        int rackLength = 0;
                        try{
                                rackLength = Integer.parseInt(request.getParameter("rackLength"));
                        } catch(NumberFormatException e) {
                                params.resp.prop.put("param", "rackLength");
                                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                                return;
                        }
                        // Only lengths above 52 are refused, with 5279; zero and negative lengths
                        // pass on.
                        if(rackLength > 52) {
                                params.resp.sendResponse(response, getResponseData(params.resp, 5279));
                                return;
                        }
                        if(request.getParameter("rackBreadth") == null){
                                params.resp.prop.put("params", "rackBreadth");
                                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                                return;
                        }
                        // rackBreadth is checked for null first and then parsed, with no upper or
                        // lower bound applied.
                        int rackBreadth = 0;
                        try{
                                rackBreadth = Integer.parseInt(request.getParameter("rackBreadth"));
                        } catch(NumberFormatException e) {
                                params.resp.prop.put("param", "rackBreadth");
                                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                                return;
                        }
                        String rackNumbering = request.getParameter("rackNumbering");
                        if(rackNumbering == null){
                                params.resp.prop.put("params", "rackNumbering");
                                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                                return;
                        }
                        String rackOrientation = request.getParameter("rackOrientation");
                        if(rackOrientation == null){
                                params.resp.prop.put("params", "rackOrientation");
                                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                                return;
                        }
                        // powerCapacity, temperatureCapacity and addedDevices are optional and are
                        // put into the rack properties only when sent.
                        String powerCapacity = request.getParameter("powerCapacity");
                        String temperatureCapacity = request.getParameter("temperatureCapacity");
                        String addedDevices = request.getParameter("addedDevices");
                        boolean rackCheck = false;
                        ArrayList<String> devices = new ArrayList<String>();
                        // The cache key is the rack name plus _Rack, with a dot and the probe key
                        // appended when the server role is 2. For rack R1 on a probe with key P it
                        // is R1_Rack.P.
                        String ModifiedRackName = rackName + "_Rack";
                        if (NmsUtil.getServerRole() == 2) {                                    
                            ModifiedRackName += "." + NmsUtil.getProbeKey();
                        }
                        // addedDevices must be a JSON array of objects that each carry deviceName,
                        // or the JSON calls throw. If the cache already holds the key, the loop
                        // stops at the first element, rackCheck is set and the existing entry is
                        // left alone. Otherwise every name is collected, so
                        // [{deviceName:sw1},{deviceName:sw2}] yields [sw1, sw2].
                        if(addedDevices != null){
                            JSONArray deviceList = new JSONArray(addedDevices);
                            for (int i = 0; i < deviceList.length(); ++i) {
                               JSONObject object = deviceList.getJSONObject(i);
                               String deviceName = object.getString("deviceName"); 
                               if(RackViewUtil.rackCache.containsKey(ModifiedRackName)){
                                   rackCheck = true;
                                break;
                               }else{
                                   devices.add(deviceName);
                               }  
                            }
                            if(!rackCheck){
                              RackViewUtil.rackCache.put(ModifiedRackName,devices);
                            }
                       }
                       else if(addedDevices == null){
                              RackViewUtil.rackCache.put(ModifiedRackName,devices);
                       }    
                        Properties rackProps = new Properties();
                        String customerID = request.getParameter("customerID");
                        String regionID = request.getParameter("probeID");
                        // On an MSP central server, when a customer and region are given and
                        // devices were collected, every device must belong to that customer and
                        // region, else 5054. devices stays empty when the cache already held the
                        // key, which skips this check. The cache entry written above stays in
                        // place when this check refuses the request.
                        if(NmsUtil.isMSPCentral && customerID != null && !"".equals(customerID.trim()) && regionID != null && !"".equals(regionID.trim()) && devices != null && !devices.isEmpty() && !CustomerHandler.getInstance().isSameCustomer(devices, Long.valueOf(customerID),Long.valueOf(regionID))){
                           params.resp.sendResponse(response, params.resp.getErrorResponse(5054, MessageFormat.format(NmsUtil.GetString("webclient.api.msp.noprivilege"), "Rack")));
                           return;
                        }
                        // This stores the same list object again under the same key that was
                        // written above.
                        if(!rackCheck){
                            RackViewUtil.rackCache.put(ModifiedRackName,devices);
                        }
                        // The saved properties use name for the rack name and displayName for the
                        // label. Optional fields are left out rather than stored as empty values.
                        rackProps.setProperty("name", rackName);
                        rackProps.setProperty("displayName", rackLabel);
                        rackProps.setProperty("rackLength", rackLength+"");
                        rackProps.setProperty("rackBreadth", rackBreadth+"");
                        rackProps.setProperty("rackNumbering", rackNumbering);
                        rackProps.setProperty("rackOrientation", rackOrientation);
                        if(powerCapacity != null){
                                rackProps.setProperty("powerCapacity", powerCapacity);
                        }
                        if(temperatureCapacity != null){
                                rackProps.setProperty("temperatureCapacity", temperatureCapacity);
                        }
                        if(addedDevices != null){
                                rackProps.setProperty("addedDevices", addedDevices);
                        }
                        int code = DataCenterFactory.addObject("Rack",rackProps);
                        // name is set to the rack entity label so both the 5267 success reply and
                        // any failure message built from code can show it.
                        params.resp.prop.put("name", NmsUtil.GetString("widget.name.rackdetails"));
                        if(code == 0) {
                                // The status update uses the same suffix rule as the cache key, so
                                // it addresses the rack by its full name.
                                String probeID = "";
                                if (NmsUtil.getServerRole() == 2) {                                    
                                    probeID = "." + NmsUtil.getProbeKey();
                                }
                                RackViewUtil.getInstance().updateRackandFloorStatus(rackName + "_Rack" + probeID);
                                // On MSP central the new rack is linked to the chosen customer and
                                // region. The name passed has the _Rack suffix but no probe
                                // suffix, and the last argument is false here and true in
                                // updateRack.
                                if(NmsUtil.isMSPCentral && customerID != null && !"".equals(customerID) && regionID != null && !"".equals(regionID.trim())){
                                    CustomerHandler.getInstance().updateSelectedCustomer(rackName+"_Rack", Long.valueOf(customerID), Long.valueOf(regionID), "false");
                                }
                                 // The licensed module count is pushed after each successful add;
                                 // deleteRack pushes it after deleting at least one rack.
                                 LicenseQueryUtil.pushLicenceModuleCountToNOC();
                                 Properties auditProps = new Properties();
                                 Map auditOperations = OpManagerServerUtil.auditOperations;                             
                                 auditProps.put("OPERATIONID", auditOperations.get("webclient.rack.add.success")+"");
                                 auditProps.put("TIME", System.currentTimeMillis()+"");
                                 auditProps.put("MOID", -1);
                                 auditProps.put("DESCRIPTION", rackLabel + " " + NmsUtil.GetString("webclient.rack.add.success"));
                                 auditProps.put("LEVEL", 3);                                 
                                 AuditUtil.getInstance().auditEntry(auditProps);
                                 params.resp.sendResponse(response, getResponseData(params.resp, 5267));
                                 // After a successful add, the message tied to
                                 // NO_RACKS_ADDED_ACTION is hidden.
                                 MessageProvider.getInstance().hideMessageForAction("NO_RACKS_ADDED_ACTION");

                        } else {
                                params.resp.sendResponse(response, getResponseData(params.resp, code));
                        }
        
        }
        
        /**
         * Checks that the rack exists and validates fields in much the same order as addRack. It
         * then adds any newly listed devices to the rack's cache entry and saves through
         * DataCenterFactory.updateObject. Unlike addRack, the cache key and the status update use
         * rackName exactly as received, without the _Rack or probe suffix.
         */
        @Override
        public void updateRack(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                Properties userProps = (Properties) APIThreadLocal.get();
		boolean isUserAuthorized = (Boolean) userProps.get("isUserAuthorized"); 
		boolean isCustomer = (Boolean) userProps.get("isCustomer");
                String rackName = request.getParameter("rackName");
                if(rackName == null){
                        params.resp.prop.put("params", "rackName");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                boolean isExists = DataCenterFactory.getRackHandler().isExists(rackName);
                if(!isExists) {
                        params.resp.prop.put("name", NmsUtil.GetString("widget.name.rackdetails"));
                        params.resp.sendResponse(response, getResponseData(params.resp, 5264));
                        return;
                }
                String rackLabel = request.getParameter("rackLabel");
                if(rackLabel == null){
                        params.resp.prop.put("params", "rackLabel");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                // The new label must not be another Rack's display name. This is checked before
                // the old label is read.
                boolean isDispNameExist = dbUtil.isDisplayNameExists(rackName, rackLabel, "Rack");
                if(isDispNameExist){
                        params.resp.prop.put("name", rackLabel);
                        params.resp.sendResponse(response, getResponseData(params.resp, 5265));
                        return;
                }
                // The old label is read through the rack's full name. The character rule, a
                // different set from addRack's, is applied only when the label changes, so an
                // unchanged label is accepted as it is.
                String rackLabelold = OpManagerDBUtil.getInstance().getDisplayName(new RackHandler().getFullName(rackName));                
                if(!rackLabelold.equals(rackLabel) && (!rackLabel.matches("^[^\\/:*?\"<>|%#&']+$") || util.isHTMLContentPresent(rackLabel) || util.isJSEventExist(rackLabel))){
                        params.resp.prop.put("param1", "\\/:*?\"<>|%#&' and executable scripts");
                        params.resp.prop.put("param2", "rackLabel");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5007));
                        return;
                }                     
                // rackLength is checked for null first here, so a missing value gets 5003 rather
                // than the 5009 that addRack gives. The 52 limit below is the same.
                if(request.getParameter("rackLength") == null){
                        params.resp.prop.put("params", "rackLength");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                int rackLength = 0;
                try{
                        rackLength = Integer.parseInt(request.getParameter("rackLength"));
                } catch(NumberFormatException e) {
                        params.resp.prop.put("param", "rackLength");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                        return;
                }
                if(rackLength > 52) {
                        params.resp.sendResponse(response, getResponseData(params.resp, 5279));
                        return;
                }
                if(request.getParameter("rackBreadth") == null){
                        params.resp.prop.put("params", "rackBreadth");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                int rackBreadth = 0;
                try{
                        rackBreadth = Integer.parseInt(request.getParameter("rackBreadth"));
                } catch(NumberFormatException e) {
                        params.resp.prop.put("param", "rackBreadth");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                        return;
                }
                String rackNumbering = request.getParameter("rackNumbering");
                if(rackNumbering == null){
                        params.resp.prop.put("params", "rackNumbering");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                String rackOrientation = request.getParameter("rackOrientation");
                if(rackOrientation == null){
                        params.resp.prop.put("params", "rackOrientation");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                String powerCapacity = request.getParameter("powerCapacity");
                String temperatureCapacity = request.getParameter("temperatureCapacity");
                String addedDevices = request.getParameter("addedDevices");
                JSONArray deviceListAdd = null;
                // An empty addedDevices string is treated as absent and is not parsed as JSON.
                if(addedDevices != null && !addedDevices.equals("")){
                    deviceListAdd = new JSONArray(addedDevices);
                }
                ArrayList devices = new ArrayList();
                // Collects only the device names not already in this rack's cached list. If the
                // rack has no cache entry, the loop stops at once and nothing is collected. With
                // cached [sw1] and input sw1, sw2, devices becomes [sw2].
                if(deviceListAdd !=null){
                        for (int i = 0; i < deviceListAdd.length(); ++i) {
                                JSONObject object = deviceListAdd.getJSONObject(i);
                                String deviceName = object.getString("deviceName");                        
                                if(!RackViewUtil.rackCache.containsKey(rackName)){
                                    break;
                                }else if(!RackViewUtil.rackCache.get(rackName).contains(deviceName)){
                                    devices.add(deviceName);
                                }   
                        }
                }
                // deletedDevices is passed to updateObject as sent.
                String deletedDevices = request.getParameter("deletedDevices");
                Properties rackProps = new Properties();
                String customerID = request.getParameter("customerID");
                String probeID = request.getParameter("probeID");
                // This is the same MSP ownership check as in addRack, using the probeID parameter
                // as the region and only the newly collected devices.
                if(NmsUtil.isMSPCentral && customerID != null && !"".equals(customerID.trim()) && probeID != null && !"".equals(probeID.trim()) && devices != null && !devices.isEmpty() && !CustomerHandler.getInstance().isSameCustomer(devices, Long.valueOf(customerID),Long.valueOf(probeID))){
                   params.resp.sendResponse(response, params.resp.getErrorResponse(5054, MessageFormat.format(NmsUtil.GetString("webclient.api.msp.noprivilege"), "Rack")));
                   return;
                }
                // New devices are appended to the cached list in place. devices is non-empty only
                // when the cache entry exists, so get cannot return null here.
                if(!devices.isEmpty()){
                   for(int i=0;i<devices.size();i++){                                       
                    RackViewUtil.rackCache.get(rackName).add(devices.get(i).toString());
                   }     
                }
                rackProps.setProperty("name", rackName);
                rackProps.setProperty("displayName", rackLabel);
                rackProps.setProperty("rackLength", rackLength+"");
                rackProps.setProperty("rackBreadth", rackBreadth+"");
                rackProps.setProperty("rackNumbering", rackNumbering);
                rackProps.setProperty("rackOrientation", rackOrientation);
                if(powerCapacity != null){
                        rackProps.setProperty("powerCapacity", powerCapacity);
                }
                if(temperatureCapacity != null){
                        rackProps.setProperty("temperatureCapacity", temperatureCapacity);
                }
                if(addedDevices != null){
                        rackProps.setProperty("addedDevices", addedDevices);
                }
                if(deletedDevices != null){
                        rackProps.setProperty("deletedDevices", deletedDevices);
                }
                int code = DataCenterFactory.updateObject("Rack",rackProps);
                params.resp.prop.put("name", NmsUtil.GetString("widget.name.rackdetails"));
                // The customer mapping update and the audit entry happen only when the label
                // changed. A change of size or devices alone is saved without an audit entry.
                if(code == 0) {
                        if(!rackLabelold.equals(rackLabel)){
                            if(NmsUtil.isMSPCentral && customerID != null && !"".equals(customerID) && probeID != null && !"".equals(probeID.trim())){
                                CustomerHandler.getInstance().updateSelectedCustomer(rackName, Long.valueOf(customerID), Long.valueOf(probeID), "true");
                            }
                            Properties auditProps = new Properties();
                            Map auditOperations = OpManagerServerUtil.auditOperations;                            
                            auditProps.put("OPERATIONID", auditOperations.get("webclient.rack.name.modify.success")+"");
                            auditProps.put("TIME", System.currentTimeMillis()+"");
                            auditProps.put("MOID", -1);
                            auditProps.put("DESCRIPTION", rackLabelold + " " + NmsUtil.GetString("webclient.rack.name.modify.success") + " " + rackLabel);
                            auditProps.put("LEVEL", 3);                            
                            AuditUtil.getInstance().auditEntry(auditProps);
                        }
                        // The reply is sent before the rack and floor status update runs;
                        // updateFloor does these in the opposite order.
                        params.resp.sendResponse(response, getResponseData(params.resp, 5269));
                        RackViewUtil.getInstance().updateRackandFloorStatus(rackName);
                        return;
                } else {
                   params.resp.sendResponse(response, getResponseData(params.resp, code));
                }
        }
        
        /**
         * Deletes one or more racks given as a comma-separated rackName, removing each one from
         * the cache. Every rack is attempted, even after a failure. Success (5271, with one audit
         * entry) is reported only when all deletions succeed; otherwise the reply is 5272.
         */
        @Override
        public void deleteRack(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                Properties userProps = (Properties) APIThreadLocal.get();
                boolean isUserAuthorized = (Boolean) userProps.get("isUserAuthorized"); 
                boolean isCustomer = (Boolean) userProps.get("isCustomer");
                String rackName = request.getParameter("rackName");
                if(rackName == null){
                        params.resp.prop.put("params", "rackName");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                // rackName is URL-decoded once more after the container's own decoding, so a value
                // arriving as R1%2CR2 becomes R1,R2 and is split into two names.
                rackName = URLDecoder.decode(rackName,"UTF-8");
                // The existence check receives the whole decoded value, before it is split.
                boolean isExists = DataCenterFactory.getRackHandler().isExists(rackName);
                if(!isExists) {
                        params.resp.prop.put("name", NmsUtil.GetString("widget.name.rackdetails"));
                        params.resp.sendResponse(response, getResponseData(params.resp, 5264));
                        return;
                }
                params.resp.prop.put("name", NmsUtil.GetString("widget.name.rackdetails"));
                String[] racks= rackName.split(",");
                int len = racks.length;
                boolean deletedAll = true;
                boolean delAtleastOnceRack= false;
                String rackLabel = ""; 
                // Each name's cache entry is removed before its delete is attempted. Its display
                // name is added to the label text whatever the outcome, so for two racks labelled
                // A and B, rackLabel becomes A, B.
                for(int i=0;i<len;i++){
                    if(RackViewUtil.rackCache.containsKey(racks[i]))
                    {
                        RackViewUtil.rackCache.remove(racks[i]);
                    }
                    String rackDisplayName = OpManagerDBUtil.getInstance().getDisplayName(new RackHandler().getFullName(racks[i]));    
                    rackLabel = rackLabel + rackDisplayName;
                    if(i != len - 1){
                        rackLabel = rackLabel + ", ";
                    }
                    boolean isDeleted = DataCenterFactory.deleteObject("Rack", racks[i]); 
                    if(isDeleted == false){
                        deletedAll = false;
                    } else {
                          delAtleastOnceRack = true; 
                    }
                }
                // The license count is pushed if any rack was deleted, even when others failed.
                if(delAtleastOnceRack) {                     
                    LicenseQueryUtil.pushLicenceModuleCountToNOC();
                }
                if(deletedAll) {
                   Properties auditProps = new Properties();
                   Map auditOperations = OpManagerServerUtil.auditOperations;                           
                   auditProps.put("OPERATIONID", auditOperations.get("webclient.rack.delete.success")+"");
                   auditProps.put("TIME", System.currentTimeMillis()+"");
                   auditProps.put("MOID", -1);
                   auditProps.put("DESCRIPTION", rackLabel + " " + NmsUtil.GetString("webclient.rack.delete.success"));
                   auditProps.put("LEVEL", 3);                       
                   AuditUtil.getInstance().auditEntry(auditProps);
                   params.resp.sendResponse(response, getResponseData(params.resp, 5271));                   
                } else {
                   params.resp.prop.put("params", "delete");
                   params.resp.sendResponse(response, getResponseData(params.resp, 5272));
                }
        }
        
        /**
         * Returns the rack handler's list of devices for rack mapping as JSON; no request
         * parameters are read.
         */
        @Override
        public void getDevicesForRackMapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                List deviceList = DataCenterFactory.getRackHandler().getDevicesForRackMapping();             
                params.resp.sendResponse(response, util.listToJSON(deviceList));
        }
        
        /**
         * Floors are always looked up by the current user name, with none of the customer or admin
         * branching seen in listRacks. listFloorsResponse writes the reply from floorsList.
         */
        @Override
        public void listFloors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                String type = "";
                String userName = util.getUserName();
                List floorDetailProps = DataCenterFactory.getFloorHandler().getAllFloorProps(userName);
                params.resp.prop.put("floorsList",floorDetailProps);
                params.resp.listFloorsResponse(params,request,response);
        }

        
        /**
         * Follows the user-based path of getRackDetails. Customer logins are limited to their user
         * name, other users get the plain lookup, and an empty result is reported as lack of
         * authorization.
         */
        @Override
        public void getFloorDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                String floorName = request.getParameter("floorName");
                if(floorName == null){
                        params.resp.prop.put("params", "floorName");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                } 
                boolean isExists = DataCenterFactory.getFloorHandler().isExists(floorName);
                if(!isExists){
                        params.resp.prop.put("name", floorName);
                        params.resp.sendResponse(response, getResponseData(params.resp, 5264));
                        return;
                }
                Long userID = util.getUserId();
                Properties floorProps;
                if (UserUtil.getInstance().isCustomerLogin(userID)) {
                        String userName = util.getUserName();
                        floorProps = DataCenterFactory.getFloorHandler().getFloorDetails(floorName,userName);
                } else {
                        floorProps = DataCenterFactory.getFloorHandler().getFloorDetails(floorName);
                }
                if(floorProps != null && !floorProps.isEmpty()) {
                        params.resp.sendResponse(response, util.propertiesToJson(floorProps));
                } else {
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                }
            
           
        }
        
        /**
         * Validates the floor name, label, two dimensions, two colours and two tile sizes in that
         * order. It then checks MSP ownership of any racks being placed, saves through
         * DataCenterFactory.addObject, and replies with a message plus the floor's full name.
         */
        @Override
        public void addFloor(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                Properties userProps = (Properties) APIThreadLocal.get();
		boolean isUserAuthorized = (Boolean) userProps.get("isUserAuthorized"); 
		boolean isCustomer = (Boolean) userProps.get("isCustomer");
                String floorName = request.getParameter("floorName");
                if(floorName == null){
                        params.resp.prop.put("params", "floorName");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                boolean isExists = DataCenterFactory.getFloorHandler().isExists(floorName);
                if(isExists) {
                        params.resp.prop.put("name", NmsUtil.GetString("widget.name.floordetails"));
                        params.resp.sendResponse(response, getResponseData(params.resp, 5265));
                        return;
                }
                // Floor names and labels follow the same character rules as rack names and labels:
                // underscores are allowed in names but not in labels.
                if(!floorName.matches("[^#^@*&+%(){}=\\\\<>'$\\[\\]:,;|\\?.\\-/]+") || util.isHTMLContentPresent(floorName) || util.isJSEventExist(floorName)){
                        params.resp.prop.put("param1", "^#^@*&+%(){}=\\\\<>'$\\[\\]:,;|\\?.\\-/' and executable scripts");
                        params.resp.prop.put("param2", "floorName");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5007));
                        return;
                }
                String floorLabel = request.getParameter("floorLabel");
                if(floorLabel == null){
                        params.resp.prop.put("params", "floorLabel");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                boolean isDispNameExist = dbUtil.isDisplayNameExists(floorName, floorLabel, "Floor");
                if(isDispNameExist){
                        params.resp.prop.put("name", floorLabel);
                        params.resp.sendResponse(response, getResponseData(params.resp, 5265));
                        return;
                }
                if(!floorLabel.matches("[^#^@*&+%(){}=\\\\<>'$\\[\\]:,;|\\?_.\\-/]+") || util.isHTMLContentPresent(floorLabel) || util.isJSEventExist(floorLabel)){
                        params.resp.prop.put("param1", "^#^@*&+%(){}=\\\\<>'$\\[\\]:,;|\\?_.\\-/' and executable scripts");
                        params.resp.prop.put("param2", "floorLabel");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5007));
                        return;
                }
                // Each numeric field is checked for null before parsing, so a missing value gets
                // 5003 and a non-integer gets 5009. Zero and negative sizes are not refused.
                if(request.getParameter("floorLength") == null){
                        params.resp.prop.put("params", "floorLength");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                int floorLength = 0;
                try{
                        floorLength = Integer.parseInt(request.getParameter("floorLength"));
                } catch(NumberFormatException ex){
                        params.resp.prop.put("param", "floorLength");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                        return;
                }
                if(request.getParameter("floorWidth") == null){
                        params.resp.prop.put("params", "floorWidth");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                int floorWidth = 0;
                try{
                        floorWidth = Integer.parseInt(request.getParameter("floorWidth"));
                } catch(NumberFormatException ex){
                        params.resp.prop.put("param", "floorWidth");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                        return;
                }
                String floorColor = request.getParameter("floorColor");
                if(floorColor == null){
                        params.resp.prop.put("params", "floorColor");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                String tileColor = request.getParameter("floorTileColor");
                if(tileColor == null){
                        params.resp.prop.put("params", "floorTileColor");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                if(request.getParameter("floorTileLength") == null){
                        params.resp.prop.put("params", "floorTileLength");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                int tileLength = 0;
                try{
                        tileLength = Integer.parseInt(request.getParameter("floorTileLength"));
                } catch(NumberFormatException ex) {
                        params.resp.prop.put("param", "floorTileLength");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                        return;
                }
                if(request.getParameter("floorTileWidth") == null){
                        params.resp.prop.put("params", "floorTileWidth");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                } 
                int tileWidth = 0;
                try{
                        tileWidth = Integer.parseInt(request.getParameter("floorTileWidth"));
                } catch(NumberFormatException ex) {
                        params.resp.prop.put("param", "floorTileWidth");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                        return;
                }
                // addedRacks must be a JSON array of objects carrying rackName. It is parsed only
                // on MSP central when a customer and region are given; otherwise it is passed on
                // as raw text. A non-numeric customerID or probeID makes Long.valueOf throw out of
                // the method.
                String addedRacks = request.getParameter("addedRacks");

                String customerID = request.getParameter("customerID");
                String regionID = request.getParameter("probeID");

                Properties floorProps = new Properties();
                if(NmsUtil.isMSPCentral && customerID != null && !"".equals(customerID.trim()) && regionID != null && !"".equals(regionID.trim()) && addedRacks != null){
                   JSONArray rackArray = new JSONArray(addedRacks);
                   ArrayList<String> rackList = new ArrayList<String>();
                   for(int i=0;i<rackArray.length();i++) {
                       JSONObject object = rackArray.getJSONObject(i);
                       rackList.add(object.getString("rackName")); 
                   }
                   if(rackList != null && !rackList.isEmpty() && !CustomerHandler.getInstance().isSameCustomer(rackList, Long.valueOf(customerID),Long.valueOf(regionID))){
                      params.resp.sendResponse(response, params.resp.getErrorResponse(5054, MessageFormat.format(NmsUtil.GetString("webclient.api.msp.noprivilege"), "Floor")));
                      return;
                   }
                }
                // Each layout list (racks, paths, aisles, vertical and horizontal walls) is stored
                // only when sent, and its content is not checked here.
                if(addedRacks != null){
                        floorProps.setProperty("addedRacks", addedRacks);
                }
                String addedPaths = request.getParameter("addedPaths");
                if(addedPaths != null){
                        floorProps.setProperty("addedPaths", addedPaths);
                }
                String addedAisles = request.getParameter("addedAisles");
                if(addedAisles != null){
                        floorProps.setProperty("addedAisles",addedAisles);
                }
                String addedVwalls = request.getParameter("addedVwalls");
                if(addedVwalls != null){
                        floorProps.setProperty("addedVwalls",addedVwalls);
                }
                String addedHwalls = request.getParameter("addedHwalls");
                if(addedHwalls != null){
                        floorProps.setProperty("addedHwalls",addedHwalls);
                }
                // The saved keys differ from the request names: floorColor becomes color, and
                // floorTileColor, floorTileLength and floorTileWidth become tileColor, tileLength
                // and tileWidth.
                floorProps.setProperty("name", floorName);
                floorProps.setProperty("displayName", floorLabel);
                floorProps.setProperty("floorLength", floorLength+"");
                floorProps.setProperty("floorWidth", floorWidth+"");
                floorProps.setProperty("color", floorColor);
                floorProps.setProperty("tileColor",tileColor);
                floorProps.setProperty("tileLength",tileLength+"");
                floorProps.setProperty("tileWidth",tileWidth+"");
                int code = DataCenterFactory.addObject("Floor",floorProps);
                params.resp.prop.put("name", NmsUtil.GetString("widget.name.floordetails"));
                if(code == 0) {
                        // The full name for the status update is the floor name plus _Floor, with
                        // a dot and the probe key appended on a role-2 server. For floor F1 and
                        // probe key P it is F1_Floor.P.
                        String probeID = "";
                        if (NmsUtil.getServerRole() == 2) {                                    
                            probeID = "." + NmsUtil.getProbeKey();
                        }
                        RackViewUtil.getInstance().updateRackandFloorStatus(floorName + "_Floor" + probeID);
                        if(NmsUtil.isMSPCentral && customerID != null && !"".equals(customerID) && regionID != null && !"".equals(regionID.trim())){
                            CustomerHandler.getInstance().updateSelectedCustomer(floorName+"_Floor", Long.valueOf(customerID), Long.valueOf(regionID), "false");
                        }
                    
                        Properties auditProps = new Properties();
                        Map auditOperations = OpManagerServerUtil.auditOperations;
                        auditProps.put("OPERATIONID", auditOperations.get ("webclient.3dfloor.add.success")+"");
                        auditProps.put("TIME", System.currentTimeMillis()+"");
                        auditProps.put("MOID", -1);
                        auditProps.put("DESCRIPTION", floorLabel + " " + NmsUtil.GetString("webclient.3dfloor.add.success"));                            
                        auditProps.put("LEVEL", 3);
                        AuditUtil.getInstance().auditEntry(auditProps);                    
                        // The reply is built here instead of through getResponseData so that,
                        // beside the result message, it carries floorName set to FloorHandler's
                        // full name for the new floor.
                        HashMap map = new HashMap();
                        map.put("message", MessageFormat.format(NmsUtil.GetString("webclient.map.addsuccess"), NmsUtil.GetString("widget.name.floordetails")));
                        HashMap resultMap = new HashMap();
                        resultMap.put("result",map);
                        resultMap.put("floorName", new FloorHandler().getFullName(floorName));
                        params.resp.sendResponse(response, util.mapToJSON(resultMap));
                        return;
                }else {
                        params.resp.sendResponse(response, getResponseData(params.resp, code));
                }
        }
        
        /**
         * Unlike addFloor, only the name and label are required. Dimensions, colours and tile
         * sizes are passed on as raw strings when present, with no numeric check, together with
         * the added and deleted layout lists.
         */
        @Override
        public void updateFloor(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                Properties userProps = (Properties) APIThreadLocal.get();
                boolean isUserAuthorized = (Boolean) userProps.get("isUserAuthorized"); 
                boolean isCustomer = (Boolean) userProps.get("isCustomer");
                String floorName = request.getParameter("floorName");
                if(floorName == null){
                        params.resp.prop.put("params", "floorName");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                boolean isExists = DataCenterFactory.getFloorHandler().isExists(floorName);
                if(!isExists) {
                        params.resp.prop.put("name", NmsUtil.GetString("widget.name.floordetails"));
                        params.resp.sendResponse(response, getResponseData(params.resp, 5264));
                        return;
                }
                String floorLabel = request.getParameter("floorLabel");
                if(floorLabel == null){
                        params.resp.prop.put("params", "floorLabel");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                // A label already used by another Floor gets 5265, whose message names the label.
                boolean isDispNameExist = dbUtil.isDisplayNameExists(floorName, floorLabel, "Floor");
                if(isDispNameExist){
                        params.resp.prop.put("name", floorLabel);
                        params.resp.sendResponse(response, getResponseData(params.resp, 5265));
                        return;
                }
                // The old label is read through the floor's full name. The character rule is
                // applied only when the label changes, so an unchanged label is accepted.
                String floorLabelold = OpManagerDBUtil.getInstance().getDisplayName(new FloorHandler().getFullName(floorName));
                if(!floorLabelold.equals(floorLabel) && (!floorLabel.matches("^[^\\/:*?\"<>|%#&']+$") || util.isHTMLContentPresent(floorLabel) || util.isJSEventExist(floorLabel))){
                        params.resp.prop.put("param1", "\\/:*?\"<>|%#&' and executable scripts");
                        params.resp.prop.put("param2", "floorLabel");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5007));
                        return;
                }
                Properties floorProps = new Properties();
                floorProps.setProperty("name", floorName);
                floorProps.setProperty("displayName", floorLabel);
                String floorLength = request.getParameter("floorLength");
                if(floorLength != null){
                        floorProps.setProperty("floorLength",floorLength);
                }
                String floorWidth = request.getParameter("floorWidth");
                if(floorWidth != null){
                        floorProps.setProperty("floorWidth",floorWidth);
                }                
                String floorColor = request.getParameter("floorColor");
                if(floorColor != null){
                        floorProps.setProperty("color",floorColor);
                }
                String tileColor = request.getParameter("floorTileColor");
                if(tileColor != null){
                        floorProps.setProperty("tileColor",tileColor);
                }
                String tileLength = request.getParameter("floorTileLength");
                if(tileLength != null){
                        floorProps.setProperty("tileLength",tileLength);
                }
                String tileWidth = request.getParameter("floorTileWidth");
                if(tileWidth != null){
                        floorProps.setProperty("tileWidth",tileWidth);
                }
                String addedRacks = request.getParameter("addedRacks");
                String deletedRacks = request.getParameter("deletedRacks");
                String addedPaths = request.getParameter("addedPaths");
                String deletedPaths = request.getParameter("deletedPaths");
                String addedAisles = request.getParameter("addedAisles");
                String deletedAisles = request.getParameter("deletedAisles");
                String addedHwalls = request.getParameter("addedHwalls");
                String deletedHwalls = request.getParameter("deletedHwalls");
                String addedVwalls = request.getParameter("addedVwalls");
                String deletedVwalls = request.getParameter("deletedVwalls");
                String customerID = request.getParameter("customerID");
                String probeID = request.getParameter("probeID");
                // Only addedRacks go through the MSP ownership check; deletedRacks and the other
                // lists are passed on unchecked.
                if(NmsUtil.isMSPCentral && customerID != null && !"".equals(customerID.trim()) && probeID != null && !"".equals(probeID.trim()) && addedRacks != null){   
                   JSONArray rackArray = new JSONArray(addedRacks);
                   ArrayList<String> rackList = new ArrayList<String>();
                   for(int i=0;i<rackArray.length();i++) {
                       JSONObject object = rackArray.getJSONObject(i);
                       rackList.add(object.getString("rackName")); 
                   }
                   if(rackList != null && !rackList.isEmpty() && !CustomerHandler.getInstance().isSameCustomer(rackList, Long.valueOf(customerID),Long.valueOf(probeID))){
                      params.resp.sendResponse(response, params.resp.getErrorResponse(5054, MessageFormat.format(NmsUtil.GetString("webclient.api.msp.noprivilege"), "Floor")));
                      return;
                   }
                }
                if(addedRacks != null){
                        floorProps.setProperty("addedRacks", addedRacks);
                }
                if(deletedRacks != null){
                        floorProps.setProperty("deletedRacks", deletedRacks);
                }
                if(addedPaths != null){
                        floorProps.setProperty("addedPaths", addedPaths);
                }
                if(deletedPaths != null){
                        floorProps.setProperty("deletedPaths", deletedPaths);
                }
                if(addedAisles != null){
                        floorProps.setProperty("addedAisles",addedAisles);
                }
                if(deletedAisles != null){
                        floorProps.setProperty("deletedAisles",deletedAisles);
                }
                if(addedHwalls != null){
                        floorProps.setProperty("addedHwalls",addedHwalls);
                }
                if(deletedHwalls != null){
                        floorProps.setProperty("deletedHwalls",deletedHwalls);
                }
                if(addedVwalls != null){
                        floorProps.setProperty("addedVwalls",addedVwalls);
                }
                if(deletedVwalls != null){
                        floorProps.setProperty("deletedVwalls",deletedVwalls);
                }
                int code = DataCenterFactory.updateObject("Floor",floorProps);
                params.resp.prop.put("name", NmsUtil.GetString("widget.name.floordetails"));
                // Here the status update runs before the reply is sent.
                if(code == 0) {
                        RackViewUtil.getInstance().updateRackandFloorStatus(floorName);
                        // The customer mapping update and the audit entry happen only when the
                        // label changed.
                        if(!floorLabelold.equals(floorLabel)){
                           if(NmsUtil.isMSPCentral && customerID != null && !"".equals(customerID) && probeID != null && !"".equals(probeID.trim())){
                              CustomerHandler.getInstance().updateSelectedCustomer(floorName, Long.valueOf(customerID), Long.valueOf(probeID), "true");
                           }
                           Properties auditProps = new Properties();
                           Map auditOperations = OpManagerServerUtil.auditOperations;
                           auditProps.put("OPERATIONID", auditOperations.get ("webclient.3dfloor.name.modify.success")+"");
                           auditProps.put("TIME", System.currentTimeMillis()+"");
                           auditProps.put("MOID", -1);
                           auditProps.put("DESCRIPTION", floorLabelold + " " + NmsUtil.GetString("webclient.3dfloor.name.modify.success") + " " + floorLabel);
                           auditProps.put("LEVEL", 3);                               
                           AuditUtil.getInstance().auditEntry(auditProps);   
                        }
                        params.resp.sendResponse(response, getResponseData(params.resp, 5269));
                        return;
                } else {
                        params.resp.sendResponse(response, getResponseData(params.resp, code));
                }
           
        }
        
        /**
         * Deletes comma-separated floors in order and stops at the first failure, so floors before
         * it stay deleted. isDeleted reflects only the last attempt, and the reply is success or
         * 5272 on that basis.
         */
        @Override
        public void deleteFloor(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                Properties userProps = (Properties) APIThreadLocal.get();
		boolean isUserAuthorized = (Boolean) userProps.get("isUserAuthorized"); 
		boolean isCustomer = (Boolean) userProps.get("isCustomer");
                String floorName = request.getParameter("floorName");
                if(floorName == null){
                        params.resp.prop.put("params", "floorName");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                boolean isExists = DataCenterFactory.getFloorHandler().isExists(floorName);
                if(!isExists) {
                        params.resp.prop.put("name", NmsUtil.GetString("widget.name.floordetails"));
                        params.resp.sendResponse(response, getResponseData(params.resp, 5264));
                        return;
                }
                String floorLabel ="";
                String[] floors = floorName.split(",");
                boolean isDeleted = false;
                for(String floor: floors){
                    // Labels are joined with commas and the trailing comma is cut below, so two
                    // floors labelled A and B give A,B. The label of a floor that failed to delete
                    // is still included.
                    String floorDisplayName = OpManagerDBUtil.getInstance().getDisplayName(new FloorHandler().getFullName(floor));                
                    floorLabel = floorLabel + floorDisplayName + ",";
                    isDeleted = DataCenterFactory.deleteObject("Floor", floor);  
                    if(!isDeleted){
                        break;
                    }                 
                }
                if(floorLabel.length() > 0){
                    floorLabel = floorLabel.substring(0,floorLabel.length()-1);
                }
                params.resp.prop.put("name", NmsUtil.GetString("widget.name.floordetails"));
                if(isDeleted) {
                    Properties auditProps = new Properties();
                    Map auditOperations = OpManagerServerUtil.auditOperations;                            
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.3dfloor.delete.success")+"");
                    auditProps.put("TIME", System.currentTimeMillis()+"");
                    auditProps.put("MOID", -1);
                    auditProps.put("DESCRIPTION", floorLabel + " " + NmsUtil.GetString("webclient.3dfloor.delete.success"));
                    auditProps.put("LEVEL", 3);
                    AuditUtil.getInstance().auditEntry(auditProps);
                    params.resp.sendResponse(response, getResponseData(params.resp, 5271));
                } else {
                    params.resp.prop.put("params", "delete");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5272));
                }
        }
        
        /**
         * customerID and probeID are passed on as sent, possibly null, to filter the racks offered
         * for placing on a floor.
         */
        @Override
        public void getRacksForFloorMapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                String customerID = request.getParameter("customerID");
                String probeID = request.getParameter("probeID");
                List racksList = DataCenterFactory.getFloorHandler().getRacksForFloorMapping(customerID,probeID);             
                params.resp.sendResponse(response, util.listToJSON(racksList));
        }
                
	/**
	 * Reads every row of LAYER2CONFIGURATION and turns each one into properties for the listing.
	 * The last update time is formatted by ReportUtil, and listL2MapsResponse writes the reply
	 * from l2MapsList.
	 */
	@Override
        public void getLayer2Maps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
            SelectQuery sq = new SelectQueryImpl(new Table("LAYER2CONFIGURATION"));
            sq.addSelectColumn(new Column("LAYER2CONFIGURATION","*"));
            DataObject dataObj = DataAccess.get(sq);
            Vector l2MapsVec = new Vector();
            Iterator<Row> ite  = dataObj.getRows("LAYER2CONFIGURATION");
            while(ite.hasNext()){
                Row l2Row = ite.next();
                Properties props = new Properties();
                // MAPID and SCHEDULEINTERVAL are cast to Long and unboxed by Long.toString, so a
                // null in either column throws.
                String mapId = Long.toString((Long)l2Row.get("MAPID"));
                String mapName = (String) l2Row.get("MAPNAME");
                String router = (String) l2Row.get("SEEDDEVICE");
                String scheduleInterval = Long.toString((Long)l2Row.get("SCHEDULEINTERVAL"));
                props.put("mapId", mapId);
                props.put("mapName", mapName);
                props.put("router", router);
                props.put("scheduleInterval", scheduleInterval);
                props.put("lastUpdated", ReportUtil.getInstance().formatDefaultTime((Long)l2Row.get("LASTUPDATED")));
                l2MapsVec.add(props);
            }
                params.resp.prop.put("l2MapsList",l2MapsVec);
                params.resp.listL2MapsResponse(params,request,response);
                
        }        
        
	/**
	 * getL2VisualProps writes the JSON itself and returns 0 on success, so only a non-zero code
	 * needs an error reply here.
	 */
	@Override
        public void getLayer2VisualProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int respCode = getL2VisualProps(params,request,response);
        if (respCode != 0) {
			params.resp.sendResponse(response, getResponseData(params.resp, respCode));
		}
	
        }
	
        /**
         * updateL2VisualProps writes no reply itself; this method turns its code into the success
         * message or an error reply.
         */
        @Override
        public void updateLayer2VisualProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int respCode = updateL2VisualProps(params,request,response);
        if (respCode == 0) {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.layer2.visualupdatesuccess")));
                } else {
			params.resp.sendResponse(response, getResponseData(params.resp, respCode));
		}
        }
                
		/**
		 * Saves the device positions for one layout of a Layer 2 map, along with its zoom.
		 * mapName, layout and zoomValue are required, but unlike updateLayer2Zoom the layout is
		 * not matched against the three known names.
		 */
		@Override
		public void updateLayer2Coordinates(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
			String mapName = request.getParameter("mapName");
			if(mapName == null || mapName.trim().equals("")){
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				return;
			}
			String layout = request.getParameter("layout");

			if(layout == null || layout.trim().equals("")){
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				return;
			}

			String zoomVal = request.getParameter("zoomValue");

			if(zoomVal == null || zoomVal.trim().equals("")){
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				return;
			}

			String coordinatesJson = request.getParameter("coordinates");

			// coordinates is a JSON array of objects, turned into Properties and keyed by
			// deviceName. A later entry with the same device name replaces an earlier one.
			List<Properties> coordinatesProp = util.JSONArrayToList(new JSONArray(coordinatesJson)); 
			Map coordinates = new HashMap();
			if(coordinatesProp != null && !coordinatesProp.isEmpty()){
				for(Properties prop : coordinatesProp){
					coordinates.put(prop.getProperty("deviceName"),prop);
				}
				// The zoom is written before the coordinates, whatever the coordinate update
				// returns. A zoomValue that Double.parseDouble rejects throws out of the method
				// before either write.
				Layer2Util.getInstance().updateLayer2Zoom(mapName,layout,Double.parseDouble(zoomVal));
				boolean isUpdate = Layer2Util.getInstance().updateLayer2Coordinates(mapName,layout,coordinates);
				if(isUpdate){
                    params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.disc.layer2.update.map.updateSuccess"), mapName)));
					return;   
				}

			}else{
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				return;
			}
		}
        
        /**
         * Returns 5003 with params set to mapName when the name is blank, 5187 when Layer2Util has
         * no visual properties for the map, or 0 after writing those properties as JSON.
         */
        private int getL2VisualProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
            String mapName = request.getParameter("mapName");
            if(mapName == null || mapName.trim().equals("")){
                params.resp.prop.put("params", "mapName");
                return 5003;
            }
            Map visualProps = Layer2Util.getInstance().getVisualProps(mapName);
			if(visualProps == null || visualProps.isEmpty()){
                return 5187;
            }else{
				params.resp.sendResponse(response,util.mapToJSON(visualProps));
                return 0;
            }
        }
        
		/**
		 * Only RadialTree, BalloonTree and NodeLink are accepted as layout. Any other value gets
		 * 5003 here, whereas updateL2VisualProps reports an unknown layout as 5009.
		 */
		@Override
        public void updateLayer2Zoom(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
			String mapName = request.getParameter("mapName");
            if(mapName == null || mapName.trim().equals("")){
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				return;
            }
            String layout = request.getParameter("layout");
            if(layout == null || layout.trim().equals("")){
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            if(!layout.equals("RadialTree") && !layout.equals("BalloonTree") && !layout.equals("NodeLink")){
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            String zoomValue = request.getParameter("zoomValue");
            if(zoomValue == null || zoomValue.trim().equals("")){
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
			// A zoomValue that is not a valid double makes parseDouble throw out of the method
			// before any update.
			boolean isUpdate = Layer2Util.getInstance().updateLayer2Zoom(mapName,layout,Double.parseDouble(zoomValue));
			if(isUpdate){
                params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.disc.layer2.update.map.updateSuccess"), mapName)));
				return;   
            }
		}

	/**
	 * Validates the layout named by the layOut parameter, spelled with a capital O unlike the
	 * layout parameter of the zoom and coordinate calls. It keeps only the settings for that
	 * layout and saves them. It returns 0 on success, or an error code after setting the argument
	 * getResponseData needs.
	 */
	private int updateL2VisualProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                String mapName = request.getParameter("mapName");
                if(mapName == null || mapName.trim().equals("")){
                    params.resp.prop.put("params", "mapName");
                    return 5003;
                }
                Properties visualProps = new Properties();
                String layOut = request.getParameter("layOut");
                if(layOut == null || layOut.trim().equals("")){
                    params.resp.prop.put("params", "layOut");
                    return 5003;
                }
                if(!layOut.equals("RadialTree") && !layOut.equals("BalloonTree") && !layOut.equals("NodeLink")){
                    params.resp.prop.put("param", "layOut");
                    return 5009;
                }
                visualProps.setProperty("layOut",layOut);
                String radialRadius = request.getParameter("radialRadius");
                String balloonRadius = request.getParameter("balloonRadius");
                String orientation = request.getParameter("orientation");
                String depthSpace = request.getParameter("depthSpace");
                String siblingSpace = request.getParameter("siblingSpace");
                String subtreeSpace = request.getParameter("subtreeSpace");
                // A radius must parse as an integer above zero; a missing radius reaches parseInt
                // as null and is caught as invalid. The stored value is the request text, so +120
                // parses and is stored as +120.
                if(layOut.trim().equals("RadialTree")){
                    try{
                        Integer rradius = Integer.parseInt(radialRadius);
                        if(rradius <= 0){
                            params.resp.prop.put("param", "radialRadius");
                            return 5009;
                        }
                        visualProps.setProperty("radialRadius", radialRadius);
                    }
                    catch(Exception ex){
                        params.resp.prop.put("param", "radialRadius");
                        return 5009;
                    }
                }
                else if(layOut.trim().equals("BalloonTree")){
                    try{
                        Integer bradius = Integer.parseInt(balloonRadius);
                        if(bradius <= 0){
                            params.resp.prop.put("param", "balloonRadius");
                            return 5009;
                        }
                        visualProps.setProperty("balloonRadius", balloonRadius);
                    }
                    catch(Exception ex){
                        params.resp.prop.put("param", "balloonRadius");
                        return 5009;
                    }
                }
                else if(layOut.trim().equals("NodeLink")){
                    // NodeLink needs orientation LeftToRight or TopToBottom in exact case, then
                    // three spacings that all parse as integers above zero. One failing spacing
                    // rejects all three under one shared param name.
                    if(orientation == null || orientation.trim().equals("")){
                        params.resp.prop.put("params", "orientation");
                        return 5003;
                    }
                    if(!(orientation.equals("LeftToRight") || orientation.equals("TopToBottom"))){
                        params.resp.prop.put("param", "orientation");
                        return 5009;
                    }
                    visualProps.setProperty("orientation", orientation);
                    try{
                        Integer dspace = Integer.parseInt(depthSpace);
                        Integer sspace = Integer.parseInt(siblingSpace);
                        Integer stspace = Integer.parseInt(subtreeSpace);
                        if(dspace <= 0 || sspace <= 0 || stspace <= 0){
                            params.resp.prop.put("param", "[depthSpace,siblingSpace,subtreeSpace]");
                            return 5009;
                        }
                        visualProps.setProperty("depthSpace", depthSpace);
                        visualProps.setProperty("siblingSpace", siblingSpace);
                        visualProps.setProperty("subtreeSpace", subtreeSpace);
                    }
                    catch(Exception ex){
                        params.resp.prop.put("param", "[depthSpace,siblingSpace,subtreeSpace]");
                        return 5009;
                    }
                }
		
		// visualProps holds only layOut and the chosen layout's settings, so values sent for the
		// other layouts are dropped.
		Layer2Util.getInstance().updateVisualProps(mapName,visualProps);

                return 0;
	}
	
	/**
	 * Copies the map's values, without their keys, into a new Vector in the map's own iteration
	 * order.
	 */
	public Vector getListFromIt(Map map){
		Vector v = new Vector();
		Iterator it = map.values().iterator();
		if(it != null){
			while(it.hasNext()){
				v.add(it.next());
			}
		}
		return v;
	}
        
	/**
	 * Turns a response code into a reply string. 5267, 5269 and 5271 give success replies; every
	 * other code gives an error reply carrying the formatted message. Callers must first put the
	 * argument the code reads (params, param, param1 and param2, name or mapName) into resp.prop.
	 * For example, params=rackName with 5003 fills the missing-parameter message with rackName. A
	 * code with no case here, such as an unlisted code from addObject, gets a null message.
	 */
	private String getResponseData(APIResponse resp, int respCode) {
		String msg = null;

		switch (respCode) {
			case 5003:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
				break;
			case 5006:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"), resp.prop.get("params"));
				break;
			case 1:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.failed"), resp.prop.get("params"));
				break;
			case 5050:
				msg = NmsUtil.GetString("webclient.general.noprivilege");
				break;
			case 5009:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("param"));
				break;
			case 5245:
				msg = NmsUtil.GetString("webclient.map.device.length.exceeds");
				break;
			// 5262 and 5266 share the same wrong-object message.
			case 5262:
			case 5266:
				msg = NmsUtil.GetString("webclient.map.mo.failed.wrong");
				break;
			case 5198:
				msg = NmsUtil.GetString("webclient.map.gmap.remove.device.failure");
				break;
			case 5197:
				msg = NmsUtil.GetString("webclient.map.gmap.save.location.failure");
				break;
			case 5268:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.map.addfailed"), resp.prop.get("name"));
				break;				
			case 5270:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.map.updatefailed"), resp.prop.get("name"));
				break;	
			case 5272:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.map.deletefailed"), resp.prop.get("name"));
				break;	
			case 5267:
				return resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.map.addsuccess"), resp.prop.get("name")));
			case 5269:
				return resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.map.updatesuccess"), resp.prop.get("name")));
			case 5271:
				return resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.map.deletesuccess"), resp.prop.get("name")));
			// 5007 takes two arguments: param1 lists the refused characters and param2 names the
			// field.
			case 5007:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.unsupportedchars"), resp.prop.get("param1"), resp.prop.get("param2"));
				break;
			case 5264:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), resp.prop.get("name"));
				break;
			case 5265:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.map.exists"), resp.prop.get("name"));
				break;	
			case 5243:
				msg = NmsUtil.GetString("webclient.map.rackname.already.exists");
				break;	
			case 5246:
				msg = NmsUtil.GetString("webclient.map.rack.details.wrong");
				break;	
			case 5244:
				msg = NmsUtil.GetString("webclient.map.floorname.already.exists");
				break;	
			case 5412:
				msg = NmsUtil.GetString("webclient.map.storage.disk.length.exceeds");
				break;	
			case 5187:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.layer2.mapping.notexist"), resp.prop.get("mapName"));
				break;
			case 5279:
				msg = NmsUtil.GetString("webclient.rack.rackmaxsize");
		}

		return resp.getErrorResponse(respCode, msg);
	}

	/**
	 * Saves the map display settings sent in the request: into MapProps for the main map, or into
	 * MapWidgetProps when a widget ID is sent.
	 */
	@Override
	public void updateMapProperties(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	
		Properties mapProp = AgentUtil.getRequestParameters(request);
		// widgetID and selectedView are removed from the properties, so each remaining parameter
		// name is handed to updateMapProperties as a property to save.
		String widgetId = (String)mapProp.remove("widgetID");
		String selectedView = (String)mapProp.remove("selectedView");
		// A missing selectedView gets 5003 and a blank one gets 5006, both naming selectedView.
		if(selectedView == null) {
			params.resp.prop.put("params", "selectedView");
			params.resp.sendResponse(response, getResponseData(params.resp,5003));
			return;
		} else if(selectedView.trim().equals("")) {
			params.resp.prop.put("params", "selectedView");
			params.resp.sendResponse(response, getResponseData(params.resp,5006));
			return;
		}
		String tableName = (widgetId == null || widgetId.isEmpty()) ? "MapProps" : "MapWidgetProps";
		MapsDBUtil.getInstance().updateMapProperties(widgetId, mapProp, new ArrayList<>(mapProp.keySet()), tableName);
		if (widgetId == null || widgetId.isEmpty()) {
			// The success text names Google Map when selectedView is Google_Map.netmap, and the
			// other map label for any other value.
			String mapName = "Google_Map.netmap".equals(selectedView)?"Google Map":"Zoho Map";
                        params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.disc.layer2.update.map.updateSuccess"), mapName)));
		} else {
                        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.widget.update.success")));
		}
	
	}

	/**
	 * The devices on the Google map (of a status or device type when asked), its centre and the
	 * key the map loads with, for a page that embeds the map.
	 */
	public void GMapDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String widgetId = request.getParameter("widgetID");
		// A widgetID that is not numeric is ignored, as if none had been sent.
		Map props = dbUtil.getGMapObjects(null, (widgetId != null && util.isNumber(widgetId)) ? Long.valueOf(widgetId) : null, request.getParameter("severity"), request.getParameter("deviceType"));
		// LocationData is moved to the location key, which holds null when the lookup returned
		// none.
		props.put("location", props.remove("LocationData"));
		props.put("mapKey", util.getGoogleMapKey());
		params.resp.sendResponse(response, util.mapToJSON(props));
	}

	/**
	 * Chooses one getGMapObjects lookup by precedence. A widget ID is used only when neither
	 * deviceName nor severity is sent; after that come deviceName, deviceType, severity and
	 * finally everything. With widgetID 7 and severity critical, the widget branch is skipped and
	 * only the severity filter applies.
	 */
	@Override
	public void getMapProperties(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map props = new HashMap();
		String widgetId = request.getParameter("widgetID");
		String apiKey = request.getParameter("apiKey");
		String deviceName = request.getParameter("deviceName");
		String status = request.getParameter("severity");
                String deviceType = request.getParameter("deviceType");
		String isZMapKeyReq = request.getParameter("isZMapKeyReq");
                // A widgetID that Long.parseLong rejects throws out of the method here.
                if(widgetId != null && !widgetId.equals("") && deviceName == null && status == null){
                    props = dbUtil.getGMapObjects(null, Long.valueOf(Long.parseLong(widgetId)), status, null);
                }
                else if(deviceName != null){
                        props = dbUtil.getGMapObjects(deviceName);
                }
                else if(deviceType != null){
                        // The deviceType and severity branches make the same call, so both filters
                        // apply together whenever either one is sent.
                        props = dbUtil.getGMapObjects(null, null, status, deviceType);
                }
                else if(status != null){
                        props = dbUtil.getGMapObjects(null, null, status, deviceType);
                }
                else{
                        props = dbUtil.getGMapObjects();
                }
		
		// The location is taken out of the device data and passed to getMapProperties, so it
		// reaches the reply only through mapProperties. With no apiKey, the user ID passed is -1.
		Properties location = (Properties)props.remove("LocationData");
		String tableName = (widgetId == null || widgetId.isEmpty()) ? "MapProps" : "MapWidgetProps";
                long userId = (apiKey == null || apiKey.trim().equals(""))?-1L:APIUtil.getInstance().getUserID(apiKey);
		props.put("mapProperties", MapsDBUtil.getInstance().getMapProperties(userId,location, widgetId, tableName)); 
		// ZMapKey is added to mapProperties only when isZMapKeyReq is true in any case and a key
		// is stored. The cast assumes getMapProperties returned a Properties object.
		if(isZMapKeyReq != null && !isZMapKeyReq.trim().equals("") && isZMapKeyReq.equalsIgnoreCase("true")){
			String zMapKey = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm","zMapKey");
			if(zMapKey != null){
				Properties tempProps = (Properties)props.get("mapProperties");
				tempProps.put("ZMapKey",zMapKey);
			}
		}
		params.resp.sendResponse(response,  util.mapToJSON(props));
	}

	@Override
	public void getMapDeviceTypes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		List deviceTypeList = new ArrayList();
		deviceTypeList = dbUtil.getDeviceTypesForMaps();
		// Two device-type names are taken out before the list is returned as JSON. List.remove
		// drops only the first occurrence of each.
		deviceTypeList.remove("HyperV-VirtualMachine");
                deviceTypeList.remove("HyperVServer");
		params.resp.sendResponse(response, util.listToJSON(deviceTypeList));
	}

    /**
     * Imports device positions from an uploaded CSV file. The file must have a csv extension, is
     * copied into the temp directory, must contain no HTML, and must have LATITUDE, LONGITUDE and
     * IPADDRESS headers. Every outcome writes an audit entry under the map upload module with the
     * message sent back.
     */
    @Override
    public void importDevicesToMap(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String fileName = null;
        File f = null;
        File newFile = null;
        String msg = "";
        String module = "webclient.map.upload.success";
        SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
        ITOMSecurityRequestWrapper wrapper = new ITOMSecurityRequestWrapper(securityRequest);
        UploadedFileItem uploadedFileItem = wrapper.getMultipartParameter("file");

        if (uploadedFileItem != null) {
            String uploadedFileName = uploadedFileItem.getFileName();
            // Only the base name of the uploaded file is kept, so C:\data\sites.CSV becomes
            // sites.CSV in OPM_TEMP_DIR, and its extension passes the case-insensitive csv check.
            String fName = FilenameUtils.getName(uploadedFileName);
            String fileExt = FilenameUtils.getExtension(uploadedFileName);
            fileName = FileConstants.OPM_TEMP_DIR + fName;
            if (!(fileExt.equalsIgnoreCase("csv"))) {
                msg = NmsUtil.GetString("webclient.api.file.notsupport");
                AuditUtil.getInstance().addAuditEntry(module, msg);
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
                return;
            }
            newFile = new File(fileName);            
            f = uploadedFileItem.getUploadedFile();
            FileUtils.copyFile(f, newFile);
        }
        // fileName stays null only when no file part named file was sent.
        if (fileName == null) {
            msg = NmsUtil.GetString("webclient.api.import.fileerror");
            AuditUtil.getInstance().addAuditEntry(module, msg);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
            return;
        }
        // The HTML check reads the copy in the temp directory, not the uploaded item.
        if (newFile !=null && util.isHTMLContentPresent(new FileInputStream(newFile))) {
            msg = NmsUtil.GetString("webclient.api.csv.html");            
            AuditUtil.getInstance().addAuditEntry(module, msg);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
            return;
        }
        // The parser reads the temp copy. Header names must match exactly, in upper case. A file
        // with headers but no data rows gets the invalid-file message.
        CSVParser csvParser = new CSVParser(fileName);
        List<String> headersList = csvParser.getHeaderList();
        Map dataMap = csvParser.getDataList();
        if (dataMap != null && !dataMap.isEmpty()) {
            if (headersList.contains("LATITUDE") && headersList.contains("LONGITUDE") && headersList.contains("IPADDRESS")) {
                // The importing user's ID is read from the ApiKeyToUserMap row for the request's
                // apiKey.
                Long userId = (Long) dbUtil.getAPIKeyDOForKey(request.getParameter("apiKey")).getFirstValue("ApiKeyToUserMap", "USERID");
                boolean isSuccess = dbUtil.importDevicesToMap(dataMap,userId);                
                if(isSuccess){
                    msg = NmsUtil.GetString("webclient.map.device.import.success");
                    AuditUtil.getInstance().addAuditEntry(module, msg);                 
                    params.resp.sendResponse(response, params.resp.generateResponse(msg));
                    return;
                }else{
                    // A failed import is still sent through generateResponse rather than as an
                    // error reply; only its message differs from success.
                    msg = NmsUtil.GetString("webclient.map.device.import.failure");
                    AuditUtil.getInstance().addAuditEntry(module, msg);
                    params.resp.sendResponse(response, params.resp.generateResponse(msg));
                    return;
                }
            } else {
                msg = NmsUtil.GetString("webclient.map.device.import.headersnotmatching");
                AuditUtil.getInstance().addAuditEntry(module, msg);
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
                return;
            }
        } else {
            msg = NmsUtil.GetString("webclient.api.import.fileinvalid");
            AuditUtil.getInstance().addAuditEntry(module, msg);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
            return;
        }
    }

    /**
     * Writes the devices matching the optional severity and deviceType filters to an Excel file in
     * the temp folder under AIM_ROOT, then sends it as an application/vnd.ms-excel download.
     */
    @Override
    public void exportMapDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        XLUtil xlutil = new XLUtil();
        String status = request.getParameter("severity");
        String deviceType = request.getParameter("deviceType");
        List devicesList = dbUtil.exportDevicesFromMap(status,deviceType);
        // The disk path and the download name each read the clock separately, so their numbers can
        // differ.
        String xlsFileName = NmsUtil.AIM_ROOT + "temp" + File.separator + "Map_"+System.currentTimeMillis()+".xls";
        String fName = "Map_" + System.currentTimeMillis() + ".xls";

        // The localized column headers follow the order name, IP address, type, latitude,
        // longitude.
        String[] fieldheaders = {NmsUtil.GetString("webclient.map.devcie.name"), NmsUtil.GetString("webclient.map.devcie.ipaddress"), NmsUtil.GetString("webclient.map.devcie.type"), NmsUtil.GetString("webclient.map.devcie.latitude"), NmsUtil.GetString("webclient.map.devcie.longitude")};
        String headerName = NmsUtil.GetString("webclient.map.headername");
        xlutil.googleMapXLS(xlsFileName,devicesList,fieldheaders,headerName);
        XLUtil.saveFile(xlsFileName,fName,response,"application/vnd.ms-excel");
    }

}
