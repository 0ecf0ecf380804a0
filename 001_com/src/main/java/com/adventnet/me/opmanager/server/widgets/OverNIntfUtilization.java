/*
 * Supplies the interface-utilisation report with a filter on the average percentage AVGG, built
 * from a per-widget threshold, and lets a user view and change it. getThresholdValue reads the
 * WidgetThresholdDetails row whose ID is the report ID. showEdit fills the edit form from that
 * row, and saveEdit writes the form back and then drops the widget from the report cache.
 * DEFAULT_THRESHOLD, DEF_THRESH_TYPE and DEF_THRESH_VAL express one fallback, greater than 30
 * percent, as a query fragment and as form values.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.IntfUtilisation;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OverNIntfUtilization extends IntfUtilisation {
    
    protected String DEFAULT_THRESHOLD = " where AVGG>30";
    protected String DEF_THRESH_TYPE = "1";
    protected String DEF_THRESH_VAL = "30";
    protected String UNIT = "%";

    @Override
    protected String getThresholdValue(ReportParams params) {

		String query = "";
		PreparedStatement ps = null;
		ResultSet rs = null;        
		try {
			query = "select THRESHOLDTYPE,THRESHOLDVALUE from WidgetThresholdDetails where ID=?";
                        NmsUtil.relapi.getConnectionPool();
                        ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
                        ps.setLong(1, params.reportID);
                        rs = NmsUtil.relapi.executeQuery(ps);
			if(rs.next())
			{
				if(rs.getInt(1)  ==1)
				{
					return " where AVGG>"+rs.getFloat(2);
				}
				else
				{
					return " where AVGG<"+rs.getFloat(2);
				}
			}
		}
		catch(Exception sqle)
		{
			sqle.printStackTrace();
		}
		finally {
                    try{
                        if(rs != null){
                            rs.close();
                        }
                        if(ps != null){
                            ps.close();
                        }
                    }catch(Exception e){
                        
                    }
                }
    
		return DEFAULT_THRESHOLD;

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
                request.setAttribute("threshType", DEF_THRESH_TYPE);
                request.setAttribute("thresh", DEF_THRESH_VAL);
            }

            request.setAttribute("unit", UNIT);
            return "editOverNUtilColor";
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

            

            // Finds the threshold row through the widget's association row from the join above; a
            // widget without one yields null here, and a new row is added instead.
            Row widThreshDetRow = toUpdate.getRow("WidgetThresholdDetails", toUpdate.getRow("WidgetAssociation"));
            if(widThreshDetRow != null){ 
                widThreshDetRow.set("THRESHOLDTYPE", Integer.valueOf(request.getParameter("threshType")));
                widThreshDetRow.set("THRESHOLDVALUE", Float.valueOf(request.getParameter("thresh")));
                toUpdate.updateRow(widThreshDetRow);
            }
            else {
                widThreshDetRow = new Row("WidgetThresholdDetails");
                // The new row takes its ID from the widgetID request parameter. Long.valueOf
                // throws NumberFormatException, which is not caught here, if that parameter is
                // missing or not a number.
                widThreshDetRow.set("ID",Long.valueOf(request.getParameter("widgetID")));                
                widThreshDetRow.set("THRESHOLDTYPE", Integer.valueOf(request.getParameter("threshType")));
                widThreshDetRow.set("THRESHOLDVALUE", Float.valueOf(request.getParameter("thresh")));
                toUpdate.addRow(widThreshDetRow);
            }

            DataAccess.update(toUpdate);
            
            // Runs only after the database update succeeded. A failure to evict the cache entry is
            // only logged, leaving the saved threshold in place.
            try {
                OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
            }catch(Exception ex) {
                OpManagerLogger.printLog(1, "WidgetID/ReportID : " + widgetAssocID + " could not delete this widgetID from the cache :"+ex.getMessage());
            }
            
        }catch(DataAccessException e){
            throw new WidgetException(e);
        }
    }

}
