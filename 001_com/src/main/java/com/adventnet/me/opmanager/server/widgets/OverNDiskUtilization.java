/*
 * Supplies the disk-space report with a filter built from a per-widget threshold, and lets a user
 * view and change that threshold. getThresholdValue reads the WidgetThresholdDetails row whose ID
 * equals the report ID and turns it into a where-clause fragment on val. showEdit fills the edit
 * form from the same row, and saveEdit writes the form back to it. When no row exists, both
 * getThresholdValue and showEdit fall back to "greater than 80", so an unsaved widget shows the
 * same threshold it filters by.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.DiskSpaceUtilization;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OverNDiskUtilization extends DiskSpaceUtilization {

    @Override
    protected String getThresholdValue(ReportParams params) {

		String query = "";
		Statement ps = null;
		ResultSet rs = null;        
		try {
			ps = ConnectionPool.getInstance().getConnection().createStatement();
			query = "select THRESHOLDTYPE,THRESHOLDVALUE from WidgetThresholdDetails where ID="+params.reportID;
			rs = ps.executeQuery(query);
			if(rs.next())
			{
				if(rs.getInt(1)  ==1)
				{
					return " where val>"+rs.getFloat(2);
				}
				else
				{
					return " where val<"+rs.getFloat(2);
				}
			}             
			return " where val>80";
		}
		catch(SQLException sqle)
		{
			sqle.printStackTrace();
		}
    
		return " where val>80";

    }

	@Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
    {
        try{        
            WidgetUtil.setValuesInRequest(widgetAssocID, request);
            
            request.setAttribute("threshTypeDisp", WidgetUtil.threshTypeDisp);
            request.setAttribute("threshTypeVal", WidgetUtil.threshTypeVal);

            SelectQuery sq = new SelectQueryImpl(new Table("WidgetThresholdDetails"));
            sq.addSelectColumn(new Column("WidgetThresholdDetails", "*"));
            sq.setCriteria(new Criteria(new Column("WidgetThresholdDetails","ID"), widgetAssocID, 0));
            
            DataObject widgetThreshDO = DataAccess.get(sq);
            Row widgetThreshRow = widgetThreshDO.getRow("WidgetThresholdDetails");
            if(widgetThreshRow != null) {
                request.setAttribute("threshType", widgetThreshRow.get("THRESHOLDTYPE").toString());
                request.setAttribute("thresh", widgetThreshRow.get("THRESHOLDVALUE").toString());
            }
            else {
                request.setAttribute("threshType", "1");
                request.setAttribute("thresh", "80");
            }

            request.setAttribute("unit", "%");
            return "editOverNDiskUtil";
        }
        catch(DataAccessException e)
        {
            throw new WidgetException(e);
        }
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
    {
        try{
            SelectQuery sq = WidgetUtil.getWidgetSQ(widgetAssocID);
            sq.addSelectColumn(new Column("WidgetThresholdDetails", "*"));
            sq.addJoin(new Join("WidgetAssociation", "WidgetThresholdDetails", new String[]{"ASSOCIATIONID"}, new String[]{"ID"}, 1));
            
            DataObject toUpdate = DataAccess.get(sq);            

            WidgetUtil.setValuesinDO(toUpdate, request);

            // Looks the threshold row up through the association row, so only a row joined to this
            // widget is changed; null means a new row is added below.
            Row widThreshDetRow = toUpdate.getRow("WidgetThresholdDetails", toUpdate.getRow("WidgetAssociation"));
            if(widThreshDetRow != null){ 
                widThreshDetRow.set("THRESHOLDTYPE",Integer.valueOf(request.getParameter("threshType")));
                widThreshDetRow.set("THRESHOLDVALUE",Float.valueOf(request.getParameter("thresh")));
                toUpdate.updateRow(widThreshDetRow);
            }
            else {
                widThreshDetRow = new Row("WidgetThresholdDetails");
                widThreshDetRow.set("ID",Long.valueOf(request.getParameter("widgetID")));                
                widThreshDetRow.set("THRESHOLDTYPE",Integer.valueOf(request.getParameter("threshType")));
                widThreshDetRow.set("THRESHOLDVALUE",Float.valueOf(request.getParameter("thresh")));
                toUpdate.addRow(widThreshDetRow);
            }

            DataAccess.update(toUpdate);
            
        }catch(DataAccessException e){
            throw new WidgetException(e);
        }
    }


    
}
