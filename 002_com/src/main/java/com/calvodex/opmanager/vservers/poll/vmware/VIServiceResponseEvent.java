/*
 * Carries the result of one request back to a VIServiceResponseListener: a success flag, a
 * connection status, device and MO names, template objects, threshold elements, and a small map of
 * extra data keyed by an int type.
 */
package com.calvodex.opmanager.vservers.poll.vmware;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VIServiceResponseEvent {

    boolean result = true;
    /**
     * Stays -1 until a status poll sets it.
     */
    int serverConnectionStatus = -1;
    String deviceName = null;
    String deviceMOName = null;
    List templateObjectList = null;
    private List thresholdElements;

    /**
     * Starts as the shared immutable empty map; setData swaps in a HashMap on the first put, so
     * events that carry no data allocate nothing.
     */
    private Map data = Collections.EMPTY_MAP;
    public static final int DEVICE_DB_PROPERTIES = 1;

    public boolean getResult() {
        return result;
    }

    public Object getData(int dataType) {
        // The int key is autoboxed to Integer, matching the keys setData stores; a type that was
        // never set returns null.
        return data.get(dataType);
    }

    public void setData(int dataType, Object data) {
        if (this.data.isEmpty()) {
            this.data = new HashMap<Integer, Object>();
        }
        this.data.put(dataType, data);
    }

    public int getServerConnectStatus() {
        return serverConnectionStatus;
    }

    public List getTemplateObjectList() {
        return templateObjectList;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceMOName() {
        return deviceMOName;
    }

    public void setResult(boolean response) {
        result = response;
    }

    public void setServerConnectStatus(int connectStatus) {
        serverConnectionStatus = connectStatus;
    }

    public void setTemplateObjectList(List resultObjList) {
        // Null or empty results leave any earlier value in place, which is null by default.
        if (resultObjList != null && resultObjList.size() > 0) {
            templateObjectList = resultObjList;
        }
    }

    public void setDeviceName(String devName) {
        deviceName = devName;
    }

    public void setDeviceMOName(String devMOName) {
        deviceMOName = devMOName;
    }

    public void setThresholdElements(final List thresholdElements) {
        if (thresholdElements != null && thresholdElements.size() > 0) {
            this.thresholdElements = thresholdElements;
        }
    }

    public List getThresholdElements() {
        return thresholdElements;
    }
}
