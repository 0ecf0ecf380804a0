package com.adventnet.me.opmanager.server.reports;

import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Top N report and widget of disk space utilization: the devices' minimum, maximum and average
 * disk utilization (%) over the period, from the SNMP and WMI disk utilization monitors.
 */
public class DiskSpaceUtilization extends DiskSpaceReports {

    protected static final String DISK_POLICIES = "'DiskUtilization','WMI-DiskUtilization'";	//No I18N

    public DiskSpaceUtilization() {
        super();
        this.pageDef = "deviceList";
        this.widgetForward = "DiskSpaceUtilization";
    }

    @Override
    protected StringBuffer getGraphNameBlock(ReportParams params, ReportResponse resp) throws DataNotFoundException {
        Map graphMap = new HashMap();
        graphMap.put("MonitorName", NmsUtil.GetString("DiskUtilization"));
        resp.additionalRespData = graphMap;
        ((List) resp.headers).add(NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue") + " - %");
        return new StringBuffer(" AND PolledData.POLICYNAME IN (").append(DISK_POLICIES).append(")");
    }
}
