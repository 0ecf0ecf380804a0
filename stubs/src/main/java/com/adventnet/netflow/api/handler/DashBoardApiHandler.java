// Stand-in for the flow analyzer's dashboard API (a sibling product, not installed): it collects no
// flows, so its widgets and device summary add no data.
package com.adventnet.netflow.api.handler;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DashBoardApiHandler
{
    public void getNFADeviceSummary(HttpServletRequest request, HashMap map, HttpServletResponse response) { }

    public void getWidgtData(HttpServletRequest request, HttpServletResponse response, String apiKey, HashMap map, HttpSession session, String category,
            int widgetID, boolean isExport, long startTime, long endTime, String displayMode, String count, String timeFrame, String deviceID, String graphOption,
            String method, String granularity, String timeZone, String inOut, String collectorID, String resourceType, String widgetType, long entity, String ipType) { }
}
