/*
 * Holds shared constants for VPN tunnel monitoring across three vendors: vendor labels, per-vendor
 * SNMP OID sets, data and graph names, threshold message templates, localized up and down labels,
 * and tables from numeric codes to names. Every member is static and set once when the class
 * loads. The three static blocks each fill a map and then wrap it read-only. Across the
 * vendor-specific arrays and lists, entries follow one order, so a position refers to the same
 * vendor in each.
 */
package test;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.snmp2.SnmpOID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VPNConstants{

    public static final String CISCO = "Cisco";
    public static final String FORTINET = "Fortinet";
    public static final String WATCHGUARD = "WatchGuard";

    public static final String VPN_SUBCATEGORY = "VPN Monitors";
    public static final String VPN_FEATURE = "VPN Monitoring";

    /**
     * Upper bound on VPN entries for a single device; nothing in this class enforces it.
     */
    public static final int VPN_LIMIT_PER_DEVICE = 100;

    /**
     * The three OID arrays differ in length (four, one and four entries), so code walking them
     * cannot assume a fixed column count per vendor.
     */
    public static final SnmpOID[] CISCO_VPN =  {new SnmpOID(".1.3.6.1.4.1.9.9.171.1.3.2.1.5"), new SnmpOID(".1.3.6.1.4.1.9.9.171.1.2.3.1.9"), new SnmpOID(".1.3.6.1.4.1.9.9.171.1.2.3.1.12"), new SnmpOID(".1.3.6.1.4.1.9.9.171.1.2.3.1.13")};
    public static final SnmpOID[] FORTINET_VPN =  {new SnmpOID(".1.3.6.1.4.1.12356.101.12.2.2.1.4")};
    public static final SnmpOID[] WATCHGUARD_VPN =  {new SnmpOID(".1.3.6.1.4.1.3097.6.5.1.2.1.3"), new SnmpOID(".1.3.6.1.4.1.3097.6.5.1.2.1.8"), new SnmpOID(".1.3.6.1.4.1.3097.6.5.1.2.1.9"), new SnmpOID(".1.3.6.1.4.1.3097.6.5.1.2.1.10")};

    /**
     * These names are repeated as literals as the keys of TUNNEL_STATUS_UP_VALUE, so renaming one
     * means changing both places.
     */
    public static final String CISCO_TUNNEL_STATUS_PDNAME      = "CiscoVPNTunnelStatus";
    public static final String FORTINET_TUNNEL_STATUS_PDNAME   = "FortinetVPNTunnelStatus";
    public static final String WATCHGUARD_TUNNEL_STATUS_PDNAME = "WatchguardVPNTunnelStatus";

    /**
     * These lists are plain ArrayLists, unlike the maps below, which are wrapped read-only.
     */
    public static final List<String> TUNNEL_STATUS_GRAPHNAMES  = new ArrayList<String>(Arrays.asList(
        CISCO_TUNNEL_STATUS_PDNAME, FORTINET_TUNNEL_STATUS_PDNAME, WATCHGUARD_TUNNEL_STATUS_PDNAME
    ));

    public static final List<String> TUNNEL_UPTIME_GRAPHNAMES  = new ArrayList<String>(Arrays.asList(
        "CiscoVPNTunnel-UpTime", "FortinetVPNTunnel-UpTime", "WatchguardVPNTunnel-UpTime"
    ));

    public static final List<String> TUNNEL_TXBYTES_GRAPHNAMES  = new ArrayList<String>(Arrays.asList(
    	"CiscoVPNTunnel-TxBytes", "FortinetVPNTunnel-TxBytes","WatchguardVPNTunnel-TxBytes"
    ));

    public static final List<String> TUNNEL_RXBYTES_GRAPHNAMES  = new ArrayList<String>(Arrays.asList(
        "CiscoVPNTunnel-RxBytes","FortinetVPNTunnel-RxBytes","WatchguardVPNTunnel-RxBytes"
    ));

    /**
     * $MONITOR and $INSTANCE are placeholders; this class leaves them unreplaced.
     */
    public static final String THRESHOLD_ALERT_MSG = "$MONITOR for $INSTANCE is down";
    public static final String THRESHOLD_CLEAR_MSG = "$MONITOR for $INSTANCE is now back to normal";
    public static final String THRESHOLD_CATEGORY  = "VPNStatus_Threshold";
    /**
     * Severity is kept as a string rather than a number.
     */
    public static final String THRESHOLD_SEVERITY  = "1";

    /**
     * Looked up through NmsUtil.GetString once, at class load, so later changes to the resource
     * text are not picked up.
     */
    public static final String TUNNEL_UP = NmsUtil.GetString("webclient.widget.up");
    public static final String TUNNEL_DOWN = NmsUtil.GetString("webclient.widget.down");

    public static final Map<String,String> TUNNEL_STATUS_UP_VALUE;
    static{
        // Maps each status data name to the raw value that means up; for example, 2 is up for the
        // Fortinet name, while 1 is up for the other two.
        Map<String,String> rearmVal = new HashMap<String,String>(3);
        rearmVal.put("CiscoVPNTunnelStatus", "1");
        rearmVal.put("FortinetVPNTunnelStatus", "2");
        rearmVal.put("WatchguardVPNTunnelStatus", "1");
        // Wrapping makes any put on the public map throw UnsupportedOperationException.
        TUNNEL_STATUS_UP_VALUE = Collections.unmodifiableMap(rearmVal);
    }

    public static final Map<Integer,String> ENCRYPT_PROTOCOL;
    static{
        // Keys are integer codes 1 to 3; get returns null for any other code, so callers must
        // handle a missing name.
        Map<Integer,String> encrypt = new HashMap<Integer,String>(3);
        encrypt.put(1, "NONE");
        encrypt.put(2, "DES");
        encrypt.put(3, "DES3");
        ENCRYPT_PROTOCOL = Collections.unmodifiableMap(encrypt);
    }

    public static final Map<Integer,String> HASH_PROTOCOL;
    static{
        // Same layout as ENCRYPT_PROTOCOL: codes 1 to 3, with null returned for any other code.
        Map<Integer,String> hash = new HashMap<Integer,String>(3);
        hash.put(1, "NONE");
        hash.put(2, "MD5");
        hash.put(3, "SHA");
        HASH_PROTOCOL = Collections.unmodifiableMap(hash);
    }
}
