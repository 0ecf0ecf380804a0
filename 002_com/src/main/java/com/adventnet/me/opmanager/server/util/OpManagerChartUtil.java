package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpSession;

/**
 * The performance graphs of the devices: the values their monitors (PolledData) collected.
 */
public class OpManagerChartUtil {

    /**
     * The values of a device's graph (prop: graphName, startTime, endTime in milliseconds) over the
     * period, as graph name to Properties holding "data": each instance to its values in time order
     * (index to Properties of "Date", the formatted time, and "Values"); the graph name maps to
     * "NODATA" when nothing was collected.
     */
    public Properties getSingleGraphDetails(String nameOfTheMO, String userName, int graphCount, String period, String instance, Properties prop, HttpSession session, String chartType) {
        String graphName = prop.getProperty("graphName");
        long startTime = Long.parseLong(prop.getProperty("startTime"));
        long endTime = Long.parseLong(prop.getProperty("endTime"));
        Properties data = new Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            List tables = DynamicTableHandler.getInstance().getTables(startTime, endTime, false);
            for (Iterator it = tables.iterator(); it.hasNext();) {
                ps = ConnectionPool.getInstance().getConnection().prepareStatement("select s.INSTANCE, s.TTIME, s.VAL from " + it.next()
                        + " s inner join PolledData pd on pd.ID=s.POLLID where pd.POLICYNAME=? and pd.PARENTOBJ=? and s.TTIME>=? and s.TTIME<=?" + (instance == null ? "" : " and s.INSTANCE=?") + " order by s.TTIME");
                ps.setString(1, graphName);
                ps.setString(2, nameOfTheMO);
                ps.setLong(3, startTime);
                ps.setLong(4, endTime);
                if (instance != null) {
                    ps.setString(5, instance);
                }
                rs = ps.executeQuery();
                while (rs.next()) {
                    String inst = rs.getString(1) == null || rs.getString(1).equals("") ? graphName : rs.getString(1);
                    Properties values = (Properties) data.get(inst);
                    if (values == null) {
                        values = new Properties();
                        data.put(inst, values);
                    }
                    Properties value = new Properties();
                    value.setProperty("Date", ReportUtil.getInstance().getDefaultDateTimeformat().format(new Date(rs.getLong(2))));
                    value.setProperty("Values", String.valueOf(rs.getDouble(3)));
                    values.put(Integer.valueOf(values.size()), value);
                }
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
                rs = null;
                ps = null;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerChartUtil: cannot read the graph " + graphName + " of " + nameOfTheMO, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        Properties toRet = new Properties();
        if (data.isEmpty()) {
            toRet.put(graphName, "NODATA");
        } else {
            Properties graph = new Properties();
            graph.put("data", data);
            toRet.put(graphName, graph);
        }
        return toRet;
    }
}
