/*
 * Shows a heat map for a single rack and stores which rack in an AddnlReportParams row under the
 * key "rackName". generateWidget takes the rack name from the request's additional parameters
 * rather than reading the stored row. showEdit reads the stored name and the list of all racks for
 * the edit page, and saveEdit inserts or updates that row, then persists the whole widget data
 * object. Both edit methods load that object through WidgetUtil.getWidgetSQ.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.datacenter.DataCenterFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RackHeatMapWidget extends DefaultWidgetDataSource {

    WidgetResponse response = new WidgetResponse();

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {

        // When the standard-edition flag is set, the shared response goes back without data or a
        // forward target.
        if (NmsUtil.isOPMStandardEdition) {
            return response;
        }

        Map addnlParams = params.addnlParams;
        if (addnlParams != null) {
            // A map without a "rackName" entry passes null to the rack handler.
            String rackName = (String) addnlParams.get("rackName");
            Properties rackProps = DataCenterFactory.getRackHandler().getRackDetails(rackName);
            // Without an additional-parameter map, reportData is left as it was on the shared
            // response from any earlier call.
            response.reportData = rackProps;
        }
        response.forward = "RackHeatmapView";
        return response;
    }

    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try{
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            // This fills the edit response with the saved rack name and every rack, so the page
            // can preselect the current choice.
            setAddnlParamsInRequest(widgetDO, widgetResponse);
        }
        catch (DataAccessException e) {
            throw new WidgetException(e);
        }
        widgetResponse.setPage("RackHeatmapView");
        return widgetResponse;
    }
   

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        DataObject toUpdate;
        try {
            toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setValuesInDO(toUpdate, request);
            DataAccess.update(toUpdate);
        } catch (DataAccessException ex) {
            ex.printStackTrace();
            throw new WidgetException(ex);
        }
    }

    /* private stuff */
    private void setAddnlParamsInRequest(DataObject widgetDO, EditWidgetResponse widgetResponse) throws DataAccessException {
        // Only rows keyed "rackName" are considered, and only the first one found is used.
        Iterator nameItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "rackName", 0));
        String entityName = null;
        if (nameItr.hasNext()) {
            Row entityRow = (Row) nameItr.next();
            entityName = (String) entityRow.get("VALUECOLUMN").toString();
        }
        // The rack name is null when no row has been saved yet.
        widgetResponse.setResponse("rackName", entityName);
        widgetResponse.setResponse("AllRacks", DataCenterFactory.getRackHandler().getAllRacks());
    }

    private void setValuesInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        String entityName = (String) request.getParameter("rackName");
        // A missing or non-numeric widgetID parameter throws here, before the data object is
        // touched.
        Long widgetID = Long.parseLong(request.getParameter("widgetID").toString());
        Iterator nameItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "rackName", 0));
        Row nameRow = null;
        // A request without rackName leaves the object unchanged, so the later update in saveEdit
        // writes nothing new.
        if (entityName != null) {
            if (nameItr.hasNext()) {
                nameRow = (Row) nameItr.next();
                // Setting KEYCOLUMN again on a matched row leaves its key as it already was,
                // because the row was found by that key.
                nameRow.set("KEYCOLUMN", "rackName");
                nameRow.set("VALUECOLUMN", entityName);
                widgetDO.updateRow(nameRow);
            } else {
                nameRow = new Row("AddnlReportParams");
                nameRow.set("KEYCOLUMN", "rackName");
                nameRow.set("VALUECOLUMN", entityName);
                // The new row's ID is taken from the widgetID request parameter.
                nameRow.set("ID", widgetID);
                widgetDO.addRow(nameRow);
            }
        }
    }

}
