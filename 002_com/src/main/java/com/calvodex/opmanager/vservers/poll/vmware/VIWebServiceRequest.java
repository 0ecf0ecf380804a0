/*
 * Base request holding a target device, MO name, template-type-to-properties map, agent version,
 * device DB properties and a result listener, all set through setters before the object is run on
 * a pool. Its own run sends a synchronous request with the property map and hands the template
 * objects and DB properties to the listener. Subclasses reuse these fields and createResponse but
 * replace run.
 */
package com.calvodex.opmanager.vservers.poll.vmware;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VIWebServiceRequest implements Runnable {

    protected String deviceName = null;
    protected String deviceMOName = null;
    protected Map templateTypeVsProps = new HashMap(29);
    protected VIServiceResponseListener listener = null;
    private String agentVersion = null;
    /**
     * Starts as the immutable empty map, and setDeviceDBProp ignores null, so getDeviceDBProp
     * never returns null.
     */
    private Map deviceDBPropMap = Collections.EMPTY_MAP;

    public VIWebServiceRequest() {
    }

    public void setDeviceDBProp(final Map deviceDBPropMap) {
        if (deviceDBPropMap != null) {
            this.deviceDBPropMap = deviceDBPropMap;
        }
    }

    public Map getDeviceDBProp() {
        return deviceDBPropMap;
    }

    public void setTargetDevice(String host) {
        deviceName = host;
    }

    public String getTargetDevice() {
        return deviceName;
    }

    public void setTargetMOName(String host) {
        deviceMOName = host;
    }

    public String getTargetMOName() {
        return deviceMOName;
    }

    public void setAgentVersion(String version) {
        agentVersion = version;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setObjectProps(Map vmwareProps) {
        templateTypeVsProps = vmwareProps;
    }

    public Map getObjectProps() {
        return templateTypeVsProps;
    }

    public void setResultListener(final VIServiceResponseListener responseListener) {
        listener = responseListener;
    }

    public VIServiceResponseListener getResultListener() {
        return listener;
    }


    @Override
    public void run() {

        List templateObjList = null;
        try {
            templateObjList = VMWareRequestServer.sendSyncRequest(deviceName,templateTypeVsProps);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[vimonitor.info] vmMonitor sending sync request failed for : "+deviceName, e);
        }
        // Built directly rather than through createResponse, so this event carries no device or MO
        // name.
        final VIServiceResponseEvent resultEvt =   new VIServiceResponseEvent();
        resultEvt.setTemplateObjectList(templateObjList);
        resultEvt.setData(VIServiceResponseEvent.DEVICE_DB_PROPERTIES,deviceDBPropMap);
        
        if(listener !=null){
            listener.setResult(resultEvt);
        }
     }

    /**
     * Gives subclasses an event already tagged with this request's device and MO names.
     */
    public VIServiceResponseEvent createResponse() {
        final VIServiceResponseEvent resultEvt = new VIServiceResponseEvent();
        resultEvt.setDeviceName(deviceName);
        resultEvt.setDeviceMOName(deviceMOName);
        return resultEvt;
    }


    @Override
    public String toString(){
        return deviceName + "_request";
    }
}
