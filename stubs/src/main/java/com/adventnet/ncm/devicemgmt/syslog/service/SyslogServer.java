// Stand-in for the configuration-manager add-on's syslog server: the list of syslog ports in use,
// shared with the server's own syslog listener.
package com.adventnet.ncm.devicemgmt.syslog.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyslogServer
{
    public static List portVsChannel = new CopyOnWriteArrayList();
}
