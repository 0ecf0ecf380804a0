/*
 * Forwards each embedded-view request (dashboard widgets, CCTV view, business views, maps and
 * racks) to the handler that serves the same operation, and passes along the same parameters,
 * request and response. Each method builds a new target handler for the call, and this class keeps
 * nothing between calls. Whatever the target writes to the response, or throws, reaches the caller
 * unchanged.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.handler.v2.DashboardV2ApiHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each public method has the same signature as the method it calls, so a caller can treat this
 * class as the entry point for embedded views.
 */
public class EmbedApiHandler {

    public EmbedApiHandler() {
    }

    public void getWidgetData(APIRequestParams apiParams,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Widget data comes from the version 2 dashboard handler, while every other dashboard call
        // in this class goes to DashboardApiHandler.
        new DashboardV2ApiHandler().getWidgetData(apiParams, request, response);
    }

    public void getWidgetPosition(APIRequestParams apiParams,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The response is written entirely by DashboardApiHandler, and this method adds nothing to
        // it.
        new DashboardApiHandler().getWidgetPosition(apiParams, request, response);
    }

    public void getCCTVView(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response) throws Exception{
        new DashboardApiHandler().getCCTVView(apiParams, request, response);
    }

    public void getWidgetsList(APIRequestParams apiParams,
            HttpServletRequest request, HttpServletResponse response) throws Exception{
        new DashboardApiHandler().getWidgetsList(apiParams, request, response);
    }

    public void getBVDetails(APIRequestParams apiParams,
            HttpServletRequest request, HttpServletResponse response) throws Exception{
        new BusinessViewApiHandler().getBVDetails(apiParams, request, response);
    }

    public void getBusinessViewDeviceList(APIRequestParams apiParams,
            HttpServletRequest request, HttpServletResponse response) throws Exception{
        new BusinessViewApiHandler().getBusinessViewDeviceList(apiParams, request, response);
    }

    public void getWidgetDeviceListForVendor(APIRequestParams apiParams,
            HttpServletRequest request, HttpServletResponse response) throws Exception{
        new DashboardApiHandler().getWidgetDeviceListForVendor(apiParams, request, response);
    }

    /**
     * The name keeps the target's capitalised form, so it matches MapsApiHandler.GMapDetails.
     */
    public void GMapDetails(APIRequestParams apiParams, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        new MapsApiHandler().GMapDetails(apiParams, request, response);
    }

    public void stopRealTimeGraphs(APIRequestParams apiParams, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        new DashboardApiHandler().stopRealTimeGraphs(apiParams, request, response);
    }

    public void checkIfOldBv(APIRequestParams apiParams, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        new BusinessViewApiHandler().checkIfOldBv(apiParams, request, response);
    }

    public void getRackDetails(APIRequestParams apiParams, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        new MapsApiHandler().getRackDetails(apiParams, request, response);
    }

    public void getLegendColors(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        new BusinessViewApiHandler().getLegendColors(apiParams, request, response);
    }

    public void getMapProperties(APIRequestParams apiParams, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        new MapsApiHandler().getMapProperties(apiParams, request, response);
    }

    public void listBVAlarmDetails(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response) throws Exception{
        new BusinessViewApiHandler().listBVAlarmDetails(apiParams, request, response);
    }
}
