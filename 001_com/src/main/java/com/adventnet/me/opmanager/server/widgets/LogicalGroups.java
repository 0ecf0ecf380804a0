/*
 * Produces the widget that lists logical groups with their availability, and the edit form that
 * picks the time period and the groups. generateWidget takes group properties from
 * LogicalGroupUtil. Except when the server role is 1, it adds each group's availability over the
 * widget's time window and puts groups with availability first. showEdit and saveEdit both work on
 * the whole widget data object loaded through WidgetUtil.getWidgetSQ, and they touch time period
 * rows only when the Widget row is time based. The device and interface subclasses override
 * generateWidget, showEdit and saveEdit.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogicalGroups extends DefaultWidgetDataSource {
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		try {

			// The time window is built first because the availability lookup below needs it.
			TimeObject timeObj = AvailRepGenerator.getInstance().constructTimeQuery(params);
			HashMap<String, Properties> groupsMap = LogicalGroupUtil.getInstance().getLogicalGroupsAvail(params, false);
			List groups = null;
			// With server role 1, groups are returned in the map's value order and get no
			// availability property.
			if(NmsUtil.getServerRole() == 1){
				groups = new ArrayList(groupsMap.values());
			}else{
				LinkedHashMap<String,Float> availability = LogicalGroupUtil.getInstance().getAvailabilityForGroups(timeObj, params);

				// Groups with availability data come first, the rest follow
				LinkedHashMap<String, Properties> availabilityGroupsMap = new LinkedHashMap<String, Properties>();
				// The loop follows availability's insertion order, so groups appear in that order.
				// Each matched group is removed from groupsMap, so putAll below appends only the
				// groups without availability. Keys with no matching group are skipped.
				for(String key : availability.keySet()){
					Properties prop = groupsMap.get(key);
					if(prop != null){
						// Because key comes from availability's own keys, this stores the group's
						// value as text, so 99.5 becomes "99.5".
						prop.setProperty("availability",  (availability!=null && !availability.isEmpty() && availability.containsKey(key) ? String.valueOf(availability.get(key)):"NA"));
						availabilityGroupsMap.put(key, prop);
						groupsMap.remove(key);
					}
				}
				availabilityGroupsMap.putAll(groupsMap);
				groups = new ArrayList(availabilityGroupsMap.values());
			}

			params.request.setAttribute("devList", groups);

			response.reportData = groups;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataNotFoundException(e);
		}
		response.forward = "LogicalGroup";
		return response;
	}
	
	@Override
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			Row widgetRow = widgetDO.getRow("Widget");
			Row tempRow =null;
			// Only time-based widgets get the time choices. When no default period row exists, the
			// form preselects "twfourhours".
			if((Boolean)widgetRow.get("TIMEBASED")){
				request.setAttribute("timeLists", ReportUtil.timeList);
				request.setAttribute("timeListValues", ReportUtil.timeListValue);
				tempRow = widgetDO.getRow("ReportDefaultTimePeriod");
				if(tempRow!=null){
					request.setAttribute("time", tempRow.get("TIMEPERIOD").toString());
				}
				else{
					request.setAttribute("time", "twfourhours");
				}
			}
			String selectedlogicalGroups="";
			Row r;
			// Only logical group rows linked to this widget's association row are read. Their IDs
			// are joined with commas, so 3 and 8 give "3,8", and no rows give an empty string.
			Iterator itr = widgetDO.getRows("ReportDefaultLogicalGroup", widgetDO.getRow("WidgetAssociation"));
			List<String> list =new ArrayList<String>();
			while(itr.hasNext()){
				r=(Row)itr.next();
				list.add(r.get("LOGICALGROUPID").toString());
			}
			if(!list.isEmpty()){
				selectedlogicalGroups = String.join(",",list);
			}
			request.setAttribute("selectedLogicalGroups", selectedlogicalGroups);
			HashMap allLogicalGroups = new HashMap();
			// Every logical group is offered as a choice, keyed by MOID with its display name as
			// the label.
			DataObject allGrpsDObj = LogicalGroupUtil.getInstance().getGroupDO("", true);
			if(allGrpsDObj != null && !allGrpsDObj.isEmpty()){
				Iterator groupRow = allGrpsDObj.getRows("ManagedObject");
				while(groupRow.hasNext()){
					r =(Row) groupRow.next();
					allLogicalGroups.put(r.get("MOID"), String.valueOf(r.get("DISPLAYNAME")));
				}
			}
			request.setAttribute("allLogicalGroups", allLogicalGroups);
			return "editGroups";
		} catch (DataAccessException e) {
			throw  new WidgetException(e);
		}		
	}
	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			Row widgetRow = widgetDO.getRow("Widget");
			Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");

			if((Boolean)widgetRow.get("TIMEBASED")){
				// An existing time period row is updated in place; otherwise a new row is created,
				// taking its REPORTID from the widgetID request parameter.
				Row repDefTimeRow = widgetDO.getRow("ReportDefaultTimePeriod",widgetAssocRow);
				if(repDefTimeRow!=null){
					repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
					widgetDO.updateRow(repDefTimeRow);
				}
				else{
					repDefTimeRow = new Row("ReportDefaultTimePeriod");
					repDefTimeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
					repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
					widgetDO.addRow(repDefTimeRow);
				}
			}

			// Group changes are applied to the same data object, so the single update below writes
			// the time period and the groups together.
			WidgetUtil.setAllLogicalGroupInDO(widgetDO, request);

			DataAccess.update(widgetDO);
		} catch (DataAccessException e) {
			throw  new WidgetException(e);
		}		
	}

}
