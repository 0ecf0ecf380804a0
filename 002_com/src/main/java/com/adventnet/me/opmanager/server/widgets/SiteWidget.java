/*
 * Builds the site list widget by running one SQL query that returns a row per regional server,
 * joined to its managed object, its alert message and per-probe device and alert counts, and turns
 * each row into a Properties map. The probe URL for a row comes from the probe details map when
 * that map has entries, and from the row's own NAT columns when it is empty. The finished list is
 * stored in the response's report data and in the request attribute siteWiseData, and the response
 * forwards to SiteList.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SiteWidget extends DefaultWidgetDataSource {
    
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();


        List siteWiseData = new ArrayList();
        // The counter subquery counts alerts with SEVERITY below 5 per device name and PROBEID,
        // then sums them per PROBEID into ALERTS and counts names not matching '%_URL' into
        // DEVICES. Device names come from OpmanagerObject united with UrlObject, and a user-based
        // filter from getQueryFilterIfBVUser is spliced in just before the inner GROUP BY.
        String query = "SELECT mo.NAME,mo.STATUS,al.MMESSAGE, counter.DEVICES , counter.ALERTS,rsi.NATPROTOCOL,rsi.NATNAME,rsi.NATPORT,mo.DISPLAYNAME from RegionalServerInfo rsi INNER JOIN ManagedObject mo on rsi.NAME=mo.NAME LEFT JOIN Alert al ON mo.NAME = al.SOURCE LEFT JOIN (select sum(temp.ALERTCOUNT) as ALERTS,sum(case when NAME not like '%_URL' then 1 else 0 end) as DEVICES,PROBEID  from (select count(alt.ID) as ALERTCOUNT,DName.NAME ,PROBEID  from ManagedObject mo INNER JOIN  (select Distinct(NAME) from OpmanagerObject union select NAME from UrlObject) as DName on mo.NAME=DName.NAME LEFT JOIN Alert alt on alt.SOURCE=mo.NAME and SEVERITY < 5 " +OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", APIUtil.getInstance().getUserName())+ " GROUP BY PROBEID,DName.NAME) as temp GROUP BY PROBEID) as counter ON counter.PROBEID=mo.PROBEID ORDER BY mo.NAME";

        ResultSet rs=null;
        try{
            OpManagerLogger.printLog(4,"WidgetID : "+params.reportID +" : "+params.name+" Widget Query : \n"+query);
            rs=NmsUtil.relapi.query(query.toString());
            // Fetched once before the loop and looked up by the site NAME read from column 1 of
            // each row.
            Map<String, List<Map<String, String>>> probeDetails = OpManagerDBUtil.getInstance().getProbeDetails();
            while(rs.next()) {
                Properties siteWiseProps = new Properties();    
                String probe = rs.getString(1);
                String displayName = rs.getString(9); 
               // PROBE receives the display name from column 9, while SITE receives the NAME from
               // column 1.
               siteWiseProps.setProperty("PROBE", displayName);
                siteWiseProps.setProperty("SITE", probe);
                String status = rs.getString(2);
                siteWiseProps.setProperty("STATUS", status);
                String siteDetails = rs.getString(3);  
                // When the LEFT JOIN finds no alert, the message column is null and the localized
                // "Site is monitored" text is used.
                siteWiseProps.setProperty("DETAILS",(siteDetails != null) ? siteDetails : NmsUtil.GetString("Site is monitored"));      
                siteWiseProps.setProperty("DEVICES",rs.getString(4));
                String alarms = rs.getString(5);          
                siteWiseProps.setProperty("ALARMS",alarms); 
                String natProtocol = rs.getString(6);
                String natName = rs.getString(7);
                String natPort = rs.getString(8);
                if (probeDetails.size() > 0) 
                { 
                    List<Map<String, String>> probes = probeDetails.get(probe); 
                    boolean isUrlFound = false; 
                    for (Map<String, String> details : probes) 
                    { 
                        if ("ACTIVE".equals(details.get("serverStatus"))) 
                        { 
                            isUrlFound = true; 
                            siteWiseProps.setProperty("PROBEURL", details.get("natProtocol")+"://"+details.get("natName")+":"+details.get("natPort"));
                            break; 
                        } 
                    } if (!isUrlFound) { 
		        Map<String, String> details = probeDetails.get(probe).get(0); 
		        siteWiseProps.setProperty("PROBEURL", details.get("natProtocol")+
                            "://"+details.get("natName")+":"+details.get("natPort")); 
                    }
                } 
                else
                {
                    // This branch runs only when the probe details map is empty, and it builds the
                    // URL from columns 6 to 8 of the query row.
                    siteWiseProps.setProperty("PROBEURL", natProtocol+"://"+natName+":"+natPort);
                }
                siteWiseData.add(siteWiseProps);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(rs!=null){
                try{
                    rs.close();
                }catch(SQLException e){
                    e.printStackTrace();
                }
            }
        }
        response.reportData = siteWiseData;
        params.request.setAttribute("siteWiseData", siteWiseData);
        response.forward = "SiteList";
        return response;
    }
}
