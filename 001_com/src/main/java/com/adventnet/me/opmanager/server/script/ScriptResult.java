package com.adventnet.me.opmanager.server.script;

import com.adventnet.nms.poll.PollingInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of one script run: the exit code (4 when the script could not be run), the message
 * and the values (instance to value) the script printed, and whether its data collection stops.
 */
public class ScriptResult {

    private long scriptID;
    private String dataType;
    private int exitCode;
    private String message;
    private String errMessage;
    private boolean stopDataColl;
    private PollingInfo pollInfo;
    private Map<String, String> data = new LinkedHashMap<String, String>();

    public void setScriptID(long scriptID) { this.scriptID = scriptID; }
    public void setDataType(String dataType) { this.dataType = dataType; }
    public void setExitCode(int exitCode) { this.exitCode = exitCode; }
    public void setMessage(String message) { this.message = message; }
    public void setErrMessage(String errMessage) { this.errMessage = errMessage; }
    public void setStopDataColl(boolean stopDataColl) { this.stopDataColl = stopDataColl; }
    public void setPollInfo(PollingInfo pollInfo) { this.pollInfo = pollInfo; }
    public Map<String, String> getData() { return data; }
    public int getExitCode() { return exitCode; }
    public String getMessage() { return message; }

    @Override
    public String toString() {
        return "exitCode=" + exitCode + ", message=" + message + ", errMessage=" + errMessage + ", data=" + data;
    }
}
