/*
 * Recomputes a managed object's display name from the device and saves it, as a Runnable. The type
 * chooses the source. SysName reads the SNMP sysName using the device's stored credentials, FQDN
 * takes the canonical host name, and HostName takes its first label. Any other type, such as csv,
 * keeps the displayName passed to the constructor. After that, run applies the unique-name
 * setting, then renames the object in the topology only when the name is non-empty and differs
 * from the current one.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoDB;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.me.opstor.utils.SANUtil;

import java.net.InetAddress;
import java.util.Properties;

class UpdateMOProperties implements Runnable {

    /**
     * The address used for lookups. It starts as moname and loses a trailing probe-ID part in run
     * on a role-2 server.
     */
    private String host;
    private String moname;
    private String displayName;
    String type;
    TopoAPI tApi = null;
    ManagedObject mo = null;
    /**
     * Read from the UNIQUE_SYSNAME system setting on each run.
     */
    boolean isUniqueDisplayName;

    /**
     * With no display name given, only the SysName, FQDN and HostName types can produce one; any
     * other type stops at the empty check in run.
     */
    public UpdateMOProperties(String moname, String type) {
        this.moname = moname;
        this.host = moname;
        this.type = type;
    }

    public UpdateMOProperties(String moname, String displayName, String type) {
        this.type = type;
        this.moname = moname;
        this.host = moname;
        this.displayName = displayName;
    }

    @Override
    public void run() {
        try {
            tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            mo = tApi.getByName(moname);
            // On a role-2 server, a non-csv name may end with the probe ID. For example, moname
            // "host.example.7" with probe ID 7 gives host "host.example". A name whose last part
            // differs is used unchanged.
            if (NmsUtil.getServerRole() == 2 && !type.equalsIgnoreCase("csv")) {
                String[] tempArr = moname.split("\\.");
                int lastIndex = tempArr.length - 1;
                if (Long.toString(mo.getProbeID()).equals(tempArr[lastIndex])) {
                    host = moname.replace("." + tempArr[lastIndex], "");
                }
            }
        } catch (Exception e) {
            // A failed lookup ends the run before any name is resolved.
            DiscoveryAPI.println(1, "Can't get the ManagedObject for the moname: '" + host + "'");
            e.printStackTrace();
            return;
        }
        if (type.equalsIgnoreCase("SysName")) {
            SnmpTarget st = null;
            try {
                long deviceId = MODBUtil.getInstance().getMoID(moname);
                Properties deviceProps = CredentialsUtil.getInstance().getOpStorSNMPDeviceCredentials(deviceId);
                deviceProps.put("ipAddress", host);
                st = new SANUtil().buildSNMPTarget(deviceProps);
                // Requests the MIB-II sysName scalar.
                st.setSnmpOID(new SnmpOID(".1.3.6.1.2.1.1.5.0"));
                displayName = st.snmpGet();
            } catch (Exception ex) {
                DiscoveryAPI.println(1, "Problem while resolving the SysName for the device - '" + mo.getDisplayName() + "'");
                ex.printStackTrace();
                return;
            } finally {
                // The SNMP target is released whether the get succeeds or throws.
                if (st != null) {
                    st.releaseResources();
                }
            }
        } else if (type.equalsIgnoreCase("FQDN")) {
            try {
                InetAddress addr = InetAddress.getByName(host);
                // When reverse lookup fails this returns the IP text, which the address check
                // further down rejects for non-csv types.
                displayName = addr.getCanonicalHostName();
            } catch (Exception e) {
                DiscoveryAPI.println(1, "Problem while resolving the FQDN for the device - '" + mo.getDisplayName() + "'");
                e.printStackTrace();
                return;
            }
        } else if (type.equalsIgnoreCase("HostName")){
            try {
                InetAddress addr = InetAddress.getByName(host);
                displayName = addr.getCanonicalHostName();
                String ipAddress = InetAddress.getByName(host).getHostAddress();
                // Only a real name is cut to its first label, so "sw1.lab.local" becomes "sw1".
                // When the lookup gave back the IP itself it is kept whole rather than split at
                // its dots.
                if(!ipAddress.equals(displayName)){
                    String[] hName = displayName.split("\\.");
                    displayName = hName[0];
                }
            } catch (Exception e) {
                e.printStackTrace();
                DiscoveryAPI.println(1, "Problem while resolving the HostName for the device - '" + mo.getDisplayName() + "'");
                return;
            }
        }

        try {
            // A missing UNIQUE_SYSNAME setting throws here and stops the run. When the setting is
            // true, a name already used by any device blocks the rename.
            isUniqueDisplayName = Boolean.valueOf(OpManagerServerUtil.getSystemSettings().get("UNIQUE_SYSNAME").toString());
            if (isUniqueDisplayName && DiscoveryUtil.getInstance().getAllExistingDisplayNameList().contains(displayName)) {
                DiscoveryAPI.println(1, "The display name '" + displayName + "' is already exists");
                return;
            }
        } catch (Exception e) {
            DiscoveryAPI.println(1, "The property UNIQUE_SYSNAME is missing (or) There must be no devices in the OpManager");
            e.printStackTrace();
            return;
        }

        // With no name there is nothing to save.
        if (displayName == null || displayName.equals("")) {
            return;
        }
        try {
            if (mo != null) {
                String name = mo.getDisplayName();
                // Equal names skip the write. For non-csv types, a resolved name equal to the
                // device's IP is rejected, so a failed reverse lookup never renames the device to
                // its address; csv names are saved as given.
                if (!name.equals(displayName)) {
                    if (!type.equalsIgnoreCase("csv")) {
                        String ipAddress = InetAddress.getByName(host).getHostAddress();
                        if (displayName.equals(ipAddress)) {
                            return;
                        }
                    }
                    mo.setDisplayName(displayName);
                    ((TopoDB) tApi).updateObject(mo);
                    DiscoveryAPI.println(1, "The device '" + name + "' is renamed as '" + displayName + "'. ");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
