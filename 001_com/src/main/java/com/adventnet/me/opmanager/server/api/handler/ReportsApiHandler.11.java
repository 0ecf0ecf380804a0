package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.servlet.http.HttpServletResponse;

public class ReportsApiHandler extends DefaultAPIHandler{
    
    private Map getInterfaceDataFromDB(APIRequestParams params, HttpServletResponse response, String interfacename, String graphName, String timeInterval, Date startDate, Date endDate, boolean fluidic){

        long startValue = 0, endValue = 0;
        String  bandwidthin =null;
        String  bandwidthout = null;
        String rxBandwidth = null;
        String txBandwidth = null;
        // Any exception thrown in here, including NumberFormatException from Long.parseLong in the
        // utilization branches, is printed and makes the method return null.
        try{
            // A missing name is reported with code 5003 and the parameter named "interfaceName".
            if(interfacename==null){
                params.resp.prop.put("params","interfaceName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return null;
            }
            TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
            ManagedObject intfObj = null;
            try{
                intfObj = tApi.getByName(interfacename);
            }catch(Exception e){
                e.printStackTrace();
            }
            // An unknown interface name is reported with code 5009.
            if(intfObj == null){
                params.resp.prop.put("params","interfaceName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return null;
            }
            // Only an SnmpInterface fills the bandwidth strings. For any other kind of object they
            // stay null, and every utilization expression below then throws on
            // Long.parseLong(null) and ends in the outer catch.
            if(intfObj instanceof SnmpInterface){
                SnmpInterface snmpIntf = (SnmpInterface) intfObj;
                // The raw speeds are kept as decimal strings because they are spliced into SQL
                // expressions and also passed as the bandwidth arguments of
                // getIntfGraphProperties.
                bandwidthin = snmpIntf.getIfSpeedIn() + "";
                bandwidthout = snmpIntf.getIfSpeedOut() + "";
                rxBandwidth = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedIn());
                txBandwidth = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedOut());
            }
            // Every exit either returns the graph data or sends an error response itself and
            // returns null, so callers must not write a second response when this returns null.
            Long intfId = new Long(intfObj.getMoID());
            // Only "custom", in any letter case, uses the supplied start and end dates. Every
            // other interval string is resolved by getTimeForGraph alone, so startDate and endDate
            // are ignored.
            if("custom".equalsIgnoreCase(timeInterval)){
            	Properties timeProps = util.getTimeForGraph(timeInterval, startDate, endDate);
                startValue = Long.parseLong(timeProps.getProperty("startTime"));
                endValue = Long.parseLong(timeProps.getProperty("endTime"));
            }else{
                Properties timeProps = util.getTimeForGraph(timeInterval);
                startValue = Long.parseLong(timeProps.getProperty("startTime"));
                endValue = Long.parseLong(timeProps.getProperty("endTime"));
            }
            // This stays null in every branch except "packets". In the catch-all branch it is
            // still null, so that branch never uses the archive tables that "packets" selects.
            Map archiveTables = null;
            
            Properties intfProps = ScheduleReportUtil.getInstance().getInterfaceProps(interfacename);
            // The keys are localized labels, so the same interface gives different keys under a
            // different locale. Callers must not look entries up by fixed English text.
            Map displayTable = new HashMap();
            displayTable.put(NmsUtil.GetString("webclient.devices.details.parentname"), intfProps.getProperty("name"));
            displayTable.put(NmsUtil.GetString("webclient.devices.details.ifname"), intfProps.getProperty("IfName"));
            displayTable.put(NmsUtil.GetString("webclient.devices.details.circuitid"), intfProps.getProperty("CircuitID"));
            displayTable.put(NmsUtil.GetString("webclient.map.actions.ifindex"), intfProps.getProperty("IfIndex"));
            displayTable.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), intfProps.getProperty("IfDesc"));
            displayTable.put(NmsUtil.GetString("webclient.devices.details.ifalias"), intfProps.getProperty("IfAlias"));
            // Only the exact lowercase value "true" turns on exact min/max. Any other value, or a
            // missing parameter, falls back to getGraphProperties.
            String EXACT_MIN_MAX = NmsUtil.getParameter("EXACT_MIN_MAX");
            boolean minMaxBasedOnExactValue=(EXACT_MIN_MAX !=null && EXACT_MIN_MAX.equals("true"));
            
            // The graph names are matched case-sensitively, unlike the time interval. An unknown
            // or null name falls to the last branch, which returns every graph.
            if("traffic".equals(graphName)){
                // The series names are in the same order as the comma-separated columns of the
                // expression, one name per column. Keep the two lists aligned when adding a
                // column.
                String [] data1 = {"Rx Traffic", "Tx Traffic"};
                Properties graphProps = null;

                if(minMaxBasedOnExactValue){
                	// Traffic is octets times 8 times 1000, divided by DELTATIME. For example,
                	// INOCTETS=1250 and DELTATIME=1000 give 1250*8*1000/1000 = 10000.00.
                	graphProps = dbUtil.getIntfGraphProperties(intfId,archiveTables, null,"round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", data1, startValue, endValue,false,bandwidthin,bandwidthout);
                }else{
                	graphProps = dbUtil.getGraphProperties(intfId,archiveTables, null,"round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", data1, startValue, endValue,false,fluidic);
                }
                // The fluidic shape wraps the rows with the interface details, axis titles, unit
                // suffix, consolidated values and series names. Without fluidic, the raw
                // Properties from dbUtil is returned unchanged.
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data1)));
                    return resp;
                 }
                return graphProps;

            }else if("packets".equals(graphName)){
                String [] data2 = {"Rx Packets", "Tx Packets"};

                // Only this branch picks archive tables, and it picks them from the resolved time
                // range.
                archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startValue, endValue);

                // Two expressions are passed. exp counts multicast and broadcast from the HC
                // columns, and oldExp uses the NUCAST columns instead. Both must describe the same
                // two series in the same order.
                String exp = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)*1000/(DELTATIME),2),round((OUTUCAST+HCOUTMCAST+HCOUTBCAST)*1000/(DELTATIME),2)";
                String oldExp = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+INNUCAST)*1000/(DELTATIME),2),round((OUTUCAST+OUTNUCAST)*1000/(DELTATIME),2)";
                Properties graphProps = dbUtil.getGraphProperties(intfId, archiveTables, oldExp, exp, data2, startValue, endValue,false,fluidic);
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.packets"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data2)));
                    return resp;
                }
                return graphProps;

            }else if("errors".equals(graphName)){
                String [] data3 = {"Rx Errors", "Tx Errors", "Rx Discards", "Tx Discards"};

                // These four columns are passed through without rate scaling, in the same order as
                // data3.
                Properties graphProps = dbUtil.getGraphProperties(intfId, archiveTables, null,"INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS", data3, startValue, endValue,false,fluidic);
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.interface.graphs.erroranddiscards"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data3)));
                    return resp;
                }
                return graphProps;

            }else if("totalPackets".equals(graphName)){

                String [] data4 = {"Rx Bytes", "Tx Bytes","Total Bytes"};

                // The third column is the per-row sum of in and out octets, matching "Total
                // Bytes".
                Properties graphProps = dbUtil.getGraphProperties(intfId, archiveTables, null,"INOCTETS,OUTOCTETS,INOCTETS+OUTOCTETS", data4, startValue, endValue,false,fluidic);

                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.processmonitor.absmembytes"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data4)));
                    return resp;
                }
                return graphProps;

            }else if("utilization".equals(graphName)){
                String [] data5 = {"Rx Utilization", "Tx Utilization"};

                Properties graphProps = null;
                if(minMaxBasedOnExactValue){
                	// Utilization in percent is bits*1000*100 / (DELTATIME*(speed+0.01)). The
                	// +0.01 keeps the divisor nonzero when the speed is 0. Example:
                	// INOCTETS=125000, DELTATIME=1000, speed=10000000 gives 1e11/1.00000000001e10,
                	// which is about 10.00.
                	graphProps = dbUtil.getIntfGraphProperties(intfId, null, null,  "round(((INOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthin)+"+0.01))),2),round(((OUTOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthout)+"+0.01))),2)", data5, startValue, endValue,false,bandwidthin,bandwidthout);

                }else{
                	graphProps = dbUtil.getGraphProperties(intfId, null, null, "round(((INOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthin)+"+0.01))),2),round(((OUTOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthout)+"+0.01))),2)", data5, startValue, endValue,false,fluidic);
                }
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.util"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data5)));
                    return resp;
                }
                return graphProps;

            }else if("rxutilization".equals(graphName)){
                String [] data6 = {"Rx Utilization"};

                Properties graphProps = null;
                if(minMaxBasedOnExactValue){
                	// The Rx-only variant still passes both bandwidth strings, but only
                	// bandwidthin is parsed into the expression.
                	graphProps = dbUtil.getIntfGraphProperties(intfId, null, null, "round(((INOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthin)+"+0.01))),2)", data6, startValue, endValue,false,bandwidthin,bandwidthout);

                }else{
                    graphProps = dbUtil.getGraphProperties(intfId, null, null,"round(((INOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthin)+"+0.01))),2)", data6, startValue, endValue,false,fluidic);
                }
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.util"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data6)));
                    return resp;
                }
                return graphProps;

            }else if("txutilization".equals(graphName)){
                String [] data7 = {"Tx Utilization"};

                Properties graphProps = null;
                if(minMaxBasedOnExactValue){
                	// The Tx-only variant parses only bandwidthout, though both strings are passed
                	// along.
                	graphProps = dbUtil.getIntfGraphProperties(intfId, null, null, "round(((OUTOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthout)+"+0.01))),2)", data7, startValue, endValue,false,bandwidthin,bandwidthout);

                }else{
                    graphProps = dbUtil.getGraphProperties(intfId, null, null,"round(((OUTOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthout)+"+0.01))),2)", data7, startValue, endValue,false,fluidic);
                }
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.util"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data7)));
                    return resp;
                }
                return graphProps;

            }
            
            else if("errorRate".equals(graphName)){

                String [] data11 = {"Total Errors"};
                // Error rate is errors as a percentage of all counted packets. The +0.001 keeps
                // the divisor nonzero, so an idle interval with all counters at 0 yields 0.00
                // instead of a division error.
                String exp = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.001),2)";
                String oldExp = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.001),2)";

                Properties graphProps = dbUtil.getGraphProperties(intfId, null, oldExp, exp,data11, startValue, endValue,false,fluidic);
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.errorrate"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data11)));
                    return resp;
                  }
                return graphProps;

            }else if("discardRate".equals(graphName)){
                String [] data12 = {"Total Discards"};
                // Same shape as the error rate but with discards on top. Here the guard is +0.01,
                // so for tiny packet counts the two rates are damped slightly differently.
                String exp = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.01),2)";
                String oldExp = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.01),2)";

                Properties graphProps = dbUtil.getGraphProperties(intfId, null, oldExp, exp, data12, startValue, endValue,false,fluidic);
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.discardrate"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data12)));
                    return resp;
                }
                return graphProps;
                

            }else{
                // No specific graph requested: collect every graph set keyed by graph name
                String [] data8 = {"Rx Traffic", "Tx Traffic"};

                Properties graphProps1 = null;
                if(minMaxBasedOnExactValue){
                	// With exact min/max, this call passes null for the archive tables. The
                	// non-exact call below passes archiveTables, which is also null in this
                	// branch.
                	graphProps1 = dbUtil.getIntfGraphProperties(intfId, null, null, "round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", data8, startValue, endValue,false,bandwidthin,bandwidthout);
                }else{
                	graphProps1 = dbUtil.getGraphProperties(intfId,archiveTables, null, "round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", data8, startValue, endValue,false,fluidic);
                }

                String [] data9 = {"Rx Packets", "Tx Packets"};
                String exp1 = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)*1000/(DELTATIME),2),round((OUTUCAST+HCOUTMCAST+HCOUTBCAST)*1000/(DELTATIME),2)";
                String  oldExp1 = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+INNUCAST)*1000/(DELTATIME),2),round((OUTUCAST+OUTNUCAST)*1000/(DELTATIME),2)";
                Properties graphProps2 = dbUtil.getGraphProperties(intfId, archiveTables, oldExp1, exp1, data9, startValue, endValue,false,fluidic);


                String [] data10 = {"Rx Errors", "Tx Errors", "Rx Discards", "Tx Discards"};
                // In this combined branch, errors and byte totals pass true for the boolean
                // argument, while the single-graph branches pass false. This can give different
                // results for the same graph.
                Properties graphProps3 = dbUtil.getGraphProperties(intfId, archiveTables, null,"INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS", data10, startValue, endValue,true,fluidic);


                String [] data11 = {"Rx Bytes", "Tx Bytes","Total Bytes"};
                Properties graphProps4 = dbUtil.getGraphProperties(intfId, archiveTables, null,"INOCTETS,OUTOCTETS,INOCTETS+OUTOCTETS", data11, startValue, endValue,true,fluidic);

                String [] data12 = {"Rx Utilization", "Tx Utilization"};

                Properties graphProps5 = null;
                if(minMaxBasedOnExactValue){
                	graphProps5 = dbUtil.getIntfGraphProperties(intfId, null, null, "round(((INOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthin)+"+0.01))),2),round(((OUTOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthout)+"+0.01))),2)", data12, startValue, endValue,false,bandwidthin,bandwidthout);
                }else{
                	graphProps5 = dbUtil.getGraphProperties(intfId, null, null, "round(((INOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthin)+"+0.01))),2),round(((OUTOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthout)+"+0.01))),2)", data12, startValue, endValue,false,fluidic);
                }



                String [] data13 = {"Total Errors"};
                String exp2 = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.001),2)";
                String oldExp2 = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.001),2)";

                Properties graphProps6 = dbUtil.getGraphProperties(intfId, null, oldExp2, exp2,data13, startValue, endValue,false,fluidic);

                String [] data14 = {"Total Discards"};
                String exp3 = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.01),2)";
                String oldExp3 = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.01),2)";

                Properties graphProps7 = dbUtil.getGraphProperties(intfId, null, oldExp3, exp3, data14, startValue, endValue,false,fluidic);

                // Each entry is keyed by the graph name that requests it alone. There is no
                // "rxutilization" or "txutilization" entry here, and fluidic only affects the data
                // inside each entry, never this outer shape.
                Properties graphProps = new Properties();
                graphProps.put("traffic", graphProps1);
                graphProps.put("packets", graphProps2);
                graphProps.put("errors", graphProps3);
                graphProps.put("totalPackets", graphProps4);
                graphProps.put("utilization", graphProps5);
                graphProps.put("errorRate", graphProps6);
                graphProps.put("discardRate", graphProps7);
                return graphProps;

              }

        }catch(Exception e){
            e.printStackTrace();
        }
		// Reached only when an exception was caught; no response has been sent on that path.
		return null;
	}
}
