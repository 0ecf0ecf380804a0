/*
 * Serves a dashboard widget that shows one rack or one floor. getWidgetDO reads the widget
 * association together with its Widget row and its AddnlReportParams row. That AddnlReportParams
 * row holds the kind in KEYCOLUMN ("Rack" or "Floor") and the chosen view name in VALUECOLUMN.
 * generateWidget picks an access path from the request, fetches the rack or floor properties
 * through DataCenterFactory and returns them with forward target RackFloorView. showEdit lists the
 * managed objects of the widget's kind for the edit page, and saveEdit writes the chosen name
 * back, creating the row on first save.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.datacenter.DataCenterFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RackFloorView extends DefaultWidgetDataSource
{
	/**
	 * Held as a field, so every call on one instance fills and returns the same object; values set
	 * by an earlier call, such as additionalRespData, remain unless a later call replaces them.
	 */
	WidgetResponse response = new WidgetResponse();
	
	@Override
	public WidgetResponse generateWidget ( WidgetParams params ) throws DataNotFoundException
	{
		// In the standard edition the response goes back untouched, with no forward target set by
		// this call.
		if( NmsUtil.isOPMStandardEdition )
		{
			return response; 
		}
		try
		{
			Properties viewProps=null;
			// params.reportID is used here as the widget association ID.
			DataObject widgetDO=getWidgetDO(params.reportID);
			if(!widgetDO.isEmpty())
			{
				Row AddnlParamRow=null;
				// Without an AddnlReportParams row there is no view name, so viewProps stays null.
				if((AddnlParamRow=widgetDO.getRow("AddnlReportParams"))!=null)
				{
					String viewName=AddnlParamRow.get("VALUECOLUMN").toString();
					String type =AddnlParamRow.get("KEYCOLUMN").toString();
					String authKey = params.request.getParameter("authKey");
					String widgetID = params.request.getParameter("widgetID");
					String cctvID = params.request.getParameter("cctvID");
					try {
						// Three access paths are tried in order: a widget ID with its auth key,
						// then a CCTV ID with its auth key, then the apiKey user. A widgetID of
						// the text "null" counts as absent, so such a request falls through to the
						// CCTV check.
						if((widgetID!= null && !widgetID.equalsIgnoreCase("null")) && (authKey!= null && WidgetUtil.isValidAuth(widgetID, authKey)))
						{
							if("Rack".equals(type))
							{
								// Both key-checked branches pass null as the user name plus a true
								// flag, and do not skip a view name of "none" as the apiKey branch
								// does.
								viewProps=DataCenterFactory.getRackHandler().getRackDetails(viewName, null,true);
							}
							else if("Floor".equals(type))
							{
								viewProps=DataCenterFactory.getFloorHandler().getFloorDetails(viewName, null,true);
							}	
						} 
						else if ( cctvID!= null && (authKey!= null) && CCTVUtil.isValidAuth(cctvID, authKey))
						{
							if("Rack".equals(type))
							{
								viewProps=DataCenterFactory.getRackHandler().getRackDetails(viewName, null,true);
							}
							else if("Floor".equals(type))
							{
								viewProps=DataCenterFactory.getFloorHandler().getFloorDetails(viewName, null,true);
							}	
						}
						else 
						{
							// Any exception in this lookup or the ones below is caught and printed
							// further down, which leaves viewProps null.
							Properties userProp = APIUtil.getInstance().getUserDetailsForKey(params.request.getParameter("apiKey"));
							// A saved view name of "none" skips both the lookup and the additional
							// response data.
							if("Rack".equals(type) && !"none".equals(viewName))
							{
								// Customer logins pass their USERNAME to the lookup; other users
								// use the one-argument form.
								if(UserUtil.getInstance().isCustomerLogin(Long.valueOf(userProp.getProperty("USERID")))){
									viewProps=DataCenterFactory.getRackHandler().getRackDetails(viewName, userProp.getProperty("USERNAME"));
								}
								else {
									viewProps=DataCenterFactory.getRackHandler().getRackDetails(viewName);
								}
								// Only the apiKey branch fills additionalRespData: the type, the
								// display name from OpManagerDBUtil and the raw view name.
								response.additionalRespData = new HashMap();
								response.additionalRespData.put("type", "Rack");
								response.additionalRespData.put("displayName", OpManagerDBUtil.getInstance().getDisplayName(viewName));
								response.additionalRespData.put("viewName",viewName);
							}
							else if("Floor".equals(type) && !"none".equals(viewName))
							{
								if(UserUtil.getInstance().isCustomerLogin(Long.valueOf(userProp.getProperty("USERID")))){
									viewProps=DataCenterFactory.getFloorHandler().getFloorDetails(viewName, userProp.getProperty("USERNAME"));
								}
								else {
									viewProps=DataCenterFactory.getFloorHandler().getFloorDetails(viewName);
								}
								response.additionalRespData = new HashMap();
								response.additionalRespData.put("type", "Floor");
								response.additionalRespData.put("displayName", OpManagerDBUtil.getInstance().getDisplayName(viewName));
								response.additionalRespData.put("viewName",viewName);
							}	
							
						}
					}catch(Exception ex) {
						ex.printStackTrace();
					}
					
				}
			}
			// Also reached after a caught inner failure, so reportData becomes null then; a
			// DataAccessException from getWidgetDO skips this line and leaves reportData as it
			// was.
			response.reportData=viewProps;
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}	
		// The forward target is set even after a caught database error.
		response.forward="RackFloorView";
		return response;
	} 

	@Override
	public String showEdit ( Long widgetAssocID , HttpServletRequest request, HttpServletResponse response) throws WidgetException
	{
		try
		{
			DataObject widgetDO=getWidgetDO(widgetAssocID);
			String widgetName=widgetDO.getRow("Widget").get("WIDGETNAME").toString();
			// Only the widget name "widget.name.viewFloor" selects Floor; any other name is
			// treated as Rack.
			String viewType ="widget.name.viewFloor".equals(widgetName)?"Floor":"Rack";
			
			SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
			sq.addSelectColumn( new Column("ManagedObject", "*") );
			sq.setCriteria(new Criteria(new Column("ManagedObject","TYPE"),viewType,QueryConstants.EQUAL));          
			
			DataObject dObj = DataAccess.get(sq);  
			HashMap viewProps=new HashMap();
			if(!dObj.isEmpty())
			{
				Iterator mapItr = dObj.getRows("ManagedObject");
				while(mapItr.hasNext())
				{
					Row row = (Row) mapItr.next();
					// Keyed by NAME with DISPLAYNAME as value; if a NAME repeats, the later row
					// wins.
					viewProps.put(row.get("NAME"), row.get("DISPLAYNAME"));
				}
			}
			request.setAttribute("viewList", viewProps);
			Row AddnlParamRow=null;
			// selectedView is set only once a view has been saved for this widget.
			if((AddnlParamRow=widgetDO.getRow("AddnlReportParams"))!=null)
			{
				request.setAttribute("selectedView", AddnlParamRow.get("VALUECOLUMN").toString());
			}
			
		}catch(DataAccessException e)
		{
			throw new WidgetException(e);
		}
		return "editRackFloorView";
	}

	@Override
	public void saveEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response) throws WidgetException
	{
		try
		{
			
			DataObject widgetDO=getWidgetDO(widgetAssocID);
			String widgetName = widgetDO.getRow("Widget").get("WIDGETNAME").toString();
			String viewName = request.getParameter("viewName");
			String viewType ="widget.name.viewFloor".equals(widgetName)?"Floor":"Rack";
			
			Row row = widgetDO.getRow("AddnlReportParams");
			// An existing row has only its view name replaced; KEYCOLUMN keeps the kind stored at
			// first save.
			if( row != null)
			{
				row.set("VALUECOLUMN", viewName);
				widgetDO.updateRow(row);
			}
			else
			{
				row=new Row("AddnlReportParams");
				row.set("ID", widgetAssocID);
				row.set("KEYCOLUMN", viewType);
				row.set("VALUECOLUMN", viewName);
				widgetDO.addRow(row);
			}
			DataAccess.update(widgetDO);
			
		}catch(DataAccessException e)
		{
			throw new WidgetException(e);
		}
		
		
	}

	/**
	 * Reads the association row, its Widget row joined on WIDGETID and its AddnlReportParams row
	 * matched by ASSOCIATIONID to ID, filtered to the given association ID.
	 */
	protected DataObject getWidgetDO(Long widgetAssocID) throws DataAccessException
	{
		SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
		sq.addSelectColumn( new Column("WidgetAssociation", "*") );
		sq.addSelectColumn( new Column("Widget", "*") );
		sq.addSelectColumn( new Column("AddnlReportParams", "*") );
		sq.addJoin( new Join("WidgetAssociation", "Widget", new String[] {"WIDGETID"}, new String[] {"WIDGETID"}, 1) );
		sq.addJoin(new Join("WidgetAssociation", "AddnlReportParams",new String[] { "ASSOCIATIONID" },new String[] { "ID" },1));
		sq.setCriteria(new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"),widgetAssocID,QueryConstants.EQUAL));     
		
		return DataAccess.get(sq);   
		
	}
	
}
