// Stand-in for the host's communication layer between a Central server and its probes, probe side: every
// ReadInterval seconds (conf/SPPComm.xml, SPPCommParser) it posts the data NOCServerCommAPI queued for the Central
// to the Central's SPPCommServlet (address in nocserverdetails.xml), with this probe's name, ID, web protocol and port
// and the key the Central gave it, stamps the probe's last contact with the Central (DistributedProbeUtil), and hands
// each DataObject of the answer to the module registered for its module ID with NOCServerCommAPI.
package com.adventnet.nms.extranet.comm;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class SPPCommClient implements Runnable
{
    public void run()
    {
        while (true) {
            try {
                Thread.sleep(1000L * readInterval());
                exchange();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("SPPCommClient: the Central server is not reached", e);
            }
        }
    }

    private static long readInterval()
    {
        try {
            return Long.parseLong(SPPCommParser.getInstance().getMainProperty("ReadInterval"));
        } catch (Exception e) {
            return 30;
        }
    }

    /** Sends the queued data to the Central server and takes what it queued for this probe. */
    public static void exchange() throws Exception
    {
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        if (api.getNOCServerName() == null) {
            return;
        }
        List<DataObject> pending = api.takePendingData();
        List<DataObject> answer;
        try {
            URL url = new URL(api.getNOCProtocol(), api.getNOCServerName(), api.getNOCServerPort(), SPPCommServlet.PATH);
            answer = post(url, Proxy.NO_PROXY, Map.of("ProbeName", api.getRegionID(), "ProbeID", String.valueOf(api.getProbeID()),
                    "ProbeProtocol", NmsUtil.getProtocolName(), "ProbePort", NmsUtil.getWebServerPort(), "authKey", String.valueOf(DistributedProbeUtil.getAuthKey()), "Poll", "true"), pending);
        } catch (Exception e) {
            for (DataObject dataObject : pending) {
                api.sendData(dataObject, dataObject.getNotificationType(), dataObject.getDataPriority());
            }
            throw e;
        }
        DistributedProbeUtil.setLastUpdateTimeOfRegion();
        for (DataObject dataObject : answer) {
            api.notifyListener(dataObject);
        }
    }

    /**
     * Posts the data to a Central's communication servlet (url) with the probe's headers (ProbeName, authKey; Poll true
     * takes the data the Central queued for the probe); answers that data.
     */
    public static List<DataObject> post(URL url, Proxy proxy, Map<String, String> headers, List<DataObject> data) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) url.openConnection(proxy);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(30000);
        c.setReadTimeout(60000);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        headers.forEach(c::setRequestProperty);
        SPPCommServlet.write(data, c.getOutputStream());
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new java.io.IOException("The Central server answered " + c.getResponseCode());
        }
        return SPPCommServlet.read(c.getInputStream());
    }
}
