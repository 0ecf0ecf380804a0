package com.adventnet.me.opmanager.server.util;

/**
 * Texts of the status events of devices and their Windows services (MessageFormat patterns: {0} is
 * the service name, or the list of names in the plural forms, or the server; {1} an error text).
 */
public class StatusMessages
{
    public static final String DEVICEUPMSG = "Device is up";
    public static final String NTSERVICECAMEUPSINGULARMSG = "Service {0} is up";
    public static final String NTSERVICEWENTDOWNSINGULARMSG = "Service {0} is down";
    public static final String SERVERRESTARTSUCCESSMSG = "Server {0} restarted successfully";
    public static final String SERVERRESTARTFAILMSG = "Restart of server {0} failed";
    public static final String NTSERVICERESTARTFAILEDMSG = "Restart of service(s) {0} failed";
    public static final String NTSERVICERESTARTSUCCESSSINGULARMSG = "Service {0} restarted successfully";
    public static final String NTSERVICERESTARTSUCCESSPLURALMSG = "Services {0} restarted successfully";
    public static final String NTSERVICEALREADYRUNNINGSINGULARMSG = "Service {0} is already running";
    public static final String NTSERVICEALREADYRUNNINGPLURALMSG = "Services {0} are already running";
    public static final String NTSERVICENOTEXISTSINGULARMSG = "Service {0} does not exist";
    public static final String NTSERVICENOTEXISTPLURALMSG = "Services {0} do not exist";
    public static final String NTSERVICENOTTRIEDSINGULARMSG = "Restart of service {0} was not tried";
    public static final String NTSERVICENOTTRIEDPLURALMSG = "Restart of services {0} was not tried";
    public static final String NTSERVICERESTRATFAILEDWITHTEXTMSG = "Restart of service {0} failed: {1}";
}
