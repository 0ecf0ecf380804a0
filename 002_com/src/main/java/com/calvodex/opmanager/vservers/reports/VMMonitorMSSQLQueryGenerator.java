/*
 * Supplies SQL Server syntax to the report query builder. Row limits use TOP instead of a trailing
 * clause, time is bucketed by 5 minutes or by minute, and nulls and booleans are wrapped in ISNULL
 * and CAST. Pages are selected with nested TOP queries: getPrefixForPagination and
 * getSuffixForPagination are placed around one inner select.
 */
package com.calvodex.opmanager.vservers.reports;

import com.adventnet.me.opmanager.server.availability.TimeObject;

import java.util.List;

public class VMMonitorMSSQLQueryGenerator extends VMMonitorQueryGenerator
{
    
    protected VMMonitorMSSQLQueryGenerator()
    {
    }

    @Override
    public String getLimitPrefix(int limit)
    {
        // A negative limit produces no TOP clause at all.
        if(limit < 0){
            return "";
        }
        return "TOP "+limit;
    }

    @Override
    public String getLimitSuffix(int limit)
    {
        return "";
    }
    
    @Override
    public String getLimitPrefix(String limit) {
        return "TOP "+limit;
    }
    
    @Override
    public String getLimitSuffix(String limit) {
        return "";
    }

    @Override
     public String getLimitSuffix(int pageNumber, int pageLength) {
        return "";
     }

    @Override
    public String getGroupByExpForStackedChart(String time_column_name, TimeObject timeObj) {
        // Rebuilds the timestamp from its date (style 120 cut to 10 chars), its hour, and its
        // minute rounded up to the next 5-minute step. For 10:07, 7/5=1 and (1+1)*5=10, giving
        // 10:10; 10:05 also gives 10:10.
        String groupByExp = "DATEADD(MINUTE,(DATEPART(MINUTE,"+time_column_name+")/5 + 1)*5,DATEADD(HOUR,DATEPART(HOUR,"+time_column_name+"),CAST(CONVERT(char(10),"+time_column_name+",120) as DATETIME)))";
        return groupByExp;
    }

    @Override
    public String getGroupByExpression(String timeColumn, int timeUnit) {
        // Only timeUnit 12 gets an expression: the first 16 chars of style 120, which groups by
        // minute. Any other unit gets an empty string.
        if(timeUnit == 12){
            String dateFormat = "CONVERT(char(16),"+timeColumn+",120)";
            return dateFormat;
        }
        return "";
    }

    @Override
    public String getPrefixForPagination(int viewLen, int totVMs, int startInd) {

        int vmsToShow = viewLen;
        int howManyVMs = startInd +  viewLen;

        // Clamps the last page. With viewLen 10, startInd 20 and totVMs 25, the result is TOP 5 of
        // TOP 25. A totVMs of 0 or less skips the clamp.
        if ((howManyVMs > totVMs) && (totVMs > 0))
        {
            howManyVMs = totVMs ;
            vmsToShow = howManyVMs - startInd;
        }

        return "SELECT * FROM (SELECT TOP "+vmsToShow+" * FROM (SELECT TOP "+howManyVMs;
    }

    @Override
    public String getSuffixForPagination(List<String> orderByColumnLst, String sortOrder, int startVInd, int viewLen)
    {
        String sortReverse = "";
        if("DESC".equalsIgnoreCase(sortOrder)) {
            sortReverse = "ASC";
        }
        else {
            sortReverse = "DESC";
        }

        String orderByColumns = "";
        String revOrderByColumns = "";
        int cnt = 0;
        for(String colName : orderByColumnLst) {
            if (cnt > 0) {
                orderByColumns = orderByColumns + ", ";
                revOrderByColumns = revOrderByColumns + ", ";
            }
            orderByColumns = orderByColumns + colName + " " + sortOrder;
            revOrderByColumns = revOrderByColumns + colName + " " + sortReverse;
            cnt++;
        }

        // The innermost TOP takes the first rows in the wanted order, the middle TOP reverses them
        // to keep the last ones, and the outer ORDER BY restores the order. Columns [a, b] with
        // DESC give "ORDER BY a DESC, b DESC) AS fIn ORDER BY a ASC, b ASC) AS sIn ORDER BY a
        // DESC, b DESC". Any sortOrder other than DESC is reversed to DESC.
        return  "ORDER BY "+orderByColumns+") AS fIn ORDER BY "+revOrderByColumns+") AS sIn ORDER BY "+orderByColumns;
    }
    
    @Override
    public String castBooleanColumnAsInteger(String columnName,String columAlias) {
        columnName = "CAST("+columnName+" AS INTEGER) ";
        if(columAlias != null && !("".equals(columAlias))){
            columnName = columnName+" AS "+columAlias;
        }
        return columnName;
    }

    @Override
    public String nullReplacementFunction(String columnField, String replacement, String columnAlias) {
        // The replacement is put inside single quotes as a string literal, and an alias is added
        // only when it is not blank after trimming.
        String func = " ISNULL("+columnField+", '"+replacement+"')";
        if(columnAlias != null && !(columnAlias.trim().equals(""))){
            func = func+" AS "+columnAlias+" ";
        }
        return func;
    }
}
