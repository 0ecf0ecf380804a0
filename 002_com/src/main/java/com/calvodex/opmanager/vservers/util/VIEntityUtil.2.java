package com.calvodex.opmanager.vservers.util;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class VIEntityUtil {

    private static TopoAPI topoAPI = null;

    /**
     * Adds or converts a topology object for a virtual host and returns a status message, never
     * throwing from the body. Failures are reported only through the returned text and the log.
     */
    public static String addVHostMO(String hostName, String hostDisplayName, int status, String hostType) throws Exception {
        String hostAdded = null;
        OpManagerObject opmObj = null; 
        try {
            // The TopoAPI handle is fetched lazily and cached in a static field. The check is
            // unsynchronised, so concurrent first calls may each fetch it.
            if (topoAPI == null) {
                topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            }
            String ipAddr = getIPAddressFromName(hostName); // Resolve DNS for IP Address
            if (hostDisplayName == null || hostDisplayName.trim().equals("")) {
                // The name is treated as a literal IP when it resolves to itself. In that case the
                // display name comes from reverse DNS, otherwise the caller's name is used as is.
                if (ipAddr != null && hostName.equals(ipAddr)) {
                    hostDisplayName = getDisplayName(ipAddr);
                } else {
                    hostDisplayName = hostName;
                }
            }
            // Lowercased after the display name is chosen, so the display keeps the caller's
            // casing while the MO name and DNS name are lowercase.
            hostName = hostName.toLowerCase();
            hostType = hostType == null ? "ESXServer" : hostType;

            // ipAddr may be null when the name does not resolve. The value is passed on unchanged.
            String domain = NetWatchUtil.getDomainName(ipAddr);

            String hostMOName = NetWatchUtil.getRealName(hostName, domain);
            Long vendorID = DevicePackageHandler.getInstance().getVendorID("VMware");
            // -1 stands in for the vendor ID when no VMware vendor is registered.
            vendorID = vendorID == null ? -1 : vendorID;

            // The return value is discarded. The call is kept ahead of checkOut, so moving or
            // removing it changes what happens before the object is checked out.
            MODBUtil.getInstance().getIdForMOName(hostMOName);
            // A checked-out object stays locked until the finally block unlocks it. Any new early
            // return placed between here and finally must still reach that unlock.
            opmObj = (OpManagerObject) topoAPI.checkOut(hostMOName, 5);
            // Only an existing object whose category is "Unknown" is converted in place. Any other
            // existing object, like a missing one, falls through to addObject with the same name.
            if (opmObj != null && opmObj.getCategory().equalsIgnoreCase("Unknown")) { //NO I18N
                opmObj.setName(hostMOName);
                opmObj.setDisplayName(hostDisplayName);
                if (ipAddr != null) {
                    opmObj.setIpAddress(ipAddr);
                }
                opmObj.setCategory("VirtualDevice"); //NO I18N
                opmObj.setVendorID(vendorID);
                opmObj.setType(hostType);
                opmObj.setIsContainer(true);
                opmObj.setTester("usertest"); //NO I18N
                opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller"); //NO I18N
                opmObj.setStatusPollEnabled(Boolean.FALSE);
                opmObj.setStatus(SeverityInfo.getInstance().getClear());
                opmObj.setDnsName(hostName);
                opmObj.setIsSNMP(false); // Assigning false initially
                if (domain != null && !domain.equalsIgnoreCase("")) {
                    opmObj.setDomainName(domain);
                }
                boolean updResult = topoAPI.updateObject(opmObj, false, true);
                if (updResult) {
                    hostAdded = "Unknown Device has been updated as VHost Successfully"; // No I18N
                    OpManagerLogger.printLog(1, "[vimonitor.info]  Unknown Type discovered and updated as Host successfully, so "+hostName+" will not be available as Unknown Type"); // No I18N
                } else {
                    hostAdded = "Unknown Device as VHost updation of MO failed"; // No I18N
                }
            } else {
                // Creates a new topology object
                OpManagerObject hostMO = new OpManagerObject();
                hostMO.setName(hostMOName);
                hostMO.setDisplayName(hostDisplayName);
                if (ipAddr != null) {
                    hostMO.setIpAddress(ipAddr);
                }
                hostMO.setCategory("VirtualDevice"); //NO I18N
                hostMO.setVendorID(vendorID);
                hostMO.setType(hostType);
                hostMO.setIsContainer(true);
                hostMO.setTester("usertest"); //NO I18N
                hostMO.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller"); //NO I18N
                hostMO.setStatusPollEnabled(Boolean.FALSE);
                // The class name is set only on a newly built object. The converted Unknown object
                // keeps whatever class name it already had.
                hostMO.setClassname("com.adventnet.me.opmanager.topodb.OpManagerObject");
                hostMO.setStatus(SeverityInfo.getInstance().getClear());
                hostMO.setDnsName(hostName);
                hostMO.setIsSNMP(false); // Assigning false initially
                if (domain != null && !domain.equalsIgnoreCase("")) {
                    hostMO.setDomainName(domain);
                }
                boolean result = topoAPI.addObject(hostMO);
                if (result) {
                    hostAdded = "VHost has been added Successfully"; // No I18N
                } else {
                    hostAdded = "VHost addition as MO failed"; // No I18N
                }
            }
        } catch (Exception ex) {
            hostAdded = "Exception occured while adding the device"; // No I18N
            OpManagerLogger.printErr(1, "[vimonitor.exception] "+hostAdded, ex); // No I18N
        } finally {
            if (opmObj != null) {
                try {
                    topoAPI.unlock(opmObj);
                } catch (Exception ex) {
                    OpManagerLogger.printErr(1, "[vimonitor.exception] addVHostMO: Error occured on unlocking obj : " + opmObj.getName(), ex); // No I18N
                }
            }
        }
        return hostAdded;
    }

    /**
     * Returns null instead of throwing when the name cannot be resolved. A literal IP string
     * resolves to itself without a DNS query.
     */
    public static String getIPAddressFromName(String devName) {
        String ipAddr = null;
        try {
            ipAddr = InetAddress.getByName(devName).getHostAddress();
        } catch(UnknownHostException uex) {  // If the host is not resolvable, return IP Address as null
            OpManagerLogger.printErr(4, "[vimonitor.exception] UnknownHostException occured while trying to get IP Address from devName : "+devName,uex); // No I18N
        }catch(Exception ex) {  // If the host is not resolvable, return IP Address as null
            OpManagerLogger.printErr(4, "[vimonitor.exception] Error occured while getting the full DNS name for device : "+devName,ex); // No I18N
        } 
        return ipAddr;
    }

    /**
     * Returns null for null input. On lookup failure the input is returned unchanged and not
     * lowercased, while success gives the lowercase canonical name.
     */
    public static String getFullDNSName(String devName) {
        if (devName == null) {
            return null;
        }
        try {
            devName = InetAddress.getByName(devName).getCanonicalHostName().toLowerCase();
        } catch (UnknownHostException uex) { // If the host is not resolvable, returns the input as it is
        }catch(Exception ex) {  // On other errors, returns the input as it is
           OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured while getting the full DNS name for device : "+devName,ex); // No I18N
        }
        return devName;
    }

    public static String getDisplayName(String ipAddress) {
        try {
            String displayName = "";
            String hostName =  InetAddress.getByName(ipAddress.trim()).getCanonicalHostName();
            // Tries the leading DNS labels in turn. Every path inside the try returns on the first
            // label, so later labels are reached only after a lookup exception. For
            // "esx01.lab.local" it resolves "esx01" and returns "Esx01" only if that gives back
            // the same IP; otherwise it returns the full canonical name.
            String[] temp = hostName.split("\\.");
            for(int i = 0; i < temp.length; i++){
                String tempName = temp[i];
                displayName += tempName;
                try{
                    String tempIPAddr = InetAddress.getByName(displayName.trim()).getHostAddress();
                    // The comparison is exact string equality with the caller's IP as given, so
                    // untrimmed input never matches here.
                    if (tempIPAddr.equals(ipAddress)) {         
                        displayName = getModifiedFormat(displayName.trim());
                        return displayName;
                    }else{
                        return hostName;
                    }
                }catch(Exception ex){
                    OpManagerLogger.printErr(1, "[vimonitor.exception] Error on getting display name from ipAddress = " + ipAddress, ex); // No I18N
                    // After a failed lookup, a dot is appended only when the message contains the
                    // partial name past index 0. The next label then extends it, as in "esx01"
                    // followed by "esx01.lab".
                    if(ex.getMessage().indexOf(displayName) > 0){
                        displayName += ".";
                    }
                    continue;
                }
            }
            return ipAddress;
        } catch(Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error on getting display name from ipAddress = " + ipAddress, ex); // No I18N
        }
        return ipAddress;
    }

    /**
     * Concatenates credential names in the order snmp, windows, linux. Returns null instead of an
     * empty array when none exist. A missing type key gives a null vector, which throws here and
     * is logged, so the method returns null.
     */
    public static String[] getAllCredentials() {
        try{
            FillCredentialDetails filCred = new FillCredentialDetails();
            java.util.HashMap allCreds = filCred.getCredentialsByType();
            Vector mainVec = new Vector();
            Vector credTmpVec = null;
            String[] credTypes = new String[] {"snmp", "windows", "linux"}; //No I18N
            for(String cType : credTypes){
                credTmpVec = (Vector)allCreds.get(cType);
                if(!credTmpVec.isEmpty()){
                    mainVec.addAll(credTmpVec);
                }
            }
            if(mainVec.isEmpty()){
                return null;
            }
            String[] credArr = (String[])mainVec.toArray(new String[mainVec.size()]);
            return credArr;
        }catch(Exception ex){
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured while getting all the credential names", ex); // No I18N
            return null;
        }
    }

    public static String getModifiedFormat(String displayName){
        String deviceName = displayName;
        // Capitalises only the first character and lowercases the rest, so "ESXHOST01" becomes
        // "Esxhost01". An empty string throws StringIndexOutOfBoundsException.
        deviceName = deviceName.substring(0,1).toUpperCase() + deviceName.substring(1,deviceName.length()).toLowerCase();
        return deviceName;
    }
         /**
          * Returns -1 when the query fails and 0 when it yields no row, so callers can tell an
          * error from an empty site.
          */
         public static Integer getVMCount(Long siteID) {
        Integer totalVM = -1;

        ResultSet resultSet = null;
        try {
            resultSet = NmsUtil.relapi.executeQuery(VMMonitorDBUtil.getVMCountQuery(siteID));
            totalVM = Integer.valueOf(resultSet!= null && resultSet.next() ? resultSet.getString(1) : "0");
        } catch (Exception ex) {
            OpManagerLogger.printErr(4, "[vimonitor.exception] Error occured while getting the count of total VM ", null);
        } finally {
            VMMonitorDBUtil.closeResultSetAndStatement(resultSet, null);
        }
        return totalVM;
    }

    /**
     * Same contract as getVMCount: -1 on error, 0 on no row.
     */
    public static Integer getVHostsCount(Long siteID) {
        Integer totalVH = -1;

        ResultSet resultSet = null;
        try {
            resultSet = NmsUtil.relapi.executeQuery(VMMonitorDBUtil.getVHostsCountQuery(siteID));
            totalVH = Integer.valueOf(resultSet!= null && resultSet.next() ? resultSet.getString(1) : "0");
        } catch (Exception ex) {
            OpManagerLogger.printErr(4, "[vimonitor.exception] Exception occured while getting the count of total VM ", null);
        } finally {
            VMMonitorDBUtil.closeResultSetAndStatement(resultSet, null);
        }
        return totalVH;
    }

    /**
     * Builds one map per host row for the dashboard. Returns null on any row or query error rather
     * than a partial list. Any isAsc other than "false" sorts ascending, and a null isAsc throws
     * before the try block.
     */
    public static Vector getVHostsAsList(int startHInd, int viewLen, int totalVHs, Long siteID, String isAsc, String orderByColumn) {
        Vector<Map> allVHs = new Vector<Map>();

        ResultSet rs = null;
        TimeObject timeObj = VIEntityUtil.getTimeObjectForVIDashboard();
        String sortOrder = "ASC";
        if (isAsc.equalsIgnoreCase("false")) {
            sortOrder = "DESC";
        } else {
            sortOrder = "ASC";
        }
        String vhListQry = VMMonitorQueryGenerator.getInstance().getVHostStatsInfoQuery(timeObj, startHInd, viewLen, totalVHs, siteID, sortOrder, orderByColumn);
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(vhListQry));
            String notAvail = "--"; //No I18N
            String tempStr = "0.0"; //No I18N
            int tempPercVal = 0;
            String[] valNUnit = null;
            while (rs.next()) {
                HashMap hm = new HashMap();
                String vHostId = rs.getString("VHOST_ID");
                String vhDNSName = rs.getString("VHOST_DNS_NAME");
                String vhVendor = rs.getString("VENDOR_NAME");
                String vhMOType = rs.getString("TYPE");
                String osName = notAvail;
                if (vhVendor != null && vhVendor.contains("VMware")) {
                    osName = "VMware ESX Server"; //No I18N
                } else if (vhMOType != null && vhMOType.equals("HyperVServer")) {
                    osName = "Microsoft HyperV Server"; //No I18N
                }

                String vHostName = rs.getString("VHOST_NAME"); //No I18N
                int vhMOStatus = rs.getInt("STATUS");
                String vhMOName = rs.getString("MONAME");
                String vhMODisName = rs.getString("MODISNAME");
                String vhMOId = rs.getString("MOID");
                String statusChngTime = rs.getString("STATUSCHANGETIME");
                String statusUpdTime = rs.getString("STATUSUPDATETIME");
                String vhConnState = rs.getString("CONNECTION_STATUS");
                String vhPSState = rs.getString("VM_POWERSTATE");
                String stateColTime = rs.getString("STATE_COL_TIME");
                Double vhCPUUsg = rs.getDouble("LAST_HR_CPU_USG");
                Double vhMemUsg = rs.getDouble("LAST_HR_MEM_USG");
                Double vhNWUsg = rs.getDouble("LAST_HR_NW_USG");
                Double vhDiskUsg = rs.getDouble("LAST_HR_DISK_USG");

                String vHostmoDispName = "";
                String vhIPFromTObj = rs.getString("TOBJ_IP");

                hm.put("veId", vHostId);
                hm.put("vHostId", vHostId);
                hm.put("veName", vHostName);
                hm.put("veDisplayName", VIEntityUtil.getFormattedDisplayName(vHostName, 16));
                vhDNSName = (vhDNSName != null) ? vhDNSName : vHostName;
                hm.put("veDNSName", vhDNSName);
                if (vhIPFromTObj != null && !"0.0.0.0".equals(vhIPFromTObj)) {
                    hm.put("IpAddress", vhIPFromTObj); //No I18N
                    hm.put("IpAddressTP", vhIPFromTObj);
                } else {
                    hm.put("IpAddress", notAvail); //No I18N
                    hm.put("IpAddressTP", vHostName);
                }
                hm.put("osName", osName);

                String osIcon = "/webclient/common/images/vmware/vm_host.png";
                if (vhMOType != null && vhMOType.equals("HyperVServer")) {
                    osIcon = "/webclient/common/images/hyperv/hypervhost.png";
                }
                hm.put("osIcon", osIcon);
                hm.put("vHostName", vHostName);
                hm.put("vHostMOName", vhMOName);
                // This display name is always the empty string, so the trimmed form at the next
                // put is always null.
                hm.put("vHostmoDispName", vHostmoDispName);
                hm.put("vHostmoDispNametrim", VIEntityUtil.getFormattedDisplayName(vHostmoDispName, 16));
                hm.put("vHostDisplayName", VIEntityUtil.getFormattedDisplayName(vHostName, 16));
                hm.put("status", SeverityInfo.getInstance().getName(vhMOStatus));
                hm.put("severityimgsrc", "/webclient/devices/images/status" + vhMOStatus + ".gif");
                vhMOName = (vhMOName != null) ? vhMOName : vHostName;
                hm.put("veMOName", vhMOName); //No I18N
                hm.put("veMODisName", VIEntityUtil.getFormattedDisplayName(vhMODisName, 22));
                hm.put("veMODisNameTP", vhMODisName);
                hm.put("veMOId", vhMOId); //No I18N

                if (statusChngTime != null && !statusChngTime.trim().equals("")) {
                    // These columns hold epoch milliseconds as text. A non-numeric value throws
                    // and drops the whole list.
                    String stChngTS = ReportUtil.getInstance().formatDefaultTime(Long.parseLong(statusChngTime.trim()));
                    hm.put("veMOStatusChangeTime", stChngTS);
                } else {
                    hm.put("veMOStatusChangeTime", notAvail); //No I18N
                }
                if (statusUpdTime != null && !statusUpdTime.trim().equals("")) {
                    String stUpdTS = ReportUtil.getInstance().formatDefaultTime(Long.parseLong(statusUpdTime.trim()));
                    hm.put("veMOStatusUpdateTime", stUpdTS);
                } else {
                    hm.put("veMOStatusUpdateTime", notAvail); //No I18N
                }

                if (stateColTime != null) {
                    // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] text form. Any other
                    // format throws and makes the whole list null.
                    Timestamp ts = Timestamp.valueOf(stateColTime);
                    String statsColTime = ReportUtil.getInstance().formatDefaultTime(ts.getTime());
                    hm.put("veStatsCollectedAt", statsColTime);
                }
                hm.put("statsColTime", stateColTime);

                vhConnState = (vhConnState != null) ? vhConnState : notAvail;
                // Null states become "--" here so that getPowerStateImage, which dereferences its
                // argument, always gets a non-null value. "--" maps to a null image.
                vhPSState = (vhPSState != null) ? vhPSState : notAvail;
                hm.put("veCState", vhConnState); //No I18N
                hm.put("vePState", vhPSState); //No I18N
                hm.put("vePSImg", VIEntityUtil.getPowerStateImage(vhPSState)); //No I18N

                // Carry-over: if the CPU column were ever null, tempStr and tempPercVal would keep
                // the previous row's values or the initial "0.0" and 0, since they are declared
                // outside the loop. getDouble returns a primitive, so this branch is always taken
                // as written.
                if (vhCPUUsg != null) {
                    tempStr = vhCPUUsg.toString();
                    tempPercVal = vhCPUUsg.intValue();
                }
                hm.put("veCPUUsg", tempStr); //No I18N
                hm.put("veCPUUsgPerc", tempPercVal); //No I18N

                // Memory falls back to "--" and -1 rather than reusing earlier values, so a -1
                // percentage marks a missing reading for the page.
                if (vhMemUsg != null) {
                    tempStr = vhMemUsg.toString();
                    tempPercVal = vhMemUsg.intValue();
                } else {
                    tempStr = notAvail;
                    tempPercVal = -1;
                }
                hm.put("veMemUsg", tempStr); //No I18N
                hm.put("veMemUsgPerc", tempPercVal); //No I18N

                if (vhNWUsg != null) {
                    tempStr = vhNWUsg.toString();
                    // Network and disk values are handed over in KBps for unit scaling to two
                    // decimals. The unit key is set only when a value exists.
                    valNUnit = VIEntityUtil.convertToBestUnit(tempStr, "KBps", 2);
                    hm.put("veNWUsg", valNUnit[0]); //No I18N
                    hm.put("veNWUsgUnit", valNUnit[1]); //No I18N
                } else {
                    hm.put("veNWUsg", notAvail); //No I18N
                }

                if (vhDiskUsg != null) {
                    tempStr = vhDiskUsg.toString();
                    valNUnit = VIEntityUtil.convertToBestUnit(tempStr, "KBps", 2);
                    hm.put("veDiskUsg", valNUnit[0]); //No I18N
                    hm.put("veDiskUsgUnit", valNUnit[1]); //No I18N
                } else {
                    hm.put("veDiskUsg", notAvail); //No I18N
                }

                allVHs.add(hm);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(4, "[vimonitor.exception] Exception occured while getting information from db", null);
            return null;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return allVHs;
    }

    /**
     * Truncates to length characters plus "...", so with length 16 a 20-character name becomes 19
     * characters. Null or empty input gives null, not "".
     */
    public static String getFormattedDisplayName(String displayName, int length) {
        if (displayName == null || displayName.length() == 0) {
            return null;
        }
        return (displayName.length() > length) ? displayName.substring(0, length) + "..." : displayName;
    }

    /**
     * Only codes 2 and 3 are named. Every other code returns null.
     */
    public static String getOSType(int osTypeInt) {
        String osType = null;
        switch (osTypeInt) {
            case 2:
                osType = "Windows";
                break;
            case 3:
                osType = "Linux";
                break;
            default:
                break;
        }
        return osType;
    }

    public static String hyperVGetOsIcon(int osType) {
        String hypOsIcon = null;
        switch (osType) {
            case 1:
                hypOsIcon = "hyperv_others.png";
                break;
            case 2:
                hypOsIcon = "hyperv_windows.png";
                break;
            case 3:
                hypOsIcon = "hyperv_linux.png";
                break;
            default:
                hypOsIcon = "hyperv_others.png";
        }
        return "/webclient/common/images/hyperv/" + hypOsIcon;
    }

    public static String getOSIcon(int osType) {
        String osIcon = null;
        switch (osType) {
            case 0:
                osIcon = "vm_other.png";
                break;
            case 1:
                osIcon = "vm_unknown.png";
                break;
            case 2:
                osIcon = "vm_windows.png";
                break;
            case 3:
                osIcon = "vm_linux.png";
                break;
            default:
                osIcon = "vm_unknown.png";
        }
        return "/webclient/common/images/vmware/" + osIcon;
    }

    public static String getVMLatestStatusImg(int tempInt) {
        return null;
    }

    public static String getVMLatestRSImg(int tempInt) {
        return null;
    }

    public static String getVMLatestHBImg(int tempInt) {
        return null;
    }

    /**
     * Matching is case-insensitive. An unknown state returns null rather than a path, and a null
     * state throws.
     */
    private static String getPowerStateImage(String state) {
        String img = null;
        if (state.equalsIgnoreCase("Powered On")) {
            img = "vm-poweron.png";
        } else if (state.equalsIgnoreCase("Powered Off")) {
            img = "vm-poweroff.png";
        } else if (state.equalsIgnoreCase("Suspended")) {
            img = "vm-suspend.png";
        } else if ( state.equalsIgnoreCase("StandBy") ) {
            img = "vm-hostStandBy.png";
        } else {
            return img;
        }
        return "/webclient/common/images/vmware/" + img;
    }

    /**
     * Codes outside 0-2 leave img null, so the result ends in the literal "null" rather than being
     * null.
     */
    public static String getVMLatestPSImg(int tempInt) {
        String img = null;
        switch (tempInt) {
            case 0:
                img = "vm-poweroff.png";
                break;
            case 1:
                img = "vm-poweron.png";
                break;
            case 2: //suspend
                img = "vm-suspend.png";
                break;
            default:
                break;
        }
        return "/webclient/common/images/vmware/" + img;
    }

    /**
     * An unknown state yields "N/A" with an image path ending in "null". Properties rejects null
     * values, so the text is always set to something non-null.
     */
    private static Properties getPowerStateProps(int psState) {
        String vmLatestPowerState = "N/A";
        String img = null;
        switch (psState) {
            case 0: //poweroff
                vmLatestPowerState = "Powered Off";
                img = "vm-poweroff.png";
                break;
            case 1: //poweron
                vmLatestPowerState = "Powered On";
                img = "vm-poweron.png";
                break;
            case 2: //suspend
                vmLatestPowerState = "Suspended";
                img = "vm-suspend.png";
                break;
            default:
                break;
        }
        Properties prop = new Properties();
        prop.put("POWER_STATE_STR", vmLatestPowerState);
        prop.put("POWER_STATE_IMG", "/webclient/common/images/vmware/" + img);
        return prop;
    }
 
}
