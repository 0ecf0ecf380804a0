/*
 * Assembles the "overview" page as a set of charts rather than as table data. It draws an
 * availability stacked bar chart, response-time and packet-loss charts, and then one utilisation
 * chart per dial defined for the category. Each chart result, or "NODATA" when its source is empty
 * or missing, goes into an insertion-ordered map keyed by a localised title. That map is published
 * under "Charts" and reportData is left unset. The call temporarily changes the shared params: it
 * sets range, swaps the "instance" and "graphNameBlock" entries of parameterMap, and clears range
 * again at the end.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.report.OverviewReportsGenerator;
import com.adventnet.me.opmanager.server.util.SnapshotDialsHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

public class OverviewReports implements ReportDataSource{
    
    AvailabilityReports availRep;
    ResponseTimeReports respRep;
    UtilizationNodeReport utilRep;
    SnapshotDialsHandler dialHandle;
    OverviewReportsGenerator repGen;
    /**
     * The three sub-reports are created for each overview object, while the dial handler and the
     * chart generator are shared singletons.
     */
    public OverviewReports(){
        availRep = new AvailabilityReports();
        respRep = new ResponseTimeReports();
        utilRep = new UtilizationNodeReport();
        dialHandle = SnapshotDialsHandler.getInstance();
        repGen = OverviewReportsGenerator.getInstance();
    }

    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException{
    
        ReportResponse toRet = new ReportResponse();
        toRet.pageDef = "overview";
	    HttpSession session = null;
	    String viewAs = null;
	    PrintWriter writer = null;
	    // Without an HTTP request, as in a backend call, session and writer stay null and the
	    // chart generator is given nulls.
	    if(params.request != null) {
		    session = params.request.getSession();	    
		    viewAs = params.request.getParameter("viewAs");
	    	params.response.setContentType("text/html;charset=UTF-8");
		    // A writer is only fetched for a normal page view; a "viewAs" request or a parameter
		    // map holding "Apiclient" leaves it null.
		    if(viewAs == null) {
			    try {
				// This check is for Api client to retreive reports at backend without writer being initiated
				if(params.parameterMap.get("Apiclient") == null) {
			       	writer = params.response.getWriter();
				}
			    }
			    catch(Exception e) {
				    // A failure to get the writer is only logged; chart building continues with a
				    // null writer.
				    System.out.println("Exception while getting PrintWriter for OverviewReports"+e);
				    e.printStackTrace();
			    }
		    }
	    }
        // Every chart below is built while range is a fresh RangeObject of type RANGE_TOP
        // (showOnly 10 by default).
        params.initializeRange();
        params.range.type = ReportParams.RANGE_TOP;
        Map graphsList = new LinkedHashMap();
        
        //*** Availability ***
        Map availData = (Map) availRep.getOverviewData(params);
        // An empty availability map yields "NODATA" instead of a chart.
        String chartAvail = availData.isEmpty() ? "NODATA" : repGen.generateStackedBarGraph(new String[] {"Available","Unavailable"}, (LinkedHashMap)availData, session,writer,repGen.colorMap,"%","Availability");
        graphsList.put(NmsUtil.GetString("Availability"), chartAvail);
        
       //****** Response time ***************
        List result = null;
        // The response-time and packet-loss charts come from the same ResponseTimeReports object
        // and differ only in this "instance" value and in unit and title.
        params.parameterMap.put("instance","Device");  
        try {
        	result = (List) respRep.generateReport(params).reportData;
			    String chartResp = result.isEmpty() ? "NODATA" : (repGen.generateChart(result, "ms", "ResponseTime", session,writer)); 
            graphsList.put(NmsUtil.GetString("ResponseTime"), chartResp);
        } catch (DataNotFoundException dnf) {
            dnf.printStackTrace();
            graphsList.put(NmsUtil.GetString("ResponseTime"),"NODATA");
        }
        
       //****** Packet loss ***************
        params.parameterMap.put("instance","Packet_Loss");
        try {
            result = ((List) respRep.generateReport(params).reportData);
            String chartPacketLoss = result.isEmpty() ? "NODATA" :(repGen.generateChart(result, "%", "PacketLoss", session,writer)); 
            graphsList.put(NmsUtil.GetString("PacketLoss"), chartPacketLoss);
        } catch (DataNotFoundException dnf) {
            dnf.printStackTrace();
            graphsList.put(NmsUtil.GetString("PacketLoss"),"NODATA");
        } 
        
        //***** Dynamic dials ********
        params.parameterMap.remove("instance");
        Properties dialProps = null;
        String displayNameIs = null;
        // With no category the dials of "Desktop" are used.
        for(Iterator it = dialHandle.getDials((params.category==null?"Desktop":params.category),null).iterator(); it.hasNext();)
        {
            dialProps = (Properties) it.next();
            displayNameIs = dialProps.getProperty("displayName");
            // Without a category the dial is matched by its name through a LIKE filter; with a
            // category, by the exact policy names in its "pollKey" list.
            if(params.category == null) {
                displayNameIs = dialProps.getProperty("name");
                params.parameterMap.put("graphNameBlock","PolledData.POLICYNAME like '%"+displayNameIs+"%'");
            }
            else {
                params.parameterMap.put("graphNameBlock",getPKsAsString((List)dialProps.get("pollKey")));
            }
            try {
                result = ((List) utilRep.generateReport(params).reportData);
                String chartUtilization = result.isEmpty() ? "NODATA" : (repGen.generateChart(result,dialProps.getProperty("unit"), displayNameIs,session,writer));
                // The map key is always the localised display name, even when the chart title came
                // from the dial's name.
                graphsList.put(NmsUtil.GetString(dialProps.getProperty("displayName")),chartUtilization);
            } catch (DataNotFoundException dnf) {
                dnf.printStackTrace();
                graphsList.put(NmsUtil.GetString(dialProps.getProperty("displayName")),"NODATA");
            } 
        }
       // The map is always put into parameterMap and, when a request exists, is also set as a
       // request attribute for the page.
       if(params.request != null) {
            params.request.setAttribute("Charts", graphsList);
		    params.parameterMap.put("Charts", graphsList);
	   }
	   else {
		   		params.parameterMap.put("Charts", graphsList);
	   }
        // Clearing range keeps later users of the same params from inheriting the top-range
        // setting.
        params.range = null;
     
        return toRet;
    }
    
    public boolean copyAs(Object originalID , Object toCopyID, DataObject toWrite)
    {
        return true;
    }
    
    /**
     * Example: a list of "a" and "b" gives "PolledData.POLICYNAME IN ('a','b')"; the first value
     * is written without a leading comma and each later one with one.
     */
    private String getPKsAsString(List pkList)
    {
        StringBuffer sb = new StringBuffer("PolledData.POLICYNAME IN (");
        Iterator it = pkList.iterator();
        if(it.hasNext()) {
            sb.append("'").append(it.next()).append("'");
        }
        while(it.hasNext()) {        
            sb.append(",'").append(it.next()).append("'");
        }
        sb.append(")");
        return sb.toString();
    }

}
