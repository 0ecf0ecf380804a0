/*
 * Fills a real-time alarms widget on top of RecentAlarmWidget. For API v2, generateWidget takes
 * its data from getViewDataDetails; otherwise it uses getViewData and also sets request attributes
 * for the page. It then adds the category and a comma-joined list of the severities stored in
 * WidgetAlarmSeverity. showEdit turns the stored severities into per-severity request flags.
 * saveEdit saves the widget values, then saves the severities through updateSeverity.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RealtimeAlarmsWidget extends RecentAlarmWidget {

	/**
	 * Get Recent Alarm Data
	 * @param widgetParams
	 * @return tables @WidgetResponse
	 * @throws DataNotFoundException
	 */
	public WidgetResponse generateWidget(WidgetParams widgetParams) throws DataNotFoundException {	
		WidgetResponse response = new WidgetResponse();
		try {
			// The v2 path sets reportData only. The other path sets reportData and the page
			// attributes only when getViewData returns rows.
			if("v2".equals(widgetParams.apiVersion)){
				response.reportData = getViewDataDetails(widgetParams);
			}else{
			Vector resp  = getViewData(widgetParams);
			if(!resp.isEmpty()){
					response.reportData = resp;
					widgetParams.request.setAttribute("viewData", response.reportData);
				Vector headerVec =   null;
				headerVec =  getHeaderList();
					widgetParams.request.setAttribute("headerList", headerVec);
					widgetParams.request.setAttribute("Show", "true");
			}
			}
			response.additionalRespData = new HashMap();
			// A null category is reported as "All".
			if(widgetParams.category!=null){
				response.additionalRespData.put("category",widgetParams.category);
			}
			else{
				response.additionalRespData.put("category","All");
			}
			DataObject dObj  = getDataObject(widgetParams.reportID);
			Row AssociationRow = dObj.getRow("WidgetAssociation");
			Iterator it = dObj.getRows("WidgetAlarmSeverity",AssociationRow);
			// Severities are joined in the order the rows come back. For example, rows with 1 and
			// 3 give "1,3", and no rows give "1,2,3,4,5".
			if(it.hasNext()){
				String severity = null;
				while(it.hasNext()){
					Row severityRow = (Row)it.next();
					if(severity==null){
						severity = ""+severityRow.get("SEVERITY");
					}
					else{
						severity = severity + "," + severityRow.get("SEVERITY");
					}
				}	
				response.additionalRespData.put("severity",severity);
			}
			else{
				response.additionalRespData.put("severity","1,2,3,4,5");
			}
			response.additionalRespData.put("dialHide", true);
			
		}catch (Exception exp) {
			// Any failure is only printed. The response is still returned with type and forward
			// set, and additionalRespData may still be null if the failure came before it was
			// created.
			exp.printStackTrace();
		}
		widgetParams.request.setAttribute("type", type);
		response.forward = showPage;
		return response;
	}
	
	/**
	 * @param widgetID
	 * @param request
	 * @param response
	 * @return String Indicates the page to be forwarded
	 */
	public String showEdit(Long widgetID,HttpServletRequest request,HttpServletResponse response) throws WidgetException {
		request.setAttribute("show", "1");
		try{
			DataObject dObj  = getDataObject(widgetID);
			Row AssociationRow = dObj.getRow("WidgetAssociation");
			Iterator it = dObj.getRows("WidgetAlarmSeverity",AssociationRow);
			// No stored severity, or a value outside 1 to 5, sets the All flag. Values 1 to 5 set
			// Critical, Trouble, Attention, ServiceDown and Clear respectively.
			if (!it.hasNext()){
				request.setAttribute("All", "true");
			}
			while (it.hasNext()) {
				Row severityRow = (Row)it.next();
				// The cast expects the SEVERITY column to hold an Integer.
				int severity = (Integer)severityRow.get("SEVERITY");
				switch (severity) {
				case 1:
					request.setAttribute("Critical", "true");
							break;
				case 2:
					request.setAttribute("Trouble", "true");
							break;
				case 3:
					request.setAttribute("Attention", "true");
							break;
				case 4:
					request.setAttribute("ServiceDown", "true");
							break;
				case 5:
					request.setAttribute("Clear", "true");
							break;
				default:
					request.setAttribute("All", "true");
							break;
				}
			}
			request.setAttribute("opClear",opClear);
			request.setAttribute("type", type);
			WidgetUtil.setValuesInRequest(widgetID, request);
		}
		catch(DataAccessException e){
			throw new WidgetException(e);
		}
		return editPage;
	}
	
	/**
	 * @param widgetID
	 * @param request
	 * @param response
	 * @throws WidgetException
	 */
	public void saveEdit(Long widgetID,HttpServletRequest request,HttpServletResponse response) throws WidgetException {
		try {
			SelectQuery sqi  =  WidgetUtil.getWidgetSQ(widgetID);
			DataObject dObj = DataAccess.get(sqi);
			WidgetUtil.setValuesinDO(dObj, request);
			DataAccess.update(dObj);
			// Severities are updated only after the widget DataObject has been saved; if
			// DataAccess.update throws, updateSeverity is not called.
			updateSeverity(request,widgetID);
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}

}
