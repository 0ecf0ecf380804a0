/*
 * Builds the rows for an MSP snapshot widget: one row per probe and customer, with an alert count
 * and a device count, all from a single grouped SQL query. Outside MSP central mode it returns an
 * empty response. Users of type "Customer" see only the customers mapped to them, which adds one
 * bound parameter to the query. The rows go into both the response and a request attribute, and
 * the attribute name and forward target depend on whether this is the probe snapshot widget.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MSPSnapshotWidget extends DefaultWidgetDataSource{
    @Override
    public WidgetResponse generateWidget ( WidgetParams params ) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();

        if(!NmsUtil.isMSPCentral)
            return response;

        // The user id is bound into the query only when the customer filter below is added.
        long userID = APIUtil.getInstance().getUserId();
        String customerQuery = "";
        boolean isCustomerAccess=false;
        try {
            String userType = UserUtil.getInstance().getMSPUserType(userID);
            // Any other user type, including null, leaves customerQuery empty, so every customer
            // is counted.
            if("Customer".equals(userType)) {
                customerQuery = "where ci.CUSTOMERID in (select CUSTOMERID from UserToCustomerMap where USERID = ?)";
                isCustomerAccess=true;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return response;
        }

        List snapShotData = new ArrayList();
        boolean isProbeSnapShotWidget = false;
        String widgetName = params.widgetName;
        // Any other widget name gets the customer-wise layout.
        if(widgetName.equals("widget.name.probe.snapshot"))
            isProbeSnapShotWidget = true;

        // The LEFT JOIN on Alert keeps devices that have no alert below severity 5, and
        // count(alt.ID) gives them zero. The customer filter is spliced in before GROUP BY, so
        // grouping applies only to the filtered rows.
        String query="select count(alt.ID) as ALERTCOUNT, count(DName.NAME) as Devicecount, CUSTOMERNAME, PROBEID, rsi.NAME as ProbeName from ManagedObject mo INNER JOIN (SELECT Distinct(NAME) from OpmanagerObject union SELECT NAME from UrlObject) as DName on mo.NAME = DName.NAME LEFT JOIN Alert alt on alt.SOURCE = mo.NAME and SEVERITY < 5 "
                + "INNER JOIN CustomerInfo ci ON mo.SITEID = ci.CustomerID INNER JOIN RegionalServerInfo rsi ON mo.PROBEID = rsi.STARTID "+customerQuery
                + " GROUP BY PROBEID, CUSTOMERNAME, rsi.Name";
        ResultSet rs =null;
        try{
            try(Connection con = RelationalAPI.getInstance().getConnection();PreparedStatement stmt = con.prepareStatement(query)){
            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " isProbeSnapShotWidget : "+isProbeSnapShotWidget+" Widget Query : \n" + query);

                // The only placeholder is in customerQuery, so index 1 is bound only when that
                // clause is present.
                if(isCustomerAccess) {
                    stmt.setLong(1, userID);
                }

                rs =  stmt.executeQuery();
                while(rs.next()) {
                    Properties snapShotProps = new Properties();
                    // Columns are read by position and follow the select list: alert count, device
                    // count, customer name, probe id, probe name.
                    String alarms = rs.getString(1);
                    snapShotProps.setProperty("alarms", alarms);
                    String devices = rs.getString(2);
                    snapShotProps.setProperty("devices", devices);
                    String customer = rs.getString(3);
                    snapShotProps.setProperty("customer", customer);
                    // Probe id and name are stored only for the probe widget; customer-wise rows
                    // hold just alarms, devices and customer.
                    if(isProbeSnapShotWidget){
                        String probeid = rs.getString(4);
                        snapShotProps.setProperty("probeid", probeid);
                        String probe = rs.getString(5);
                        snapShotProps.setProperty("probe", probe);
                    }
                    snapShotData.add(snapShotProps);
                }

            }}catch(Exception e) {
            e.printStackTrace();
        }finally {
            try{
                if(rs!=null){
                    rs.close();
                }
            }catch(SQLException sqle){
                sqle.printStackTrace();
            }
        }
        response.reportData = snapShotData;
        // The attribute name matches the forward target set next, so the page that is shown finds
        // the list under the name it reads.
        params.request.setAttribute(isProbeSnapShotWidget? "probeWiseData" : "customerWiseData", snapShotData);
        response.forward = isProbeSnapShotWidget? "ProbeListWidget" : "CustomerListWidget";
        return response;
    }
}
