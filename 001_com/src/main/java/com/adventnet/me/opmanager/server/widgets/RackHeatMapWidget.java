/*
 * Serves a rack heat map widget whose rack is stored as an AddnlReportParams row with KEYCOLUMN
 * "rackName". generateWidget reads the rack name from params.addnlParams and returns that rack's
 * properties with forward target RackHeatmapView. showEdit puts the saved rack name and the list
 * of all racks on the request. saveEdit loads the widget data through WidgetUtil.getWidgetSQ,
 * inserts or updates the rackName row and writes it back.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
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

public class RackHeatMapWidget extends DefaultWidgetDataSource{
	/**
	 * A field, so one instance returns the same response object on every call.
	 */
	WidgetResponse response = new WidgetResponse();

	@Override
	public WidgetResponse generateWidget(WidgetParams params)
			throws DataNotFoundException {

		// In the standard edition the response goes back with no report data or forward target set
		// by this call.
		if(NmsUtil.isOPMStandardEdition){
			return response;
		}
		Map addnlParams=params.addnlParams;
		// With no additional params, reportData is left as it was and only the forward target is
		// set; a missing rackName key still reaches the lookup as null.
		if(addnlParams != null){
		String rackName =	(String)addnlParams.get("rackName");
		Properties rackProps = DataCenterFactory.getRackHandler().getRackDetails(rackName);
			response.reportData=rackProps;
		}
		response.forward = "RackHeatmapView";
		return response;
	}

	/**
     * For editing rackName widget
     */
    @Override
	public String showEdit(Long widgetAssociationID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssociationID));
            setAddnlParamsInRequest(widgetDO, request);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
        return "RackHeatmapView";
    }

    /**
     * For saving EditWindow of rackName widget
     */
    @Override
	public void saveEdit(Long widgetAssociationID,HttpServletRequest request, HttpServletResponse response) throws WidgetException {
            try {
                SelectQuery sq = WidgetUtil.getWidgetSQ(widgetAssociationID);
                DataObject toUpdate = DataAccess.get(sq);
                setValuesInDO(toUpdate,request);
                DataAccess.update(toUpdate);

            } catch (DataAccessException ex) {
                ex.printStackTrace();
                throw new WidgetException(ex);
            }

    }
    
    
    private void setAddnlParamsInRequest(DataObject widgetDO,HttpServletRequest request) throws DataAccessException{
      
        // Only the first row keyed rackName is read; if there is none, the request attribute
        // rackName is null.
        Iterator ItrNameCol = widgetDO.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"rackName",QueryConstants.EQUAL));
        String rackName = null;
       
        if(ItrNameCol.hasNext()){
            Row rackRow = (Row)ItrNameCol.next();
            rackName=rackRow.get("VALUECOLUMN").toString();
        }
        request.setAttribute("rackName",rackName);    
        request.setAttribute("AllRacks",DataCenterFactory.getRackHandler().getAllRacks());
   
    }
    
    private void setValuesInDO(DataObject widgetDO , HttpServletRequest request) throws DataAccessException{
        
        String rackName = request.getParameter("rackName");

        // The association ID for a new row comes from the widgetID request parameter, not from the
        // ID passed to saveEdit; an absent or non-numeric parameter throws here, before any row
        // changes.
        Long widgetAssociationID = Long.parseLong(request.getParameter("widgetID").toString());
            Iterator ItrNameCol = widgetDO.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"rackName",QueryConstants.EQUAL));
            // A missing rackName parameter leaves the data unchanged, and saveEdit still writes it
            // back.
            if(rackName != null){
                if(ItrNameCol.hasNext())
                {
                    Row nameRow = (Row)ItrNameCol.next();
                    nameRow.set("KEYCOLUMN","rackName") ;
                    nameRow.set("VALUECOLUMN",rackName);
                    widgetDO.updateRow(nameRow);
                }
                else{

                    // First save: the new row is tied to the association through its ID column.
                    Row nameRow =new Row("AddnlReportParams");
                    nameRow.set("KEYCOLUMN","rackName");
                    nameRow.set("VALUECOLUMN",rackName);
                    nameRow.set("ID",widgetAssociationID);
                    widgetDO.addRow(nameRow);
                }
            }


    }
}
