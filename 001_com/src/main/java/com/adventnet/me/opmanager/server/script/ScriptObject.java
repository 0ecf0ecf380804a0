package com.adventnet.me.opmanager.server.script;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollingInfo;

/**
 * One run of a script monitor on a device: the script (body, command line, working folder, timeout),
 * where it runs (executeFrom 0: on this server) and the device, credential and poll it runs for.
 */
public class ScriptObject {

    private long scriptID;
    private String monitorName;
    private String deviceName;
    private String dnsName;
    private OpManagerObject opManagerObject;
    private HRDetails hrDetails;
    private String cmdLine;
    private String scriptBody;
    private String workingDir = "${TempDir}";
    private int timeout = 30;
    private int executeFrom;
    private String dataType;
    private PollingInfo pollingInfo;

    public long getScriptID() { return scriptID; }
    public String getMonitorName() { return monitorName; }
    public String getDeviceName() { return deviceName; }
    public String getDNSName() { return dnsName; }
    public OpManagerObject getOpManagerObject() { return opManagerObject; }
    public HRDetails getHRDetails() { return hrDetails; }
    public String getCmdLine() { return cmdLine; }
    public String getScriptBody() { return scriptBody; }
    public String getWorkingDir() { return workingDir; }
    public int getTimeout() { return timeout; }
    public int getExecuteFrom() { return executeFrom; }
    public String getDataType() { return dataType; }
    public PollingInfo getPollingInfo() { return pollingInfo; }

    public void setScriptID(long scriptID) { this.scriptID = scriptID; }
    public void setMonitorName(String monitorName) { this.monitorName = monitorName; }
    public void setOpManagerObject(OpManagerObject opManagerObject) {
        this.opManagerObject = opManagerObject;
        this.deviceName = opManagerObject.getName();
        this.dnsName = opManagerObject.getDnsName() != null ? opManagerObject.getDnsName() : opManagerObject.getName();
    }
    public void setCmdLine(String cmdLine) { this.cmdLine = cmdLine; }
    public void setScriptBody(String scriptBody) { this.scriptBody = scriptBody; }
    public void setWorkingDir(String workingDir) { this.workingDir = workingDir; }
    public void setTimeout(int timeout) { this.timeout = timeout; }

    /** The log prefix naming the script and the device (the command line may carry credentials, so it is left out). */
    public String logString() {
        return "SCRIPT:: [" + scriptID + " " + monitorName + " on " + deviceName + "] ";
    }
}
