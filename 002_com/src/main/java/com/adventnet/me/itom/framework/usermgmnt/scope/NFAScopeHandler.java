/*
 * Decides whether a request may reach the NetFlow devices, interfaces, map links, alerts or report
 * pages it names. Most handlers choose a numeric device-type code from request flags and call the
 * private isAuthorisedDevice. That method turns a comma-separated id string into an Integer array
 * and hands it to NFAScopeHandlerUtil.isAuthorisedDevice, along with a flag telling whether this
 * collector server received the call from a "CServ" or "CSConfUpdate" source. The value "-1" has
 * handler-specific meaning: some handlers accept it outright, while others deny it. The static
 * logger is the only shared state.
 */
package com.adventnet.me.itom.framework.usermgmnt.scope;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.credential.NFAScopeHandlerUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nfaee.util.NFAEEUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class NFAScopeHandler {
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    /**
     * Only the value "Attacks" (any case) is restricted, and it needs "attacksRead" among the
     * user's permissions; every other value passes.
     */
    public boolean isAuthorisedNFAV2Filter(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if ("Attacks".equalsIgnoreCase(scopeData.getParamValue())) {
            return scopeData.getPermissions().contains("attacksRead");
        }
        return true;
    }
    
    /**
     * Parses "3,15,22" into {3,15,22}. A trailing comma is dropped by split, but an inner empty or
     * non-numeric entry such as "3,,5" makes Integer.valueOf throw NumberFormatException, which
     * reaches the caller.
     */
    private Integer[] getDeviceIDArr(String deviceIDList) {
        String[] idArr1 = deviceIDList.split(",");
        Integer[] idArr2 = new Integer[idArr1.length];
        int i = 0;
        for(String devID:idArr1) {
            idArr2[i++] = Integer.valueOf(devID);
        }
        return idArr2;
    }
    
    private boolean isAuthorisedDevice(HttpServletRequest request, String deviceIDList, int deviceType) {
        // An empty or null id list is denied here, unlike the IP and SNMP-interface handlers,
        // which allow empty input.
        if (StringUtils.isEmpty(deviceIDList)) {
            return false;
        }
        
        // The flag is true only on a collector server, and only when reqFrm equals "CServ" or
        // "CSConfUpdate" ignoring case.
        boolean isReqFromCS = NFAEEUtil.getInstance().isCollectorServer() && ("CServ".equalsIgnoreCase(request.getParameter("reqFrm")) || "CSConfUpdate".equalsIgnoreCase(request.getParameter("reqFrm")));
        
        boolean isAuthorisedDevice = NFAScopeHandlerUtil.getInstance().isAuthorisedDevice(getDeviceIDArr(deviceIDList), deviceType,isReqFromCS);
        LOGGER.log(Level.FINER,"isAuthorisedDevice : {0} ",isAuthorisedDevice );
        return isAuthorisedDevice;
    }
    
    /**
     * Flags are tested in a fixed order, and the first true one wins; with none set the code is
     * 10. Example: cloudInterface=true together with BussView=true gives 19. Boolean.parseBoolean
     * accepts only "true" in any case, so regionID=5 does not select 16.
     */
    public int getDeviceType(HttpServletRequest request){
            int deviceType = 10;
            if(Boolean.parseBoolean(request.getParameter("cloudInterface"))) {
                deviceType = 19;
            } else if (Boolean.parseBoolean(request.getParameter("BussView"))) {
                deviceType = 12;
            } else if (Boolean.parseBoolean(request.getParameter("IPGroup"))) {
                deviceType = 11;
            } else if (Boolean.parseBoolean(request.getParameter("isAp"))) {
                deviceType = 13;
            } else if (Boolean.parseBoolean(request.getParameter("isApGrp"))) {
                deviceType = 15;
            } else if (Boolean.parseBoolean(request.getParameter("isSSIDGrp"))) {
                deviceType = 14;
            } else if (Boolean.parseBoolean(request.getParameter("isDevice")) || Boolean.parseBoolean(request.getParameter("regionID"))) {
                deviceType = 16;
            }
            return deviceType;
    }
    
    /**
     * With no group flag the code is 13. A present apMacGrpID or SSIDGrpID counts whatever its
     * value, even an empty string, and the AP-group test comes first.
     */
    public int getWlcDeviceType(HttpServletRequest request){
            int deviceType = 13;
            if (Boolean.parseBoolean(request.getParameter("isApGrp")) || request.getParameter("apMacGrpID")!=null) {
                deviceType = 15;
            } else if (Boolean.parseBoolean(request.getParameter("isSSIDGrp")) || request.getParameter("SSIDGrpID")!=null) {
                deviceType = 14;
            }
            return deviceType;
    }
    
    /**
     * The parameter value is the id list, and the type comes from getDeviceType's flags.
     */
    public boolean isAuthorisedNFADevice(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return isAuthorisedDevice(request, scopeData.getParamValue(),getDeviceType(request));
    }
    
    /**
     * Same as isAuthorisedNFADevice, but the type comes from the WLC-specific flags.
     */
    public boolean isAuthorisedNFAWlcDevice(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return isAuthorisedDevice(request, scopeData.getParamValue(), getWlcDeviceType(request));
    }
    
    /**
     * Only requests with isAlert=true are handled, by passing the whole request to
     * isAuthorisedAlertEvent; anything else is denied whatever the parameter holds.
     */
    public boolean isAuthorisedNFADeviceForAlertForensic(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (Boolean.parseBoolean(request.getParameter("isAlert"))) {
            boolean result = NFAScopeHandlerUtil.getInstance().isAuthorisedAlertEvent(request);
            LOGGER.log(Level.FINER, "isAuthorisedAlertEvent result:{0} ", new Object[]{result});
            return result;
        }
        return false;
    }
    
    /**
     * DeviceID "-1" passes without a lookup only for types 10 and 19. Example: DeviceID=-1 with
     * BussView=true gives type 12, so the parameter value is still checked.
     */
    public boolean isAuthorisedNFADeviceForSearchReport(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int deviceType = getDeviceType(request);
        if ("-1".equals(request.getParameter("DeviceID")) && (deviceType == 10 || deviceType == 19)) {
            return true;
        }
        return isAuthorisedNFADevice(scopeData, request, response);
    }
    
    public boolean isAuthorisedNFAWlcDeviceForSearchReport(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Here "-1" passes for every WLC type.
        if ("-1".equals(request.getParameter("DeviceID"))) {
             return true;
        }
        return isAuthorisedNFAWlcDevice(scopeData, request, response);
    }
    
    /**
     * The type is fixed at 10, whatever flags the request carries.
     */
    public boolean isAuthorisedNFADeviceForAppFlowSD(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
            return isAuthorisedDevice(request, scopeData.getParamValue(), 10);
    }
    
    /**
     * The id comes from the DeviceID request parameter instead of the scope data. isAp=true
     * switches it to apID with type 13, and that test precedes cloudInterface.
     */
    public boolean isAuthorisedNFADeviceForListAllConvWithTime(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int deviceType = 10;
        String deviceID = request.getParameter("DeviceID");
        if (Boolean.parseBoolean(request.getParameter("isAp"))) {
            deviceType = 13;
            deviceID = request.getParameter("apID");
        }else if (Boolean.parseBoolean(request.getParameter("cloudInterface"))) {
            deviceType = 19;
        }
            return isAuthorisedDevice(request, deviceID, deviceType); 
     }
    
    public boolean isAuthorisedNFADeviceForInventoryReport(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Layer-4 and layer-7 inventory is admin-only. An AS inventory is allowed only for
        // DeviceID "-1". Any other inventory allows "-1" or else checks the device.
        if (Boolean.parseBoolean(request.getParameter("isLayer4")) || Boolean.parseBoolean(request.getParameter("isLayer7"))) {
            return NFAScopeHandlerUtil.getInstance().isReqFromAdminUser();
        } else if (Boolean.parseBoolean(request.getParameter("isAS"))) {
            return "-1".equals(request.getParameter("DeviceID"));
        } else {
            if ("-1".equals(request.getParameter("DeviceID"))) {
                return true;
            }
          return isAuthorisedNFADevice(scopeData, request, response);
        }
    }
    
    public boolean isAuthorisedNFADeviceForGeoReportData(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // "-1" passes without a lookup; any other value is checked with the flag-derived type.
        if ("-1".equals(request.getParameter("DeviceID"))) {
            return true;
        }
        return isAuthorisedNFADevice(scopeData, request, response);
    }
    
    public boolean isAuthorisedNFADeviceID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
            String deviceIDList = scopeData.getParamValue();
            // Here "-1" is denied, unlike the report handlers that treat it as allowed.
            if ("-1".equals(deviceIDList)) {
                return false;
            }
            return isAuthorisedDevice(request, deviceIDList, 16);
    }
    
    public boolean isAuthorisedNFADeviceForDeviceID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return isAuthorisedDevice(request, scopeData.getParamValue(), 16);
    }
    
    /**
     * An empty list passes and "-1" is denied. Otherwise the IPs are converted to ids by
     * getDeviceIDs and checked as type 16, which bypasses getDeviceIDArr.
     */
    public boolean isAuthorisedNFADeviceIP(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceIPList = scopeData.getParamValue();
        if (StringUtils.isEmpty(deviceIPList)) {
            return true;
        }
        if ("-1".equals(deviceIPList)) {
            return false;
        }
        
        boolean isReqFromCS = NFAEEUtil.getInstance().isCollectorServer() && ("CServ".equalsIgnoreCase(request.getParameter("reqFrm")) || "CSConfUpdate".equalsIgnoreCase(request.getParameter("reqFrm")));
        
        return NFAScopeHandlerUtil.getInstance().isAuthorisedDevice(NFAScopeHandlerUtil.getInstance().getDeviceIDs(deviceIPList), 16,isReqFromCS);
    }
    
    public boolean isAuthorisedNFADeviceForDeviceIP(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The parameter is an IP address, resolved to a router id by getRID before the type-16
        // check.
        String routerID = ApiDBUtil.getInstance().getRID(scopeData.getParamValue());
        return isAuthorisedDevice(request, routerID, 16);
    }
    
    /**
     * An empty value passes; otherwise the ids are checked as type 10 with the same
     * collector-server flag.
     */
    public boolean isAuthorisedNFASnmpInterface(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceIDList = scopeData.getParamValue();
        if (StringUtils.isEmpty(deviceIDList)) {
            return true;
        }
        boolean isReqFromCS = NFAEEUtil.getInstance().isCollectorServer() && ("CServ".equalsIgnoreCase(request.getParameter("reqFrm")) || "CSConfUpdate".equalsIgnoreCase(request.getParameter("reqFrm")));
        return NFAScopeHandlerUtil.getInstance().isAuthorisedDevice(getDeviceIDArr(deviceIDList), 10, isReqFromCS);
    }
    
    /**
     * An empty or "-1" link id is denied. getMapLinkIDs yields three ids: the first two are
     * checked together as type 16, the third as type 10, and both checks must pass.
     */
    public boolean isAuthorisedMapLink(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String linkID = scopeData.getParamValue();
        if (StringUtils.isEmpty(linkID) || "-1".equals(linkID)){
            return false;
        }
        ArrayList arr = NFAScopeHandlerUtil.getInstance().getMapLinkIDs(linkID);
        boolean isReqFromCS = NFAEEUtil.getInstance().isCollectorServer() && ("CServ".equalsIgnoreCase(request.getParameter("reqFrm")) || "CSConfUpdate".equalsIgnoreCase(request.getParameter("reqFrm")));
        return NFAScopeHandlerUtil.getInstance().isAuthorisedDevice(new Integer[]{(Integer)arr.get(0), (Integer)arr.get(1)}, 16,isReqFromCS)&&NFAScopeHandlerUtil.getInstance().isAuthorisedDevice(new Integer[]{(Integer)arr.get(2)}, 10,isReqFromCS);
    }
    
    public boolean isAuthorisedNFADeviceForDownloadPortProtoXml(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int deviceType = 10;
        // isBuss=true switches the check to type 12, and anything else uses 10.
        if(Boolean.parseBoolean(request.getParameter("isBuss"))) {
            deviceType = 12;
        }
        return isAuthorisedDevice(request, scopeData.getParamValue(),deviceType);
    }
    
    public boolean isAuthorisedNFADeviceForDeviceInfoFromOPU(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The IP is looked up in NetFlowUtil.ipVsId. An IP with no entry gives the text "null",
        // which is not empty, so Integer.valueOf throws in getDeviceIDArr.
        String routerID = String.valueOf(NetFlowUtil.ipVsId.get(scopeData.getParamValue()));
        return isAuthorisedDevice(request, routerID, 16);
    }
    
    public boolean isAuthorisedNFADeviceForASGroupData(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // BussView takes precedence and gives 12; otherwise fromInterface gives 10, and with
        // neither the code is 16.
        int deviceType = Boolean.parseBoolean(request.getParameter("BussView")) ? 12 : (Boolean.parseBoolean(request.getParameter("fromInterface"))) ? 10 : 16;
        return isAuthorisedDevice(request, scopeData.getParamValue(),deviceType);
    }
    
    public boolean isAuthorisedNFADeviceForGetConvForAS(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // BussView=true gives 12; otherwise 10.
        int deviceType = Boolean.parseBoolean(request.getParameter("BussView")) ? 12 : 10;
        return isAuthorisedDevice(request, scopeData.getParamValue(),deviceType);
    }
    
    /**
     * A numeric value is used as the router id directly. Any other value is treated as a
     * managed-object name: its IP is fetched through APIUtil.getMO and then resolved by getRID, as
     * in "core-rtr" → IP → router id.
     */
    public boolean isAuthorisedNFADeviceForDeviceIDorDeviceName(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String routerID = scopeData.getParamValue();
        if (!NumberUtils.isCreatable(routerID)) {
            String rIP = APIUtil.getInstance().getMO(routerID).getIpAddress();
            routerID = ApiDBUtil.getInstance().getRID(rIP);
        }
        return isAuthorisedDevice(request, routerID, 16);
    }
    
    public boolean isAuthorisedNFADeviceForGetWlcIndividualGraphDataWithRouterID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceID = scopeData.getParamValue();
        int deviceType=-2;
        
        // A missing isFrom parameter makes this switch on a null String throw
        // NullPointerException. An unrecognised value leaves -2, which allows the request without
        // a lookup.
        switch (request.getParameter("isFrom")) {
                case "FlowWLC":
                    deviceType = 16;
                    break;
                case "FlowAccessPointGroup":
                    deviceType = 15;
                    break;
                case "FlowSSIDGroup":
                    deviceType = 14;
                    break;
                default:
                    break;
            }
        if(deviceType==-2)
            return true;
        else
            return isAuthorisedDevice(request, deviceID, deviceType);
    }
    
    public boolean isAuthorisedNFADeviceForGetWlcIndividualGraphDataWithAMacID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
            // The parameter is checked as a single type-13 access-point id.
            return isAuthorisedDevice(request, scopeData.getParamValue(),13);
    }
    
    public boolean isAuthorisedPageForGetWlcIndividualGraphData(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
            String isFrom = scopeData.getParamValue();
            String repType = request.getParameter("ReportType");
            // Only two pairings are denied, and only to non-admins: FlowClient with ReportType
            // ClientIP, and FlowClientMAC with ClientMAC, both ignoring case.
            if(!NFAScopeHandlerUtil.getInstance().isReqFromAdminUser() && (("FlowClient".equalsIgnoreCase(isFrom)&&"ClientIP".equalsIgnoreCase(repType)) || ("FlowClientMAC".equalsIgnoreCase(isFrom)&&"ClientMAC".equalsIgnoreCase(repType))))
                return false;
            return true;
    }
}
