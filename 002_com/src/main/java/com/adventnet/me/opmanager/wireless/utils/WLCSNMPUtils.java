/*
 * Builds SNMP targets for wireless devices and turns SNMP results into stored values. Varbinds or
 * their instance suffixes become MAC addresses, IP addresses or display strings. Pairs of 32-bit
 * or 64-bit counter readings become a non-negative delta. getLastVal turns a signed long that
 * holds an unsigned 64-bit reading back into the BigInteger form that findCounter64Diff takes.
 * Apart from the lazily created shared instance, no state is kept.
 */
package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.math.BigInteger;

/**
 *
 * To collect SNMP Data and Util Methods.
 */
public class WLCSNMPUtils {

    private static WLCSNMPUtils wlcsnmpUtils = null;

    public static synchronized WLCSNMPUtils getInstance() {
        if (wlcsnmpUtils == null) {
            wlcsnmpUtils = new WLCSNMPUtils();
        }
        return wlcsnmpUtils;
    }

    public SnmpTarget getSnmpTarget(SnmpNode snmpNode) {
        int port = snmpNode.getSnmpport();
        String community = snmpNode.getCommunity();
        String version = snmpNode.getVersion();
        SnmpTarget target = new SnmpTarget();
        // Polls through the node's poll-using host when one is set, and otherwise through its IP
        // address.
        String hostNameOrIP = APIUtil.getInstance().getPollUsing(snmpNode.getName());
        if (hostNameOrIP == null || hostNameOrIP.isEmpty()) {
            hostNameOrIP = snmpNode.getIpAddress();
        }
        target.setTargetHost(hostNameOrIP);
        target.setTargetPort(port);
        target.setCommunity(community);
        target.setTimeout(snmpNode.getSnmpTimeout());
        target.setRetries(snmpNode.getSnmpRetries());

        // "v2" maps to 1, "v3" to 3 and anything else to 0, which are the SNMP message version
        // numbers for v2c, v3 and v1. For v3 the user becomes the principal and a null context
        // name becomes empty.
        if (version.equalsIgnoreCase("v2")) {
            target.setSnmpVersion(1);
        } else if (version.equalsIgnoreCase("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(snmpNode.getUserName());
            String contextName = snmpNode.getContextName();
            target.setContextName(contextName == null ? "" : contextName);
        } else {
            target.setSnmpVersion(0);
        }
        target.setCharacterEncoding("UTF-8");
        return target;
    }

    /**
     * converts the varbind value as named by convertTo (MAC address, IP address, guest name) or returns it as it is
     *
     */
    public String convertVarBind(SnmpVarBind varbind, String convertTo, String instance) {

        try {
            if (convertTo == null || convertTo.trim().isEmpty()) {
                // Values of type 67, logged as TIMETICKS, are formatted through the shared
                // target's MIB operations instead of the raw toString.
                if (varbind.getVariable().getType() == 67) {
                    String timeticks = PureServerUtils.getSnmpTarget().getMibOperations().toString(varbind.getVariable(), varbind.getObjectID());
                    OpManagerLogger.WIRELESS_OUT.log("WLCSNMPUtils.convertVarBind :: returning TIMETICKS " + timeticks + ", for instance : " + instance, 4);
                    return timeticks;
                } else {
                    String returnVal = varbind.getVariable().toString();
                    return returnVal;
                }
            } else if (convertTo.equals("BYTES_TO_MACADDRESS")) {
                // Each byte becomes two lower-case hex digits, so bytes 0, 26 and -1 give
                // "00:1a:ff". The regex ".$" then drops the trailing colon, and an empty array
                // yields "".
                byte mac[] = varbind.getVariable().toBytes();
                String macAddress = "";
                for (byte b : mac) {
                    macAddress += byteToHexString(b) + ":";
                }
                macAddress = macAddress.replaceFirst(".$", "");
                OpManagerLogger.WIRELESS_OUT.log("WLCSNMPUtils.convertVarBind :: returning BYTES_TO_MACADDRESS " + macAddress + ", for instance : " + instance, 4);
                return macAddress;

            } else if (convertTo.equals("INSTANCE_TO_MACADDRESS")) {

                String macAddress = "";
                // Every non-empty decimal component becomes unpadded hex, so "0.26.171" gives
                // "0:1a:ab". A non-numeric component throws and surfaces as the RuntimeException
                // below.
                String decimalVal[] = instance.split("\\.");
                for (int i = 0; i < decimalVal.length; i++) {
                    String toConvert = decimalVal[i].trim();
                    if (!toConvert.isEmpty()) {
                        macAddress += Integer.toHexString(Integer.parseInt(toConvert)) + ":";
                    }
                }
                macAddress = macAddress.replaceFirst(".$", "");
                OpManagerLogger.WIRELESS_OUT.log("WLCSNMPUtils.convertVarBind :: returning INSTANCE_TO_MACADDRESS " + macAddress + ", for instance : " + instance, 4);
                return macAddress;

            } else if (convertTo.equals("TO_MACADDRESS")) {
                String macAddress = "";
                String decimalVal[] = instance.split("\\.");
                // Only the last six components are used, so "3.0.26.43.60.77.88" gives
                // "0:1a:2b:3c:4d:58". With fewer than six components the start index is negative
                // and the call throws.
                for (int i = decimalVal.length - 6; i < decimalVal.length; i++) {
                    String toConvert = decimalVal[i].trim();
                    if (!toConvert.isEmpty()) {
                        macAddress += Integer.toHexString(Integer.parseInt(toConvert)) + ":";
                    }
                }
                macAddress = macAddress.replaceFirst(".$", "");
                OpManagerLogger.WIRELESS_OUT.log("WLCSNMPUtils.convertVarBind :: returning TO_MACADDRESS " + macAddress + ", for instance : " + instance, 4);
                return macAddress;

            } else if (convertTo.equals("TO_IPADDRESS")) {
                String ipAddress = "";
                String decimalVal[] = instance.split("\\.");
                for (int i = decimalVal.length - 4; i < decimalVal.length; i++) {
                    String toConvert = decimalVal[i].trim();
                    if (!toConvert.isEmpty()) {
                        ipAddress += Integer.parseInt(toConvert) + ".";
                    }
                }
                ipAddress = ipAddress.replaceFirst(".$", "");
                OpManagerLogger.WIRELESS_OUT.log("WLCSNMPUtils.convertVarBind :: returning TO_IPADDRESS " + ipAddress + ", for instance : " + instance, 4);
                return ipAddress;
            } else if ("EMPTY_TO_GUEST".equals(convertTo)){
                String clientName=varbind.getVariable().toString();
                // A blank or whitespace-only name becomes "Guest". Any other value is returned
                // untrimmed.
                if(clientName!=null && "".equals(clientName.trim())){
                    clientName = "Guest";
                 }
                 return clientName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure above becomes this RuntimeException without the original cause.
            throw new RuntimeException("Exception while converting varbind");
        }
        String returnVal = varbind.getVariable().toString();
        OpManagerLogger.WIRELESS_OUT.log("WLCSNMPUtils.convertVarBind :: returning default value finally " + returnVal + ", for instance : " + instance, 1);

        return returnVal;
    }

    public long findCounterDiff(long currentValue, long lastValue) {
        // A negative diff is treated as one 32-bit wrap. For example, last 4294967290 and current
        // 10 give 10 + 4294967295 - 4294967290 + 1 = 16. A result that is still negative or above
        // 4294967295 is reported as 0.
        long diff = currentValue - lastValue;
        if (diff < 0) {
            diff = currentValue + 4294967295L - lastValue + 1;
        }
        if (diff < 0 || diff > 4294967295L) {   // More then 32 bit value
            diff = 0;
        }
        return diff;
    }

    /**
     *finds the difference between 2  64 bit SNMP counter
     */
    public long findCounter64Diff(BigInteger value, BigInteger bg) {
        // longValue keeps the low 64 bits, which already absorbs a wrap: value 5 and bg 2^64 - 3
        // give 8. Only when those bits form a negative long is getMax added, and a diff that is
        // still negative afterwards becomes 0.
        long diff = value.subtract(bg).longValue();
        if (diff < 0) {
            BigInteger temp=value.add(getMax());
            diff = temp.subtract(bg).longValue();
        }
        if (diff < 0 || diff>getNegateLastBit()) {   // out of range
            diff = 0;
        }
        return diff;
    }

    /**
     *A negative long stands for an unsigned 64 bit counter value above Long.MAX_VALUE;
     * the sign bit is cleared and set again as bit 63 of the BigInteger.
     **/
    public BigInteger getLastVal(long lastVal) {
        BigInteger bg = null;
        if (lastVal >= 0) {
            bg = BigInteger.valueOf(lastVal);
        } else {
            // For -1, the mask gives Long.MAX_VALUE and OR-ing in bit 63 restores 2^64 - 1.
            lastVal = lastVal & getNegateLastBit();
            bg = BigInteger.valueOf(lastVal);
            BigInteger bg1 = BigInteger.valueOf(1);
            bg1 = bg1.shiftLeft(63);
            bg = bg.or(bg1);
        }
        return bg;
    }

    /**
     *mask with every bit set except the sign bit
     *
     */
    private long getNegateLastBit() {
        return Long.MAX_VALUE;
    }

    private String byteToHexString(byte b) {
        // %02x pads to two digits and prints a negative byte as its unsigned value, so -1 gives
        // "ff".
        return String.format("%02x", b);
    }

    private BigInteger getMax() {
        // Long.MAX_VALUE with bit 63 added sets all 64 bits, giving 2^64 - 1.
        BigInteger bg =BigInteger.valueOf(getNegateLastBit());
        BigInteger bg1 = BigInteger.valueOf(1);
        bg1 = bg1.shiftLeft(63);
        bg = bg.or(bg1);
        return bg;
    }
}
