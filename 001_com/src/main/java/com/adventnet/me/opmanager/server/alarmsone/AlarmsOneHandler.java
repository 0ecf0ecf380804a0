/*
 * Pushes local alarms to a remote alarm service over HTTPS and manages the integration with it:
 * registering, changing the key, deleting, and recording sync status. Stored credentials come from
 * AlarmsOneUtil; getAuthParams and getUrl turn a key into a query parameter and an endpoint;
 * postRequest performs every remote POST and returns the response body, or null on failure. A full
 * sync runs constructFilterMap, getActiveAlarms and syncToAlarmsOne in that order, and
 * postToAlarmsOne sends one alert to the webhook URL. State shared across calls lives in static
 * flags on AlarmsOneConstants and in the lazily created singleton.
 */
package com.adventnet.me.opmanager.server.alarmsone;

import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.npm.CommonUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmsOneHandler {
	
	/**
	 * Upper bound on alarms fetched per sync, passed as viewLength by constructFilterMap; changing
	 * it affects the next sync.
	 */
	public long alarmLimit = 500;
	private static AlarmsOneHandler handler = null;
    /**
     * Synchronized so that concurrent first callers all receive the same lazily created instance.
     */
    public static synchronized AlarmsOneHandler getInstance()
    {
        if (handler == null)
        {
            handler = new AlarmsOneHandler();
        }
        return handler;
    }
	/**
	 * Each step feeds the next, and an exception from any step propagates and skips the rest;
	 * updateResp runs this on a background thread after a successful integration.
	 */
	public void syncOPMAlarms() throws Exception {
		JSONObject filters = constructFilterMap();
		JSONArray alarmData = getActiveAlarms(filters);
		syncToAlarmsOne(alarmData);
	}
	
	/**
	 * startPoint 1 asks for the first page, so with alarmLimit 500 one request covers at most the
	 * first 500 active alarms.
	 */
	public JSONObject constructFilterMap() throws JSONException {
		
		JSONObject filters = new JSONObject();
		filters.put("alertType", "ActiveAlarms"); 
		filters.put("viewLength", alarmLimit);
		filters.put("startPoint", 1);
		
		return filters;
	}

	/**
	 * Reads paging and alert type from the filters, fetches one page of alerts, and converts each
	 * alert's Properties into a JSON object for upload; if the API returns no alarmList the array
	 * comes back empty.
	 */
	public JSONArray getActiveAlarms(JSONObject filterParams) throws JSONException {
		
		JSONArray alarmAry = new JSONArray();
		
		String viewSize = filterParams.getString("viewLength");
		String startPoint = filterParams.getString("startPoint");
        String alertType = filterParams.getString("alertType");
        
        viewSize = viewSize != null ? viewSize : "250";
        startPoint = startPoint != null ? startPoint : "1";
        alertType = alertType != null ? alertType : "ActiveAlarms";

        // Requests alerts ordered by modTime; the returned Properties holds the alerts under the
        // key alarmList.
        Properties prop = AlarmApiUtil.getInstance().getDataForAlert(alertType,viewSize, startPoint, "modTime", "false", null,null);
        
        Vector<Properties> alarmList = (Vector<Properties>)prop.get("alarmList");
        OpManagerLogger.printLog(3,"alarmlist size for sync" + (alarmList != null ? alarmList.size() : 0));
        
        if (alarmList != null) 
		{
        	for(Properties alarmProp : alarmList)
        	{
        		// Properties is a Map, so each property becomes a JSON field; getString on a
        		// missing source throws JSONException and aborts the whole batch.
        		JSONObject json = new JSONObject(alarmProp);
 			   	json.put("deviceName", json.getString("source"));
     			json.remove("ownerName");
     			json.remove("messageStr");
	    		json.remove("sourceStr");
	    		json.remove("AckBy");
	    		json.remove("tooltipmessage");
	    		alarmAry.put(json);
				
			}

        }
		return alarmAry;
	}
	
	
	
	// Validating and fetching appropriate aokey
	public String checkAOPseudoKey(String apiKey) throws Exception {
		
		Properties aoDetails = new AlarmsOneUtil().getAODetails();
		String authKey = null;

		// A key that equals this literal or contains any asterisk is not used; the stored
		// AO_APIKEY is returned instead, while any other key is returned unchanged. A null apiKey
		// throws NullPointerException here.
		if (apiKey.equals("CC31**********************************2496") || apiKey.contains("*")) {
			authKey = aoDetails.getProperty("AO_APIKEY");
			} else {
				authKey = apiKey;
			}
		return authKey;
	}
	
	
	/**
	 * Posts the whole alarm array to the SYNC endpoint with isPostAlarm true, so a 400 reply can
	 * trigger the invalid-key mail. For an org key K and app key A the query is
	 * zapikey=K&appkey=A.
	 */
	public void syncToAlarmsOne(JSONArray alarmData) throws Exception
	{
		Properties aoDetails = new AlarmsOneUtil().getAODetails();
		String aoKey = aoDetails.getProperty("AO_APIKEY");
		String appKey = aoDetails.getProperty("AO_APPKEY");

		String params =  getAuthParams(aoKey)+"&appkey="+appKey;
		String urlString = getUrl(aoKey, "SYNC")+"?"+params;

		String response = postRequest(urlString, alarmData.toString(),true);
		if(response != null){
			updateSyncStatus(response);
		}
		else{
			// A null response is postRequest's failure signal; the thrown message comes from the
			// AOERR001 entry.
			OpManagerLogger.printLog(1,"***** AlarmsOneHandler : syncToAlarmsOne error while sync data");
			throw new Exception(AlarmsOneConstants.AOERR_MAP.get("AOERR001"));
		}
	}
	
	
	/**
	 * The key is sent as zapikey when AlarmsOneUtil.isOrgKey accepts it, otherwise as authtoken;
	 * the same test picks the endpoint table in getUrl.
	 */
	public String getAuthParams(String aoKey) {
	
		String params = "";
		if(AlarmsOneUtil.isOrgKey(aoKey)){
			params = "zapikey="+aoKey;
		}
		else{
			params = "authtoken="+aoKey;
		}
		return params;
	}


	/**
	 * Looks up the path for the request type in the new or old URL table, chosen by key kind, and
	 * prefixes a base URL; returns null when the table has no entry for the type.
	 */
	public static String getUrl(String aoKey, String type) {
		
		String url = "";
		
		if(AlarmsOneUtil.isOrgKey(aoKey)){
			url =  AlarmsOneConstants.URL_NEW_VERSION.get(type);
		}
		else{
			url = AlarmsOneConstants.URL_OLD_VERSION.get(type);
		}
	
		if(url != null)
		{
			// POST and SYNC paths use aLARMSONE_URL as their base, and every other type uses
			// aLARMSONE_URL1.
			if(type.equalsIgnoreCase("POST") || type.equalsIgnoreCase("SYNC") ) return AlarmsOneConstants.aLARMSONE_URL+url;
			else return AlarmsOneConstants.aLARMSONE_URL1+url;
		}
		
		return null;
	}
	

	public void postToAlarmsOne(Alert alt) {
		
		String hookURL = null;
		JSONObject alarm = constructOPMData(alt);
		OpManagerLogger.printLog(4,"***** AlarmsOneHandler : postToAlarmsOne alarm for post "+alarm);
		
		// If building the URL throws, hookURL stays null and the post below fails inside
		// postRequest.
		try {
			hookURL = constructAOWebhookURL();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		OpManagerLogger.printLog(4,"***** AlarmsOneHandler : postToAlarmsOne hookURL for post "+hookURL);
		// The response is discarded, so failures show only in postRequest's logs.
		postRequest(hookURL, alarm.toString(),true);
	}


	/**
	 * Severity is written under four keys, modTime under two and stringseverity under two; a
	 * JSONException returns the object with only the fields put before it.
	 */
	private JSONObject constructOPMData(Alert alt) {

		JSONArray jsonAry = new JSONArray();
		JSONObject json = new JSONObject();
		
		try {
			json.put("status", alt.getSeverity());
			json.put("statusStr", alt.getProperties().get("stringseverity"));
			json.put("entity", alt.getEntity());
			json.put("severity", alt.getSeverity());
			json.put("who", alt.getWho());
			json.put("message", alt.getMessage());
			json.put("modTime", alt.getModTime());
			json.put("category", alt.getCategory());	
			json.put("numericSeverity", alt.getSeverity());
			json.put("deviceName", alt.getSource());
			json.put("severityString", alt.getProperties().get("stringseverity"));
			json.put("displayName", alt.getProperties().get("displayName"));
			json.put("modTimeLong", alt.getModTime());
			json.put("statusNum", alt.getSeverity());
			json.put("id", alt.getId());

			jsonAry.put(json);

		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return json;
		
	}
	
	
	
	/**
	 * Passes isPostAlarm false, so a 400 from integration or delete calls never sends the
	 * invalid-key mail.
	 */
	public String postRequest(String urlString,String data){
		return postRequest(urlString, data, false);
		
	}
	
	/**
	 * Sends data as a UTF-8 body and returns the full response text. Any exception, including an
	 * HTTP error status, is logged together with the status code and error body, and null is
	 * returned.
	 */
	public String postRequest(String urlString,String data,boolean isPostAlarm) {

		HttpsURLConnection connection = null;
		DataOutputStream wr = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		Reader in = null;

		try {

			URL url = new URL(urlString);
			// The cast throws ClassCastException for a non-HTTPS URL, which lands in the catch
			// below and yields null.
			connection = (HttpsURLConnection) url.openConnection();

			try {
				// A failure here is only printed; the request then proceeds with the connection's
				// default socket factory.
				applyTlsContext(connection);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// Only the connect timeout is set here; no read timeout is set.
			connection.setConnectTimeout(10000);
			connection.setRequestMethod(AlarmsOneConstants.RequestMethod.POST.name());
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);

			connection.connect();
			byte[] dataBytes=null;
			
			// With null data no body is written.
			if(data != null) {
				dataBytes= data.getBytes("UTF-8");
				outputStream = connection.getOutputStream();
				wr = new DataOutputStream(outputStream);
				wr.write(dataBytes);
				wr.flush();
			}
			
			// For a status of 400 or above getInputStream throws IOException, which routes to the
			// catch block where the status and error body are read.
			inputStream = connection.getInputStream();

			StringBuffer sb = new StringBuffer();
			in = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));

			int c;

			while ((c = in.read()) >= 0) {
				sb.append((char) c);
			}

			String response = sb.toString();
			return response;

		} catch (Exception e) {
			e.printStackTrace();
			OpManagerLogger.printLog(1,"***** AlarmsOneHandler : error in post request to Alarmsone "+e.getMessage());
			StringBuffer sb = new StringBuffer();
			InputStream errorStream;
			if (connection != null) {
				try {
					// getResponseCode can itself throw IOException when no response was received,
					// which the inner catch absorbs.
					int statuscode = connection.getResponseCode();
					
					// The mail goes out once: only for alarm posts, and only while isAOMailSent is
					// false; sendInvalidAPIKeyMail sets the flag and updateAPIkey clears it.
					if(statuscode==400 && isPostAlarm && !AlarmsOneConstants.isAOMailSent)
					{
						OpManagerLogger.printLog(1,"***** AlarmsOneHandler : Invalid AlarmsOne Apikey ");
						sendInvalidAPIKeyMail();
					}
					
					OpManagerLogger.printLog(1,"***** AlarmsOneHandler : statuscode in post to AlarmsOne "+statuscode);
					// getErrorStream returns null when the server sent no error body, which is why
					// the read is guarded.
					errorStream = connection.getErrorStream();

					if (errorStream != null) 
					{
						in = new BufferedReader(new InputStreamReader(
								errorStream));

						int c;

						while ((c = in.read()) >= 0) {
							sb.append((char) c);
						}
						
						OpManagerLogger.printLog(1,"***** AlarmsOneHandler : Error in post to AlarmsOne "+sb.toString());
					}

				} catch (IOException e2) {
					
					e2.printStackTrace();
				}

			}

			// Callers treat null as failure.
			return null;

		} finally {

			try {
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null)
					outputStream.close();
				if (wr != null)
					wr.close();

			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each connection gets a fresh SSLContext and socket factory.
	 */
	private void applyTlsContext(HttpsURLConnection httpsURLConnection)
			throws NoSuchAlgorithmException, KeyManagementException {
		
		// TLSv1.2 context using the default trust managers
		SSLContext sc = SSLContext.getInstance("TLSv1.2");

		sc.init(null, null, new SecureRandom());
		httpsURLConnection.setSSLSocketFactory(sc.getSocketFactory());
	}
	
	
	
	/**
	 * Recipients are the comma-separated emailid of the mail server entry keyed 1; the user
	 * address from AlarmsOneUtil is only logged. Any exception, such as a missing mail entry, is
	 * printed and swallowed.
	 */
	public void sendInvalidAPIKeyMail() {
		
		String toEmailId = new AlarmsOneUtil().getUserEmailId();
		try {
			String emailSubject = NmsUtil.GetString("webclient.admin.alarmsone.apikey.subject");

			Properties mailPrp = (Properties) NmsUtil.mailServerDetailsHash.get(1);
			String fromEmailId = mailPrp.getProperty("fromemailid");
			String mailId = mailPrp.getProperty("emailid");

			OpManagerLogger.printLog(1," Error in apikey : send mail to admin user toEmailid ============ "+toEmailId +" && "+mailId);

			String errMessage = NmsUtil.GetString("webclient.admin.alarmsone.apikey.content");
			
			OpManagerUtil.getInstance().sendMail(errMessage, null, null, null, emailSubject, mailId.split(","),fromEmailId,"");
			
			// Set only after sendMail returns normally, so a failed send leaves the flag false and
			// the next 400 tries again.
			AlarmsOneConstants.isAOMailSent = true;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	
	
	/**
	 * A case-insensitive success status records a successful sync; any other status records a
	 * failure and then throws the message mapped from the response code, which is null for an
	 * unmapped code.
	 */
	public void updateSyncStatus(String resp) throws Exception {
		
		Properties aoDetails = new AlarmsOneUtil().getAODetails();
		String aoKey = aoDetails.getProperty("AO_APIKEY");
		JSONObject response = new JSONObject(resp);
		
		String status = response.getString("status");
		if (status.equalsIgnoreCase("success")) {
			new AlarmsOneUtil().updateSync(aoKey, true);
		} 
		else {
			new AlarmsOneUtil().updateSync(aoKey, false);
			String errorCode = response.getString("code");
			throw new Exception(AlarmsOneConstants.AOERR_MAP.get(errorCode));
			
		}
	}

	/**
	 * Registers with the INTEG endpoint using the userinfo payload; the enabled flag is set before
	 * updateResp checks the status, so it stays true even when updateResp then throws.
	 */
	public void integrateOPM(String opmAPIKey, String aoKey, boolean isSyncEnabled) throws Exception {
		
		String params = getAuthParams(aoKey);
		String urlString = getUrl(aoKey, "INTEG") + "?" + params;
		String data = constructDataObject(opmAPIKey,aoKey);
		
		String response = postRequest(urlString,data);
		
		if (response != null) {
			AlarmsOneConstants.isAOIntegEnabled = true;
			updateResp(aoKey,response,isSyncEnabled);
		}
		else {
			
			OpManagerLogger.printLog(1,"***** AlarmsOneHandler : integrateOPM error while add integration data");
			throw new Exception(AlarmsOneConstants.AOERR_MAP.get("AOERR001"));
		}

	}

	/**
	 * On success with a result, stores the result and, if sync is enabled, starts a full sync;
	 * otherwise throws the mapped error message or a fallback resource key. A missing status,
	 * message or code throws JSONException.
	 */
	public void updateResp(String aoKey,String resp, boolean isSyncEnabled) throws Exception {
		
		JSONObject response = new JSONObject(resp);
		
		String status = response.getString("status");
		if (status.equalsIgnoreCase("success") && response.has("result")) {
			JSONObject result = response.getJSONObject("result");
			boolean isAlreadySync =  false;
					
			new AlarmsOneUtil().updateAODetails(aoKey, result);
			
			if(!isAlreadySync && isSyncEnabled){
				OpManagerLogger.printLog(3,"AlarmsOneHandler ::::: sync started");
				// The sync runs on its own thread, so its exceptions are only printed and never
				// reach the caller.
				new Thread(new Runnable(){

					public void run() {
						try {
							OpManagerLogger.printLog(3,"AlarmsOneHandler :::::::::: syncing.....");
							syncOPMAlarms();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					
				}).start();
				
				// Logged as soon as the thread starts, not when the sync finishes.
				OpManagerLogger.printLog(3,"AlarmsOneHandler :::::: sync ended");
			}
			
		} else {
			String errorMessage = response.getString("message");
			String errorCode = response.getString("code");
			OpManagerLogger.printLog(1,"***** AlarmsOneHandler : error in integration OPM with AlarmsOne >>> "+errorMessage);
			throw new Exception(AlarmsOneConstants.AOERR_MAP.get(errorCode)!=null ? AlarmsOneConstants.AOERR_MAP.get(errorCode) : "webclient.admin.alarmsone.integ.failure");
		}
	}

	
	/**
	 * The HTTPS port wins whenever present: with HTTP_PORT 80 and HTTPS_PORT 443 the port sent is
	 * 443. The result is the text userinfo= followed by the JSON.
	 */
	public String constructDataObject(String opmAPIKey,String aoKey) throws JSONException {
		StringBuffer sb = new StringBuffer();
		JSONObject json = new JSONObject();
		
		HashMap portMap = NmsUtil.getWebServerPortDetails();
		
		String opm_port =(String) portMap.get("HTTP_PORT");
		
		if (portMap.containsKey("HTTPS_PORT"))
		{
			opm_port = (String)portMap.get("HTTPS_PORT");
		}
				
		json.put("authtoken", aoKey);
		json.put("opmAuthToken",opmAPIKey);
		json.put("protocol", CommonUtil.getOpmProtocol().toLowerCase());
		json.put("hostname", CommonUtil.getOpmHost());
		json.put("port", opm_port);
		
		sb.append("userinfo="+json.toString());
		return sb.toString();
	}

	/**
	 * With a stored key, returns selected stored details but sets AO_APIKEY to a fixed literal;
	 * deleteAlarmsOneInteg maps that same literal back to the stored key. Without a key, only the
	 * signup URL is returned.
	 */
	public Properties getAlarmsOneDetails(String productName) throws Exception {
		
		Properties aoDetails = new AlarmsOneUtil().getAODetails();
		
		String apiKey = aoDetails.getProperty("AO_APIKEY");
		Properties toRet = new Properties();

		if (apiKey != null && !apiKey.isEmpty()) {
			
			toRet.put("OAUTH_SUPPORTED", aoDetails.getProperty("OAUTH_SUPPORTED"));
			toRet.put("AO_STATUS", aoDetails.getProperty("AO_STATUS"));
			toRet.put("AO_USER_EMAIL", aoDetails.getProperty("AO_USER_EMAIL"));
			toRet.put("AO_APIKEY", "CCE4FC335F63586B22ABD17AA0EB078AE41C37349D");
			toRet.put("AO_APPKEY", aoDetails.getProperty("AO_APPKEY"));
			toRet.put("SYNC_STATUS", aoDetails.getProperty("SYNC_STATUS"));
		} else {
			toRet.put("aoSignupUrl", AlarmsOneConstants.aLARMSONE_URL1 + "/signup.html?opmuser=1");
		}
		return toRet;
	}

	public String constructAOWebhookURL() throws Exception {
		
		Properties prop = new AlarmsOneUtil().getAODetails();
		
		String aoKey = prop.getProperty("AO_APIKEY");
		String appKey = prop.getProperty("AO_APPKEY");
		
		String param = getAuthParams(aoKey);
		// POST endpoint, auth parameter and app key, in the same form syncToAlarmsOne builds for
		// SYNC.
		String webhookURL = getUrl(aoKey, "POST")+"?"+param+"&appkey="+appKey;
		
		return webhookURL;
	}

	public void deleteAlarmsOneInteg(String aoKey) throws Exception {
	
		// Only the literal returned by getAlarmsOneDetails is swapped for the stored key; any
		// other key is used as given to build the URL.
		if(aoKey.equals("CCE4FC335F63586B22ABD17AA0EB078AE41C37349D")) {
			Properties prop = new AlarmsOneUtil().getAODetails();
			aoKey = prop.getProperty("AO_APIKEY");
		}
		
		String params = getAuthParams(aoKey);
		String urlString = getUrl(aoKey, "DEL")+"?"+params;
		
		// aoKey is reloaded from storage here, so the local entries removed below belong to the
		// stored key whatever key was passed in.
		Properties prop = new AlarmsOneUtil().getAODetails();
		aoKey = prop.getProperty("AO_APIKEY");
		String appKey = prop.getProperty("AO_APPKEY");
		
		String data =new JSONObject().put("appKey", appKey).toString();
		
		String response =postRequest(urlString,data);
		
		if(response != null ){
			JSONObject resp = new JSONObject(response);
			// A msg field marks a remote error, which is thrown; without it the local entries are
			// deleted.
			if(resp.has("msg")) {
				String errorMessage = resp.getString("msg");
				OpManagerLogger.printLog(1,"***** AlarmsOneHandler : error in deleteAlarmsOneInteg with AlarmsOne >>> "+errorMessage);
				throw new Exception(errorMessage);
			}
			else {
				new AlarmsOneUtil().deleteAOEntries(aoKey);
			}
		}

		else {
			
			// A null response is only logged, and local entries are kept.
			OpManagerLogger.printLog(1, "AlarmsOneHandler delete AO:::::: empty resp");
		}
	}

	
	public void parseIntegration(String aoKey, int status) throws Exception {
		
		// Status 1 enables integration; any other value disables it, and the status is stored as
		// given.
		AlarmsOneConstants.isAOIntegEnabled = status == 1 ? true : false;
		
		new AlarmsOneUtil().updateAOStatus(aoKey, status);
	
	}

	public void updateAPIkey(String opmAPIKey,String updatedAOKey) throws Exception {
		
		// Cleared before the request, so it stays false even if the update fails.
		AlarmsOneConstants.isOAuthSupported =  false;
		
		String params = getAuthParams(updatedAOKey);
		String urlString = getUrl(updatedAOKey, "INTEG")+"?"+params;
		String data = constructDataObject(opmAPIKey,updatedAOKey);
		
		String response = postRequest(urlString, data);
		if(response == null)
		{
			throw new Exception(AlarmsOneConstants.AOERR_MAP.get("AOERR001"));
		}
		else{
			// A non-null response counts as success without inspecting its content; clearing
			// isAOMailSent lets a later 400 under the new key send the mail again.
			new AlarmsOneUtil().updateAOKey(updatedAOKey);
			AlarmsOneConstants.isAOMailSent = false;
		}
	}

}
