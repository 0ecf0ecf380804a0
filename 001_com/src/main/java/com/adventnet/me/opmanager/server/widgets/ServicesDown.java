/*
 * Lists down services by extending DevicesDown and overriding its query parts, with the widget
 * type servicesdown and the page ServicesDownPage. getQuery builds a subquery of down elements
 * with their downtime start and parent name. It then joins that subquery back to ManagedObject by
 * parent name, so every row carries the parent device's NAME and DISPLAYNAME beside the element's
 * type and start time.
 */
package com.adventnet.me.opmanager.server.widgets;

public class ServicesDown extends DevicesDown {

    public ServicesDown() {
        type = "servicesdown";
        forwardStr = "ServicesDownPage";
    }
    
    // Joins the services with their open downtime records.
    protected String joinQuery(WidgetParams params) {
        String joinQuery = " INNER JOIN InetService INS ON MO.NAME=INS.NAME "
                + " INNER JOIN DownTimeStart DTS ON MO.MOID=DTS.ELEMENTID ";
        return joinQuery;
    }

    /**
     * The returned text ends inside an unclosed FROM subquery; getQuery appends joins and criteria
     * there and then closes it.
     */
    protected String getColumnsToQuery() {
        String columnsToQry = " MO.NAME,DISPLAYNAME,SERVICESDOWN.MOTYPE AS motype,"
                + "SERVICESDOWN.STIME AS starttime,SERVICESDOWN.PARENT"
                + " FROM (SELECT MO.TYPE AS MOTYPE,DTS.STARTTIME AS STIME,MO.PARENTKEY"
                + " AS PARENT FROM ManagedObject MO "
                + " INNER JOIN OpManagerObject OPMOBJ ON MO.PARENTKEY=OPMOBJ.NAME";
        return columnsToQry;
    }
    
    protected String getQuery(WidgetParams params) throws WidgetException{
        
        StringBuffer queryBuf = new StringBuffer("select ");
        queryBuf.append(getColumnsToQuery());
        
        // Only one scoping join is added, checked in order: selected logical groups, then a
        // business view name, then the user's mapped business views; the last two bind their value
        // to a '?' placeholder.
        if (params.logicalGroupId != 0) {
            queryBuf.append(" INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID "
                    + "from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID "
                    + " INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID "
                    + "and LG.GROUPID IN (").append(params.selectedGroupIds).append(")) as GroupMO "
                    + "ON MO.MOID=GroupMO.MANAGEDID");
        } else if (params.bview != null) {
            queryBuf.append(" INNER JOIN GroupTable GT ON OPMOBJ.NAME=GT.MEMBERNAME AND GT.NAME=? ");
        } else if(params.userName != null){
            queryBuf.append(" inner join GroupTable on OPMOBJ.NAME=GroupTable.MEMBERNAME "
                    + "inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME "
                    + "inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID "
                    + "inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
        }

        // joinQuery and the criteria must come after the scoping join and before the subquery is
        // closed.
        queryBuf.append(joinQuery(params));
        
        String criteria = getCriteria(params);

        queryBuf.append(criteria);
        appendCategoryinQuery(params, queryBuf);
        // Matching SERVICESDOWN.PARENT to MO.NAME makes the outer NAME and DISPLAYNAME those of
        // the parent device.
        queryBuf.append(") AS SERVICESDOWN, ManagedObject MO WHERE SERVICESDOWN.PARENT=MO.NAME");

        return queryBuf.toString();
    }

}
