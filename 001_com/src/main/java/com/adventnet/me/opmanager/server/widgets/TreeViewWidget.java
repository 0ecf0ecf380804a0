/*
 * Serves a dashboard widget that shows a device tree grouped by a chosen field, and stores that
 * grouping for each widget. generateWidget reads the groupBy choice from the widget's extra
 * parameters, fetches the tree through APIDBUtil, and puts it both on the request and in the
 * returned WidgetResponse. saveEdit writes the value posted from the edit form into
 * AddnlReportParams under the widget's ID. showEdit only loads stored values into the request and
 * names the TreeView page.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TreeViewWidget extends DefaultWidgetDataSource {

	/**
	 * One response object is kept per widget instance and refilled on every generateWidget call,
	 * so its fields hold the data of the last call.
	 */
	WidgetResponse response = new WidgetResponse();

	@Override
	public WidgetResponse generateWidget(WidgetParams params)
			throws DataNotFoundException {
		String groupBy = new String();
		try {
			Map groupByMap = params.addnlParams;
			// With no extra parameters, or no groupBy key, the tree is grouped by vendor; a key
			// that is present but holds null passes null on.
			if (groupByMap != null && groupByMap.containsKey("groupBy")) {
				groupBy = (String) groupByMap.get("groupBy");
			} else {
				groupBy = "vendor";
			}
			try {
				List deviceTree = APIDBUtil.getInstance().getDeviceTree(
						groupBy, new HashMap<Integer, List<String>>());

				// The tree goes into the request for page rendering and into reportData for
				// callers, and additionalRespData echoes the grouping that was used.
				params.request.setAttribute("deviceTree", deviceTree);
				response.reportData = deviceTree;
				response.additionalRespData = new HashMap();
				response.additionalRespData.put("groupBy", groupBy);
			}

			catch (Exception e) {
				e.printStackTrace();
				throw new DataNotFoundException(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;

	}

	public String showEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response) throws WidgetException {

		try {
			WidgetUtil.setValuesInRequest(widgetAssocID, request);
			return "TreeView";
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}

	}

	public void saveEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response) throws WidgetException {
		try {
			SelectQuery sqi = new SelectQueryImpl(new Table("AddnlReportParams"));
			sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
			Criteria criteria = new Criteria(new Column("AddnlReportParams",
					"ID"), widgetAssocID, QueryConstants.EQUAL);
			sqi.setCriteria(criteria);

			DataObject widgetDO = DataAccess.get(sqi);

			Row widgetAssocRow = widgetDO.getRow("AddnlReportParams");

			// A row already stored for this widget ID is updated in place rather than added again;
			// the update criteria match on ID alone, not on KEYCOLUMN.
			if (widgetAssocRow != null) {
				UpdateQuery upd = new UpdateQueryImpl("AddnlReportParams");
				upd.setCriteria(criteria);
				upd.setUpdateColumn("VALUECOLUMN", request
						.getParameter("groupBy"));
				DataAccess.update(upd);
			} else {
				// On the first save for this widget, insert a row keyed groupBy that holds the
				// submitted value.
				DataObject addnlParamDO = new WritableDataObject();
				Row addnlReportParamsRow = new Row("AddnlReportParams");

				addnlReportParamsRow.set("ID", widgetAssocID);
				addnlReportParamsRow.set("KEYCOLUMN", "groupBy");
				addnlReportParamsRow.set("VALUECOLUMN", request
						.getParameter("groupBy"));
				addnlParamDO.addRow(addnlReportParamsRow);
				DataAccess.add(addnlParamDO);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new WidgetException(e);
		}

	}
}
