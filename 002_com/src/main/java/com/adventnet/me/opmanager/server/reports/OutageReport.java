/*
 * Builds the outage (downtime) report either for devices or, when addnlParams maps "intfDowntime"
 * to "intfDowntimeReport", for interfaces. It first fills the response with the matching page
 * definition, a header list and a SKIPHEADERS entry. It then gets a time object from
 * AvailRepGenerator and moves it from the daily table to the hourly one for time-window requests.
 * Next it asks AvailabilityQueryGenerator for the matching down-time query and returns whatever
 * AvailRepGenerator produces from that query as the report data.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OutageReport implements ReportDataSource
{
    /**
     * Both collaborators are shared singletons, so each instance of this report uses the same
     * generators.
     */
    AvailRepGenerator availRepGen = AvailRepGenerator.getInstance();
    AvailabilityQueryGenerator queryGen = AvailabilityQueryGenerator.getInstance();
    
    /**
     * Device-mode columns; the interface variant below is the last four of these, without the
     * device name and total downtime.
     */
    protected String [] headers = 
    { 
    		com.adventnet.nms.util.NmsUtil.GetString("webclient.widget.devicename"),
    		com.adventnet.nms.util.NmsUtil.GetString("webclient.devices.details.avail.totaldowntime"),
    		com.adventnet.nms.util.NmsUtil.GetString("webclient.availreport.seriesnames.startdowntime"),
    		com.adventnet.nms.util.NmsUtil.GetString("webclient.availreport.seriesnames.enddowntime"),
    		com.adventnet.nms.util.NmsUtil.GetString("webclient.availreport.seriesnames.downduration"),
    		com.adventnet.nms.util.NmsUtil.GetString("webclient.availreport.seroesmames.downreason")
    };
    
    protected String [] headersInterface = 
    { 
    		com.adventnet.nms.util.NmsUtil.GetString("webclient.availreport.seriesnames.startdowntime"),
    		com.adventnet.nms.util.NmsUtil.GetString("webclient.availreport.seriesnames.enddowntime"),
    		com.adventnet.nms.util.NmsUtil.GetString("webclient.availreport.seriesnames.downduration"),
    		com.adventnet.nms.util.NmsUtil.GetString("webclient.availreport.seroesmames.downreason")
    };
    
    protected String pageDef = "OutageReport";
    protected String pageDefIntf = "interfaceOutageReport";
    
    public ReportResponse generateReport(ReportParams params)
    {
        ReportResponse toRet = new ReportResponse();
        // The two-argument overload fills pageDef, headers and additionalRespData on toRet, and
        // its return value becomes reportData.
        toRet.reportData = this.generateReport(params,toRet);
        return toRet;
    }
    
    public Object generateReport(ReportParams params,ReportResponse toRet)
    {
        String query="";
        String queryIntf="";
    	Map addtnlMap = new HashMap();
    	// This interface-mode test is repeated before building and before running the query; all
    	// three copies must stay identical or headers and data would describe different reports.
    	if(params.addnlParams!=null && params.addnlParams.get("intfDowntime")!=null && (params.addnlParams.get("intfDowntime").equals("intfDowntimeReport") )){
    		toRet.pageDef = pageDefIntf;
    		// Copying into a new ArrayList keeps the shared header array from being reached
    		// through the response's list.
    		toRet.headers = new ArrayList(Arrays.asList(headersInterface));
    	}else{
    		toRet.pageDef = pageDef;
    		toRet.headers = new ArrayList(Arrays.asList(headers));
    	}
    	ArrayList skipCol  = new ArrayList();
    	// Column positions 2 and 6 go to the page under the SKIPHEADERS key for both modes.
    	skipCol.add(new Integer(2));
    	skipCol.add(new Integer(6));
    	addtnlMap.put("SKIPHEADERS", skipCol);
    	toRet.additionalRespData = addtnlMap;
    	TimeObject timeObj = availRepGen.constructTimeQuery(params);
        // Only a time-window request that resolved to the daily availability table is switched to
        // the hourly table; other tables are used as returned.
        if(timeObj.params.time.timeWindow && timeObj.tableName ==  "ElementAvailabilityDaily"){
            timeObj = availRepGen.changeDailyToHourlyTable(timeObj);
        }
    	if(params.addnlParams!=null && params.addnlParams.get("intfDowntime")!=null && (params.addnlParams.get("intfDowntime").equals("intfDowntimeReport") )){	
    		queryIntf = queryGen.downTimeQueryInterfaces(params,timeObj);
    	}else{
    		query = queryGen.downTimeQuery(params,timeObj);
    	}
    	
        try
        {
	    	if(params.addnlParams!=null && params.addnlParams.get("intfDowntime")!=null && (params.addnlParams.get("intfDowntime").equals("intfDowntimeReport") )){
            return availRepGen.getDownReportforInterfaces( params,  queryIntf);
	    	}else
	    		return availRepGen.getDownReport( params,  query);
        }
        catch(Exception e)
        {
            
        }
        // Reached only when running the query throws, so the caller then gets null report data
        // while headers and pageDef are already set.
        return null;
    }
    
    /**
     * Copying needs no work for this report and is always reported as successful.
     */
    public boolean copyAs(Object originalID , Object toCopyID, DataObject toWrite)throws ReportException
    {
        return true;
    }
}
