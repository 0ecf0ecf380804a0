package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * Discovery of one device: resolves the name or address, checks that the device answers, and gives
 * the discovery data (address to NmapObject) that the add-device step takes; the network it belongs
 * to is known afterwards through getNetworkID().
 */
public class Discovery {

    private static final int PING_TIMEOUT_MS = 3000;

    private long networkID = -1;
    private java.util.Map netMaskMap = new java.util.concurrent.ConcurrentHashMap();

    public Discovery() {
    }

    /** The host name of the address (the address itself when it has none). */
    public String getDeviceName(String ip) {
        try {
            return InetAddress.getByName(ip).getCanonicalHostName();
        } catch (Exception e) {
            return ip;
        }
    }

    public HashMap performNmapDiscoveryForADevice(String deviceName, String netMask, String[] credNames) throws java.net.UnknownHostException {
        // a name that does not resolve is reported to the caller (its "not reachable" answer)
        InetAddress.getByName(deviceName);
        return performNmapDiscoveryForADevice(deviceName, netMask, null, credNames, false);
    }

    /**
     * The discovery data of the device: its address to its NmapObject; "message" and "moname" when a
     * device of that address is already managed; empty when the device cannot be resolved or does not answer.
     */
    public HashMap performNmapDiscoveryForADevice(String deviceName, String netMask, String networkAddr, String[] credNames, boolean isIPv6) {
        HashMap masterMap = new HashMap();
        try {
            InetAddress address = InetAddress.getByName(deviceName);
            String ipAddress = address.getHostAddress();
            String moName = DiscoveryUtil.getMOName(ipAddress);
            if (moName != null) {
                masterMap.put("message", "Device already exists");
                masterMap.put("moname", moName);
                return masterMap;
            }
            if (!address.isReachable(PING_TIMEOUT_MS)) {
                OpManagerLogger.printLog(2, "Discovery: " + deviceName + " does not answer");
                return masterMap;
            }
            if (networkAddr == null && !isIPv6 && netMask != null) {
                networkAddr = getNetworkAddress(ipAddress, netMask);
            }
            if (networkAddr != null) {
                networkID = MODBUtil.getInstance().getMoID(networkAddr);
            }
            masterMap.put(ipAddress, new NmapObject(ipAddress, deviceName, null));
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "Discovery: cannot discover " + deviceName, e);
            return masterMap;
        }
        return masterMap;
    }

    /**
     * As the five-argument form, for a device added with a display name and device type of its own: the
     * discovery data names the device by the display name when one is given.
     */
    public HashMap performNmapDiscoveryForADevice(String deviceName, String netMask, String networkAddr, String[] credNames, boolean isIPv6, String displayName, String deviceType, boolean isAddDevice) {
        HashMap masterMap = performNmapDiscoveryForADevice(deviceName, netMask, networkAddr, credNames, isIPv6);
        if (masterMap != null && masterMap.get("message") == null && displayName != null && !displayName.trim().equals("")) {
            for (Object key : masterMap.keySet()) {
                NmapObject nmap = (NmapObject) masterMap.get(key);
                masterMap.put(key, new NmapObject(nmap.getipAddress(), displayName, nmap.getOS()));
            }
        }
        return masterMap;
    }

    /** Fills the prefix length (CIDR mask bits, "0".."32") to dotted net mask table that getNetMask reads. */
    public void setNetMaskMap() {
        for (int bits = 0; bits <= 32; bits++) {
            long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            netMaskMap.put(String.valueOf(bits), ((mask >> 24) & 0xFF) + "." + ((mask >> 16) & 0xFF) + "." + ((mask >> 8) & 0xFF) + "." + (mask & 0xFF));
        }
    }

    /** The dotted net mask of the prefix length; null for a length outside 0..32 or before setNetMaskMap. */
    public String getNetMask(String maskBits) {
        return maskBits == null ? null : (String) netMaskMap.get(maskBits.trim());
    }

    /** The network address of the IPv4 address under the dotted net mask. */
    public String getParentNetwork(String ipAddress, String netMask) {
        try {
            return getNetworkAddress(ipAddress, netMask);
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "Discovery: cannot find the network of " + ipAddress + "/" + netMask, e);
            return ipAddress;
        }
    }

    /** The MOID of the network of the last discovered device, -1 when that network is not managed. */
    public long getNetworkID() {
        return networkID;
    }

    private static String getNetworkAddress(String ipAddress, String netMask) throws Exception {
        byte[] ip = InetAddress.getByName(ipAddress).getAddress();
        byte[] mask = InetAddress.getByName(netMask).getAddress();
        if (ip.length != mask.length) {
            return null;
        }
        byte[] net = new byte[ip.length];
        for (int i = 0; i < ip.length; i++) {
            net[i] = (byte) (ip[i] & mask[i]);
        }
        return InetAddress.getByAddress(net).getHostAddress();
    }
}
