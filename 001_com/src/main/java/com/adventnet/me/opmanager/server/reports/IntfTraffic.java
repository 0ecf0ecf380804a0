package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Interface traffic report and widget: the interfaces of the utilisation report ranked by their
 * traffic in bits per second (received plus transmitted) instead of their percent utilisation.
 */
public class IntfTraffic extends IntfUtilisation {

    public IntfTraffic() {
        super();
        trafficUtil = false;
    }

    @Override
    protected String getInitialPart(ReportParams params, String initBlock) {
        String rcv = DBTYPE.equalsIgnoreCase("MSSQL") ? RCVTRAFFICMSSQL : RCVTRAFFIC;	//No I18N
        String trans = DBTYPE.equalsIgnoreCase("MSSQL") ? TRANSTRAFFICMSSQL : TRANSTRAFFIC;	//No I18N
        String query = opmUtil.findAndReplaceAll(initBlock, "\\$avgColumn", rcv + "+" + trans);
        query = opmUtil.findAndReplaceAll(query, "\\$rcvColumn", rcv);
        query = opmUtil.findAndReplaceAll(query, "\\$transColumn", trans);
        query = opmUtil.findAndReplaceAll(query, "\\$startTime", new OpManagerTimeStamp(params.time.startTime).toString());
        return opmUtil.findAndReplaceAll(query, "\\$endTime", new OpManagerTimeStamp(params.time.endTime).toString());
    }

    /** Traffic is not a percentage, so it is not capped. */
    @Override
    protected Object round(float trafficVal) {
        return new Float(trafficVal);
    }

    @Override
    protected ArrayList getHeaders() {
        return new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.reports.tags.DeviceName"), NmsUtil.GetString("webclient.topo.interfaceName"), NmsUtil.GetString("webclient.devices.details.inSpeed"), NmsUtil.GetString("webclient.devices.details.rx.traffic"), NmsUtil.GetString("webclient.devices.intftypes.outSpeed"), NmsUtil.GetString("webclient.devices.details.tx.traffic")));
    }

    @Override
    protected String getPageDef() {
        return "intfTraffic";	//NO I18N
    }
}
