/*
 * Feeds the live syslog viewer: as an observer of SysLogListener it receives every packet, parses
 * a display copy and pushes it to browser websocket sessions. Each viewer request registers a
 * filter and an HTTP session id under a request id. update parses the packet once, then for each
 * request checks the port and source filters and sends matching entries as JSON to websocket
 * sessions whose stored HTTP session has that id. initializeHash removes a request's entries so it
 * stops receiving updates.
 */
package com.adventnet.me.opmanager.server.syslog;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.calvodex.server.pns.PNSProvider;

import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

public class SysLogObserverImpl implements Observer {

    private static SysLogObserverImpl handle = null;
    /**
     * Request id to SysLogFilterObj; its keys decide which requests update serves.
     */
    private HashMap requestidVsObj = new HashMap();
    /**
     * Request id to the LinkedList of entries built for it.
     */
    private HashMap requestidVspacket = new HashMap();
    /**
     * Request id to the HTTP session id whose websocket sessions receive that request's updates.
     */
    private HashMap requestidVSession = new HashMap();
    /**
     * Working list shared across requests; populateHash reassigns it on every match.
     */
    private LinkedList packetList = new LinkedList();
    /**
     * Facility name to display value, read once at construction. A facility missing from it makes
     * update throw, which is caught, so that packet is not shown.
     */
    private Map syslogfacilitiesMap = null;

    public static synchronized SysLogObserverImpl getInstance() {
        if (handle == null) {
            handle = new SysLogObserverImpl();
        }
        return handle;
    }

    private SysLogObserverImpl() {
        syslogfacilitiesMap = SysLogDBUtil.getInstance().getFacilities();
    }

    /**
     * Forgets the filter, entries and session for requestid so later packets skip it; the print is
     * only a size trace.
     */
    public void initializeHash(String requestid) {
        requestidVsObj.remove(requestid);
        requestidVspacket.remove(requestid);
        requestidVSession.remove(requestid);
        System.out.println("packetList.size()" + packetList.size());
    }

    /**
     * A later call with the same requestid replaces its filter and session id.
     */
    public void setFilterObject(SysLogFilterObj filterObject, String requestid, String sessionid) {
        requestidVsObj.put(requestid, filterObject);
        requestidVSession.put(requestid, sessionid);

    }

    /**
     * Called through notifyObservers with the map built by processPacket. processMessage(false)
     * keeps the device timestamp in the text and skips filter matching. A null result throws here
     * and the packet is skipped.
     */
    public void update(Observable ob, Object obj) {
        HashMap viewerMap = (HashMap) obj;
        int port = Integer.parseInt(String.valueOf(viewerMap.get("Port")));
        DatagramPacket dp = (DatagramPacket) viewerMap.get("Packet");
        try {
            SysLogListener.ProcessPacket processpac = SysLogListener.getInstance().new ProcessPacket(dp, port);
            Properties sysProp = (Properties) processpac.processMessage(false);
            // Facility becomes its display value and Time changes from epoch milliseconds to the
            // default report format before any request sees the map, so all requests share one
            // converted copy.
            sysProp.setProperty("Facility", syslogfacilitiesMap.get(sysProp.getProperty("Facility")).toString());
            sysProp.setProperty("Time",ReportUtil.getInstance().formatDefaultTime(new Long(sysProp.getProperty("Time")).longValue()));
            Iterator itr = requestidVsObj.keySet().iterator();
            String requestId = null;
            String sessionId = null;
            while (itr.hasNext()) {
                requestId = (String) itr.next();
                sessionId = (String)requestidVSession.get(requestId);
                populateHash(sysProp, requestId,sessionId);
            }
        } catch (Exception ee) {
            ee.printStackTrace();

        }

    }

    /**
     * When the request's filter matches, puts the entry at the head of packetList, trims the list
     * to 100 by dropping the tail, and sends it under showSyslogInUIInstantlyJS to each websocket
     * session whose HTTP session id equals sessionid.
     */
    private void populateHash(Properties sysProp, String requestid,String sessionid) {

        if (matchFilter(sysProp, (SysLogFilterObj) requestidVsObj.get(requestid))) { // match for filter

            packetList = (LinkedList) requestidVspacket.remove(requestid);
            if (packetList == null) {
                packetList = new LinkedList();
            }
            packetList.add(0, sysProp);

            if (packetList.size() > 100) {
                packetList.removeLast();
            }
            JSONObject notifObj = new JSONObject();
            try {
            	JSONObject dataObj = new JSONObject(packetList);
            	notifObj.put("showSyslogInUIInstantlyJS", dataObj);
                Object[] sessions = PNSProvider.getAllSessions().values().toArray();
                HttpSession httpSession = null;
                for (Object session : sessions) {
                    httpSession = (HttpSession) ((Session) session).getUserProperties().get("httpSession");
                    // Sessions are matched by HTTP session id, so a browser session with several
                    // sockets gets the update on each one.
                    if (httpSession.getId() != null && httpSession.getId().equals(sessionid)) {
                        PNSProvider.sendToSession((Session) session, notifObj.toString());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();                
            }
        }
    }

    /**
     * A null filter passes everything, and blank port or source fields are ignored. Otherwise the
     * packet port must equal one comma-separated entry, and then the source IP must. Entries are
     * compared untrimmed: with '514,1514' a packet on 1514 passes, but '514, 1514' would need '
     * 1514'.
     */
    private boolean matchFilter(Properties prop, SysLogFilterObj filterObject) {
        if (filterObject == null) {
            return true;
        }

        if (filterObject.getPort() != null && !filterObject.getPort().trim().equalsIgnoreCase("")) {
            String[] portArr = filterObject.getPort().split(",");
            if (!checkForPortMatch(portArr, prop)) {
                return false;
            }
        }
        if (filterObject.getSourceIP() != null && !filterObject.getSourceIP().trim().equalsIgnoreCase("")) {
            String[] sourceArr = filterObject.getSourceIP().split(",");
            return checkForSourceMatch(sourceArr, prop);
        }
        return true;
    }

    private boolean checkForPortMatch(String[] matchArr, Properties prop) {
        if (matchArr.length != 0) {
            for (int i = 0; i < matchArr.length; i++) {
                // Port is an Integer in the map, so it is read with get and toString.
                if (matchArr[i].equals(prop.get("Port").toString())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private boolean checkForSourceMatch(String[] matchArr, Properties prop) {
        if (matchArr.length != 0) {
            for (int i = 0; i < matchArr.length; i++) {
                if (matchArr[i].equals(prop.getProperty("Source"))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
