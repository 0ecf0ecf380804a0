// Stand-in for the host status-poll framework's TestResult: the outcome of one availability test.
package com.adventnet.nms.applnfw.statuspoll.server;

public class TestResult
{
    private boolean testSucceded;
    private int testSeverity = -1;
    private String messageToMgr;
    private int responseTime = -1;

    public boolean getTestSucceded() { return testSucceded; }
    public void setTestSucceded(boolean testSucceded) { this.testSucceded = testSucceded; }
    public int getTestSeverity() { return testSeverity; }
    public void setTestSeverity(int testSeverity) { this.testSeverity = testSeverity; }
    public String getMessageToMgr() { return messageToMgr; }
    public void setMessageToMgr(String messageToMgr) { this.messageToMgr = messageToMgr; }
    public int getResponseTime() { return responseTime; }
    public void setResponseTime(int responseTime) { this.responseTime = responseTime; }
}
