/*
 * Supplies the interface-traffic report with a filter on the average value AVGG, built from a
 * per-widget threshold kept in Mbps, and lets a user view and change it. getThresholdValue reads
 * the WidgetThresholdDetails row for the report ID and scales its value to bps for the fragment.
 * showEdit fills the edit form from the same row, and saveEdit writes the form back and then
 * evicts the widget from the report cache. DEFAULT_THRESHOLD, DEF_THRESH_TYPE and DEF_THRESH_VAL
 * state one fallback, greater than 0.5 Mbps, in query terms and in form terms.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.IntfTraffic;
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

public class OverNIntfTraffic extends IntfTraffic {
    
    static int CONVERSTION_FACTOR = 1000000;//If the thresholdvalue is in Mbps then the CONVERTION_FACTOR helps to convert the threshold value to bps (Used in Database Query).
    
    /**
     * Evaluates to " where AVGG>500000.0", since 0.5 * 1000000 is the double 500000.0.
     */
    protected String DEFAULT_THRESHOLD = " where AVGG>"+(0.5 * CONVERSTION_FACTOR);
    protected String DEF_THRESH_TYPE = "1";
    protected String DEF_THRESH_VAL = "0.5";
    protected String UNIT = "Mbps";
    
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
					return " where AVGG>"+(rs.getFloat(2) * CONVERSTION_FACTOR);
				}
				else
				{
					return " where AVGG<"+(rs.getFloat(2) * CONVERSTION_FACTOR);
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
            return "editOverNUtil";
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

            

            // Finds the threshold row through the widget's association row from the join above;
            // null means the widget has none yet, so the else branch adds a row keyed by the
            // widgetID parameter.
            Row widThreshDetRow = toUpdate.getRow("WidgetThresholdDetails", toUpdate.getRow("WidgetAssociation"));
            if(widThreshDetRow != null){ 
                widThreshDetRow.set("THRESHOLDTYPE", Integer.valueOf(request.getParameter("threshType")));
                widThreshDetRow.set("THRESHOLDVALUE", Float.valueOf(request.getParameter("trafficThresh")));
                toUpdate.updateRow(widThreshDetRow);
            }
            else {
                widThreshDetRow = new Row("WidgetThresholdDetails");
                widThreshDetRow.set("ID",Long.valueOf(request.getParameter("widgetID")));                
                widThreshDetRow.set("THRESHOLDTYPE", Integer.valueOf(request.getParameter("threshType")));
                widThreshDetRow.set("THRESHOLDVALUE", Float.valueOf(request.getParameter("trafficThresh")));
                toUpdate.addRow(widThreshDetRow);
            }

            DataAccess.update(toUpdate);
            
            // Runs only after the update has gone through and removes the widget's entry from the
            // report cache. A failure here is logged and swallowed, so the saved threshold stays
            // in place and no WidgetException is raised.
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
