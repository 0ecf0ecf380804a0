/*
 * Prepares a plugin widget whose view depends on the widget's type, with special handling for the
 * Device Expert type. A static block registers two shared queries once per class: one finds the
 * type name for a widget association, the other lists key/value parameters for its widget.
 * generateWidget runs the type query and, for Device Expert, calls getDeviceExpertParams, which
 * sets the server status and may call getPluginURLParams to copy stored parameters into request
 * attributes. Results travel through request attributes and the response field, and errors are
 * printed and swallowed.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.NCMAuthUtil;
import com.adventnet.ncm.NCMUtil;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PluginWidget extends DefaultWidgetDataSource {

	/**
	 * One response object per instance, returned by every generateWidget call, so its forward
	 * keeps whatever an earlier call set.
	 */
	WidgetResponse response = new WidgetResponse();
	/**
	 * Statement IDs are registered once in the static block; if registration throws, they keep the
	 * int default 0.
	 */
	private static int preStmtTypeQueryID ;
        private static int preStmtURLQueryID ;
        static{
                try{
			 // Walks from the association through Widget to WidgetType to get the type name for
			 // one ASSOCIATIONID.
			 preStmtTypeQueryID = NmsUtil.relapi.getPreparedStatementID("select wtype.TYPENAME" +
                        "  from  WidgetType wtype " +
                        "left join Widget on" +
                        " Widget.TYPEID=wtype.TYPEID left join WidgetAssociation wassoc on" +
                        " wassoc.WIDGETID=Widget.WIDGETID " +
                        "where wassoc.ASSOCIATIONID=?");
			 // Matches AddnlReportParams rows whose ID equals the widget ID behind the given
			 // association.
			 preStmtURLQueryID = NmsUtil.relapi.getPreparedStatementID("select addParam.KEYCOLUMN, addParam.VALUECOLUMN " +
                        "from AddnlReportParams addParam " +
                        "left join WidgetAssociation wassoc on " +
                        "addParam.ID=wassoc.WIDGETID " +
                        "where " +
                        "wassoc.ASSOCIATIONID=?");	
                }
                catch(Exception e){
                        e.printStackTrace();
                }
        }

	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
	{
		// The pooled statement wrapper is handed back in the finally block whether or not the
		// query succeeds.
		PreparedStatementWrapper preWrapper=NmsUtil.relapi.fetchPreparedStatement(preStmtTypeQueryID);
                ResultSet rset = null;
                PreparedStatement prestate = null;
                try{
			long id = params.reportID;
			prestate= preWrapper.getPreparedStatement();
                        prestate.setLong(1, id);
                        rset =  NmsUtil.relapi.executeQuery(prestate);
			if(rset.next())
			{
				String type = rset.getString(1);
				// Accepts either the localized type name or the raw key text, so either stored
				// form selects Device Expert.
				if (type.equals(NmsUtil.GetString("widget.typename.deviceexpert")) || type.equals("widget.typename.deviceexpert"))
				{	
					OpManagerLogger.printLog(4,"PluginWiget: Inside the Device Expert widget Type. Widget Association ID is "+id);
					getDeviceExpertParams(params);
				}
			}

			// Set for every type, not only Device Expert; skipped only when an earlier step
			// throws.
			response.forward = "PluginWidgetView";
		}
                catch (Exception excep)
                {
                        excep.printStackTrace();
                }
		finally
                {
                        try
                        {
                                if (rset != null)
                                {
                                        rset.close();
                                }
                        }
                        catch (Exception ex)
                        {
                                ex.printStackTrace();
                        }
                        NmsUtil.relapi.returnPreparedStatement(preWrapper);
                }

		return response;
	}

	/**
	 * Has three outcomes. With no Device Expert URL it marks NotInstalled but still loads plugin
	 * parameters. With a URL but no deRunning session attribute it marks NotRunning with a
	 * localized message and loads no parameters. Otherwise it marks ServerStarted and sets
	 * serverPath, the session ticket when one exists, and the parameters.
	 */
	private void getDeviceExpertParams(WidgetParams params)
	{
		try
		{
			long id = params.reportID;
			OpManagerLogger.printLog(4,"PluginWiget: Inside the getDevieExpertParms method. Widget Association ID is "+id);
			String deURL = NCMUtil.getDEURL(params.request);
			if(deURL != null)
			{
				String deRunning = (String)params.request.getSession().getAttribute("deRunning");
				if(deRunning != null)
				{
					OpManagerLogger.printLog(4,"PluginWiget: Device Expert serverPath "+deURL+" id : "+id);
					params.request.setAttribute("serverStatus", "ServerStarted");
					NCMAuthUtil authUtil = NCMAuthUtil.getInstance();
					String ticket = authUtil.getTicket(params.request.getSession().getId());
					// A missing ticket only leaves that attribute unset; serverPath and the
					// parameters are still set.
					if(ticket != null){
					params.request.setAttribute("ticket",ticket);
					}
					params.request.setAttribute("serverPath", deURL);
					getPluginURLParams(params);
				}
				else
				{
					params.request.setAttribute("serverStatus", "NotRunning");
					String message = NmsUtil.GetString("webclient.device.de.notrunning");
					params.request.setAttribute("message", message);
				}
			}
			else
			{
				params.request.setAttribute("serverStatus", "NotInstalled");
				getPluginURLParams(params);
			}
		}
		catch (Exception excep)
		{
			excep.printStackTrace();
		}
	}
	
	private void getPluginURLParams(WidgetParams params)
	{
		PreparedStatementWrapper preWrapper=NmsUtil.relapi.fetchPreparedStatement(preStmtURLQueryID);
                ResultSet rset = null;
                PreparedStatement prestate = null;
                try{
			prestate= preWrapper.getPreparedStatement();
			prestate.setLong(1,params.reportID);
			OpManagerLogger.printLog(4,"PluginWidget: URL Query Execution : "+prestate);
			rset =  NmsUtil.relapi.executeQuery(prestate);
			// Each row becomes a request attribute named by KEYCOLUMN; when keys repeat, the last
			// row read wins.
			while(rset.next())
			{
				params.request.setAttribute(rset.getString(1),rset.getString(2));
			}
		
		}
                catch (Exception excep)
                {
                        excep.printStackTrace();
                }
		finally
                {
                        try
                        {
                                if (rset != null)
                                {
                                        rset.close();
                                }
                        }
                        catch (Exception ex)
                        {
                                ex.printStackTrace();
                        }
                        // The wrapper is returned here, after the result set is closed.
                        NmsUtil.relapi.returnPreparedStatement(preWrapper);
                }
	}
}
