// Stand-in for the host framework's threshold: a named rule (kind max/min/equals, value, rearm value,
// allowed or disallowed values) with the severity and messages of the alarm it raises.
package com.adventnet.nms.poll;

import java.util.Properties;

public class ThresholdObject
{
    private final String name;
    private String kind = "max";
    private String thresholdType = "long";
    private String category;
    private String message;
    private String clrMessage;
    private String oidType;
    private String oidValue;
    private String allowedValues;
    private String disAllowedValues;
    private long thresholdValue;
    private long rearmValue;
    private int severity = 1;
    private int triggerSeverity;
    private boolean sendClearStatus = true;

    public ThresholdObject(String name)
    {
        this.name = name;
    }

    public String getName() { return name; }
    public String getKind() { return kind; }
    public void setKind(String kind) { this.kind = kind; }
    public String getThresholdType() { return thresholdType; }
    public void setThresholdType(String thresholdType) { this.thresholdType = thresholdType; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getClrMessage() { return clrMessage; }
    public void setClrMessage(String clrMessage) { this.clrMessage = clrMessage; }
    public String getOidType() { return oidType; }
    public void setOidType(String oidType) { this.oidType = oidType; }
    public String getOidValue() { return oidValue; }
    public void setOidValue(String oidValue) { this.oidValue = oidValue; }
    public String getAllowedValues() { return allowedValues; }
    public void setAllowedValues(String allowedValues) { this.allowedValues = allowedValues; }
    public String getDisAllowedValues() { return disAllowedValues; }
    public void setDisAllowedValues(String disAllowedValues) { this.disAllowedValues = disAllowedValues; }
    public long getThresholdValue() { return thresholdValue; }
    public void setThresholdValue(long thresholdValue) { this.thresholdValue = thresholdValue; }
    public void setThresholdValue(Long thresholdValue) { this.thresholdValue = thresholdValue == null ? 0 : thresholdValue; }
    public long getRearmValue() { return rearmValue; }
    public void setRearmValue(long rearmValue) { this.rearmValue = rearmValue; }
    public void setRearmValue(Long rearmValue) { this.rearmValue = rearmValue == null ? 0 : rearmValue; }
    public int getSeverity() { return severity; }
    public void setSeverity(int severity) { this.severity = severity; }
    public int getTriggerSeverity() { return triggerSeverity; }
    public void setTriggerSeverity(int triggerSeverity) { this.triggerSeverity = triggerSeverity; }
    public boolean getSendClearStatus() { return sendClearStatus; }
    public void setSendClearStatus(boolean sendClearStatus) { this.sendClearStatus = sendClearStatus; }
    public void setSendClearStatus(Boolean sendClearStatus) { this.sendClearStatus = sendClearStatus == null || sendClearStatus; }

    public Properties getProperties()
    {
        Properties p = new Properties();
        p.setProperty("name", name);
        p.setProperty("kind", kind);
        p.setProperty("thresholdType", thresholdType);
        p.setProperty("thresholdValue", String.valueOf(thresholdValue));
        p.setProperty("rearmValue", String.valueOf(rearmValue));
        p.setProperty("severity", String.valueOf(severity));
        String[][] s = {{"category", category}, {"message", message}, {"clrMessage", clrMessage}, {"oidType", oidType},
                {"oidValue", oidValue}, {"allowedValues", allowedValues}, {"disAllowedValues", disAllowedValues}};
        for (String[] kv : s) {
            if (kv[1] != null) {
                p.setProperty(kv[0], kv[1]);
            }
        }
        return p;
    }
}
