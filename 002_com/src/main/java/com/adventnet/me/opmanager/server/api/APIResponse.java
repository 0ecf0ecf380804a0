/*
 * Declares the contract that every API output format implements: per-operation handlers, builders
 * that turn text into plain, error or info bodies, and sendResponse to write a finished body.
 * JsonResponse and XmlResponse are concrete formats; APIError picks one by request path and calls
 * getErrorResponse and then sendResponse on it. Each handler takes the parsed APIRequestParams
 * with the servlet request and response, returns nothing and may throw any Exception. An
 * implementation therefore writes its own output, and failures go back to the caller. Three public
 * fields hold state for each instance.
 */
package com.adventnet.me.opmanager.server.api;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Being abstract, it can only be used through a subclass. A new format cannot be instantiated
 * until it implements every abstract method declared here.
 */
public abstract class APIResponse {
    /**
     * Created with each instance and public, so outside code can read and fill it without any
     * accessor.
     */
    public Properties prop = new Properties();
    /**
     * Begins at 0 on every new instance; it is public and not final, so any holder of the object
     * may change it.
     */
    public int status = 0;
    /**
     * Null until something sets it. APIError builds a new formatter for each error, so a value set
     * on one instance is never seen by the next error reply.
     */
    public String jsoncallback = null;

    /**
     * Handlers receive the request already parsed into APIRequestParams and write to the servlet
     * response themselves. They return void, so the body never passes back through the caller.
     */
    public abstract void alarmPropertiesResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void deviceDetailsResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void listInterfaceResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void alarmsTabResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void inventoryTabsResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void imagesTabResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void changeImageResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void listDeviceResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void listAlarmsResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void listPluginEventResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void addDeviceResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    /**
     * Takes a finished body, not raw text. APIError passes the string from getErrorResponse here,
     * so formatting happens before this call.
     */
    public abstract void sendResponse(HttpServletResponse response, String message);

    /**
     * Takes no servlet response, so it can only return the built string; writing that string is
     * left to sendResponse.
     */
    public abstract String generateResponse(String message);

    /**
     * The code is passed through unchanged. APIError supplies values such as 5000, 5002 or 5013,
     * and the subclass alone decides where they appear in the body.
     */
    public abstract String getErrorResponse(int respCode, String message);

    /**
     * Same shape as getErrorResponse, but without a code.
     */
    public abstract String getInfoResponse(String message);

    /**
     * Overrides may declare fewer checked exceptions than throws Exception, or none at all, but no
     * broader ones, since Exception already covers every checked exception.
     */
    public abstract void getInfraDetailsResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getInfraResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getBusinessDetailsResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getBusinessViewResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getAlarmListResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getDownDevicesResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getPingResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getTraceResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void alarmOperationsResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void addNotesResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getAnnotationResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getWorkflowResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void wfTriggerResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void allUrlResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void allWanMetricResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void allVoipMetricResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void dataResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response) throws Exception;

    public abstract void listRacksResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void listFloorsResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getFloorDetailsResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void updateFloorResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void listCredentialsResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void listStorageCredentialsResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void listGraphNamesResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getWidgetDataResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getDashboardListResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getWidgetsListResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void listUsersResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getPollsPerSecResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getDataCollectionRowResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void deleteDataCollectionRowResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getDataCollectionRowListResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getActualScheduleRateResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    /**
     * Overrides must use this exact name, getSystemSettingseResponse. Any other spelling declares
     * a new method and leaves the subclass abstract.
     */
    public abstract void getSystemSettingseResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void listL2MapsResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    /**
     * Named without the Response suffix, yet declared like the handlers: it takes params, request
     * and response and returns nothing.
     */
    public abstract void alarmModuleOperation(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    /**
     * Java names are case sensitive, so overrides of AdminConfigResponse and
     * VendorMonitorsResponse must keep the leading capital.
     */
    public abstract void AdminConfigResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void VendorMonitorsResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getLanguageResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    /**
     * Ends in Resp rather than Response, and overrides must match that name exactly.
     */
    public abstract void pluginEvtListViewResp(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getReportsDataResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getMapResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    public abstract void getListResponse(APIRequestParams apiReqParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception;
}
