/*
 * Defines the contract every API response writer must meet: a large set of abstract handlers named
 * after API actions, plus four string primitives for building and sending payloads. Handlers
 * receive the parsed APIRequestParams with the servlet request and response, return nothing and
 * may throw any Exception to the caller. The primitives getErrorResponse, getInfoResponse and
 * generateResponse return strings, and sendResponse writes a string to the response; APIError
 * chains getErrorResponse into sendResponse this way. Because every method is abstract, each
 * concrete writer, such as the JsonResponse and XmlResponse that APIError picks by URI, must
 * implement all of them.
 */
package com.adventnet.me.opmanager.server.api;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * All abstract methods for Response objects.
 */
abstract public class APIResponse {
	/**
	 * Per-instance Properties, empty at construction and public, so any code holding the writer
	 * can read or change it; values persist across calls on the same instance.
	 */
	public Properties prop = new Properties();
	/**
	 * Starts at 0 and is public and mutable like prop, so its value is whatever the last code
	 * using this instance left.
	 */
	public int status = 0;
	/**
	 * Null until something assigns it; being public, it can be set on the instance before a
	 * handler or primitive is called.
	 */
	public String jsoncallback = null;
	
	/**
	 * Handlers share one shape: parsed APIRequestParams first, then the servlet request and
	 * response; they return nothing, so results reach the client only through the response
	 * argument.
	 */
	abstract public void deviceDetailsResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse  response) throws Exception;
	abstract public void listInterfaceResponse(APIRequestParams requestParams,HttpServletRequest request, HttpServletResponse  response) throws Exception;
	abstract public void listAlarmsResponse(APIRequestParams requestParams,HttpServletRequest request, HttpServletResponse  response) throws Exception;
	abstract public void listPluginEventResponse(APIRequestParams requestParams,HttpServletRequest request, HttpServletResponse  response) throws Exception;
	/**
	 * Declared throws Exception like every handler, so implementations may throw any exception or
	 * narrow the clause, while callers through this type must catch or declare Exception.
	 */
	abstract public void addDeviceResponse(APIRequestParams requestParams, HttpServletRequest  request, HttpServletResponse  response) throws Exception;

	/**
	 * Writes a finished payload string; APIError passes getErrorResponse output here unchanged, so
	 * both calls must go to the same writer to keep one format.
	 */
	abstract public void sendResponse(HttpServletResponse response, String resp);
	/**
	 * The parameter is named xmlResponse but typed as plain String, and the contract fixes no
	 * output format; each writer decides the conversion.
	 */
	abstract public String generateResponse(String xmlResponse);
	/**
	 * Receives a numeric code such as 5000 or 5002 from APIError and message text already looked
	 * up from resource keys, and returns the payload for sendResponse.
	 */
	abstract public String getErrorResponse(int errorCode, String errorMessage);
	/**
	 * Like getErrorResponse but for a message with no code.
	 */
	abstract public String getInfoResponse(String message);

	abstract public void alarmPropertiesResponse(APIRequestParams requestParams, HttpServletRequest  request, HttpServletResponse  response) throws Exception;
	abstract public void alarmsTabResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	abstract public void inventoryTabsResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response)throws Exception;
	abstract public void imagesTabResponse(APIRequestParams requestParams,HttpServletRequest request, HttpServletResponse response) throws Exception;
	abstract public void changeImageResponse(APIRequestParams requestParams,HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	/**
	 * Split over two lines but the same handler signature; overriding needs all three parameter
	 * types unchanged.
	 */
	abstract public void listDeviceResponse(APIRequestParams requestParams,
			HttpServletRequest request, HttpServletResponse response) throws Exception ;
	
	//Mashup APIs
	abstract public void getInfraDetailsResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	/**
	 * Every method here is public, and Java forbids overriding with weaker access, so
	 * implementations must keep them public.
	 */
	abstract public void getInfraResponse(APIRequestParams requestParams,HttpServletRequest request,HttpServletResponse response) throws Exception;
	abstract public void getAlarmListResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	abstract public void getDownDevicesResponse(APIRequestParams requestParams,HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//Alarm Ops APIs
	abstract public void alarmOperationsResponse(APIRequestParams requestParams,HttpServletRequest request,HttpServletResponse response) throws Exception ;
	/**
	 * Adding, renaming or changing any abstract method breaks compilation of every concrete
	 * writer, including the JsonResponse and XmlResponse used by APIError, until each implements
	 * the change.
	 */
	abstract public void addNotesResponse(APIRequestParams requestParams,HttpServletRequest request,HttpServletResponse response) throws Exception ;
	abstract public void getAnnotationResponse(APIRequestParams requestParams,HttpServletRequest request,HttpServletResponse response) throws Exception ;
	abstract public void getWorkflowResponse(APIRequestParams requestParams,HttpServletRequest request,HttpServletResponse response) throws Exception ;
	abstract public void wfTriggerResponse(APIRequestParams requestParams,HttpServletRequest request,HttpServletResponse response) throws Exception ;
	
	//Ping - Route API
	abstract public void getPingResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	abstract public void getTraceResponse(APIRequestParams requestParams,HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//All URL Monitor List
	abstract public void allUrlResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	//All Wan Monitor List
	abstract public void allWanMetricResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	//All VOIP Monitor List 
	abstract public void allVoipMetricResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
		
	//Utility
	abstract public void dataResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	//Business View
	abstract public void getBusinessViewResponse(APIRequestParams requestParams,HttpServletRequest request,HttpServletResponse response) throws Exception ;
	/**
	 * The compiler enforces only signatures, so the JSON and XML writers can differ in what each
	 * handler writes; keeping them consistent is up to each implementation.
	 */
	abstract public void getBusinessDetailsResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;

	abstract public void listRacksResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	abstract public void listFloorsResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	abstract public void getFloorDetailsResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	abstract public void updateFloorResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	abstract public void listCredentialsResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	abstract public void listStorageCredentialsResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;

	//Mobile Ready Services
	abstract public void listGraphNamesResponse (APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception ;
	abstract public void getWidgetDataResponse (APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception ;
	abstract public void getDashboardListResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception ;
	abstract public void getWidgetsListResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception ;
	abstract public void getProbeURLResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception ;
	
	//Users List APIs
	abstract public void listUsersResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	//Statistics
	abstract public void getPollsPerSecResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception ;
	
	//DataCollection
	abstract public void getDataCollectionRowResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception ;
	abstract public void deleteDataCollectionRowResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception ;
	abstract public void getDataCollectionRowListResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	//SystemSettings
	abstract public void getActualScheduleRateResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	/**
	 * Overriding matches names exactly, so implementations must use getSystemSettingseResponse as
	 * spelled here.
	 */
	abstract public void getSystemSettingseResponse(APIRequestParams requestParams, HttpServletRequest request,HttpServletResponse response) throws Exception ;
	
	//Map 
	abstract public void listL2MapsResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	//Alarm Update
	abstract public void alarmModuleOperation(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response ) throws Exception;

	/**
	 * AdminConfigResponse and VendorMonitorsResponse begin with a capital letter and
	 * alarmModuleOperation lacks the Response ending; a misspelled override does not satisfy the
	 * abstract method, so a concrete writer will not compile.
	 */
	abstract public void AdminConfigResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response ) throws Exception;
	
	//To get Vendor Monitors
	abstract public void VendorMonitorsResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response ) throws Exception;
    
	//APM Plugin
	abstract public void getLanguageResponse (APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * Named with Resp rather than Response, so implementations must match this shorter name
	 * exactly.
	 */
	abstract public void pluginEvtListViewResp (APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;

	//Reports API
	abstract public void getReportsDataResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	//Map API
	abstract public void getMapResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception ;
	
	//List resource API
	abstract public void getListResponse(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception;
	
}
