/*
 * Turns API results into JSON replies. getErrorResponse, generateResponse and getInfoResponse
 * build the error, result and Info envelopes as strings, and sendResponse writes any string to the
 * servlet response, wrapped as a callback call when the inherited jsoncallback is set. Most typed
 * response methods each pick one entry of the inherited prop and send it through sendProp. That
 * entry must already be in prop when the method is called. Because the choice is made only by key,
 * several responses share an entry, such as alarmList or operationStatus.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Builds the JSON form of the API replies. Handlers mostly send JSON text they built themselves;
 * the typed responses below send the prop entry their handler filled, as JSON.
 */
public class JsonResponse extends APIResponse {

	/**
	 * Writes the body; with a jsoncallback the body is wrapped as callback(body).
	 */
	@Override
	public void sendResponse(HttpServletResponse response, String jsonData) {
		// Any exception from getting the writer or printing is logged and swallowed, so callers
		// never see a failure. For example, a jsoncallback of cb with a body of {"a":1} prints
		// cb({"a":1}), while a null or empty jsoncallback prints the body unchanged. The content
		// type stays application/json in both cases, and println adds a trailing line break.
		try {
			response.setContentType("application/json;charset=UTF-8");
			PrintWriter out = response.getWriter();
			if (jsoncallback != null && !jsoncallback.equals("")) {
				out.println(jsoncallback + "(" + jsonData + ")");
			} else {
				out.println(jsonData);
			}
			out.flush();
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "REST API:sendJsonResponse:: Exception occurred ", ex);
		}
	}

	@Override
	public String generateResponse(String message) {
		// Builds {"result":{"message":...}}. org.json's put drops a null value instead of storing
		// it, so a null message gives {"result":{}}.
		JSONObject result = new JSONObject();
		JSONObject msg = new JSONObject();
		msg.put("message", message);
		result.put("result", msg);
		return result.toString();
	}

	@Override
	public String getInfoResponse(String message) {
		// Has the same shape as generateResponse, but the outer key is the capitalised "Info".
		JSONObject result = new JSONObject();
		JSONObject msg = new JSONObject();
		msg.put("message", message);
		result.put("Info", msg);
		return result.toString();
	}

	@Override
	public String getErrorResponse(int errCode, String message) {
		JSONObject result = new JSONObject();
		JSONObject error = new JSONObject();
		error.put("code", errCode);
		// JSONObject.NULL keeps the key present, so a null message gives
		// {"error":{"code":5000,"message":null}} rather than an error object without a message.
		error.put("message", message == null ? JSONObject.NULL : message);
		result.put("error", error);
		return result.toString();
	}

	/**
	 * Sends the entry of prop under key as JSON; a report answered without privilege sends that
	 * message as an error instead.
	 */
	private void sendProp(HttpServletResponse response, String key) {
		// The unauthorized entry is checked before the requested key. When it is present, its
		// message is sent even if the handler also filled the key. Both failure paths use code
		// 5000, so clients can tell them apart only by the message text.
		if (prop.get("OPMANAGER_UNAUTHORIZED") != null) {
			sendResponse(response, getErrorResponse(5000, (String) prop.get("OPMANAGER_UNAUTHORIZED")));
			return;
		}
		Object value = prop.get(key);
		if (value == null) {
			// A key that is absent or maps to null sends the generic localized error looked up by
			// this resource key, not an empty JSON value.
			sendResponse(response, getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.generr")));
			return;
		}
		// wrap turns maps, collections and arrays into JSONObject or JSONArray and returns
		// numbers, booleans and strings as they are.
		Object json = JSONObject.wrap(value);
		// A bare string would not be valid JSON, so it is quoted. For example, abc is sent as
		// "abc", a list of 1 and 2 as [1,2], and the number 7 as 7.
		sendResponse(response, json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json));
	}

	@Override
	public void alarmPropertiesResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// alarmList is the same entry that listAlarmsResponse and allUrlResponse send, so the
		// result depends only on what the handler stored under it.
		sendProp(response, "alarmList");
	}

	@Override
	public void deviceDetailsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void listInterfaceResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void alarmsTabResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void inventoryTabsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void imagesTabResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void changeImageResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void listDeviceResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "deviceList");
	}

	@Override
	public void listAlarmsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "alarmList");
	}

	@Override
	public void listPluginEventResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "pluginEventMap");
	}

	@Override
	public void addDeviceResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "deviceMap");
	}

	@Override
	public void getInfraDetailsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// This method builds its own object instead of calling sendProp, so neither the
		// unauthorized entry nor a missing entry turns the reply into an error. wrap(null) gives
		// JSONObject.NULL, so a missing view is sent as "getInfraDetailsView":null. By contrast, a
		// missing totalRecords makes put drop that key entirely.
		JSONObject result = new JSONObject();
		result.put("getInfraDetailsView", JSONObject.wrap(prop.get("getInfraDetailsView")));
		result.put("totalRecords", prop.get("totalRecords"));
		sendResponse(response, result.toString());
	}

	@Override
	public void getInfraResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "getInfraView");
	}

	@Override
	public void getBusinessDetailsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void getBusinessViewResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void getAlarmListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void getDownDevicesResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "getDownDevices");
	}

	@Override
	public void getPingResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void getTraceResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void alarmOperationsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "alarmProp");
	}

	@Override
	public void addNotesResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// operationStatus is also sent by deleteDataCollectionRowResponse, so a handler reporting
		// an operation result must store it under this key.
		sendProp(response, "operationStatus");
	}

	@Override
	public void getAnnotationResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "notesList");
	}

	@Override
	public void getWorkflowResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void wfTriggerResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void allUrlResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "alarmList");
	}

	@Override
	public void allWanMetricResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "wanMetric");
	}

	@Override
	public void allVoipMetricResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "voipMetric");
	}

	@Override
	public void dataResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void listRacksResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "racksList");
	}

	@Override
	public void listFloorsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "floorsList");
	}

	@Override
	public void getFloorDetailsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void updateFloorResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void listCredentialsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void listStorageCredentialsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void listGraphNamesResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void getWidgetDataResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void getDashboardListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void getWidgetsListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void listUsersResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void getPollsPerSecResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void getDataCollectionRowResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "DataCollectionRowMap");
	}

	@Override
	public void deleteDataCollectionRowResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "operationStatus");
	}

	@Override
	public void getDataCollectionRowListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "CollectionRowList");
	}

	@Override
	public void getActualScheduleRateResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void getSystemSettingseResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void listL2MapsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		sendProp(response, "l2MapsList");
	}

	@Override
	public void alarmModuleOperation(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Sends the operationList entry as filled by the alarm operation handler, subject to the
		// same unauthorized and missing checks as the other sendProp calls.
		sendProp(response, "operationList");
	}

	@Override
	public void AdminConfigResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void VendorMonitorsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void getLanguageResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	@Override
	public void pluginEvtListViewResp(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// This uses pluginEventsVect, a different key from the pluginEventMap of
		// listPluginEventResponse, so each reply needs its own entry in prop.
		sendProp(response, "pluginEventsVect");
	}

	@Override
	public void getReportsDataResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// reportsDataMap is preferred whenever prop contains that key, and reportsDataList is used
		// otherwise. If neither is present, sendProp sends the generic error.
		sendProp(response, prop.containsKey("reportsDataMap") ? "reportsDataMap" : "reportsDataList");
	}

	@Override
	public void getMapResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Sends whatever the map handler stored under the generic key "data".
		sendProp(response, "data");
	}

	@Override
	public void getListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}
}
