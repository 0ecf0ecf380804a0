/*
 * Builds API error messages from resource keys through NmsUtil.GetString and sends them as error
 * responses. Each public error method pairs a message getter with a numeric code and hands both to
 * sendResponse, which picks a JSON or XML writer from the request URI and writes that writer's
 * getErrorResponse output. The message getters have no side effects and can also be called alone
 * to get just the text.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIError {

	public static String genErrMsg(){
		return NmsUtil.GetString("webclient.api.xml.generr");
	}
	
	/**
	 * A null key yields the not-available message; any non-null key, even an empty string, yields
	 * the authentication-failed message.
	 */
	public static String authFailMsg (String apiKey) {

	    if(apiKey==null) {
			return NmsUtil.GetString("webclient.api.xml.apikeynotavialable");
		}
		else {
			return NmsUtil.GetString("webclient.api.xml.authfailed");	
		}
	}
	
	/**
	 * Same null split as authFailMsg, but the non-null token is passed to MessageFormat as the
	 * argument of the resource pattern, so the token text appears inside the failure message.
	 */
	public static String pluginAuthFailMsg (String authtoken) {
		
		if(authtoken==null){
			return NmsUtil.GetString("webclient.api.xml.authtokennotavialable");
		}else{
			return MessageFormat.format(NmsUtil.GetString("webclient.api.xml.pluginauthfailed"), authtoken);
		}
	}
	
	public static String unKnownURLErrMsg(){
		return NmsUtil.GetString("webclient.api.xml.urlincorrect");
	}
	
	public static String urlBlockedMsg(){
		return NmsUtil.GetString("webclient.api.xml.blockedurl");
	}
	
	public static String unSupportedMethodMsg(String method){
		return MessageFormat.format(NmsUtil.GetString("webclient.api.xml.unsupportedmethod"),method);
	}
	
	public static void genError(HttpServletRequest  request, HttpServletResponse  response){
		APIError.sendResponse(request, response, 5000, APIError.genErrMsg());
	}
	
	/**
	 * Code 5000 is shared with genError, pluginAuthFailed and unAuthorizedAccess, so only the
	 * message tells these failures apart.
	 */
	public static void authFailed(HttpServletRequest  request, HttpServletResponse  response){
		APIError.sendResponse(request, response, 5000, APIError.authFailMsg(request.getParameter("apiKey")));
	}
	
	public static void pluginAuthFailed(HttpServletRequest request, HttpServletResponse  response){
		APIError.sendResponse(request, response, 5000, APIError.pluginAuthFailMsg(request.getParameter("APM_AUTHTOKEN")));
	}
	
	public static void unKnownURLErr(HttpServletRequest  request, HttpServletResponse  response){
		APIError.sendResponse(request, response, 5002, APIError.unKnownURLErrMsg());
	}
	
	public static void urlBlocked(HttpServletRequest  request, HttpServletResponse  response){
		APIError.sendResponse(request, response, 5004, APIError.urlBlockedMsg());
	}
	
	public static void unSupportedMethod(HttpServletRequest  request, HttpServletResponse  response){
		// Names the other method: a POST request reports GET as supported, and any other method,
		// including PUT or DELETE, reports POST.
		APIError.sendResponse(request, response, 5005, APIError.unSupportedMethodMsg(request.getMethod().equals("POST")?"GET":"POST"));
	}
	
	 public static void unAuthorizedAccess(HttpServletRequest request, HttpServletResponse response) {
		 APIError.sendResponse(request, response, 5000, NmsUtil.GetString("webclient.general.noprivilege"));
	 }
	 
	 public static String dbLockedMsg(){
		 return NmsUtil.GetString("webclient.api.json.dblocked");
	 }
	 
	 public static void dbLocked(HttpServletRequest request,HttpServletResponse response){
		 APIError.sendResponse(request, response, 5012, APIError.dbLockedMsg());
	 }
	 
	 public static String internalAPIMsg(){
		 return NmsUtil.GetString("webclient.api.json.internalapi");
	 }
	 
	 public static void internalAPI(HttpServletRequest request,HttpServletResponse response){
		 APIError.sendResponse(request, response, 5013, APIError.internalAPIMsg());
	 }
	 
	 public static void maintenanceMode(HttpServletRequest request,HttpServletResponse response) {
		 APIError.sendResponse(request, response, 4999, NmsUtil.GetString("webclient.api.json.maintenance"));
	 }
	 
	 public static void sendResponse(HttpServletRequest  request, HttpServletResponse  response, int respCode, String msg) {
		String uri = request.getRequestURI();
		// matches() must cover the whole URI, so the leading and trailing groups make this true
		// whenever two slashes in a row appear anywhere.
		Boolean uriContainsDoubleSlash = Pattern.compile("(.*)//(.*)").matcher(uri).matches();
		if(uriContainsDoubleSlash) {
			// Collapses every run of slashes to one, so //api//json/x becomes /api/json/x and
			// still passes the JSON prefix check below.
			uri = uri.replaceAll("(/)+", "/");
		}
		// Only these four prefixes get a JSON writer; every other URI, including an unknown one,
		// gets XML.
		APIResponse resp = (uri.startsWith("/devices/ProcessRequest.do") || uri.startsWith("/api/json") || uri.startsWith("/client/api/json") || uri.startsWith("/apmplugin/api/json")) ? new JsonResponse() : new XmlResponse();
		resp.sendResponse(response, resp.getErrorResponse(respCode, msg));
	 }
	 
	 //OpManager Base related errors..
	 public static void urlBlockedForBase(HttpServletRequest  request, HttpServletResponse  response){
		 APIError.sendResponse(request, response, 5500, APIError.urlBlockedMsgForBase());
	 }
	 
	 public static String urlBlockedMsgForBase() {
		 // The edition flag only chooses between two resource keys; both paths are sent with code
		 // 5500.
		 if(NmsUtil.isOPMStandardEdition) {
			 return NmsUtil.GetString("webclient.api.xml.blockedurl.standardedition");
		 }
		 return NmsUtil.GetString("webclient.api.standardedition.blockedurl");
	 }
	 
	//OpManager Lite edition related errors..
	 public static void urlBlockedForLite(HttpServletRequest  request, HttpServletResponse  response){
		 APIError.sendResponse(request, response, 5800, APIError.urlBlockedMsgForLite());
	 }
	 
	 public static String urlBlockedMsgForLite() {
		 return NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition");
	 }
}
