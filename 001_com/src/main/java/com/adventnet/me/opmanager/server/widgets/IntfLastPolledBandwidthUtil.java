package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Widget of the last polled bandwidth utilization of one interface (the MOID of the widget's
 * WidgetMOIDDetails row): its receive and transmit utilization (%) and traffic (bps) of the last
 * poll of the past hour. RealTimeTrafficWidget polls it in real time instead.
 */
public class IntfLastPolledBandwidthUtil extends DefaultWidgetDataSource {

    private static final long HOUR = 60L * 60 * 1000;

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Row idRow = DataAccess.get("WidgetMOIDDetails", new Criteria(new Column("WidgetMOIDDetails", "ID"), params.reportID, 0)).getRow("WidgetMOIDDetails");
            if (idRow == null) {
                throw new DataNotFoundException("Element not selected to show data.");
            }
            long moId = Long.parseLong(idRow.get("MOID").toString());
            long endTime = System.currentTimeMillis();
            Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(endTime - HOUR, endTime, false, true);
            List tableNames = IntfDataTableHandler.getInstance().getTableList(tables, false);
            Map data = null;
            for (Iterator it = tableNames.iterator(); it.hasNext() && data == null;) {
                String table = it.next().toString();
                ps = ConnectionPool.getInstance().getConnection().prepareStatement("select CAST(INOCTETS As numeric)*800000/(DELTATIME*(IFSPEEDIN+0.0001)), CAST(OUTOCTETS As numeric)*800000/(DELTATIME*(IFSPEEDOUT+0.0001)), CAST(INOCTETS As numeric)*8*1000/DELTATIME, CAST(OUTOCTETS As numeric)*8*1000/DELTATIME, COLLECTIONTIME from " + table + " comm INNER JOIN ManagedObject mo ON mo.MOID=comm.ID INNER JOIN SnmpInterface si ON si.NAME=mo.NAME where comm.ID=? and DELTATIME>0 order by COLLECTIONTIME desc limit 1");
                ps.setLong(1, moId);
                rs = ps.executeQuery();
                if (rs.next()) {
                    data = new HashMap();
                    data.put("rxUtil", ReportUtil.getGraphDecimalFormat(Math.min(rs.getDouble(1), 100)));
                    data.put("txUtil", ReportUtil.getGraphDecimalFormat(Math.min(rs.getDouble(2), 100)));
                    data.put("rxTraffic", ReportUtil.getGraphDecimalFormat(rs.getDouble(3)));
                    data.put("txTraffic", ReportUtil.getGraphDecimalFormat(rs.getDouble(4)));
                    data.put("time", String.valueOf(rs.getObject(5)));
                }
                rs.close();
                ps.close();
                rs = null;
                ps = null;
            }
            if (data == null) {
                throw new DataNotFoundException();
            }
            response.reportData = data;
        } catch (DataNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new DataNotFoundException(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(4, "Cannot close the statement", e);
            }
        }
        response.forward = "IfLastPolledUtil";
        return response;
    }

    @Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        WidgetUtil.setMOIDsInRequest(widgetAssocID, request);
        return "editIfLastPolledUtil";
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
            WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, Long.valueOf(request.getParameter("moID")));
            DataAccess.update(widgetDO);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    @Override
    public boolean checkUserAccess(Long widgetAssocID, String userName) {
        return WidgetUtil.isMOIDAccessible(widgetAssocID, userName);
    }
}
