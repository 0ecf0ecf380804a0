/*
 * Turns a vCenter server's about-info into rows for its vCenter record, and runs discovery the
 * first time the server is seen. getValues reads content.about and looks up the server's database
 * ID through VCenterIdProvider, keyed by its lower-cased DNS name. When no ID exists, it allocates
 * one and runs VIEntityUtil.discoverDevice with settings from DiscoveryStatusHolder, then writes
 * the VI-entity rows. Version, build, OS and status values are then written through updateValMap,
 * flagged as updates when the ID already existed, and returned in the inherited dataMap.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.VCenterIdProvider;
import com.calvodex.opmanager.vservers.exception.VirtualDeviceException;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.vmware.DiscoveryStatusHolder;
import com.vmware.vim25.AboutInfo;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VCenterPropsConverter extends AbstractDataProvider {
    
    public VCenterPropsConverter() {
        this.primaryPropKey = "content.about";
    }

    @Override
    public Map getValues(String propKey) throws VirtualDeviceException {
        AboutInfo aboutInfo = (AboutInfo) this.getDeviceProp("content.about");
        // Only servers whose product line ID equals "vpx", ignoring case, are handled. A missing
        // about-info or any other product line returns an immutable empty map before any ID
        // lookup.
        if (aboutInfo == null || !"vpx".equalsIgnoreCase(aboutInfo.getProductLineId()))
            return Collections.EMPTY_MAP;

        String deviceName = getTargetDeviceName();
        // Stays true unless a new ID is allocated below. It decides whether the discovery branch
        // runs and is passed as the update flag to each later updateValMap call.
        boolean alreadyExist = Boolean.TRUE;

        //get vCenter DBID
        Map criteriaMap = new HashMap(2);
        criteriaMap.put("dnsname", deviceName.toLowerCase());
        long vCenterID = VCenterIdProvider.getInstance().getIdIfExist(criteriaMap);
        // A new ID is allocated only when dataType is 1, and an allocation failure is wrapped with
        // code 7.
        if (vCenterID == -1 && (this.dataType == 1)) {
            try {
                vCenterID = VCenterIdProvider.getInstance().getNewId(criteriaMap);
                alreadyExist = Boolean.FALSE;
            } catch (Exception ex) {
                throw new VirtualDeviceException(ex, 7);
            }
        }
        
        // An ID of -1 reaches here only when the server is unknown and dataType is not 1, so no
        // rows are written for it.
        if (vCenterID == -1) {
            throw new VirtualDeviceException(7);
        }

        //vCenter properties
        String vCenterInstanceUUID = aboutInfo.getInstanceUuid();
        String vCenterVersion = aboutInfo.getVersion();
        String vCenterOS = aboutInfo.getOsType();
        String vCenterBuildNo = aboutInfo.getBuild();
        // Each call reports the web service as up (1), with zero missed polls and the current
        // time.
        int vCenterWebServiceStatus = 1;
        int vCenterPollMissed = 0;
        Timestamp vCenterWebServiceStatusUpdateTime = new Timestamp(System.currentTimeMillis());

        if (!alreadyExist) {
            Map updateProps = new HashMap(5);
            // getOSType returns null for an OS type starting with neither "win" nor "linux", and
            // osType is then left out of the discovery settings.
            String osType = this.getOSType(vCenterOS);
            if (osType != null) {
                updateProps.put("osType", osType);
            }
            
            DiscoveryStatusHolder ddsH = DiscoveryStatusHolder.getInstance();
            String netMask = ddsH.getNetmask(deviceName);
            updateProps.put("isVIDiscovery", ddsH.getDiscoveryMode(this.targetDevice) == 1 ? true : false);
            updateProps.put("devicesToDiscover", ddsH.getDeviceToBeDiscover(deviceName));

            Map discoveredProps = VIEntityUtil.discoverDevice(deviceName, null, ddsH.getCredentialArray(deviceName), netMask, updateProps);
            discoveredProps.put("vCenterID", vCenterID);
            // A false "result" is logged with the discovery "message" and aborts with code 7
            // before any row is written.
            boolean discoverStatus = (Boolean) discoveredProps.get("result");

            if (!discoverStatus) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] Could not discover vCenter server : "+deviceName + " : "+discoveredProps.get("message"), null);
                throw new VirtualDeviceException(7);
            }
            // The discovered properties, now including vCenterID, go to the result event. Their
            // moID becomes both the vCenter MOID and the VI-entity MOID.
            this.resultEvent.setTargetDeviceProp(discoveredProps);

            long vCenterMOID = (Long)discoveredProps.get("moID");

            updateValMap("vCenterInstUUID", vCenterInstanceUUID);        
            updateValMap("vCenterMoId", vCenterMOID);

            updateValMap("viEntityId", vCenterID);
            updateValMap("viEntityType", "vCenter");
            updateValMap("viEntityMOID", vCenterMOID);
            updateValMap("viEntityMapId", vCenterID);
            updateValMap("viEntityName", deviceName);
        }

        updateValMap("vCenterIdentifier", vCenterID, alreadyExist);
        updateValMap("vCenterVersion", vCenterVersion, alreadyExist);
        updateValMap("vCenterBuildNo", vCenterBuildNo, alreadyExist);
        updateValMap("vCenterOS", vCenterOS, alreadyExist);
        updateValMap("vCenterVendorId", 112, alreadyExist);
        updateValMap("vCenterWebServiceStatus", vCenterWebServiceStatus, alreadyExist);
        updateValMap("vCenterPollMissed", vCenterPollMissed, alreadyExist);
        updateValMap("vCenterWebServiceStatusUpdateTime", vCenterWebServiceStatusUpdateTime, alreadyExist);
        this.resultEvent.setHostVersion(vCenterVersion);
        
        return dataMap;
    }

    @Override
    public Map getUpdateValues(String propKey) {
        return Collections.EMPTY_MAP;
    }

    @Override
    public String[] getSupportedPropKeys() {
        return null;
    }

    /**
     * Maps an OS type by case-sensitive prefix: "winNT" gives "Windows" and "linux-x64" gives
     * "Linux". Null, or "Linux" with a capital L, gives null.
     */
    private String getOSType(String osKey) {

        String os = null;
        if (osKey != null) {
            if (osKey.startsWith("win")) {
                os = "Windows";
            } else if (osKey.startsWith("linux")) {
                os = "Linux";
            }
        }
        return os;
    }

}
