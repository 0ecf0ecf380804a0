// Stand-in for the host framework's poll definition (com.adventnet.nms.poll.PolledData): what is
// polled (name, OID or monitor, protocol), on which agent and parent object, how often, and how to
// reach the agent; kept by PollAPI under its key.
package com.adventnet.nms.poll;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class PolledData implements Serializable, Cloneable
{
    public static Object rt_listener = null;

    protected long id;
    protected String name;
    protected String agent;
    protected String oid;
    protected String parentObj;
    protected String policyName;
    protected String protocol = "SNMP";
    protected String community;
    protected String userName;
    protected String contextName;
    protected String snmpVersion = "v1";
    protected String dnsName;
    protected String groupName;
    protected String ownerName;
    protected String reportingServer;
    protected String threadProcessID;
    protected String graphID;
    protected String logFile;
    protected int period = 300;
    protected int port = 161;
    protected int snmpTimeout = 5;
    protected int snmpRetries = 0;
    protected int numericType = 1;
    protected int failureCount;
    protected int failureThreshold = 1;
    protected int previousSeverity;
    protected int reqSent;
    protected int requestCreationTimeOffset;
    protected int requestProcessTimeOffset;
    protected long lastTimeValue;
    protected long scheduleTime;
    protected long timeVal;
    protected boolean active = true;
    protected boolean statsEnabled = true;
    protected boolean threshold;
    protected boolean isMultiplePolledData;
    protected boolean saveAbsolutes;
    protected boolean numeric = true;
    protected boolean simulatedPD;
    protected Vector thresholdNames = new Vector();
    protected Properties userProperties = new Properties();

    /** The key PollAPI keeps the poll under: name, agent and OID. */
    private boolean dataInSync;

    public String getKey() { return name + "\t" + agent + "\t" + oid; }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAgent() { return agent; }
    public void setAgent(String agent) { this.agent = agent; }
    public String getOid() { return oid; }
    public void setOid(String oid) { this.oid = oid; }
    public String getParentObj() { return parentObj; }
    public void setParentObj(String parentObj) { this.parentObj = parentObj; }
    public String getPolicyName() { return policyName; }
    public void setPolicyName(String policyName) { this.policyName = policyName; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getCommunity() { return community; }
    public void setCommunity(String community) { this.community = community; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getContextName() { return contextName; }
    public void setContextName(String contextName) { this.contextName = contextName; }
    public String getSnmpVersion() { return snmpVersion; }
    public void setSnmpVersion(String snmpVersion) { this.snmpVersion = snmpVersion; }
    public String getDnsName() { return dnsName; }
    public void setDnsName(String dnsName) { this.dnsName = dnsName; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public String getReportingServer() { return reportingServer; }
    public void setReportingServer(String reportingServer) { this.reportingServer = reportingServer; }
    public String getThreadProcessID() { return threadProcessID; }
    public void setThreadProcessID(String threadProcessID) { this.threadProcessID = threadProcessID; }
    public String getGraphID() { return graphID; }
    public void setGraphID(String graphID) { this.graphID = graphID; }
    public String getLogFile() { return logFile; }
    public void setLogFile(String logFile) { this.logFile = logFile; }
    public int getPeriod() { return period; }
    public void setPeriod(int period) { this.period = period; }
    public void setPeriod(Integer period) { this.period = period == null ? this.period : period; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public int getSnmpTimeout() { return snmpTimeout; }
    public void setSnmpTimeout(int snmpTimeout) { this.snmpTimeout = snmpTimeout; }
    public int getSnmpRetries() { return snmpRetries; }
    public void setSnmpRetries(int snmpRetries) { this.snmpRetries = snmpRetries; }
    public int getNumericType() { return numericType; }
    public void setNumericType(int numericType) { this.numericType = numericType; }
    public boolean getNumeric() { return numeric; }
    public void setNumeric(boolean numeric) { this.numeric = numeric; }
    /** The numeric flag as a number (non-zero: numeric). */
    public void setNumeric(int numeric) { this.numeric = numeric != 0; }
    public int getFailureCount() { return failureCount; }
    public void setFailureCount(int failureCount) { this.failureCount = failureCount; }
    public int getFailureThreshold() { return failureThreshold; }
    public void setFailureThreshold(int failureThreshold) { this.failureThreshold = failureThreshold; }
    public int getPreviousSeverity() { return previousSeverity; }
    public void setPreviousSeverity(int previousSeverity) { this.previousSeverity = previousSeverity; }
    public void setReqSent(int reqSent) { this.reqSent = reqSent; }
    public void setRequestCreationTimeOffset(int offset) { this.requestCreationTimeOffset = offset; }
    public void setRequestProcessTimeOffset(int offset) { this.requestProcessTimeOffset = offset; }
    public long getLastTimeValue() { return lastTimeValue; }
    public void setLastTimeValue(long lastTimeValue) { this.lastTimeValue = lastTimeValue; }
    public long getScheduleTime() { return scheduleTime; }
    public void setScheduleTime(long scheduleTime) { this.scheduleTime = scheduleTime; }
    public long getTimeVal() { return timeVal; }
    public void setTimeVal(long timeVal) { this.timeVal = timeVal; }
    public boolean getActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public void setActive(Boolean active) { this.active = active == null || active; }
    public boolean isStatsEnabled() { return statsEnabled; }
    public void setStatsEnabled(boolean statsEnabled) { this.statsEnabled = statsEnabled; }
    public void enableStats(boolean enable) { this.statsEnabled = enable; }
    public boolean getThreshold() { return threshold; }
    public void setThreshold(boolean threshold) { this.threshold = threshold; }
    public boolean getIsMultiplePolledData() { return isMultiplePolledData; }
    public void setIsMultiplePolledData(boolean multiple) { this.isMultiplePolledData = multiple; }
    public void setIsMultiplePolledData(Boolean multiple) { this.isMultiplePolledData = multiple != null && multiple; }
    public void setSaveAbsolutes(boolean saveAbsolutes) { this.saveAbsolutes = saveAbsolutes; }
    public boolean isSimulatedPD() { return simulatedPD; }
    public Vector getThresholdNames() { return thresholdNames; }
    public void setThresholdNames(Vector thresholdNames) { this.thresholdNames = thresholdNames == null ? new Vector() : thresholdNames; }
    public String getUserProperty(String key) { return userProperties.getProperty(key); }
    public void setUserProperty(String key, String value) { userProperties.setProperty(key, value); }

    /** Copies the monitoring settings (period, statistics, thresholds) of another poll. */
    public void setMonitorStatistics(PolledData other)
    {
        period = other.period;
        statsEnabled = other.statsEnabled;
        threshold = other.threshold;
        thresholdNames = new Vector(other.thresholdNames);
    }

    /** Whether the poll's data is collected in the caller's thread (a test poll); polls run on their scheduler otherwise. */
    public boolean testDataInSync()
    {
        return dataInSync;
    }

    public void setDataInSync(boolean dataInSync) { this.dataInSync = dataInSync; }

    public Properties getProperties()
    {
        Properties p = new Properties();
        p.putAll(userProperties);
        String[][] s = {{"name", name}, {"agent", agent}, {"oid", oid}, {"parentObj", parentObj}, {"policyName", policyName},
                {"protocol", protocol}, {"community", community}, {"userName", userName}, {"contextName", contextName},
                {"snmpVersion", snmpVersion}, {"dnsName", dnsName}, {"groupName", groupName}, {"ownerName", ownerName},
                {"reportingServer", reportingServer}, {"threadProcessID", threadProcessID}, {"graphID", graphID}};
        for (String[] kv : s) {
            if (kv[1] != null) {
                p.setProperty(kv[0], kv[1]);
            }
        }
        p.setProperty("id", String.valueOf(id));
        p.setProperty("period", String.valueOf(period));
        p.setProperty("port", String.valueOf(port));
        p.setProperty("active", String.valueOf(active));
        p.setProperty("statsEnabled", String.valueOf(statsEnabled));
        p.setProperty("numericType", String.valueOf(numericType));
        p.setProperty("lastTimeValue", String.valueOf(lastTimeValue));
        return p;
    }

    public void setProperties(Properties p)
    {
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            String v = p.getProperty(k);
            if (v == null) {
                continue;
            }
            switch (k) {
                case "name": name = v; break;
                case "agent": agent = v; break;
                case "oid": oid = v; break;
                case "parentObj": parentObj = v; break;
                case "policyName": policyName = v; break;
                case "protocol": protocol = v; break;
                case "community": community = v; break;
                case "userName": userName = v; break;
                case "contextName": contextName = v; break;
                case "snmpVersion": snmpVersion = v; break;
                case "dnsName": dnsName = v; break;
                case "groupName": groupName = v; break;
                case "ownerName": ownerName = v; break;
                case "reportingServer": reportingServer = v; break;
                case "threadProcessID": threadProcessID = v; break;
                case "graphID": graphID = v; break;
                case "id": id = Long.parseLong(v); break;
                case "period": period = Integer.parseInt(v); break;
                case "port": port = Integer.parseInt(v); break;
                case "active": active = Boolean.parseBoolean(v); break;
                case "statsEnabled": statsEnabled = Boolean.parseBoolean(v); break;
                case "numericType": numericType = Integer.parseInt(v); break;
                case "lastTimeValue": lastTimeValue = Long.parseLong(v); break;
                default: userProperties.setProperty(k, v);
            }
        }
    }

    @Override
    public Object clone()
    {
        try {
            PolledData c = (PolledData) super.clone();
            c.userProperties = (Properties) userProperties.clone();
            c.thresholdNames = new Vector(thresholdNames);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() { return getKey(); }
}
