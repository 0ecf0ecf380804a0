// Stand-in for the firewall-analyzer enterprise start-up settings (a sibling product, not installed
// here): this server is neither its admin server nor its collector.
package com.adventnet.la.enterprise.startup;

public class StartUPUtil
{
    private static final StartUPUtil INSTANCE = new StartUPUtil();

    public static StartUPUtil getInstance() { return INSTANCE; }

    public boolean isAdminServer() { return false; }

    public boolean isCollectorServer() { return false; }

    public void loadEnterpriseProp() { }
}
