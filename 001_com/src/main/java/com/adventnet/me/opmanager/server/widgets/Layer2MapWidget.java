/*
 * Supplies the data for a dashboard widget that shows one discovered Layer 2 map, and the edit
 * form that picks which map it shows. generateWidget reads the map name from the widget's
 * additional parameters and returns that map's discovered mapping. If nothing is found or anything
 * fails, it returns a sample image instead. showEdit and saveEdit share one AddnlReportParams row
 * keyed by the widget association ID, whose VALUECOLUMN holds the chosen map name.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.layer2.Layer2DBHandler;
import com.calvodex.opmanager.server.layer2.Layer2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Layer2MapWidget extends DefaultWidgetDataSource {

	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();

		// On the standard edition the response is returned empty, with no report data and no
		// forward target.
		if(NmsUtil.isOPMStandardEdition){
			return response;
		}

		try {
			// A missing mapName parameter throws here, and the catch below then answers with the
			// sample image.
			String mapName = params.addnlParams.get("mapName").toString();

			response.reportData = Layer2Util.getInstance().getDiscoveredLayer2Mapping(mapName);

			response.additionalRespData = new HashMap();
			response.additionalRespData.put("mapName", mapName);
			response.additionalRespData.put("type", "Layer2");
			
			// A null mapping means nothing is known for this map, so the placeholder image map is
			// used while mapName and type stay in the extra data.
			if(response.reportData==null){
				Map retMap = new HashMap();
				retMap.put("image", "/apiclient/fluidicv2/img/layer2_sample.jpg");
				response.reportData = retMap;
			}

		} catch (Exception e) {
			// Any failure gets the same placeholder image, and the extra data keeps whatever was
			// put in before the failure.
			Map retMap = new HashMap();
			retMap.put("image", "/apiclient/fluidicv2/img/layer2_sample.jpg");
			response.reportData = retMap;
			e.printStackTrace();
		}		       

		response.forward = "Layer2Map";
		return response;
	}

	@Override
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {

			// The "None" entry is added first, so it always leads the list ahead of the saved
			// Layer 2 configurations.
			List<Map> layer2MapsList = new ArrayList();
			Map noneMap = new HashMap();
			noneMap.put("mapName", NmsUtil.GetString("webclient.admin.devices.None"));
			layer2MapsList.add(noneMap);
			layer2MapsList.addAll(Layer2DBHandler.getInstance().getAllLayer2Configuration());

			request.setAttribute("layer2MapsList", layer2MapsList);
			
			DataObject layer2MapDO = DataAccess.get("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "ID"), widgetAssocID,0));

			if(!layer2MapDO.isEmpty()){
				request.setAttribute("layer2MapSelected", layer2MapDO.getFirstValue("AddnlReportParams", "VALUECOLUMN"));

			}
			return "editWidget";
		} catch (Exception e) {
			throw new WidgetException(e);
		}
	}

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {

		try {
			DataObject layer2MapDO = DataAccess.get("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "ID"), widgetAssocID,0));
			Row addnlReportParamsRow = null;
			// The first save for this widget creates the row with the fixed key mapName. Later
			// saves only replace the value in the first matching row.
			if(layer2MapDO.isEmpty()){
				addnlReportParamsRow = new Row("AddnlReportParams");
				addnlReportParamsRow.set("ID", widgetAssocID);
				addnlReportParamsRow.set("KEYCOLUMN", "mapName");
				addnlReportParamsRow.set("VALUECOLUMN", request.getParameter("layer2MapSelected"));
				layer2MapDO.addRow(addnlReportParamsRow);
			}else{
				addnlReportParamsRow = layer2MapDO.getFirstRow("AddnlReportParams");
				addnlReportParamsRow.set("VALUECOLUMN", request.getParameter("layer2MapSelected"));
				layer2MapDO.updateRow(addnlReportParamsRow);
			}

			DataAccess.update(layer2MapDO);
		} catch (Exception e) {
			throw new WidgetException(e);
		}		
	}
}
