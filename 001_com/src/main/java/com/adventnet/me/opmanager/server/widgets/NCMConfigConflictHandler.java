/*
 * Supplies an NCM configuration-conflict pie-chart widget whose mode is picked by the status
 * additional parameter. generateWidget stores that value in the statusKey field, which getData and
 * getJsonDataWidgetv2 then read, so they depend on it being set first in the same call. The field
 * belongs to the handler instance and keeps its last value when a later request gives no status.
 * getData fetches either startup-versus-running or baseline-versus-running counts. For API version
 * v2, getJsonDataWidgetv2 turns the first three counts into labelled chart rows. showEdit and
 * saveEdit store the time range plus a type row in AddnlReportParams.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class NCMConfigConflictHandler extends DefaultWidgetDataSource {

	protected String widgetForward = "NCMWidget";
	protected String statusKey = "";
	
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		// statusKey is overwritten only when a status is supplied. Otherwise the earlier value,
		// initially empty, remains and selects the baseline labels and baseRunningconfCount.
		if(params.addnlParams!= null && params.addnlParams.get("status")!=null){
			statusKey = params.addnlParams.get("status").toString();
		}
		// On a collector server, a request not marked reqFrm=cServ gets the cached response for
		// reportID when one exists. A freshly built response is not cached here.
		if (NFAEEUtil.getInstance().isCollectorServer() && !"cServ".equalsIgnoreCase(params.request.getParameter("reqFrm"))) {
			OpmanagerReportCache reportCache = OpmanagerReportCache
					.getInstance();
			WidgetResponse cachedRep = (WidgetResponse) reportCache
					.getObject(params.reportID);
			if (cachedRep != null) {
				OpManagerLogger.printLog(1,
						"[MonitorsNodeReport]::" + params.reportID
								+ "::cache response is "
								+ cachedRep.reportData);
				return cachedRep;
			}
		}
		WidgetResponse toRet = new WidgetResponse();
		HashMap addnlParams = new HashMap();

		addnlParams.put("graphType", "PieChart");
		addnlParams.put("Percentage", "false");
		addnlParams.put("Label", "Number of Devices");

		addnlParams.put("pieType", "doubleSideBoundBox");
		// The three colors are in the same order as the rows getJsonDataWidgetv2 builds: conflict,
		// in sync, not backed up.
		JSONArray colorJson = new JSONArray(); // Color -> Status Mapping
		colorJson.put("#FA5B5A");
		colorJson.put("#46BB7D");
		colorJson.put("#FAAD5A");
		addnlParams.put("Color", colorJson);

		toRet.additionalRespData = addnlParams;
		
		String fludicVersion = params.apiVersion;
		
		// Only v2 callers get the JSON rows; other versions receive the raw list from getData. In
		// v2 a conversion failure is only logged, which leaves reportData at the new response's
		// default.
		if(fludicVersion != null && fludicVersion.equalsIgnoreCase("v2")){
			List tlist = getData(params, toRet);
			try {
				toRet.reportData = getJsonDataWidgetv2(tlist);
			} catch (Exception e) {
				OpManagerLogger.printLog(1, "NCMConfigConflictHandler Count Exception:::"+e );
			}
		} else {
			toRet.reportData = getData(params,toRet);
		}
		toRet.forward = widgetForward;
		return toRet;	
	}

	/**
	 * Expects at least three HashMaps in data, each holding a Long under value, and reads them at
	 * indexes 0, 1 and 2. Each map is emptied with clear() after its count is read, so the
	 * caller's maps hold nothing afterwards. Each output row is [label, count, color, tag]; for
	 * example, counts 4, 10 and 2 give three rows carrying 4, 10 and 2 in that order.
	 */
	public JSONArray getJsonDataWidgetv2(List data) throws Exception{
		
		
			String keys[] = new String[] { "widget.ncm.baselineRunning.conflict", "widget.ncm.baselineRunning.withoutconflict"};
			// The startup mode swaps only the first two labels; the third, not-backed-up label is
			// the same in both modes.
			if(statusKey!=null && statusKey.equals("widget.conflict.startuprunning")){
				keys = new String[] { "jsp.commonstr.DevicesWithStartup", "jsp.commonstr.DevicesWithoutStartup"};
			}
			JSONArray widgetJson = new JSONArray();
			
			JSONArray resultJSON = new JSONArray();
			HashMap dataMap = (HashMap) data.get(0);
			long conflict = (Long) dataMap.get("value");
			dataMap.clear();
			dataMap = (HashMap) data.get(1);		
					
			long noConflict = (Long) dataMap.get("value");
			dataMap.clear();
			dataMap = (HashMap) data.get(2);
			long noBackup = (Long) dataMap.get("value");
			dataMap.clear();

			resultJSON.put(I18N.getMsg(keys[0], new Object[0]));
			resultJSON.put(conflict);
			resultJSON.put("#FA5B5A");		
			resultJSON.put("Conflict");
			widgetJson.put(resultJSON);
			dataMap.clear();

			resultJSON = new JSONArray();
			dataMap = (HashMap) data.get(1);

			resultJSON.put(I18N.getMsg(keys[1], new Object[0]));
			resultJSON.put(noConflict);
			resultJSON.put("#46BB7D");
			resultJSON.put("Sync");
			widgetJson.put(resultJSON);
			dataMap.clear();

			resultJSON = new JSONArray();
			dataMap = (HashMap) data.get(2);

			resultJSON.put(I18N.getMsg("ncm.Util.GraphUtil.Not_Backed_Up", new Object[0]));
			resultJSON.put(noBackup);
			resultJSON.put("#FAAD5A");
			resultJSON.put("NotAvailable");
			widgetJson.put(resultJSON);
			return widgetJson;

		
	}
	
	private List getData(ReportParams params, ReportResponse resp) throws DataNotFoundException {
		List data = new ArrayList();

		long customerId = 0;
		try {
	
			String apiKey = params.request.getParameter("apiKey");
			Long loginID = null;
			if (apiKey != null && !"EmbedView".equalsIgnoreCase(apiKey)) {
				loginID = Long.valueOf((String)APIUtil.getInstance().getUserDetailsForKey(apiKey).get("LOGIN_ID"));
			}
			// customerId stays 0 unless this is a valid NCM installation with server role 1 and
			// the request carries a customer ID. For example, customer ID 7 is passed as 7L.
			if (NCMEEUtil.getInstance().isValidInstallation()
					&& NmsUtil.getServerRole() == 1) {
				String custId = params.customerId!=null ? params.customerId.toString() : null;
				if (custId != null) {
					customerId = Long.valueOf(custId);
				}
			}
			
			// This uses the same statusKey test as the label choice in getJsonDataWidgetv2, which
			// keeps the labels paired with the matching counts.
			if(statusKey!=null && statusKey.equals("widget.conflict.startuprunning")){
				data = RESTApiQueryUtil.getInstance().conflictCountDetailsforOPM(loginID,customerId );
			}else{
				data = RESTApiQueryUtil.getInstance().baseRunningconfCount(loginID,Long.valueOf(customerId));
				// Drops the baseline list's entry at index 3, leaving the entries the v2
				// conversion reads at indexes 0 to 2.
				data.remove(3);
			}
			
		} catch(Exception e) {
			// Any failure, including a bad API key or customer ID, becomes DataNotFoundException,
			// with the cause only logged.
			OpManagerLogger.printLog(1,"NCM Device Summary Exception:::"+e);
			throw new DataNotFoundException();
		}
		return data;		
	}

	/**
	 * Besides the time range, this exposes the saved type as the selectedType attribute so the
	 * edit view can show it.
	 */
	public String showEdit(Long widgetAssocID, HttpServletRequest request,HttpServletResponse response) throws WidgetException {
		try {
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInRequest(widgetDO, request);
			setTypeInRequest(widgetDO, request);
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
		return "editRange";
	}

	public void saveEdit(Long widgetAssocID, HttpServletRequest request,HttpServletResponse response) throws WidgetException {
		try {
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInDO(toUpdate, request);
			// The type goes into the same DataObject before the single DataAccess.update, so the
			// range and the type are saved together.
			setTypeInDO(toUpdate, request);
			DataAccess.update(toUpdate);
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}
	
	/**
	 * Takes the first AddnlReportParams row whose KEYCOLUMN matches type; when there is no such
	 * row, no attribute is set.
	 */
	private void setTypeInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "type", 0));
		if (typeItr.hasNext()) {
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("selectedType", typeValRow.get("VALUECOLUMN").toString());
		}
	}
	
	/**
	 * Upserts the type row from the status parameter. An empty or missing status leaves the stored
	 * type unchanged, and an existing row gets the new value. Otherwise a new row is added whose
	 * ID is parsed from the widgetID parameter, so a missing or non-numeric widgetID throws
	 * NumberFormatException.
	 */
	private void setTypeInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		String type = request.getParameter("status");
		if (type != null && !"".equals(type)) {
			Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "type", 0));
			if (typeItr.hasNext()) {
				Row typeRow = (Row) typeItr.next();
				typeRow.set("VALUECOLUMN", type);
				widgetDo.updateRow(typeRow);
			} else {
				Row typeRow = new Row("AddnlReportParams");
				typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
				typeRow.set("KEYCOLUMN", "type");
				typeRow.set("VALUECOLUMN", type);
				widgetDo.addRow(typeRow);
			}
		}
	}

}
