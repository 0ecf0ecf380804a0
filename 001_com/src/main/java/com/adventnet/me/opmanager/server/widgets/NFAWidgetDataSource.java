/*
 * Builds and edits flow-analysis dashboard widgets for the widget framework. generateWidget calls
 * getWidgetData, which works out the widget's settings from one of three sources: request
 * parameters, fixed widget names, or the NFAWidgetInfo and AddnlReportParams rows that
 * getWidgetInfo reads. getNFAWidgetID turns those settings into a numeric widget ID. getWidgetData
 * then resolves the time window, lets DashBoardApiHandler fill the data map, and has getHeaderList
 * add column header keys and a graph type to the shared WidgetResponse. showEdit fills request
 * attributes from the stored rows, or from per-name defaults when no row exists. saveEdit upserts
 * those rows and may rename the WidgetAssociation through updateNFAWidgetName, which matches names
 * against static key lists that are built on first use.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.api.handler.DashBoardApiHandler;
import com.adventnet.netflow.api.handler.NFAEEApiHandler;
import com.adventnet.netflow.beans.ReportDetailsBean;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.TimeZoneUtil;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Overrides only generateWidget, showEdit and saveEdit; every other member is a helper reached
 * from those three, except getIntfInfo and getTZone, which are also public.
 */
public class NFAWidgetDataSource extends DefaultWidgetDataSource {
	/**
	 * This method disambiguates and invokes Widget Data Collection
	 */
	@Override
	public WidgetResponse generateWidget(WidgetParams widgetParams) throws DataNotFoundException{
		//This method parse the widget ID( and all other additional params ) and make a call to update the params to a request and finally requests the getWidget Data Method.
		WidgetResponse resp = new WidgetResponse();
		// The same WidgetResponse is passed into getWidgetData, so getHeaderList can set
		// resp.additionalRespData before the fallback below runs.
		HashMap widgData = new HashMap();
		// With no range the row count defaults to 1, and with no time settings the frame defaults
		// to "Hourly", which getTimeFrame keeps as "Hourly".
		widgData = getWidgetData(widgetParams.request,widgetParams.response,resp,widgetParams.reportID,widgetParams.range != null ? widgetParams.range.showOnly : 1,widgetParams.time != null ? widgetParams.time.timePeriod : "Hourly",widgetParams);
		resp.reportData = widgData;
		resp.forward = "NFAWidget";
		// The fallback runs only when getHeaderList left additionalRespData null. It then picks
		// the graph from the header count: 3 gives pieTable, 4 or more gives NFATable, and 0 to 2
		// gives lineGraph. For example, "Source" gives three headers (Src, trfc, perctraf) and so
		// becomes pieTable.
		if(resp.additionalRespData == null){
			if(((Vector)widgData.get("columnList")).size() == 3){
				resp.additionalRespData = new HashMap();
				resp.additionalRespData.put("graphType", "pieTable");
			}
			else if(((Vector)widgData.get("columnList")).size() >= 4){
				resp.additionalRespData = new HashMap();
				resp.additionalRespData.put("graphType", "NFATable");
			}
			else{
				resp.additionalRespData = new HashMap();
				resp.additionalRespData.put("graphType", "lineGraph");
			}
		}
		return resp;
	}
	
	/**
	 * intfID : InterfaceID of the interface.
	 * This method returns the status of the interface passed on the parameter.
	 */
	public int getIntfInfo(int intfID)
	{
		// Reads the interface's state column for a numeric ID. getWidgetData treats any result
		// other than 0 as an unconfigured interface. A missing row makes Integer.valueOf fail, and
		// any such exception returns 2, which also counts as unconfigured.
		try{
			LinkedList whereCri = new LinkedList();
			whereCri.add(intfID);
			return Integer.valueOf(DBQueryUtil.getInstance().executeQueryForSingleValue("select state from NetFlow_Interface where INTERFACE_ID= ? ",whereCri));
		}catch(Exception ex)
		{
			return 2;
		}
	}
	
	/**
	 * This method list the parameters of the widget to the request which are used to populate the dropdownlist and the form to edit the same.
	 */
	@Override
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		// will return the Edit Page forward name
		try {
			// getNFAWidgetDO returns null when its query throws, so both null and an empty
			// DataObject lead to the defaults branch.
			DataObject dObj = getNFAWidgetDO(widgetAssocID);
			String wName = (String) request.getAttribute("name");
			if(dObj != null && !dObj.isEmpty()){
				Row r = dObj.getRow("NFAWidgetInfo");
				request.setAttribute("resourceType", r.get("RESOURCE_TYPE"));
				request.setAttribute("devID", r.get("DEVICE_ID"));
				request.setAttribute("inout", r.get("IN_OUT"));
				request.setAttribute("widgetType", r.get("WIDGET_TYPE"));
				// A collector ID stored as the text "null" is shown to the edit form as "-1", the
				// same value used when no collector is chosen.
				request.setAttribute("CollID","null".equals(r.get("COLLECTOR_ID")) ? "-1" : r.get("COLLECTOR_ID"));
				request.setAttribute("Entity", r.get("ENTITY"));
				// For interface widgets, the device details list is read by position: 0 is the
				// interface name, 1 is the router IP, 2 is the router name and 3 is the router ID.
				// An empty list sets blank strings, so the page never gets absent attributes.
				if(((String)r.get("RESOURCE_TYPE")).equalsIgnoreCase("Interface")) {
					ArrayList list=ApiDBUtil.getInstance().getDevDetailsForDevDBoard(String.valueOf((Long)r.get("DEVICE_ID")));
					if(list.isEmpty()){
						request.setAttribute("RouterName", "");
						request.setAttribute("RouterIP", "");
						request.setAttribute("InterfaceName","");
						request.setAttribute("RouterID","");
					}else{
						request.setAttribute("RouterName",list.get(2));
						request.setAttribute("RouterIP",list.get(1));
						request.setAttribute("InterfaceName",list.get(0));
						request.setAttribute("RouterID",list.get(3));
					}						
				}
				
				// Same position mapping as for interfaces, but for access points, with position 0
				// shown as the access point name.
				if(((String)r.get("RESOURCE_TYPE")).equalsIgnoreCase("accessPoint")) {
					ArrayList list=ApiDBUtil.getInstance().getDevDetailsForWlcDBoard(String.valueOf((Long)r.get("DEVICE_ID")));
					if(list.isEmpty()){
						request.setAttribute("RouterName", "");
						request.setAttribute("RouterIP", "");
						request.setAttribute("AccessPointName","");
						request.setAttribute("RouterID","");
					}else{
						request.setAttribute("RouterName",list.get(2));
						request.setAttribute("RouterIP",list.get(1));
						request.setAttribute("AccessPointName",list.get(0));
						request.setAttribute("RouterID",list.get(3));
					}						
				}
				
				// These name-specific defaults are set before the AddnlReportParams loop on
				// purpose, so a stored ResolveDNS, IPType or graphType value overwrites them.
				if("NFAIPGrpWidget.TopTraffic".equalsIgnoreCase(wName)){
					request.setAttribute("graphType","volume");
				}
				else if("NFADEVWidget.TopConv".equalsIgnoreCase(wName) ||"NFAIPGrpWidget.TopSrc".equalsIgnoreCase(wName) || "NFAIPGrpWidget.TopDst".equalsIgnoreCase(wName)){
					request.setAttribute("ResolveDNS","false");
					request.setAttribute("IPType","ALL");
				}
				// The left join can yield AddnlReportParams rows. Each KEYCOLUMN becomes a request
				// attribute holding its VALUECOLUMN, overwriting any attribute of the same name
				// set above.
				Iterator itr = dObj.getRows("AddnlReportParams");
				while(itr.hasNext())
				{
					r = (Row) itr.next();
					request.setAttribute((String)r.get("KEYCOLUMN"), (String)r.get("VALUECOLUMN"));
				}
				// Runs after the loop, so "ALL" is only a fallback when the conversation widget
				// has no stored IPType.
				if("NFAWidget.Conversation".equals(wName) && request.getAttribute("IPType") == null){
					request.setAttribute("IPType","ALL");
				}
			}else{
				// No NFAWidgetInfo row exists yet (for example, a newly added widget). Defaults
				// come from the base widget name and mirror the ones getWidgetInfo uses for data
				// collection.
				request.setAttribute("resourceType","Device");
				request.setAttribute("widgetType", "Application");// Setting default values while creating the widget
				if("NFAWidget.App".equalsIgnoreCase(wName)){
					request.setAttribute("widgetType", "Application");
				}else if("NFAWidget.proto".equalsIgnoreCase(wName)){
					request.setAttribute("widgetType", "Protocol");
				}else if("NFAWidget.dscp".equalsIgnoreCase(wName)){
					request.setAttribute("widgetType", "DSCP");
				}else if("NFAWidget.Conversation".equalsIgnoreCase(wName)){
					request.setAttribute("widgetType", "Conversation");
					request.setAttribute("ResolveDNS","false");//Default Value while edit
					request.setAttribute("IPType","ALL");
				}else if("NFAWidget.Src".equalsIgnoreCase(wName)){
					request.setAttribute("resourceType","Interface");
					request.setAttribute("widgetType", "Source");
					request.setAttribute("ResolveDNS","false");//Default Value while edit
					request.setAttribute("IPType","ALL");
				}else if("NFAWidget.Dst".equalsIgnoreCase(wName)){
					request.setAttribute("resourceType","Interface");
					request.setAttribute("widgetType", "Destination");
					request.setAttribute("ResolveDNS","false");//Default Value while edit
					request.setAttribute("IPType","ALL");
				}else if("NFAIPGrpWidget.TopTraffic".equalsIgnoreCase(wName)){
					request.setAttribute("resourceType","Interface");
					request.setAttribute("widgetType", "Traffic");
					request.setAttribute("graphType","volume");
				}
				else if("webclient.snapshot.desc.controller".equalsIgnoreCase(wName)){
					request.setAttribute("resourceType","WLC");
					request.setAttribute("widgetType", "SSID");
				}else if("widget.fwa.security.attacks".equalsIgnoreCase(wName) || "NBA.TopPrbm".equalsIgnoreCase(wName)){
					request.setAttribute("resourceType","Attacks");
					request.setAttribute("widgetType", "Problem");
				}else if("NFAWidget.DETopIntf".equalsIgnoreCase(wName)){
					request.setAttribute("resourceType","Central");
					request.setAttribute("widgetType", "Octet");
				}else if("NFAWidget.DETopTrf".equalsIgnoreCase(wName)){
					request.setAttribute("resourceType","Central");
					request.setAttribute("widgetType", "Application");
				}else if("NFAWidget.DETopDevices".equalsIgnoreCase(wName)){
					request.setAttribute("resourceType","Central");
					request.setAttribute("widgetType", "devSpeed");
				}else if("webclient.home.recentalarms.header".equalsIgnoreCase(wName)){
					request.setAttribute("resourceType","Central");
					request.setAttribute("widgetType", "Alarms");
				}else if("NFAWidget.trfc".equalsIgnoreCase(wName)){
					request.setAttribute("resourceType","Device");
					request.setAttribute("widgetType", "Devices by Volume");
				}
				else{
					request.setAttribute("widgetType", "Application");
				}
				// devID "1" is one of the two values getWidgetData treats as an unconfigured
				// device for interface and group resources.
				request.setAttribute("devID","1");
				request.setAttribute("inout","IN");
				request.setAttribute("CollID","-1");
			}
			// The time range is loaded in both branches. Any exception in this method is only
			// printed, and the edit page name is still returned.
			SelectQuery sq = WidgetUtil.getWidgetSQ(widgetAssocID);
			WidgetUtil.setTimeRangeInRequest( DataAccess.get(sq), request );
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "editNFA";
	}
	
	/**
	 * This method save the updated parameters to the existing database table.
	 */
	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest req, HttpServletResponse res) throws WidgetException {
		// The time range is written through DataAccess.update first, so it is saved even if a
		// later step throws.
		try {
			SelectQuery sq = WidgetUtil.getWidgetSQ(widgetAssocID);
			DataObject dObj = DataAccess.get(sq);
			WidgetUtil.setTimeRangeInDO(dObj, req);
			DataAccess.update(dObj);
			String assoID = String.valueOf(widgetAssocID);
			// Missing parameters default to resource type "Device", direction "IN", collector "-1"
			// (taken from selectedOpt) and entity -1. A non-numeric entity throws inside parseInt,
			// which skips every step after the time range.
			updateNFAWidgetInfo(assoID,req.getParameter("ResourceType") != null ? req.getParameter("ResourceType") : "Device",req.getParameter("deviceID"),req.getParameter("widgetType"),req.getParameter("inout") != null ? req.getParameter("inout") : "IN",req.getParameter("selectedOpt") != null ? req.getParameter("selectedOpt") : "-1",req.getParameter("entity") != null ? Integer.parseInt(req.getParameter("entity") ): -1);
			// Each additional parameter is upserted only when present, so an absent one keeps its
			// stored value.
			if(req.getParameter("ResolveDNS") != null)
				updateAddnlParams(assoID,"ResolveDNS",req.getParameter("ResolveDNS"));
			if(req.getParameter("graphType") != null) 
				updateAddnlParams(assoID,"graphType",req.getParameter("graphType"));
			if(req.getParameter("IPType") != null) 
				updateAddnlParams(assoID,"IPType",req.getParameter("IPType"));
			// The base widget name and the current association name let updateNFAWidgetName decide
			// whether the title should follow the newly chosen widget type.
			String widgetBaseName = dObj.getRow("Widget").get("WIDGETNAME").toString();
			String nameInWidgetAsso = (String)dObj.getRow("WidgetAssociation").get("NAME");
			updateNFAWidgetName(widgetAssocID,widgetBaseName,nameInWidgetAsso,req.getParameter("widgetType"), req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Upserts one key/value pair for an association in AddnlReportParams. A null result from the
	 * lookup is taken to mean no row exists, so a new row is added. Otherwise only VALUECOLUMN of
	 * the row matching both ID and key is updated.
	 */
	private void updateAddnlParams(String assoID,String key,String value) throws Exception
	{
		LinkedList whereCri = new LinkedList();
		whereCri.add(Long.parseLong(assoID));
		whereCri.add(key);
		if(DBQueryUtil.getInstance().executeQueryForSingleValue("select VALUECOLUMN from AddnlReportParams where ID= ? and KEYCOLUMN= ?",whereCri) == null)
		{
			Row row = new Row("AddnlReportParams");
			row.set("ID",Long.valueOf(assoID));
			row.set("KEYCOLUMN",key);
			row.set("VALUECOLUMN",value);
			DataObject dobj = NetFlowPersistenceRemote.getPersistence().constructDataObject();
            dobj.addRow(row);
            NetFlowPersistenceRemote.getPersistence().add(dobj);
		}
		else
		{
			UpdateQueryImpl uq = new UpdateQueryImpl("AddnlReportParams");
			// Both the ID and the key are matched, so other keys stored for the same association
			// are untouched.
			Criteria crit  = new Criteria(new Column("AddnlReportParams","ID"), Long.valueOf(assoID), 0)
			.and(new Criteria(new Column("AddnlReportParams","KEYCOLUMN"), key, 0));
			uq.setCriteria(crit);
			uq.setUpdateColumn("VALUECOLUMN", value);
			DataAccess.update(uq);
		}
	}
	
	/**
	 * Static lists shared by all instances and filled together by loadI18KeysForWidget. attacksKey
	 * being null is the signal that none have been built.
	 */
	private static ArrayList attacksKey = null;
	private static ArrayList wlcKey = null;
	private static ArrayList devKey = null;
	/**
	 * Filled only when NFAEEUtil reports a reporting server; otherwise it stays null.
	 */
	private static ArrayList centralKey = null;
	/**
	 * Each list holds both the localized text from NmsUtil.GetString and the raw resource key.
	 * This lets contains() recognise an association name saved in either form. The repeated
	 * entries do not affect those lookups.
	 */
	@SuppressWarnings("unchecked")
	private void loadI18KeysForWidget() {
		attacksKey = new ArrayList();//For Attacks Dashboard
		attacksKey.add(NmsUtil.GetString("NBA.TopPrbm"));attacksKey.add(NmsUtil.GetString("NBA.TopOff"));attacksKey.add(NmsUtil.GetString("NBA.TopTarget"));attacksKey.add(NmsUtil.GetString("NBA.TopOffLoc"));
		attacksKey.add(NmsUtil.GetString("NBA.TopTarLoc"));attacksKey.add(NmsUtil.GetString("NBA.TopDev"));attacksKey.add(NmsUtil.GetString("NBA.TopIntf"));attacksKey.add(NmsUtil.GetString("NFAAttack.Attacks"));
		attacksKey.add(NmsUtil.GetString("NFAAttack.Attacks"));
		attacksKey.add("NBA.TopPrbm");attacksKey.add("NBA.TopOff");attacksKey.add("NBA.TopTarget");attacksKey.add("NBA.TopTarget");
		attacksKey.add("NBA.TopTarget");attacksKey.add("NBA.TopOffLoc");attacksKey.add("NBA.TopTarLoc");attacksKey.add("NBA.TopDev");attacksKey.add("NBA.TopIntf");attacksKey.add("NFAAttack.Attacks");
		attacksKey.add("NFAAttack.Attacks");attacksKey.add(NmsUtil.GetString("widget.fwa.security.attacks"));attacksKey.add("widget.fwa.security.attacks");
		
		wlcKey = new ArrayList();//WLC
		wlcKey.add(NmsUtil.GetString("NFAWLCWidget.InSSIDTraffic"));wlcKey.add(NmsUtil.GetString("NFAWLCWidget.OutSSIDTraffic"));
		wlcKey.add(NmsUtil.GetString("NFAWLCWidget.AppIN"));wlcKey.add(NmsUtil.GetString("NFAWLCWidget.AppOUT"));
		wlcKey.add(NmsUtil.GetString("NFAWLCWidget.InClientIP"));wlcKey.add(NmsUtil.GetString("NFAWLCWidget.OutClientIP"));
		wlcKey.add(NmsUtil.GetString("NFAWLCWidget.INConvTraffic"));wlcKey.add(NmsUtil.GetString("NFAWLCWidget.OUTConvTraffic"));
		wlcKey.add(NmsUtil.GetString("NFAWLCWidget.INClientMac"));wlcKey.add(NmsUtil.GetString("NFAWLCWidget.OUTClientMac"));
		wlcKey.add(NmsUtil.GetString("NFAWLCWidget.INQos"));wlcKey.add(NmsUtil.GetString("NFAWLCWidget.OUTQos"));
		wlcKey.add(NmsUtil.GetString("NFAWLCWidget.Widget"));
		wlcKey.add("NFAWLCWidget.InSSIDTraffic");wlcKey.add("NFAWLCWidget.OutSSIDTraffic");wlcKey.add("NFAWLCWidget.AppIN");wlcKey.add("NFAWLCWidget.AppOUT");
		wlcKey.add("NFAWLCWidget.InClientIP");wlcKey.add("NFAWLCWidget.OutClientIP");wlcKey.add("NFAWLCWidget.INConvTraffic");wlcKey.add("NFAWLCWidget.OUTConvTraffic");
		wlcKey.add("NFAWLCWidget.INClientMac");wlcKey.add("NFAWLCWidget.OUTClientMac");wlcKey.add("NFAWLCWidget.INQos");wlcKey.add("NFAWLCWidget.OUTQos");wlcKey.add("NFAWLCWidget.Widget");
		wlcKey.add(NmsUtil.GetString("webclient.snapshot.desc.controller"));wlcKey.add("webclient.snapshot.desc.controller");
		
		devKey = new ArrayList();//Across Collectors and Devices
		devKey.add(NmsUtil.GetString("Dashboard.TopNDevicesbyVolume"));devKey.add(NmsUtil.GetString("Dashboard.TopNInterfacesbySpeed"));devKey.add(NmsUtil.GetString("Dashboard.TopNInterfacesbyUtilization"));devKey.add(NmsUtil.GetString("Traffic.Widget"));
		devKey.add(NmsUtil.GetString("webclient.dashboard.TopNDevicesbySpeedLineGraph"));devKey.add(NmsUtil.GetString("webclient.dashboard.TopNDevicesbySpeedPieGraph"));devKey.add(NmsUtil.GetString("Dashboard.TopNDevicesbySpeed"));
		devKey.add(NmsUtil.GetString("Dashboard.TopNInterfaceGroupbySpeed"));devKey.add(NmsUtil.GetString("Dashboard.TopNInterfaceGroupbyUtilization"));devKey.add(NmsUtil.GetString("Dashboard.TopNIPGroupsbyUtilization"));devKey.add(NmsUtil.GetString("Dashboard.TopNIPGroupbySpeed"));devKey.add(NmsUtil.GetString("Dashboard.TopNNBARApplications"));
		devKey.add(NmsUtil.GetString("Dashboard.TopNDropOUT"));devKey.add(NmsUtil.GetString("Dashboard.TopNDropIN"));devKey.add(NmsUtil.GetString("Traffic.Widget"));devKey.add(NmsUtil.GetString("Dashboard.TopNNBARIN"));
		devKey.add(NmsUtil.GetString("Dashboard.TopNCBQoSIN"));devKey.add(NmsUtil.GetString("Dashboard.TopNCBQoSGraphIN"));devKey.add(NmsUtil.GetString("Dashboard.TopNNBAROUT"));devKey.add(NmsUtil.GetString("Dashboard.TopNCBQoSOUT"));devKey.add(NmsUtil.GetString("Dashboard.TopNCBQoSGraphOUT"));
		devKey.add("Dashboard.TopNDevicesbyVolume");devKey.add("Dashboard.TopNInterfacesbySpeed");devKey.add("Dashboard.TopNInterfacesbyUtilization");devKey.add("Traffic.Widget");
		devKey.add("Dashboard.TopNInterfaceGroupbySpeed");devKey.add("Dashboard.TopNInterfaceGroupbyUtilization");devKey.add("Dashboard.TopNIPGroupsbyUtilization");devKey.add("Dashboard.TopNIPGroupbySpeed");devKey.add("Dashboard.TopNNBARApplications");
		devKey.add("Dashboard.TopNDropOUT");devKey.add("Dashboard.TopNDropIN");devKey.add("Traffic.Widget");devKey.add("Dashboard.TopNNBARIN");devKey.add("Dashboard.TopNCBQoSIN");devKey.add("Dashboard.TopNCBQoSGraphIN");devKey.add("Dashboard.TopNNBAROUT");
		devKey.add("Dashboard.TopNCBQoSOUT");devKey.add("Dashboard.TopNCBQoSGraphOUT");
		devKey.add(NmsUtil.GetString("NFAWidget.trfc"));devKey.add("NFAWidget.trfc");
		devKey.add(NmsUtil.GetString("NFAIPGrpWidget.TopTraffic"));devKey.add("NFAIPGrpWidget.TopTraffic");
		devKey.add(NmsUtil.GetString("webclient.dashboard.cbqos"));devKey.add("webclient.dashboard.cbqos");
		
		// Central keys are collected only on a reporting server, so updateNFAWidgetName can match
		// the DETop* widget families only there.
		if(NFAEEUtil.getInstance().isReportingServer()) {
			centralKey = new ArrayList();
			centralKey.add(NmsUtil.GetString("Dashboard.TopNDevicesbySpeed"));centralKey.add(NmsUtil.GetString("Dashboard.TopNDevicesbyVolume"));
			centralKey.add(NmsUtil.GetString("webclient.dashboard.TopNDevicesbySpeedPieGraph"));centralKey.add(NmsUtil.GetString("Dashboard.TopNInterfacebyINOctet"));
			centralKey.add(NmsUtil.GetString("Dashboard.TopNInterfacebyINSpeed"));centralKey.add(NmsUtil.GetString("Dashboard.TopNInterfacebyINUtil"));centralKey.add(NmsUtil.GetString("Dashboard.TopNInterfacebyINPacket"));centralKey.add(NmsUtil.GetString("Dashboard.TopNInterfacebyOUTOctet"));
			centralKey.add(NmsUtil.GetString("Dashboard.TopNInterfacebyOUTSpeed"));centralKey.add(NmsUtil.GetString("Dashboard.TopNInterfacebyOUTUtil"));centralKey.add(NmsUtil.GetString("Dashboard.TopNInterfacebyOUTPacket"));centralKey.add(NmsUtil.GetString("Dashboard.TopNInterfacebyOctet"));
			centralKey.add(NmsUtil.GetString("Dashboard.TopNInterfacebySpeed"));centralKey.add(NmsUtil.GetString("Dashboard.TopNInterfacebyUtil"));centralKey.add(NmsUtil.GetString("Dashboard.TopNInterfacebyUtil"));
			centralKey.add(NmsUtil.GetString("Dashboard.TopNInterfacebyPacket"));
			centralKey.add(NmsUtil.GetString("NFADEVWidget.TopApp"));centralKey.add(NmsUtil.GetString("NFADEVWidget.TopProtocol"));centralKey.add(NmsUtil.GetString("NFADEVWidget.TopQos"));centralKey.add(NmsUtil.GetString("NFADEVWidget.TopConv"));
			centralKey.add(NmsUtil.GetString("NFAWidget.DETopDevices"));centralKey.add(NmsUtil.GetString("NFAWidget.DETopIntf"));centralKey.add(NmsUtil.GetString("NFAWidget.DETopTrf"));
			centralKey.add("Dashboard.TopNDevicesbySpeed");centralKey.add("Dashboard.TopNDevicesbyVolume");
			centralKey.add("webclient.dashboard.TopNDevicesbySpeedPieGraph");centralKey.add("Dashboard.TopNInterfacebyINOctet");centralKey.add("Dashboard.TopNInterfacebyINSpeed");centralKey.add("Dashboard.TopNInterfacebyINUtil");centralKey.add("Dashboard.TopNInterfacebyINPacket");centralKey.add("Dashboard.TopNInterfacebyOUTOctet");
			centralKey.add("Dashboard.TopNInterfacebyOUTSpeed");centralKey.add("Dashboard.TopNInterfacebyOUTUtil");centralKey.add("Dashboard.TopNInterfacebyOUTPacket");centralKey.add("Dashboard.TopNInterfacebyOctet");
			centralKey.add("Dashboard.TopNInterfacebySpeed");centralKey.add("Dashboard.TopNInterfacebyUtil");centralKey.add("Dashboard.TopNInterfacebyUtil");centralKey.add("Dashboard.TopNInterfacebyPacket");
			centralKey.add("NFADEVWidget.TopApp");centralKey.add("NFADEVWidget.TopProtocol");centralKey.add("NFADEVWidget.TopQos");centralKey.add("NFADEVWidget.TopConv");
			centralKey.add("NFAWidget.DETopDevices");centralKey.add("NFAWidget.DETopIntf");centralKey.add("NFAWidget.DETopTrf");
		}
	}
	/**
	 * Renames the widget association to a key that fits the new category. This happens only when
	 * the base widget belongs to a known family and the current name is in that family's key list.
	 * A name not in the list, such as a user-typed title, leaves recommendedWidgetName empty, and
	 * nothing is written.
	 */
	@SuppressWarnings("unchecked")
	private void updateNFAWidgetName(long waID, String widgetBaseName, String nameinWAsso,
			String category, HttpServletRequest req) {
		String recommendedWidgetName = "";
		// One null check is enough because all lists are assigned in the same call.
		if(attacksKey == null) loadI18KeysForWidget();
		 if(("widget.fwa.security.attacks".equals(widgetBaseName) || "NBA.TopPrbm".equalsIgnoreCase(widgetBaseName)) && attacksKey.contains(nameinWAsso)){
			 // The category picks the key through a chained conditional, and any category not
			 // listed falls to "NBA.TopIntf". For example, "Target Location" gives
			 // "NBA.TopTarLoc".
			 recommendedWidgetName = "Problem".equalsIgnoreCase(category)?"NBA.TopPrbm" : "Offender".equalsIgnoreCase(category)?"NBA.TopOff" : "Target".equalsIgnoreCase(category)?"NBA.TopTarget" :
				 "Offender Location".equalsIgnoreCase(category)?"NBA.TopOffLoc" : "Target Location".equalsIgnoreCase(category)?"NBA.TopTarLoc" : "Devices".equalsIgnoreCase(category)?"NBA.TopDev" : "NBA.TopIntf";
		 }
		 else if(("webclient.snapshot.desc.controller".equals(widgetBaseName) || "NFAWLCWidget.InSSIDTraffic".equals(widgetBaseName)) && wlcKey.contains(nameinWAsso)){
			 // Any inout value other than "out", including a missing one, selects the IN keys. For
			 // example, category "ClientMac" with no inout gives "NFAWLCWidget.INClientMac".
			 if(!"out".equalsIgnoreCase(req.getParameter("inout")))							
				 recommendedWidgetName = "SSID".equalsIgnoreCase(category) ? "NFAWLCWidget.InSSIDTraffic" : "Application".equalsIgnoreCase(category)?"NFAWLCWidget.AppIN" : "ClientIP".equalsIgnoreCase(category) ? "NFAWLCWidget.InClientIP":
					 "wlcConv".equalsIgnoreCase(category) ? "NFAWLCWidget.INConvTraffic" : "ClientMac".equalsIgnoreCase(category) ? "NFAWLCWidget.INClientMac" : "NFAWLCWidget.INQos";
			 else 
			 	recommendedWidgetName = "ssid".equalsIgnoreCase(category) ? "NFAWLCWidget.OutSSIDTraffic" : "Application".equalsIgnoreCase(category)?"NFAWLCWidget.AppOUT" : "ClientIP".equalsIgnoreCase(category) ? "NFAWLCWidget.OutClientIP":
			 	"wlcConv".equalsIgnoreCase(category) ? "NFAWLCWidget.OUTConvTraffic" : "ClientMac".equalsIgnoreCase(category) ? "NFAWLCWidget.OUTClientMac" : "NFAWLCWidget.OUTQos";
		 }
		 else if("NFAWidget.trfc".equals(widgetBaseName) && devKey.contains(nameinWAsso)){
			 // "traffic" is checked before the resource type. For an interface resource with any
			 // other category, nothing is chosen, so no rename happens.
			 if("traffic".equalsIgnoreCase(category))
				 	recommendedWidgetName = "NFAIPGrpWidget.TopTraffic";												
				else if(!"interface".equalsIgnoreCase(req.getParameter("ResourceType")))
					recommendedWidgetName = "Devices by Volume".equalsIgnoreCase(category) ? "Dashboard.TopNDevicesbyVolume" : "Devices by Speed".equalsIgnoreCase(category) ? "Dashboard.TopNDevicesbySpeed" : "Devices by Speed Pie Graph".equalsIgnoreCase(category) ? "webclient.dashboard.TopNDevicesbySpeedPieGraph" :
						"Devices by Speed Line Graph".equalsIgnoreCase(category) ? "webclient.dashboard.TopNDevicesbySpeedLineGraph" :  "Interfaces by Speed".equalsIgnoreCase(category) ? "Dashboard.TopNInterfacesbySpeed" : "Interfaces by Utilization".equalsIgnoreCase(category) ? "Dashboard.TopNInterfacesbyUtilization" : 
							"IP Group by Speed".equalsIgnoreCase(category) ?  "Dashboard.TopNIPGroupbySpeed" : "IP Group by Utilization".equalsIgnoreCase(category) ? "Dashboard.TopNIPGroupsbyUtilization" : "Interface Group by Speed".equalsIgnoreCase(category) ? "Dashboard.TopNInterfaceGroupbySpeed" : "Dashboard.TopNInterfaceGroupbyUtilization";
		 }
		 else if("webclient.dashboard.cbqos".equals(widgetBaseName) && devKey.contains(nameinWAsso)){
			 // Non-interface resources pick between the two drop keys. Interface resources pick a
			 // CBQoS table or graph key by direction, with any inout other than "out" treated as
			 // IN.
			 if(!"interface".equalsIgnoreCase(req.getParameter("ResourceType"))) 
				 	recommendedWidgetName = "Drop IN".equalsIgnoreCase(category) ? "Dashboard.TopNDropIN" : "Dashboard.TopNDropOUT";																				
			 else if("out".equalsIgnoreCase(req.getParameter("inout")))
				 	recommendedWidgetName = "CBQos".equalsIgnoreCase(category) ? "Dashboard.TopNCBQoSOUT" : "Dashboard.TopNCBQoSGraphOUT";											
			 else												
				 	recommendedWidgetName = "CBQos".equalsIgnoreCase(category) ? "Dashboard.TopNCBQoSIN" : "Dashboard.TopNCBQoSGraphIN" ;
		 }
		 else if("NFAWidget.DETopDevices".equalsIgnoreCase(widgetBaseName) && centralKey.contains(nameinWAsso)){
			 	// "devSpeed" and "Volume" map directly; any other category falls to the speed pie
			 	// graph key.
			 	recommendedWidgetName = "devSpeed".equalsIgnoreCase(category) ? "Dashboard.TopNDevicesbySpeed":"Volume".equalsIgnoreCase(category) ? "Dashboard.TopNDevicesbyVolume":"webclient.dashboard.TopNDevicesbySpeedPieGraph";
		 }
		 else if("NFAWidget.DETopIntf".equals(widgetBaseName) && centralKey.contains(nameinWAsso)){
			 	// The interface key carries IN, OUT or no direction. The metric falls through
			 	// Octet, Speed and Util to Packet. For example, inout "out" with category "Util"
			 	// gives "Dashboard.TopNInterfacebyOUTUtil".
			 	if("in".equalsIgnoreCase(req.getParameter("inout")))
			 		recommendedWidgetName = "Octet".equalsIgnoreCase(category)?"Dashboard.TopNInterfacebyINOctet" : "Speed".equalsIgnoreCase(category)?"Dashboard.TopNInterfacebyINSpeed" : "Util".equalsIgnoreCase(category)?"Dashboard.TopNInterfacebyINUtil" : "Dashboard.TopNInterfacebyINPacket";
			 	else if("out".equalsIgnoreCase(req.getParameter("inout")))
			 		recommendedWidgetName = "Octet".equalsIgnoreCase(category)?"Dashboard.TopNInterfacebyOUTOctet" : "Speed".equalsIgnoreCase(category)?"Dashboard.TopNInterfacebyOUTSpeed" : "Util".equalsIgnoreCase(category)?"Dashboard.TopNInterfacebyOUTUtil" : "Dashboard.TopNInterfacebyOUTPacket";
			 	else
			 		recommendedWidgetName = "Octet".equalsIgnoreCase(category)?"Dashboard.TopNInterfacebyOctet" : "Speed".equalsIgnoreCase(category)?"Dashboard.TopNInterfacebySpeed" : "Util".equalsIgnoreCase(category)?"Dashboard.TopNInterfacebyUtil" : "Dashboard.TopNInterfacebyPacket";
		 }
		 else if("NFAWidget.DETopTrf".equals(widgetBaseName) && centralKey.contains(nameinWAsso)){
			 	// Unlisted categories end at the conversation key.
			 	recommendedWidgetName = "Application".equalsIgnoreCase(category)?"NFADEVWidget.TopApp" : "Protocol".equalsIgnoreCase(category)?"NFADEVWidget.TopProtocol" : "Qos".equalsIgnoreCase(category)?"NFADEVWidget.TopQos" : "NFADEVWidget.TopConv";
		 }
		// An empty name means no family rule matched, so the stored association name is kept.
		if("".equals(recommendedWidgetName))	return;
		try{
			// Only NAME of the association with this ID is changed. A failure is printed and does
			// not undo the earlier saves.
			UpdateQueryImpl uq = new UpdateQueryImpl("WidgetAssociation");
			Criteria crit  = new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"), Long.valueOf(waID), 0);
			uq.setCriteria(crit);
			uq.setUpdateColumn("NAME", recommendedWidgetName);
			DataAccess.update(uq);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects the data map for one widget. On every path that reaches the end, the map also gets
	 * collOpt and columnList. The count argument is the requested row count, and tFrame is the raw
	 * time-period name.
	 */
	private HashMap getWidgetData(HttpServletRequest req,HttpServletResponse res,WidgetResponse response,long assoID,int count,String tFrame,WidgetParams params)
	{
		// Exceptions are caught below, so the caller always gets this map back, possibly without
		// data or headers.
		HashMap map = new HashMap();
		try
		{
			HashMap wInfo = null;
			int wID = 0;
			long entity = -1;
			String wType = "";
			String collID = "";
			String inOut = "";
			String devID = "";
			String dns = "false";
			String gOpt = "volume";
			String ipType = "ALL";
			// Creates a session if none exists, because both the handler call and getTZone use it.
			HttpSession sess = req.getSession(true);
			String ctgry = null;
			// When reqFrm is "CServ", every setting comes from request parameters and nothing is
			// read from the database. Missing WidgetID, count or entity parameters make the parse
			// calls throw, which ends the method early.
			if("CServ".equalsIgnoreCase(req.getParameter("reqFrm")))
			{
				wInfo = new HashMap();
				wInfo.put("resourceType", req.getParameter("ctgry"));
				wInfo.put("devID",req.getParameter("DeviceID"));
				wInfo.put("InOut",req.getParameter("inOut"));
				wInfo.put("collID",req.getParameter("collOpt"));
				collID = req.getParameter("collOpt");
				wID = Integer.parseInt(req.getParameter("WidgetID"));
				wInfo.put("widgetType", req.getParameter("widgetType"));
				gOpt = req.getParameter("graphType") != null ? req.getParameter("graphType") : gOpt;
				devID =req.getParameter("DeviceID");
				inOut =req.getParameter("inOut");
				// On this path the category stays as the raw "ctgry" parameter rather than the
				// numeric code built for stored widgets.
				ctgry = (String) wInfo.get("resourceType");
				count = Integer.parseInt(req.getParameter("count"));
				wType = req.getParameter("widgetType");
				dns = req.getParameter("ResolveDNS");
				entity = Long.parseLong(req.getParameter("entity"));
				ipType =  req.getParameter("IPType");
			}
			else
			{
				String wName = params.widgetName;
				// The device summary handler fills the map itself. getHeaderList is given an empty
				// type and category "0", and for this name it only sets the DeviceTree graph type.
				if("NFADB.DevSummary".equalsIgnoreCase(wName)) {
					new DashBoardApiHandler().getNFADeviceSummary(req,map,res);
					map.put("columnList", getHeaderList(wType,response,"0",params));
					return map;
				}
				else if("nfadb.collDetails".equalsIgnoreCase(wName)) {
					// The collector list is nested under "data" in its own map. Because the column
					// list is empty and additionalRespData is not set here, generateWidget falls
					// back to lineGraph.
					HashMap temp = new HashMap();
					temp.put("data",new NFAEEApiHandler().getCollList());
					map.put("data",temp);
					map.put("WidgetType", "NFATable");
					map.put("columnList",new Vector());
					return map;
				}
				else
				{
					// Recent alarms use fixed settings with no stored row. wInfo stays null, so
					// the resource type later defaults to "Device".
					if("NFADB.recentalarms".equalsIgnoreCase(wName)){
						wID = 10006;
						ctgry = "0";
						wType = "Alarms";
						collID = "-1";
						inOut= "IN";
						devID= "1";
					}
					// for handling DPI widget
					else if("NFADB.DPI.appNrt".equalsIgnoreCase(wName))
					{
						// DPI widgets set only the widget ID. The type stays "" and the category
						// null, so getHeaderList adds no headers for them.
						wID = 60001;
					}
					else if("NFADB.DPI.appArt".equalsIgnoreCase(wName))
					{
						wID = 60002;
					}
					else if("NFADB.DPI.appVol".equalsIgnoreCase(wName))
					{
						wID = 60003;						
					}
					else if("NFADB.DPI.urlNrt".equalsIgnoreCase(wName))
					{
						wID = 60004;						
					}
					else if("NFADB.DPI.urlArt".equalsIgnoreCase(wName))
					{
						wID = 60005;						
					}
					else if("NFADB.DPI.urlVol".equalsIgnoreCase(wName))
					{
						wID = 60006;						
					}
					else if("NFADB.DPI.traffic".equalsIgnoreCase(wName))
					{
						wID = 60007;						
					}
					else
					{
						// Stored widgets: settings come from NFAWidgetInfo, or from defaults by
						// base name when no row exists, and getNFAWidgetID resolves the numeric
						// ID.
						wInfo = getWidgetInfo(assoID);
						wType = (String) wInfo.get("widgetType");
						wID = getNFAWidgetID((String) wInfo.get("resourceType"),(String) wInfo.get("widgetType"),(String) wInfo.get("InOut"),wName);
						ctgry = (String) wInfo.get("resourceType");
						// Resource type names become category codes, compared case-insensitively.
						// For example, "ipgroup" gives "3" and "central" gives "4". Anything
						// unlisted, such as "WLC" or "Attacks", gives "5".
						ctgry = "device".equalsIgnoreCase(ctgry)?"0" : "interface".equalsIgnoreCase(ctgry)?"1" : "interfacegroup".equalsIgnoreCase(ctgry)?"2" : "ipgroup".equalsIgnoreCase(ctgry)?"3" : "central".equalsIgnoreCase(ctgry)?"4" : "accessPoint".equalsIgnoreCase(ctgry)?"6" : "accessPointGroup".equalsIgnoreCase(ctgry)?"7" : "ssidGroup".equalsIgnoreCase(ctgry)?"8" :"5";
						// The text "null" stored as the collector ID means no collector and
						// becomes "-1".
						collID = !"null".equals(wInfo.get("collID")) ? (String) wInfo.get("collID") : "-1";
						entity = (Long) wInfo.get("entity");
						// ResolveDNS, graphType and IPType come from params.addnlParams, not from
						// the AddnlReportParams entries getWidgetInfo added to wInfo. An empty map
						// or a missing key keeps the defaults "false", "volume" and "ALL".
						if(params.addnlParams != null){
							dns = ((HashMap)params.addnlParams).isEmpty() ? "false" : (((HashMap)params.addnlParams).containsKey("ResolveDNS") ? (String) ((HashMap)params.addnlParams).get("ResolveDNS") : "false");
							gOpt = ((HashMap)params.addnlParams).isEmpty() ? "volume" : (((HashMap)params.addnlParams).containsKey("graphType") ? (String) ((HashMap)params.addnlParams).get("graphType") : "volume");
							ipType = ((HashMap)params.addnlParams).isEmpty() ? "ALL" : (((HashMap)params.addnlParams).containsKey("IPType") ? (String) ((HashMap)params.addnlParams).get("IPType") : "ALL");
						}
						// Any widget type whose lower-case form contains "network" always reports
						// by IP address, whatever ResolveDNS is stored.
						if(((String)wInfo.get("widgetType")).toLowerCase().contains("network")){
							dns = "false";
						}					
						inOut = (String) wInfo.get("InOut");
						devID =(String) wInfo.get("devID");
					}
				}
				// On a reporting server these values go into NFAEEThreadLocal before the handler
				// call below, so that code on the same thread can read them.
				if(NFAEEUtil.getInstance().isReportingServer()) {
					NFAEEThreadLocal.setVal("widgetType",wType);
					NFAEEThreadLocal.setVal("widgetName", params.name);
					NFAEEThreadLocal.setVal("widgetWtName", params.widgetName);
					NFAEEThreadLocal.setVal("graphType", gOpt);
					NFAEEThreadLocal.setVal("collOpt", collID);
				}
			}
			// getTZone also stores the zone in the session as userTimeZone.
			String tZone = getTZone(req,res);
			
			// The normalized frame goes into the request only when no non-empty TimeFrame
			// attribute is already there.
			tFrame = getTimeFrame(tFrame);
			if(req.getAttribute("TimeFrame")==null || "".equalsIgnoreCase((String)req.getAttribute("TimeFrame")))
			{
				req.setAttribute("TimeFrame",tFrame);
			}
			// Widget ID 10097 with collector "-1" in the request is forced to category "4".
			if(wID==10097 && "-1".equals(req.getParameter("collOpt"))) ctgry = "4";
			// rType keeps the original resource type name, not the numeric code in ctgry.
			String rType = wInfo != null ? (String)wInfo.get("resourceType") : "Device";
			// Interface, group, access point and SSID group widgets whose device ID is still the
			// default "1" or "-1" get only a "Configure Widget to get data" message. Interfaces
			// with a real ID also get that message when getIntfInfo returns anything but 0.
			if(( "interface".equalsIgnoreCase(rType) || "interfacegroup".equalsIgnoreCase(rType) || "ipgroup".equalsIgnoreCase(rType) ||
												"accessPoint".equalsIgnoreCase(rType)  || "accessPointGroup".equalsIgnoreCase(rType)  || "ssidGroup".equalsIgnoreCase(rType) ) && ("1".equals((String)wInfo.get("devID")) || "-1".equals((String)wInfo.get("devID"))))
				map.put("message","Configure Widget to get data");
			else if("interface".equalsIgnoreCase(rType) &&  getIntfInfo(Integer.valueOf(devID)) != 0)
				map.put("message","Configure Widget to get data");
			else
			{
				// The returned vector holds the start time at index 0 and the end time at index 1,
				// as strings. The value at index 3 is passed through to the handler unchanged.
				Vector time = new ReportDetailsBean().getStartEndTime(tFrame,tZone);
				Long stTime = Long.parseLong((String) time.get(0));
				Long edTime = Long.parseLong((String) time.get(1));
				// Every count except -1 is lowered by one before it is sent as text. For example,
				// a widget showing 10 rows sends "9".
				count = count == -1 ? count : count-1;
				// dns "false" selects "ipaddress". Any other value selects "dnsname", including
				// null from a CServ request without ResolveDNS.
				new DashBoardApiHandler().getWidgtData(req,res,req.getParameter("apiKey"),map,sess,ctgry,wID,false,stTime,edTime,"false".equals(dns)?"ipaddress":"dnsname",String.valueOf(count),(String) tFrame,devID,gOpt,"post",(String) time.get(3),tZone,inOut,collID,rType,wType,entity,ipType);
			}
			// For ID 70001 the entity is labelled "-" when it is -1. Otherwise the label is the
			// first cached AS info value, or "AS" plus the number when nothing is cached, e.g.
			// "AS100".
			if(wID == 70001)
				map.put("entity",entity == -1 ? "-" : NetFlowCacheMgr.getSingletonInstance().getASInfo(Integer.parseInt(String.valueOf(entity))) != null ? NetFlowCacheMgr.getSingletonInstance().getASInfo(Integer.parseInt(String.valueOf(entity))).get(0) :  "AS"+entity);
			map.put("collOpt",collID);
			// Headers are built last, and getHeaderList may replace response.additionalRespData.
			map.put("columnList", getHeaderList(wType,response,ctgry,params));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return map;
	}
	/**
	 * Despite the parameter name, wID is the association ID used to find NFAWidgetInfo. The map
	 * holds resourceType, devID, widgetType, InOut, collID and entity, plus one entry for each
	 * additional parameter row. An exception leaves whatever was already added.
	 */
	private HashMap getWidgetInfo(long wID)
	{
		HashMap widInfo = new HashMap();
		try
		{
			DataObject dObj = getNFAWidgetDO(wID);
			if(!dObj.isEmpty()){
				Row row = dObj.getRow("NFAWidgetInfo");
				widInfo.put("resourceType",row.get("RESOURCE_TYPE"));
				// DEVICE_ID becomes a String so that getWidgetData can compare it with "1" and
				// "-1" and parse it for getIntfInfo.
				widInfo.put("devID",String.valueOf((Long)row.get("DEVICE_ID")));
				widInfo.put("widgetType",row.get("WIDGET_TYPE"));
				widInfo.put("InOut",row.get("IN_OUT"));
				widInfo.put("collID",row.get("COLLECTOR_ID"));
				widInfo.put("entity",row.get("ENTITY"));
				// Additional parameters share the same map, keyed by KEYCOLUMN.
				Iterator it = dObj.getRows("AddnlReportParams");
				while(it.hasNext()){
					row = (Row)it.next();
					widInfo.put(row.get("KEYCOLUMN"),row.get("VALUECOLUMN"));
				}
			}
			else{
				// No stored row: the base widget name from the association query chooses default
				// resource and widget types, matching showEdit's defaults.
				DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(wID));
				String wName = (String) widgetDO.getFirstRow("Widget").get("WIDGETNAME");
				widInfo.put("resourceType", "Device");
				if("NFAWidget.App".equalsIgnoreCase(wName)){
					widInfo.put("widgetType","Application");
				}else if("NFAWidget.proto".equalsIgnoreCase(wName)){
					widInfo.put("widgetType","Protocol");
				}else if("NFAWidget.dscp".equalsIgnoreCase(wName)){
					widInfo.put("widgetType","DSCP");
				}else if("NFAWidget.Conversation".equalsIgnoreCase(wName)){
					widInfo.put("widgetType", "Conversation");
					widInfo.put("IPType","ALL");//Default if not set by user
				}else if("NFAWidget.Src".equalsIgnoreCase(wName)){
					// The lower-case resource type is compared case-insensitively later, so it
					// matches "Interface" rows.
					widInfo.put("resourceType","interface");
					widInfo.put("widgetType", "Source");
					widInfo.put("IPType","ALL");//Default if not set by user
				}else if("NFAWidget.Dst".equalsIgnoreCase(wName)){
					widInfo.put("resourceType","interface");
					widInfo.put("widgetType", "Destination");
					widInfo.put("IPType","ALL");//Default if not set by user
				}else if("NFAIPGrpWidget.TopTraffic".equalsIgnoreCase(wName)){
					widInfo.put("resourceType","interface");
					widInfo.put("widgetType", "Traffic");
				}
				else if("webclient.snapshot.desc.controller".equalsIgnoreCase(wName)){
					widInfo.put("resourceType","WLC");
					widInfo.put("widgetType", "SSID");
				}else if("widget.fwa.security.attacks".equalsIgnoreCase(wName) || "NBA.TopPrbm".equalsIgnoreCase(wName)){
					widInfo.put("resourceType","Attacks");
					widInfo.put("widgetType", "Problem");
				}else if("NFAWidget.DETopIntf".equalsIgnoreCase(wName)){
					widInfo.put("resourceType","Central");
					widInfo.put("widgetType", "Octet");
				}else if("NFAWidget.DETopTrf".equalsIgnoreCase(wName)){
					widInfo.put("resourceType","Central");
					widInfo.put("widgetType", "Application");
				}else if("NFAWidget.DETopDevices".equalsIgnoreCase(wName)){
					widInfo.put("resourceType","Central");
					widInfo.put("widgetType", "devSpeed");
				}else if("webclient.home.recentalarms.header".equalsIgnoreCase(wName)){
					widInfo.put("resourceType","Central");
					widInfo.put("widgetType", "Alarms");
				}else if("NFAWidget.trfc".equalsIgnoreCase(wName)){
					widInfo.put("resourceType", "Device");
					widInfo.put("widgetType", "Devices by Volume");
				}else if("NFADB.L4Apps".equalsIgnoreCase(wName) || "NFADB.L7Apps".equalsIgnoreCase(wName)){
					// Resource type "0" matches no name in getWidgetData's mapping or in
					// getNFAWidgetID. It therefore yields category "5" and the "Across Collector
					// Top Stats" type ID.
					widInfo.put("resourceType", "0");//Device always
					widInfo.put("widgetType", "Application");
					widInfo.put("InOut", "IN");
				}
				else if("webclient.dashboard.cbqos".equalsIgnoreCase(wName)) {
					widInfo.put("resourceType","Device");
					widInfo.put("widgetType", "Drop IN");
					widInfo.put("InOut", "IN");
				}else if("NFA.dash.asview".equalsIgnoreCase(wName)){
					// The AS view sets devID "-1" here, and the later default keeps it instead of
					// "1".
					widInfo.put("resourceType","Device");
					widInfo.put("widgetType", "topas");
					widInfo.put("InOut", "IN");
					widInfo.put("devID", "-1");
				}
				else
				{
					widInfo.put("widgetType", "Application");
				}
				// entity is stored as a Long because getWidgetData casts it to Long. devID falls
				// back to "1" and InOut to "" when no branch set them, and collector is always
				// "-1" in this branch.
				widInfo.put("entity", -1L);
				widInfo.put("devID",widInfo.get("devID") != null ? widInfo.get("devID") : "1");
				widInfo.put("InOut",widInfo.get("InOut") != null ? widInfo.get("InOut") : "");
				widInfo.put("collID","-1");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return widInfo;
	}
	
	/**
	 * Looks up the NFAWidget ID for a resource category and a built display name. The name is
	 * matched to WIDGET_NAME within the category's TYPEID. A missing row returns null, and
	 * parseInt then throws NumberFormatException to the caller's catch.
	 */
	@SuppressWarnings("unchecked")
	private int getNFAWidgetID(String resType, String widgetType, String inOut,String wName) {
		// The AS view returns its fixed ID before any name is built or queried.
		if("NFA.dash.asview".equalsIgnoreCase(wName)) return 70001;
		// Device and Attacks share the Device type ID, and the WLC, access point and SSID group
		// types share "Wlc Device". Any other resource type uses "Across Collector Top Stats".
		long ctgr = "device".equalsIgnoreCase(resType) || "attacks".equalsIgnoreCase(resType) ? (Long)NetFlowUtil.TYPENAME_VS_ID.get("Device") : "interface".equalsIgnoreCase(resType) ? (Long)NetFlowUtil.TYPENAME_VS_ID.get("Interface") :  "interfacegroup".equalsIgnoreCase(resType) ? (Long)NetFlowUtil.TYPENAME_VS_ID.get("Interface Group") : 
				"ipgroup".equalsIgnoreCase(resType) ? (Long)NetFlowUtil.TYPENAME_VS_ID.get("IP Group") : "wlc".equalsIgnoreCase(resType) ||  "accessPoint".equalsIgnoreCase(resType) || "accessPointGroup".equalsIgnoreCase(resType) || "ssidGroup".equalsIgnoreCase(resType) ? (Long)NetFlowUtil.TYPENAME_VS_ID.get("Wlc Device") :   (Long)NetFlowUtil.TYPENAME_VS_ID.get("Across Collector Top Stats") ;
		// Default form: type "Application" with inOut "IN" gives "Top N Application IN". The
		// branches below replace it for most types.
		String widgetName = "Top N "+widgetType+" "+inOut;
		// The traffic name carries no direction.
		if("Traffic".equalsIgnoreCase(widgetType)){
			widgetName = "Traffic Reports";
		}
		else if(widgetType.equalsIgnoreCase("layer7")){
			// Layer 7 widgets return fixed IDs by resource type, with no query.
			if("interface".equalsIgnoreCase(resType)) return 10313;
			else if("interfacegroup".equalsIgnoreCase(resType)) return 10314;
			else if("ipgroup".equalsIgnoreCase(resType)) return 10315;
			return 10311;
		}
		else if(widgetType.toLowerCase().contains("nbar") && "interface".equalsIgnoreCase(resType)){
			// NBAR on an interface uses its own name with the direction, e.g. "Top N NBAR OUT".
			widgetName = "Top N NBAR "+inOut;
		}
		else if("device".equalsIgnoreCase(resType) || "attacks".equalsIgnoreCase(resType)){
			// Device and attack names have no direction, and DSCP is renamed QOS. For example,
			// "DSCP" gives "Top N QOS".
			widgetName = "Top N "+("dscp".equalsIgnoreCase(widgetType)?"QOS":widgetType);
			if("Devices by Speed".equalsIgnoreCase(widgetType))
				widgetName = "Top N "+widgetType;
			else if (widgetType.toLowerCase().contains("drop"))
				widgetName = "Top N "+widgetType;
		}
		else if("interface".equalsIgnoreCase(resType) || "interfacegroup".equalsIgnoreCase(resType)){
			// An empty direction counts as IN, so type "Source" with "" gives "Top N Source IN".
			widgetName = "Top N "+widgetType+" "+(inOut.equalsIgnoreCase("") ? "IN":inOut);
		}
		else if("ipgroup".equalsIgnoreCase(resType)){
			// IP groups add the direction only for the listed traffic types; other types such as
			// "Source" give "Top N Source".
			if("Application".equalsIgnoreCase(widgetType) || "Conversation".equalsIgnoreCase(widgetType) || "DSCP".equalsIgnoreCase(widgetType) ||  "Protocol".equalsIgnoreCase(widgetType) || "Network Conversations".equalsIgnoreCase(widgetType))
				widgetName = "Top N "+widgetType+" "+inOut; //Like Application and others are done with In/out
			else
				widgetName = "Top N "+widgetType;
		}
		else if("wlc".equalsIgnoreCase(resType) ||  "accessPoint".equalsIgnoreCase(resType) || "accessPointGroup".equalsIgnoreCase(resType) || "ssidGroup".equalsIgnoreCase(resType)){
			// Any direction other than "IN" is named OUT, and the widget type keeps its case. For
			// example, "SSID" with "IN" gives "Top N SSID by IN traffic".
			if("ssid".equalsIgnoreCase(widgetType))
				widgetName = "Top N "+widgetType+" by "+("IN".equalsIgnoreCase(inOut)?"IN":"OUT")+" traffic";
			else if("wlcConv".equalsIgnoreCase(widgetType))
				widgetName = "Top N Conversation by "+("IN".equalsIgnoreCase(inOut)?"IN":"OUT")+" traffic";
			else if("clientip".equalsIgnoreCase(widgetType))
				widgetName = "Top "+("IN".equalsIgnoreCase(inOut)?"IN":"OUT")+" N Client IPs";
			else if("clientmac".equalsIgnoreCase(widgetType))
				widgetName = "Top "+("IN".equalsIgnoreCase(inOut)?"IN":"OUT")+" N Client Mac";
			else {
				// Other WLC types use mixed-case In or Out, e.g. "Application" with "OUT" gives
				// "Top Out N Application".
				widgetName = "Top "+("IN".equalsIgnoreCase(inOut)? "In":"Out")+" N "+widgetType;
			}
		}
		else if("Application".equalsIgnoreCase(widgetType) || "qos".equalsIgnoreCase(widgetType) || "protocol".equalsIgnoreCase(widgetType) ||  "conversation".equalsIgnoreCase(widgetType))
			widgetName = "Top N "+widgetType;
		else if ("octet".equalsIgnoreCase(widgetType) || "speed".equalsIgnoreCase(widgetType) || "util".equalsIgnoreCase(widgetType) ||  "packet".equalsIgnoreCase(widgetType))
			widgetName = "Top N Interface by "+("IN".equalsIgnoreCase(inOut)?"IN ": "OUT".equalsIgnoreCase(inOut)? "OUT ":"")+widgetType;
		else if("alarms".equalsIgnoreCase(widgetType) || "recent alerts".equalsIgnoreCase(widgetType)){
			// The remaining resource types reach this chain. Application, qos, protocol and
			// conversation get no direction. The interface metrics read, for example, "Top N
			// Interface by OUT Speed". Alarm types map to "Recent Alerts", and unmatched types
			// fall to a "Top N Devices by" name ending in Speed, Speed Pie Graph or Volume.
			widgetName = "Recent Alerts";
		}
		else if("nbar applications".equalsIgnoreCase(widgetType))
			widgetName = "Top N NBAR Applications";
		else
			widgetName = "Top N Devices by "+("devSpeed".equalsIgnoreCase(widgetType)? "Speed": "pieGraph".equalsIgnoreCase(widgetType) ? "Speed Pie Graph" : "Volume");
		// widget name is built from stored widget type, so it is bound as a parameter
		LinkedList whereCri = new LinkedList();
		// trim removes the trailing space left by an empty direction, e.g. "Top N Application "
		// becomes "Top N Application".
		whereCri.add(widgetName.trim());
		// The type ID is a long taken from NetFlowUtil's map and joined into the SQL text, while
		// the name is bound as the parameter.
		widgetName = DBQueryUtil.getInstance().executeQueryForSingleValue("select WIDGET_ID from NFAWidget where TYPEID= " +ctgr+ " and WIDGET_NAME= ?",whereCri);
		return Integer.parseInt(widgetName);
	}
	/**
	 * Picks the time zone and always records it in the session as userTimeZone.
	 */
	public String getTZone(HttpServletRequest req,HttpServletResponse res){
		String tZone = req.getParameter("TimeZone");
		// Embedded views ignore the request and use the server's default zone.
		if ("EmbedView".equals(req.getParameter("apiKey"))){
			tZone = Calendar.getInstance().getTimeZone().getID();
			req.getSession(true).setAttribute("userTimeZone",tZone);
			return tZone;
		}
		// A missing, "null" or unrecognised TimeZone parameter falls back to the zone that
		// ApiDBUtil has stored for the request's apiKey.
		if(tZone == null || "null".equalsIgnoreCase(tZone) || !TimeZoneUtil.checkForTimeZone(tZone)){
			tZone = ApiDBUtil.getInstance().getTimeZone(req.getParameter("apiKey"));
		}
		req.getSession(true).setAttribute("userTimeZone", tZone);
		return tZone;
	}
	/**
	 * Returns the header keys for a widget type and usually sets the response's graph type. Most
	 * branches replace additionalRespData with a new map, and the check at the end can replace it
	 * again for category "4". When it stays null, generateWidget picks a graph from the header
	 * count.
	 */
	@SuppressWarnings("unchecked")
	private Vector getHeaderList(String widgetType,WidgetResponse res,String ctgr,WidgetParams params)
	{
		Vector headList = new Vector();
		String wName = params.widgetName;
		// The device summary has no headers, only the DeviceTree graph type.
		if("NFADB.DevSummary".equalsIgnoreCase(wName)){
			res.additionalRespData = new HashMap();
			res.additionalRespData.put("graphType", "DeviceTree");
		} 
		else if("NFADB.recentalarms".equalsIgnoreCase(wName) || "webclient.home.recentalarms.header".equalsIgnoreCase(wName)){
			// Alarm widgets get seven headers in a fixed order that the NFASummary view reads.
			res.additionalRespData = new HashMap();
			res.additionalRespData.put("graphType", "NFASummary");
			headList.add("Device Name");headList.add("webclient.fault.alarm.message");headList.add("Message");
			headList.add("Time");headList.add("webclient.api.ui.event.source");
			headList.add("webclient.api.ui.event.entity");headList.add("Tool Tip");
		}
		else if("NFA.dash.asview".equalsIgnoreCase(wName)){
			// The AS view always gets a non-null map here. For "asConv" that map stays empty, so
			// generateWidget's count fallback does not run even with five headers.
			res.additionalRespData = new HashMap();
			if("topas".equalsIgnoreCase(widgetType)){
				res.additionalRespData.put("graphType", "NFATable");
				headList.add("NFA.asName");headList.add("NFA.asNumber");headList.add("webclient.IN.Traffic");headList.add("webclient.OUT.Traffic");
			}else
				if ("asConv".equalsIgnoreCase(widgetType)) { 
					headList.add("nfa.asview.srcas"); headList.add("nfa.asview.dstas");
					headList.add("NFAWidget.App"); headList.add("NFAWidget.dscp"); headList.add("NFAWidget.trfc");
				}else{
					res.additionalRespData.put("graphType", "lineGraph");
				}
		}
		else if(!widgetType.contains("Conversation")){
			// Matches "Devices by Volume" whatever the case and uses a pie table with three
			// headers.
			if("Devices by volume".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.Devname");headList.add("volume");
				headList.add("NFAWidget.trfc");
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType","pieTable");
			}
			else if("Devices by Speed".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.Devname");headList.add("webclient.reports.speed");headList.add("webclinet.nfawidget.avgspeed");
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
			}
			else if("Devices by Speed Pie Graph".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.Devname");headList.add("webclient.reports.speed");headList.add("webclinet.nfawidget.avgspeed");
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "pieTable");
			}
			else if("Interfaces by speed".equalsIgnoreCase(widgetType)){
				// Interface speed and utilization give four headers without a graph type, so
				// generateWidget picks NFATable.
				headList.add("NFAWidget.Devip");headList.add("NFAWidget.intfName");headList.add("NFAWidget.speedin");headList.add("NFAWidget.spdout");
			}
			else if("Interfaces by utilization".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.Devip");headList.add("NFAWidget.intfName");headList.add("NFAWidget.utilin");headList.add("NFAWidget.utilout");
			}
			else if("IP Group by speed".equalsIgnoreCase(widgetType)){
				// The group tables pass displayColumnsList as a fixed string of digits that the
				// view reads as given.
				headList.add("NFAWidget.ipgName");headList.add("NFAWidget.speedin");headList.add("NFAWidget.spdout");
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
				res.additionalRespData.put("displayColumnsList", "012");
			}
			else if("ip group by utilization".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.ipgName");headList.add("NFAWidget.utilin");headList.add("NFAWidget.utilout");
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
				res.additionalRespData.put("displayColumnsList", "012");
			}
			else if("interface group by speed".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.ifgName");headList.add("NFAWidget.speedin");headList.add("NFAWidget.spdout");
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
				res.additionalRespData.put("displayColumnsList", "012");
			}
			else if("interface group by utilization".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.ifgName");headList.add("NFAWidget.utilin");headList.add("NFAWidget.utilout");
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
				res.additionalRespData.put("displayColumnsList", "012");
			}
			else if("source locations".equalsIgnoreCase(widgetType)){
				// The location, source and destination branches give three headers without a graph
				// type, so generateWidget picks pieTable.
				headList.add("NFAWidget.SrcLoc");headList.add("NFAWidget.trfc");headList.add("NFAWidget.perctraf");
			}else if("destination locations".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.DstLoc");headList.add("NFAWidget.trfc");headList.add("NFAWidget.perctraf");
			}else if("source".equalsIgnoreCase(widgetType) || "source network".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.Src");headList.add("NFAWidget.trfc");headList.add("NFAWidget.perctraf");
			}
			else if("Destination".equalsIgnoreCase(widgetType) || "Destination network".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.Dst");headList.add("NFAWidget.trfc");headList.add("NFAWidget.perctraf");
			}else if("application".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.App");headList.add("NFAWidget.trfc");
				// Category "4" leaves out the percentage header, and the check at the end then
				// sets pieTable with columns "12".
				if(!"4".equalsIgnoreCase(ctgr))//Removing %traffic
					headList.add("NFAWidget.perctraf");
			}
			else if("dscp".equalsIgnoreCase(widgetType) || "qos".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.dscp");headList.add("NFAWidget.trfc");
				if(!"4".equalsIgnoreCase(ctgr))//Removing %traffic
					headList.add("NFAWidget.perctraf");
			}
			else if("protocol".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.proto");headList.add("NFAWidget.trfc");
				if(!"4".equalsIgnoreCase(ctgr))//Removing %traffic
					headList.add("NFAWidget.perctraf");
			}
			else if("SSID".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.WLSSID");headList.add("NFAWidget.trfc");headList.add("NFAWidget.perctraf");
			}else if("clientip".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.CliIP");headList.add("NFAWidget.trfc");headList.add("NFAWidget.perctraf");
			}else if("wlcconv".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.MacAddress");headList.add("NFAWidget.AccessPoint");headList.add("NFAWidget.trfc");headList.add("NFAWidget.perctraf");
			}else if("clientmac".equalsIgnoreCase(widgetType)){
				headList.add("NFAWidget.MacAddress");headList.add("NFAWidget.trfc");headList.add("NFAWidget.perctraf");
			}
			else if("problem".equalsIgnoreCase(widgetType)){
				// Attack types each set NFATable with their own displayColumnsList and a header
				// list of two to four keys.
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
				res.additionalRespData.put("displayColumnsList", "1234");
				headList.add("NFAWidget.problem");headList.add("NFAWidget.firstTime");headList.add("NFAWidget.LastTime");headList.add("NFAWidget.event");
			}else if("offender".equalsIgnoreCase(widgetType)){
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
				res.additionalRespData.put("displayColumnsList", "023");
				headList.add("NFAWidget.offIP");headList.add("NFAWidget.geo");headList.add("NFAWidget.event");
			}else if("target".equalsIgnoreCase(widgetType)){
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
				res.additionalRespData.put("displayColumnsList", "023");
				headList.add("NFAWidget.tarIP");headList.add("NFAWidget.geo");headList.add("NFAWidget.event");
			}else if("offender location".equalsIgnoreCase(widgetType)){
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
				res.additionalRespData.put("displayColumnsList", "01");
				headList.add("NFAWidget.OffGeo");headList.add("NFAWidget.event");
			}else if("target location".equalsIgnoreCase(widgetType)){
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType","NFATable");
				res.additionalRespData.put("displayColumnsList", "01");
				headList.add("NFAWidget.TarGeo");headList.add("NFAWidget.event");
			}else if("devices".equalsIgnoreCase(widgetType)){
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType","NFATable");
				res.additionalRespData.put("displayColumnsList", "01");
				headList.add("NFAWidget.devices");headList.add("NFAWidget.event");
			}else if("interface (routed via)".equalsIgnoreCase(widgetType)){
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType","NFATable");
				res.additionalRespData.put("displayColumnsList", "21");
				headList.add("NFAWidget.routVia");headList.add("NFAWidget.event");
			}else if(("NBAR Applications".equalsIgnoreCase(widgetType) || "NBAR".equalsIgnoreCase(widgetType))){
				headList.add("NFAWidget.App");headList.add("NFAWidget.trfc");headList.add("NFAWidget.perctraf");
			}else if( widgetType.toLowerCase().contains("drop")){
				// Any type containing "drop", in any case, uses the policy and dropped-bytes
				// headers.
				headList.add("NFAWidget.policy");headList.add("NFAWidget.dropBytes");headList.add("NFAWidget.perctraf"); 
			}else if("octet".equalsIgnoreCase(widgetType) || "speed".equalsIgnoreCase(widgetType) || "util".equalsIgnoreCase(widgetType) || "packet".equalsIgnoreCase(widgetType)){
				// Interface octet, speed, utilization and packet widgets share four headers:
				// device, interface, IN and OUT.
				headList.add("webclient.devices.details.devicename");headList.add("webclient.common.widgets.intfname");headList.add("NFAWidget.IN");headList.add("NFAWidget.OUT");
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
				res.additionalRespData.put("displayColumnsList", "2345");
			}else if("devSpeed".equalsIgnoreCase(widgetType)){
				headList.add("webclient.devices.details.devicename");headList.add("opu.views.SPEED");headList.add("webclinet.nfawidget.avgspeed");
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
				res.additionalRespData.put("displayColumnsList", "145");
			}else if("volume".equalsIgnoreCase(widgetType)){
				headList.add("webclient.devices.details.devicename");headList.add("webclient.widget.disk.volume");headList.add("webclinet.nfawidget.avgspeed");
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
				res.additionalRespData.put("displayColumnsList", "145");
			}else if("pieGraph".equalsIgnoreCase(widgetType)){
				headList.add("webclient.devices.details.devicename");headList.add("webclient.widget.disk.volume");headList.add("webclinet.nfawidget.avgspeed");
			}
			else if("CBQos".equalsIgnoreCase(widgetType)){
				headList.add("webclient.inventory.policyname");headList.add("webclient.nfa.cbqos.prepolicy");headList.add("webclient.nfa.cbqos.postpolicy");
				headList.add("webclient.nfa.cbqos.dropped");
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
			} else if ("CBQoS Graph".equalsIgnoreCase(widgetType)) {
				// The CBQoS graph sends no headers, only the line graph type.
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "lineGraph");
			} else if ("layer7".equalsIgnoreCase(widgetType)) {
				// Layer 7 widgets use the pie table with three headers.
				headList.add("NFAWidget.App");headList.add("NFAWidget.trfc");headList.add("NFAWidget.perctraf");
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "pieTable");
				res.additionalRespData.put("displayColumnsList", "123");
			} else if ("Services".equalsIgnoreCase(widgetType)) {
				// Services use three headers shown through a fixed displayColumnsList string.
				headList.add("nfa.apm.service");headList.add("NFAWidget.trfc");headList.add("NFAWidget.perctraf");
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
				res.additionalRespData.put("displayColumnsList", "413");
			}
		}
		else{//Conversation
			// Conversations get five headers. Only category "4" sets a graph type here; otherwise
			// generateWidget picks NFATable because five is at least four.
			headList.add("NFAWidget.Src");headList.add("NFAWidget.Dst");headList.add("NFAWidget.App");headList.add("NFAWidget.dscp");
			headList.add("NFAWidget.trfc");
			if("4".equals(ctgr)){
				res.additionalRespData = new HashMap();
				res.additionalRespData.put("graphType", "NFATable");
				res.additionalRespData.put("displayColumnsList", "01246");
			}
		}
		// Runs after the chain, so for category "4" this pie table overrides anything set above
		// for Application, protocol and qos.
		if(("Application".equalsIgnoreCase(widgetType) || "protocol".equalsIgnoreCase(widgetType) || "qos".equalsIgnoreCase(widgetType)) && "4".equals(ctgr)){
			res.additionalRespData = new HashMap();
			res.additionalRespData.put("graphType", "pieTable");
			res.additionalRespData.put("displayColumnsList", "12");
		}
		return headList;
	}
	/**
	 * Upserts the NFAWidgetInfo row for an association. A null DEVICE_ID from the lookup is
	 * treated as no row. An insert needs both resType and widType, otherwise it is skipped. devID
	 * falls back to "1" in both paths.
	 */
	private void updateNFAWidgetInfo(String wID,String resType,String devID,String widType,String inOut,String collID ,int entity) throws Exception
	{
		LinkedList whereCri = new LinkedList();
		whereCri.add(Long.parseLong(wID));
		if(DBQueryUtil.getInstance().executeQueryForSingleValue("select DEVICE_ID from NFAWidgetInfo where ASSOCIATIONID=?",whereCri) == null)
		{
			// saveEdit always passes a non-null resType, so in practice a missing widgetType
			// parameter is what skips the insert.
			if(resType == null || widType == null) return;
			Row row = new Row("NFAWidgetInfo");
			row.set("ASSOCIATIONID",Long.valueOf(wID));
			row.set("RESOURCE_TYPE",resType != null ? resType : "Device");
			row.set("DEVICE_ID",devID != null ? devID : "1");
			row.set("WIDGET_TYPE", widType);
			row.set("IN_OUT", inOut);
			row.set("COLLECTOR_ID",collID);
			row.set("ENTITY", entity);
			DataObject dobj = NetFlowPersistenceRemote.getPersistence().constructDataObject();
            dobj.addRow(row);
            NetFlowPersistenceRemote.getPersistence().add(dobj);
		}
		else
		{
			// The update path rewrites every column. The one exception is WIDGET_TYPE, which keeps
			// its stored value when widType is null.
			UpdateQueryImpl uq = new UpdateQueryImpl("NFAWidgetInfo");
			Criteria crit  = new Criteria(new Column("NFAWidgetInfo","ASSOCIATIONID"), Long.valueOf(wID), 0);
			uq.setCriteria(crit);
			uq.setUpdateColumn("RESOURCE_TYPE", resType);
			uq.setUpdateColumn("DEVICE_ID",devID != null ? devID : "1");
			if(widType != null) uq.setUpdateColumn("WIDGET_TYPE", widType);
			uq.setUpdateColumn("ENTITY", entity);
			uq.setUpdateColumn("IN_OUT", inOut);
			uq.setUpdateColumn("COLLECTOR_ID", collID);
			DataAccess.update(uq);
		}
	}
	/**
	 * Reads one association's NFAWidgetInfo row joined to its AddnlReportParams rows. Returns null
	 * if the query throws.
	 */
	private DataObject getNFAWidgetDO(long assoID)
	{
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("NFAWidgetInfo"));
			sq.addSelectColumn(new Column("NFAWidgetInfo","*"));
			sq.addSelectColumn(new Column("AddnlReportParams","*"));
			// The left join on ASSOCIATIONID = ID still returns the NFAWidgetInfo row when no
			// additional parameters exist.
			sq.addJoin(new Join("NFAWidgetInfo","AddnlReportParams",new String[] {"ASSOCIATIONID"},new String[] {"ID"},Join.LEFT_JOIN));
			sq.setCriteria(new Criteria(new Column("NFAWidgetInfo","ASSOCIATIONID"),Long.valueOf(assoID),0));
			return DataAccess.get(sq);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Returns the NAME column of the WidgetAssociation row with this ID. It returns null when
	 * there is no row or the query fails.
	 */
	private String getWidgetName(Long assoID)
	{
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
			sq.addSelectColumn(new Column("WidgetAssociation","*"));
			sq.setCriteria(new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"), assoID, 0));
			DataObject dObj = DataAccess.get(sq);
			if(dObj.isEmpty())
				return null;
			Row row = dObj.getRow("WidgetAssociation");
			return (String)row.get("NAME");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	private String getTimeFrame(String tFrame)
	{
		// Maps the frame names onto the handler's names, ignoring case: "LastHour" or "Hourly"
		// gives "Hourly", "Last6Hour" or "6hour" gives "6hour", and "Last24Hour" or "Daily" gives
		// "Daily". "today" gives "today" and "30minute" gives "30Minute". Any other name, e.g.
		// "Weekly", gives "Yesterday".
		return "LastHour".equalsIgnoreCase(tFrame) || "Hourly".equalsIgnoreCase(tFrame) ? "Hourly" : "Last6Hour".equalsIgnoreCase(tFrame)|| "6hour".equalsIgnoreCase(tFrame) ? "6hour" : "Last24Hour".equalsIgnoreCase(tFrame) || "Daily".equalsIgnoreCase(tFrame) ? "Daily" : tFrame.equalsIgnoreCase("today") ? "today" : tFrame.equalsIgnoreCase("30minute") ? "30Minute" : "Yesterday";
	}
}
