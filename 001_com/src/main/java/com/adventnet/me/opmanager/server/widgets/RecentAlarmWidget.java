/*
 * Builds the recent-alarms dashboard widget. getQuery assembles a SQL query over the Alert table
 * and collects its bind values in two parallel lists. The two row readers then execute it. The v2
 * API gets a Hashtable holding the rows and per-severity counts; other versions get a Vector of
 * rows, which is also exposed as request attributes for the forwarded page. showEdit and saveEdit
 * read and write the widget's chosen severities as WidgetAlarmSeverity rows linked to its
 * WidgetAssociation row, and getQuery joins those rows so only the chosen severities are listed.
 * Subclasses can change the filter, extra joins, pages and type by overriding getCriteria,
 * joinQuery and the protected fields.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

public class RecentAlarmWidget extends DefaultWidgetDataSource {

    /**
     * When false and no showOnly count is set, the query is capped at 10 rows; when true, that
     * default cap is not added.
     */
    protected boolean all=false;
    /**
     * Passed unchanged to the edit page as the opClear request attribute.
     */
    protected String opClear = "false";
    /**
     * View name returned by showEdit.
     */
    protected String editPage="editAlarmView";
    protected String type="alarms";
    /**
     * Forward target for every response from generateWidget.
     */
    protected String showPage = "RecentAlarms";

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        try {
            if("v2".equals(params.apiVersion)){
                response.reportData = getViewDataDetails(params);
            }
            else {
                Vector viewData = getViewData(params);
                if (!viewData.isEmpty()) {
                    response.reportData = viewData;
                    params.request.setAttribute("viewData", viewData);
                    Vector headerVec = null;
                    headerVec = getHeaderList();
                    params.request.setAttribute("headerList", headerVec);
                    params.request.setAttribute("Show", "true");
                }
            }
        }
        catch (Exception e) {e.printStackTrace();}

        // Runs whether or not the query succeeded, so the hide-dial setting always reaches the
        // response.
        WidgetUtil.updateHideDial(params,response);

        params.request.setAttribute("type",type);
        response.forward=showPage;
        return response;
    }

    @Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        request.setAttribute("show", "1");
        try {
        DataObject dObj= getDataObject(widgetAssocID);
            
            // The left join in getDataObject keeps the association row, so this iterator is simply
            // empty for a widget with no severities.
            Iterator it =  dObj.getRows("WidgetAlarmSeverity", dObj.getRow("WidgetAssociation"));
            if(!it.hasNext()){
                request.setAttribute("All", "true");
            }

            while(it.hasNext()) {
                Row severityRow = (Row)it.next();
                int severity = ((Integer)severityRow.get("SEVERITY")).intValue();
                switch(severity) {
                    case 1  :  request.setAttribute("Critical","true");
                               break;
                    case 2  :  request.setAttribute("Trouble","true");
                               break;
                    case 3  :  request.setAttribute("Attention","true");
                               break;
                    case 4  :  request.setAttribute("ServiceDown","true");
                               break;
                    case 5  :  request.setAttribute("Clear","true");
                               break;
                    default :  request.setAttribute("All","true");
                               break;
                }
            }
            WidgetUtil.getHideDialValue(widgetAssocID, request);
            request.setAttribute("opClear",opClear);
            request.setAttribute("type",type);
            WidgetUtil.setValuesInRequest(widgetAssocID,request);
        } catch(DataAccessException e) { throw new WidgetException(e); }
        return editPage;
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
        DataObject dObj = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));

        WidgetUtil.setValuesinDO(dObj,request);
        DataAccess.update(dObj);
        updateSeverity(request,widgetAssocID);
        WidgetUtil.saveHideDialValue(widgetAssocID, request);
        } catch (DataAccessException e) { throw new WidgetException(e); }
    }

    /**
     * Returns two entries: "List", the row Hashtables in query order, and "Details", a map from
     * severity name to row count. For example, rows with severities 1, 1, 2 give Details {name of
     * 1: 2, name of 2: 1}.
     */
    public Hashtable getViewDataDetails(WidgetParams params) throws WidgetException{
    	Vector data = new Vector();
        Hashtable viewData = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Hashtable propObj = new Hashtable();
        Hashtable toRet = new Hashtable();
        
    	ArrayList stmtValues = new ArrayList();
    	ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
    	
        try{
            String query = getQuery(params, stmtValues, stmtTypes);
            
            OpManagerLogger.printLog(4, "WidgetID : "+params.reportID+" : "+params.name+" Widget Query : \n"+query);
            
            // Values are bound in the same order getQuery appended its placeholders. The finally
            // block closes the result set and statement even when execution throws.
            stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
            ReportUtil.addPreparedStatementValues(stmt, stmtValues, stmtTypes);
            
            rs = stmt.executeQuery();
                while(rs.next()){
                    viewData = new Hashtable();
                    viewData.put("source",rs.getString(1));
                    viewData.put("category",rs.getString(2));
                    viewData.put("entity",rs.getString(3));
                    viewData.put("displayName",rs.getString(4));
                    // Column order follows the select list in getQuery: source, category, entity,
                    // display name, severity, message, modification time.
                    viewData.put("severity",rs.getInt(5));
                    // The icon path is built from the numeric severity, e.g. severity 2 gives
                    // /webclient/devices/images/status2.gif.
                    viewData.put("imgsrc", "/webclient/devices/images/status" + rs.getInt(5) + ".gif");
                    StringEscapeUtils StringEscapeUtils = new StringEscapeUtils();
                    // The message is trimmed before it is HTML-escaped, so the escaped text is
                    // what the widget renders.
                    viewData.put("message",StringEscapeUtils.escapeHtml4(OpManagerServerUtil.trimAlarmMessage(rs.getString(6))));
                    // MODTIME is read as a long and turned into display text by the report
                    // formatter.
                    viewData.put("ttime",ReportUtil.getInstance().formatDefaultTime(rs.getLong(7)));
                    String severity = SeverityInfo.getInstance().getName(rs.getInt(5));
                    // The first row of a severity stores 1; each later row reparses the stored
                    // count and adds one.
                    if(propObj.containsKey(severity)){
                    	propObj.put(severity, Integer.parseInt(propObj.get(severity).toString())+1);
                    }
                    else{
                    	propObj.put(severity, 1);
                    }
                    data.add(viewData);
                }
            }
        catch(SQLException e){throw new WidgetException(e);}
        finally{
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        toRet.put("Details",propObj);
        toRet.put("List",data);
    	return toRet;
    }
    
    /**
     * Runs the same query as getViewDataDetails but keeps raw column objects. It also adds
     * tooltipmessage, which holds the untrimmed, unescaped message next to the trimmed, escaped
     * one.
     */
    public Vector getViewData(WidgetParams params) throws WidgetException{
        Vector data = new Vector();
        Hashtable viewData = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        
    	ArrayList stmtValues = new ArrayList();
    	ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
    	
        try{
            String query = getQuery(params, stmtValues, stmtTypes);
            
            OpManagerLogger.printLog(4, "WidgetID : "+params.reportID+" : "+params.name+" Widget Query : \n"+query);
            
            stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
            ReportUtil.addPreparedStatementValues(stmt, stmtValues, stmtTypes);
            
            rs = stmt.executeQuery();
                while(rs.next()){
                    viewData = new Hashtable();
                    viewData.put("source",rs.getObject(1));
                    viewData.put("category",rs.getObject(2));
                    viewData.put("entity",rs.getObject(3));
                    viewData.put("displayName",rs.getObject(4));
                    viewData.put("severity",rs.getObject(5));
                    viewData.put("imgsrc", "/webclient/devices/images/status" + rs.getInt(5) + ".gif");
                    StringEscapeUtils StringEscapeUtils = new StringEscapeUtils();
                    viewData.put("message",StringEscapeUtils.escapeHtml4(OpManagerServerUtil.trimAlarmMessage(rs.getObject(6).toString())));
                    viewData.put("tooltipmessage",rs.getObject(6));
                    // Expects the driver to return MODTIME as a Long object; any other type fails
                    // the cast.
                    viewData.put("ttime",ReportUtil.getInstance().formatDefaultTime(((Long)rs.getObject(7)).longValue()));
                    data.add(viewData);
                }
            }
        catch(SQLException e){throw new WidgetException(e);}
        finally{
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
    	return data;
    }

    /**
     * Appends bind values and their types to stmtValues and stmtTypes in the same order as the '?'
     * placeholders it writes, so callers must pass empty lists and bind them in order. The row
     * limit depends on the database: MSSQL puts TOP right after select, MySQL and PostgreSQL add
     * limit at the end, and other databases get no cap. For example, showOnly 25 on MSSQL gives
     * "select  TOP 25 SOURCE..."; showOnly 0 with all false gives TOP 10 or limit 10.
     */
    protected String getQuery(WidgetParams params, ArrayList stmtValues, ArrayList<Integer> stmtTypes){
        String dbType = PureServerUtils.getDatabaseName();
        StringBuffer queryBuf = new StringBuffer("select ");
        if(dbType.equals("MSSQL")){
            if(params.range.showOnly!=0)
                 queryBuf.append(" TOP ").append(params.range.showOnly);
            else if (!all)
                 queryBuf.append(" TOP 10 ");
        }
        // The order of these seven columns is what both row readers rely on when they read by
        // index.
        queryBuf.append(" SOURCE,CATEGORY,AL.ENTITY,AL.DISPLAYNAME,AL.SEVERITY,MMESSAGE,MODTIME from Alert AL");
        // Restricts alarms to devices in the given sites through an aliased ManagedObject join. In
        // the SP edition the siteIds string replaces the customer id.
        if((params.customerId!=null)||(IT360Util.isSPEdition && (params.siteIds !=null)))
        {
        	String tempSiteId = params.customerId + "";
            if(IT360Util.isSPEdition) {
                tempSiteId = params.siteIds;
            }
            queryBuf.append( " INNER JOIN ManagedObject as MO ON AL.SOURCE=MO.NAME AND " +
                    "MO.SITEID in ("+ReportUtil.inQueryFormation(tempSiteId, stmtValues, stmtTypes)+") ");
        }
        // This branch needs a non-null customerId, which also satisfies the join condition above,
        // so the MO alias it filters on is always present. The id "-1" uses the filter overload
        // that takes no customer id.
        if((NmsUtil.isMSPCentral) && (params.customerId != null) && (!"".equals(String.valueOf(params.customerId).trim())))
        {
            String mspCentral = "";
            mspCentral =  "-1".equals(String.valueOf(params.customerId)) ? CustomerHandler.getInstance().getCustomerFilter("MO") : CustomerHandler.getInstance().getCustomerFilter("MO",Long.valueOf(params.customerId.longValue()).longValue());
            queryBuf.append( mspCentral+" ");
        }
        // Keeps only alarms whose source is a member of the named business-view group.
        if(params.bview!=null){
            queryBuf.append(" INNER JOIN GroupTable GT ON AL.SOURCE=GT.MEMBERNAME AND GT.NAME=? ");
            stmtValues.add(params.bview);
            stmtTypes.add(ReportUtil.STRING);
        }
        // Keeps alarms from devices in any of the selected logical groups. It joins ManagedObject
        // without an alias and a DISTINCT subquery of group members.
        if(params.logicalGroupId != 0L) {
            queryBuf.append("  INNER JOIN ManagedObject on AL.SOURCE=ManagedObject.NAME INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN ("+ReportUtil.inQueryFormation(params.selectedGroupIds, stmtValues, stmtTypes)+")) as GroupMO ON ManagedObject.MOID=GroupMO.MANAGEDID");
        }

        // True whenever the fromSDNWidget key is present, whatever its value.
        boolean fromSDN = ((params.addnlParams != null) && (params.addnlParams.get("fromSDNWidget") != null)) ? true : false;
        // The ManagedObject join is checked by text, so an earlier join from the logical-group
        // step or the aliased site join stops a second one. When this join is added, the user
        // filter below is skipped; when SDN mode finds an existing join, the user filter still
        // applies.
        if(fromSDN && (queryBuf.indexOf("INNER JOIN ManagedObject") == -1)) {
            queryBuf.append(" INNER JOIN ManagedObject on AL.SOURCE = ManagedObject.NAME");
        }
        else if(params.userName!=null) {
            queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("AL.SOURCE",params.userName,stmtValues, stmtTypes)+" ");
        }
        // Hook for subclasses to add joins; empty by default.
        queryBuf.append(joinQuery(params));

        // The severity join is added only when the widget has stored severities, with ws.ID bound
        // to reportID. If loading them fails, the error is printed and the query runs without a
        // severity filter.
        try {
            DataObject dObj= getDataObject(params.reportID);
            Iterator it =  dObj.getRows("WidgetAlarmSeverity", dObj.getRow("WidgetAssociation"));
            if(it.hasNext()){
                queryBuf.append(" INNER JOIN WidgetAlarmSeverity ws ON AL.SEVERITY=ws.SEVERITY AND ws.ID=? ");
                stmtValues.add(params.reportID);
                stmtTypes.add(ReportUtil.LONG);
            }
        }
        catch (DataAccessException dae){
            dae.printStackTrace();
        }
        // Every later condition is joined with AND when this text is non-empty. The NCM condition
        // below is always appended with AND, so it depends on the criteria having opened a WHERE
        // clause.
        String criteria = getCriteria(params);
        queryBuf.append(criteria);
        
        if(params.widgetName.equalsIgnoreCase("widget.name.ncmtrapalarms")) {
        	queryBuf.append(" AND AL.EVENTTYPE LIKE 'NCM%'");
        }

        // A category condition is added only when a category is set. It starts a WHERE clause only
        // if getCriteria returned an empty string.
        if((params.category!=null)){
            if(criteria.equals(""))
                queryBuf.append(" WHERE ");
            else
                queryBuf.append(" AND ");
            queryBuf.append(" AL.CATEGORY=? ");
            stmtValues.add(params.category);
            stmtTypes.add(ReportUtil.STRING);
        }
        // Reads the severity request parameter. inQueryFormation turns it into the placeholder
        // list and adds its values to the bind lists.
        String severity = params.request.getParameter("severity");
        if (severity != null) {
            if (criteria.equals("")) {
                queryBuf.append(" WHERE ");
            } else {
                queryBuf.append(" AND ");
            }
            queryBuf.append(" AL.SEVERITY IN ("+ReportUtil.inQueryFormation(severity, stmtValues, stmtTypes) +")");
        }
        if(fromSDN){
            if (criteria.equals("")) {
                queryBuf.append(" WHERE ");
            }
            else {
                queryBuf.append(" AND ");
            }
            // In SDN mode, keeps only devices listed as ACI objects, APIC objects or ACI fabric
            // objects.
            queryBuf.append ("(ManagedObject.MOID IN (SELECT ACIID FROM ACIObject) OR ManagedObject.MOID IN (SELECT APICID FROM APICObject) OR ManagedObject.MOID IN (SELECT ACIFABRICID from ACIFabricObject))");
        }
        // Newest alarms come first, so the row cap keeps the most recent ones.
        queryBuf.append(" order by AL.MODTIME DESC");
        if(dbType.equals("MYSQL")||dbType.equals("POSTGRESQL")){
            if(params.range.showOnly!=0)
                queryBuf.append(" limit ").append(params.range.showOnly);
            else if (!all)
                queryBuf.append(" limit 10");
        }
        return queryBuf.toString();
    }

   
    /**
     * Loads one WidgetAssociation row, matched on ASSOCIATIONID, together with all of its
     * WidgetAlarmSeverity rows.
     */
    public static DataObject getDataObject(Long widgetAssocID) throws DataAccessException{
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation","*"));
        sqi.addSelectColumn(new Column("WidgetAlarmSeverity","*"));

        // join type 1: widgets without severity rows are kept
        sqi.addJoin(new Join("WidgetAssociation","WidgetAlarmSeverity",new String[]{"ASSOCIATIONID"},new String[]{"ID"},1));

        // comparator 0: equality
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"),widgetAssocID,0));
        return DataAccess.get(sqi);
    }

    /**
     * Compares the stored severities with the submitted checkboxes, which must have the value
     * "on". It adds a row for each newly checked code and deletes rows for codes that were
     * unchecked. For example, stored {1,3} with Critical and Trouble checked adds 2, removes 3 and
     * keeps 1. If an All parameter is present, every severity row is deleted, which removes the
     * severity filter. Everything is written back in one DataAccess.update.
     */
    public static void updateSeverity(HttpServletRequest request,Long widgetAssocID) throws DataAccessException{
        DataObject dObj= getDataObject(widgetAssocID);

        Row widgetAssocRow =dObj.getRow("WidgetAssociation");
        dObj.updateRow(widgetAssocRow);

        Iterator it = dObj.getRows("WidgetAlarmSeverity",widgetAssocRow);
        Row severityRow;
        Integer temp;
        Vector severityVec= new Vector();

        while(it.hasNext()) {
            severityRow =(Row)it.next();
            temp = (Integer)severityRow.get("SEVERITY");
            severityVec.add(temp);
        }
        // All takes priority: when present, the individual checkboxes are not read.
        if(request.getParameter("All") == null) {
            if(request.getParameter("Critical")!=null && request.getParameter("Critical").equals("on")) {
                if(!severityVec.contains(new Integer(1)))
                    setSeverityInDo(dObj,new Integer(1),request);
            } else {
                if (severityVec.contains(new Integer(1))) {
                    severityRow = dObj.getRow("WidgetAlarmSeverity", widgetAssocRow);
                    severityRow.set("SEVERITY",new Integer(1));
                    dObj.deleteRow(severityRow);
                }
            }
            if(request.getParameter("Trouble")!=null && request.getParameter("Trouble").equals("on")) {
                if(!severityVec.contains(new Integer(2)))
                    setSeverityInDo(dObj,new Integer(2),request);
            } else {
                if (severityVec.contains(new Integer(2))) {
                     severityRow = dObj.getRow("WidgetAlarmSeverity", widgetAssocRow);
                    severityRow.set("SEVERITY",new Integer(2));
                    dObj.deleteRow(severityRow);
                }
            }
            if(request.getParameter("Attention")!=null && request.getParameter("Attention").equals("on")) {
                if(!severityVec.contains(new Integer(3)))
                    setSeverityInDo(dObj,new Integer(3),request);
            } else {
                if(severityVec.contains(new Integer(3))) {
                    severityRow = dObj.getRow("WidgetAlarmSeverity", widgetAssocRow);
                    severityRow.set("SEVERITY",new Integer(3));
                    dObj.deleteRow(severityRow);
                }
            }
            if(request.getParameter("ServiceDown")!=null && request.getParameter("ServiceDown").equals("on")) {
                if(!severityVec.contains(new Integer(4)))
                    setSeverityInDo(dObj,new Integer(4),request);
            } else {
                if(severityVec.contains(new Integer(4))) {
                    severityRow = dObj.getRow("WidgetAlarmSeverity", widgetAssocRow);
                    severityRow.set("SEVERITY",new Integer(4));
                    dObj.deleteRow(severityRow);
                }
            }
            if(request.getParameter("Clear")!=null && request.getParameter("Clear").equals("on")) {
                if(!severityVec.contains(new Integer(5)))
                    setSeverityInDo(dObj,new Integer(5),request);
            } else {
                if(severityVec.contains(new Integer(5))) {
                    severityRow = dObj.getRow("WidgetAlarmSeverity", widgetAssocRow);
                    severityRow.set("SEVERITY",new Integer(5));
                    dObj.deleteRow(severityRow);
                }
            }
        }
        else{
            dObj.deleteRows("WidgetAlarmSeverity", widgetAssocRow);
        }
        DataAccess.update(dObj);
    }

    /**
     * The new row's ID comes from the widgetID request parameter, not from the association id, so
     * that parameter must parse as a long.
     */
    private static void setSeverityInDo(DataObject dObj,Integer severity,HttpServletRequest request) throws DataAccessException{
        Row tempRow = new Row("WidgetAlarmSeverity");
        tempRow.set("ID",Long.valueOf(request.getParameter("widgetID")));
        tempRow.set("SEVERITY",severity);
        dObj.addRow(tempRow);
    }

    /**
     * Column keys for the non-v2 page, in display order.
     */
    public static Vector getHeaderList(){
        Vector headers = new Vector();
        headers.add("source");
        headers.add("message");
        headers.add("severity");
        headers.add("who");
        headers.add("category");
        headers.add("modTime");
        return headers;
    }

    /**
     * By default hides severity 5, the code showEdit labels Clear. Overrides should still open a
     * WHERE clause, because getQuery appends some conditions with AND unconditionally.
     */
    protected String getCriteria(WidgetParams params){
        return " WHERE AL.SEVERITY!=5 ";
    }

    /**
     * Default adds no extra joins; subclasses return join text that is appended before the
     * severity join and the WHERE clause.
     */
    protected String joinQuery(WidgetParams params){
        return "";
    }
}
