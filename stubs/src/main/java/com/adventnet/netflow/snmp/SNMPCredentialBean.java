// Stand-in for the flow-analysis product's SNMP credential bean (com.adventnet.netflow.snmp.SNMPCredentialBean):
// one SNMP credential (v1/v2 communities or v3 user settings) as its credential cache holds it.
package com.adventnet.netflow.snmp;

public class SNMPCredentialBean {

    private final Long credentialID;
    private final String credentialName;
    private final String description;
    private final String type;
    private String readCommunity;
    private String writeCommunity;
    private String version;
    private Long port;
    private Integer timeOut;
    private Integer retries;
    private String userName;
    private String contextName;
    private String authProto;
    private String authPass;
    private String privProto;
    private String privPass;
    private int secLevel;

    public SNMPCredentialBean(Long credentialID, String credentialName, String description, String type) {
        this.credentialID = credentialID;
        this.credentialName = credentialName;
        this.description = description;
        this.type = type;
    }

    public String getCredentialName() { return credentialName; }
    public void setReadCommunity(String readCommunity) { this.readCommunity = readCommunity; }
    public void setWriteCommunity(String writeCommunity) { this.writeCommunity = writeCommunity; }
    public void setVersion(String version) { this.version = version; }
    public void setPort(Long port) { this.port = port; }
    public void setTimeOut(Integer timeOut) { this.timeOut = timeOut; }
    public void setRetries(Integer retries) { this.retries = retries; }
    public void setUserName(String userName) { this.userName = userName; }
    public void setContextName(String contextName) { this.contextName = contextName; }
    public void setAuthProto(String authProto) { this.authProto = authProto; }
    public void setAuthPass(String authPass) { this.authPass = authPass; }
    public void setPrivProto(String privProto) { this.privProto = privProto; }
    public void setPrivPass(String privPass) { this.privPass = privPass; }
    public void setSecLevel(int secLevel) { this.secLevel = secLevel; }
}
