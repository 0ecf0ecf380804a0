/*
 * Feeds a device monitor grid widget and its edit form, and records which widget ids are open
 * under each PNS session. Generating the widget registers its id under the session's
 * PNS_SESSION_ID in a static map shared by all instances. It then builds the grid parameters (API
 * URL, category, business view, group name, showOnly) and adds any key/value settings stored in
 * AddnlReportParams for the report. Opening the edit form copies the stored monitor type and
 * hide-empty flag into request attributes for the "editMonitorsView" page. Saving writes the
 * submitted values back as AddnlReportParams rows. Two static methods take entries out of the map,
 * either one widget id or a whole session.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MonitorView extends DefaultWidgetDataSource{

	/**
	 * One response object per instance, used by every generateWidget call on that instance; each
	 * call overwrites its report data, extra data and forward.
	 */
	WidgetResponse response = new WidgetResponse();
        /**
         * Maps a PNS session id to the ArrayList of widget ids opened under it.
         */
        public static Map monViewMap;
	
	static {
		// Only single map calls such as get, put and remove go through the synchronized wrapper;
		// the lists stored as values are plain ArrayLists.
		monViewMap = Collections.synchronizedMap( new HashMap () );
	}

	@Override
	public WidgetResponse generateWidget ( WidgetParams params ) throws DataNotFoundException {
        try
        {
            HttpServletRequest request = params.request;
            String widgetID=request.getParameter("widgetID");
            // Registration needs both a widgetID parameter and a PNS session id; if either is
            // missing, the case is only logged and the grid is still built.
            if(widgetID != null && request.getSession().getAttribute("PNS_SESSION_ID") != null)
            {
                String pnsSessionID=request.getSession().getAttribute("PNS_SESSION_ID").toString();
                ArrayList widgetList=(ArrayList)monViewMap.get(pnsSessionID);
                // The first widget in a session creates the list. Later ids are added only if
                // absent, so reopening the same widget does not store it twice.
                if(widgetList == null)
                {
                    widgetList = new ArrayList();
                    widgetList.add(widgetID);
                    monViewMap.put(pnsSessionID, widgetList);
                }
                else
                {
                    if((widgetList != null ) && !widgetList.contains(widgetID))
                    {
                        widgetList.add(widgetID);
                    }
                }
            }
            else
            {
                OpManagerLogger.MSERR.log("**** Device Health Summary : PNS_SESSION_ID is null for :: "+request.getParameter("widgetID"),3);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        Map widgeData = new HashMap();
        widgeData.put("apiUrl","/client/api/json/v2/device/listDevices?getMonitors=true");
        if( params.category != null ) {
            widgeData.put("category",params.category);
        }
        if( params.bview != null ) {
        	 String bView=params.bview;
        	 // Example: a bview of "Servers_bv" is sent as "Servers", while a name without the
        	 // suffix is sent unchanged.
        	 if(bView.endsWith("_bv")){
        		 bView=bView.substring(0,bView.length()-3);
        	 }
            widgeData.put("bvName",bView);
        }
        // A logicalGroupId of zero means no group, so no groupName is sent.
        if( params.logicalGroupId != 0)
        {
            widgeData.put("groupName", LogicalGroupUtil.getInstance().getMoName(params.logicalGroupId));
        }

      
        widgeData.put("showOnly", params.range.showOnly);
        
        // This sets response.additionalRespData before reportData and forward are set below.
        getAddnlReportValues(params, response);
        response.reportData = widgeData;
        response.forward = "Grid";

        return response;
        
    }
	 @Override
	    public String showEdit(Long widgetAssocID , HttpServletRequest request , HttpServletResponse response) throws WidgetException {
	        try {
	            // Loads the widget's stored rows, from which the two setters below read their
	            // saved values.
	            DataObject widgetDo =  DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
	            WidgetUtil.setValuesInRequest(widgetAssocID,request);
	            // The type list depends only on the server OS, not on the widget.
	            setMonitorTypeListInRequest(request);
	            setMonitorTypeInRequest(widgetDo, request);
	            setEmptyDeviceValueInRequest(widgetDo, request);
	            // The name of the view that renders the edit form.
	            return "editMonitorsView";
	        }catch (DataAccessException e) {
	            throw new WidgetException(e);
	        }
	    }
	 
	 @Override
	 public void saveEdit(Long widgetAssocID , HttpServletRequest request , HttpServletResponse response) throws WidgetException {
	        try {
	            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
	            // Common widget values are applied first, then the monitor-type and hide-empty
	            // rows, and all changes are written in the single update call that follows.
	            WidgetUtil.setValuesinDO(toUpdate, request);
	            setOpmMonitorTypeInDO(toUpdate, request);
	            setOpmHideEmptyDevicesInDO(toUpdate, request);
	            DataAccess.update(toUpdate);
	        }catch (DataAccessException e) {
	            throw new WidgetException(e);
	        }
	    }
	 
	 private void setOpmMonitorTypeInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		 String type = request.getParameter("selectedMonType");
		 // A null or empty value leaves any stored monitor type as it is. Otherwise an existing
		 // row is updated in place, or a new row is keyed by the widgetID request parameter, which
		 // must parse as a long or Long.valueOf throws NumberFormatException.
		 if(type!=null && !"".equals(type)){
			 Iterator typeItr=widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"selectedMonType",0));
			  if(typeItr.hasNext())
			  {
				  Row typeRow=(Row)typeItr.next();
				  typeRow.set("VALUECOLUMN",type);
				  widgetDo.updateRow(typeRow);
			  }
			  else
			  {
				  Row typeRow=new Row("AddnlReportParams");
				  typeRow.set("ID",Long.valueOf(request.getParameter("widgetID")));
				  typeRow.set("KEYCOLUMN","selectedMonType");
				  typeRow.set("VALUECOLUMN",type);
				  widgetDo.addRow(typeRow);
			  }
		 }
	}
	 
	 /**
	  * Uses the same update-or-insert pattern as the monitor type, for the hideEmptyDevices key.
	  */
	 private void setOpmHideEmptyDevicesInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		 String devVal = request.getParameter("hideEmptyDevices");
		 if(devVal!=null && !"".equals(devVal)){
			 Iterator devValItr=widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"hideEmptyDevices",0));
			  if(devValItr.hasNext())
			  {
				  Row devValRow=(Row)devValItr.next();
				  devValRow.set("VALUECOLUMN",devVal);
				  widgetDo.updateRow(devValRow);
			  }
			  else
			  {
				  Row devValRow=new Row("AddnlReportParams");
				  devValRow.set("ID",Long.valueOf(request.getParameter("widgetID")));
				  devValRow.set("KEYCOLUMN","hideEmptyDevices");
				  devValRow.set("VALUECOLUMN",devVal);
				  widgetDo.addRow(devValRow);
			  }
		 }
	}
	 
	 private void setMonitorTypeListInRequest(HttpServletRequest request) {
		List typeList=new ArrayList();
		typeList.add("performanceMonitors");
		// The Windows-only types are offered only when the lower-cased os.name contains "win". For
		// example, "Windows Server" yields 14 entries and "Linux" yields 5.
		if(System.getProperty("os.name").toLowerCase().indexOf("win")!=-1){
			typeList.add("ntServiceMonitors");
			typeList.add("fileMonitors");
			typeList.add("folderMonitors");
			typeList.add("exchangeMonitors");
			typeList.add("exchangeServices");
			typeList.add("adServices");
			typeList.add("adMonitors");
			typeList.add("mssqlServices");
			typeList.add("mssqlMonitors");
		}
		typeList.add("serverMonitors");
		typeList.add("urlMonitors");
		typeList.add("scriptMonitors");
		typeList.add("processMonitors");
		request.setAttribute("opmMonitorTypeList", typeList);
	 }
	 
	private void setMonitorTypeInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		 Iterator typeItr=widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"selectedMonType",0));
		  // Only the first matching row is used. With no row, the attribute stays unset and the
		  // page has no preselected type.
		  if(typeItr.hasNext())
		  {
			 Row typeValRow=(Row)typeItr.next();
			 request.setAttribute("selectedMonType",typeValRow.get("VALUECOLUMN").toString());
		  }
		
	}
	
	private void setEmptyDeviceValueInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		 Iterator emptyItr=widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"hideEmptyDevices",0));
		  // This reads the hideEmptyDevices row and follows the same first-row-only rule as the
		  // monitor type.
		  if(emptyItr.hasNext())
		  {
			 Row typeValRow=(Row)emptyItr.next();
			 request.setAttribute("hideEmptyDevices",typeValRow.get("VALUECOLUMN").toString());
		  }
		
	}
	
	/**
	 * Reads every AddnlReportParams row for this report id into a map that starts with type
	 * "OpmRemoteGrid". Because later puts win, a stored row keyed "type" replaces that default.
	 */
	private void getAddnlReportValues(WidgetParams params, WidgetResponse resp) throws DataNotFoundException {
		Map graphMap=new HashMap();
		graphMap.put("type", "OpmRemoteGrid");
		SelectQuery sqi=new SelectQueryImpl(new Table("AddnlReportParams"));
		sqi.addSelectColumn(new Column("AddnlReportParams","*"));
		sqi.setCriteria(new Criteria(new Column("AddnlReportParams","ID"),params.reportID,0));
		try {
			DataObject addnlDO=DataAccess.get(sqi);
			Iterator addnlItr=addnlDO.getRows("AddnlReportParams");
			while(addnlItr.hasNext()){
				Row addnlRow=(Row)addnlItr.next();
				graphMap.put(addnlRow.get("KEYCOLUMN"), addnlRow.get("VALUECOLUMN"));
			}
			resp.additionalRespData = graphMap;
		} catch (DataAccessException dae) {
            throw new DataNotFoundException(dae);
		}
	}
        
        /**
         * Removes one widget id from the current session's list. A null widgetID, a missing PNS
         * session id, or a session with no list changes nothing apart from logging.
         */
        public static void removeUnusedSessionsForMonitorView(String widgetID,HttpServletRequest request)
        {
            try
            {
                if(widgetID != null )
                {
                    if(request.getSession().getAttribute("PNS_SESSION_ID") != null)
                    {
                        String pnsSessionID=request.getSession().getAttribute("PNS_SESSION_ID").toString();
                        ArrayList widgetList=(ArrayList)monViewMap.get(pnsSessionID);
                        if(widgetList == null)
                        {
                            OpManagerLogger.MSERR.log("**** Device Health Summary :: removeUnusedSessionsForMonitorView null for widgetID: "+widgetID+"\t pnsSessionID:"+pnsSessionID, 3);
                        }
                        else
                        {
                            if((widgetList != null ))
                            {
                                if(widgetList.remove(widgetID))
                                {
                                    OpManagerLogger.MSERR.log("**** Device Health Summary :: removeUnusedSessionsForMonitorView removed the widgetID:"+widgetID+"\t pnsSessionID:"+pnsSessionID, 3);
                                    // Dropping an emptied list keeps the map free of sessions with
                                    // no widgets; for example, closing the last of two widgets
                                    // removes the whole session entry.
                                    if(widgetList.isEmpty())
                                    {
                                        monViewMap.remove(pnsSessionID);
                                        OpManagerLogger.MSERR.log("**** Device Health Summary :: removeUnusedSessionsForMonitorView removed the pnsSession as no reference for this pnsSessionID:"+pnsSessionID, 3);
                                    }
                                }
                                else
                                {
                                   OpManagerLogger.MSERR.log("**** Device Health Summary :: removeUnusedSessionsForMonitorView unable to remove the widgetID:"+widgetID+"\t pnsSessionID:"+pnsSessionID, 3);
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                OpManagerLogger.MSERR.log("**** Device Health Summary :: exception while removeUnusedSessionsForMonitorView :"+ex, 3);
                ex.printStackTrace();
            }
        }

            /**
             * Drops a session's whole widget list at once, however many ids it holds; an unknown
             * session id is ignored.
             */
            public static void remPNSSessForMonitorView(String pnsSessionID)
            {
                try
                {

                    if( monViewMap.get(pnsSessionID) != null )
                    {
                        monViewMap.remove(pnsSessionID);
                        OpManagerLogger.MSERR.log("**** Device Health Summary :: removed the pnsSessionID and its widgets for :" +pnsSessionID, 3);
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
         
}
