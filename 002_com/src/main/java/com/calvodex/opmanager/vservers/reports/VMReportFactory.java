/*
 * Builds a report object for a given report type. It looks up the type's property map from the
 * VMReportProps singleton and creates the class named under the "repObject" key by reflection,
 * using its no-argument constructor. It then copies the device id, the time range, and the column,
 * alias, y-axis label and title strings from the same map into the new object's public fields. The
 * VM and host variants differ only in which id field they fill and in the logged message.
 */
package com.calvodex.opmanager.vservers.reports;

import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.HashMap;
import java.util.Map;

public class VMReportFactory {

    public static VMReportObject getVMReportObjectForRepType(String reportType,TimeObject timeobject,String vmId) {
        VMReportObject reportObject = null;
        Map repDetailsMap = (HashMap) VMReportProps.getInstance().getPropMap(reportType);
        try{
            // The class named by repObject must be a VMReportObject subclass with a public
            // no-argument constructor; any failure to load, instantiate or cast it is logged
            // together with the id and the report type.
            reportObject = (VMReportObject)Class.forName((String)repDetailsMap.get("repObject")).newInstance();
        }catch(Exception ex){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Exception while initilizing vm report object : vmId : "+vmId+" : report type : "+reportType,ex);
        }
        reportObject.vmId = vmId;
        reportObject.timeObject = timeobject;
        reportObject.colName =(String) repDetailsMap.get("COL_NAME");
        reportObject.colAlias = (String)repDetailsMap.get("COL_ALIAS");
        reportObject.yaxisLabel = (String)repDetailsMap.get("yaxisLabel");
        reportObject.chartTitle = (String)repDetailsMap.get("chartTitle");
        return reportObject;
    }

    public static VMReportObject getVHostReportObjectForRepType(String reportType,TimeObject timeobject,String vHostId) {
        VMReportObject reportObject = null;
        Map repDetailsMap = (HashMap) VMReportProps.getInstance().getPropMap(reportType);
        try{
            reportObject = (VMReportObject)Class.forName((String)repDetailsMap.get("repObject")).newInstance();
        }catch(Exception ex){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Exception : while initilizing host report object : hostId : "+vHostId+" : type : "+reportType,ex);
        }
        reportObject.vHostId = vHostId;
        reportObject.timeObject = timeobject;
        reportObject.colName =(String) repDetailsMap.get("COL_NAME");
        reportObject.colAlias = (String)repDetailsMap.get("COL_ALIAS");
        reportObject.yaxisLabel = (String)repDetailsMap.get("yaxisLabel");
        reportObject.chartTitle = (String)repDetailsMap.get("chartTitle");
        return reportObject;
    }


}
