package com.adventnet.me.opmanager.server.statuspoll;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.poll.OpManagerDataCollector;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

/**
 * The status poll thresholds: after how many failed polls in a row a device is in attention (3),
 * trouble (2) or critical/down (1), and the alarm message of each, from the table
 * DevicePollingConfigurations (SEVERITY, POLLCOUNT, ALERTMESSAGE). A poll count of -1 turns that
 * level off. The values of the last load stand in the static fields; each device polled gets its
 * own copy in the data collector's pollConfigMap.
 */
public class DevicePollingConfigurations
{
    public static int attentionPollCount = -1;
    public static int troublePollCount = -1;
    public static int criticalPollCount = -1;
    public static String attentionMsg = null;
    public static String troubleMsg = null;
    public static String criticalMsg = null;

    private int attentionCount = -1;
    private int troubleCount = -1;
    private int criticalCount = -1;

    public DevicePollingConfigurations(int attentionCount, int troubleCount, int criticalCount)
    {
        this.attentionCount = attentionCount;
        this.troubleCount = troubleCount;
        this.criticalCount = criticalCount;
    }

    /**
     * Loads the thresholds into the static fields and puts the device's copy into the data
     * collector's pollConfigMap. When no row is there, all counts stay -1 (nothing configured).
     */
    public static synchronized void getDevicePollingConfigurations(String deviceName)
    {
        int attention = -1, trouble = -1, critical = -1;
        String attMsg = null, troMsg = null, criMsg = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("DevicePollingConfigurations"));
            sq.addSelectColumn(new Column("DevicePollingConfigurations", "*"));
            DataObject dataObj = DataAccess.get(sq);
            Iterator it = dataObj.getRows("DevicePollingConfigurations");
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                int severity = ((Number) row.get("SEVERITY")).intValue();
                int pollCount = ((Number) row.get("POLLCOUNT")).intValue();
                String msg = (String) row.get("ALERTMESSAGE");
                msg = (msg == null) ? null : NmsUtil.GetString(msg);
                switch (severity)
                {
                    case 1:
                        critical = pollCount;
                        criMsg = msg;
                        break;
                    case 2:
                        trouble = pollCount;
                        troMsg = msg;
                        break;
                    case 3:
                        attention = pollCount;
                        attMsg = msg;
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printLog(1, "DevicePollingConfigurations :: unable to load the polling configurations :: " + ex.getMessage());
        }
        attentionPollCount = attention;
        troublePollCount = trouble;
        criticalPollCount = critical;
        attentionMsg = attMsg;
        troubleMsg = troMsg;
        criticalMsg = criMsg;
        if (deviceName != null && !(attention == -1 && trouble == -1 && critical == -1))
        {
            OpManagerDataCollector.getInstance().pollConfigMap.put(deviceName, new DevicePollingConfigurations(attention, trouble, critical));
        }
    }

    public int getAttentionPollCount()
    {
        return attentionCount;
    }

    public int getTroublePollCount()
    {
        return troubleCount;
    }

    public int getCriticalPollCount()
    {
        return criticalCount;
    }
}
