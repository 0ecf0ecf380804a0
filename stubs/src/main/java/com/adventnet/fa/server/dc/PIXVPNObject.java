// Stand-in for the firewall-analysis product's live VPN session (a sibling product): one user's
// session with its source, assigned address, VPN, start time and duration (seconds).
package com.adventnet.fa.server.dc;

import java.sql.Timestamp;

public class PIXVPNObject
{
    private String user;
    private String source;
    private String tranIp;
    private String vpnName;
    private Timestamp vpnTime;
    private long liveDuration;

    public String getUser() { return user; }
    public String getSource() { return source; }
    public String getTranIp() { return tranIp; }
    public String getVPNName() { return vpnName; }
    public Timestamp getVPNTime() { return vpnTime; }
    public long getLiveDuration() { return liveDuration; }
}
