package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles API requests for reports: editing, exporting and listing advanced reports,
 * and exporting the device dependency tree as PDF.
 */
public class ReportsApiHandler extends DefaultAPIHandler {

    public void editAdvancedReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // When the "bvRestricted" permission check returns true, the request is refused with code
        // 5050 before any parameter is read.
        if (ITOMAAAUtil.checkUserPermission("bvRestricted")) {
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
            return;
        }
        String reportID = request.getParameter("reportID");
        // A missing or whitespace-only reportID gets code 5009, with "reportID" named in the
        // response properties.
        if (reportID == null || reportID.trim().equals("")) {
            params.resp.prop.put("params", "reportID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        Map map = CustomReportUtil.getInstance().editAdvancedReport(reportID);
        // A null map from the edit call is reported as a plain FAILED JSON object, not through
        // getResponseData.
        if (map == null) {
            JSONObject obj = new JSONObject();
            obj.put("STATUS", "FAILED");
            obj.put("MESSAGE", "Internal Error Occured");
            params.resp.sendResponse(response, obj.toString());
            return;
        }
        params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(map));
    }

    public void exportAdvancedReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (ITOMAAAUtil.checkUserPermission("bvRestricted")) {
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
            return;
        }
        String reportID = request.getParameter("reportID");
        if (reportID == null || reportID.trim().equals("")) {
            params.resp.prop.put("params", "reportID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        // viewAs is checked only after reportID, so when both are missing the response names
        // reportID alone.
        String viewAs = request.getParameter("viewAs");
        if (viewAs == null || viewAs.trim().equals("")) {
            params.resp.prop.put("params", "viewAs");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        // The export call writes straight to the response, so nothing is sent here.
        CustomReportUtil.getInstance().exportAdvancedReport(reportID, viewAs, request, response);
    }

    public void listAllAdvancedReports(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (ITOMAAAUtil.checkUserPermission("bvRestricted")) {
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
            return;
        }
        params.resp.sendResponse(response, util.listToJSON(CustomReportUtil.getInstance().getAllAdvancedReports()));
    }

    /**
     * Writes a PDF of the dependency tree built from the JSON array in JSONdata. A missing or
     * blank JSONdata only logs and returns without writing a response, while unparsable JSON gets
     * error 5000.
     */
    public void exportDeviceDependencyTreePDF(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String scheduleName = request.getParameter("scheduleName");
        String data = request.getParameter("JSONdata");
        // Trimming first makes a whitespace-only JSONdata count as empty below.
        if (data != null) {
            data = data.trim();
        }
        String fileName = "DeviceDependency_TreeView";
        JSONArray jarr = null;
        if(data == null || data.equals(""))
        {
                OpManagerLogger.printLog(1, "JSONdata is empty or null. Unable to generate tree view pdf");
                return;
        }
        try
        {
                jarr = new JSONArray(data);
        }
        catch (Exception e)
        {
                OpManagerLogger.printErr(1, "Invalid JSONdata. Unable to generate tree view pdf", e);
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
                return;
        }

        // An empty scheduleName gives a null schedule name to the generator and the plain file
        // name. Only this check sees the untrimmed value, so a whitespace-only name takes the
        // other branch and is trimmed to empty.
        if(scheduleName == null || scheduleName.equals(""))
        { 
                CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateTreeViewPDFFile(jarr, null), response, fileName);
        }
        else
        {
                scheduleName = scheduleName.trim();
                // Example: scheduleName " Nightly " becomes "DeviceDependency_TreeView_Nightly".
                fileName = fileName + "_" + scheduleName;
                CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateTreeViewPDFFile(jarr, scheduleName), response, fileName);
        }
    }

}
