// Stand-in for the RSS feed framework's feed login (sibling product library): one FEED_LOGIN_PARAMS row and its feed addresses.
package com.adventnet.rss.reader;

import java.util.Collection;
import java.util.Vector;

public class FeedLoginParams {

    private long feedLoginID;
    private String productName;
    private String remoteHost;
    private int remotePort;
    private String protocol;
    private String userName;
    private String password;
    private String contextPath;
    private String actionClass;
    private String labelUser;
    private String labelPass;
    private long proxyID;
    private String loginUrl;
    private Collection feedURLObjects = new Vector();

    public long getFeedLoginId() {
        return feedLoginID;
    }

    public void setFeedLoginID(long feedLoginID) {
        this.feedLoginID = feedLoginID;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getActionClass() {
        return actionClass;
    }

    public void setActionClass(String actionClass) {
        this.actionClass = actionClass;
    }

    public String getLabelUser() {
        return labelUser;
    }

    public void setLabelUser(String labelUser) {
        this.labelUser = labelUser;
    }

    public String getLabelPass() {
        return labelPass;
    }

    public void setLabelPass(String labelPass) {
        this.labelPass = labelPass;
    }

    public long getProxyID() {
        return proxyID;
    }

    public void setProxyID(long proxyID) {
        this.proxyID = proxyID;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public Collection getFeedURLObjects() {
        return feedURLObjects;
    }

    public void setFeedURLObjects(Collection feedURLObjects) {
        this.feedURLObjects = feedURLObjects;
    }
}
