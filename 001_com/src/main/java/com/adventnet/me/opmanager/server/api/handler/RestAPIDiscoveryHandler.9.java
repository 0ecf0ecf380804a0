package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.fw.plugin.PluginUtil;
import com.adventnet.netutils.spm.SPMCsvModifyAction;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.discovery.ScheduleDiscoveryUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.discovery.util.SANDiscoveryUtil;
import com.me.opstor.license.SANLicenseChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestAPIDiscoveryHandler extends DefaultAPIHandler{

    
    
    public void getDiscoveryProfiles(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        String profileType = request.getParameter("profileType");
        params.resp.sendResponse(response, util.listToJSON(ScheduleDiscoveryUtil.getInstance().getProfiles(null, profileType)));
        
        
    }
    
    
    public void getDiscoveryReports(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        String profileID = request.getParameter("profileId");
        String time = request.getParameter("time");
        
        params.resp.sendResponse(response, util.listToJSON(ScheduleDiscoveryUtil.getInstance().getReports(profileID, time)));
        
        
    }
    
    public void getDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        String profileId=request.getParameter("profileId");
        
        if(profileId == null){
           params.resp.prop.put("params", "profileId");
           params.resp.sendResponse(response, getResponseData(params.resp,5003));
           return;
       }
        
        params.resp.sendResponse(response, util.listToJSON(ScheduleDiscoveryUtil.getInstance().getProfiles(Long.valueOf(Long.parseLong(request.getParameter("profileId"))))));
        
        
    }
    
     private boolean getDiscoveryProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response, Properties reqProps) throws Exception {
        
        SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
        
        Enumeration<String> paramsList = securityRequest.getParameterNames();   
        while (paramsList.hasMoreElements()) {
            String paramName = paramsList.nextElement();
            if (securityRequest.getParameter(paramName) != null) {
                reqProps.put(paramName,securityRequest.getParameter(paramName));
            }
        }
        
        
        String discParams[] = ScheduleDiscoveryUtil.getInstance().getDiscoveryParameters();
            
         for(String paramName : discParams) {
         
             List tempList = new ArrayList(reqProps.keySet());
             
             if(!tempList.contains(paramName)){
                 params.resp.prop.put("params", paramName);
                 params.resp.sendResponse(response, getResponseData(params.resp,5003));
                 return false;
             }
             
            String value = (String) reqProps.get(paramName);
             
            if(value == null){
                params.resp.prop.put("params", paramName);
                params.resp.sendResponse(response, getResponseData(params.resp,5006));
                return false;
            }
        }
        
        String clientAddress = request.getRemoteHost();
        String userName = APIUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
        reqProps.put("clientAddress", clientAddress);
        reqProps.put("userName", userName);
                
        String sheduleDiscovery = request.getParameter("sheduleDiscovery");
        
        if(!NmsUtil.isOPMStandardEdition && sheduleDiscovery != null && sheduleDiscovery.equalsIgnoreCase("true")){
            
            Map schedMap = new HashMap();

            boolean proceed = getScheduleMap(params, request, response, schedMap);
            
            if(!proceed){ return false; } 
            else{

                reqProps.put("schedMap", schedMap);
            }

        }
        
        String discoveryType=reqProps.getProperty("discoveryType");
        
        if(discoveryType.equalsIgnoreCase("singledevice")){
        	reqProps.put("rangeDetails",getSingleDeviceIP( request));
        }
        
        if(discoveryType.equalsIgnoreCase("csv")){
        	return getDevices(params, securityRequest, response, reqProps);
        }
        
        
        return true;
        
    }
         
     public boolean getScheduleMap(APIRequestParams params, HttpServletRequest request, HttpServletResponse response, Map schedMap) throws Exception {
        
        int schedType = -1;
        boolean toRet  = false;
        
        try{

            schedType = Integer.parseInt(request.getParameter("schedType"));

        }catch(Exception x){
            
            JSONObject json = new JSONObject();
            json.put("message", "schedType must be an integer");
            params.resp.sendResponse(response, json.toString());
            return toRet;
            
        }
        
        schedMap.put("schedType", String.valueOf(schedType));

        /**Once**/
        if (schedType == 1) {

            String onceDate = request.getParameter("onceDate");
            String onceHour = request.getParameter("onceHour");
            String onceMin = request.getParameter("onceMin");
            
            
           if (onceDate == null){
               params.resp.prop.put("params", "onceDate");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (onceHour == null){
               params.resp.prop.put("params", "onceHour");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (onceMin == null){
               params.resp.prop.put("params", "onceMin");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
                          
            schedMap.put("onceDate", onceDate);
            schedMap.put("onceHour", onceHour);
            schedMap.put("onceMin", onceMin);

        } /**Once per day**/ 
              else if (schedType == 2) {
            
            String dailyStartDate = request.getParameter("dailyStartDate");
            String dailyHour = request.getParameter("dailyHour");
            String dailyMin = request.getParameter("dailyMin");
            
           if (dailyStartDate == null){
               params.resp.prop.put("params", "dailyStartDate");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }            
            
           if (dailyHour == null){
               params.resp.prop.put("params", "dailyHour");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (dailyMin == null){
               params.resp.prop.put("params", "dailyMin");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
            schedMap.put("dailyStartDate", dailyStartDate);
            schedMap.put("dailyHour", dailyHour);
            schedMap.put("dailyMin", dailyMin);

        } /**Once per week**/ 
              else if (schedType == 3) {
            
            String weeklyHour = request.getParameter("weeklyHour");
            String weeklyMin = request.getParameter("weeklyMin");
            String weeklyDay = request.getParameter("weeklyDay");
            
           if (weeklyHour == null){
               params.resp.prop.put("params", "weeklyHour");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }            
            
           if (weeklyMin == null){
               params.resp.prop.put("params", "weeklyMin");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (weeklyDay == null){
               params.resp.prop.put("params", "weeklyDay");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
            schedMap.put("weeklyHour", weeklyHour);
           schedMap.put("weeklyMin", weeklyMin);
           schedMap.put("weeklyDay", weeklyDay.split(","));
            
            
           

        } /**Once per month by date**/
              else if (schedType == 4) {
            
            
            String monthlyHour = request.getParameter("monthlyHour");
            String monthlyMin = request.getParameter("monthlyMin");
            String monthlyDate = request.getParameter("monthlyDate");
            
           if (monthlyHour == null){
               params.resp.prop.put("params", "monthlyHour");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }            
            
           if (monthlyMin == null){
               params.resp.prop.put("params", "monthlyMin");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (monthlyDate == null){
               params.resp.prop.put("params", "monthlyDate");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }           
            
            schedMap.put("monthlyHour", monthlyHour);
           schedMap.put("monthlyMin", monthlyMin);
           schedMap.put("monthlyDate", monthlyDate);
            
                                    

        } /**Once per month by weekday and week number**/
              else if (schedType == 5) {
            
            
            
            String monthlyHour = request.getParameter("monthlyHour");
            String monthlyMin = request.getParameter("monthlyMin");
            String monthlyDay = request.getParameter("monthlyDay");
            String monthlyWeekNum = request.getParameter("monthlyWeekNum");
            
           if (monthlyWeekNum == null){
               params.resp.prop.put("params", "monthlyWeekNum");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (monthlyHour == null){
               params.resp.prop.put("params", "monthlyHour");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (monthlyMin == null){
               params.resp.prop.put("params", "monthlyMin");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (monthlyDay == null){
               params.resp.prop.put("params", "monthlyDay");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }           
            
            schedMap.put("monthlyHour", monthlyHour);
           schedMap.put("monthlyMin", monthlyMin);
           schedMap.put("monthlyDay", monthlyDay.split(","));
           schedMap.put("monthlyWeekNum", monthlyWeekNum);

        } /**Once per year**/
              else if (schedType == 6) {
            
            String yearlyHour = request.getParameter("yearlyHour");
            String yearlyMin = request.getParameter("yearlyMin");
            String yearlyDate = request.getParameter("yearlyDate");
            String yearlyMonth = request.getParameter("yearlyMonth");
            
           if (yearlyHour == null){
               params.resp.prop.put("params", "yearlyHour");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (yearlyMin == null){
               params.resp.prop.put("params", "yearlyMin");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (yearlyDate == null){
               params.resp.prop.put("params", "yearlyDate");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (yearlyMonth == null){
               params.resp.prop.put("params", "yearlyMonth");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }           
            
            schedMap.put("yearlyHour", yearlyHour);
           schedMap.put("yearlyMin", yearlyMin);
           schedMap.put("yearlyDate", yearlyDate);
           schedMap.put("yearlyMonth", yearlyMonth.split(","));

        }
        
        return true;
        
    }
     
     private boolean getDevices(APIRequestParams params, SecurityRequestWrapper request, HttpServletResponse response, Properties reqProps){
         JSONArray resultObj = new JSONArray();
         try{
              BufferedReader buff=null; 
              UploadedFileItem uploadedFileItem = request.getMultipartParameter("file");
              InputStream is = null;
              File f = null;

              if (uploadedFileItem != null) {
                  String uploadedFileName = uploadedFileItem.getFileName();

                  String fileExt = FilenameUtils.getExtension(uploadedFileName); 
                  if(!fileExt.equalsIgnoreCase("csv")){
                          params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.file.notsupport")));
                          return false;
                  }
                  f = uploadedFileItem.getUploadedFile();

                  is = new FileInputStream(f);

                  if (is == null) {
                      params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.api.import.fileerror")));
                      return false;
                  }
                  
                  if(util.isHTMLContentPresent(new FileInputStream(f)))
                  {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.csv.html")));
                    return false;
                  }
              }
              
              int ipIndex=(String)reqProps.get("ipIndex")==null?0:Integer.parseInt((String)reqProps.get("ipIndex"));
              int displayIndex=(String)reqProps.get("displayIndex")==null?1:Integer.parseInt((String)reqProps.get("displayIndex"));
              int typeIndex=(String)reqProps.get("typeIndex")==null?2:Integer.parseInt((String)reqProps.get("typeIndex"));
              
              int index= 0;
              if(NmsUtil.language.equals("ja")) 
            	  buff = new BufferedReader(new InputStreamReader(is,NmsUtil.getParameter("CHAR_ENCODING"))); 
              else buff = new BufferedReader(new InputStreamReader(is,Charset.forName("UTF-8")));
              
              String line = "" ;
              // skip the header row
              buff.readLine();
              while ((line = buff.readLine()) != null)   
              {
            	  Map detailsMap =new HashMap(3);
            	  String[] csvArry=line.split(",");
            	  String ipAddress="",displayName="",deviceType="";
            	  
            	  if(csvArry.length==1){
            		  ipAddress =csvArry[0] ;
            		  displayName = displayIndex==0?ipAddress:"";
            		  deviceType = typeIndex==0?"Unknown":"";
            	  }
            	  else if(csvArry.length==2){
            		  if(ipIndex>=2)
            			  continue;
            		  ipAddress = csvArry[ipIndex];
            		  displayName = displayIndex<=1?csvArry[displayIndex]:"";
            		  deviceType = typeIndex<=1?csvArry[typeIndex]:"";
            	  }
            	  else{
            		  ipAddress = csvArry[ipIndex];
            		  displayName = csvArry[displayIndex];
            		  deviceType = csvArry[typeIndex];
            	  }
            	  
            	  
            	  
            	  detailsMap.put("ipAddress", ipAddress);
            	  detailsMap.put("displayName", displayName);
            	  detailsMap.put("deviceType", deviceType);
            	  
            	  resultObj.put(index++, detailsMap);
              }
         }catch(Exception e){
        	 e.printStackTrace();
         }
         reqProps.put("rangeDetails",resultObj.toString());
    	
    	return true;
    }
    
    private String getSingleDeviceIP(HttpServletRequest request){
    	String resultStr=request.getParameter("rangeDetails");
    	try{
    		String rangeDetails =request.getParameter("rangeDetails");
    		String[] rangeArr = rangeDetails.split(",");
    		
    		String fromIP =rangeArr[0].replaceAll("FromIP=", "");
    		// a value without a second part fails here and the raw value is returned
    		rangeArr[1].replaceAll("ToIP=", "");
    		
    		resultStr= fromIP ;
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    	
    	
    	return resultStr;
    	
    }

  private void addOpUtilsParamstoMap(String ipAddress,HttpServletRequest request){
    try{
      String deviceName = request.getParameter("deviceName");
      String groupName = request.getParameter("newgroupname");
      String selectedGroupName = request.getParameter("addGroupNameID"); 
      String snmpPingSweepEnable = request.getParameter("snmpPingSweepEnable");
      String sysDetails = request.getParameter("sysDetails");  
      String arpDetails = request.getParameter("arpDetails");
      String parentID = request.getParameter("parentID");
      HashMap paramsMap = new HashMap();
      if(snmpPingSweepEnable != null && Boolean.valueOf(snmpPingSweepEnable)){
          Vector subAdd = new Vector();
          Vector subMask = new Vector();

          SPMCsvModifyAction.constructParamList(subAdd,subMask,request);
          Object[] addressObject = subAdd.toArray();
          Object[] maskObject = subMask.toArray();
          Arrays.sort (maskObject);
          Arrays.sort (addressObject);
          HashMap pingSweepMap = new HashMap();
          for(int i=0;i<addressObject.length;i++){
              String givenIP = request.getParameter(addressObject[i].toString()).trim();
              String givenMask= request.getParameter(maskObject[i].toString()).trim();
              if(givenIP.length() > 0 && givenMask.length() > 0 ){
                  pingSweepMap.put(givenIP,givenMask);
              }
          }
          paramsMap.put("pingSweepMap",pingSweepMap);
      }
      paramsMap.put("selectedGroupName",selectedGroupName);
      if(selectedGroupName == null)
          paramsMap.put("newgroupname",groupName);
      paramsMap.put("snmpPingSweepEnable",snmpPingSweepEnable);
      paramsMap.put("deviceName",deviceName);
      paramsMap.put("sysDetails",sysDetails);
      paramsMap.put("arpDetails",arpDetails);
      paramsMap.put("parentID",parentID);
      PluginUtil.addSwitchParams(ipAddress,paramsMap);
    }catch(Exception ex){
      OpManagerLogger.printLog(1,"Exception occurred in processRequestAndAddOpUtilsParams in RestAPIDiscoveryHandler.java ");
      ex.printStackTrace();
    }
  }

  public ManagedObject getManagedObject(String objName) {
    ManagedObject obj = null;
    TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    try {
      if (tApi != null) {
        obj = tApi.getByName(objName);
        if (obj == null) {
          return null;
        }
      } else {
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    return obj;
  }
  
    public void addStorageDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition){
            params.resp.sendResponse(response, params.resp.getErrorResponse(5127, NmsUtil.GetString("webclient.opstor.manageDisable")));
            return;
        }
        String missingParams = "";
        ArrayList<String> parametersRequired = new ArrayList(Arrays.asList(new String[]{"ipAddress","deviceTemplateSelected","provider"}));
        for (int i = 0; i < parametersRequired.size(); i++) {
            if (request.getParameter(parametersRequired.get(i)) == null || request.getParameter(parametersRequired.get(i)).trim().equals("")) {
                missingParams += parametersRequired.get(i);
            }
        }
        if (missingParams.length() > 0) {
            params.resp.prop.put("params", missingParams);
            params.resp.sendResponse(response, getResponseData(params.resp,5003));
            return;
        }
        Properties auditProps=new Properties();
        Properties userProps  = (Properties) APIThreadLocal.get();
        SANLicenseChecker license = SANLicenseChecker.getInstance();
        // enable the storage add-on when it is off and no storage module count is licensed
        if(!NmsUtil.isOPMPLUS && !license.isAddonEnabled() && LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(15)==0) {
            license.enableStorageAddOn(request);
        }
        int respCode = new SANDiscoveryUtil().addStorageDevice(params,request, auditProps);
        if(respCode!=3002){
            params.resp.sendResponse(response, getResponseData(params.resp,respCode));
        } else {
            MessageProvider msgProvider = MessageProvider.getInstance();
            msgProvider.hideMessageForAction("ALARM_ACTION5");
        }
        auditProps.put("USERNAME",((Properties) userProps).getProperty("USERNAME"));
        auditProps.put("CLIENTADDRESS",((Properties) userProps).getProperty("clientAddress"));
        AuditUtil.getInstance().auditEntry(auditProps);
    }
    
    
    private Map getDeviceDiscoveryDetails(String moName,String credentials){
        Map toRet = new HashMap();
        OpManagerObject opmObj = new OpManagerObject();
        try{
            opmObj = util.getMO(moName);
            String vendorName = OIDDataUtil.getInstance().getVendorName(moName);
            Map associatedCredential = util.getAssociatedCredentials(moName);
            toRet.put("credential", associatedCredential);
            toRet.put("vendorName", vendorName == null ? "Unknown":vendorName);
            toRet.put("moType", opmObj.getType());
            toRet.put("category", opmObj.getCategory());
            String sysOID = opmObj.getSysOID();
            toRet.put("sysOID", sysOID ==null ? "":sysOID);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return toRet;
    }

    
    
}
