/*
 * Builds one SQL query over every dynamic table the handler lists for a base table and time range.
 * It puts each table name in place of $tableName in a template and joins the copies with UNION
 * ALL. setQuery, setTableName and setTimeObject must all run before getQuery.
 */
package com.calvodex.opmanager.vservers.reports;

import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;

import java.sql.Timestamp;
import java.util.List;

public class DynatableQueryObject {
    protected static final String UNION_ALL = "UNION ALL";
    protected String dynatableQuery = "";
    protected String baseTableName = "";
    protected TimeObject timeObj = null;

    /**
     * A single handler, fetched when the class loads, is shared by all instances and subclasses.
     */
    static DynamicTableHandler dynaTableHandler = DynamicTableHandler.getInstance();
    public boolean enableGroupBy = true;
    public boolean enableOrderByTime = true;

    public DynatableQueryObject()
    {
    }

    public void setQuery(String temp) {
            dynatableQuery = temp;
    }

    public void setTimeObject(TimeObject timeObject) {
            timeObj = timeObject;
    }
    
    public void setTableName(String tblName) {
            baseTableName = tblName;
    }
        
    public String getQuery()
    {
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		long startTimeL = startTime.getTime();
		long endTimeL = endTime.getTime();

	    List tableList = dynaTableHandler.getTables(baseTableName, startTimeL, endTimeL);
        int size = tableList.size();
        String resultUnionQry = null;
        String dynaTableName = null;
        if (size>0)
        {
            dynaTableName = (String) tableList.get(0);
            // "\\$" makes the regex match a literal dollar sign, so every "$tableName" in the
            // template is replaced, not just the first.
            resultUnionQry = "( "+dynatableQuery.replaceAll("\\$tableName",dynaTableName)+" ) ";
        }
        
	    StringBuffer queryBuffer = new StringBuffer();
        queryBuffer.append(resultUnionQry);
	    // The loop starts at 1 because the first table was added without a leading UNION ALL. For
	    // tables A, B and C the result is "( qA ) UNION ALL ( qB ) UNION ALL ( qC ) ".
	    for (int i=1;i<size;i++)
	    {
            queryBuffer.append(UNION_ALL);
            queryBuffer.append(" ( ");
	            dynaTableName = (String) tableList.get(i);
            queryBuffer.append(dynatableQuery.replaceAll("\\$tableName",dynaTableName));
            queryBuffer.append(" ) ");
	    }
        return  queryBuffer.toString();
    }

}
