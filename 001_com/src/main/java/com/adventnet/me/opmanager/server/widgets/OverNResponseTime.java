/*
 * Serves a response-time widget that lists values past a user-set threshold, on top of the
 * response-time report it extends. getThresholdValue turns the widget's stored threshold into a
 * SQL filter fragment on val. When nothing is stored or the lookup fails, it falls back to the
 * default fields. showEdit loads the same stored threshold into request attributes for the edit
 * view, and saveEdit writes the form's values back by updating the row or adding one. All three
 * methods use the WidgetThresholdDetails table, keyed by ID.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ResponseTimeReports;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OverNResponseTime extends ResponseTimeReports {

	// following is the default value when not configurable
	protected String DEFAULT_THRESHOLD=" where val>10";

	protected String DEF_THRESH_TYPE="1";

	protected String DEF_THRESH_VAL="10";

	protected String UNIT="ms";

	/**
	 * Looks up the row whose ID equals params.reportID and builds a filter: type 1 gives
	 * greater-than, any other type gives less-than. For example, type 1 with value 25 yields "
	 * where val>25.0", because the float is appended with its decimal part.
	 */
	protected String getThresholdValue(ReportParams params){
		ResultSet rs=null;
		PreparedStatement ps=null;
		try{
			String query="select THRESHOLDTYPE,THRESHOLDVALUE from WidgetThresholdDetails where ID=?";

                          NmsUtil.relapi.getConnectionPool();
                         ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
                      
			
			ps.setLong(1, params.reportID);
			rs  = NmsUtil.relapi.executeQuery(ps);
			// Only the first row is read; with no row, control falls through to the default.
			if(rs.next()) {
				if (rs.getFloat(1)==1)				
					return " where val>"+ rs.getFloat(2);
				else
					return " where val<"+ rs.getFloat(2);
			}
		} 
		catch(Exception exc){
			// Any failure is printed and swallowed, so callers get DEFAULT_THRESHOLD rather than
			// an exception.
			exc.printStackTrace();
		}
		finally
		{
			// Errors while closing are ignored so they cannot replace the result being returned.
			try
			{
				if(rs != null)
				{
					rs.close();
				}
				if(ps != null)
				{
					ps.close();
				}
			}
			catch (Exception exc)
			{
			}
		}
		return DEFAULT_THRESHOLD;
	}

	public String showEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response) throws WidgetException{
		try{
			WidgetUtil.setValuesInRequest(widgetAssocID,request);
			request.setAttribute("threshTypeDisp",WidgetUtil.threshTypeDisp);
			request.setAttribute("threshTypeVal",WidgetUtil.threshTypeVal);

			// Reads the threshold by widgetAssocID; when none is stored, the form gets the
			// defaults type 1 and value 10 instead.
			SelectQuery sq=new SelectQueryImpl(new Table("WidgetThresholdDetails"));
			sq.addSelectColumn(new Column("WidgetThresholdDetails","*"));
			sq.setCriteria(new Criteria(new Column("WidgetThresholdDetails","ID"),widgetAssocID,0));
			DataObject widgetThreshDO=DataAccess.get(sq);
			Row widgetThreshRow=widgetThreshDO.getRow("WidgetThresholdDetails");
			if(widgetThreshRow!=null){	
				request.setAttribute("threshType",widgetThreshRow.get("THRESHOLDTYPE").toString());
				request.setAttribute("thresh",widgetThreshRow.get("THRESHOLDVALUE").toString());
			}
			else{
				request.setAttribute("threshType",DEF_THRESH_TYPE);
				request.setAttribute("thresh",DEF_THRESH_VAL);
			}
			request.setAttribute("unit",UNIT);
			return "editOverNUtil";
		}
		catch(DataAccessException e){
			throw new WidgetException(e);
		}
	}

	public void saveEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response) throws WidgetException{
		try{
			SelectQuery sq=WidgetUtil.getWidgetSQ(widgetAssocID);
			sq.addSelectColumn(new Column("WidgetThresholdDetails","*"));
			// Joins WidgetThresholdDetails.ID to WidgetAssociation.ASSOCIATIONID so the threshold
			// row, if any, arrives in the same DataObject and is saved in one update.
			sq.addJoin(new Join("WidgetAssociation","WidgetThresholdDetails",new String[]{"ASSOCIATIONID"},new String[]{"ID"},1));
			DataObject toUpdate = DataAccess.get(sq);
			WidgetUtil.setValuesinDO(toUpdate,request);

			Row widThreshDetRow=toUpdate.getRow("WidgetThresholdDetails",toUpdate.getRow("WidgetAssociation"));
			if(widThreshDetRow != null){
				// Integer.valueOf and Float.valueOf throw NumberFormatException on a missing or
				// non-numeric parameter. That exception is not a DataAccessException, so it leaves
				// the method unwrapped and nothing is written.
				widThreshDetRow.set("THRESHOLDTYPE",Integer.valueOf(request.getParameter("threshType")));
				widThreshDetRow.set("THRESHOLDVALUE",Float.valueOf(request.getParameter("thresh")));
				toUpdate.updateRow(widThreshDetRow);
			}
			else{
				widThreshDetRow=new Row("WidgetThresholdDetails");
				// The new row takes its ID from the widgetID request parameter rather than from
				// widgetAssocID.
				widThreshDetRow.set("ID",Long.valueOf(request.getParameter("widgetID")));
				widThreshDetRow.set("THRESHOLDTYPE",Integer.valueOf(request.getParameter("threshType")));
				widThreshDetRow.set("THRESHOLDVALUE",Float.valueOf(request.getParameter("thresh")));
				toUpdate.addRow(widThreshDetRow);
			}
			// Persists both the association changes made by setValuesinDO and the threshold row.
			DataAccess.update(toUpdate);
		}
		catch(DataAccessException e){
			throw new WidgetException(e);
		}
	}
}
