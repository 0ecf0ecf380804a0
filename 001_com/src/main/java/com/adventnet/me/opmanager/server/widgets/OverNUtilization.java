/*
 * Serves a utilization widget listing devices whose average value passes a user-set threshold,
 * shown in percent, on top of the monitor node report it extends. The constructor picks the view
 * and column headers. getThresholdValue turns the stored threshold into a SQL filter on val, with
 * 80 as the fallback, and getGraphNameBlock appends the report's extra criteria and sets coloring
 * values. showEdit and saveEdit read and write the same WidgetThresholdDetails row, keyed by ID,
 * that getThresholdValue reads.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.MonitorsNodeReport;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OverNUtilization extends MonitorsNodeReport {

	/**
	 * Sets the inherited forward name and two localized headers: device name, and average value
	 * with a percent sign appended.
	 */
	public OverNUtilization(){
		widgetForward="TopNUtil";
		localisedColumnNames=new String[]{NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"),
			NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue") +" %"};
	}	

	/**
	 * Threshold type 1 means greater-than and any other type means less-than, so a stored type 2
	 * with value 60 gives " where val<60.0". With no row, or on any exception, the result is "
	 * where val>80".
	 */
	protected String getThresholdValue(ReportParams params){
		PreparedStatement ps=null;		
		ResultSet rs=null;
		try{
			String query="select THRESHOLDTYPE,THRESHOLDVALUE from WidgetThresholdDetails where ID=?";
                         NmsUtil.relapi.getConnectionPool();
                        ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);

			ps.setLong(1, params.reportID);
			rs  = NmsUtil.relapi.executeQuery(ps);
			if(rs.next()) {
				if (rs.getInt(1)==1)				
					return " where val>"+ rs.getFloat(2);
				else
					return " where val<"+ rs.getFloat(2);
			}
		} 
		catch(Exception exc){
			// Errors are only printed, so a failed lookup silently yields the default filter.
			exc.printStackTrace();
		}
		finally
		{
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
		return " where val>80";
	}

	/**
	 * Builds " AND " followed by the CRITERIABLOCK stored in ReportAdditionalCriteria for this
	 * report, so the text can follow an existing condition. Storage errors surface as
	 * DataNotFoundException.
	 */
	protected StringBuffer getGraphNameBlock(ReportParams params,ReportResponse resp) throws DataNotFoundException{
		StringBuffer sb =new StringBuffer();
		try{
			sb.append(" AND ");
			sb.append(DataAccess.get("ReportAdditionalCriteria",new Criteria(new Column("ReportAdditionalCriteria","REPORTID"),params.reportID,0)).getRow("ReportAdditionalCriteria").get("CRITERIABLOCK"));
		} 
		catch(DataAccessException dae){
			throw new DataNotFoundException(dae);
		}
		// Runs only after the criteria lookup succeeds, passing the params and response so
		// coloring values are set for them.
		WidgetUtil.setColoringValuesInMap(params,resp);
		return sb;
	}

	public String showEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response) throws WidgetException{
		try{
			WidgetUtil.setValuesInRequest(widgetAssocID,request);
			// Without braces, only the next call depends on the role check: when the server role
			// is 1 the last polled interval is not added, while everything below still runs.
			if (NmsUtil.getServerRole() != 1)
			addLastPolledTimeInterval(request, response);
			request.setAttribute("threshTypeDisp",WidgetUtil.threshTypeDisp);
			request.setAttribute("threshTypeVal",WidgetUtil.threshTypeVal);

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
				// These defaults match the fallback filter: greater-than 80 percent.
				request.setAttribute("threshType","1");
				request.setAttribute("thresh","80");
			}
			request.setAttribute("unit","%");
			return "editOverNUtilColor";
		}
		catch(DataAccessException e){
			throw new WidgetException(e);
		}
	}

	public void saveEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response) throws WidgetException{
		try{
			SelectQuery sq=WidgetUtil.getWidgetSQ(widgetAssocID);
			sq.addSelectColumn(new Column("WidgetThresholdDetails","*"));
			// Pulls the threshold row, if present, into the same DataObject as the association so
			// a single update saves both.
			sq.addJoin(new Join("WidgetAssociation","WidgetThresholdDetails",new String[]{"ASSOCIATIONID"},new String[]{"ID"},1));
			DataObject toUpdate = DataAccess.get(sq);
			WidgetUtil.setValuesinDO(toUpdate,request);

			Row widThreshDetRow=toUpdate.getRow("WidgetThresholdDetails",toUpdate.getRow("WidgetAssociation"));
			if(widThreshDetRow != null){
				// A bad or missing threshType or thresh value throws NumberFormatException, which
				// this method does not wrap in WidgetException.
				widThreshDetRow.set("THRESHOLDTYPE",Integer.valueOf(request.getParameter("threshType")));
				widThreshDetRow.set("THRESHOLDVALUE",Float.valueOf(request.getParameter("thresh")));
				toUpdate.updateRow(widThreshDetRow);
			}
			else{
				widThreshDetRow=new Row("WidgetThresholdDetails");
				// A new row is keyed by the widgetID request parameter, not by widgetAssocID.
				widThreshDetRow.set("ID",Long.valueOf(request.getParameter("widgetID")));
				widThreshDetRow.set("THRESHOLDTYPE",Integer.valueOf(request.getParameter("threshType")));
				widThreshDetRow.set("THRESHOLDVALUE",Float.valueOf(request.getParameter("thresh")));
				toUpdate.addRow(widThreshDetRow);
			}
			DataAccess.update(toUpdate);
		}
		catch(DataAccessException e){
			throw new WidgetException(e);
		}
	}
}
