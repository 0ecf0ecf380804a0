/*
 * Rewrites one aggregate SQL query so it reads from a set of time-partitioned tables. setQuery or
 * setInnerQuery splits the query around its "from ( ... ) as tempTable" (or innerTempTable)
 * subquery into a prefix, an inner part and a suffix. getQuery then picks the tables for the time
 * range and rebuilds the query as the prefix, then one copy of the inner part per table joined by
 * UNION ALL, then the suffix. One of the setters must run before getQuery, and the parent's table
 * name and time object must already be set.
 */
package com.calvodex.opmanager.vservers.reports;

import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Timestamp;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynatableExtendedQueryObject extends DynatableQueryObject {
 

    //outer query parts wrapped around the per-table union
    private String aggregateQryPrefix = null;
    private String aggregateQrySuffix = null;
    
    public DynatableExtendedQueryObject()
    {
    }
    
    @Override
    public void setQuery(String temp) {
        // Unlike the parent, the query is not stored whole: only its inner subquery becomes
        // dynatableQuery, and the outer parts go to the prefix and suffix fields.
        findDynaTableQuery(temp);
    }

    public void setInnerQuery(String temp)
    {
        findDynaTableInnerQuery(temp);
    }

    @Override
    public String getQuery()
    {
        List tableList = getTableList();
        int size = tableList.size();
        String resultUnionQry = null;
        String dynaTableName = null;
        if (size>0)
        {
            dynaTableName = (String) tableList.get(0);
            // When no partition tables are found, the inner query still runs once, against the
            // base table itself.
            resultUnionQry = "( "+dynatableQuery.replaceAll("\\$tableName",dynaTableName)+" ) ";
        }
        else 
        {
            //if no DynaTable present, just take base table name
            resultUnionQry = "( "+dynatableQuery.replaceAll("\\$tableName",baseTableName)+" ) ";
        }
        
        StringBuffer queryBuffer = new StringBuffer();
        queryBuffer.append(aggregateQryPrefix);
        queryBuffer.append(resultUnionQry);
        for (int i=1;i<size;i++)
        {
            queryBuffer.append(UNION_ALL);
            queryBuffer.append(" ( ");
            dynaTableName = (String) tableList.get(i);
            queryBuffer.append(dynatableQuery.replaceAll("\\$tableName",dynaTableName));
            queryBuffer.append(" ) ");
        }
        queryBuffer.append(aggregateQrySuffix);

        return  queryBuffer.toString();
    }

    private void findDynaTableQuery(String qry)
    {
        // Greedy group 1 makes the split use the last "from (" that is still followed by ") as
        // tempTable", and lazy group 2 stops at the first such close. Example: "select avg(v) from
        // (select v from $tableName) as tempTable" gives prefix "select avg(v) from (", inner
        // "select v from $tableName" and suffix ") as tempTable". Without DOTALL, "." does not
        // match line breaks, so both markers must sit on one line. If nothing matches, the three
        // fields keep their earlier values.
        String regEx = "(.*from\\s*?\\()(.*?)(\\)\\s*as\\s+tempTable.*)";
        Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(qry);
        if (matcher.find())
        {
            aggregateQryPrefix = matcher.group(1);
            dynatableQuery = matcher.group(2);
            aggregateQrySuffix = matcher.group(3);
        }
        
    }

     private void findDynaTableInnerQuery(String qry)
    {
        // Same split as findDynaTableQuery, keyed on the innerTempTable alias instead.
        String regEx = "(.*from\\s*?\\()(.*?)(\\)\\s*as\\s+innerTempTable.*)";
        Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(qry);
        if (matcher.find())
        {
            aggregateQryPrefix = matcher.group(1);
            dynatableQuery = matcher.group(2);
            aggregateQrySuffix = matcher.group(3);
        }
        
    }

    private List getTableList() {        
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        long startTimeL = startTime.getTime();
        long endTimeL = endTime.getTime();
        long currTimeL = System.currentTimeMillis();
        List tableList = null;
        // Only the start time picks the tier: newer than now minus cleanup interval 1 reads raw
        // tables, newer than now minus interval 2 reads Hourly tables, and anything older reads
        // Daily tables. Each coarser tier falls back one step when the handler returns null or an
        // empty list.
        if (startTimeL > currTimeL - DataMgmtHandler.getInstance().getCleanupInterval(1))  //raw
        {
            tableList = getRawTables(startTimeL, endTimeL);
        }
        else if (startTimeL > currTimeL - DataMgmtHandler.getInstance().getCleanupInterval(2))  //hourly
        {
            tableList = dynaTableHandler.getTables(baseTableName+"Hourly", startTimeL, endTimeL);
            if(tableList == null || tableList.isEmpty() ){
                tableList = getRawTables(startTimeL, endTimeL);
            }
        }
        else
        {
            tableList = dynaTableHandler.getTables(baseTableName+"Daily", startTimeL, endTimeL);
            if(tableList == null || tableList.isEmpty() ){
                tableList = dynaTableHandler.getTables(baseTableName+"Hourly", startTimeL, endTimeL);
            }
        }
        return tableList;
    }

    private List getRawTables(long startTimeL, long endTimeL)   
    {
        List tableList = null;
        // Server role 1 reads Hourly tables even for the raw tier; any other role reads tables
        // under the bare base name.
        if (NmsUtil.getServerRole() == 1)
        {
            tableList = dynaTableHandler.getTables(baseTableName+"Hourly", startTimeL, endTimeL);
        }
        else
        {
            tableList = dynaTableHandler.getTables(baseTableName, startTimeL, endTimeL);
        }
        return tableList;
    }

    
}
