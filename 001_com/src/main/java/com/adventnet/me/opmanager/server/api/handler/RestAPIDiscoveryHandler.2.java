package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.api.WLCAPIUtil;
import com.adventnet.me.opmanager.wireless.utils.WLCLicenseUtil;
import com.adventnet.nms.util.IPv6UtilManager;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Handler for discovery REST calls; each private step returns a numeric response code and fills
 * auditProps with DESCRIPTION and LEVEL for the audit record.
 */
public class RestAPIDiscoveryHandler extends DefaultAPIHandler {

    /**
     * Adds one wireless LAN controller: checks the license and parameters, matches the model
     * against the device's SNMP sysOID, runs discovery, then adds the device. Returns 3002 on
     * success and a 5xxx or 7000 code otherwise.
     */
    private int addWLCDevice(APIRequestParams params, HttpServletRequest request, Properties auditProps) throws Exception {

        // A nonzero license code is passed back unchanged, so no parameter checks or audit fields
        // are set before it.
        int lincenseResponseCode = WLCLicenseUtil.getInstance().isActionAllowed("ADD_ACTION", "WLCOBJECT");
        if (lincenseResponseCode != 0) {
            return lincenseResponseCode;
        }
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), new String[] {"deviceName"}));
            auditProps.put("LEVEL",1);
            return 5003;
        }

        String netmask = null;
        String networkAddr = null;
        boolean isIPv6Addr = IPv6UtilManager.getIpv6Util().isIpv6Address(deviceName);
        if (isIPv6Addr) {
            // networkAddr is always null here, so this branch always runs for IPv6.
            if (networkAddr == null) {
                // Replaces the last group with 0, e.g. "fe80::1:5" becomes "fe80::1:0"; for IPv4 a
                // /24 netmask is used instead and networkAddr stays null.
                int index = deviceName.lastIndexOf(":");
                networkAddr = deviceName.substring(0, index) + ":0";
            }
        } else {
            netmask = "255.255.255.0";
        }

        String credName = request.getParameter("credentialName");
        if (credName == null || credName.isEmpty()) {
            params.resp.prop.put("params", "credentialName");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), new String[] {"credentialName"}));
            auditProps.put("LEVEL",1);
            return 5003;
        }

        String wlcModel = request.getParameter("wlcModel");
        if (wlcModel == null || wlcModel.isEmpty()) {
            params.resp.prop.put("params", "wlcModel");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), new String[] {"wlcModel"}));
            auditProps.put("LEVEL",1);
            return 5003;
        }
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", -1);
        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice") + "");

        ///// To check whether the given wlc model is matched with the snmp device model id's /////

        CredentialTest credTest = new CredentialTest();

        Properties credProps = null;

        // Several credential profiles may be given comma-separated; they are tried in order and
        // the first that reaches the device wins.
        String[] credNameList = credName.split(",");
        credNameList = util.trimArray(credNameList);

        String deviceModelIdentifier = WLCAPIUtil.getInstance().getSysOIDforWLCModelName(wlcModel);
        if (deviceModelIdentifier == null) {
            params.resp.prop.put("wlcModel", wlcModel);
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelnotexist"), new String[] {wlcModel}));
            auditProps.put("LEVEL",1);
            return 5129;
        }
        String errorType = "CREDENTIAL_FAILED";
        boolean isVendorModel = WLCAPIUtil.getInstance().isVendorModel(wlcModel);
        // One-element array because discovery and addDevice take a credential list; only the
        // matching profile is passed on.
        String[] correctCredential = new String[1];
        for(String credentialProfileName : credNameList) {
            credProps =  credTest.checkWLCModel(deviceName, credentialProfileName);

            String error = credProps.getProperty("ERROR");

            if(error != null) {
                // A missing profile or an exception ends the whole request with 5120, while any
                // other error moves on to the next profile.
                if(error.equals("CREDENTIAL_NOT_EXIST") || error.equals("EXCEPTION")) {
                    auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.wlcdevice.snmp.crednotexist"));
                    auditProps.put("LEVEL",1);
                    return 5120;
                }
                continue;
            }

            String sysOIDOfDevice = credProps.getProperty("SYS_OID");
            // For a vendor model a sysOID prefix match is enough; if the prefix check fails, it
            // falls through to the exact-match rule below. Only the first reachable profile is
            // checked, so a mismatch returns 5130 without trying the rest.
            if(isVendorModel) {
                isVendorModel = sysOIDOfDevice.startsWith(deviceModelIdentifier);
            }
            if (!isVendorModel && !sysOIDOfDevice.equals(deviceModelIdentifier)) {
                params.resp.prop.put("wlcModel", wlcModel);
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelmismatch"), new String[] {wlcModel}));
                auditProps.put("LEVEL",1);
                return 5130;
            }
            errorType = "NONE";
            correctCredential[0] = credentialProfileName;
            break;
        }

        // Still CREDENTIAL_FAILED means every profile was skipped by a non-fatal error, or the
        // list had nothing to try.
        if("CREDENTIAL_FAILED".equals(errorType)) {
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.wlcdevice.wrongcredential"));
            auditProps.put("LEVEL",1);
            return 5133;
        }

        try {
            // Rule sets are refreshed before discovery; a failure here is only printed and
            // discovery still goes ahead.
            DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The controller is cached before discovery runs, and it stays cached even if a later step
        // returns an error.
        WLCAPIUtil.getInstance().addWLCToCache(deviceName);
        Discovery disc = new Discovery();
        HashMap masterMap = disc.performNmapDiscoveryForADevice(deviceName, netmask, networkAddr, correctCredential, isIPv6Addr);

        if (masterMap != null) {
            String message = (String) masterMap.get("message");
            if (message != null) {
                // Here the JSON error body is written directly, so 5123 is returned after the
                // response has already been sent. If sending fails, 5123 is still returned.
                if (message.equalsIgnoreCase("Device already exists")) {
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), new String[] {deviceName}));
                    auditProps.put("LEVEL",3);
                    try {
                        if (masterMap.get("moname") != null) {
                            Map tempMap = new HashMap();
                            Map returnMap = new HashMap();
                            tempMap.put("code", 5123);
                            tempMap.put("deviceName", masterMap.get("moname"));  //No I18N
                            tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                            returnMap.put("error", tempMap);  //No I18N
                            params.resp.sendResponse(params.response, util.mapToJSON(returnMap));
                            return 5123;
                        }
                        else {
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"), new String[] {deviceName}));
                            auditProps.put("LEVEL",3);
                            return 5135;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 5123;
                }
            }
        }

        HttpSession session = request.getSession();

        boolean isApiclient = session.getAttribute("isAPIClient") == null ? false
            : ((Boolean) session.getAttribute("isAPIClient"))
                .booleanValue();
        // masterMap is dereferenced here without a null check, so a null result from discovery
        // reaches this line.
        if (masterMap.isEmpty()) {
            // API-client sessions get 7000 with deviceName in the response; browser sessions get
            // 5124.
            if (isApiclient) {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), new String[] {deviceName}));
                auditProps.put("LEVEL",3);
                params.resp.prop.put("deviceName", deviceName);
                return 7000;
            } else {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), new String[] {deviceName}));
                auditProps.put("LEVEL",3);
                return 5124;
            }
        }

        // The network ID comes from the discovery run above, so it must be read after
        // performNmapDiscoveryForADevice.
        long rangeID = disc.getNetworkID();

        Long moid = null;
        String moName = null;
        String ipAddress = null;

        Properties userProps = new Properties();
        userProps.setProperty("addDeviceType", "WirelessLANController");
        Properties respProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, correctCredential, rangeID, userProps);

        // The outcome is recognised by matching the result text, so these literals must match what
        // addDevice returns.
        String resStr = respProp.get("result").toString().trim();

        if (resStr.equals("Node already exists in the database")) {
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), new String[] {deviceName})); //No I18N
            auditProps.put("LEVEL",3); //No I18N
            if (respProp.getProperty("moname") != null) {
                try {
                    Map tempMap = new HashMap();
                    Map returnMap = new HashMap();
                    tempMap.put("code", 5123);
                    tempMap.put("deviceName", respProp.getProperty("moname"));  //No I18N
                    tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));  //No I18N
                    returnMap.put("error", tempMap);  //No I18N
                    params.resp.sendResponse(params.response, util.mapToJSON(returnMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 5123;
            } else {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"), new String[] {deviceName})); //No I18N
                auditProps.put("LEVEL",3); //No I18N
                return 5135;
            }
        } else if (resStr.indexOf("not reachable") != -1) {
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), new String[] {deviceName})); //No I18N
            auditProps.put("LEVEL",3); //No I18N
            return 5124;
        } else if (resStr.equals("IP Address does not exist")) {
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notexist"), new String[] {deviceName})); //No I18N
            auditProps.put("LEVEL",3); //No I18N
            return 5125;
        } else if (resStr.equals("LicenseCountExecceed")) {
            String resStrMsg = respProp.get("resultMsg").toString().trim(); //No I18N
            params.resp.prop.put("resultMsg", resStrMsg); //No I18N
            return 5274;
        } else if (resStr.indexOf("successfully") != -1 && resStr.indexOf("added") != -1) {
            try {
                // The device row is looked up by IP, so a host name is resolved first; if that
                // fails, the name is used as given.
                deviceName = InetAddress.getByName(deviceName).getHostAddress();//Resolve deviceName to its IP address

            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "REST API :: ADD DEVICE : Unable to resolve deviceName : ", ex); //No I18N
            }
            DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
            if (deviceDO.isEmpty()) {
            	OpManagerLogger.WIRELESS_OUT.log("RestAPIDiscoveryHandler.addWLCDevice : Given DeviceName: "+ deviceName + " - Failed :: resStr :: " + resStr,1);
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), new String[] {deviceName})); //No I18N
                auditProps.put("LEVEL", 1); //No I18N
                return 5127;
            }
            Row row = deviceDO.getRow("ManagedObject");
            moid = (Long) row.get("MOID"); //No I18N
            moName = (String) row.get("NAME"); //No I18N
            Row topoObjRow = deviceDO.getRow("TopoObject");
            // The IP is optional; without a TopoObject row, deviceIP stays null.
            if (topoObjRow != null) {
                ipAddress = String.valueOf(topoObjRow.get("IPADDRESS")); //No I18N
            }

        }

        Map deviceMap = new HashMap();
        deviceMap.put("message", NmsUtil.GetString("webclient.admin.addnode.success.added"));//No I18N
        deviceMap.put("moid", moid); //No I18N
        deviceMap.put("deviceName", moName);//No I18N
        deviceMap.put("deviceIP", ipAddress); //No I18N
        params.resp.prop.put("deviceMap", deviceMap);//No I18N
        params.resp.addDeviceResponse(params, request, params.response);
        // MOID is replaced here; it was -1 until the device is known to be added.
        auditProps.put("MOID", String.valueOf(moid));
        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new String[] {deviceName})); //No I18N
        auditProps.put("LEVEL",3); //No I18N

        MessageProvider msgProvider = MessageProvider.getInstance();
        // The ADD_WLC prompt is hidden once a controller has been added successfully.
        if(msgProvider.getStatusForAction("ADD_WLC")){
            msgProvider.hideMessageForAction("ADD_WLC");
        }
        return 3002;
    }

    public void discoverExternalDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A zero code means discoverExternalObjects has already handled the response, so an error
        // body is sent only for nonzero codes.
        int discoverExternalDevices = discoverExternalObjects(params, request, response);
        if (discoverExternalDevices != 0) {
            params.resp.sendResponse(response, getResponseData(params.resp, discoverExternalDevices));
        }
    }
}
