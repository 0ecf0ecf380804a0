package com.calvodex.opmanager.server.restapi;

import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Devices monitored through a REST API controller (e.g. the children of an ACI controller): their
 * polls name the controller as their reporting server.
 */
public class RESTAPIUtil {

    private static RESTAPIUtil restUtil = null;

    private RESTAPIUtil() {
    }

    public static synchronized RESTAPIUtil getInstance() {
        if (restUtil == null) {
            restUtil = new RESTAPIUtil();
        }
        return restUtil;
    }

    /** The controller the device is polled through, or null when it is polled by itself. */
    public String getReportServer(ManagedObject mo) {
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        if (mo == null || pollAPI == null) {
            return null;
        }
        Vector polls = pollAPI.getPollsForAgent(mo.getName());
        if (polls == null) {
            return null;
        }
        for (Enumeration en = polls.elements(); en.hasMoreElements();) {
            String reportServer = ((PolledData) en.nextElement()).getReportingServer();
            if (reportServer != null && reportServer.trim().length() > 0 && !reportServer.equals(mo.getName())) {
                return reportServer;
            }
        }
        return null;
    }
}
