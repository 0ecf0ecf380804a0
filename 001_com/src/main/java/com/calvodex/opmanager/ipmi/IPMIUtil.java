/*
 * Keeps one shared instance that polls server power states over SNMP and stores them in the
 * database. It loads a value-to-name table of power states from conf/IPMIStatus.xml and runs a
 * poll that reschedules itself. Each poll reads the monitored servers, looks up the power-state
 * OID for each server's type, does an SNMP GET, and writes the mapped name, or the raw value, to
 * IPMIManagedServers.POWERSTATE. The poll and getPowerStatus share statusDetails. Only
 * getPowerStatus (lazily) or getStatusDetailsfromXML fills that table, so until one of them runs,
 * the poll stores raw values.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.snmp.beans.SnmpTarget;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * IPMI power-state polling: every POLL_INTERVAL the power state of each monitored server is read
 * from its IPMI controller over SNMP and stored in IPMIManagedServers as the status name that
 * conf/IPMIStatus.xml gives for the value read.
 */
public class IPMIUtil {

    private static IPMIUtil ipmiUtil = null;
    /**
     * 10 × 60 × 1000 = 600000 ms. It is counted from the moment a run is booked, which is after
     * the previous poll finishes, so polls never overlap.
     */
    private static final long POLL_INTERVAL = 10 * 60 * 1000L;

    /**
     * Stays null until startSchedule() first runs. A non-null value is what stops later calls from
     * creating a second scheduler.
     */
    private Scheduler scheduler = null;
    /**
     * Value-to-name table of power states. An empty map means "not loaded", and getPowerStatus
     * takes that as its cue to read the XML.
     */
    private Map<String, String> statusDetails = new HashMap<String, String>();

    private IPMIUtil() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized IPMIUtil getInstance() {
        if (ipmiUtil == null) {
            ipmiUtil = new IPMIUtil();
        }
        return ipmiUtil;
    }

    /** Reads the power-state values and their names (&lt;Status value="2" name="On"/&gt;). */
    public Map<String, String> getStatusDetailsfromXML() {
        File file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "IPMIStatus.xml");
        Map<String, String> details = new HashMap<String, String>();
        // A missing file leaves details empty, and statusDetails is still replaced by that empty
        // map below.
        if (file.exists()) {
            try {
                NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("Status");
                for (int i = 0; i < list.getLength(); i++) {
                    Element element = (Element) list.item(i);
                    // Keyed by the value attribute; if two elements share a value, the later one
                    // wins.
                    details.put(element.getAttribute("value"), element.getAttribute("name"));
                }
            } catch (Exception e) {
                HardwareLogger.error("IPMIUtil: cannot read " + file, e);
            }
        }
        // Replaced even when empty, so a missing or broken file clears a table loaded earlier;
        // getPowerStatus then re-reads the file on its next call.
        statusDetails = details;
        return details;
    }

    public synchronized void startSchedule() {
        // Checked under the method's lock, so repeated or concurrent calls start one scheduler at
        // most.
        if (scheduler != null) {
            return;
        }
        scheduler = Scheduler.createScheduler("IPMIStatusPoll", 1);
        scheduler.start();
        // The task books its own next run in finally, so an exception escaping pollPowerStates
        // does not end the cycle. The first run happens one interval after start, not at once.
        scheduler.scheduleTask(new Runnable() {
            public void run() {
                try {
                    pollPowerStates();
                } finally {
                    scheduler.scheduleTask(this, System.currentTimeMillis() + POLL_INTERVAL);
                }
            }
        }, System.currentTimeMillis() + POLL_INTERVAL);
    }

    /** Starts the power-state poll that the new controller moName (type, ipmiVType) joins. */
    public void startSchedule(String moName, String type, String ipmiVType) {
        // The arguments are only logged. The poll covers every monitored server, not just this
        // controller.
        HardwareLogger.critical("IPMIUtil: power-state poll for " + moName + " (" + type + ", " + ipmiVType + ")");
        startSchedule();
    }

    /** The controller moName becomes of the IPMI type, category and virtual type given; false when it is not managed or cannot be updated. */
    public static boolean updateIPMIType(String moName, String type, String category, String ipmiVType) {
        try {
            com.adventnet.nms.topodb.TopoAPI topoAPI = (com.adventnet.nms.topodb.TopoAPI) com.adventnet.nms.util.NmsUtil.getAPI("TopoAPI");
            com.adventnet.nms.topodb.ManagedObject mo = topoAPI.getByName(moName);
            // instanceof is false for null too, so an unknown name or a different object type
            // returns false without changing anything.
            if (!(mo instanceof com.adventnet.me.opmanager.topodb.OpManagerObject)) {
                return false;
            }
            com.adventnet.me.opmanager.topodb.OpManagerObject opmObj = (com.adventnet.me.opmanager.topodb.OpManagerObject) mo;
            opmObj.setType(type);
            opmObj.setCategory(category);
            opmObj.setVirtualType(ipmiVType);
            // Returns whatever the topology update reports; any exception along the way gives
            // false instead.
            return topoAPI.updateObject(opmObj, true, false);
        } catch (Exception e) {
            HardwareLogger.error("IPMIUtil: cannot set the IPMI type of " + moName, e);
            return false;
        }
    }

    /** The name of a power-state value (conf/IPMIStatus.xml); a value with no name (Redfish's "On"/"Off") as it is. */
    public static String getPowerStatus(String powerState, String ipmiVType) {
        // A null state passes through as null; ipmiVType plays no part in the lookup.
        if (powerState == null) {
            return null;
        }
        IPMIUtil util = getInstance();
        if (util.statusDetails.isEmpty()) {
            util.getStatusDetailsfromXML();
        }
        // Example: with "2" mapped to "On", a state of " 2 " is trimmed to "2" and gives "On". A
        // state with no entry, such as "Off", comes back trimmed and unchanged.
        String name = util.statusDetails.get(powerState.trim());
        return name != null ? name : powerState.trim();
    }

    private void pollPowerStates() {
        List<String[]> servers = new ArrayList<String[]>();
        PreparedStatement ps = null;
        try {
            // Selects IPMI_ID, device name and type of each monitored server. All rows are read
            // into servers before any SNMP request is sent.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select IPMIManagedServers.IPMI_ID, ManagedObject.NAME, ManagedObject.TYPE from IPMIManagedServers INNER JOIN IPMIToMOMapping ON IPMIManagedServers.IPMI_ID=IPMIToMOMapping.IPMI_ID INNER JOIN ManagedObject ON IPMIToMOMapping.IPMI_MOID=ManagedObject.MOID where IPMIManagedServers.ISMONITORED=?");
            ps.setBoolean(1, true);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                servers.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3)});
            }
            rs.close();
            ps.close();
            // OID maps are keyed by "IPMI-" plus the device type; a type "X" looks up "IPMI-X".
            Map<String, HashMap> typeVsOIDs = IPMIDBUtil.getInstance().getHardwareInfoOIDs();
            for (String[] server : servers) {
                HashMap oids = typeVsOIDs.get("IPMI-" + server[2]);
                // A server whose type has no OID map is skipped, and its stored state is left
                // unchanged.
                if (oids == null) {
                    continue;
                }
                SnmpTarget target = new SnmpTarget();
                target.setTargetHost(server[1]);
                target.setObjectID((String) oids.get("PowerState"));
                String value = target.snmpGet();
                target.releaseResources();
                // No answer from the SNMP GET leaves the stored state as it was.
                if (value == null) {
                    continue;
                }
                // Same value-to-name mapping as getPowerStatus, except that it never loads the
                // table.
                String state = statusDetails.containsKey(value.trim()) ? statusDetails.get(value.trim()) : value.trim();
                ps = ConnectionPool.getInstance().getConnection().prepareStatement("update IPMIManagedServers set POWERSTATE=? where IPMI_ID=?");
                ps.setString(1, state);
                // A non-numeric IPMI_ID throws, and the catch below ends the rest of this run.
                ps.setLong(2, Long.parseLong(server[0]));
                ps.executeUpdate();
                ps.close();
            }
        } catch (Exception e) {
            // One failure ends the remaining servers of this run, but the next run is still booked
            // by the scheduled task.
            HardwareLogger.error("IPMIUtil: power-state poll failed", e);
        }
    }
}
