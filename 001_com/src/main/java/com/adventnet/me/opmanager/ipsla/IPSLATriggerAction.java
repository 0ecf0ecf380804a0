package com.adventnet.me.opmanager.ipsla;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.net.InetAddress;
import java.util.Properties;

/**
 * Raises the event of an IP SLA reaction trap on the device that sent it: one entity per
 * operation, its type the reaction; the trap's status "1" or "true" (threshold crossed) raises it
 * at the severity of the reaction, any other status clears it. A trap with neither (not an IP SLA trap) raises nothing.
 */
public class IPSLATriggerAction implements Runnable {

    /** Trap types 1..7 as IPSLATrapFilter maps them: connection loss, timeout, round trip time, packet loss, jitter, MOS, ICPIF. */
    private static final String[] REACTIONS = {"", "Connection loss", "Timeout", "Round trip time", "Packet loss", "Jitter", "MOS", "ICPIF"};

    private final Properties trapProps;

    public IPSLATriggerAction(Properties trapProps) {
        this.trapProps = trapProps;
    }

    public void run() {
        try {
            String agent = trapProps.getProperty("Agent");
            String operation = trapProps.getProperty("OperationID");
            String status = trapProps.getProperty("Status", "").trim();
            if (status.isEmpty() && trapProps.getProperty("Trap", "").isEmpty()) {
                // no IP SLA reaction or status in the trap (the filter sees every trap): no IP SLA event
                return;
            }
            int type = IPSLAUtil.getInt(trapProps.getProperty("Trap"));
            String reaction = type > 0 && type < REACTIONS.length ? REACTIONS[type] : "Reaction";
            boolean crossed = status.equals("1") || status.equalsIgnoreCase("true");
            SeverityInfo sev = SeverityInfo.getInstance();
            // the filter gives the agent's DNS name; the topology finds the device by its address
            String device = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getNodeNameByIP(InetAddress.getByName(agent).getHostAddress());
            String source = device != null ? device : agent;
            Event event = new Event();
            event.setSource(source);
            event.setEntity(source + "_IPSLA_" + operation);
            event.setCategory("IPSLA");
            Properties evtProps = new Properties();
            evtProps.setProperty("EVENTTYPE", reaction);
            evtProps.setProperty("ALARMCODE", "IpslaTrap_" + operation + (crossed ? "_1" : "_2"));
            event.setProperties(evtProps);
            event.setTime(System.currentTimeMillis());
            event.setSeverity(crossed ? (type == 1 || type == 2 ? sev.getValue("Critical") : sev.getValue("Major")) : sev.getClear());
            event.setText("IP SLA operation " + operation + " to " + trapProps.getProperty("Target") + ": " + reaction
                    + (crossed ? " threshold violated" : " back to normal")
                    + (trapProps.getProperty("presentReactValue", "").isEmpty() ? "" : " (value " + trapProps.getProperty("presentReactValue") + ")"));
            ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(event);
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "IPSLATriggerAction: cannot raise the event of trap " + trapProps, e);
        }
    }
}
